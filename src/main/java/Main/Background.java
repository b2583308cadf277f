package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's scrolling map. The scroll moves one step a tick; the bosses come when it reaches the
 * level's boss distance, which lies after the level's last spawn row.
 */
public class Background {
    /**
     * One entry per level 0..3; the scroll must hit the value exactly, because reachedBoss tests
     * equality.
     */
    private static final int[] bossDistances = {330, 320, 320, 320};

    private int level;
    private int offset;

    public void init(int level) {
        this.level = level;
        offset = 0;
    }

    public void scroll() {
        offset++;
    }

    /** True on the one tick on which the scroll stands at the boss distance. */
    public boolean reachedBoss() {
        return offset == bossDistances[level];
    }

    /**
     * mapImages[0] is the boss sheet; the tiles after it are stacked top to bottom, repeating, and
     * move down the screen as the scroll goes on.
     */
    public void draw(Graphics g, Image[] mapImages) {
        GameCanvas.fillScreen(g, 0);
        // At least one tile must follow the boss sheet; with none, tiles is 0 and the modulo
        // throws.
        int tiles = mapImages.length - 1;
        int h = mapImages[1].getHeight();
        // The first top lies in -h..-1, so a partly hidden tile always covers the screen's top
        // edge.
        for (int top = offset % h - h; top < GameCanvas.screenH; top += h) {
            // Adding tiles before the last modulo keeps row in 0..tiles-1 where offset - top goes
            // negative. Example: offset 70, h 64, 3 tiles: tops -58, 6, 70, 134 give rows 2, 1, 0,
            // 2.
            int row = ((offset - top) / h % tiles + tiles) % tiles;
            g.drawImage(mapImages[1 + row], GameCanvas.screenX, GameCanvas.screenY + top, 0);
        }
    }
}
