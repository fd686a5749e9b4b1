package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * Reads control schemes from the store.
 */
public class BgControlSchemeUtils {

    private BgControlSchemeUtils() {
    }

    /**
     * The schemes of a bill entity on the run's business models, grouped by scheme key, in saved
     * order. Empty when the bill entity has no configuration.
     */
    public static Map<String, Collection<BgControlScheme>> query(BgControlData controlData, String entityNumber) {
        Map<String, Collection<BgControlScheme>> schemes = new LinkedHashMap<>(16);
        // No models in the run means no schemes; the store is not queried.
        if (controlData.getBizModels().isEmpty()) {
            return schemes;
        }
        // the scheme's bill is the control configuration (eb_bgcontrolbill) of that bill entity
        QFilter filter = new QFilter("bill.number", "=", entityNumber);
        filter.and("bizmodel", "in", controlData.getBizModels().keySet());
        // Ordered by id, so schemes of one key keep their saved order.
        for (DynamicObject row : QueryServiceHelper.query(BgControlScheme.ENTITY, "id", new QFilter[]{filter}, "id")) {
            // Each scheme is loaded in full by id, one load per row, since the constructor reads
            // the dimfields entry.
            BgControlScheme scheme = new BgControlScheme(BusinessDataServiceHelper.loadSingle(row.getLong("id"), BgControlScheme.ENTITY));
            // Schemes sharing a number are grouped under that one key.
            schemes.computeIfAbsent(scheme.getSchemeKey(), k -> new ArrayList<>(4)).add(scheme);
        }
        return schemes;
    }
}
