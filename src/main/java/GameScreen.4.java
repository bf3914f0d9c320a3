import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen
extends GameCanvas
implements Runnable {
    public static int[] tempInts;
    public static int frameCounter;
    public static int gameMode;
    public static final byte[] idatChunkType = "IDAT".getBytes();
    public static byte[] ioBuffer = new byte[4096];
    public static int imageCount;
    public static int imageWidth;
    public static int imageHeight;
    public static Image[] images = new Image[64];
    private static boolean[] soundLoaded;
    private static byte[][] soundData;
    private static VolumeControl volumeControl;
    private static Sound[] sounds;
    private static boolean soundPlaying = false;
    public static Font smallBoldFont = Font.getFont(64, 1, 8);
    public static Font mediumBoldFont = Font.getFont(64, 1, 0);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int textX;
    public static int screenWidth = 208;
    public static int screenHeight = 208;
    public static int lastTick;
    public static int elapsed;
    public static int frameDelta;
    public static boolean blinkPhase;
    public static int keyStates;
    public static boolean soundOn;
    public static int animTick;
    public static int[] settings = new int[4];
    public static byte[] levelData;
    public static int[] scoreData;
    public static boolean vibrationEnabled;
    public static boolean assetsReady;
    public static boolean gameOver;
    public static long startTime = 0L;
    public static String[] strings = new String[64];
    public static boolean[] keyFlags = new boolean[20];
    public static boolean repaintRequested;
    public static Graphics graphics;
    public static boolean paintDone;
    public static DataInputStream resourceStream;
    public static boolean loadingShown;
    public static boolean loadingAnimated;
    public static boolean paused;
    public static boolean firstFrame;
    public static boolean needsRedraw;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean exitRequested;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static int menuTop;
    public static int menuLeft;
    public static int menuWidth;
    public static int cacheKey;
    public static int[] columnHeights;
    public static String[] highScoreNames;
    public static int linesPerPage;
    public static int lineCount;
    public static int totalPages;
    public static int barMax;
    public static int[] cellValues = new int[140];
    public static String[] cellNames = new String[140];
    public static String[] cellLabels = new String[140];
    public static byte[] bytesMax = new byte[140];
    public static int highlightLine;
    public static int highlightColor;
    public static boolean textReady;
    public static int clipX;
    public static int clearCount;
    public static int clipWidth;
    public static int cellSize;
    public static int barY;
    public static int textY;
    public static int barWidth;
    public static int activeStyle;
    public static int barValue;
    public static int columnWidth;
    public static int layoutFont;
    public static int bonusX;
    public static int bonusY;
    public static String layoutText;
    public static String helpText;
    public static int inputType;
    public static String inputTitle;
    public static boolean inputActive;
    public static int maxInputLength;
    public static int lastKeyDigit;
    public static int lastKeyTime;
    public static int bestTime;
    public static byte[] keyCharOffsets;
    public static byte[] keyChars;
    public static boolean inputDone;
    public static int loadStartTime;
    public static int lastLoadPaint;
    public static int loadProgress;
    public static boolean loadRedrawBackground;
    public static Random random;
    public static short[] shapeTable;
    public static int arrowSize;
    public static int arrowTop;
    public static int boxWidth;
    public static int arrowLeft;
    public static int arrowRightX;
    public static int alertTimer;
    public static int selectedCount;

    private static void refreshCache() {
        int n;
        int n2 = cacheKey;
        for (n = 0; n < 1; ++n) {
            GameScreen.fillHighScores(n);
        }
        cacheKey = n2;
    }

    private static void fillHighScores(int n) {
        if (columnHeights == null) {
            columnHeights = new int[50];
            highScoreNames = new String[20];
        }
        cacheKey = n;
        n = 0;
        while (n < 10) {
            columnHeights[n + 10] = n + 1;
            GameScreen.columnHeights[n] = GameScreen.getOffsetX();
            GameScreen.columnHeights[n + 20] = GameScreen.getOffsetY();
            GameScreen.highScoreNames[n] = GameScreen.getHintText();
            GameScreen.columnHeights[n + 40] = 0;
            GameScreen.columnHeights[n + 30] = (int)(System.currentTimeMillis() / 1000);
            GameScreen.highScoreNames[n + 10] = "";
            ++n;
        }
        GameScreen.saveHighScores();
    }

    private static void clearHighScores() {
        if (columnHeights != null) {
            int n = 0;
            while (n < 20) {
                highScoreNames[n] = null;
                ++n;
            }
            columnHeights = null;
            highScoreNames = null;
            return;
        }
    }

    private static String encodeHighScores(int n) {
        if (cacheKey != n) {
            GameScreen.loadHighScores(n);
        }
        StringBuffer stringBuffer = new StringBuffer();
        int n2 = 0;
        while (n2 < 10) {
            stringBuffer.append('\u0014');
            stringBuffer.append(columnHeights[n2 + 10]);
            stringBuffer.append(' ');
            stringBuffer.append(highScoreNames[n2]);
            stringBuffer.append('\u0015');
            stringBuffer.append(columnHeights[n2]);
            ++n2;
        }
        return stringBuffer.toString();
    }

    // Splits the text into lines that fit the given width; control chars 0x14, 0x16 and 0x15
    // switch the alignment to left, centered and right (or start a right-aligned column).
    private static void wrapText(int n, String string, int n2, int n3, boolean bl) {
        if (bl) {
            layoutFont = n;
            layoutText = string;
            bonusX = n2;
            bonusY = n3;
        }
        int n4 = -1;
        int n5 = 0;
        int n6 = -1;
        int n7 = 17;
        n5 = 0;
        while (n5 < 140) {
            cellNames[n5] = null;
            cellLabels[n5] = null;
            ++n5;
        }
        System.gc();
        columnWidth = n2;
        linesPerPage = n3 / GameScreen.fontHeight(n);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String string2 = null;
        int n8 = -1;
        boolean bl2 = false;
        highlightLine = -1;
        int n9 = 0;
        int n10 = (int)System.currentTimeMillis();
        textReady = false;
        n5 = 0;
        while (n5 < string.length()) {
            if ((!loadingShown || !loadingAnimated && loadingShown) && (int)(System.currentTimeMillis() - (long)n10) > 250) {
                GameScreen.requestLoadScreen();
                n10 = (int)System.currentTimeMillis();
            }
            boolean bl3 = true;
            boolean bl4 = false;
            int n11 = n5;
            int n12 = -1;
            char c = string.charAt(n5);
            if (c == '\n') {
                ++n9;
            } else if (c == '\u0014') {
                n12 = 20;
            } else if (c == '\u0016') {
                n12 = 17;
            } else if (c == '\u0015') {
                if (n7 == 20 && n8 < 0) {
                    string2 = string.substring(n6 + 1, n5);
                    n8 = n5;
                    bl3 = false;
                    c = ' ';
                } else {
                    n12 = 24;
                }
            } else {
                bl2 = true;
                bl3 = false;
            }
            if (!bl2 && n12 != -1) {
                n7 = n12;
                bl3 = false;
                n12 = -1;
                ++n6;
            } else if (!bl3 && GameScreen.stringWidth2(n, string.substring(n6 + 1, n5 + 1)) >= columnWidth) {
                bl3 = true;
                if (n8 >= 0) {
                    n11 = n8;
                    n8 = -1;
                    n12 = 24;
                } else if (n4 != -1) {
                    n11 = n4;
                } else {
                    n11 = n5 - 1;
                    bl4 = true;
                }
            }
            if (c == ' ') {
                n4 = n5;
            }
            if (!bl3 && n5 == string.length() - 1) {
                bl3 = true;
                n11 = string.length();
            }
            if (bl3) {
                if (n8 >= 0) {
                    cellNames[lineCount] = string2;
                    cellLabels[lineCount] = string.substring(n8 + 1, n11);
                    cellValues[lineCount] = -65535;
                    n8 = -1;
                } else {
                    cellNames[lineCount] = string.substring(n6 + 1, n11);
                    GameScreen.cellValues[lineCount] = n7;
                }
                n6 = n11;
                n5 = n11;
                if (bl4) {
                    --n6;
                }
                ++lineCount;
                n4 = -1;
                bl2 = false;
                if (n12 != -1) {
                    n7 = n12;
                }
                bytesMax[lineCount] = (byte)n9;
                if ((n11 = GameScreen.stringWidth2(n, cellNames[lineCount - 1])) > barWidth) {
                    barWidth = n11;
                }
            }
            ++n5;
        }
        totalPages = 0;
        while (totalPages * linesPerPage < lineCount) {
            ++totalPages;
        }
        barMax = lineCount - linesPerPage;
        textReady = true;
        System.gc();
    }

    private static void drawTextLines(int n, int n2, int n3, int n4) {
        if (!textReady) {
            return;
        }
        int n5 = n4;
        int n6 = graphics.getColor();
        while (n5 < n4 + linesPerPage && n5 < lineCount) {
            int n7;
            if (n5 < 0 || n5 >= 140) {
                ++n5;
                continue;
            }
            n7 = cellValues[n5];
            int n8 = n2;
            boolean bl2 = false;
            if (n7 == -65535) {
                n7 = 20;
                bl2 = true;
            }
            if ((n7 & 1) != 0) {
                n8 = n2 + (columnWidth >> 1);
            }
            if ((n7 & 8) != 0) {
                n8 = n2 + columnWidth;
            }
            if (bytesMax[n5] == highlightLine) {
                graphics.setColor(highlightColor);
            } else {
                graphics.setColor(n6);
            }
            GameScreen.drawOutlinedString(n, cellNames[n5], n8, n3, n7);
            if (bl2) {
                GameScreen.drawOutlinedString(n, cellLabels[n5], n8 + columnWidth, n3, 24);
            }
            n3 += GameScreen.fontHeight(n);
            ++n5;
        }
        graphics.setColor(n6);
    }

    private static void layoutTextBox(int n, String string, int n2, int n3, int n4, int n5, int n6, int n7, int n8, boolean bl) {
        int n9 = n4 - (n6 << 1);
        GameScreen.wrapText(n, string, n4 - (n6 << 1), n5 - (n7 << 1), bl);
        clipX = n2 + n6;
        clearCount = n3 + n7;
        clipWidth = n4 - (n6 << 1);
        cellSize = n5 - (n7 << 1);
        barY = clipX;
        textY = clearCount;
        if ((n2 = lineCount * GameScreen.fontHeight(n)) < cellSize) {
            textY = textY + (cellSize >> 1) - (n2 >> 1);
        }
        if (n8 != 0) {
            if (totalPages == 1) {
                int n10 = n5 - (n7 << 1) - n2;
                if ((n8 & 4) != 0 && (n8 & 8) != 0) {
                    clearCount += n10 >> 1;
                    cellSize -= n10;
                } else if ((n8 & 4) != 0) {
                    textY = clearCount + cellSize - n2;
                    clearCount = textY;
                    cellSize = n2;
                } else if ((n8 & 8) != 0) {
                    textY = clearCount;
                    cellSize = n2;
                }
            }
            n3 = n9 - barWidth;
            if ((n8 & 1) != 0 && (n8 & 2) != 0) {
                clipX += n3 >> 1;
                clipWidth -= n3;
            } else if ((n8 & 1) != 0) {
                clipX += n3 >> 1;
                clipWidth -= n3 >> 1;
            } else if ((n8 & 2) != 0) {
                clipWidth -= n3 >> 1;
            }
        }
        clipX -= n6;
        clearCount -= n7;
        clipWidth += n6 << 1;
        cellSize += n7 << 1;
        activeStyle = n;
        barValue = 0;
    }

    private static boolean stepScroll(int n) {
        if (n == 2) {
            ++barValue;
            if (barValue > barMax) {
                barValue = barMax;
                return false;
            }
        } else if (n == 4) {
            --barValue;
            if (barValue < 0) {
                barValue = 0;
                return false;
            }
        }
        return true;
    }

    private static String promptText(String string, String string2, int n, int n2) {
        inputTitle = string;
        inputType = n;
        keyChars = GameScreen.loadByteChunk(0, 0, 51, (byte[])null);
        keyCharOffsets = GameScreen.loadByteChunk(0, 51, 11, (byte[])null);
        maxInputLength = n2;
        if (string2 == null) {
            helpText = "";
        } else {
            helpText = string2;
        }
        bestTime = 0;
        inputActive = true;
        inputDone = false;
        lastKeyDigit = -1;
        lastKeyTime = elapsed;
        boolean bl = loadingAnimated;
        loadingAnimated = false;
        GameScreen.clearKeys();
        firstFrame = true;
        needsRedraw = true;
        while (!inputDone && gameThread != null) {
            while (paused) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception exception) {}
                if (gameThread == null) break;
            }
            if ((long)animTick - startTime >= 3000L) {
                GameScreen.updateVibration();
                startTime = animTick;
            }
            GameScreen.updateTiming();
            GameScreen.processKeys();
            if (gameThread == null) break;
            instance.requestRepaint();
            do {
                repaintRequested = false;
                try {
                    Thread.yield();
                }
                catch (Exception exception) {}
            } while (!paintDone || repaintRequested);
            firstFrame = false;
        }
        keyChars = null;
        keyCharOffsets = null;
        inputActive = false;
        loadingAnimated = bl;
        return helpText;
    }

    // Multi-tap text entry: repeated presses of the same digit key cycle through its characters.
    private static void handleTextKey(int n) {
        int n2;
        if (GameScreen.matchesKey(n, 16)) {
            lastKeyDigit = -1;
            return;
        }
        if ((n2 = GameScreen.keyToDigit(n)) != -1) {
            if (lastKeyDigit == n2 && elapsed - lastKeyTime < 1000) {
                if (++bestTime == keyCharOffsets[n2 + 1] - keyCharOffsets[n2]) {
                    bestTime = 0;
                }
                if (helpText.length() > 0) {
                    helpText = helpText.substring(0, helpText.length() - 1);
                }
                String string = helpText;
                helpText = new StringBuffer().append(string).append((char)keyChars[keyCharOffsets[n2] + bestTime]).toString();
            } else if (lastKeyDigit != n2 || elapsed - lastKeyTime >= 1000) {
                bestTime = 0;
                if (helpText.length() == maxInputLength) {
                    helpText = helpText.substring(0, helpText.length() - 1);
                }
                String string = helpText;
                helpText = new StringBuffer().append(string).append((char)keyChars[keyCharOffsets[n2] + bestTime]).toString();
            }
            lastKeyTime = elapsed;
            lastKeyDigit = n2;
            return;
        }
        if (GameScreen.matchesKey(n, 262148)) {
            inputDone = true;
            return;
        }
        if (!GameScreen.matchesKey(n, 13)) return;
        if (helpText.length() > 0) {
            helpText = helpText.substring(0, helpText.length() - 1);
            bestTime = 0;
            blinkPhase = true;
        }
        lastKeyTime = elapsed;
        lastKeyDigit = -1;
        return;
    }

    private static int minOf(int n, int n2) {
        if (n <= n2) {
            return n;
        }
        return n2;
    }

    private static int maxOf(int n, int n2) {
        if (n >= n2) {
            return n;
        }
        return n2;
    }

    private static int sinScaled(int n, int n2) {
        return (shapeTable[n % 360] * n2) >> 14;
    }

    private static int cosScaled(int n, int n2) {
        return GameScreen.sinScaled(n + 90, n2);
    }

    // Groups the digits in threes, separated by '.'.
    private static String formatThousands(int n) {
        String string;
        int n2;
        String string2 = new StringBuffer().append(n).toString();
        string = "";
        int n3 = string2.length();
        n2 = 0;
        while (n2 < n3) {
            string = new StringBuffer().append(string2.charAt(n3 - n2 - 1)).append(string).toString();
            if (n2 % 3 == 2 && n2 < n3 - 1) {
                string = new StringBuffer(".").append(string).toString();
            }
            ++n2;
        }
        return string;
    }

    private static void pollRedraw() {
        if (elapsed - lastLoadPaint >= 1000) {
            loadRedrawBackground = true;
        }
        if (elapsed - lastLoadPaint >= 100) {
            GameScreen.waitForPaint();
            lastLoadPaint = elapsed;
        }
    }

    private static void drawLoadingScreen() {
        int n;
        if (!assetsReady || elapsed < 1000) {
            graphics.setColor(14483456);
            graphics.fillRect(0, 0, 208, 208);
        } else if (loadRedrawBackground) {
            loadStartTime = elapsed;
            clearScreen();
            loadRedrawBackground = false;
        }
        loadProgress = 104 * (elapsed - loadStartTime) / 3000;
        if (loadProgress >= 104) {
            loadProgress = 0;
            loadStartTime = elapsed;
        }
        if (assetsReady) {
            graphics.setColor(16763904);
            GameScreen.textX = 0;
            GameScreen.drawOutlinedString(512, strings[30], 104, 104, 33);
        }
        n = GameScreen.minOf(GameScreen.fontHeight(512), 26);
        graphics.setColor(16776960);
        graphics.drawRect(51, 105, 106, n);
        graphics.setColor(0);
        graphics.drawRect(52, 106, 104, n - 2);
        graphics.fillRect(52, 106, 104, n - 2);
        graphics.setColor(16776960);
        graphics.drawRect(52, 106, loadProgress, n - 2);
        graphics.fillRect(52, 106, loadProgress, n - 2);
    }

    private static int absInt(int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }

    private static int randomNonNegative() {
        if (random == null) {
            random = new Random();
        }
        return GameScreen.absInt(random.nextInt());
    }

    private static int measureText(String string) {
        int n = 0;
        int n2 = 0;
        while (n2 < string.length()) {
            char c = string.charAt(n2);
            boolean bl = false;
            if (c == ' ') {
                bl = true;
            }
            boolean bl2 = bl;
            if (c >= '0' && c <= '9') {
                n += GameScreen.getTileWidth(48 + (c - 48));
            } else if (c == '.') {
                n += 2;
            } else if (bl2) {
                n += 3;
            }
            if (!bl2 && n2 < string.length() - 1) {
                ++n;
            }
            ++n2;
        }
        return n;
    }

    private static void drawText(String string, int n, int n2, int n3) {
        n2 += 8;
        int n4 = GameScreen.measureText(string);
        if ((n3 & 8) != 0) {
            n -= n4;
        } else if ((n3 & 1) != 0) {
            n -= n4 >> 1;
        }
        if ((n3 & 32) != 0) {
            n2 -= 8;
        } else if ((n3 & 2) != 0) {
            n2 -= 4;
        }
        int n5 = 0;
        while (n5 < string.length()) {
            char c;
            int n6 = -1;
            int n7 = -1;
            if ((c = string.charAt(n5)) >= '0' && c <= '9') {
                n6 = 48 + (c - 48);
                n7 = GameScreen.getTileWidth(n6);
            } else if (c == ' ') {
                n += 3;
            } else if (c == '.') {
                n6 = 58;
                n7 = 2;
            }
            if (n6 != -1) {
                GameScreen.drawTile(n6, n, n2, 36, 0);
                n += n7 + 1;
            }
            ++n5;
        }
    }

    // Builds a 360-entry sine table in 1/16384 units from a cosine recurrence.
    private static void initSineTable() {
        Object reserved = null;
        if (shapeTable != null) {
            return;
        }
        int[] nArray = new int[360];
        long l = 1073741824L;
        long l2 = 1073578287L;
        nArray[0] = (int)(l >> 14);
        nArray[1] = (int)(l2 >> 14);
        int n = 2;
        while (n < 90) {
            long l3 = (l2 * 2147156574L >> 30) - l;
            nArray[n] = (int)(l3 >> 14);
            l = l2;
            l2 = l3;
            ++n;
        }
        nArray[90] = 0;
        n = 89;
        while (n > 0) {
            nArray[n + 90] = -nArray[90 - n];
            --n;
        }
        nArray[180] = -65536;
        n = 179;
        while (n > 0) {
            nArray[n + 180] = nArray[180 - n];
            --n;
        }
        shapeTable = new short[360];
        n = 0;
        while (n < 360) {
            GameScreen.shapeTable[n] = (short)(nArray[(n + 270) % 360] >> 2);
            ++n;
        }
    }

    private static void handleLevelKeys(int n) {
        if (levelData[4] > 1) {
            if (GameScreen.isKeyDown(131089)) {
                if (selectedCount > 1) {
                    --selectedCount;
                } else {
                    selectedCount = levelData[4];
                }
            } else if (GameScreen.isKeyDown(131087)) {
                if (selectedCount < levelData[4]) {
                    ++selectedCount;
                } else {
                    selectedCount = 1;
                }
            }
        }
        if (GameScreen.matchesKey(n, 262148)) {
            exitRequested = true;
            return;
        }
        if (GameScreen.matchesKey(n, 13)) {
            GameScreen.activateItem(13, 1);
            return;
        }
    }

    private static void drawCountSelector() {
        GameScreen.clearScreen();
        int n = GameScreen.stringWidth2(513, strings[8]);
        graphics.setColor(16763904);
        GameScreen.textX = 0;
        GameScreen.drawOutlinedString(513, strings[8], 104 - (n >> 1), 13, 20);
        int n2 = selectedCount;
        if (n2 < 1) {
            n2 = 1;
        }
        boolean bl2 = false;
        if (levelData[4] > 1) {
            bl2 = true;
        }
        boolean bl3 = false;
        if (levelData[4] > 1) {
            bl3 = true;
        }
        int n3 = arrowSize - arrowSize % 2;
        int n4 = arrowTop + (n3 >> 1);
        int n5 = arrowLeft + (n3 >> 1);
        int n6 = arrowTop + n3;
        // Left arrow: shadow first, then the arrow itself
        graphics.setColor(0);
        DirectUtils.getDirectGraphics(graphics).fillTriangle(arrowLeft - 1, n4 + 1, n5 - 1, arrowTop + 1, n5 - 1, n6 + 1, 0xFF000000 | graphics.getColor() & 0xFFFFFF);
        if (bl2) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(5592405);
        }
        DirectUtils.getDirectGraphics(graphics).fillTriangle(arrowLeft, n4, n5, arrowTop, n5, n6, 0xFF000000 | graphics.getColor() & 0xFFFFFF);
        String string = new StringBuffer().append(n2).toString();
        graphics.setColor(16763904);
        GameScreen.textX = 0;
        GameScreen.drawOutlinedString(512, string, arrowLeft + (boxWidth >> 1), arrowTop + (arrowSize >> 3), 17);
        int n7 = arrowRightX - (n3 >> 1);
        // Right arrow: shadow first, then the arrow itself
        graphics.setColor(0);
        DirectUtils.getDirectGraphics(graphics).fillTriangle(arrowRightX - 1, n4 + 1, n7 - 1, arrowTop + 1, n7 - 1, n6 + 1, 0xFF000000 | graphics.getColor() & 0xFFFFFF);
        if (bl3) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(5592405);
        }
        DirectUtils.getDirectGraphics(graphics).fillTriangle(arrowRightX, n4, n7, arrowTop, n7, n6, 0xFF000000 | graphics.getColor() & 0xFFFFFF);
        GameScreen.drawSoftKeyLabels(3, 17);
    }

    private static int drawTextLine(String string, int n, int n2) {
        int n3;
        return n3 = GameScreen.addHighScore(alertTimer, string, n, n2, 0, "");
    }

    private static String buildStatsReport() {
        int n;
        StringBuffer stringBuffer = new StringBuffer();
        n = 0;
        while (n < 10) {
            String[] stringArray = new String[]{new StringBuffer().append(columnHeights[n + 10]).toString(), highScoreNames[n], GameScreen.formatThousands(GameScreen.columnHeights[n]), new StringBuffer().append(columnHeights[n + 20]).toString()};
            stringBuffer.append(GameScreen.replacePlaceholders(strings[33], stringArray));
            ++n;
        }
        String string;
        return string = stringBuffer.toString();
    }
}
