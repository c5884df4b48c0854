package game.engine.world;

// The levels: how many enemies each holds, how fast they fall (px a frame), and the ms between two.
public final class LevelData {

    public final int[] enemies = new int[] {6, 10, 14, 18};
    public final int[] speed = new int[] {3, 4, 5, 6};
    public final int[] interval = new int[] {900, 750, 600, 500};
}
