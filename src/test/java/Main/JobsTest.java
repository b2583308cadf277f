/*
 * Each test boots the MIDlet afresh and steps it with key presses, reading canvas fields, private
 * ones by reflection. The game runs in real time, so checks wait with waitFor's polling or ticks'
 * sleeps. Canvas states seen here are 2 for the title and menu, 5 for play and 8 for a result. In
 * menuPhase 1 the main list's rows 0..6 are new game, continue, more games, music, help, about and
 * exit. Key 53 is KEY_NUM5 and 49 is KEY_NUM1.
 */
package Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import app.media.SaveData;

/** One test for each job the game sets out to do, through myMIDlet as the phone runs it. */
public class JobsTest extends GameTest {

    @Test
    public void startGoesFromLogoThroughSoundQuestionSplashAndLoadingToMenu() throws Exception {
        assertEquals(0, canvas.state);
        // SOFT_LEFT answers the sound question with music on, the opposite of toMainMenu's
        // SOFT_RIGHT, so the volume starts at 100.
        press(SOFT_LEFT);
        assertEquals(9, canvas.state);
        assertEquals(100, canvas.soundPlayer.volume);
        assertTrue(canvas.soundPlayer.enabled);
        waitFor("loading", () -> canvas.state == 1);
        waitFor("title page", () -> canvas.state == 2);
        assertEquals(0, menuPhase());
        press(FIRE);
        assertEquals(1, menuPhase());
    }

    @Test
    public void menuHasSevenRowsThatWrap() throws Exception {
        toMainMenu();
        // UP from row 0 wraps to 6 and DOWN from 6 wraps to 0, while six DOWNs from 0 stop on 6
        // without wrapping.
        press(UP);
        assertEquals(6, canvas.menuSelection);
        press(DOWN);
        assertEquals(0, canvas.menuSelection);
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        assertEquals(6, canvas.menuSelection);
    }

    @Test
    public void newGameStartsLevelZeroOnTheChosenPlane() throws Exception {
        toMainMenu();
        newGame(1);
        Stage stage = stage();
        assertEquals(0, canvas.level);
        assertEquals(1, stage.planeType);
        assertEquals(3, stage.lives);
        assertEquals(3, stage.bombCount);
        // Progress reads back as {level, plane} and is saved as soon as the game starts.
        assertArrayEquals(new int[] {0, 1}, canvas.saveData.loadProgress());
    }

    @Test
    public void playMovesFiresSpawnsReleasesBombsAndPicksUpItems() throws Exception {
        toMainMenu();
        newGame(0);
        Stage stage = stage();
        int x = stage.x;
        // The key is held rather than pressed, because press releases at once and a release zeroes
        // the velocity. Waiting one tick after the release lets the last move land before x must
        // stay put.
        canvas.keyPressed(RIGHT);
        ticks(3);
        canvas.keyReleased(RIGHT);
        ticks(1);
        int stopped = stage.x;
        assertTrue(stopped > x);
        ticks(2);
        assertEquals(stopped, stage.x);

        Weapon[] weapons = (Weapon[]) get(canvas, "weapons");
        waitFor("the guns", () -> anyWeapon(weapons, 11));
        Enemy[] enemies = (Enemy[]) get(canvas, "enemies");
        waitFor("an enemy from the level data", () -> enemies[0].visible);
        Shot[] shots = (Shot[]) get(canvas, "shots");
        waitFor("an enemy shot", () -> shots[0].active);

        // Key 5 toggles releasing; kind 10 is awaited while it is on.
        press(53);
        assertTrue(stage.releasing);
        waitFor("the energy stream", () -> anyWeapon(weapons, 10));
        press(53);
        assertFalse(stage.releasing);

        // Key 1 spends a bomb and freezes time. Two ticks later no visible enemy may still have
        // health, and frozen clears once the bomb's 16 ticks end.
        press(49);
        assertEquals(2, stage.bombCount);
        assertTrue(Stage.frozen);
        ticks(2);
        for (Enemy enemy : enemies) {
            assertFalse(enemy.visible && enemy.health > 0);
        }
        waitFor("the bomb to end", () -> !stage.bombActive);
        assertFalse(Stage.frozen);

        Effect[] items = (Effect[]) get(canvas, "effects");
        waitFor("the carrier's items", () -> items[0].active);
        // The item drifts down 2 pixels a tick, so each poll moves the plane onto it until the
        // pickup raises weaponLevel from 0 to 1.
        waitFor("the pickup", () -> {
            stage.x = items[0].x;
            stage.y = items[0].y;
            return stage.weaponLevel == 1;
        });
        // Sub-weapon 0 is missiles; an active kind 6 weapon with targetIndex 0 or more counts as
        // homing.
        stage.subWeapon = 0;
        waitFor("a missile homing on an enemy", () -> {
            for (Weapon weapon : weapons) {
                if (weapon.active && weapon.kind == 6 && weapon.targetIndex >= 0) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void losingEveryLifeEndsInFailureAndTheMenu() throws Exception {
        toMainMenu();
        newGame(0);
        Stage stage = stage();
        Enemy[] enemies = (Enemy[]) get(canvas, "enemies");
        crashInto(stage, enemies);
        // The plane comes back in state 4 with the full 179 energy and one life fewer.
        waitFor("a respawn", () -> stage.lives == 2 && stage.state == 4);
        assertEquals(179, stage.energy);
        stage.lives = 1;
        crashInto(stage, enemies);
        waitFor("the failure screen", () -> canvas.state == 8);
        assertEquals(1, canvas.resultKind);
        waitFor("the menu", () -> canvas.state == 2);
    }

    @Test
    public void bossesArriveDieAndTheNextLevelKeepsThePlane() throws Exception {
        toMainMenu();
        newGame(0);
        Stage stage = stage();
        set(get(canvas, "background"), "offset", 329);
        waitFor("the bosses", () -> get(canvas, "bosses") != null);
        Actor[] bosses = (Actor[]) get(canvas, "bosses");
        assertEquals(3, bosses.length);
        for (Actor boss : bosses) {
            // Each boss's hits is set to 50 before the bomb, after which the level ends with
            // resultKind 0.
            boss.hits = 50;
        }
        press(49);
        waitFor("the result text", () -> canvas.state == 8);
        assertEquals(0, canvas.resultKind);
        assertEquals(1, canvas.level);
        // level already reads 1 while the result text shows; key 5 is pressed only once
        // stepCounter reaches 23, the key prompt.
        waitFor("the key prompt", () -> (Integer) get(canvas, "stepCounter") == 23);
        press(53);
        waitFor("level 1", () -> canvas.state == 5);
        // Stage.init skips its reset on the next-level start, so the bomb spent on level 0 stays
        // spent: 2 bombs and 3 lives.
        assertEquals(2, stage().bombCount);
        assertEquals(3, stage().lives);
        assertEquals(1, canvas.saveData.loadProgress()[0]);
    }

    @Test
    public void clearingTheLastLevelShowsVictoryThenTheMenu() throws Exception {
        // Saving level 3 and choosing Continue starts on the last level, whose boss distance is
        // 320, hence the offset of 319.
        new SaveData().saveProgress(3, 0);
        toMainMenu();
        selectRow(1);
        waitFor("level 3", () -> canvas.state == 5);
        set(get(canvas, "background"), "offset", 319);
        waitFor("the boss", () -> get(canvas, "bosses") != null);
        Actor[] bosses = (Actor[]) get(canvas, "bosses");
        assertEquals(1, bosses.length);
        bosses[0].hits = 50;
        press(49);
        waitFor("the victory text", () -> canvas.state == 8);
        assertEquals(2, canvas.resultKind);
        waitFor("the key prompt", () -> (Integer) get(canvas, "stepCounter") == 23);
        press(53);
        waitFor("the menu", () -> canvas.state == 2);
    }

    @Test
    public void pauseMenuOffersHelpVolumeBackAndExitWithConfirmations() throws Exception {
        toMainMenu();
        newGame(0);
        // Side-menu rows as these presses count them: 0 resume, 1 help, 2 volume, 3 back, 4 exit.
        // The cursor keeps its row across the help page and the volume setting, so each step is
        // one move from the last.
        press(SOFT_LEFT);
        assertTrue(GameCanvas.inMenu);
        press(DOWN);
        press(FIRE);
        assertEquals(2, canvas.state);
        assertEquals(52, menuPhase());
        press(SOFT_RIGHT);
        assertEquals(5, canvas.state);
        press(DOWN);
        press(FIRE);
        assertEquals(-1, get(canvas, "sideMenuIndex"));
        press(RIGHT);
        // The volume steps from 0, since toMainMenu chose music off, up to 20.
        assertEquals(20, canvas.soundPlayer.volume);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(canvas.confirmExit);
        // SOFT_LEFT cancels a confirmation and SOFT_RIGHT accepts it, here and for the main menu's
        // exit.
        press(SOFT_LEFT);
        assertFalse(canvas.confirmExit);
        press(UP);
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        assertFalse(GameCanvas.inMenu);
        press(SOFT_LEFT);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(canvas.confirmBack);
        press(SOFT_RIGHT);
        waitFor("the menu", () -> canvas.state == 2);
    }

    @Test
    public void continueStartsOnTheSavedLevelAndPlane() throws Exception {
        // Continue loads {level 2, plane 1} and, unlike the next-level start, resets lives to 3.
        new SaveData().saveProgress(2, 1);
        toMainMenu();
        selectRow(1);
        waitFor("play", () -> canvas.state == 5);
        assertEquals(2, canvas.level);
        assertEquals(1, stage().planeType);
        assertEquals(3, stage().lives);
    }

    @Test
    public void moreGamesPageOpensTheLinkThroughThePhone() throws Exception {
        List<String> messages = new Vector<String>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        toMainMenu();
        selectRow(2);
        assertEquals(2, menuPhase());
        // SOFT_LEFT on this page makes the MIDlet ask the phone to open its web page; the headless
        // host reports that as a Message whose text the listener keeps.
        press(SOFT_LEFT);
        waitFor("the platform request", () -> messages.toString().contains("http://games.example/"));
    }

    @Test
    public void musicSettingsStepTheVolumeByTwenty() throws Exception {
        toMainMenu();
        selectRow(3);
        assertEquals(3, menuPhase());
        press(RIGHT);
        assertEquals(20, canvas.soundPlayer.volume);
        assertTrue(canvas.soundPlayer.enabled);
        press(RIGHT);
        // The volume is stored before the player exists, so the second step builds on 20.
        assertEquals("raised again before the tune has loaded", 40, canvas.soundPlayer.volume);
        waitFor("the menu tune", () -> canvas.soundPlayer.volumeControl != null);
        // From 40, five steps of 20 would give 140, but the volume stops at 100 after three.
        for (int i = 0; i < 5; i++) {
            press(RIGHT);
        }
        assertEquals(100, canvas.soundPlayer.volume);
        press(LEFT);
        assertEquals(80, canvas.soundPlayer.volume);
        for (int i = 0; i < 4; i++) {
            press(LEFT);
        }
        assertEquals(0, canvas.soundPlayer.volume);
        assertFalse(canvas.soundPlayer.enabled);
        press(SOFT_RIGHT);
        assertEquals(1, menuPhase());
    }

    @Test
    public void helpShowsTheStoryAndTwoControlPages() throws Exception {
        toMainMenu();
        selectRow(4);
        assertEquals(5, menuPhase());
        // FIRE on the first help row opens the story (51); DOWN then FIRE opens the controls (52),
        // whose two pages DOWN turns.
        press(FIRE);
        assertEquals(51, menuPhase());
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals(52, menuPhase());
        assertEquals(1, canvas.textPage);
        press(DOWN);
        assertEquals(2, canvas.textPage);
        press(SOFT_RIGHT);
        assertEquals(5, menuPhase());
    }

    @Test
    public void aboutHasThreePages() throws Exception {
        toMainMenu();
        selectRow(5);
        assertEquals(6, menuPhase());
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(3, canvas.copyrightPage);
        press(UP);
        assertEquals(2, canvas.copyrightPage);
        press(SOFT_RIGHT);
        assertEquals(1, menuPhase());
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        toMainMenu();
        selectRow(6);
        assertEquals(9, menuPhase());
        press(SOFT_LEFT);
        assertEquals(1, menuPhase());
        // The confirmation reopens from the same row, and accepting it ends the MIDlet, so the
        // bridge no longer returns this instance.
        press(FIRE);
        press(SOFT_RIGHT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void losingTheScreenPausesUntilKeyFive() throws Exception {
        toMainMenu();
        // While paused, keys other than 5 are dropped rather than queued: after resuming, the next
        // DOWN moves only one row.
        midlet.pauseApp();
        assertTrue(canvas.paused);
        press(DOWN);
        assertEquals(0, canvas.menuSelection);
        press(53);
        assertFalse(canvas.paused);
        press(DOWN);
        assertEquals(1, canvas.menuSelection);
    }

    private static boolean anyWeapon(Weapon[] weapons, int kind) {
        for (Weapon weapon : weapons) {
            // Only active slots count, because Entity.reset leaves kind as it was and a freed slot
            // still carries its last kind.
            if (weapon.active && weapon.kind == kind) {
                return true;
            }
        }
        return false;
    }

    /** Keeps the plane on the first live enemy, at low energy, until the plane is destroyed. */
    private void crashInto(Stage stage, Enemy[] enemies) throws Exception {
        waitFor("the plane to be destroyed", () -> {
            for (Enemy enemy : enemies) {
                // Energy is forced to 5, below the 10 or 20 a Shot deals, and the plane is put on
                // the first live enemy at every poll. Once state 3, the explosion, begins, the
                // plane is no longer moved.
                if (enemy.visible && enemy.health > 0 && stage.state != 3) {
                    stage.energy = 5;
                    stage.x = enemy.x;
                    stage.y = enemy.y;
                    break;
                }
            }
            return stage.state == 3;
        });
    }
}
