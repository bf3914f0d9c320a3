/*
 * Fills the board so the next piece cannot leave the spawn rows. It then checks game over,
 * two-letter name entry by multi-tap, the new table entry, and that the saved game is gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest extends GameHarness {

    @Test
    public void aBallInTheTopRowEndsTheGameAndTheNameGoesIntoTheTable() throws Exception {
        startGame();
        toMainMenu(false);
        toLevelIntro();
        play();
        // fixed blocks up to row 2: the piece lands in the spawn rows
        int[][] groupPositions = new int[16 * 8][];
        for (int i = 0; i < groupPositions.length; i++) {
            int row = 2 + i / 8;
            int col = i % 8;
            // Every cell of rows 2 to 17 gets value 13, except column 7 of even rows, which stays
            // 0 as in the generated level boards.
            groupPositions[i] = new int[] {row, col, row % 2 == 0 && col == 7 ? 0 : 13};
        }
        setBoard(groupPositions);
        GameScreen.ballsOnBoard = 1;
        GameScreen.totalScore = 700;
        waitFor("game over", () -> GameScreen.gamePhase == 7);
        waitFor("the name entry", () -> GameScreen.textInputActive);
        assertEquals(GameScreen.strings[62], GameScreen.inputTitle);
        // Key 4 cycles through G, H, I, 4, so two presses give H and RIGHT accepts it; one press
        // of 3 then gives D, so the name reads HD.
        press('4');
        press('4');
        press(RIGHT);
        press('3');
        assertEquals("HD", GameScreen.inputText);
        press(FIRE);
        waitFor("the high score table", () -> GameScreen.playing == false && screen() == 6);
        assertTrue(GameScreen.highScoresAfterGame);
        assertEquals("1. HD", GameScreen.lineTexts[0]);
        assertEquals(String.valueOf(GameScreen.totalScore), GameScreen.lineRightTexts[0]);
        assertNull(record("mrg_pup_sd"));
        press(FIRE);
        waitFor("the main menu", () -> screen() == 1);
        assertEquals("Continue is hidden", 1, GameScreen.menuItems[0]);
    }
}
