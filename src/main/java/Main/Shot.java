package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An enemy or boss bullet. Its picture and box come from a row of SpriteData.spriteFrames[5],
 * {srcX, srcY, w, h, dx, dy}. GameCanvas sets its velocity and moves it.
 */
public class Shot extends Entity {
    public boolean active;
    public int damage;
    /** 1: re-aimed at the plane once after 15 ticks (see GameCanvas.updateShots). */
    public int homingMode;
    public int homingTimer;

    public void init(int x, int y, int type, int homingMode, int power) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.homingMode = homingMode;
        homingTimer = 0;
        // Any non-zero power gives 20.
        damage = power == 0 ? 10 : 20;
        int[] frame = SpriteData.spriteFrames[5][type];
        // Turns {srcX, srcY, w, h, dx, dy} into {top, bottom, left, right} = {dy, dy+h, dx, dx+w}.
        box = new int[] {frame[5], frame[5] + frame[3], frame[4], frame[4] + frame[2]};
    }

    /** Returns 1 once the shot has left the screen, else 0. */
    public int update() {
        // No move here; GameCanvas applies the velocity itself.
        return isDead() ? 1 : 0;
    }

    public void draw(Graphics g, Image img) {
        drawPart(g, img, SpriteData.spriteFrames[5][type]);
    }
}
