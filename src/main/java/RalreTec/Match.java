/*
 * Runs a backgammon match between two Engine players. It rolls dice, hands each turn to the engine
 * on move, settles doubling-cube offers and resignations, scores finished rounds and keeps a
 * resume record in a RecordStore. The static current instance is shared state, and the static
 * entry points act on it, so a match must be constructed or restored before any of them is called.
 * Callers deduct the winner's points before calling endRound. Result types 0 to 2 credit the
 * second side and 3 to 5 the first: 0 and 5 are worth three points, 1 and 4 two, and 2 and 3 one.
 */
package RalreTec;

import java.util.Random;
import java.util.Timer;

import javax.microedition.rms.RecordStore;

import unnamed.Board;
import unnamed.BoardCanvas;
import unnamed.ComputerPlayer;
import unnamed.Engine;
import unnamed.InputCanvas;
import unnamed.Move;
import unnamed.PositionEvaluator;
import unnamed.RepaintTask;

public final class Match
{
	public Board position;
	private Board previousPosition;
	public Engine[] players;
	public static Match current;
	/**
	 * Dice restored from a resume record; beginTurn uses them once in place of an opening roll.
	 */
	private byte[] pendingDice;
	public byte[] dice;
	/**
	 * The pointsLeft counters count down from matchLength, and reaching 0 or below ends the match;
	 * a one-point match starts them at 0.
	 */
	public byte matchLength, pointsLeftFirst, pointsLeftSecond, cubeValue;
	public boolean cubeOwnedByOpponent, crawford;
	/**
	 * Set once the Crawford round has been played, so crawford is not switched on again in the
	 * same match.
	 */
	private boolean crawfordPlayed;
	
	private static final Random random = new Random();
	private static byte[] rollDice()
	{
		// Each die is abs(nextInt() % 6) + 1; the remainder lies in -5..5, so every result is 1 to
		// 6.
		return new byte[]{(byte)(Math.abs(random.nextInt() % 6) + 1), (byte)(Math.abs(
			random.nextInt() % 6) + 1)};
	}
	
	private static byte countLocalPlayers()
	{
		// Counts the engines that are not PositionEvaluator instances (0, 1 or 2). Statistics are
		// recorded only when the count is exactly 1, and the count is saved so the resume
		// constructor can rebuild the players.
		return (byte)(2 - (current.players[0] instanceof PositionEvaluator ? 1 : 0) -
			(current.players[1] instanceof PositionEvaluator ? 1 : 0));
	}
	
	public final boolean canDouble()
	{
		// Doubling needs a multi-point match outside the Crawford round, a cube that is centred
		// (value 1) or whose ownership flag matches the side to move, and a cube below 64; e.g. a
		// cube at 32 may still go to 64, but no further.
		return matchLength != 1 && !crawford && (cubeValue == 1 || position.getTurn() ==
			1 == cubeOwnedByOpponent) && cubeValue < 64;
	}

	/**
	 * Builds a copy seen from the other side: remaining points are swapped and cube ownership is
	 * inverted. players stays null, crawfordPlayed is false, current is unchanged, and dice refers
	 * to the same array as the source.
	 */
	public Match(Match source)
	{
		position = new Board(source.position, true);
		pointsLeftFirst = source.pointsLeftSecond;
		pointsLeftSecond = source.pointsLeftFirst;
		cubeValue = source.cubeValue;
		crawford = source.crawford;
		cubeOwnedByOpponent = !source.cubeOwnedByOpponent;
		matchLength = source.matchLength;
		dice = source.dice;
	}
	
	public Match(Engine firstPlayer, Engine secondPlayer, byte length)
	{
		// Registering as current first lets the static handlers reach this match.
		current = this;
		position = new Board();
		players = new Engine[]{firstPlayer, secondPlayer};
		matchLength = length;
		cubeValue = 1;
		crawford = false;
		// endRound ends a one-point match after any round, whatever these counters hold.
		if (matchLength == 1)
			pointsLeftFirst = pointsLeftSecond = 0;
		else
			pointsLeftFirst = pointsLeftSecond = matchLength;
	}
	
	public static void showBoard()
	{
		RalreTec_2.display.setCurrent(BoardCanvas.getInstance());
	}
	
	public final void beginTurn()
	{
		RalreTec_2.display.setCurrent(BoardCanvas.getInstance());
		dice = pendingDice;
		// With no restored dice, the opening roll repeats until the dice differ, and a lower first
		// die gives the turn to side -1; e.g. (4,4) is rerolled and (2,5) sets turn -1.
		if (pendingDice == null)
			while ((dice == null) || (dice[0] == dice[1]))
			{
				dice = rollDice();
				if (dice[0] < dice[1])
					position.setTurn((byte)-1);
			}
		// Action 1 follows a fresh opening roll; action 3 follows a restored position with its
		// saved dice.
		BoardCanvas.getInstance().pendingAction = (byte)(pendingDice == null ? 1 : 3);
		// Clearing pendingDice makes the next beginTurn roll anew.
		pendingDice = null;
		BoardCanvas.setGame(position);
		// This snapshot lets the first applyMove hand the pre-move position to the next engine.
		previousPosition = new Board(position);
	}
	
	public static void offerDouble()
	{
		// The offer goes to the engine not on move: players[1] at turn 1, while applyMove gives
		// players[0] the move at turn 1.
		current.players[current.position.getTurn() == 1 ? 1 : 0].answerDouble(
			current.position, current);
	}
	
	public static void offerResign(byte level)
	{
		current.players[current.position.getTurn() == 1 ? 1 : 0].answerResign(
			current.position, current, level);
	}

	public static void resolveDouble(boolean accepted)
	{
		if (accepted)
		{
			// Accepting doubles the cube and gives ownership to the accepting side; the task
			// clears the message after 3 seconds.
			current.cubeValue <<= 1;
			current.cubeOwnedByOpponent = current.position.getTurn() != 1;
			BoardCanvas.getInstance().pendingAction = 1;
			BoardCanvas.setMessage(RalreTec_2.getString("\u00c7ift Kabul edildi"));
			new Timer().schedule(new RepaintTask(null), 3000);
		}
		else
		{
			BoardCanvas.setMessage(null);
			// On a decline, the doubler (the side on move) gains the current cube value and
			// endRound gets a single-point result for that side: 3 at turn 1, otherwise 2.
			if (current.position.getTurn() == 1)
			{
				current.pointsLeftFirst -= current.cubeValue;
				if (countLocalPlayers() == 1)
					Statistics.recordResult(false, false, current.cubeValue, 0);
			}
			else
			{
				current.pointsLeftSecond -= current.cubeValue;
				if (countLocalPlayers() == 1)
					Statistics.recordResult(false, false, 0, current.cubeValue);
			}
			current.endRound(current.position.getTurn() == 1 ? 3 : 2);
		}
	}
	
	private void endRound(int resultType)
	{
		boolean matchOver = false;
		if (matchLength == 1)
		{
			matchOver = true;
			if (countLocalPlayers() == 1)
				Statistics.recordResult(resultType >= 3, resultType <= 2, 0, 0);
		}
		else
		{
			// Crawford rule: the round after either side first has one point to go is played with
			// doubling off, and crawfordPlayed stops this from happening a second time.
			if (crawford)
			{
				crawford = false;
				crawfordPlayed = true;
			}
			else if (!crawfordPlayed && (pointsLeftFirst == 1 || pointsLeftSecond ==
				1))
				crawford = true;
			// Both checks run, so either counter at 0 or below ends the match.
			if (pointsLeftFirst <= 0)
			{
				matchOver = true;
				if (countLocalPlayers() == 1)
					Statistics.recordResult(true, false, 0, 0);
			}
			if (pointsLeftSecond <= 0)
			{
				matchOver = true;
				if (countLocalPlayers() == 1)
					Statistics.recordResult(false, true, 0, 0);
			}
		}
		String winstring = new StringBuffer().append(RalreTec_2.getString(" kazanan ")).append(matchOver ? RalreTec_2.getString("Maç") : RalreTec_2.getString("Raund")).toString();
		String status = resultType >= 3   ? new StringBuffer().append(RalreTec_2.getString("Siyah")).append(winstring).toString() : new StringBuffer().append(RalreTec_2.getString("Beyaz")).append(winstring).toString();
		if (resultType == 5 || resultType == 0)
			status = new StringBuffer().append(status).append(RalreTec_2.getString(" Mars ile")).toString();
		else if (resultType == 4 || resultType == 1)
			status = new StringBuffer().append(status).append(RalreTec_2.getString(" Normal şekilde")).toString();
		// The score shows points won as matchLength minus points left; e.g. length 5 with 2 and 4
		// left reads 3:1(5).
		if (matchLength != 1)
			status = new StringBuffer().append(status).append(". ").append(RalreTec_2.getString(
				"Skor ")).append((matchLength - pointsLeftFirst)).append(":").append(
				(matchLength - pointsLeftSecond)).append("(").append(matchLength).append(
				")").toString();
		else
			status = new StringBuffer().append(status).append(".").toString();
		InputCanvas nextCanvas = null;
		if (matchOver)
		{
			try
			{
				// Finishing the match discards the resume record, and any failure, such as a
				// missing store, is ignored.
				RecordStore.deleteRecordStore("BgResume");
			}
			catch (Exception e)
			{
			}
			RalreTec_2.getInstance().reinit();
			InputCanvas.setListener(null);
			nextCanvas = RalreTec_2.getCanvas();
		}
		else
		{
			// For a further round, the cube is recentred, the board is reset and pendingAction
			// becomes 2.
			cubeValue = 1;
			BoardCanvas.setDice(null);
			current.position = new Board();
			BoardCanvas.getInstance().serviceRepaints();
			BoardCanvas.getInstance().pendingAction = 2;
		}
		BoardCanvas.setMessage(status);
		// After 3 seconds the message is cleared and, once the match is over, the display switches
		// to RalreTec_2.getCanvas().
		new Timer().schedule(new RepaintTask(nextCanvas), 3000);
	}

	public static void handleResignOffer(boolean accepted, byte magnitude)
	{
		// The timer is scheduled for both answers.
		new Timer().schedule(new RepaintTask(null), 3000);
		if (accepted)
		{
			BoardCanvas.setMessage(RalreTec_2.getString("Malubiyet kabul edildi"));
			// The answering side gains cube times magnitude. At turn 1, magnitudes 1, 2 and 3 map
			// to result types 2, 1 and 0; otherwise they map to 3, 4 and 5.
			if (current.position.getTurn() == 1)
			{
				current.pointsLeftSecond -= current.cubeValue * magnitude;
				if (countLocalPlayers() == 1)
					Statistics.recordResult(false, false, 0, current.cubeValue *
						magnitude);
			}
			else
			{
				current.pointsLeftFirst -= current.cubeValue * magnitude;
				if (countLocalPlayers() == 1)
					Statistics.recordResult(false, false, current.cubeValue * magnitude,
						0);
			}
			current.endRound(current.position.getTurn() == 1 ? 3 - magnitude
				: magnitude + 2);
		}
		else
		{
			BoardCanvas.setMessage(RalreTec_2.getString("Malubiyet kabul edilmedi"));
			// A refused resignation gives the move back to the engine on move, with no previous
			// position or move.
			current.players[current.position.getTurn() == 1 ? 0 : 1].takeTurn(current.canDouble(), current, null, null);
		}
	}

	public static void applyMove(Move move)
	{
		current.position.applyMove(move, true);
		BoardCanvas.setGame(current.position);
		// The old snapshot goes to the next engine together with the move that left it.
		Board tempPosition = current.previousPosition;
		current.previousPosition = new Board(current.position);
		byte resultType;
		if ((resultType = current.position.getResultType()) == -1)
		{
			// Dice for the next turn are rolled before saving, so the resume record includes them;
			// exceptions from the engine's turn are swallowed.
			current.dice = rollDice();
			current.saveResumeState();
			try 
			{
				current.players[current.position.getTurn() == 1 ? 0 : 1].takeTurn(
					current.canDouble(), current, tempPosition, move);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			// Points are the result-type value times the cube; e.g. type 4 with cube 2 takes 4
			// from pointsLeftFirst.
			int points = 1;
			if (resultType == 4 || resultType == 1)
				points = 2;
			else if (resultType == 5 || resultType == 0)
				points = 3;
			if (resultType >= 3)
			{
				current.pointsLeftFirst -= points * current.cubeValue;
				if (countLocalPlayers() == 1)
					Statistics.recordResult(false, false, points * current.cubeValue,
						0);
			}
			else
			{
				current.pointsLeftSecond -= points * current.cubeValue;
				if (countLocalPlayers() == 1)
					Statistics.recordResult(false, false, 0, points *
						current.cubeValue);
			}
			current.endRound(resultType);
		}
	}
	
	// Record layout: board points, then match state, dice, turn, player setup and cube owner.
	private boolean saveResumeState()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("BgResume", true);
			// The 37 bytes hold the board points plus 11 state bytes, so they fit only when
			// getPoints() has at most 26 entries; a longer array throws inside the try and the
			// method returns false.
			byte[] rawData = new byte[37];
			int offset = position.getPoints().length;
			System.arraycopy(position.getPoints(), 0, rawData, 0, offset);
			rawData[offset++] = matchLength;
			// pointsLeftSecond comes before pointsLeftFirst, and the restoring constructor reads
			// them in the same order.
			rawData[offset++] = pointsLeftSecond;
			rawData[offset++] = pointsLeftFirst;
			rawData[offset++] = cubeValue;
			rawData[offset++] = (byte)(crawford ? 1 : 0);
			rawData[offset++] = (byte)(crawfordPlayed ? 1 : 0);
			rawData[offset++] = dice[0];
			rawData[offset++] = dice[1];
			rawData[offset++] = position.getTurn();
			rawData[offset++] = countLocalPlayers();
			rawData[offset] = (byte)(cubeOwnedByOpponent ? 1 : 0);
			// Record 1 is overwritten once it exists, so the store keeps a single record.
			if (store.getNumRecords() > 0)
				store.setRecord(1, rawData, 0, rawData.length);
			else
				store.addRecord(rawData, 0, rawData.length);
			store.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			if (store != null)
			{
				try
				{
					store.closeRecordStore();
				}
				catch (Exception ee)
				{
				}
			}
		}
		return false;
	}
	
	/**
	 * Restores a match from the record written by saveResumeState. A stored count of 1 gives a
	 * ComputerPlayer and a PositionEvaluator, 2 gives two ComputerPlayers, and any other value
	 * leaves players null. current is set only after every field is read, so an exception leaves
	 * it unchanged and this object partly filled.
	 */
	public Match()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("BgResume", false);
			byte[] rawData = store.getRecord(1);
			byte[] boardData = new byte[new Board().getPoints().length];
			System.arraycopy(rawData, 0, boardData, 0, boardData.length);
			position = new Board(boardData);
			int offset = boardData.length;
			matchLength = rawData[offset++];
			pointsLeftSecond = rawData[offset++];
			pointsLeftFirst = rawData[offset++];
			cubeValue = rawData[offset++];
			crawford = rawData[offset++] == 1;
			crawfordPlayed = rawData[offset++] == 1;
			pendingDice = new byte[]{rawData[offset], rawData[offset + 1]};
			offset += 2;
			position.setTurn(rawData[offset++]);
			if (rawData[offset] == 1)
			{
				RalreTec_2.setProgress((byte)0);
				players = new Engine[]{new ComputerPlayer(), new PositionEvaluator()};
			}
			else if (rawData[offset] == 2)
				players = new Engine[]{new ComputerPlayer(), new ComputerPlayer()};
			offset++;
			cubeOwnedByOpponent = rawData[offset] == 1;
			store.closeRecordStore();
			current = this;
		}
		catch (Exception e)
		{
		}
	}
}
