/*
 * Plays one game after another in the emulator: moving the player, taking hits, pausing, clearing
 * the trial level unpaid and, after unlock, reaching the next level and losing the last life. The
 * tests run in name order and share the game screen in GameCanvas.assets, so each relies on the
 * state the previous one left. EnemyCache and counters such as toCome and lives are written
 * directly to force outcomes without waiting for play.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Level, lives, player position and the enemies-to-come count are read and written here by
     * every test.
     */
    private static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        game = GameCanvas.assets;
    }

    private static void newGame() throws Exception {
        Emulator.menu();
        Emulator.press(-5);
        Emulator.waitFor(6);
        // Waits for transitionState to reach -1, so that what follows runs only after the fade in.
        Emulator.until(() -> Emulator.game().transitionState == -1, "the fade in");
    }

    // The only enemy, just above the player, as one that falls onto it.
    private static void dropOnPlayer() throws Exception {
        // Clearing the count makes the added enemy the only one, so a life lost can come only from
        // it.
        EnemyCache.count = 0;
        EnemyCache.add(game.playerX);
        EnemyCache.y[EnemyCache.count - 1] = 230;
        Emulator.frames(4);
    }

    @Test
    public void a_gameStartsAndThePlayerMovesWithinTheScreen() throws Exception {
        newGame();
        assertEquals(0, game.level);
        assertEquals(3, game.lives);
        int x = game.playerX;
        Emulator.hold(-4, 4);
        assertTrue(game.playerX > x);
        // Forty frames of 4 run the player to the edge, where playerX stops at 0.
        Emulator.hold(52, 40);
        assertEquals(0, game.playerX);
    }

    @Test
    public void b_enemiesComeAndAHitCostsALife() throws Exception {
        int toCome = game.toCome;
        Emulator.until(() -> game.toCome < toCome, "an enemy comes");
        assertTrue(EnemyCache.count > 0 || EnemyCache.dodged > 0);
        int lives = game.lives;
        dropOnPlayer();
        assertEquals(lives - 1, game.lives);
    }

    @Test
    public void c_pauseMenuHelpResumeAndQuit() throws Exception {
        // Pausing with -7 holds toCome unchanged over 25 frames.
        Emulator.press(-7);
        int toCome = game.toCome;
        Emulator.frames(25);
        assertEquals(toCome, game.toCome);
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue(Emulator.game().paused);
        Emulator.press(-7);
        assertFalse(Emulator.game().paused);
        Emulator.press(-7);
        Emulator.until(() -> game.toCome < toCome, "enemies come again");
        // Switching the display to another Form and back stands for an interruption; play goes on
        // afterwards, and -1 then -5 lead back to the menu (state 2).
        Display display = Display.getDisplay(STA.instance);
        display.setCurrent(new Form("call"));
        Emulator.frames(4);
        display.setCurrent(STA.instance.canvas);
        Emulator.press(-1);
        Emulator.press(-5);
        Emulator.waitFor(2);
    }

    @Test
    public void d_clearingTheTrialLevelUnpaidEndsTheTrial() throws Exception {
        newGame();
        // Zeroing toCome and the enemy count clears the level at once; unpaid, this ends on the
        // trial-over screen, state 64.
        game.toCome = 0;
        EnemyCache.count = 0;
        Emulator.waitFor(64);
    }

    @Test
    public void e_afterUnlockTheGameGoesOnAndEndsWithTheLastLife() throws Exception {
        // Leaves the trial-over screen that d ended on, so newGame can reach the menu.
        Emulator.press(-7);
        newGame();
        // After unlock, clearing level 0 leads on to level 1 in state 6 instead of state 64.
        game.unlock();
        game.toCome = 0;
        EnemyCache.count = 0;
        Emulator.until(() -> game.level == 1, "the next level");
        assertEquals(6, GameCanvas.currentState);
        // With one life left the drop ends the game, and the game returns to the menu.
        game.lives = 1;
        dropOnPlayer();
        Emulator.waitFor(2);
    }
}
