package unnamed;

import RalreTec.Match;

/**
 * 
 * Engine: a player of a Match, the computer or the one at the device.
 * 
 */
public abstract class Engine {
    /**
     * The move being built this turn and the board it leads to; ComputerPlayer replaces both at
     * each new move and hint, and the tests watch currentMove.
     */
    protected Move currentMove;
    protected Board currentBoard;
    protected BoardCanvas boardCanvas = BoardCanvas.getInstance();

    /**
     * 
     * takeTurn: plays this player's turn with Match.current.dice.
     * 
     * @param mayDouble whether the player may double first
     * @param previousPosition the position before the other side's last move
     * @param lastMove the other side's last move
     * 
     */
    public abstract void takeTurn(boolean mayDouble, Match match, Board previousPosition, Move lastMove);

    /**
     * 
     * answerDouble: answers the other side's double with Match.resolveDouble.
     * 
     */
    public abstract void answerDouble(Board board, Match match);

    /**
     * 
     * answerResign: answers the other side's resign offer with Match.handleResignOffer.
     * 
     * @param level 1 normal, 2 gammon, 3 backgammon
     * 
     */
    public abstract void answerResign(Board board, Match match, byte level);
}
