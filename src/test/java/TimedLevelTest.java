import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedLevelTest extends GameHarness {

    @Test
    public void aTimedLevelEndsWhenItsThirtySecondsAreUp() throws Exception {
        startGame();
        toMainMenu(false);
        GameScreen.levelData2[4] = 5;
        toLevelIntro();
        assertEquals(5, GameScreen.counterCt);
        assertTrue(GameScreen.altIconShown);
        play();
        int start = GameScreen.bonusStart;
        Thread.sleep(300);
        assertEquals("the level clock starts at the first piece", start, GameScreen.bonusStart);
        GameScreen.bonusStart -= 29000;
        waitFor("time up", () -> GameScreen.animStep == 6);
        assertTrue(GameScreen.accumulatedTicks - GameScreen.bonusStart >= 30000);
        waitFor("the next level's intro", () -> GameScreen.animStep == 8);
        assertEquals(6, GameScreen.counterCt);
    }
}
