package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import RalreTec.Match;
import RalreTec.RalreTec_2;

/**
 * 
 * ComputerPlayer: despite its name, the player at the device. It moves its checkers by keys and
 * taps on the BoardCanvas; its choices (dice, double, confirm, resign, answers...) are a List that
 * a soft key or a tap on the dice opens.
 * 
 */
public final class ComputerPlayer extends Engine implements InputListener, CommandListener, Runnable {
	/**
	 * 
	 * What the player is asked for: nothing, to roll or double, to move, to answer a double,
	 * to answer a resign offer, to keep a move that the tutor warns of.
	 * 
	 */
	private static final byte IDLE = 0, ROLL = 1, MOVE = 2, ANSWER_DOUBLE = 3, ANSWER_RESIGN = 4, TUTOR = 5;

	/**
	 * 
	 * The choices of the game menu, which are also the jobs run off the event thread.
	 * 
	 */
	private static final byte DICE = 1, DOUBLE = 2, CONFIRM = 3, RESET = 4, RESIGN = 5, END_GAME = 8, HINT = 9,
			PIPS = 10, SHOW_MOVE = 11, AUTO_BEAROFF = 12, ACCEPT = 13, DROP = 14, REJECT = 15, RETHINK = 16, CONTINUE = 17;
	/**
	 * Indexed by the choice bytes, so slot 0 stays empty; RESIGN + 0..2 (5 to 7) hold the three
	 * resign labels, which is why END_GAME is 8.
	 */
	private static final String[] labels = {null, RalreTec_2.STRING_DICE, RalreTec_2.STRING_DOUBLE,
			RalreTec_2.STRING_CONFIRM, RalreTec_2.STRING_RESET, RalreTec_2.STRING_RESIGN_NORMAL,
			RalreTec_2.STRING_RESIGN_GAMMON, RalreTec_2.STRING_RESIGN_BG, RalreTec_2.STRING_END_GAME,
			RalreTec_2.STRING_HINT, RalreTec_2.STRING_PIPS, RalreTec_2.STRING_SHOW_MOVE,
			RalreTec_2.STRING_AUTO_BEAROFF, RalreTec_2.STRING_ACCEPT, RalreTec_2.STRING_DROP,
			RalreTec_2.STRING_REJECT, RalreTec_2.STRING_RETHINK, RalreTec_2.STRING_CONTINUE};

	/**
	 * 
	 * A move this much worse than the best one (in equity, 22 fractional bits) makes the tutor warn.
	 * 
	 */
	private static final long BLUNDER = 335544L;

	/**
	 * One Timer for all players; its single thread runs the delayed repaint after the pip count.
	 */
	private static final Timer timer = new Timer();

	/**
	 * Only the game menu carries this command; commandAction tells it apart by identity and then
	 * starts no job.
	 */
	private static final Command back = new Command(RalreTec_2.getString(RalreTec_2.STRING_CONTINUE), Command.BACK, 1);

	private Match match;
	private Board previous;
	private Move lastMove;
	private byte phase;
	private byte resignLevel;
	/**
	 * Set on the event thread before the worker starts; run reads it on the worker.
	 */
	private byte job;
	// the thread of the job that runs, if any: one job at a time, and no steps while it runs
	private Thread worker;
	/**
	 * The open menu's choices in list order; commandAction maps the selected index through it.
	 */
	private byte[] actions;
	private Position moves;
	private byte[] remaining;
	// the cursor counts along the way of this side's checkers: 0 the bar, 1 to 24 the points, 25 the tray
	private int cursor;
	/**
	 * -1 while no checker is picked, else the board index of the picked checker's point.
	 */
	private byte picked = -1;

	public final void takeTurn(boolean mayDouble, Match match, Board previousPosition, Move lastMove) {
		this.match = match;
		previous = previousPosition;
		this.lastMove = lastMove;
		InputCanvas.setListener(this);
		BoardCanvas.setListener(this);
		if (mayDouble) {
			phase = ROLL;
		} else {
			// With no double allowed there is no roll phase: the dice are shown and the move
			// begins at once.
			showDice();
		}
	}

	public final void answerDouble(Board board, Match match) {
		this.match = match;
		phase = ANSWER_DOUBLE;
		openMenu();
	}

	public final void answerResign(Board board, Match match, byte level) {
		this.match = match;
		resignLevel = level;
		phase = ANSWER_RESIGN;
		openMenu();
	}

	private void showDice() {
		BoardCanvas.setDice(match.dice);
		BoardCanvas.setFlipped(match.position.getTurn() != 1);
		startMove();
	}

	/**
	 * 
	 * startMove: the roll's legal moves, no step taken yet.
	 * 
	 */
	private void startMove() {
		byte[] dice = match.dice;
		currentBoard = new Board(match.position);
		moves = match.position.findMoves(dice);
		// Doubles give four dice, 3-3 as {3, 3, 3, 3}; any other roll two, 3-1 as {3, 1}.
		remaining = dice[0] == dice[1] ? new byte[]{dice[0], dice[0], dice[0], dice[0]} : new byte[]{dice[0], dice[1]};
		picked = -1;
		// The cursor starts on the first place along the way holding one of this side's checkers
		// (point times turn above 0); it stops at 24 if none is found.
		for (cursor = 0; cursor < 24 && currentBoard.getPoint(boardIndex(cursor)) * currentBoard.getTurn() <= 0; ++cursor) {
		}
		BoardCanvas.setGame(currentBoard);
		showCursor();
		currentMove = new Move();
		phase = MOVE;
	}

	/**
	 * Maps a cursor place to a board index: for turn 1, cursor 0 is index 25, cursor 1 is 24 and
	 * cursor 24 is 1; for the other side the index is the cursor. The tray is 26 for both.
	 */
	private int boardIndex(int position) {
		byte turn = currentBoard.getTurn();
		if (position == 0) {
			return turn == 1 ? 25 : 0;
		}
		if (position == 25) {
			return 26;
		}
		return turn == 1 ? 25 - position : position;
	}

	private void showCursor() {
		BoardCanvas.selectPoint((byte) boardIndex(cursor), picked != -1);
	}

	/**
	 * 
	 * choose: fire or a tap at the cursor: picks a checker, or puts the picked one there.
	 * 
	 */
	private void choose() {
		byte point = (byte) boardIndex(cursor);
		// Nothing moves to the bar (cursor 0); a move to the tray is asked for as destination 0,
		// the bear-off in a step.
		if (picked != -1 && point != picked && cursor != 0 && tryStep(picked, (byte) (cursor == 25 ? 0 : point), true)) {
			picked = -1;
			BoardCanvas.setGame(currentBoard);
		} else if (point == picked) {
			picked = -1;
		} else if (cursor != 25 && tryStep(point, (byte) -1, false)) {
			picked = point;
		}
		showCursor();
	}

	/**
	 * 
	 * tryStep: looks for a single-die step from a point (to a point, or anywhere for -1) that a legal move continues.
	 * 
	 * @param apply whether to take the step found
	 * @return whether there is one
	 * 
	 */
	private boolean tryStep(byte from, byte to, boolean apply) {
		if (currentMove.getCount() >= moves.steps) {
			return false;
		}
		for (int i = 0; i < remaining.length; ++i) {
			// Equal dice give the same steps, so only the first of a run is tried.
			if (i > 0 && remaining[i] == remaining[i - 1]) {
				continue;
			}
			Vector steps = currentBoard.generateMoves(remaining[i], (byte) -1, Position.allHome(currentBoard));
			for (int s = 0; s < steps.size(); ++s) {
				byte[] step = (byte[]) steps.elementAt(s);
				if (step[0] == from && (to == -1 || step[1] == to)) {
					Board next = applyStep(currentBoard, step);
					byte[] rest = without(remaining, i);
					// A step counts only if the steps still owed can end on one of the legal
					// results; with 3-1 and one step taken, one more must follow.
					if (reachable(next, rest, moves.steps - currentMove.getCount() - 1)) {
						if (apply) {
							currentBoard = next;
							currentMove.addStep(step[0], step[1]);
							remaining = rest;
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * reachable: whether the given steps more, with the given dice, lead to one of the legal moves' positions.
	 * 
	 */
	private boolean reachable(Board board, byte[] dice, int steps) {
		// All steps taken: the board must be one of the legal moves' results.
		if (steps == 0) {
			return moves.resultIndex(board) != -1;
		}
		for (int i = 0; i < dice.length; ++i) {
			if (i > 0 && dice[i] == dice[i - 1]) {
				continue;
			}
			Vector next = board.generateMoves(dice[i], (byte) -1, Position.allHome(board));
			for (int s = 0; s < next.size(); ++s) {
				if (reachable(applyStep(board, (byte[]) next.elementAt(s)), without(dice, i), steps - 1)) {
					return true;
				}
			}
		}
		return false;
	}

	private static Board applyStep(Board board, byte[] step) {
		Board next = new Board(board);
		Move move = new Move();
		move.addStep(step[0], step[1]);
		next.applyMove(move, false);
		return next;
	}

	private static byte[] without(byte[] dice, int index) {
		// One die shorter: {3, 1} without index 0 is {1}.
		byte[] rest = new byte[dice.length - 1];
		System.arraycopy(dice, 0, rest, 0, index);
		System.arraycopy(dice, index + 1, rest, index, dice.length - index - 1);
		return rest;
	}

	/**
	 * 
	 * mirror: the same move seen from the other side of the board.
	 * 
	 */
	private static Move mirror(Move move) {
		Move mirrored = new Move();
		byte[] pairs = move.getPairs();
		for (int step = 0; step < move.getCount(); ++step) {
			byte to = pairs[(step << 1) + 1];
			// From 25 - p, so the bar 25 and 0 swap; a bear-off to 0 stays 0. 8/5 becomes 17/20.
			mirrored.addStep((byte) (25 - pairs[step << 1]), to == 0 ? 0 : (byte) (25 - to));
		}
		return mirrored;
	}

	/**
	 * 
	 * bestMove: the computer's best move for this roll, whose score it leaves in PositionEvaluator.bestScore;
	 * with a move given, that move's score instead.
	 * 
	 */
	private Move bestMove(Move move) {
		// The first player's moves are mirrored into a copy of the match and the answer mirrored
		// back; the second player's pass as they are.
		boolean first = match.position.getTurn() == 1;
		Match view = first ? new Match(match) : match;
		Vector candidates;
		if (move == null) {
			candidates = view.position.findMoves(view.dice);
		} else {
			candidates = new Vector();
			candidates.addElement(first ? mirror(move) : move);
		}
		Move best = new PositionEvaluator().findBestMove(candidates, view, true);
		// No move found stays null.
		return best == null || !first ? best : mirror(best);
	}

	private void play() {
		// IDLE first, so no key or tap acts on the turn while it is handed over.
		phase = IDLE;
		BoardCanvas.clearSelection();
		Match.applyMove(currentMove);
	}

	public final void handleKey(int key, Canvas handledTo) {
		// Key 0 opens the menu in every phase.
		if (key == 0) {
			openMenu();
		} else if (phase == ROLL && key == Canvas.FIRE) {
			start(DICE);
		} else if (phase == MOVE && !busy()) {
			if (key == Canvas.FIRE) {
				choose();
				return;
			} else if (key == Canvas.LEFT) {
				// Left from the bar (0) wraps to the tray (25), right from the tray wraps to the
				// bar.
				cursor = (cursor + 25) % 26;
			} else if (key == Canvas.RIGHT) {
				cursor = (cursor + 1) % 26;
			} else if ((key == Canvas.UP || key == Canvas.DOWN) && cursor > 0 && cursor < 25) {
				// Up and down jump to the point across the board: 1 and 24, 7 and 18; the bar and
				// tray stay.
				cursor = 25 - cursor;
			}
			showCursor();
		}
	}

	/**
	 * 
	 * onPointClicked: a tap on the board.
	 * 
	 * @param point 1 to 24 a point, 0 the bar, 26 the tray, -1 the dice
	 * 
	 */
	public final void onPointClicked(byte point) {
		if (point == -1) {
			if (phase == ROLL) {
				start(DICE);
			} else {
				openMenu();
			}
		} else if (phase == MOVE && !busy()) {
			// The inverse of boardIndex, except that a tap on either bar index 0 goes to cursor 0.
			cursor = point == 0 ? 0 : (point == 26 ? 25 : (currentBoard.getTurn() == 1 ? 25 - point : point));
			choose();
		}
	}

	/**
	 * 
	 * openMenu: shows the choices open at this moment.
	 * 
	 */
	private void openMenu() {
		// At most 10 choices are added (the move phase with all of them), so 12 slots suffice.
		byte[] choices = new byte[12];
		int count = 0;
		String title = RalreTec_2.STRING_RALRETEC;
		if (phase == ROLL || phase == MOVE) {
			if (phase == ROLL) {
				choices[count++] = DICE;
				choices[count++] = DOUBLE;
			} else {
				// Confirm with no legal move at all, or once every step is taken and the board is
				// a legal result.
				if (moves.isEmpty() || moves.resultIndex(currentBoard) != -1 && currentMove.getCount() == moves.steps) {
					choices[count++] = CONFIRM;
				}
				if (currentMove.getCount() > 0) {
					choices[count++] = RESET;
				}
				choices[count++] = HINT;
				if (Position.allHome(match.position)) {
					choices[count++] = AUTO_BEAROFF;
				}
			}
			choices[count++] = PIPS;
			if (lastMove != null) {
				choices[count++] = SHOW_MOVE;
			}
			for (byte level = 0; level < 3; ++level) {
				choices[count++] = (byte) (RESIGN + level);
			}
			choices[count++] = END_GAME;
		} else if (phase == ANSWER_DOUBLE) {
			title = RalreTec_2.STRING_DOUBLE;
			choices[count++] = ACCEPT;
			choices[count++] = DROP;
		} else if (phase == ANSWER_RESIGN) {
			// Resign levels 1 to 3 map to the labels at RESIGN to RESIGN + 2.
			title = labels[RESIGN + resignLevel - 1];
			choices[count++] = ACCEPT;
			choices[count++] = REJECT;
		} else if (phase == TUTOR) {
			title = RalreTec_2.STRING_TUTOR_WARNING;
			choices[count++] = RETHINK;
			choices[count++] = CONTINUE;
		} else {
			return;
		}
		List list = new List(RalreTec_2.getString(title), List.IMPLICIT);
		actions = new byte[count];
		for (int i = 0; i < count; ++i) {
			actions[i] = choices[i];
			list.append(RalreTec_2.getString(labels[choices[i]]), null);
		}
		// Only the game menu can be left without a choice; an answer must be given.
		if (phase == ROLL || phase == MOVE) {
			list.addCommand(back);
		}
		list.setCommandListener(this);
		RalreTec_2.display.setCurrent(list);
	}

	public final void commandAction(Command command, Displayable menu) {
		// The board comes back before any job, so the job's repaints land on it.
		RalreTec_2.display.setCurrent(BoardCanvas.getInstance());
		if (command != back) {
			start(actions[((List) menu).getSelectedIndex()]);
		}
	}

	private void start(byte action) {
		// A choice made while a job runs is dropped.
		if (!busy()) {
			job = action;
			worker = new Thread(this);
			worker.start();
		}
	}

	private boolean busy() {
		return worker != null && worker.isAlive();
	}

	/**
	 * 
	 * run: the chosen job, off the event thread: the other player's answer and the animations need repaints.
	 * 
	 */
	public final void run() {
		switch (job) {
			case DICE:
				showDice();
				break;
			case DOUBLE:
				phase = IDLE;
				Match.offerDouble();
				break;
			case CONFIRM:
				if (RalreTec_2.tutor && !moves.isEmpty()) {
					// PositionEvaluator.bestScore is shared: the best move's score must be read
					// before the played move is scored.
					bestMove(null);
					long best = PositionEvaluator.bestScore;
					bestMove(currentMove);
					// BLUNDER is 335544 / 2^22, about 0.08 equity.
					if (best - PositionEvaluator.bestScore > BLUNDER) {
						phase = TUTOR;
						openMenu();
						break;
					}
				}
				play();
				break;
			case RESET:
			case RETHINK:
				startMove();
				break;
			case RESIGN:
			case RESIGN + 1:
			case RESIGN + 2:
				phase = IDLE;
				// Levels 1 normal, 2 gammon, 3 backgammon, from RESIGN, RESIGN + 1, RESIGN + 2.
				Match.offerResign((byte) (job - RESIGN + 1));
				break;
			case END_GAME:
				phase = IDLE;
				BoardCanvas.setListener(null);
				RalreTec_2.getInstance().reinit();
				InputCanvas.setListener(null);
				RalreTec_2.display.setCurrent(RalreTec_2.getCanvas());
				break;
			case HINT:
				Move hint = bestMove(null);
				// The hint is laid over a fresh move; with no dice left no further step can be
				// taken.
				startMove();
				if (hint != null) {
					currentBoard.applyMove(hint, false);
					currentMove = hint;
					remaining = new byte[0];
					BoardCanvas.setGame(currentBoard);
				}
				break;
			case PIPS:
				BoardCanvas.setMessage(RalreTec_2.getString(RalreTec_2.STRING_PIPS) + ": "
						+ RalreTec_2.getString(RalreTec_2.STRING_BLACK) + " " + match.position.getPositivePipCount() + ", "
						+ RalreTec_2.getString(RalreTec_2.STRING_WHITE) + " " + match.position.getNegativePipCount());
				timer.schedule(new RepaintTask(null), 3000);
				break;
			case SHOW_MOVE:
				BoardCanvas.animateMove(previous, lastMove);
				// After the animation the board shows the move in progress, or the match position
				// outside the move phase.
				BoardCanvas.setGame(phase == MOVE ? currentBoard : match.position);
				break;
			case AUTO_BEAROFF:
				Move book = PositionEvaluator.bookMove(match.position.findMoves(match.dice));
				// Without a book move nothing is played and the move phase goes on.
				if (book != null) {
					currentMove = book;
					play();
				}
				break;
			case ACCEPT:
			case DROP:
			case REJECT:
				// Kept before IDLE: it tells which question is being answered.
				byte question = phase;
				phase = IDLE;
				if (question == ANSWER_DOUBLE) {
					Match.resolveDouble(job == ACCEPT);
				} else {
					Match.handleResignOffer(job == ACCEPT, resignLevel);
				}
				break;
			case CONTINUE:
				play();
				break;
		}
	}
}
