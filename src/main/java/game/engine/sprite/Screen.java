package game.engine.sprite;

import game.engine.res.Button;

// The packs that the sprite banks draw their frames from.
public final class Screen {

    public static Button rolePics;
    public static Button enemyPics;
    public static Button guiPics;
}
