package game.engine.sprite;

import game.GameCanvas;
import game.engine.core.SoundPlayer;
import game.engine.res.Button;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The frames of a sprite bank: frame i is image i of the bank's pack.
public final class ImageBank {

    private final String name;
    private final Button pics;
    private int frame;

    public ImageBank(String name, int frames) {
        this.name = name;
        this.pics = name.equals("role") ? Screen.rolePics : (name.equals("enemy") ? Screen.enemyPics : Screen.guiPics);
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    public final int getOffsetX() {
        return this.pics.getImage(this.frame).getWidth() / 2;
    }

    public final int getOffsetY() {
        return this.pics.getImage(this.frame).getHeight() / 2;
    }

    public final int getWidth() {
        return this.pics.getImage(this.frame).getWidth();
    }

    // Draws the frame with its top left at x, y, coloured by GameCanvas.palettes[palette], and
    // mirrored when asked.
    public final void draw(int x, int y, int palette, boolean mirror) {
        String key = this.name + this.frame + "/" + palette;
        Image image = (Image)Display.recoloured.get(key);
        if(image == null) {
            image = GameCanvas.palettes[palette].apply(this.pics.getImage(this.frame));
            Display.recoloured.put(key, image);
        }

        SoundPlayer.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
    }
}
