/*
 * Keeps a board as 26 signed counts, positive for the side whose turn is 1 and negative for the
 * other, and lists the legal plays for a dice roll. Side 1 moves toward index 0 with its bar at
 * 25, and side -1 moves toward 25 with its bar at 0; a step to 0 bears off for either side.
 * findMoves plays the larger die first through generateMoves and the recursive collectMoves, then
 * adds the plays that start with the smaller die by hand, all into one Position. applyMove commits
 * a chosen Move.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class Board {
    private static final byte[] initialPoints = {
        0, -2, 0, 0, 0, 0,
        5, 0, 3, 0, 0, 0,
        -5, 5, 0, 0, 0,
        -3, 0, -5, 0, 0, 0,
        0, 2, 0
    };

    /**
     * A lone checker is 1 or -1, which the hit tests rely on.
     */
    private byte[] points = new byte[26];
    private byte turn; // 1 or -1: the side to move

    public Board() {
        turn = 1;
        System.arraycopy(initialPoints, 0, points, 0, initialPoints.length);
    }

    public Board(Board other) {
        this(other, false);
    }

    /**
     * Keeps the caller's array without copying it, so writes through either reference change this
     * board.
     */
    public Board(byte[] points) {
        this.turn = 1;
        this.points = points;
    }

    public Board(Board other, boolean mirror) {
        this.turn = 1;
        if(mirror) {
            this.mirrorFrom(other);
        } else {
            System.arraycopy(other.points, 0, this.points, 0, other.points.length);
            this.turn = other.turn;
        }
    }

    /**
     * Point p takes the negated count of point 25 - p; for example 5 on point 6 become -5 on point
     * 19.
     */
    public final void mirrorFrom(Board other) {
        for(int point = 0; point <= 25; ++point) {
            this.points[point] = (byte)(-other.points[25 - point]);
        }
        this.turn = (byte)(-other.turn);
    }

    public final byte getPoint(int index) {
        return this.points[index];
    }

    public final byte getTurn() {
        return this.turn;
    }

    public final void applyMove(Move move, boolean switchTurn) {
        byte[] pairs = move.getPairs();

        for(byte step = 0; step < move.getCount(); ++step) {
            // Pairs sit flat as from, to, from, to; a target of 0 only removes the checker.
            byte target = pairs[(step << 1) + 1];
            this.points[pairs[step << 1]] -= this.turn;
            if(target != 0) {
                // Only exactly one opposing checker can be hit. Example: turn 1 and point 8 holds
                // -1, so point 8 becomes 1 and point 0 drops by one.
                if(this.points[target] == -this.turn) {
                    // a hit checker goes to the bar
                    if(this.turn == 1) {
                        --this.points[0];
                    } else {
                        ++this.points[25];
                    }

                    this.points[target] = this.turn;
                } else {
                    this.points[target] = (byte)(this.points[target] + this.turn);
                }
            }
        }

        if(switchTurn) {
            this.turn = (byte)(-this.turn);
        }

    }

    /**
     * Returns -1 while both sides have checkers. When side 1 has none it gives 5, 4 or 3, and when
     * side -1 has none it gives 0, 1 or 2. The first code is used if the loser holds all 15 and
     * the flag is set, the second for 15 without the flag, and the third otherwise.
     */
    public final byte getResultType() {
        byte positiveTotal = 0;
        byte negativeTotal = 0;
        // Set by any negative checker on 0 to 6; each positive checker overwrites it, so it ends
        // as whether the highest positive point is above 18.
        int inOpponentHome = 0;

        for(int point = 0; point < 26; ++point) {
            if(this.points[point] > 0) {
                positiveTotal = (byte)(positiveTotal + this.points[point]);
                inOpponentHome = point > 18 ? 1 : 0;
            } else if(this.points[point] < 0) {
                negativeTotal -= this.points[point];
                if(point < 7) {
                    inOpponentHome = 1;
                }
            }
        }

        if(positiveTotal == 0) {
            if(inOpponentHome != 0 && negativeTotal == 15) {
                return 5;
            } else {
                return negativeTotal == 15?(byte)4:(byte)3;
            }
        } else if(negativeTotal == 0) {
            if(inOpponentHome != 0 && positiveTotal == 15) {
                return 0;
            } else {
                return positiveTotal == 15?(byte)1:(byte)2;
            }
        } else {
            return -1;
        }
    }

    /**
     * Lists single steps for one die value point as {from, to} arrays. A step must end on 1 to 24,
     * on an empty point, an own point or a lone opposing checker. The bars are scanned too, so
     * entering comes out of the same loop.
     */
    Vector generateMoves(byte point, byte limit, boolean bearOff) {
        Vector moves = new Vector();

        byte to;
        for(byte from = 0; from <= 25; ++from) {
            // Side 1 starts only at limit or lower and side -1 only at limit or higher; with
            // doubles collectMoves passes the last origin, so the same steps are not rebuilt in
            // another order.
            if(limit != -1) {
                if(this.turn == 1 && from > limit) {
                    break;
                }

                if(this.turn == -1 && from < limit) {
                    continue;
                }
            }

            if(this.points[from] * this.turn > 0 && (to = (byte)(from - point * this.turn)) >= 1 && to <= 24 && (this.points[to] == 0 || this.points[to] == -this.turn || this.points[to] * this.turn > 0)) {
                moves.addElement(new byte[]{from, to});
            }
        }

        // Bearing off uses the exact point if it is filled; otherwise only the rearmost home point
        // may come off, and only if the die reaches it. Example for side 1, die 5, checkers on 3
        // and 2: the scan finds 3 and adds {3, 0}.
        if(bearOff) {
            if(this.turn == 1) {
                if(this.points[point] > 0) {
                    moves.addElement(new byte[]{point, 0});
                } else {
                    for(byte from = 6; from >= 1; --from) {
                        if(this.points[from] > 0) {
                            if(point >= from) {
                                moves.addElement(new byte[]{from, 0});
                            }
                            break;
                        }
                    }
                }
            } else if(this.points[25 - point] < 0) {
                moves.addElement(new byte[]{(byte)(25 - point), 0});
            } else {
                for(byte from = 19; from <= 24; ++from) {
                    if(this.points[from] < 0) {
                        if(point >= 25 - from) {
                            moves.addElement(new byte[]{from, 0});
                        }
                        break;
                    }
                }
            }
        }

        return moves;
    }

    /**
     * Searches depth-first over the remaining dice. The newest step of move is applied to this
     * board before the steps for dice[depth] are tried, and each child gets its own copy of the
     * move. outside is this branch's count of own checkers outside home.
     */
    private void collectMoves(Move move, Position position, byte[] dice, byte depth, byte outside, Board original) {
        if(dice.length == depth) {
            position.addMove(move, dice, original);
        } else {
            byte[] saved = new byte[this.points.length];
            System.arraycopy(this.points, 0, saved, 0, this.points.length);

            byte[] last = move.getBytes();
            this.points[last[0]] -= this.turn;
            if(last[1] != 0) {
                // A lone opposing checker is only replaced; no bar count changes during the
                // search.
                this.points[last[1]] = this.points[last[1]] * this.turn == -1 ? this.turn : (byte)(this.points[last[1]] + this.turn);
            }

            // Entering home lowers outside, for example side 1 going from 8 to 5; bearing off
            // opens once it reaches zero.
            if(last[0] > 6 && last[1] <= 6 && this.turn == 1) {
                --outside;
            } else if(last[0] < 19 && last[1] >= 19 && this.turn == -1) {
                --outside;
            }

            Enumeration steps = this.generateMoves(dice[depth], dice[0] == dice[1] ? last[0] : (byte)-1, outside == 0).elements();

            while(steps.hasMoreElements()) {
                Move next = new Move(move);
                byte[] step = (byte[])steps.nextElement();
                next.addStep(step[0], step[1]);
                this.collectMoves(next, position, dice, (byte)(depth + 1), outside, original);
            }

            // The shorter move is offered too. Restoring points afterwards lets sibling branches
            // and callers see the board as it was.
            position.addMove(move, dice, original);
            System.arraycopy(saved, 0, this.points, 0, this.points.length);
        }
    }

    /**
     * The generic pass plays only the larger die first; the block after it adds the plays that
     * start with the smaller die.
     */
    public final Position findMoves(byte[] dice) {
        byte[] usable = dice;
        // A snapshot taken before searching, so recorded moves refer to the starting board while
        // collectMoves edits this one.
        Board original = new Board(this);
        // Doubles become four equal dice; other rolls go larger first, so {2, 5} becomes {5, 2}.
        if(dice[0] == dice[1]) {
            usable = new byte[]{dice[0], dice[0], dice[0], dice[0]};
        } else if(dice[1] > dice[0]) {
            usable = new byte[2];
            usable[0] = dice[1];
            usable[1] = dice[0];
        }

        // Counts own checkers outside home, bar included: points 7 to 25 for side 1 and 0 to 18
        // for side -1.
        byte outsideCount = 0;
        for(byte point = 0; point <= 25; ++point) {
            if(point > 6 && this.turn == 1 && this.points[point] > 0) {
                outsideCount += this.points[point];
            } else if(point < 19 && this.turn == -1 && this.points[point] < 0) {
                outsideCount -= this.points[point];
            }
        }

        Position result = new Position(usable[0] == usable[1] ? 300 : 50);
        Enumeration firstSteps = this.generateMoves(usable[0], (byte)-1, outsideCount == 0).elements();

        while(firstSteps.hasMoreElements()) {
            byte[] step = (byte[])firstSteps.nextElement();
            Move move = new Move();
            move.addStep(step[0], step[1]);
            this.collectMoves(move, result, usable, (byte)1, outsideCount, original);
        }

        // moves that play the smaller die first
        if(usable[0] != usable[1]) {
            // Side 1 on the bar enters with the smaller die on 25 - die if that point holds at
            // most one opposing checker, and the rest of the roll is searched with the dice
            // swapped. The entering checker going on with the larger die is added directly.
            if(this.turn == 1 && this.points[25] > 0) {
                byte entry = (byte)(25 - usable[1]);
                if(this.points[entry] >= -1) {
                    Move move = new Move();
                    move.addStep((byte)25, entry);
                    this.collectMoves(move, result, new byte[]{usable[1], usable[0]}, (byte)1, outsideCount, original);
                }

                byte next = (byte)(entry - usable[0]);
                if((this.points[entry] == 0 || this.points[entry] == -1) && this.points[next] >= -1) {
                    Move move = new Move();
                    move.addStep((byte)25, entry);
                    move.addStep(entry, next);
                    result.addMove(move, usable, this);
                }
            }

            // Side -1 mirrors this from its bar at 0, entering on the point equal to the smaller
            // die.
            if(this.turn == -1 && this.points[0] < 0) {
                if(this.points[usable[1]] <= 1) {
                    Move move = new Move();
                    move.addStep((byte)0, usable[1]);
                    this.collectMoves(move, result, new byte[]{usable[1], usable[0]}, (byte)1, outsideCount, original);
                }

                byte next = (byte)(usable[1] + usable[0]);
                if((this.points[usable[1]] == 0 || this.points[usable[1]] == 1) && this.points[next] <= 1) {
                    Move move = new Move();
                    move.addStep((byte)0, usable[1]);
                    move.addStep(usable[1], next);
                    result.addMove(move, usable, this);
                }
            }

            byte total = (byte)(usable[0] + usable[1]);
            for(byte from = 0; from < 25; ++from) {
                if(this.points[from] * this.turn > 0) {
                    byte to = (byte)(from - this.turn * usable[1]);
                    // An overshooting bear-off is refused while an own checker sits further back;
                    // for example side 1 at 3 with die 5 is refused while point 5 holds one.
                    if((to <= 0 || to >= 25) && outsideCount == 0) {
                        boolean allowed = true;
                        if(to < 0) {
                            for(byte point = 6; point > from; --point) {
                                if(this.points[point] > 0) {
                                    allowed = false;
                                }
                            }
                        } else if(to > 25) {
                            for(byte point = 19; point < from; ++point) {
                                if(this.points[point] < 0) {
                                    allowed = false;
                                }
                            }
                        }

                        if(allowed) {
                            Move move = new Move();
                            move.addStep(from, (byte)0);
                            this.collectMoves(move, result, new byte[]{usable[1], usable[0]}, (byte)1, outsideCount, original);
                        }
                    }

                    if(to > 0 && to < 25) {
                        if(this.points[to] * this.turn >= -1) {
                            Move move = new Move();
                            move.addStep(from, to);
                            this.collectMoves(move, result, new byte[]{usable[1], usable[0]}, (byte)1, outsideCount, original);
                        }

                        // Plays both dice on one checker. An end off the board is clamped to 0 or
                        // 25 and then needs all checkers home, and to and end may each hold at
                        // most one opposing checker.
                        byte end = (byte)(from - this.turn * total);
                        if(end > 25) {
                            end = 25;
                        } else if(end < 0) {
                            end = 0;
                        }

                        if((end > 0 && end < 25 || outsideCount == 0) && (this.points[end] * this.turn >= -1 || end == 0 || end == 25) && this.points[to] * this.turn >= -1) {
                            boolean allowed = true;
                            if(end == 0 || end == 25) {
                                // For an overshoot, the moving point may hold only this checker.
                                // Example: side 1, dice {4, 2}, from 5 with points 4 and 6 empty:
                                // to is 3 and rawEnd is -1, the checks pass, so 5 to 3 and 3 off
                                // is added.
                                byte rawEnd = (byte)(from - this.turn * total);
                                if(rawEnd > 25) {
                                    for(byte point = 19; point < to; ++point) {
                                        if(this.points[point] < (point == from ? -1 : 0)) {
                                            allowed = false;
                                        }
                                    }
                                }

                                if(rawEnd < 0) {
                                    for(byte point = (byte)(to + 1); point <= 6; ++point) {
                                        if(this.points[point] > (point == from ? 1 : 0)) {
                                            allowed = false;
                                        }
                                    }
                                }
                            }

                            if(allowed) {
                                Move move = new Move();
                                move.addStep(from, to);
                                move.addStep(to, end == 25 ? (byte)0 : end);
                                result.addMove(move, usable, this);
                            }
                        }
                    }
                }
            }

            // With exactly one own checker outside, a lone checker on 7 to 18 is moved by the
            // smaller die; if it lands home, the larger die may bear one off. findMoves returns
            // right after that checker.
            if(outsideCount == 1) {
                for(byte from = 7; from < 19; ++from) {
                    if(this.points[from] == this.turn) {
                        byte to = (byte)(from - this.turn * usable[1]);
                        if(this.turn == 1 && to <= 6 && this.points[to] >= -1) {
                            // The point is chosen against the board before the checker lands, so
                            // to counts as filled. If the rearmost filled point lies beyond the
                            // larger die, nothing is added. Example: side 1, dice {6, 2}, checker
                            // on 8: to is 6, so 8 to 6 and 6 off is added.
                            byte bearFrom = this.points[usable[0]] <= 0 && to != usable[0] ? (byte)-1 : usable[0];
                            for(byte point = 6; point >= 1 && bearFrom == -1; --point) {
                                if(this.points[point] > 0 && usable[0] < point) {
                                    return result;
                                }

                                if(this.points[point] > 0 || to == point) {
                                    bearFrom = point;
                                }
                            }

                            if(bearFrom != -1 && bearFrom <= usable[0]) {
                                Move move = new Move();
                                move.addStep(from, to);
                                move.addStep(bearFrom, (byte)0);
                                result.addMove(move, usable, this);
                            }
                            return result;
                        }

                        if(this.turn == -1 && to >= 19 && this.points[to] <= 1) {
                            byte bearFrom = this.points[25 - usable[0]] >= 0 && 25 - to != usable[0] ? (byte)-1 : (byte)(25 - usable[0]);
                            for(byte point = 19; point <= 24 && bearFrom == -1; ++point) {
                                if(this.points[point] < 0 && 25 - usable[0] > point) {
                                    return result;
                                }

                                if(this.points[point] < 0 || 25 - to == point) {
                                    bearFrom = point;
                                }
                            }

                            if(bearFrom != -1 && 25 - bearFrom <= usable[0]) {
                                Move move = new Move();
                                move.addStep(from, to);
                                move.addStep(bearFrom, (byte)0);
                                result.addMove(move, usable, this);
                            }
                            return result;
                        }
                    }
                }
            }
        }

        return result;
    }

    public final void copyFrom(Board other) {
        System.arraycopy(other.points, 0, this.points, 0, this.points.length);
        this.turn = other.turn;
    }

    public final void setTurn(byte turn) {
        this.turn = turn;
    }

    public final byte[] getPoints() {
        return this.points;
    }

    /**
     * True when no negative checker stands at or below the highest positive point; with no
     * positive checkers, only index 0 is checked.
     */
    public final boolean isRace() {
        int point;
        for(point = 25; point > 0 && this.points[point] <= 0; --point) {
            ;
        }

        while(point >= 0) {
            if(this.points[point] < 0) {
                return false;
            }

            --point;
        }

        return true;
    }

    /**
     * A negative checker on point p counts 25 - p, and each one at index 0 counts 25.
     */
    public final int getNegativePipCount() {
        int sum = 0;

        for(byte distance = 1; distance < 25; ++distance) {
            sum += distance * Math.min(this.points[25 - distance], 0);
        }

        return -(sum + 25 * this.points[0]);
    }

    /**
     * Each positive checker on point d counts d and each one at 25 counts 25; for example one on 6
     * and two at 25 give 56.
     */
    public final int getPositivePipCount() {
        int sum = 0;

        for(byte distance = 1; distance < 25; ++distance) {
            sum += distance * Math.max(this.points[distance], 0);
        }

        return sum + 25 * this.points[25];
    }
}
