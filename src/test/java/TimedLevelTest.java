/*
 * Plays a timed level from the main menu and checks that it ends after thirty seconds and then
 * goes on to the next level's intro.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedLevelTest extends GameHarness {

    @Test
    public void aTimedLevelEndsWhenItsThirtySecondsAreUp() throws Exception {
        startGame();
        toMainMenu(false);
        // Option 4 sets the level the intro starts at, here 5, which is timed.
        GameScreen.options[4] = 5;
        toLevelIntro();
        assertEquals(5, GameScreen.currentLevel);
        assertTrue(GameScreen.timedLevel);
        play();
        int start = GameScreen.levelStartTime;
        Thread.sleep(300);
        assertEquals("the level clock starts at the first piece", start, GameScreen.levelStartTime);
        // Moves the start 29 seconds back, so about one second is left before the 30000 ms limit.
        GameScreen.levelStartTime -= 29000;
        waitFor("time up", () -> GameScreen.gamePhase == 6);
        assertTrue(GameScreen.accumulatedTicks - GameScreen.levelStartTime >= 30000);
        waitFor("the next level's intro", () -> GameScreen.gamePhase == 8);
        assertEquals(6, GameScreen.currentLevel);
    }
}
