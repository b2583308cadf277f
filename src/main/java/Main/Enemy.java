/*
 * Drives one on-screen enemy: init fills it from a spawn record and shared SpriteTables, update
 * runs it once per game frame, tryHit applies damage from an overlapping object, and draw paints
 * it from the current animation frame. update calls tick, which advances the movement mode and
 * then moves; when Stage.frozen is set, nothing moves and neither the animation nor the firing
 * timer advances. update returns 1 once the enemy is dead or its final animation has finished, 3
 * on each beat of the firing timer, and 0 otherwise. A killing hit from tryHit, or a state-2
 * animation that ends at 0 health, leads into state 3 or 4; when that animation ends, the score is
 * raised. init must run before update or draw, and reset drops the table references that init
 * installs.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.media.CollisionChecker;

/**
 * Represents a hostile enemy with movement patterns, animation frames,
 * collision detection, and health/state management.
 */
public class Enemy extends Entity
{
    /* ---------------------------------------
     * Public fields
     * --------------------------------------- */

    public boolean visible;
    /**
     * Lowered by tryHit's dmg and by 2 each time a state-2 animation finishes; at 0 or below the
     * enemy moves into state 3 or 4.
     */
    public int health;
    public int firePattern;

    /* ---------------------------------------
     * Enemy states
     * --------------------------------------- */
    public static final int STATE_STAND  = 1;
    public static final int STATE_WALK   = 2;
    public static final int STATE_ATTACK = 3;
    public static final int STATE_HIT    = 4;
    public static final int STATE_DIE    = 5;
    public static final int STATE_TURN   = 6;
    public static final int STATE_FALL   = 7;

    /* ---------------------------------------
     * Direction constants
     * --------------------------------------- */
    public static final int DIR_LEFT  = 1;
    public static final int DIR_RIGHT = 2;
    public static final int DIR_UP    = 3;
    public static final int DIR_DOWN  = 4;

    /* ---------------------------------------
     * Internal timing and movement variables
     * --------------------------------------- */
    private int stepCounter = 0; // Ticks until 18 ticks are reached.
    private int cycleLength;     // Frames for “on” phase
    private int pauseLength;     // Frames for “off” phase
    private int repeatCount;     // No. of cycles (on/off) to repeat
    private int cycleIndex;      // Current cycle
    /**
     * Starts at cycleLength, so the first unfrozen frame in state 0 already fires; it is set back
     * to 0 after each full burst.
     */
    private int tickCounter;     // Timer counter
    private int pauseCounter;    // Pause timer counter

    /* ---------------------------------------
     * Movement mode constants
     * --------------------------------------- */
    public static final int MOVE_NONE   = 0;
    public static final int MOVE_RIGHT  = 2; // Slide right
    public static final int MOVE_LEFT   = 3; // Slide left

    /* ---------------------------------------
     * Phase constants for animation/state timing
     * --------------------------------------- */
    private static final int PHASE_START = 1;
    private static final int PHASE_RUN   = 2;
    private static final int PHASE_PAUSE = 3;
    private static final int PHASE_END   = 4;
    private static final int PHASE_SPAWN = 5;
    private static final int PHASE_BREAK = 6;

    private int moveMode;                 // MOVE_NONE, MOVE_RIGHT, MOVE_LEFT, etc.
    private int[][] partFrames;           // Sprite parts for frame ids 300+ (offsetX, offsetY, tile index)
    /**
     * Indexes both FRAME_TABLES and the imgFrame array passed to draw; tryHit sets it to 2 for an
     * enemy killed with die set.
     */
    private int imageSet;                 // Which tileset/image set is currently active
    public int[][] frameRects;            // Tile frame rectangles（x, y, w, h, dx, dy）
    private int tableIndex;               // Index for the part placement table
    private int[][] partPlacements;       // Part placements for frame ids 100-199

    /* ---------------------------------------
     * Predefined frame tiles for sprite types
     * Format: {x, y, width, height, offsetX, offsetY}
     * --------------------------------------- */
    private static final int[][][] FRAME_TABLES = {
        // Enemy frames
        {{0,0,22,22,-11,-12},{22,0,23,25,-11,-12},{45,0,24,25,-11,-12},{69,1,24,23,-10,-10},{93,3,19,19,-9,-9}},
        // Boss frames
        {{0,0,44,42,-22,-23},{44,0,53,49,-26,-31},{0,42,49,47,-22,-31},{49,49,45,45,-19,-34},{0,89,45,37,-17,-32},{48,94,31,32,-11,-34}},
        // Weapon frames
        {{0,12,8,8,-4,-4},{0,0,12,12,-6,-6},{12,5,14,14,-7,-7},{26,5,14,14,-7,-7},{40,0,14,14,-7,-7},{54,0,20,20,-10,-10}}
    };

    int depth;

    /* ---------------------------------------
     * Release all resources for this enemy
     * --------------------------------------- */
    public void reset()
    {
        super.reset();
        // The three table references are cleared after the base reset; init assigns all of them
        // again before the enemy can be drawn.
        partFrames = null;
        frameRects = null;
        partPlacements = null;
    }

    /* ---------------------------------------
     * Initialize enemy based on type and spawn data
     * --------------------------------------- */
    public void init(int[] spawnData, SpriteTables tables, int d)
    {
        depth = d;
        stepCounter  = 0;
        tickCounter  = 0;
        pauseCounter = 0;
        cycleIndex   = 0;
        // Spawn data numbers types from 1, so type 1 becomes type 0, which indexes every
        // per-type table in SpriteTables.
        type    = spawnData[2] - 1;
        moveMode     = spawnData[4];
        firePattern   = spawnData[5];

        // timingIdx selects a row of {cycle length, pause length, repeat count}; for example row 2
        // gives cycleLength 20, pauseLength 4, repeatCount 3.
        int timingIdx = spawnData[6];
        cycleLength  = tables.fireTimings[timingIdx][0];
        pauseLength  = tables.fireTimings[timingIdx][1];
        repeatCount  = tables.fireTimings[timingIdx][2];
        // Starting the timer at cycleLength makes the first burst due immediately instead of after
        // a full cycle.
        tickCounter  = cycleLength;
        // The hit box is used both for the spawn placement below and for tryHit's overlap test.
        box = tables.hitBoxes[type];


        // Determine spawn position
        switch (spawnData[1])
        {
        case 0://Top
            x = spawnData[3];
            y = SpriteData.screenBounds[0] - box[1];
            break;
            
            
        case 1://Bottom
            x = spawnData[3];
            y = SpriteData.screenBounds[1] - box[0];
            break;
            
        case 2: //Right side
            x = SpriteData.screenBounds[2] - box[3];
            y = spawnData[3];
            break;
            
        case 3: //Left
            x = SpriteData.screenBounds[3] - box[2];
            y = spawnData[3];
            break;
        }
        //Apply the movement
        applyMovement();
        
        // Set frame tables based on enemy type for sprites
        switch (type)
        {
            case 0: case 1: case 2: case 3:
                imageSet = 0; tableIndex = 0; break;
            case 4: case 5: case 6: case 7:
                imageSet = 1; tableIndex = 1; break;
            default: break;
        }

        partPlacements = tables.partPlacements[tableIndex];
        frameRects = FRAME_TABLES[imageSet];
        
        //Get the data and set them to their respective variables
        health      = tables.startHealth[type];
        partRects  = tables.frameRects[type];
        partOffsets = tables.frameOffsets[type];

        partFrames = tables.partData[type];
        animations = null;
        // Five slots, one for each state 1 to 5, stored at index state minus 1.
        animations = new int[5][][];


        // Sequences shared by all types
        animations[STATE_WALK - 1] = tables.animationSequences[2];
        animations[STATE_DIE - 1] = tables.animationSequences[7];

        // Sequences that depend on the enemy type
        switch (type)
        {
        case 0:case 1:case 2:
            animations[STATE_STAND - 1]  = tables.animationSequences[0];
            animations[STATE_ATTACK - 1] = tables.animationSequences[3];
            animations[STATE_HIT - 1]    = tables.animationSequences[5];
            break;
        case 3:
            animations[STATE_STAND - 1]  = tables.animationSequences[1];
            animations[STATE_ATTACK - 1] = tables.animationSequences[3];
            animations[STATE_HIT - 1]    = tables.animationSequences[5];
            break;
        case 4:case 5:case 6:case 7:
            animations[STATE_STAND - 1]  = tables.animationSequences[0];
            animations[STATE_ATTACK - 1] = tables.animationSequences[4];
            animations[STATE_HIT - 1]    = tables.animationSequences[6];
            break;
        }

        // State 0 is the one in which update moves, loops the animation and runs the firing timer.
        setState(0);
    }

    /* ---------------------------------------
     * Draw enemy based on current sprite state
     * --------------------------------------- */
    public void draw(Graphics gx, Image imgMain, Image imgPart, Image[] imgFrame, Image imgEffect)
    {
        // Each entry of the current animation frame is a frame id whose hundreds range picks the
        // source image and table. Every piece is drawn by clipping to its destination rectangle
        // and drawing the whole image shifted so the source rectangle lands inside the clip.
        for (int i = 0; i < currentAnimation[frameIndex].length; i++)
        {
        	int frameId = currentAnimation[frameIndex][i];
        	// Ids 300 and up use partFrames row id % 300 as {dx, dy, tileRects index}; that
        	// tileRects row gives the source x, y, width and height in the effect image.
        	if (frameId >= 300) // Part from the effect image
        	{
        	    gx.setClip(x + partFrames[frameId % 300][0], y + partFrames[frameId % 300][1], SpriteData.tileRects[partFrames[frameId % 300][2]][2], SpriteData.tileRects[partFrames[frameId % 300][2]][3]);
        	    gx.drawImage(imgEffect, x + partFrames[frameId % 300][0] - SpriteData.tileRects[partFrames[frameId % 300][2]][0], y + partFrames[frameId % 300][1] - SpriteData.tileRects[partFrames[frameId % 300][2]][1], 0);
        	}

        	else if (frameId >= 200) // Tile from the current image set
        	{
        	    // Ids 200 to 299 use frameRects rows {sx, sy, w, h, dx, dy}; for id 203 with
        	    // imageSet 0, the row {69,1,24,23,-10,-10} clips to (x-10, y-10, 24, 23) and draws
        	    // imgFrame[0] at (x-79, y-11).
        	    gx.setClip(x + frameRects[frameId % 200][4], y + frameRects[frameId % 200][5], frameRects[frameId % 200][2], frameRects[frameId % 200][3]);
        	    gx.drawImage(imgFrame[imageSet], x + frameRects[frameId % 200][4] - frameRects[frameId % 200][0], y + frameRects[frameId % 200][5] - frameRects[frameId % 200][1], 0);

        	}
        	
        	else if (frameId >= 100) // Part from the part image
        	{
        	    // Ids 100 to 199 use partPlacements rows {partSheetRects index, dx, dy}, with the
        	    // source rectangle taken from SpriteData.partSheetRects.
        	    gx.setClip(x + partPlacements[frameId % 100][1], y + partPlacements[frameId % 100][2], SpriteData.partSheetRects[partPlacements[frameId % 100][0]][2], SpriteData.partSheetRects[partPlacements[frameId % 100][0]][3]);
        	    gx.drawImage(imgPart, x + partPlacements[frameId % 100][1] - SpriteData.partSheetRects[partPlacements[frameId % 100][0]][0], y + partPlacements[frameId % 100][2]- SpriteData.partSheetRects[partPlacements[frameId % 100][0]][1], 0);
        	}
            else        
            {
                // Ids below 100 index partOffsets directly as {dx, dy, partRects index}, with the
                // source rectangle in partRects over imgMain.
                gx.setClip(x + partOffsets[frameId][0], y + partOffsets[frameId][1], partRects[partOffsets[frameId][2]][2], partRects[partOffsets[frameId][2]][3]);
                gx.drawImage(imgMain, x + partOffsets[frameId][0] - partRects[partOffsets[frameId][2]][0], y + partOffsets[frameId][1] - partRects[partOffsets[frameId][2]][1], 0);
            }

        }
        
    }
    
    /* ---------------------------------------
     * Update enemy logic per frame
     * --------------------------------------- */
    public int update()
    {
        int result = 0;

        switch (this.state)
        {
            case 0:
            {
                // tick moves the enemy unless the stage is frozen; states 3 and 4 never call it,
                // so the enemy holds still while its final animation plays.
                tick();

                if (isDead()) 
                    result = 1;
                
                else
                {
                    if (!Stage.frozen)
                    {
                        loopAnimation();

                        // Returns 3 once after cycleLength ticks, then every pauseLength ticks until repeatCount is reached
                        if (++tickCounter >= cycleLength)
                        {
                            if (cycleIndex == 0)
                            {
                                result = 3;
                                cycleIndex++;

                                // With repeatCount 1 or less, the burst ends at its first shot, so
                                // the enemy fires once every cycleLength frames.
                                if (cycleIndex >= repeatCount)
                                {
                                    tickCounter = 0;
                                    cycleIndex = 0;
                                }
                            }
                            else if (cycleIndex < repeatCount && ++pauseCounter >= pauseLength)
                            {
                                // pauseCounter only runs once tickCounter has reached cycleLength,
                                // and it is cleared on each shot, so it is 0 again when a burst
                                // ends.
                                cycleIndex++;
                                pauseCounter = 0;
                                result = 3;

                                if (cycleIndex >= repeatCount)
                                {
                                    tickCounter = 0;
                                    cycleIndex = 0;
                                }
                            }
                        }
                    }
                }
                break;
            }

            // tryHit enters this state when a hit lands on an enemy in state 0 without killing it;
            // the animation plays once, then the enemy returns to state 0.
            case 1:
            {
                tick();

                if (isDead())
                    result = 1;

                else if (isAnimationDone())
                    setState(0);

                else
                    advanceFrame();

                break;
            }

            // Health is checked only after the animation completes, so an enemy at 1 or 2 health
            // leaves this state for state 3 rather than state 0.
            case STATE_WALK:
            {
                tick();

                if (isDead())
                    result = 1;

                else if (isAnimationDone())
                {
                    health -= 2;

                    if (health <= 0)
                        setState(STATE_ATTACK);
                    else
                        setState(0);
                }

                else
                    advanceFrame();

                break;
            }

            // tryHit ignores enemies in these two states; when their animation ends, update
            // reports 1 and adds 20 to Stage.score.
            case STATE_HIT:
            case STATE_ATTACK:
            {
                if (isAnimationDone())
                {
                    result = 1;
                    Stage.score += 20;
                }

                else
                    advanceFrame();

                break;
            }
        }

        return result;
    }

    /* ---------------------------------------
     * Update per frame movement based on mode
     * --------------------------------------- */
    public void tick()
    {
        // A frozen stage stops both the step counter and movement.
        if (!Stage.frozen)
        {
            switch (moveMode)
            {
                case 6:
                case 7:
                case 8:
                case 9:
                    // For modes 6 to 9, stepCounter counts up to 18; from the next unfrozen tick
                    // on, applyMovement runs every tick and gives the second-leg velocity. Other
                    // modes keep the velocity set in init.
                    if (stepCounter < 18)
                    {
                        ++stepCounter;
                        break;
                    }
                    applyMovement();
                    break;
            }
            move();
        }
    }

    /* ---------------------------------------
     * Apply movement mode
     * --------------------------------------- */
    private void applyMovement()
    {
        // Modes 0 to 5 set a fixed velocity. Modes 6 to 9 move 4 sideways while stepCounter is
        // below 18, then 4 along the y axis: positive for 6 and 7, negative for 8 and 9. Other
        // values leave the velocity unchanged.
        switch (moveMode)
        {
            case MOVE_NONE:
                super.setVelocity(0, 2);
                break;

            case 1:
                super.setVelocity(0, -2);
                break;

            case MOVE_RIGHT:
                super.setVelocity(2, 0);
                break;

            case MOVE_LEFT:
                super.setVelocity(-2, 0);
                break;

            case 4:
                super.setVelocity(6, 6);
                break;

            case 5:
                super.setVelocity(-6, 6);
                break;

            case 6:
                if (stepCounter < 18)
                {
                    super.setVelocity(4, 0);
                    break;
                }
                super.setVelocity(0, 4);
                break;

            case 7:
                if (stepCounter < 18)
                {
                    super.setVelocity(-4, 0);
                    break;
                }
                super.setVelocity(0, 4);
                break;

            case 8:
                if (stepCounter < 18)
                {
                    super.setVelocity(4, 0);
                    break;
                }
                super.setVelocity(0, -4);
                break;

            case 9:
                if (stepCounter < 18)
                {
                    super.setVelocity(-4, 0);
                    break;
                }
                super.setVelocity(0, -4);
                break;
        }
    }

    /* ---------------------------------------
     * Attempt to deal damage to the enemy
     * --------------------------------------- */
    public int tryHit(int objX, int objY, int[] objBox, int dmg, boolean die)
    {
        // Enemies already in state 3 or 4 take no damage, and the call returns 0.
        if (state != STATE_ATTACK && state != STATE_HIT)
        {
            // Overlap is tested between the object's box at its position and this enemy's box at
            // x, y.
            if (CollisionChecker.overlapsRect(objX, objY, objBox, x, y, box))
            {
                health -= dmg;

                if (health <= 0)
                {
                    // With die set, the enemy switches its frameRects to image set 2 and enters
                    // state 4; otherwise it enters state 3 with its current frames.
                    if (die)
                    {
                        imageSet = 2;
                        frameRects = FRAME_TABLES[imageSet];
                        setState(STATE_HIT);
                    }
                    else
                    {
                        setState(STATE_ATTACK);
                    }
                }
                else if (state == 0)
                {
                    setState(1);
                }
                // 1 tells the caller the hit landed, whether or not the enemy died.
                return 1;
            }
        }
        return 0;
    }
}
