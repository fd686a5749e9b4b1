package kd.epm.eb.control.face;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.impl.model.ControlManager;
import kd.epm.eb.control.impl.model.DataManager;

/**
 * The control request of one bill: the bill, what the run books, and the bill's configuration.
 */
public interface IControlParameter {

    /** what the run books (execute or occupation) */
    ControlManager getControlManager();

    /** the configuration of the bill entity, write-off included */
    DataManager getDataManager();

    /** the bill being controlled */
    DynamicObject getBizObj();

    /** the bill's id, as text (as the control records hold it) */
    String getBizId();

    /** the bill's number */
    String getBizNo();
}
