/*
 * Computes a fixed-point value for a position from five features by building a straight-line
 * segment from (xLow, yLow) to (xHigh, yHigh) and reading it at the win chance. The segment ends
 * come from an equity table loaded once from a resource and from a fixed decay list. configure
 * stores rows, cols, step and the mirrored and crawford flags and recomputes the weights. evaluate
 * reads that state, has buildSegments fill a fresh PriceCurve, adjusts and extends its ends, and
 * interpolates. fillPair and fillSegment recurse with step doubling at each level, and mirror
 * turns a segment built for one side into the other side's view.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PriceCurve {
    /**
     * Weights for features[1] to features[4] in the rows and cols both zero branch of evaluate;
     * they start at plus and minus one in fixed point and recomputeCoefficients replaces them from
     * rows, cols and step.
     */
    private long gammonWeight = (1 << POINT_SHIFT), backgammonWeight = (1 << POINT_SHIFT), lossGammonWeight = -(1 << POINT_SHIFT), lossBackgammonWeight = -(1 << POINT_SHIFT);
    /**
     * Segment ends: x is a win chance from 0 to one and y a value from minus one to one, all in
     * fixed point; interpolate divides by the x span and inverse by the y span, so equal ends
     * there throw ArithmeticException.
     */
    protected long xLow, yLow, xHigh, yHigh;
    /**
     * Grid position and step, set through configure; rows and cols both zero select the plain
     * weighted sum in evaluate.
     */
    private byte rows, cols, step = 1;
    private boolean mirrored, crawford;

    /**
     * Shared by every instance and filled once by the static block; tableValue reads it with
     * 1-based indices.
     */
    private static short[][] equityTable;
    private static long[] decayWeights;

    static {
        // The resource holds two shorts giving row and column counts, then every entry row by row
        // as a short, where 1000 stands for one, as tableValue shows.
        DataInputStream loader = new DataInputStream(PriceCurve.class.getResourceAsStream("/data/equities"));
        try {
            short rowLen = loader.readShort(), colLen = loader.readShort();
            equityTable = new short[rowLen][colLen];

                for (int r = 0; r < rowLen; r++) {
                    for (int cl = 0; cl < colLen; cl++)
                        equityTable[r][cl] = loader.readShort();
                }

            loader.close();
        } catch (IOException ignored) { }
        // Fixed-point values read by weightAt with a 1-based index, so indices above 24 are out of
        // range.
        decayWeights = new long[]{2097152, 2034190, 1340080, 1267995, 794211, 735578, 476846, 438998, 282685, 258340, 167280, 154518, 98701, 92511, 59994, 53950, 35618, 32327, 21358, 19300, 12831, 11450, 7642, 6892};
    }


    /**
     * Any index at or below zero returns one; otherwise it returns decayWeights[i - 1], e.g.
     * weightAt(1) is 2097152, half of 4194304.
     */
    private static final long weightAt(int i) {
        return i <= 0 ? (1 << POINT_SHIFT) : decayWeights[i - 1];
    }

    /**
     * A row at or below zero gives one before the column is checked, so (0, 0) gives one;
     * otherwise the entry is rescaled from thousandths, e.g. 750 becomes 750 * 4194304 / 1000 =
     * 3145728.
     */
    private static long tableValue(int r, int c) {
        if (r <= 0) return (1 << POINT_SHIFT);
        if (c <= 0) return 0;
        return equityTable[r - 1][c - 1] * (1L << POINT_SHIFT) / 1000;
    }


    /**
     * Reads features[0] to features[4]; when maximizing is false the win chance becomes one minus
     * features[0] and features 1 and 3, and 2 and 4, swap roles, and the segment result is negated
     * at the end.
     */
    public final long evaluate(long[] features, boolean maximizing) {
        // With rows and cols both zero the result is a weighted sum of features[1] to features[4]
        // plus 2 * features[0] - one; e.g. features[0] at 2097152 and the rest zero gives 0.
        if (!(rows != 0 || cols != 0))
            return (maximizing ? gammonWeight * features[1] >> POINT_SHIFT : -(lossGammonWeight * features[1] >> POINT_SHIFT)) + (maximizing ? backgammonWeight * features[2] >> POINT_SHIFT : -(lossBackgammonWeight * features[2] >> POINT_SHIFT)) + (maximizing ? lossGammonWeight * features[3] >> POINT_SHIFT : -(gammonWeight * features[3] >> POINT_SHIFT)) + (maximizing ? lossBackgammonWeight * features[4] >> POINT_SHIFT : -(backgammonWeight * features[4] >> POINT_SHIFT)) + ((features[0] << 1) - (1 << POINT_SHIFT));

        long winChance = maximizing ? features[0] : (1 << POINT_SHIFT) - features[0];
        long gammonChance = maximizing ? features[1] : features[3];
        long lossChance = (1 << POINT_SHIFT) - winChance;
        long lossGammonChance = maximizing ? features[3] : features[1];

        // Gammon per win and opposing gammon per loss in fixed point; e.g. gammonChance 1048576
        // over winChance 2097152 gives 2097152. A zero denominator yields zero instead of
        // dividing.
        long selfCost = winChance > 0 ? (gammonChance << POINT_SHIFT) / winChance : 0;
        long otherCost = lossChance > 0 ? (lossGammonChance << POINT_SHIFT) / lossChance : 0;
        PriceCurve bounds = new PriceCurve();
        // Unless step is one, mirrored or crawford, the segment is built with rows, cols and the
        // two costs swapped, then mirrored back into this side's view.
        if (step == 1 || mirrored || crawford) buildSegments(bounds, null, rows, cols, step, selfCost, otherCost,  crawford);
            else {buildSegments(bounds, null, cols, rows, step, otherCost, selfCost, false); bounds.mirror();}
        // A length-one side with step one and no crawford is treated as step two in the refinement
        // and extension formulas below.
        short effectiveStep = step == 1 && (rows == 1 || cols == 1) && !crawford ? 2 : step;

        long backgammonChance = maximizing ? features[2] : features[4];
        // Backgammon share within gammons for each side, zero when that gammon chance is zero.
        long selfBackgammonShare = gammonChance > 0 ? (backgammonChance << POINT_SHIFT) / gammonChance : 0;
        long lossBackgammonChance = maximizing ? features[4] : features[2];
        long otherBackgammonShare = lossGammonChance > 0 ? (lossBackgammonChance << POINT_SHIFT) / lossGammonChance : 0;
        // Value change between three and two effective steps down the rows; scaled by the
        // backgammon share and selfCost it raises yHigh, capped at one.
        long selfRefinement = cols > 1 ? pairValue(rows - effectiveStep * 3, cols) - pairValue(rows - (effectiveStep << 1), cols) : singleValue(rows - effectiveStep * 3) - singleValue(rows - (effectiveStep << 1));
        bounds.yHigh += ((selfBackgammonShare * selfCost) >> POINT_SHIFT) * selfRefinement >> POINT_SHIFT;
        if (bounds.yHigh > (1 << POINT_SHIFT)) bounds.yHigh = (1 << POINT_SHIFT);
        // The column-side counterpart lowers yLow, capped at minus one; when rows is one the
        // single-axis difference is negated.
        long otherRefinement = rows > 1 ? pairValue(rows, cols - effectiveStep * 3) - pairValue(rows, cols - effectiveStep * 2) : -(singleValue(cols - effectiveStep * 3) - singleValue(cols - effectiveStep * 2));
        bounds.yLow += ((otherBackgammonShare * otherCost) >> POINT_SHIFT) * otherRefinement >> POINT_SHIFT;
        if (bounds.yLow < -(1 << POINT_SHIFT)) bounds.yLow = -(1 << POINT_SHIFT);

        // fallback keeps the adjusted segment before any extension, for the step-one refinement
        // below.
        PriceCurve fallback = new PriceCurve();
        fallback.copyFrom(bounds);

        // A win chance past either end moves that end inward and adds a new end at x one or zero,
        // so the segment covers winChance; e.g. winChance 0.9 with xHigh 0.7 makes the segment run
        // from 0.7 to one.
        if (winChance > bounds.xHigh) {
            bounds.xLow = bounds.xHigh;
            bounds.yLow = bounds.yHigh;
            bounds.xHigh = (1 << POINT_SHIFT);
            bounds.yHigh = interpolateMixed(selfCost, selfBackgammonShare, rows, cols, effectiveStep);
        } else if (winChance < bounds.xLow) {
            bounds.xHigh = bounds.xLow;
            bounds.yHigh = bounds.yLow;
            bounds.xLow = 0;
            bounds.yLow = interpolateMixedDown(otherCost, otherBackgammonShare, rows, cols, effectiveStep);
        }
        long centralApproximation = bounds.interpolate(winChance);

        long refinedApproximation;
        // Refinement applies only when neither side has length one; otherwise the central value
        // goes into the blend twice and comes back unchanged up to rounding.
        if (rows != 1 && cols != 1) {
            // End values at x one and x zero reuse the extended segment when it already reaches
            // there, else are recomputed at the configured step rather than effectiveStep.
            long approxTopPrice = bounds.xHigh == (1 << POINT_SHIFT) ? bounds.yHigh : (interpolateMixed(selfCost, selfBackgammonShare, rows, cols, (short) step));
            long approxBottomPrice = bounds.xLow == 0 ? bounds.yLow : (interpolateMixedDown(otherCost, otherBackgammonShare, rows, cols, (short) step));
            // Step one averages two readings at winChance: outside fallback, the central value and
            // fallback with its outer end moved to x 0 or one; inside, a line from (0,
            // approxBottomPrice) to fallback's high end and a line from the segment's low end to
            // (one, approxTopPrice).
            if (step == 1) {
                if (winChance > fallback.xHigh) {
                    fallback.xHigh = (1 << POINT_SHIFT);
                    fallback.yHigh = approxTopPrice;
                    refinedApproximation = (centralApproximation + fallback.interpolate(winChance)) >> 1;
                } else if (winChance < fallback.xLow) {
                    fallback.xLow = 0;
                    fallback.yLow = approxBottomPrice;
                    refinedApproximation = (centralApproximation + fallback.interpolate(winChance)) >> 1;
                } else {
                    fallback.xLow = 0;
                    fallback.yLow = approxBottomPrice;
                    long lowerApproximation = fallback.interpolate(winChance);
                    bounds.xHigh = (1 << POINT_SHIFT);
                    bounds.yHigh = approxTopPrice;
                    refinedApproximation = (lowerApproximation + bounds.interpolate(winChance)) >> 1;
                }
            } else {
                // Larger steps stretch only one end to the boundary, the high end when mirrored
                // and the low end otherwise.
                if (mirrored) {
                    bounds.xHigh = (1 << POINT_SHIFT);
                    bounds.yHigh = approxTopPrice;
                } else {
                    bounds.xLow = 0;
                    bounds.yLow = approxBottomPrice;
                }
                refinedApproximation = bounds.interpolate(winChance);
            }
        } else {
            refinedApproximation = centralApproximation;
        }
        // 3271557 and 922747 sum to 4194304, so shifting by 22 gives a weighted average that leans
        // toward the central value.
        long blendedApproximation = (3271557L * centralApproximation + 922747L * refinedApproximation) >> 22;
        return maximizing ? blendedApproximation : -blendedApproximation;
    }

    /**
     * Side true fills from (0, interpolateGridDown) up to a point on the row side; side false from
     * a point on the column side up to (one, interpolateGrid). Each recursion doubles step and
     * flips side, and the inner end is the x where the deeper segment reaches pairValue one step
     * in; recursion stops once rows or cols is at most step. relativeBounds, when given, gets the
     * deeper segment before trimming.
     */
    private static void fillSegment(PriceCurve newBounds, PriceCurve relativeBounds, int rows, int cols, short step, boolean side, long selfCost, long otherCost) {
        // Step one builds both sides at step two and joins their inner points, pairValue(rows,
        // cols - 1) from the true side and pairValue(rows - 1, cols) from the false side.
        if (step == 1) {
            fillSegment(newBounds, null, rows, cols, (short) (step << 1), true, selfCost, otherCost);
            long startPriceK = pairValue(rows, cols - step), startBoundK = newBounds.inverse(startPriceK);
            fillSegment(newBounds, null, rows, cols, (short) (step << 1), false, selfCost, otherCost);
            long startPriceEnd = pairValue(rows - step, cols), startBoundEnd = newBounds.inverse(startPriceEnd);
            // relativeBounds receives the false-side segment, the last one built.
            if (relativeBounds != null) relativeBounds.copyFrom(newBounds);
            newBounds.xLow = startBoundK;
            newBounds.yLow = startPriceK;
            newBounds.xHigh = startBoundEnd;
            newBounds.yHigh = startPriceEnd;
            return;
        }
        if (side) {
            // With no row step left the high end is pinned at (one, one), and relativeBounds spans
            // all x with its low end taken at four times the step.
            if (rows <= step) {
                newBounds.xHigh = 1 << POINT_SHIFT;
                newBounds.yHigh = 1 << POINT_SHIFT;
                if (relativeBounds != null) {
                    relativeBounds.xHigh = 1 << POINT_SHIFT;
                    relativeBounds.yHigh = 1 << POINT_SHIFT;
                    relativeBounds.xLow = 0;
                    relativeBounds.yLow = interpolateGridDown(otherCost, rows, cols, (short) (step << 2));
                }
            } else {
                fillSegment(newBounds, null, rows, cols, (short) (step << 1), !side, selfCost, otherCost);
                long startPriceStart = pairValue(rows - step, cols), startBoundStart = newBounds.inverse(startPriceStart);
                if (relativeBounds != null) relativeBounds.copyFrom(newBounds);
                newBounds.yHigh = startPriceStart;
                newBounds.xHigh = startBoundStart;
            }
            newBounds.yLow = interpolateGridDown(otherCost, rows, cols, step);
            newBounds.xLow = 0;
        } else {
            // With no column step left the low end is pinned at (0, minus one), mirroring the row
            // case.
            if (cols <= step) {
                newBounds.xLow = 0;
                newBounds.yLow = -(1 << POINT_SHIFT);
                if (relativeBounds != null) {
                    relativeBounds.xLow = 0;
                    relativeBounds.yLow = -(1 << POINT_SHIFT);
                    relativeBounds.xHigh = 1 << POINT_SHIFT;
                    relativeBounds.yHigh = interpolateGrid(selfCost, rows, cols, (short) (step << 2));
                }
            } else {
                fillSegment(newBounds, null, rows, cols, (short) (step << 1), !side, selfCost, otherCost);
                long startPriceK = pairValue(rows, cols - step), startBoundK = newBounds.inverse(startPriceK);
                if (relativeBounds != null) relativeBounds.copyFrom(newBounds);
                newBounds.xLow = startBoundK;
                newBounds.yLow = startPriceK;
            }
            newBounds.xHigh = 1 << POINT_SHIFT;
            newBounds.yHigh = interpolateGrid(selfCost, rows, cols, step);
        }
    }

    /**
     * Both lengths above one go to fillSegment starting on the true side, both one span the full
     * square, and a length-one side uses single-axis values from singleValue.
     */
    static void fillPair(PriceCurve newBoundaries, PriceCurve previousBounds, int rows, int cols, short step, long selfCoefficient, long otherCoefficient) {
        if (rows > 1 && cols > 1) fillSegment(newBoundaries, previousBounds, rows, cols, step, true, selfCoefficient, otherCoefficient);
        else if (rows == 1 && cols == 1) {
            newBoundaries.xHigh = 1 << POINT_SHIFT;
            newBoundaries.yHigh = 1 << POINT_SHIFT;
            newBoundaries.xLow = 0;
            newBoundaries.yLow = -(1 << POINT_SHIFT);
            if (previousBounds != null)
                previousBounds.copyFrom(newBoundaries);
        } else {
            // Step one builds the full line up to interpolateDiag at step two on the longer side,
            // copies it to previousBounds, then cuts the high end back to where it reaches
            // singleValue(length - 1); when rows is one the length and coefficient come from the
            // column side and both results are mirrored.
            if (step == 1) {
                int length = rows == 1 ? cols : rows;
                long coefficient = rows == 1 ? otherCoefficient : selfCoefficient;
                newBoundaries.xLow = 0;
                newBoundaries.yLow = -(1 << POINT_SHIFT);
                newBoundaries.xHigh = (1 << POINT_SHIFT);
                newBoundaries.yHigh = interpolateDiag(coefficient, length, (short) (step << 1));
                long startPriceEnd = singleValue(length - step), startBoundEnd = newBoundaries.inverse(startPriceEnd);
                if (previousBounds != null)
                    previousBounds.copyFrom(newBoundaries);
                newBoundaries.xHigh = startBoundEnd;
                newBoundaries.yHigh = startPriceEnd;
                if (rows == 1) {
                    newBoundaries.mirror();
                    if (previousBounds != null) previousBounds.mirror();
                }
            } else if (cols == 1) {
                newBoundaries.xLow = 0;
                newBoundaries.yLow = -(1 << POINT_SHIFT);
                newBoundaries.xHigh = 1 << POINT_SHIFT;
                newBoundaries.yHigh = interpolateDiag(selfCoefficient, rows, (short) (step << 1));
                if (previousBounds != null)
                    previousBounds.copyFrom(newBoundaries);
            } else {
                newBoundaries.xHigh = 1 << POINT_SHIFT;
                newBoundaries.yHigh = 1 << POINT_SHIFT;
                newBoundaries.xLow = 0;
                newBoundaries.yLow = -interpolateDiag(otherCoefficient, cols, step);
                if (previousBounds != null) {
                    previousBounds.copyFrom(newBoundaries);
                    // previousBounds takes its low end at four times the step.
                    previousBounds.yLow = -interpolateDiag(otherCoefficient, cols, (short) (step << 2));
                }
            }
        }
    }

    /**
     * Does not read this; crawford replaces the segment logic with one full-range line, taken
     * along rows with selfCost, or along cols with otherCost and then mirrored when rows is one.
     */
    public final void buildSegments(PriceCurve newBounds, PriceCurve relative, int rows, int cols, short step, long selfCost, long otherCost, boolean crawford) {
        if (!crawford) {
            fillPair(newBounds, null, rows, cols, step, selfCost, otherCost);
            return;
        }
        PriceCurve bounds = newBounds;
        if (rows == 1) {setFlat(bounds, cols, otherCost); bounds.mirror();}
        else {setFlat(bounds, rows, selfCost);}
    }

    /**
     * Sets the line from (0, minus one) to (one, interpolateDiag at step one).
     */
    private static void setFlat(PriceCurve bounds, int len, long otherCost) {
        bounds.xLow = 0;
        bounds.yLow = -(1 << POINT_SHIFT);
        bounds.xHigh = 1 << POINT_SHIFT;
        bounds.yHigh = interpolateDiag(otherCost, len, (short) 1);
    }

    /**
     * Maps a table value from 0..one to minus one..one; e.g. 3145728 becomes 2 * 3145728 - 4194304
     * = 2097152.
     */
    private static long pairValue(int r, int c) {
        return (tableValue(r, c) << 1) - (1 << POINT_SHIFT);
    }

    /**
     * Same mapping applied to weightAt, so any index at or below zero gives one.
     */
    private static long singleValue(int i) {
        return (weightAt(i) << 1) - (1 << POINT_SHIFT);
    }

    /**
     * Mixes the single-axis values one and two steps below end by weight c; c zero gives the first
     * alone, c of one the second.
     */
    private static long interpolateDiag(long c, int end, short step) {
        return (((1 << POINT_SHIFT) - c) * singleValue(end - step) + c * singleValue(end - step * 2)) >> POINT_SHIFT;
    }

    /**
     * Row-side mix of pairValue one and two steps back by weight c.
     */
    private static long interpolateGrid(long c, int rows, int cols, short step) {
        return (((1 << POINT_SHIFT) - c) * pairValue(rows - step, cols) + c * pairValue(rows - step * 2, cols)) >> POINT_SHIFT;
    }

    /**
     * Three-level row mix: weight cSelf moves from one step back toward a mix of two and three
     * steps back weighted by cOther; a row length of one returns one and a column length of one
     * uses interpolateRow.
     */
    private static long interpolateMixed(long cSelf, long cOther, byte rows, byte cols, short step) {
        if (rows == 1) return (1 << POINT_SHIFT);
        if (cols == 1) return interpolateRow(cSelf, cOther, rows, step);
        return (((1 << POINT_SHIFT) - cSelf) * pairValue(rows - step, cols) + cSelf * (((1 << POINT_SHIFT) - cOther) * pairValue(rows - step * 2, cols) + cOther * pairValue(rows - step * 3, cols) >> POINT_SHIFT)) >> POINT_SHIFT;
    }

    private static long interpolateRow(long cNear, long cFar, int rows, short step) {
        return ((1 << POINT_SHIFT) - cNear) * singleValue(rows - step) + cNear * (((1 << POINT_SHIFT) - cFar) * singleValue(rows - step * 2) + cFar * singleValue(rows - step * 3) >> POINT_SHIFT) >> POINT_SHIFT;
    }

    /**
     * Column-side counterpart for the x-zero end: a column length of one returns minus one and a
     * row length of one negates interpolateRow along cols.
     */
    private static long interpolateMixedDown(long cOther, long cSelf, byte rows, byte cols, short step) {
        if (cols == 1) return -(1 << POINT_SHIFT);
        if (rows == 1) return -interpolateRow(cOther, cSelf, cols, step);
        return (((1 << POINT_SHIFT) - cOther) * pairValue(rows, cols - step) + cOther * (((1 << POINT_SHIFT) - cSelf) * pairValue(rows, cols - step * 2) + cSelf * pairValue(rows, cols - step * 3)) >> POINT_SHIFT) >> POINT_SHIFT;
    }

    /**
     * Single-weight column mix: minus one for a column length of one, the negated diagonal mix for
     * a row length of one, else interpolateGridDown.
     */
    protected static final long blendBySide(long cNear, byte rows, byte cols, short step) {
        if (cols == 1) return -(1 << POINT_SHIFT);
        return rows == 1 ? -interpolateDiag(cNear, cols, step) : interpolateGridDown(cNear, rows, cols, step);
    }

    /**
     * Single-weight row mix: one for a row length of one, a singleValue mix for a column length of
     * one, else interpolateGrid.
     */
    protected static final long blendByOrder(long cMajor, byte rows, byte cols, byte step) {
        if (rows == 1) return (1 << POINT_SHIFT);
        if (cols == 1) return ((1 << POINT_SHIFT) - cMajor) * singleValue(rows - step) + cMajor * singleValue(rows - step * 2) >> POINT_SHIFT;
        return interpolateGrid(cMajor, rows, cols, step);
    }

    /**
     * Column-side mix of pairValue one and two steps back by weight c.
     */
    private static long interpolateGridDown(long c, int rows, int cols, short step) {
        return (((1 << POINT_SHIFT) - c) * pairValue(rows, cols - step) + c * pairValue(rows, cols - (step << 1))) >> POINT_SHIFT;
    }

    final void copyFrom(PriceCurve source) {
        xLow = source.xLow;
        yLow = source.yLow;
        xHigh = source.xHigh;
        yHigh = source.yHigh;
    }

    /**
     * Linear interpolation; positions outside the x range extrapolate along the same line.
     */
    protected final long interpolate(long pos) {
        return yLow + ((yHigh - yLow) * (pos - xLow)) / (xHigh - xLow);
    }

    /**
     * The x where the line reaches value, used to place inner segment ends.
     */
    private long inverse(long value) {
        return xLow + ((value - yLow) * (xHigh - xLow)) / (yHigh - yLow);
    }

    /**
     * Holds the end values outside the x range instead of extrapolating.
     */
    protected final long clampedValue(long outsidePos) {
        return outsidePos <= xLow ? yLow : (outsidePos >= xHigh ? yHigh : interpolate(outsidePos));
    }

    /**
     * Reflects into the other side's view: x becomes one minus x and y is negated, swapping ends
     * so xLow stays below xHigh; e.g. x from 0.2 to 0.6 becomes 0.4 to 0.8.
     */
    private void mirror() {
        long oldXLow = xLow;
        xLow = (1 << POINT_SHIFT) - xHigh;
        xHigh = (1 << POINT_SHIFT) - oldXLow;
        long oldYLow = yLow;
        yLow = -yHigh;
        yHigh = -oldYLow;
    }

    /**
     * Zero rows, cols or step keeps the current value. A changed grid position is stored, and
     * weights are recomputed only when both are at most 25, else false returns. A changed step
     * also stores mirrored and must pass step & (step - 1) == 0, e.g. 4 & 3 is 0 but 6 & 5 is 4.
     * crawford can be set here but not cleared.
     */
    protected final boolean configure(byte rows, byte cols, byte step, boolean mirrored, boolean crawford) {
        if (rows == 0) rows = this.rows;
        if (cols == 0) cols = this.cols;
        if (!(this.rows == rows && (cols == this.cols))) {
            this.rows = rows;
            this.cols = cols;
            if (this.rows <= 25 && this.cols <= 25) recomputeCoefficients(); else return false;
        }
        if (step != 0 && step != this.step) {
            this.step = step;
            this.mirrored = mirrored;
            if (this.step != 0 && (this.step & (this.step - 1)) == 0) recomputeCoefficients(); else return false;
        }
        if (crawford) this.crawford = crawford;
        return true;
    }

    /**
     * Both zero restores the plus and minus one defaults, both one zeros all weights, rows of one
     * sets only the loss pair and cols of one only the win pair, from weightAt.
     */
    private void recomputeCoefficients() {
        if (rows == 0 && cols == 0) {gammonWeight = backgammonWeight = (1 << POINT_SHIFT); lossGammonWeight = lossBackgammonWeight = -(1 << POINT_SHIFT); return;}
        if (rows == 1 && cols == 1) {gammonWeight = backgammonWeight = lossGammonWeight = lossBackgammonWeight = 0; return;}
        if (rows == 1) {
            long gamma2 = (1 << POINT_SHIFT) - weightAt(cols - step);
            long gamma3 = (1 << POINT_SHIFT) - weightAt(cols - 2 * step);
            long gamma4 = (1 << POINT_SHIFT) - weightAt(cols - 3 * step);
            long alpha1 = 0;
            long beta1 = (gamma2 + (1 << POINT_SHIFT)) >> 1;
            long alpha2 = (1 << POINT_SHIFT) - beta1;
            long beta2 = ((gamma3 - beta1) << POINT_SHIFT) / alpha2;
            long beta3 = ((gamma4 - beta1) << POINT_SHIFT) / alpha2;
            lossGammonWeight = beta2 + (1 << POINT_SHIFT);
            lossBackgammonWeight = beta3 - beta2;
            gammonWeight = backgammonWeight = 0;
            return;
        }
        if (cols == 1) {
            long gamma1 = weightAt(rows - step);
            long gamma2 = weightAt(rows - 2 * step);
            long gamma3 = weightAt(rows - 3 * step);
            long alpha2 = 0;
            long beta2 = gamma1 >> 1;
            long alpha1 = gamma1 - beta2;
            long beta1 = ((gamma2 - beta2) << POINT_SHIFT) / alpha1;
            long beta3 = ((gamma3 - beta2) << POINT_SHIFT) / alpha1;
            lossGammonWeight = lossBackgammonWeight = 0;
            gammonWeight = beta1 - (1 << POINT_SHIFT);
            backgammonWeight = beta3 - beta1;
            return;
        }
        // alpha is the mean of the table values one row and one column back, beta its distance to
        // the row value, and deeper values become (value - alpha) / beta in fixed point; beta zero
        // throws ArithmeticException.
        long gammaR1C0 = tableValue(rows - step, cols), gammaR0C1 = tableValue(rows, cols - step), gammaR2C0 = tableValue(rows - 2 * step, cols), gammaR0C2 = tableValue(rows, cols - 2 * step), gammaR3C0 = tableValue(rows - 3 * step, cols), gammaR0C3 = tableValue(rows, cols - 3 * step);
        long alpha = (gammaR1C0 + gammaR0C1) >> 1;
        long beta = gammaR1C0 - alpha;
        long gamma1 = ((gammaR2C0 - alpha) << POINT_SHIFT) / beta;
        long gamma2 = ((gammaR0C2 - alpha) << POINT_SHIFT) / beta;
        long gamma3 = ((gammaR3C0 - alpha) << POINT_SHIFT) / beta;
        long gamma4 = ((gammaR0C3 - alpha) << POINT_SHIFT) / beta;
        backgammonWeight = gamma3 - gamma1;
        gammonWeight = gamma1 - (1 << POINT_SHIFT);
        lossBackgammonWeight = gamma4 - gamma2;
        lossGammonWeight = gamma2 + (1 << POINT_SHIFT);
    }

    // Values are fixed-point numbers with this many fractional bits.
    private static final byte POINT_SHIFT = 22;
}
