/*
 * Drives a real GameMIDlet through Phone, one test for each job a player can do: splash and menu,
 * scoring and scrolling, missiles and bolts, health and game over, the pause and sound menus,
 * multi-tap name entry, saved high scores, help pages, exit, and hiding the canvas. Each test
 * starts its own game with Phone.start, atMenu or playing. It sends keys or taps that Phone holds
 * until the loop has taken them, reads and sets canvas fields by name, and lets whole frames pass
 * before it checks anything.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;

/**
 * One test for each job the game offers its player, driven through GameMIDlet as the host starts
 * it.
 */
public class GameMIDletTest {

    /**
     * SELECT and the two soft keys are sent as negative key codes and digit keys as their
     * characters; UP and DOWN come from the canvas, so they match the device.
     */
    private static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * These are values of the canvas's state field; atMenu waits for MENU as 0 and playing waits
     * for PLAY as 20, while the splash screens read as -1.
     */
    private static final int MENU = 0, PAUSE = 1, SOUNDS = 2, HELP = 3, NAME = 12, TABLE = 13,
            ABOUT = 11, PLAY = 20, QUIT = 22, EXIT = 23, RESUME_PROMPT = 30;

    /**
     * This holds the running test's game; the exit test sets it to null once its loop has ended,
     * so stopGame skips it.
     */
    private Phone phone;

    @After
    public void stopGame() throws Exception {
        // The loop is stopped and its thread joined, so a game left over from one test cannot take
        // keys meant for the next.
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * The code comes from the canvas's getKeyCode for the UP game action, not from a fixed number.
     */
    private int up() {
        return phone.canvas.getKeyCode(Canvas.UP);
    }

    private int down() {
        return phone.canvas.getKeyCode(Canvas.DOWN);
    }

    @Test
    public void startShowsTwoSplashScreensThenTheMainMenu() throws Exception {
        // The clock is read before the start, so the 4000 ms check below covers both splash
        // screens.
        long started = System.currentTimeMillis();
        phone = Phone.start();
        // During the splash phase state stays -1, and splashTimer goes from 0 to 1 when the second
        // splash replaces the first.
        assertEquals(-1, phone.state());
        assertEquals(0, (int) phone.<Integer>get("splashTimer"));
        phone.waitFor(() -> phone.<Integer>get("splashTimer") == 1, 1000);
        assertEquals(-1, phone.state());
        phone.waitFor(() -> phone.state() == MENU, 1000);
        assertTrue(System.currentTimeMillis() - started >= 4000);
        // The main menu has six entries, with entry 0 highlighted: 0 PLAY, 1 TABLE, 2 SOUNDS, 3
        // HELP, 4 ABOUT and 5 EXIT, as the key tests below step through them.
        assertEquals(6, (int) phone.<Integer>get("menuCount"));
        assertEquals(0, (int) phone.<Integer>get("menuSelected"));
        // Every sound player exists once the menu shows, yet currentSound is still -1.
        for (Player sound : phone.<Player[]>get("sounds")) {
            assertNotNull(sound);
        }
        assertEquals("no sound is playing", -1, (int) phone.<Integer>get("currentSound"));
    }

    @Test
    public void menuWrapsAndSelectsByKeyAndByTap() throws Exception {
        phone = Phone.atMenu();
        // With six entries, UP from 0 wraps to 5 and DOWN from 5 wraps back to 0.
        phone.press(up());
        assertEquals("UP past the top wraps to EXIT", 5, (int) phone.<Integer>get("menuSelected"));
        phone.press(down());
        assertEquals(0, (int) phone.<Integer>get("menuSelected"));
        // DOWN then SELECT opens entry 1, the high-score table, and RIGHT_SOFT leaves it.
        phone.press(down());
        phone.press(SELECT);
        assertEquals(TABLE, phone.state());
        phone.press(RIGHT_SOFT);
        assertEquals(MENU, phone.state());

        // a tap on ABOUT, then on the BACK corner, then on the SELECT corner
        int fontHeight = phone.get("fontHeight");
        int menuTop = phone.get("menuTop");
        // Menu rows sit fontHeight + 5 apart from menuTop, so row 4 (ABOUT) has its middle at
        // menuTop + 4 * (fontHeight + 5) + fontHeight / 2.
        phone.tap(120, menuTop + 4 * (fontHeight + 5) + fontHeight / 2);
        assertEquals(ABOUT, phone.state());
        // Taps at y 310 land on the bottom corners: x 220 acts as BACK and x 20 acts as SELECT.
        phone.tap(220, 310);
        assertEquals(MENU, phone.state());
        phone.tap(20, 310);
        assertEquals("the left corner selects PLAY GAME", PLAY, phone.state());
    }

    @Test
    public void playScoresEachFrameScrollsAndPlacesEnemiesOnNewTerrain() throws Exception {
        phone = Phone.playing();
        // a floor low enough for enemies where the next layer starts
        phone.set("floorRow", 17);
        // Only keyPressed is sent, so '3' stays held through every frame below and the player
        // climbs.
        phone.canvas.keyPressed('3');
        // One frame passes first, so score and frameCounter are both read between frames.
        phone.frames(1);
        int score = phone.get("score");
        int frames = phone.get("frameCounter");
        phone.frames(10);
        // The two differences are compared rather than the number 10, because frames may let more
        // than ten frames run; with no hit, the score gains one point per frame.
        assertEquals(phone.<Integer>get("frameCounter") - frames, phone.<Integer>get("score") - score);

        // The test waits until the current terrain is the second layer; by then scrollX has
        // reached at least 240.
        Object terrainB = phone.get("terrainB");
        phone.waitFor(() -> phone.get("terrainCurrent") == terrainB, 200);
        assertTrue(phone.<Integer>get("scrollX") >= 240);
        assertTrue("a held key climbs", phone.<PhysicsSprite>get("player").getY() < 100);
        // Enemy 0 is checked on the regenerated layer, at x 480 - 35 or beyond, with nextEnemyDown
        // set.
        PhysicsSprite enemy = phone.<PhysicsSprite[]>get("enemies")[0];
        assertTrue(enemy.isVisible());
        assertTrue("placed on the regenerated layer", enemy.getX() >= 480 - 35);
        assertTrue("the next enemy goes below", phone.<Boolean>get("nextEnemyDown"));
        // A live enemy moves one frame per game frame and wraps after 16, so frame f becomes (f +
        // n) % 16 after n frames.
        int frame = enemy.getFrame();
        frames = phone.get("frameCounter");
        phone.frames(1);
        assertEquals("a live enemy animates", (frame + phone.<Integer>get("frameCounter") - frames) % 16,
                enemy.getFrame());

        // maxGap starts at 10. Each score is set just under a thousand, so the one point of the
        // next frame carries it to 1000, 2000 and 3000, and maxGap reads 9, 8 and 7.
        assertEquals(10, (int) phone.<Integer>get("maxGap"));
        int[] gaps = {999, 9, 1999, 8, 2999, 7};
        for (int i = 0; i < gaps.length; i += 2) {
            phone.set("score", gaps[i]);
            phone.frames(1);
            assertEquals(gaps[i + 1], (int) phone.<Integer>get("maxGap"));
        }
        // After all this climbing the game is still running.
        assertFalse(phone.<Boolean>get("gameOver"));
    }

    /** Puts enemy 0, alive, at a point of the world. */
    private PhysicsSprite placeEnemy(int x, int y) {
        // Positions are world pixels, so callers add scrollX to place the enemy relative to the
        // view.
        PhysicsSprite enemy = phone.<PhysicsSprite[]>get("enemies")[0];
        enemy.setPosition(x, y);
        enemy.setVisible(true);
        return enemy;
    }

    @Test
    public void missileKillsAnEnemy() throws Exception {
        phone = Phone.playing();
        // The '5' key fires missile 0, as SELECT does in the next test.
        phone.press('5');
        Sprite missile = phone.<Sprite[]>get("missiles")[0];
        assertTrue(missile.isVisible());
        // The enemy sits 150 px into the view and 20 px above the missile's top, in its path.
        PhysicsSprite enemy = placeEnemy(phone.<Integer>get("scrollX") + 150, missile.getY() - 20);
        int score = phone.get("score");
        int frames = phone.get("frameCounter");
        phone.waitFor(() -> enemy.dying, 20);
        // A kill is worth 150 points on top of one point for each frame counted since frames was
        // read.
        assertEquals(150 + phone.<Integer>get("frameCounter") - frames, phone.<Integer>get("score") - score);
        assertTrue(phone.<boolean[]>get("missileHit")[0]);
        // The enemy stays visible while its death frames play; after that it goes invisible and
        // dying clears.
        phone.waitFor(() -> !enemy.isVisible(), 20);
        assertFalse("the death frames end", enemy.dying);
    }

    @Test
    public void missileAndEnemyBoltDestroyEachOther() throws Exception {
        phone = Phone.playing();
        phone.press(SELECT);
        Sprite missile = phone.<Sprite[]>get("missiles")[0];
        // the bolt flies 25 px below the enemy's top; this one meets the missile inside its height
        PhysicsSprite enemy = placeEnemy(phone.<Integer>get("scrollX") + 220, missile.getY() - 26);
        Sprite bolt = phone.get("enemyBoltSprite");
        int score = phone.get("score");
        int frames = phone.get("frameCounter");
        // When the missile meets the bolt, both vanish and the enemy is unharmed, so the score
        // grew only by the frames counted, with no bonus of 150.
        phone.waitFor(() -> phone.<boolean[]>get("missileHit")[0], 20);
        assertFalse(missile.isVisible());
        assertFalse(bolt.isVisible());
        assertFalse(enemy.dying);
        assertEquals(phone.<Integer>get("frameCounter") - frames, phone.<Integer>get("score") - score);
    }

    @Test
    public void boltHitsWearHealthDownAndTouchingAnEnemyEndsTheGame() throws Exception {
        phone = Phone.playing();
        PhysicsSprite player = phone.get("player");
        // the enemy sits ahead; its bolt reaches the player in the next frame
        phone.set("enemyBoltX", 30);
        // The enemy is placed 120 px ahead of the player and 5 px below its top, so its bolt is in
        // line with the player.
        placeEnemy(player.getX() + 120, player.getY() + 5);
        phone.frames(1);
        // health counts the hits taken, up from 0: one bolt makes it 1 and play goes on.
        assertEquals(1, (int) phone.<Integer>get("health"));
        assertFalse(phone.<Boolean>get("gameOver"));

        // Left in place, the enemy ends the game within 20 frames, and health then reads 10.
        phone.waitFor(() -> phone.<Boolean>get("gameOver"), 20);
        assertEquals(10, (int) phone.<Integer>get("health"));
        int y = player.getY();
        int frames = phone.get("frameCounter");
        phone.frames(1);
        // After game over the player sinks 8 px for each frame counted by frameCounter.
        assertEquals("the player sinks", y + 8 * (phone.<Integer>get("frameCounter") - frames), player.getY());
        // sinking turns true within 100 frames, while state stays at PLAY.
        phone.waitFor(() -> phone.<Boolean>get("sinking"), 100);
        assertEquals(PLAY, phone.state());
    }

    @Test
    public void theEleventhBoltHitEndsTheGame() throws Exception {
        phone = Phone.playing();
        PhysicsSprite player = phone.get("player");
        // With health already at 10, a single bolt ends the game at once and health does not go
        // past 10.
        phone.set("health", 10);
        phone.set("enemyBoltX", 30);
        placeEnemy(player.getX() + 120, player.getY() + 5);
        phone.frames(1);
        assertTrue(phone.<Boolean>get("gameOver"));
        assertEquals(10, (int) phone.<Integer>get("health"));
    }

    /** Lets the player fall out of the screen and waits for the game-over message. */
    private int fall() throws Exception {
        // No key is held, so the player drops; the wait allows up to 300 frames for sinking, and
        // by then gameOver is set too.
        phone.waitFor(() -> phone.<Boolean>get("sinking"), 300);
        assertTrue(phone.<Boolean>get("gameOver"));
        int score = phone.get("score");
        // Two more frames show that the score is frozen once the game is over.
        phone.frames(2);
        assertEquals("the score stops", score, (int) phone.<Integer>get("score"));
        return score;
    }

    @Test
    public void pauseMenuResumesSetsSoundsAndQuits() throws Exception {
        phone = Phone.playing();
        // RIGHT_SOFT during play opens the pause menu, and while it shows, frames add no score.
        phone.press(RIGHT_SOFT);
        assertEquals(PAUSE, phone.state());
        int score = phone.get("score");
        phone.frames(3);
        assertEquals("nothing moves while paused", score, (int) phone.<Integer>get("score"));

        // DOWN from RESUME reaches SOUNDS. Back in the pause menu the highlight is on RESUME
        // again, so UP wraps to QUIT, the last of its three entries.
        phone.press(down());
        phone.press(SELECT);
        assertEquals(SOUNDS, phone.state());
        phone.press(RIGHT_SOFT);
        assertEquals("BACK returns to the pause menu", PAUSE, phone.state());

        phone.press(up());
        phone.press(SELECT);
        assertEquals(QUIT, phone.state());
        phone.press(SELECT);
        assertEquals("only the soft keys answer the prompt", QUIT, phone.state());
        // On the QUIT prompt, RIGHT_SOFT means no and returns to the pause menu; LEFT_SOFT, used
        // at the end, means yes and goes to the main menu.
        phone.press(RIGHT_SOFT);
        assertEquals(PAUSE, phone.state());

        phone.press(SELECT);
        assertEquals("RESUME", PLAY, phone.state());
        // Once play resumes, frames add to the score again.
        phone.frames(2);
        assertTrue(phone.<Integer>get("score") > score);

        phone.press(RIGHT_SOFT);
        phone.press(up());
        phone.press(SELECT);
        phone.press(LEFT_SOFT);
        assertEquals(MENU, phone.state());
    }

    /**
     * Each key is pressed and taken by the loop before the next one is sent.
     */
    private void type(int... keys) throws Exception {
        for (int key : keys) {
            phone.press(key);
        }
    }

    /**
     * Only the first nameCursor characters have been typed; the rest of nameChars is padding.
     */
    private String name() {
        return new String(phone.<char[]>get("nameChars"), 0, phone.<Integer>get("nameCursor"));
    }

    @Test
    public void highScoreNameIsTypedByMultiTapAndSaved() throws Exception {
        phone = Phone.playing();
        int score = fall();
        // With the in-memory table still at zeros, the score qualifies, so LEFT_SOFT opens name
        // entry.
        phone.press(LEFT_SOFT);
        assertEquals(NAME, phone.state());
        phone.press(RIGHT_SOFT);
        assertEquals("NEXT waits for a character", NAME, phone.state());

        // Multi-tap: '2' twice gives B, '1' once gives '-', and '9' four times runs W, X, Y, Z; a
        // different key starts a new letter.
        type('2', '2', '1', '9', '9', '9', '9');
        assertEquals("B-Z", name());
        // Key -4 closes the repeat window, so the next '9' starts a new W, and then '3' adds D.
        type(-4, '9', '3');
        assertEquals("B-ZWD", name());
        // In name entry LEFT_SOFT clears the last character and RIGHT_SOFT saves the name and
        // shows the table.
        phone.press(LEFT_SOFT);
        assertEquals("CLEAR", "B-ZW", name());
        phone.press(RIGHT_SOFT);
        assertEquals(TABLE, phone.state());
        assertEquals(score, phone.<int[]>get("scores")[0]);
        // The saved name is padded with spaces to six characters and sits in slot 0 as the best.
        assertEquals("B-ZW  ", phone.<String[]>get("playerNames")[0]);

        // The store holds five records, each an int score followed by a UTF name; one of them must
        // carry this score and name.
        RecordStore store = RecordStore.openRecordStore("SkyWarriorHighScore", false);
        assertEquals(5, store.getNumRecords());
        boolean kept = false;
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
            kept |= in.readInt() == score && in.readUTF().equals("B-ZW  ");
        }
        store.closeRecordStore();
        assertTrue(kept);
    }

    @Test
    public void scoreThatDoesNotQualifyRestartsAtOnce() throws Exception {
        phone = Phone.playing();
        // With the fifth-best score at 100000 the new score cannot qualify, so LEFT_SOFT restarts
        // play straight away.
        phone.<int[]>get("scores")[4] = 100000;
        int score = fall();
        phone.press(LEFT_SOFT);
        assertEquals(PLAY, phone.state());
        assertFalse(phone.<Boolean>get("gameOver"));
        assertEquals(score, (int) phone.<Integer>get("bestScore"));
        // The new game's score starts again from a fresh count, below the old one.
        assertTrue(phone.<Integer>get("score") < score);
    }

    /**
     * The helper plays one game and saves it: it climbs for climbFrames frames, falls, types
     * nameKey, then presses RIGHT_SOFT twice, first to save and then to leave the table.
     */
    private int playAndSave(int climbFrames, int nameKey) throws Exception {
        phone.press(SELECT);
        // Holding '3' keeps the player up longer, so the second game is expected to score more.
        if (climbFrames > 0) {
            phone.canvas.keyPressed('3');
            phone.frames(climbFrames);
            phone.canvas.keyReleased('3');
        }
        int score = fall();
        phone.press(LEFT_SOFT);
        type(nameKey);
        phone.press(RIGHT_SOFT);
        phone.press(RIGHT_SOFT);
        assertEquals(MENU, phone.state());
        return score;
    }

    @Test
    public void highScoresAreKeptBestFirstAcrossRestarts() throws Exception {
        // MicroEmulator's home is pointed at a new temporary folder, so the file-based record
        // store starts empty and outlasts a stopped game.
        File home = Files.createTempDirectory("phone").toFile();
        Field meHome = Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, home);
        phone = Phone.start("file");
        phone.waitFor(() -> phone.state() == MENU, 1000);
        // A single press of '2' names the player A, and a single press of '3' names the player D.
        int first = playAndSave(0, '2');
        int second = playAndSave(30, '3');
        assertTrue(second > first);
        phone.stop();

        // A fresh start reads the table back best first; the three unused places still hold 0.
        phone = Phone.start("file");
        phone.waitFor(() -> phone.state() == MENU, 1000);
        phone.press(down());
        phone.press(SELECT);
        assertEquals(TABLE, phone.state());
        int[] scores = phone.get("scores");
        String[] names = phone.get("playerNames");
        assertEquals(second, scores[0]);
        assertEquals("D     ", names[0]);
        assertEquals(first, scores[1]);
        assertEquals("A     ", names[1]);
        assertEquals(0, scores[2]);
        phone.press(RIGHT_SOFT);
        assertEquals(MENU, phone.state());
    }

    @Test
    public void soundMenuPreviewsVolumeAndMusicPlaysOnlyInMenus() throws Exception {
        phone = Phone.atMenu();
        // Two DOWNs from PLAY reach SOUNDS.
        phone.press(down());
        phone.press(down());
        phone.press(SELECT);
        assertEquals(SOUNDS, phone.state());
        Player music = phone.<Player[]>get("sounds")[0];
        // soundSetting runs from 0 for OFF to 3 for HIGH and wraps; volumeLevel times 30 gives 90
        // for HIGH, then 60 and 30 for the two lower settings.
        phone.press(up());
        assertEquals("UP past OFF wraps to HIGH", 3, (int) phone.<Integer>get("soundSetting"));
        assertEquals(90, phone.<Integer>get("volumeLevel") * 30);
        phone.press(up());
        assertEquals(60, phone.<Integer>get("volumeLevel") * 30);
        phone.press(up());
        assertEquals(30, phone.<Integer>get("volumeLevel") * 30);
        phone.press(up());
        assertEquals("OFF", 0, (int) phone.<Integer>get("soundSetting"));
        // DOWN from OFF turns sound back on, and one frame later the music is playing.
        phone.press(down());
        phone.frames(1);
        assertEquals(Player.STARTED, music.getState());

        phone.press(RIGHT_SOFT);
        assertEquals(MENU, phone.state());
        phone.frames(1);
        assertEquals("the music plays on in the menu", Player.STARTED, music.getState());
        // Starting play stops the music; after game over the current sound is number 3.
        phone.press(SELECT);
        phone.frames(1);
        assertTrue("no music in play", music.getState() != Player.STARTED);
        fall();
        assertEquals("the death sound", 3, (int) phone.<Integer>get("currentSound"));
    }

    @Test
    public void helpAndAboutPageThroughTheirText() throws Exception {
        phone = Phone.atMenu();
        // Three DOWNs from PLAY reach HELP, and one frame lets the loop fill in totalLines and
        // linesPerPage.
        type(down(), down(), down(), SELECT);
        assertEquals(HELP, phone.state());
        phone.frames(1);
        int lines = phone.get("linesPerPage");
        assertTrue(phone.<Integer>get("totalLines") > lines);
        // pageIndex stays at 0 on UP and goes up by one on DOWN.
        phone.press(up());
        assertEquals("no page above the first", 0, (int) phone.<Integer>get("pageIndex"));
        phone.press(down());
        assertEquals(1, (int) phone.<Integer>get("pageIndex"));
        // Taps at y 305 scroll as well: x 100 moves back one step and x 150 moves forward one.
        phone.tap(100, 305);
        assertEquals(0, (int) phone.<Integer>get("pageIndex"));
        phone.tap(150, 305);
        assertEquals(1, (int) phone.<Integer>get("pageIndex"));
        phone.press(RIGHT_SOFT);
        assertEquals(MENU, phone.state());

        type(down(), down(), down(), down(), SELECT);
        assertEquals(ABOUT, phone.state());
        phone.frames(1);
        // pageIndex is the first line shown, so it stops at totalLines - linesPerPage; one DOWN
        // more than that leaves it in place.
        int last = phone.<Integer>get("totalLines") - phone.<Integer>get("linesPerPage");
        for (int i = 0; i <= last; i++) {
            phone.press(down());
        }
        assertEquals("the last page stops the arrows", last, (int) phone.<Integer>get("pageIndex"));
        phone.press(RIGHT_SOFT);
        assertEquals(MENU, phone.state());
    }

    @Test
    public void exitAsksAndYesEndsTheMIDlet() throws Exception {
        phone = Phone.atMenu();
        // UP from PLAY wraps to EXIT, and RIGHT_SOFT answers NO.
        phone.press(up());
        phone.press(SELECT);
        assertEquals(EXIT, phone.state());
        phone.press(RIGHT_SOFT);
        assertEquals("NO", MENU, phone.state());

        phone.press(up());
        phone.press(SELECT);
        Thread loop = phone.get("thread");
        // The yes key is sent by keyPressed alone, because press would wait on frames from a loop
        // that is ending and then fail.
        phone.canvas.keyPressed(LEFT_SOFT);
        loop.join(10000);
        assertFalse(loop.isAlive());
        // The loop has ended and the MIDlet reports itself destroyed, and the host no longer holds
        // it as current.
        assertTrue(Phone.<Boolean>get(phone.midlet, "destroyed"));
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
        // With phone cleared, stopGame does not join a loop that has already stopped.
        phone = null;
    }

    @Test
    public void hidingTheGamePausesPlayAndElsewhereAsksToResume() throws Exception {
        phone = Phone.playing();
        // Hiding the canvas in play opens the pause menu, whose three entries start at RESUME.
        phone.canvas.hideNotify();
        assertEquals(PAUSE, phone.state());
        phone.canvas.showNotify();
        assertEquals(3, (int) phone.<Integer>get("menuCount"));
        phone.press(SELECT);
        assertEquals(PLAY, phone.state());

        phone.press(RIGHT_SOFT);
        phone.press(up());
        phone.press(SELECT);
        assertEquals(QUIT, phone.state());
        // Hiding on any screen other than play shows the resume prompt instead; a second hide
        // leaves it as it is.
        phone.canvas.hideNotify();
        phone.canvas.hideNotify();
        assertEquals(RESUME_PROMPT, phone.state());
        phone.canvas.showNotify();
        phone.press(SELECT);
        assertEquals("SELECT restores the screen that showed", QUIT, phone.state());
    }
}
