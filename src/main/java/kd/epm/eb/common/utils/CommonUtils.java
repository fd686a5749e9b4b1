package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * Parameter settings of a model. They are saved in entity eb_modelparam, one row per model and
 * parameter id (fields model, param), each setting a field of that row.
 */
public class CommonUtils {

    /** Parameter ids of the approval settings. */
    public static final List<Long> APPROVE_PARAM_IDS = Arrays.asList(12L, 14L);

    private CommonUtils() {
    }

    /**
     * The value of field fieldKey in the model's settings of the given parameter ids, taken from
     * the first id (in list order) whose row holds a value; the default when none does.
     */
    public static Object getParamSetting(Long modelId, List<Long> paramIds, String fieldKey,
                                         Supplier<Object> defaultValue) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("param", "in", paramIds);
        // fieldKey goes into the select list as it is, so it must name a field of eb_modelparam.
        DynamicObjectCollection rows = QueryServiceHelper.query("eb_modelparam", "param, " + fieldKey,
                new QFilter[]{filter});
        Map<Long, Object> values = new HashMap<>(16);
        for (DynamicObject row : rows) {
            Object value = row.get(fieldKey);
            // Null values are skipped so that a later id in the list can supply the setting.
            if (value != null) {
                // putIfAbsent keeps the first non-null value when one param has several rows.
                values.putIfAbsent(row.getLong("param"), value);
            }
        }
        // Ids are tried in list order, so with 12 and 14 a value under 12 wins over one under 14.
        for (Long paramId : paramIds) {
            Object value = values.get(paramId);
            if (value != null) {
                return value;
            }
        }
        // The supplier runs only when no id has a value.
        return defaultValue.get();
    }

    /**
     * @return the model's approval setting "approveedit": reports may be edited during approval
     */
    public static boolean approveEdit(Long modelId) {
        return Convert.toBool(getParamSetting(modelId, APPROVE_PARAM_IDS, "approveedit", () -> false), false);
    }
}
