package kd.epm.eb.common.approveBill.Entity;

import java.util.List;
import java.util.Map;

/**
 * One allocation of an approval type: a template list (template type), a member range map
 * (org type) or one template with one member and range (template with org type).
 */
public class AllocateDetailRecord {

    /**
     * Which fields are set depends on the audit type. The fields of the other types stay null.
     */
    private Long recordId;
    private String recordName;
    private Long recordVersion;
    private Long template;
    private List<Long> templates;
    private Long entity;
    private Integer range;
    private Map<Long, Integer> entityRangeMap;

    public Long getRecordId() {
        return recordId;
    }

    /**
     * Takes a primitive, so passing a null Long throws NullPointerException. The getter returns
     * null until the id is set.
     */
    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public Long getRecordVersion() {
        return recordVersion;
    }

    public void setRecordVersion(long recordVersion) {
        this.recordVersion = recordVersion;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    /**
     * Templates of a template-type record; null for the other types.
     */
    public List<Long> getTemplates() {
        return templates;
    }

    /**
     * The list is kept as passed, not copied. ApproveTempType adds templates through getTemplates
     * and relies on this.
     */
    public void setTemplates(List<Long> templates) {
        this.templates = templates;
    }

    public Long getEntity() {
        return entity;
    }

    public void setEntity(Long entity) {
        this.entity = entity;
    }

    public Integer getRange() {
        return range;
    }

    public void setRange(Integer range) {
        this.range = range;
    }

    /**
     * Member (or property value) id to range index of an org-type record; null for the others.
     */
    public Map<Long, Integer> getEntityRangeMap() {
        return entityRangeMap;
    }

    public void setEntityRangeMap(Map<Long, Integer> entityRangeMap) {
        this.entityRangeMap = entityRangeMap;
    }
}
