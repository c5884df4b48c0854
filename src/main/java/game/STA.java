package game;

import game.engine.core.SoundPlayer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the canvas, which creates the game and runs its frames.
public final class STA extends MIDlet {

    public static STA instance;
    SoundPlayer canvas;

    protected void startApp() {
        if(this.canvas == null) {
            instance = this;
            this.canvas = new SoundPlayer();
        }

        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
        GameCanvas.stopSound();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopSound();
    }
}
