package unnamed;

import java.util.Vector;

/**
 * 
 * Position: the legal moves of one roll, as Board.findMoves hands them over.
 * Only the moves with the most steps stay; when one die only can be played, the larger one
 * where it can; no checker moves while one of its side is on the bar; and each resulting
 * position stays once.
 * 
 */
public final class Position extends Vector {
    private final Vector results;
    private boolean largerPlayed;
    byte steps;
    Board before;

    public Position(int capacity) {
        super(capacity);
        results = new Vector(capacity);
    }

    public final void addMove(Move move, byte[] dice, Board before) {
        this.before = before;
        byte turn = before.getTurn();
        byte[] pairs = move.getPairs();
        byte count = move.getCount();
        byte bar = turn == 1 ? (byte) 25 : (byte) 0;
        for (int step = 0; step < count && step < before.getPoint(bar) * turn; ++step) {
            if (pairs[step << 1] != bar) {
                return;
            }
        }
        if (count < steps) {
            return;
        }
        boolean larger = count == 1 && dice[0] != dice[1] && usesLarger(pairs[0], pairs[1], Math.max(dice[0], dice[1]), before);
        if (count > steps || (larger && !largerPlayed)) {
            removeAllElements();
            results.removeAllElements();
            steps = count;
            largerPlayed = larger;
        } else if (largerPlayed && !larger) {
            return;
        }
        Board after = new Board(before);
        after.applyMove(move, false);
        if (resultIndex(after) == -1) {
            results.addElement(after);
            addElement(move);
        }
    }

    /**
     * 
     * @return the index of the move that leads to the given position, or -1
     * 
     */
    final int resultIndex(Board board) {
        for (int i = 0; i < results.size(); ++i) {
            byte[] points = ((Board) results.elementAt(i)).getPoints();
            int point = 0;
            while (point < 26 && points[point] == board.getPoint(point)) {
                ++point;
            }
            if (point == 26) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 
     * @return whether every checker of the side to move is in its home board
     * 
     */
    static boolean allHome(Board board) {
        byte turn = board.getTurn();
        for (int point = turn == 1 ? 7 : 0; point <= (turn == 1 ? 25 : 18); ++point) {
            if (board.getPoint(point) * turn > 0) {
                return false;
            }
        }
        return true;
    }

    // whether a single step can be the larger die's: its exact distance, or a bear-off from the farthest checker
    private static boolean usesLarger(byte from, byte to, int die, Board board) {
        byte turn = board.getTurn();
        int distance = to == 0 ? (turn == 1 ? from : 25 - from) : (to - from) * -turn;
        if (distance == die) {
            return true;
        }
        if (to != 0 || distance > die) {
            return false;
        }
        for (int point = from + turn; point > 0 && point < 25; point += turn) {
            if (board.getPoint(point) * turn > 0) {
                return false;
            }
        }
        return true;
    }
}
