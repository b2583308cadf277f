package Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's plane, and the values the level shares with the other sprites. GameCanvas fires,
 * checks hits and pickups, and counts lives; Stage holds those values, moves and animates the plane,
 * reads its keys and runs the bomb.
 */
public class Stage extends Entity {
    public static int score;
    /** Time stops while set: no spawning, scrolling, enemy shots or enemy motion. */
    public static boolean frozen;
    /** 0 new game, 1 continue from the save, 2 next level. */
    public static int startMode;
    public static int savedPlaneType;

    public int planeType;
    /** 179 at most: the gauge has nine cells of 20. */
    public int energy;
    public int lives;
    public int bombCount;
    public int weaponLevel;
    /** -1 none, 0 missiles, 1 side shots. */
    public int subWeapon;
    public int fireTimer;
    /** GameCanvas fires once fireTimer reaches this, by plane type and weapon level. */
    public int[][] fireIntervals = {{5, 5, 5, 1}, {2, 2, 2, 2}};
    public int missileTimer;
    public boolean releasing;
    public int releaseTimer;
    public boolean bombActive;
    /** 1 on the blast tick of the bomb, else 0. */
    public int bombPhase;
    public boolean stunActive;
    public int[] hitBox = {-6, 6, -6, 6};

    private static final int MOVE_SPEED = 6;
    /**
     * BLAST_TICK must stay below BOMB_TICKS: on the last tick bombPhase is cleared right after
     * being set, so no flash would show.
     */
    private static final int BOMB_TICKS = 16;
    private static final int BLAST_TICK = 8;
    private int bombTimer;

    /**
     * Rows of SpriteData.spriteFrames[3] drawn together (plane 7..11, flame 0..6); state 3 lists
     * rows of SpriteData.spriteFrames[2] on the explosion sheet.
     */
    private static final int[][][] planeAnimations = {
        {{7, 0}, {7, 1}},
        {{8, 2}, {7, 3}, {8, 2}, {7, 3}},
        {{9, 4}, {10, 5}, {11, 6}, {10, 5}},
        {{0}, {1}, {2}, {3}, {4}, {5}},
        {{7, 0}, {}, {7, 1}, {}, {7, 0}, {}, {7, 1}, {}, {7, 0}, {}, {7, 1}, {}}
    };

    public void init(int planeId) {
        // Mode 2 keeps planeType as it was.
        switch (startMode) {
            case 0:
                planeType = planeId;
                break;
            case 1:
                planeType = savedPlaneType;
                break;
        }
        // Skipped for mode 2, so score, lives, bombs and weapons carry into the next level.
        if (startMode != 2) {
            score = 0;
            lives = 3;
            bombCount = 3;
            weaponLevel = 0;
            subWeapon = -1;
        }
        box = new int[] {-12, 18, -16, 18};
        animations = planeAnimations;
        respawn();
    }

    public void respawn() {
        x = GameCanvas.screenX + GameCanvas.screenW / 2;
        y = GameCanvas.screenY + GameCanvas.screenH - 40;
        energy = 179;
        setVelocity(0, 0);
        releasing = false;
        releaseTimer = 0;
        bombActive = false;
        bombPhase = 0;
        stunActive = false;
        // A bomb cut short here never reaches the end of its run in update, so time is started
        // again here.
        frozen = false;
        // State 4 is the entry: the shield shows and its frames alternate with empty ones, so the
        // plane blinks; once it ends, update sets state 0.
        setState(4);
    }

    public void onKeyPressed(int key) {
        // State 3 is the destroyed plane; keys do nothing until respawn.
        if (state == 3) {
            return;
        }
        switch (key) {
            case GameCanvas.ACTION_UP:
            case Canvas.KEY_NUM2:
                // One axis at a time; a new direction replaces the last, so there are no
                // diagonals.
                setVelocity(0, -MOVE_SPEED);
                break;
            case GameCanvas.ACTION_DOWN:
            case Canvas.KEY_NUM8:
                setVelocity(0, MOVE_SPEED);
                break;
            case GameCanvas.ACTION_LEFT:
            case Canvas.KEY_NUM4:
                setVelocity(-MOVE_SPEED, 0);
                break;
            case GameCanvas.ACTION_RIGHT:
            case Canvas.KEY_NUM6:
                setVelocity(MOVE_SPEED, 0);
                break;
            case GameCanvas.ACTION_FIRE:
            case Canvas.KEY_NUM5:
                // Fire toggles the stream rather than holding it.
                releasing = !releasing;
                break;
            case Canvas.KEY_NUM1:
                // A press while the bomb runs neither spends a bomb nor restarts its timer.
                if (bombCount > 0 && !bombActive) {
                    bombCount--;
                    bombActive = true;
                    stunActive = true;
                    frozen = true;
                    bombTimer = 0;
                }
                break;
        }
    }

    public void onKeyReleased(int key) {
        if (state != 3) {
            // Any release, fire or bomb key included, stops the plane.
            setVelocity(0, 0);
        }
    }

    /** During the outro GameCanvas flies the plane off the top, so it is not kept on screen. */
    public void update(boolean outro) {
        move();
        if (!outro) {
            // Keeps the whole box inside the bounds. Example: box left -16, right 18 and bounds
            // 0..240 give x in 16..222.
            x = Math.max(SpriteData.screenBounds[2] - box[2], Math.min(SpriteData.screenBounds[3] - box[3], x));
            y = Math.max(SpriteData.screenBounds[0] - box[0], Math.min(SpriteData.screenBounds[1] - box[1], y));
        }
        // State 0 loops, 3 stops on its last explosion frame, and 1, 2 and 4 play once, then fall
        // back to 0.
        switch (state) {
            case 0:
                loopAnimation();
                break;
            case 3:
                advanceFrame();
                break;
            default:
                if (isAnimationDone()) {
                    setState(0);
                } else {
                    advanceFrame();
                }
                break;
        }
        if (bombActive) {
            bombTimer++;
            // 1 on exactly one tick, the eighth; drawOver flashes on it.
            bombPhase = bombTimer == BLAST_TICK ? 1 : 0;
            if (bombTimer >= BOMB_TICKS) {
                bombActive = false;
                stunActive = false;
                frozen = false;
                bombPhase = 0;
            }
        }
    }

    /**
     * sheet is the plane's sheet and explosion the destroyed plane's; aura is drawn while the
     * stream is released, sparks on a hit and shield while entering.
     */
    public void draw(Graphics g, Image sheet, Image aura, Image explosion, Image sparks, Image shield) {
        GameCanvas.setClipToScreen(g);
        if (releasing) {
            g.drawImage(aura, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        int[][] frames = state == 3 ? SpriteData.spriteFrames[2] : SpriteData.spriteFrames[3];
        Image image = state == 3 ? explosion : sheet;
        for (int i = 0; i < currentAnimation[frameIndex].length; i++) {
            drawPart(g, image, frames[currentAnimation[frameIndex][i]]);
        }
        // drawPart leaves the clip on the last part.
        GameCanvas.setClipToScreen(g);
        if (state == 1 || state == 2) {
            g.drawImage(sparks, x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else if (state == 4) {
            g.drawImage(shield, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** The stun wave spreading from the plane while the bomb runs. */
    public void drawUnder(Graphics g) {
        if (stunActive) {
            GameCanvas.setClipToScreen(g);
            g.setColor(0x00c0ff);
            // The radius grows 16 pixels a tick; at tick 5 the circle is 160 pixels across.
            g.drawArc(x - bombTimer * 16, y - bombTimer * 16, bombTimer * 32, bombTimer * 32, 0, 360);
        }
    }

    /** The white flash of the blast. */
    public void drawOver(Graphics g) {
        if (bombPhase == 1) {
            GameCanvas.fillScreen(g, 0xffffff);
        }
    }
}
