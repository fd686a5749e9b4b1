/*
 * Loads approval-type assignments from eb_approvaltypeentity into an AllocateRecord and checks a
 * proposed AllocateRecord against it, collecting the names of existing approval types whose
 * templates or entity member ranges overlap. buildAllocatedRecordFromDB keeps only rows whose
 * entry version and audit type match the header, and passes each one to the ApproveBaseType
 * subtype that getApproveType picks for its audit type. Entity overlap is decided by expanding
 * both member-and-range pairs into entity-dimension member ids through the model caches and
 * intersecting the two lists. The class also finds or creates the preset default approval type,
 * and filters entry rows down to a given data version.
 */
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveBaseType;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveEntityType;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveMixType;
import kd.epm.eb.business.approvetype.aproveAuditType.ApproveTempType;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class ApproveTypeUtils {

    /**
     * The class has no fields besides this one, so a single shared instance can serve every
     * caller.
     */
    private static final ApproveTypeUtils instance = new ApproveTypeUtils();

    public static ApproveTypeUtils getInstance() {
        return instance;
    }

    /**
     * 从数据库中构建当前字表归属的所有已使用的字表和实体成员等信息对象
     */
    public AllocateRecord buildAllocatedRecordFromDB(QFilter qFilter) {
        // The selection mixes header fields with entryentity fields, so each returned row pairs
        // the header values (id, name, audit_type, curdataversion) with the values of one entry
        // line.
        DynamicObjectCollection allocatedRecords = QueryServiceHelper.query("eb_approvaltypeentity",
                "id, name, audit_type, entryentity.template as template, entryentity.entity as entity, entryentity.entity_range as range, curdataversion, entryentity.dataversion as dataversion, entryentity.audittype as audittype", new QFilter[]{qFilter});
        // The same recordMap and allocateRecord go to every handler call, so what one row adds is
        // visible to the handlers of later rows.
        Map<Long, AllocateDetailRecord> recordMap = new HashMap<>(16);
        AllocateRecord allocateRecord = new AllocateRecord();
        // One handler per audit type is created on first use and reused. View and model are null
        // because the handlers only build records here.
        Map<String, ApproveBaseType> approveTypeMap = new HashMap<>(16);
        for (DynamicObject allocatedRecord : allocatedRecords) {
            long curDataVersion = allocatedRecord.getLong("curdataversion");
            long dataVersion = allocatedRecord.getLong("dataversion");
            String auditType = allocatedRecord.getString("audit_type");
            String entryAuditType = allocatedRecord.getString("audittype");
            // Entry lines from an older data version, or whose own audit type differs from the
            // header's, are ignored. For example, header version 3 with an entry at version 2 is
            // skipped.
            if (curDataVersion != dataVersion || !auditType.equals(entryAuditType)) {
                continue;
            }
            long pkId = allocatedRecord.getLong("id");
            long templateId = allocatedRecord.getLong("template");
            long entityId = allocatedRecord.getLong("entity");
            String range = allocatedRecord.getString("range");
            String name = allocatedRecord.getString("name");
            ApproveBaseType approveType = approveTypeMap.computeIfAbsent(auditType, k -> getApproveType(auditType, null, null));
            approveType.buildAllocatedRecordFromDB(recordMap, allocateRecord, pkId, templateId, entityId, range, name, dataVersion);
        }
        return allocateRecord;
    }

    public boolean checkRecordConflict(AllocateRecord toAllocateRecord, AllocateRecord allocatedRecord, Set<String> conflictTypeNames, Long modelId, Long viewId) {
        // Without stored assignments nothing can clash; conflictTypeNames is left as it is and
        // false is returned.
        if (allocatedRecord == null) return false;
        List<AllocateDetailRecord> entityRecords = allocatedRecord.getEntityRecords();
        List<AllocateDetailRecord> templateRecords = allocatedRecord.getTemplateRecords();
        List<AllocateDetailRecord> mixRecords = allocatedRecord.getMixRecords();

        List<AllocateDetailRecord> toAllocateTemplateRecords = toAllocateRecord.getTemplateRecords();
        List<AllocateDetailRecord> toAllocateEntityRecords = toAllocateRecord.getEntityRecords();
        List<AllocateDetailRecord> toAllocateMixRecords = toAllocateRecord.getMixRecords();

        if (toAllocateTemplateRecords.size() != 0) {
            // Only the first template record of the proposal is compared.
            AllocateDetailRecord allocateDetailRecord = toAllocateTemplateRecords.get(0);
            // A template-based proposal clashes with every existing entity-based type, whether or
            // not anything overlaps, and template overlap is then not checked.
            if (entityRecords.size() != 0) {
                entityRecords.forEach(e -> conflictTypeNames.add(e.getRecordName()));
            } else {
                List<Long> templates = allocateDetailRecord.getTemplates();
                for (AllocateDetailRecord templateRecord : templateRecords) {
                    List<Long> compareTemplates = templateRecord.getTemplates();
                    // Existing templates [1,2,3] and proposed [2,5] leave [2], which is non-empty,
                    // so the existing type is named as a conflict.
                    compareTemplates.retainAll(templates);
                    if (compareTemplates.size() != 0)
                        conflictTypeNames.add(templateRecord.getRecordName());
                }
                for (AllocateDetailRecord mixRecord : mixRecords) {
                    Long template = mixRecord.getTemplate();
                    // A mixed record clashes when its single template is one of the proposed
                    // templates.
                    if (templates.contains(template))
                        conflictTypeNames.add(mixRecord.getRecordName());
                }
            }
        }
        if (toAllocateEntityRecords.size() != 0) {
            AllocateDetailRecord allocateDetailRecord = toAllocateEntityRecords.get(0);
            // The entity case mirrors the template case: any existing template-based type is a
            // conflict outright, and only otherwise are member ranges compared.
            if (templateRecords.size() != 0) {
                templateRecords.forEach(e -> conflictTypeNames.add(e.getRecordName()));
            } else {
                Map<Long, Integer> entityRangeMap = allocateDetailRecord.getEntityRangeMap();
                for (AllocateDetailRecord entityRecord : entityRecords) {
                    Map<Long, Integer> compareEntities = entityRecord.getEntityRangeMap();
                    for (Map.Entry<Long, Integer> compareEntity : compareEntities.entrySet()) {
                        Long memberId = compareEntity.getKey();
                        Integer range = compareEntity.getValue();
                        if (checkMemberRangeConflict(entityRangeMap, memberId, range, modelId, viewId)){
                            conflictTypeNames.add(entityRecord.getRecordName());
                            // One overlapping member is enough to name this record, so its
                            // remaining members are not expanded.
                            break;
                        }
                    }
                }
                for (AllocateDetailRecord mixRecord : mixRecords) {
                    Long entity = mixRecord.getEntity();
                    Integer range = mixRecord.getRange();
                    if (checkMemberRangeConflict(entityRangeMap, entity, range, modelId, viewId))
                        conflictTypeNames.add(mixRecord.getRecordName());
                }
            }
        }
        if (toAllocateMixRecords.size() != 0) {
            // Mixed proposals are matched against all three kinds of stored record. Because the
            // names go into a set, a type that is matched several times is listed once.
            List<AllocateDetailRecord> detailRecords = matchingAllocateRecords(toAllocateMixRecords, allocatedRecord, modelId, viewId);
            detailRecords.forEach(e -> conflictTypeNames.add(e.getRecordName()));
        }
        // The result reflects the whole set, so it is also true when the caller passes in a set
        // that already holds names.
        return conflictTypeNames.size() != 0;
    }

    /**
     * 查询冲突的已关联记录
     *
     * @param toAllocateMixRecords 待分配的混合类型记录
     * @param allocatedRecord      已关联记录
     */
    public List<AllocateDetailRecord> matchingAllocateRecords(List<AllocateDetailRecord> toAllocateMixRecords, AllocateRecord allocatedRecord, Long modelId, Long viewId) {
        List<AllocateDetailRecord> matchingAllocateRecords = new ArrayList<>(16);
        List<AllocateDetailRecord> entityRecords = allocatedRecord.getEntityRecords();
        List<AllocateDetailRecord> templateRecords = allocatedRecord.getTemplateRecords();
        List<AllocateDetailRecord> mixRecords = allocatedRecord.getMixRecords();

        // If two template types list the same template id, the one processed later replaces the
        // earlier entry in this map.
        Map<Long, AllocateDetailRecord> templateTypeNameMap = new HashMap<>(16);
        for (AllocateDetailRecord templateRecord : templateRecords) {
            List<Long> compareTemplates = templateRecord.getTemplates();
            compareTemplates.forEach(e -> templateTypeNameMap.put(e, templateRecord));
        }
        // 键格式：成员id!范围
        Map<String, AllocateDetailRecord> entityTypeNameMap = new HashMap<>(16);
        for (AllocateDetailRecord entityRecord : entityRecords) {
            Map<Long, Integer> entityRangeMap = entityRecord.getEntityRangeMap();
            // For example, member 1001 with range 2 becomes the key "1001!2".
            entityRangeMap.forEach((key, value) -> entityTypeNameMap.put(key + "!" + value, entityRecord));
        }
        for (AllocateDetailRecord toAllocateMixRecord : toAllocateMixRecords) {
            Long template = toAllocateMixRecord.getTemplate();
            Long entity = toAllocateMixRecord.getEntity();
            Integer range = toAllocateMixRecord.getRange();

            // A stored template-based type that covers this proposal's template is a conflict.
            AllocateDetailRecord type = templateTypeNameMap.get(template);
            if (type != null) matchingAllocateRecords.add(type);
            StringBuilder conflictKey = new StringBuilder();
            // Only the first overlapping entity key is reported per proposed record; conflictKey
            // receives that key so the owning record can be looked up.
            if (checkMemberRangeConflict(entityTypeNameMap.keySet(), entity, range, conflictKey, modelId, viewId)) {
                matchingAllocateRecords.add(entityTypeNameMap.get(conflictKey.toString()));
            }
            for (AllocateDetailRecord mixRecord : mixRecords) {
                Long templateId = mixRecord.getTemplate();
                // A stored mixed record can only clash when it uses the same template; the member
                // ranges are then intersected.
                if (!template.equals(templateId))
                    continue;
                Long entityId = mixRecord.getEntity();
                Integer rangeIndex = mixRecord.getRange();
                if (checkMemberRangeConflict(entity, range, entityId, rangeIndex, modelId, viewId))
                    matchingAllocateRecords.add(mixRecord);
            }
        }
        return matchingAllocateRecords;
    }

    /**
     * Returns true as soon as any entry in the map overlaps the given member and range. A null map
     * counts as no overlap.
     */
    private boolean checkMemberRangeConflict(Map<Long, Integer> entityRangeMap, Long entity, Integer range, Long modelId, Long viewId) {
        if (entityRangeMap == null) return false;
        for (Map.Entry<Long, Integer> entityRange : entityRangeMap.entrySet()) {
            Long entityId = entityRange.getKey();
            Integer rangeIndex = entityRange.getValue();
            if (checkMemberRangeConflict(entity, range, entityId, rangeIndex, modelId, viewId))
                return true;
        }
        return false;
    }

    private boolean checkMemberRangeConflict(Collection<String> entityKeys, Long entity, Integer range, StringBuilder conflictKey, Long modelId, Long viewId) {
        if (entityKeys == null) return false;
        for (String entityKey : entityKeys) {
            String[] split = entityKey.split("!");
            // Keys that do not split into exactly member id and range are skipped. A part that is
            // not a number would make Long.valueOf or Integer.valueOf throw.
            if (split.length != 2) continue;
            if (checkMemberRangeConflict(entity, range, Long.valueOf(split[0]), Integer.valueOf(split[1]), modelId, viewId)) {
                conflictKey.append(entityKey);
                return true;
            }
        }
        return false;
    }

    /**
     * The caches for the model are fetched on every call. Both member-and-range pairs are expanded
     * into member-id lists, and any shared id is a clash.
     */
    private boolean checkMemberRangeConflict(Long entity, Integer range, Long entityId, Integer rangeIndex, Long modelId, Long viewId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        List<Long> members = getMemberRange(entity, range, modelCacheHelper, memberPropCache, viewId);
        List<Long> compareMembers = getMemberRange(entityId, rangeIndex, modelCacheHelper, memberPropCache, viewId);
        // The retainAll runs on the list built just above, so the cached member data is not
        // changed.
        members.retainAll(compareMembers);
        return members.size() != 0;
    }

    private List<Long> getMemberRange(Long entity, Integer range, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, Long viewId) {
        String dimNumber = SysDimensionEnum.Entity.getNumber();
        // When the id is a member of the entity dimension in this view, range selects a member set
        // around it through getMemberSort.
        Member member = modelCacheHelper.getMember(dimNumber, viewId, entity);
        List<Member> members;
        if (member == null) {
            Long dimId = modelCacheHelper.getDimension(dimNumber).getId();
            // Otherwise the id is handed to getMembersByPropValues on the entity dimension, and
            // range is not used in this branch.
            members = memberPropCache.getMembersByPropValues(dimId, viewId, entity);
        } else {
            members = modelCacheHelper.getMemberSort(dimNumber, viewId, member.getNumber(), range);
        }
        return members.stream().map(BaseCache::getId).collect(Collectors.toList());
    }

    public ApproveBaseType getApproveType(String auditType, IFormView view, IDataModel model) {
        // "0", "1" and "2" select the template, entity and mixed handlers. Any other value,
        // including null, falls back to the base handler.
        if ("0".equals(auditType)) return new ApproveTempType(view, model);
        else if ("1".equals(auditType)) return new ApproveEntityType(view, model);
        else if ("2".equals(auditType)) return new ApproveMixType(view, model);
        return new ApproveBaseType(view, model);
    }

    /**
     * 获取系统已预置的默认类型的Id，没有则进行预置后再返回
     */
    public Long getDefaultApproveType() {
        // The preset type is identified by model 0, bizmodel 0, number "default" and enabled
        // status "1".
        QFilter qFilter = new QFilter("model", "=", 0);
        qFilter.and("bizmodel", "=", 0);
        qFilter.and("number", "=", "default");
        qFilter.and("status", "=", "1");
        DynamicObject approveType = QueryServiceHelper.queryOne("eb_approvaltypeentity", "id", new QFilter[]{qFilter});
        long defaultApproveType;
        if (approveType == null) {
            // When no such row exists, a new id is generated and a row with number, localized
            // name, description and status is saved, so later calls find it through the query
            // above.
            defaultApproveType = DB.genGlobalLongId();
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
            dynamicObject.set("id", defaultApproveType);
            dynamicObject.set("number", "default");
            dynamicObject.set("name", ResManager.loadKDString("默认审批类型", "ApproveTypeUtils_1", "epm-eb-business"));
            dynamicObject.set("desc", ResManager.loadKDString("系统预置审批类型，适用于审核所有未关联审批类型的模板对应的报表；即，该类报表对应的审批单上都预置上该审批类型属性。", "ApproveTypeUtils_0", "epm-eb-business"));
            dynamicObject.set("status", "1");
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } else {
            defaultApproveType = approveType.getLong("id");
        }
        return defaultApproveType;
    }

    public List<DynamicObject> filterCurVersionData(DynamicObjectCollection records, long curDataVersion, String type) {
        List<DynamicObject> curVersionRecords = new ArrayList<>(16);
        for (DynamicObject record : records) {
            long dataVersion = record.getLong("dataversion");
            String entryAuditType = record.getString("audittype");
            // This is the same version-and-type test used when building records, with the version
            // and type supplied by the caller; type must not be null because equals is called on
            // it.
            if (curDataVersion != dataVersion || !type.equals(entryAuditType))
                continue;
            curVersionRecords.add(record);
        }
        return curVersionRecords;
    }
}
