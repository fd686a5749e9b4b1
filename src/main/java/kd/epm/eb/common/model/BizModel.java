package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * A business model: the dimensions that budget control books on, within a model, and the table
 * that holds its control records. Read from the store entity {@code eb_businessmodel}: id (the
 * key), number, name, model (the model id), recordtable, and entry {@code dimensions} (dimension:
 * the {@code epm_dimension} id), in dimension order.
 */
public class BizModel {

    public static final String ENTITY = "eb_businessmodel";

    /** the record table when the business model names none */
    public static final String DEFAULT_RECORD_TABLE = "t_eb_bgcontrolrecord";

    private final Long key;

    private final String number;

    /**
     * Despite the name, this is the model id (field model). The business model's own id is key.
     */
    private final Long id;

    private final String bgControlRecordTable;

    private final List<Dimension> dimensions;

    private BizModel(Long key, String number, Long id, String bgControlRecordTable, List<Dimension> dimensions) {
        this.key = key;
        this.number = number;
        this.id = id;
        this.bgControlRecordTable = bgControlRecordTable;
        this.dimensions = dimensions;
    }

    /**
     * Reads the business model with this key, or null when there is none.
     */
    public static BizModel load(Long key) {
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(key, ENTITY);
        if (bizModel == null) {
            return null;
        }
        List<Long> dimIds = new ArrayList<>(16);
        for (DynamicObject row : bizModel.getDynamicObjectCollection("dimensions")) {
            dimIds.add(row.getLong("dimension"));
        }
        Map<Long, DynamicObject> dimRows = new HashMap<>(16);
        // One query fetches every dimension row, and the map restores entry order in the loop
        // below.
        for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "id, number, shortnumber",
                new QFilter[]{new QFilter("id", "in", dimIds)})) {
            dimRows.put(row.getLong("id"), row);
        }
        List<Dimension> dimensions = new ArrayList<>(dimIds.size());
        int userDefined = 0;
        for (Long dimId : dimIds) {
            DynamicObject row = dimRows.get(dimId);
            // A dimension missing from epm_dimension is skipped and takes no slot, so later
            // user-defined dimensions move up.
            if (row == null) {
                continue;
            }
            String number = row.getString("number");
            // Only user-defined dimensions count, in entry order: Entity, Dept, Account, Project
            // give 0, 1, 0, 2.
            int index = BgDimensionServiceHelper.isSystemDimension(number) ? 0 : ++userDefined;
            dimensions.add(new Dimension(dimId, number, row.getString("shortnumber"), index));
        }
        // A null or empty record table falls back to DEFAULT_RECORD_TABLE.
        String table = bizModel.getString("recordtable");
        return new BizModel(key, bizModel.getString("number"), bizModel.getLong("model"),
                StringUtils.isEmpty(table) ? DEFAULT_RECORD_TABLE : table, dimensions);
    }

    /** the business model id */
    public Long getKey() {
        return key;
    }

    public String getNumber() {
        return number;
    }

    /** the id of the model that the business model belongs to */
    public Long getId() {
        return id;
    }

    public String getBgControlRecordTable() {
        return bgControlRecordTable;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    /** the members and dimensions of the model */
    public IModelCacheHelper getModelCache() {
        // The helper is keyed by the model id, not by the business model key.
        return ModelCacheContext.getOrCreate(id);
    }
}
