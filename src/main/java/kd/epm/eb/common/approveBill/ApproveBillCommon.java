package kd.epm.eb.common.approveBill;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Helpers shared by the approval-bill jobs.
 */
public class ApproveBillCommon {

    /** The bill form used when a submission names none. */
    private static final String DEFAULT_FORM_ID = "eb_approvebill";

    private ApproveBillCommon() {
    }

    /**
     * The bill form of a submission: the form it names, else eb_approvebill.
     */
    public static String getFormId(ApproveBillSubMitInfo rptInfo) {
        String formId = rptInfo.getFormId();
        if (StringUtils.isEmpty(formId)) {
            return DEFAULT_FORM_ID;
        }
        return formId;
    }

    /**
     * A mutable set of the template ids of the given report templates.
     */
    public static Set<Long> getTempIds(Collection<ApproveBillRptTemp> temps) {
        Set<Long> tempIds = new HashSet<>(16);
        // A null collection gives an empty set, so the result is never null.
        if (temps == null) {
            return tempIds;
        }
        for (ApproveBillRptTemp temp : temps) {
            // Duplicate ids collapse into one. A null element in temps throws
            // NullPointerException.
            tempIds.add(temp.getTempId());
        }
        return tempIds;
    }

    public static void log(String msg, Log log) {
        // Always written at info level.
        log.info(msg);
    }
}
