/*
 * Starts the game straight into state 9, a font test screen, and checks its keys, then the
 * more-games screen reached from the menu. The tests run in name order because b begins at the
 * menu that a leaves.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import game.engine.core.SoundPlayer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(9);
    }

    @Test
    public void a_startStateOpensAFontTestScreenThatZeroLeaves() throws Exception {
        Emulator.press(56);
        Emulator.press(56);
        Emulator.press(50);
        // Two presses of 8 and one of 2 leave maxHeight at 1, and three presses of 6 then bring
        // fontIndex to 2.
        assertEquals(1, Emulator.field(Emulator.game(), "maxHeight"));
        Emulator.press(54);
        Emulator.press(54);
        Emulator.press(54);
        assertEquals(2, Emulator.field(Emulator.game(), "fontIndex"));
        Emulator.press(48);
        Emulator.waitFor(2);
    }

    @Test
    public void b_moreGamesScreenQuitsOnTheRightSoftKey() throws Exception {
        Emulator.menu();
        Emulator.move(-1, 1);
        Emulator.press(-5);
        Emulator.press(-6);
        Emulator.waitFor(123);
        Emulator.press(-7);
        // Pressing -7 on state 123 clears SoundPlayer's running flag, read here by reflection.
        assertFalse((Boolean)Emulator.field(SoundPlayer.class, "running"));
    }
}
