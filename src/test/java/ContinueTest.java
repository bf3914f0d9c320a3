/*
 * Plays into a level and quits from the pause menu, then checks two things: New game asks before
 * replacing the saved game, and Continue restores the board, level, goal, score and piece colours.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest extends GameHarness {

    @Test
    public void continuePlaysOnFromTheSavedGame() throws Exception {
        startGame();
        toMainMenu(false);
        toLevelIntro();
        play();
        press(SOFT_LEFT);
        waitFor("the pause menu", () -> screen() == 3);
        // A score set while paused can only come back through the saved game.
        GameScreen.totalScore = 1234;
        int[] board = GameScreen.board.clone();
        int level = GameScreen.currentLevel;
        int balls = GameScreen.ballsToClear;
        int[] colours = {GameScreen.currentPiece.leftBall, GameScreen.currentPiece.rightBall, GameScreen.currentPiece.apexBall};
        // Item 12 is quit to menu, and FIRE answers yes to its question.
        select(12);
        waitFor("the quit question", () -> GameScreen.confirmOpen);
        press(FIRE);
        waitFor("the main menu", () -> !GameScreen.gameInProgress && screen() == 1);

        // New game asks first while a game is saved
        select(1);
        waitFor("the question", () -> GameScreen.confirmOpen);
        assertEquals(GameScreen.strings[10], GameScreen.currentText);
        // SOFT_RIGHT answers no, which leaves the saved game in place and the main menu showing.
        press(SOFT_RIGHT);
        waitFor("no new game", () -> !GameScreen.confirmOpen && screen() == 1);

        // Item 0 is Continue, which is listed while a game is saved.
        select(0);
        waitFor("the saved game", () -> GameScreen.playing && GameScreen.gamePhase == 0 && GameScreen.board != null);
        assertArrayEquals(board, GameScreen.board);
        assertEquals(level, GameScreen.currentLevel);
        assertEquals(balls, GameScreen.ballsToClear);
        assertEquals(1234, GameScreen.totalScore);
        assertEquals(colours[0], GameScreen.currentPiece.leftBall);
        assertEquals(colours[2], GameScreen.currentPiece.apexBall);
        // The restored piece must still fall, which shows that play has resumed.
        waitFor("the fall", () -> GameScreen.currentPiece.row > 0);
        assertTrue(GameScreen.playing);
    }
}
