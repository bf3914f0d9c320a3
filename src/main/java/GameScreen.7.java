import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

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

	public static int[] pixelBuffer;
	public static int pixelWidth;
	public static int pixelHeight;
	public static final byte[] IEND_CHUNK = "IEND".getBytes();
	public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
	public static byte[] pngData = new byte[15967];
	public static int bufferOffset = 0;
	public static int bufferLength = 0;
	public static int avgFrameMs;
	public static byte[] flagBytes;
	public static long startTime = 0L;
	public static Graphics graphics;
	public static boolean stateFlag = false;
	public static boolean secondaryFlag;
	public static int[] columnHeights;
	public static int cellSize;
	public static int barY;
	public static int barWidth;
	public static int stepCounter;
	public static String layoutText;
	public static int[] board;
	public static Cursor currentPiece;
	public static int placedCount;
	public static int[] placedRows;
	public static int[] placedColumns;
	public static int[] placedKinds;
	public static BoardEntry[] entries;
	public static int entryCount;
	public static boolean bonusActive;
	public static int scoreBoardIndex;
	public static int currentProposalOffset;
	public static int animPhase;
	public static int[] specialColumns;
	public static int[] specialRows;
	public static int[] specialKinds;
	public static int specialCount;
	public static boolean pieceInverted;
	public static int pieceColumn;
	public static int pieceRow;
	public static int firstEntry;
	public static int secondEntry;
	public static int thirdEntry;
	public static boolean finished;
	public static int animStep;
	public static boolean altIconShown;

	// Decides in which direction the cell at (xCent, yCell) can move, judging by its neighbours.
	private static int classifyEdge(final int xCent, final int yCell) {
		final boolean evenCell = isPlayableCell(xCent, yCell);
		int upperAdjacentCell;
		int lowerAdjacentCell;
		int horizontalOffset = 0;
		int dl1;
		int dl2;
		int ml1;
		int ml2;
		if(yCell % 2 == 1) {
			horizontalOffset = 1;
			upperAdjacentCell = getCell(xCent - 2 >> 1, yCell + 1);
			lowerAdjacentCell = getCell(xCent - 1 >> 1, yCell + 1);
			dl1 = getCell(xCent - 4 >> 1, yCell + 1);
			dl2 = getCell(xCent + 1 >> 1, yCell + 1);
			ml1 = getCell(xCent - 2 >> 1, yCell);
			ml2 = getCell(xCent + 1 >> 1, yCell);
		} else {
			upperAdjacentCell = getCell(xCent - 1 >> 1, yCell + 1);
			lowerAdjacentCell = getCell(xCent >> 1, yCell + 1);
			dl1 = getCell(xCent - 3 >> 1, yCell + 1);
			dl2 = getCell(xCent + 2 >> 1, yCell + 1);
			ml1 = getCell(xCent - 3 >> 1, yCell);
			ml2 = getCell(xCent >> 1, yCell);
		}
		if(yCell != 17) {
			if(upperAdjacentCell == 0 && lowerAdjacentCell == 0) {
				return TOP;
			}
			if(!evenCell) {
				if((upperAdjacentCell == 0 || upperAdjacentCell == 16) && (lowerAdjacentCell == 0 || lowerAdjacentCell == 17)) {
					return TOP;
				}
				if(upperAdjacentCell == 0 && xCent >= 1) {
					return LEFT;
				}
				if(lowerAdjacentCell == 0 && xCent <= 16 - horizontalOffset) {
					return RIGHT;
				}
			}
			if(evenCell && (upperAdjacentCell == 0 || upperAdjacentCell == 17) && (dl1 == 0 || dl1 == 16) && xCent >= 1) {
				if(evenCell && (lowerAdjacentCell == 0 || lowerAdjacentCell == 16) && (dl2 == 0 || dl2 == 17) && xCent <= 16 - horizontalOffset) {
					final int r = randomNonNegative();
					if(r % 2 == 0) {
						return LEFT;
					}
					return RIGHT;
				}
				return LEFT;
			}
			if(evenCell && (lowerAdjacentCell == 0 || lowerAdjacentCell == 16) && (dl2 == 0 || dl2 == 17) && xCent <= 16 - horizontalOffset) {
				return RIGHT;
			}
			if(upperAdjacentCell == 17 || upperAdjacentCell == 16 || upperAdjacentCell == 15) {
				return HEAD;
			}
			if(lowerAdjacentCell == 17 || lowerAdjacentCell == 16 || lowerAdjacentCell == 15) {
				return HEAD;
			}
		}
		if(evenCell) {
			if(ml1 == 0 && ml2 != 0 && xCent > 1) {
				return HEAD_ROW_B;
			}
			if(ml1 != 0 && ml2 == 0 && xCent < 15 + horizontalOffset) {
				return HEAD_ROW_F;
			}
			if(ml1 == 0 && ml2 == 0) {
				if(xCent == 1) {
					return HEAD_ROW_F;
				}
				if(xCent == 15 + horizontalOffset) {
					return HEAD_ROW_B;
				}
				final int r = randomNonNegative();
				if(r % 2 == 0) {
					return HEAD_ROW_B;
				}
				return HEAD_ROW_F;
			}
			return HEAD;
		}
		return MIDDLE;
	}

	private static int startIndex(final int xCent, final int yCell, final int lType) {
		final boolean cellIsEven = isPlayableCell(xCent, yCell);
		int result = -1;
		if(lType == 0) {
			if(cellIsEven) {
				result = xCent - 1 >> 1;
			} else {
				result = xCent >> 1;
			}
		} else if(lType == 4) {
			if(cellIsEven) {
				result = xCent >> 1;
			} else {
				result = xCent - 1 >> 1;
			}
		} else if(lType == 1) {
			if(cellIsEven) {
				result = xCent - 3 >> 1;
				if(result < 0) {
					result = 0;
				}
			} else {
				result = xCent - 2 >> 1;
			}
		} else if(lType == 3) {
			if(cellIsEven) {
				result = xCent - 2 >> 1;
			} else {
				result = xCent - 3 >> 1;
				if(result < 0) {
					result = 0;
				}
			}
		} else if(lType == 2) {
			if(cellIsEven) {
				result = xCent - 1 >> 1;
			} else {
				result = xCent - 2 >> 1;
			}
		} else if(lType == 6) {
			if(cellIsEven) {
				result = xCent - 2 >> 1;
			} else {
				result = xCent - 1 >> 1;
			}
		}
		return result;
	}

	private static int endIndex(final int xCent, final int yCell, final int lType) {
		final boolean evenCell = isPlayableCell(xCent, yCell);
		int result = -1;
		if(lType == 0) {
			if(evenCell) {
				result = xCent + 1 >> 1;
			} else {
				result = xCent >> 1;
			}
		} else if(lType == 4) {
			if(evenCell) {
				result = xCent >> 1;
			} else {
				result = xCent + 1 >> 1;
			}
		} else if(lType == 1) {
			if(evenCell) {
				result = xCent - 1 >> 1;
			} else {
				result = xCent - 2 >> 1;
			}
		} else if(lType == 3) {
			if(evenCell) {
				result = xCent - 2 >> 1;
			} else {
				result = xCent - 1 >> 1;
			}
		} else if(lType == 2) {
			if(evenCell) {
				result = xCent - 1 >> 1;
			} else {
				result = xCent >> 1;
			}
		} else if(lType == 6) {
			if(evenCell) {
				result = xCent >> 1;
			} else {
				result = xCent - 1 >> 1;
			}
		}
		return result;
	}

	private static void markEdges(final int xCent, final int yCell, final int lType) {
		int ind = startIndex(xCent, yCell, lType);
		final int ind2 = endIndex(xCent, yCell, lType);
		int yInd = yCell;
		if(lType == TOP || lType == LEFT || lType == RIGHT) {
			++yInd;
		}
		if(ind == ind2) {
			board[yInd * 8 + ind] = 15;
			return;
		}
		if(board[yInd * 8 + ind] == 16) {
			board[yInd * 8 + ind] = 15;
		} else {
			board[yInd * 8 + ind] = 17;
		}
		if(board[yInd * 8 + ind2] == 17) {
			board[yInd * 8 + ind2] = 15;
		} else {
			board[yInd * 8 + ind2] = 16;
		}
	}

	private static void clearEdges(final int xCent, final int yCell, final int lType) {
		int ind = startIndex(xCent, yCell, lType);
		final int ind2 = endIndex(xCent, yCell, lType);
		int yInd = yCell;
		if(lType == TOP || lType == LEFT || lType == RIGHT) {
			++yInd;
		}
		if(ind == ind2) {
			board[yInd * 8 + ind] = EMPTY;
			return;
		}
		if(board[yInd * 8 + ind] == 17) {
			board[yInd * 8 + ind] = EMPTY;
		} else {
			board[yInd * 8 + ind] = 16;
		}
		if(board[yInd * 8 + ind2] == 16) {
			board[yInd * 8 + ind2] = EMPTY;
		} else {
			board[yInd * 8 + ind2] = 17;
		}
	}

	// Returns true when the cell keeps moving, false when it is placed on the board.
	private static boolean addSegment(final int xCent, final int yCell, final int lType) {
		final int lc = classifyEdge(xCent, yCell);
		if(lc == TOP) {
			addEntry(xCent, yCell, lType, TOP);
			markEdges(xCent, yCell, TOP);
			return true;
		}
		if(lc == LEFT) {
			addEntry(xCent, yCell, lType, LEFT);
			markEdges(xCent, yCell, LEFT);
			return true;
		}
		if(lc == RIGHT) {
			addEntry(xCent, yCell, lType, RIGHT);
			markEdges(xCent, yCell, RIGHT);
			return true;
		}
		if(lc == HEAD_ROW_B) {
			addEntry(xCent, yCell, lType, HEAD_ROW_B);
			markEdges(xCent, yCell, HEAD_ROW_B);
			return true;
		}
		if(lc == HEAD_ROW_F) {
			addEntry(xCent, yCell, lType, HEAD_ROW_F);
			markEdges(xCent, yCell, HEAD_ROW_F);
			return true;
		}
		if(lc == HEAD) {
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
			specialColumns[specialCount] = xInd;
			specialRows[specialCount] = yCell;
			specialKinds[specialCount] = lType;
			++specialCount;
		}
		if(bonusActive) {
			final int xc = xInd;
			final int yc = yCell;
			final int ltype = lType;
			placedColumns[placedCount] = xc;
			placedRows[placedCount] = yc;
			placedKinds[placedCount] = ltype;
			++placedCount;
		}
		return false;
	}

	private static int collectEndpoints() {
		specialCount = 0;
		animPhase = 0;
		bonusActive = false;
		boolean direction = false;
		int fallenCount = 0;
		for(int i = 16; i >= 0; --i) {
			direction = false;
			if(i % 2 == 1) {
				direction = true;
			}
			for(int j = 0; j <= 7; ++j) {
				final int lType = board[i * 8 + j];
				if(lType != 0) {
					if(lType == 13 || lType == 16 || lType == 17 || lType == 15) {
						continue;
					}
					int ti1;
					int ti2;
					if(direction) {
						ti1 = getCell(j - 1, i + 1);
						ti2 = getCell(j, i + 1);
					} else {
						ti1 = getCell(j, i + 1);
						ti2 = getCell(j + 1, i + 1);
					}
					// the cell stays only when both cells below it are occupied
					if(ti1 != 0 && ti1 != 16 && ti1 != 17 && ti1 != 15 && ti2 != 0 && ti2 != 16 && ti2 != 17 && ti2 != 15) {
						continue;
					}
					board[i * 8 + j] = 0;
					if(direction) {
						addSegment((j << 1) + 1, i, lType);
					} else {
						addSegment((j << 1) + 2, i, lType);
					}
					++fallenCount;
				}
			}
		}
		if(fallenCount == 0 && !altIconShown) {
			lockPiece(true);
		} else {
			animStep = 5;
		}
		return fallenCount;
	}

	private static void addEntry(final int x, final int y, final int lType, final int deta) {
		entries[entryCount].x = x;
		entries[entryCount].y = y;
		entries[entryCount].kind = lType;
		entries[entryCount].mode = deta;
		++entryCount;
	}

	private static void removeEntry(final int n) {
		for(int i = n; i < entryCount - 1; ++i) {
			entries[i].x = entries[i + 1].x;
			entries[i].y = entries[i + 1].y;
			entries[i].kind = entries[i + 1].kind;
			entries[i].mode = entries[i + 1].mode;
		}
		--entryCount;
		if(n <= currentProposalOffset) {
			--currentProposalOffset;
		}
		if(n <= scoreBoardIndex) {
			--scoreBoardIndex;
		}
	}

	private static int entryKey(final int i) {
		return (entries[i].y << 1) * 8 + (16 - entries[i].x);
	}

	private static void siftDown(int i, final int n) {
		final int rootKey = entryKey(i);
		int gap = 0;
		while((gap = (i << 1) + 1) < n) {
			int child = gap;
			if(gap + 1 < n && entryKey(gap + 1) < entryKey(gap)) {
				child = gap + 1;
			}
			if(rootKey <= entryKey(child)) {
				break;
			}
			swapEntries(i, child);
			i = child;
		}
	}

	private static void swapEntries(final int a, final int b) {
		final int tx = entries[a].x;
		final int ty = entries[a].y;
		final int tl = entries[a].kind;
		final int td = entries[a].mode;
		entries[a].x = entries[b].x;
		entries[a].y = entries[b].y;
		entries[a].kind = entries[b].kind;
		entries[a].mode = entries[b].mode;
		entries[b].x = tx;
		entries[b].y = ty;
		entries[b].kind = tl;
		entries[b].mode = td;
	}

	private static void initSearch() {
		if(animStep != 0) {
			return;
		}
		finished = false;
		animPhase = 0;
		pieceInverted = currentPiece.knot;
		pieceColumn = currentPiece.transitory;
		pieceRow = currentPiece.r;
		firstEntry = 0;
		secondEntry = 1;
		thirdEntry = 2;
		addEntry(currentPiece.transitory - 1, currentPiece.knot ? currentPiece.r + 1 : currentPiece.r, currentPiece.leftValue, 9);
		addEntry(currentPiece.transitory + 1, currentPiece.knot ? currentPiece.r + 1 : currentPiece.r, currentPiece.scalar, 9);
		addEntry(currentPiece.transitory, currentPiece.knot ? currentPiece.r : currentPiece.r + 1, currentPiece.value, 9);
		if(!tryExtend()) {
			commitPending();
		} else {
			animStep = 1;
		}
	}

	// Moves the falling piece one step and sets the move mode of its three cells; false when it cannot move.
	private static boolean tryExtend() {
		if(finished) {
			return false;
		}
		boolean odd = false;
		boolean shift = false;
		int k1 = -1;
		int k2 = -1;
		int l1 = -1;
		int l2 = -1;
		if(pieceRow % 2 == 1) {
			shift = true;
			odd = (pieceColumn % 2 == 1);
		} else {
			shift = false;
			odd = (pieceColumn % 2 == 0);
		}
		if(pieceInverted) {
			if(shift) {
				k1 = pieceColumn - 2 >> 1;
				k2 = pieceColumn + 1 >> 1;
			} else {
				k1 = pieceColumn - 3 >> 1;
				k2 = pieceColumn >> 1;
			}
			boolean cl = true;
			for(int i = k1; i <= k2; ++i) {
				if(getCell(i, pieceRow + 2) != 0) {
					cl = false;
				}
			}
			if(cl) {
				++pieceRow;
				entries[firstEntry].mode = FULL;
				entries[secondEntry].mode = FULL;
				entries[thirdEntry].mode = FULL;
				return true;
			}
			if(odd && getCell(pieceColumn - 3 >> 1, pieceRow + 2) != 0 && getCell(pieceColumn - 1 >> 1, pieceRow + 2) == 0 && getCell(pieceColumn + 1 >> 1, pieceRow + 2) == 0) {
				++pieceColumn;
				++pieceRow;
				entries[firstEntry].mode = RIGHT;
				entries[secondEntry].mode = RIGHT;
				entries[thirdEntry].mode = RIGHT;
				return true;
			}
			if(odd && pieceColumn >= 3 && getCell(pieceColumn - 3 >> 1, pieceRow + 2) == 0 && getCell(pieceColumn - 1 >> 1, pieceRow + 2) == 0 && getCell(pieceColumn + 1 >> 1, pieceRow + 2) != 0) {
				--pieceColumn;
				++pieceRow;
				entries[firstEntry].mode = LEFT;
				entries[secondEntry].mode = LEFT;
				entries[thirdEntry].mode = LEFT;
				return true;
			}
			if(!odd && getCell(pieceColumn >> 1, pieceRow + 1) == 0 && getCell(pieceColumn - 2 >> 1, pieceRow + 2) != 0 && getCell(pieceColumn >> 1, pieceRow + 2) == 0) {
				pieceInverted = false;
				++pieceColumn;
				++pieceRow;
				final int t = secondEntry;
				secondEntry = thirdEntry;
				thirdEntry = t;
				entries[firstEntry].mode = HEAD_ROW_F;
				entries[secondEntry].mode = CORNER;
				entries[thirdEntry].mode = FULL;
				return true;
			}
			if(!odd && pieceColumn >= 3 && getCell(pieceColumn - 2 >> 1, pieceRow + 1) == 0 && getCell(pieceColumn - 2 >> 1, pieceRow + 2) == 0 && getCell(pieceColumn >> 1, pieceRow + 2) != 0) {
				pieceInverted = false;
				--pieceColumn;
				++pieceRow;
				final int t = firstEntry;
				firstEntry = thirdEntry;
				thirdEntry = t;
				entries[firstEntry].mode = BOTTOM;
				entries[secondEntry].mode = HEAD_ROW_B;
				entries[thirdEntry].mode = FULL;
				return true;
			}
			if(!odd && pieceColumn == 14 && getCell(pieceColumn - 2 >> 1, pieceRow + 2) != 0 && getCell(pieceColumn >> 1, pieceRow + 2) != 0) {
				pieceInverted = true;
				entries[firstEntry].mode = HEAD_ROW_B;
				entries[secondEntry].mode = HEAD_ROW_B;
				entries[thirdEntry].mode = HEAD_ROW_F;
				finished = true;
				return true;
			}
			if(!odd && pieceColumn == 2 && getCell(pieceColumn - 2 >> 1, pieceRow + 2) == 0 && getCell(pieceColumn >> 1, pieceRow + 2) == 0) {
				pieceInverted = true;
				final int t = firstEntry;
				firstEntry = secondEntry;
				secondEntry = t;
				entries[firstEntry].mode = HEAD_ROW_F;
				entries[secondEntry].mode = HEAD_ROW_F;
				entries[thirdEntry].mode = HEAD_ROW_B;
				finished = true;
				return true;
			}
			if(!odd && pieceColumn >= 3 && getCell(pieceColumn - 3 >> 1, pieceRow + 1) == 0 && getCell(pieceColumn + 1 >> 1, pieceRow + 1) == 0 && getCell(pieceColumn - 2 >> 1, pieceRow + 2) != 0 && getCell(pieceColumn >> 1, pieceRow + 2) != 0) {
				pieceInverted = false;
				++pieceRow;
				entries[firstEntry].mode = HEAD_ROW_B;
				entries[secondEntry].mode = HEAD_ROW_F;
				entries[thirdEntry].mode = FULL;
				finished = true;
				return true;
			}
		} else {
			if(shift) {
				k1 = pieceColumn - 1 >> 1;
				k2 = pieceColumn >> 1;
				l1 = pieceColumn - 3 >> 1;
				l2 = pieceColumn >> 1;
			} else {
				k1 = pieceColumn - 2 >> 1;
				k2 = pieceColumn - 1 >> 1;
				l1 = pieceColumn - 2 >> 1;
				l2 = pieceColumn + 1 >> 1;
			}
			boolean cl = true;
			for(int i = k1; cl && i <= k2; ++i) {
				if(getCell(i, pieceRow + 2) != 0) {
					cl = false;
				}
			}
			for(int i = l1; cl && i <= l2; ++i) {
				if(getCell(i, pieceRow + 1) != 0) {
					cl = false;
				}
			}
			if(cl) {
				++pieceRow;
				entries[firstEntry].mode = FULL;
				entries[secondEntry].mode = FULL;
				entries[thirdEntry].mode = FULL;
				return true;
			}
			if(!odd && getCell(pieceColumn + 1 >> 1, pieceRow + 1) == 0 && getCell(pieceColumn - 2 >> 1, pieceRow + 2) != 0 && getCell(pieceColumn >> 1, pieceRow + 2) == 0) {
				++pieceColumn;
				++pieceRow;
				entries[firstEntry].mode = RIGHT;
				entries[secondEntry].mode = RIGHT;
				entries[thirdEntry].mode = RIGHT;
				return true;
			}
			if(!odd && pieceColumn >= 3 && getCell(pieceColumn - 3 >> 1, pieceRow + 1) == 0 && getCell(pieceColumn - 2 >> 1, pieceRow + 2) == 0 && getCell(pieceColumn >> 1, pieceRow + 2) != 0) {
				--pieceColumn;
				++pieceRow;
				entries[firstEntry].mode = LEFT;
				entries[secondEntry].mode = LEFT;
				entries[thirdEntry].mode = LEFT;
				return true;
			}
		}
		if(pieceRow == 16) {
			return false;
		}
		return false;
	}

	private static void commitPending() {
		animPhase = 0;
		specialCount = 0;
		final int x1 = entries[firstEntry].x;
		final int y1 = entries[firstEntry].y;
		final int l1 = entries[firstEntry].kind;
		final int x2 = entries[secondEntry].x;
		final int y2 = entries[secondEntry].y;
		final int l2 = entries[secondEntry].kind;
		final int x3 = entries[thirdEntry].x;
		final int y3 = entries[thirdEntry].y;
		final int l3 = entries[thirdEntry].kind;
		removeEntry(2);
		removeEntry(1);
		removeEntry(0);
		placedCount = 0;
		bonusActive = true;
		if(pieceInverted) {
			addSegment(x1, y1, l1);
			addSegment(x2, y2, l2);
			addSegment(x3, y3, l3);
		} else {
			addSegment(x3, y3, l3);
			addSegment(x1, y1, l1);
			addSegment(x2, y2, l2);
		}
		animStep = 2;
	}

	private static void drawButtons() {
		drawTile(4, 9, 23, 20, 5);
		drawTile(4, 104, 23, 24, 6);
		drawTile(4, 9, 184, 36, 0);
		drawTile(4, 104, 184, 40, 4);
	}

	private static void drawBoard() {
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

}
