package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;

/**
 * Audit type "0": an allocation is a list of templates.
 */
public class ApproveTempType extends ApproveBaseType {

    public ApproveTempType(IFormView view, IDataModel model) {
        super(view, model);
    }

    /**
     * Rows sharing an allocation id make one template record listing their templates; name and
     * version come from the first row.
     */
    @Override
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId,
        long templateId, long entityId, String range, String name, long dataVersion) {
        // recordMap must be shared across all rows of one read so that rows with the same pkId
        // reach one record. entityId and range are not used by this type.
        AllocateDetailRecord detailRecord = recordMap.get(pkId);
        if (detailRecord == null) {
            detailRecord = new AllocateDetailRecord();
            detailRecord.setRecordId(pkId);
            detailRecord.setRecordName(name);
            detailRecord.setRecordVersion(dataVersion);
            detailRecord.setTemplates(new ArrayList<>(16));
            recordMap.put(pkId, detailRecord);
            allocateRecord.addTemplateRecord(detailRecord);
        }
        List<Long> templates = detailRecord.getTemplates();
        // A repeated template is skipped, and the list keeps the order in which templates were
        // first seen.
        if (!templates.contains(templateId)) {
            templates.add(templateId);
        }
    }
}
