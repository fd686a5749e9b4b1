package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Business model settings read from the store.
 */
public class BusinessModelServiceHelper {

    /**
     * This is an eagerly created singleton with no state.
     */
    private static final BusinessModelServiceHelper instance = new BusinessModelServiceHelper();

    private BusinessModelServiceHelper() {
    }

    public static BusinessModelServiceHelper getInstance() {
        return instance;
    }

    /**
     * The view of a dimension that a business model uses (`eb_bizmodeldimview`: model, bizmodel,
     * dimnumber, view), or 0 (the dimension's own tree) when none is set.
     */
    public Long getViewId(Long bizModelId, String dimNumber, Long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bizmodel", "=", bizModelId);
        qFilter.and("dimnumber", "=", dimNumber);
        DynamicObject row = QueryServiceHelper.queryOne("eb_bizmodeldimview", "view", new QFilter[]{qFilter});
        // No row means view 0, which the cache Dimension treats as the dimension's own tree.
        return row == null ? 0L : row.getLong("view");
    }
}
