/*
 * Runs one step of the shared Match.current on its own thread. Code 1 or 3 has the player of the
 * side to move (players[0] when the turn is 1, else players[1]) take a turn, with doubling offered
 * only under 3 through canDouble(). Code 2 calls beginTurn().
 */
package unnamed;

import RalreTec.Match;

final class ActionThread extends Thread {
    private byte action;

    public ActionThread(byte action) {
        this.action = action;
    }

    public final void run() {
        switch(this.action) {
            case 1:
                Match.current.players[Match.current.position.getTurn()==1?0:1].takeTurn(false, Match.current,  null, null);
                return;
            case 2:
                Match.current.beginTurn();
                return;
            case 3:
                Match.current.players[Match.current.position.getTurn()==1?0:1].takeTurn(Match.current.canDouble(), Match.current, null, null);
                break;
            default:
                break;
        }
    }
}
