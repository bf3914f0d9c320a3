/*
 * With sound enabled at start, the title tune's player is started, and turning sound off in
 * options releases it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends GameHarness {

    @Test
    public void theTitleTunePlaysWhileSoundIsOn() throws Exception {
        startGame();
        toMainMenu(true);
        Player music = (Player) field("musicPlayer");
        assertEquals(Player.STARTED, music.getState());
        select(2);
        waitFor("options", () -> screen() == 2);
        // Item 8 toggles sound.
        select(8);
        assertNull("sound off stops the tune", field("musicPlayer"));
    }
}
