/*
 * Starts the game fresh and checks the opening sequence: the sound question first, then the main
 * menu with its options and items, and no game playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void startsWithTheSoundQuestionThenSplashThenMainMenu() throws Exception {
        startGame();
        assertEquals("Enable sound?", GameScreen.currentText);
        toMainMenu(true);
        // toMainMenu(true) is expected to leave option 0 at 1 and option 2 at 40.
        assertEquals(1, GameScreen.options[0]);
        assertEquals(40, GameScreen.options[2]);
        // Continue is hidden while no game is saved: the list starts at New game
        assertEquals(1, GameScreen.menuItems[0]);
        assertEquals(6, GameScreen.menuItemCount);
        assertFalse(GameScreen.playing);
        assertTrue(GameScreen.strings[0] != null);
    }
}
