/*
 * Judges a doubling-cube decision from win, gammon and loss-gammon probabilities, with 1.0
 * represented as 4194304 (1 << 22). evaluateCube takes the score and cube from Match, builds take
 * and pass PriceCurve lines, and interpolates estimates at the win probability. In races,
 * computeCubeFactor supplies the weight that blends two such estimates. The three results become
 * lowBound, highBound and center, which set shouldTake and shouldDouble and can be copied to a
 * reference object.
 */
package unnamed;

import RalreTec.Match;

public final class WinChance {
	protected boolean shouldDouble, shouldTake;
	private long lowBound, highBound, center;

	// Values are fixed-point with 22 fractional bits; this truncates to four decimal places.
	private static long roundToFixed(long value) {
		// E.g. 2097153 shifts to 5000, so the method returns 2097152.
		return (value * 10000L >> 22 << 22) / 10000L;
	}

	private static long computeCubeFactor(byte localPoints, byte otherPoints,
			byte cubeValue, long gammonRatio, long lossGammonRatio,
			Board position) {
		long result = 2936012L;
		if (position.isRace()) {
			PriceCurve take = new PriceCurve();
			PriceCurve pass = new PriceCurve();
			// The curves are built from the opponent's side: scores swapped, cube doubled and
			// gammon ratios exchanged.
			PriceCurve.fillPair(take, pass, otherPoints, localPoints,
					(short) (cubeValue << 1), lossGammonRatio, gammonRatio);
			long anchor = Math.min(take.xLow, pass.xLow);
			long takeFactor = pass.yHigh - take.yHigh;
			long passFactor = take.clampedValue(anchor)
					- pass.clampedValue(anchor);
			// A zero pass spread yields the full weight 1.0 and avoids dividing by zero.
			if (passFactor != 0L) {
				takeFactor = takeFactor / passFactor;
				int nominator = 0;
				int denominator = 0;
				// Checkers on points 25 and 0 weigh 50 each; points 1..5 count positive values and
				// points 24..20 negative values, weighted 5 down to 1.
				nominator = 25 * position.getPoint(25);
				denominator = 25 * position.getPoint(0);
				nominator <<= 1;
				denominator <<= 1;
				for (byte j = 0; j < 5; j++) {
					nominator += Math.max(position.getPoint(j + 1), 0)
							* (5 - j);
					denominator += Math.min(position.getPoint(24 - j), 0)
							* (5 - j);
				}
				result = 254418L * (Math.min(denominator, nominator) / 68451041L)
						>> 22;
				// Turns the ratio t into 2t/(t+1) in fixed point: t = 1 gives 1.0 and t = 3 gives
				// 1.5.
				takeFactor = (takeFactor << 1 << 22) / (takeFactor + 1L);
				result = result * takeFactor >> 22;
			} else {
				result = 4194304L;
			}
		}
		return result;
	}

	final void evaluateCube(WinChance reference, long[] probabilities,
			Board position, boolean turnIsLocalPlayer, Match match) {
		byte localPoints = match.pointsLeftSecond;
		byte otherPoints = match.pointsLeftFirst;
		byte cubeLevel = match.cubeValue;
		long winProbability = probabilities[0];
		long gammonProbability = probabilities[1];
		long loseProbability = 4194304L - winProbability;
		long lossGammonProbability = probabilities[3];
		// Each ratio is the gammon share of losses or wins, and 0 when its base is 0; e.g. a win
		// probability of 0.6 with gammon 0.12 gives about 838861 (0.2).
		long lossGammonRatio = loseProbability > 0L ? lossGammonProbability
				* 4194304L / loseProbability : 0L;
		long gammonRatio = winProbability > 0L ? gammonProbability
				* 4194304L / winProbability : 0L;
		PriceCurve take = new PriceCurve();
		PriceCurve pass = new PriceCurve();
		long storedCubeValue = 2726297L;
		PriceCurve.fillPair(take, pass, localPoints, otherPoints,
				(short) cubeLevel, gammonRatio, lossGammonRatio);
		long standardDoubleValue;
		// With a centred cube, the take line is extended to 0 and 1.0. linearValue and sortedValue
		// come from the segments through its low and high points, and they are blended with
		// segmentValue using weight 2726297.
		if (cubeLevel == 1) {
			PriceCurve seriesTemplate = new PriceCurve();
			PriceCurve helper = new PriceCurve();
			long sortedValue = 0L;
			long linearValue = 0L;
			long segmentValue = 0L;
			seriesTemplate.xLow = 0L;
			seriesTemplate.yLow = PriceCurve.blendBySide(lossGammonRatio,
					localPoints, otherPoints, (short) cubeLevel);
			seriesTemplate.xHigh = 4194304L;
			seriesTemplate.yHigh = PriceCurve.blendByOrder(gammonRatio,
					localPoints, otherPoints, cubeLevel);
			if (winProbability >= take.xLow) {
				helper.copyFrom(seriesTemplate);
				helper.xLow = take.xLow;
				helper.yLow = take.yLow;
				linearValue = helper.interpolate(winProbability);
			}
			if (winProbability <= take.xHigh) {
				helper.copyFrom(seriesTemplate);
				helper.xHigh = take.xHigh;
				helper.yHigh = take.yHigh;
				sortedValue = helper.interpolate(winProbability);
			}
			if (winProbability > take.xHigh) {
				helper.copyFrom(seriesTemplate);
				helper.xLow = take.xHigh;
				helper.yLow = take.yHigh;
				segmentValue = helper.interpolate(winProbability);
				sortedValue = segmentValue;
			} else if (winProbability < take.xLow) {
				helper.copyFrom(seriesTemplate);
				helper.xHigh = take.xLow;
				helper.yHigh = take.yLow;
				segmentValue = helper.interpolate(winProbability);
				linearValue = segmentValue;
			} else {
				segmentValue = take.interpolate(winProbability);
			}
			standardDoubleValue = segmentValue
					* storedCubeValue
					+ (4194304L - storedCubeValue >> 1)
					* (sortedValue + linearValue) >> 22;
		} else {
			// With an owned cube, take is rewritten to end at (1.0, blendByOrder), so take.yHigh
			// read further down holds that value in this branch; helper keeps the original line.
			PriceCurve helper = new PriceCurve();
			helper.copyFrom(take);
			take.xHigh = 4194304L;
			take.yHigh = PriceCurve.blendByOrder(gammonRatio, localPoints,
					otherPoints, cubeLevel);
			long alternateDoubleValue = take.interpolate(winProbability);
			long linearAlternative;
			if (winProbability <= helper.xHigh) {
				linearAlternative = helper.interpolate(winProbability);
			} else {
				take.xLow = helper.xHigh;
				take.yLow = helper.yHigh;
				linearAlternative = take.interpolate(winProbability);
			}
			long cubeFactor = computeCubeFactor(localPoints, otherPoints,
					cubeLevel, gammonRatio, lossGammonRatio, position);
			standardDoubleValue = cubeFactor * linearAlternative
					+ (4194304L - cubeFactor) * alternateDoubleValue >> 22;
		}
		PriceCurve pass2 = new PriceCurve();
		pass2.copyFrom(pass);
		// pass2 extends the pass line down to win probability 0, using the doubled cube.
		pass2.xLow = 0L;
		pass2.yLow = PriceCurve.blendBySide(lossGammonRatio, localPoints,
				otherPoints, (short) (byte) (cubeLevel << 1));
		long pass2Value = pass2.interpolate(winProbability);
		long pass1Value;
		// Below pass.xLow, the estimate follows the segment from pass2's left end to the pass
		// line's low point.
		if (winProbability < pass.xLow) {
			pass2.xHigh = pass.xLow;
			pass2.yHigh = pass.yLow;
			pass1Value = pass2.interpolate(winProbability);
		} else {
			pass1Value = pass.interpolate(winProbability);
		}
		long standardDoubleValueInt = roundToFixed(standardDoubleValue);
		long cubeFactor = computeCubeFactor(localPoints, otherPoints,
				cubeLevel, gammonRatio, lossGammonRatio, position);
		// When the local side needs no more than twice the cube, pass1Value is used alone.
		long alternateDoubleValueInt = roundToFixed(localPoints <= cubeLevel << 1
				? pass1Value
				: cubeFactor * pass1Value
						+ (4194304L - cubeFactor) * pass2Value >> 22);
		long storedCubeValueInt = roundToFixed(take.yHigh);
		// Each value v becomes (1.0 + v) / 2: v = 0 gives 2097152 and v = -1.0 gives 0.
		lowBound = 4194304L + standardDoubleValueInt >> 1;
		highBound = 4194304L + alternateDoubleValueInt >> 1;
		center = 4194304L + storedCubeValueInt >> 1;
		if (reference != null) {
			reference.lowBound = lowBound;
			reference.highBound = highBound;
			reference.center = center;
		}
		// It is a take when highBound is below center, and then a double if highBound reaches
		// lowBound; otherwise it is a double when the gammon probability is 0 or center exceeds
		// lowBound.
		shouldTake = highBound < center;
		if (shouldTake) {
			shouldDouble = highBound >= lowBound;
		} else {
			shouldDouble = probabilities[1] == 0L || center > lowBound;
		}
	}
}
