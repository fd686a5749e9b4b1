// Stand-in for the host platform: one row of a DataSet, read by column name in any case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * A row; getters convert the value and give null for SQL NULL.
 */
public interface Row {

    Object get(String col);

    Long getLong(String col);

    String getString(String col);

    Timestamp getTimestamp(String col);

    BigDecimal getBigDecimal(String col);
}
