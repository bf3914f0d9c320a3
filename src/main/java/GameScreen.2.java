import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

	private static byte[][] chunkData;

	public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
	public static final byte[] IEND_CHUNK = "IEND".getBytes();
	public static final byte[] IDAT_CHUNK = "IDAT".getBytes();

	public static short[][] levelData;

	public static boolean dataLoaded = false;

	public static byte[] readBuffer = new byte[4096];
	public static byte[] dataBuffer = new byte[0x3e5f];

	public static int fontHeight;
	public static int pageCount;

	public static byte[] pngData = new byte[0x3e5f];

	public static int[] pixelBuffer;
	public static int bitIndex;
	public static int cursor;

	public static Image[] sprites = new Image[0x40];

	private static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player player, String event, Object data) {}
	};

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

	public static long startTime = 0;

	public static String[] strings = new String[0x40];
	public static int[] highScores = new int[20];
	public static boolean[] flags80 = new boolean[80];
	public static boolean[] achievementFlags = new boolean[20];

	public static int counterH = 0;

	public static boolean flagF;

	public static Graphics graphics;
	public static boolean flagG = false;
	public static boolean flagH;
	public static boolean flagI;
	public static boolean flagJ;
	public static boolean flagK;
	public static boolean flagL;
	public static boolean firstFrame;
	public static boolean needsRedraw;
	public static GameMidlet app;

	public static Thread gameThread;
	public static GameScreen instance;
	public static int counterI;
	public static Object lock = new Object();
	public static boolean flagO;
	public static boolean canExit;
	public static boolean exitPending;
	public static boolean fireHeld;
	public static boolean flagT;
	public static int counterL;
	public static int counterO;
	public static int counterP;
	public static int counterQ;
	public static int counterR;
	public static int cacheKey;
	public static int[] cellValues = new int[0x8c];
	public static int clipX;
	public static int counterAm;
	public static int bonusX;
	public static int bonusY;
	public static String layoutText;
	public static int counterAp;
	public static boolean flagV;
	public static int comboCount2;
	public static int counterAr;
	public static int counterAv;

	private static int scaleByFlags(int flagMask, int value) {
		if ((flagMask & 2) != 0) {
			return value >> 1;
		}
		return (flagMask & 0x20) != 0 ? value : 0;
	}

	private static void drawOutlinedString(int fontId, String text, int x, int y, int anchor) {
		applyFont(graphics, fontId & 0x7f);
		int oldColor = graphics.getColor();
		graphics.setColor(textX);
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

	private static int stringWidth2(int fontId, String str) {
		Font f = fontFor(fontId);
		return f.stringWidth(str);
	}

	private static Font fontFor(int fontId) {
		switch (fontId & 0x7f) {
			case 0:
				return fontLarge;
			case 1:
				return boldFont;
			case 2:
				return fontLarge2;
			case 16:
				return font;
		}
		return null;
	}

	private static void applyFont(Graphics g, int fontId) {
		int f = fontId & 0x7f;
		// only call setFont when the graphics, frame or font changed
		if (screenGraphics != g || cachedCanvasKey != frameNo || lastKey != f) {
			screenGraphics = g;
			cachedCanvasKey = frameNo;
			lastKey = f;
			g.setFont(fontFor(f));
		}
	}

	private static int getFontHeight(int fontId) {
		switch (fontId & 0x7f) {
			case 0:
				return fontLarge.getHeight();
			case 1:
				return boldFont.getHeight();
			case 2:
				return fontLarge2.getHeight();
			case 16:
				return font.getHeight();
		}
		return -1;
	}

	private static void setClipRect(int x, int y, int w, int h) {
		bufferOffset = x;
		bufferLength = y;
		screenWidth = w;
		screenHeight = h;
		applyClip();
	}

	private static void applyClip() {
		graphics.setClip(bufferOffset, bufferLength, screenWidth, screenHeight);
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
		counterF = (int) System.currentTimeMillis();
		elapsed = 0;
		animTick2 = 0;
		counterC = 0;
		initTimer();
	}

	private static void initTimer() {
		frameNo = 0;
		counterD = 0;
		int tmp = (int) System.currentTimeMillis();
		bonusPoints = 0;
		accumulatedTicks = 0;
		flagB = false;
		elapsed = tmp - counterF;

		for (int i = 0; i < 4; i++) {
			frameHistory[i] = 0;
		}

		startTime = 0;
		blinkPhase = true;
		animTick = 0;
	}

	private static void updateTiming() {
		frameNo++;
		counterC = elapsed;
		animTick2 = (int) System.currentTimeMillis() - counterF;
		int prevTiming = animTick2 - counterC;

		for (int i = 0; i < 3; i++) {
			frameHistory[i] = frameHistory[i + 1];
		}

		frameHistory[3] = animTick2;
		if (counterD < 4) {
			counterD++;
		}

		// average frame time over the last few frames, then drift towards the real clock
		int shift = 4 - counterD;
		avgFrameMs = (animTick2 - frameHistory[shift]) / counterD;
		bonusPoints = elapsed;
		elapsed += avgFrameMs;
		elapsed += animTick2 - elapsed >> 2;
		bonusPoints = elapsed - bonusPoints;
		if (prevTiming < -1000 || prevTiming > 1000) {
			bonusPoints = 10;
		}

		if (bonusPoints < 0) {
			bonusPoints = 0;
		}

		if (flagJ && !flagB) {
			accumulatedTicks += bonusPoints;
		}

		if (elapsed - animTick > 300) {
			blinkPhase = !blinkPhase;
			animTick = elapsed;
		}

	}

	private static void loadOptions() {
		levelData2 = readRecord("ropt");
		if (levelData2 == null || levelData2.length != 5) {
			levelData2 = new byte[5];

			for (int i = 0; i < 5; i++) {
				levelData2[i] = 0;
			}

			levelData2[0] = 1;
			levelData2[1] = 1;
			levelData2[2] = 0;
		}

		byteA = levelData2[2];
		levelData2[2] = 0;
	}

	private static void saveOptions() {
		writeRecord("ropt", levelData2);
	}

	private static void loadLevelData() {
		try {
			openResource("i", 0);
			flagBytes = new byte[1];
			readFully(0, 1, flagBytes);
			flags = new short[0xef];

			int i;
			for (i = 0; i < 0xef; i++) {
				flags[i] = dataStream.readShort();
			}

			intTable = new int[0xc6];

			for (i = 0; i < 0xc6; i++) {
				intTable[i] = dataStream.readInt();
			}

			closeDataStream();
		} catch (IOException ex) {
		}
	}

	private static void updateScreen() {
		if (flagK) {
			if (drawingDisabled) {
				String text = strings[30];

				for (int i1 = 0; i1 < 1 + counterG % 3; i1++) {
					text = new StringBuffer()
							.append(text)
							.append('.')
							.toString();
				}

				counterG++;
				int nameWidth = stringWidth2(512, new StringBuffer()
						.append(strings[30])
						.append("...")
						.toString());
				int nameHeight = nameWidth + (nameWidth >> 2);
				int fontHeight = fontLarge.getHeight();
				int padding = 104 - (fontHeight >> 1) - fontHeight;
				graphics.setColor(0);
				graphics.fillRect(104 - (nameHeight >> 1) - 1, padding + 2, nameHeight, fontHeight << 1);
				graphics.setColor(0xdd0000);
				graphics.fillRect(104 - (nameHeight >> 1), padding, nameHeight, fontHeight << 1);
				graphics.setColor(0xffcc00);
				graphics.drawRect(104 - (nameHeight >> 1), padding, nameHeight, fontHeight << 1);
				graphics.setColor(0xffcc00);
				drawOutlinedString(512, text, 104 - (stringWidth2(512, new StringBuffer()
						.append(strings[30])
						.append("...")
						.toString()) >> 1), 104, 0x24);
				drawingDisabled = false;

			} else {
				drawLoadingScreen();
			}
		} else if (flagV) {
			drawNameEntry();
		} else if (!flagJ) {
			renderScreen();
		} else {
			drawGame();
		}
	}

	private static void tickFrame(int step, int value) {
		if (flagC) {
			updateTiming();
			pollRedraw();
			needsRedraw = true;
		}
	}

	private static void requestLoadScreen() {
		drawingDisabled = true;
		waitForPaint();
	}

	public final void hideNotify() {
		if (canExit && !exitPending) {
			instance.keyPressed(flags[4] - 20);
		}
		needsRedraw = true;
		stopMusic();
		if (flagJ) {
			returnToMenu();
		}

		flagL = true;
	}

	public final void showNotify() {
		clearKeys();
		needsRedraw = true;
		firstFrame = true;
		if (canExit && !exitPending) {
			instance.keyPressed(flags[4] - 20);
		}

		flagL = false;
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

	private static void skipFully(long n) throws IOException {
		for (; n > 0L; n -= dataStream.skip(n)) {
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

	private static int[] loadIntChunk(int id, int offset, int size, int[] arr) {
		if (arr == null || arr.length < size >> 2) {
			arr = new int[size >> 2];
		}

		try {
			openResource(new StringBuffer("b")
					.append(id)
					.toString(), offset);

			for (int i = 0; i < size >> 2; i++) {
				arr[i] = dataStream.readInt();
			}

			closeDataStream();
		} catch (IOException ex) {
		}

		return arr;
	}

	private static void updateVibration() {
		boolean vibrate = false;
		if (musicOn && levelData2[1] != 0) {
			vibrate = true;
		}

		try {
			DeviceControl.setLights(0, vibrate ? 100 : 0);
		} catch (Exception ex) {
		}
	}

	private static void clearStringGroup(int group) {
		for (int i = flags[33 + group]; i < flags[33 + (group + 1)]; i++) {
			strings[i] = null;
		}
	}

	private static void loadStringGroup(int group) {
		if (strings[flags[33 + group]] == null) {
			try {
				openResource("l", intTable[group]);

				for (int i = flags[33 + group]; i < flags[33 + (group + 1)]; i++) {
					strings[i] = dataStream.readUTF();
				}

				closeDataStream();
			} catch (Exception ex) {
			}
		}
	}

	private static String replacePlaceholder(String str, String replacement, int index) {
		int i = str.indexOf(new StringBuffer()
				.append('%')
				.append(index)
				.toString());
		if (i == -1) {
			return str;
		} else {
			String result = new StringBuffer()
					.append(str.substring(0, i))
					.append(replacement)
					.append(str.substring(i + 2, str.length()))
					.toString();
			return result;
		}
	}

	private static String replacePlaceholders(String str, String[] arr) {
		for (int i = 0; i < arr.length; i++) {
			str = replacePlaceholder(str, arr[i], i + 1);
		}

		return str;
	}

	private static void clearKeys() {
		counterH = 0;

		for (int i = 0; i < 80; i++) {
			flags80[i] = false;
		}

	}

	public final void keyPressed(int keyCode) {
		counterI = (int) System.currentTimeMillis();
		synchronized (lock) {
			lock.notifyAll();
		}

		// key codes are shifted by 20 into the 0..79 key table
		keyCode += 20;
		if (keyCode < 0 | keyCode >= 80) {
			return;
		}

		flagF = true;
		if (counterH >= 0x13) {
			clearKeys();
		}

		highScores[counterH] = keyCode;
		achievementFlags[counterH] = true;
		counterH++;
	}

	public final void keyReleased(int keyCode) {
		keyCode += 20;
		if (keyCode < 0 | keyCode >= 80) {
			return;
		}

		flagF = true;
		if (counterH >= 0x13) {
			clearKeys();
		}

		highScores[counterH] = keyCode;
		achievementFlags[counterH] = false;
		counterH++;
	}

	private static void processKeys() {
		for (int i = 0; i < counterH; i++) {
			int key = highScores[i];
			if (achievementFlags[i]) {
				flags80[key] = true;
				if (flagV) {
					handleTextKey(key);
				} else if (!flagJ) {
					handleKeyInput(key);
				} else {
					handleKeyPress(key);
				}
			} else if (flags80[key]) {
				flags80[key] = false;
				if (flagJ) {
					handleKeyRelease(key);
				}
			}
		}

		counterH = 0;
	}

	private static boolean isKeyDown(int key) {
		if (key < 0x10000) {
			return flags80[key];
		} else {
			// high 16 bits: number of alternative keys, low 16 bits: their index in the table
			for (int i = 0; i < key >> 16; i++) {
				if (flags80[flags[(key & '\uffff') + i]]) {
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
				if (flags[(code & '\uffff') + i] == key) {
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
		flagH = false;
		flagG = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics canvasGraphics) {
		lastKey = -1;
		if (flagG) {
			flagG = false;
			DirectUtils.getDirectGraphics(canvasGraphics);
			graphics = canvasGraphics;
			updateScreen();
			flagH = true;
		}
	}

	private static void waitForPaint() {
		if (flagH) {
			firstFrame = false;
			flagK = true;
			instance.requestRepaint();

			do {
				try {
					Thread.yield();
				} catch (Exception ex) {
				}
			} while (!flagH);

			flagK = false;
			needsRedraw = true;
			System.gc();
		}
	}

	private static void initGame2() {
		if (!flagC) {
			resetTiming();
			loadOptions();
			loadSoundGroup(0);
			loadStringGroup(1);
			flagC = true;
			loadTileGroup(0);
			assetsReady = true;
			resetInputState();
			measureFont();
		}
	}

	public final void run() {
		flagC = false;
		cacheKey = -1;
		flagH = true;
		loadLevelData();
		initGame2();
		flagI = false;
		flagJ = false;
		flagK = false;
		firstFrame = false;
		needsRedraw = true;
		flagV = false;
		drawingDisabled = false;
		flagL = false;
		updateMenuState();
		clearKeys();

		while (true) {
			if (gameThread == null) {
				return;
			}

			flagO = false;

			// paused while the canvas is hidden
			while (flagL) {
				try {
					Thread.sleep(100L);
				} catch (Exception ex) {
				}

				if (gameThread == null) {
					return;
				}
			}

			updateTiming();
			if (animTick2 - startTime >= 3000L) {
				updateVibration();
				startTime = animTick2;
			}

			processKeys();
			if (gameThread == null) {
				return;
			}

			if (flagV) {
				needsRedraw = false;
				firstFrame = true;
			} else if (flagJ) {
				if (!updateGame()) {
					if (gameThread == null) {
						return;
					}

					resetGame();
					initTimer();
					flagI = false;
					flagJ = false;
					needsRedraw = true;
					firstFrame = false;
					updateMenuState();
					clearKeys();
				}
			} else if (!refreshState()) {
				if (gameThread == null) {
					return;
				}

				firstFrame = false;
				needsRedraw = true;
				flagJ = true;
				if (!flagI) {
					resetSelection();
					initTimer();
					flagI = true;
					initGame();
				} else if (layoutText != null) {
					wrapText(counterAm, layoutText, bonusX, bonusY, false);
				}

				clearKeys();
			}

			if (gameThread == null) {
				return;
			}

			if (firstFrame) {
				instance.requestRepaint();

				// wait until the frame is painted and no key arrived meanwhile
				do {
					flagF = false;
					try {
						Thread.yield();
					} catch (Exception ex) {
					}
				} while (!flagH || flagF);

				firstFrame = false;
			} else {
				if (gameThread == null) {
					return;
				}

				try {
					Thread.yield();
				} catch (Exception ex) {
				}
			}

			if (!flagJ & flagO && counterI + 10000 < (int) System.currentTimeMillis()) {
				synchronized (lock) {
					try {
						lock.wait(10000L);
					} catch (Exception ex) {
						counterI = (int) System.currentTimeMillis();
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

	private static void tickEngine() {
		app.tick();
	}

	private static void returnToMenu() {
		stopMusic();
		flagJ = false;
		needsRedraw = true;
		updateMenuState();
	}

	private static void setSpriteSlot(int slot, int x, int y) {
		flags[0xa3 + slot * 4] = (short) x;
		flags[0xa3 + (slot * 4 + 1)] = (short) y;
	}

	private static void resetInputState() {
		canExit = true;
		counterQ = -1;
		fireHeld = false;
		flagT = false;
		counterO = -1;
		counterR = -1;
		exitPending = false;
	}

	private static void setPendingKey(int key) {
		counterQ = key;
	}
}
