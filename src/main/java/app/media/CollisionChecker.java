/*
 * Static helpers for game motion: a random range, clamped addition and subtraction, three
 * rectangle tests that read boxes in different layouts, and two ways to turn a start and end point
 * into a per-tick step. computeDirection leaves its answer in the shared static fields stepX and
 * stepY, so a caller reads them right after the call, before the next call overwrites them.
 * computeStep returns a new array instead and then scales it by speed. Boxes read as {top, bottom,
 * left, right} hold offsets from a point.
 */
package app.media;

import java.util.Random;

public class CollisionChecker {
    /**
     * One generator shared by every caller of nextRandom.
     */
    public static Random random = new Random();

    private static int dx = 0;
    private static int dy = 0;
    private static int absDx = 0;
    private static int absDy = 0;

    private static int steps = 0;
    public static int stepX = 0;
    public static int stepY = 0;

    public static int nextRandom(int n) {
        // nextInt can be negative and % keeps the dividend's sign, so abs turns -137 % 100 = -37
        // into 37; the result lies in 0 to n-1 for positive n.
        return Math.abs(random.nextInt() % n);
    }

    /**
     * Loose mode replaces an overshoot with alt (value 230, delta 20, max 240 gives alt); strict
     * mode stops at max (240).
     */
    public static int clampAdd(int value, int delta, int max, int alt, boolean isLoose) {
        if (isLoose) {
            return value + delta > max ? alt : value + delta;
        }
        return Math.min(max, value + delta);
    }

    /**
     * Mirrors clampAdd: loose mode returns alt when the result would drop below min, strict mode
     * stops at min.
     */
    public static int clampSub(int value, int delta, int min, int alt, boolean isLoose) {
        if (isLoose) {
            return value - delta < min ? alt : value - delta;
        }
        return Math.max(min, value - delta);
    }

    /**
     * box1 is offset by (x1, y1) while box2 is already absolute. Returns true as soon as one edge
     * test finds a gap; boxes that only touch count as not separated because the tests are strict.
     */
    public static boolean isSeparated(int x1, int y1, int[] box1, int[] box2) {
        if (x1 + box1[2] > box2[3]) {
            return true;
        }
        if (x1 + box1[3] < box2[2]) {
            return true;
        }
        if (y1 + box1[0] > box2[1]) {
            return true;
        }
        if (y1 + box1[1] < box2[0]) {
            return true;
        }
        return false;
    }

    /**
     * Both boxes are offsets from their own points; the same four gap tests as isSeparated, with
     * the result inverted.
     */
    public static boolean overlapsRect(int x1, int y1, int[] box1, int x2, int y2, int[] box2) {
        if (x1 + box1[2] > x2 + box2[3]) {
            return false;
        }
        if (x1 + box1[3] < x2 + box2[2]) {
            return false;
        }
        if (y1 + box1[0] > y2 + box2[1]) {
            return false;
        }
        if (y1 + box1[1] < y2 + box2[0]) {
            return false;
        }
        return true;
    }

    /**
     * Here box2 is {dx, dy, width, height} from (x2, y2): {-10, -20, 20, 30} at (100, 50) spans x
     * 90 to 110 and y 30 to 60, edges included.
     */
    public static boolean overlapsBoxOffset(int x1, int y1, int[] box1, int x2, int y2, int[] box2) {
        if (x1 + box1[2] > x2 + box2[0] + box2[2]) {
            return false;
        }
        if (x1 + box1[3] < x2 + box2[0]) {
            return false;
        }
        if (y1 + box1[0] > y2 + box2[1] + box2[3]) {
            return false;
        }
        if (y1 + box1[1] < y2 + box2[1]) {
            return false;
        }
        return true;
    }

    /**
     * dx and dy are start minus end, so a positive dx means the end lies to the left. speed must
     * be non-zero, since it divides the distances.
     */
    public static void computeDirection(int startX, int startY, int endX, int endY, int speed) {
        dx = startX - endX;
        dy = startY - endY;
        absDx = Math.abs(dx);
        absDy = Math.abs(dy);

        steps = 0;
        stepX = 0;
        stepY = 0;

        if (dx == 0) {
            if (dy <= 0) {
                stepX = 0;
                stepY = speed;
            } else {
                stepX = 0;
                stepY = -speed;
            }
        }
        if (dy == 0) {
            if (dx <= 0) {
                stepX = speed;
                stepY = 0;
            } else {
                stepX = -speed;
                stepY = 0;
            }
        }

        // The longer axis moves at full speed and the other by its distance over the step count.
        // Example: start (0, 0), end (30, 10), speed 3 gives dx -30 and dy -10, so the dx < 0, dy
        // < 0 branch yields steps 10, stepX 3, stepY 1. A distance shorter than speed gives steps
        // 0, so only the longer axis moves; when start equals end this branch leaves (-speed, 0).
        if (dx >= 0 && dy >= 0) {
            if (absDx >= absDy) {
                steps = absDx / speed;
                if (steps != 0) {
                    stepX = -speed;
                    stepY = -absDy / steps;
                } else {
                    stepX = -speed;
                    stepY = 0;
                }
            } else {
                steps = absDy / speed;
                if (steps != 0) {
                    stepX = -absDx / steps;
                    stepY = -speed;
                } else {
                    stepX = 0;
                    stepY = -speed;
                }
            }
        } else if (dx >= 0 && dy < 0) {
            if (absDx >= absDy) {
                steps = absDx / speed;
                if (steps != 0) {
                    stepX = -speed;
                    stepY = absDy / steps;
                } else {
                    stepX = -speed;
                    stepY = 0;
                }
            } else {
                steps = absDy / speed;
                if (steps != 0) {
                    stepX = -absDx / steps;
                    stepY = speed;
                } else {
                    stepX = 0;
                    stepY = speed;
                }
            }
        } else if (dx < 0 && dy < 0) {
            if (absDx >= absDy) {
                steps = absDx / speed;
                if (steps != 0) {
                    stepX = speed;
                    stepY = absDy / steps;
                } else {
                    stepX = speed;
                    stepY = 0;
                }
            } else {
                steps = absDy / speed;
                if (steps != 0) {
                    stepX = absDx / steps;
                    stepY = speed;
                } else {
                    stepX = 0;
                    stepY = speed;
                }
            }
        } else if (dx < 0 && dy >= 0) {
            if (absDx >= absDy) {
                steps = absDx / speed;
                if (steps != 0) {
                    stepX = speed;
                    stepY = -absDy / steps;
                } else {
                    stepX = speed;
                    stepY = 0;
                }
            } else {
                steps = absDy / speed;
                if (steps != 0) {
                    stepX = absDx / steps;
                    stepY = -speed;
                } else {
                    stepX = 0;
                    stepY = -speed;
                }
            }
        }
    }

    /**
     * Same quadrant split as computeDirection but on locals, so no shared fields change; here a
     * step count of 0 leaves both components 0.
     */
    public static int[] computeStep(int startX, int startY, int endX, int endY, int speed) {
        int dx = startX - endX;
        int dy = startY - endY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);

        int steps = 0;
        int stepX = 0;
        int stepY = 0;

        if (dx >= 0 && dy >= 0) {
            if (absDx >= absDy) {
                steps = absDx / speed;
                if (steps != 0) {
                    stepX = -speed;
                    stepY = -absDy / steps;
                }
            } else {
                steps = absDy / speed;
                if (steps != 0) {
                    stepX = -absDx / steps;
                    stepY = -speed;
                }
            }
        } else if (dx >= 0 && dy < 0) {
            if (absDx >= absDy) {
                steps = absDx / speed;
                if (steps != 0) {
                    stepX = -speed;
                    stepY = absDy / steps;
                }
            } else {
                steps = absDy / speed;
                if (steps != 0) {
                    stepX = -absDx / steps;
                    stepY = speed;
                }
            }
        } else if (dx < 0 && dy < 0) {
            if (absDx >= absDy) {
                steps = absDx / speed;
                if (steps != 0) {
                    stepX = speed;
                    stepY = absDy / steps;
                }
            } else {
                steps = absDy / speed;
                if (steps != 0) {
                    stepX = absDx / steps;
                    stepY = speed;
                }
            }
        } else if (dx < 0 && dy >= 0) {
            if (absDx >= absDy) {
                steps = absDx / speed;
                if (steps != 0) {
                    stepX = speed;
                    stepY = -absDy / steps;
                }
            } else {
                steps = absDy / speed;
                if (steps != 0) {
                    stepX = absDx / steps;
                    stepY = -speed;
                }
            }
        }

        // Rescales by speed: 2 multiplies by 4, 3 by 3, 4 and 5 by 2, and 6 halves only when a
        // component exceeds 3; other speeds are unchanged. Example: speed 2 from (0, 0) to (20,
        // 10) gives steps 10, base step (2, 1), returned as (8, 4).
        switch (speed) {
            case 2:
                stepX *= 4;
                stepY *= 4;
                break;
            case 3:
                stepX *= 3;
                stepY *= 3;
                break;
            case 4:
                stepX *= 2;
                stepY *= 2;
                break;
            case 5:
                stepX *= 2;
                stepY *= 2;
                break;
            case 6:
                if (stepX > 3 || stepY > 3) {
                    stepX /= 2;
                    stepY /= 2;
                }
                break;
        }

        return new int[]{stepX, stepY};
    }
}
