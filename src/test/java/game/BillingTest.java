/*
 * Drives the trial-over screen (state 64) through the purchase flow against a local HTTP stub, and
 * checks the message shown, Billing.success and the stored paid value. The tests run in name order
 * on one emulator started in state 64, so each begins where the last ended. Tests a and b end back
 * at 64 and c ends at the menu, so d and e set state 64 themselves. The billing.url property
 * points the game at the stub's port.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import game.engine.boot.Bootstrap;
import game.engine.core.Billing;
import game.engine.core.SoundPlayer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.BillingServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start(64);
    }

    /**
     * Port 0 lets the system pick a free port, which is read back for the URL. The finally stops
     * the stub even when the flow times out, so no server is left running for later tests.
     */
    private static String activate(boolean paid) throws Exception {
        HttpServer server = BillingServer.start(0, paid);
        System.setProperty("billing.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/activate");
        try {
            return activate();
        } finally {
            server.stop(0);
        }
    }

    // From the trial-over screen through the purchase dialog's confirm to the result screen.
    private static String activate() throws Exception {
        Emulator.press(-6);
        Emulator.waitFor(67);
        Emulator.press(-6);
        Emulator.waitFor(66);
        // Once the result screen (66) shows, its text is read by reflection from the game's
        // payment field.
        return ((Billing)Emulator.field(Emulator.game(), "payment")).getMessage();
    }

    @Test
    public void a_dialogBackReturnsToTheTrialScreen() throws Exception {
        Emulator.press(-6);
        Emulator.waitFor(67);
        Emulator.press(-7);
        Emulator.waitFor(64);
    }

    @Test
    public void b_standInRefusesAndRetryReturnsToTheTrialScreen() throws Exception {
        // The expected text is the line after 0 in the stub's unpaid reply, and with that reply
        // neither Billing.success nor SoundPlayer.paid changes.
        assertEquals("激活失败，您的帐户未被扣费。", activate(false));
        assertFalse(Billing.success);
        assertEquals(0, SoundPlayer.paid);
        // Pressing -6 on the refusal screen returns to 64, which is where c starts.
        Emulator.press(-6);
        Emulator.waitFor(64);
    }

    @Test
    public void c_withNoServerTheFailureShowsAndBackGoesToTheMenu() throws Exception {
        // Removing the property that b left means the flow reaches no stub, and the expected text
        // is neither of the stub's replies.
        System.clearProperty("billing.url");
        assertEquals("网络连接失败，请稍后重试。", activate());
        // From this failure screen -7 goes to the menu (state 2), not back to 64 as -6 did in b.
        Emulator.press(-7);
        Emulator.waitFor(2);
    }

    @Test
    public void d_aPaidReplyStoresTheFlagForTheNextStart() throws Exception {
        // Set directly because c left the game in the menu.
        GameCanvas.setState(64);
        Emulator.waitFor(64);
        assertEquals("激活成功，感谢您的支持！", activate(true));
        assertTrue(Billing.success);
        // Zeroing paid in memory before Bootstrap.init means the 1 read afterwards can only come
        // from the saved record.
        SoundPlayer.setPaid((byte)0, 0);
        Bootstrap.init();
        assertEquals(1, SoundPlayer.paid);
    }

    @Test
    public void e_afterPayingThePurchaseDialogGoesOnPastTheTrialLevel() throws Exception {
        GameCanvas.setState(64);
        Emulator.waitFor(64);
        // After d stored the paid flag, -6 from state 64 ends in play (state 6) at level 1, past
        // the trial's level 0.
        Emulator.press(-6);
        Emulator.waitFor(6);
        assertEquals(1, GameCanvas.assets.level);
    }
}
