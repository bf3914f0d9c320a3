import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int pixelBuffer[];
    public static int bitIndex;
    public static int cursor;
    public static final byte IEND_CHUNK[] = "IEND".getBytes();
    public static final byte IDAT_CHUNK[] = "IDAT".getBytes();
    public static int chunkLength;
    public static byte pngData[] = new byte[15967];
    public static int dataLength;
    public static int textX;
    public static Graphics bufferGraphics = null;
    public static int timerStart;
    public static int accumulatedTicks;
    public static int timerLast;
    public static int timerDelta;
    public static int[] clipRect = new int[4];
    public static byte[] fileBuffer;
    public static short[] shortTable;
    public static int[] intTable;
    public static boolean initialized;
    public static boolean firstRun = true;
    public static String[] strings = new String[64];
    public static int[] intBuffer = new int[20];
    public static Graphics graphics;
    public static DataInputStream input;
    public static boolean needsRedraw;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static String[] textLines;
    public static int barMax;
    public static String[] texts = new String[140];
    public static int clipX;
    public static int y1;
    public static int clipWidth;
    public static int cellSize;
    public static int barY;
    public static int barWidth;
    public static int activeStyle;
    public static int barValue;
    public static int pageIndex;
    public static String errorText;
    public static int lastTextX;
    public static int lastTextY;
    public static int lastTextStyle;
    public static int boxX;
    public static int boxY;
    public static int boxW;
    public static int boxH;
    public static Message messages[];
    public static int messageHead;
    public static int messageCount;
    public static boolean freezeMessages;
    public static int animTarget;
    public static int animCurrent;
    public static boolean bonusAwarded[];
    public static int awardCount;
    public static int comboCount;
    public static int board[];
    public static Block blocks[];
    public static boolean cellLocked[];
    public static int activeSlot;
    public static int clearedRows[];
    public static int minType;
    public static int maxType;
    public static boolean clearedTypes[];
    public static int typeCounts[];
    public static int moveCount;
    public static Cursor currentPiece;
    public static Cursor nextPiece;
    public static boolean dropLocked;
    public static int keyState;
    public static int keyRepeat;
    public static int animStep;
    public static int level;
    public static int bombsLeft;
    public static int goalCount;
    public static int bombChance;
    public static int specialInterval;
    public static int specialChance;
    public static int fallDuration;
    public static int minPieceType;
    public static int maxPieceType;
    public static int bonusTime;
    public static boolean altIconShown;
    public static boolean levelComplete;
    public static boolean pieceLanded;
    public static int blinkStartTime;

    private static int baseX() {
        return 0;
    }

    private static int baseY() {
        return 0;
    }

    private static String defaultLabel() {
        return strings[34];
    }

    private static void drawMessageBox(String s, int i, int j, int k) {
        // Layout is only recomputed when the text or its parameters change
        if (errorText == null || !s.equals(errorText) || i != lastTextX || j != lastTextY || k != lastTextStyle) {
            errorText = s;
            lastTextX = i;
            lastTextY = j;
            lastTextStyle = k;
            layoutText(0, s, i, j, 195, 195, 6, 8, k, true);
            boxX = clipX;
            boxY = y1;
            boxW = clipWidth;
            boxH = cellSize;
        }
        graphics.setColor(0xffff00);
        drawBorderedPanel(boxX, boxY, boxW, boxH, 3);
        graphics.setColor(0);
        drawBox(boxX + 3, boxY + 3, boxW - 6, boxH - 6);
        graphics.setColor(0xffff00);
        drawHLine(boxX + 5, boxY + boxH - 3 + 1, boxX + boxW - 5);
        graphics.setColor(0xffff00);
        drawTextLines(activeStyle, barY, barWidth, barValue);
        boolean flag = false;
        if (barValue > 0)
            flag = true;
        boolean flag1 = false;
        if (barValue < barMax)
            flag1 = true;
        drawScrollArrows(flag, flag1);
    }


    private static void updateMessage(int i) {
        if (accumulatedTicks > 1024 + messages[i].startTick) {
            messageHead = (1 + messageHead) % 10;
            messageCount--;
            if (freezeMessages)
                needsRedraw = true;
            return;
        }
        if (!freezeMessages)
            messages[i].y = messages[i].startY - (26 * (accumulatedTicks - messages[i].startTick)) / 1000;
    }

    private static void drawMessages() {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        if (messageCount == 0)
            return;
        setClipRect(0, 23, 208, 161);
        // Messages live in a ring buffer of 10; the range may wrap around
        if (messageHead + messageCount < 10) {
            i = messageHead;
            k = (messageHead + messageCount) - 1;
            j = -1;
            l = -1;
        } else {
            i = messageHead;
            k = 10 - 1;
            j = 0;
            l = -11 + (messageHead + messageCount);
        }
        int i1 = 0;
        if (i >= 0)
            i1 = i;
        for (int j1 = i1; j1 <= k; j1++)
            drawMessage(j1);

        if (j != -1) {
            int k1 = 0;
            if (j >= 0)
                k1 = j;
            for (int l1 = k1; l1 <= l; l1++)
                drawMessage(l1);

        }
        setClipRect(0, 0, 208, 208);
    }

    private static void drawMessage(int i) {
        if (messages[i].plain) {
            drawText(messages[i].text, messages[i].x, messages[i].y, 33);
            return;
        }
        graphics.setColor(messages[i].color);
        if (messages[i].blinkPeriod == 0 || ((accumulatedTicks - messages[i].startTick) / messages[i].blinkPeriod) % 2 == 0)
            textX = messages[i].offsetX;
        else
            textX = 0;
        drawOutlinedString(1024, messages[i].text, messages[i].x, messages[i].y, 33);
    }

    private static void addMessage(String s, int i, int j, int k, int l, int i1) {
        if (freezeMessages && messageCount != 0) {
            messageHead = 0;
            messageCount = 0;
            needsRedraw = true;
        }
        int j1 = stringWidth(1024, s) >> 1;
        if (j - j1 <= 9)
            j = 1 + (9 + j1);
        else if (j + j1 >= 104)
            j = 104 - (1 + j1);
        if (!freezeMessages) {
            k = getMessageBottom(k, 4 + fontHeight(1024));
            if (k >= 184)
                return;
        }
        messageCount++;
        int j2 = (messageHead + messageCount) - 1;
        int k2 = j2 % 10;
        messages[k2].text = s;
        messages[k2].plain = false;
        messages[k2].color = i;
        messages[k2].y = k;
        messages[k2].x = j;
        messages[k2].startTick = accumulatedTicks;
        messages[k2].startY = k;
        messages[k2].blinkPeriod = l;
        messages[k2].offsetX = i1;
    }

    private static int getMessageBottom(int i, int j) {
        int k = 0;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        if (messageCount == 0)
            return i;
        if (messageHead + messageCount < 10) {
            k = messageHead;
            i1 = (messageHead + messageCount) - 1;
            l = -1;
            j1 = -1;
        } else {
            k = messageHead;
            i1 = 10 - 1;
            l = 0;
            j1 = -11 + (messageHead + messageCount);
        }
        int k1 = 23;
        int l1 = 0;
        if (k >= 0)
            l1 = k;
        for (int i2 = l1; i2 <= i1; i2++)
            if (messages[i2].y > k1)
                k1 = messages[i2].y;

        if (l != -1) {
            int j2 = 0;
            if (l >= 0)
                j2 = l;
            for (int k2 = j2; k2 <= j1; k2++)
                if (messages[k2].y > k1)
                    k1 = messages[k2].y;

        }
        int l2;
        if ((l2 = k1 + j) > i)
            return l2;
        else
            return i;
    }

    private static int tickAnimation() {
        if (animCurrent == animTarget)
            return animCurrent;
        if (animCurrent == animTarget - 1) {
            animCurrent++;
            return animCurrent;
        } else {
            animCurrent += (animTarget - animCurrent) >> 1;
            return animCurrent;
        }
    }

    private static void addLineScore(int i) {
        int j = 0;
        if (i < 3)
            j = 40;
        else if (i == 4)
            j = 40;
        else if (i == 5)
            j = 60;
        else if (i == 6)
            j = 100;
        else if (i == 7)
            j = 180;
        else if (i == 8)
            j = 250;
        else if (i == 9)
            j = 1000;
        else if (i == 10)
            j = 2000;
        else
            j = 2000 + 1000 * (i - 10);

        animTarget += j;
        if (comboCount != 0) {
            int k = 0;
            for (int l = 1; l <= comboCount; l++)
                k += l;

            int i1 = (90 + 10 * level) * (k + i - 4);
            animTarget += i1;
            if (comboCount == 1)
                addMessage(strings[47], 0xff0000, 56, 103, 0, 0xffff00);
            else
                addMessage(strings[47], 0xff0000, 56, 103, 1000 / comboCount, 0xffff00);
        } else if (i > 8)
            addMessage(strings[48], 0xff0000, 56, 103, 250, 0xffff00);
        if (!altIconShown) {
            boolean flag = false;
            if ((-1 + 2 * (bombsLeft + i)) / goalCount >= 1)
                flag = true;
            boolean flag1 = false;
            if (bombsLeft + i > 20)
                flag1 = true;
            if (flag && (-1 + 2 * bombsLeft) / goalCount < 1)
                addMessage(strings[51], 0xff0000, 56, 103, 250, 0xffff00);
            if (flag1 && bombsLeft <= 20) {
                addMessage(strings[52], 0xff0000, 56, 103, 250, 0xffff00);
                blinkStartTime = accumulatedTicks;
            }
        }
    }

    private static void awardBonusOnce(int i, boolean flag) {
        i -= 2;
        if (!bonusAwarded[i]) {
            awardCount++;
            bonusAwarded[i] = true;
            int j = 250 * level + 50 * level * awardCount;
            animTarget += j;
            if (flag)
                addMessage(strings[50], 0xff0000, 56, 103, 250, 0xffff00);
        }
    }

    private static int replaceCellRange(int i, int j, int k) {
        int l = 0;
        for (int i1 = 0; i1 < 144; i1++)
            if (board[i1] >= i && board[i1] <= j) {
                board[i1] = k;
                l++;
            }

        return l;
    }

    private static void clearCellGroup() {
        for (int i = 0; i <= activeSlot; i++) {
            blocks[i].col = -1;
            blocks[i].row = -1;
        }

        activeSlot = -1;
    }

    private static int findGroupSize(int i, int j) {
        return floodFill(i, j, 0, false);
    }

    private static boolean hasCell(int i, int j) {
        for (int k = 0; k <= activeSlot; k++)
            if (blocks[k].col == i && blocks[k].row == j)
                return true;

        return false;
    }

    // Collects the connected group of equal cells on the 8x18 hex board; odd rows are shifted
    private static int floodFill(int i, int j, int k, boolean flag) {
        if (hasCell(i, j))
            return k;
        int l = board[j * 8 + i];
        if (!isMatchable(l))
            return k;
        k++;
        activeSlot++;
        blocks[activeSlot].col = i;
        blocks[activeSlot].row = j;
        if (flag)
            cellLocked[j * 8 + i] = true;
        if (j > 0 && board[(j - 1) * 8 + i] == l)
            k = floodFill(i, j - 1, k, flag);
        if (j < 17 && board[(j + 1) * 8 + i] == l)
            k = floodFill(i, j + 1, k, flag);
        if (i < 7 && board[j * 8 + (i + 1)] == l)
            k = floodFill(i + 1, j, k, flag);
        if (i > 0 && board[j * 8 + (i - 1)] == l)
            k = floodFill(i - 1, j, k, flag);
        if (j % 2 == 1) {
            if (j > 0 && i > 0 && board[(j - 1) * 8 + (i - 1)] == l)
                k = floodFill(i - 1, j - 1, k, flag);
            if (j < 17 && i > 0 && board[(j + 1) * 8 + (i - 1)] == l)
                k = floodFill(i - 1, j + 1, k, flag);
        } else {
            if (j > 0 && i < 7 && board[(j - 1) * 8 + (i + 1)] == l)
                k = floodFill(i + 1, j - 1, k, flag);
            if (j < 17 && i < 7 && board[(j + 1) * 8 + (i + 1)] == l)
                k = floodFill(i + 1, j + 1, k, flag);
        }
        return k;
    }

    private static int addToGroup(int i) {
        int j = 0;
        for (int k = 0; k <= activeSlot; k++) {
            int l = blocks[k].row * 8 + blocks[k].col;
            board[l] += i;
            j++;
        }

        return j;
    }

    private static int removeSmallGroups(int i) {
        for (int j = 0; j < cellLocked.length; j++)
            cellLocked[j] = false;

        clearCellGroup();
        for (int k = 0; k <= 17; k++)
            for (int l = 0; l <= 7; l++) {
                int i1;
                if (isMatchable(board[k * 8 + l]) && (i1 = floodFill(l, k, 0, true)) < i && i1 > 0) {
                    for (int j1 = activeSlot - i1 + 1; j1 <= activeSlot; j1++) {
                        blocks[j1].row = -1;
                        blocks[j1].col = -1;
                    }

                    activeSlot -= i1;
                }
            }

        return 1 + activeSlot;
    }

    private static boolean isMatchable(int i) {
        if (i == 0)
            return false;
        if (i >= minType && i <= maxType) {
            for (int j = 0; j < clearedRows.length; j++)
                if (clearedRows[j] == i)
                    return false;

            return true;
        } else {
            return false;
        }
    }

    private static int changeGroupCells(int i, boolean flag) {
        int j = 0;
        for (int k = 0; k <= activeSlot; k++) {
            int l = blocks[k].row * 8 + blocks[k].col;
            int i1 = board[l];
            board[l] = i1 + i;
            if (flag)
                reduceTypeCount(i1, 1);
            j++;
        }

        return j;
    }

    private static void reduceTypeCount(int i, int j) {
        if (i < 2 || i > 9) {
            return;
        } else {
            typeCounts[i - 2] -= j;
            moveCount -= j;
            if (typeCounts[i - 2] <= 0) {
                clearedTypes[i - 2] = true;
                boolean flag = false;
                if (bombsLeft == goalCount || moveCount > 0)
                    flag = true;
                if (flag) {
                    if (nextPiece.pieceA == i)
                        nextPiece.pieceA = randomType();
                    if (nextPiece.pieceB == i)
                        nextPiece.pieceB = randomType();
                    if (nextPiece.pieceC == i)
                        nextPiece.pieceC = randomType();
                }
                awardBonusOnce(i, true);
            }
            return;
        }
    }

    private static int randomType() {
        int i = 0;
        do
            i = minPieceType + randomNonNegative() % (1 + maxPieceType - minPieceType);
        while (i <= 9 && clearedTypes[i - 2]);
        return i;
    }

    private static void initPieces(boolean flag) {
        currentPiece = new Cursor();
        currentPiece.startTick = 0;
        currentPiece.step = 0;
        currentPiece.column = 0;
        currentPiece.flipped = true;
        currentPiece.pieceA = 0;
        currentPiece.pieceB = 0;
        currentPiece.pieceC = 0;
        currentPiece.waitTicks = 0;
        nextPiece = new Cursor();
        nextPiece.startTick = 0;
        nextPiece.step = 0;
        nextPiece.column = 0;
        nextPiece.flipped = true;
        nextPiece.pieceA = 0;
        nextPiece.pieceB = 0;
        nextPiece.pieceC = 0;
        if (flag)
            spawnPiece();
        dropLocked = false;
        keyState = 0;
        keyRepeat = 0;
        clearKeys();
        keyState = 0;
        keyRepeat = 0;
    }

    private static void lockPiece(boolean flag) {
        pieceLanded = true;
        if (bombsLeft != goalCount && moveCount <= 0) {
            levelComplete = true;
            animStep = 0;
            return;
        }
        // A piece left in the top playable row ends the game
        for (int l = 0; l <= 7; l++) {
            int i1;
            if ((i1 = board[8 + l]) >= 2 && i1 <= 9) {
                enterResultState();
                return;
            }
        }

        dropLocked = false;
        keyState = 0;
        keyRepeat = 0;
        clearKeys();
        if (flag) {
            spawnPiece();
            if (currentPiece.pieceA >= 2 && currentPiece.pieceA <= 9) {
                int j1 = currentPiece.pieceA;
                typeCounts[j1 - 2]++;
                moveCount++;
            }
            if (currentPiece.pieceB >= 2 && currentPiece.pieceB <= 9) {
                int k1 = currentPiece.pieceB;
                typeCounts[k1 - 2]++;
                moveCount++;
            }
            if (currentPiece.pieceC >= 2 && currentPiece.pieceC <= 9) {
                int l1 = currentPiece.pieceC;
                typeCounts[l1 - 2]++;
                moveCount++;
            }
        }
        animStep = 0;
    }

    private static boolean isCollidingBelow() {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        if (currentPiece.step == 16)
            return true;
        if (currentPiece.step % 2 == 1) {
            if (currentPiece.flipped) {
                i = -2 + currentPiece.column >> 1;
                j = 1 + currentPiece.column >> 1;
                k = -2 + currentPiece.column >> 1;
                l = -1 + currentPiece.column >> 1;
            } else {
                i = -1 + currentPiece.column >> 1;
                j = currentPiece.column >> 1;
                k = -3 + currentPiece.column >> 1;
                l = currentPiece.column >> 1;
            }
            if (i < 0 && i != -64)
                i = 0;
            if (k < 0 && k != -64)
                k = 0;
            if (j > 7)
                j = 7;
            if (l > 6)
                l = 6;
        } else {
            if (currentPiece.flipped) {
                i = -3 + currentPiece.column >> 1;
                j = currentPiece.column >> 1;
                k = -1 + currentPiece.column >> 1;
                l = currentPiece.column >> 1;
            } else {
                i = -2 + currentPiece.column >> 1;
                j = -1 + currentPiece.column >> 1;
                k = -2 + currentPiece.column >> 1;
                l = 1 + currentPiece.column >> 1;
            }
            if (i < 0 && i != -64)
                i = 0;
            if (k < 0 && k != -64)
                k = 0;
            if (j > 6)
                j = 6;
            if (l > 7)
                l = 7;
        }
        if (2 + currentPiece.step >= 2 && i != -64 && j != -64) {
            for (int i1 = i; i1 <= j; i1++)
                if (board[i1 + (2 + currentPiece.step) * 8] != 0)
                    return true;

        }
        if (1 + currentPiece.step >= 2 && k != -64 && l != -64) {
            for (int j1 = k; j1 <= l; j1++)
                if (board[j1 + (1 + currentPiece.step) * 8] != 0)
                    return true;

        }
        return false;
    }

    private static void updatePieceFall() {
        int i;
        if ((i = (18 * (accumulatedTicks - currentPiece.startTick)) / fallDuration) > currentPiece.step) {
            if (isCollidingBelow()) {
                currentPiece.waitTicks = 0;
                initSearch();
                return;
            }
            currentPiece.step++;
        }
        if (i == 0)
            currentPiece.waitTicks = 1000;
        else
            currentPiece.waitTicks = ((18000 * (accumulatedTicks - currentPiece.startTick)) / fallDuration) % (1000 * i);
    }

    private static void spawnPiece() {
        currentPiece.startTick = accumulatedTicks;
        currentPiece.column = 8;
        currentPiece.step = 0;
        currentPiece.flipped = nextPiece.flipped;
        currentPiece.pieceA = nextPiece.pieceA;
        currentPiece.pieceB = nextPiece.pieceB;
        currentPiece.pieceC = nextPiece.pieceC;
        currentPiece.waitTicks = 0;
        nextPiece.flipped = true;
        nextPiece.pieceA = randomType();
        nextPiece.pieceB = randomType();
        nextPiece.pieceC = randomType();
        if (bombChance > 0 && 1 + randomNonNegative() % 100 <= bombChance) {
            int i = 1 + randomNonNegative() % 3;
            if (i == 1)
                nextPiece.pieceA = 11;
            else if (i == 2)
                nextPiece.pieceB = 11;
            else if (i == 3)
                nextPiece.pieceC = 11;
        }
        if (specialChance > 0 && 1 + randomNonNegative() % 100 <= specialChance) {
            int j = 1 + randomNonNegative() % 3;
            if (j == 1)
                nextPiece.pieceA = 10;
            else if (j == 2)
                nextPiece.pieceB = 10;
            else if (j == 3)
                nextPiece.pieceC = 10;
        }
        if (specialInterval != 0) {
            if (bonusTime >= specialInterval) {
                int k = 1 + randomNonNegative() % 3;
                if (k == 1)
                    nextPiece.pieceA = 12;
                else if (k == 2)
                    nextPiece.pieceB = 12;
                else if (k == 3)
                    nextPiece.pieceC = 12;
                bonusTime = 0;
            } else {
                bonusTime += 3;
            }
        }
        comboCount = 0;
    }

}
