package game;

import game.engine.core.SoundPlayer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The hud: the title screen, the text panel, the soft keys, and the settings screen (state 13),
// whose one setting is the sound.
public final class Sprite {

    public Image softKeyLeft;
    public Image softKeyLeftPressed;
    public Image softKeyRight;
    public Image softKeyRightPressed;
    public Image softKeyCenter;
    public Image softKeyCenterPressed;
    public int frame;
    private final GameCanvas game;
    // The settings screen's choice; it is kept when the screen is left.
    private boolean sound;

    public Sprite(GameCanvas game) {
        this.game = game;
    }

    public final void beforeStateChange() {
        if(GameCanvas.previousState == 13) {
            SoundPlayer.soundOn = this.sound;
            SoundPlayer.flush();
        }
    }

    // Each screen's hud animation starts from its first frame.
    public final void afterStateChange() {
        this.frame = 0;
    }

    // Drops a choice not yet kept: the settings screen opens on the saved setting.
    public final void clear() {
        this.sound = SoundPlayer.soundOn;
    }

    public final void paintLoading() {
        Graphics g = SoundPlayer.graphics;
        g.setColor(0);
        g.setFont(SoundPlayer.font);
        if((this.frame & 8) == 0) {
            g.drawString("按任意键开始", 120, 270, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void paintBackground(Graphics g) {
        g.setColor(16774358);
        g.fillRect(30, 110, 180, 148);
    }

    // The pressed image shows while its key is held.
    public final void paintSoftKeys(Graphics g) {
        int key = SoundPlayer.keyValue;
        g.drawImage(key == -6 ? this.softKeyLeftPressed : this.softKeyLeft, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(key == -5 || key == Canvas.KEY_NUM5 ? this.softKeyCenterPressed : this.softKeyCenter, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(key == -7 ? this.softKeyRightPressed : this.softKeyRight, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void update() {
        if(GameCanvas.currentState == 13) {
            Graphics g = SoundPlayer.graphics;
            GameCanvas.drawMenuFrame();
            g.setColor(0);
            g.setFont(SoundPlayer.font);
            g.drawString("游戏设置", 120, 100, Graphics.TOP | Graphics.HCENTER);
            g.drawString(this.sound ? "声音：开" : "声音：关", 120, 150, Graphics.TOP | Graphics.HCENTER);
            if((this.frame & 4) == 0) {
                g.drawString("<", 70, 150, Graphics.TOP | Graphics.HCENTER);
                g.drawString(">", 170, 150, Graphics.TOP | Graphics.HCENTER);
            }

            this.paintSoftKeys(g);
            switch(SoundPlayer.keyCode) {
                case -7:
                    GameCanvas.setState(2);
                    this.game.resetSelection();
                    break;
                case -6:
                case -5:
                case -4:
                case -3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                    this.sound = !this.sound;
                    break;
                default:
                    break;
            }
        }

        this.frame++;
    }
}
