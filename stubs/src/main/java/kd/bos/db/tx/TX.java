// Stand-in for the host platform: opens transactions.
package kd.bos.db.tx;

/**
 * Transactions over the stand-in database and store.
 */
public final class TX {

    private TX() {
    }

    /** Begins a transaction (single level: no other may be open). */
    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }
}
