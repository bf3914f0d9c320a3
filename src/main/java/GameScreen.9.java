import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int bitIndex;
    public static int cursor;

    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();

    public static boolean dataLoaded = false;

    public static byte[] readBuffer = new byte[4096];
    public static byte[] dataBuffer = new byte[15967];

    public static Image[] sprites = new Image[64];

    public static int textX;
    public static int cachedCanvasKey = -1;

    public static int bufferOffset = 0;
    public static int bufferLength = 0;

    public static int screenWidth = 208;

    public static int accumulatedTicks;
    public static int bonusPoints;
    public static boolean blinkPhase;

    public static byte[] levelData;
    public static short[] flags;
    public static int[] intTable;

    public static long startTime = 0L;

    public static String[] strings = new String[64];
    public static int[] highScores = new int[20];
    public static boolean[] achievementFlags = new boolean[20];

    public static Graphics graphics;

    public static boolean firstFrame;
    public static boolean needsRedraw;

    public static GameMidlet app;

    public static Thread gameThread;
    public static GameScreen instance;

    public static int[] intsFive = new int[5];

    public static int auxCounter;

    public static int bonusTimer;
    public static int auxValue;
    public static int cacheKey;
    public static int[] columnHeights;
    public static int auxIndex;
    public static int barMax;
    public static int[] cellValues = new int[140];
    public static byte[] bytesMax = new byte[140];
    public static int clearCount;
    public static int clipWidth;
    public static int barY;
    public static int barWidth;

    public static int auxOffset;
    public static int activeStyle;
    public static int barValue;
    public static int columnWidth;
    public static int auxMark;
    public static int bonusX;
    public static int bonusY;
    public static int bestTime;
    public static int auxLimit;
    public static int auxStage;
    public static int auxMode;
    public static int arrowSize;
    public static int alertTimer;
    public static int messageStart;
    public static int messageCount;
    public static int animTarget;
    public static int animCurrent;
    public static boolean cheatMode;
    public static boolean[] bonusAwarded;
    public static int awardCount;

    public static int[] board;
    public static boolean[] clearedTypes;
    public static int[] cellTypeCounts;
    public static int moveCount;
    public static Cursor currentPiece;
    public static Cursor nextPiece;
    public static boolean dropLocked;

    public static int lastRightMoveTime;
    public static int lastLeftMoveTime;
    public static boolean gameOver;
    public static boolean facingLeft;
    public static Layer[] entries;

    public static int entryCount;
    public static boolean bonusActive;
    public static int anchorIndexA;
    public static int anchorIndexB;
    public static int animPhase;
    public static int bonusTimer2;
    public static int bonusLevel;
    public static int animFrame;

    public static int bonusCount;
    public static boolean finished;

    public static int animStep;

    public static int currentLevel;
    public static int displayedLevel;
    public static int bombsLeft;

    public static int displayedBombs;
    public static int initialBombs;

    public static int bombChance;
    public static int levelSetting3;
    public static int levelSetting4;
    public static int speedSetting;
    public static int fallInterval;
    public static boolean hurryShown;
    public static int minCellValue;
    public static int maxCellValue;

    public static int bonusTime;
    public static boolean altIconShown;
    public static int bonusStart;
    public static boolean levelStarting;
    public static int levelClearStart;
    public static int gameOverStart;
    public static boolean drawBlocked;
    public static boolean exitRequested;
    public static boolean overlayActive;
    public static boolean canMoveLeft;
    public static boolean canMoveRight;
    public static boolean levelClearShown;
    public static int cellHeight;
    public static int drawCount;
    public static int blinkStartTime;

    private static void updateEndPhase() {
        if (gameOverStart == 0) {
            gameOverStart = accumulatedTicks;
        } else if (accumulatedTicks >= gameOverStart + 3500) {
            if (alertTimer != 0) {
                alertTimer = 0;
                loadHighScores(alertTimer);
            }
            if (animTarget >= columnHeights[9]) {
                String message;
                drawTextLine(message = promptText(strings[62], "", 63, cellHeight), animTarget, currentLevel);
            }
            deleteRecord("mrg_pup_sd");
            flags[165] = 2;
            setSoundEnabled(false);
            setPendingKey(6);
            gameOver = true;
            finished = true;
        }
    }

    private static void advanceLevel(boolean flag) {
        drawBlocked = false;
        animStep = 6;
        int nextLevel;
        if ((nextLevel = currentLevel + 1) > levelData[4]) {
            if (nextLevel >= 30 ) {
                levelData[4] = (byte) 0x1e;
            } else {
                levelData[4] = (byte) nextLevel;
            }
        }
        if (!altIconShown) {
            animTarget += 1000 * currentLevel;
        }
        int i = 0;
        while (i < 7) {
            bonusAwarded[i] = false;
            ++i;
        }
        awardCount = 0;
        levelClearStart = 0;
        levelClearShown = !flag;
    }

    private static void updateNextLevelPhase() {
        if (levelClearStart == 0) {
            levelClearStart = accumulatedTicks;
        } else if (!levelClearShown && accumulatedTicks >= levelClearStart + 1200) {
            levelClearShown = true;
        } else if (accumulatedTicks >= levelClearStart + 4200) {
            messageStart = 0;
            messageCount = 0;
            currentLevel++;
            if (currentLevel > 99) {
                currentLevel = 99;
            }
            loadLevelParams();
            generateBoard();
            spawnPiece();
            saveState();
            saveOptions();
            animStep = 8;
        }
    }

    private static boolean updateGame() {
        if (finished) {
            return false;
        }
        overlayActive = false;
        if (exitRequested) {
            if (animStep == 0 || animStep == 8 || animStep == 7) {
                saveState();
                finished = true;
                return false;
            }
            animPhase = 1000;
        }
        if (animStep == 0) {
            if (levelStarting) {
                needsRedraw = true;
                levelStarting = false;
                currentPiece.lastDropTime = bonusStart = accumulatedTicks;
                currentPiece.dropOffset = 0;
            }
            if (bombsLeft != initialBombs && moveCount <= 0) {
                animTarget += currentLevel * 500 + 10 * currentLevel * bombsLeft;
                addMessage(strings[49], 16711680, 56, 103, 250, 16776960);
                advanceLevel(true);
                return true;
            }
            if (altIconShown) {
                if (accumulatedTicks >= bonusStart + 30000) {
                    advanceLevel(false);
                    return true;
                }
            } else {
                if (bombsLeft <= 0) {
                    if (bombsLeft != initialBombs && moveCount <= 0) {
                        animTarget += currentLevel * 500 + 10 * currentLevel * bombsLeft;
                        addMessage(strings[49], 16711680, 56, 103, 250, 16776960);
                    }
                    advanceLevel(true);
                    return true;
                }
                if (!hurryShown && 400 * bombsLeft / initialBombs <= 100) {
                    hurryShown = true;
                    fallInterval = (fallInterval << 1) / 3;
                    addMessage(strings[53], 16711680, 56, 103, 250, 16776960);
                }
            }
            if (isKeyDown(131091) && canMoveLeft && !dropLocked && accumulatedTicks >= lastLeftMoveTime + 100) {
                lastLeftMoveTime = accumulatedTicks;
                if (canShiftLeft()) {
                    currentPiece.column--;
                }
            }
            if (isKeyDown(131093) && canMoveRight && !dropLocked && accumulatedTicks >= lastRightMoveTime + 100) {
                lastRightMoveTime = accumulatedTicks;
                if (canShiftRight()) {
                    currentPiece.column++;
                }
            }
            updatePieceFall();
        }
        if (animStep == 1) {
            int ticks = bonusPoints * 1000 / 256;
            animPhase += ticks;
            if (animPhase >= 1000) {
                while (animPhase >= 1000) {
                    animPhase -= 1000;
                }
                int i = 0;
                while (i <= 2) {
                    if (entries[i].direction == 3 || entries[i].direction == 1) {
                        entries[i].column--;
                    } else if (entries[i].direction == 4 || entries[i].direction == 0) {
                        entries[i].column++;
                    } else if (entries[i].direction == 8) {
                        entries[i].column-=2;
                    }
                    else if (entries[i].direction == 7) {
                        entries[i].column+=2;
                    }
                    if (entries[i].direction == 1 || entries[i].direction == 0 || entries[i].direction == 8 || entries[i].direction == 7 || entries[i].direction == 2) {
                        entries[i].row++;
                    }
                    if (i == 2 && !tryExtend()) {
                        commitPending();
                    }
                    ++i;
                }
            }
        }
        if (animStep == 2) {
            int ticks;
            if ((ticks = bonusPoints * 1000 / 256) < 1) {
                ticks = 1;
            }
            animPhase += ticks;
            if (animPhase >= 1000) {
                while (animPhase >= 1000) {
                    animPhase -= 1000;
                }
                int i = entryCount >> 1;
                while (i >= 0) {
                    siftDown(i,entryCount);
                    --i;
                }
                i = entryCount - 1;
                while (i > 0) {
                    swapEntries(0,i);
                    
                    siftDown(0,i);
                    
                    --i;
                }
                anchorIndexA = entryCount;
                anchorIndexB = 0;
                while (anchorIndexB < anchorIndexA) {
                    int index = anchorIndexB;
                    clearEdges(entries[index].column, entries[index].row, entries[index].direction);
                    int nextColumn = entries[index].column;
                    int nextRow = entries[index].row;
                    if (entries[index].direction == 2 || entries[index].direction == 1 || entries[index].direction == 0) {
                        nextRow++;
                    }
                    if (entries[index].direction == 3 || entries[index].direction == 1) {
                        nextColumn--;
                    }
                    if (entries[index].direction == 4 || entries[index].direction == 0) {
                        nextColumn++;
                    }                     
                    addSegment(nextColumn,nextRow,entries[index].value);
                    entries[index].column = -1;
                    anchorIndexB++;
                }
                int lastIndex = -1;
                int source = 0;
                while (source < entryCount) {
                    if (entries[source].column != -1 && lastIndex != source) {
                        entries[++lastIndex].column = entries[source].column;
                        entries[lastIndex].row = entries[source].row;
                        entries[lastIndex].value = entries[source].value;
                        entries[lastIndex].direction = entries[source].direction;
                        entries[source].column = -1;
                    }
                    ++source;
                }
                entryCount = lastIndex + 1;
                if (entryCount == 0) {
                    if (bonusActive) {
                        animTarget += 10;
                    }
                    animStep = 3;
                }
            }
        }
        if (animStep == 3) {
            updatePlay();
        }
        if (animStep == 4) {
            updateIdle();
        }
        if (animStep == 5) {
            animStep = 2;
        }
        if (animStep == 6) {
            updateNextLevelPhase();
        }
        if (animStep == 7) {
            updateEndPhase();
        }
        if (finished) {
            return false;
        }
        if (accumulatedTicks > bonusLevel + 128) {
            bonusLevel = accumulatedTicks;
            animFrame = (animFrame + 1) % 4;
        }
        // Messages are kept in a ring of 10 slots.
        if (messageCount > 0) {
            int start;
            int end;
            int wrapStart;
            int wrapEnd;
            if (messageStart + messageCount < 10) {
                start = messageStart;
                end = messageStart + messageCount - 1;
                int n = -1;
                wrapStart = n;
                wrapEnd = n;
            } else {
                start = messageStart;
                end = 9;
                wrapStart = 0;
                wrapEnd = messageStart + messageCount - 1 - 10;
            }
            int j = start;
            while (j <= end) {
                updateMessage(j);
                ++j;
            }
            if (wrapStart != -1) { 
                j = wrapStart;
                while (j <= wrapEnd) {
                    updateMessage(j);
                    ++j;
                }
            }
        }
        firstFrame = true;
        return true;
    }

    private static void drawGame() {
        drawCount++;
        if (drawBlocked || exitRequested || overlayActive) {
            return;
        }
        if (needsRedraw) {
            drawBoardFrame();
            drawBoard();
            drawTile(8, 110, 15, 20, 0);
            drawLevelMarker();
            displayedLevel = currentLevel;
            graphics.setColor(0);
            graphics.fillRect(129, 151, 23, 13);
            drawText(new StringBuffer().append(displayedLevel).toString(), 140, 162, 33);
            if (accumulatedTicks > bonusTimer2 + 128) {
                bonusTimer2 = accumulatedTicks;
                graphics.setColor(0);
                graphics.fillRect(129, 175, 51, 13);
                drawText(formatThousands(tickAnimation()), 155, 186, 33);
            } else if (needsRedraw) {
                graphics.setColor(0);
                graphics.fillRect(129, 175, 51, 13);
                drawText(formatThousands(animCurrent), 155, 186, 33);
            }
            if (altIconShown) {
                drawCountdown();
            } else {
                int shown = 0;
                if (bombsLeft >= 0) {
                    shown = bombsLeft;
                }
                displayedBombs = shown;
                graphics.setColor(0);
                graphics.fillRect(158, 151, 23, 13);
                if (animStep == 6 || animStep == 7 || animStep != 8 && displayedBombs > 20 || (accumulatedTicks - blinkStartTime) / 250 % 2 == 0) {
                    drawText(new StringBuffer().append(displayedBombs).toString(), 169, 162, 33);
                }
            }
        } else {
            if (currentLevel != displayedLevel) {
                displayedLevel = currentLevel;
                graphics.setColor(0);
                graphics.fillRect(129, 151, 23, 13);
                drawText(new StringBuffer().append(displayedLevel).toString(), 140, 162, 33);
            }
            if (cheatMode || animTarget != animCurrent) {
                if (accumulatedTicks > bonusTimer2 + 128) {
                    bonusTimer2 = accumulatedTicks;
                    graphics.setColor(0);
                    graphics.fillRect(129, 175, 51, 13);
                    drawText(formatThousands(tickAnimation()), 155, 186, 33);
                } else if (needsRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(129, 175, 51, 13);
                    drawText(formatThousands(animCurrent), 155, 186, 33);
                }
            }
            if (altIconShown) {
                drawCountdown();
            } else if (displayedBombs <= 20 || bombsLeft != displayedBombs) {
                int shown = 0;
                if (bombsLeft >= 0) {
                    shown = bombsLeft;
                }
                displayedBombs = shown;
                graphics.setColor(0);
                graphics.fillRect(158, 151, 23, 13);
                if (animStep == 6 || animStep == 7 || animStep != 8 && displayedBombs > 20 || (accumulatedTicks - blinkStartTime) / 250 % 2 == 0) {
                    drawText(new StringBuffer().append(displayedBombs).toString(), 169, 162, 33);
                }
            }
        }
        
        graphics.setColor(0);
        graphics.fillRect(129, 119, 23, 21);
        drawPieceSprite(nextPiece.topTile, 135, 119);
        drawPieceSprite(nextPiece.leftTile, 129, 129);
        drawPieceSprite(nextPiece.rightTile, 141, 129);
        graphics.setColor(0);
        graphics.fillRect(9, 23, 95, 161);
        drawButtons();
        drawBoardTiles(true);
        if (animStep == 8) {
            if (altIconShown) {
                drawCountdown();
            } else {
                int shown = 0;
                if (bombsLeft >= 0) {
                    shown = bombsLeft;
                }
                displayedBombs = shown;
                graphics.setColor(0);
                graphics.fillRect(158, 151, 23, 13);
                if (animStep == 6 || animStep == 7 || animStep != 8 && displayedBombs > 20 || (accumulatedTicks - blinkStartTime) / 250 % 2 == 0) {
                    drawText(new StringBuffer().append(displayedBombs).toString(), 169, 162, 33);
                }
            }
            String text;
            if (altIconShown) {
                text = replacePlaceholder(strings[61], new StringBuffer().append(currentLevel).toString(), 1);
            } else {
                String inner;
                text = replacePlaceholder(inner = replacePlaceholder(strings[60], new StringBuffer().append(currentLevel).toString(), 1), new StringBuffer().append(bombsLeft).toString(), 2);
            }
            drawMessageBox(text, 6, 6, 12);
        } else if (animStep == 0) {
            drawActivePiece();
        } else if (animStep == 1) {
            drawMovingSprites();
        } else if (animStep == 2) {
            drawMovingSprites();
            drawQueuedPieces();
        } else if (animStep != 3) {
            if (animStep == 4) {
                int row = 2;
                while (row <= 17) {
                    int y = 23 + 10 * (row - 2);
                    int col = 0;
                    while (col <= 7) {
                        int value = board[row * 8 + col];
                        int x = 9 + columnOffset(col << 1);
                        if (row % 2 != 1) {
                            x += 6;
                        }
                        if (value >= 34 && value <= 41) {
                            if (!facingLeft) {
                                value -= 32;
                            }
                            drawPieceSprite(value, x, y);
                        } else if (value == 42 || value == 43) {
                            int frame;
                            if (accumulatedTicks >= bonusCount + 1536) {
                                bonusCount = accumulatedTicks;
                                frame = 0;
                            } else if (accumulatedTicks >= bonusCount + 768) {
                                frame = 3;
                            } else if (accumulatedTicks >= bonusCount + 512) {
                                frame = 2;
                            } else if (accumulatedTicks >= bonusCount + 256) {
                                frame = 1;
                            } else {
                                frame = 0;
                            }
                            if (value == 42) {
                                drawTile(35 + frame, x, y, 20, 0);
                            } else if (value == 43) {
                                if (accumulatedTicks < bonusCount + 128) {
                                    drawHighlightGrid(col, row);
                                }
                                drawTile(31 + frame, x, y, 20, 0);
                            }
                        } else if (value == 44) {
                            drawPieceSprite(12, x, y);
                        }
                        ++col;
                    }
                    ++row;
                }
            } else if (animStep == 5) {
                drawMovingSprites();
            } else if (animStep == 7) {
                drawMessages();
                drawMessageBox(strings[46], 6, 6, 12);
            } else if (animStep == 6) {
                drawMessages();
                if (altIconShown && (bombsLeft == initialBombs || moveCount > 0)) {
                    drawMessageBox(strings[45], 6, 6, 12);
                } else if (currentLevel >= 30) {
                    drawMessageBox(replacePlaceholder(strings[44], new StringBuffer().append(currentLevel).toString(), 1), 6, 6, 12);
                } else {
                    String rule;
                    if (currentLevel <= 5) {
                        rule = strings[55];
                    } else if (currentLevel <= 10) {
                        rule = strings[56];
                    } else if (currentLevel <= 15) {
                        rule = strings[57];
                    } else {
                        rule = strings[58];
                    }
                    drawMessageBox(replacePlaceholder(new StringBuffer().append(strings[43]).append('\n').append(rule).toString(), new StringBuffer().append(currentLevel).toString(), 1), 6, 6, 12);
                }
            }
        }
        if (animStep != 7 && animStep != 6) {
            drawMessages();
        }
        needsRedraw = false;
    }

    private static void loadLevelParams() {
        int level = currentLevel;
        if (currentLevel > 31) {
            level = 31;
        }
        int[] levelParams = loadIntChunk(intTable[6 + (2 + level - 1) * 3], intTable[6 + ((2 + level - 1) * 3 + 1)], intTable[6 + ((2 + level - 1) * 3 + 2)], (int[])null);
        boolean altIcon = false;
        if (levelParams[0] == 1) {
            altIcon = true;
        }
        altIconShown = altIcon;
        bombsLeft = levelParams[1];
        bombChance = levelParams[2];
        levelSetting3 = levelParams[3];
        levelSetting4 = levelParams[4];
        speedSetting = levelParams[5];
        minCellValue = levelParams[6];
        maxCellValue = levelParams[7];
        if (bombsLeft == -1) {
            bombsLeft = 300 + 5 * (level - 16);
            if (bombsLeft > 999) {
                bombsLeft = 999;
            }
        }
    }

    private static void generateBoard() {
        int level = currentLevel;
        if (currentLevel > 31) {
            level = 31;
        }
        drawBlocked = false;
        int[] cells = loadIntChunk(intTable[6 + (33 + level - 1) * 3], intTable[6 + ((33 + level - 1) * 3 + 1)], intTable[6 + ((33 + level - 1) * 3 + 2)], (int[])null);
        int i = 0;
        while (i < 12 * 12) {
            board[i] = cells[i];
            ++i;
        }
        initialBombs = bombsLeft;
        displayedBombs = bombsLeft;
        fallInterval = 8192 * speedSetting / 7;
        hurryShown = false;
        clearCellGroup();
        int i2 = 2;
        while (i2 <= 17) {
            int j = 0;
            while (j <= 7) {
                if (board[i2 * 8 + j] == 1) {
                    int group;
                    // Re-roll the cell until it does not complete a group of four.
                    do {
                        clearCellGroup();
                        int value = minCellValue + randomNonNegative() % (maxCellValue - minCellValue + 1);
                        board[i2 * 8 + j] = value;
                    } while ((group = findGroupSize(j, i2)) >= 4);

                    clearCellGroup();
                }
                ++j;
            }
            ++i2;
        }
        moveCount = 0;
        i2 = 0;
        while (i2 < 8) {
            cellTypeCounts[i2] = 0;
            clearedTypes[i2] = false;
            ++i2;
        }
        i2 = 0;
        while (i2 < 12 * 12) {
            int cell;
            if ((cell = board[i2]) >= 2 && cell <= 9) {
                cellTypeCounts[cell - 2]++;
                moveCount++;
            }
            ++i2;
        }
        bonusTime = 3;
        levelStarting = true;
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet app) {
        super(false);
        this.app = app;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
