/*
 * Checks the title screen (state 0) with its sound playing, the menu it opens, moving in that menu
 * into the story pages, and the exit overlay. The tests run in name order on one emulator, each
 * from where the last ended.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.engine.core.SoundPlayer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_titleThenAnyKeyOpensTheMenu() throws Exception {
        assertEquals(0, GameCanvas.currentState);
        // On the title screen, GameCanvas's sound field and SoundPlayer.playing hold the same
        // object; after a key opens the menu, playing is null.
        assertSame(Emulator.field(GameCanvas.class, "sound"), Emulator.field(SoundPlayer.class, "playing"));
        Emulator.press(50);
        Emulator.waitFor(2);
        assertNull(Emulator.field(SoundPlayer.class, "playing"));
    }

    @Test
    public void b_menuMovesAndOpensTheStoryPages() throws Exception {
        Emulator.menu();
        Emulator.move(-2, 1);
        Emulator.move(56, 1);
        // One -2 move and one 8 move leave cursor at 2; then -1, two more -2 moves and 5 open the
        // story pages.
        assertEquals(2, Emulator.field(Emulator.game(), "cursor"));
        Emulator.move(-1, 1);
        Emulator.move(-2, 2);
        Emulator.press(53);
        Emulator.waitFor(3);
    }

    @Test
    public void c_exitOverlayClosesOrConfirms() throws Exception {
        Emulator.press(-7);
        Emulator.menu();
        Emulator.move(-1, 1);
        Emulator.press(-5);
        // Pressing -5 on the exit item opens an overlay while still in state 2. Pressing -7 closes
        // it, and two -6 presses then reach the exit confirm, state 123.
        assertTrue((Boolean)Emulator.field(Emulator.game(), "showOverlay"));
        Emulator.press(-7);
        assertFalse((Boolean)Emulator.field(Emulator.game(), "showOverlay"));
        assertEquals(2, GameCanvas.currentState);
        Emulator.press(-6);
        Emulator.press(-6);
        Emulator.waitFor(123);
    }
}
