/*
 * Checks the rules behind the game's jobs, one at a time, on a single game started once for the
 * whole class: fixed-point arithmetic, PhysicsSprite motion, record comparison and the high-score
 * cut, text wrapping, multi-tap name keys and terrain generation. Private fields and methods are
 * reached through Phone's reflection helpers, and fields such as scores, nameChars and floorRow
 * are set by hand to build each case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, checked on the canvas of a running GameMIDlet.
 */
public class GameRulesTest {

    private static Phone phone;

    @BeforeClass
    public static void startGame() throws Exception {
        phone = Phone.start();
    }

    @AfterClass
    public static void stopGame() throws Exception {
        phone.stop();
    }

    @Test
    public void fixedPointTruncatesTowardZeroAndSaturatesOnZeroDivisor() {
        // Fixed point has 13 fraction bits, so 3 becomes 3 * 8192 = 24576; 12289 is just over 1.5,
        // and converting back truncates it toward zero to 1 or -1.
        assertEquals(24576, TorpedoCanvas.toFixed(3));
        assertEquals(-24576, TorpedoCanvas.toFixed(-3));
        assertEquals(1, TorpedoCanvas.fromFixed(12289));
        assertEquals(-1, TorpedoCanvas.fromFixed(-12289));

        assertEquals(TorpedoCanvas.toFixed(-6),
                TorpedoCanvas.fixedMultiply(TorpedoCanvas.toFixed(-3), TorpedoCanvas.toFixed(2)));
        // A product shifts back by 13 bits: 12288 is 1.5, and 12288 * 12288 / 8192 = 18432, which
        // is 2.25.
        assertEquals("1.5 * 1.5", 18432, TorpedoCanvas.fixedMultiply(12288, 12288));
        assertEquals(0, TorpedoCanvas.fixedMultiply(0, 12288));

        // 3.5 is 3.5 * 8192 = 28672, and 40 / 1000 is 0.04 * 8192 = 327.68, cut to 327.
        assertEquals("7 / 2", 28672,
                TorpedoCanvas.fixedDivide(TorpedoCanvas.toFixed(7), TorpedoCanvas.toFixed(2)));
        assertEquals(-28672,
                TorpedoCanvas.fixedDivide(TorpedoCanvas.toFixed(7), TorpedoCanvas.toFixed(-2)));
        assertEquals("a 40 ms frame", 327,
                TorpedoCanvas.fixedDivide(TorpedoCanvas.toFixed(40), TorpedoCanvas.toFixed(1000)));
        // A zero divisor gives MAX_VALUE carrying the dividend's sign, and 0 / 0 gives 0.
        assertEquals(Integer.MAX_VALUE, TorpedoCanvas.fixedDivide(5, 0));
        assertEquals(-Integer.MAX_VALUE, TorpedoCanvas.fixedDivide(-5, 0));
        assertEquals(0, TorpedoCanvas.fixedDivide(0, 0));
    }

    private static PhysicsSprite sprite() {
        PhysicsSprite sprite = new PhysicsSprite(Image.createImage(10, 10), 10, 10);
        sprite.setPosition(0, 0);
        return sprite;
    }

    @Test
    public void physicsSpriteClampsSpeedAndOnlyModeStretchesHorizontalTime() {
        // A disabled sprite neither moves nor gains speed, whatever velocity and acceleration it
        // has been given.
        PhysicsSprite disabled = sprite();
        disabled.setVelocityX(100);
        disabled.setAccelerationY(1000);
        disabled.setEnabled(false);
        disabled.update(100);
        assertEquals(0, disabled.getX());
        assertEquals(0, disabled.getY());
        assertEquals(0, disabled.getVelocityY());

        PhysicsSprite falling = sprite();
        // A very large acceleration in either direction leaves the vertical speed pinned at the
        // limit of 175.
        falling.setSpeedLimit(175);
        falling.setAccelerationY(100000);
        falling.update(100);
        assertEquals(175, falling.getVelocityY());
        falling.setAccelerationY(-100000);
        falling.update(100);
        assertEquals(-175, falling.getVelocityY());
        falling.setSpeedLimit(0);
        falling.update(100);
        assertTrue("a limit of 0 turns the clamp off", falling.getVelocityY() < -175);

        PhysicsSprite plain = sprite();
        PhysicsSprite moded = sprite();
        // The two sprites differ only in mode: mode 3 stretches the horizontal time step, and both
        // still end at the same y.
        plain.resetMode(0);
        moded.resetMode(3);
        plain.setVelocityX(100);
        moded.setVelocityX(100);
        plain.update(100);
        moded.update(100);
        assertEquals("100 * 100 / 8192", 1, plain.getX());
        assertEquals("100 * (100 + 700) / 8192", 9, moded.getX());
        assertEquals(plain.getY(), moded.getY());
    }

    /**
     * The record is written in the store's layout: a big-endian int score followed by a UTF name.
     */
    private static byte[] record(int score) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(score);
        out.writeUTF("NAME");
        return bytes.toByteArray();
    }

    @Test
    public void scoresCompareAscendingAndATieQualifies() throws Exception {
        // compare orders records by score, lower first, and returns -1, 1, or 0 when the scores
        // are equal.
        assertEquals(-1, phone.canvas.compare(record(5), record(900)));
        assertEquals(1, phone.canvas.compare(record(900), record(5)));
        assertEquals(0, phone.canvas.compare(record(42), record(42)));

        int[] scores = phone.get("scores");
        // scores[4] is the lowest place. A score equal to it qualifies and one point below does
        // not; it is set back to 0 afterwards, because the game is shared.
        scores[4] = 50;
        assertTrue(((Boolean) phone.call("qualifiesForHighScore", 50)).booleanValue());
        assertFalse(((Boolean) phone.call("qualifiesForHighScore", 49)).booleanValue());
        scores[4] = 0;
    }

    private String[] wrap(String text) throws Exception {
        // wrapText fills wrappedLines for a width of 230 px and returns how many lines it used;
        // only those lines are copied out.
        int count = (Integer) phone.call("wrapText", text, 230, 1);
        return Arrays.copyOf(phone.<String[]>get("wrappedLines"), count);
    }

    @Test
    public void wrapTextBreaksAtTildesAndBeforeTheWidthLimit() throws Exception {
        // Each tilde forces a break, so a single space between two tildes becomes a line of its
        // own.
        assertEquals(Arrays.asList("ONE", "TWO", " ", "THREE"),
                Arrays.asList(wrap("ONE~TWO~ ~THREE")));

        int charWidth = phone.get("charWidth");
        // fits rounds 230 / charWidth up and subtracts one: with charWidth 8 that is 29 - 1 = 28
        // characters.
        int fits = (230 + charWidth - 1) / charWidth - 1;
        StringBuilder words = new StringBuilder();
        // The text is built long enough to fill at least three lines.
        while (words.length() < 3 * fits) {
            words.append("WORD ");
        }
        String[] lines = wrap(words.toString().trim());
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, line.length() <= fits);
            joined.append(line);
        }
        assertTrue(lines.length >= 3);
        // Lines break after a space and keep it at their end, so joining them gives back the text
        // unchanged.
        assertTrue("breaks after a space", lines[0].endsWith(" "));
        assertEquals(words.toString().trim(), joined.toString());

        // A run with no space that is longer than a line is cut at fits characters, and its last 5
        // go on the next line.
        char[] noSpace = new char[fits + 5];
        Arrays.fill(noSpace, 'X');
        lines = wrap(new String(noSpace));
        assertEquals(fits, lines[0].length());
        assertEquals(5, lines[1].length());
    }

    /** Clears the name being entered, as game over does. */
    private void newName() {
        phone.set("nameChars", new char[] {' ', ' ', ' ', ' ', ' ', ' '});
        phone.set("nameCursor", 0);
        phone.set("lastKey", -1);
        phone.set("enteringName", true);
    }

    private String keys(int... keys) {
        for (int key : keys) {
            // keyReleased is sent on its own, so here each key counts on release.
            phone.canvas.keyReleased(key);
        }
        return new String(phone.<char[]>get("nameChars"), 0, phone.<Integer>get("nameCursor"));
    }

    @Test
    public void multiTapCyclesEachKeysLettersWithinTheRepeatWindow() {
        // Pressing the same key again cycles through its letters, then its digit, then back to the
        // first letter: 7 and 9 carry four letters, 8 and 6 three.
        String[] seven = {"P", "Q", "R", "S", "7", "P"};
        String[] nine = {"W", "X", "Y", "Z", "9", "W"};
        String[] eight = {"T", "U", "V", "8", "T"};
        String[] six = {"M", "N", "O", "6", "M"};
        int[] keys = {'7', '9', '8', '6'};
        String[][] cycles = {seven, nine, eight, six};
        for (int k = 0; k < keys.length; k++) {
            newName();
            for (String letter : cycles[k]) {
                assertEquals(letter, keys(keys[k]));
            }
        }

        newName();
        // Two presses of '1' leave a single '-' in place.
        assertEquals("-", keys('1', '1'));
        assertEquals("a closed window starts a new letter", "-AA", keys('2', -4, '2'));
        // The name holds six characters: 3, 4 and 5 add D, G and J, and neither 6 nor a fresh
        // window after -4 finds room.
        assertEquals("-AADGJ", keys('3', '4', '5', '6'));
        assertEquals("-AADGJ", keys(-4, '9'));
        // Key -8 removes the last character.
        assertEquals("-AADG", keys(-8));
        newName();
        // LEFT_SOFT on an empty name leaves it empty.
        assertEquals("", keys(-6));
        keys(-5);
        assertTrue("SELECT waits for a character", phone.<Boolean>get("enteringName"));
    }

    @Test
    public void terrainFloorStaysWithinRowsNineToSeventeen() throws Exception {
        // Fresh 15-column floor and ceiling arrays, a gap of 10 and a floor at the lowest row, 17,
        // give a known starting point.
        phone.set("floorCols", new int[15]);
        phone.set("ceilingCols", new int[15]);
        phone.set("maxGap", 10);
        phone.set("floorRow", 17);
        phone.set("prevDir", 1);
        // The layer is 15 columns by 18 rows of 16 px tiles cut from a 192 px strip, so tiles 1 to
        // 12 are available.
        TiledLayer layer = new TiledLayer(15, 18, Image.createImage(192, 16), 16, 16);
        int[] floor = phone.get("floorCols");
        boolean rose = false, sank = false;
        // Over 200 runs every floor column stays between rows 9 and 17, and both ends are reached.
        for (int n = 0; n < 200; n++) {
            phone.call("generateTerrain", layer);
            for (int col = 0; col < 15; col++) {
                assertTrue(floor[col] >= 9 && floor[col] <= 17);
                assertNotEquals("a surface tile", 0, layer.getCell(col, floor[col]));
                if (floor[col] < 17) {
                    int below = layer.getCell(col, floor[col] + 1);
                    assertTrue("ground or rock below", below == 2 || below >= 7);
                }
                // Whatever the floor, the bottom row, 17, always holds tile 10.
                assertEquals(10, layer.getCell(col, 17));
                rose |= floor[col] == 9;
                sank |= floor[col] == 17;
            }
        }
        assertTrue(rose && sank);
    }
}
