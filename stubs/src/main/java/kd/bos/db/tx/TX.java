// Stand-in for the host platform: opens transactions.
package kd.bos.db.tx;

/**
 * Transactions over the stand-in database and store.
 */
public final class TX {

    private TX() {
    }

    /** Begins a transaction (nested in an open one as a savepoint). */
    public static TXHandle requiresNew(String name) {
        return new TXHandle(name);
    }
}
