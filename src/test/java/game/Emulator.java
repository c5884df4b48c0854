package game;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game in MicroEmulator's headless device, in this JVM, and feeds it keys as the
// emulator does.
final class Emulator {

    static void start() throws Exception {
        start(0);
    }

    // The state entered after loading is the one that the Start-State setting names, or 0.
    static void start(int state) throws Exception {
        if(state != 0) {
            System.setProperty("Start-State", String.valueOf(state));
        }
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "game.STA"});
        waitFor(state);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    // Waits up to 5 s, however slowly the frames run, for the condition.
    static void until(Condition condition, String what) throws Exception {
        for(int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(25);
        }
        if(!condition.holds()) {
            throw new AssertionError(what);
        }
    }

    static void waitFor(int state) throws Exception {
        until(() -> GameCanvas.currentState == state, "state " + GameCanvas.currentState + ", not " + state);
    }

    private static void untilGame(String flag) throws Exception {
        until(() -> (Boolean)field(game(), flag), flag);
    }

    static void frames(int n) throws Exception {
        Thread.sleep(50L * n + 30);
    }

    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(1);
    }

    static void hold(int key, int frames) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(frames);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(1);
    }

    // Moves the menu cursor: each press starts an 8-frame move, during which keys are not taken.
    static void move(int key, int times) throws Exception {
        for(int i = 0; i < times; i++) {
            press(key);
            untilGame("canSelect");
        }
    }

    // The main menu, once its items have slid in and take keys.
    static void menu() throws Exception {
        if(GameCanvas.currentState == 0) {
            press(-5);
        }
        waitFor(2);
        untilGame("selecting");
    }

    static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class)owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static GameCanvas game() throws Exception {
        return (GameCanvas)field(STA.instance.canvas, "game");
    }
}
