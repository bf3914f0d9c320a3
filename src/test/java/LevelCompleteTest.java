/*
 * Clears the goal with one drop, then checks that level 2 follows, that the highest level reached
 * is kept in options and in ropt, and that the game is saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelCompleteTest extends GameHarness {

    @Test
    public void clearingTheGoalCompletesTheLevelAndStoresTheHighestLevel() throws Exception {
        startGame();
        toMainMenu(false);
        toLevelIntro();
        play();
        // Two 4s sit on the floor and the piece holds three 4s; the goal is cut to 4, so one
        // cleared group finishes the level.
        setBoard(new int[][] {{17, 3, 4}, {17, 4, 4}, {17, 6, 2}});
        GameScreen.Piece piece = GameScreen.currentPiece;
        piece.leftBall = piece.rightBall = piece.apexBall = 4;
        GameScreen.typeCounts[2] += 3;
        GameScreen.ballsOnBoard += 3;
        GameScreen.ballsToClear = 4;
        press(DOWN);
        waitFor("level complete", () -> GameScreen.gamePhase == 6);
        assertTrue(GameScreen.ballsToClear <= 0);
        waitFor("the next level's intro", () -> GameScreen.gamePhase == 8);
        assertEquals(2, GameScreen.currentLevel);
        // Level 2's goal works out as 30 + 15 * 2 = 60.
        assertEquals(60, GameScreen.ballsToClear);
        assertEquals(2, GameScreen.options[4]);
        assertEquals(2, record("ropt")[8]);
        assertTrue("the game is saved at the new level", record("mrg_pup_sd") != null);
    }
}
