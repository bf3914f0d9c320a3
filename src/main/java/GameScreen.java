/*
 * Runs a complete MIDP game on one full-screen GameCanvas whose state is entirely static. The
 * thread created by the constructor executes run(), which reads an index resource, loads core
 * assets and then loops: it updates the clocks, drains the key queue that keyPressed and
 * keyReleased fill under lock, advances either the table-driven menu system or the puzzle game,
 * then asks paint() for a frame and yields until it is done. Tiles arrive as raw palette-indexed
 * pixels and are turned into in-memory PNGs (stored-deflate IDAT, CRC-32 and Adler-32) so
 * Image.createImage can decode them, together with mirrored and transposed variants. Options, high
 * scores and a saved game persist in RMS record stores. The game drops three-ball pieces onto an
 * 18-row board whose rows alternate by half a cell, and removes connected groups of four or more
 * through the numbered gamePhase state machine.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All fields are static and shared between the game thread and the system's key, visibility and
 * paint callbacks; only the key queue is guarded, by the lock object.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * CRC-32 lookup table, built on first use by updateCrc.
     */
    public static int[] crcTable;
    /**
     * Running CRC of the chunk being written; writeChunk presets it to -1 and writes its inverse.
     */
    public static int crc;
    /**
     * Write cursor into dataBuffer while a PNG is built; pngSize keeps the final length for
     * createImage.
     */
    public static int pngWritePos;
    public static int pngSize;
    /**
     * ASCII chunk type names; each is written before a chunk's data and is covered by that chunk's
     * CRC.
     */
    public static final byte[] IHDR_CHUNK = "IHDR".getBytes();
    public static final byte[] PLTE_CHUNK = "PLTE".getBytes();
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    /**
     * RGB565 colours per palette from resource "p"; entry 0 of each palette is never loaded and
     * stays 0.
     */
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Data of the chunk being written; its 4096 bytes cap each stored deflate block at 4087 data
     * bytes plus a 5-byte block header.
     */
    public static byte[] chunkBuffer = new byte[4096];
    /**
     * PNG output grows from offset 0 while the raw pixels of the tile being encoded sit near the
     * end of the same array.
     */
    public static byte[] dataBuffer = new byte[15967];
    /**
     * Palette, orientation and source size of the tile currently being decoded.
     */
    public static int tilePalette;
    public static boolean tileTransposed;
    public static int srcTileWidth;
    public static int srcTileHeight;
    /**
     * Unchanged copy of the current tile's pixels; every transform reads from it and rewrites
     * dataBuffer.
     */
    public static byte[] rawTile = new byte[15967];
    /**
     * Offset in dataBuffer where the raw pixels of the current tile start.
     */
    public static int tileOffset;
    /**
     * Decoded images by slot; a tile's transformed variants occupy the slots right after its base
     * image.
     */
    public static Image[] sprites = new Image[64];
    /**
     * spriteTransforms[k] is the transform code of the image stored in slot k+1; 15 ends a tile's
     * list of variants.
     */
    public static int[] spriteTransforms = new int[64];
    public static int tileHeaderSize;
    /**
     * Sound state: which groups are loaded, the music entry currently playing (-1 for none), the
     * stored music bytes, the single Player, the Sound clips and the effect entry playing (-1 for
     * none).
     */
    private static boolean[] soundGroupLoaded;
    private static int musicIndex;
    private static byte[][] musicData;
    /**
     * Attached to every Player created; it ignores all events.
     */
    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static Sound[] soundClips;
    private static int sfxIndex;
    private static boolean soundInitialized = false;
    /**
     * Fonts picked by fontFor: id 0 small bold proportional, 1 medium bold proportional, 2 large
     * plain proportional, 16 small plain system font.
     */
    public static Font smallBoldFont = Font.getFont(64, 1, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font largeFont = Font.getFont(64, 0, 16);
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * Colour of shadows and outlines drawn by drawOutlinedString.
     */
    public static int textOutlineColor;
    /**
     * applyFont cache: setFont is skipped while the Graphics, the frame number and the font id all
     * match.
     */
    public static int cachedFontId = -1;
    public static int cachedFontFrame = -1;
    public static Graphics cachedFontGraphics = null;
    /**
     * Last clip set through setClipRect; starts as the full 208x208 screen.
     */
    public static int clipRectX = 0;
    public static int clipRectY = 0;
    public static int clipRectWidth = 208;
    public static int clipRectHeight = 208;
    /**
     * Timing: frameNo counts updates, elapsed is smoothed milliseconds since clockStart,
     * realElapsed the raw value, frameDelta this frame's step, and accumulatedTicks the game clock
     * that advances only while playing.
     */
    public static int frameNo;
    public static int elapsed;
    public static int accumulatedTicks;
    public static int frameDelta;
    /**
     * Flips about every 300 ms for blinking selections and cursors; blinkTime is when it last
     * flipped.
     */
    public static boolean blinkPhase;
    public static int blinkTime;
    public static boolean clockPaused;
    public static int realElapsed;
    public static int prevElapsed;
    public static int historyCount;
    public static int avgFrameMs;
    public static int clockStart;
    /**
     * realElapsed of the last four frames, oldest first, used to average the frame time.
     */
    public static int[] frameHistory = new int[4];
    /**
     * Five bytes persisted in record "ropt": [0] sound on, [1] lights on, [2] volume 0..64, [4]
     * highest unlocked level.
     */
    public static byte[] options;
    /**
     * Index tables read from resource "i"; dataTable holds group bounds, key sets and menu
     * definitions, offsetTable resource offsets and sizes.
     */
    public static byte[] soundTypes;
    public static short[] dataTable;
    public static int[] offsetTable;
    /**
     * coreLoaded lets loading steps paint the loading view; assetsReady means that view may draw
     * its background and text.
     */
    public static boolean coreLoaded;
    public static boolean assetsReady;
    /**
     * Volume read from the options record, restored when sound is switched on.
     */
    public static byte savedVolume;
    /**
     * Requests the one-off loading notice on the next loading paint; loadingDots cycles its
     * trailing dots.
     */
    public static boolean loadingNoticePending;
    public static int loadingDots;
    /**
     * The single open resource stream, or null when none is open.
     */
    public static DataInputStream dataStream;
    /**
     * Whether the backlight may be forced on; lightsRefreshTime is the realElapsed value when it
     * was last set.
     */
    public static boolean lightsAllowed = true;
    public static long lightsRefreshTime = 0L;
    /**
     * Text strings, loaded and freed in groups whose bounds come from dataTable.
     */
    public static String[] strings = new String[64];
    /**
     * Key events queued by the event thread (shifted code plus press or release) and drained by
     * processKeys; keysHeld tracks which shifted codes 0..79 are down.
     */
    public static int[] keyQueue = new int[20];
    public static boolean[] keysHeld = new boolean[80];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueSize = 0;
    /**
     * Set by every key event; the wait for a painted frame keeps going while events arrive.
     */
    public static boolean keyEventArrived;
    /**
     * Graphics of the paint in progress; drawing code uses it only while updateScreen runs inside
     * paint.
     */
    public static Graphics graphics;
    /**
     * Paint handshake: paintRequested lets paint draw, paintDone reports that the requested frame
     * was drawn.
     */
    public static boolean paintRequested = false;
    public static boolean paintDone;
    /**
     * Streams used for record serialisation, set before use and cleared afterwards.
     */
    public static ByteArrayOutputStream byteBuffer;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    /**
     * gameInProgress means a game exists, possibly paused in the menu; playing means the game loop
     * owns the frame and the game clock runs.
     */
    public static boolean gameInProgress;
    public static boolean playing;
    /**
     * showLoading makes paint draw the loading view, canvasHidden pauses the loops, repaintNeeded
     * asks run for a frame, needsRedraw forces a full redraw.
     */
    public static boolean showLoading;
    public static boolean canvasHidden;
    public static boolean repaintNeeded;
    public static boolean needsRedraw;
    /**
     * The owning midlet, used to exit.
     */
    public static GameMidlet app;
    /**
     * The game thread; setting it to null makes every loop return at its next check.
     */
    public static Thread gameThread;
    public static GameScreen instance;
    /**
     * Time of the last key press, used to idle the menu after 10 s without keys.
     */
    public static int lastKeyTime;
    /**
     * Guards the key queue and is the monitor the idle menu waits on.
     */
    public static Object lock = new Object();
    /**
     * Menu flow flags: a menu frame was drawn, leave the menu to play, splash showing,
     * confirmation dialog open, splash started and continue item checked.
     */
    public static boolean menuDrawn;
    public static boolean leaveMenu;
    public static boolean inSplash;
    public static boolean confirmOpen;
    public static boolean splashStarted;
    public static boolean continueItemChecked;
    /**
     * Item index whose action waits for the open confirmation dialog; currentText is that dialog's
     * text.
     */
    public static int confirmItem;
    public static String currentText;
    /**
     * Screen ids and saved cursors of the menu stack (5 levels), and the item indexes of the
     * current menu screen.
     */
    public static int[] screenStack = new int[5];
    public static int[] cursorStack = new int[5];
    public static int[] menuItems = new int[8];
    public static int screenDepth;
    public static int selectedItem;
    public static int menuItemCount;
    public static int screenType;
    public static int screenTitleId;
    public static int firstVisibleItem;
    public static int pendingScreen;
    public static int pendingInGameScreen;
    public static int textScroll;
    public static int menuPageSize;
    public static int confirmPage;
    public static int cacheKey;
    public static int[] highScoreTable;
    public static String[] highScoreNames;
    public static int linesPerPage;
    public static int lineCount;
    public static int textPageCount;
    public static int maxScroll;
    public static int[] lineAnchors = new int[140];
    public static String[] lineTexts = new String[140];
    public static String[] lineRightTexts = new String[140];
    public static byte[] lineParagraphs = new byte[140];
    public static int highlightParagraph;
    public static int highlightColor;
    public static boolean textWrapped;
    public static int textBoxX;
    public static int textBoxY;
    public static int textBoxWidth;
    public static int textBoxHeight;
    public static int boxTextX;
    public static int boxTextY;
    public static int maxLineWidth;
    public static int boxFontId;
    public static int boxScroll;
    public static int columnWidth;
    public static int layoutFontId;
    public static int layoutWidth;
    public static int layoutHeight;
    public static String layoutText;
    public static String inputText;
    public static int inputLeftLabel;
    public static String inputTitle;
    public static boolean textInputActive;
    public static int inputMaxLength;
    public static int lastTapDigit;
    public static int lastTapTime;
    public static int tapIndex;
    public static byte[] keypadCharStart;
    public static byte[] keypadChars;
    public static boolean inputConfirmed;
    public static int loadingBarStart;
    public static int lastLoadingPaint;
    public static int loadingBarWidth;
    public static boolean loadingBarReset;
    public static Random random;
    public static short[] sineTable;
    public static int arrowSize;
    public static int titleHeight;
    public static int arrowGlyphWidth;
    public static int arrowTop;
    public static int selectorWidth;
    public static int arrowLeft;
    public static int arrowRightX;
    public static int scoreTableId;
    public static String messageBoxText;
    public static int messageBoxX;
    public static int messageBoxY;
    public static int messageBoxAlign;
    public static int boxX;
    public static int boxY;
    public static int boxW;
    public static int boxH;
    public static Message[] messages;
    public static int firstMessage;
    public static int messageCount;
    public static boolean wideMessages;
    public static int totalScore;
    public static int displayedScore;
    public static boolean forceScoreRedraw;
    public static boolean[] bonusAwarded;
    public static int awardCount;
    public static int comboCount;
    public static int[] board;
    public static CellPos[] groupPositions;
    public static boolean[] cellInGroup;
    public static int lastGroupIndex;
    public static int[] unmatchableTypes;
    public static int minMatchType;
    public static int maxMatchType;
    public static boolean[] clearedTypes;
    public static int[] typeCounts;
    public static int ballsOnBoard;
    public static Piece currentPiece;
    public static Piece nextPiece;
    public static boolean dropLocked;
    public static int lastRightMoveTime;
    public static int lastLeftMoveTime;
    public static int splashStartTime;
    public static int splashStageShown;
    public static boolean highScoresAfterGame;
    public static int highScoreScroll;
    public static int landedCellCount;
    public static int[] landedCellRows;
    public static int[] landedCellColumns;
    public static int[] landedCellTypes;
    public static int clearBlinkStart;
    public static int lastBlinkToggle;
    public static boolean clearBlinkOn;
    public static MovingCell[] movingCells;
    public static int movingCellCount;
    public static boolean pieceLanding;
    public static int passEnd;
    public static int passIndex;
    public static int animPhase;
    public static int[] specialCellColumns;
    public static int[] specialCellRows;
    public static int[] specialCellTypes;
    public static int specialCellCount;
    public static boolean landingFlipped;
    public static int landingColumn;
    public static int landingRow;
    public static int landingLeftEntry;
    public static int landingRightEntry;
    public static int landingApexEntry;
    public static boolean landingFinished;
    public static int lastScoreDrawTime;
    public static int lastAnimFrameTime;
    public static int animFrame;
    public static int burstFrameStart;
    public static boolean gameFinished;
    public static int gamePhase;
    public static int currentLevel;
    public static int shownLevel;
    public static int ballsToClear;
    public static int shownBallsToClear;
    public static int levelGoal;
    public static int bombChance;
    public static int lightningInterval;
    public static int stoneChance;
    public static int fallTimeSetting;
    public static int fallDuration;
    public static boolean hurryMode;
    public static int minBallType;
    public static int maxBallType;
    public static int lightningCharge;
    public static boolean timedLevel;
    public static int levelStartTime;
    public static boolean levelStarting;
    public static int levelEndTime;
    public static int gameOverTime;
    public static boolean boardCleared;
    public static boolean resumeSavedGame;
    public static boolean saveAndQuit;
    public static boolean pieceJustLocked;
    public static boolean leftKeyHeld;
    public static boolean rightKeyHeld;
    public static boolean flagAq;
    public static int maxCharWidth;
    public static int maxNameLength;
    public static int drawGameCount;
    public static int blinkStartTime;
	private static final int EMPTY = 0;
	private static final int FULL = 2;
	private static final int TOP = 2;
	private static final int RIGHT = 0;
	private static final int LEFT = 1;
	private static final int HEAD_ROW_B = 3;
	private static final int HEAD_ROW_F = 4;
	private static final int MIDDLE = 5;
	private static final int HEAD = 6;
	private static final int CORNER = 7;
	private static final int BOTTOM = 8;

    /**
     * Creates the CRC lookup table used by PNG chunk checksums.
     */
    private static void initCrcTable() {
        crcTable = new int[256];
        for (int index = 0; index < 256; ++index) {
            int value = index;
            for (int bit = 0; bit < 8; ++bit) {
                if ((value & 1) != 0) {
                    value = 0xEDB88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[index] = value;
        }
    }

    /**
     * Updates the running CRC value from the supplied bytes.
     *
     * @param data   data
     * @param length data length
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            initCrcTable();
        }
        for (int i = 0; i < length; ++i) {
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
        }
    }

    /**
     * Writes one 32-bit value in PNG big-endian order.
     *
     * @param offset offset in bytes
     * @param value  value
     */
    private static void writeIntAt(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >>> 24);
        chunkBuffer[offset + 1] = (byte) (value >>> 16 & 0xFF);
        chunkBuffer[offset + 2] = (byte) (value >>> 8 & 0xFF);
        chunkBuffer[offset + 3] = (byte) (value & 0xFF);
    }

    /**
     * Appends raw bytes to the temporary PNG output buffer.
     *
     * @param data   data
     * @param length data length
     */
    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; ++i) {
            dataBuffer[pngWritePos++] = data[i];
        }
    }

    /**
     * Appends one 32-bit value in PNG big-endian order.
     *
     * @param value value
     */
    private static void appendInt(int value) {
        dataBuffer[pngWritePos++] = (byte) (value >>> 24);
        dataBuffer[pngWritePos++] = (byte) (value >>> 16);
        dataBuffer[pngWritePos++] = (byte) (value >>> 8);
        dataBuffer[pngWritePos++] = (byte) value;
    }

    /**
     * Writes chunkBuffer as a PNG chunk with the given type.
     *
     * @param chunkType chunk type
     * @param length data length
     */
    private static void writeChunk(byte[] chunkType, int length) {
        crc = -1;
        appendInt(length);
        appendBytes(chunkType, 4);
        appendBytes(chunkBuffer, length);
        updateCrc(chunkType, 4);
        updateCrc(chunkBuffer, length);
        appendInt(~crc);
    }

    /**
     * Encodes the current raw tile buffer as an indexed PNG in dataBuffer.
     *
     * @param pos offset of the pixel data in dataBuffer
     * @return the offset after the pixel data
     */
    private static int encodePng(int pos) throws Exception {
        pngWritePos = 0;
        appendBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int width = tileTransposed ? srcTileHeight : srcTileWidth;
        int height = tileTransposed ? srcTileWidth : srcTileHeight;
        int paletteIndex = tilePalette;
        writeIntAt(0, width);
        writeIntAt(4, height);
        chunkBuffer[8] = 8;
        chunkBuffer[9] = 3;
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(IHDR_CHUNK, 13);
        for (int entry = 1; entry < palettes[paletteIndex].length; ++entry) {
            short color;
            int red = (color = palettes[paletteIndex][entry]) >> 11 & 0x1F;
            chunkBuffer[entry * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3F;
            chunkBuffer[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1F;
            chunkBuffer[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(PLTE_CHUNK, palettes[paletteIndex].length * 3 + 3);
        writeChunk(TRNS_CHUNK, 1);
        tileHeaderSize = pos - tileOffset;
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(IDAT_CHUNK, 2);
        int adlerA = 1;
        int adlerB = 0;
        int remaining = (width + 1) * height;
        int rowCounter = 0;
        do {
            int chunkLen = remaining;
            if (remaining > 4087) {
                chunkLen = 4087;
            }
            remaining -= chunkLen;
            for (int k = 0; k < chunkLen; ++k) {
                int value = 0;
                if (rowCounter++ % (width + 1) != 0) {
                    value = dataBuffer[pos];
                    ++pos;
                }
                chunkBuffer[k + 5] = (byte) value;
                if (value < 0) {
                    value += 256;
                }
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            if (remaining == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            chunkBuffer[1] = (byte) (chunkLen & 0xFF);
            chunkBuffer[2] = (byte) (chunkLen >>> 8 & 0xFF);
            chunkBuffer[3] = (byte) (0xFFFF - chunkLen & 0xFF);
            chunkBuffer[4] = (byte) (0xFFFF - chunkLen >>> 8 & 0xFF);
            writeChunk(IDAT_CHUNK, chunkLen + 5);
        } while (remaining > 0);
        writeIntAt(0, (adlerB << 16) + adlerA);
        writeChunk(IDAT_CHUNK, 4);
        writeChunk(IEND_CHUNK, 0);
        pngSize = pngWritePos;
        return pos;
    }

    /**
     * Loads palette resource p.
     */
    private static void loadPaletteData() {
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int paletteCount;
            if ((paletteCount = dataStream.readByte()) < 0) {
                paletteCount += 256;
            }
            palettes = new short[paletteCount][];
            for (int i = 0; i < paletteCount; ++i) {
                int entryCount;
                if ((entryCount = dataStream.readByte()) < 0) {
                    entryCount += 256;
                }
                palettes[i] = new short[entryCount];
                for (int j = 1; j < entryCount; ++j) palettes[i][j] = dataStream.readShort();
            }
            palettesLoaded = true;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Creates an image from PNG bytes.
     *
     * @param data   data
     * @param offset offset in bytes
     * @param length data length
     * @return image
     */
    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Copies a tile image from the source section to the PNG buffer region.
     *
     * @param offset offset in bytes
     * @param count  number of items or bytes to process
     */
    private static void copyTileToBuffer(int offset, int count) {
        tileOffset = offset;
        for (int i = 0; i < count; ++i) rawTile[i] = dataBuffer[i + offset];
    }

    /**
     * Mirrors the tile horizontally and/or vertically before PNG encoding.
     *
     * @param flipX whether to mirror horizontally
     * @param flipY whether to mirror vertically
     */
    private static void flipTile(boolean flipX, boolean flipY) {
        tileTransposed = false;
        int step = 1;
        int skip = 0;
        int pos = tileOffset + tileHeaderSize;
        int src = tileHeaderSize;
        if (flipX) {
            step = -1;
            pos += srcTileWidth - 1;
            if (!flipY) {
                skip = srcTileWidth * 2;
            }
        }
        if (flipY) {
            pos += srcTileWidth * (srcTileHeight - 1);
            if (!flipX) {
                skip = -srcTileWidth * 2;
            }
        }
        for (int r = 0; r < srcTileHeight; ++r) {
            for (int c = 0; c < srcTileWidth; ++c) {
                dataBuffer[pos] = rawTile[src];
                pos += step;
                ++src;
            }
            pos += skip;
        }
    }

    // Writes the tile transposed (width and height swapped), mirrored as requested.
    private static void transposeTile(boolean flipX, boolean flipY) {
        tileTransposed = true;
        dataBuffer[tileOffset] = rawTile[2];
        dataBuffer[tileOffset + 1] = rawTile[3];
        dataBuffer[tileOffset + 2] = rawTile[0];
        dataBuffer[tileOffset + 3] = rawTile[1];
        int rowStep = srcTileHeight;
        int colSkip = -srcTileWidth * srcTileHeight + 1;
        int pos = tileOffset + tileHeaderSize;
        int src = tileHeaderSize;
        if (flipX && flipY) {
            rowStep = -srcTileHeight;
            colSkip = srcTileHeight * srcTileWidth - 1;
            pos += srcTileWidth * srcTileHeight - 1;
        } else if (flipX) {
            colSkip = -srcTileHeight * srcTileWidth - 1;
            pos += srcTileHeight - 1;
        } else if (flipY) {
            colSkip = srcTileHeight * srcTileWidth + 1;
            rowStep = -srcTileHeight;
            pos += srcTileHeight * (srcTileWidth - 1);
        }
        for (int r = 0; r < srcTileHeight; ++r) {
            for (int c = 0; c < srcTileWidth; ++c) {
                dataBuffer[pos] = rawTile[src];
                pos += rowStep;
                ++src;
            }
            pos += colSkip;
        }
    }

    // Restores the tile header, applies the given transform mode and re-encodes the PNG.
    private static void applyTileTransform(int mode) throws Exception {
        int idx = 0;
        while (true) {
            if (idx >= tileHeaderSize) {
                switch (mode) {
                    case 1:
                        transposeTile(true, false);
                        break;
                    case 2:
                        flipTile(true, true);
                        break;
                    case 3:
                        transposeTile(false, true);
                        break;
                    case 4:
                        flipTile(true, false);
                        break;
                    case 5:
                        flipTile(false, true);
                        break;
                    case 6:
                        transposeTile(false, false);
                        break;
                    case 7:
                        transposeTile(true, true);
                        break;
                }
                encodePng(tileOffset);
                return;
            }
            dataBuffer[idx + tileOffset] = rawTile[idx];
            ++idx;
        }
    }

    // Finds the sprite slot of a tile for the given transform; 15 marks the end of its variants.
    private static int findTileIndex(int tile, int type) {
        int index = dataTable[42 + tile];
        if (type != 0) {
            int itemType;
            do {
                if ((itemType = spriteTransforms[index]) == 15) return index;
                ++index;
            } while (itemType != type);
            return index;
        }
        return index;
    }

    private static int getTileHeight(int tile) {
        return sprites[findTileIndex(tile, 0)].getHeight();
    }

    private static int getTileWidth(int tile) {
        return sprites[findTileIndex(tile, 0)].getWidth();
    }

    private static void loadTileGroup(int group) {
        int start = dataTable[38 + group];
        loadPaletteData();
        if (sprites[start] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            for (; start < dataTable[38 + group + 1]; start = decodeTile(start)) tickFrame(2, start);
            closeDataStream();
        } catch (Exception ex) {
            return;
        }
    }

    private static void unloadTileGroup(int group) {
        for (int i = dataTable[38 + group]; i < dataTable[38 + group + 1]; ++i) sprites[i] = null;
    }

    // Reads one tile from the data stream, builds its image and its transformed variants.
    private static int decodeTile(int index) {
        try {
            srcTileWidth = dataStream.readUnsignedShort();
            srcTileHeight = dataStream.readUnsignedShort();
            tilePalette = dataStream.readUnsignedByte();
            int size = (tilePalette == 255 ? srcTileWidth * 4 : srcTileWidth) * srcTileHeight;
            int offset;
            readFully(offset = 15967 - size - 1, size, dataBuffer);
            tileTransposed = false;
            copyTileToBuffer(offset, size);
            encodePng(offset);
            sprites[index] = createImage(dataBuffer, 0, pngSize);
            int flagCount;
            if ((flagCount = dataStream.readByte() & 0xF) > 0) {
                int[] types = new int[flagCount];
                for (int i = 0; i < flagCount; ++i) types[i] = dataStream.readByte();
                for (int i = 0; i < flagCount; ++i) {
                    applyTileTransform(types[i]);
                    sprites[index + 1] = createImage(dataBuffer, 0, pngSize);
                    spriteTransforms[index] = types[i];
                    ++index;
                }
                spriteTransforms[index] = 15;
            }
        } catch (Exception ex) {
        }
        return index + 1;
    }

    private static void drawTile(int tile, int x, int y, int anchor, int transform) {
        int width = getTileWidth(tile);
        int height = getTileHeight(tile);
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int temp = width;
            width = height;
            height = temp;
        }
        int drawX = x - anchorOffsetX(anchor, width);
        int drawY = y - anchorOffsetY(anchor, height);
        int index = findTileIndex(tile, transform);
        graphics.drawImage(sprites[index], drawX, drawY, 0);
    }

    // Maps a 0..64 level to the player's 0..100 volume range.
    private static void setVolume(int level) {
        if (musicPlayer != null) {
            int vol;
            if ((vol = (level * 100 >> 6) * 256 >> 8) > 100) {
                vol = 100;
            } else if (vol < 0) {
                vol = 0;
            }
            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(vol);
        }
    }

    private static void initSound() {
        musicPlayer = null;
        musicIndex = -1;
        soundGroupLoaded = new boolean[1];
        musicData = new byte[1][];
        soundClips = new Sound[0];
        sfxIndex = -1;
        for (int i = 0; i < 1; ++i) {
            soundGroupLoaded[i] = false;
        }
        soundInitialized = true;
    }

    private static void loadSoundGroup(int group) {
        if (!soundInitialized) {
            initSound();
        }
        if (soundGroupLoaded[group]) {
            return;
        }
        short start = dataTable[102 + group];
        short count = dataTable[101 + group];
        int size = offsetTable[4 + start];
        try {
            openResource("s", size);
            for (int i = start; i < start + count; ++i) {
                tickFrame(3, i);
                byte type = soundTypes[i];
                int length = offsetTable[5 + i];
                switch (type) {
                    case 1: {
                        short index = dataTable[103 + i];
                        musicData[index] = new byte[length];
                        readFully(0, length, musicData[index]);
                        break;
                    }
                    case 2: {
                        short index = dataTable[103 + i];
                        byte[] data = new byte[length];
                        readFully(0, length, data);
                        soundClips[index] = new Sound(data, 1);

                        break;
                    }
                    default: {
                        skipFully(length);
                        break;
                    }
                }
            }
            soundGroupLoaded[group] = true;
        } catch (Exception ex) {
        }
    }

    private static void playMusic(int soundIndex, String type, int loops) {
        stopMusic();
        try {
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData[soundIndex]), type);
            musicPlayer.prefetch();
            musicPlayer.addPlayerListener(playerListener);
            setVolume(options[2]);
            if (loops != 1) {
                if (loops == 0) {
                    loops = -1;
                }
                musicPlayer.setLoopCount(loops);
            }
            musicPlayer.start();
        } catch (Exception ex) {
        }
    }

    private static void playSound(int index, int loops) {
        byte type = soundTypes[index];
        if (options[0] != 0 && type != 0) {
            stopMusic();
            short soundIndex = dataTable[103 + index];
            switch (type) {
                case 1: {
                    playMusic(soundIndex, "audio/midi", loops);
                    musicIndex = index;
                    return;
                }
                case 2: {
                    if (sfxIndex != -1) {
                        stopSound(sfxIndex);
                    }
                    try {
                        soundClips[soundIndex].play(loops);
                    } catch (Exception ex) {
                    }
                    sfxIndex = index;
                    break;
                }
            }
            return;
        }
    }

    private static void stopSound(int index) {
        short soundIndex = dataTable[103 + index];
        byte type;
        if ((type = soundTypes[index]) == 2 && index == sfxIndex) {
            sfxIndex = -1;
            try {
                soundClips[soundIndex].stop();
            } catch (Exception ex) {
            }
            return;
        }
        if (type != 2) {
            stopMusic();
        }
    }

    private static void stopMusic() {
        if (musicIndex != -1 && soundInitialized) {
            try {
                musicPlayer.stop();
                musicPlayer.close();
            } catch (Exception ex) {
            }
            musicPlayer = null;
            musicIndex = -1;
        }
    }

    private static void setDrawColor(int color) {
        // Keep the high 4 bits of each colour channel (color & 0xF0F0F0) and repeat them in the low 4 bits.
        int masked = color & 0xF0F0F0;
        graphics.setColor(masked + (masked >> 4));
    }

    // Horizontal offset for an anchor: half the size when centred (1), the full size when right-aligned (8).
    private static int anchorOffsetX(int anchor, int size) {
        if ((anchor & 1) != 0) {
            return size >> 1;
        }
        if ((anchor & 8) != 0) {
            return size;
        }
        return 0;
    }

	private static int anchorOffsetY(int anchor, int size) {
		if ((anchor & 2) != 0) {
			return size >> 1;
		}
		return (anchor & 0x20) != 0 ? size : 0;
	}

	private static void drawOutlinedString(int fontId, String text, int x, int y, int anchor) {
		applyFont(graphics, fontId & 0x7f);
		int oldColor = graphics.getColor();
		graphics.setColor(textOutlineColor);
		if ((fontId & 0x200) != 0) {
			graphics.drawString(text, x - 1, y + 1, anchor);
		}

		if ((fontId & 0x400) != 0) {
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}

		graphics.setColor(oldColor);
		graphics.drawString(text, x, y, anchor);
	}

	private static int getStringWidth(int fontId, String str) {
		return fontFor(fontId).stringWidth(str);
	}

	private static Font fontFor(int fontId) {
		switch (fontId & 0x7f) {
			case 0:
				return smallBoldFont;
			case 1:
				return boldFont;
			case 2:
				return largeFont;
			case 16:
				return font;
		}
		return null;
	}

	private static void applyFont(Graphics g, int fontId) {
		int f = fontId & 0x7f;
		// only call setFont when the graphics, frame or font changed
		if (cachedFontGraphics != g || cachedFontFrame != frameNo || cachedFontId != f) {
			cachedFontGraphics = g;
			cachedFontFrame = frameNo;
			cachedFontId = f;
			g.setFont(fontFor(f));
		}
	}

	private static int getFontHeight(int fontId) {
		switch (fontId & 0x7f) {
			case 0:
				return smallBoldFont.getHeight();
			case 1:
				return boldFont.getHeight();
			case 2:
				return largeFont.getHeight();
			case 16:
				return font.getHeight();
		}
		return -1;
	}

	private static void setClipRect(int x, int y, int w, int h) {
		clipRectX = x;
		clipRectY = y;
		clipRectWidth = w;
		clipRectHeight = h;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(clipRectX, clipRectY, clipRectWidth, clipRectHeight);
	}

	private static void drawHLine(int x1, int y, int x2) {
		int right = x2;
		if (right < x1) {
			int tmp = x1;
			x1 = right;
			right = tmp;
		}

		graphics.fillRect(x1, y, right - x1, 1);
	}

	private static void drawVLine(int x, int y1, int y2) {
		int bottom = y2;
		if (bottom < y1) {
			int tmp = y1;
			y1 = bottom;
			bottom = tmp;
		}

		graphics.fillRect(x, y1, 1, bottom - y1);
	}

	private static void resetTiming() {
		clockStart = (int) System.currentTimeMillis();
		elapsed = 0;
		realElapsed = 0;
		prevElapsed = 0;
		initTimer();
	}

	private static void initTimer() {
		frameNo = 0;
		historyCount = 0;
		int now = (int) System.currentTimeMillis();
		frameDelta = 0;
		accumulatedTicks = 0;
		clockPaused = false;
		elapsed = now - clockStart;

		for (int i = 0; i < 4; i++) {
			frameHistory[i] = 0;
		}

		lightsRefreshTime = 0;
		blinkPhase = true;
		blinkTime = 0;
	}

	private static void updateTiming() {
		frameNo++;
		prevElapsed = elapsed;
		realElapsed = (int) System.currentTimeMillis() - clockStart;
		int drift = realElapsed - prevElapsed;

		for (int i = 0; i < 3; i++) {
			frameHistory[i] = frameHistory[i + 1];
		}

		frameHistory[3] = realElapsed;
		if (historyCount < 4) {
			historyCount++;
		}

		// average frame time over the last few frames, then drift towards the real clock
		int oldest = 4 - historyCount;
		avgFrameMs = (realElapsed - frameHistory[oldest]) / historyCount;
		frameDelta = elapsed;
		elapsed += avgFrameMs;
		elapsed += realElapsed - elapsed >> 2;
		frameDelta = elapsed - frameDelta;
		if (drift < -1000 || drift > 1000) {
			frameDelta = 10;
		}

		if (frameDelta < 0) {
			frameDelta = 0;
		}

		if (playing && !clockPaused) {
			accumulatedTicks += frameDelta;
		}

		if (elapsed - blinkTime > 300) {
			blinkPhase = !blinkPhase;
			blinkTime = elapsed;
		}

	}

	private static void loadOptions() {
		options = readRecord("ropt");
		if (options == null || options.length != 5) {
			options = new byte[5];

			for (int i = 0; i < 5; i++) {
				options[i] = 0;
			}

			options[0] = 1;
			options[1] = 1;
			options[2] = 0;
		}

		savedVolume = options[2];
		options[2] = 0;
	}

	private static void saveOptions() {
		writeRecord("ropt", options);
	}

	private static void loadResourceIndex() {
		try {
			openResource("i", 0);
			soundTypes = new byte[1];
			readFully(0, 1, soundTypes);
			dataTable = new short[0xef];

			int i;
			for (i = 0; i < 0xef; i++) {
				dataTable[i] = dataStream.readShort();
			}

			offsetTable = new int[0xc6];

			for (i = 0; i < 0xc6; i++) {
				offsetTable[i] = dataStream.readInt();
			}

			closeDataStream();
		} catch (IOException ex) {
		}
	}

	private static void updateScreen() {
		if (showLoading) {
			if (loadingNoticePending) {
				String text = strings[30];

				for (int i = 0; i < 1 + loadingDots % 3; i++) {
					text = new StringBuffer()
							.append(text)
							.append('.')
							.toString();
				}

				loadingDots++;
				int textWidth = getStringWidth(512, new StringBuffer()
						.append(strings[30])
						.append("...")
						.toString());
				int panelWidth = textWidth + (textWidth >> 2);
				int lineHeight = smallBoldFont.getHeight();
				int panelY = 104 - (lineHeight >> 1) - lineHeight;
				graphics.setColor(0);
				graphics.fillRect(104 - (panelWidth >> 1) - 1, panelY + 2, panelWidth, lineHeight << 1);
				graphics.setColor(0xdd0000);
				graphics.fillRect(104 - (panelWidth >> 1), panelY, panelWidth, lineHeight << 1);
				graphics.setColor(0xffcc00);
				graphics.drawRect(104 - (panelWidth >> 1), panelY, panelWidth, lineHeight << 1);
				graphics.setColor(0xffcc00);
				drawOutlinedString(512, text, 104 - (getStringWidth(512, new StringBuffer()
						.append(strings[30])
						.append("...")
						.toString()) >> 1), 104, 0x24);
				loadingNoticePending = false;

			} else {
				drawLoadingScreen();
			}
		} else if (textInputActive) {
			drawTextInput();
		} else if (!playing) {
			renderScreen();
		} else {
			drawGame();
		}
	}

	private static void tickFrame(int step, int value) {
		if (coreLoaded) {
			updateTiming();
			pollRedraw();
			needsRedraw = true;
		}
	}

	private static void requestLoadScreen() {
		loadingNoticePending = true;
		waitForPaint();
	}

	public final void hideNotify() {
		if (inSplash && !confirmOpen) {
			instance.keyPressed(dataTable[4] - 20);
		}
		needsRedraw = true;
		stopMusic();
		if (playing) {
			returnToMenu();
		}

		canvasHidden = true;
	}

	public final void showNotify() {
		clearKeys();
		needsRedraw = true;
		repaintNeeded = true;
		if (inSplash && !confirmOpen) {
			instance.keyPressed(dataTable[4] - 20);
		}

		canvasHidden = false;
	}

	private static byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] result = null;

		try {
			store = RecordStore.openRecordStore(name, false);
			byte[] record = store.getRecord(1);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
			result = new byte[stream.readInt()];
			stream.read(result, 0, result.length);
		} catch (Exception ex) {
		}

		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}

		return result;
	}

	private static boolean writeRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean success = true;

		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(data.length);
			dos.write(data, 0, data.length);
			dos.write(new byte[508 - data.length], 0, 508 - data.length);
			byte[] record = baos.toByteArray();
			if (store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
		} catch (Exception ex) {
			success = false;
		}

		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}

		return success;
	}

	private static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}
	}

	private static void closeDataStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ex) {
			}

			dataStream = null;
		}
	}

	private static void openResource(String name, long skip) {
		try {
			tickFrame(4, (int) skip);
			closeDataStream();
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));

			for (; skip > 0L; skip -= stream.skip(skip)) {
			}

			dataStream = stream;
		} catch (Exception ex) {
		}
	}

	private static void readFully(int offset, int count, byte[] buf) throws IOException {
		while (count > 0) {
			int read = dataStream.read(buf, offset, count);
			offset += read;
			count -= read;
		}
	}

	private static void skipFully(long count) throws IOException {
		for (; count > 0L; count -= dataStream.skip(count)) {
		}
	}

	private static byte[] loadByteChunk(int id, int offset, int size, byte[] buf) {
		if (buf == null || buf.length < size) {
			buf = new byte[size];
		}

		try {
			openResource(new StringBuffer("b")
					.append(id)
					.toString(), offset);
			readFully(0, size, buf);
			closeDataStream();
		} catch (IOException ex) {
		}

		return buf;
	}

	private static int[] loadIntChunk(int id, int offset, int size, int[] values) {
		if (values == null || values.length < size >> 2) {
			values = new int[size >> 2];
		}

		try {
			openResource(new StringBuffer("b")
					.append(id)
					.toString(), offset);

			for (int i = 0; i < size >> 2; i++) {
				values[i] = dataStream.readInt();
			}

			closeDataStream();
		} catch (IOException ex) {
		}

		return values;
	}

	private static void updateBacklight() {
		boolean lightsOn = false;
		if (lightsAllowed && options[1] != 0) {
			lightsOn = true;
		}

		try {
			DeviceControl.setLights(0, lightsOn ? 100 : 0);
		} catch (Exception ex) {
		}
	}

	private static void clearStringGroup(int group) {
		for (int i = dataTable[33 + group]; i < dataTable[33 + (group + 1)]; i++) {
			strings[i] = null;
		}
	}

	private static void loadStringGroup(int group) {
		if (strings[dataTable[33 + group]] == null) {
			try {
				openResource("l", offsetTable[group]);

				for (int i = dataTable[33 + group]; i < dataTable[33 + (group + 1)]; i++) {
					strings[i] = dataStream.readUTF();
				}

				closeDataStream();
			} catch (Exception ex) {
			}
		}
	}

	private static String replacePlaceholder(String str, String replacement, int index) {
		int pos = str.indexOf(new StringBuffer()
				.append('%')
				.append(index)
				.toString());
		if (pos == -1) {
			return str;
		} else {
			return new StringBuffer()
					.append(str.substring(0, pos))
					.append(replacement)
					.append(str.substring(pos + 2, str.length()))
					.toString();
		}
	}

	private static String replacePlaceholders(String str, String[] replacements) {
		for (int i = 0; i < replacements.length; i++) {
			str = replacePlaceholder(str, replacements[i], i + 1);
		}

		return str;
	}

	private static void clearKeys() {
		synchronized (lock) {
			keyQueueSize = 0;
		}

		for (int i = 0; i < 80; i++) {
			keysHeld[i] = false;
		}

	}

	public final void keyPressed(int keyCode) {
		lastKeyTime = (int) System.currentTimeMillis();
		synchronized (lock) {
			lock.notifyAll();
		}

		// key codes are shifted by 20 into the 0..79 key table
		keyCode += 20;
		if (keyCode < 0 | keyCode >= 80) {
			return;
		}

		keyEventArrived = true;
		synchronized (lock) {
			if (keyQueueSize >= 0x13) {
				clearKeys();
			}

			keyQueue[keyQueueSize] = keyCode;
			keyQueuePressed[keyQueueSize] = true;
			keyQueueSize++;
		}
	}

	public final void keyReleased(int keyCode) {
		keyCode += 20;
		if (keyCode < 0 | keyCode >= 80) {
			return;
		}

		keyEventArrived = true;
		synchronized (lock) {
			if (keyQueueSize >= 0x13) {
				clearKeys();
			}

			keyQueue[keyQueueSize] = keyCode;
			keyQueuePressed[keyQueueSize] = false;
			keyQueueSize++;
		}
	}

	private static void processKeys() {
		for (int i = 0; ; i++) {
			synchronized (lock) {
				if (i >= keyQueueSize) {
					keyQueueSize = 0;
					break;
				}
			}
			int key = keyQueue[i];
			if (keyQueuePressed[i]) {
				keysHeld[key] = true;
				if (textInputActive) {
					handleTextKey(key);
				} else if (!playing) {
					handleKeyInput(key);
				} else {
					handleKeyPress(key);
				}
			} else if (keysHeld[key]) {
				keysHeld[key] = false;
				if (playing) {
					handleKeyRelease(key);
				}
			}
		}
	}

	private static boolean isKeyDown(int key) {
		if (key < 0x10000) {
			return keysHeld[key];
		} else {
			// high 16 bits: number of alternative keys, low 16 bits: their index in the table
			for (int i = 0; i < key >> 16; i++) {
				if (keysHeld[dataTable[(key & 0xFFFF) + i]]) {
					return true;
				}
			}

			return false;
		}

	}

	private static boolean matchesKey(int key, int code) {
		if (code < 0x10000) {
			return key == code;
		} else {
			for (int i = 0; i < code >> 16; i++) {
				if (dataTable[(code & 0xFFFF) + i] == key) {
					return true;
				}
			}

			return false;
		}

	}

	private static int keyToDigit(int code) {
		int digit = code - 68;
		if (digit < 0 || digit > 9) {
			digit = -1;
		}

		return digit;
	}

	private void requestRepaint() {
		paintDone = false;
		paintRequested = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics canvasGraphics) {
		cachedFontId = -1;
		if (paintRequested) {
			paintRequested = false;
			DirectUtils.getDirectGraphics(canvasGraphics);
			graphics = canvasGraphics;
			updateScreen();
			paintDone = true;
		}
	}

	private static void waitForPaint() {
		if (paintDone) {
			repaintNeeded = false;
			showLoading = true;
			instance.requestRepaint();

			do {
				try {
					Thread.yield();
				} catch (Exception ex) {
				}
			} while (!paintDone);

			showLoading = false;
			needsRedraw = true;
			System.gc();
		}
	}

	private static void initEngine() {
		if (!coreLoaded) {
			resetTiming();
			loadOptions();
			loadSoundGroup(0);
			loadStringGroup(1);
			coreLoaded = true;
			loadTileGroup(0);
			assetsReady = true;
			resetMenuState();
			prepareNewGame();
		}
	}

	public final void run() {
		coreLoaded = false;
		cacheKey = -1;
		paintDone = true;
		loadResourceIndex();
		initEngine();
		gameInProgress = false;
		playing = false;
		showLoading = false;
		repaintNeeded = false;
		needsRedraw = true;
		textInputActive = false;
		loadingNoticePending = false;
		canvasHidden = false;
		enterMenu();
		clearKeys();

		while (true) {
			if (gameThread == null) {
				return;
			}

			menuDrawn = false;

			// paused while the canvas is hidden
			while (canvasHidden) {
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}

				if (gameThread == null) {
					return;
				}
			}

			updateTiming();
			if (realElapsed - lightsRefreshTime >= 3000L) {
				updateBacklight();
				lightsRefreshTime = realElapsed;
			}

			processKeys();
			if (gameThread == null) {
				return;
			}

			if (textInputActive) {
				needsRedraw = false;
				repaintNeeded = true;
			} else if (playing) {
				if (!updateGame()) {
					if (gameThread == null) {
						return;
					}

					resetGame();
					initTimer();
					gameInProgress = false;
					playing = false;
					needsRedraw = true;
					repaintNeeded = false;
					enterMenu();
					clearKeys();
				}
			} else if (!updateMenu()) {
				if (gameThread == null) {
					return;
				}

				repaintNeeded = false;
				needsRedraw = true;
				playing = true;
				if (!gameInProgress) {
					clearText();
					initTimer();
					gameInProgress = true;
					initGame();
				} else if (layoutText != null) {
					wrapText(layoutFontId, layoutText, layoutWidth, layoutHeight, false);
				}

				clearKeys();
			}

			if (gameThread == null) {
				return;
			}

			if (repaintNeeded) {
				instance.requestRepaint();

				// wait until the frame is painted and no key arrived meanwhile
				do {
					keyEventArrived = false;
					try {
						Thread.yield();
					} catch (Exception ex) {
					}
				} while (!paintDone || keyEventArrived);

				repaintNeeded = false;
			} else {
				if (gameThread == null) {
					return;
				}

				try {
					Thread.yield();
				} catch (Exception ex) {
				}
			}

			if (!playing & menuDrawn && lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
				synchronized (lock) {
					try {
						lock.wait(10000L);
					} catch (Exception ex) {
						lastKeyTime = (int) System.currentTimeMillis();
					}
				}
			}
		}
	}

	public static void stopGame() {
		gameThread = null;
		stopMusic();
		saveOptions();
	}

	private static void exitApp() {
		app.exit();
	}

	private static void returnToMenu() {
		stopMusic();
		playing = false;
		needsRedraw = true;
		enterMenu();
	}

	private static void setMenuItem(int index, int type, int arg) {
		dataTable[0xa3 + index * 4] = (short) type;
		dataTable[0xa3 + (index * 4 + 1)] = (short) arg;
	}

	private static void resetMenuState() {
		inSplash = true;
		pendingScreen = -1;
		splashStarted = false;
		continueItemChecked = false;
		screenTitleId = -1;
		pendingInGameScreen = -1;
		confirmOpen = false;
	}

	private static void setPendingScreen(int screen) {
		pendingScreen = screen;
	}

    private static void enterMenu() {
        if (inSplash) {
            loadTileGroup(1);
            loadStringGroup(2);
            options[0] = 0;
            checkConfirmation(9);
        } else {
            menuPageSize = ((207 - getFontHeight(0)) - (17 + getFontHeight(1))) / getFontHeight(512);
            leaveMenu = false;
            clearScreenStack();
            if (gameInProgress) {
                if (pendingInGameScreen != -1) {
                    pushScreen(pendingInGameScreen);
                    pendingInGameScreen = -1;
                } else {
                    pushScreen(3);
                }
                stopMusic();
            } else {
                loadStringGroup(0);
                if (!continueItemChecked) {
                    updateContinueItem();
                    continueItemChecked = true;
                }
                pushScreen(1);
                if (pendingScreen != -1) {
                    pushScreen(pendingScreen);
                    pendingScreen = -1;
                }
            }
        }
    }

    private static void clearText() {
        clearStringGroup(0);
        currentText = null;
    }

    private static boolean updateMenu() {
        if (inSplash) {
            if (!splashStarted && !confirmOpen) {
                startSplash();
                splashStarted = true;
            }
            repaintNeeded = true;
            return true;
        }
        if (leaveMenu) {
            return false;
        }
        while (firstVisibleItem > selectedItem) {
            firstVisibleItem--;
        }
        while (firstVisibleItem + menuPageSize <= selectedItem) {
            firstVisibleItem++;
        }
        if (screenType == 0) {
            getFontHeight(0x200);
            getFontHeight(1);
        }
        repaintNeeded = true;
        return true;
    }

    private static boolean checkConfirmation(int id) {
        short needsConfirm = dataTable[163 + ((id * 4) + 1)];
        if (!confirmOpen && needsConfirm == 1) {
            confirmOpen = true;
            confirmItem = id;
            currentText = getScreenTitle(id);
            if (currentText == null) {
                currentText = replacePlaceholder(strings[15], strings[dataTable[163 + ((id * 4) + 3)]], 1);
            }
            wrapText(0x200, currentText, (196), ((207 - getFontHeight(0)) - (17 + getFontHeight(1))), false);
            confirmPage = 0;
            return false;
        } else {
            return true;
        }
    }

    // Menu items are stored from offset 163, four shorts each: type, argument, state, label.
    private static void activateItem(int index, int action) {
        short itemType = dataTable[163 + (index * 4)];
        short itemArg = dataTable[163 + ((index * 4) + 1)];
        if (itemType == 1 && action == 1) {
            pushScreen(itemArg);
        }
        if (itemType == 4 && action == 1) {
            options[(itemArg)] = (byte) (1 - options[(itemArg)]);
            saveOptions();
            if (itemArg == 0) {
                stopMusic();
            }
            if (itemArg == 1) {
                updateBacklight();
            }
        }
        if (itemType == 5) {
            if (action == 1) {
                adjustVolume(itemArg, 2 * 50);
            }
            if (action == 2) {
                adjustVolume(itemArg, 1);
            }
            if (action == 3) {
                adjustVolume(itemArg, -1);
            }
            if (itemArg == 0 && options[(itemArg)] == 0) {
                stopMusic();
            }
            saveOptions();
        }
        if (itemType == 2 && (action == 1) && checkConfirmation(index)) {
            handleCommand(index);
        }
        if (itemType == 3 && (action == 1) && checkConfirmation(index)) {
            onMenuAction(index);
        }
    }

    private static void handleCommand(int index) {
        if (index == 11) {
            leaveMenu = true;
        }
        if (index == 5) {
            exitApp();
        }
        if (index == 13) {
            popScreen();
        }
        if (index == 14) {
            activateItem(confirmItem, 1);
            confirmOpen = false;
        }
        if (index == 15) {
            confirmOpen = false;
        }
        if (index == 7) {
            resetHighScores();
        }
        if (index == 9) {
            options[2] = savedVolume;
            if (options[2] == 0) {
                options[2] = 40;
            }
            options[0] = 1;
            setVolume(options[2]);
        }
    }

    private static void handleKeyInput(int key) {
        if (confirmOpen) {
            if ((matchesKey(key, 262148))) {
                activateItem(14, 1);
            }
            if ((matchesKey(key, 13))) {
                activateItem(15, 1);
            }
            if ((matchesKey(key, 131072))) {
                confirmPage--;
                if (confirmPage < 0) {
                    confirmPage = 0;
                }
            }
            if ((matchesKey(key, 131074))) {
                confirmPage++;
                if (confirmPage >= textPageCount - 1) {
                    confirmPage = textPageCount - 1;
                }
            }
            return;
        }
        if (inSplash) {
            if (splashStarted && !stopAnimation()) {
                inSplash = false;
                unloadTileGroup(1);
                clearStringGroup(2);
                enterMenu();
                clearKeys();
            }
            return;
        }
        switch (screenType) {
            case 0: {

                int step = (0);
                if ((matchesKey(key, 131072))) {
                    step = -1;
                }
                if ((matchesKey(key, 131074))) {
                    step = 1;
                }
                // skip entries whose state is not 0
                while (step != 0) {
                    blinkPhase = true;
                    blinkTime = (elapsed);
                    selectedItem += step;
                    if (selectedItem < 0) {
                        selectedItem = menuItemCount - 1;
                    }
                    if (selectedItem >= menuItemCount) {
                        selectedItem = 0;
                    }
                    if (dataTable[163 + (menuItems[selectedItem] * 4 + 2)] == 0) {
                        step = 0;
                    }
                }
                int item = menuItems[selectedItem];
                if ((matchesKey(key, 262148)) || (matchesKey(key, 131087)) || (matchesKey(key, 131089))) {
                    int action;
                    action = 1;
                    if (!(matchesKey(key, 262148))) {
                        if ((matchesKey(key, 131087))) {
                            action = 2;
                        } else if ((matchesKey(key, 131089))) {
                            action = 3;
                        }
                    }
                    activateItem(item, action);
                }
                break;
            }
            case 1: {
                if ((matchesKey(key, 131074))) {
                    textScroll++;
                }
                if ((matchesKey(key, 131072))) {
                    textScroll--;
                }
                if (textScroll > maxScroll) {
                    textScroll = maxScroll;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            }
            case 2: {

                handleScreenKey(key, screenStack[screenDepth]);
                if ((matchesKey(key, 131072)) || (matchesKey(key, 131074))) {
                    blinkPhase = true;
                    blinkTime = (elapsed);
                }
                return;
            }
            default:
                break;
        }
        if ((matchesKey(key, 13))) {
            if (screenDepth == 0) {
                if (gameInProgress) {
                    activateItem(11, 1);
                } else {
                    activateItem(5, 1);
                }
                return;
            }
            activateItem(13, 1);
        }
    }

    private static void clearScreenStack() {
        screenDepth = -1;
    }

    private static void loadScreen() {
        int screenId = screenStack[screenDepth];
        short offset = dataTable[153 + screenId];
        screenType = dataTable[(15 + 64 + 25) + (offset + 0)];
        screenTitleId = dataTable[(15 + 64 + 25) + (offset + 1)];
        menuItemCount = 0;
        firstVisibleItem = 0;
        if (screenType == 0) {
            for (int i = 3; i < (dataTable[(15 + 64 + 25) + (offset + 2)] + 3); i++) {
                short item;
                if ((item = dataTable[(15 + 64 + 25) + (offset + i)]) != -1) {
                    if (dataTable[163 + (item * 4 + 2)] == 2) {
                        continue;
                    }
                    menuItems[menuItemCount] = item;
                    menuItemCount++;
                }
            }
        } else if (screenType == 1) {
            String text = "";
            short textKind = dataTable[(15 + 64 + 25) + (offset + 2)];
            short textArg = dataTable[(15 + 64 + 25) + (offset + 3)];
            switch (textKind) {
                case (1):
                {
                    text = strings[textArg];
                    if (screenId == 4) {
                        text = text + "\n\n" + strings[2];
                    }
                    break;
                }
                case (2):
                {
                    if (textArg < (64 * 4)) {
                        text = encodeHighScores(textArg);
                    }
                    break;
                }
                case (3): {
                    if (textArg < (64 * 4)) {
                        text = getExtraText();
                    }
                    break;
                }
            }
            wrapText(0x200, text, (196), ((207 - getFontHeight(0)) - (17 + getFontHeight(1))), false);
            textScroll = 0;
            menuItemCount++;
        } else if (screenType == 2) {
            initScreen(screenId);
        }
    }

    private static void pushScreen(int index) {
        if (screenDepth >= 0) {
            cursorStack[screenDepth] = (selectedItem);
        }
        screenDepth++;
        screenStack[screenDepth] = (index);
        selectedItem = 0;
        loadScreen();
    }

    private static void popScreen() {
        screenDepth--;
        selectedItem = (cursorStack[screenDepth]);
        loadScreen();
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (loadingNoticePending) {
            return;
        }
        int centerY = (207 - getFontHeight(1024)) + (getFontHeight(2 * 256) >> 1);
        int halfWidth = (getFontHeight(2 * 256) >> 1);
        int h = halfWidth;
        centerY--;
        graphics.setColor((255 << 16) | (204 << 8));
        if (up) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105 - halfWidth, (centerY - 1), 105, ((centerY - h) - 1), 105 + halfWidth, (centerY - 1), (255 << 24) | ((graphics.getColor()) & 0xffffff));
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105 - halfWidth, (centerY + 1), 105, ((centerY + h) + 1), 105 + halfWidth, (centerY + 1), (255 << 24) | ((graphics.getColor()) & 0xffffff));
        }
        graphics.setColor(0 << 16 | 0 << 8);
        if (up) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(105 - halfWidth, (centerY - 1), 105, ((centerY - h) - 1), 105 + halfWidth, (centerY - 1), (255 << 24) | ((graphics.getColor()) & 0xffffff));
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics).drawTriangle(105 - halfWidth, (centerY + 1), 105, ((centerY + h) + 1), 105 + halfWidth, (centerY + 1), (255 << 24) | ((graphics.getColor()) & 0xffffff));
        }
    }

    private static void drawLeftRightArrows(boolean left, boolean right) {
        if (loadingNoticePending) {
            return;
        }
        int centerY = (207 - getFontHeight(1024)) + (getFontHeight(2 * 256) >> 1);
        int h = (getFontHeight(2 * 256) >> 1);
        int arrowWidth = h;
        if ((arrowWidth & 1) == 0) {
            arrowWidth++;
        }
        graphics.setColor(0 << 16 | 0 << 8);
        if (left) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105 - 2, (centerY - h), 105 - 1 - arrowWidth, centerY, 105 - 2, (centerY + h), (255 << 24) | ((graphics.getColor()) & 0xffffff));
        }
        if (right) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105, (centerY - h), 105 - 1 + arrowWidth, centerY, 105, (centerY + h), (255 << 24) | ((graphics.getColor()) & 0xffffff));
        }
        centerY--;
        graphics.setColor((255 << 16) | (204 << 8));
        if (left) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105 - 1, (centerY - h), 105 - arrowWidth, centerY, 105 - 1, (centerY + h), (255 << 24) | ((graphics.getColor()) & 0xffffff));
        }
        if (right) {
            DirectUtils.getDirectGraphics(graphics).fillTriangle(105 + 1, (centerY - h), 105 + arrowWidth, centerY, 105 + 1, (centerY + h), (255 << 24) | ((graphics.getColor()) & 0xffffff));
        }
    }

    private static void drawSoftKeyLabels(int left, int right) {
        if (loadingNoticePending) {
            return;
        }
        textOutlineColor = (0);
        graphics.setColor((255 << 16) | (204 << 8));
        if (left != -1) {
            drawOutlinedString(0x400, strings[left], 17 - 14, (207 - getFontHeight(0x400)), 4 | 16);
        }
        if (right != -1) {
            drawOutlinedString(0x400, strings[right], 208 - 3, (207 - getFontHeight(0x400)), 8 | 16);
        }
    }

    private static void drawTitle() {
        textOutlineColor = (0);
        graphics.setColor((255 << 16) | (204 << 8));
        drawOutlinedString(0x201, strings[screenTitleId], (208) / 2, 15 - 2, 16 | 1);
    }

    private static void renderScreen() {
        setClipRect((0), (0), (208), (208));
        if (confirmOpen) {
            drawBackground();
            int y = 17 + getFontHeight(1);
            graphics.setColor((255 << 16) | (204 << 8));
            drawTextLines(0x200, 6, y, confirmPage * linesPerPage);
            boolean moreAbove = false;
            if (confirmPage > 0) {
                moreAbove = true;
            }
            boolean moreBelow = false;
            if (confirmPage < textPageCount - 1) {
                moreBelow = true;
            }
            drawScrollArrows(moreAbove, moreBelow);
            drawSoftKeyLabels(13, 14);
        } else if (inSplash) {
            updateSplash();
            drawSoftKeyLabels(42, -1);
        } else {
            menuDrawn = true;
            drawBackground();
            int y = 17 + getFontHeight(1);
            drawTitle();
            int leftSoftKey = -1;
            boolean moreAbove = false;
            boolean moreBelow = false;
            int rightSoftKey = (screenDepth > 0) ? 17 : ((gameInProgress) ? 20 : 19);
            switch (screenType) {
                case (0): {
                    for (int i = firstVisibleItem; i < menuItemCount && (i - firstVisibleItem) < menuPageSize; i++) {
                        int itemOffset = (menuItems[i] * 4);
                        short itemType = dataTable[163 + (itemOffset + 0)];
                        short itemArg = dataTable[163 + (itemOffset + 1)];
                        short itemState = dataTable[163 + (itemOffset + 2)];
                        short labelId = dataTable[163 + (itemOffset + 3)];
                        String s = strings[labelId];
                        int color = (255 << 16) | (204 << 8);
                        if (itemType == 4) {
                            s = s + " : ";
                            if (options[itemArg] == 1) {
                                s += strings[21];
                            } else {
                                s += strings[22];
                            }
                        }
                        int labelX = 208 / 2;
                        if (itemType == 5) {
                            s += " : ";
                            int labelWidth = getStringWidth(0x200, s);
                            int volumeBarWidth = getVolumeBarWidth();
                            int volumeBarX = (labelX - ((labelWidth + volumeBarWidth) / 2)) + labelWidth;
                            labelX = volumeBarX - (labelWidth / 2);
                            if (itemArg == 0) {
                                drawVolumeBar(volumeBarX, y, getVolumeBarWidth(), getFontHeight(0x200), options[2]);
                            } else {
                                drawVolumeBar(volumeBarX, y, getVolumeBarWidth(), getFontHeight(0x200), options[itemArg]);
                            }
                            if (i == selectedItem) {
                                drawLeftRightArrows(true, true);
                            }
                        }
                        if (itemState == 1) {
                            color = (85 << 16) | (85 << 8) | 85;
                        } else if (i == selectedItem) {
                            color = (255 << 16) | (255 << 8) | 255;
                            if (itemType == 4 || itemType == 5) {
                                leftSoftKey = 18;
                            } else {
                                leftSoftKey = 16;
                            }
                        }
                        textOutlineColor = (0);
                        graphics.setColor(color);
                        drawOutlinedString(0x200, s, labelX, y, 16 | 1);
                        y += getFontHeight(0x200);
                    }
                    if (firstVisibleItem > 0) {
                        moreAbove = true;
                    }
                    if (firstVisibleItem < (menuItemCount - menuPageSize)) {
                        moreBelow = true;
                    }
                    drawScrollArrows(moreAbove, moreBelow);
                    drawSoftKeyLabels(leftSoftKey, rightSoftKey);
                    break;
                }
                case (1): {
                    graphics.setColor((255 << 16) | (204 << 8));
                    drawTextLines(0x200, 6, y, textScroll);
                    if (textScroll > 0) {
                        moreAbove = true;
                    }
                    if (textScroll < maxScroll) {
                        moreBelow = true;
                    }
                    drawScrollArrows(moreAbove, moreBelow);
                    drawSoftKeyLabels(-1, rightSoftKey);
                    break;
                }
                case (2): {
                    paintScreen(screenStack[screenDepth]);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void adjustVolume(int index, int delta) {
        if (index == 0) {
            if (delta == 2 * 50) {
                if (options[2] > 0) {
                    options[2] = 0;
                } else {
                    options[2] = 64;
                }
            } else if (delta > 0) {
                options[2] += 8;
                if (options[2] > 64) {
                    options[2] = 0;
                }
            } else {
                options[2] -= 8;
                if (options[2] < 0) {
                    options[2] = 64;
                }
            }
            if (options[2] == 0) {
                options[0] = 0;
            } else {
                options[0] = 1;
            }
            setVolume(options[2]);
        }
    }

    private static int getVolumeBarWidth() {
        return 52;
    }

    private static void drawVolumeBar(int x, int y, int w, int h, int volume) {
        int segmentWidth = (w * 256) / (8);
        for (int i = 0; i < (8); i++) {
            if (((volume * (8) >> 6) > i)) {
                graphics.setColor((255 << 16) | (255 << 8) | 255);
            } else {
                graphics.setColor((68 << 16) | (68 << 8) | 68);
            }
            int segmentHeight = ((i + 1) * (h - 2)) / (8 + 1);
            if (segmentHeight <= 0) {
                segmentHeight = 1;
            }
            graphics.fillRect((x + i * (segmentWidth >> 8)), (y + 1 + (h - 2) - segmentHeight), (segmentWidth >> 8) - 1, segmentHeight);
        }
    }

    private static int addHighScore(int moduleId, String name, int score, int level, int param, String text) {
        if (cacheKey != moduleId || highScoreTable == null) {
            loadHighScores(moduleId);
        }
        int index = -1;
        int pos;
        for (pos = 0; pos < 10; pos++) {
            if (score > highScoreTable[pos]) {
                index = pos;
                if (param == 0) {
                    for (int j = 10 - 2; j >= index; j--) {
                        for (int k = 0; k < 5; k++) {
                            highScoreTable[(j + 1) + 10 * k] = highScoreTable[j + 10 * k];
                        }
                        for (int k = 0; k < 2; k++) {
                            highScoreNames[(j + 1) + 10 * k] = highScoreNames[j + 10 * k];
                        }
                    }
                } else {
                    int sameParamPos = -1;
                    for (int k = 0; k < 10; k++) {
                        if (highScoreTable[k + 40] == param) {
                            sameParamPos = k;
                        }
                    }
                    if (sameParamPos == -1) {
                        for (int j = 10 - 2; j >= index; j--) {
                            for (int k = 0; k < 5; k++) {
                                highScoreTable[(j + 1) + 10 * k] = highScoreTable[j + 10 * k];
                            }
                            for (int k = 0; k < 2; k++) {
                                highScoreNames[(j + 1) + 10 * k] = highScoreNames[j + 10 * k];
                            }
                        }
                    } else if (sameParamPos < index) {
                        // an entry with the same param already ranks higher
                        index = -1;
                        break;
                    } else if (sameParamPos > index) {
                        for (int j = sameParamPos - 1; j >= index; j--) {
                            for (int k = 0; k < 5; k++) {
                                highScoreTable[(j + 1) + 10 * k] = highScoreTable[j + 10 * k];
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
        highScoreTable[(index + 0)] = score;
        highScoreTable[(index + 10)] = index;
        highScoreTable[(index + 20)] = level;
        highScoreTable[(index + 30)] = (int) (System.currentTimeMillis() / 1000);
        highScoreTable[(index + 40)] = param;
        highScoreNames[(index)] = name;
        highScoreNames[(index + 10)] = ((text == null) ? "" : (text));
        int previousRank = 1;
        int previousScore = -1;
        for (int i = 0; i < 10; i++) {
            if ((highScoreTable[i + 0] == previousScore) && highScoreTable[i + 40] != 0) {
                highScoreTable[(i + 10)] = previousRank;
            } else {
                highScoreTable[(i + 10)] = i + 1;
                previousRank = i + 1;
                previousScore = highScoreTable[i + 0];
            }
        }
        saveHighScores();
        return index;
    }

    private static boolean loadHighScores(int moduleId) {
        if (highScoreTable == null) {
            highScoreTable = new int[5 * 10];
            highScoreNames = new String[2 * 10];
        }
        cacheKey = moduleId;
        String name = "420" + cacheKey;
        byte data[] = readRecord(name);
        if (data != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                for (int i = 0; i < highScoreTable.length; i++) {
                    highScoreTable[i] = dataIn.readInt();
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
        boolean saved = false;
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            for (int i = 0; i < highScoreTable.length; i++) {
                dataOut.writeInt(highScoreTable[i]);
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                dataOut.writeUTF(highScoreNames[i]);
            }
            byte data[] = byteBuffer.toByteArray();
            byteBuffer = null;
            dataOut = null;
            String name = "420" + cacheKey;
            saved = writeRecord(name, data);
        } catch (Exception ex) {
        }
        return saved;
    }

    private static void resetHighScores() {
        int moduleId;
        int savedKey = cacheKey;
        for (moduleId = 0; moduleId < 1; ++moduleId) {
            fillHighScores(moduleId);
        }
        cacheKey = savedKey;
    }

    private static void fillHighScores(int n) {
        if (highScoreTable == null) {
            highScoreTable = new int[50];
            highScoreNames = new String[20];
        }
        cacheKey = n;
        n = 0;
        while (n < 10) {
            highScoreTable[n + 10] = n + 1;
            highScoreTable[n] = defaultScore();
            highScoreTable[n + 20] = defaultLevel();
            highScoreNames[n] = defaultLabel();
            highScoreTable[n + 40] = 0;
            highScoreTable[n + 30] = (int)(System.currentTimeMillis() / 1000);
            highScoreNames[n + 10] = "";
            ++n;
        }
        saveHighScores();
    }

    private static void clearHighScores() {
        if (highScoreTable != null) {
            int i = 0;
            while (i < 20) {
                highScoreNames[i] = null;
                ++i;
            }
            highScoreTable = null;
            highScoreNames = null;
            return;
        }
    }

    private static String encodeHighScores(int moduleId) {
        if (cacheKey != moduleId) {
            loadHighScores(moduleId);
        }
        StringBuffer stringBuffer = new StringBuffer();
        int i = 0;
        while (i < 10) {
            stringBuffer.append('\u0014');
            stringBuffer.append(highScoreTable[i + 10]);
            stringBuffer.append(' ');
            stringBuffer.append(highScoreNames[i]);
            stringBuffer.append('\u0015');
            stringBuffer.append(highScoreTable[i]);
            ++i;
        }
        return stringBuffer.toString();
    }

    // Splits the text into lines that fit the given width; control chars 0x14, 0x16 and 0x15
    // switch the alignment to left, centered and right (or start a right-aligned column).
    private static void wrapText(int fontId, String text, int width, int height, boolean remember) {
        if (remember) {
            layoutFontId = fontId;
            layoutText = text;
            layoutWidth = width;
            layoutHeight = height;
        }
        int lastSpace = -1;
        int pos = 0;
        int prevLineEnd = -1;
        int anchor = 17;
        pos = 0;
        while (pos < 140) {
            lineTexts[pos] = null;
            lineRightTexts[pos] = null;
            ++pos;
        }
        System.gc();
        columnWidth = width;
        linesPerPage = height / getFontHeight(fontId);
        if (linesPerPage < 1) {
            linesPerPage = 1;
        }
        lineCount = 0;
        String leftText = null;
        int columnSplit = -1;
        boolean hasText = false;
        highlightParagraph = -1;
        int paragraph = 0;
        int lastRedraw = (int)System.currentTimeMillis();
        textWrapped = false;
        pos = 0;
        while (pos < text.length()) {
            if ((!gameInProgress || !playing && gameInProgress) && (int)(System.currentTimeMillis() - lastRedraw) > 250) {
                requestLoadScreen();
                lastRedraw = (int)System.currentTimeMillis();
            }
            boolean lineBreak = true;
            boolean midWord = false;
            int lineEnd = pos;
            int nextAnchor = -1;
            char c = text.charAt(pos);
            if (c == '\n') {
                ++paragraph;
            } else if (c == '\u0014') {
                nextAnchor = 20;
            } else if (c == '\u0016') {
                nextAnchor = 17;
            } else if (c == '\u0015') {
                if (anchor == 20 && columnSplit < 0) {
                    leftText = text.substring(prevLineEnd + 1, pos);
                    columnSplit = pos;
                    lineBreak = false;
                    c = ' ';
                } else {
                    nextAnchor = 24;
                }
            } else {
                hasText = true;
                lineBreak = false;
            }
            if (!hasText && nextAnchor != -1) {
                anchor = nextAnchor;
                lineBreak = false;
                nextAnchor = -1;
                ++prevLineEnd;
            } else if (!lineBreak && getStringWidth(fontId, text.substring(prevLineEnd + 1, pos + 1)) >= columnWidth) {
                lineBreak = true;
                if (columnSplit >= 0) {
                    lineEnd = columnSplit;
                    columnSplit = -1;
                    nextAnchor = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    lineEnd = pos - 1;
                    midWord = true;
                }
            }
            if (c == ' ') {
                lastSpace = pos;
            }
            if (!lineBreak && pos == text.length() - 1) {
                lineBreak = true;
                lineEnd = text.length();
            }
            if (lineBreak) {
                if (columnSplit >= 0) {
                    lineTexts[lineCount] = leftText;
                    lineRightTexts[lineCount] = text.substring(columnSplit + 1, lineEnd);
                    lineAnchors[lineCount] = -65535;
                    columnSplit = -1;
                } else {
                    lineTexts[lineCount] = text.substring(prevLineEnd + 1, lineEnd);
                    lineAnchors[lineCount] = anchor;
                }
                prevLineEnd = lineEnd;
                pos = lineEnd;
                if (midWord) {
                    --prevLineEnd;
                }
                ++lineCount;
                lastSpace = -1;
                hasText = false;
                if (nextAnchor != -1) {
                    anchor = nextAnchor;
                }
                lineParagraphs[lineCount] = (byte)paragraph;
                if ((lineEnd = getStringWidth(fontId, lineTexts[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = lineEnd;
                }
            }
            ++pos;
        }
        textPageCount = 0;
        while (textPageCount * linesPerPage < lineCount) {
            ++textPageCount;
        }
        maxScroll = lineCount - linesPerPage;
        textWrapped = true;
        System.gc();
    }

    private static void drawTextLines(int fontId, int x, int y, int firstLine) {
        if (!textWrapped) {
            return;
        }
        int line = firstLine;
        int baseColor = graphics.getColor();
        while (line < firstLine + linesPerPage && line < lineCount) {
            int anchor;
            if (line < 0 || line >= 140) {
                ++line;
                continue;
            }
            anchor = lineAnchors[line];
            int lineX = x;
            boolean twoColumns = false;
            if (anchor == -65535) {
                anchor = 20;
                twoColumns = true;
            }
            if ((anchor & 1) != 0) {
                lineX = x + (columnWidth >> 1);
            }
            if ((anchor & 8) != 0) {
                lineX = x + columnWidth;
            }
            if (lineParagraphs[line] == highlightParagraph) {
                graphics.setColor(highlightColor);
            } else {
                graphics.setColor(baseColor);
            }
            drawOutlinedString(fontId, lineTexts[line], lineX, y, anchor);
            if (twoColumns) {
                drawOutlinedString(fontId, lineRightTexts[line], lineX + columnWidth, y, 24);
            }
            y += getFontHeight(fontId);
            ++line;
        }
        graphics.setColor(baseColor);
    }

    private static void layoutTextBox(int fontId, String text, int n2, int n3, int width, int height, int padX, int padY, int fitFlags, boolean remember) {
        int innerWidth = width - (padX << 1);
        wrapText(fontId, text, width - (padX << 1), height - (padY << 1), remember);
        textBoxX = n2 + padX;
        textBoxY = n3 + padY;
        textBoxWidth = width - (padX << 1);
        textBoxHeight = height - (padY << 1);
        boxTextX = textBoxX;
        boxTextY = textBoxY;
        if ((n2 = lineCount * getFontHeight(fontId)) < textBoxHeight) {
            boxTextY = boxTextY + (textBoxHeight >> 1) - (n2 >> 1);
        }
        if (fitFlags != 0) {
            if (textPageCount == 1) {
                int spareHeight = height - (padY << 1) - n2;
                if ((fitFlags & 4) != 0 && (fitFlags & 8) != 0) {
                    textBoxY += spareHeight >> 1;
                    textBoxHeight -= spareHeight;
                } else if ((fitFlags & 4) != 0) {
                    boxTextY = textBoxY + textBoxHeight - n2;
                    textBoxY = boxTextY;
                    textBoxHeight = n2;
                } else if ((fitFlags & 8) != 0) {
                    boxTextY = textBoxY;
                    textBoxHeight = n2;
                }
            }
            n3 = innerWidth - maxLineWidth;
            if ((fitFlags & 1) != 0 && (fitFlags & 2) != 0) {
                textBoxX += n3 >> 1;
                textBoxWidth -= n3;
            } else if ((fitFlags & 1) != 0) {
                textBoxX += n3 >> 1;
                textBoxWidth -= n3 >> 1;
            } else if ((fitFlags & 2) != 0) {
                textBoxWidth -= n3 >> 1;
            }
        }
        textBoxX -= padX;
        textBoxY -= padY;
        textBoxWidth += padX << 1;
        textBoxHeight += padY << 1;
        boxFontId = fontId;
        boxScroll = 0;
    }

    private static boolean stepScroll(int direction) {
        if (direction == 2) {
            ++boxScroll;
            if (boxScroll > maxScroll) {
                boxScroll = maxScroll;
                return false;
            }
        } else if (direction == 4) {
            --boxScroll;
            if (boxScroll < 0) {
                boxScroll = 0;
                return false;
            }
        }
        return true;
    }

    private static String promptText(String title, String initialText, int okLabel, int maxLength) {
        inputTitle = title;
        inputLeftLabel = okLabel;
        keypadChars = loadByteChunk(0, 0, 51, null);
        keypadCharStart = loadByteChunk(0, 51, 11, null);
        inputMaxLength = maxLength;
        if (initialText == null) {
            inputText = "";
        } else {
            inputText = initialText;
        }
        tapIndex = 0;
        textInputActive = true;
        inputConfirmed = false;
        lastTapDigit = -1;
        lastTapTime = elapsed;
        boolean wasInGame = playing;
        playing = false;
        clearKeys();
        repaintNeeded = true;
        needsRedraw = true;
        while (!inputConfirmed && gameThread != null) {
            while (canvasHidden) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception exception) {}
                if (gameThread == null) break;
            }
            if (realElapsed - lightsRefreshTime >= 3000L) {
                updateBacklight();
                lightsRefreshTime = realElapsed;
            }
            updateTiming();
            processKeys();
            if (gameThread == null) break;
            instance.requestRepaint();
            do {
                keyEventArrived = false;
                try {
                    Thread.yield();
                }
                catch (Exception exception) {}
            } while (!paintDone || keyEventArrived);
            repaintNeeded = false;
        }
        keypadChars = null;
        keypadCharStart = null;
        textInputActive = false;
        playing = wasInGame;
        return inputText;
    }

    // Multi-tap text entry: repeated presses of the same digit key cycle through its characters.
    private static void handleTextKey(int key) {
        int digit;
        if (matchesKey(key, 16)) {
            lastTapDigit = -1;
            return;
        }
        if ((digit = keyToDigit(key)) != -1) {
            if (lastTapDigit == digit && elapsed - lastTapTime < 1000) {
                if (++tapIndex == keypadCharStart[digit + 1] - keypadCharStart[digit]) {
                    tapIndex = 0;
                }
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char)keypadChars[keypadCharStart[digit] + tapIndex]).toString();
            } else if (lastTapDigit != digit || elapsed - lastTapTime >= 1000) {
                tapIndex = 0;
                if (inputText.length() == inputMaxLength) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText = new StringBuffer().append(inputText).append((char)keypadChars[keypadCharStart[digit] + tapIndex]).toString();
            }
            lastTapTime = elapsed;
            lastTapDigit = digit;
            return;
        }
        if (matchesKey(key, 262148)) {
            inputConfirmed = true;
            return;
        }
        if (!matchesKey(key, 13)) return;
        if (inputText.length() > 0) {
            inputText = inputText.substring(0, inputText.length() - 1);
            tapIndex = 0;
            blinkPhase = true;
        }
        lastTapTime = elapsed;
        lastTapDigit = -1;
        return;
    }

    private static int minOf(int a, int b) {
        if (a <= b) {
            return a;
        }
        return b;
    }

    private static int maxOf(int a, int b) {
        if (a >= b) {
            return a;
        }
        return b;
    }

    private static int sinScaled(int angle, int scale) {
        return (sineTable[angle % 360] * scale) >> 14;
    }

    private static int cosScaled(int angle, int scale) {
        return sinScaled(angle + 90, scale);
    }

    // Groups the digits in threes, separated by '.'.
    private static String formatThousands(int value) {
        String result;
        int i;
        String digits = new StringBuffer().append(value).toString();
        result = "";
        int digitCount = digits.length();
        i = 0;
        while (i < digitCount) {
            result = new StringBuffer().append(digits.charAt(digitCount - i - 1)).append(result).toString();
            if (i % 3 == 2 && i < digitCount - 1) {
                result = new StringBuffer(".").append(result).toString();
            }
            ++i;
        }
        return result;
    }

    private static void pollRedraw() {
        if (elapsed - lastLoadingPaint >= 1000) {
            loadingBarReset = true;
        }
        if (elapsed - lastLoadingPaint >= 100) {
            waitForPaint();
            lastLoadingPaint = elapsed;
        }
    }

    private static void drawLoadingScreen() {
        int barHeight;
        if (!assetsReady || elapsed < 1000) {
            graphics.setColor(14483456);
            graphics.fillRect(0, 0, 208, 208);
        } else if (loadingBarReset) {
            loadingBarStart = elapsed;
            drawBackground();
            loadingBarReset = false;
        }
        loadingBarWidth = 104 * (elapsed - loadingBarStart) / 3000;
        if (loadingBarWidth >= 104) {
            loadingBarWidth = 0;
            loadingBarStart = elapsed;
        }
        if (assetsReady) {
            graphics.setColor(16763904);
            textOutlineColor = 0;
            drawOutlinedString(512, strings[30], 104, 104, 33);
        }
        barHeight = minOf(getFontHeight(512), 26);
        graphics.setColor(16776960);
        graphics.drawRect(51, 105, 106, barHeight);
        graphics.setColor(0);
        graphics.drawRect(52, 106, 104, barHeight - 2);
        graphics.fillRect(52, 106, 104, barHeight - 2);
        graphics.setColor(16776960);
        graphics.drawRect(52, 106, loadingBarWidth, barHeight - 2);
        graphics.fillRect(52, 106, loadingBarWidth, barHeight - 2);
    }

    private static int absInt(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int randomNonNegative() {
        if (random == null) {
            random = new Random();
        }
        return absInt(random.nextInt());
    }

    private static int measureText(String text) {
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            boolean isSpace = false;
            if (c == ' ') {
                isSpace = true;
            }
            if (c >= '0' && c <= '9') {
                width += getTileWidth(48 + (c - 48));
            } else if (c == '.') {
                width += 2;
            } else if (isSpace) {
                width += 3;
            }
            if (!isSpace && i < text.length() - 1) {
                ++width;
            }
            ++i;
        }
        return width;
    }

    private static void drawText(String text, int x, int y, int anchor) {
        y += 8;
        int width = measureText(text);
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width >> 1;
        }
        if ((anchor & 32) != 0) {
            y -= 8;
        } else if ((anchor & 2) != 0) {
            y -= 4;
        }
        int i = 0;
        while (i < text.length()) {
            char c;
            int tile = -1;
            int tileWidth = -1;
            if ((c = text.charAt(i)) >= '0' && c <= '9') {
                tile = 48 + (c - 48);
                tileWidth = getTileWidth(tile);
            } else if (c == ' ') {
                x += 3;
            } else if (c == '.') {
                tile = 58;
                tileWidth = 2;
            }
            if (tile != -1) {
                drawTile(tile, x, y, 36, 0);
                x += tileWidth + 1;
            }
            ++i;
        }
    }

    // Builds a 360-entry sine table in 1/16384 units from a cosine recurrence.
    private static void initSineTable() {
        if (sineTable != null) {
            return;
        }
        int[] cosTable = new int[360];
        long cosOlder = 1073741824L;
        long cosLatest = 1073578287L;
        cosTable[0] = (int)(cosOlder >> 14);
        cosTable[1] = (int)(cosLatest >> 14);
        int i = 2;
        while (i < 90) {
            long cosNext = (cosLatest * 2147156574L >> 30) - cosOlder;
            cosTable[i] = (int)(cosNext >> 14);
            cosOlder = cosLatest;
            cosLatest = cosNext;
            ++i;
        }
        cosTable[90] = 0;
        i = 89;
        while (i > 0) {
            cosTable[i + 90] = -cosTable[90 - i];
            --i;
        }
        cosTable[180] = -65536;
        i = 179;
        while (i > 0) {
            cosTable[i + 180] = cosTable[180 - i];
            --i;
        }
        sineTable = new short[360];
        i = 0;
        while (i < 360) {
            sineTable[i] = (short)(cosTable[(i + 270) % 360] >> 2);
            ++i;
        }
    }

    private static void handleLevelKeys(int key) {
        if (options[4] > 1) {
            if (isKeyDown(131089)) {
                if (currentLevel > 1) {
                    --currentLevel;
                } else {
                    currentLevel = options[4];
                }
            } else if (isKeyDown(131087)) {
                if (currentLevel < options[4]) {
                    ++currentLevel;
                } else {
                    currentLevel = 1;
                }
            }
        }
        if (matchesKey(key, 262148)) {
            leaveMenu = true;
            return;
        }
        if (matchesKey(key, 13)) {
            activateItem(13, 1);
            return;
        }
    }

    private static void drawLevelSelect() {
        drawBackground();
        int titleWidth = getStringWidth(513, strings[8]);
        graphics.setColor(16763904);
        textOutlineColor = 0;
        drawOutlinedString(513, strings[8], 104 - (titleWidth >> 1), 13, 20);
        int level = currentLevel;
        if (level < 1) {
            level = 1;
        }
        boolean leftEnabled = false;
        if (options[4] > 1) {
            leftEnabled = true;
        }
        boolean rightEnabled = false;
        if (options[4] > 1) {
            rightEnabled = true;
        }
        int arrowHeight = arrowSize - arrowSize % 2;
        int arrowMidY = arrowTop + (arrowHeight >> 1);
        int leftBaseX = arrowLeft + (arrowHeight >> 1);
        int arrowBottom = arrowTop + arrowHeight;
        // Left arrow: shadow first, then the arrow itself
        graphics.setColor(0);
        DirectUtils.getDirectGraphics(graphics).fillTriangle(arrowLeft - 1, arrowMidY + 1, leftBaseX - 1, arrowTop + 1, leftBaseX - 1, arrowBottom + 1, 0xFF000000 | graphics.getColor() & 0xFFFFFF);
        if (leftEnabled) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(5592405);
        }
        DirectUtils.getDirectGraphics(graphics).fillTriangle(arrowLeft, arrowMidY, leftBaseX, arrowTop, leftBaseX, arrowBottom, 0xFF000000 | graphics.getColor() & 0xFFFFFF);
        String levelText = new StringBuffer().append(level).toString();
        graphics.setColor(16763904);
        textOutlineColor = 0;
        drawOutlinedString(512, levelText, arrowLeft + (selectorWidth >> 1), arrowTop + (arrowSize >> 3), 17);
        int rightBaseX = arrowRightX - (arrowHeight >> 1);
        // Right arrow: shadow first, then the arrow itself
        graphics.setColor(0);
        DirectUtils.getDirectGraphics(graphics).fillTriangle(arrowRightX - 1, arrowMidY + 1, rightBaseX - 1, arrowTop + 1, rightBaseX - 1, arrowBottom + 1, 0xFF000000 | graphics.getColor() & 0xFFFFFF);
        if (rightEnabled) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(5592405);
        }
        DirectUtils.getDirectGraphics(graphics).fillTriangle(arrowRightX, arrowMidY, rightBaseX, arrowTop, rightBaseX, arrowBottom, 0xFF000000 | graphics.getColor() & 0xFFFFFF);
        drawSoftKeyLabels(3, 17);
    }

    private static int submitHighScore(String name, int score, int level) {
        return addHighScore(scoreTableId, name, score, level, 0, "");
    }

    private static String formatHighScoreTable() {
        int i;
        StringBuffer stringBuffer = new StringBuffer();
        i = 0;
        while (i < 10) {
            String[] fields = new String[]{new StringBuffer().append(highScoreTable[i + 10]).toString(), highScoreNames[i], formatThousands(highScoreTable[i]), new StringBuffer().append(highScoreTable[i + 20]).toString()};
            stringBuffer.append(replacePlaceholders(strings[33], fields));
            ++i;
        }
        return stringBuffer.toString();
    }

    private static int defaultScore() {
        return 0;
    }

    private static int defaultLevel() {
        return 0;
    }

    private static String defaultLabel() {
        return strings[34];
    }

    private static void drawMessageBox(String text, int x, int y, int align) {
        // Layout is only recomputed when the text or its parameters change
        if (messageBoxText == null || !text.equals(messageBoxText) || x != messageBoxX || y != messageBoxY || align != messageBoxAlign) {
            messageBoxText = text;
            messageBoxX = x;
            messageBoxY = y;
            messageBoxAlign = align;
            layoutTextBox(0, text, x, y, 195, 195, 6, 8, align, true);
            boxX = textBoxX;
            boxY = textBoxY;
            boxW = textBoxWidth;
            boxH = textBoxHeight;
        }
        graphics.setColor(0xffff00);
        drawBorderedPanel(boxX, boxY, boxW, boxH, 3);
        graphics.setColor(0);
        drawBox(boxX + 3, boxY + 3, boxW - 6, boxH - 6);
        graphics.setColor(0xffff00);
        drawHLine(boxX + 5, boxY + boxH - 3 + 1, boxX + boxW - 5);
        graphics.setColor(0xffff00);
        drawTextLines(boxFontId, boxTextX, boxTextY, boxScroll);
        boolean scrollUp = false;
        if (boxScroll > 0)
            scrollUp = true;
        boolean scrollDown = false;
        if (boxScroll < maxScroll)
            scrollDown = true;
        drawScrollArrows(scrollUp, scrollDown);
    }


    private static void updateMessage(int slot) {
        if (accumulatedTicks > 1024 + messages[slot].startTick) {
            firstMessage = (1 + firstMessage) % 10;
            messageCount--;
            if (wideMessages)
                needsRedraw = true;
            return;
        }
        if (!wideMessages)
            messages[slot].y = messages[slot].startY - (26 * (accumulatedTicks - messages[slot].startTick)) / 1000;
    }

    private static void drawMessages() {
        int start = 0;
        int wrapStart = 0;
        int end = 0;
        int wrapEnd = 0;
        if (messageCount == 0)
            return;
        setClipRect(0, 23, 208, 161);
        // Messages live in a ring buffer of 10; the range may wrap around
        if (firstMessage + messageCount < 10) {
            start = firstMessage;
            end = (firstMessage + messageCount) - 1;
            wrapStart = -1;
            wrapEnd = -1;
        } else {
            start = firstMessage;
            end = 10 - 1;
            wrapStart = 0;
            wrapEnd = -11 + (firstMessage + messageCount);
        }
        int from = 0;
        if (start >= 0)
            from = start;
        for (int slot = from; slot <= end; slot++)
            drawMessage(slot);

        if (wrapStart != -1) {
            int wrapFrom = 0;
            if (wrapStart >= 0)
                wrapFrom = wrapStart;
            for (int slot = wrapFrom; slot <= wrapEnd; slot++)
                drawMessage(slot);

        }
        setClipRect(0, 0, 208, 208);
    }

    private static void drawMessage(int slot) {
        if (messages[slot].plain) {
            drawText(messages[slot].text, messages[slot].x, messages[slot].y, 33);
            return;
        }
        graphics.setColor(messages[slot].color);
        if (messages[slot].blinkPeriod == 0 || ((accumulatedTicks - messages[slot].startTick) / messages[slot].blinkPeriod) % 2 == 0)
            textOutlineColor = messages[slot].outlineColor;
        else
            textOutlineColor = 0;
        drawOutlinedString(1024, messages[slot].text, messages[slot].x, messages[slot].y, 33);
    }

    private static void addMessage(String text, int color, int x, int y, int blinkPeriod, int outlineColor) {
        if (wideMessages && messageCount != 0) {
            firstMessage = 0;
            messageCount = 0;
            needsRedraw = true;
        }
        int halfWidth = getStringWidth(1024, text) >> 1;
        if (x - halfWidth <= 9)
            x = 1 + (9 + halfWidth);
        else if (x + halfWidth >= 104)
            x = 104 - (1 + halfWidth);
        if (!wideMessages) {
            y = getMessageBottom(y, 4 + getFontHeight(1024));
            if (y >= 184)
                return;
        }
        messageCount++;
        int slot = ((firstMessage + messageCount) - 1) % 10;
        messages[slot].text = text;
        messages[slot].plain = false;
        messages[slot].color = color;
        messages[slot].y = y;
        messages[slot].x = x;
        messages[slot].startTick = accumulatedTicks;
        messages[slot].startY = y;
        messages[slot].blinkPeriod = blinkPeriod;
        messages[slot].outlineColor = outlineColor;
    }

    private static int getMessageBottom(int y, int spacing) {
        int start = 0;
        int wrapStart = 0;
        int end = 0;
        int wrapEnd = 0;
        if (messageCount == 0)
            return y;
        if (firstMessage + messageCount < 10) {
            start = firstMessage;
            end = (firstMessage + messageCount) - 1;
            wrapStart = -1;
            wrapEnd = -1;
        } else {
            start = firstMessage;
            end = 10 - 1;
            wrapStart = 0;
            wrapEnd = -11 + (firstMessage + messageCount);
        }
        int lowestY = 23;
        int from = 0;
        if (start >= 0)
            from = start;
        for (int slot = from; slot <= end; slot++)
            if (messages[slot].y > lowestY)
                lowestY = messages[slot].y;

        if (wrapStart != -1) {
            int wrapFrom = 0;
            if (wrapStart >= 0)
                wrapFrom = wrapStart;
            for (int slot = wrapFrom; slot <= wrapEnd; slot++)
                if (messages[slot].y > lowestY)
                    lowestY = messages[slot].y;

        }
        int nextY;
        if ((nextY = lowestY + spacing) > y)
            return nextY;
        else
            return y;
    }

    private static int tickAnimation() {
        if (displayedScore == totalScore)
            return displayedScore;
        if (displayedScore == totalScore - 1) {
            displayedScore++;
            return displayedScore;
        } else {
            displayedScore += (totalScore - displayedScore) >> 1;
            return displayedScore;
        }
    }

    private static void addClearScore(int ballCount) {
        int points = 0;
        if (ballCount < 4)
            points = 40;
        else if (ballCount == 4)
            points = 40;
        else if (ballCount == 5)
            points = 60;
        else if (ballCount == 6)
            points = 100;
        else if (ballCount == 7)
            points = 180;
        else if (ballCount == 8)
            points = 250;
        else if (ballCount == 9)
            points = 1000;
        else if (ballCount == 10)
            points = 2000;
        else
            points = 2000 + 1000 * (ballCount - 10);

        totalScore += points;
        if (comboCount != 0) {
            int comboSum = 0;
            for (int l = 1; l <= comboCount; l++)
                comboSum += l;

            int comboBonus = (90 + 10 * currentLevel) * (comboSum + ballCount - 4);
            totalScore += comboBonus;
            if (comboCount == 1)
                addMessage(strings[47], 0xff0000, 56, 103, 0, 0xffff00);
            else
                addMessage(strings[47], 0xff0000, 56, 103, 1000 / comboCount, 0xffff00);
        } else if (ballCount > 8)
            addMessage(strings[48], 0xff0000, 56, 103, 250, 0xffff00);
        if (!timedLevel) {
            boolean wasOverHalf = false;
            if ((-1 + 2 * (ballsToClear + ballCount)) / levelGoal >= 1)
                wasOverHalf = true;
            boolean wasOverTwenty = false;
            if (ballsToClear + ballCount > 20)
                wasOverTwenty = true;
            if (wasOverHalf && (-1 + 2 * ballsToClear) / levelGoal < 1)
                addMessage(strings[51], 0xff0000, 56, 103, 250, 0xffff00);
            if (wasOverTwenty && ballsToClear <= 20) {
                addMessage(strings[52], 0xff0000, 56, 103, 250, 0xffff00);
                blinkStartTime = accumulatedTicks;
            }
        }
    }

    private static void awardBonusOnce(int type, boolean showMessage) {
        type -= 2;
        if (!bonusAwarded[type]) {
            awardCount++;
            bonusAwarded[type] = true;
            int points = 250 * currentLevel + 50 * currentLevel * awardCount;
            totalScore += points;
            if (showMessage)
                addMessage(strings[50], 0xff0000, 56, 103, 250, 0xffff00);
        }
    }

    private static int replaceCellRange(int minType, int maxType, int newType) {
        int count = 0;
        for (int cell = 0; cell < 144; cell++)
            if (board[cell] >= minType && board[cell] <= maxType) {
                board[cell] = newType;
                count++;
            }

        return count;
    }

    private static void clearCellGroup() {
        for (int i = 0; i <= lastGroupIndex; i++) {
            groupPositions[i].column = -1;
            groupPositions[i].row = -1;
        }

        lastGroupIndex = -1;
    }

    private static int findGroupSize(int column, int row) {
        return floodFill(column, row, 0, false);
    }

    private static boolean hasCell(int column, int row) {
        for (int k = 0; k <= lastGroupIndex; k++)
            if (groupPositions[k].column == column && groupPositions[k].row == row)
                return true;

        return false;
    }

    // Collects the connected group of equal cells on the 8x18 hex board; odd rows are shifted
    private static int floodFill(int column, int row, int count, boolean markLocked) {
        if (hasCell(column, row))
            return count;
        int type = board[row * 8 + column];
        if (!isMatchable(type))
            return count;
        count++;
        lastGroupIndex++;
        groupPositions[lastGroupIndex].column = column;
        groupPositions[lastGroupIndex].row = row;
        if (markLocked)
            cellInGroup[row * 8 + column] = true;
        if (row > 0 && board[(row - 1) * 8 + column] == type)
            count = floodFill(column, row - 1, count, markLocked);
        if (row < 17 && board[(row + 1) * 8 + column] == type)
            count = floodFill(column, row + 1, count, markLocked);
        if (column < 7 && board[row * 8 + (column + 1)] == type)
            count = floodFill(column + 1, row, count, markLocked);
        if (column > 0 && board[row * 8 + (column - 1)] == type)
            count = floodFill(column - 1, row, count, markLocked);
        if (row % 2 == 1) {
            if (row > 0 && column > 0 && board[(row - 1) * 8 + (column - 1)] == type)
                count = floodFill(column - 1, row - 1, count, markLocked);
            if (row < 17 && column > 0 && board[(row + 1) * 8 + (column - 1)] == type)
                count = floodFill(column - 1, row + 1, count, markLocked);
        } else {
            if (row > 0 && column < 7 && board[(row - 1) * 8 + (column + 1)] == type)
                count = floodFill(column + 1, row - 1, count, markLocked);
            if (row < 17 && column < 7 && board[(row + 1) * 8 + (column + 1)] == type)
                count = floodFill(column + 1, row + 1, count, markLocked);
        }
        return count;
    }

    private static int offsetGroupCells(int offset) {
        int count = 0;
        for (int k = 0; k <= lastGroupIndex; k++) {
            int cell = groupPositions[k].row * 8 + groupPositions[k].column;
            board[cell] += offset;
            count++;
        }

        return count;
    }

    private static int collectLargeGroups(int minSize) {
        for (int j = 0; j < cellInGroup.length; j++)
            cellInGroup[j] = false;

        clearCellGroup();
        for (int k = 0; k <= 17; k++)
            for (int l = 0; l <= 7; l++) {
                int groupSize;
                if (isMatchable(board[k * 8 + l]) && (groupSize = floodFill(l, k, 0, true)) < minSize && groupSize > 0) {
                    for (int slot = lastGroupIndex - groupSize + 1; slot <= lastGroupIndex; slot++) {
                        groupPositions[slot].row = -1;
                        groupPositions[slot].column = -1;
                    }

                    lastGroupIndex -= groupSize;
                }
            }

        return 1 + lastGroupIndex;
    }

    private static boolean isMatchable(int type) {
        if (type == 0)
            return false;
        if (type >= minMatchType && type <= maxMatchType) {
            for (int j = 0; j < unmatchableTypes.length; j++)
                if (unmatchableTypes[j] == type)
                    return false;

            return true;
        } else {
            return false;
        }
    }

    private static int changeGroupCells(int offset, boolean updateCounts) {
        int count = 0;
        for (int k = 0; k <= lastGroupIndex; k++) {
            int cell = groupPositions[k].row * 8 + groupPositions[k].column;
            int oldType = board[cell];
            board[cell] = oldType + offset;
            if (updateCounts)
                reduceTypeCount(oldType, 1);
            count++;
        }

        return count;
    }

    private static void reduceTypeCount(int type, int count) {
        if (type < 2 || type > 9) {
            return;
        } else {
            typeCounts[type - 2] -= count;
            ballsOnBoard -= count;
            if (typeCounts[type - 2] <= 0) {
                clearedTypes[type - 2] = true;
                boolean boardNotCleared = false;
                if (ballsToClear == levelGoal || ballsOnBoard > 0)
                    boardNotCleared = true;
                if (boardNotCleared) {
                    if (nextPiece.leftBall == type)
                        nextPiece.leftBall = randomType();
                    if (nextPiece.rightBall == type)
                        nextPiece.rightBall = randomType();
                    if (nextPiece.apexBall == type)
                        nextPiece.apexBall = randomType();
                }
                awardBonusOnce(type, true);
            }
            return;
        }
    }

    private static int randomType() {
        int type = 0;
        do
            type = minBallType + randomNonNegative() % (1 + maxBallType - minBallType);
        while (type <= 9 && clearedTypes[type - 2]);
        return type;
    }

    private static void initPieces(boolean spawn) {
        currentPiece = new Piece();
        currentPiece.startTick = 0;
        currentPiece.row = 0;
        currentPiece.column = 0;
        currentPiece.flipped = true;
        currentPiece.leftBall = 0;
        currentPiece.rightBall = 0;
        currentPiece.apexBall = 0;
        currentPiece.rowProgress = 0;
        nextPiece = new Piece();
        nextPiece.startTick = 0;
        nextPiece.row = 0;
        nextPiece.column = 0;
        nextPiece.flipped = true;
        nextPiece.leftBall = 0;
        nextPiece.rightBall = 0;
        nextPiece.apexBall = 0;
        if (spawn)
            spawnPiece();
        dropLocked = false;
        lastRightMoveTime = 0;
        lastLeftMoveTime = 0;
        clearKeys();
        lastRightMoveTime = 0;
        lastLeftMoveTime = 0;
    }

    private static void startNextTurn(boolean spawn) {
        pieceJustLocked = true;
        if (ballsToClear != levelGoal && ballsOnBoard <= 0) {
            boardCleared = true;
            gamePhase = 0;
            return;
        }
        // A piece left in the top playable row ends the game
        for (int l = 0; l <= 7; l++) {
            int type;
            if ((type = board[8 + l]) >= 2 && type <= 9) {
                enterResultState();
                return;
            }
        }

        dropLocked = false;
        lastRightMoveTime = 0;
        lastLeftMoveTime = 0;
        clearKeys();
        if (spawn) {
            spawnPiece();
            if (currentPiece.leftBall >= 2 && currentPiece.leftBall <= 9) {
                typeCounts[currentPiece.leftBall - 2]++;
                ballsOnBoard++;
            }
            if (currentPiece.rightBall >= 2 && currentPiece.rightBall <= 9) {
                typeCounts[currentPiece.rightBall - 2]++;
                ballsOnBoard++;
            }
            if (currentPiece.apexBall >= 2 && currentPiece.apexBall <= 9) {
                typeCounts[currentPiece.apexBall - 2]++;
                ballsOnBoard++;
            }
        }
        gamePhase = 0;
    }

    private static boolean isCollidingBelow() {
        int lowerFirst = 0;
        int lowerLast = 0;
        int upperFirst = 0;
        int upperLast = 0;
        if (currentPiece.row == 16)
            return true;
        if (currentPiece.row % 2 == 1) {
            if (currentPiece.flipped) {
                lowerFirst = -2 + currentPiece.column >> 1;
                lowerLast = 1 + currentPiece.column >> 1;
                upperFirst = -2 + currentPiece.column >> 1;
                upperLast = -1 + currentPiece.column >> 1;
            } else {
                lowerFirst = -1 + currentPiece.column >> 1;
                lowerLast = currentPiece.column >> 1;
                upperFirst = -3 + currentPiece.column >> 1;
                upperLast = currentPiece.column >> 1;
            }
            if (lowerFirst < 0 && lowerFirst != -64)
                lowerFirst = 0;
            if (upperFirst < 0 && upperFirst != -64)
                upperFirst = 0;
            if (lowerLast > 7)
                lowerLast = 7;
            if (upperLast > 6)
                upperLast = 6;
        } else {
            if (currentPiece.flipped) {
                lowerFirst = -3 + currentPiece.column >> 1;
                lowerLast = currentPiece.column >> 1;
                upperFirst = -1 + currentPiece.column >> 1;
                upperLast = currentPiece.column >> 1;
            } else {
                lowerFirst = -2 + currentPiece.column >> 1;
                lowerLast = -1 + currentPiece.column >> 1;
                upperFirst = -2 + currentPiece.column >> 1;
                upperLast = 1 + currentPiece.column >> 1;
            }
            if (lowerFirst < 0 && lowerFirst != -64)
                lowerFirst = 0;
            if (upperFirst < 0 && upperFirst != -64)
                upperFirst = 0;
            if (lowerLast > 6)
                lowerLast = 6;
            if (upperLast > 7)
                upperLast = 7;
        }
        if (2 + currentPiece.row >= 2 && lowerFirst != -64 && lowerLast != -64) {
            for (int column = lowerFirst; column <= lowerLast; column++)
                if (board[column + (2 + currentPiece.row) * 8] != 0)
                    return true;

        }
        if (1 + currentPiece.row >= 2 && upperFirst != -64 && upperLast != -64) {
            for (int column = upperFirst; column <= upperLast; column++)
                if (board[column + (1 + currentPiece.row) * 8] != 0)
                    return true;

        }
        return false;
    }

    private static void updatePieceFall() {
        int targetStep;
        if ((targetStep = (18 * (accumulatedTicks - currentPiece.startTick)) / fallDuration) > currentPiece.row) {
            if (isCollidingBelow()) {
                currentPiece.rowProgress = 0;
                startLanding();
                return;
            }
            currentPiece.row++;
        }
        if (targetStep == 0)
            currentPiece.rowProgress = 1000;
        else
            currentPiece.rowProgress = ((18000 * (accumulatedTicks - currentPiece.startTick)) / fallDuration) % (1000 * targetStep);
    }

    private static void spawnPiece() {
        currentPiece.startTick = accumulatedTicks;
        currentPiece.column = 8;
        currentPiece.row = 0;
        currentPiece.flipped = nextPiece.flipped;
        currentPiece.leftBall = nextPiece.leftBall;
        currentPiece.rightBall = nextPiece.rightBall;
        currentPiece.apexBall = nextPiece.apexBall;
        currentPiece.rowProgress = 0;
        nextPiece.flipped = true;
        nextPiece.leftBall = randomType();
        nextPiece.rightBall = randomType();
        nextPiece.apexBall = randomType();
        if (bombChance > 0 && 1 + randomNonNegative() % 100 <= bombChance) {
            int slot = 1 + randomNonNegative() % 3;
            if (slot == 1)
                nextPiece.leftBall = 11;
            else if (slot == 2)
                nextPiece.rightBall = 11;
            else if (slot == 3)
                nextPiece.apexBall = 11;
        }
        if (stoneChance > 0 && 1 + randomNonNegative() % 100 <= stoneChance) {
            int slot = 1 + randomNonNegative() % 3;
            if (slot == 1)
                nextPiece.leftBall = 10;
            else if (slot == 2)
                nextPiece.rightBall = 10;
            else if (slot == 3)
                nextPiece.apexBall = 10;
        }
        if (lightningInterval != 0) {
            if (lightningCharge >= lightningInterval) {
                int slot = 1 + randomNonNegative() % 3;
                if (slot == 1)
                    nextPiece.leftBall = 12;
                else if (slot == 2)
                    nextPiece.rightBall = 12;
                else if (slot == 3)
                    nextPiece.apexBall = 12;
                lightningCharge = 0;
            } else {
                lightningCharge += 3;
            }
        }
        comboCount = 0;
    }

    // The board holds 18 rows of 8 cells; odd rows are shifted by half a cell.
    private static boolean canFlip() {
        int offsetCell = 0;
        int oddRow = 0;
        if (currentPiece.row % 2 == 1) {
            oddRow = 1;
            if (currentPiece.column % 2 == 0) {
                offsetCell = 1;
            }
        } else if (currentPiece.column % 2 == 1) {
            offsetCell = 1;
        }
        if (currentPiece.flipped && offsetCell != 0) {
            int firstColumn = maxOf(0, currentPiece.column - 3 >> 1);
            int lastColumn = minOf(oddRow + 6, currentPiece.column + 1 >> 1);
            for (int column = firstColumn; column <= lastColumn; column++) {
                if (board[currentPiece.row * 8 + column] != 0) {
                    return false;
                }
            }
            return true;
        }
        if (!currentPiece.flipped && offsetCell != 0) {
            int firstColumn = maxOf(0, currentPiece.column - 3 >> 1);
            int lastColumn = minOf(7 - oddRow, currentPiece.column + 1 >> 1);
            for (int column = firstColumn; column <= lastColumn; column++) {
                if (board[(currentPiece.row + 1) * 8 + column] != 0) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    // Checks the cell next to the piece in its row and in the row below, clamped to the given maxima.
    private static boolean isSideFree(int rowOffset, int belowOffset, int rowMax, int belowMax) {
        if (currentPiece.row >= 0) {
            int column;
            if ((column = currentPiece.column + rowOffset >> 1) < 0) {
                column = 0;
            } else if (column > rowMax) {
                column = rowMax;
            }
            if (board[currentPiece.row * 8 + column] != 0) {
                return false;
            }
        }
        int column;
        if ((column = currentPiece.column + belowOffset >> 1) < 0) {
            column = 0;
        } else if (column > belowMax) {
            column = belowMax;
        }
        if (board[(currentPiece.row + 1) * 8 + column] != 0) {
            return false;
        }
        return true;
    }

    private static boolean canShiftLeft() {
        if (currentPiece.column - 1 < 2) {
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

    private static boolean canShiftRight() {
        if (currentPiece.column + 1 > 14) {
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
        byte[] data = readRecord("mrg_pup_sd");
        boolean found = false;
        if (data != null) {
            found = true;
        }
        return found;
    }

    // Times are stored relative to the game clock.
    private static void loadGame() {
        byte[] data = readRecord("mrg_pup_sd");
        try {
            byteIn = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(byteIn);
            currentLevel = dataIn.readInt();
            loadLevelParams();
            gamePhase = dataIn.readInt();
            ballsToClear = dataIn.readInt();
            fallDuration = dataIn.readInt();
            hurryMode = dataIn.readBoolean();
            lightningCharge = dataIn.readInt();
            levelStartTime = accumulatedTicks - dataIn.readInt();
            levelStarting = dataIn.readBoolean();
            levelEndTime = accumulatedTicks - dataIn.readInt();
            gameOverTime = accumulatedTicks - dataIn.readInt();
            boardCleared = dataIn.readBoolean();
            levelGoal = dataIn.readInt();
            totalScore = dataIn.readInt();
            displayedScore = totalScore;
            forceScoreRedraw = true;
            for (int i = 0; i < 144; i++) {
                board[i] = dataIn.readByte();
            }
            currentPiece.startTick = accumulatedTicks;
            currentPiece.column = 8;
            currentPiece.row = 0;
            currentPiece.flipped = dataIn.readBoolean();
            currentPiece.leftBall = dataIn.readInt();
            currentPiece.rightBall = dataIn.readInt();
            currentPiece.apexBall = dataIn.readInt();
            currentPiece.rowProgress = dataIn.readInt();
            nextPiece.startTick = 0;
            nextPiece.column = dataIn.readInt();
            nextPiece.row = dataIn.readInt();
            nextPiece.flipped = dataIn.readBoolean();
            nextPiece.leftBall = dataIn.readInt();
            nextPiece.rightBall = dataIn.readInt();
            nextPiece.apexBall = dataIn.readInt();
            nextPiece.rowProgress = 0;
            for (int i = 0; i < 8; i++) {
                clearedTypes[i] = dataIn.readBoolean();
                typeCounts[i] = dataIn.readInt();
            }
            ballsOnBoard = dataIn.readInt();
            blinkStartTime = accumulatedTicks - dataIn.readInt();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void saveGame() {
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            dataOut.writeInt(currentLevel);
            dataOut.writeInt(gamePhase);
            dataOut.writeInt(ballsToClear);
            dataOut.writeInt(fallDuration);
            dataOut.writeBoolean(hurryMode);
            dataOut.writeInt(lightningCharge);
            dataOut.writeInt(accumulatedTicks - levelStartTime - (accumulatedTicks - currentPiece.startTick));
            dataOut.writeBoolean(levelStarting);
            dataOut.writeInt(accumulatedTicks - levelEndTime);
            dataOut.writeInt(accumulatedTicks - gameOverTime);
            dataOut.writeBoolean(boardCleared);
            dataOut.writeInt(levelGoal);
            dataOut.writeInt(totalScore);
            for (int i = 0; i < 144; i++) {
                dataOut.writeByte(board[i]);
            }
            dataOut.writeBoolean(currentPiece.flipped);
            dataOut.writeInt(currentPiece.leftBall);
            dataOut.writeInt(currentPiece.rightBall);
            dataOut.writeInt(currentPiece.apexBall);
            dataOut.writeInt(currentPiece.rowProgress);
            dataOut.writeInt(nextPiece.column);
            dataOut.writeInt(nextPiece.row);
            dataOut.writeBoolean(nextPiece.flipped);
            dataOut.writeInt(nextPiece.leftBall);
            dataOut.writeInt(nextPiece.rightBall);
            dataOut.writeInt(nextPiece.apexBall);
            for (int i = 0; i < 8; i++) {
                dataOut.writeBoolean(clearedTypes[i]);
                dataOut.writeInt(typeCounts[i]);
            }
            dataOut.writeInt(ballsOnBoard);
            dataOut.writeInt(accumulatedTicks - blinkStartTime);
            byte[] data = byteBuffer.toByteArray();
            byteBuffer = null;
            dataOut = null;
            writeRecord("mrg_pup_sd", data);
            dataTable[165] = 0;
            setContinueEnabled(true);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void updateContinueItem() {
        if (hasSavedGame()) {
            dataTable[165] = 0;
            setContinueEnabled(true);
        } else {
            dataTable[165] = 2;
            setContinueEnabled(false);
        }
        highScoresAfterGame = false;
    }

    private static void onMenuAction(int index) {
        loadingBarReset = true;
        if (index == 1) {
            pushScreen(0);
            return;
        }
        if (index == 16) {
            messageBoxText = null;
            pushScreen(7);
            return;
        }
        if (index == 0) {
            resumeSavedGame = true;
            leaveMenu = true;
            return;
        }
        if (index == 12) {
            saveAndQuit = true;
            leaveMenu = true;
        }
    }

    private static void startSplash() {
        splashStartTime = elapsed;
        splashStageShown = -1;
        playSound(0, 0);
    }

    // Shows two splash stages, then simulates a key press to continue.
    private static void updateSplash() {
        int stage = 0;
        if (elapsed >= splashStartTime + 2000) {
            stage = 1;
        }
        if (elapsed >= splashStartTime + 2000 + 3000) {
            instance.keyPressed(dataTable[4] - 20);
            return;
        }
        if (needsRedraw || stage > splashStageShown) {
            if (stage == 0) {
                graphics.setColor(14483456);
                graphics.drawRect(0, 0, 208, 208);
                graphics.fillRect(0, 0, 208, 208);
                drawTile(5, 104, 83, 3, 0);
            } else {
                graphics.setColor(14483456);
                graphics.drawRect(0, 0, 208, 208);
                graphics.fillRect(0, 0, 208, 208);
                drawTile(6, 104, 67, 3, 0);
                drawTile(7, 104, 150, 3, 0);
            }
            splashStageShown = stage;
        }
    }

    private static boolean stopAnimation() {
        loadingBarReset = true;
        return false;
    }

    private static void drawBackground() {
        drawScreenBackground();
    }

    private static String getExtraText() {
        return "";
    }

    private static void paintScreen(int screenId) {
        if (screenId == 0) {
            drawLevelSelect();
            return;
        }
        if (screenId == 6) {
            drawBackground();
            int titleWidth = getStringWidth(513, strings[4]);
            graphics.setColor(16763904);
            textOutlineColor = 0;
            drawOutlinedString(513, strings[4], 104 - (titleWidth >> 1), 13, 20);
            drawTextLines(512, 6, 17 + getFontHeight(1), highScoreScroll);
            boolean scrollUp = false;
            if (highScoreScroll > 0) {
                scrollUp = true;
            }
            boolean scrollDown = false;
            if (highScoreScroll < maxScroll) {
                scrollDown = true;
            }
            drawScrollArrows(scrollUp, scrollDown);
            int rightSoft = -1;
            int leftSoft = -1;
            if (highScoresAfterGame) {
                leftSoft = 29;
            } else {
                rightSoft = 17;
            }
            drawSoftKeyLabels(leftSoft, rightSoft);
        }
    }

    private static void handleScreenKey(int keys, int screenId) {
        if (screenId == 0) {
            handleLevelKeys(keys);
            return;
        }
        if (screenId == 6) {
            if (highScoreScroll < maxScroll && matchesKey(keys, 131074)) {
                highScoreScroll++;
            }
            if (highScoreScroll > 0 && matchesKey(keys, 131072)) {
                highScoreScroll--;
            }
            if (highScoresAfterGame && matchesKey(keys, 262148)) {
                highScoresAfterGame = false;
                activateItem(13, 1);
                return;
            }
            if (!highScoresAfterGame && matchesKey(keys, 13)) {
                activateItem(13, 1);
            }
        }
    }

    private static void initScreen(int screenId) {
        if (screenId == 0) {
            prepareNewGame();
            currentLevel = options[4];
            if (currentLevel < 1) {
                currentLevel = 1;
            }
            arrowSize = getFontHeight(512);
            titleHeight = getFontHeight(513);
            arrowGlyphWidth = getStringWidth(512, "<");
            arrowTop = 13 + titleHeight + 1;
            selectorWidth = arrowGlyphWidth * 4 + arrowSize;
            arrowLeft = 104 - (selectorWidth >> 1);
            arrowRightX = arrowLeft + selectorWidth;
            return;
        }
        if (screenId == 6) {
            if (scoreTableId != 0) {
                scoreTableId = 0;
                loadHighScores(scoreTableId);
            }
            String report = formatHighScoreTable();
            scoreTableId = -1;
            clearHighScores();
            wrapText(512, report, 196, 207 - getFontHeight(0) - (17 + getFontHeight(1)), true);
            highScoreScroll = 0;
        }
    }

    private static String getScreenTitle(int id) {
        if (id == 1) {
            return strings[10];
        }
        return null;
    }

    private static void setContinueEnabled(boolean enabled) {
        if (enabled) {
            setMenuItem(1, 3, 1);
            return;
        }
        setMenuItem(1, 3, 0);
    }

    // Draws the text entry box with a blinking cursor.
    private static void drawTextInput() {
        drawBackground();
        graphics.setColor(16763904);
        textOutlineColor = 0;
        drawOutlinedString(513, inputTitle, 104, 13, 17);
        int fieldWidth = getStringWidth(0, "_") + maxCharWidth * maxNameLength + 13;
        int fieldHeight = getFontHeight(0) + 13;
        int labelY = 17 + getFontHeight(1) + (207 - getFontHeight(0) - (17 + getFontHeight(1)) - getFontHeight(512) - fieldHeight) / 3;
        int fieldX = 104 - (fieldWidth >> 1);
        int fieldY = labelY + getFontHeight(512) + 2;
        graphics.setColor(16763904);
        textOutlineColor = 0;
        drawOutlinedString(512, strings[35], 104, labelY, 17);
        drawBorderedPanel(fieldX, fieldY, fieldWidth, fieldHeight, 3);
        graphics.setColor(0);
        drawBox(fieldX + 3, fieldY + 3, fieldWidth - 6, fieldHeight - 6);
        graphics.setColor(16776960);
        drawHLine(fieldX + 5, fieldY + fieldHeight - 3 + 1, fieldX + fieldWidth - 5 - 1);
        graphics.setColor(16763904);
        textOutlineColor = 0;
        String shownText = inputText;
        if (elapsed - lastTapTime > 1000) {
            shownText = new StringBuffer().append(shownText).append('_').toString();
        }
        drawOutlinedString(0, shownText, fieldX + (fieldWidth >> 1), fieldY + (fieldHeight >> 2), 17);
        drawSoftKeyLabels(inputLeftLabel, 59);
    }

    // Marks the balls around the bomb for removal and scores them.
    private static void explodeBomb(int centerCol, int centerRow) {
        int parity = 0;
        if (centerRow % 2 == 1) {
            parity = 1;
        }
        int hits = 0;
        int otherRowLast = 7 - parity;
        int sameRowLast = parity + 6;
        int firstRow = maxOf(centerRow - 5, 0);
        int lastRow = minOf(centerRow + 5, 17);
        for (int row = firstRow; row <= lastRow; row++) {
            int dist;
            if ((dist = row - centerRow) < 0) {
                dist *= -1;
            }
            int half = dist >> 1;
            int startCol;
            int endCol;
            if (dist % 2 == 1) {
                startCol = maxOf(0, parity != 0 ? centerCol + (half - 3) : centerCol + (half - 2));
                endCol = minOf(otherRowLast, parity != 0 ? centerCol + (2 - half) : centerCol + (3 - half));
            } else {
                startCol = maxOf(0, centerCol + (half - 3));
                endCol = minOf(sameRowLast, centerCol + (3 - half));
            }
            for (int col = startCol; col <= endCol; col++) {
                if (board[row * 8 + col] == 10) {
                    board[row * 8 + col] = 42;
                    hits++;
                }
            }
        }
        board[centerRow * 8 + centerCol] = 43;
        addClearScore(hits);
    }

    private static boolean branchRight(int column, boolean oddRow) {
        boolean right;
        if (column == 0) {
            right = true;
        } else if (column >= (oddRow ? 1 : 0) + 6) {
            right = false;
        } else if (randomNonNegative() % 2 == 0) {
            right = false;
        } else {
            right = true;
        }
        return right;
    }

    // Runs a random zigzag path down to the bottom row, clearing the balls on its way.
    private static void strikeLightning(int column, int row) {
        board[row * 8 + column] = 0;
        row++;
        int hits = 1;
        for (; row <= 17; row++) {
            boolean oddRow = false;
            if (row % 2 == 1) {
                oddRow = true;
            }
            boolean right;
            if ((right = branchRight(column, oddRow)) && oddRow) {
                column++;
            } else if (!right && !oddRow) {
                column--;
            }
            int type;
            if ((type = board[row * 8 + column]) >= 2 && type <= 9) {
                reduceTypeCount(type, 1);
                hits++;
            }
            board[row * 8 + column] = 44;
        }
        addClearScore(hits);
    }

    private static void resolveMatches() {
        int removed = 0;
        int matched = 0;
        if (landedCellCount != 0) {
            clearCellGroup();
            for (int i = 0; i < landedCellCount; i++) {
                int type = landedCellTypes[i];
                if (landedCellTypes[i] == 11) {
                    explodeBomb(landedCellColumns[i], landedCellRows[i]);
                    removed = 1;
                } else if (landedCellTypes[i] == 12) {
                    strikeLightning(landedCellColumns[i], landedCellRows[i]);
                    removed = 1;
                } else if (landedCellTypes[i] != 10) {
                    int groupSize;
                    if ((groupSize = findGroupSize(landedCellColumns[i], landedCellRows[i])) >= 4) {
                        offsetGroupCells(32);
                        removed = 1;
                        matched = 1;
                        ballsToClear -= groupSize;
                        addClearScore(groupSize);
                        reduceTypeCount(type, groupSize);
                    }
                    clearCellGroup();
                }
            }
            landedCellCount = 0;
        } else {
            clearCellGroup();
            int groupCells = collectLargeGroups(4);
            int groupFound = 0;
            if (groupCells >= 4) {
                groupFound = 1;
            }
            removed = groupFound;
            matched = groupFound;
            if (removed != 0) {
                changeGroupCells(32, true);
                ballsToClear -= groupCells;
                addClearScore(groupCells);
            }
        }
        if (matched != 0) {
            comboCount++;
        }
        if (removed != 0) {
            clearBlinkStart = -1;
            lastBlinkToggle = -1;
            clearBlinkOn = false;
            gamePhase = 4;
            return;
        }
        startNextTurn(true);
    }

    private static void updateClearBlink() {
        if (clearBlinkStart == -1) {
            clearBlinkStart = accumulatedTicks;
            lastBlinkToggle = accumulatedTicks;
            clearBlinkOn = true;
            return;
        }
        if (accumulatedTicks >= clearBlinkStart + 1024) {
            replaceCellRange(34, 44, 0);
            dropLooseBalls();
            return;
        }
        if (accumulatedTicks >= lastBlinkToggle + 64) {
            clearBlinkOn = !clearBlinkOn;
            lastBlinkToggle = accumulatedTicks;
        }
    }

    // Returns 14 for positions outside the board.
    private static int getCell(int column, int row) {
        int lastColumnOffset = -1;
        if (row % 2 == 1) {
            lastColumnOffset = 0;
        }
        if (column < 0) {
            return 14;
        }
        if (column > 7 + lastColumnOffset) {
            return 14;
        }
        if (row > 17) {
            return 14;
        }
        return board[row * 8 + column];
    }

    private static boolean isOffsetCell(int xCent, int yCell) {
        if (yCell % 2 == 1) {
            if (xCent % 2 == 0) {
                return true;
            }
        } else if (xCent % 2 == 1) {
            return true;
        }
        return false;
    }

	// Decides in which direction the cell at (xCent, yCell) can move, judging by its neighbours.
	private static int chooseMotion(final int xCent, final int yCell) {
		final boolean offsetCell = isOffsetCell(xCent, yCell);
		int belowLeft;
		int belowRight;
		int horizontalOffset = 0;
		int farBelowLeft;
		int farBelowRight;
		int leftInRow;
		int rightInRow;
		if(yCell % 2 == 1) {
			horizontalOffset = 1;
			belowLeft = getCell(xCent - 2 >> 1, yCell + 1);
			belowRight = getCell(xCent - 1 >> 1, yCell + 1);
			farBelowLeft = getCell(xCent - 4 >> 1, yCell + 1);
			farBelowRight = getCell(xCent + 1 >> 1, yCell + 1);
			leftInRow = getCell(xCent - 2 >> 1, yCell);
			rightInRow = getCell(xCent + 1 >> 1, yCell);
		} else {
			belowLeft = getCell(xCent - 1 >> 1, yCell + 1);
			belowRight = getCell(xCent >> 1, yCell + 1);
			farBelowLeft = getCell(xCent - 3 >> 1, yCell + 1);
			farBelowRight = getCell(xCent + 2 >> 1, yCell + 1);
			leftInRow = getCell(xCent - 3 >> 1, yCell);
			rightInRow = getCell(xCent >> 1, yCell);
		}
		if(yCell != 17) {
			if(belowLeft == 0 && belowRight == 0) {
				return TOP;
			}
			if(!offsetCell) {
				if((belowLeft == 0 || belowLeft == 16) && (belowRight == 0 || belowRight == 17)) {
					return TOP;
				}
				if(belowLeft == 0 && xCent >= 1) {
					return LEFT;
				}
				if(belowRight == 0 && xCent <= 16 - horizontalOffset) {
					return RIGHT;
				}
			}
			if(offsetCell && (belowLeft == 0 || belowLeft == 17) && (farBelowLeft == 0 || farBelowLeft == 16) && xCent >= 1) {
				if(offsetCell && (belowRight == 0 || belowRight == 16) && (farBelowRight == 0 || farBelowRight == 17) && xCent <= 16 - horizontalOffset) {
					if(randomNonNegative() % 2 == 0) {
						return LEFT;
					}
					return RIGHT;
				}
				return LEFT;
			}
			if(offsetCell && (belowRight == 0 || belowRight == 16) && (farBelowRight == 0 || farBelowRight == 17) && xCent <= 16 - horizontalOffset) {
				return RIGHT;
			}
			if(belowLeft == 17 || belowLeft == 16 || belowLeft == 15) {
				return HEAD;
			}
			if(belowRight == 17 || belowRight == 16 || belowRight == 15) {
				return HEAD;
			}
		}
		if(offsetCell) {
			if(leftInRow == 0 && rightInRow != 0 && xCent > 1) {
				return HEAD_ROW_B;
			}
			if(leftInRow != 0 && rightInRow == 0 && xCent < 15 + horizontalOffset) {
				return HEAD_ROW_F;
			}
			if(leftInRow == 0 && rightInRow == 0) {
				if(xCent == 1) {
					return HEAD_ROW_F;
				}
				if(xCent == 15 + horizontalOffset) {
					return HEAD_ROW_B;
				}
				if(randomNonNegative() % 2 == 0) {
					return HEAD_ROW_B;
				}
				return HEAD_ROW_F;
			}
			return HEAD;
		}
		return MIDDLE;
	}

	private static int startIndex(final int xCent, final int yCell, final int moveType) {
		final boolean offsetCell = isOffsetCell(xCent, yCell);
		int result = -1;
		if(moveType == RIGHT) {
			if(offsetCell) {
				result = xCent - 1 >> 1;
			} else {
				result = xCent >> 1;
			}
		} else if(moveType == HEAD_ROW_F) {
			if(offsetCell) {
				result = xCent >> 1;
			} else {
				result = xCent - 1 >> 1;
			}
		} else if(moveType == LEFT) {
			if(offsetCell) {
				result = xCent - 3 >> 1;
				if(result < 0) {
					result = 0;
				}
			} else {
				result = xCent - 2 >> 1;
			}
		} else if(moveType == HEAD_ROW_B) {
			if(offsetCell) {
				result = xCent - 2 >> 1;
			} else {
				result = xCent - 3 >> 1;
				if(result < 0) {
					result = 0;
				}
			}
		} else if(moveType == TOP) {
			if(offsetCell) {
				result = xCent - 1 >> 1;
			} else {
				result = xCent - 2 >> 1;
			}
		} else if(moveType == HEAD) {
			if(offsetCell) {
				result = xCent - 2 >> 1;
			} else {
				result = xCent - 1 >> 1;
			}
		}
		return result;
	}

	private static int endIndex(final int xCent, final int yCell, final int moveType) {
		final boolean offsetCell = isOffsetCell(xCent, yCell);
		int result = -1;
		if(moveType == RIGHT) {
			if(offsetCell) {
				result = xCent + 1 >> 1;
			} else {
				result = xCent >> 1;
			}
		} else if(moveType == HEAD_ROW_F) {
			if(offsetCell) {
				result = xCent >> 1;
			} else {
				result = xCent + 1 >> 1;
			}
		} else if(moveType == LEFT) {
			if(offsetCell) {
				result = xCent - 1 >> 1;
			} else {
				result = xCent - 2 >> 1;
			}
		} else if(moveType == HEAD_ROW_B) {
			if(offsetCell) {
				result = xCent - 2 >> 1;
			} else {
				result = xCent - 1 >> 1;
			}
		} else if(moveType == TOP) {
			if(offsetCell) {
				result = xCent - 1 >> 1;
			} else {
				result = xCent >> 1;
			}
		} else if(moveType == HEAD) {
			if(offsetCell) {
				result = xCent >> 1;
			} else {
				result = xCent - 1 >> 1;
			}
		}
		return result;
	}

	private static void markEdges(final int xCent, final int yCell, final int moveType) {
		int firstColumn = startIndex(xCent, yCell, moveType);
		final int lastColumn = endIndex(xCent, yCell, moveType);
		int yInd = yCell;
		if(moveType == TOP || moveType == LEFT || moveType == RIGHT) {
			++yInd;
		}
		if(firstColumn == lastColumn) {
			board[yInd * 8 + firstColumn] = 15;
			return;
		}
		if(board[yInd * 8 + firstColumn] == 16) {
			board[yInd * 8 + firstColumn] = 15;
		} else {
			board[yInd * 8 + firstColumn] = 17;
		}
		if(board[yInd * 8 + lastColumn] == 17) {
			board[yInd * 8 + lastColumn] = 15;
		} else {
			board[yInd * 8 + lastColumn] = 16;
		}
	}

	private static void clearEdges(final int xCent, final int yCell, final int moveType) {
		int firstColumn = startIndex(xCent, yCell, moveType);
		final int lastColumn = endIndex(xCent, yCell, moveType);
		int yInd = yCell;
		if(moveType == TOP || moveType == LEFT || moveType == RIGHT) {
			++yInd;
		}
		if(firstColumn == lastColumn) {
			board[yInd * 8 + firstColumn] = EMPTY;
			return;
		}
		if(board[yInd * 8 + firstColumn] == 17) {
			board[yInd * 8 + firstColumn] = EMPTY;
		} else {
			board[yInd * 8 + firstColumn] = 16;
		}
		if(board[yInd * 8 + lastColumn] == 16) {
			board[yInd * 8 + lastColumn] = EMPTY;
		} else {
			board[yInd * 8 + lastColumn] = 17;
		}
	}

	// Returns true when the cell keeps moving, false when it is placed on the board.
	private static boolean moveOrPlace(final int xCent, final int yCell, final int lType) {
		final int moveType = chooseMotion(xCent, yCell);
		if(moveType == TOP) {
			addEntry(xCent, yCell, lType, TOP);
			markEdges(xCent, yCell, TOP);
			return true;
		}
		if(moveType == LEFT) {
			addEntry(xCent, yCell, lType, LEFT);
			markEdges(xCent, yCell, LEFT);
			return true;
		}
		if(moveType == RIGHT) {
			addEntry(xCent, yCell, lType, RIGHT);
			markEdges(xCent, yCell, RIGHT);
			return true;
		}
		if(moveType == HEAD_ROW_B) {
			addEntry(xCent, yCell, lType, HEAD_ROW_B);
			markEdges(xCent, yCell, HEAD_ROW_B);
			return true;
		}
		if(moveType == HEAD_ROW_F) {
			addEntry(xCent, yCell, lType, HEAD_ROW_F);
			markEdges(xCent, yCell, HEAD_ROW_F);
			return true;
		}
		if(moveType == HEAD) {
			addEntry(xCent, yCell, lType, HEAD);
			markEdges(xCent, yCell, HEAD);
			return true;
		}
		int xInd = 0;
		if(yCell % 2 == 1) {
			xInd = xCent >> 1;
		} else {
			xInd = xCent - 1 >> 1;
		}
		board[yCell * 8 + xInd] = lType;
		if(lType < 2 || lType > 10) {
			specialCellColumns[specialCellCount] = xInd;
			specialCellRows[specialCellCount] = yCell;
			specialCellTypes[specialCellCount] = lType;
			++specialCellCount;
		}
		if(pieceLanding) {
			landedCellColumns[landedCellCount] = xInd;
			landedCellRows[landedCellCount] = yCell;
			landedCellTypes[landedCellCount] = lType;
			++landedCellCount;
		}
		return false;
	}

	private static int dropLooseBalls() {
		specialCellCount = 0;
		animPhase = 0;
		pieceLanding = false;
		boolean oddRow = false;
		int fallenCount = 0;
		for(int i = 16; i >= 0; --i) {
			oddRow = false;
			if(i % 2 == 1) {
				oddRow = true;
			}
			for(int j = 0; j <= 7; ++j) {
				final int lType = board[i * 8 + j];
				if(lType != 0) {
					if(lType == 13 || lType == 16 || lType == 17 || lType == 15) {
						continue;
					}
					int belowLeft;
					int belowRight;
					if(oddRow) {
						belowLeft = getCell(j - 1, i + 1);
						belowRight = getCell(j, i + 1);
					} else {
						belowLeft = getCell(j, i + 1);
						belowRight = getCell(j + 1, i + 1);
					}
					// the cell stays only when both cells below it are occupied
					if(belowLeft != 0 && belowLeft != 16 && belowLeft != 17 && belowLeft != 15 && belowRight != 0 && belowRight != 16 && belowRight != 17 && belowRight != 15) {
						continue;
					}
					board[i * 8 + j] = 0;
					if(oddRow) {
						moveOrPlace((j << 1) + 1, i, lType);
					} else {
						moveOrPlace((j << 1) + 2, i, lType);
					}
					++fallenCount;
				}
			}
		}
		if(fallenCount == 0 && !timedLevel) {
			startNextTurn(true);
		} else {
			gamePhase = 5;
		}
		return fallenCount;
	}

	private static void addEntry(final int x, final int y, final int lType, final int moveType) {
		movingCells[movingCellCount].column = x;
		movingCells[movingCellCount].row = y;
		movingCells[movingCellCount].cellType = lType;
		movingCells[movingCellCount].motion = moveType;
		++movingCellCount;
	}

	private static void removeEntry(final int index) {
		for(int i = index; i < movingCellCount - 1; ++i) {
			movingCells[i].column = movingCells[i + 1].column;
			movingCells[i].row = movingCells[i + 1].row;
			movingCells[i].cellType = movingCells[i + 1].cellType;
			movingCells[i].motion = movingCells[i + 1].motion;
		}
		--movingCellCount;
		if(index <= passIndex) {
			--passIndex;
		}
		if(index <= passEnd) {
			--passEnd;
		}
	}

	private static int entryKey(final int i) {
		return (movingCells[i].row << 1) * 8 + (16 - movingCells[i].column);
	}

	private static void siftDown(int i, final int size) {
		final int rootKey = entryKey(i);
		int leftChild = 0;
		while((leftChild = (i << 1) + 1) < size) {
			int child = leftChild;
			if(leftChild + 1 < size && entryKey(leftChild + 1) < entryKey(leftChild)) {
				child = leftChild + 1;
			}
			if(rootKey <= entryKey(child)) {
				break;
			}
			swapEntries(i, child);
			i = child;
		}
	}

	private static void swapEntries(final int a, final int b) {
		final int tx = movingCells[a].column;
		final int ty = movingCells[a].row;
		final int tl = movingCells[a].cellType;
		final int td = movingCells[a].motion;
		movingCells[a].column = movingCells[b].column;
		movingCells[a].row = movingCells[b].row;
		movingCells[a].cellType = movingCells[b].cellType;
		movingCells[a].motion = movingCells[b].motion;
		movingCells[b].column = tx;
		movingCells[b].row = ty;
		movingCells[b].cellType = tl;
		movingCells[b].motion = td;
	}

	private static void startLanding() {
		if(gamePhase != 0) {
			return;
		}
		landingFinished = false;
		animPhase = 0;
		landingFlipped = currentPiece.flipped;
		landingColumn = currentPiece.column;
		landingRow = currentPiece.row;
		landingLeftEntry = 0;
		landingRightEntry = 1;
		landingApexEntry = 2;
		addEntry(currentPiece.column - 1, currentPiece.flipped ? currentPiece.row + 1 : currentPiece.row, currentPiece.leftBall, 9);
		addEntry(currentPiece.column + 1, currentPiece.flipped ? currentPiece.row + 1 : currentPiece.row, currentPiece.rightBall, 9);
		addEntry(currentPiece.column, currentPiece.flipped ? currentPiece.row : currentPiece.row + 1, currentPiece.apexBall, 9);
		if(!tryMovePiece()) {
			commitPending();
		} else {
			gamePhase = 1;
		}
	}

	// Moves the falling piece one step and sets the move mode of its three cells; false when it cannot move.
	private static boolean tryMovePiece() {
		if(landingFinished) {
			return false;
		}
		boolean sameParity = false;
		boolean oddRow = false;
		int lowerFirstCol = -1;
		int lowerLastCol = -1;
		int upperFirstCol = -1;
		int upperLastCol = -1;
		if(landingRow % 2 == 1) {
			oddRow = true;
			sameParity = (landingColumn % 2 == 1);
		} else {
			oddRow = false;
			sameParity = (landingColumn % 2 == 0);
		}
		if(landingFlipped) {
			if(oddRow) {
				lowerFirstCol = landingColumn - 2 >> 1;
				lowerLastCol = landingColumn + 1 >> 1;
			} else {
				lowerFirstCol = landingColumn - 3 >> 1;
				lowerLastCol = landingColumn >> 1;
			}
			boolean pathClear = true;
			for(int i = lowerFirstCol; i <= lowerLastCol; ++i) {
				if(getCell(i, landingRow + 2) != 0) {
					pathClear = false;
				}
			}
			if(pathClear) {
				++landingRow;
				movingCells[landingLeftEntry].motion = FULL;
				movingCells[landingRightEntry].motion = FULL;
				movingCells[landingApexEntry].motion = FULL;
				return true;
			}
			if(sameParity && getCell(landingColumn - 3 >> 1, landingRow + 2) != 0 && getCell(landingColumn - 1 >> 1, landingRow + 2) == 0 && getCell(landingColumn + 1 >> 1, landingRow + 2) == 0) {
				++landingColumn;
				++landingRow;
				movingCells[landingLeftEntry].motion = RIGHT;
				movingCells[landingRightEntry].motion = RIGHT;
				movingCells[landingApexEntry].motion = RIGHT;
				return true;
			}
			if(sameParity && landingColumn >= 3 && getCell(landingColumn - 3 >> 1, landingRow + 2) == 0 && getCell(landingColumn - 1 >> 1, landingRow + 2) == 0 && getCell(landingColumn + 1 >> 1, landingRow + 2) != 0) {
				--landingColumn;
				++landingRow;
				movingCells[landingLeftEntry].motion = LEFT;
				movingCells[landingRightEntry].motion = LEFT;
				movingCells[landingApexEntry].motion = LEFT;
				return true;
			}
			if(!sameParity && getCell(landingColumn >> 1, landingRow + 1) == 0 && getCell(landingColumn - 2 >> 1, landingRow + 2) != 0 && getCell(landingColumn >> 1, landingRow + 2) == 0) {
				landingFlipped = false;
				++landingColumn;
				++landingRow;
				final int t = landingRightEntry;
				landingRightEntry = landingApexEntry;
				landingApexEntry = t;
				movingCells[landingLeftEntry].motion = HEAD_ROW_F;
				movingCells[landingRightEntry].motion = CORNER;
				movingCells[landingApexEntry].motion = FULL;
				return true;
			}
			if(!sameParity && landingColumn >= 3 && getCell(landingColumn - 2 >> 1, landingRow + 1) == 0 && getCell(landingColumn - 2 >> 1, landingRow + 2) == 0 && getCell(landingColumn >> 1, landingRow + 2) != 0) {
				landingFlipped = false;
				--landingColumn;
				++landingRow;
				final int t = landingLeftEntry;
				landingLeftEntry = landingApexEntry;
				landingApexEntry = t;
				movingCells[landingLeftEntry].motion = BOTTOM;
				movingCells[landingRightEntry].motion = HEAD_ROW_B;
				movingCells[landingApexEntry].motion = FULL;
				return true;
			}
			if(!sameParity && landingColumn == 14 && getCell(landingColumn - 2 >> 1, landingRow + 2) != 0 && getCell(landingColumn >> 1, landingRow + 2) != 0) {
				landingFlipped = true;
				movingCells[landingLeftEntry].motion = HEAD_ROW_B;
				movingCells[landingRightEntry].motion = HEAD_ROW_B;
				movingCells[landingApexEntry].motion = HEAD_ROW_F;
				landingFinished = true;
				return true;
			}
			if(!sameParity && landingColumn == 2 && getCell(landingColumn - 2 >> 1, landingRow + 2) == 0 && getCell(landingColumn >> 1, landingRow + 2) == 0) {
				landingFlipped = true;
				final int t = landingLeftEntry;
				landingLeftEntry = landingRightEntry;
				landingRightEntry = t;
				movingCells[landingLeftEntry].motion = HEAD_ROW_F;
				movingCells[landingRightEntry].motion = HEAD_ROW_F;
				movingCells[landingApexEntry].motion = HEAD_ROW_B;
				landingFinished = true;
				return true;
			}
			if(!sameParity && landingColumn >= 3 && getCell(landingColumn - 3 >> 1, landingRow + 1) == 0 && getCell(landingColumn + 1 >> 1, landingRow + 1) == 0 && getCell(landingColumn - 2 >> 1, landingRow + 2) != 0 && getCell(landingColumn >> 1, landingRow + 2) != 0) {
				landingFlipped = false;
				++landingRow;
				movingCells[landingLeftEntry].motion = HEAD_ROW_B;
				movingCells[landingRightEntry].motion = HEAD_ROW_F;
				movingCells[landingApexEntry].motion = FULL;
				landingFinished = true;
				return true;
			}
		} else {
			if(oddRow) {
				lowerFirstCol = landingColumn - 1 >> 1;
				lowerLastCol = landingColumn >> 1;
				upperFirstCol = landingColumn - 3 >> 1;
				upperLastCol = landingColumn >> 1;
			} else {
				lowerFirstCol = landingColumn - 2 >> 1;
				lowerLastCol = landingColumn - 1 >> 1;
				upperFirstCol = landingColumn - 2 >> 1;
				upperLastCol = landingColumn + 1 >> 1;
			}
			boolean pathClear = true;
			for(int i = lowerFirstCol; pathClear && i <= lowerLastCol; ++i) {
				if(getCell(i, landingRow + 2) != 0) {
					pathClear = false;
				}
			}
			for(int i = upperFirstCol; pathClear && i <= upperLastCol; ++i) {
				if(getCell(i, landingRow + 1) != 0) {
					pathClear = false;
				}
			}
			if(pathClear) {
				++landingRow;
				movingCells[landingLeftEntry].motion = FULL;
				movingCells[landingRightEntry].motion = FULL;
				movingCells[landingApexEntry].motion = FULL;
				return true;
			}
			if(!sameParity && getCell(landingColumn + 1 >> 1, landingRow + 1) == 0 && getCell(landingColumn - 2 >> 1, landingRow + 2) != 0 && getCell(landingColumn >> 1, landingRow + 2) == 0) {
				++landingColumn;
				++landingRow;
				movingCells[landingLeftEntry].motion = RIGHT;
				movingCells[landingRightEntry].motion = RIGHT;
				movingCells[landingApexEntry].motion = RIGHT;
				return true;
			}
			if(!sameParity && landingColumn >= 3 && getCell(landingColumn - 3 >> 1, landingRow + 1) == 0 && getCell(landingColumn - 2 >> 1, landingRow + 2) == 0 && getCell(landingColumn >> 1, landingRow + 2) != 0) {
				--landingColumn;
				++landingRow;
				movingCells[landingLeftEntry].motion = LEFT;
				movingCells[landingRightEntry].motion = LEFT;
				movingCells[landingApexEntry].motion = LEFT;
				return true;
			}
		}
		if(landingRow == 16) {
			return false;
		}
		return false;
	}

	private static void commitPending() {
		animPhase = 0;
		specialCellCount = 0;
		final int x1 = movingCells[landingLeftEntry].column;
		final int y1 = movingCells[landingLeftEntry].row;
		final int piece1 = movingCells[landingLeftEntry].cellType;
		final int x2 = movingCells[landingRightEntry].column;
		final int y2 = movingCells[landingRightEntry].row;
		final int piece2 = movingCells[landingRightEntry].cellType;
		final int x3 = movingCells[landingApexEntry].column;
		final int y3 = movingCells[landingApexEntry].row;
		final int piece3 = movingCells[landingApexEntry].cellType;
		removeEntry(2);
		removeEntry(1);
		removeEntry(0);
		landedCellCount = 0;
		pieceLanding = true;
		if(landingFlipped) {
			moveOrPlace(x1, y1, piece1);
			moveOrPlace(x2, y2, piece2);
			moveOrPlace(x3, y3, piece3);
		} else {
			moveOrPlace(x3, y3, piece3);
			moveOrPlace(x1, y1, piece1);
			moveOrPlace(x2, y2, piece2);
		}
		gamePhase = 2;
	}

	private static void drawBoardCorners() {
		drawTile(4, 9, 23, 20, 5);
		drawTile(4, 104, 23, 24, 6);
		drawTile(4, 9, 184, 36, 0);
		drawTile(4, 104, 184, 40, 4);
	}

	private static void drawScreenBackground() {
		setDrawColor(16729105);
		graphics.fillRect(3, 3, 202, 81);
		setDrawColor(14483456);
		graphics.fillRect(3, 84, 202, 121);
		for(int i = 0; i <= 208; i += 8) {
			drawTile(0, i, 84, 6, 0);
		}
		drawTile(1, 3, 205, 36, 0);
		graphics.setColor(16763904);
		graphics.fillRect(0, 0, 208, 2);
		graphics.fillRect(0, 0, 2, 208);
		graphics.fillRect(206, 0, 2, 208);
		graphics.fillRect(0, 206, 208, 2);
		graphics.setColor(12255232);
		drawHLine(2, 2, 205);
		drawVLine(2, 2, 206);
		drawVLine(205, 2, 206);
		drawHLine(2, 205, 205);
		graphics.setColor(16776960);
		drawHLine(0, 0, 207);
		drawHLine(2, 206, 205);
	}

	private static void drawBox(final int x, final int y, final int w, final int h) {
		graphics.fillRect(x, y, w, h);
		drawTile(4, x, y, 20, 5);
		drawTile(4, x + w, y, 24, 6);
		drawTile(4, x, y + h, 36, 0);
		drawTile(4, x + w, y + h, 40, 4);
	}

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

    private static void drawStatusPanel() {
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
        if (timedLevel) {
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
        int lastColOddDist = 7 - parity;
        int lastColEvenDist = 6 + parity;
        int rowMin = maxOf(centerRow - 5, 2);
        int rowMax = minOf(centerRow + 5, 17);
        for (int row = rowMin; row <= rowMax; row++) {
            int dist = row - centerRow;
            int startCol, endCol;
            if (dist < 0) dist *= -1;
            int half = dist >> 1;
            if (dist % 2 == 1) {
                startCol = maxOf(0, parity != 0 ? (centerCol + (half - 3)) : (centerCol + (half - 2)));
                endCol = minOf(lastColOddDist, parity != 0 ? (centerCol + (2 - half)) : (centerCol + (3 - half)));
            } else {
                startCol = maxOf(0, centerCol + (half - 3));
                endCol = minOf(lastColEvenDist, centerCol + (3 - half));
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
        for (int i = 0; i < specialCellCount; i++) {
            int py = 23 + (specialCellRows[i] - 2) * 10;
            int px = 9 + columnOffset(specialCellColumns[i] << 1);
            if (specialCellRows[i] % 2 != 1) px += 6;
            drawPieceSprite(specialCellTypes[i], px, py);
        }
        setClipRect(0, 0, 208, 208);
    }

    private static void drawActivePiece() {
        int baseYA, baseYB, baseYC;
        if (currentPiece.flipped) {
            baseYA = (1 + currentPiece.row - 2) * 10;
            baseYB = (1 + currentPiece.row - 2) * 10;
            baseYC = (0 + currentPiece.row - 2) * 10;
        } else {
            baseYA = (0 + currentPiece.row - 2) * 10;
            baseYB = (0 + currentPiece.row - 2) * 10;
            baseYC = (1 + currentPiece.row - 2) * 10;
        }
        int phaseOff = 10 * currentPiece.rowProgress / (1000) - 10;
        int yA = baseYA + phaseOff;
        int yB = baseYB + phaseOff;
        int yC = baseYC + phaseOff;
        setClipRect(9, 23, 95, 161);
        drawPieceSprite(currentPiece.leftBall, 9 + columnOffset(currentPiece.column - 2), 23 + yA);
        drawPieceSprite(currentPiece.rightBall, 9 + columnOffset(currentPiece.column), 23 + yB);
        drawPieceSprite(currentPiece.apexBall, 9 + columnOffset(currentPiece.column - 1), 23 + yC);
        setClipRect(0, 0, 208, 208);
    }

    private static int columnOffset(int colIndex) {
        if (colIndex % 2 == 0) return ((colIndex * 11) >> 1) + (colIndex >> 1);
        else return ((colIndex >> 1) * 11) + ((colIndex > 1) ? ((colIndex >> 1) + 6) : 6);
    }

    private static void drawCountdown() {
        int timeLeft;
        if (gamePhase == 6) timeLeft = 30000 - (levelEndTime - levelStartTime);
        else if (gamePhase == 8) timeLeft = 30000;
        else timeLeft = 30000 - (accumulatedTicks - levelStartTime);
        if (frameDelta + timeLeft > 10000 && timeLeft <= 10000)
            addMessage(strings[54], 16711680, 56, 103, 250, 16776960);
        int secs = timeLeft / 1000;
        if (secs < 0) secs = 0;
        graphics.setColor(0);
        graphics.fillRect(158, 151, 23, 13);
        // Below ten seconds the number blinks, except while the bonus state is shown
        if (gamePhase == 6 || gamePhase == 7 || gamePhase != 8 && timeLeft > 10000 || timeLeft / 250 % 2 == 0) {
            drawText(new StringBuffer().append(secs).toString(), 169, 162, 33);
        }
    }

    private static void drawMovingSprites() {
        setClipRect(9, 23, 95, 161);
        int phase = animPhase;
        for (int i = 0; i < movingCellCount; i++) {
            int motionType = movingCells[i].motion;
            int pieceType = movingCells[i].cellType;
            int entryCol = movingCells[i].column;
            int entryRow = movingCells[i].row;
            int ox = 0;
            int oy = 0;
            ox -= 5;
            if (motionType == RIGHT) {
                oy += 10 - ((10 * cosScaled(90 * phase / (1000), 1024)) / 1024);
                ox += (6 * sinScaled(90 * phase / (1000), 1024)) / 1024;
            } else if (motionType == LEFT) {
                oy += 10 - ((10 * cosScaled(90 * phase / (1000), 1024)) / 1024);
                ox -= 2 + (6 * sinScaled(90 * phase / (1000), 1024)) / 1024;
            } else if (motionType == FULL) {
                oy += 10 * phase / (1000);
            } else if (motionType == HEAD_ROW_F) {
                ox += 6 * phase / (1000);
            } else if (motionType == HEAD_ROW_B) {
                ox -= 6 * phase / (1000);
            } else if (motionType == CORNER) {
                oy += 10 - ((10 * cosScaled(90 * phase / (1000), 1024)) / 1024);
                ox += (12 * sinScaled(90 * phase / (1000), 1024)) / 1024;
            } else if (motionType == BOTTOM) {
                oy += 10 - ((10 * cosScaled(90 * phase / (1000), 1024)) / 1024);
                ox -= 2 + (12 * sinScaled(90 * phase / (1000), 1024)) / 1024;
            }
            drawPieceSprite(pieceType, 9 + columnOffset(entryCol) + ox, 23 + 10 * (entryRow - 2) + oy);
        }
        setClipRect(0, 0, 208, 208);
    }

    private static void prepareNewGame() {
        drawGameCount = 0;
        maxCharWidth = 0;
        for (char ch = 'a'; ch <= 'z'; ch++) {
            int w = getStringWidth(0, ch + "");
            if (w > maxCharWidth) maxCharWidth = w;
        }
        for (char capital = 'A'; capital <= 'Z'; capital++) {
            int w = getStringWidth(0, capital + "");
            if (w > maxCharWidth) maxCharWidth = w;
        }
        if (getStringWidth(0, "_") > maxCharWidth) maxCharWidth = getStringWidth(0, "_");
        if (getStringWidth(0, "<") > maxCharWidth) maxCharWidth = getStringWidth(0, "<");
        if (getStringWidth(0, ">") > maxCharWidth) maxCharWidth = getStringWidth(0, ">");
        maxNameLength = (176 + 7 - getStringWidth(0, "_")) / maxCharWidth;
        if (maxNameLength > 8) maxNameLength = 8;
        currentLevel = 1;
        resumeSavedGame = false;
        scoreTableId = -1;
    }

    private static void initGame() {
        messageBoxText = null;
        stopMusic();
        leftKeyHeld = false;
        rightKeyHeld = false;
        pieceJustLocked = false;
        saveAndQuit = false;
        shownLevel = 0;
        loadStringGroup(3);
        loadTileGroup(2);
        initSineTable();
        lastScoreDrawTime = 0;
        lastAnimFrameTime = 0;
        animFrame = 0;
        burstFrameStart = 0;
        messages = new Message[10];
        for (int i = 0; i < 10; i++) {
            messages[i] = new Message();
        }
        firstMessage = 0;
        messageCount = 0;
        wideMessages = false;
        for (int i = 47; i <= 54; i++) {
            if (getStringWidth(1024, strings[i]) >= 93) {
                wideMessages = true;
            }
        }
        totalScore = 0;
        displayedScore = 0;
        awardCount = 0;
        comboCount = 0;
        forceScoreRedraw = true;
        bonusAwarded = new boolean[8];
        for (int i = 0; i < 7; i++) bonusAwarded[i] = false;
        minMatchType = 2;
        maxMatchType = 9;
        groupPositions = new CellPos[128];
        for (int i = 0; i < groupPositions.length; i++) {
            groupPositions[i] = new CellPos();
            groupPositions[i].row = -1;
            groupPositions[i].column = -1;
        }
        lastGroupIndex = -1;
        cellInGroup = new boolean[144];
        for (int i = 0; i < cellInGroup.length; i++) cellInGroup[i] = false;
        unmatchableTypes = new int[0];
        clearedTypes = new boolean[8];
        typeCounts = new int[8];
        ballsOnBoard = 0;
        if (resumeSavedGame) {
            board = new int[144];
            for (int i = 0; i < 144; i++) board[i] = 0;
            initPieces(false);
            movingCells = new MovingCell[240];
            movingCellCount = 0;
            for (int i = 0; i < 240; i++) {
                movingCells[i] = new MovingCell();
            }
            specialCellColumns = new int[3];
            specialCellRows = new int[3];
            specialCellTypes = new int[3];
            specialCellCount = 0;
            landedCellRows = new int[3];
            landedCellColumns = new int[3];
            landedCellTypes = new int[3];
            landedCellCount = 0;
            loadGame();
            resumeSavedGame = false;
            if (gamePhase != 8) {
                startNextTurn(false);
            }
        } else {
            loadLevelParams();
            board = new int[144];
            for (int i = 0; i < 144; i++) board[i] = 0;
            initPieces(true);
            movingCells = new MovingCell[240];
            movingCellCount = 0;
            for (int i = 0; i < 240; i++) {
                movingCells[i] = new MovingCell();
            }
            specialCellColumns = new int[3];
            specialCellRows = new int[3];
            specialCellTypes = new int[3];
            specialCellCount = 0;
            landedCellRows = new int[3];
            landedCellColumns = new int[3];
            landedCellTypes = new int[3];
            landedCellCount = 0;
            totalScore = 0;
            displayedScore = 0;
            forceScoreRedraw = true;
            generateBoard();
            gamePhase = 8;
        }
        gameFinished = false;
        needsRedraw = true;
    }

    private static void resetGame() {
        loadStringGroup(3);
        unloadTileGroup(2);
        landedCellCount = 0;
        landedCellRows = null;
        landedCellColumns = null;
        landedCellTypes = null;
        for (int i = 0; i < 240; i++) movingCells[i] = null;
        movingCells = null;
        movingCellCount = 0;
        specialCellColumns = null;
        specialCellRows = null;
        specialCellTypes = null;
        specialCellCount = 0;
        currentPiece = null;
        nextPiece = null;
        if (board != null) board = null;
        for (int i = 0; i < groupPositions.length; i++) groupPositions[i] = null;
        groupPositions = null;
        lastGroupIndex = -1;
        cellInGroup = null;
        unmatchableTypes = null;
        bonusAwarded = null;
        clearedTypes = null;
        typeCounts = null;
        for (int i = 0; i < 10; i++) messages[i] = null;
        messages = null;
        firstMessage = 0;
        messageCount = 0;
        sineTable = null;
        if (currentLevel > 30) currentLevel = 30;
        stopMusic();
        playSound(0, 0);
    }

    private static void handleKeyPress(int key) {
        if (!confirmOpen && (playing || !gameInProgress)) {
            if (gamePhase == 6 || gamePhase == 7 || gamePhase == 8) {
                boolean couldScrollUp = false;
                if (boxScroll > 0) couldScrollUp = true;
                boolean couldScrollDown = false;
                if (boxScroll < maxScroll) couldScrollDown = true;
                boolean canStillScrollUp = false;
                boolean canStillScrollDown = false;
                if (boxScroll > 0 && matchesKey(key, 131072)) {
                    stepScroll(4);
                    canStillScrollUp = boxScroll > 0;
                } else if (boxScroll < maxScroll && matchesKey(key, 131074)) {
                    stepScroll(2);
                    canStillScrollDown = boxScroll < maxScroll;
                }
                if ((couldScrollUp && !canStillScrollUp) || (couldScrollDown && !canStillScrollDown)) {
                    needsRedraw = true;
                }
            }
        }
        if (gamePhase == 8 && matchesKey(key, 262148)) {
            startNextTurn(true);
            return;
        }
        if (matchesKey(key, 131080)) {
            returnToMenu();
        }
        if (gamePhase == 8) {
            if (matchesKey(key, 131103)) {
                startNextTurn(true);
            }
            return;
        }
        if (gamePhase == 0) {
            if (matchesKey(key, 131099) && !dropLocked && canFlip()) {
                int oldA = currentPiece.leftBall;
                int oldB = currentPiece.rightBall;
                int oldC = currentPiece.apexBall;
                if (currentPiece.flipped) {
                    currentPiece.rightBall = oldC;
                    currentPiece.apexBall = oldB;
                } else {
                    currentPiece.leftBall = oldC;
                    currentPiece.apexBall = oldA;
                }
                currentPiece.flipped = !currentPiece.flipped;
            }
            if (matchesKey(key, 131097) && !dropLocked) {
                int tmp = currentPiece.rightBall;
                currentPiece.rightBall = currentPiece.leftBall;
                currentPiece.leftBall = tmp;
            }
            if (matchesKey(key, 131095)) {
                dropLocked = true;
                while (!isCollidingBelow()) {
                    currentPiece.row++;
                }
                startLanding();
            }
            if (isKeyDown(131091)) {
                leftKeyHeld = true;
                if (!dropLocked) {
                    lastLeftMoveTime = accumulatedTicks;
                    if (canShiftLeft()) currentPiece.column--;
                }
            }
            if (isKeyDown(131093)) {
                rightKeyHeld = true;
                if (!dropLocked) {
                    lastRightMoveTime = accumulatedTicks;
                    if (canShiftRight()) currentPiece.column++;
                }
            }
        }
    }

    private static void handleKeyRelease(int key) {
        if (matchesKey(key, 131091)) leftKeyHeld = false;
        else if (matchesKey(key, 131093)) rightKeyHeld = false;
    }

    private static void enterResultState() {
        gamePhase = 7;
        gameOverTime = 0;
    }

    private static void updateEndPhase() {
        if (gameOverTime == 0) {
            gameOverTime = accumulatedTicks;
        } else if (accumulatedTicks >= gameOverTime + 3500) {
            if (scoreTableId != 0) {
                scoreTableId = 0;
                loadHighScores(scoreTableId);
            }
            if (totalScore > highScoreTable[9]) {
                submitHighScore(promptText(strings[62], "", 63, maxNameLength), totalScore, currentLevel);
            }
            deleteRecord("mrg_pup_sd");
            dataTable[165] = 2;
            setContinueEnabled(false);
            setPendingScreen(6);
            highScoresAfterGame = true;
            gameFinished = true;
        }
    }

    private static void advanceLevel(boolean goalReached) {
        boardCleared = false;
        gamePhase = 6;
        int nextLevel;
        if ((nextLevel = currentLevel + 1) > options[4]) {
            if (nextLevel >= 30 ) {
                options[4] = (byte) 0x1e;
            } else {
                options[4] = (byte) nextLevel;
            }
        }
        if (!timedLevel) {
            totalScore += 1000 * currentLevel;
        }
        int i = 0;
        while (i < 8) {
            bonusAwarded[i] = false;
            ++i;
        }
        awardCount = 0;
        levelEndTime = 0;
        flagAq = !goalReached;
    }

    private static void updateNextLevelPhase() {
        if (levelEndTime == 0) {
            levelEndTime = accumulatedTicks;
        } else if (!flagAq && accumulatedTicks >= levelEndTime + 1200) {
            flagAq = true;
        } else if (accumulatedTicks >= levelEndTime + 4200) {
            firstMessage = 0;
            messageCount = 0;
            currentLevel++;
            if (currentLevel > 99) {
                currentLevel = 99;
            }
            loadLevelParams();
            generateBoard();
            spawnPiece();
            saveGame();
            saveOptions();
            gamePhase = 8;
        }
    }

    private static boolean updateGame() {
        if (gameFinished) {
            return false;
        }
        pieceJustLocked = false;
        if (saveAndQuit) {
            if (gamePhase == 0 || gamePhase == 8 || gamePhase == 7) {
                saveGame();
                gameFinished = true;
                return false;
            }
            animPhase = 1000;
        }
        if (gamePhase == 0) {
            if (levelStarting) {
                needsRedraw = true;
                levelStarting = false;
                currentPiece.startTick = levelStartTime = accumulatedTicks;
                currentPiece.row = 0;
            }
            if (ballsToClear != levelGoal && ballsOnBoard <= 0) {
                totalScore += currentLevel * 500 + 10 * currentLevel * ballsToClear;
                addMessage(strings[49], 16711680, 56, 103, 250, 16776960);
                advanceLevel(true);
                return true;
            }
            if (timedLevel) {
                if (accumulatedTicks >= levelStartTime + 30000) {
                    advanceLevel(false);
                    return true;
                }
            } else {
                if (ballsToClear <= 0) {
                    if (ballsToClear != levelGoal && ballsOnBoard <= 0) {
                        totalScore += currentLevel * 500 + 10 * currentLevel * ballsToClear;
                        addMessage(strings[49], 16711680, 56, 103, 250, 16776960);
                    }
                    advanceLevel(true);
                    return true;
                }
                if (!hurryMode && 400 * ballsToClear / levelGoal <= 100) {
                    hurryMode = true;
                    fallDuration = (fallDuration << 1) / 3;
                    addMessage(strings[53], 16711680, 56, 103, 250, 16776960);
                }
            }
            if (isKeyDown(131091) && leftKeyHeld && !dropLocked && accumulatedTicks >= lastLeftMoveTime + 100) {
                lastLeftMoveTime = accumulatedTicks;
                if (canShiftLeft()) {
                    currentPiece.column--;
                }
            }
            if (isKeyDown(131093) && rightKeyHeld && !dropLocked && accumulatedTicks >= lastRightMoveTime + 100) {
                lastRightMoveTime = accumulatedTicks;
                if (canShiftRight()) {
                    currentPiece.column++;
                }
            }
            updatePieceFall();
        }
        if (gamePhase == 1) {
            int ticks = frameDelta * 1000 / 256;
            animPhase += ticks;
            if (animPhase >= 1000) {
                while (animPhase >= 1000) {
                    animPhase -= 1000;
                }
                int i = 0;
                while (i <= 2) {
                    if (movingCells[i].motion == HEAD_ROW_B || movingCells[i].motion == LEFT) {
                        movingCells[i].column--;
                    } else if (movingCells[i].motion == HEAD_ROW_F || movingCells[i].motion == RIGHT) {
                        movingCells[i].column++;
                    } else if (movingCells[i].motion == BOTTOM) {
                        movingCells[i].column-=2;
                    }
                    else if (movingCells[i].motion == CORNER) {
                        movingCells[i].column+=2;
                    }
                    if (movingCells[i].motion == LEFT || movingCells[i].motion == RIGHT || movingCells[i].motion == BOTTOM || movingCells[i].motion == CORNER || movingCells[i].motion == FULL) {
                        movingCells[i].row++;
                    }
                    if (i == 2 && !tryMovePiece()) {
                        commitPending();
                    }
                    ++i;
                }
            }
        }
        if (gamePhase == 2) {
            int ticks;
            if ((ticks = frameDelta * 1000 / 256) < 1) {
                ticks = 1;
            }
            animPhase += ticks;
            if (animPhase >= 1000) {
                while (animPhase >= 1000) {
                    animPhase -= 1000;
                }
                int i = movingCellCount >> 1;
                while (i >= 0) {
                    siftDown(i,movingCellCount);
                    --i;
                }
                i = movingCellCount - 1;
                while (i > 0) {
                    swapEntries(0,i);
                    
                    siftDown(0,i);
                    
                    --i;
                }
                passEnd = movingCellCount;
                passIndex = 0;
                while (passIndex < passEnd) {
                    int index = passIndex;
                    clearEdges(movingCells[index].column, movingCells[index].row, movingCells[index].motion);
                    int nextColumn = movingCells[index].column;
                    int nextRow = movingCells[index].row;
                    if (movingCells[index].motion == TOP || movingCells[index].motion == LEFT || movingCells[index].motion == RIGHT) {
                        nextRow++;
                    }
                    if (movingCells[index].motion == HEAD_ROW_B || movingCells[index].motion == LEFT) {
                        nextColumn--;
                    }
                    if (movingCells[index].motion == HEAD_ROW_F || movingCells[index].motion == RIGHT) {
                        nextColumn++;
                    }                     
                    moveOrPlace(nextColumn,nextRow,movingCells[index].cellType);
                    movingCells[index].column = -1;
                    passIndex++;
                }
                int lastIndex = -1;
                int source = 0;
                while (source < movingCellCount) {
                    if (movingCells[source].column != -1 && lastIndex != source) {
                        movingCells[++lastIndex].column = movingCells[source].column;
                        movingCells[lastIndex].row = movingCells[source].row;
                        movingCells[lastIndex].cellType = movingCells[source].cellType;
                        movingCells[lastIndex].motion = movingCells[source].motion;
                        movingCells[source].column = -1;
                    }
                    ++source;
                }
                movingCellCount = lastIndex + 1;
                if (movingCellCount == 0) {
                    if (pieceLanding) {
                        totalScore += 10;
                    }
                    gamePhase = 3;
                }
            }
        }
        if (gamePhase == 3) {
            resolveMatches();
        }
        if (gamePhase == 4) {
            updateClearBlink();
        }
        if (gamePhase == 5) {
            gamePhase = 2;
        }
        if (gamePhase == 6) {
            updateNextLevelPhase();
        }
        if (gamePhase == 7) {
            updateEndPhase();
        }
        if (gameFinished) {
            return false;
        }
        if (accumulatedTicks > lastAnimFrameTime + 128) {
            lastAnimFrameTime = accumulatedTicks;
            animFrame = (animFrame + 1) % 4;
        }
        // Messages are kept in a ring of 10 slots.
        if (messageCount > 0) {
            int start;
            int end;
            int wrapStart;
            int wrapEnd;
            if (firstMessage + messageCount < 10) {
                start = firstMessage;
                end = firstMessage + messageCount - 1;
                wrapStart = -1;
                wrapEnd = -1;
            } else {
                start = firstMessage;
                end = 9;
                wrapStart = 0;
                wrapEnd = firstMessage + messageCount - 1 - 10;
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
        repaintNeeded = true;
        return true;
    }

    private static void drawGame() {
        drawGameCount++;
        if (boardCleared || saveAndQuit || pieceJustLocked) {
            return;
        }
        if (needsRedraw) {
            drawScreenBackground();
            drawBoardFrame();
            drawTile(8, 110, 15, 20, 0);
            drawStatusPanel();
            shownLevel = currentLevel;
            graphics.setColor(0);
            graphics.fillRect(129, 151, 23, 13);
            drawText(new StringBuffer().append(shownLevel).toString(), 140, 162, 33);
            if (accumulatedTicks > lastScoreDrawTime + 128) {
                lastScoreDrawTime = accumulatedTicks;
                graphics.setColor(0);
                graphics.fillRect(129, 175, 51, 13);
                drawText(formatThousands(tickAnimation()), 155, 186, 33);
            } else if (needsRedraw) {
                graphics.setColor(0);
                graphics.fillRect(129, 175, 51, 13);
                drawText(formatThousands(displayedScore), 155, 186, 33);
            }
            if (timedLevel) {
                drawCountdown();
            } else {
                int shown = 0;
                if (ballsToClear >= 0) {
                    shown = ballsToClear;
                }
                shownBallsToClear = shown;
                graphics.setColor(0);
                graphics.fillRect(158, 151, 23, 13);
                if (gamePhase == 6 || gamePhase == 7 || gamePhase != 8 && shownBallsToClear > 20 || (accumulatedTicks - blinkStartTime) / 250 % 2 == 0) {
                    drawText(new StringBuffer().append(shownBallsToClear).toString(), 169, 162, 33);
                }
            }
        } else {
            if (currentLevel != shownLevel) {
                shownLevel = currentLevel;
                graphics.setColor(0);
                graphics.fillRect(129, 151, 23, 13);
                drawText(new StringBuffer().append(shownLevel).toString(), 140, 162, 33);
            }
            if (forceScoreRedraw || totalScore != displayedScore) {
                if (accumulatedTicks > lastScoreDrawTime + 128) {
                    lastScoreDrawTime = accumulatedTicks;
                    graphics.setColor(0);
                    graphics.fillRect(129, 175, 51, 13);
                    drawText(formatThousands(tickAnimation()), 155, 186, 33);
                } else if (needsRedraw) {
                    graphics.setColor(0);
                    graphics.fillRect(129, 175, 51, 13);
                    drawText(formatThousands(displayedScore), 155, 186, 33);
                }
            }
            if (timedLevel) {
                drawCountdown();
            } else if (shownBallsToClear <= 20 || ballsToClear != shownBallsToClear) {
                int shown = 0;
                if (ballsToClear >= 0) {
                    shown = ballsToClear;
                }
                shownBallsToClear = shown;
                graphics.setColor(0);
                graphics.fillRect(158, 151, 23, 13);
                if (gamePhase == 6 || gamePhase == 7 || gamePhase != 8 && shownBallsToClear > 20 || (accumulatedTicks - blinkStartTime) / 250 % 2 == 0) {
                    drawText(new StringBuffer().append(shownBallsToClear).toString(), 169, 162, 33);
                }
            }
        }
        
        graphics.setColor(0);
        graphics.fillRect(129, 119, 23, 21);
        drawPieceSprite(nextPiece.apexBall, 135, 119);
        drawPieceSprite(nextPiece.leftBall, 129, 129);
        drawPieceSprite(nextPiece.rightBall, 141, 129);
        graphics.setColor(0);
        graphics.fillRect(9, 23, 95, 161);
        drawBoardCorners();
        drawBoardTiles(true);
        if (gamePhase == 8) {
            if (timedLevel) {
                drawCountdown();
            } else {
                int shown = 0;
                if (ballsToClear >= 0) {
                    shown = ballsToClear;
                }
                shownBallsToClear = shown;
                graphics.setColor(0);
                graphics.fillRect(158, 151, 23, 13);
                if (gamePhase == 6 || gamePhase == 7 || gamePhase != 8 && shownBallsToClear > 20 || (accumulatedTicks - blinkStartTime) / 250 % 2 == 0) {
                    drawText(new StringBuffer().append(shownBallsToClear).toString(), 169, 162, 33);
                }
            }
            String text;
            if (timedLevel) {
                text = replacePlaceholder(strings[61], new StringBuffer().append(currentLevel).toString(), 1);
            } else {
                text = replacePlaceholder(replacePlaceholder(strings[60], new StringBuffer().append(currentLevel).toString(), 1), new StringBuffer().append(ballsToClear).toString(), 2);
            }
            drawMessageBox(text, 6, 6, 12);
        } else if (gamePhase == 0) {
            drawActivePiece();
        } else if (gamePhase == 1) {
            drawMovingSprites();
        } else if (gamePhase == 2) {
            drawMovingSprites();
            drawQueuedPieces();
        } else if (gamePhase != 3) {
            if (gamePhase == 4) {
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
                            if (!clearBlinkOn) {
                                value -= 32;
                            }
                            drawPieceSprite(value, x, y);
                        } else if (value == 42 || value == 43) {
                            int frame;
                            if (accumulatedTicks >= burstFrameStart + 1536) {
                                burstFrameStart = accumulatedTicks;
                                frame = 0;
                            } else if (accumulatedTicks >= burstFrameStart + 768) {
                                frame = 3;
                            } else if (accumulatedTicks >= burstFrameStart + 512) {
                                frame = 2;
                            } else if (accumulatedTicks >= burstFrameStart + 256) {
                                frame = 1;
                            } else {
                                frame = 0;
                            }
                            if (value == 42) {
                                drawTile(35 + frame, x, y, 20, 0);
                            } else if (value == 43) {
                                if (accumulatedTicks < burstFrameStart + 128) {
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
            } else if (gamePhase == 5) {
                drawMovingSprites();
            } else if (gamePhase == 7) {
                drawMessages();
                drawMessageBox(strings[46], 6, 6, 12);
            } else if (gamePhase == 6) {
                drawMessages();
                if (timedLevel && (ballsToClear == levelGoal || ballsOnBoard > 0)) {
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
        if (gamePhase != 7 && gamePhase != 6) {
            drawMessages();
        }
        needsRedraw = false;
    }

    private static void loadLevelParams() {
        int level = currentLevel;
        if (currentLevel > 31) {
            level = 31;
        }
        int[] levelParams = loadIntChunk(offsetTable[6 + (2 + level - 1) * 3], offsetTable[6 + ((2 + level - 1) * 3 + 1)], offsetTable[6 + ((2 + level - 1) * 3 + 2)], null);
        timedLevel = levelParams[0] == 1;
        ballsToClear = levelParams[1];
        bombChance = levelParams[2];
        lightningInterval = levelParams[3];
        stoneChance = levelParams[4];
        fallTimeSetting = levelParams[5];
        minBallType = levelParams[6];
        maxBallType = levelParams[7];
        if (ballsToClear == -1) {
            ballsToClear = 300 + 5 * (level - 16);
            if (ballsToClear > 999) {
                ballsToClear = 999;
            }
        }
    }

    private static void generateBoard() {
        int level = currentLevel;
        if (currentLevel > 31) {
            level = 31;
        }
        boardCleared = false;
        int[] cells = loadIntChunk(offsetTable[6 + (33 + level - 1) * 3], offsetTable[6 + ((33 + level - 1) * 3 + 1)], offsetTable[6 + ((33 + level - 1) * 3 + 2)], null);
        int i = 0;
        while (i < 12 * 12) {
            board[i] = cells[i];
            ++i;
        }
        levelGoal = ballsToClear;
        shownBallsToClear = ballsToClear;
        fallDuration = 8192 * fallTimeSetting / 7;
        hurryMode = false;
        clearCellGroup();
        int i2 = 2;
        while (i2 <= 17) {
            int j = 0;
            while (j <= 7) {
                if (board[i2 * 8 + j] == 1) {
                    // Re-roll the cell until it does not complete a group of four.
                    do {
                        clearCellGroup();
                        board[i2 * 8 + j] = minBallType + randomNonNegative() % (maxBallType - minBallType + 1);
                    } while (findGroupSize(j, i2) >= 4);

                    clearCellGroup();
                }
                ++j;
            }
            ++i2;
        }
        ballsOnBoard = 0;
        i2 = 0;
        while (i2 < 8) {
            typeCounts[i2] = 0;
            clearedTypes[i2] = false;
            ++i2;
        }
        i2 = 0;
        while (i2 < 12 * 12) {
            int cell;
            if ((cell = board[i2]) >= 2 && cell <= 9) {
                typeCounts[cell - 2]++;
                ballsOnBoard++;
            }
            ++i2;
        }
        lightningCharge = 3;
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

    static final class Message {
        public String text;
        public boolean plain;
        public int startY;
        public int x;
        public int y;
        public int color;
        public int outlineColor;
        public int blinkPeriod;
        public int startTick;
    }

    static final class CellPos {
        public int column;
        public int row;
    }

    static final class MovingCell {
        public int column;
        public int row;
        public int cellType;
        public int motion;
    }

    static final class Piece {
        public int startTick;
        public int row;
        public int column;
        public boolean flipped;
        public int leftBall;
        public int rightBall;
        public int apexBall;
        public int rowProgress;
    }
}
