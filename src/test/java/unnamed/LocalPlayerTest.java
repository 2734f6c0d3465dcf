/*
 * Drives a two-player game through the device player's own input paths: key presses, taps on the
 * board and choices in the game menu, each test starting from the opening position with a 3-1 to
 * play. The menu's handlers run on worker threads, so each test waits with MidletHost.until for
 * their outcome before it asserts. Tests share static state such as Match.current and the tutor
 * flag, and the teardown reinitialises the game between tests.
 */
package unnamed;

import static unnamed.MidletHost.describe;
import static unnamed.MidletHost.startingPosition;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import RalreTec.Match;
import RalreTec.RalreTec_2;

public class LocalPlayerTest {
	private Match match;
	private ComputerPlayer first, second;
	private BoardCanvas board;

	@Before
	public void startTwoPlayerGame() throws Exception {
		MidletHost.start();
		// The tap helper's geometry assumes the horizontal board.
		RalreTec_2.vertical = false;
		RalreTec_2.menuAction(2, Canvas.FIRE);
		// Waits until one player's turn has begun, so the fields replaced below are not
		// overwritten by the game's own start.
		MidletHost.until(() -> Match.current != null && (Match.current.players[0].currentMove != null
				|| Match.current.players[1].currentMove != null));
		match = Match.current;
		first = (ComputerPlayer) match.players[0];
		second = (ComputerPlayer) match.players[1];
		match.position = new Board();
		BoardCanvas.setGame(match.position);
		match.dice = new byte[]{3, 1};
		board = BoardCanvas.getInstance();
	}

	@After
	public void leave() throws Exception {
		// Lets pending jobs finish before the game is reinitialised and the main canvas shown
		// again, so the next test starts fresh.
		MidletHost.settle();
		RalreTec_2.getInstance().reinit();
		RalreTec_2.display.setCurrent(RalreTec_2.getCanvas());
	}

	private void keys(int... codes) throws Exception {
		for (int code : codes) {
			MidletHost.press(board, code);
		}
	}

	// from the cursor's start on the 24 point: across to the 1 point, back to the 8 point, and 8/5
	private void eightToFive() throws Exception {
		// Traced cursor: it starts at 1 (the 24 point), down flips it to 24 (the 1 point), seven
		// lefts bring it to 17 (the 8 point), and fire picks that checker; three rights then reach
		// 20 (the 5 point) and fire plays 8/5.
		keys(Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4,
				Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM5);
		keys(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM5);
	}

	@Test
	public void aTurnPlayedByKeys() throws Exception {
		first.takeTurn(false, match, null, null);
		eightToFive();
		assertEquals(1, first.currentMove.getCount());
		// 6 to 4 is no die's step: refused
		keys(Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM5);
		assertEquals(1, first.currentMove.getCount());
		keys(-6);
		MidletHost.choose("Geri Al");
		// The chosen entry restarts the move through startMove, which empties currentMove; the
		// wait covers the worker thread.
		assertTrue(MidletHost.until(() -> first.currentMove.getCount() == 0));
		MidletHost.waitFor(board);
		// startMove put the cursor back on the 24 point, so the same key path works again; the
		// second part plays 6/5 with the 1.
		eightToFive();
		keys(Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM5);
		keys(-6);
		MidletHost.choose("Onayla");
		assertTrue(MidletHost.until(() -> match.position.getTurn() == -1));
		assertArrayEquals(startingPosition(1, 8, 2, 6, 4, 5, 2).getPoints(), match.position.getPoints());
	}

	// a tap on a point of the horizontal board: 13 to 24 along the top, 12 to 1 along the bottom, the bar in between
	private void tap(int point) {
		// Fourteen cells across: twelve points and the bar, with the dice area near the middle.
		// For point 10: bottom row, column 12 - 10 = 2, x = 2.5 cells; columns past 5 shift one
		// cell to skip the bar, so point 19 lands in cell 7.
		int cell = board.getWidth() / 14;
		int column = point > 12 ? point - 13 : 12 - point;
		column += column > 5 ? 1 : 0;
		board.pointerPressed(column * cell + cell / 2, point > 12 ? cell : board.getHeight() - cell);
	}

	@Test
	public void aTurnPlayedByTaps() throws Exception {
		first.takeTurn(false, match, null, null);
		tap(13);
		// 13/10 is taken with the 3, then the checker now on 10 is picked and moved 10/9 with the
		// 1.
		tap(10);
		tap(10);
		tap(9);
		// a tap on the dice opens the game menu
		board.pointerPressed(3 * (board.getWidth() / 14), board.getHeight() / 2);
		MidletHost.choose("Onayla");
		assertTrue(MidletHost.until(() -> match.position.getTurn() == -1));
		assertArrayEquals(startingPosition(1, 13, 4, 9, 1).getPoints(), match.position.getPoints());
	}

	@Test
	public void aDroppedRedoubleEndsTheRoundWithTheCubesPoints() throws Exception {
		match.matchLength = match.pointsLeftFirst = match.pointsLeftSecond = 3;
		match.cubeValue = 2;
		match.cubeOwnedByOpponent = true;
		// mayDouble puts the player in the roll phase, where the menu offers Double; the other
		// device player then answers through its own menu.
		first.takeTurn(true, match, null, null);
		keys(-6);
		MidletHost.choose("Double");
		byte[] dice = match.dice;
		MidletHost.choose("Bırak");
		// the next round begins with a new opening roll
		assertTrue(MidletHost.until(() -> match.dice != dice));
		// The dropped cube of 2 gives the doubler two points: 3-away becomes 1-away, which makes
		// the next game Crawford.
		assertEquals(1, match.pointsLeftFirst);
		assertEquals(3, match.pointsLeftSecond);
		assertEquals(1, match.cubeValue);
		assertTrue(match.crawford);
	}

	@Test
	public void anAcceptedResignGivesItsPoints() throws Exception {
		match.matchLength = match.pointsLeftFirst = match.pointsLeftSecond = 3;
		first.takeTurn(false, match, null, null);
		keys(-6);
		MidletHost.choose("Mars Olarak Çekil");
		byte[] dice = match.dice;
		MidletHost.choose("Kabul");
		assertTrue(MidletHost.until(() -> match.dice != dice));
		// With the cube at 1 the accepted offer gives two points: 3-away becomes 1-away.
		assertEquals(1, match.pointsLeftSecond);
		assertEquals(3, match.pointsLeftFirst);
	}

	@Test
	public void aRefusedResignInAOnePointMatchGoesOnWithTheMoveAndNoDouble() throws Exception {
		match.matchLength = 1;
		match.pointsLeftFirst = match.pointsLeftSecond = 0;
		first.takeTurn(false, match, null, null);
		keys(-6);
		MidletHost.choose("Normal Çekil");
		// Nulling the move lets the wait below see the turn restart, as startMove sets a new one.
		first.currentMove = null;
		MidletHost.choose("Reddet");
		// no roll phase, where Double is offered: the same dice are shown and the move begins
		assertTrue(MidletHost.until(() -> first.currentMove != null));
	}

	@Test
	public void aLeftGameResumesWhereItWas() throws Exception {
		// Cleared so the wait detects the second player's turn beginning after the confirm.
		second.currentMove = null;
		first.takeTurn(false, match, null, null);
		tap(13);
		tap(10);
		tap(10);
		tap(9);
		keys(-6);
		MidletHost.choose("Onayla");
		assertTrue(MidletHost.until(() -> second.currentMove != null));
		byte[] saved = match.position.getPoints().clone();
		byte[] dice = match.dice;
		MidletHost.waitFor(board);
		keys(-6);
		MidletHost.choose("Çıkış");
		assertTrue(MidletHost.until(() -> RalreTec_2.display.getCurrent() == RalreTec_2.getCanvas()));
		MidletHost.waitFor(RalreTec_2.getCanvas());
		// The first main-menu entry resumes the saved game; the resumed Match is a new object with
		// the same points, turn and dice.
		assertEquals("Devam", MidletHost.menu().elementAt(0));
		MidletHost.press(RalreTec_2.getCanvas(), Canvas.KEY_NUM5);
		assertTrue(MidletHost.until(() -> Match.current != match && RalreTec_2.display.getCurrent() == board
				&& Match.current.players[1].currentMove != null));
		assertArrayEquals(saved, Match.current.position.getPoints());
		assertEquals(-1, Match.current.position.getTurn());
		assertArrayEquals(dice, Match.current.dice);
	}

	@Test
	public void theHintIsTheComputersBestMoveForEitherPlayer() throws Exception {
		RalreTec_2.aiLevel = 2;
		first.takeTurn(false, match, null, null);
		keys(-6);
		MidletHost.choose("İp Ucu");
		assertTrue(MidletHost.until(() -> first.currentMove.getCount() == 2));
		// Numbering is from each side's own view: the second player's 17/20 19/20 is the same play
		// as 8/5 6/5.
		assertEquals("8/5 6/5", describe(first.currentMove));
		match.position.setTurn((byte) -1);
		second.takeTurn(false, match, null, null);
		MidletHost.waitFor(board);
		keys(-6);
		MidletHost.choose("İp Ucu");
		assertTrue(MidletHost.until(() -> second.currentMove.getCount() == 2));
		assertEquals("17/20 19/20", describe(second.currentMove));
	}

	@Test
	public void theTutorWarnsOfABlunderAndNotOfTheBestMove() throws Exception {
		RalreTec_2.aiLevel = 2;
		RalreTec_2.tutor = true;
		first.takeTurn(false, match, null, null);
		// 8/5 8/7 falls short of the best move by more than BLUNDER, so confirming opens the
		// tutor's menu instead of playing.
		tap(8);
		tap(5);
		tap(8);
		tap(7);
		keys(-6);
		MidletHost.choose("Onayla");
		MidletHost.choose("!!");
		// The chosen answer restarts the move: the count is back to 0 and the turn has not passed.
		assertTrue(MidletHost.until(() -> first.currentMove.getCount() == 0));
		assertEquals(1, match.position.getTurn());
		MidletHost.waitFor(board);
		tap(8);
		tap(5);
		// The best move, 8/5 6/5, passes the tutor and the turn goes over.
		tap(6);
		tap(5);
		keys(-6);
		MidletHost.choose("Onayla");
		assertTrue(MidletHost.until(() -> match.position.getTurn() == -1));
		RalreTec_2.tutor = false;
	}

	@Test
	public void thePipCountsAreShown() throws Exception {
		first.takeTurn(false, match, null, null);
		keys(-6);
		MidletHost.choose("Kalan Hamle");
		Field message = BoardCanvas.class.getDeclaredField("message");
		message.setAccessible(true);
		// Both sides have 167 pips in the opening position; message is a private static field,
		// read by reflection.
		assertTrue(MidletHost.until(() -> "Kalan Hamle: Siyah 167, Beyaz 167".equals(message.get(null))));
	}

	@Test
	public void theAutomaticBearOffPlaysTheBookMove() throws Exception {
		match.position = new Board(new byte[]{0, 2, 0, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -15, 0});
		match.dice = new byte[]{6, 5};
		first.takeTurn(false, match, null, null);
		keys(-6);
		MidletHost.choose("Otomatik Toplama");
		assertTrue(MidletHost.until(() -> match.position.getTurn() == -1));
		// The book move bears off the checkers on the 6 and 5 points with the 6 and the 5, leaving
		// one on the 6 point and two on the 1 point.
		assertArrayEquals(new byte[]{0, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -15, 0},
				match.position.getPoints());
	}
}
