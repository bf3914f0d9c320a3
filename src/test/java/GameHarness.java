import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator's headless mode, in this JVM, and drives it with keys. */
abstract class GameHarness {
    /**
     * Game-action key codes as the emulator sends them. Digit keys are passed as their characters,
     * e.g. '4'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void startGame() throws Exception {
        // The system class loader keeps the MIDlet in this JVM's classes, so tests read the same
        // static GameScreen fields. Record stores are kept in memory.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GameMidlet"}));
        // Daemon, so the test JVM can exit while the emulator still runs.
        host.setDaemon(true);
        host.start();
        // Start-up stops at the sound question, item 9.
        waitFor("the sound question", () -> GameScreen.confirmOpen && GameScreen.confirmItem == 9);
    }

    /** Answers the sound question and skips the splash: the main menu is then shown. */
    static void toMainMenu(boolean sound) throws Exception {
        press(sound ? FIRE : SOFT_RIGHT);
        // The splash waits for a key once the question is gone.
        waitFor("the splash", () -> GameScreen.splashStarted && !GameScreen.confirmOpen);
        press(FIRE);
        waitFor("the main menu", () -> !GameScreen.inSplash && screen() == 1);
    }

    /** New game from the main menu, level select, fire: the level intro box waits. */
    static void toLevelIntro() throws Exception {
        select(1);
        waitFor("the level select", () -> screen() == 0);
        press(FIRE);
        waitFor("the level intro", () -> GameScreen.playing && GameScreen.gamePhase == 8 && GameScreen.board != null);
    }

    /** Fire at the level intro: the first piece falls. */
    static void play() throws Exception {
        press(FIRE);
        waitFor("play", () -> GameScreen.gamePhase == 0 && !GameScreen.levelStarting);
    }

    /** Empties the board but for the given cells {row, col, value}, and counts its balls as the game does. */
    static void setBoard(int[][] cells) {
        // typeCounts is indexed by ball value minus 2, for values 2..9.
        java.util.Arrays.fill(GameScreen.board, 0);
        java.util.Arrays.fill(GameScreen.typeCounts, 0);
        java.util.Arrays.fill(GameScreen.clearedTypes, false);
        GameScreen.ballsOnBoard = 0;
        for (int[] c : cells) {
            // Cells are row-major, 8 per row: row 17, column 7 is index 143.
            GameScreen.board[c[0] * 8 + c[1]] = c[2];
            if (c[2] >= 2 && c[2] <= 9) {
                GameScreen.typeCounts[c[2] - 2]++;
                GameScreen.ballsOnBoard++;
            }
        }
    }

    static int screen() {
        // -1 while no screen is on the stack.
        return GameScreen.screenDepth < 0 ? -1 : GameScreen.screenStack[GameScreen.screenDepth];
    }

    /** Moves the menu cursor to the item and selects it. */
    static void select(int item) throws Exception {
        moveTo(item);
        press(FIRE);
    }

    static void moveTo(int item) throws Exception {
        // At most 10 Down presses; an item further away fails below.
        for (int i = 0; i < 10 && GameScreen.menuItems[GameScreen.selectedItem] != item; i++) {
            press(DOWN);
        }
        if (GameScreen.menuItems[GameScreen.selectedItem] != item) {
            throw new AssertionError("item " + item + " is not on screen " + screen());
        }
    }

    static void press(int key) throws Exception {
        // the game loop clears its key queue when it changes state: press once it has gone round
        int frame = GameScreen.frameNo;
        // Waits two frames, so the loop has gone round at least once since the last state change.
        waitFor("the game loop", () -> GameScreen.frameNo > frame + 1);
        GameScreen.instance.keyPressed(key);
        // The release waits until the press is consumed, so the two are not handled together.
        waitFor("the key press", () -> GameScreen.keyQueueSize == 0);
        GameScreen.instance.keyReleased(key);
        waitFor("the key release", () -> GameScreen.keyQueueSize == 0);
        Thread.sleep(50);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // 20 s timeout. The failure message includes the game thread's stack.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                StringBuilder stacks = new StringBuilder();
                for (StackTraceElement e : threadOf(GameScreen.gameThread)) {
                    stacks.append("\n  at ").append(e);
                }
                throw new AssertionError("timed out waiting for " + what + " " + GameScreen.gameThread + stacks);
            }
            Thread.sleep(20);
        }
    }

    static StackTraceElement[] threadOf(Thread t) {
        // Empty once the game thread reference is null.
        return t == null ? new StackTraceElement[0] : t.getStackTrace();
    }

    /** Calls one of GameScreen's own (private) methods. */
    static Object call(String name, Object... args) throws Exception {
        // Matches by name and argument count only, taking the first. invoke(null) reaches static
        // methods only.
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static byte[] record(String name) throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Reads record 1 only. A missing store or any error gives null.
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
