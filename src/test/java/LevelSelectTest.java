import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest extends GameHarness {

    @Test
    public void levelSelectOffersTheLevelsReachedAndStartsTheChosenOne() throws Exception {
        startGame();
        toMainMenu(false);
        GameScreen.levelData2[4] = 3;
        select(1);
        waitFor("the level select", () -> screen() == 0);
        assertEquals(3, GameScreen.counterCt);
        press(RIGHT);
        assertEquals(1, GameScreen.counterCt);
        press(LEFT);
        assertEquals(3, GameScreen.counterCt);
        press(LEFT);
        assertEquals(2, GameScreen.counterCt);

        press(FIRE);
        waitFor("the level intro", () -> GameScreen.flagJ && GameScreen.animStep == 8 && GameScreen.board != null);
        assertEquals(2, GameScreen.counterCt);
        assertEquals(60, GameScreen.bombsLeft);
        assertTrue(GameScreen.moveCount > 0);
    }
}
