/*
 * Checks, inside a running emulator, resource packs read through Button, text lists in
 * ImageLoader, index stepping in SoundPlayer, the saved record and Palette colour swaps. With no
 * fixed method order, each test sets up all that it reads.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import game.engine.boot.Bootstrap;
import game.engine.core.ImageLoader;
import game.engine.core.SoundPlayer;
import game.engine.res.Button;
import game.engine.res.Palette;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void packsReadEntriesAndKeepOnlyCachedImages() throws Exception {
        Button raw = new Button("raw", 1, 0);
        // Entry 21 of the raw pack holds 0 once trimmed, and entry 99 gives null.
        assertEquals("0", new String(raw.getData(21)).trim());
        assertNull(raw.getData(99));
        // With 236 as the third argument, image 53 is kept: getImage returns the same instance and
        // sets current to it. With 0, each call builds a new Image, and one still loads after
        // release.
        Button cached = new Button("gui_pic", 236, 236);
        cached.load();
        Image key = cached.getImage(53);
        assertSame(key, cached.current);
        assertEquals(40, key.getWidth());
        assertSame(key, cached.getImage(53));
        Button uncached = new Button("gui_pic", 236, 0);
        uncached.load();
        assertNotSame(uncached.getImage(53), uncached.getImage(53));
        uncached.release();
        assertEquals(40, uncached.getImage(53).getWidth());
    }

    @Test
    public void textResourcesHoldOneTextALine() throws Exception {
        Button raw = new Button("raw", 1, 0);
        // Entries 17 and 1 hold two texts each, and entry 20 holds seven, the first being the exit
        // question.
        ImageLoader story = new ImageLoader(raw.getData(17));
        assertEquals(2, story.count);
        assertEquals(2, new ImageLoader(raw.getData(1)).count);
        ImageLoader menu = new ImageLoader(raw.getData(20));
        assertEquals(7, menu.count);
        assertEquals("确定要退出游戏吗？", menu.getText(0));
    }

    @Test
    public void indexesWrapOrStopAtTheEnds() {
        // With wrap true, nextIndex(4, 5) goes from the last index to 0 and prevIndex(0, 5) from 0
        // to 4; with false, both stay at the end. Inside the range, 2 steps to 3.
        assertEquals(0, SoundPlayer.nextIndex(4, 5, true));
        assertEquals(4, SoundPlayer.nextIndex(4, 5, false));
        assertEquals(4, SoundPlayer.prevIndex(0, 5, true));
        assertEquals(0, SoundPlayer.prevIndex(0, 5, false));
        assertEquals(3, SoundPlayer.nextIndex(2, 5, true));
    }

    @Test
    public void theSavedRecordOutlivesItsValues() {
        // flush writes paid 1, code 945 and sound off; the values are then overwritten in memory,
        // so Bootstrap.init can only restore them from the record.
        SoundPlayer.setPaid((byte)1, 945);
        SoundPlayer.soundOn = false;
        SoundPlayer.flush();
        SoundPlayer.setPaid((byte)0, 0);
        SoundPlayer.soundOn = true;
        Bootstrap.init();
        assertEquals(1, SoundPlayer.paid);
        assertEquals(945, SoundPlayer.paidCode);
        assertFalse(SoundPlayer.soundOn);
    }

    @Test
    public void palettesSwapColoursAndKeepTransparency() {
        // -16766404 equals -16777216 | 10812, the opaque form of the palette's source colour, so
        // it becomes opaque 5719296; the second pixel, not in the palette, is kept, and the
        // transparent 0 stays 0.
        Image image = Image.createRGBImage(new int[] {-16766404, -16777216 | 123456, 0}, 3, 1, true);
        int[] rgb = new int[3];
        new Palette(new int[] {10812}, new int[] {5719296}).apply(image).getRGB(rgb, 0, 3, 0, 0, 3, 1);
        assertArrayEquals(new int[] {-16777216 | 5719296, -16777216 | 123456, 0}, rgb);
    }
}
