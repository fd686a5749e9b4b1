package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * Budget constants.
 */
public class BgBaseConstant {

    /** the route of the budget database */
    public static final DBRoute epm = DBRoute.of("epm");

    /**
     * The class only holds constants and is never instantiated.
     */
    private BgBaseConstant() {
    }
}
