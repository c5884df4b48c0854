/*
 * Names a WAV resource under /sound/ and opens a fresh stream on it each time open is called.
 */
package game.engine.core;

import java.io.InputStream;

// One sound resource, /sound/<name>.wav.
public final class SoundClip {

    final String name;

    public SoundClip(String name) {
        this.name = name;
    }

    final InputStream open() {
        return this.getClass().getResourceAsStream("/sound/" + this.name + ".wav");
    }
}
