package game.engine.core;

import game.GameCanvas;
import game.STA;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// The canvas and frame loop: loads the game in stages, then runs its frames. It also plays the
// sounds and keeps the saved record.
public final class SoundPlayer extends javax.microedition.lcdui.game.GameCanvas implements Runnable {

    public static final String RECORD = "save";
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    public static Graphics graphics;
    public static int keyCode = 268435455;
    public static int keyValue;
    // The saved record: the paid flag with its code, and the sound setting.
    public static byte paid;
    public static int paidCode;
    public static boolean soundOn = true;
    private static int pressedKey = 268435455;
    private static boolean keysOn = true;
    private static boolean running;
    private static SoundClip playing;
    private static Player player;
    private final GameCanvas game;

    public SoundPlayer() {
        super(false);
        this.setFullScreenMode(true);
        graphics = this.getGraphics();
        this.game = new GameCanvas(this);
        running = true;
        new Thread(this).start();
    }

    public void run() {
        for(int step = 0; step <= 50; step += 10) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.drawRect(40, 200, 160, 8);
            graphics.fillRect(40, 200, 160 * step / 50, 8);
            this.flushGraphics();
            this.game.load(step);
        }

        // An optional setting names the state entered after loading, such as a device test screen.
        String start = setting("Start-State");
        GameCanvas.setState(start == null ? 0 : Integer.parseInt(start));
        while(running) {
            long frameStart = System.currentTimeMillis();
            keyCode = pressedKey;
            pressedKey = 268435455;
            this.game.applyPendingState();
            this.game.tick();
            this.game.paint(graphics);
            this.flushGraphics();
            keyCode = 268435455;
            try {
                Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - frameStart)));
            } catch (InterruptedException e) {
            }
        }
    }

    // A MIDlet property, or a system property where the MIDlet has none.
    public static String setting(String name) {
        String value = STA.instance.getAppProperty(name);
        return value != null ? value : System.getProperty(name);
    }

    protected void keyPressed(int key) {
        if(keysOn) {
            GameCanvas.lastKey = key;
            pressedKey = key;
            keyValue = key;
        }
    }

    protected void keyReleased(int key) {
        keyValue = 0;
    }

    protected void hideNotify() {
        GameCanvas.onEvent(2);
    }

    protected void showNotify() {
        GameCanvas.onEvent(1);
    }

    public static int nextIndex(int i, int n, boolean wrap) {
        return i + 1 < n ? i + 1 : (wrap ? 0 : n - 1);
    }

    public static int prevIndex(int i, int n, boolean wrap) {
        return i > 0 ? i - 1 : (wrap ? n - 1 : 0);
    }

    public static void setScreenColor(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    public static void drawImage(Image image, int x, int y, int anchor, int transform) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    // Raw entry 21 holds the font size: 0 medium, 8 small, 16 large.
    public static void loadFont(byte[] data) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Integer.parseInt(new String(data).trim()));
        fontHeight = font.getHeight();
    }

    // While the activation request is out, and on the way out, keys are not taken.
    public static void setBusy(boolean busy) {
        keysOn = busy;
    }

    public static void init() {
        releaseSound();
    }

    // Asked every frame: a clip that already plays is not restarted, nor one that failed to start.
    public static void playClip(SoundClip clip) {
        if(playing == clip) {
            return;
        }

        try {
            playClip(clip, true);
        } catch (Exception e) {
            System.out.println("SoundPlay error!!! @ play sound : " + clip.name);
            e.printStackTrace();
        }
    }

    public static void playClip(SoundClip clip, boolean loop) throws Exception {
        releaseSound();
        playing = clip;
        if(soundOn) {
            player = Manager.createPlayer(clip.open(), "audio/x-wav");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        }
    }

    public static void releaseSound() {
        playing = null;
        if(player != null) {
            player.close();
            player = null;
        }
    }

    public static void setPaid(byte flag, int code) {
        paid = flag;
        paidCode = code;
    }

    // Writes the saved record; Bootstrap.init reads it at the next start.
    public static void flush() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(paid);
            out.writeInt(paidCode);
            out.writeBoolean(soundOn);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(RECORD, true);
            if(store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void quit() {
        running = false;
        releaseSound();
        STA.instance.notifyDestroyed();
    }
}
