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
        GameScreen.animTarget = 1234;
        int[] board = GameScreen.board.clone();
        int level = GameScreen.counterCt;
        int balls = GameScreen.bombsLeft;
        int[] colours = {GameScreen.currentPiece.pieceA, GameScreen.currentPiece.pieceB, GameScreen.currentPiece.pieceC};
        select(12);
        waitFor("the quit question", () -> GameScreen.exitPending);
        press(FIRE);
        waitFor("the main menu", () -> !GameScreen.flagI && screen() == 1);

        // New game asks first while a game is saved
        select(1);
        waitFor("the question", () -> GameScreen.exitPending);
        assertEquals(GameScreen.strings[10], GameScreen.currentText);
        press(SOFT_RIGHT);
        waitFor("no new game", () -> !GameScreen.exitPending && screen() == 1);

        select(0);
        waitFor("the saved game", () -> GameScreen.flagJ && GameScreen.animStep == 0 && GameScreen.board != null);
        assertArrayEquals(board, GameScreen.board);
        assertEquals(level, GameScreen.counterCt);
        assertEquals(balls, GameScreen.bombsLeft);
        assertEquals(1234, GameScreen.animTarget);
        assertEquals(colours[0], GameScreen.currentPiece.pieceA);
        assertEquals(colours[2], GameScreen.currentPiece.pieceC);
        waitFor("the fall", () -> GameScreen.currentPiece.step > 0);
        assertTrue(GameScreen.flagJ);
    }
}
