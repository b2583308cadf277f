/*
 * Holds shared static lookup tables for drawing and placement, plus a squared-distance helper.
 * Enemy.init reads screenBounds to place spawns, and Enemy.draw reads tileRects for frame ids 300
 * and up and partSheetRects for ids 100 to 199. computeDistanceSquared stores its result in the
 * static distanceSquared field, so each call overwrites the previous result.
 */
package Main;

public class SpriteData {

    /**
     * Numbered from 0, unlike the state constants in Enemy, which start at 1.
     */
    public static final int STATE_STAND = 0;
    public static final int STATE_WALK = 1;
    public static final int STATE_JUMP = 2;
    public static final int STATE_HURT = 3;

    /**
     * Enemy.init reads indices 0 and 1 for top and bottom spawns and indices 2 and 3 for the two
     * side spawns.
     */
    public static final int[] screenBounds = {0,319,0,239};

    /**
     * Rows are {x, y, width, height} in the effect image; Enemy.draw picks a row through the third
     * value of a partFrames row.
     */
    public static int[][] tileRects = {
            {0,0,6,5},{0,5,6,8},{0,13,6,8},{0,21,6,6},{6,0,6,8},{7,8,5,5},{7,13,5,6}
            ,{7,19,5,9},{0,27,9,8},{0,35,9,10}
    };

    /**
     * Rows 1, 2 and 5 hold the same values as Enemy's FRAME_TABLES rows 0, 1 and 2; row 0 is
     * empty.
     */
    public static final int[][][] spriteFrames = new int[6][][];
    static {
        spriteFrames[0] = new int[][]{};
        spriteFrames[1] = new int[][]{
                {0,0,22,22,-11,-12},{22,0,23,25,-11,-12},{45,0,24,25,-11,-12},{69,1,24,23,-10,-10},{93,3,19,19,-9,-9}
        };
        spriteFrames[2] = new int[][]{
                {0,0,44,42,-22,-23},{44,0,53,49,-26,-31},{0,42,49,47,-22,-31},{49,49,45,45,-19,-34},{0,89,45,37,-17,-32},{48,94,31,32,-11,-34}
        };
        spriteFrames[3] = new int[][]{
                {193,0,14,7,-7,9},{193,8,14,10,-6,9},{194,19,13,10,-6,9},{196,30,6,9,-4,9},{208,0,5,14,-3,9},{214,0,6,27,-3,8},{208,16,5,22,-2,9},
                {0,4,34,30,-16,-12},{34,0,41,38,-21,-15},{75,0,39,37,-19,-14},{114,0,41,38,-19,-14},{155,0,38,39,-19,-14},
        };
        // Five copies of the same eight pieces with dx shifted by 0, -50, +50, -25 and +25; for
        // example, the first piece's dx of -9 becomes -59, 41, -34 and 16.
        spriteFrames[4] = new int[][]{
                {0,0,20,21,-9,-11},{20,0,20,21,-9,-15},{0,21,23,9,-10,-7},{42,0,7,16,-2,-23},{41,17,2,2,0,3},{24,23,23,7,-11,-6},{40,0,2,6,0,-16},{45,16,4,7,-1,-23},
                {0,0,20,21,-59,-11},{20,0,20,21,-59,-15},{0,21,23,9,-60,-7},{42,0,7,16,-52,-23},{41,17,2,2,-50,3},{24,23,23,7,-61,-6},{40,0,2,6,-50,-16},{45,16,4,7,-51,-23},
                {0,0,20,21,41,-11},{20,0,20,21,41,-15},{0,21,23,9,40,-7},{42,0,7,16,48,-23},{41,17,2,2,50,3},{24,23,23,7,39,-6},{40,0,2,6,50,-16},{45,16,4,7,49,-23},
                {0,0,20,21,-34,-11},{20,0,20,21,-34,-15},{0,21,23,9,-35,-7},{42,0,7,16,-27,-23},{41,17,2,2,-25,3},{24,23,23,7,-36,-6},{40,0,2,6,-25,-16},{45,16,4,7,-26,-23},
                {0,0,20,21,16,-11},{20,0,20,21,16,-15},{0,21,23,9,15,-7},{42,0,7,16,23,-23},{41,17,2,2,25,3},{24,23,23,7,14,-6},{40,0,2,6,25,-16},{45,16,4,7,24,-23}
        };
        spriteFrames[5] = new int[][]{
                {0,12,8,8,-4,-4},{0,0,12,12,-6,-6},{12,5,14,14,-7,-7},{26,5,14,14,-7,-7},{40,0,14,14,-7,-7},{54,0,20,20,-10,-10}
        };
    }

    /**
     * Rows are {x, y, width, height} in the part image, indexed by the first value of an Enemy
     * partPlacements row.
     */
    public static int[][] partSheetRects = {
                    {0,0,23,29},
                    {23,0,21,24},
                    {44,1,14,16},{58,0,20,22},
                    {0,31,14,10},{15,29,14,15},{33,24,18,13},{51,29,12,16},{63,22,19,18},
                    {0,43,15,17},{29,38,10,9},
                    {15,47,27,32},{44,45,27,52},
                    {0,79,38,48},{38,97,38,45},{0,127,38,48},{46,142,36,49},
                    {0,175,7,7}
            };

    public static long nearestDistance;

    public static long distanceSquared;

    public static int nearestIndex;

    /**
     * The differences are squared and summed in int before widening to long, so a gap of 46341 on
     * one axis already overflows; for (0,0) and (3,4) the result is 25.
     */
    public static void computeDistanceSquared(int x1, int y1, int x2, int y2) {
        distanceSquared = (x1-x2)*(x1-x2)+(y1-y2)*(y1-y2);
    }


}
