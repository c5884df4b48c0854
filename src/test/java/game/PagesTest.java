/*
 * Checks the story and help pages (states 3 and 14), the sound setting screen (13) and the exit
 * confirm from the menu, in name order on one emulator. Page and scroll position are read by
 * reflection from selectedOption and scrollOffset. Test b sets SoundPlayer.fontHeight to 16 and
 * replaces both page texts, then restores the height before c and d.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.engine.boot.Bootstrap;
import game.engine.core.ImageLoader;
import game.engine.core.SoundPlayer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.menu();
    }

    private static int page() throws Exception {
        return (Integer)Emulator.field(Emulator.game(), "selectedOption");
    }

    private static int scroll() throws Exception {
        return (Integer)Emulator.field(Emulator.game(), "scrollOffset");
    }

    @Test
    public void a_storyAndHelpPagesFormARing() throws Exception {
        // Two -1 moves and -5 open the story pages at page 0.
        Emulator.move(-1, 2);
        Emulator.press(-5);
        Emulator.waitFor(3);
        assertEquals(0, page());
        Emulator.press(-4);
        assertEquals(1, page());
        // From the last story page 6 goes on to help page 0, and -4 from the last help page goes
        // back to story page 0, so the two sections form a ring.
        Emulator.press(54);
        Emulator.waitFor(14);
        assertEquals(0, page());
        Emulator.press(-4);
        assertEquals(1, page());
        Emulator.press(-4);
        Emulator.waitFor(3);
        assertEquals(0, page());
        // Going backwards, -3 and 4 step the other way: story page 0 goes to help page 1, and help
        // page 0 goes to story page 1.
        Emulator.press(-3);
        Emulator.waitFor(14);
        assertEquals(1, page());
        Emulator.press(52);
        assertEquals(0, page());
        Emulator.press(-3);
        Emulator.waitFor(3);
        assertEquals(1, page());
    }

    @Test
    public void b_heldKeysScrollALongPageWithinItsLimits() throws Exception {
        // Story page 1 does not scroll, so holding -2 leaves the offset at 0; page 0 is long, and
        // scrolling it makes the offset negative.
        Emulator.hold(-2, 10);
        assertEquals(0, scroll());
        Emulator.press(-3);
        assertEquals(0, page());
        Emulator.hold(56, 3);
        assertTrue(scroll() < 0);
        // Sixty frames of -2 reach the lowest offset, with the thumb at y 81, and three more
        // frames change nothing; sixty frames of 2 stop at offset 0, with the thumb at 0.
        Emulator.hold(-2, 60);
        int lowest = scroll();
        assertEquals(81, Emulator.field(Emulator.game(), "scrollThumbY"));
        Emulator.hold(-2, 3);
        assertEquals(lowest, scroll());
        Emulator.hold(50, 60);
        assertEquals(0, scroll());
        assertEquals(0, Emulator.field(Emulator.game(), "scrollThumbY"));
        // With a 16 px font, as on many phones, lines are 18 px apart and eight of them fill the
        // 144 px text area exactly: scrolling such a story or help page goes on drawing.
        int fontHeight = SoundPlayer.fontHeight;
        // Both texts are swapped for eight short items and scroll keys are held on each, and
        // scrollOffset stays 0.
        SoundPlayer.fontHeight = 16;
        ((ImageLoader)Emulator.field(Emulator.game(), "storyText")).setText("1 2 3 4 5 6 7 8");
        Emulator.hold(-2, 3);
        Emulator.press(-3);
        Emulator.waitFor(14);
        Emulator.press(-3);
        ((ImageLoader)Emulator.field(Emulator.game(), "helpText")).setText("1|2|3|4|5|6|7|8");
        Emulator.hold(-1, 3);
        assertEquals(0, scroll());
        Emulator.press(-7);
        Emulator.waitFor(2);
        // Restored so the 16 px height does not reach c and d.
        SoundPlayer.fontHeight = fontHeight;
    }

    @Test
    public void c_soundSettingIsKeptInTheSavedRecord() throws Exception {
        Emulator.menu();
        // Two -2 moves and -5 open the sound screen; soundOn still reads true after -4 and turns
        // false only once -7 leaves for the menu.
        Emulator.move(-2, 2);
        Emulator.press(-5);
        Emulator.waitFor(13);
        Emulator.press(-4);
        assertTrue(SoundPlayer.soundOn);
        Emulator.press(-7);
        Emulator.waitFor(2);
        assertFalse(SoundPlayer.soundOn);
        // Set back to true in memory, so a false from Bootstrap.init can only come from the saved
        // record.
        SoundPlayer.soundOn = true;
        Bootstrap.init();
        assertFalse(SoundPlayer.soundOn);
    }

    @Test
    public void d_exitConfirmOpensTheLinkAndEnds() throws Exception {
        Emulator.menu();
        Emulator.move(-1, 1);
        // Two presses of 5 on the exit item open the confirm (state 123); -5 there moves to 125
        // and sets urlOpened.
        Emulator.press(53);
        Emulator.press(53);
        Emulator.waitFor(123);
        Emulator.press(-5);
        Emulator.waitFor(125);
        assertTrue((Boolean)Emulator.field(Emulator.game(), "urlOpened"));
    }
}
