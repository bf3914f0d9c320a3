import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] pixelBuffer;

    public static int bitIndex;

    public static int cursor;

    /** PNG chunk type identifier: tRNS (transparency). */
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();

    /** PNG chunk type identifier: IEND (image end). */
    public static final byte[] IEND_CHUNK = "IEND".getBytes();

    /** PNG chunk type identifier: IDAT (image data). */
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();

    public static byte[] readBuffer = new byte[4096];

    public static byte[] dataBuffer = new byte[0x3e5f];

    public static int textHeight;

    public static int[] itemFlags = new int[64];

    private static byte[][] chunkData;

    private static PlayerListener playerListener = new PlayerListener() {

        public final void playerUpdate(Player player, String event, Object eventData) {
        }
    }
    ;

    private static Player musicPlayer;

    private static VolumeControl volumeControl;

    private static boolean initialized = false;

    public static Font boldFont = Font.getFont(64, 1, 0);

    public static int textX;

    public static int lastKey = -1;

    public static int cachedCanvasKey = -1;

    public static int bufferOffset = 0;

    public static int bufferLength = 0;

    public static int screenWidth = 208;

    public static int screenHeight = 208;

    public static int frameNo;

    public static int elapsed;

    public static boolean blinkPhase;

    public static int animTick;

    public static int animTick2;

    public static int counterC;

    public static int counterD;

    public static int counterF;

    public static byte[] levelData2;

    public static short[] flags;

    public static byte byteA;

    public static boolean drawingDisabled;

    public static int counterH;

    public static int stateIndex = 0;

    public static boolean flagF;

    public static Graphics graphics;

    public static ByteArrayOutputStream byteBuffer;

    public static DataOutputStream dataOut;

    public static ByteArrayInputStream byteIn;

    public static DataInputStream dataIn;

    public static boolean flagI;

    public static boolean firstFrame;

    public static int counterI;

    public static boolean flagO;

    public static boolean exitRequested;

    public static boolean canExit;

    public static boolean exitPending;

    public static boolean fireHeld;

    public static boolean flagT;

    public static int counterJ;

    public static String currentText;

    public static int[] intsFive = new int[5];

    public static int[] cursorStack = new int[5];

    public static int[] intsEight = new int[8];

    public static int counterK;

    public static int counterL;

    public static int counterM;

    public static int counterN;

    public static int counterO;

    public static int counterP;

    public static int counterQ;

    public static int counterR;

    public static int counterS;

    public static int bonusTimer;

    public static int counterU;

    public static int cacheKey;

    public static int[] columnHeights;

    public static String[] highScoreNames;

    public static int counterW;

    public static int itemCount;

    public static int barMax;

    public static int counterAa;

    public static String helpText;

    public static boolean[] bonusAwarded;

    public static String[] strings = new String[64];

    private static void updateLayout() {
        if (canExit) {
            loadTileGroup(1);
            loadStringGroup(2);
            levelData2[0] = 0;
            openTextItem(9);
        } else {
            bonusTimer = ((207 - fontHeight(0)) - (17 + fontHeight(1))) / fontHeight(512);
            exitRequested = false;
            resetCursor();
            if (flagI) {
                if (counterR != -1) {
                    pushScreen(counterR);
                    counterR = -1;
                } else {
                    pushScreen(3);
                }
                stopMusic();
            } else {
                loadStringGroup(0);
                if (!flagT) {
                    initMenus();
                    flagT = true;
                }
                pushScreen(1);
                if (counterQ != -1) {
                    pushScreen(counterQ);
                    counterQ = -1;
                }
            }
        }
    }

    private static void clearText() {
        clearStringGroup(0);
        currentText = null;
    }

    private static boolean refreshState() {
        if (canExit) {
            if (!fireHeld && !exitPending) {
                startIntro();
                fireHeld = true;
            }
            firstFrame = true;
            return true;
        }
        if (exitRequested) {
            return false;
        }
        while (counterP > counterL) {
            counterP--;
        }
        while (counterP + bonusTimer <= counterL) {
            counterP++;
        }
        if (counterN == 0) {
            fontHeight(0x200);
            fontHeight(1);
        }
        firstFrame = true;
        return true;
    }

    private static boolean openTextItem(int id) {
        short acol = flags[163 + ((id * 4) + 1)];
        if (!exitPending && acol == 1) {
            exitPending = true;
            counterJ = id;
            currentText = getMenuLabel(id);
            if (currentText == null) {
                currentText = replacePlaceholder(strings[15], strings[flags[163 + ((id * 4) + 3)]], 1);
            }
            wrapText(0x200, currentText, (196), ((207 - fontHeight(0)) - (17 + fontHeight(1))), false);
            counterU = 0;
            return false;
        } else {
            return true;
        }
    }

    // Menu items are stored from offset 163, four shorts each: type, argument, state, label.
    private static void activateItem(int index, int keys) {
        short col = flags[163 + (index * 4)];
        short acol = flags[163 + ((index * 4) + 1)];
        if (col == 1 && keys == 1) {
            pushScreen(acol);
        }
        if (col == 4 && keys == 1) {
            levelData2[(acol)] = (byte) (1 - levelData2[(acol)]);
            saveOptions();
            if (acol == 0) {
                stopMusic();
            }
            if (acol == 1) {
                updateVibration();
            }
        }
        if (col == 5) {
            if (keys == 1) {
                adjustVolume(acol, 2 * 50);
            }
            if (keys == 2) {
                adjustVolume(acol, 1);
            }
            if (keys == 3) {
                adjustVolume(acol, -1);
            }
            if (acol == 0 && levelData2[(acol)] == 0) {
                stopMusic();
            }
            saveOptions();
        }
        if (col == 2 && (keys == 1) && openTextItem(index)) {
            handleCommand(index);
        }
        if (col == 3 && (keys == 1) && openTextItem(index)) {
            handleSoftKey(index);
        }
    }

    private static void handleCommand(int index) {
        if (index == 11) {
            exitRequested = true;
        }
        if (index == 5) {
            tickEngine();
        }
        if (index == 13) {
            popScreen();
        }
        if (index == 14) {
            activateItem(counterJ, 1);
            exitPending = false;
        }
        if (index == 15) {
            exitPending = false;
        }
        if (index == 7) {
            refreshCache();
        }
        if (index == 9) {
            levelData2[2] = byteA;
            if (levelData2[2] == 0) {
                levelData2[2] = 40;
            }
            levelData2[0] = 1;
            setVolume(levelData2[2]);
        }
    }

    private static void handleKeyInput(int newKeys) {
        if (exitPending) {
            if ((matchesKey(newKeys, 262148))) {
                activateItem(14, 1);
            }
            if ((matchesKey(newKeys, 13))) {
                activateItem(15, 1);
            }
            if ((matchesKey(newKeys, 131072))) {
                counterU--;
                if (counterU < 0) {
                    counterU = 0;
                }
            }
            if ((matchesKey(newKeys, 131074))) {
                counterU++;
                if (counterU >= itemCount - 1) {
                    counterU = itemCount - 1;
                }
            }
            return;
        }
        if (canExit) {
            if (fireHeld && !stopAnimation()) {
                canExit = false;
                unloadTileGroup(1);
                clearStringGroup(2);
                updateLayout();
                clearKeys();
            }
            return;
        }
        switch (counterN) {
            case 0: {

                int n = (0);
                if ((matchesKey(newKeys, 131072))) {
                    n = -1;
                }
                if ((matchesKey(newKeys, 131074))) {
                    n = 1;
                }
                // skip entries whose state is not 0
                while (n != 0) {
                    blinkPhase = true;
                    animTick = (elapsed);
                    counterL += n;
                    if (counterL < 0) {
                        counterL = counterM - 1;
                    }
                    if (counterL >= counterM) {
                        counterL = 0;
                    }
                    short acol;
                    if ((acol = flags[163 + (intsEight[counterL] * 4 + 2)]) == 0) {
                        n = 0;
                    }
                }
                int i = intsEight[counterL];
                if ((matchesKey(newKeys, 262148)) || (matchesKey(newKeys, 131087)) || (matchesKey(newKeys, 131089))) {
                    int action;
                    action = 1;
                    if (!(matchesKey(newKeys, 262148))) {
                        if ((matchesKey(newKeys, 131087))) {
                            action = 2;
                        } else if ((matchesKey(newKeys, 131089))) {
                            action = 3;
                        }
                    }
                    activateItem(i, action);
                }
                break;
            }
            case 1: {
                if ((matchesKey(newKeys, 131074))) {
                    counterS++;
                }
                if ((matchesKey(newKeys, 131072))) {
                    counterS--;
                }
                if (counterS > barMax) {
                    counterS = barMax;
                }
                if (counterS < 0) {
                    counterS = 0;
                }
                break;
            }
            case 2: {

                handleInput(newKeys, intsFive[counterK]);
                if ((matchesKey(newKeys, 131072)) || (matchesKey(newKeys, 131074))) {
                    blinkPhase = true;
                    animTick = (elapsed);
                }
                return;
            }
            default:
                break;
        }
        if ((matchesKey(newKeys, 13))) {
            if (counterK == 0) {
                if (flagI) {
                    activateItem(11, 1);
                } else {
                    activateItem(5, 1);
                }
                return;
            }
            activateItem(13, 1);
        }
    }

    private static void resetCursor() {
        counterK = -1;
    }

    private static void loadScreen() {
        int screenId = intsFive[counterK];
        short offset = flags[153 + screenId];
        counterN = flags[(15 + 64 + 25) + (offset + 0)];
        counterO = flags[(15 + 64 + 25) + (offset + 1)];
        counterM = 0;
        counterP = 0;
        if (counterN == 0) {
            for (int i = 3; i < (flags[(15 + 64 + 25) + (offset + 2)] + 3); i++) {
                short acol;
                if ((acol = flags[(15 + 64 + 25) + (offset + i)]) != -1) {
                    if (flags[163 + (acol * 4 + 2)] == 2) {
                        continue;
                    }
                    intsEight[counterM] = acol;
                    counterM++;
                }
            }
        } else if (counterN == 1) {
            String text = "";
            short acol = flags[(15 + 64 + 25) + (offset + 2)];
            short text1 = flags[(15 + 64 + 25) + (offset + 3)];
            switch (acol) {
                case (1):
                {
                    text = strings[text1];
                    if (screenId == 4) {
                        text = text + "\n\n" + strings[2];
                    }
                    break;
                }
                case (2):
                {
                    if (text1 < (64 * 4)) {
                        text = encodeHighScores(text1);
                    }
                    break;
                }
                case (3): {
                    if (text1 < (64 * 4)) {
                        text = getBlankText();
                    }
                    break;
                }
            }
            wrapText(0x200, text, (196), ((207 - fontHeight(0)) - (17 + fontHeight(1))), false);
            counterS = 0;
            counterM++;
        } else if (counterN == 2) {
            setupScreen(screenId);
        }
    }

    private static void pushScreen(int index) {
        if (counterK >= 0) {
            cursorStack[counterK] = (counterL);
        }
        counterK++;
        intsFive[counterK] = (index);
        counterL = 0;
        loadScreen();
    }

    private static void popScreen() {
        counterK--;
        counterL = (cursorStack[counterK]);
        loadScreen();
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (drawingDisabled) {
            return;
        }
        int cx = (207 - fontHeight(1024)) + (fontHeight(2 * 256) >> 1);
        int cw = (fontHeight(2 * 256) >> 1);
        int h = cw;
        cx--;
        graphics.setColor((255 << 16) | (204 << 8));
        if (up) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105 - cw, (cx - 1), 105, ((cx - h) - 1), 105 + cw, (cx - 1), (int) ((255 << 24) | ((graphics.getColor()) & 0xffffff)));
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105 - cw, (cx + 1), 105, ((cx + h) + 1), 105 + cw, (cx + 1), (int) ((255 << 24) | ((graphics.getColor()) & 0xffffff)));
        }
        graphics.setColor(0 << 16 | 0 << 8);
        if (up) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(105 - cw, (cx - 1), 105, ((cx - h) - 1), 105 + cw, (cx - 1), (int) ((255 << 24) | ((graphics.getColor()) & 0xffffff)));
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(105 - cw, (cx + 1), 105, ((cx + h) + 1), 105 + cw, (cx + 1), (int) ((255 << 24) | ((graphics.getColor()) & 0xffffff)));
        }
    }

    private static void drawScrollArrowsSmall(boolean up, boolean down) {
        if (drawingDisabled) {
            return;
        }
        int cx = (207 - fontHeight(1024)) + (fontHeight(2 * 256) >> 1);
        int h = (fontHeight(2 * 256) >> 1);
        int cw = h;
        if ((cw & 1) == 0) {
            cw++;
        }
        graphics.setColor(0 << 16 | 0 << 8);
        if (up) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105 - 2, (cx - h), 105 - 1 - cw, cx, 105 - 2, (cx + h), (int) ((255 << 24) | ((graphics.getColor()) & 0xffffff)));
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105, (cx - h), 105 - 1 + cw, cx, 105, (cx + h), (int) ((255 << 24) | ((graphics.getColor()) & 0xffffff)));
        }
        cx--;
        graphics.setColor((255 << 16) | (204 << 8));
        if (up) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105 - 1, (cx - h), 105 - cw, cx, 105 - 1, (cx + h), (int) ((255 << 24) | ((graphics.getColor()) & 0xffffff)));
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105 + 1, (cx - h), 105 + cw, cx, 105 + 1, (cx + h), (int) ((255 << 24) | ((graphics.getColor()) & 0xffffff)));
        }
    }

    private static void drawSoftKeyLabels(int left, int right) {
        if (drawingDisabled) {
            return;
        }
        textX = (0);
        graphics.setColor((255 << 16) | (204 << 8));
        if (left != -1) {
            drawOutlinedString(0x400, strings[left], 17 - 14, (207 - fontHeight(0x400)), 4 | 16);
        }
        if (right != -1) {
            drawOutlinedString(0x400, strings[right], 208 - 3, (207 - fontHeight(0x400)), 8 | 16);
        }
    }

    private static void drawTitle() {
        textX = (0);
        graphics.setColor((255 << 16) | (204 << 8));
        drawOutlinedString(0x201, strings[counterO], (208) / 2, 15 - 2, 16 | 1);
    }

    private static void renderScreen() {
        setClipRect((0), (0), (208), (208));
        if (exitPending) {
            clearScreen();
            int y = 17 + fontHeight(1);
            graphics.setColor((255 << 16) | (204 << 8));
            drawTextLines(0x200, 6, y, counterU * counterW);
            boolean lup = false;
            if (counterU > 0) {
                lup = true;
            }
            boolean ldown = false;
            if (counterU < itemCount - 1) {
                ldown = true;
            }
            drawScrollArrows(lup, ldown);
            drawSoftKeyLabels(13, 14);
        } else if (canExit) {
            drawIntro();
            drawSoftKeyLabels(42, -1);
        } else {
            flagO = true;
            clearScreen();
            int y = 17 + fontHeight(1);
            drawTitle();
            int async = -1;
            int askey = 0;
            boolean lup = false;
            boolean ldown = false;
            int rsoft = (counterK > 0) ? 17 : ((flagI) ? 20 : 19);
            switch (counterN) {
                case (0): {
                    for (int i = counterP; i < counterM && (i - counterP) < bonusTimer; i++) {
                        int offs = (intsEight[i] * 4);
                        short acol = flags[163 + (offs + 0)];
                        short acol1 = flags[163 + (offs + 1)];
                        short acol2 = flags[163 + (offs + 2)];
                        short acol3 = flags[163 + (offs + 3)];
                        String s = strings[acol3];
                        int color = (255 << 16) | (204 << 8);
                        if (acol == 4) {
                            s = s + " : ";
                            if (levelData2[acol1] == 1) {
                                s += strings[21];
                            } else {
                                s += strings[22];
                            }
                        }
                        int xv = 208 / 2;
                        if (acol == 5) {
                            s += " : ";
                            int sw = stringWidth2(0x200, s);
                            int tw = getTextAreaWidth();
                            int bx = (xv - ((sw + tw) / 2)) + sw;
                            xv = bx - (sw / 2);
                            if (acol1 == 0) {
                                drawVolumeBar(bx, y, getTextAreaWidth(), fontHeight(0x200), levelData2[2]);
                            } else {
                                drawVolumeBar(bx, y, getTextAreaWidth(), fontHeight(0x200), levelData2[acol1]);
                            }
                            if (i == counterL) {
                                drawScrollArrowsSmall(true, true);
                            }
                        }
                        if (acol2 == 1) {
                            color = (85 << 16) | (85 << 8) | 85;
                        } else if (i == counterL) {
                            color = (255 << 16) | (255 << 8) | 255;
                            if (acol == 4 || acol == 5) {
                                async = 18;
                            } else {
                                async = 16;
                            }
                        }
                        textX = (0);
                        graphics.setColor(color);
                        drawOutlinedString(0x200, s, xv, y, 16 | 1);
                        y += fontHeight(0x200);
                    }
                    if (counterP > 0) {
                        lup = true;
                    }
                    if (counterP < (counterM - bonusTimer)) {
                        ldown = true;
                    }
                    drawScrollArrows(lup, ldown);
                    drawSoftKeyLabels(async, rsoft);
                    break;
                }
                case (1): {
                    graphics.setColor((255 << 16) | (204 << 8));
                    drawTextLines(0x200, 6, y, counterS);
                    if (counterS > 0) {
                        lup = true;
                    }
                    if (counterS < barMax) {
                        ldown = true;
                    }
                    drawScrollArrows(lup, ldown);
                    drawSoftKeyLabels(-1, rsoft);
                    break;
                }
                case (2): {
                    drawMenu(intsFive[counterK]);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void adjustVolume(int index, int n) {
        if (index == 0) {
            if (n == 2 * 50) {
                if (levelData2[2] > 0) {
                    levelData2[2] = 0;
                } else {
                    levelData2[2] = 64;
                }
            } else if (n > 0) {
                levelData2[2] += 8;
                if (levelData2[2] > 64) {
                    levelData2[2] = 0;
                }
            } else {
                levelData2[2] -= 8;
                if (levelData2[2] < 0) {
                    levelData2[2] = 64;
                }
            }
            if (levelData2[2] == 0) {
                levelData2[0] = 0;
            } else {
                levelData2[0] = 1;
            }
            setVolume(levelData2[2]);
        }
    }

    private static int getTextAreaWidth() {
        return 52;
    }

    private static void drawVolumeBar(int x, int y, int w, int h, int n) {
        int bw = (w * 256) / (8);
        for (int i = 0; i < (8); i++) {
            if (((n * (8) >> 6) > i)) {
                graphics.setColor((255 << 16) | (255 << 8) | 255);
            } else {
                graphics.setColor((68 << 16) | (68 << 8) | 68);
            }
            int len = ((i + 1) * (h - 2)) / (8 + 1);
            if (len <= 0) {
                len = 1;
            }
            graphics.fillRect((x + i * (bw >> 8)), (y + 1 + (h - 2) - len), (bw >> 8) - 1, len);
        }
    }

    private static int addHighScore(int moduleId, String name, int score, int game, int param, String text) {
        if (cacheKey != moduleId || columnHeights == null) {
            loadHighScores(moduleId);
        }
        int index = -1;
        int pos;
        for (pos = 0; pos < 10; pos++) {
            if (score > columnHeights[pos]) {
                index = pos;
                if (param == 0) {
                    for (int j = 10 - 2; j >= index; j--) {
                        for (int k = 0; k < 5; k++) {
                            columnHeights[(j + 1) + 10 * k] = columnHeights[j + 10 * k];
                        }
                        for (int k = 0; k < 2; k++) {
                            highScoreNames[(j + 1) + 10 * k] = highScoreNames[j + 10 * k];
                        }
                    }
                } else {
                    int pp = -1;
                    for (int k = 0; k < 10; k++) {
                        if (columnHeights[k + 40] == param) {
                            pp = k;
                        }
                    }
                    if (pp == -1) {
                        for (int j = 10 - 2; j >= index; j--) {
                            for (int k = 0; k < 5; k++) {
                                columnHeights[(j + 1) + 10 * k] = columnHeights[j + 10 * k];
                            }
                            for (int k = 0; k < 2; k++) {
                                highScoreNames[(j + 1) + 10 * k] = highScoreNames[j + 10 * k];
                            }
                        }
                    } else if (pp < index) {
                        // an entry with the same param already ranks higher
                        index = -1;
                        break;
                    } else if (pp > index) {
                        for (int j = pp - 1; j >= index; j--) {
                            for (int k = 0; k < 5; k++) {
                                columnHeights[(j + 1) + 10 * k] = columnHeights[j + 10 * k];
                            }
                            for (int k = 0; k < 2; k++) {
                                highScoreNames[(j + 1) + 10 * k] = highScoreNames[j + 10 * k];
                            }
                        }
                    }
                }
                break;
            }
        }
        if (index < 0) {
            return -1;
        }
        columnHeights[(index + 0)] = score;
        columnHeights[(index + 10)] = index;
        columnHeights[(index + 20)] = game;
        columnHeights[(index + 30)] = (int) (System.currentTimeMillis() / 1000);
        columnHeights[(index + 40)] = param;
        highScoreNames[(index)] = name;
        highScoreNames[(index + 10)] = ((text == null) ? "" : (text));
        int pos_prec = 1;
        int score_prec = -1;
        for (int i = 0; i < 10; i++) {
            if ((columnHeights[i + 0] == score_prec) && columnHeights[i + 40] != 0) {
                columnHeights[(i + 10)] = pos_prec;
            } else {
                columnHeights[(i + 10)] = i + 1;
                pos_prec = i + 1;
                score_prec = columnHeights[i + 0];
            }
        }
        saveHighScores();
        return index;
    }

    private static boolean loadHighScores(int moduleId) {
        if (columnHeights == null) {
            columnHeights = new int[5 * 10];
            highScoreNames = new String[2 * 10];
        }
        cacheKey = moduleId;
        String name = "420" + cacheKey;
        byte data[] = readRecord(name);
        if (data != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                for (int i = 0; i < columnHeights.length; i++) {
                    columnHeights[i] = dataIn.readInt();
                }
                for (int i = 0; i < highScoreNames.length; i++) {
                    highScoreNames[i] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
            } catch (Exception ex) {
            }
            return true;
        }
        fillHighScores(moduleId);
        return false;
    }

    private static boolean saveHighScores() {
        if (cacheKey < 0) {
            return false;
        }
        boolean isok = false;
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            for (int i = 0; i < columnHeights.length; i++) {
                dataOut.writeInt(columnHeights[i]);
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                dataOut.writeUTF(highScoreNames[i]);
            }
            byte data[] = byteBuffer.toByteArray();
            byteBuffer = null;
            dataOut = null;
            String name = "420" + cacheKey;
            isok = writeRecord(name, data);
        } catch (Exception ex) {
        }
        return isok;
    }
}
