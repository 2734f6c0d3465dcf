package unnamed;

// a way to hit at a distance: the points it passes on the way, how many dice it takes, and whether
// one route holds them all (every one must be open) or two routes do (one open route will do)
final class MoveData {
    protected byte[] intermediates;
    protected byte dice;
    protected byte distance;
    protected boolean oneRoute;

    /**
     * dice and distance are narrowed to byte; intermediates is stored as given.
     */
    public MoveData(boolean oneRoute, byte[] intermediates, int dice, int distance) {
        this.oneRoute = oneRoute;
        this.intermediates = intermediates;
        this.dice = (byte) dice;
        this.distance = (byte) distance;
    }
}
