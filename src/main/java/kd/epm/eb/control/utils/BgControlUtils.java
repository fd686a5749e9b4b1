package kd.epm.eb.control.utils;

import kd.epm.eb.common.model.Dimension;

/**
 * Budget control helpers.
 */
public class BgControlUtils {

    private BgControlUtils() {
    }

    /**
     * The control record column of a user-defined dimension, by its slot in the business model:
     * {@code fuserdim1id}, {@code fuserdim2id}, ...
     */
    public static String getUserDefinedIdField(Dimension dimension) {
        // The index is used as given with no range check, e.g. index 3 gives fuserdim3id.
        return "fuserdim" + dimension.getUserDefinedIndex() + "id";
    }
}
