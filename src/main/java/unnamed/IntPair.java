/*
 * Holds two mutable int values, first and second, as a simple pair.
 */
package unnamed;

final class IntPair {
    protected int first;
    protected int second;
}
