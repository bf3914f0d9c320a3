/*
 * Hosts the game as a MIDlet: the first start shows a GameScreen and starts its game thread, and
 * both ways out stop the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    protected void startApp() {
        // startApp also runs again on resume, and this check keeps it to one screen and one
        // thread.
        if (GameScreen.instance == null) {
            Display.getDisplay(this).setCurrent(new GameScreen(this));
            GameScreen.gameThread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
    }

    // Menu command 5 (Exit).
    public void exit() {
        GameScreen.stopGame();
        notifyDestroyed();
    }
}
