package kd.epm.eb.common.permission;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Permission constants of the budgeting application.
 */
public class EBPermission {

    /** App ids of the workflow apps, from which approval pages may be opened. */
    public static final Collection<String> wfApps =
            Collections.unmodifiableList(Arrays.asList("wftask", "wfs"));

    /**
     * This class holds constants only. wfApps is unmodifiable and rejects changes at run time.
     */
    private EBPermission() {
    }
}
