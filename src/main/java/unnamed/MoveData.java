package unnamed;

final class MoveData {
    protected byte[] moveBytes;
    protected byte from;
    protected byte to;
    protected boolean forward;

    public MoveData(boolean forward, byte[] moveBytes, int from, int to) {
        this.forward = forward;
        this.moveBytes = moveBytes;
        this.from = (byte) from;
        this.to = (byte) to;
    }
}
