// Stand-in for the host platform: the columns of a DataSet.
package kd.bos.algo;

/**
 * Column names of a DataSet, in select order.
 */
public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }
}
