package unnamed;

/**
 * 
 * Move: up to four single-die steps, each a pair (from, to); to 0 bears off.
 * 
 */
public final class Move {
    private byte[] pairs = new byte[8];
    private byte count;

    public Move() {
    }

    public Move(Move other) {
        System.arraycopy(other.pairs, 0, pairs, 0, pairs.length);
        count = other.count;
    }

    public final void addStep(byte from, byte to) {
        pairs[count << 1] = from;
        pairs[(count << 1) + 1] = to;
        ++count;
    }

    public final byte[] getPairs() {
        return pairs;
    }

    public final byte getCount() {
        return count;
    }

    /**
     * 
     * @return the last step's pair
     * 
     */
    public final byte[] getBytes() {
        return new byte[]{pairs[(count - 1) << 1], pairs[((count - 1) << 1) + 1]};
    }
}
