/*
 * Runs one scripted sprite through a per-type plan. load copies hit points, hit boxes, fire
 * points, animation sequences, part tables, start position and starting timer from FrameData rows
 * chosen by type. Each update steps a timer-driven velocity script and moves unless Stage.frozen
 * is set, then advances the animation by state, adding to Stage.score when the state 2 sequence
 * ends. draw builds the current frame from coded part entries spread over several sheets and adds
 * a health bar. takeHit tests an incoming box against the per-type hit boxes. load must run first,
 * since the other methods read the tables it fills.
 */
package Main;

import app.media.CollisionChecker;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor extends Entity {
    /**
     * Tick counter that drives the movement script in update; it only advances while Stage.frozen
     * is false, and the script resets it to start a new cycle.
     */
    public int timer; 
    /**
     * Lowered by takeHit and by state 4 in update; draw also scales the health-bar width by it
     * against maxHits.
     */
    public int hits;          

    /**
     * Copied by reference from FrameData.anchors for this type and public for other code to read.
     */
    public int[][] firePoints;

    /**
     * Rows read by draw for codes 200 to 399: source rectangle {srcX, srcY, width, height} in
     * columns 0 to 3, and offset from x and y in columns 4 and 5.
     */
    private int[][] frameSets; 
    private int[][] partPlacements; 
    /**
     * Per-type boxes as {dx, dy, width, height} relative to x and y, the layout overlapsBoxOffset
     * reads for its second box.
     */
    private int[][] hitBoxes;

    public static final int STATE_IDLE   = 1;
    public static final int STATE_MOVE   = 2;
    public static final int STATE_ATTACK = 3;
    public static final int STATE_DEAD   = 4;

    /**
     * Hit points at load time, used as the divisor for the health-bar width.
     */
    private int maxHits;

    /**
     * Health-bar geometry per type, indexed 0 to 5: left edge and top relative to x and y (the bar
     * sits 6 pixels above that top) and full width in pixels.
     */
    int[] barOffsetX = {-26, -21, -26, -78, -39, -62};
    int[] barOffsetY = {-20, -24, -20, -36, -31, -48};
    int[] barWidth   = {52, 42, 52, 156, 80, 124};

    /**
     * Source rectangles in imgPiece, as {srcX, srcY, width, height}.
     */
    private static final int[][] clipRects = {
        {0, 0, 21, 22},
        {21, 0, 17, 22},
        {38, 0, 14, 20}
    };
    /**
     * Rows {dx, dy, clipRects index} for codes 400 and up, selected by the code % 400.
     */
    private static final int[][] pieceOffsets = {
        {-8, -22, 0},
        {-8, -26, 1},
        {-9, -32, 2}
    };

    /**
     * The sequenceIds[type] row holds five animation sequence ids, then ids into frameRects,
     * frameOffsets and partPlacements, then start x, start y and the starting timer.
     */
    public void load(FrameData data, int id) {
        type = id;
        hits = data.hitPoints[type];
        maxHits = hits;

        hitBoxes = data.collisionBoxes[type];
        firePoints = data.anchors[type]; 

        // Velocity in effect until a timer case in update sets another one.
        setVelocity(0, 3);

        animations = null;
        // A fresh five-slot array, so sequences from an earlier load are not kept; column i of the
        // type's sequenceIds row picks frameSequences entry i.
        animations = new int[5][][];
        for (int i = 0; i < 5; i++) {
            animations[i] = data.frameSequences[data.sequenceIds[type][i]];
        }

        partRects = data.frameRects[data.sequenceIds[type][5]];
        partOffsets = data.frameOffsets[data.sequenceIds[type][6]];
        partPlacements = data.partPlacements[data.sequenceIds[type][7]];

        x = data.sequenceIds[type][8];
        y = data.sequenceIds[type][9];

        timer = data.sequenceIds[type][10];

        // Row 4 of SpriteData.spriteFrames is used for every type.
        frameSets = SpriteData.spriteFrames[4];

        setState(0);
    }

    public int update() {
        // Never changed below, so update returns 0.
        int result = 0;

        // movement pattern, driven by the timer
        switch (type) {
            // Types 0 to 2: from timer 40 the script sets left for 15 ticks (40 to 54), right for
            // 30 (55 to 84) and left for 15 (85 to 99), so the right phase lasts as long as both
            // left phases. At 100 it stops and timer becomes 0, which the increment below turns
            // into 1, giving 39 idle ticks before the next pass.
            case 0:
            case 1:
            case 2:
                switch (timer) {
                    case 40:  setVelocity(-3, 0); break;
                    case 55:  setVelocity(3, 0); break;
                    case 85:  setVelocity(-3, 0); break;
                    case 100:
                        setVelocity(0, 0);
                        timer = 0;
                        break;
                    // Reached only when the starting timer is above 100; the velocity from load
                    // stays until 139, then 39 becomes 40 after the increment, so the next update
                    // starts the sideways cycle.
                    case 139:
                        setVelocity(0, 0);
                        timer = 39;
                        break;
                }
                break;

            // Types 3 and 5 share the sideways cycle; their entry run ends at 147 and restarts at
            // 35, giving 4 idle ticks (36 to 39) before moving.
            case 3:
            case 5:
                switch (timer) {
                    case 40:  setVelocity(-3, 0); break;
                    case 55:  setVelocity(3, 0); break;
                    case 85:  setVelocity(-3, 0); break;
                    case 100:
                        setVelocity(0, 0);
                        timer = 0;
                        break;
                    case 147:
                        setVelocity(0, 0);
                        timer = 35;
                        break;
                }
                break;

            case 4:
                switch (timer) {
                    case 60:
                        // nextRandom(100) is 0 to 99, so below 50 is an even chance to restart at
                        // 0 without the dash. While frozen the random test is skipped and the dash
                        // velocity is set.
                        if (!Stage.frozen && CollisionChecker.nextRandom(100) < 50) {
                            timer = 0;
                            setVelocity(0, 0);
                        } else {
                            setVelocity(0, 6);
                        }
                        break;
                    // The dash runs 20 ticks down at 6 (60 to 79), pauses 15 ticks, then runs 20
                    // ticks up (95 to 114), so both legs match. At 115 the cycle restarts from 0.
                    case 80:  setVelocity(0, 0); break;
                    case 95:  setVelocity(0, -6); break;
                    case 115:
                        setVelocity(0, 0);
                        timer = 0;
                        break;
                    // Entry run for type 4 ends here; restarting at 35 leaves 24 idle ticks (36 to
                    // 59) before the choice at 60.
                    case 152:
                        setVelocity(0, 0);
                        timer = 35;
                        break;
                }
                break;
        }

        // The script switch above still runs while frozen, but with the timer held it keeps
        // hitting the same case, and move is skipped.
        if (!Stage.frozen) {
            timer++;
            move();
        }

        switch (state) {
            case 0:
                loopAnimation();
                break;

            // Plays its sequence once and returns to state 0; takeHit enters this state from state
            // 0 on a hit that does not drain hits.
            case 1:
                if (isAnimationDone()) {
                    setState(0);
                } else {
                    advanceFrame();
                }
                break;

            case 2:
                // when the animation ends, switch to state 3 and add points
                if (isAnimationDone()) {
                    setState(3);
                    // Types 0 to 2 score 60 and every other type 200; this runs once because state
                    // 3 follows and only loops.
                    switch (type) {
                        case 0:
                        case 2:
                            Stage.score += 60;
                            break;
                        case 1:
                            Stage.score += 60;
                            break;
                        default:
                            Stage.score += 200;
                            break;
                    }
                } else {
                    advanceFrame();
                }
                break;

            case 3:
                loopAnimation();
                break;

            case 4:
                // loses hit points every frame while in this state
                if (isAnimationDone()) {
                    setState(0);
                } else {
                    advanceFrame();
                    // Types 0 to 2 lose 1 per advancing tick and others 2, so hits 10 reaches 0
                    // after 10 or 5 such ticks and starts state 2. If the sequence ends first,
                    // state 0 resumes with the loss kept.
                    switch (type) {
                        case 0:
                        case 1:
                        case 2:
                            hits -= 1;
                            if (hits <= 0) {
                                setState(2);
                            }
                            break;
                        default:
                            hits -= 2;
                            if (hits <= 0) {
                                setState(2);
                            }
                            break;
                    }
                }
                break;
        }

        return result;
    }

    /**
     * Each part is drawn by clipping to its destination rectangle and drawing the whole sheet
     * shifted by the source corner, so only the wanted region shows; anchor 0 means top-left.
     */
    public void draw(Graphics g, Image imgMain, Image imgUnused, Image imgFrame, Image imgPart, Image imgPiece) {
        // Each entry is a code: 400 and up draws from imgPiece, 200 to 399 from imgFrame, 100 to
        // 199 from imgPart, and 0 to 99 from imgMain. Negative codes draw nothing.
        for (int i = 0; i < currentAnimation[frameIndex].length; i++) {
            // Example: code 401 uses pieceOffsets[1] = {-8, -26, 1} and clipRects[1] = {21, 0, 17,
            // 22}. The clip is 17 by 22 at (x-8, y-26), and imgPiece is drawn at (x-29, y-26),
            // placing source column 21 at the clip's left edge.
            if (currentAnimation[frameIndex][i] >= 400) {
                g.setClip(
                    x + pieceOffsets[currentAnimation[frameIndex][i] % 400][0],
                    y + pieceOffsets[currentAnimation[frameIndex][i] % 400][1],
                    clipRects[pieceOffsets[currentAnimation[frameIndex][i] % 400][2]][2],
                    clipRects[pieceOffsets[currentAnimation[frameIndex][i] % 400][2]][3]
                );
                g.drawImage(
                    imgPiece,
                    x + pieceOffsets[currentAnimation[frameIndex][i] % 400][0] - clipRects[pieceOffsets[currentAnimation[frameIndex][i] % 400][2]][0],
                    y + pieceOffsets[currentAnimation[frameIndex][i] % 400][1] - clipRects[pieceOffsets[currentAnimation[frameIndex][i] % 400][2]][1],
                    0
                );
            } else if (currentAnimation[frameIndex][i] >= 200) {
                g.setClip(
                    x + frameSets[currentAnimation[frameIndex][i] % 200][4],
                    y + frameSets[currentAnimation[frameIndex][i] % 200][5],
                    frameSets[currentAnimation[frameIndex][i] % 200][2],
                    frameSets[currentAnimation[frameIndex][i] % 200][3]
                );
                g.drawImage(
                    imgFrame,
                    x + frameSets[currentAnimation[frameIndex][i] % 200][4] - frameSets[currentAnimation[frameIndex][i] % 200][0],
                    y + frameSets[currentAnimation[frameIndex][i] % 200][5] - frameSets[currentAnimation[frameIndex][i] % 200][1],
                    0
                );
            } else if (currentAnimation[frameIndex][i] >= 100) {
                // partPlacements rows are {SpriteData.partSheetRects index, dx, dy}. That row gives
                // the source rectangle in imgPart.
                g.setClip(
                    x + partPlacements[currentAnimation[frameIndex][i] % 100][1],
                    y + partPlacements[currentAnimation[frameIndex][i] % 100][2],
                    SpriteData.partSheetRects[partPlacements[currentAnimation[frameIndex][i] % 100][0]][2],
                    SpriteData.partSheetRects[partPlacements[currentAnimation[frameIndex][i] % 100][0]][3]
                );
                g.drawImage(
                    imgPart,
                    x + partPlacements[currentAnimation[frameIndex][i] % 100][1] - SpriteData.partSheetRects[partPlacements[currentAnimation[frameIndex][i] % 100][0]][0],
                    y + partPlacements[currentAnimation[frameIndex][i] % 100][2] - SpriteData.partSheetRects[partPlacements[currentAnimation[frameIndex][i] % 100][0]][1],
                    0
                );
            } else if (currentAnimation[frameIndex][i] >= 0) {
                // Codes 0 to 49 index partOffsets directly; its rows are {dx, dy, partRects
                // index}, and partRects rows are {srcX, srcY, width, height}.
                if (currentAnimation[frameIndex][i] < 50) {
                    g.setClip(
                        x + partOffsets[currentAnimation[frameIndex][i]][0],
                        y + partOffsets[currentAnimation[frameIndex][i]][1],
                        partRects[partOffsets[currentAnimation[frameIndex][i]][2]][2],
                        partRects[partOffsets[currentAnimation[frameIndex][i]][2]][3]
                    );
                    g.drawImage(
                        imgMain,
                        x + partOffsets[currentAnimation[frameIndex][i]][0] - partRects[partOffsets[currentAnimation[frameIndex][i]][2]][0],
                        y + partOffsets[currentAnimation[frameIndex][i]][1] - partRects[partOffsets[currentAnimation[frameIndex][i]][2]][1],
                        0
                    );
                } else {
                    // parts numbered from 50 are drawn mirrored (transform 2)
                    g.setClip(
                        x + partOffsets[currentAnimation[frameIndex][i] - 50][0],
                        y + partOffsets[currentAnimation[frameIndex][i] - 50][1],
                        partRects[partOffsets[currentAnimation[frameIndex][i] - 50][2]][2],
                        partRects[partOffsets[currentAnimation[frameIndex][i] - 50][2]][3]
                    );
                    // The whole sheet is flipped, so source x for these codes refers to the
                    // flipped sheet, where column c of imgMain appears at width-1-c.
                    g.drawRegion(
                        imgMain, 0, 0, imgMain.getWidth(), imgMain.getHeight(),
                        2,
                        x + partOffsets[currentAnimation[frameIndex][i] - 50][0] - partRects[partOffsets[currentAnimation[frameIndex][i] - 50][2]][0],
                        y + partOffsets[currentAnimation[frameIndex][i] - 50][1] - partRects[partOffsets[currentAnimation[frameIndex][i] - 50][2]][1],
                        0
                    );
                }
            }
        }

        // No bar once hits reaches 0. The clip is reset to the full 240 by 320 area, which the
        // last part had narrowed. The width multiplies before dividing, so 156 * 30 / 60 gives 78
        // rather than 0.
        if (hits > 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(255, 0, 0);
            g.fillRect(x + barOffsetX[type], y + barOffsetY[type] - 6, barWidth[type] * hits / maxHits, 3);
            g.setColor(0, 255, 255);
            // Drawn after the fill so the outline stays on top; its width is the full bar.
            g.drawRect(x + barOffsetX[type], y + barOffsetY[type] - 6, barWidth[type], 3);
        }
    }

    /**
     * otherBox is {top, bottom, left, right} offsets from (otherX, otherY); returns 1 when a hit
     * is counted and 0 otherwise.
     */
    public int takeHit(int otherX, int otherY, int[] otherBox, int damage) {
        // States 2 and 3 ignore hits, so damage cannot restart the state 2 sequence or score a
        // second time.
        if (state == 2 || state == 3) {
            return 0;
        }

        // The first overlapping box applies the damage once and returns, so overlapping several
        // boxes still counts as one hit.
        for (int i = 0; i < hitBoxes.length; i++) {
            if (CollisionChecker.overlapsBoxOffset(otherX, otherY, otherBox, x, y, hitBoxes[i])) {
                hits -= damage;
                if (hits <= 0) {
                    setState(2);
                } else if (state == 0) {
                    setState(1);
                }
                return 1;
            }
        }
        return 0;
    }
}
