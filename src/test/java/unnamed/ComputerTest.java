package unnamed;

import static unnamed.MidletHost.board;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import RalreTec.Match;
import RalreTec.RalreTec_2;

public class ComputerTest {
	/**
	 * Equities and chances are fixed point with 22 fractional bits: 0.5 is 2097152.
	 */
	private static final long ONE = 1L << 22;
	private PositionEvaluator computer;
	private Match match;

	@Before
	public void start() throws Exception {
		MidletHost.start();
		RalreTec_2.aiLevel = 2;
		RalreTec_2.animate = false;
		computer = new PositionEvaluator();
		match = new Match(new ComputerPlayer(), computer, (byte) 5);
	}

	@Test
	public void theStartIsNearEvenAndALoneCheckerAgainstFifteenNearlySure() throws Exception {
		long win = computer.extractFeatures(new Board())[0];
		assertTrue(win > 0.45 * ONE && win < 0.55 * ONE);
		// the second player, on roll, has one checker left on its last point
		assertTrue(computer.extractFeatures(board(-1, 24, -1, 6, 15))[0] > 0.99 * ONE);
	}

	@Test
	public void theComputerPlaysOneOfTheLegalMoves() throws Exception {
		match.position.setTurn((byte) -1);
		match.dice = new byte[]{3, 1};
		Position legal = new Board(match.position).findMoves(match.dice);
		// 3-away 3-away with the cube on 2 in its hands: the opening position is no redouble
		match.pointsLeftFirst = match.pointsLeftSecond = 3;
		match.cubeValue = 2;
		computer.takeTurn(true, match, null, null);
		// The position after the turn must be one of the legal results for 3-1.
		assertTrue(legal.resultIndex(match.position) != -1);
		assertEquals(1, match.position.getTurn());
	}

	@Test
	public void theComputerTakesTheMoveThatWins() throws Exception {
		// its last two checkers on its 1 and 2 points, a 2-1 to play, the other side's checker on the bar
		match.position = board(-1, 23, -1, 24, -1, 25, 1, 6, 14);
		match.dice = new byte[]{2, 1};
		computer.takeTurn(false, match, null, null);
		// a backgammon: 3 points
		assertEquals(2, match.pointsLeftSecond);
	}

	@Test
	public void theComputerDropsAHopelessDoubleAndTakesAnEasyOne() throws Exception {
		match.position = board(1, 1, 2, 13, -15);
		computer.answerDouble(match.position, match);
		// A drop gives the doubler the cube's 1 point: 5 left becomes 4, and the cube stays on 1.
		assertEquals(4, match.pointsLeftFirst);
		assertEquals(1, match.cubeValue);
		match = new Match(new ComputerPlayer(), computer, (byte) 5);
		match.position = board(1, 24, 15, 24, -2);
		// the answer is the same when no WinChance is handed in to keep the bounds
		WinChance chance = new WinChance();
		Board doubler = new Board(match.position, true);
		chance.evaluateCube(null, computer.extractFeatures(doubler), doubler, false, match);
		assertTrue(chance.shouldTake);
		computer.answerDouble(match.position, match);
		// A take turns the cube to 2 and scores nothing.
		assertEquals(2, match.cubeValue);
		assertEquals(5, match.pointsLeftFirst);
	}

	@Test
	public void theComputerAcceptsAResignThatGivesAllItCanWinAndRejectsLess() throws Exception {
		// the other side has borne off checkers: a single game is all the computer can win
		match.position = board(1, 6, 10, 24, -2);
		computer.answerResign(match.position, match, (byte) 1);
		// Accepting a normal resign gives the computer 1 point: 5 becomes 4.
		assertEquals(4, match.pointsLeftSecond);
		// a checker left in the computer's home board: a backgammon is still possible
		match = new Match(new ComputerPlayer(), computer, (byte) 5);
		match.position = board(1, 6, 14, 20, 1, 24, -2);
		computer.answerResign(match.position, match, (byte) 2);
		// A rejected resign scores nothing.
		assertEquals(5, match.pointsLeftSecond);
	}

	@Test
	public void aSureWinIsWorthItsSingleGammonAndBackgammonWinsMatchEquities() throws Exception {
		// half the wins are gammons, half of these backgammons
		long[] sureWin = {ONE, ONE / 2, ONE / 4, 0L, 0L};
		// 5-away 5-away: a win leaves 4-away (57.5%), a gammon 3-away (64.6%), a backgammon 2-away (73.7%)
		PriceCurve curve = new PriceCurve();
		curve.configure((byte) 5, (byte) 5, (byte) 1, false, false);
		// Equity is 2p - 1: 57.5% is 0.150, 64.6% is 0.292, 73.7% is 0.474; weighted 0.5, 0.25,
		// 0.25 the sum is 0.2665.
		assertEquals(0.5 * 0.150 + 0.25 * 0.292 + 0.25 * 0.474, (double) curve.evaluate(sureWin, true) / ONE, 0.001);
		// post-Crawford against 1-away the cube is doubled: a win leaves 3-away (31.95%), a gammon 1-away (50%)
		curve = new PriceCurve();
		curve.configure((byte) 5, (byte) 1, (byte) 1, false, false);
		// 31.95% is -0.361, 50% is 0 and a match win 1.0: -0.1805 + 0 + 0.25 is 0.0695.
		assertEquals(0.5 * -0.361 + 0.25 * 0.0 + 0.25 * 1.0, (double) curve.evaluate(sureWin, true) / ONE, 0.001);
	}

	@Test
	public void theMatchEquityTableIsRead() throws Exception {
		Field table = PriceCurve.class.getDeclaredField("equityTable");
		table.setAccessible(true);
		short[][] equities = (short[][]) table.get(null);
		// mec26: needing 1 point against 2, 68.5%; 2 against 1, 31.5%
		assertEquals(685, equities[0][1]);
		assertEquals(315, equities[1][0]);
		assertEquals(25, equities.length);
	}
}
