import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int crc;
    public static int bitIndex;
    public static int cursor;
    public static final byte[] ihdrType = "IHDR".getBytes();
    public static final byte[] plteType = "PLTE".getBytes();
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static short[][] levelData;
    public static boolean dataLoaded = false;
    public static byte[] readBuffer = new byte[4096];
    public static byte[] dataBuffer = new byte[15967];
    public static int bitDepth;
    public static boolean flipped;
    public static int fontHeight;
    public static int pageCount;
    public static byte[] pngData = new byte[15967];
    public static int frameIndex;
    public static Image[] sprites = new Image[64];
    public static int[] itemFlags = new int[64];
    public static int bonusCount2;
    private static boolean[] keyDown;
    private static int musicIndex;
    private static byte[][] chunkData;
    private static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static Sound[] soundClips;
    private static int sfxIndex;
    private static boolean initialized = false;
    public static Font fontLarge = Font.getFont(64, 1, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font fontLarge2 = Font.getFont(64, 0, 16);
    public static Font font = Font.getFont(0, 0, 8);
    public static int textX;
    public static int lastKey = -1;
    public static int cachedCanvasKey = -1;
    public static Graphics screenGraphics = null;
    public static int bufferOffset = 0;
    public static int bufferLength = 0;
    public static int screenWidth = 208;
    public static int screenHeight = 208;
    public static int frameNo;
    public static int elapsed;
    public static int accumulatedTicks;
    public static int bonusPoints;
    public static boolean blinkPhase;
    public static int animTick;
    public static boolean flagB;
    public static int animTick2;
    public static int counterC;
    public static int counterD;
    public static int avgFrameMs;
    public static int counterF;
    public static int[] frameHistory = new int[4];
    public static byte[] levelData2;
    public static byte[] flagBytes;
    public static short[] flags;
    public static int[] intTable;
    public static boolean flagC;
    public static boolean assetsReady;
    public static byte byteA;
    public static boolean drawingDisabled;
    public static int counterG;
    public static DataInputStream dataStream;
    public static boolean musicOn = true;
    public static long startTime = 0L;
    public static String[] strings = new String[64];
    public static int[] highScores = new int[20];
    public static boolean[] flags80 = new boolean[80];
    public static boolean[] achievementFlags = new boolean[20];
    public static int counterH = 0;
    public static boolean flagF;
    public static Graphics graphics;
    public static boolean flagG = false;
    public static boolean flagH;
    public static ByteArrayOutputStream byteBuffer;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean flagI;
    public static boolean flagJ;
    public static boolean flagK;
    public static boolean flagL;
    public static boolean firstFrame;
    public static boolean needsRedraw;
    public static GameApp app;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int counterI;
    public static Object lock = new Object();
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
    public static int counterX;
    public static int clipY;
    public static int barMax;
    public static int[] cellValues = new int[140];
    public static String[] cellNames = new String[140];
    public static String[] cellLabels = new String[140];
    public static byte[] bytesMax = new byte[140];
    public static int counterT;
    public static int counterAb;
    public static boolean flagU;
    public static int clipX;
    public static int clearCount;
    public static int clipWidth;
    public static int cellSize;
    public static int barY;
    public static int barWidth;
    public static int counterAi;
    public static int activeStyle;
    public static int barValue;
    public static int columnWidth;
    public static int counterAm;
    public static int bonusX;
    public static int bonusY;
    public static String layoutText;
    public static String helpText;
    public static int counterAp;
    public static String inputTitle;
    public static boolean flagV;
    public static int comboCount2;
    public static int counterAr;
    public static int counterAs;
    public static int bestTime;
    public static byte[] bytesL;
    public static byte[] bytesM;
    public static boolean flagW;
    public static int counterAu;
    public static int counterAv;
    public static int counterAw;
    public static boolean flagX;
    public static Random random;
    public static short[] shapeTable;
    public static int arrowSize;
    public static int buttonHeight;
    public static int counterAz;
    public static int arrowTop;
    public static int boxWidth;
    public static int arrowLeft;
    public static int arrowRightX;
    public static int alertTimer;
    public static String errorText;
    public static int counterBf;
    public static int counterBg;
    public static int counterBh;
    public static int boxX;
    public static int boxY;
    public static int boxW;
    public static int boxH;
    public static Message[] messages;
    public static int counterBm;
    public static int counterBn;
    public static boolean flagY;
    public static int animTarget;
    public static int animCurrent;
    public static boolean cheatMode;
    public static boolean[] bonusAwarded;
    public static int awardCount;
    public static int comboCount;
    public static int[] board;
    public static Block[] blocks;
    public static boolean[] cellLocked;
    public static int activeSlot;
    public static int[] clearedRows;
    public static int counterBt;
    public static int counterBu;
    public static boolean[] clearedTypes;
    public static int[] intsM4;
    public static int moveCount;
    public static Cursor currentPiece;
    public static Cursor nextPiece;
    public static boolean dropLocked;
    public static int counterBw;
    public static int counterBx;
    public static int counterBy;
    public static int counterBz;
    public static boolean flagAb;
    public static int counterCa;
    public static int counterCb;
    public static int[] intsN3;
    public static int[] intsO3;
    public static int[] intsP3;
    public static int counterCc;
    public static int counterCd;
    public static boolean facingLeft;
    public static Layer[] layers;
    public static int counterCe;
    public static boolean bonusActive;
    public static int anchorIndexA;
    public static int anchorIndexB;
    public static int animPhase;
    public static int[] intsQ3;
    public static int[] intsR3;
    public static int[] intsS3;
    public static int counterCi;
    public static boolean flagAe;
    public static int counterCj;
    public static int counterCk;
    public static int counterCl;
    public static int counterCm;
    public static int counterCn;
    public static boolean finished;
    public static int bonusTimer2;
    public static int bonusLevel;
    public static int animFrame;
    public static int bonusCount;
    public static boolean finished2;
    public static int animStep;
    public static int counterCt;
    public static int counterCu;
    public static int bombsLeft;
    public static int counterCw;
    public static int counterCx;
    public static int bombChance;
    public static int counterCz;
    public static int counterDa;
    public static int counterDb;
    public static int counterDc;
    public static boolean flagAh;
    public static int counterDd;
    public static int counterDe;
    public static int bonusTime;
    public static boolean altIconShown;
    public static int bonusStart;
    public static boolean flagAj;
    public static int counterDg;
    public static int counterDi;
    public static boolean flagAk;
    public static boolean flagAl;
    public static boolean flagAm;
    public static boolean flagAn;
    public static boolean canMoveLeft;
    public static boolean canMoveRight;
    public static boolean flagAq;
    public static int cellWidth;
    public static int cellHeight;
    public static int counterDl;
    public static int blinkStartTime;

    /**
     * Creates the CRC lookup table used by PNG chunk checksums.
     */
    private static void initCrcTable() {
        pixelBuffer = new int[256];
        for (int index = 0; index < 256; ++index) {
            int value = index;
            for (int bit = 0; bit < 8; ++bit) {
                if ((value & 1) != 0) {
                    value = 0xEDB88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            pixelBuffer[index] = value;
        }
    }

    /**
     * Updates the running CRC value from the supplied bytes.
     *
     * @param data   data
     * @param length data length
     */
    private static void updateCrc(byte[] data, int length) {
        if (pixelBuffer == null) {
            initCrcTable();
        }
        for (int i = 0; i < length; ++i) {
            crc = pixelBuffer[(crc ^ data[i]) & 0xFF] ^ crc >>> 8;
        }
    }

    /**
     * Writes one 32-bit value in PNG big-endian order.
     *
     * @param offset offset in bytes
     * @param value  value
     */
    private static void writeIntAt(int offset, int value) {
        readBuffer[offset] = (byte) (value >>> 24);
        readBuffer[offset + 1] = (byte) (value >>> 16 & 0xFF);
        readBuffer[offset + 2] = (byte) (value >>> 8 & 0xFF);
        readBuffer[offset + 3] = (byte) (value & 0xFF);
    }

    /**
     * Appends raw bytes to the temporary PNG output buffer.
     *
     * @param data   data
     * @param length data length
     */
    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; ++i) {
            dataBuffer[bitIndex++] = data[i];
        }
    }

    /**
     * Appends one 32-bit value in PNG big-endian order.
     *
     * @param value value
     */
    private static void appendInt(int value) {
        dataBuffer[bitIndex++] = (byte) (value >>> 24);
        dataBuffer[bitIndex++] = (byte) (value >>> 16);
        dataBuffer[bitIndex++] = (byte) (value >>> 8);
        dataBuffer[bitIndex++] = (byte) value;
    }

    /**
     * Writes readBuffer as a PNG chunk with the given type.
     *
     * @param data   chunk type
     * @param length data length
     */
    private static void writeChunk(byte[] data, int length) {
        crc = -1;
        appendInt(length);
        appendBytes(data, 4);
        appendBytes(readBuffer, length);
        updateCrc(data, 4);
        updateCrc(readBuffer, length);
        appendInt(~crc);
    }

    /**
     * Encodes the current raw tile buffer as an indexed PNG in dataBuffer.
     *
     * @param pos offset of the pixel data in dataBuffer
     * @return the offset after the pixel data
     */
    private static int encodePng(int pos) throws Exception {
        bitIndex = 0;
        byte[] signature;
        appendBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int width = flipped ? pageCount : fontHeight;
        int height = flipped ? fontHeight : pageCount;
        int paletteIndex = bitDepth;
        writeIntAt(0, width);
        writeIntAt(4, height);
        readBuffer[8] = 8;
        readBuffer[9] = 3;
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(ihdrType, 13);
        for (int entry = 1; entry < levelData[paletteIndex].length; ++entry) {
            short color;
            int red = (color = levelData[paletteIndex][entry]) >> 11 & 0x1F;
            readBuffer[entry * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3F;
            readBuffer[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1F;
            readBuffer[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(plteType, levelData[paletteIndex].length * 3 + 3);
        writeChunk(TRNS_CHUNK, 1);
        bonusCount2 = pos - frameIndex;
        readBuffer[0] = 120;
        readBuffer[1] = -38;
        writeChunk(IDAT_CHUNK, 2);
        int adlerA = 1;
        int adlerB = 0;
        int total = (width + 1) * height;
        int remaining = total;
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
                readBuffer[k + 5] = (byte) value;
                if (value < 0) {
                    value += 256;
                }
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            if (remaining == 0) {
                readBuffer[0] = 1;
            } else {
                readBuffer[0] = 0;
            }
            readBuffer[1] = (byte) (chunkLen & 0xFF);
            readBuffer[2] = (byte) (chunkLen >>> 8 & 0xFF);
            readBuffer[3] = (byte) ((char) -1 - chunkLen & 0xFF);
            readBuffer[4] = (byte) ((char) -1 - chunkLen >>> 8 & 0xFF);
            writeChunk(IDAT_CHUNK, chunkLen + 5);
        } while (remaining > 0);
        writeIntAt(0, (adlerB << 16) + adlerA);
        writeChunk(IDAT_CHUNK, 4);
        writeChunk(IEND_CHUNK, 0);
        cursor = bitIndex;
        return pos;
    }

    /**
     * Loads palette resource p.
     */
    private static void loadPaletteData() {
        if (dataLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            int paletteCount;
            if ((paletteCount = dataStream.readByte()) < 0) {
                paletteCount += 256;
            }
            levelData = new short[paletteCount][];
            for (int i = 0; i < paletteCount; ++i) {
                int entryCount;
                if ((entryCount = dataStream.readByte()) < 0) {
                    entryCount += 256;
                }
                levelData[i] = new short[entryCount];
                for (int j = 1; j < entryCount; ++j) levelData[i][j] = dataStream.readShort();
            }
            dataLoaded = true;
        } catch (Exception e1) {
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
        frameIndex = offset;
        for (int i = 0; i < count; ++i) pngData[i] = dataBuffer[i + offset];
    }

    /**
     * Applies virtual tile transform A before PNG encoding.
     *
     * @param flipX whether to mirror horizontally
     * @param flipY whether to mirror vertically
     */
    private static void transformTileA(boolean flipX, boolean flipY) {
        flipped = false;
        int step = 1;
        int skip = 0;
        int pos = frameIndex + bonusCount2;
        int src = bonusCount2;
        if (flipX) {
            step = -1;
            pos += fontHeight - 1;
            if (!flipY) {
                skip = fontHeight * 2;
            }
        }
        if (flipY) {
            pos += fontHeight * (pageCount - 1);
            if (!flipX) {
                skip = -fontHeight * 2;
            }
        }
        for (int r = 0; r < pageCount; ++r) {
            for (int c = 0; c < fontHeight; ++c) {
                dataBuffer[pos] = pngData[src];
                pos += step;
                ++src;
            }
            pos += skip;
        }
    }

    // Writes the tile transposed (width and height swapped), mirrored as requested.
    private static void transformTileB(boolean flipX, boolean flipY) {
        flipped = true;
        dataBuffer[frameIndex] = pngData[2];
        dataBuffer[frameIndex + 1] = pngData[3];
        dataBuffer[frameIndex + 2] = pngData[0];
        dataBuffer[frameIndex + 3] = pngData[1];
        int rowStep = pageCount;
        int colSkip = -fontHeight * pageCount + 1;
        int pos = frameIndex + bonusCount2;
        int src = bonusCount2;
        if (flipX && flipY) {
            rowStep = -pageCount;
            colSkip = pageCount * fontHeight - 1;
            pos += fontHeight * pageCount - 1;
        } else if (flipX) {
            colSkip = -pageCount * fontHeight - 1;
            pos += pageCount - 1;
        } else if (flipY) {
            colSkip = pageCount * fontHeight + 1;
            rowStep = -pageCount;
            pos += pageCount * (fontHeight - 1);
        }
        for (int r = 0; r < pageCount; ++r) {
            for (int c = 0; c < fontHeight; ++c) {
                dataBuffer[pos] = pngData[src];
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
            if (idx >= bonusCount2) {
                switch (mode) {
                    case 1:
                        transformTileB(true, false);
                        break;
                    case 2:
                        transformTileA(true, true);
                        break;
                    case 3:
                        transformTileB(false, true);
                        break;
                    case 4:
                        transformTileA(true, false);
                        break;
                    case 5:
                        transformTileA(false, true);
                        break;
                    case 6:
                        transformTileB(false, false);
                        break;
                    case 7:
                        transformTileB(true, true);
                        break;
                }
                encodePng(frameIndex);
                return;
            }
            dataBuffer[idx + frameIndex] = pngData[idx];
            ++idx;
        }
    }

    // Finds the sprite slot of a tile for the given transform; 15 marks the end of its variants.
    private static int findTileIndex(int tile, int type) {
        int index = flags[42 + tile];
        if (type != 0) {
            int itemType;
            do {
                if ((itemType = itemFlags[index]) == 15) return index;
                ++index;
            } while (itemType != type);
            return index;
        }
        return index;
    }

    private static int getTileHeight(int tile) {
        int index = findTileIndex(tile, 0);
        return sprites[index].getHeight();
    }

    private static int getTileWidth(int tile) {
        int index = findTileIndex(tile, 0);
        return sprites[index].getWidth();
    }

    private static void loadTileGroup(int group) {
        int start = flags[38 + group];
        loadPaletteData();
        if (sprites[start] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            for (; start < flags[38 + group + 1]; start = decodeTile(start)) tickFrame(2, start);
            closeDataStream();
        } catch (Exception e1) {
            return;
        }
    }

    private static void unloadTileGroup(int group) {
        for (int i = flags[38 + group]; i < flags[38 + group + 1]; ++i) sprites[i] = null;
    }

    // Reads one tile from the data stream, builds its image and its transformed variants.
    private static int decodeTile(int index) {
        try {
            fontHeight = dataStream.readUnsignedShort();
            pageCount = dataStream.readUnsignedShort();
            bitDepth = dataStream.readUnsignedByte();
            int size = (bitDepth == 255 ? fontHeight * 4 : fontHeight) * pageCount;
            int offset;
            readFully(offset = 15967 - size - 1, size, dataBuffer);
            flipped = false;
            copyTileToBuffer(offset, size);
            encodePng(offset);
            sprites[index] = createImage(dataBuffer, 0, cursor);
            byte readByte;
            int flagCount;
            if ((flagCount = (readByte = dataStream.readByte()) & 0xF) > 0) {
                int[] types = new int[flagCount];
                for (int i = 0; i < flagCount; ++i) types[i] = dataStream.readByte();
                for (int i = 0; i < flagCount; ++i) {
                    applyTileTransform(types[i]);
                    sprites[index + 1] = createImage(dataBuffer, 0, cursor);
                    itemFlags[index] = types[i];
                    ++index;
                }
                itemFlags[index] = 15;
            }
        } catch (Exception e1) {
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
        int drawX = x - tileOffsetFor(anchor, width);
        int drawY = y - scaleByFlags(anchor, height);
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
        keyDown = new boolean[1];
        chunkData = new byte[1][];
        soundClips = new Sound[0];
        sfxIndex = -1;
        for (int i = 0; i < 1; ++i) {
            keyDown[i] = false;
        }
        initialized = true;
    }

    private static void loadSoundGroup(int group) {
        if (!initialized) {
            initSound();
        }
        if (keyDown[group]) {
            return;
        }
        short start = flags[102 + group];
        short count = flags[101 + group];
        int size = intTable[4 + start];
        try {
            openResource("s", size);
            for (int i = start; i < start + count; ++i) {
                tickFrame(3, i);
                byte type = flagBytes[i];
                int length = intTable[5 + i];
                switch (type) {
                    case 1: {
                        short index = flags[103 + i];
                        chunkData[index] = new byte[length];
                        readFully(0, length, chunkData[index]);
                        break;
                    }
                    case 2: {
                        short index = flags[103 + i];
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
            keyDown[group] = true;
        } catch (Exception e1) {
        }
    }

    private static void playMusic(int group, String type, int loops) {
        stopMusic();
        try {
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(chunkData[group]), type);
            musicPlayer.prefetch();
            musicPlayer.addPlayerListener(playerListener);
            setVolume(levelData2[2]);
            if (loops != 1) {
                if (loops == 0) {
                    loops = -1;
                }
                musicPlayer.setLoopCount(loops);
            }
            musicPlayer.start();
        } catch (Exception e1) {
        }
    }

    private static void playSound(int index, int loops) {
        byte type = flagBytes[index];
        if (levelData2[0] != 0 && type != 0) {
            stopMusic();
            short soundIndex = flags[103 + index];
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
                    } catch (Exception e1) {
                    }
                    sfxIndex = index;
                    break;
                }
            }
            return;
        }
    }

    private static void stopSound(int index) {
        short soundIndex = flags[103 + index];
        byte type;
        if ((type = flagBytes[index]) == 2 && index == sfxIndex) {
            sfxIndex = -1;
            try {
                soundClips[soundIndex].stop();
            } catch (Exception e1) {
            }
            return;
        }
        if (type != 2) {
            stopMusic();
        }
    }

    private static void stopMusic() {
        if (musicIndex != -1 && initialized) {
            try {
                musicPlayer.stop();
                musicPlayer.close();
            } catch (Exception e1) {
            }
            musicPlayer = null;
            musicIndex = -1;
        }
    }

    private static void setDrawColor(int color) {
        // 将颜色值按位与 0xF0F0F0，得到每个 8 位块的高 4 位（即每个颜色通道的高四位）。
        int masked;
        int shaded = (masked = color & 0xF0F0F0) + (masked >> 4);
        graphics.setColor(shaded);
    }

    // Horizontal offset for an anchor: half the size when centred (1), the full size when right-aligned (8).
    private static int tileOffsetFor(int anchor, int size) {
        if ((anchor & 1) != 0) {
            return size >> 1;
        }
        if ((anchor & 8) != 0) {
            return size;
        }
        return 0;
    }
}
