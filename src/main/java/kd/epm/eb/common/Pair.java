package kd.epm.eb.common;

/**
 * Two values held together, read through the public fields.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Pair<A, B> {

    /**
     * The fields cannot be reassigned, but the values may be null or mutable.
     */
    public final A p1;

    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
