/*
 * Scores backgammon positions with one of two neural nets and turns those scores into moves, cube
 * actions and answers to resignations for the computer side. extractFeatures splits a board into
 * per-side checker counts in splitBoard, encodes them into the shared inputs array in 22-bit fixed
 * point, where 0x400000 is 1.0, and runs either the race net or the contact net. The contact path
 * also adds 25 hand-built features per side from fillFeatures. The net's five outputs are then
 * clamped so they stay consistent, and they are ranked through PriceCurve using the match score
 * and cube. All scratch arrays are static and shared by every instance, so two evaluations must
 * never run at the same time.
 */
package unnamed;

import RalreTec.Match;
import RalreTec.RalreTec_2;

import java.util.Random;
import java.util.Vector;

public final class PositionEvaluator extends Engine {

    /**
     * Score of the move most recently chosen by findBestMove, shared across instances;
     * findBestMove overwrites it on the first candidate, so a stale value from an earlier call
     * never blocks a choice.
     */
    public static long bestScore;

    /**
     * Both nets are loaded by the first constructor call and then shared by every instance.
     */
    private static NeuralNet contactNet;
    private static NeuralNet raceNet;
    /**
     * Sized for the contact layout: 2 sides × 100 checker inputs, plus 2 × 25 fillFeatures slots
     * starting at 200 and 225. The race layout uses only slots 0..213, which is 2 × 107.
     */
    private static long[] inputs = new long[250];
    /**
     * Indexed by a 12-bit mask of blocked points; each entry is a count out of 36, so a mask of 0
     * gives 36.
     */
    private static byte[] escapeCounts = new byte[4096];
    private PriceCurve scorer = new PriceCurve();
    /**
     * Indexed by RalreTec_2.aiLevel as fractions of 0x400000, about 0.6 and 0.2; a weight of 0
     * turns off the noise that extractFeatures adds.
     */
    private static final long[] levelWeights = {2516580L, 838860L, 0L};
    private static Random random = new Random();
    private static byte[] escapeCountsBeyond = new byte[4096];
    /**
     * Row r lists indices into patterns for a shooter r+1 pips from a blot, computed at the lookup
     * as shooter - 24 + blot. Rows are padded with -1, and readers stop at the first -1.
     */
    private static final byte[][] patternSlots;
    /**
     * Each entry gives the flag read as oneRoute, the intermediate landing offsets read as
     * intermediates (a 0 ends the list), and the values read as dice and distance.
     */
    private static final MoveData[] patterns;
    /**
     * There are 21 rows of pattern indices. Rows with a fourth entry get weight 1 and the rest get
     * weight 2 in the sums at the end of fillFeatures, so 6 × 1 + 15 × 2 = 36, which matches the
     * /36 scaling used there.
     */
    private static final byte[][] patternCells;
    /**
     * One bit per shooter point for each of the 39 patterns; fillFeatures clears and rebuilds it
     * on every call.
     */
    private static int[] patternMasks;
    /**
     * Per row of patternCells: first holds the farthest reach found and second the number of hits
     * counted.
     */
    private static IntPair[] patternStats;
    /**
     * Filled by splitBoard with each side seen from its own side, so index 24 is that side's bar
     * and point p of one side is point 23 - p of the other.
     */
    private static byte[] ownPieces;
    private static byte[] opponentPieces;

    static {
        // The escape tables are built once, before any instance can call countEscapes or
        // fillFeatures.
        initEscapeCounts();
        initEscapeCountsBeyond();
        patternSlots = new byte[][]{{0, -1, -1, -1, -1}, {1, 2, -1, -1, -1}, {3, 4, 5, -1, -1}, {6, 7, 8, 9, -1}, {10, 11, 12, -1, -1}, {13, 14, 15, 16, 17}, {18, 19, 20, -1, -1}, {21, 22, 23, 24, -1}, {25, 26, 27, -1, -1}, {28, 29, -1, -1, -1}, {30, -1, -1, -1, -1}, {31, 32, 33, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {34, -1, -1, -1, -1}, {35, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {36, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {37, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {38, -1, -1, -1, -1}};
        patterns = new MoveData[]{new MoveData(true, new byte[]{0, 0, 0}, 1, 1), new MoveData(true, new byte[]{0, 0, 0}, 1, 2), new MoveData(true, new byte[]{1, 0, 0}, 2, 2), new MoveData(true, new byte[]{0, 0, 0}, 1, 3), new MoveData(false, new byte[]{1, 2, 0}, 2, 3), new MoveData(true, new byte[]{1, 2, 0}, 3, 3), new MoveData(true, new byte[]{0, 0, 0}, 1, 4), new MoveData(false, new byte[]{1, 3, 0}, 2, 4), new MoveData(true, new byte[]{2, 0, 0}, 2, 4), new MoveData(true, new byte[]{1, 2, 3}, 4, 4), new MoveData(true, new byte[]{0, 0, 0}, 1, 5), new MoveData(false, new byte[]{1, 4, 0}, 2, 5), new MoveData(false, new byte[]{2, 3, 0}, 2, 5), new MoveData(true, new byte[]{0, 0, 0}, 1, 6), new MoveData(false, new byte[]{1, 5, 0}, 2, 6), new MoveData(false, new byte[]{2, 4, 0}, 2, 6), new MoveData(true, new byte[]{3, 0, 0}, 2, 6), new MoveData(true, new byte[]{2, 4, 0}, 3, 6), new MoveData(false, new byte[]{1, 6, 0}, 2, 7), new MoveData(false, new byte[]{2, 5, 0}, 2, 7), new MoveData(false, new byte[]{3, 4, 0}, 2, 7), new MoveData(false, new byte[]{2, 6, 0}, 2, 8), new MoveData(false, new byte[]{3, 5, 0}, 2, 8), new MoveData(true, new byte[]{4, 0, 0}, 2, 8), new MoveData(true, new byte[]{2, 4, 6}, 4, 8), new MoveData(false, new byte[]{3, 6, 0}, 2, 9), new MoveData(false, new byte[]{4, 5, 0}, 2, 9), new MoveData(true, new byte[]{3, 6, 0}, 3, 9), new MoveData(false, new byte[]{4, 6, 0}, 2, 10), new MoveData(true, new byte[]{5, 0, 0}, 2, 10), new MoveData(false, new byte[]{5, 6, 0}, 2, 11), new MoveData(true, new byte[]{6, 0, 0}, 2, 12), new MoveData(true, new byte[]{4, 8, 0}, 3, 12), new MoveData(true, new byte[]{3, 6, 9}, 4, 12), new MoveData(true, new byte[]{5, 10, 0}, 3, 15), new MoveData(true, new byte[]{4, 8, 12}, 4, 16), new MoveData(true, new byte[]{6, 12, 0}, 3, 18), new MoveData(true, new byte[]{5, 10, 15}, 4, 20), new MoveData(true, new byte[]{6, 12, 18}, 4, 24)};
        patternCells = new byte[][]{{0, 2, 5, 9}, {0, 1, 4, -1}, {1, 8, 17, 24}, {0, 3, 7, -1}, {1, 3, 12, -1}, {3, 16, 27, 33}, {0, 6, 11, -1}, {1, 6, 15, -1}, {3, 6, 20, -1}, {6, 23, 32, 35}, {0, 10, 14, -1}, {1, 10, 19, -1}, {3, 10, 22, -1}, {6, 10, 26, -1}, {10, 29, 34, 37}, {0, 13, 18, -1}, {1, 13, 21, -1}, {3, 13, 25, -1}, {6, 13, 28, -1}, {10, 13, 30, -1}, {13, 31, 36, 38}};
        patternMasks = new int[39];
        ownPieces = new byte[25];
        opponentPieces = new byte[25];
    }

    public PositionEvaluator() {
        // The null check loads the net resources only once per class; later instances reuse them.
        if (contactNet == null) {
            contactNet = new NeuralNet("/contact/nn");
            raceNet = new NeuralNet("/race/nn");
        }
    }

    // for every 12-bit mask of blocked points, counts (out of 36) the dice rolls whose move is not blocked
    private static void initEscapeCounts() {
        for (short i = 0; i < 4096; ++i) {
            byte bits = 0;
            // j and k are the two die values minus one. Bit b of the mask stands for the point b +
            // 1 pips away, so bits j and k are the single-die landings and bit j+k+1 is where both
            // dice land.
            for (byte j = 0; j <= 5; ++j) {
                for (byte k = 0; k <= j; ++k) {
                    // The combined landing must be open and at least one single-die landing must
                    // be open. Example: for mask 0 all 21 pairs pass, giving 6 × 1 + 15 × 2 = 36.
                    if ((i & (1 << (j + k + 1))) == 0 && ((i & (1 << j)) == 0 || (i & (1 << k)) == 0)) {
                        // A pair with two different dice stands for two of the 36 ordered rolls; a
                        // double stands for one.
                        bits += (j == k) ? 1 : 2;
                    }
                }
            }
            escapeCounts[i] = bits;
        }
    }

    public final long evaluateEquity(Match match, long[] probabilities, boolean cubeful) {
        // The scorer is shared by the instance, so it must be configured with the current score
        // and cube before every evaluation.
        scorer.configure(match.pointsLeftFirst, match.pointsLeftSecond, match.cubeValue, match.cubeOwnedByOpponent, match.crawford);
        return scorer.evaluate(probabilities, cubeful);
    }

    public final Move findBestMove(Vector moves, Match match, boolean cubeful) {
        Move best = null;
        Board board = new Board();
        Board mirrored = new Board();
        for (int i = 0; i < moves.size(); ++i) {
            currentMove = (Move) moves.elementAt(i);
            // Each slot of the caller's vector is left null after it is read, so the vector holds
            // no moves once the loop ends.
            moves.setElementAt(null, i);
            // Every candidate is applied to a fresh copy of the match position, so earlier
            // candidates leave no trace.
            board.copyFrom(match.position);
            board.applyMove(currentMove, false);
            mirrored.mirrorFrom(board);
            long[] features = this.extractFeatures(mirrored);
            // the mirrored position is seen from the opponent's side
            long[] probabilities = new long[]{0x400000L - features[0], features[3], features[4], features[1], features[2]};
            this.scorer.configure(match.pointsLeftFirst, match.pointsLeftSecond, match.cubeValue, match.cubeOwnedByOpponent, match.crawford);
            long score;
            // The best == null test makes the first candidate set bestScore no matter what value
            // is left from an earlier call; on a tie the earlier move is kept.
            if ((score = this.scorer.evaluate(probabilities, cubeful)) > bestScore || best == null) {
                best = currentMove;
                bestScore = score;
            }
            // Progress goes from 0 up to just below 100 percent; the -1 after the loop marks it as
            // finished.
            boardCanvas.setArcProgress((byte) (i * 100 / moves.size()));
        }
        boardCanvas.setArcProgress((byte) -1);
        return best;
    }

    public final void takeTurn(boolean mayDouble, Match match, Board board, Move move) {
        // A double is only considered while pointsLeftSecond is still larger than the cube value.
        if (mayDouble && match.pointsLeftSecond - match.cubeValue > 0) {
            WinChance chance = new WinChance();
            chance.evaluateCube(chance, this.extractFeatures(match.position), match.position, false, match);
            if (chance.shouldDouble) {
                Match.offerDouble();
                // After offering a double the turn ends without a move; play resumes once the
                // double is answered.
                return;
            }
        }
        currentMove = null;
        currentBoard = new Board(match.position);
        boardCanvas.setDice(match.dice);
        boardCanvas.setGame(currentBoard);
        // findMoves returns a Position, which is passed on to findBestMove as a Vector of Move
        // objects.
        Position moves = match.position.findMoves(match.dice);
        if (match.position.isRace()) {
            // In a race the bear-off rule is tried first; it returns null when the position is not
            // a pure bear-off, and then the net search below is used.
            currentMove = bookMove(moves);
        }
        if (currentMove == null) {
            currentMove = this.findBestMove(moves, match, true);
        }
        if (currentMove == null) {
            // With no legal move an empty Move is played, so Match.applyMove always receives a
            // Move.
            currentMove = new Move();
        }
        if (RalreTec_2.animate) {
            boardCanvas.animateMove(currentBoard, currentMove);
        }
        boardCanvas.setFlipped(true);
        Match.applyMove(currentMove);
    }

    /**
     * 
     * bookMove: in a bear-off, the move that bears off the most checkers and, of those, leaves the fewest pips.
     * 
     * @return that move, or null when a checker of the side to move is outside its home board
     * 
     */
    public static final Move bookMove(Position moves) {
        if (moves.isEmpty()) {
            return null;
        }
        Board board = moves.before;
        byte turn = board.getTurn();
        if (!Position.allHome(board)) {
            return null;
        }
        Move best = null;
        // Starting at -1 lets the first move win even when it bears off nothing.
        int bestOff = -1;
        int bestPips = 0;
        Board after = new Board();
        for (int i = 0; i < moves.size(); ++i) {
            Move move = (Move) moves.elementAt(i);
            after.copyFrom(board);
            after.applyMove(move, false);
            int off = 0;
            for (int step = 0; step < move.getCount(); ++step) {
                // Pairs hold from/to points in turn, so odd slots are destinations; a destination
                // of 0 counts as a checker borne off. Example: a two-step move ending 6→0 and 5→0
                // gives off = 2.
                if (move.getPairs()[(step << 1) + 1] == 0) {
                    ++off;
                }
            }
            // Pips are counted for the side to move after the move is applied.
            int pips = turn == 1 ? after.getPositivePipCount() : after.getNegativePipCount();
            // Ties on checkers borne off go to the lower pip count. Example: two moves that each
            // bear off one checker and leave 20 and 18 pips pick the 18-pip move.
            if (off > bestOff || (off == bestOff && pips < bestPips)) {
                best = move;
                bestOff = off;
                bestPips = pips;
            }
        }
        return best;
    }

    /**
     * Returns a five-value vector in 22-bit fixed point. Slot 0 is the win chance, 1 and 2 are
     * gammon-size wins and their rarer subset, and 3 and 4 are the same for losses. Each call
     * overwrites the shared inputs array.
     */
    public final long[] extractFeatures(Board board) {
        boolean race = board.isRace();
        long[] result;
        if (race) {
            splitBoard(board);
            for (byte side = 0; side < 2; ++side) {
                byte[] pieces = side == 0 ? ownPieces : opponentPieces;
                // In the race encoding each side takes 107 slots: 23 points × 4, then 14 borne-off
                // slots, then one weighted slot, so side 1 starts at 107.
                short index = (short) (side * 107);
                int off = 15;
                for (byte point = 0; point < 23; ++point) {
                    byte count = pieces[point];
                    // Each point gets one-hot inputs for 1, 2 and 3-or-more checkers. The fourth
                    // input scales the excess over 3 by one half; for example, 5 checkers give (2
                    // << 22) >> 1 = 0x400000.
                    inputs[index++] = (count == 1) ? 0x400000L : 0L;
                    inputs[index++] = (count == 2) ? 0x400000L : 0L;
                    inputs[index++] = (count >= 3) ? 0x400000L : 0L;
                    inputs[index++] = (count > 3) ? ((long) (count - 3)) << 22 >> 1 : 0L;
                    // off ends as 15 minus the checkers on indices 0..22.
                    off -= count;
                }
                for (byte n = 0; n < 14; ++n) {
                    // Only counts 1..14 set a slot, so off = 0 or off = 15 leaves all 14 slots at
                    // zero.
                    inputs[index++] = (off == n + 1) ? 0x400000L : 0L;
                }
                int weighted = 0;
                for (int quarter = 1; quarter < 4; ++quarter) {
                    for (int point = quarter * 6; point < quarter * 6 + 6; ++point) {
                        if (pieces[point] != 0) {
                            // Points 6..23 are weighted 1, 2 or 3 by which group of six they fall
                            // in. Example: 3 checkers on point 8 and 2 on point 13 give 3 + 4 = 7,
                            // stored as 7 × 0x400000 / 10.
                            weighted += pieces[point] * quarter;
                        }
                    }
                }
                // index now points at the side's 107th slot. The value is at most 45 << 22, which
                // still fits in an int.
                inputs[index] = (weighted << 22) / 10;
            }
            result = raceNet.evaluate(inputs);
        } else {
            splitBoard(board);
            for (int side = 0; side < 2; ++side) {
                byte[] pieces = side == 0 ? ownPieces : opponentPieces;
                // This evaluates as (side × 25) << 2, so side 1 starts at 100: 24 points × 4
                // inputs plus 4 bar inputs.
                int index = side * 25 << 2;
                for (int point = 0; point < 24; ++point) {
                    byte count = pieces[point];
                    inputs[index++] = (count == 1) ? 0x400000L : 0L;
                    inputs[index++] = (count == 2) ? 0x400000L : 0L;
                    inputs[index++] = (count >= 3) ? 0x400000L : 0L;
                    inputs[index++] = (count > 3) ? ((long) (count - 3)) << 22 >> 1 : 0L;
                }
                // Unlike the point inputs, the bar inputs are cumulative thresholds (at least 1, 2
                // or 3) plus the same scaled excess over 3.
                inputs[index++] = (pieces[24] >= 1) ? 0x400000L : 0L;
                inputs[index++] = (pieces[24] >= 2) ? 0x400000L : 0L;
                inputs[index++] = (pieces[24] >= 3) ? 0x400000L : 0L;
                inputs[index] = (pieces[24] > 3) ? ((long) (pieces[24] - 3)) << 22 >> 1 : 0L;
            }
            // The first argument is the side the features describe: the opponent's go to 200..224
            // and the own side's to 225..249.
            fillFeatures(opponentPieces, ownPieces, inputs, 200);
            fillFeatures(ownPieces, opponentPieces, inputs, 225);
            result = contactNet.evaluate(inputs);
        }
        // lower AI levels add random noise to the win probability
        if (levelWeights[RalreTec_2.aiLevel] != 0L && result[0] != 0L) {
            // The int from nextInt() modulo the long win value lies strictly between -w and w. It
            // is scaled by the level weight and then by w again, so the change is at most about w²
            // × weight. Example: w = 0.5 at weight 0.6 moves by at most ±0.15.
            result[0] += result[0] * (random.nextInt() % result[0] * levelWeights[RalreTec_2.aiLevel] >> 22) >> 22;
            // The noisy value is clamped back into 0..0x400000.
            if (result[0] < 0L) {
                result[0] = 0L;
            } else if (result[0] > 0x400000L) {
                result[0] = 0x400000L;
            }
        }
        byte ownCount = 0;
        byte opponentCount = 0;
        int ownFarChecker = 0;
        int opponentFarChecker = 0;
        byte[] points = board.getPoints();
        for (int point = 0; point < 26; ++point) {
            if (points[point] > 0) {
                ownCount += points[point];
                // The flag flips to 1 at the first own checker on an index above 18 and then stays
                // 1.
                ownFarChecker = (ownFarChecker == 0 && point <= 18) ? 0 : 1;
            } else if (points[point] < 0) {
                opponentCount -= points[point];
                // The opponent's flag flips to 1 at its first checker on an index below 7 and then
                // stays 1.
                opponentFarChecker = (opponentFarChecker == 0 && point >= 7) ? 0 : 1;
            }
        }
        // With fewer than 15 own checkers left the own side has borne off, so the two loss-size
        // outputs are zeroed.
        if (ownCount < 15) {
            result[3] = 0L;
            result[4] = 0L;
        } else if (race && ownFarChecker == 0) {
            result[4] = 0L;
        }
        if (opponentCount < 15) {
            result[1] = 0L;
            result[2] = 0L;
        } else if (race && opponentFarChecker == 0) {
            result[2] = 0L;
        }
        // The clamps keep the outputs nested: gammon wins ≤ wins, gammon losses ≤ losses (1 −
        // win), and each slot 2 or 4 ≤ its slot 1 or 3. Example: win 0x300000 with slot 3 at
        // 0x180000 caps slot 3 at 0x100000.
        if (result[1] > result[0]) {
            result[1] = result[0];
        }
        if (result[3] > 0x400000L - result[0]) {
            result[3] = 0x400000L - result[0];
        }
        if (result[2] > result[1]) {
            result[2] = result[1];
        }
        if (result[4] > result[3]) {
            result[4] = result[3];
        }
        for (byte i = 1; i < 5; ++i) {
            // 419 is about 0.0001 of 0x400000; smaller gammon values are dropped to zero.
            if (result[i] < 419L) {
                result[i] = 0L;
            }
        }
        // A near-zero win with no gammon win while all 15 own checkers are still on the board is
        // reset to 0x200000, that is 0.5.
        if (result[0] < 419L && result[1] == 0L && ownCount == 15) {
            result[0] = 0x200000L;
        }
        return result;
    }

    private static byte countEscapes(byte[] pieces, int length) {
        short mask = 0;
        // Bit i stands for point 24 - length + i, so the mask covers the length points just below
        // index 24, capped at 12. Example: length 5 covers points 19..23. With length ≤ 0 the mask
        // stays 0 and the result is 36.
        for (byte i = 0; i < 12 && i < length; ++i) {
            // Only points holding two or more checkers count as blocked.
            if (pieces[(24 - length) + i] > 1) {
                mask |= 1 << i;
            }
        }
        return escapeCounts[mask];
    }

    // like initEscapeCounts, but only counts moves landing beyond the lowest blocked point
    private static void initEscapeCountsBeyond() {
        // Mask 0 has no lowest blocked point, so nothing counts as landing beyond it.
        escapeCountsBeyond[0] = 0;
        short i = 1;
        while (i < 4096) {
            byte bits = 0;
            byte lo = 0;
            // lo becomes the index of the lowest set bit; the loop ends because i is at least 1.
            while ((i & (1 << lo)) == 0) {
                ++lo;
            }
            for (byte j = 0; j <= 5; ++j) {
                for (byte k = 0; k <= j; ++k) {
                    // Example: for mask 1 (lo = 0) every landing index is at least 1, and only the
                    // 1-1 roll, whose single landing is blocked, fails, giving 35.
                    if ((j + k + 1) > lo && (i & (1 << (j + k + 1))) == 0 && ((i & (1 << j)) == 0 || (i & (1 << k)) == 0)) {
                        bits += (j == k) ? 1 : 2;
                    }
                }
            }
            escapeCountsBeyond[i] = bits;
            ++i;
        }
    }

    /**
     * Writes 25 features into features[offset..offset+24] for pieces, with otherPieces as the
     * opposing side. Both arrays are in their own frames, as splitBoard builds them, and the
     * method fills patternMasks and patternStats as scratch space along the way.
     */
    private static void fillFeatures(byte[] pieces, byte[] otherPieces, long[] features, int offset) {
        int borneOff = 15;
        for (byte point = 0; point < 25; ++point) {
            borneOff -= otherPieces[point];
        }
        // The other side's borne-off count is spread over three ramps of five. Example: 7 off
        // gives 1.0, 0.4 and 0.
        if (borneOff > 10) {
            features[offset] = 0x400000L;
            features[offset + 1] = 0x400000L;
            features[offset + 2] = ((long) (borneOff - 10) << 22) / 5L;
        } else if (borneOff > 5) {
            features[offset] = 0x400000L;
            features[offset + 1] = ((long) (borneOff - 5) << 22) / 5L;
            features[offset + 2] = 0L;
        } else {
            features[offset] = ((long) borneOff << 22) / 5L;
            features[offset + 1] = 0L;
            features[offset + 2] = 0L;
        }
        int lastOther;
        // lastOther ends at the other side's farthest occupied index, or -1 when it has no
        // checkers.
        for (lastOther = 24; lastOther >= 0 && otherPieces[lastOther] <= 0; --lastOther) {
        }
        // Mirrors that index into the pieces' frame. Example: lastOther 20 gives contactPoint 3,
        // and no other checkers gives 24.
        int contactPoint = 23 - lastOther;
        int escapePips = 0;
        for (int point = contactPoint + 1; point < 25; ++point) {
            if (pieces[point] > 0) {
                // Each checker beyond contactPoint adds its distance past it plus one; the sum is
                // scaled by /167.
                escapePips += (point + 1 - contactPoint) * pieces[point];
            }
        }
        features[offset + 3] = ((long) escapePips << 22) / 167L;
        int behindPips = 0;
        for (int point = 0; point < contactPoint; ++point) {
            if (pieces[point] > 0) {
                // Checkers below contactPoint add their point + 1; the sum is scaled by /100.
                behindPips += (point + 1) * pieces[point];
            }
        }
        features[offset + 23] = ((long) behindPips << 22) / 100L;
        // Bar checkers count as spares at 24 pips each.
        int spareSum = 24 * pieces[24];
        int spareCount = pieces[24];
        int scan;
        // Outfield points above contact count only checkers beyond the second one, or 1 for a
        // single checker. Where this loop stops, the next loop continues down to point 6 and
        // counts every checker.
        for (scan = 23; scan >= 12 && scan > contactPoint; --scan) {
            if (pieces[scan] > 0 && pieces[scan] != 2) {
                int spares = pieces[scan] > 2 ? pieces[scan] - 2 : 1;
                spareCount += spares;
                spareSum += scan * spares;
            }
        }
        for (; scan >= 6; --scan) {
            if (pieces[scan] > 0) {
                byte count = pieces[scan];
                spareCount += count;
                spareSum += scan * count;
            }
        }
        // Home points with more than 2 checkers add spares. Points with fewer than 2 use up spares
        // when enough remain, taking home × missing off the sum. Example: 3 checkers on point 8
        // and a single checker on home point 5 give a sum of 24, reduced by 5 to 19.
        for (int home = 5; home >= 0; --home) {
            if (pieces[home] > 2) {
                spareSum += home * (pieces[home] - 2);
                spareCount += pieces[home] - 2;
            } else if (pieces[home] < 2) {
                int missing = 2 - pieces[home];
                if (spareCount >= missing) {
                    spareSum -= home * missing;
                    spareCount -= missing;
                }
            }
        }
        if (spareSum < 0) {
            spareSum = 0;
        }
        features[offset + 19] = ((long) spareSum << 22) / 100L;
        int back;
        // back ends at the highest occupied index, up to 24 for the bar, or -1 when no checkers
        // are left.
        for (back = 24; back >= 0 && pieces[back] <= 0; --back) {
        }
        features[offset + 4] = ((long) back << 22) / 24L;
        int backAnchor;
        // The search for the highest point with 2 or more checkers starts at 23 when back is the
        // bar; with no such point it ends at -1 and the feature turns negative.
        for (backAnchor = back == 24 ? 23 : back; backAnchor >= 0 && pieces[backAnchor] < 2; --backAnchor) {
        }
        features[offset + 5] = ((long) backAnchor << 22) / 24L;
        int anchorDistance = 0;
        // Takes the lowest point from 18 up to backAnchor with 2 or more checkers and records 24
        // minus that point. When none is found, it falls back to the highest such point in 17..12.
        for (int point = 18; point <= backAnchor; ++point) {
            if (pieces[point] >= 2) {
                anchorDistance = 24 - point;
                break;
            }
        }
        if (anchorDistance == 0) {
            for (int point = 17; point >= 12; --point) {
                if (pieces[point] >= 2) {
                    anchorDistance = 24 - point;
                    break;
                }
            }
        }
        // With no point found the value is 2.0. Example: a point held at 20 gives 4/6.
        features[offset + 6] = anchorDistance == 0 ? 0x800000L : ((long) anchorDistance << 22) / 6L;
        int homeOccupied = 0;
        for (int point = 0; point < 6; ++point) {
            if (pieces[point] > 0) {
                ++homeOccupied;
            }
        }
        for (int i = 0; i < 39; ++i) {
            patternMasks[i] = 0;
        }
        // mark, for every shot pattern, the points from which a blot of the other side can be hit
        for (int blot = homeOccupied > 2 ? 23 : 21; blot >= 0; --blot) {
            if (otherPieces[blot] == 1) {
                // The distance is shooter + blot - 23, so the first shooter tried is exactly 1 pip
                // away. Example: blot 5 with shooter 20 uses row 1, which is distance 2.
                for (int shooter = 24 - blot; shooter < 25; ++shooter) {
                    // A home-board point held by exactly two checkers is not used as a shooter.
                    if (pieces[shooter] > 0 && (shooter >= 6 || pieces[shooter] != 2)) {
                        for (int slot = 0; slot < 5; ++slot) {
                            boolean open = true;
                            if (patternSlots[shooter - 24 + blot][slot] == -1) {
                                break;
                            }
                            MoveData pattern;
                            // A one-route pattern is closed if any intermediate landing is
                            // blocked. Patterns with dice == 1 have no landings to check.
                            if ((pattern = patterns[patternSlots[shooter - 24 + blot][slot]]).oneRoute) {
                                if (pattern.dice > 1) {
                                    for (int step = 0; step < 3 && pattern.intermediates[step] > 0; ++step) {
                                        if (otherPieces[blot - pattern.intermediates[step]] > 1) {
                                            open = false;
                                        }
                                    }
                                }
                            } else if (otherPieces[blot - pattern.intermediates[0]] > 1 && otherPieces[blot - pattern.intermediates[1]] > 1) {
                                open = false;
                            }
                            if (open) {
                                // Sets the shooter's bit in the pattern's mask; bit 24 means a
                                // shot from the bar.
                                patternMasks[patternSlots[shooter - 24 + blot][slot]] |= 1 << shooter;
                            }
                        }
                    }
                }
            }
        }
        // Allocated once, then only reset on each call.
        if (patternStats == null) {
            patternStats = new IntPair[21];
            for (int cell = 0; cell < 21; ++cell) {
                patternStats[cell] = new IntPair();
            }
        }
        for (int cell = 0; cell < 21; ++cell) {
            patternStats[cell].first = 0;
            patternStats[cell].second = 0;
        }
        // The hit analysis depends on how many of the pieces' checkers are on the bar: none,
        // exactly one, or two or more.
        if (pieces[24] == 0) {
            for (int cell = 0; cell < 21; ++cell) {
                int lastPoint = -1;
                byte index;
                for (int slot = 0; slot < 4 && (index = patternCells[cell][slot]) >= 0; ++slot) {
                    if (patternMasks[index] != 0) {
                        MoveData pattern;
                        if ((pattern = patterns[index]).dice == 1) {
                            // Only the highest shooter point counts for each single-die pattern;
                            // the break at the end stops after it.
                            for (int point = 23; point > 0; --point) {
                                if ((patternMasks[index] & (1 << point)) > 0) {
                                    // A second single-die hit from the same point counts only when
                                    // that point has more than one checker.
                                    if (lastPoint != point || pieces[point] > 1) {
                                        patternStats[cell].second++;
                                    }
                                    lastPoint = point;
                                    // first keeps the farthest reach over the row's patterns,
                                    // taken as shooter point - distance + 1.
                                    if (point - pattern.distance + 1 > patternStats[cell].first) {
                                        patternStats[cell].first = point - pattern.distance + 1;
                                    }
                                    // In rows with a fourth entry, another shooter in the same
                                    // mask adds a hit.
                                    if (patternCells[cell][3] >= 0 && (patternMasks[index] & ~(1 << point)) > 0) {
                                        patternStats[cell].second++;
                                    }
                                    break;
                                }
                            }
                        } else {
                            // A combined-dice pattern gives at least one hit for the row.
                            if (patternStats[cell].second == 0) {
                                patternStats[cell].second = 1;
                            }
                            int point;
                            for (point = 23; point >= 0 && (patternMasks[index] & (1 << point)) <= 0; --point) {
                            }
                            if (point - pattern.distance + 1 > patternStats[cell].first) {
                                patternStats[cell].first = point - pattern.distance + 1;
                            }
                            for (int step = 0; step < 3 && pattern.intermediates[step] > 0; ++step) {
                                // 23 - point + intermediate is the landing in the other side's
                                // frame; finding a single checker there adds one hit.
                                if (otherPieces[23 - point + pattern.intermediates[step]] == 1) {
                                    patternStats[cell].second++;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else if (pieces[24] == 1) {
            for (int cell = 0; cell < 21; ++cell) {
                boolean usedOther = false;
                byte index;
                for (int slot = 0; slot < 4 && (index = patternCells[cell][slot]) >= 0; ++slot) {
                    if (patternMasks[index] != 0) {
                        MoveData pattern;
                        if ((pattern = patterns[index]).dice == 1) {
                            for (int point = 24; point > 0; --point) {
                                if ((patternMasks[index] & (1 << point)) > 0) {
                                    // Only one shooter off the bar is allowed, because the other
                                    // die is needed to enter the bar checker.
                                    if (usedOther && point != 24) {
                                        break;
                                    }
                                    if (point != 24) {
                                        // 1 - slot picks the row's other single-die pattern; if
                                        // its entry point is blocked, this shooter cannot be used.
                                        if (otherPieces[patterns[patternCells[cell][1 - slot]].distance - 1] > 1) {
                                            break;
                                        }
                                        usedOther = true;
                                    }
                                    patternStats[cell].second++;
                                    if (point - pattern.distance + 1 > patternStats[cell].first) {
                                        patternStats[cell].first = point - pattern.distance + 1;
                                    }
                                }
                            }
                        } else if ((patternMasks[index] & (1 << 24)) != 0) {
                            if (patternStats[cell].second == 0) {
                                patternStats[cell].second = 1;
                            }
                            if (25 - pattern.distance > patternStats[cell].first) {
                                patternStats[cell].first = 25 - pattern.distance;
                            }
                            for (int step = 0; step < 3 && pattern.intermediates[step] > 0; ++step) {
                                if (otherPieces[pattern.intermediates[step] + 1] == 1) {
                                    patternStats[cell].second++;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            for (int cell = 0; cell < 21; ++cell) {
                for (int slot = 0; slot < 2; ++slot) {
                    byte index = patternCells[cell][slot];
                    MoveData pattern;
                    // With two or more on the bar, only single-die hits from the bar in the row's
                    // first two patterns count.
                    if ((patternMasks[index] & (1 << 24)) != 0 && (pattern = patterns[index]).dice == 1) {
                        patternStats[cell].second++;
                        if (25 - pattern.distance > patternStats[cell].first) {
                            patternStats[cell].first = 25 - pattern.distance;
                        }
                    }
                }
            }
        }
        int reach = 0;
        int hitCells = 0;
        int doubleHitCells = 0;
        for (int cell = 0; cell < 21; ++cell) {
            // Example of the weighting: a row with four entries counts once, and a row with three
            // counts twice, so the row weights sum to 36.
            int weight = (patternCells[cell][3] > 0) ? 1 : 2;
            int hits = patternStats[cell].second;
            reach += patternStats[cell].first * weight;
            if (hits > 0) {
                hitCells += weight;
                if (hits > 1) {
                    doubleHitCells += weight;
                }
            }
        }
        // reach is scaled by /432; hitCells and doubleHitCells are scaled by /36.
        features[offset + 7] = ((long) reach << 22) / 432L;
        features[offset + 8] = ((long) hitCells << 22) / 36L;
        features[offset + 9] = ((long) doubleHitCells << 22) / 36L;
        // countEscapes checks the points from contactPoint + 1 up to 23, capped at 12 points, for
        // rolls that get past them.
        features[offset + 10] = ((long) countEscapes(pieces, 23 - contactPoint) << 22) / 36L;
        int length = 23 - contactPoint;
        short mask = 0;
        // Builds the same mask that countEscapes builds, but looks it up in the escapeCountsBeyond
        // table.
        for (byte i = 0; i < 12 && i < length; ++i) {
            if (pieces[24 - length + i] > 1) {
                mask |= 1 << i;
            }
        }
        features[offset + 24] = ((long) escapeCountsBeyond[mask] << 22) / 36L;
        byte minRolls = 36;
        int start;
        // Finds the fewest escaping rolls over windows of length 15 up to 23 - contactPoint; the
        // feature stores the blocked share of 36 and then its square.
        for (start = 15; start < 24 - contactPoint; ++start) {
            byte rolls;
            if ((rolls = countEscapes(pieces, start)) < minRolls) {
                minRolls = rolls;
            }
        }
        features[offset + 11] = ((long) (36 - minRolls) << 22) / 36L;
        features[offset + 12] = (features[offset + 11] * features[offset + 11]) >> 22;
        // When the other side has no checkers the search restarts at 15. Otherwise it continues
        // from where the last loop stopped and keeps the minimum found so far.
        if (contactPoint < 0) {
            start = 15;
            minRolls = 36;
        }
        for (; start < 24; ++start) {
            byte rolls;
            if ((rolls = countEscapes(pieces, start)) < minRolls) {
                minRolls = rolls;
            }
        }
        features[offset + 13] = 4194304L * (36 - minRolls) / 36L;
        features[offset + 14] = (features[offset + 13] * features[offset + 13]) >> 22;
        int escapeWeight = 0;
        for (int point = 6; point < 25; ++point) {
            if (pieces[point] > 0) {
                // Each checker on point 6 or higher is weighted by point - 5 and by the other
                // side's escape count for that length, then scaled by /3600.
                escapeWeight += (point - 5) * pieces[point] * countEscapes(otherPieces, point);
            }
        }
        features[offset + 15] = 4194304L * escapeWeight / 3600L;
        int total = 0;
        int meanPoint = 0;
        for (int point = 0; point < 25; ++point) {
            byte count;
            if ((count = pieces[point]) > 0) {
                total += count;
                meanPoint += point * count;
            }
        }
        if (total > 0) {
            // Rounded-up mean point. Example: 2 checkers on point 3 and 1 on point 10 give (16 +
            // 2) / 3 = 6.
            meanPoint = (meanPoint + total - 1) / total;
        }
        int spread = 0;
        int spreadSum = 0;
        for (int point = meanPoint + 1; point < 25; ++point) {
            byte count;
            if ((count = pieces[point]) > 0) {
                spread += count;
                spreadSum += count * (point - meanPoint) * (point - meanPoint);
            }
        }
        if (spread > 0) {
            // The rounded-up mean of squared distances above the mean point, scaled by /400.
            spreadSum = (spreadSum + spread - 1) / spread;
        }
        features[offset + 16] = 4194304L * spreadSum / 400L;
        if (pieces[24] > 0) {
            int blocked = 0;
            int twoOnBar = (pieces[24] > 1) ? 1 : 0;
            for (int point = 0; point < 6; ++point) {
                if (otherPieces[point] > 1) {
                    // Each blocked home point of the other side adds 4 × (point + 1), and each
                    // blocked pair adds twice the sum of the two point numbers.
                    blocked += 4 * (point + 1);
                    for (int other = point + 1; other < 6; ++other) {
                        if (otherPieces[other] > 1) {
                            blocked += point + other + 2 << 1;
                        } else if (twoOnBar != 0) {
                            blocked += point + 1 << 1;
                        }
                    }
                } else if (twoOnBar != 0) {
                    for (int other = point + 1; other < 6; ++other) {
                        if (otherPieces[other] > 1) {
                            blocked += other + 1 << 1;
                        }
                    }
                }
            }
            features[offset + 17] = 4194304L * blocked / 294L;
        } else {
            features[offset + 17] = 0L;
        }
        int homePoints = 0;
        for (int point = 0; point < 6; ++point) {
            homePoints += otherPieces[point] > 1 ? 1 : 0;
        }
        // Example: six home points held gives 1.0, and none held gives 0.
        features[offset + 18] = 4194304L * (36 - (homePoints - 6) * (homePoints - 6)) / 36L;
        int previous = -1;
        int gapWeight = 0;
        int gapCount = 0;
        // Walks down through points held by 2 or more checkers, pairing each one with the previous
        // held point; point 0 is not scanned.
        for (int point = 23; point > 0; --point) {
            if (pieces[point] >= 2) {
                if (previous == -1) {
                    previous = point;
                } else {
                    int gap = previous - point;
                    int value = 0;
                    if (gap <= 6) {
                        value = 11;
                    } else if (gap <= 11) {
                        // A gap of 6 or less scores 11, a gap of 7..11 scores 13 - gap, and wider
                        // gaps score 0. The score is weighted by the checkers on the higher point.
                        value = 13 - gap;
                    }
                    gapWeight += value * pieces[previous];
                    gapCount += pieces[previous];
                }
            }
        }
        if (gapCount > 0) {
            // Example: 3 checkers on point 13 and a point held at 8 give a gap of 5 and 33/33, so
            // the feature is 0.
            features[offset + 20] = 4194304L - 4194304L * gapWeight / (gapCount * 11);
        } else {
            features[offset + 20] = 0L;
        }
        int farPoints = 0;
        for (int point = 18; point < 24; ++point) {
            if (pieces[point] > 1) {
                ++farPoints;
            }
        }
        features[offset + 21] = 0L;
        features[offset + 22] = 0L;
        if (farPoints >= 1) {
            int checkers = 0;
            for (int point = 18; point < 25; ++point) {
                checkers += pieces[point];
            }
            if (farPoints > 1) {
                // With two or more held points in 18..23, this stores (checkers - 3)/4, counting
                // the bar. Example: 5 checkers give 0.5. The return skips the single-point case.
                features[offset + 21] = 4194304L * (checkers - 3) >> 2;
                return;
            }
            if (farPoints == 1) {
                // With exactly one held point it stores checkers/8 instead.
                features[offset + 22] = 4194304L * checkers >> 3;
            }
        }
    }

    private static void splitBoard(Board board) {
        byte[] points = board.getPoints();
        for (int i = 1; i < 26; ++i) {
            // Board indices 1..25 are the positive side's points and bar. The negative side is
            // read from the other end, so its index 0 is board point 24.
            ownPieces[i - 1] = points[i] > 0 ? points[i] : (byte) 0;
            opponentPieces[i - 1] = points[25 - i] < 0 ? (byte) -points[25 - i] : (byte) 0;
        }
        // The negative side's bar is on board index 0; this sets it directly after the loop.
        opponentPieces[24] = (byte) -points[0];
    }

    public final void answerDouble(Board board, Match match) {
        WinChance chance = new WinChance();
        Board mirrored = new Board(board, true);
        // The take decision is made on the mirrored board and passed straight to
        // Match.resolveDouble.
        chance.evaluateCube(chance, this.extractFeatures(mirrored), mirrored, false, match);
        Match.resolveDouble(chance.shouldTake);
    }

    public final void answerResign(Board board, Match match, byte resignLevel) {
        if (board.isRace()) {
            // remaining ends as 15 minus the positive side's checkers on the board, so any value
            // other than 0 means it has already borne off.
            int remaining = 15;
            for (int point = 0; point < 26; ++point) {
                if (board.getPoint(point) > 0) {
                    remaining -= board.getPoint(point);
                }
            }
            if (remaining != 0) {
                Match.handleResignOffer(true, resignLevel);
                return;
            }
            for (int point = 25; point >= 7; --point) {
                // A positive checker on point 7 or higher refuses resign level 1. For level 2 only
                // a checker beyond point 18 refuses; level 3 is never refused here.
                if (board.getPoint(point) > 0 && ((resignLevel < 3 && point > 18) || resignLevel < 2)) {
                    Match.handleResignOffer(false, resignLevel);
                    return;
                }
            }
        }
        long[] result = this.extractFeatures(board);
        long win = result[0];
        long gammon = result[1];
        long loss = 0x400000L - win;
        long lossGammon = result[3];
        // Gammon shares are taken relative to the win and loss chances and are 0 when that chance
        // is 0.
        long gammonRatio = win > 0L ? (gammon << 22) / win : 0L;
        long lossGammonRatio = loss > 0L ? (lossGammon << 22) / loss : 0L;
        PriceCurve curve = new PriceCurve();
        // Note that pointsLeftSecond and pointsLeftFirst are passed in the opposite order from the
        // one evaluateEquity uses.
        curve.buildSegments(curve, null, match.pointsLeftSecond, match.pointsLeftFirst, (short) match.cubeValue, gammonRatio, lossGammonRatio, match.crawford);
        // A win chance above the curve's upper end refuses outright.
        if (win > curve.xHigh) {
            Match.handleResignOffer(false, resignLevel);
            return;
        }
        // The current value must be read before the curve is rebuilt, because the rebuild below
        // reuses the same object.
        long current = curve.clampedValue(win);
        curve.buildSegments(curve, null, match.pointsLeftSecond, match.pointsLeftFirst, (byte) (match.cubeValue * resignLevel), 0L, 0L, match.crawford);
        // Accepts when a certain win at the resigned cube value is at least the current value
        // minus 4194, which is about 0.001.
        Match.handleResignOffer(curve.clampedValue(0x400000L) >= current - 4194L, resignLevel);
    }
}
