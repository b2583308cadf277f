/*
 * Sprites for the plane's fire, kept in pooled slots. spawn takes a kind 0..13 and points the
 * inherited part tables and box at that kind's rows of the static tables. It then sets velocity
 * and speed and places the sprite at its anchor in state 0. tick runs once a game tick: it checks
 * the screen first, then either loops kinds 8 and 9 and later turns them upward, or plays out the
 * state 1 sequence of kinds 10..13. JobsTest waits for kind 11 with the guns, kind 10 with the
 * stream and kind 6 for missiles.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Weapon extends Entity{

    public int speed;
    public int sheetIndex;
    /**
     * Row index into each per-kind table below; all of them have 14 rows.
     */
    public int kind;
    /**
     * Read only by kinds 8 and 9, where the value 1 counts phaseTicks before they turn upward.
     */
    private int phase;
    private int phaseTicks;
    public static final int STATE_ATTACK = 2;
    public static final int STATE_IDLE = 1;
    /**
     * Set to -1 by spawn; JobsTest treats an active kind 6 with a value of 0 or more as homing on
     * an enemy.
     */
    public int targetIndex;
    public boolean active;

    /**
     * Animation sets, indexed by state and then frame; each frame value indexes partOffsets. spawn
     * gives set 1 to kind 8, set 2 to kind 9, set 3 to kind 10 and set 0 to the rest. Set 3 shows
     * placement 2 in state 0 and plays placements 0 then 1 in state 1.
     */
    private static int[][][][] animSequences = {
            {{ {0} }},
            {{ {0}, {1}, {2}, {1} }},
            {{ {0}, {2}, {1}, {2} }},
            {{ {2} }, { {0}, {1} }}
    };

    /**
     * Kind 0 example: drawFrame clips to the 5x8 area at (x-2, y-4) and draws the sheet at (x-4,
     * y-8), so source pixel (2, 4) lands on the clip's corner.
     */
    private static int[][][] frameRects = {
            {{2, 4, 5, 8}},
            {{8, 5, 7, 10}},
            {{8, 5, 7, 10}},
            {{15, 5, 7, 10}},
            {{22, 5, 7, 10}},
            {{8, 5, 7, 10}},
            {{3, 3, 7, 7}},
            {{3, 3, 7, 7}},
            {
                {4, 12, 9, 24},
                {12, 12, 7, 24},
                {18, 12, 5, 24}
            },{
            {4, 12, 9, 24},
            {12, 12, 7, 24},
            {18, 12, 5, 24}
            },{
            {15, 31, 14, 32},
            {4, 38, 9, 39},
            {15, 39, 11, 15}
    },{
            {2, 7, 4, 15}
    },{
            {7, 7, 6, 15}
    },
            {
                    {15, 7, 10, 15}
            }
    };

    private static int[][][] frameOffsets = {
            {{-2,-4,0}},
            {{-3,-5,0}},
            {{-3,-5,0}},
            {{-3,-5,0}},
            {{-3,-5,0}},
            {{-3,-5,0}},
            {{-3,-3,0}},
            {{-3,-3,0}},
            {
                    {-4, -12, 0},
                    {-3, -12, 1},
                    {-2, -12, 2}
            },{
            {-4, -12, 0},
            {-3, -12, 1},
            {-2, -12, 2}
            },
            {
                    {-6, -31, 0},
                    {-4, -38, 1},
                    {-5, -7, 2}
            },{
            {-2,-7,0}
    },{
            {-3,-7,0}
    },{
            {-5,-7,0}
    }
    };

    private static int[] speeds = {1,1,1,1,1,1,2,2,4,4,5,1,2,3};

    public static int[][] hitOffsets = {
            {-4,3,-2,2},
            {-5,4,-3,3},
            {-5,4,-3,3},
            {-5,4,-3,3},
            {-5,4,-3,3},
            {-5,4,-3,3},
            {-3,3,-3,3},
            {-3,3,-3,3},
            {-11,12,-3,3},
            {-11,12,-3,3},
            {-7,7,-5,5},
            {-7,7,-2,1},
            {-7,7,-3,2},
            {-7,7,-5,4}
    };

    /**
     * Kind 6 spawned at (100, 200) starts at (83, 203), and kind 7 at (117, 203).
     */
    private static int[][] anchorOffsets = {
            {0,-14},
            {-4,-13},
            {4,-13},
            {-6,-13},
            {6,-13},
            {0,-15},
            {-17,3},
            {17,3},
            {0,3},
            {0,3},
            {0,-15},
            {0,-15},
            {0,-15},
            {0,-15}
    };

    private static int[][] startVelocities = {
            {0,-6},
            {0,-7},
            {0,-7},
            {-2,-8},
            {2,-8},
            {0,-8},
            {-6,0},
            {6,0},
            {-6,0},
            {6,0},
            {0,-15},
            {0,-7},
            {0,-7},
            {0,-7}
    };

    /**
     * sheetIndex comes from sheet in spawn and must be a valid index into sprites.
     */
    public void draw(Graphics graphics, Image[] sprites){
        super.drawFrame(graphics,sprites[this.sheetIndex]);
    }


    /**
     * Returns 1 once off screen or once the state 1 sequence is over, 2 when that sequence has
     * just advanced, else 0. It changes frames and velocity but never calls move.
     */
    public int tick(){
        int result = 0;

        if(isDead()){
            result = 1;
            return result;
        }

        switch (kind){
            case 8:
            case 9:
                loopAnimation();
                switch(phase){
                    case 1:
                        // From phaseTicks 0, three ticks count it up to 3 and the fourth tick
                        // swaps the start velocity, (-6, 0) for kind 8, for (0, -6).
                        if(phaseTicks == 3){
                            this.setVelocity(0,-6);
                            phase = 0;
                        } else {
                            phaseTicks++;
                        }
                        break;
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                switch(state){
                    case STATE_IDLE:
                        // Kind 10 in state 1: the first tick moves to frame 1 and returns 2, and
                        // the next finds the sequence done and returns 1.
                        if(isAnimationDone()){
                            result = 1;
                        } else {
                            this.advanceFrame();
                            result = 2;
                        }
                        break;
                }
                break;
        }

        return result;
    }

    /**
     * A kind outside 0..13 throws at the first table lookup, after phaseTicks, sheetIndex, kind
     * and phase have already changed.
     */
    public void spawn(int x, int y, int sheet, int kind, int initialPhase){
        phaseTicks = 0;
        sheetIndex = sheet;
        this.kind = kind;
        phase = initialPhase;

        // These assign the shared static rows, not copies. Writing through partRects, partOffsets or
        // box changes them for every enemy of that kind.
        partRects = frameRects[this.kind];
        partOffsets = frameOffsets[this.kind];
        box = hitOffsets[this.kind];

        // Entity.init leaves the velocity untouched, so setting it before init keeps it.
        this.setVelocity(startVelocities[this.kind][0], startVelocities[this.kind][1]);
        switch(this.kind){
            case 8:
                super.init(x + anchorOffsets[this.kind][0],y + anchorOffsets[this.kind][1], animSequences[1]);
                break;
            case 9:
                super.init(x + anchorOffsets[this.kind][0],y + anchorOffsets[this.kind][1], animSequences[2]);
                break;
            case 10:
                super.init(x + anchorOffsets[this.kind][0],y + anchorOffsets[this.kind][1], animSequences[3]);
                break;
            default:
                super.init(x + anchorOffsets[this.kind][0],y + anchorOffsets[this.kind][1], animSequences[0]);
                break;
        }
        speed = speeds[this.kind];
        targetIndex = -1;
        active = true;
    }

}
