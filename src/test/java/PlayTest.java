/*
 * Drives a live piece through moves, a swap and flips, then plants boards to check two things: a
 * landed group of one colour clears and counts toward the goal, and bombs burst the stones next to
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameHarness {

    @Test
    public void thePieceMovesTurnsDropsAndAGroupOfFourClears() throws Exception {
        startGame();
        toMainMenu(false);
        toLevelIntro();
        play();
        GameScreen.Piece piece = GameScreen.currentPiece;
        // The piece spawns at column 8, so LEFT gives 7 and two RIGHT presses then give 9.
        assertEquals(8, piece.column);
        assertTrue(piece.leftBall >= 2 && piece.leftBall <= 9);

        press(LEFT);
        assertEquals(7, piece.column);
        press(RIGHT);
        press(RIGHT);
        assertEquals(9, piece.column);
        // Holding LEFT for 600 ms without a release must repeat at least three steps, taking the
        // column from 9 to 6 or less.
        GameScreen.instance.keyPressed(LEFT);
        Thread.sleep(600);
        GameScreen.instance.keyReleased(LEFT);
        assertTrue("held left repeats", piece.column <= 6);

        int a = piece.leftBall;
        int b = piece.rightBall;
        // FIRE swaps the left and right balls; the first UP leaves the piece unflipped and the
        // second flips it again.
        press(FIRE);
        assertEquals(b, piece.leftBall);
        assertEquals(a, piece.rightBall);
        press(UP);
        assertEquals(false, piece.flipped);
        press(UP);
        assertEquals(true, piece.flipped);
        waitFor("the fall", () -> piece.row > 0);

        // a row of five 3s on the floor, the piece all 3s: it lands on them and the group clears
        int[][] cells = new int[6][];
        // Five 3s sit in row 17, columns 1 to 5, with a 2 at column 7 that must survive; the piece
        // adds three 3s, so eight balls clear and the goal drops by 8.
        for (int c = 0; c < 5; c++) {
            cells[c] = new int[] {17, c + 1, 3};
        }
        cells[5] = new int[] {17, 7, 2};
        setBoard(cells);
        piece.leftBall = piece.rightBall = piece.apexBall = 3;
        GameScreen.typeCounts[1] += 3;
        GameScreen.ballsOnBoard += 3;
        int goal = GameScreen.ballsToClear;
        press(DOWN);
        waitFor("the next piece", () -> GameScreen.currentPiece.row > 0 && GameScreen.gamePhase == 0);
        assertEquals(goal - 8, GameScreen.ballsToClear);
        assertTrue(GameScreen.totalScore > 0);
        int threes = 0;
        for (int v : GameScreen.board) {
            threes += v == 3 ? 1 : 0;
        }
        assertEquals(0, threes);
        assertEquals(2, GameScreen.board[17 * 8 + 7]);

        // a piece of bombs lands on a row of stones: the stones within reach burst
        setBoard(new int[][] {{17, 2, 10}, {17, 3, 10}, {17, 4, 10}, {17, 5, 10}, {17, 7, 2}});
        piece.leftBall = piece.rightBall = piece.apexBall = 11;
        int score = GameScreen.totalScore;
        press(DOWN);
        waitFor("the next piece", () -> GameScreen.currentPiece.row > 0 && GameScreen.gamePhase == 0);
        for (int v : GameScreen.board) {
            assertTrue("no stone or bomb is left", v != 10 && v != 11);
        }
        assertTrue(GameScreen.totalScore > score);
    }
}
