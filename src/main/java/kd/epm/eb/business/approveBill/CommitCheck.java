package kd.epm.eb.business.approveBill;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;

/**
 * Checks made when reports are submitted for approval.
 */
public class CommitCheck {

    /**
     * Filter on eb_approvebill for the bills of the same model, org, period, version and data
     * type as the submission.
     */
    public QFilter getQFilter(ApproveBillSubMitDim submitDims) {
        // All five conditions are joined with and, so a bill matches only when it agrees with the
        // submission on every one of them.
        QFilter qFilter = new QFilter("modelid", "=", submitDims.getModelId());
        qFilter.and("eborgid", "=", submitDims.getOrgId());
        qFilter.and("dim_period", "=", submitDims.getYearPeriodId());
        qFilter.and("dim_version", "=", submitDims.getVersionId());
        qFilter.and("dim_datatype", "=", submitDims.getDataTypeId());
        return qFilter;
    }
}
