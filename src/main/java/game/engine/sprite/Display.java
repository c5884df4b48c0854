package game.engine.sprite;

import java.util.Hashtable;

// Sprite drawing's shared state: the frames already recoloured by a palette.
public final class Display {

    static Hashtable recoloured;

    public static void setup() {
        recoloured = new Hashtable();
    }
}
