package game.engine.core;

import game.GameCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Texts. new ImageLoader(data): a UTF-8 resource holding one text a line. new ImageLoader(): a
// text box, laid out in lines and shown a page at a time from the static page.
public final class ImageLoader {

    public static int page;
    public int count;
    private String[] texts;
    private String[] lines;
    private int height;
    private int spacing;
    private Font font = SoundPlayer.font;

    public ImageLoader() {
    }

    public ImageLoader(byte[] data) {
        try {
            this.texts = GameCanvas.splitText(new String(data, "UTF-8").trim(), '\n', Integer.MAX_VALUE);
        } catch (Exception e) {
            this.texts = new String[0];
        }

        this.count = this.texts.length;
    }

    public final String getText(int index) {
        return this.texts[index];
    }

    public final void setText(String text) {
        this.texts = new String[] {text};
    }

    public final void layout(int width, int height, char separator) {
        this.lines = GameCanvas.splitText(this.texts[0], separator, width);
        this.height = height;
    }

    public final void setStyle(int style) {
        this.font = Font.getFont(Font.FACE_SYSTEM, style, SoundPlayer.font.getSize());
    }

    public final void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    // Draws the lines of the current page in black, top left at x, y; g null draws on the screen.
    public final void draw(int x, int y, Graphics g) {
        if(g == null) {
            g = SoundPlayer.graphics;
        }

        int lineHeight = this.font.getHeight() + this.spacing;
        int perPage = Math.max(1, this.height / lineHeight);
        g.setFont(this.font);
        g.setColor(0);
        for(int i = page * perPage; i < this.lines.length && i < (page + 1) * perPage; i++) {
            g.drawString(this.lines[i], x, y + (i - page * perPage) * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
