/*
 * Builds and saves approval bills for a batch of submitted report templates. createApproveBillAuto
 * first loads the existing bills that match the submit dimensions. It splits the submitted
 * templates by subtask and then by matching approval type allocation records. It compares those
 * groups with the existing bills by approval type and version, and decides for each group whether
 * to rewrite a bill, create a new one, or hand an existing bill back for resubmission. Saving, the
 * reject-opinion update and deletion of duplicate bills run together in one new transaction. The
 * instance caches the default approval type in defaultApproveType once it is first needed.
 */
package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.ApproveBillCommon;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.approveBill.Entity.ApproveBillCreateInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Besides the cached default type, the class exposes two protected hooks: setHeasFieldsSpec, which
 * writes the dimension fields on a bill head, and saveReportData.
 */
public class ApproveBillAutoCreate {
    private static final Log log = LogFactory.getLog(ApproveBillAutoCreate.class);

    /**
     * Null until getDefaultApproveType first runs; after that it holds the loaded id for the life
     * of this instance.
     */
    private Long defaultApproveType;

    /**
     * Returns the objects returned by the batch save, followed by one new eb_approvebill object
     * per bill to resubmit, with only its id set. Returns null when nothing was saved and no bill
     * needs resubmitting.
     */
    public Object[] createApproveBillAuto(ApproveBillSubMitInfo rptInfo) {
        Map<Long, ApproveBillCreateInfo> approveBillInfos = getApproveBillInfo(rptInfo);

        // 检查需要重新提交的审批单是否已处于提交状态
        Set<Long> ids = rptInfo.getNeedReSubmitBills();
        // The resubmit set may be null here, in which case the status check is skipped; a bill in
        // status "B" aborts the whole call before anything is split or saved.
        if (ids != null) {
            for (Long id : ids) {
                ApproveBillCreateInfo approveBillCreateInfo = approveBillInfos.get(id);
                String billStatus = approveBillCreateInfo.getBillStatus();
                if ("B".equals(billStatus)) {
                    throw new KDBizException(ResManager.loadResFormat("正在提交的报表已经存在审批单【%1】", "CommitCheck_2", "epm-eb-formplugin", approveBillCreateInfo.getBillNo()));
                }
            }
        }

        // 按子任务和审批类型拆分报表
        Collection<ApproveBillSubMitInfo> subTaskRptInfos = splitApproveBill(rptInfo);

        // 需要新建或修改的审批单信息
        List<ApproveBillSubMitInfo> canSaveTaskRptInfos = new ArrayList<>(16);
        // 重新提交的审批单
        List<Long> reSubmitBills = new ArrayList<>(16);
        // 需要删除的重复审批单
        List<Long> toDelRepeatBills = new ArrayList<>(16);
        // Fills the three output lists: groups to save, existing bills to resubmit, and
        // same-version duplicates to delete.
        createOrModifyApproveBill(subTaskRptInfos, canSaveTaskRptInfos, reSubmitBills, approveBillInfos, toDelRepeatBills);


        // 组装需要保存的审批单
        List<DynamicObject> needSaveDatas = new ArrayList<>();
        // 新建审批单的编号
        Set<String> addBillNos = new HashSet<>(16);
        for (ApproveBillSubMitInfo canSaveTaskRptInfo : canSaveTaskRptInfos) {
            // A non-empty resubmit set means createOrModifyApproveBill found one existing bill of
            // the same approval type and version, so that bill is reloaded and rewritten instead
            // of creating a new one.
            if (canSaveTaskRptInfo.getNeedReSubmitBills().size() > 0) {
                DynamicObject bill = modifyApproveBill(canSaveTaskRptInfo);
                needSaveDatas.add(bill);
            } else {
                List<DynamicObject> bills = createApproveBill(canSaveTaskRptInfo);
                needSaveDatas.addAll(bills);
                // New bills have no id before saving, so their generated bill numbers are kept to
                // pick them out of the save result afterwards.
                bills.forEach(e->addBillNos.add(e.getString("billno")));
            }
        }


        // 批量保存审批单 或者 删除重复的审批单
        // 保存和删除在一起，放置事务中，保证数据的一致性
        Object[] savedBills = null;
        // Saving, reject-opinion updates and deleting duplicates share one new transaction. A
        // failure is logged, rolled back and rethrown.
        try (final TXHandle tx = TX.requiresNew("saveAndDeleteApproveBill");) {
            try {
                // 批量保存审批单
                if (needSaveDatas.size() > 0) {
                    // All bills go through one save call that uses the entity type of the first
                    // bill for the whole batch.
                    savedBills = SaveServiceHelper.save(needSaveDatas.get(0).getDataEntityType(), needSaveDatas.toArray(new Object[0]));

                    // 更新新建审批单关联报表流程的驳回意见
                    Set<Long> approveIds = new HashSet<>(16);
                    for (Object dynamic : savedBills) {
                        if (dynamic instanceof DynamicObject) {
                            DynamicObject dynamicObject = (DynamicObject)dynamic;
                            // Only newly created bills are matched here; rewritten bills keep
                            // their existing report process links untouched.
                            if (addBillNos.contains(dynamicObject.getString("billno"))) {
                                approveIds.add(dynamicObject.getLong("id"));
                            }
                        }
                    }
                    // Looks up the report processes linked to the new bills and updates their
                    // reject-opinion records inside the same transaction.
                    Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(approveIds);
                    ApproveUtils.getInstance().updateRejectOpinionInstance(reportProcessIds);
                }

                //删除需要删除的审批单
                if (toDelRepeatBills.size() > 0) {
                    // Removes the extra same-version bills that createOrModifyApproveBill
                    // collected, so only one bill per approval type version remains.
                    DeleteServiceHelper.delete("eb_approvebill",
                            new QFilter[]{
                                    new QFilter("id", "in", toDelRepeatBills),
                            });
                }
            } catch (Throwable ex) {
                // The error is logged, the transaction is marked for rollback so that no partial
                // save or delete persists, and the exception is rethrown to the caller.
                log.error("save or delete approvebill fail !" + ex.getMessage() + Arrays.toString(ex.getStackTrace()));
                tx.markRollback();
                throw ex;
            }
        }


        // 重新提交
        if (reSubmitBills.size() != 0) {
            // Resubmitted bills are appended after the saved ones; if nothing was saved, the
            // result holds only these id-only objects.
            List<Object> savedData = new ArrayList<>(16);
            if (savedBills != null) {
                savedData.addAll(Arrays.asList(savedBills));
            }

            for (Long reSubmitBill : reSubmitBills) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
                dynamicObject.set("id", reSubmitBill);
                savedData.add(dynamicObject);
            }
            savedBills = savedData.toArray();
        }

        return savedBills;
    }

    /**
     * 按审批类型将拆分后的报表与已有审批单比对
     * canSaveTaskRptInfos 为需要新建或修改的审批单信息
     * reSubmitBills 为模板已被其他审批单引用的审批单
     * toDelRepeatBills 为相同审批类型版本下重复的审批单，删除动作在事务中执行
     */
    private void createOrModifyApproveBill(Collection<ApproveBillSubMitInfo> subTaskRptInfos, List<ApproveBillSubMitInfo> canSaveTaskRptInfos, List<Long> reSubmitBills, Map<Long, ApproveBillCreateInfo> approveBillInfos, List<Long> toDelRepeatBills) {
        // With no split groups there is nothing to save, resubmit or delete.
        if (subTaskRptInfos.size() == 0) {
            return;
        }

        // 如果都不存在，则全部保存
        if (approveBillInfos.size() == 0) {
            // With no existing bills every group becomes a new bill, and each group keeps whatever
            // resubmit set it carried from the clone.
            canSaveTaskRptInfos.addAll(subTaskRptInfos);
            return;
        }

        // 审批类型作为键，相同审批类型的子任务报表合并到一个审批单
        Map<Long, ApproveBillSubMitInfo> approveTypeInRpt = subTaskRptInfos.stream().collect(Collectors.toMap(ApproveBillSubMitInfo::getApproveType, e -> e, (n1, n2) -> {
            n1.getRptTemps().addAll(n2.getRptTemps());
            n1.getSubmitDims().getTempIds().addAll(n2.getSubmitDims().getTempIds());
            return n1;
        }));
        // 一个审批类型可能对应多个审批单
        Map<Long, List<ApproveBillCreateInfo>> approveTypeInBill = new HashMap<>(16);
        // 模板ID对应的审批单
        Map<Long, ApproveBillCreateInfo> tempApproveBillMap = new HashMap<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        //遍历现有审批单数据
        approveBillInfos.values().forEach(e -> {
            // Existing bills are indexed three ways: by approval type, by all templates they hold,
            // and template to bill, where a later bill overwrites an earlier one holding the same
            // template.
            approveTypeInBill.computeIfAbsent(e.getApproveType(), k -> new ArrayList<>(16)).add(e);
            templateIds.addAll(e.getTemplates());
            e.getTemplates().forEach(k -> tempApproveBillMap.put(k, e));
        });

        for (Map.Entry<Long, ApproveBillSubMitInfo> entry : approveTypeInRpt.entrySet()) {
            Long approveTypeId = entry.getKey();
            ApproveBillSubMitInfo approveBillSubMitInfo = entry.getValue();
            List<ApproveBillCreateInfo> approveBillCreateInfos = approveTypeInBill.get(approveTypeId);
            Set<Long> tempIds = approveBillSubMitInfo.getSubmitDims().getTempIds();

            // True when at least one existing bill has the same approval type as this group.
            boolean isRefApproveBill = approveBillCreateInfos != null;
            // 其他版本的模板
            Set<Long> otherVersionTemps = new HashSet<>(16);
            // 引用的审批单ID，相同的版本为1个
            Set<Long> refApproveBills = new HashSet<>(1);

            // 筛选相同版本的引用审批单
            if (isRefApproveBill) {
                Long approveTypeVersion = approveBillSubMitInfo.getApproveTypeVersion();
                Set<Long> versions = new HashSet<>(16);
                // Same-version bills: the first one seen is kept for rewriting and any later ones
                // are queued for deletion; bills of other versions contribute their templates to
                // otherVersionTemps. Example: existing bills 11 (v3), 12 (v3) and 13 (v2) with
                // submitted version v3 give refApproveBills {11}, toDelRepeatBills {12}, and the
                // templates of 13.
                approveBillCreateInfos.forEach(e -> {
                    Long _approveTypeVersion = e.getApproveTypeVersion();
                    if (approveTypeVersion.equals(_approveTypeVersion)) {
                        if (versions.contains(_approveTypeVersion)) {
                            // 出现了相同版本的旧数据，删掉多余的审批单
                            toDelRepeatBills.add(e.getId());
                        } else {
                            versions.add(_approveTypeVersion);
                            refApproveBills.add(e.getId());
                        }
                    } else {
                        versions.add(_approveTypeVersion);
                        otherVersionTemps.addAll(e.getTemplates());
                    }
                });
            }

            // Templates of this group already held elsewhere: on other-version bills of the same
            // type, or, when no bill of this type exists, on any existing bill.
            Set<Long> refTempIds = new HashSet<>(tempIds);
            if (isRefApproveBill) {
                // 与其他版本审批单的模板取交集
                refTempIds.retainAll(otherVersionTemps);
            } else {
                // 没有相同审批类型的审批单，与所有已有审批单的模板取交集
                refTempIds.retainAll(templateIds);
            }
            if (refTempIds.size() != 0) {
                // 已被其他审批单引用的模板，记录对应审批单并从本次报表中移除
                reSubmitBills.addAll(refTempIds.stream().filter(e -> tempApproveBillMap.get(e) != null).map(e -> tempApproveBillMap.get(e).getId()).collect(Collectors.toSet()));
                tempIds.removeAll(refTempIds);
                List<ApproveBillRptTemp> temps = approveBillSubMitInfo.getRptTemps().stream().filter(e -> tempIds.contains(e.getTempId())).collect(Collectors.toList());
                approveBillSubMitInfo.setRptTemps(temps);
            }
            // tempIds is the same set held by the group's submit dims, so the removal above
            // already shrank it; a group left empty produces no bill.
            if (tempIds.size() != 0) {
                // An empty set here leads to a new bill in createApproveBillAuto, and one id leads
                // to rewriting that bill.
                approveBillSubMitInfo.setNeedReSubmitBills(refApproveBills);
                // 如果还有剩余的报表，那么还是需要保存审批单
                canSaveTaskRptInfos.add(approveBillSubMitInfo);
            }
        }
    }

    /**
     * 查询所有可以引用的审批单
     */
    private Map<Long, ApproveBillCreateInfo> getApproveBillInfo(ApproveBillSubMitInfo rptInfo) {
        // 按提交维度查询已有的审批单
        QFilter qFilter = new CommitCheck().getQFilter(rptInfo.getSubmitDims());

        // The query joins the entry rows, so each bill comes back once per template entry; the
        // loop below folds those rows into one ApproveBillCreateInfo per bill id and gathers its
        // template ids.
        String fields = "id,billno,billstatus,dim_period,dim_version,dim_datatype,entryentity.tempid as tempid,eborgid,approvetype,approvetypeversion";
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", fields, qFilter.toArray());
        Map<Long, ApproveBillCreateInfo> tempBillMap = new HashMap<>(16);
        // 将数据封装到需要的结构中
        for (DynamicObject approveBill : approveBills) {
            long billId = approveBill.getLong("id");
            ApproveBillCreateInfo approveBillCreateInfo = tempBillMap.get(billId);
            if (approveBillCreateInfo == null) {
                approveBillCreateInfo = new ApproveBillCreateInfo();
                approveBillCreateInfo.setId(billId);
                approveBillCreateInfo.setBillNo(approveBill.getString("billno"));
                approveBillCreateInfo.setBillStatus(approveBill.getString("billstatus"));
                approveBillCreateInfo.setTemplates(new HashSet<>(16));
                approveBillCreateInfo.setApproveType(approveBill.getLong("approvetype"));
                approveBillCreateInfo.setApproveTypeVersion(approveBill.getLong("approvetypeversion"));
                tempBillMap.put(billId, approveBillCreateInfo);
            }
            Set<Long> templateIds = approveBillCreateInfo.getTemplates();
            templateIds.add(approveBill.getLong("tempid"));
        }
        return tempBillMap;
    }

    /**
     * Splits the submission first by subtask and then by approval type. An exception stops the
     * loop and is logged at info level, and the groups built before it are still returned.
     */
    private Collection<ApproveBillSubMitInfo> splitApproveBill(ApproveBillSubMitInfo rptInfo) {
        // 根据子任务和审批类型将报表分成多个审批单
        Collection<ApproveBillSubMitInfo> rptInfos = new ArrayList<>(10);

        Collection<ApproveBillRptTemp> rptTemps = rptInfo.getRptTemps();
        if (rptTemps.isEmpty()) {
            return rptInfos;
        }

        // 获取所有审批类型的审批分配记录
        AllocateRecord allocateRecord = getAllApproveTypeRecords(rptInfo);
        // 根据子任务将报表进行分类
        Map<Long, List<ApproveBillRptTemp>> subTaskRptTemps = rptTemps.stream().collect(Collectors.groupingBy(ApproveBillRptTemp::getSubTaskId));
        // Subtask id to the approval type stored on the task row; subtasks without a row get 0
        // below.
        Map<Long, Long> taskIdToApTypeMap = getTaskApproveTypeId(subTaskRptTemps.keySet());

        try {
            for (Map.Entry<Long, List<ApproveBillRptTemp>> entry : subTaskRptTemps.entrySet()) {
                List<ApproveBillRptTemp> temps = entry.getValue();

                // 克隆对象，每个子任务单独一份
                ApproveBillSubMitInfo subRptInfo = (ApproveBillSubMitInfo) rptInfo.clone();


                if (temps.size() < 1) {
                    log.info("subTask is empty !");
                    continue;
                }

                // The task's own approval type goes into approvalType, which is a different field
                // from the approveType chosen later by allocation matching.
                subRptInfo.setApprovalType(taskIdToApTypeMap.getOrDefault(temps.get(0).getSubTaskId(), 0L));
                subRptInfo.setRptTemps(temps);
                // Template ids are recomputed from this subtask's templates only, so allocation
                // matching sees just them.
                subRptInfo.getSubmitDims().setTempIds(ApproveBillCommon.getTempIds(temps));

                // 按审批类型分配记录继续拆分
                rptInfos.addAll(matchingApproveTypeAndSplit(subRptInfo, allocateRecord));
            }
        } catch (Exception e) {
            log.info("split ApproveBillSubMitInfo error! " + e.getMessage() + Arrays.toString(e.getStackTrace()));
        }
        return rptInfos;
    }

    /**
     * 获取启用的审批分配记录
     */
    private AllocateRecord getAllApproveTypeRecords(ApproveBillSubMitInfo rptInfo) {
        // Filters by model, business model and status "1". When no business model was submitted,
        // one is derived from the templates' datasets: a single distinct model is used, while zero
        // or several give 0. For example, templates from models 5 and 5 give 5, and from 5 and 6
        // give 0. The derived value stays local, so the bill head's bizmodelid still comes from
        // the submit dims.
        ApproveBillSubMitDim submitDims = rptInfo.getSubmitDims();
        QFilter qFilter = new QFilter("model", "=", submitDims.getModelId());
        Long bizModelId = submitDims.getBizModelId();
        if (bizModelId == null || bizModelId == 0L) {
            // 业务模型判断逻辑，
            // 如果提交的模板来自多个业务模型，则不取业务模型
            // 如果为一个业务模型，则按业务模型取
            Set<Long> tempIds = submitDims.getTempIds();
            if (tempIds.size() != 0) {
                DynamicObjectCollection businessModel = QueryServiceHelper.query("eb_templateentity",
                        "dataset.businessmodel as businessModel",
                        new QFilter[]{
                                new QFilter("id", "in", tempIds),
                        });
                // 获取业务模型集合大小不为 1，则都不取
                Set<Long> businessModels = businessModel.stream().map(e -> e.getLong("businessModel")).collect(Collectors.toSet());
                if (businessModels.size() != 1) {
                    bizModelId = 0L;
                } else {
                    bizModelId = businessModels.iterator().next();
                }
            }
            // Reached with null only when no business model was submitted and there were no
            // template ids to derive one from.
            if (bizModelId == null) {
                bizModelId = 0L;
            }
        }
        qFilter.and("bizmodel", "=", bizModelId);
        qFilter.and(new QFilter("status", "=", "1"));
        return ApproveTypeUtils.getInstance().buildAllocatedRecordFromDB(qFilter);
    }

    /**
     * 根据启用的审批类型将子任务的报表分类
     */
    private List<ApproveBillSubMitInfo> matchingApproveTypeAndSplit(ApproveBillSubMitInfo subRptInfo, AllocateRecord allocateRecord) {
        // Builds one detail record per submitted template with the submitting org and range ONLY,
        // then lets ApproveTypeUtils return the allocation records that match. Each match is
        // handled by the first kind of data it has: an org range map, then a template list, then a
        // single template.
        List<ApproveBillSubMitInfo> rptInfos = new ArrayList<>(16);

        ApproveBillSubMitDim submitDims = subRptInfo.getSubmitDims();
        // 根据机构和提交的模板定位（组织单一范围）
        List<AllocateDetailRecord> detailRecords = new ArrayList<>(16);
        Long orgId = submitDims.getOrgId();
        Set<Long> tempIds = submitDims.getTempIds();
        for (Long tempId : tempIds) {
            AllocateDetailRecord detailRecord = new AllocateDetailRecord();
            detailRecord.setEntity(orgId);
            detailRecord.setRange(RangeEnum.ONLY.getIndex());
            detailRecord.setTemplate(tempId);
            detailRecords.add(detailRecord);
        }

        Long modelId = submitDims.getModelId();
        List<AllocateDetailRecord> matchingAllocateRecords = ApproveTypeUtils.getInstance().matchingAllocateRecords(detailRecords, allocateRecord, modelId, submitDims.getViewId());

        if (matchingAllocateRecords.size() == 0) {
            // No allocation matched, so the whole subtask goes to the default approval type; no
            // approve type version is set here and the clone keeps the one it carried.
            subRptInfo.setApproveType(getDefaultApproveType());
            // 这个任务的报表全部需要走默认审批类型
            rptInfos.add(subRptInfo);
        } else {
            // 机构在范围内或者对应模板在模板范围内，然后对模板进行分组
            try {
                List<Long> hasCreateBillTemps = new ArrayList<>(16);
                // 按单个模板匹配到的审批类型，一个审批类型一个审批单
                Map<Long, ApproveBillSubMitInfo> mixRecordMap = new HashMap<>(16);

                // 已经产生的审批类型
                Set<Long> hasCreateBillApproveTypes = new HashSet<>(16);

                // Template id to template; on duplicate ids the later one wins.
                Map<Long, ApproveBillRptTemp> tempMap = subRptInfo.getRptTemps()
                        .stream().collect(Collectors.toMap(ApproveBillRptTemp::getTempId, e -> e, (n1, n2) -> n2));
                for (AllocateDetailRecord matchingAllocateRecord : matchingAllocateRecords) {
                    Map<Long, Integer> entityRangeMap = matchingAllocateRecord.getEntityRangeMap();
                    Long recordId = matchingAllocateRecord.getRecordId();
                    //根据获取到的机构范围判断审批类型
                    if (entityRangeMap != null) {
                        // Set.add returns false for a record id already used, so each record
                        // yields at most one group; an org-range match takes the whole subtask and
                        // marks every submitted template as covered.
                        if (entityRangeMap.containsKey(orgId) && hasCreateBillApproveTypes.add(recordId)) {
                            ApproveBillSubMitInfo childRptInfo = (ApproveBillSubMitInfo) subRptInfo.clone();
                            childRptInfo.setApproveType(recordId);
                            childRptInfo.setApproveTypeVersion(matchingAllocateRecord.getRecordVersion());
                            rptInfos.add(childRptInfo);
                            hasCreateBillTemps.addAll(tempIds);
                        }
                        // A record that has a range map never falls through to template matching,
                        // even when the org is not in that map.
                        continue;
                    }

                    //按模板范围匹配
                    List<Long> templates = matchingAllocateRecord.getTemplates();
                    if (templates != null) {
                        // A record id already turned into a group, by org range or by an earlier
                        // template list, is not used again.
                        if (hasCreateBillApproveTypes.contains(recordId)) {
                            continue;
                        }

                        // Keeps only the record's templates that were actually submitted in this
                        // subtask.
                        List<ApproveBillRptTemp> temps = new ArrayList<>(16);
                        Set<Long> templateIds = new HashSet<>(16);
                        // 只取本次提交中包含的模板
                        for (Long template : templates) {
                            ApproveBillRptTemp approveBillRptTemp = tempMap.get(template);
                            if (approveBillRptTemp == null) {
                                continue;
                            }
                            temps.add(approveBillRptTemp);
                            templateIds.add(template);
                        }

                        ApproveBillSubMitInfo childRptInfo = (ApproveBillSubMitInfo) subRptInfo.clone();
                        childRptInfo.setApproveType(recordId);
                        childRptInfo.setRptTemps(temps);
                        childRptInfo.getSubmitDims().setTempIds(templateIds);
                        childRptInfo.setApproveTypeVersion(matchingAllocateRecord.getRecordVersion());
                        rptInfos.add(childRptInfo);
                        // Every template in the record is marked covered, including ones not
                        // submitted; that is harmless because only submitted ids are checked
                        // below.
                        hasCreateBillTemps.addAll(templates);
                        hasCreateBillApproveTypes.add(recordId);
                        continue;
                    }

                    // Single-template records are collected per record id: the first one creates
                    // and registers a clone with that record's version, and later ones append
                    // their template to it.
                    Long template = matchingAllocateRecord.getTemplate();
                    ApproveBillSubMitInfo childRptInfo = mixRecordMap.get(recordId);
                    Collection<ApproveBillRptTemp> temps;
                    if (childRptInfo == null) {
                        temps = new ArrayList<>(16);
                        childRptInfo = (ApproveBillSubMitInfo) subRptInfo.clone();
                        childRptInfo.setApproveType(recordId);
                        childRptInfo.setRptTemps(temps);
                        childRptInfo.getSubmitDims().setTempIds(new HashSet<>(16));
                        childRptInfo.setApproveTypeVersion(matchingAllocateRecord.getRecordVersion());
                        mixRecordMap.put(recordId, childRptInfo);
                        rptInfos.add(childRptInfo);
                    } else {
                        temps = childRptInfo.getRptTemps();
                    }


                    temps.add(tempMap.get(template));
                    childRptInfo.getSubmitDims().getTempIds().add(template);
                    hasCreateBillTemps.add(template);
                }

                // 将未在审批类型分配中出现的模板，并给默认的审批类型
                Set<Long> unmatchedTempIds = new HashSet<>(tempIds);
                unmatchedTempIds.removeAll(hasCreateBillTemps);
                if (unmatchedTempIds.size() != 0) {
                    ApproveBillSubMitInfo childRptInfo = (ApproveBillSubMitInfo) subRptInfo.clone();
                    List<ApproveBillRptTemp> temps = unmatchedTempIds.stream().map(tempMap::get).collect(Collectors.toList());
                    childRptInfo.setRptTemps(temps);
                    childRptInfo.getSubmitDims().setTempIds(unmatchedTempIds);
                    childRptInfo.setApproveType(getDefaultApproveType());
                    rptInfos.add(childRptInfo);
                }
            } catch (Exception e) {
                // On failure the groups built so far are still returned, so some templates may end
                // up in no group.
                log.info("split ApproveBillSubMitInfo error! " + e.getMessage() + Arrays.toString(e.getStackTrace()));
            }
        }
        return rptInfos;
    }

    private List<DynamicObject> createApproveBill(ApproveBillSubMitInfo rptInfo) {
        List<DynamicObject> needSaveDatas = new ArrayList<>(16);

        DynamicObject billData = setSaveBillValue(rptInfo);
        if (billData != null) {
            needSaveDatas.add(billData);
        }

        return needSaveDatas;
    }

    /**
     * Reloads the first id in the resubmit set, which createOrModifyApproveBill fills with at most
     * one id. Its entries are cleared and the header and entries are rewritten; setNumberField is
     * not called, so the bill keeps its existing number.
     */
    private DynamicObject modifyApproveBill(ApproveBillSubMitInfo rptInfo) {
        Set<Long> ids = rptInfo.getNeedReSubmitBills();
        if (ids == null || ids.size() == 0) {
            return null;
        }

        DynamicObject billData = BusinessDataServiceHelper.newDynamicObject(ApproveBillCommon.getFormId(rptInfo));
        // The entity type comes from a fresh object of the form chosen by
        // ApproveBillCommon.getFormId, so loadSingle reads the bill through that form's type.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(ids.iterator().next(), billData.getDynamicObjectType());
        DynamicObjectCollection temps = bill.getDynamicObjectCollection("entryentity");
        // 判断提交人是否就是创建人
        Long oldCreaterId = bill.getLong("createrid.id");
        // Only the bill's original creator may resubmit it; when the stored creator id is null the
        // check is skipped.
        if (oldCreaterId != null && oldCreaterId.compareTo(UserUtils.getUserId()) != 0) {
            throw new KDBizException(ResManager.loadResFormat("不是源审批单【%1】的创建人不能提交", "ApproveBillAutoCreate_0", "epm-eb-business", bill.getString("billno")));
        }
        // 删除掉旧的分录
        temps.clear();
        // 重新设置审批单的表头和分录
        setHeadFields(bill, rptInfo);
        setEntryFields(bill, rptInfo);

        return bill;
    }

    /**
     * 保存报表数据，交给子类自定义
     */
    protected void saveReportData(ApproveBillSubMitInfo rptInfo) {

    }

    /**
     * 使用编码规则生成审批单编号
     */
    private String getCodeRuleNumber(DynamicObject billData, String entityNumber) {
        // The code rule service builds the number from the entity's code rule and the bill's
        // current field values.
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        return service.getNumber(entityNumber, billData, null);
    }


    /**
     * 组装新建的审批单，最后生成单据编号
     */
    private DynamicObject setSaveBillValue(ApproveBillSubMitInfo rptInfo) {
        // Header and entries are filled before the number is generated because billData is passed
        // to the code rule service.
        DynamicObject billData = BusinessDataServiceHelper.newDynamicObject(ApproveBillCommon.getFormId(rptInfo));
        setHeadFields(billData, rptInfo);
        setEntryFields(billData, rptInfo);

        ApproveBillCommon.log("begin setNumberField", log);
        setNumberField(billData, rptInfo);
        return billData;
    }

    private void setNumberField(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
        // 获取单号
        String formId = ApproveBillCommon.getFormId(rptInfo);
        String number = getCodeRuleNumber(billData, formId);
        // A null or empty number means no code rule produced one, and the whole submission fails.
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("没有设置编码规则。", "ApproveBillAutoCreate_1", "epm-eb-business"));
        }
        billData.set("billno", number);
    }

    /**
     * Adds one entry row per distinct template id; a null or empty set adds none.
     */
    private void setEntryFields(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
        // 设置分录信息
        DynamicObjectCollection entryCollect = billData.getDynamicObjectCollection("entryentity");
        // 获取需要提交的模板集合
        Set<Long> tempids = ApproveBillCommon.getTempIds(rptInfo.getRptTemps());
        if (tempids == null) {
            return;
        }
        if (tempids.size() == 0) {
            return;
        }
        for (Long tempid : tempids) {
            DynamicObject entry = entryCollect.addNew();
            entry.set("tempid", tempid);
        }
    }

    /**
     * Fields shared by every form: the current user is both creator and handler, the status is "A"
     * and the bill type is "2".
     */
    private void setHeadFields(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
        // 提交维度
        billData.set("modelid", rptInfo.getSubmitDims().getModelId());
        billData.set("eborgid", rptInfo.getSubmitDims().getOrgId());


        // 提交人信息
        billData.set("createrid", UserUtils.getUserId());
        billData.set("createorgid", rptInfo.getCreateOrgId());
        billData.set("department", rptInfo.getDepartment());
        billData.set("position", rptInfo.getPosition());
        billData.set("createdate", TimeServiceHelper.now());

        // 设置机构主数据ID
        billData.set("eborgmasterid", getOrgMasterId(rptInfo));

        // 提交审批备注信息
        billData.set("approveinfo", rptInfo.getApproveNote());
        billData.set("billtype", "2");
        // 设置单据状态
        billData.set("billstatus", "A");

        // 提交人就是处理人
        billData.set("handler", UserUtils.getUserId());
        billData.set("dealdate", TimeServiceHelper.now());

        // Requires at least one template in rptInfo, because the source is taken from the first
        // template's task list id and iterator().next() throws on an empty collection.
        billData.set("source", rptInfo.getRptTemps().iterator().next().getTaskListId());       // 来源的子任务ID

        // The approval type, business model, commit type and bail org fields are written only for
        // the eb_approvebill form.
        if ("eb_approvebill".equals(ApproveBillCommon.getFormId(rptInfo))) {
            billData.set("approvaltype", rptInfo.getApprovalType());
            billData.set("bizmodelid", rptInfo.getSubmitDims().getBizModelId());
            billData.set("committype", rptInfo.getSubmitDims().getCommitType());
            billData.set("selectorg", rptInfo.getSubmitDims().getSelectOrg());
            billData.set("approvetype", rptInfo.getApproveType());
            billData.set("approvetypeversion", rptInfo.getApproveTypeVersion());

            // 判断是否设置履职机构
            Set<Long> bailOrgIds = rptInfo.getBailOrgIds();
            // The bail org entry is cleared before refilling, so rewriting an existing bill does
            // not duplicate rows; a null set leaves the existing rows unchanged.
            if (bailOrgIds != null) {
                DynamicObjectCollection bailOrg = billData.getDynamicObjectCollection("entryentity_bailorg");
                bailOrg.clear();
                bailOrgIds.forEach(e -> {
                    DynamicObject dynamicObject = bailOrg.addNew();
                    dynamicObject.set("bail_org", e);
                });
            }
        }

        // Called last so an override can replace any value set above.
        setHeasFieldsSpec(billData, rptInfo);
    }

    /**
     * Writes the org view, the report process type and the period, data type and version
     * dimensions; subclasses may override this.
     */
    protected void setHeasFieldsSpec(DynamicObject billData, ApproveBillSubMitInfo rptInfo) {
        billData.set("orgviewid", rptInfo.getSubmitDims().getViewId());
        billData.set("rptProcessType", Integer.valueOf(rptInfo.getRptProcessType()));

        billData.set("dim_period", rptInfo.getSubmitDims().getYearPeriodId());
        billData.set("dim_datatype", rptInfo.getSubmitDims().getDataTypeId());
        billData.set("dim_version", rptInfo.getSubmitDims().getVersionId());
    }

    /**
     * 获取提交机构的主数据ID
     *
     * @param rptInfo 需要提交的报表信息
     * @return 机构的主数据ID，查不到时为0
     */
    private Long getOrgMasterId(ApproveBillSubMitInfo rptInfo) {
        // Looks up the member row by model and org id and returns its owner id, or 0 when no row
        // matches.
        QFilter qFilter = new QFilter("model", "=", rptInfo.getSubmitDims().getModelId());
        qFilter = qFilter.and(new QFilter("id", "=", rptInfo.getSubmitDims().getOrgId()));
        String strSelectFields = "id,owner ";
        DynamicObject dy = QueryServiceHelper.queryOne("epm_entitymembertree", strSelectFields, new QFilter[]{qFilter});
        if (dy == null) {
            return 0L;
        } else {
            return dy.getLong("owner.id");
        }
    }

    /**
     * 获取子任务的审批类型
     */
    private Map<Long, Long> getTaskApproveTypeId(Set<Long> taskIds) {

        // An empty or null task set returns an empty map without running the query.
        Map<Long, Long> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(taskIds)) {
            return map;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fapprovaltypeid from t_eb_task where ");
        sqlBuilder.appendIn("fid", taskIds.toArray());
        // Plain SQL on the epm route; each task row maps fid to fapprovaltypeid, and a duplicate
        // fid keeps the last row read.
        try (DataSet ds = DB.queryDataSet("getTaskApproveTypeId", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                map.put(next.getLong("fid"), next.getLong("fapprovaltypeid"));
            }
        }
        return map;
    }

    /**
     * 获取默认的审批类型
     */
    private Long getDefaultApproveType() {
        // The default type is fetched only on the first call; later calls on the same instance
        // reuse the cached id.
        if (defaultApproveType == null) {
            defaultApproveType = ApproveTypeUtils.getInstance().getDefaultApproveType();
        }
        return defaultApproveType;
    }
}
