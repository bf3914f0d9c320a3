/*
 * Checks that SOFT_RIGHT on the main menu asks "Exit?" and that answering yes ends the game thread
 * and clears it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest extends GameHarness {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        startGame();
        toMainMenu(false);
        Thread game = GameScreen.gameThread;
        press(SOFT_RIGHT);
        waitFor("the exit question", () -> GameScreen.confirmOpen);
        assertEquals("Exit?", GameScreen.currentText);
        // This is called directly because press() waits on frames, which an ending game loop no
        // longer runs.
        GameScreen.instance.keyPressed(FIRE);
        waitFor("the end of the game thread", () -> !game.isAlive());
        assertNull(GameScreen.gameThread);
    }
}
