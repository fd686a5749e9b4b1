package kd.epm.eb.control.utils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;

/**
 * The control record table: one row per booking, with the member id of each dimension.
 */
public class BgControlRecordUtils {

    /** the record column of each system dimension */
    private static final Map<String, String> SYSTEM_FIELDS = new LinkedHashMap<>(16);

    static {
        SYSTEM_FIELDS.put("Entity", "fentityid");
        SYSTEM_FIELDS.put("Account", "faccountid");
        SYSTEM_FIELDS.put("Period", "fperiodid");
        // Period and BudgetPeriod share one column; the select lists it once.
        SYSTEM_FIELDS.put("BudgetPeriod", "fperiodid");
        SYSTEM_FIELDS.put("Version", "fversionid");
        SYSTEM_FIELDS.put("DataType", "fdatatypeid");
        SYSTEM_FIELDS.put("AuditTrail", "faudittrailid");
        SYSTEM_FIELDS.put("Currency", "fcurrencyid");
        SYSTEM_FIELDS.put("Metric", "fmetricid");
        // fctid is also a fixed column of getSql; the column set keeps it once.
        SYSTEM_FIELDS.put("ChangeType", "fctid");
    }

    private BgControlRecordUtils() {
    }

    /** The record column of each system dimension of the business model, by dimension number. */
    public static Map<String, String> getCommFields(BizModel bizModel) {
        Map<String, String> fields = new LinkedHashMap<>(16);
        for (Dimension dimension : bizModel.getDimensions()) {
            // Dimensions without a system column, user-defined ones included, get no entry here.
            String field = SYSTEM_FIELDS.get(dimension.getNumber());
            if (field != null) {
                fields.put(dimension.getNumber(), field);
            }
        }
        return fields;
    }

    /**
     * The select of the business model's record table: bill id, reference id, bill entity, amount,
     * change type, occupation period, and the member column of every dimension.
     */
    public static StringBuilder getSql(BizModel bizModel) {
        // A set, so a column named twice appears once, in the order first added.
        Set<String> columns = new LinkedHashSet<>(16);
        columns.add("fbizid");
        columns.add("frefbizid");
        columns.add("fentitynumber");
        columns.add("famount");
        columns.add("fctid");
        columns.add("foccperiodid");
        columns.addAll(getCommFields(bizModel).values());
        for (Dimension dimension : bizModel.getDimensions()) {
            // User-defined dimensions take their slot column, e.g. slot 2 gives fuserdim2id.
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                columns.add(BgControlUtils.getUserDefinedIdField(dimension));
            }
        }
        // Has no where clause; the whole table is selected unless the caller appends one.
        return new StringBuilder("select ").append(String.join(", ", columns))
                .append(" from ").append(bizModel.getBgControlRecordTable());
    }
}
