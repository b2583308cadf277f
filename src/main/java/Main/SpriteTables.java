package Main;

/**
 * SpriteTables stores data describing all enemy sprite animations,
 * sheet regions, hitbox definitions, timing tables, and
 * composite-parts (multi-piece sprites) used by the game's rendering
 * and collision systems.
 *
 * <p>This class contains a collection of raw arrays describing enemy sprites.</p>
 *
 * <p>All arrays defined here are accessed by higher-level sprite classes
 * like {@link Enemy} to configure animations and frame behavior.</p>
 */
public class SpriteTables 
{
    /* =========================================================
     *  Sprite Frame / Action Metadata
     * ========================================================= */
    /**
     * Starting health per enemy type.
     * Indexed by sprite type ID.
     */
    protected final int[] startHealth = { 6, 1, 1, 1, 10, 1, 6, 1 };

    /**
     *  Source rectangles inside the sprite sheet
     *  {x, y, width, height}
     *  Indexed by enemy type.
     */
    protected final int[][][] frameRects = 
    {
        { { 13, 13, 27, 27 },{ 40, 13, 27, 27 } },
        { { 12, 10, 25, 20 },{ 37, 10, 25, 20 } },
        { { 10, 10, 20, 19 },{ 30, 10, 20, 19 } },
        { { 12, 12, 25, 24 },{ 37, 12, 25, 24 } },
        { { 18, 19, 36, 39 },{ 54, 19, 36, 39 } },
        { { 20, 15, 40, 30 },{ 60, 15, 40, 30 } },
        { { 20, 16, 40, 33 },{ 60, 16, 40, 33 } },
        { { 12, 13, 24, 27 },{ 36, 13, 24, 27 } }
    };

    /**
     *  Draw offsets for each sprite frame
     *  {offsetX, offsetY, sheetID}
     *  Indexed by enemy type.
     */
    protected final int[][][] frameOffsets = 
    {
        { { -13, -13, 0 }, { -13, -13, 1 } },
        { { -12, -10, 0 }, { -12, -10, 1 } },
        { { -10, -10, 0 }, { -10, -10, 1 } },
        { { -12, -12, 0 }, { -12, -12, 1 } },
        { { -18, -19, 0 }, { -18, -19, 1 } },
        { { -20, -15, 0 }, { -20, -15, 1 } },
        { { -20, -16, 0 }, { -20, -16, 1 } },
        { { -12, -13, 0 }, { -12, -13, 1 } }
    };

    /** Collision bounds for each enemy type {top, bottom, left, right} */
    protected final int[][] hitBoxes = 
    {
        { -13, 13, -13, 13 },
        { -10, 9, -12, 12 },
        { -10, 8, -10, 9 },
        { -12, 11, -12, 12 },
        { -19, 19, -18, 17 },
        { -15, 14, -20, 19 },
        { -16, 16, -20, 19 },
        { -13, 13, -12, 11 }
    };

    /**
     *  Timing & behavior parameters
     *  {cycle length, pause length, repeat count}
     */
    protected final int[][] fireTimings = 
    {
        {20, 0, 1},
        { 6, 0, 1},
        {20, 4, 3},
        {40, 4, 3},
        {30, 0, 1},
        {40, 0, 1}
    };

    /**
     * Part placements drawn for frame ids 100-199.
     * Format {part index, offsetX, offsetY}
     */
    protected final int[][][] partPlacements = 
    {
        {
            { 7, -11, -5 },
            { 2, -8, -6 },
            { 5, -7, -8 },
            { 10, 2, -9 },
            { 17, 2, -8 }
        },
        {
            { 6, -17, 4 },
            { 8, -13, 0 },
            { 1, -11, -8 },
            { 0, -13, -12 },
            { 3, -11, -12 },
            { 4,   1, -16 },
            { 7,   3, -19 },
            { 2,   1, -16 },
            { 5,   0, -15 },
            { 10,  8, -19 },
            { 17, 11, -22 }
        }
    };

    /**
     * Composite sprite parts (multi-piece sheets)
     * {offsetX, offsetY, tile index}
     */
    protected final int[][][] partData = 
    {
        {
            {-9, -15, 0}, { 4, -15,  0}, { -9, -18,  1}, {  4, -18,  1}
        },
        {
            {-6, -11, 0}, { 1, -11,  0}, { -6, -13,  1}, {  1, -13,  1}
        },
        {
            { -10, -13,  0 },{  4, -13,  0 },{ -10, -16,  1 },{   4, -16,  1 }
        },
        {
        },
        {
            { -8, -22, 0 }, { 2, -22,  0 },{ -8, -25,  1 },{ 2, -25,  1 }
        },
        {
            { -9, -18, 0 }, { 3, -18,  0 },{ -9, -21,  1 },{ 3, -21,  1 }
        },
        {
            { -9, -14, 0 },{ 3, -14, 0 },{ -9, -17,  1 },{ 3, -17, 1 }
        },
        {
            { -5, 12,  5 },{ 0,  12,  5 },{ -6, 12, 4 },{ 0, 12, 4 }
        }
    };

    /**
     * General animation sequences for all states.
     * Each step lists the frame ids drawn together.
     */
    protected final int[][][] animationSequences = 
    { 
    	
        // 0 – state 0
        { { 300, 301, 0 }, { 300, 301, 0 }, { 302, 303, 0 }, { 302, 303, 0 } },

        // 1 – state 0, type 3
        { { 0 } },

        // 2 – state 1
        { { 1 }, { 1 }, { 0 }, { 0 } },

        // 3 – state 2, types 0-3
        { { 1 }, { 1 }, { 0, 100 }, { 0, 100 }, { 1, 101 }, { 1, 101 }, { 0, 102 }, { 0, 102 },
																{ 1, 103 }, { 1, 103 }, { 0, 104 }, { 0, 104 }, { 1 }, { 1 } },
        // 4 – state 2, types 4-7
        { { 0, 100 }, { 0, 100 }, { 1, 101 }, { 1, 101 }, { 0, 102 }, { 0, 102 }, { 0, 103 },
				{ 0, 103 }, { 1, 104 }, { 1, 104 }, { 0, 105 }, { 0, 105 }, { 0, 106 }, { 0, 106 }, { 1, 107 }, { 1, 107 },
													{ 0, 108 }, { 0, 108 }, { 0, 109 }, { 0, 109 }, { 1, 110 }, { 1, 110 } },
        // 5 – state 3, types 0-3
        { { 1 }, { 1 }, { 0 }, { 0 }, { 1, 200 }, { 1, 200 }, { 201 }, { 201 }, { 202 }, { 202 }, { 203 },
																	{ 203 }, { 204 }, { 204 } },
        // 6 – state 3, types 4-7
        { { 1 }, { 1 }, { 200 }, { 200 }, { 201 }, { 201 }, { 202 }, { 202 }, { 203 }, { 203 }, { 204 },
																	{ 204 },{ 205 }, { 205 } },
        // 7 – state 4
        { { 200 }, { 200 }, { 201 }, { 201 }, { 202 }, { 202 }, { 203 }, { 203 }, { 204 },
																	{ 204 }, { 205 }, { 205 } },
    };
}
