/*
 * Tells system dimensions from user-defined ones by an exact match of the dimension number against
 * a fixed set of ten names; BizModel relies on this to number the user-defined slots.
 */
package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.common.model.Dimension;

/**
 * System and user-defined dimensions.
 */
public class BgDimensionServiceHelper {

    /** the numbers of the system dimensions; every other dimension is user-defined */
    private static final Set<String> SYSTEM_DIMENSIONS = new HashSet<>(Arrays.asList("Entity", "Account",
            "Period", "BudgetPeriod", "Version", "DataType", "AuditTrail", "Currency", "Metric", "ChangeType"));

    private BgDimensionServiceHelper() {
    }

    /**
     * Matching is case-sensitive, and a null number gives false, so it counts as user-defined.
     */
    public static boolean isSystemDimension(String dimNumber) {
        return SYSTEM_DIMENSIONS.contains(dimNumber);
    }

    public static boolean hasUserDefinedDimension(Dimension dimension) {
        return !isSystemDimension(dimension.getNumber());
    }
}
