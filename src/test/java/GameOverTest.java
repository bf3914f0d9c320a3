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
        int[][] blocks = new int[16 * 8][];
        for (int i = 0; i < blocks.length; i++) {
            int row = 2 + i / 8;
            int col = i % 8;
            blocks[i] = new int[] {row, col, row % 2 == 0 && col == 7 ? 0 : 13};
        }
        setBoard(blocks);
        GameScreen.moveCount = 1;
        GameScreen.animTarget = 700;
        waitFor("game over", () -> GameScreen.animStep == 7);
        waitFor("the name entry", () -> GameScreen.flagV);
        assertEquals(GameScreen.strings[62], GameScreen.inputTitle);
        press('4');
        press('4');
        press(RIGHT);
        press('3');
        assertEquals("HD", GameScreen.helpText);
        press(FIRE);
        waitFor("the high score table", () -> GameScreen.flagJ == false && screen() == 6);
        assertTrue(GameScreen.flagAb);
        assertEquals("1. HD", GameScreen.cellNames[0]);
        assertEquals(String.valueOf(GameScreen.animTarget), GameScreen.cellLabels[0]);
        assertNull(record("mrg_pup_sd"));
        press(FIRE);
        waitFor("the main menu", () -> screen() == 1);
        assertEquals("Continue is hidden", 1, GameScreen.intsEight[0]);
    }
}
