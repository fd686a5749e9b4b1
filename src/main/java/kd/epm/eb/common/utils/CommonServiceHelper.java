package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Data set helpers.
 */
public class CommonServiceHelper {

    private CommonServiceHelper() {
    }

    /** Reads every row of the data set into a map of column name to value. */
    public static List<Map<String, Object>> transDataSet(DataSet ds) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        // A null data set gives an empty list, not an error.
        if (ds == null) {
            return rows;
        }
        String[] fields = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            // LinkedHashMap keeps the data set's column order in each row map.
            Map<String, Object> values = new LinkedHashMap<>(fields.length);
            for (String field : fields) {
                values.put(field, row.get(field));
            }
            rows.add(values);
        }
        return rows;
    }
}
