package unnamed;

import static unnamed.MidletHost.board;
import static unnamed.MidletHost.describe;
import static unnamed.MidletHost.startingPosition;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class MovesTest {
	private static Set<String> moves(Board board, int die1, int die2) {
		Position moves = board.findMoves(new byte[]{(byte) die1, (byte) die2});
		Set<String> texts = new TreeSet<String>();
		Set<String> results = new HashSet<String>();
		for (int i = 0; i < moves.size(); ++i) {
			texts.add(describe((Move) moves.elementAt(i)));
			results.add(Arrays.toString(after(board, (Move) moves.elementAt(i)).getPoints()));
		}
		// Point arrays compare by identity, so their Arrays.toString text is what is counted; as
		// many distinct positions as moves means no two moves reach the same board.
		assertEquals("each position once", moves.size(), results.size());
		return texts;
	}

	private static Board after(Board board, Move move) {
		// Each move is applied to a new Board built from the given one, so every move is tried
		// from the same start.
		Board next = new Board(board);
		next.applyMove(move, false);
		return next;
	}

	private static Set<String> set(String... moves) {
		return new TreeSet<String>(Arrays.asList(moves));
	}

	@Test
	public void theWholeRollIsPlayedAndEachPositionOnce() throws Exception {
		Set<String> moves = moves(new Board(), 6, 5);
		for (String move : moves) {
			// Two steps separated by a space means both dice were played.
			assertEquals(move, 2, move.split(" ").length);
		}
		// 24/18/13 and 24/19/13 lead to the same position
		assertTrue(moves.contains("24/18 18/13") ^ moves.contains("24/19 19/13"));
	}

	@Test
	public void whenOneDieOnlyCanBePlayedItIsTheLargerWhereItCan() throws Exception {
		// from 24 either die, but 13 is blocked for the other
		assertEquals(set("24/18"), moves(board(1, 24, 1, 1, 14, 13, -2, 14, -13), 6, 5));
		assertEquals(set("24/19"), moves(board(1, 24, 1, 1, 14, 13, -2, 18, -2, 14, -11), 6, 5));
	}

	@Test
	public void checkersOnTheBarEnterBeforeAnyOtherMoves() throws Exception {
		for (String move : moves(startingPosition(1, 24, 1, 25, 1), 6, 1)) {
			assertTrue(move, move.startsWith("25/"));
		}
		// the 6 cannot enter, so the second checker stays on the bar and nothing else moves
		assertEquals(set("25/24"), moves(startingPosition(1, 24, 0, 25, 2), 6, 1));
		// against a closed board nothing can be played
		assertEquals(set(), moves(board(1, 25, 1, 6, 14, 19, -2, 20, -2, 21, -2, 22, -2, 23, -2, 24, -2, 12, -3), 4, 2));
		// the second player enters with the 1 (its 6 point is blocked) and plays the 6 with any checker
		Set<String> entering = moves(startingPosition(-1, 1, -1, 0, -1), 6, 1);
		assertTrue(entering.contains("0/1 12/18") && entering.contains("0/1 1/7"));
		for (String move : entering) {
			assertTrue(move, move.startsWith("0/1 "));
		}
	}

	@Test
	public void bearingOffWithAHigherDie() throws Exception {
		assertEquals(set("3/0 2/0"), moves(board(1, 3, 1, 2, 1, 24, -15), 6, 5));
		// the farthest checker moves in with the 2, then the 6 bears off the one that is now the farthest
		assertTrue(moves(board(1, 6, 1, 5, 1, 24, -15), 2, 6).contains("6/4 5/0"));
	}

	@Test
	public void aHitBlotGoesToTheBar() throws Exception {
		Move hit = new Move();
		hit.addStep((byte) 1, (byte) 5);
		Board board = after(startingPosition(-1, 6, 4, 5, 1), hit);
		// The second player now holds point 5 and the hit checker of the first player sits on 25,
		// its bar; the second player's bar is 0.
		assertEquals(-1, board.getPoint(5));
		assertEquals(1, board.getPoint(25));
		hit = new Move();
		hit.addStep((byte) 13, (byte) 10);
		board = after(board(1, 13, 1, 10, -1), hit);
		assertEquals(1, board.getPoint(10));
		assertEquals(-1, board.getPoint(0));
	}

	@Test
	public void resultTypesOnBothSides() throws Exception {
		// 3, 4, 5: the first player wins a single game, a gammon, a backgammon; 2, 1, 0 the second
		assertEquals(-1, new Board().getResultType());
		// Losing with 14 checkers left, one borne off, is a single game; with all 15 still on the
		// board it is a gammon.
		assertEquals(3, board(1, 20, -14).getResultType());
		assertEquals(4, board(1, 20, -15).getResultType());
		// A losing checker left in the winner's home board, here point 3, or on the bar makes it a
		// backgammon.
		assertEquals(5, board(1, 20, -14, 3, -1).getResultType());
		assertEquals(5, board(1, 20, -14, 0, -1).getResultType());
		assertEquals(2, board(-1, 5, 14).getResultType());
		assertEquals(1, board(-1, 5, 15).getResultType());
		assertEquals(0, board(-1, 5, 14, 25, 1).getResultType());
	}

	@Test
	public void theBookMoveBearsOffTheMostCheckers() throws Exception {
		Board board = board(1, 6, 2, 5, 1, 1, 2, 24, -15);
		Move book = PositionEvaluator.bookMove(board.findMoves(new byte[]{6, 5}));
		// The 6 and the 5 bear off one checker each from 6 and 5, leaving one on 6 and two on 1.
		assertArrayEquals(board(1, 6, 1, 1, 2, 24, -15).getPoints(), after(board, book).getPoints());
		// a race with a checker outside the home board: the race net decides
		assertNull(PositionEvaluator.bookMove(board(1, 8, 1, 5, 1, 1, 2, 24, -15).findMoves(new byte[]{6, 5})));
	}
}
