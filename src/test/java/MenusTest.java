/*
 * Walks the main menu: help scrolls one line per key, about ends with the version string, and
 * level select, high scores and options each return on SOFT_RIGHT. Declining Exit keeps the game
 * running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest extends GameHarness {

    @Test
    public void everyMainMenuItemReachesItsScreenAndBackReturns() throws Exception {
        startGame();
        toMainMenu(false);

        select(16);
        waitFor("help", () -> screen() == 7);
        assertEquals(1, GameScreen.screenType);
        assertTrue("the help text scrolls", GameScreen.maxScroll > 0);
        press(DOWN);
        assertEquals(1, GameScreen.textScroll);
        press(UP);
        assertEquals(0, GameScreen.textScroll);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> screen() == 1);

        select(6);
        waitFor("about", () -> screen() == 4);
        assertEquals(GameScreen.strings[2], GameScreen.lineTexts[GameScreen.lineCount - 1]);
        press(SOFT_RIGHT);

        // Each item is paired with its screen: new game opens level select 0, high scores opens 6,
        // and options opens 2.
        int[] screens = {0, 6, 2};
        int[] items = {1, 4, 2};
        for (int i = 0; i < items.length; i++) {
            int expected = screens[i];
            // Each pass starts from the main menu, because SOFT_RIGHT on the previous screen
            // returns there.
            waitFor("the main menu", () -> screen() == 1);
            select(items[i]);
            waitFor("screen " + expected, () -> screen() == expected);
            press(SOFT_RIGHT);
        }
        waitFor("the main menu", () -> screen() == 1);

        select(5);
        waitFor("the exit question", () -> GameScreen.confirmOpen);
        assertEquals("Exit?", GameScreen.currentText);
        press(SOFT_RIGHT);
        waitFor("no exit", () -> !GameScreen.confirmOpen && screen() == 1);
        // A declined exit leaves the game thread set.
        assertTrue(GameScreen.gameThread != null);
    }
}
