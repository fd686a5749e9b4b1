// Stand-in for the host platform: an open transaction over the SQL database and the data store.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.orm.MemoryStore;

/**
 * One transaction (not nested). Closing commits what was written inside, unless
 * {@link #markRollback()} was called: then the SQL and the store writes made inside are undone.
 */
public class TXHandle implements AutoCloseable {

    private final String name;

    private final Object storeSnapshot;

    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
        this.storeSnapshot = MemoryStore.snapshot();
        Connection c = DB.connection();
        try {
            synchronized (DB.class) {
                c.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot begin transaction " + name, e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Connection c = DB.connection();
        try {
            synchronized (DB.class) {
                if (rollback) {
                    c.rollback();
                    MemoryStore.restore(storeSnapshot);
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot end transaction " + name, e);
        }
    }
}
