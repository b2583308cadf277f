package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A pick-up item left by a destroyed carrier; it drifts down until the plane takes it or it leaves
 * the screen. Kinds 0..4 are read by GameCanvas.collectItems, and the item sheet holds one
 * 16x16 cell per kind, side by side.
 */
public class Effect extends Entity {
    public boolean active;
    public int kind;

    public void spawn(int x, int y, int kind) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        // A 16x16 box centred on (x, y), matching one sheet cell.
        box = new int[] {-8, 8, -8, 8};
        setVelocity(0, 2);
    }

    /** Returns 1 once the item has left the screen, else 0. */
    public int update() {
        move();
        return isDead() ? 1 : 0;
    }

    public void draw(Graphics g, Image img) {
        g.setClip(x - 8, y - 8, 16, 16);
        // Shifting the sheet left by kind * 16 brings cell kind under the clip; kind 3 draws the
        // sheet 48 pixels left.
        g.drawImage(img, x - 8 - kind * 16, y - 8, 0);
    }
}
