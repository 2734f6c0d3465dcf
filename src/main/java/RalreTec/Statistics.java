/*
 * Holds lifetime wins, losses, point totals and streaks in static fields that RalreTec_2 loads at
 * start and shows in its statistics pages. recordResult updates these fields and then stores all
 * eight as ints in one record of "BgStats", in the order startApp reads them back.
 */
package RalreTec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Statistics {
	
	public static int wins;
	public static int losses;
	public static int pointsWon;
	public static int pointsLost;
	public static int longestWinStreak;
	public static int longestLossStreak;
	public static int winStreak;
	public static int lossStreak;
	
	/**
	 * won takes precedence if both flags are true; if neither is set, only the point totals
	 * change. For example, with winStreak 3 and longestWinStreak 3, a win makes both 4.
	 */
	public static final void recordResult(boolean won, boolean lost, int pWon, int pLost) {
		if (won) {
			++wins;
			++winStreak;
			lossStreak = 0;
			longestWinStreak = Math.max(longestWinStreak, winStreak);
		} else if (lost) {
			++losses;
			++lossStreak;
			winStreak = 0;
			longestLossStreak = Math.max(longestLossStreak, lossStreak);
		}
		pointsWon += pWon;
		pointsLost += pLost;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("BgStats", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(wins);
			dos.writeInt(losses);
			dos.writeInt(pointsWon);
			dos.writeInt(pointsLost);
			dos.writeInt(longestWinStreak);
			dos.writeInt(longestLossStreak);
			dos.writeInt(winStreak);
			dos.writeInt(lossStreak);
			dos.close();
			byte[] r = baos.toByteArray();
			// After the first save, record 1 is overwritten, so the store holds a single record.
			if (rs.getNumRecords() > 0)rs.setRecord(1, r, 0, r.length);
			else rs.addRecord(r, 0, r.length);
			rs.closeRecordStore();
		} catch (java.lang.Exception e) {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (java.lang.Exception ee) {
				}
			}
		}
	}

}
