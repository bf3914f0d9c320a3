/*
 * Pauses with SOFT_LEFT and then with hideNotify, checking that the clock and piece stay put and
 * that resume gives back the same piece. It then quits and expects a saved game with Continue
 * listed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameHarness {

    @Test
    public void pauseResumesTheSameGameAndQuitSavesIt() throws Exception {
        startGame();
        toMainMenu(false);
        toLevelIntro();
        play();
        GameScreen.Piece piece = GameScreen.currentPiece;
        press(LEFT);
        int column = piece.column;

        press(SOFT_LEFT);
        waitFor("the pause menu", () -> !GameScreen.playing && screen() == 3);
        // accumulatedTicks must not grow over 300 ms of pause.
        int ticks = GameScreen.accumulatedTicks;
        Thread.sleep(300);
        assertEquals("the game clock stops", ticks, GameScreen.accumulatedTicks);
        press(SOFT_RIGHT);
        waitFor("the game", () -> GameScreen.playing);
        assertTrue(piece == GameScreen.currentPiece);
        assertEquals(column, piece.column);

        // Hiding the canvas pauses the game just as the soft key does.
        GameScreen.instance.hideNotify();
        waitFor("the pause menu", () -> !GameScreen.playing && screen() == 3);
        GameScreen.instance.showNotify();

        // Quit to menu writes the saved game record.
        select(12);
        waitFor("the quit question", () -> GameScreen.confirmOpen);
        press(FIRE);
        waitFor("the main menu", () -> !GameScreen.gameInProgress && screen() == 1);
        assertTrue(record("mrg_pup_sd") != null);
        assertEquals("Continue is listed", 0, GameScreen.menuItems[0]);
    }
}
