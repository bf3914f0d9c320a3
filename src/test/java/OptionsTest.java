/*
 * Changes sound, volume and lights and resets the high scores, then checks the ropt record and
 * what loadOptions reads back from it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

public class OptionsTest extends GameHarness {

    @Test
    public void optionsChangeAndAreKeptInRopt() throws Exception {
        startGame();
        toMainMenu(true);
        select(2);
        waitFor("options", () -> screen() == 2);

        // Sound was turned on at the start question, so item 8 turns it off.
        select(8);
        assertEquals(0, GameScreen.options[0]);
        assertEquals(0, record("ropt")[4]);

        moveTo(10);
        press(RIGHT);
        // RIGHT raises the volume to 48 and, from silence, turns sound back on; two LEFT presses
        // then bring the volume to 32.
        assertEquals(48, GameScreen.options[2]);
        assertEquals("volume above 0 turns sound on", 1, GameScreen.options[0]);
        press(LEFT);
        press(LEFT);
        assertEquals(32, GameScreen.options[2]);

        select(17);
        assertEquals(0, GameScreen.options[1]);
        assertEquals(0, DeviceControl.lights);

        // A score of 500 for ZZ makes the reset show in the table's first score.
        call("addHighScore", 0, "ZZ", 500, 1, 0, "");
        select(7);
        waitFor("the reset question", () -> GameScreen.confirmOpen);
        press(FIRE);
        waitFor("the reset", () -> !GameScreen.confirmOpen);
        assertEquals(0, GameScreen.highScoreTable[0]);

        byte[] saved = record("ropt");
        assertEquals(1, saved[4]);
        assertEquals(0, saved[5]);
        assertEquals(32, saved[6]);
        // what the next start reads: sound on, lights off, the volume kept for the sound question
        call("loadOptions");
        assertEquals(1, GameScreen.options[0]);
        assertEquals(0, GameScreen.options[1]);
        assertEquals(32, GameScreen.savedVolume);
    }
}
