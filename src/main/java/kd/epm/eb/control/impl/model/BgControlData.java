package kd.epm.eb.control.impl.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;

/**
 * The business models that a control run covers, by business model key, and the business org
 * unit that runs it.
 */
public class BgControlData {

    private final Long bizOrgUnit;

    /**
     * Insertion-ordered, so models keep the order of the keys passed in; a repeated key is stored
     * once.
     */
    private final Map<Long, BizModel> bizModels = new LinkedHashMap<>(16);

    /** Reads each business model from the store; keys with no business model are left out. */
    public BgControlData(Long bizOrgUnit, Long... bizModelKeys) {
        this.bizOrgUnit = bizOrgUnit;
        for (Long key : bizModelKeys) {
            BizModel bizModel = BizModel.load(key);
            if (bizModel != null) {
                bizModels.put(bizModel.getKey(), bizModel);
            }
        }
    }

    public Map<Long, BizModel> getBizModels() {
        return bizModels;
    }

    public Long getBizOrgUnit() {
        return bizOrgUnit;
    }
}
