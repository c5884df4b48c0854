/*
 * Serves a pack's entries as bytes or decoded images, from memory after load and from the
 * classpath otherwise; release drops both arrays so later calls read again, and getImage records
 * its result in current.
 */
package game.engine.res;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// A resource pack: the classpath folder /<name>/, entry i in its file i (a text or a PNG image).
// load() reads the first count entries; the first cached images are kept once decoded.
public final class Button {

    private final String name;
    private final int count;
    private final int cached;
    private byte[][] data;
    private Image[] images;
    public Image current;

    public Button(String name, int count, int cached) {
        this.name = name;
        this.count = count;
        this.cached = cached;
    }

    public final void load() {
        this.data = new byte[this.count][];
        for(int i = 0; i < this.count; i++) {
            this.data[i] = this.read(i);
        }

        this.images = new Image[this.cached];
    }

    public final byte[] getData(int index) {
        // Before load, after release, or for an index at or past count, the entry is read from the
        // classpath on each call.
        return this.data != null && index < this.count ? this.data[index] : this.read(index);
    }

    public final Image getImage(int index) {
        // Only indices below cached are stored: with cached 4, getImage(2) decodes once and then
        // returns the same image, while getImage(7) decodes on every call.
        Image image = this.images != null && index < this.cached ? this.images[index] : null;
        if(image == null) {
            byte[] bytes = this.getData(index);
            image = Image.createImage(bytes, 0, bytes.length);
            if(this.images != null && index < this.cached) {
                this.images[index] = image;
            }
        }

        this.current = image;
        return image;
    }

    public final void release() {
        this.data = null;
        this.images = null;
    }

    private byte[] read(int index) {
        InputStream in = this.getClass().getResourceAsStream("/" + this.name + "/" + index);
        // A missing file or a read error gives null rather than throwing.
        if(in == null) {
            return null;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns no bytes.
            for(int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
