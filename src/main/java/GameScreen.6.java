import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int pngReadPos;
    public static int pngDataLength;
    public static final byte[] IEND_TAG = "IEND".getBytes();
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static byte[] pngBuffer = new byte[4096];
    public static int pngWidth;
    public static int pngHeight;
    private static byte[][] imageData;
    private static boolean imagesLoaded = false;
    public static Font smallBoldFont = Font.getFont(64, 1, 8);
    public static int textOutline;
    public static int currentScreen = -1;
    public static int previousScreen = -1;
    public static Graphics canvasGraphics = null;
    public static int screenWidth = 208;
    public static int currentTimeMs;
    public static int gameTicks;
    public static boolean paused;
    public static int frameCount;
    public static boolean soundOn;
    public static int scrollOffset;
    public static int scrollTarget;
    public static int scrollStep;
    public static byte[] settings;
    public static byte[] recordBuffer;
    public static short[] layoutTable;
    public static boolean resourcesReady;
    public static byte loadStep;
    public static DataInputStream resourceInput;
    public static boolean firstRun = true;
    public static String[] texts = new String[64];
    public static boolean textsLoaded;
    public static Graphics graphics;
    public static ByteArrayOutputStream saveBytes;
    public static DataOutputStream saveOutput;
    public static ByteArrayInputStream loadBytes;
    public static DataInputStream loadInput;
    public static boolean fullRepaint;
    public static GameScreen instance;
    public static boolean leaveRequested;
    public static int[] soundIds = new int[5];
    public static int[] soundLengths = new int[5];
    public static int[] keyStates = new int[8];
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuVisibleCount;
    public static int menuItemHeight;
    public static int lastPage;
    public static String[] wrappedLines = new String[140];
    public static int wrappedLineCount;
    public static int lineHeight;
    public static int pageLineCount;
    public static int textAreaHeight;
    public static int textAreaTop;
    public static String inputText;
    public static int inputSoftKey;
    public static String inputTitle;
    public static int lastInputTime;
    public static int inputCursor;
    public static boolean repaintNeeded;
    public static int menuFontHeight;
    public static int titleFontHeight;
    public static int arrowWidth;
    public static int contentTop;
    public static int arrowBarWidth;
    public static int arrowBarLeft;
    public static int arrowBarRight;
    public static int loadedPage;
    public static String pendingText;
    public static int score;
    public static int shownScore;
    public static boolean gameResumed;
    public static boolean[] columnFull;
    public static int clearCount;
    public static int[] board;
    public static boolean[] bonusActive;
    public static int[] bonusTimers;
    public static int bonusCount;
    public static Piece currentPiece;
    public static Piece nextPiece;
    public static int splashStart;
    public static int splashStage;
    public static boolean helpFromGame;
    public static int helpPage;
    public static int pendingMatchCount;
    public static int[] matchRows;
    public static int[] matchColumns;
    public static int[] matchKinds;
    public static int blinkStart;
    public static int lastBlinkToggle;
    public static boolean blinkOn;
    public static int gamePhase;
    public static int level;
    public static int ballsLeft;
    public static int dropDelay;
    public static int bombCount;
    public static boolean bombReady;
    public static int specialCount;
    public static int levelStartTicks;
    public static boolean speedUpActive;
    public static int speedUpTicks;
    public static int lastDropTicks;
    public static boolean lightningReady;
    public static boolean quitRequested;
    public static boolean restartRequested;
    public static int maxInputLength;
    public static int inputCharWidth;
    public static int bonusTicks;

    // The board holds 18 rows of 8 cells; odd rows are shifted by half a cell.
    private static boolean canFlip() {
        int i1 = 0;
        int i2 = 0;
        if (currentPiece.row % 2 == 1) {
            i2 = 1;
            if (currentPiece.x % 2 == 0) {
                i1 = 1;
            }
        } else if (currentPiece.x % 2 == 1) {
            i1 = 1;
        }
        if (currentPiece.flipped && i1 != 0) {
            int e_31 = maxOf(0, currentPiece.x - 3 >> 1);
            int d_41 = minOf(i2 + 6, currentPiece.x + 1 >> 1);
            for (int i3 = e_31; i3 <= d_41; i3++) {
                if (board[currentPiece.row * 8 + i3] != 0) {
                    return false;
                }
            }
            return true;
        }
        if (!currentPiece.flipped && i1 != 0) {
            int e_31 = maxOf(0, currentPiece.x - 3 >> 1);
            int d_41 = minOf(7 - i2, currentPiece.x + 1 >> 1);
            for (int i3 = e_31; i3 <= d_41; i3++) {
                if (board[(currentPiece.row + 1) * 8 + i3] != 0) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    // Checks the cell next to the piece in its row and in the row below, clamped to the given maxima.
    private static boolean isSideFree(int i1, int i2, int i3, int i4) {
        int i5 = 0;
        if (currentPiece.row >= 0) {
            int i6;
            if ((i6 = currentPiece.x + i1 >> 1) < 0) {
                i6 = 0;
            } else if (i6 > i3) {
                i6 = i3;
            }
            if (board[currentPiece.row * 8 + i6] != 0) {
                return false;
            }
        }
        int i6;
        if ((i6 = currentPiece.x + i2 >> 1) < 0) {
            i6 = 0;
        } else if (i6 > i4) {
            i6 = i4;
        }
        if (board[(currentPiece.row + 1) * 8 + i6] != 0) {
            return false;
        }
        return true;
    }

    private static boolean canMoveLeft() {
        if (currentPiece.x - 1 < 2) {
            return false;
        }
        if (currentPiece.row + 1 >= 0) {
            if (currentPiece.flipped) {
                if (currentPiece.row % 2 != 1) {
                    return isSideFree(-3, -3, 999, 999);
                }
                return isSideFree(-2, -4, 999, 999);
            }
            if (currentPiece.row % 2 != 1) {
                return isSideFree(-4, -2, 999, 999);
            }
            return isSideFree(-3, -3, 999, 999);
        }
        return true;
    }

    private static boolean canMoveRight() {
        if (currentPiece.x + 1 > 14) {
            return false;
        }
        if (currentPiece.row + 1 >= 0) {
            if (currentPiece.flipped) {
                if (currentPiece.row % 2 != 1) {
                    return isSideFree(0, 2, 6, 7);
                }
                return isSideFree(1, 1, 7, 6);
            }
            if (currentPiece.row % 2 != 1) {
                return isSideFree(1, 1, 6, 7);
            }
            return isSideFree(2, 0, 7, 6);
        }
        return true;
    }

    private static boolean hasSavedGame() {
        byte[] bs1 = readRecord("mrg_pup_sd");
        boolean z1 = false;
        if (bs1 != null) {
            z1 = true;
        }
        boolean z2 = z1;
        return z1;
    }

    // Times are stored relative to the game clock.
    private static void loadGame() {
        byte[] bs1 = readRecord("mrg_pup_sd");
        try {
            loadBytes = new ByteArrayInputStream(bs1);
            loadInput = new DataInputStream(loadBytes);
            level = loadInput.readInt();
            loadLevel();
            gamePhase = loadInput.readInt();
            ballsLeft = loadInput.readInt();
            bombCount = loadInput.readInt();
            bombReady = loadInput.readBoolean();
            specialCount = loadInput.readInt();
            levelStartTicks = gameTicks - loadInput.readInt();
            speedUpActive = loadInput.readBoolean();
            speedUpTicks = gameTicks - loadInput.readInt();
            lastDropTicks = gameTicks - loadInput.readInt();
            lightningReady = loadInput.readBoolean();
            dropDelay = loadInput.readInt();
            int readInt;
            score = readInt = loadInput.readInt();
            shownScore = readInt;
            gameResumed = true;
            for (int i1 = 0; i1 < 144; i1++) {
                board[i1] = loadInput.readByte();
            }
            currentPiece.spawnTicks = gameTicks;
            currentPiece.x = 8;
            currentPiece.row = 0;
            currentPiece.flipped = loadInput.readBoolean();
            currentPiece.firstColor = loadInput.readInt();
            currentPiece.secondColor = loadInput.readInt();
            currentPiece.kind = loadInput.readInt();
            currentPiece.fallTicks = loadInput.readInt();
            nextPiece.spawnTicks = 0;
            nextPiece.x = loadInput.readInt();
            nextPiece.row = loadInput.readInt();
            nextPiece.flipped = loadInput.readBoolean();
            nextPiece.firstColor = loadInput.readInt();
            nextPiece.secondColor = loadInput.readInt();
            nextPiece.kind = loadInput.readInt();
            nextPiece.fallTicks = 0;
            for (int i1 = 0; i1 < 8; i1++) {
                bonusActive[i1] = loadInput.readBoolean();
                bonusTimers[i1] = loadInput.readInt();
            }
            bonusCount = loadInput.readInt();
            bonusTicks = gameTicks - loadInput.readInt();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static void saveGame() {
        try {
            saveBytes = new ByteArrayOutputStream();
            saveOutput = new DataOutputStream(saveBytes);
            saveOutput.writeInt(level);
            saveOutput.writeInt(gamePhase);
            saveOutput.writeInt(ballsLeft);
            saveOutput.writeInt(bombCount);
            saveOutput.writeBoolean(bombReady);
            saveOutput.writeInt(specialCount);
            saveOutput.writeInt(gameTicks - levelStartTicks - (gameTicks - currentPiece.spawnTicks));
            saveOutput.writeBoolean(speedUpActive);
            saveOutput.writeInt(gameTicks - speedUpTicks);
            saveOutput.writeInt(gameTicks - lastDropTicks);
            saveOutput.writeBoolean(lightningReady);
            saveOutput.writeInt(dropDelay);
            saveOutput.writeInt(score);
            for (int i1 = 0; i1 < 144; i1++) {
                saveOutput.writeByte((byte) board[i1]);
            }
            saveOutput.writeBoolean(currentPiece.flipped);
            saveOutput.writeInt(currentPiece.firstColor);
            saveOutput.writeInt(currentPiece.secondColor);
            saveOutput.writeInt(currentPiece.kind);
            saveOutput.writeInt(currentPiece.fallTicks);
            saveOutput.writeInt(nextPiece.x);
            saveOutput.writeInt(nextPiece.row);
            saveOutput.writeBoolean(nextPiece.flipped);
            saveOutput.writeInt(nextPiece.firstColor);
            saveOutput.writeInt(nextPiece.secondColor);
            saveOutput.writeInt(nextPiece.kind);
            for (int i1 = 0; i1 < 8; i1++) {
                saveOutput.writeBoolean(bonusActive[i1]);
                saveOutput.writeInt(bonusTimers[i1]);
            }
            saveOutput.writeInt(bonusCount);
            saveOutput.writeInt(gameTicks - bonusTicks);
            byte[] bs1 = saveBytes.toByteArray();
            saveBytes = null;
            saveOutput = null;
            writeRecord("mrg_pup_sd", bs1);
            layoutTable[165] = 0;
            setContinueEnabled(true);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static void updateContinueItem() {
        if (hasSavedGame()) {
            layoutTable[165] = 0;
            setContinueEnabled(true);
        } else {
            layoutTable[165] = 2;
            setContinueEnabled(false);
        }
        helpFromGame = false;
    }

    private static void onMenuAction(int i1) {
        repaintNeeded = true;
        if (i1 == 1) {
            showScreen(0);
            return;
        }
        if (i1 == 16) {
            pendingText = null;
            showScreen(7);
            return;
        }
        if (i1 == 0) {
            quitRequested = true;
            leaveRequested = true;
            return;
        }
        if (i1 == 12) {
            restartRequested = true;
            leaveRequested = true;
        }
    }

    private static void startSplash() {
        splashStart = currentTimeMs;
        splashStage = -1;
        setGameState(0, 0);
    }

    // Shows two splash stages, then simulates a key press to continue.
    private static void updateSplash() {
        int i1 = 0;
        if (currentTimeMs >= splashStart + 2000) {
            i1 = 1;
        }
        if (currentTimeMs >= splashStart + 2000 + 3000) {
            instance.keyPressed(layoutTable[4] - 20);
            return;
        }
        if (fullRepaint || i1 > splashStage) {
            if (i1 == 0) {
                graphics.setColor(14483456);
                graphics.drawRect(0, 0, 208, 208);
                graphics.fillRect(0, 0, 208, 208);
                drawSprite(5, 104, 83, 3, 0);
            } else {
                graphics.setColor(14483456);
                graphics.drawRect(0, 0, 208, 208);
                graphics.fillRect(0, 0, 208, 208);
                drawSprite(6, 104, 67, 3, 0);
                drawSprite(7, 104, 150, 3, 0);
            }
            splashStage = i1;
        }
    }

    private static boolean requestRepaint() {
        repaintNeeded = true;
        return false;
    }

    private static void drawBackground() {
        drawBackdrop();
    }

    private static String getExtraText() {
        return "";
    }

    private static void paintScreen(int i1) {
        if (i1 == 0) {
            paintMenu();
            return;
        }
        if (i1 == 6) {
            drawBackground();
            int a1 = textWidth(513, texts[4]);
            graphics.setColor(16763904);
            textOutline = 0;
            drawText(513, texts[4], 104 - (a1 >> 1), 13, 20);
            drawPage(512, 6, 17 + fontHeight(1), helpPage);
            boolean z1 = false;
            if (helpPage > 0) {
                z1 = true;
            }
            boolean z2 = false;
            if (helpPage < lastPage) {
                z2 = true;
            }
            drawScrollArrows(z1, z2);
            int i2 = -1;
            int i3 = -1;
            if (helpFromGame) {
                i3 = 29;
            } else {
                i2 = 17;
            }
            drawSoftKeys(i3, i2);
        }
    }

    private static void handleScreenKey(int i1, int i2) {
        if (i2 == 0) {
            handleMenuKey(i1);
            return;
        }
        if (i2 == 6) {
            if (helpPage < lastPage && isKeyPressed(i1, 131074)) {
                helpPage++;
            }
            if (helpPage > 0 && isKeyPressed(i1, 131072)) {
                helpPage--;
            }
            if (helpFromGame && isKeyPressed(i1, 262148)) {
                helpFromGame = false;
                goToState(13, 1);
                return;
            }
            if (!helpFromGame && isKeyPressed(i1, 13)) {
                goToState(13, 1);
            }
        }
    }

    private static void initScreen(int i1) {
        if (i1 == 0) {
            initMenu();
            level = settings[4];
            if (level < 1) {
                level = 1;
            }
            menuFontHeight = fontHeight(512);
            titleFontHeight = fontHeight(513);
            arrowWidth = textWidth(512, "<");
            contentTop = 13 + titleFontHeight + 1;
            arrowBarWidth = arrowWidth * 4 + menuFontHeight;
            arrowBarLeft = 104 - (arrowBarWidth >> 1);
            arrowBarRight = arrowBarLeft + arrowBarWidth;
            return;
        }
        if (i1 == 6) {
            if (loadedPage != 0) {
                loadedPage = 0;
                selectPage(loadedPage);
            }
            String s1 = getHelpText();
            loadedPage = -1;
            clearWrappedLines();
            wrapText(512, s1, 196, 207 - fontHeight(0) - (17 + fontHeight(1)), true);
            helpPage = 0;
        }
    }

    private static String getScreenTitle(int i1) {
        if (i1 == 1) {
            return texts[10];
        }
        return null;
    }

    private static void setContinueEnabled(boolean z1) {
        if (z1) {
            setMenuItemState(1, 3, 1);
            return;
        }
        setMenuItemState(1, 3, 0);
    }

    // Draws the text entry box with a blinking cursor.
    private static void drawTextInput() {
        drawBackground();
        graphics.setColor(16763904);
        textOutline = 0;
        drawText(513, inputTitle, 104, 13, 17);
        int i1;
        int i2 = (i1 = textWidth(0, "_") + maxInputLength * inputCharWidth) + 13;
        int i3 = fontHeight(0) + 13;
        int i4 = 17 + fontHeight(1) + (207 - fontHeight(0) - (17 + fontHeight(1)) - fontHeight(512) - i3) / 3;
        int i5 = 104 - (i2 >> 1);
        int i6 = i4 + fontHeight(512) + 2;
        graphics.setColor(16763904);
        textOutline = 0;
        drawText(512, texts[35], 104, i4, 17);
        drawBox(i5, i6, i2, i3, 3);
        graphics.setColor(0);
        fillArea(i5 + 3, i6 + 3, i2 - 6, i3 - 6);
        graphics.setColor(16776960);
        drawHorizontalLine(i5 + 5, i6 + i3 - 3 + 1, i5 + i2 - 5 - 1);
        graphics.setColor(16763904);
        textOutline = 0;
        String c_71 = inputText;
        if (currentTimeMs - lastInputTime > 1000) {
            c_71 = new StringBuffer().append(c_71).append('_').toString();
        }
        drawText(0, c_71, i5 + (i2 >> 1), i6 + (i3 >> 2), 17);
        drawSoftKeys(inputSoftKey, 59);
    }

    // Marks the balls around the bomb for removal and scores them.
    private static void explodeBomb(int i1, int i2) {
        int i3 = 0;
        if (i2 % 2 == 1) {
            i3 = 1;
        }
        int i4 = 0;
        int i5 = 7 - i3;
        int i6 = i3 + 6;
        int e_31 = maxOf(i2 - 5, 0);
        int d_41 = minOf(i2 + 5, 17);
        for (int i7 = e_31; i7 <= d_41; i7++) {
            int i8;
            if ((i8 = i7 - i2) < 0) {
                i8 *= -1;
            }
            int i9 = i8 >> 1;
            int e_32;
            int d_42;
            if (i8 % 2 == 1) {
                e_32 = maxOf(0, i3 != 0 ? i1 + (i9 - 3) : i1 + (i9 - 2));
                d_42 = minOf(i5, i3 != 0 ? i1 + (2 - i9) : i1 + (3 - i9));
            } else {
                e_32 = maxOf(0, i1 + (i9 - 3));
                d_42 = minOf(i6, i1 + (3 - i9));
            }
            for (int i10 = e_32; i10 <= d_42; i10++) {
                if (board[i7 * 8 + i10] == 10) {
                    board[i7 * 8 + i10] = 42;
                    i4++;
                }
            }
        }
        board[i2 * 8 + i1] = 43;
        addScore(i4);
    }

    private static boolean branchRight(int i1, boolean z1) {
        int i2 = 0;
        boolean z2;
        if (i1 == 0) {
            z2 = true;
        } else if (i1 >= (z1 ? 1 : 0) + 6) {
            z2 = false;
        } else if (nextRandom() % 2 == 0) {
            z2 = false;
        } else {
            z2 = true;
        }
        return z2;
    }

    // Runs a random zigzag path down to the bottom row, clearing the balls on its way.
    private static void strikeLightning(int i1, int i2) {
        board[i2 * 8 + i1] = 0;
        i2++;
        int i3 = 1;
        for (; i2 <= 17; i2++) {
            boolean z1 = false;
            if (i2 % 2 == 1) {
                z1 = true;
            }
            boolean a_161;
            if ((a_161 = branchRight(i1, z1)) && z1) {
                i1++;
            } else if (!a_161 && !z1) {
                i1--;
            }
            int i4;
            if ((i4 = board[i2 * 8 + i1]) >= 2 && i4 <= 9) {
                registerCleared(i4, 1);
                i3++;
            }
            board[i2 * 8 + i1] = 44;
        }
        addScore(i3);
    }

    private static void resolveMatches() {
        int i1 = 0;
        int i2 = 0;
        if (pendingMatchCount != 0) {
            resetMarks();
            for (int i3 = 0; i3 < pendingMatchCount; i3++) {
                int i4 = matchKinds[i3];
                if (matchKinds[i3] == 11) {
                    explodeBomb(matchColumns[i3], matchRows[i3]);
                    i1 = 1;
                } else if (matchKinds[i3] == 12) {
                    strikeLightning(matchColumns[i3], matchRows[i3]);
                    i1 = 1;
                } else if (matchKinds[i3] != 10) {
                    int i5;
                    if ((i5 = findGroupSize(matchColumns[i3], matchRows[i3])) >= 4) {
                        removeGroup(32);
                        i1 = 1;
                        i2 = 1;
                        ballsLeft -= i5;
                        addScore(i5);
                        registerCleared(i4, i5);
                    }
                    resetMarks();
                }
            }
            pendingMatchCount = 0;
        } else {
            resetMarks();
            int i_21 = markAllGroups(4);
            int i3 = 0;
            if (i_21 >= 4) {
                i3 = 1;
            }
            i1 = i3;
            i2 = i3;
            if (i1 != 0) {
                clearMarkedCells(32, true);
                ballsLeft -= i_21;
                addScore(i_21);
            }
        }
        if (i2 != 0) {
            clearCount++;
        }
        if (i1 != 0) {
            blinkStart = -1;
            lastBlinkToggle = -1;
            blinkOn = false;
            gamePhase = 4;
            return;
        }
        spawnNextPiece(true);
    }

    private static void updateGameOverBlink() {
        if (blinkStart == -1) {
            blinkStart = gameTicks;
            lastBlinkToggle = gameTicks;
            blinkOn = true;
            return;
        }
        if (gameTicks >= blinkStart + 1024) {
            replaceCellRange(34, 44, 0);
            finishGame();
            return;
        }
        if (gameTicks >= lastBlinkToggle + 64) {
            blinkOn = !blinkOn;
            lastBlinkToggle = gameTicks;
        }
    }

    // Returns 14 for positions outside the board.
    private static int getCell(int i1, int i2) {
        int i3 = -1;
        if (i2 % 2 == 1) {
            i3 = 0;
        }
        if (i1 < 0) {
            return 14;
        }
        if (i1 > 7 + i3) {
            return 14;
        }
        if (i2 > 17) {
            return 14;
        }
        return board[i2 * 8 + i1];
    }

    private static boolean isOffsetCell(int i1, int i2) {
        if (i2 % 2 == 1) {
            if (i1 % 2 == 0) {
                return true;
            }
        } else if (i1 % 2 == 1) {
            return true;
        }
        return false;
    }
}
