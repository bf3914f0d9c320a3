import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int cursor, bitIndex;
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static int frameIndex;
    public static Image[] sprites = new Image[64];
    private static boolean[] keyDown;
    private static byte[][] imageBytes;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int textX;
    public static int lastKey = -1;
    public static int screenWidth = 208;
    public static int accumulatedTicks;
    public static int bonusPoints;
    public static boolean flagB;
    public static int counterD;
    public static int counterF;
    public static boolean flagC;
    public static int counterG;
    public static String[] strings = new String[64];
    public static Graphics graphics;
    public static boolean altIconShown;
    public static boolean flagJ;
    public static boolean needsRedraw;
    public static boolean exitPending;
    public static int[] statusValues = new int[5];
    public static int counterQ;
    public static int selectionIndex;
    public static int barMax;
    public static String[] cellNames = new String[140];
    public static String[] cellLabels = new String[140];
    public static byte[] bytesMax = new byte[140];
    public static int cellSize, activeStyle;
    public static int barValue;
    public static int columnWidth;
    public static int counterAm;
    public static int bonusX, bonusY;
    public static int counterAp, comboCount2;
    public static int counterAr;
    public static int scrollStep;
    public static int scrollOffset;
    public static short[] shapeTable;
    public static int arrowSize;
    public static int alertTimer;
    public static String errorText;
    public static Message[] messages;
    public static int counterBm, counterBn;
    public static boolean bonusUnlocked;
    public static int animTarget, animCurrent;
    public static boolean cheatMode;
    public static boolean[] bonusAwarded;
    public static int awardCount;
    public static int comboCount;
    public static int[] board;
    public static Block[] blocks;
    public static boolean[] cellLocked;
    public static int activeSlot;
    public static int[] clearedRows;
    public static int counterBt, counterBu;
    public static boolean[] clearedTypes;
    public static int[] typeCounts;
    public static int moveCount;
    public static Piece currentPiece;
    public static Piece nextPiece;
    public static boolean dropLocked;
    public static int rightPressTime;
    public static int leftPressTime;
    public static int counterCb;
    public static int[] pendingColumns;
    public static int[] pendingRows;
    public static int[] pendingTypes;
    public static Layer[] entries;
    public static int entryCount;
    public static int animPhase;
    public static int[] queuedColumns;
    public static int[] queuedRows;
    public static int[] queuedTypes;
    public static int queuedCount;
    public static int bonusTimer2;
    public static int bonusLevel;
    public static int animFrame;
    public static int bonusCount;
    public static boolean finished2;
    public static int animStep;
    public static int entryLength;
    public static int counterCu;
    public static boolean iconToggled;
    public static int bonusStart;
    public static int bonusDeadline;
    public static int resultTimer;
    public static boolean flagAl;
    public static boolean flagAm;
    public static boolean flagAn;
    public static boolean canMoveLeft, canMoveRight;
    public static int cellWidth;
    public static int cellHeight;
    public static int entryCursor;

    /**
     * @param x      top-left x
     * @param y      top-left y
     * @param w      width
     * @param h      height
     * @param border border thickness (1 draws a plain outline, below 1 draws nothing)
     */
    private static void drawBorderedPanel(int x, int y, int w, int h, int border) {
        graphics.setColor(12255232);
        if (border > 1) {
            drawHLine(x + 5, y, x + w - 5);
            drawVLine(x, y + 5, y + h - 5 - 1);
            drawVLine(x + w - 1, y + 5, y + h - 5 - 1);
            drawHLine(x + 5, y + h - 1, x + w - 5);
            drawTile(3, x, y, 20, 0);
            drawTile(3, x + w, y, 24, 4);
            drawTile(2, x, y + h, 36, 0);
            drawTile(2, x + w, y + h, 40, 4);
            graphics.setColor(16763904);
            graphics.fillRect(x + 1, y + 5, border - 1, h - 10);
            graphics.fillRect(x + w - border, y + 5, border - 1, h - 10);
            graphics.fillRect(x + 5, y + 1, w - 10, border - 1);
            graphics.fillRect(x + 5, y + h - border, w - 10, border - 1);
            graphics.setColor(16776960);
            graphics.fillRect(x + 5, y + 1, (w - 10) + 1, 1);
        } else if (border == 1) {
            graphics.drawRect(x, y, w - 1, h - 1);
        }
    }

    private static void drawLevelMarker() {
        graphics.setColor(16763904);
        graphics.fillRect(128, 118, 25, 28);
        graphics.fillRect(128, 143, 54, 46);
        graphics.setColor(0);
        drawBox(128, 118, 25, 23);
        graphics.setColor(0);
        drawBox(157, 150, 25, 15);
        graphics.setColor(0);
        drawBox(128, 150, 25, 15);
        graphics.setColor(0);
        drawBox(128, 174, 54, 15);
        graphics.setColor(12255232);
        drawHLine(130, 115, 151);
        drawHLine(156, 140, 180);
        drawVLine(125, 120, 186);
        drawVLine(155, 120, 140);
        drawVLine(184, 145, 186);
        drawHLine(130, 191, 180);
        drawTile(3, 125, 115, 20, 0);
        drawTile(3, 156, 115, 24, 4);
        drawTile(12, 155, 141, 36, 0);
        drawTile(3, 185, 140, 24, 4);
        drawTile(2, 125, 192, 36, 0);
        drawTile(2, 185, 192, 40, 4);
        graphics.setColor(16763904);
        graphics.fillRect(130, 116, 21, 2);
        graphics.fillRect(155, 141, 25, 2);
        graphics.fillRect(126, 120, 2, 68);
        graphics.fillRect(130, 189, 50, 2);
        graphics.fillRect(182, 145, 2, 42);
        graphics.fillRect(153, 120, 2, 25);
        graphics.setColor(16776960);
        graphics.fillRect(130, 116, 22, 1);
        graphics.fillRect(156, 141, 25, 1);
        graphics.setColor(16776960);
        drawHLine(129, 141, 151);
        drawHLine(129, 165, 151);
        drawHLine(158, 165, 180);
        drawHLine(129, 189, 180);
        drawTile(9, 129, 149, 36, 0);
        if (iconToggled) {
            drawTile(11, 158, 149, 36, 0);
        } else {
            drawTile(10, 158, 149, 36, 0);
        }
    }

    private static void drawBoardFrame() {
        graphics.setColor(16763904);
        graphics.fillRect(9, 18, 96, 8);
        graphics.fillRect(9, 182, 96, 8);
        graphics.fillRect(9, 18, 3, 171);
        graphics.fillRect(101, 18, 3, 171);
        graphics.setColor(16776960);
        drawHLine(10, 184, 102);
        drawBorderedPanel(6, 15, 101, 177, 3);
    }

    private static void drawBoardTiles(boolean useClip) {
        if (useClip) setClipRect(9, 23, 95, 161);
        int topRow = 2;
        for (int col = 0; topRow == 2 && col <= 7; col++) {
            if (board[1 * 8 + col] != 0) topRow--;
        }
        for (int row = topRow; row <= 17; row++) {
            int py = 10 * (row - 2);
            py += 23;
            for (int col = 0; col <= 7; col++) {
                int pieceType = board[row * 8 + col];
                if (pieceType != 0) {
                    int px;
                    if (row % 2 == 1) {
                        px = columnOffset(col << 1);
                    } else {
                        px = columnOffset((col << 1) + 1);
                    }
                    px += 9;
                    drawPieceSprite(pieceType, px, py);
                }
            }
        }
        if (useClip) setClipRect(0, 0, 208, 208);
    }

    private static void drawHighlightGrid(int centerCol, int centerRow) {
        int parity = 0;
        if (centerRow % 2 == 1) parity = 1;
        int colMin = 7 - parity;
        int colMax = 6 + parity;
        int rowMin = maxOf(centerRow - 5, 2);
        int rowMax = minOf(centerRow + 5, 17);
        for (int row = rowMin; row <= rowMax; row++) {
            int dist = row - centerRow;
            int startCol, endCol;
            if (dist < 0) dist *= -1;
            int half = dist >> 1;
            if (dist % 2 == 1) {
                startCol = maxOf(0, parity != 0 ? (centerCol + (half - 3)) : (centerCol + (half - 2)));
                endCol = minOf(colMin, parity != 0 ? (centerCol + (2 - half)) : (centerCol + (3 - half)));
            } else {
                startCol = maxOf(0, centerCol + (half - 3));
                endCol = minOf(colMax, centerCol + (3 - half));
            }
            int py = 10 * (row - 2);
            py += 23;
            for (int col = startCol; col <= endCol; col++) {
                int px = columnOffset(col << 1);
                px += 9;
                if (row % 2 != 1) px += 6;
                drawTile(47, px, py, 20, 0);
            }
        }
    }

    private static void drawPieceSprite(int pieceType, int px, int py) {
        if (pieceType >= 2 && pieceType <= 10) {
            drawTile(13 + (pieceType - 2), px, py, 20, 0);
        } else if (pieceType >= 34 && pieceType <= 41) {
            drawTile(39 + (pieceType - 34), px, py, 20, 0);
        } else if (pieceType == 13) {
            drawTile(22, px, py, 20, 0);
        } else if (pieceType == 11) {
            drawTile(23 + animFrame, px, py, 20, 0);
        } else if (pieceType == 12) {
            drawTile(27 + animFrame, px, py, 20, 0);
        }
    }

    private static void drawQueuedPieces() {
        setClipRect(9, 23, 95, 161);
        for (int i = 0; i < queuedCount; i++) {
            int py = 23 + (queuedRows[i] - 2) * 10;
            int px = 9 + columnOffset(queuedColumns[i] << 1);
            if (queuedRows[i] % 2 != 1) px += 6;
            drawPieceSprite(queuedTypes[i], px, py);
        }
        setClipRect(0, 0, 208, 208);
    }

    private static void drawActivePiece() {
        int offKnot = 0;
        int offBank = 0;
        int offPipe = 0;
        int baseKnot, baseBank, basePipe;
        if (currentPiece.flipped) {
            baseKnot = (1 + currentPiece.row - 2) * 10;
            baseBank = (1 + currentPiece.row - 2) * 10;
            basePipe = (0 + currentPiece.row - 2) * 10;
        } else {
            baseKnot = (0 + currentPiece.row - 2) * 10;
            baseBank = (0 + currentPiece.row - 2) * 10;
            basePipe = (1 + currentPiece.row - 2) * 10;
        }
        int phaseOff = 10 * currentPiece.phase / (1000) - 10;
        int knotY = baseKnot + phaseOff;
        int bankY = baseBank + phaseOff;
        int pipeY = basePipe + phaseOff;
        setClipRect(9, 23, 95, 161);
        drawPieceSprite(currentPiece.top, 9 + columnOffset(currentPiece.column - 2), 23 + knotY);
        drawPieceSprite(currentPiece.middle, 9 + columnOffset(currentPiece.column), 23 + bankY);
        drawPieceSprite(currentPiece.bottom, 9 + columnOffset(currentPiece.column - 1), 23 + pipeY);
        setClipRect(0, 0, 208, 208);
    }

    private static int columnOffset(int colIndex) {
        if (colIndex % 2 == 0) return ((colIndex * 11) >> 1) + (colIndex >> 1);
        else return ((colIndex >> 1) * 11) + ((colIndex > 1) ? ((colIndex >> 1) + 6) : 6);
    }

    private static void drawCountdown() {
        int timeLeft;
        if (animStep == 6) timeLeft = 30000 - (bonusDeadline - bonusStart);
        else if (animStep == 8) timeLeft = 30000;
        else timeLeft = 30000 - (accumulatedTicks - bonusStart);
        if (bonusPoints + timeLeft > 10000 && timeLeft <= 10000)
            addMessage(strings[54], 16711680, 56, 103, 250, 16776960);
        int secs = timeLeft / 1000;
        if (secs < 0) secs = 0;
        graphics.setColor(0);
        graphics.fillRect(158, 151, 23, 13);
        // Below ten seconds the number blinks, except while the bonus state is shown
        if (animStep == 6 || animStep == 7 || animStep != 8 && timeLeft > 10000 || timeLeft / 250 % 2 == 0) {
            drawText(new StringBuffer().append(secs).toString(), 169, 162, 33);
        }
    }

    private static void drawMovingSprites() {
        setClipRect(9, 23, 95, 161);
        int phase = animPhase;
        for (int i = 0; i < entryCount; i++) {
            int motionType = entries[i].motion;
            int pieceType = entries[i].piece;
            int entryCol = entries[i].column;
            int entryRow = entries[i].row;
            int ox = 0;
            int oy = 0;
            ox -= 5;
            if (motionType == 0) {
                oy += 10 - ((10 * cosScaled(90 * phase / (1000), 1024)) / 1024);
                ox += (6 * sinScaled(90 * phase / (1000), 1024)) / 1024;
            } else if (motionType == 1) {
                oy += 10 - ((10 * cosScaled(90 * phase / (1000), 1024)) / 1024);
                ox -= 2 + (6 * sinScaled(90 * phase / (1000), 1024)) / 1024;
            } else if (motionType == 2) {
                oy += 10 * phase / (1000);
            } else if (motionType == 4) {
                ox += 6 * phase / (1000);
            } else if (motionType == 3) {
                ox -= 6 * phase / (1000);
            } else if (motionType == 7) {
                oy += 10 - ((10 * cosScaled(90 * phase / (1000), 1024)) / 1024);
                ox += (12 * sinScaled(90 * phase / (1000), 1024)) / 1024;
            } else if (motionType == 8) {
                oy += 10 - ((10 * cosScaled(90 * phase / (1000), 1024)) / 1024);
                ox -= 2 + (12 * sinScaled(90 * phase / (1000), 1024)) / 1024;
            }
            drawPieceSprite(pieceType, 9 + columnOffset(entryCol) + ox, 23 + 10 * (entryRow - 2) + oy);
        }
        setClipRect(0, 0, 208, 208);
    }

    private static void heightOf() {
        entryCursor = 0;
        cellWidth = 0;
        for (char ch = 'a'; ch <= 'z'; ch++) {
            int w = stringWidth2(0, ch + "");
            if (w > cellWidth) cellWidth = w;
        }
        for (char A = 'A'; A <= 'Z'; A++) {
            int w = stringWidth2(0, A + "");
            if (w > cellWidth) cellWidth = w;
        }
        if (stringWidth2(0, "_") > cellWidth) cellWidth = stringWidth2(0, "_");
        if (stringWidth2(0, "<") > cellWidth) cellWidth = stringWidth2(0, "<");
        if (stringWidth2(0, ">") > cellWidth) cellWidth = stringWidth2(0, ">");
        cellHeight = (176 + 7 - stringWidth2(0, "_")) / cellWidth;
        if (cellHeight > 8) cellHeight = 8;
        entryLength = 1;
        flagAl = false;
        alertTimer = -1;
    }

    private static void initGame() {
        errorText = null;
        stopMusic();
        canMoveLeft = false;
        canMoveRight = false;
        flagAn = false;
        flagAm = false;
        counterCu = 0;
        loadGroup(3);
        loadTileGroup(2);
        initSineTable();
        bonusTimer2 = 0;
        bonusLevel = 0;
        animFrame = 0;
        bonusCount = 0;
        messages = new Message[10];
        for (int i = 0; i < 10; i++) {
            messages[i] = new Message();
        }
        counterBm = 0;
        counterBn = 0;
        bonusUnlocked = false;
        for (int i = 47; i <= 54; i++) {
            if (stringWidth2(1024, strings[i]) >= 93) {
                bonusUnlocked = true;
            }
        }
        animTarget = 0;
        animCurrent = 0;
        awardCount = 0;
        comboCount = 0;
        cheatMode = true;
        bonusAwarded = new boolean[8];
        for (int i = 0; i < 7; i++) bonusAwarded[i] = false;
        counterBt = 2;
        counterBu = 9;
        blocks = new Block[128];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new Block();
            blocks[i].row = -1;
            blocks[i].column = -1;
        }
        activeSlot = -1;
        cellLocked = new boolean[144];
        for (int i = 0; i < cellLocked.length; i++) cellLocked[i] = false;
        clearedRows = new int[0];
        clearedTypes = new boolean[8];
        typeCounts = new int[8];
        moveCount = 0;
        if (flagAl) {
            board = new int[144];
            for (int i = 0; i < 144; i++) board[i] = 0;
            initPieces(false);
            entries = new Layer[240];
            entryCount = 0;
            for (int i = 0; i < 240; i++) {
                entries[i] = new Layer();
            }
            queuedColumns = new int[3];
            queuedRows = new int[3];
            queuedTypes = new int[3];
            queuedCount = 0;
            pendingColumns = new int[3];
            pendingRows = new int[3];
            pendingTypes = new int[3];
            counterCb = 0;
            loadState();
            flagAl = false;
            if (animStep != 8) {
                returnToMenu(false);
            }
        } else {
            loadLevelParams();
            board = new int[144];
            for (int i = 0; i < 144; i++) board[i] = 0;
            initPieces(true);
            entries = new Layer[240];
            entryCount = 0;
            for (int i = 0; i < 240; i++) {
                entries[i] = new Layer();
            }
            queuedColumns = new int[3];
            queuedRows = new int[3];
            queuedTypes = new int[3];
            queuedCount = 0;
            pendingColumns = new int[3];
            pendingRows = new int[3];
            pendingTypes = new int[3];
            counterCb = 0;
            animTarget = 0;
            animCurrent = 0;
            cheatMode = true;
            generateBoard();
            animStep = 8;
        }
        finished2 = false;
        needsRedraw = true;
    }

    private static void resetGame() {
        loadStringGroup(3);
        unloadTileGroup(2);
        counterCb = 0;
        pendingColumns = null;
        pendingRows = null;
        pendingTypes = null;
        for (int i = 0; i < 240; i++) entries[i] = null;
        entries = null;
        entryCount = 0;
        queuedColumns = null;
        queuedRows = null;
        queuedTypes = null;
        queuedCount = 0;
        currentPiece = null;
        nextPiece = null;
        if (board != null) board = null;
        for (int i = 0; i < blocks.length; i++) blocks[i] = null;
        blocks = null;
        activeSlot = -1;
        cellLocked = null;
        clearedRows = null;
        bonusAwarded = null;
        clearedTypes = null;
        typeCounts = null;
        for (int i = 0; i < 10; i++) messages[i] = null;
        messages = null;
        counterBm = 0;
        counterBn = 0;
        shapeTable = null;
        if (entryLength > 30) entryLength = 30;
        stopMusic();
        playSound(0, 0);
    }

    private static void handleKeyPress(int key) {
        if (!exitPending && (flagJ || !altIconShown)) {
            if (animStep == 6 || animStep == 7 || animStep == 8) {
                boolean flagE = false;
                if (barValue > 0) flagE = true;
                boolean flagF = false;
                if (barValue < barMax) flagF = true;
                boolean leftPressed = false;
                boolean rightPressed = false;
                if (barValue > 0 && matchesKey(key, 131072)) {
                    stepScroll(4);
                    boolean tmp = false;
                    if (barValue > 0) tmp = true;
                    leftPressed = tmp;
                } else if (barValue < barMax && matchesKey(key, 131074)) {
                    stepScroll(2);
                    boolean tmp = false;
                    if (barValue < barMax) tmp = true;
                    rightPressed = tmp;
                }
                if ((flagE && !leftPressed) || (flagF && !rightPressed)) {
                    needsRedraw = true;
                }
            }
        }
        if (animStep == 8 && matchesKey(key, 262148)) {
            returnToMenu(true);
            return;
        }
        if (matchesKey(key, 131080)) {
            setupScreen();
        }
        if (animStep == 8) {
            if (matchesKey(key, 131103)) {
                returnToMenu(true);
            }
            return;
        }
        if (animStep == 0) {
            if (matchesKey(key, 131099) && !dropLocked && isFreeBelow()) {
                int knotVal = currentPiece.top;
                int bankVal = currentPiece.middle;
                int pipeVal = currentPiece.bottom;
                if (currentPiece.flipped) {
                    currentPiece.middle = pipeVal;
                    currentPiece.bottom = bankVal;
                } else {
                    currentPiece.top = pipeVal;
                    currentPiece.bottom = knotVal;
                }
                currentPiece.flipped = !currentPiece.flipped;
            }
            if (matchesKey(key, 131097) && !dropLocked) {
                int tmp = currentPiece.middle;
                currentPiece.middle = currentPiece.top;
                currentPiece.top = tmp;
            }
            if (matchesKey(key, 131095)) {
                dropLocked = true;
                while (!isCollidingBelow()) {
                    currentPiece.row++;
                }
                initSearch();
            }
            if (isKeyDown(131091)) {
                canMoveLeft = true;
                if (!dropLocked) {
                    leftPressTime = accumulatedTicks;
                    if (canShiftLeft()) currentPiece.column--;
                }
            }
            if (isKeyDown(131093)) {
                canMoveRight = true;
                if (!dropLocked) {
                    rightPressTime = accumulatedTicks;
                    if (canShiftRight()) currentPiece.column++;
                }
            }
        }
    }

    private static void handleKeyRelease(int key) {
        if (matchesKey(key, 131091)) canMoveLeft = false;
        else if (matchesKey(key, 131093)) canMoveRight = false;
    }

    private static void enterResultState() {
        animStep = 7;
        resultTimer = 0;
    }

    static final class Message {
        public String text;
        public boolean active;
        public int timer;
        public int x;
        public int y;
        public int color;
        public int outlineColor;
        public int duration;
        public int startTime;
    }

    static final class Block {
        public int column;
        public int row;
    }

    static final class Layer {
        public int column;
        public int row;
        public int piece;
        public int motion;
    }
}
