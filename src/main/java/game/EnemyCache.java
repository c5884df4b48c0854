package game;

import game.engine.res.Button;
import game.engine.sprite.ImageBank;

// The enemies: they fall from the top; one that reaches the player is a hit, one that passes the
// bottom is dodged.
public final class EnemyCache {

    public static Button pics;
    public static ImageBank sprites;
    static int[] x = new int[16];
    static int[] y = new int[16];
    static int count;
    static int dodged;

    static void add(int left) {
        x[count] = left;
        y[count] = -24;
        count++;
    }

    // Moves each enemy down; returns how many reached the player's box.
    static int move(int speed, int px, int py, int pw, int ph) {
        sprites.setFrame(0);
        int size = sprites.getWidth();
        int hits = 0;
        for(int i = count - 1; i >= 0; i--) {
            y[i] += speed;
            boolean hit = x[i] < px + pw && x[i] + size > px && y[i] < py + ph && y[i] + size > py;
            if(hit || y[i] > 320) {
                if(hit) {
                    hits++;
                } else {
                    dodged++;
                }
                count--;
                x[i] = x[count];
                y[i] = y[count];
            }
        }

        return hits;
    }

    static void draw(int animFrame) {
        sprites.setFrame(animFrame / 4 % 4);
        for(int i = 0; i < count; i++) {
            sprites.draw(x[i], y[i], 0, false);
        }
    }
}
