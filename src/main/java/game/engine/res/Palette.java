package game.engine.res;

import javax.microedition.lcdui.Image;

// A colour swap: each colour in from becomes the one at the same place in to.
public final class Palette {

    private final int[] from;
    private final int[] to;

    public Palette(int[] from, int[] to) {
        this.from = from;
        this.to = to;
    }

    // A copy of the image with its colours swapped; transparency is kept.
    public final Image apply(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for(int p = 0; p < rgb.length; p++) {
            for(int i = 0; i < this.from.length; i++) {
                if((rgb[p] & 16777215) == this.from[i]) {
                    rgb[p] = rgb[p] & -16777216 | this.to[i];
                    break;
                }
            }
        }

        return Image.createRGBImage(rgb, w, h, true);
    }
}
