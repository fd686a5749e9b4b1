package kd.epm.eb.control.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.ControlManager;
import kd.epm.eb.control.impl.model.DataManager;

/**
 * The control request of one bill of the given entity.
 */
public class BgControlParameter implements IControlParameter {

    private final DynamicObject bizObj;

    private final String bizNo;

    private final ControlManager controlManager;

    private final DataManager dataManager;

    /**
     * @param entityNumber the bill entity, whose configuration the data manager reads
     * @param bizObj       the bill
     * @param numberProp   the bill's number field
     * @param controlType  what the run books
     */
    public BgControlParameter(String entityNumber, DynamicObject bizObj, String numberProp, ControlTypeEnum controlType) {
        this.bizObj = bizObj;
        // The number is read once, here; the id is read from the bill on each call.
        this.bizNo = bizObj.getString(numberProp);
        // Both managers are new per request, so the write-off configuration is queried at most
        // once per request.
        this.controlManager = new ControlManager(controlType);
        this.dataManager = new DataManager(entityNumber);
    }

    @Override
    public ControlManager getControlManager() {
        return controlManager;
    }

    @Override
    public DataManager getDataManager() {
        return dataManager;
    }

    @Override
    public DynamicObject getBizObj() {
        return bizObj;
    }

    @Override
    public String getBizId() {
        // Read on each call, so an id given to the bill after construction shows here, e.g. 1024
        // as "1024".
        return String.valueOf(bizObj.getLong("id"));
    }

    @Override
    public String getBizNo() {
        return bizNo;
    }
}
