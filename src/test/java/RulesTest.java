/*
 * Checks the game's rules by calling GameScreen's own methods and reading its static fields, with
 * the game held at the level intro of level 1. A class-wide setup starts the game and stops the
 * loop from changing state, and before each test reset puts the board and counters back to fixed
 * baselines. The helpers read and write the 8-column board array at row * 8 + col and count
 * groups. The tests cover groups, falling balls, bombs, lightning, scoring, level data, high
 * scores, text wrapping, multi-tap entry and saved games.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play, run on the game's own code at the level intro of level 1. */
public class RulesTest extends GameHarness {

    @BeforeClass
    public static void startAtLevelIntro() throws Exception {
        // The order matters: the game is started, brought to the main menu with false passed, and
        // only then taken to the level intro.
        startGame();
        toMainMenu(false);
        toLevelIntro();
        // hold the game loop as when the canvas is hidden, so only the tests change the state
        GameScreen.canvasHidden = true;
        // Polls the frame counter every 300 ms and stops once two reads in a row agree, so the
        // loop has gone idle; frame starts at -1 so the first check goes on to a read unless the
        // counter itself is -1.
        for (int frame = -1; frame != GameScreen.frameNo; Thread.sleep(300)) {
            frame = GameScreen.frameNo;
        }
    }

    @Before
    public void reset() throws Exception {
        // Runs before each test so no board, group or counter state carries over from the one
        // before.
        Arrays.fill(GameScreen.board, 0);
        call("clearCellGroup");
        // Phase 8 is the one the timed-level test waits for as the next level's intro, and
        // loadGame is expected to leave it there.
        GameScreen.gamePhase = 8;
        GameScreen.currentLevel = 1;
        GameScreen.totalScore = 0;
        GameScreen.comboCount = 0;
        GameScreen.timedLevel = false;
        // The tests check changes against these baselines: clearing four balls of type 5 takes
        // typeCounts[3] from 10 to 6 and the board from 80 to 76 balls.
        GameScreen.ballsToClear = GameScreen.levelGoal = 100;
        GameScreen.movingCellCount = 0;
        GameScreen.firstMessage = GameScreen.messageCount = 0;
        Arrays.fill(GameScreen.typeCounts, 10);
        Arrays.fill(GameScreen.clearedTypes, false);
        GameScreen.ballsOnBoard = 80;
    }

    /**
     * Columns are taken as given, so callers keep them within 0 to 7 and rows within 0 to 17.
     */
    static void put(int value, int row, int... cols) {
        for (int col : cols) {
            GameScreen.board[row * 8 + col] = value;
        }
    }

    static int at(int col, int row) {
        return GameScreen.board[row * 8 + col];
    }

    /**
     * Clears the group marks before each count, as reset does, so every count starts from an empty
     * group.
     */
    static int groupAt(int col, int row) throws Exception {
        call("clearCellGroup");
        return (Integer) call("findGroupSize", col, row);
    }

    // 1. groups on the hex board

    @Test
    public void oddRowCellTouchesTheDiagonalsOnItsLeft() throws Exception {
        // (2,9) is on an odd row: column 1 on rows 8 and 10 joins it, while (3,10) on the lower
        // right stays alone, giving 3 and 1.
        put(3, 9, 2);
        put(3, 8, 1);
        put(3, 10, 1, 3);
        assertEquals(3, groupAt(2, 9));
        assertEquals(1, groupAt(3, 10));
    }

    @Test
    public void evenRowCellTouchesTheDiagonalsOnItsRight() throws Exception {
        // The mirror case on an even row: (2,8) joins column 3 on rows 7 and 9, and (1,9) on the
        // lower left is not a neighbour.
        put(4, 8, 2);
        put(4, 7, 3);
        put(4, 9, 1, 3);
        assertEquals(3, groupAt(2, 8));
        assertEquals(1, groupAt(1, 9));
    }

    @Test
    public void groupOfThreeStays() throws Exception {
        put(5, 17, 0, 1, 2);
        // Three is below the minimum of 4 passed, so nothing is collected and changeGroupCells
        // then leaves both the cells and the ball count as they were.
        assertEquals(0, call("collectLargeGroups", 4));
        call("changeGroupCells", 32, true);
        assertEquals(5, at(2, 17));
        assertEquals(80, GameScreen.ballsOnBoard);
    }

    @Test
    public void groupOfFourIsClearedAndSmallerGroupsStay() throws Exception {
        put(5, 17, 0, 1, 2, 3);
        put(6, 17, 5, 6);
        assertEquals(4, call("collectLargeGroups", 4));
        // The 32 passed is added to each collected cell, so type 5 becomes 37, while the pair of
        // 6s at columns 5 and 6 is too small to be touched.
        call("changeGroupCells", 32, true);
        for (int col = 0; col < 4; col++) {
            assertEquals(37, at(col, 17));
        }
        assertEquals(6, at(5, 17));
        // typeCounts is indexed by type minus 2, so type 5 uses slot 3 and type 6 keeps slot 4 at
        // 10.
        assertEquals(6, GameScreen.typeCounts[3]);
        assertEquals(10, GameScreen.typeCounts[4]);
        assertEquals(76, GameScreen.ballsOnBoard);
    }

    // 2. loose balls fall

    @Test
    public void ballOverEmptyCellsStartsFalling() throws Exception {
        // With nothing below row 10, the ball is lifted off the board into movingCells with its
        // type and row, and the phase moves to 5.
        put(4, 10, 3);
        assertEquals(1, call("dropLooseBalls"));
        assertEquals(0, at(3, 10));
        assertEquals(1, GameScreen.movingCellCount);
        assertEquals(4, GameScreen.movingCells[0].cellType);
        assertEquals(10, GameScreen.movingCells[0].row);
        assertEquals(5, GameScreen.gamePhase);
    }

    @Test
    public void ballOnOnlyOneBallFalls() throws Exception {
        // Row 16 rests on row 17; one filled cell below is not enough support, so the ball still
        // falls.
        put(4, 16, 3);
        put(2, 17, 3);
        assertEquals(1, call("dropLooseBalls"));
        assertEquals(0, at(3, 16));
    }

    @Test
    public void ballOnTwoBallsStays() throws Exception {
        put(4, 16, 3);
        put(2, 17, 3, 4);
        assertEquals(0, call("dropLooseBalls"));
        assertEquals(4, at(3, 16));
        assertEquals(0, GameScreen.movingCellCount);
    }

    @Test
    public void fixedBlockNeverFalls() throws Exception {
        // Type 13 is not picked up by dropLooseBalls even with empty cells below it.
        put(13, 10, 3);
        assertEquals(0, call("dropLooseBalls"));
        assertEquals(13, at(3, 10));
    }

    // 3. bomb and lightning

    @Test
    public void bombOnEvenRowBurstsStonesWithinItsRadius() throws Exception {
        // Bomb of type 11 at (1,10): the stones at (4,10) and (2,15) become 42, those at (5,10),
        // (3,15) and (1,4) stay 10, the ball at (2,10) is left alone and the bomb itself becomes
        // 43.
        put(11, 10, 1);
        put(10, 10, 4, 5);
        put(3, 10, 2);
        put(10, 15, 2, 3);
        put(10, 4, 1);
        call("explodeBomb", 1, 10);
        assertEquals(43, at(1, 10));
        assertEquals(42, at(4, 10));
        assertEquals(10, at(5, 10));
        assertEquals(3, at(2, 10));
        assertEquals(42, at(2, 15));
        assertEquals(10, at(3, 15));
        assertEquals(10, at(1, 4));
    }

    @Test
    public void bombOnOddRowShiftsTheRowsAtOddDistance() throws Exception {
        // From (4,9) on an odd row, the stone at (1,8) bursts and the one at (0,8) does not.
        put(11, 9, 4);
        put(10, 8, 0, 1);
        call("explodeBomb", 4, 9);
        assertEquals(42, at(1, 8));
        assertEquals(10, at(0, 8));
    }

    @Test
    public void lightningClearsOneCellPerRowDownToTheBottom() throws Exception {
        // Rows 13 to 17 are filled with type 2, with column 7 only on odd rows, the same shape the
        // generated-board test expects.
        for (int row = 13; row <= 17; row++) {
            put(2, row, 0, 1, 2, 3, 4, 5, 6);
            put(row % 2 == 1 ? 2 : 0, row, 7);
        }
        // The type 12 cell at (3,12) becomes 0 and each row below gets exactly one cell of 44,
        // five in all, so type 2 loses 5 balls and the board drops to 75.
        put(12, 12, 3);
        call("strikeLightning", 3, 12);
        assertEquals(0, at(3, 12));
        for (int row = 13; row <= 17; row++) {
            int paths = 0;
            for (int col = 0; col < 8; col++) {
                paths += at(col, row) == 44 ? 1 : 0;
            }
            assertEquals("row " + row, 1, paths);
        }
        assertEquals(5, GameScreen.typeCounts[0]);
        assertEquals(75, GameScreen.ballsOnBoard);
        assertEquals(100, GameScreen.totalScore); // 5 balls and the lightning score as a group of 6
    }

    // 4. scoring

    @Test
    public void groupOfFourScores40() throws Exception {
        call("addClearScore", 4);
        assertEquals(40, GameScreen.totalScore);
    }

    @Test
    public void groupOfFiveScores60() throws Exception {
        call("addClearScore", 5);
        assertEquals(60, GameScreen.totalScore);
    }

    /**
     * A clear of three, as bombs and lightning can make, scores the same 40 as a group of four.
     */
    @Test
    public void groupOfThreeFromBombOrLightningScores40() throws Exception {
        call("addClearScore", 3);
        assertEquals(40, GameScreen.totalScore);
    }

    @Test
    public void comboAddsBonusByLevelAndComboLength() throws Exception {
        GameScreen.currentLevel = 3;
        GameScreen.comboCount = 2;
        call("addClearScore", 5);
        // At level 3 with combo 2, a clear of 5 is expected to score 60 plus (90 + 30) * 4, which
        // is 540 in all.
        assertEquals(60 + (90 + 30) * (1 + 2 + 5 - 4), GameScreen.totalScore);
    }

    // 5. level parameters and boards from the data

    @Test
    public void normalLevelReadsGoalAndColours() throws Exception {
        // At level 1 the level data give a goal of 45 and ball types 2 to 5, not timed.
        call("loadLevelParams");
        assertFalse(GameScreen.timedLevel);
        assertEquals(45, GameScreen.ballsToClear);
        assertEquals(2, GameScreen.minBallType);
        assertEquals(5, GameScreen.maxBallType);
    }

    @Test
    public void everyFifthLevelIsTimed() throws Exception {
        GameScreen.currentLevel = 5;
        call("loadLevelParams");
        assertTrue(GameScreen.timedLevel);
    }

    @Test
    public void levelAbove31PlaysLevel31() throws Exception {
        // Levels past 31 use level 31's values: 300 + 5 * 15 = 375 balls and types up to 7.
        GameScreen.currentLevel = 40;
        call("loadLevelParams");
        assertFalse(GameScreen.timedLevel);
        assertEquals(300 + 5 * (31 - 16), GameScreen.ballsToClear);
        assertEquals(7, GameScreen.maxBallType);
    }

    @Test
    public void generatedBoardHasNoGroupOfFourAndCountsItsBalls() throws Exception {
        call("loadLevelParams");
        // Ten rounds, since each generated board is random.
        for (int round = 0; round < 10; round++) {
            call("generateBoard");
            int[] perColour = new int[8];
            int balls = 0;
            for (int row = 0; row <= 17; row++) {
                for (int col = 0; col <= 7; col++) {
                    int cell = at(col, row);
                    // Cells outside the filled area must be empty; each filled one holds a type
                    // from 2 to 5 and belongs to no group of 4 or more.
                    boolean random = row >= 14 && (row % 2 == 1 || col < 7); // level 1: 4 rows of 1
                    if (!random) {
                        assertEquals(0, cell);
                        continue;
                    }
                    assertTrue("colour " + cell, cell >= 2 && cell <= 5);
                    assertTrue(groupAt(col, row) < 4);
                    perColour[cell - 2]++;
                    balls++;
                }
            }
            // The board's own counts must match this recount, per type through the type minus 2
            // index.
            assertEquals(balls, GameScreen.ballsOnBoard);
            assertTrue(Arrays.equals(perColour, GameScreen.typeCounts));
        }
    }

    // 6. high scores

    @Test
    public void highScoreGoesInItsPlaceAndPushesTheTenthOut() throws Exception {
        // Loads table 0 and resets it, then fills all ten places with 1000 down to 100, each entry
        // landing at its own index.
        call("loadHighScores", 0);
        call("resetHighScores");
        for (int i = 0; i < 10; i++) {
            assertEquals(i, call("addHighScore", 0, "P" + i, 1000 - 100 * i, 1, 0, ""));
        }
        // 550 falls between 600 and 500, so it takes place 5, the old fifth moves to 6 and 100
        // drops off, leaving 200 at place 9.
        assertEquals(5, call("addHighScore", 0, "NEW", 550, 7, 0, ""));
        int[] scores = GameScreen.highScoreTable;
        assertEquals(550, scores[5]);
        // The 7 passed with the entry lands in slot 25, twenty past its place, and slots 10 to 19
        // are expected to hold 1 to 10 after the move.
        assertEquals(7, scores[25]);
        assertEquals("NEW", GameScreen.highScoreNames[5]);
        assertEquals(500, scores[6]);
        assertEquals("P5", GameScreen.highScoreNames[6]);
        assertEquals(200, scores[9]);
        for (int i = 0; i < 10; i++) {
            assertEquals(i + 1, scores[10 + i]);
        }
        // The table is written to record "4200": after 4 leading bytes and five ints, the sixth
        // int read is the new 550.
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("4200")));
        saved.skipBytes(4 + 4 * 5);
        assertEquals(550, saved.readInt());
    }

    @Test
    public void scoreNotAboveTheTenthIsRejected() throws Exception {
        call("loadHighScores", 0);
        call("resetHighScores");
        // A score of 0 is not above the lowest entry after reset, so -1 comes back and place 9
        // keeps the name "---".
        assertEquals(-1, call("addHighScore", 0, "LOW", 0, 1, 0, ""));
        assertEquals("---", GameScreen.highScoreNames[9]);
    }

    // 7. text wrapping and multi-tap name entry

    @Test
    public void wrapBreaksAtSpacesWithinTheWidth() throws Exception {
        String text = "Drop the balls and join four of one colour";
        // The limit is the width of "Drop the balls", so the text needs at least three lines, each
        // anchored 17, and rejoining them with spaces gives back the text.
        int width = (Integer) call("getStringWidth", 512, "Drop the balls");
        call("wrapText", 512, text, width, 100, false);
        assertTrue(GameScreen.lineCount >= 3);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < GameScreen.lineCount; i++) {
            assertTrue(GameScreen.lineTexts[i], (Integer) call("getStringWidth", 512, GameScreen.lineTexts[i]) < width);
            assertEquals(17, GameScreen.lineAnchors[i]);
            joined.append(i > 0 ? " " : "").append(GameScreen.lineTexts[i]);
        }
        assertEquals(text, joined.toString());
    }

    @Test
    public void newlineForcesABreak() throws Exception {
        call("wrapText", 512, "ab\ncd", 200, 100, false);
        assertEquals(2, GameScreen.lineCount);
        assertEquals("ab", GameScreen.lineTexts[0]);
        assertEquals("cd", GameScreen.lineTexts[1]);
    }

    @Test
    public void leadingControl14AlignsLeft() throws Exception {
        call("wrapText", 512, "\u0014Keys", 200, 100, false);
        assertEquals("Keys", GameScreen.lineTexts[0]);
        assertEquals(20, GameScreen.lineAnchors[0]);
    }

    @Test
    public void control15SplitsALeftLineIntoTwoColumns() throws Exception {
        call("wrapText", 512, "\u00141. ANN\u0015900", 200, 100, false);
        assertEquals(1, GameScreen.lineCount);
        assertEquals("1. ANN", GameScreen.lineTexts[0]);
        assertEquals("900", GameScreen.lineRightTexts[0]);
        assertEquals(-65535, GameScreen.lineAnchors[0]);
    }

    static String type(String start, int... keys) throws Exception {
        // Loads the multi-tap tables from chunk 0: 51 bytes from offset 0 into keypadChars and 11
        // bytes from offset 51 into keypadCharStart.
        GameScreen.keypadChars = (byte[]) call("loadByteChunk", 0, 0, 51, null);
        GameScreen.keypadCharStart = (byte[]) call("loadByteChunk", 0, 51, 11, null);
        GameScreen.inputText = start;
        // -1 means no digit was tapped before this sequence.
        GameScreen.lastTapDigit = -1;
        GameScreen.inputMaxLength = 8;
        GameScreen.lastTapTime = GameScreen.elapsed;
        for (int key : keys) {
            call("handleTextKey", key);
        }
        return GameScreen.inputText;
    }

    @Test
    public void sameDigitAgainCyclesItsLetters() throws Exception {
        // Key 70 gives A, and a second quick tap of the same key steps it to B in place.
        assertEquals("B", type("", 70, 70));
    }

    @Test
    public void sameDigitAfterASecondStartsANewLetter() throws Exception {
        type("", 70);
        // Moving the last tap a full second back makes the next 70 start a new letter, giving AA.
        GameScreen.lastTapTime = GameScreen.elapsed - 1000;
        call("handleTextKey", 70);
        assertEquals("AA", GameScreen.inputText);
    }

    @Test
    public void key16EndsTheLetter() throws Exception {
        assertEquals("AA", type("", 70, 16, 70));
    }

    @Test
    public void key13DeletesTheLastCharacter() throws Exception {
        // 70, 16 and 71 type two letters; 13 then removes the last.
        assertEquals("A", type("", 70, 16, 71, 13));
    }

    @Test
    public void typingPastTheMaxLengthReplacesTheLastCharacter() throws Exception {
        // At the limit of 8 the new letter replaces the last character, so H becomes D.
        assertEquals("ABCDEFGD", type("ABCDEFGH", 71));
    }

    // 8. saved game

    @Test
    public void loadGameRestoresTheSavedGame() throws Exception {
        GameScreen.currentLevel = 7;
        put(6, 17, 0, 7);
        put(13, 12, 3);
        GameScreen.totalScore = 1234;
        GameScreen.ballsToClear = 33;
        GameScreen.currentPiece.flipped = false;
        GameScreen.currentPiece.leftBall = 2;
        GameScreen.currentPiece.rightBall = 11;
        GameScreen.currentPiece.apexBall = 4;
        GameScreen.nextPiece.leftBall = 12;
        GameScreen.typeCounts[2] = 9;
        GameScreen.ballsOnBoard = 42;
        GameScreen.clearedTypes[5] = true;
        // After saveGame the record "mrg_pup_sd" must exist.
        call("saveGame");
        assertNotNull(record("mrg_pup_sd"));

        // Keeps a copy of the board; reset and the piece fields set to 9 then make sure every
        // checked value comes back from the record.
        int[] saved = GameScreen.board.clone();
        reset();
        GameScreen.currentPiece.flipped = true;
        GameScreen.currentPiece.leftBall = GameScreen.currentPiece.rightBall = GameScreen.currentPiece.apexBall = 9;
        GameScreen.nextPiece.leftBall = 9;
        call("loadGame");

        assertEquals(7, GameScreen.currentLevel);
        assertTrue(Arrays.equals(saved, GameScreen.board));
        assertEquals(1234, GameScreen.totalScore);
        assertEquals(33, GameScreen.ballsToClear);
        assertFalse(GameScreen.currentPiece.flipped);
        assertEquals(2, GameScreen.currentPiece.leftBall);
        assertEquals(11, GameScreen.currentPiece.rightBall);
        assertEquals(4, GameScreen.currentPiece.apexBall);
        assertEquals(12, GameScreen.nextPiece.leftBall);
        assertEquals(9, GameScreen.typeCounts[2]);
        assertEquals(42, GameScreen.ballsOnBoard);
        assertTrue(GameScreen.clearedTypes[5]);
        // clearedTypes[4] shows that only the saved flag comes back set.
        assertFalse(GameScreen.clearedTypes[4]);
        assertEquals(8, GameScreen.gamePhase);
    }
}
