package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.media.CollisionChecker;

/**
 * Base of every sprite: position and velocity, the state with its frame sequence, the part tables
 * used to draw a frame, and the box used for collisions and for leaving the screen.
 */
public class Entity {
    public int x;
    public int y;
    private int velocityX;
    private int velocityY;

    /** Row of the per-type tables. */
    public int type;
    public int state;

    /** {top, bottom, left, right} relative to (x, y), the layout CollisionChecker reads. */
    public int[] box;

    /** One frame sequence per state; each frame lists the part codes drawn together. */
    public int[][][] animations;
    public int[][] currentAnimation;
    public int frameIndex;

    /** Part rectangles {srcX, srcY, w, h} and part placements {dx, dy, rect}. */
    public int[][] partRects;
    public int[][] partOffsets;

    public void setVelocity(int dx, int dy) {
        velocityX = dx;
        velocityY = dy;
    }

    public void move() {
        x += velocityX;
        y += velocityY;
    }

    public void setState(int s) {
        state = s;
        currentAnimation = animations[s];
        // Always restarts at frame 0, even when s is already the current state.
        frameIndex = 0;
    }

    public void loopAnimation() {
        // Wraps to frame 0; an empty sequence would make the modulo throw.
        frameIndex = (frameIndex + 1) % currentAnimation.length;
    }

    public void advanceFrame() {
        // Holds the last frame instead of wrapping.
        if (frameIndex < currentAnimation.length - 1) {
            frameIndex++;
        }
    }

    public boolean isAnimationDone() {
        // Already true right after setState for a one-frame sequence.
        return frameIndex >= currentAnimation.length - 1;
    }

    /** True once the box lies wholly outside the screen. */
    public boolean isDead() {
        // Needs box set; reset leaves it null.
        return CollisionChecker.isSeparated(x, y, box, SpriteData.screenBounds);
    }

    public void init(int x, int y, int[][][] animations) {
        this.x = x;
        this.y = y;
        this.animations = animations;
        // Starts on frame 0 of state 0, so animations must have a state 0.
        setState(0);
    }

    /**
     * Each part code of the current frame is drawn by clipping to its placement and shifting the
     * sheet back by the part's source corner.
     */
    public void drawFrame(Graphics g, Image img) {
        for (int i = 0; i < currentAnimation[frameIndex].length; i++) {
            int[] offset = partOffsets[currentAnimation[frameIndex][i]];
            // The part code picks a placement; its third value picks the rectangle.
            int[] rect = partRects[offset[2]];
            g.setClip(x + offset[0], y + offset[1], rect[2], rect[3]);
            // Example: rect {8, 5, 7, 10}, placement {-3, -5, 0}, entity at (100, 50): clip at
            // 97,45 of 7x10, sheet drawn at 89,40.
            g.drawImage(img, x + offset[0] - rect[0], y + offset[1] - rect[1], 0);
        }
    }

    /** Draws one {srcX, srcY, w, h, dx, dy} row of a sheet at the entity's position. */
    protected void drawPart(Graphics g, Image img, int[] part) {
        g.setClip(x + part[4], y + part[5], part[2], part[3]);
        g.drawImage(img, x + part[4] - part[0], y + part[5] - part[1], 0);
    }

    public void steerTo(int targetX, int targetY, int speed) {
        int[] step = CollisionChecker.computeStep(x, y, targetX, targetY, speed);
        setVelocity(step[0], step[1]);
    }

    /** Frees the tables when a pooled object is dropped. */
    public void reset() {
        animations = null;
        currentAnimation = null;
        partRects = null;
        partOffsets = null;
        box = null;
    }
}
