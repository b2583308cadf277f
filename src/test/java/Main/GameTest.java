package Main;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host for each test and drives its canvas with
 * the phone's key codes.
 */
public abstract class GameTest {
    /**
     * The negative codes are the emulated device's navigation and soft keys; tests also send 53
     * and 49, the codes of keys 5 and 1 (Canvas.KEY_NUM5, KEY_NUM1).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    myMIDlet midlet;
    GameCanvas canvas;

    /** Boots the host with the MIDlet; the host also gives fonts, images and RMS to rule tests. */
    static myMIDlet startMidlet() {
        // inMenu is static and outlives a test in the same JVM, so it is cleared before each boot.
        GameCanvas.inMenu = false;
        // With the system class loader the MIDlet's classes are the test's own, so statics such as
        // Stage.frozen read the game's values.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "Main.myMIDlet"});
        return (myMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    @Before
    public void launch() {
        midlet = startMidlet();
        canvas = midlet.gameCanvas;
    }

    @After
    public void stopGameThread() {
        // Stops this canvas's game loop so it does not keep running beside the next test's MIDlet.
        canvas.threadAlive[0] = false;
    }

    void press(int key) {
        // Pressed and released together, a movement key stops at once, since the release zeroes
        // the plane's velocity; held moves use keyPressed and ticks instead.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 30 s; an exception from the condition ends the wait at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits for n ticks of the game loop (80 ms each). */
    static void ticks(int n) throws InterruptedException {
        // A wall-clock sleep, so the tick count is approximate.
        Thread.sleep(80L * n);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // Walks up the superclasses so fields declared in Entity or other parents are found; the
        // NoSuchFieldException is thrown once Object has been searched.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    int menuPhase() throws Exception {
        return (Integer) get(canvas, "menuPhase");
    }

    Stage stage() throws Exception {
        return (Stage) get(canvas, "stage");
    }

    /** Answers the sound question with music off and waits for the main menu list. */
    void toMainMenu() throws Exception {
        // SOFT_RIGHT answers the sound question with music off; SOFT_LEFT would turn it on at
        // volume 100.
        press(SOFT_RIGHT);
        waitFor("the title page", () -> canvas.state == 2);
        press(FIRE);
        waitFor("the main menu", () -> menuPhase() == 1);
    }

    /** Picks a menu row from the top of the list and selects it. */
    void selectRow(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: plane choice, the two briefing pages, then play on level 0. */
    void newGame(int plane) throws Exception {
        selectRow(0);
        if (plane == 1) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        // 53 is key 5.
        press(53);
        waitFor("play", () -> canvas.state == 5);
    }
}
