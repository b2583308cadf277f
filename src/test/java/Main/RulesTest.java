/*
 * Unit tests that pin down the game's rules: collision arithmetic, resource decoding, text paging,
 * saved progress, the actor, enemy, weapon and stage state machines, and music volume. One host
 * MIDlet is started before all tests through GameTest.startMidlet, and its game thread flag is
 * cleared after them. Stage.score, Stage.frozen and Stage.startMode are static and shared between
 * tests, so the tests that depend on them assign them before use. Most tests build fresh objects,
 * call update or tick a fixed number of times, and compare the outcome with values traced from
 * those ticks.
 */
package Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.media.CollisionChecker;
import app.media.MessagePanel;
import app.media.MusicPlayer;
import app.media.SaveData;

/** The rules the jobs rest on, grouped by class; the host gives fonts, images, RMS and MIDI. */
public class RulesTest {
    private static myMIDlet midlet;

    @BeforeClass
    public static void bootHost() {
        // Runs once for the whole class, so every test below finds the host's resources already in
        // place.
        midlet = GameTest.startMidlet();
    }

    @AfterClass
    public static void stopGameThread() {
        // Clears the first of the canvas's alive flags after the last test, so the thread started
        // with the host can end.
        midlet.gameCanvas.threadAlive[0] = false;
    }

    // CollisionChecker

    @Test
    public void clampingWrapsWhenLooseAndStopsWhenStrict() {
        // Arguments read as value, step, two bounds and a wrap flag. 5+2=7 stays inside 0..10.
        // 8+5=13 overshoots, so it goes to 0 when wrapping and stops at 10 when not.
        assertEquals(7, CollisionChecker.clampAdd(5, 2, 10, 0, true));
        assertEquals(0, CollisionChecker.clampAdd(8, 5, 10, 0, true));
        assertEquals(10, CollisionChecker.clampAdd(8, 5, 10, 0, false));
        // Subtraction mirrors this: 0-1 falls below 0 and wraps to the other bound, 6, while a
        // strict 3-5 stops at 0.
        assertEquals(6, CollisionChecker.clampSub(0, 1, 0, 6, true));
        assertEquals(0, CollisionChecker.clampSub(3, 5, 0, 9, false));
    }

    @Test
    public void boxLayoutsCountTouchingEdgesAsContact() {
        // The box spans -2..2 on each axis around its point. At x 4 the two boxes meet at x 2,
        // which counts as contact; at x 5 there is a one-unit gap.
        int[] box = {-2, 2, -2, 2};
        assertTrue(CollisionChecker.overlapsRect(0, 0, box, 4, 0, box));
        assertFalse(CollisionChecker.overlapsRect(0, 0, box, 5, 0, box));
        // isSeparated takes the second box as absolute bounds. One starting at 2 touches the first
        // box and is not separated; one starting at x 3 is.
        assertFalse(CollisionChecker.isSeparated(0, 0, box, new int[] {2, 10, 2, 10}));
        assertTrue(CollisionChecker.isSeparated(0, 0, box, new int[] {3, 10, 0, 10}));
        // Here the second box begins at its own point. Placed at 2,2 its corner touches the first
        // box's corner; placed at 3,0 it starts one unit past x 2.
        assertTrue(CollisionChecker.overlapsBoxOffset(0, 0, box, 2, 2, new int[] {0, 0, 5, 5}));
        assertFalse(CollisionChecker.overlapsBoxOffset(0, 0, box, 3, 0, new int[] {0, 0, 5, 5}));
    }

    @Test
    public void directionAndStepHeadForTheTarget() {
        // computeDirection returns nothing and writes its result to the static fields stepX and
        // stepY, so each call overwrites the last. Toward 30,10 at speed 3, the longer axis gets 3
        // and the shorter gets 1, keeping the 3:1 ratio.
        CollisionChecker.computeDirection(0, 0, 30, 10, 3);
        assertEquals(3, CollisionChecker.stepX);
        assertEquals(1, CollisionChecker.stepY);
        // Reversing start and target keeps the sizes and only flips both signs.
        CollisionChecker.computeDirection(30, 10, 0, 0, 3);
        assertEquals(-3, CollisionChecker.stepX);
        assertEquals(-1, CollisionChecker.stepY);
        // computeStep returns an array instead of using the static fields. The same 30,10 at speed
        // 3 gives 9,3, and a target only 2,1 away gives 0,0.
        assertArrayEquals(new int[] {9, 3}, CollisionChecker.computeStep(0, 0, 30, 10, 3));
        assertArrayEquals(new int[] {0, 0}, CollisionChecker.computeStep(0, 0, 2, 1, 3));
    }

    // ResourceLoader

    @Test
    public void dataBlocksDecodeBothEscapesInEveryShape() {
        // The expected arrays include a run of equal values, a value above 255 and a negative
        // value. getGrid names its file, while getGameData and getVolume take only a block index.
        ResourceLoader loader = new ResourceLoader();
        assertArrayEquals(new int[] {1, 7, 7, 7, 7, 5}, loader.getGameData(1));
        int[][] grid = loader.getGrid("/res/gamedata.c", 2);
        assertArrayEquals(new int[] {10, 300, -2}, grid[0]);
        assertArrayEquals(new int[] {11, 12, 13}, grid[1]);
        int[][][] volume = loader.getVolume(3);
        // The volume is indexed outer, middle, inner, so volume[1][1] is the last pair.
        assertArrayEquals(new int[] {7, 8}, volume[1][1]);
        assertArrayEquals(new int[] {3, 4}, volume[0][1]);
    }

    @Test
    public void levelFilesHoldRowsOfSevenAndPacksSkipToTheirEntries() {
        ResourceLoader loader = new ResourceLoader();
        // For each of the four levels, block 1 must be rows of seven values ordered by their first
        // value. Equal neighbours are allowed, since the check uses >=.
        for (int level = 0; level < 4; level++) {
            int[][] rows = loader.getGrid("/GateNpc" + level + ".c", 1);
            assertEquals(7, rows[0].length);
            for (int i = 1; i < rows.length; i++) {
                assertTrue(rows[i][0] >= rows[i - 1][0]);
            }
        }
        assertEquals(180, loader.getGrid("/GateNpc0.c", 1)[1][3]);
        Image[] images = new Image[2];
        // Asks for two images starting at entry 3, so the loader must pass over the earlier
        // entries. The widths 80 and 48 show that each image landed in its own slot.
        loader.loadImages(images, "/Base.c", 3, 2);
        assertEquals(80, images[0].getWidth());
        assertEquals(48, images[1].getWidth());
    }

    @Test
    public void imagesLoadWholeFromStreamsThatDeliverFewBytesAtATime() throws Exception {
        // As a jar's inflating stream may, this one gives at most 16 bytes per read or skip.
        final ClassLoader parent = RulesTest.class.getClassLoader();
        // Only ResourceLoader is defined here, from its own class file, so resources it looks up
        // through its class or class loader come back through the throttled stream below. Every
        // other class is delegated to the parent, which keeps Image shared with the test.
        ClassLoader trickle = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("Main.ResourceLoader")) {
                    return super.loadClass(name, resolve);
                }
                // defineClass fails on a second definition of the same name, so a class already
                // defined by this loader is reused.
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try {
                        byte[] code = Files.readAllBytes(
                            Paths.get(parent.getResource("Main/ResourceLoader.class").toURI()));
                        loaded = defineClass(name, code, 0, code.length);
                    } catch (Exception e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded;
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Capping each read at 16 bytes means code that expects one read to fill
                        // its buffer gets only part of an image.
                        return super.read(b, off, Math.min(len, 16));
                    }

                    @Override
                    public long skip(long n) throws IOException {
                        // A skip can fall short in the same way, so skipping to a later entry has
                        // to loop until the full count is passed.
                        return super.skip(Math.min(n, 16));
                    }
                };
            }
        };
        // This class differs from the ResourceLoader the test compiled against, so it can only be
        // called through reflection. newInstance needs its public no-argument constructor.
        Class<?> loader = trickle.loadClass("Main.ResourceLoader");
        Image[] images = new Image[2];
        loader.getMethod("loadImages", Image[].class, String.class, int.class, int.class)
            .invoke(loader.newInstance(), images, "/Base.c", 3, 2);
        assertEquals(80, images[0].getWidth());
        assertEquals(48, images[1].getWidth());
    }

    // MessagePanel

    @Test
    public void textWrapsAtBreakCharactersIntoPages() {
        MessagePanel panel = new MessagePanel();
        String text = "abc abc abc abc abc abc abc abc abc abc";
        // The width fits exactly two words and a space, so ten words wrap into five lines. Each
        // line keeps its break space except the last.
        int width = panel.font.stringWidth("abc abc ");
        // The height fits two lines, so a page holds two lines and five lines need pages 0 to 2.
        panel.draw(Image.createImage(240, 320).getGraphics(), text, 0, 0, width,
            panel.font.getHeight() * 2, null, 0xffffff);
        assertEquals(5, panel.lineCount);
        assertEquals("abc abc ", panel.lines[0]);
        assertEquals("abc abc", panel.lines[4]);
        assertEquals(2, panel.lastPage);
        assertFalse(panel.hasPrev);
        // Four forward turns from page 0 would go past the last page, yet the page stops at 2.
        for (int i = 0; i < 4; i++) {
            panel.nextPage();
        }
        assertEquals(2, panel.page);
    }

    // SaveData

    @Test
    public void progressNeverGoesBack() {
        SaveData save = new SaveData();
        save.saveProgress(3, 1);
        // A lower first value is refused, so 3,1 is kept.
        save.saveProgress(2, 0);
        assertArrayEquals(new int[] {3, 1}, save.loadProgress());
        // An equal first value is accepted even though the second drops from 1 to 0, so only the
        // first value decides.
        save.saveProgress(3, 0);
        assertArrayEquals(new int[] {3, 0}, save.loadProgress());
    }

    // Actor

    @Test
    public void bossTakesHitsDrainsAndScoresOnce() {
        Actor boss = new Actor();
        boss.load(new FrameData(), 1);
        int[] shot = {-2, 2, -2, 2};
        // A hit inside the box takes its damage off hits, leaving 300, and switches the state to
        // 1.
        assertEquals(1, boss.takeHit(boss.x, boss.y, shot, 100));
        assertEquals(300, boss.hits);
        assertEquals(1, boss.state);
        assertEquals(0, boss.takeHit(boss.x + 100, boss.y, shot, 100));
        // In state 4 hits drain by themselves: six updates bring 300 down to 296 and return the
        // boss to state 0.
        boss.setState(4);
        for (int i = 0; i < 6; i++) {
            boss.update();
        }
        assertEquals(296, boss.hits);
        assertEquals(0, boss.state);
        // A hit for exactly the remaining 296 brings state 2; after that, hits return 0.
        assertEquals(1, boss.takeHit(boss.x, boss.y, shot, 296));
        assertEquals(2, boss.state);
        assertEquals(0, boss.takeHit(boss.x, boss.y, shot, 1));
        // The score is zeroed before counting. Twenty updates end in state 3 with 60 added once,
        // not once per update.
        Stage.score = 0;
        for (int i = 0; i < 20; i++) {
            boss.update();
        }
        assertEquals(3, boss.state);
        assertEquals(60, Stage.score);
    }

    // Enemy

    @Test
    public void enemiesEnterFromTheirSideAndFireInBursts() {
        SpriteTables tables = new SpriteTables();
        Enemy enemy = new Enemy();
        int[][] expected = {{60, -9}, {60, 329}, {-12, 60}, {251, 60}};
        for (int side = 0; side < 4; side++) {
            // Entry value 1 picks the side and value 3 the position along it. The 60 becomes x for
            // top and bottom and y for left and right, while the other coordinate lies just past
            // that edge.
            enemy.init(new int[] {1, side, 2, 60, 0, 0, 2}, tables, 0);
            assertArrayEquals(expected[side], new int[] {enemy.x, enemy.y});
        }
        enemy.init(new int[] {1, 0, 2, 60, 0, 0, 2}, tables, 0);
        // Cleared so that a freeze left by another test cannot affect these updates.
        Stage.frozen = false;
        StringBuffer signals = new StringBuffer();
        for (int tick = 1; tick <= 29; tick++) {
            if (enemy.update() == 3) {
                signals.append(tick).append(' ');
            }
        }
        // Update returns 3 in a burst of three, four ticks apart, then not again until tick 29.
        // Over those 29 ticks y moves from -9 to 49, which is 2 per tick.
        assertEquals("1 5 9 29 ", signals.toString());
        assertEquals(49, enemy.y);
    }

    @Test
    public void enemiesDieFromHitsAndFromTheStun() {
        SpriteTables tables = new SpriteTables();
        Enemy enemy = new Enemy();
        enemy.init(new int[] {1, 0, 5, 60, 0, 0, 0}, tables, 0);
        int[] shot = {-2, 2, -2, 2};
        // The first hit puts the enemy in state 1 and the next sends it to state 4. In state 4
        // hits no longer count.
        assertEquals(1, enemy.tryHit(enemy.x, enemy.y, shot, 9, true));
        assertEquals(1, enemy.state);
        assertEquals(1, enemy.tryHit(enemy.x, enemy.y, shot, 1, true));
        assertEquals(4, enemy.state);
        assertEquals(0, enemy.tryHit(enemy.x, enemy.y, shot, 1, true));
        Stage.score = 0;
        int result = 0;
        // Update returns 1 once the enemy is finished, and the loop stops there so its 20 points
        // are counted exactly once.
        for (int i = 0; i < 30 && result != 1; i++) {
            result = enemy.update();
        }
        assertEquals(1, result);
        assertEquals(20, Stage.score);

        enemy.init(new int[] {1, 0, 1, 60, 0, 0, 0}, tables, 0);
        // State 2 ends within fourteen updates, leaving health at 4 and the state back at 0.
        enemy.setState(2);
        for (int i = 0; i < 14; i++) {
            enemy.update();
        }
        assertEquals(4, enemy.health);
        assertEquals(0, enemy.state);
    }

    @Test
    public void enemyFramesShowTheirOwnCellOfTheSheet() {
        Enemy enemy = new Enemy();
        enemy.init(new int[] {1, 0, 4, 50, 0, 0, 0}, new SpriteTables(), 0);
        // Side 0 takes x 50 from the entry, and y is set to 50 so the enemy sits inside the 100 by
        // 100 screen.
        enemy.y = 50;
        int[] cell = enemy.partRects[0];
        Image sheet = Image.createImage(62, 36);
        Graphics g = sheet.getGraphics();
        g.setColor(0xff0000);
        // Only the first part's cell of the sheet is painted red. A red pixel at the part's offset
        // therefore proves the part was drawn from that cell and at that offset.
        g.fillRect(cell[0], cell[1], cell[2], cell[3]);
        Image screen = Image.createImage(100, 100);
        enemy.draw(screen.getGraphics(), sheet, null, null, null);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 50 + enemy.partOffsets[0][0], 50 + enemy.partOffsets[0][1], 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off before the colour is compared.
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    // Weapon

    @Test
    public void sideShotsTurnUpwardAndEnergyShotsEndAfterTheirHit() {
        Weapon weapon = new Weapon();
        weapon.spawn(100, 200, 2, 8, 1);
        for (int i = 0; i < 4; i++) {
            weapon.tick();
            weapon.move();
        }
        // After four tick-and-move pairs this type-2 shot has moved 18 left and 3 up.
        assertEquals(82, weapon.x);
        assertEquals(197, weapon.y);

        weapon.spawn(100, 200, 3, 10, 0);
        weapon.setState(1);
        // tick returns 1 when the shot is done. In state 1 an energy shot reports 2 once and then
        // 1.
        assertEquals(2, weapon.tick());
        assertEquals(1, weapon.tick());

        weapon.spawn(100, -100, 0, 0, 0);
        // A shot spawned above the screen at y -100 is done on its first tick.
        assertEquals(1, weapon.tick());
    }

    // Stage

    @Test
    public void startModesKeepOrResetTheRun() {
        Stage stage = new Stage();
        Stage.startMode = 0;
        // Mode 0 takes the plane type from the argument, starts with no sub-weapon and starts in
        // state 4.
        stage.init(1);
        assertEquals(1, stage.planeType);
        assertEquals(-1, stage.subWeapon);
        assertEquals(4, stage.state);
        stage.lives = 1;
        stage.weaponLevel = 2;
        Stage.score = 500;
        Stage.startMode = 2;
        // Mode 2 ignores the argument 0 and keeps the plane type, lives, weapon level and score of
        // the run, while energy is set to 179.
        stage.init(0);
        assertEquals(1, stage.planeType);
        assertEquals(1, stage.lives);
        assertEquals(2, stage.weaponLevel);
        assertEquals(500, Stage.score);
        assertEquals(179, stage.energy);
        Stage.startMode = 1;
        Stage.savedPlaneType = 0;
        // Mode 1 takes the plane type from savedPlaneType instead of the argument, and resets
        // lives to 3 and the score to 0.
        stage.init(1);
        assertEquals(0, stage.planeType);
        assertEquals(3, stage.lives);
        assertEquals(0, Stage.score);
    }

    @Test
    public void bombStopsTimeWithOneBlastAndNeedsABombLeft() {
        Stage stage = new Stage();
        Stage.startMode = 0;
        stage.init(0);
        stage.bombCount = 1;
        // Key code 49 is the MIDP code for the 1 key. Pressing it twice with one bomb spends only
        // that one, so the count stops at 0.
        stage.onKeyPressed(49);
        stage.onKeyPressed(49);
        assertEquals(0, stage.bombCount);
        assertTrue(Stage.frozen);
        assertTrue(stage.stunActive);
        int blasts = 0;
        for (int i = 0; i < 20; i++) {
            stage.update(false);
            // bombPhase is 1 on exactly one of the twenty updates, so the blast happens once. By
            // the end the freeze and the bomb are both over.
            blasts += stage.bombPhase;
        }
        assertEquals(1, blasts);
        assertFalse(Stage.frozen);
        assertFalse(stage.bombActive);
        // With no bombs left the key starts nothing.
        stage.onKeyPressed(49);
        assertFalse(stage.bombActive);
    }

    @Test
    public void planeStaysOnScreenAndIgnoresKeysOnceDestroyed() {
        Stage stage = new Stage();
        Stage.startMode = 0;
        stage.init(0);
        stage.onKeyPressed(GameTest.LEFT);
        for (int i = 0; i < 40; i++) {
            stage.update(false);
        }
        // Holding left for 40 updates stops the plane at x 16 instead of letting it leave the
        // screen.
        assertEquals(16, stage.x);
        assertEquals(0, stage.state);
        stage.setState(1);
        for (int i = 0; i < 4; i++) {
            stage.update(false);
        }
        assertEquals(0, stage.state);
        // Passing true to update lets the plane travel past the top, leaving y below 0.
        stage.onKeyPressed(GameTest.UP);
        for (int i = 0; i < 60; i++) {
            stage.update(true);
        }
        assertTrue(stage.y < 0);
        stage.setState(3);
        // Key code 53 is the 5 key; in state 3 it is ignored.
        stage.onKeyPressed(53);
        assertFalse(stage.releasing);
    }

    // MusicPlayer

    @Test
    public void volumeStepsByTwentyWithinZeroToHundred() {
        MusicPlayer music = new MusicPlayer();
        music.enabled = true;
        music.volume = 80;
        music.play("0");
        assertNotNull(music.player);
        // Steps are 20 and stop at 100, so the second increase from 80 has no effect.
        music.increaseVolume();
        music.increaseVolume();
        assertEquals(100, music.volume);
        music.decreaseVolume();
        assertEquals(80, music.volume);
        music.stop();
        assertNull(music.player);
        // Volume still changes after stop has cleared the player.
        music.decreaseVolume();
        assertEquals(60, music.volume);
        music.volume = 0;
        // At volume 0, play creates no player.
        music.play("0");
        assertNull(music.player);
    }
}
