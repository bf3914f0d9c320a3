/*
 * Pretends level 3 was reached, then checks that the level select starts there, wraps with RIGHT
 * and LEFT, and starts the chosen level 2 with its goal and a filled board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest extends GameHarness {

    @Test
    public void levelSelectOffersTheLevelsReachedAndStartsTheChosenOne() throws Exception {
        startGame();
        toMainMenu(false);
        GameScreen.options[4] = 3;
        select(1);
        waitFor("the level select", () -> screen() == 0);
        assertEquals(3, GameScreen.currentLevel);
        press(RIGHT);
        // RIGHT from the highest reached level, 3, wraps to 1, and LEFT from 1 wraps back to 3.
        assertEquals(1, GameScreen.currentLevel);
        press(LEFT);
        assertEquals(3, GameScreen.currentLevel);
        press(LEFT);
        assertEquals(2, GameScreen.currentLevel);

        press(FIRE);
        waitFor("the level intro", () -> GameScreen.playing && GameScreen.gamePhase == 8 && GameScreen.board != null);
        assertEquals(2, GameScreen.currentLevel);
        assertEquals(60, GameScreen.ballsToClear);
        assertTrue(GameScreen.ballsOnBoard > 0);
    }
}
