/*
 * Opens the high scores from the main menu and checks for ten empty entries, each "---" with score
 * 0, and that the RMS store named 4200 exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest extends GameHarness {

    @Test
    public void theTableShowsTenEntriesKeptInRms() throws Exception {
        startGame();
        toMainMenu(false);
        select(4);
        waitFor("the high scores", () -> screen() == 6);
        assertEquals(10, GameScreen.lineCount);
        for (int i = 0; i < 10; i++) {
            assertEquals((i + 1) + ". ---", GameScreen.lineTexts[i]);
            assertEquals("0", GameScreen.lineRightTexts[i]);
        }
        assertTrue(record("4200") != null);
        // SOFT_RIGHT leaves the table for the main menu.
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> screen() == 1);
    }
}
