// Stand-in for the host platform: a forward-only result set of rows.
package kd.bos.algo;

/**
 * Rows read once, by {@link #hasNext()}/{@link #next()} or a for-each loop.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

    boolean hasNext();

    Row next();

    /** The columns (names or query aliases), in select order. */
    RowMeta getRowMeta();

    @Override
    void close();
}
