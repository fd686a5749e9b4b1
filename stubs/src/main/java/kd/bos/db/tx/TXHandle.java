// Stand-in for the host platform: an open transaction over the SQL database and the data store.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.db.DB;
import kd.bos.orm.MemoryStore;

/**
 * Closing commits what was written inside, unless {@link #markRollback()} was called: then the
 * SQL and the store writes made inside are undone.
 */
public class TXHandle implements AutoCloseable {

    private final String name;

    private final Object storeSnapshot;

    private final boolean outer;

    private final Savepoint savepoint;

    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
        this.storeSnapshot = MemoryStore.snapshot();
        Connection c = DB.connection();
        try {
            synchronized (DB.class) {
                outer = c.getAutoCommit();
                if (outer) {
                    c.setAutoCommit(false);
                    savepoint = null;
                } else {
                    savepoint = c.setSavepoint();
                }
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
                    if (outer) {
                        c.rollback();
                    } else {
                        c.rollback(savepoint);
                    }
                    MemoryStore.restore(storeSnapshot);
                } else if (outer) {
                    c.commit();
                } else {
                    c.releaseSavepoint(savepoint);
                }
                if (outer) {
                    c.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot end transaction " + name, e);
        }
    }
}
