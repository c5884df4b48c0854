/*
 * Loads record 1 of the save store into SoundPlayer's static paid flag, paid code and sound
 * setting; any failure is printed and leaves those statics as they were.
 */
package game.engine.boot;

import game.engine.core.SoundPlayer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

// Start-up: reads the saved record that SoundPlayer.flush writes.
public final class Bootstrap {

    public static void init() {
        try {
            RecordStore store = RecordStore.openRecordStore(SoundPlayer.RECORD, true);
            if(store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Fields are read in the order flush writes them: byte, int, boolean.
                SoundPlayer.paid = in.readByte();
                SoundPlayer.paidCode = in.readInt();
                SoundPlayer.soundOn = in.readBoolean();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
