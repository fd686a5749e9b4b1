/*
 * Supplies a singleton of helpers for budget approval bills. They tell how a form was opened, link
 * approval bills (eb_approvebill) to report-process rows (eb_reportprocess) by dimension values,
 * and read or write approval descriptions, reject opinions, reject flags, local approval opinions,
 * read records and submit snapshots. Most methods run SQL on the "epm" route or ORM queries and
 * merge the results with workflow data from WorkflowServiceHelper. Bills and processes are matched
 * through a '!'-joined key of template, version, data type, period and entity, built in the same
 * order on both sides. Reject state lives in t_eb_approverejectstatus (flags per bill or per
 * process) and t_eb_approverejectopinion (opinions, where fiscurinstance = '1' marks the current
 * round).
 */
package kd.epm.eb.business.approvetype;

import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFJointAuditTask;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.epm.eb.business.ebupgrades.utils.UpgradesTaskUtil;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.approveBill.Entity.LocalApproveRecord;
import kd.epm.eb.common.approveBill.Entity.RejectOpinionRecord;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;

import org.apache.commons.collections4.CollectionUtils;

public class ApproveUtils {

    /**
     * Shared instance returned by getInstance(). The class has no other fields, so calls on it
     * keep no state between them.
     */
    private static final ApproveUtils instance = new ApproveUtils();

    public static ApproveUtils getInstance() {
        return ApproveUtils.instance;
    }

    /**
     * True only when a parent view exists and its page cache holds a non-empty "isNewApprovePage"
     * value. A view with no parent always gives false.
     */
    public boolean isFromAuditPage(IFormView view) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return false;
        }
        String isNewApprovePage = parentView.getPageCache().get("isNewApprovePage");
        return StringUtils.isNotEmpty(isNewApprovePage);
    }

    /**
     * Reads the "wfTaskOnlyView" custom parameter. The result is true only when its string form is
     * exactly "true" (case-sensitive); a missing parameter gives false.
     */
    public boolean isFromHasDealPage(IFormView view) {
        Object wfTaskOnlyView = view.getFormShowParameter().getCustomParam("wfTaskOnlyView");
        if (wfTaskOnlyView == null) {
            return false;
        }
        return "true".equals(wfTaskOnlyView.toString());
    }

    /**
     * 判断是否是直接从工作流应用点击进入的
     * @param view 当前页面的view
     * @param billStatus 审核单据的单据状态 单据状态为已提交的则直接从工作流应用点击进入, 否则不是从工作流应用点击进入
     * @return true 直接从工作流应用点击进入 false 不是直接从工作流应用点击进入
     */
    public boolean isFromHasDealPage(IFormView view, String billStatus) {
        // The cast requires the form to have been opened with a BillShowParameter; any other
        // show-parameter type throws ClassCastException here.
        BillShowParameter formShowParameter = (BillShowParameter) view.getFormShowParameter();
        // A form opened from any app outside EBPermission.wfApps is never treated as opened from
        // the workflow app.
        if (!EBPermission.wfApps.contains(formShowParameter.getAppId())) {
            return false;
        }
        // An explicit "onlyView" parameter decides the answer alone and skips the node and status
        // checks below. Values that cannot be converted count as false.
        Object onlyView = formShowParameter.getCustomParam("onlyView");
        if (onlyView != null) {
            return Convert.toBool(onlyView, false);
        }
        boolean isSubmitNode = false;
        // When CURNODE is present, the bill's approval records are fetched by its primary key. The
        // last '_'-separated part of the submit node id is compared with CURNODE; for example,
        // submit node "x_y_N3" matches CURNODE "N3".
        Object curNode = formShowParameter.getCustomParam("CURNODE");
        if (curNode != null) {
            Object pkId = formShowParameter.getPkId();
            List<IApprovalRecordGroup> allApprovalRecord =
                    WorkflowServiceHelper.getAllApprovalRecord(String.valueOf(pkId));
            String submitNodeId = getInstance().getSubmitNodeId(allApprovalRecord);
            if (StringUtils.isNotEmpty(submitNodeId)) {
                String[] split = submitNodeId.split("_");

                if (split[split.length - 1].equals(curNode)) {
                    isSubmitNode = true;
                }
            }
        }
        // Any bill status other than "B" gives true. For "B" the result is true only when CURNODE
        // pointed at the submit node.
        return !"B".equals(billStatus) || isSubmitNode;
    }

    public boolean isFromWfApp(IFormView view) {
        // Missing or unconvertible "isWfApp" values give false.
        Object isWfApp = view.getFormShowParameter().getCustomParam("isWfApp");
        return Convert.toBool(isWfApp, false);
    }

    /**
     * 获取审核页面报表处理对象
     * @param approveBillIds 审批单
     * @return 审批单对应报表处理对象
     */
    public Set<Long> getApproveReportProcessIds(Collection<Long> approveBillIds) {
        // An empty input returns before any SQL, so appendIn never gets an empty array.
        if (approveBillIds.size() == 0) {
            return new HashSet<>(16);
        }
        // Distinct dimension values gathered from the bills feed the IN filters of the second
        // query. Duplicates collapse in the sets.
        Set<Long> models = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        Set<Long> dataTypes = new HashSet<>(16);
        Set<Long> versions = new HashSet<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fmodelid, fdimversionnew, fdimperiodnew, fdimdatatype, feborgid " +
                "from t_eb_approvebill where ");
        sqlBuilder.appendIn("fid", approveBillIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryApproveBillPageDims", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                models.add(row.getLong("fmodelid"));
                periods.add(row.getLong("fdimperiodnew"));
                dataTypes.add(row.getLong("fdimdatatype"));
                versions.add(row.getLong("fdimversionnew"));
            }
        }

        Set<Long> allRefProcessIds = new HashSet<>(16);

        // Each IN condition is applied on its own, and the fapprovebill condition keeps only
        // processes that reference one of the input bills. The result therefore holds process ids
        // stored against those bills, not ones matched by a dimension key.
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_eb_reportprocess where ");
        sqlBuilder.appendIn("fmodel", models.toArray());
        sqlBuilder.append(" and ").appendIn("fperiod", periods.toArray());
        sqlBuilder.append(" and ").appendIn("fdatatype", dataTypes.toArray());
        sqlBuilder.append(" and ").appendIn("fversion", versions.toArray());
        sqlBuilder.append(" and ").appendIn("fapprovebill", approveBillIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryReportProcess", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long reportId = row.getLong("fid");
                allRefProcessIds.add(reportId);
            }
        }
        return allRefProcessIds;
    }

    /**
     * 获取报表处理对象引用的模板信息
     * @param processIds processId
     * @return key: processId, value:templateId
     */
    public Map<Long, Long> getProcessRefTemplateInfo(Collection<Long> processIds) {
        // Maps each process id to its ftemplate value. Ids with no row are simply absent, and an
        // empty input returns an empty map without querying.
        if (processIds.size() == 0) {
            return new HashMap<>(16);
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, ftemplate from t_eb_reportprocess where ");
        sqlBuilder.appendIn("fid", processIds.toArray());
        Map<Long, Long> refTemplateInfo = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryReportProcessTemplate", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                refTemplateInfo.put(row.getLong("fid"), row.getLong("ftemplate"));
            }
        }
        return refTemplateInfo;
    }

    /**
     * 获取审批单关联的报表处理对象信息
     * @param approveBillIds 审批单ID
     * @return 关联的报表处理对象
     */
    public Map<Long, Long> getApproveRefReportProcessInfo(Collection<Long> approveBillIds) {
        if (approveBillIds.size() == 0) {
            return new HashMap<>(16);
        }
        Set<Long> models = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        Set<Long> dataTypes = new HashSet<>(16);
        Set<Long> versions = new HashSet<>(16);
        Set<Long> entities = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);
        List<String> dimRangeList = new ArrayList<>(16);
        // Selecting entryentity.tempid gives rows at entry level, so each template entry of a bill
        // yields its own row and its own key below.
        QFilter qFilter = new QFilter("id", QCP.in, approveBillIds);
        String fields = "dim_datatype, dim_period, dim_version, eborgid, entryentity.tempid as tempid, modelid";
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill", fields,
                new QFilter[]{qFilter});
        // No matching bills means no keys to match, so an empty map is returned before the process
        // query.
        if (approveBills.size() == 0) {
            return new HashMap<>(16);
        }
        // Each row becomes a key template!version!datatype!period!entity, e.g. template 11,
        // version 22, datatype 33, period 44, entity 55 gives "11!22!33!44!55". The model goes
        // only into the SQL filter, not into the key.
        for (DynamicObject approveBill : approveBills) {
            List<String> submitInfos = new ArrayList<>(16);
            submitInfos.add(approveBill.getString("tempid"));
            templates.add(approveBill.getLong("tempid"));
            submitInfos.add(approveBill.getString("dim_version"));
            versions.add(approveBill.getLong("dim_version"));
            submitInfos.add(approveBill.getString("dim_datatype"));
            dataTypes.add(approveBill.getLong("dim_datatype"));
            submitInfos.add(approveBill.getString("dim_period"));
            periods.add(approveBill.getLong("dim_period"));
            submitInfos.add(approveBill.getString("eborgid"));
            entities.add(approveBill.getLong("eborgid"));
            models.add(approveBill.getLong("modelid"));
            dimRangeList.add(String.join("!", submitInfos));
        }
        Map<Long, Long> reportProcessInfo = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, ftemplate, fentity, fdatatype, fversion, fperiod from t_eb_reportprocess " +
                "where ");
        // The IN filters only narrow the rows. Values from different bills can combine, e.g. bills
        // (T1,P1) and (T2,P2) let a process with (T1,P2) through the SQL, but its key is not in
        // dimRangeList and it is dropped.
        sqlBuilder.appendIn("fmodel", models.toArray());
        sqlBuilder.append(" and ").appendIn("fperiod", periods.toArray());
        sqlBuilder.append(" and ").appendIn("fdatatype", dataTypes.toArray());
        sqlBuilder.append(" and ").appendIn("fversion", versions.toArray());
        sqlBuilder.append(" and ").appendIn("fentity", entities.toArray());
        sqlBuilder.append(" and ").appendIn("ftemplate", templates.toArray());
        try (DataSet ds = DB.queryDataSet("queryReportProcess", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                List<String> submitInfos = new ArrayList<>(16);
                submitInfos.add(row.getString("ftemplate"));
                submitInfos.add(row.getString("fversion"));
                submitInfos.add(row.getString("fdatatype"));
                submitInfos.add(row.getString("fperiod"));
                submitInfos.add(row.getString("fentity"));

                // The process-side key must use the same field order as the bill-side key built
                // above, or nothing matches.
                String dimRangeKey = String.join("!", submitInfos);
                if (dimRangeList.contains(dimRangeKey)) {
                    // The result maps each matched process id to its template id. Several bills
                    // sharing a key all map to the same process entry.
                    reportProcessInfo.put(row.getLong("fid"), row.getLong("ftemplate"));
                }
            }
        }
        return reportProcessInfo;
    }

    /**
     * 查询审批单，关联所有主体的报表任务
     * @param approveBillIds 审批单ID
     * @return 关联的所有主体报表任务id
     */
    public Set<Long> getApproveRefReportProcessInfoWithAllEntity(Collection<Long> approveBillIds) {
        // An empty input returns at once; otherwise the bill ids go to the shared helper with a
        // null process list, so eb_approvebill is the source.
        if (approveBillIds.size() == 0) {
            return new HashSet<>(16);
        }
        return getRefReportProcessInfoWithAllEntity(approveBillIds, null);
    }

    /**
     * 查询报表任务，关联所有主体的报表任务
     * @param processIds 报表任务ID
     * @return 关联的所有主体报表任务id
     */
    public Set<Long> getProcessRefReportProcessInfoWithAllEntity(Collection<Long> processIds) {
        // Same as the bill variant, but the given report processes are the source of the dimension
        // keys.
        if (processIds.size() == 0) {
            return new HashSet<>(16);
        }
        return getRefReportProcessInfoWithAllEntity(null, processIds);
    }

    /**
     * 查询指定任务或审批单，关联所有主体的报表任务
     * @param approveBillIds 审批单ID
     * @param processIds 报表任务id
     * @return 关联的所有主体报表任务id
     */
    private Set<Long> getRefReportProcessInfoWithAllEntity(Collection<Long> approveBillIds, Collection<Long> processIds) {
        // When both arguments are non-null, approveBillIds wins because it is tested first below.
        if (approveBillIds == null && processIds == null) {
            return new HashSet<>(16);
        }
        Set<Long> models = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        Set<Long> dataTypes = new HashSet<>(16);
        Set<Long> versions = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);
        List<String> dimRangeList = new ArrayList<>(16);
        String fields, table;
        Collection<Long> pkIds;
        // The aliases give both source entities the same field names (template, version, datatype,
        // period, entity, model), so one loop handles either source.
        if (approveBillIds != null) {
            fields = "dim_datatype as datatype, dim_period as period, dim_version as version, " +
                    "eborgid as entity, entryentity.tempid as template, modelid as model";
            table = "eb_approvebill";
            pkIds = approveBillIds;
        } else {
            fields = "datatype, period, version, entity, template, model";
            table = "eb_reportprocess";
            pkIds = processIds;
        }
        QFilter qFilter = new QFilter("id", QCP.in, pkIds);
        DynamicObjectCollection approveBills = QueryServiceHelper.query(table, fields,
                new QFilter[]{qFilter});
        if (approveBills.size() == 0) {
            return new HashSet<>(16);
        }
        // Here the entity is part of the key but not of any IN filter. Below it is compared with
        // the process's fsubmitentity, not fentity, so processes of every entity whose submitting
        // entity equals the source entity are returned.
        for (DynamicObject approveBill : approveBills) {
            List<String> submitInfos = new ArrayList<>(16);
            submitInfos.add(approveBill.getString("template"));
            templates.add(approveBill.getLong("template"));
            submitInfos.add(approveBill.getString("version"));
            versions.add(approveBill.getLong("version"));
            submitInfos.add(approveBill.getString("datatype"));
            dataTypes.add(approveBill.getLong("datatype"));
            submitInfos.add(approveBill.getString("period"));
            periods.add(approveBill.getLong("period"));
            submitInfos.add(approveBill.getString("entity"));
            models.add(approveBill.getLong("model"));
            dimRangeList.add(String.join("!", submitInfos));
        }

        Set<Long> reportProcesses = new HashSet<>(16);

        // Same narrowing pattern as getApproveRefReportProcessInfo: the IN filters prefetch
        // candidates and the exact key check below decides membership.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, ftemplate, fsubmitentity, fdatatype, fversion, fperiod from t_eb_reportprocess " +
                "where ");
        sqlBuilder.appendIn("fmodel", models.toArray());
        sqlBuilder.append(" and ").appendIn("fperiod", periods.toArray());
        sqlBuilder.append(" and ").appendIn("fdatatype", dataTypes.toArray());
        sqlBuilder.append(" and ").appendIn("fversion", versions.toArray());
        sqlBuilder.append(" and ").appendIn("ftemplate", templates.toArray());

        try (DataSet ds = DB.queryDataSet("queryReportProcess", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                List<String> submitInfos = new ArrayList<>(16);
                submitInfos.add(row.getString("ftemplate"));
                submitInfos.add(row.getString("fversion"));
                submitInfos.add(row.getString("fdatatype"));
                submitInfos.add(row.getString("fperiod"));
                // fsubmitentity sits in the last key position so it lines up with the source
                // entity appended last in the loop above.
                submitInfos.add(row.getString("fsubmitentity"));

                String dimRangeKey = String.join("!", submitInfos);
                if (dimRangeList.contains(dimRangeKey)) {
                    reportProcesses.add(row.getLong("fid"));
                }
            }
        }
        return reportProcesses;
    }


    /**
     * Copies the key set into a new HashSet, so callers can add to or remove from the result
     * without touching the map it came from.
     */
    public Set<Long> getApproveRefReportProcessIds(Collection<Long> approveBillIds) {
        Map<Long, Long> reportProcessInfo = getApproveRefReportProcessInfo(approveBillIds);
        return new HashSet<>(reportProcessInfo.keySet());
    }

    /**
     * Removes every description row of the given processes; an empty collection skips the
     * statement.
     */
    public void deleteRefApproveDesc(Collection<Long> reportProcessIds) {
        if (reportProcessIds.size() == 0) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from t_eb_approvedesc where ");
        sqlBuilder.appendIn("fprocessid", reportProcessIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    @SuppressWarnings("unchecked")
    public void saveApproveDesc(Set<Long> approveBills, String descInfo) {
        // Without description JSON nothing is written, so existing descriptions are left as they
        // are.
        if (StringUtils.isEmpty(descInfo)) {
            return;
        }
        // descInfo is parsed as a JSON object whose keys are template ids and whose values are
        // description texts; a null result is replaced by an empty map.
        Map<String, String> descMap = SerializationUtils.fromJsonString(descInfo, HashMap.class);
        if (descMap == null) {
            descMap = new HashMap<>(16);
        }
        Map<Long, String> templateDesc = new HashMap<>(16);
        // Keys are converted to Long so they can be looked up by the template id stored on each
        // process.
        descMap.forEach((key, value) -> templateDesc.put(ConvertUtils.toLong(key), value));
        // Chain: bills → processes matched by dimension key → template of each process, so each
        // process receives the text entered for its template.
        Set<Long> reportProcessIds = getApproveRefReportProcessIds(approveBills);
        Map<Long, Long> templateProcessMap = getProcessRefTemplateInfo(reportProcessIds);

        Set<Long> processIds = new HashSet<>(templateProcessMap.keySet());

        String insertsSql = "insert into t_eb_approvedesc(fid,fprocessid,fdesc) values (?,?,?)";
        String updateSql = "update t_eb_approvedesc set fdesc = ? where fprocessid = ?";
        List<Object[]> insertParams = new ArrayList<>(16);
        List<Object[]> updateParams = new ArrayList<>(16);

        // Processes that already have a description row get an update; the rest get an insert.
        Map<Long, String> approveDescMap = getApproveDescMap(processIds);
        // One new id for each process without a row: 5 processes with 2 existing rows gives 3 ids.
        // Inserts take them in order through ++index, so processes skipped for empty text leave
        // ids unused but never overrun the array.
        long[] pkIds = DB.genGlobalLongIds(processIds.size() - approveDescMap.size());
        int index = -1;
        for (Long processId : processIds) {
            Long templateId = templateProcessMap.getOrDefault(processId, 0L);
            // Existing rows are always rewritten, with "" when the JSON has no entry for the
            // template, which clears the text. New rows are inserted only for non-empty text.
            if (approveDescMap.containsKey(processId)) {
                String desc = templateDesc.getOrDefault(templateId, "");
                updateParams.add(new Object[]{desc, processId});
            } else {
                String desc = templateDesc.get(templateId);
                if (StringUtils.isNotEmpty(desc)) {
                    insertParams.add(new Object[]{pkIds[++index], processId, desc});
                }
            }
        }

        // Inserts and updates run as two separate batches on the epm route; empty batches are
        // skipped.
        if (insertParams.size() != 0) {
            DB.executeBatch(DBRoute.of("epm"), insertsSql, insertParams);
        }
        if (updateParams.size() != 0) {
            DB.executeBatch(DBRoute.of("epm"), updateSql, updateParams);
        }
    }

    public Map<Long, String> getApproveDescMap(Collection<Long> processIds) {
        Map<Long, String> approveDescMap = new HashMap<>(16);
        // A null or empty input returns an empty map without querying.
        if (processIds == null || processIds.size() == 0) {
            return approveDescMap;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid, fdesc from t_eb_approvedesc where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryApproveDesc", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // If a process has several description rows, the last one read wins.
                approveDescMap.put(row.getLong("fprocessid"), row.getString("fdesc"));
            }
        }
        return approveDescMap;
    }


    /**
     * 删除审核关联的组织
     *
     * @param canDoBills 审批单id
     */
    public void deleteRelBailOrg(Set<Long> canDoBills) {
        // Deletes the t_eb_approvebailorg rows whose fid is one of the given bill ids. It then
        // clears the eb_approvebill data-entity cache through UpgradesTaskUtil.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from " + "t_eb_approvebailorg" + " where ");
        sqlBuilder.appendIn("fid", canDoBills.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_approvebill");
    }

    /**
     * 是否不在工作流中
     * @param status 审批单状态
     * @return true 不在工作流中 false 在工作流中
     */
    public boolean notInWorkFlow(long approveBillId, String status) {
        // Bill id 0 means there is no bill, which counts as not in workflow with no workflow calls
        // made.
        if (approveBillId == 0L) {
            return true;
        }
        String businessKey = String.valueOf(approveBillId);
        // 首先判断是否在流程中
        boolean isInProcess = WorkflowServiceHelper.inProcess(businessKey);
        // A running workflow process always means the bill is in workflow, whatever its status.
        if (isInProcess) {
            return false;
        }

        // Only a completed status (matched by enum name or number) or "E" goes on to the record
        // check; any other status is treated as outside workflow.
        if (!(BgTaskStateEnum.COMPLETED.getName().equals(status)
                || BgTaskStateEnum.COMPLETED.getNumber().equals(status)
                || "E".equals(status))) {
            return true;
        }

        // A finished bill counts as workflow-approved only if workflow approval records exist for
        // it; with none it is treated as not in workflow.
        List<IApprovalRecordGroup> allApprovalRecord =
                WorkflowServiceHelper.getAllApprovalRecord(businessKey);
        return allApprovalRecord.size() == 0;
    }

    /**
     * Fills display fields (description, audit type, auditor, reject flag, reject opinion,
     * previous audit time) on the given process rows. The two id sets are supplied by the caller
     * and changed here. With a single row the method adds that row's id and bill itself; with more
     * rows it relies on the ids already in the sets.
     */
    public void updateProcessDynamics(List<DynamicObject> processDynamics, Set<Long> processIds, Set<Long> approveBillIds) {

        if (processDynamics.size() == 1) {
            DynamicObject dynamicObject = processDynamics.get(0);
            processIds.add(dynamicObject.getLong("id"));
            approveBillIds.add(dynamicObject.getLong("approvebill"));
        }

        // Bills found by dimension key are added too, and 0 is then removed, so processes without
        // a bill trigger no lookups for id 0.
        Map<Long, Long> processRefApproveBills = ApproveUtils.getInstance().getProcessRefApproveBillIdsByDim(processIds);
        approveBillIds.addAll(processRefApproveBills.values());
        approveBillIds.remove(0L);

        // All lookups run once before the loop, so each row needs only map reads. rejectStatusMap
        // is filled as a side output of getApproveRejectOpinionMap.
        Map<Long, String> approveDescMap = getApproveDescMap(processIds);
        Map<Long, String> approveBillNoMap = queryRelBillNo(approveBillIds);
        List<String> pkIds = approveBillIds.stream().map(String::valueOf).collect(Collectors.toList());
        Map<String, String> nextAuditorMap = getNextAuditor(pkIds);
        Map<String, String> preNodeAuditTime = getPreAuditTimes(pkIds);
        Map<Long, String> rejectStatusMap = new HashMap<>(16);
        Map<Long, String> rejectOpinionMap = getApproveRejectOpinionMap(processIds, rejectStatusMap);

        List<Long> _processIds = new ArrayList<>(16);
        // _processIds receives processes that have their own reject-status rows; the returned list
        // holds bills rejected at bill level.
        List<Long> inRejectApproveBills = ApproveUtils.getInstance().getInRejectApproveBills(approveBillIds, _processIds);
        for (DynamicObject processDynamic : processDynamics) {
            long processId = processDynamic.getLong("id");
            String desc = approveDescMap.get(processId);
            if (!StringUtils.isEmpty(desc)) {
                processDynamic.set("approvedesc", desc);
            }

            long approveBillId = processDynamic.getLong("approvebill");
            String billNo = approveBillNoMap.get(approveBillId);
            String status = processDynamic.getString("status");
            // Audit type is a local-approval text or a workflow text carrying the bill number. If
            // no number was found, billNo stays null and that null is written.
            if (StringUtils.isNotEmpty(billNo)) {
                if (ApproveUtils.getInstance().notInWorkFlow(approveBillId, status)) {
                    billNo = ResManager.loadKDString("本地审核", "", "");
                } else {
                    billNo = ResManager.loadKDString("工作流审核-审核单据：%s", "", "", billNo);
                }
            }
            processDynamic.set("audittype", billNo);

            // The auditor lookup uses the bill id stored on the row, before the dimension-based
            // fallback below.
            String auditor = nextAuditorMap.get(String.valueOf(approveBillId));
            if (StringUtils.isNotEmpty(auditor)) {
                processDynamic.set("auditor", auditor);
            }
            // A row without its own bill falls back to the bill found by dimension key, so the
            // reject and previous-audit-time lookups below still work for it.
            if (approveBillId == 0L) {
                Long _approveBillId = processRefApproveBills.get(processId);
                approveBillId = (_approveBillId == null ? 0L : _approveBillId);
            }
            // The reject-modified mark starts blank. It shows a check mark only when the latest
            // current-round reject status for the process is "1", and it is forced back to blank
            // when no bill could be found.
            processDynamic.set("rejecthasmodify", "");
            boolean isInReject = inRejectApproveBills.contains(approveBillId);
            if (isInReject) {
                processDynamic.set("rejecthasmodify", "");
            }
            String rejectStatus = rejectStatusMap.get(processId);
            if (StringUtils.isNotEmpty(rejectStatus)) {
                processDynamic.set("rejecthasmodify", !"1".equals(rejectStatus) ? "" : "✔");
            }
            // 本地审核时，清空驳回修改标识
            if (approveBillId == 0L) {
                processDynamic.set("rejecthasmodify", "");
            }
            // The reject opinion is shown when the bill is rejected at bill level, the process has
            // its own reject row, or the status equals the INCOMPLETE number. Discarded opinions
            // never reach rejectOpinionMap.
            if (isInReject || _processIds.contains(processId) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
                String opinion = rejectOpinionMap.get(processId);
                if (StringUtils.isNotEmpty(opinion)) {
                    processDynamic.set("rejectopinion", opinion);
                }
            }
            // Previous audit times are keyed by the bill id as a string, matching the pkIds list
            // built from approveBillIds.
            String timeStr = preNodeAuditTime.get(String.valueOf(approveBillId));
            if (StringUtils.isNotEmpty(timeStr)) {
                processDynamic.set("preaudittime", timeStr);
            }
        }
    }

    /**
     * For each bill it walks the approval record groups from last to first and skips "wait"
     * groups. It takes the time of the last child in the first group that has children; e.g.
     * groups [submit, audit, wait] give the audit group's last item time. Each bill costs one
     * workflow call.
     */
    private Map<String, String> getPreAuditTimes(List<String> pkIds) {
        Map<String, String> preAuditTimes = new HashMap<>(16);
        for (String pkId : pkIds) {
            List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(pkId);
            for (int i = allApprovalRecord.size() - 1; i >= 0; i--) {
                IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(i);
                if (!"wait".equals(approvalRecordGroup.getGroupDecisionType())) {
                    List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
                    if (children !=null && children.size() != 0) {
                        IApprovalRecordItem approvalRecordItem = children.get(children.size() - 1);
                        String time = approvalRecordItem.getTime();
                        preAuditTimes.put(pkId, time);
                        break;
                    }
                }
            }
        }
        return preAuditTimes;
    }

    /**
     * Maps bill id to bill number; ids without a bill are absent from the map.
     */
    private Map<Long, String> queryRelBillNo(Set<Long> approveBillIds) {
        QFilter qFilter = new QFilter("id", QCP.in, approveBillIds);
        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", "id, billno", new QFilter[]{qFilter});
        return bills.stream().collect(Collectors.toMap(e -> e.getLong("id"),
                e -> e.getString("billno")));
    }

    /**
     * Class.forName also runs the class's static initialisation when found. The result only tells
     * whether the class is on the classpath.
     */
    public boolean isExtClassExist(){
        boolean existClass = false;
        try{

            Class.forName("kd.bos.ext.fi.eb.ApprovalPagePlugin");
            existClass = true;
        }catch(ClassNotFoundException e){

            existClass = false;
        }
        return existClass;
    }

    /**
     * 获取审核相关参数设置
     * @return 参数值，默认值为false
     */
    public boolean getApproveParam(final Long modelId, String fieldKey) {
        // Falls back to false through the supplier when the model has no setting for fieldKey. The
        // cast expects the stored value to be a Boolean.
        return (Boolean) CommonUtils.getParamSetting(modelId, CommonUtils.APPROVE_PARAM_IDS, fieldKey, () -> false);
    }

    /**
     * Each params array must hold 11 values in column order: fid, fprocessid, fmustreject,
     * fopinion, fauditnode, frejectnode, frejectstatus, frejectuser, frejecttime, fdiscard,
     * fiscurinstance. saveTmpData builds its arrays in this order.
     */
    public void saveRejectOpinion(List<Object[]> params) {
        String sql = "insert into t_eb_approverejectopinion(fid,fprocessid,fmustreject,fopinion," +
                "fauditnode,frejectnode,frejectstatus,frejectuser,frejecttime,fdiscard,fiscurinstance)" +
                " values (?,?,?,?,?,?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.of("epm"), sql, params);

    }

    /**
     * 获取报表处理对象当前状态
     * @param reportProcessId 报表处理对象
     * @return 当前状态
     */
    public String getCurProcessStatus(Long reportProcessId) {
        // Returns null when no process has the given id.
        QFilter qFilter = new QFilter("id", QCP.equals, reportProcessId);
        DynamicObject process = QueryServiceHelper.queryOne("eb_reportprocess", "status", new QFilter[]{qFilter});
        if (process == null) {
            return null;
        }
        return process.getString("status");
    }

    /**
     * Each params array holds 8 values in the listed column order. The fisused column is not set
     * here; saveTmpData reads only rows whose fisused is '0'.
     */
    public void saveTmpRejectOpinion(List<Object[]> params) {
        String sql = "insert into t_eb_approverejectopinion_tmp(fid,fprocessid,fmustreject,fopinion,fauditnode" +
                ",frejectnode,frejectuser,frejecttime) values (?,?,?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.of("epm"), sql, params);
    }

    /**
     * 获取对应的审批单下一审核节点和审核人
     * @param pkIds 审批单id集合
     * @return 审批单id和下一审核节点和审核人的映射关系
     */
    public Map<String, String> getNextAuditor(List<String> pkIds) {
        // For each bill, entries with process status "1" give "node / participant", or just the
        // node name when the participant is blank; e.g. node "N1" with participant "P1" gives "N1
        // / P1". A later matching entry for the same bill overwrites an earlier one.
        Map<String, String> nodeMap = new HashMap<>(16);
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
        for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            String pkid = entry.getKey();
            List<BizProcessStatus> node = entry.getValue();
            node.forEach(e -> {
                if (e.getProcessStatus().equals("1")) {
                    String nodeStr = e.getCurrentNodeName();
                    String auditor = e.getParticipantName();
                    if (auditor != null && !"".equals(auditor.trim())) {
                        nodeStr = nodeStr + " / " + auditor;
                    }
                    nodeMap.put(pkid, nodeStr);
                }
            });
        }
        return nodeMap;
    }

    /**
     * Reads only current-round opinions. For each process it keeps the row with the latest reject
     * time, and the first row read is always taken even with a null time. The winner's
     * frejectstatus always goes into rejectStatusMap; its opinion goes into the result only when
     * fdiscard is '0'.
     */
    private Map<Long, String> getApproveRejectOpinionMap(Set<Long> processIds,
                                                         Map<Long, String> rejectStatusMap) {
        if (processIds.size() == 0) {
            return new HashMap<>(16);
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid, frejectstatus, fopinion, frejecttime, fdiscard " +
                "from t_eb_approverejectopinion where fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        Map<Long, Timestamp> modifyTimeMap = new HashMap<>(16);
        Map<Long, String> rejectOpinionMap = new HashMap<>(16);

        try (DataSet ds = DB.queryDataSet("queryRejectOpinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                Timestamp timestamp = modifyTimeMap.get(processId);
                // Example: rows at 09:00 then 10:00 → the 10:00 row replaces the first. A later
                // row with a null time never replaces an existing entry.
                if (timestamp == null || (rejectTime != null && timestamp.before(rejectTime))) {
                    modifyTimeMap.put(processId, rejectTime);
                    rejectStatusMap.put(processId, row.getString("frejectstatus"));
                    String discard = row.getString("fdiscard");
                    if ("0".equals(discard)) {
                        rejectOpinionMap.put(processId, row.getString("fopinion"));
                    }
                }
            }
        }
        return rejectOpinionMap;
    }

    /**
     * Builds one record per opinion row. When inWorkFlow is false, rows from every round,
     * discarded ones included, are returned.
     */
    public Map<Long, List<RejectOpinionRecord>> getApproveRejectOpinions(Set<Long> processIds,
                                                                                   boolean inWorkFlow) {
        if (processIds.size() == 0) {
            return new HashMap<>(16);
        }
        // Reject-status rows are collected first as (time, user) pairs per process. An opinion is
        // marked as rejected on the report when a status row has the same user and exactly the
        // same time.
        Map<Long, List<Pair<Timestamp, Long>>> userTimeMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid, frejectuser, frejecttime from t_eb_approverejectstatus where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryRejectStatus", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                List<Pair<Timestamp, Long>> userTimes = userTimeMap.computeIfAbsent(processId, k -> new ArrayList<>(16));
                userTimes.add(new Pair<>(row.getTimestamp("frejecttime"), row.getLong("frejectuser")));
            }
        }

        Map<Long, List<RejectOpinionRecord>> rejectOpinions = new HashMap<>(16);
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid, fopinion, fauditnode, frejectuser, frejecttime from t_eb_approverejectopinion where ");

        if (inWorkFlow) {
            sqlBuilder.append("fiscurinstance = '1' and ");
        }
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        try (DataSet ds1 = DB.queryDataSet("queryRejectOpinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds1.hasNext()) {
                Row row = ds1.next();
                Long processId = row.getLong("fprocessid");
                List<RejectOpinionRecord> rejectOpinionRecords = rejectOpinions.computeIfAbsent(processId, k -> new ArrayList<>(16));
                RejectOpinionRecord record = new RejectOpinionRecord();

                Timestamp rejectTime = row.getTimestamp("frejecttime");
                Long rejectUser = row.getLong("frejectuser");
                if (rejectTime != null) {
                    record.setTime(new Date(rejectTime.getTime()));
                    List<Pair<Timestamp, Long>> userTimes = userTimeMap.getOrDefault(processId, new ArrayList<>(16));
                    // Example: opinion by user 7 at 10:00:00 and status row (10:00:00, 7) →
                    // rejectOnReport true. A status row one millisecond off does not match.
                    List<Pair<Timestamp, Long>> collect = userTimes.stream().filter(e -> e.p1 != null && e.p1.compareTo(rejectTime) == 0
                            && e.p2 != null && e.p2.equals(rejectUser)).collect(Collectors.toList());
                    if (collect.size() != 0) {
                        record.setRejectOnReport(true);
                    }
                }
                record.setOpinion(row.getString("fopinion"));
                record.setNodeId(row.getString("fauditnode"));
                record.setUserId(rejectUser);
                rejectOpinionRecords.add(record);
            }
        }
        return rejectOpinions;
    }

    /**
     * 判断审批单是否未全部处理
     *
     * @param processIds 报表处理对象ID
     * @return 是否未全部处理
     */
    public boolean checkIsNotAllDeal(Collection<Long> processIds) {
        // True when any current-round, non-discarded must-reject opinion still has frejectstatus
        // '0', or any reject-status row of these processes still has fisreject '1'. Only whether
        // some row exists matters; an empty input gives false.
        if (processIds.size() == 0) {
            return false;
        }
        List<Long> ids = new ArrayList<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_eb_approverejectopinion where fdiscard = '0' and fmustreject = '1' and " +
                "frejectstatus = '0' and fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        try (DataSet ds = DB.queryDataSet("checkIsNotAllDeal_opinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ids.add(row.getLong("fid"));
            }
        }

        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_eb_approverejectstatus where fisreject = '1' and ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        try (DataSet ds1 = DB.queryDataSet("checkIsNotAllDeal_status", DBRoute.of("epm"), sqlBuilder)) {
            while (ds1.hasNext()) {
                Row row = ds1.next();
                ids.add(row.getLong("fid"));
            }
        }
        return ids.size() != 0;
    }


    /**
     * 获取未处理的报表处理对象
     *
     * @param processIds 报表处理对象ID
     * @return 审批单未处理的报表处理对象
     */
    public Set<String> getNotAllDealProcesses(Collection<Long> processIds) {
        // Union of the processes rejected on the report and those with unhandled must-reject
        // opinions, turned into template labels. This adds to the set returned by
        // getRejectOnReportProcessIds, which is a fresh HashSet.
        Set<Long> notDealProcessIds = getRejectOnReportProcessIds(processIds);
        Set<Long> rejectOnApproveProcessIds = getRejectOnApproveProcessIds(processIds);
        notDealProcessIds.addAll(rejectOnApproveProcessIds);
        return getTempNameNumberByProcessIds(notDealProcessIds);
    }

    /**
     * 获取任务模板编号 + 任务模板名称
     * @param notDealProcessIds 任务ID集合
     * @return 任务模板编号 + 任务模板名称
     */
    public Set<String> getTempNameNumberByProcessIds(Set<Long> notDealProcessIds) {
        return getTempNameNumberByProcessIds(notDealProcessIds, false);
    }

    /**
     * 获取任务模板编号 + 任务模板名称 或者 任务模板名称
     * @param notDealProcessIds 任务ID集合
     * @param onlyName 只获取模板名称
     * @return 报表任务对应的模板编号和模板名称
     */
    public Set<String> getTempNameNumberByProcessIds(Set<Long> notDealProcessIds, boolean onlyName) {
        // Labels are "number  name" joined by two spaces, or the name alone when onlyName is true.
        // The result is a set, so processes sharing a template give one label.
        if (notDealProcessIds.size() == 0) {
            return new HashSet<>(16);
        }
        Set<String> notDealProcesses = new HashSet<>(16);
        QFilter qFilter = new QFilter("id", QCP.in, notDealProcessIds);
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess",
                "template.name as tmpname, template.number as tmpnumber", new QFilter[]{qFilter});
        processes.forEach(e -> {
            String retString = e.getString("tmpname");
            if (!onlyName) {
                retString = e.getString("tmpnumber") + "  " + retString;
            }
            notDealProcesses.add(retString);
        });
        return notDealProcesses;
    }

    /**
     * Returns processes that have their own reject-status row still flagged '1'. An empty input
     * returns an empty set without querying.
     */
    public Set<Long> getRejectOnReportProcessIds(Collection<Long> processIds) {
        if (processIds.size() == 0) {
            return new HashSet<>(16);
        }
        Set<Long> notDealProcessIds = new HashSet<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid from t_eb_approverejectstatus where fisreject = '1' and ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        try (DataSet ds = DB.queryDataSet("checkIsNotAllDeal_status", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                notDealProcessIds.add(row.getLong("fprocessid"));
            }
        }
        return notDealProcessIds;
    }

    /**
     * Returns processes with a current-round, non-discarded must-reject opinion whose
     * frejectstatus is still '0'.
     */
    public Set<Long> getRejectOnApproveProcessIds(Collection<Long> processIds) {
        if (processIds.size() == 0) {
            return new HashSet<>(16);
        }
        Set<Long> notDealProcessIds = new HashSet<>(16);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid from t_eb_approverejectopinion where fdiscard = '0' and fmustreject = '1' " +
                "and frejectstatus = '0' and fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        try (DataSet ds1 = DB.queryDataSet("checkIsNotAllDeal_opinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds1.hasNext()) {
                Row row = ds1.next();
                notDealProcessIds.add(row.getLong("fprocessid"));
            }
        }
        return notDealProcessIds;
    }


    /**
     * 获取关联任务处于驳回状态的审批单
     *
     * @param approveBillIds 审批单ID
     * @return 关联任务处于驳回状态的审批单
     */
    public List<Long> getInRejectApproveBills(Collection<Long> approveBillIds, Collection<Long> processIds) {
        // Splits flagged status rows by fprocessid. Rows with a process id add it to the caller's
        // processIds collection, which is an output parameter. Rows with fprocessid 0 are
        // bill-level, and their bill id goes into the returned list, once per such row.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fapprovebillid, fprocessid from t_eb_approverejectstatus where " +
                "fisreject = '1' and ");
        sqlBuilder.appendIn("fapprovebillid", approveBillIds.toArray());
        List<Long> rejectApproveBills = new ArrayList<>(16);
        if (approveBillIds.size() == 0) {
            return rejectApproveBills;
        }
        try (DataSet ds = DB.queryDataSet("queryRejectedApproveBill", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                if (processId != 0) {
                    processIds.add(processId);
                } else {
                    rejectApproveBills.add(row.getLong("fapprovebillid"));
                }
            }
        }
        return rejectApproveBills;
    }

    /**
     * 根据审批单，获取关联任务在当前节点的驳回状态
     * @param approveBillIds 审批单ID
     * @return key: processId, value:1驳回 0 不驳回
     */
    public Map<Long, String> getProcessRejectStatusByApprove(Collection<Long> approveBillIds) {
        // Gives each process of the bills the fisreject value that belongs to the latest opinion
        // at the current user's current node.
        Map<Long, String> rejectProcessInfos = new HashMap<>(16);
        if (approveBillIds == null || approveBillIds.size() == 0) {
            return rejectProcessInfos;
        }
        Set<Long> reportProcessIds = getApproveRefReportProcessIds(approveBillIds);
        if (reportProcessIds.size() == 0) {
            return rejectProcessInfos;
        }

        // 获取当前节点
        Long approveBillId = approveBillIds.iterator().next();
        String businessKey = String.valueOf(approveBillId);
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, UserUtils.getUserId());
        String curNodeId = getCurNodeId(taskId);
        if (StringUtils.isEmpty(curNodeId)) {
            return rejectProcessInfos;
        }

        // Keeps the latest non-discarded current-round opinion time per process at the current
        // node.
        Map<Long, Timestamp> processRejectTimeMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid, frejecttime from t_eb_approverejectopinion where fdiscard = '0' and " +
                "fiscurinstance = '1' and fauditnode = ? and ", curNodeId);
        sqlBuilder.appendIn("fprocessid", reportProcessIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryCurNodeOpinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                Timestamp timestamp = processRejectTimeMap.get(processId);
                if (timestamp == null || timestamp.before(rejectTime)) {
                    processRejectTimeMap.put(processId, rejectTime);
                }
            }
        }

        // A status row counts only when its time equals the kept opinion time exactly. Example:
        // opinions at 09:00 and 10:00 keep 10:00, so a status row at 10:00 with fisreject '1'
        // gives "1" and a status row at 09:00 is ignored.
        sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fisreject, fprocessid, frejecttime from t_eb_approverejectstatus where ");
        sqlBuilder.appendIn("fprocessid", reportProcessIds.toArray());

        try (DataSet ds1 = DB.queryDataSet("queryRejectedApproveBill", DBRoute.of("epm"), sqlBuilder)) {
            while (ds1.hasNext()) {
                Row row = ds1.next();
                Long processId = row.getLong("fprocessid");
                // Rows with process id 0 are bill-level flags and do not belong to a single
                // process.
                if (processId == 0) {
                    continue;
                }
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                Timestamp timestamp = processRejectTimeMap.get(processId);
                if (timestamp == null || !timestamp.equals(rejectTime)) {
                    continue;
                }
                rejectProcessInfos.put(processId, row.getString("fisreject"));
            }
        }
        return rejectProcessInfos;
    }

    /**
     * Each params array holds fid, fapprovebillid, fisreject, fprocessid, frejectuser, frejecttime
     * in that order. Bill-level rows use fprocessid 0, as getInRejectApproveBills expects.
     */
    public void saveApproveBillRejectStatus(List<Object[]> params) {
        String sql = "insert into t_eb_approverejectstatus(fid,fapprovebillid,fisreject,fprocessid,frejectuser," +
                "frejecttime) values(?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.of("epm"), sql, params);
    }

    /**
     * 根据任务id 获取当前所处节点
     * @param taskId 任务ID
     * @return 当前所处节点的任务定义key
     */
    public String getCurNodeId(Long taskId) {
        // Null or 0 task ids give "" without calling workflow. Only a TaskEntityImpl result yields
        // its taskdefinitionkey; any other TaskInfo gives "".
        if (taskId == null || taskId == 0) {
            return "";
        }
        TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
        String curNodeId = "";
        if (taskInfo instanceof TaskEntityImpl) {
            TaskEntityImpl taskEntity = (TaskEntityImpl) taskInfo;
            DynamicObject dynamicObject = taskEntity.getDynamicObject();
            curNodeId = dynamicObject.getString("taskdefinitionkey");
        }
        return curNodeId;
    }


    /**
     * 报表处理对象页面是否可编辑
     * @param modelId modelId
     * @param reportProcessId reportProcessId
     * @return true 可编辑 false 不可编辑
     */
    public boolean approveEdit(Long modelId, Long reportProcessId) {
        // When the model setting is off, the answer is false with no further lookups. Otherwise
        // the process's own approvebill reference is used, or 0 when none is set.
        boolean approveEdit = CommonUtils.approveEdit(modelId);
        if (approveEdit) {
            long approveBillId = 0L;
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "approvebill",
                    new QFilter[]{new QFilter("id", QCP.equals, reportProcessId)});
            if (dy != null) {
                DynamicObject approvebill = dy.getDynamicObject("approvebill");
                if (approvebill != null) {
                    approveBillId = approvebill.getLong("id");
                }
            }
            return isNeedToDealReject(reportProcessId, approveBillId);
        }
        return false;
    }

    /**
     * 判断是否参与审核或者驳回，如果参与返回true 否则返回false
     * @param processId 报表处理对象
     * @return true 参与审核或者驳回 false 未参与审核或者驳回
     */
    public boolean isNeedToDealReject(Long processId, Long approveBillId) {
        // The answer is RejectStatus.getCanEdit() computed from the flags set by
        // getProcessRejectStatus.
        RejectStatus processRejectStatus = getProcessRejectStatus(processId, approveBillId);
        return processRejectStatus.getCanEdit();
    }

    /**
     * 根据报表处理对象和审批单判断是否在审批流中
     * @param processId 报表处理对象
     * @param approveBillId 参与审批的审批单
     * @return 相关状态
     */
    public RejectStatus getProcessRejectStatus(Long processId, Long approveBillId) {
        // Collects flags for the current user: auditor of the bill, at the submit node, process
        // rejected on the report or on approval, and user named in the latest reject node. It also
        // stores the involved process and bill ids.
        RejectStatus rejectStatus = new RejectStatus();
        List<Long> processIds = new ArrayList<>(16);
        // 获取审批单审核人
        Long userId = UserUtils.getUserId();
        String businessKey = String.valueOf(approveBillId);
        List<Long> auditors = WorkflowServiceHelper.getApproverByBusinessKey(businessKey);
        // The auditor flag is set when the current user is among the workflow approvers of the
        // bill.
        if (auditors.contains(userId)) {
            rejectStatus.setAuditor(true);
        }
        // 获取当前节点
        Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, userId);
        String curNodeId = getCurNodeId(taskId);
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(businessKey);
        String submitNodeId = getSubmitNodeId(allApprovalRecord);
        // The submit-node flag is set when the user's current task node equals the bill's submit
        // node id; no task gives "" and no match.
        if (StringUtils.isNotEmpty(submitNodeId) && submitNodeId.equals(curNodeId)) {
            rejectStatus.setSubmitNode(true);
        }

        // processIds receives processes with their own reject rows for this bill; the returned
        // list holds bill-level rejects.
        List<Long> inRejectApproveBills = getInRejectApproveBills(Collections.singleton(approveBillId), processIds);
        if (processIds.size() != 0) {
            rejectStatus.setProcessIds(new ArrayList<>(processIds));
        }

        // A process with its own reject-status row is rejected on the report; a bill-level reject
        // (row without process id) marks the bill's processes as rejected on approval.
        if (processIds.contains(processId)) {
            rejectStatus.setRejectOnReport(true);
        }
        // A bill-level reject adds every process matched to the rejected bills by dimension key,
        // so the target process is then checked against this wider set.
        if (inRejectApproveBills.size() != 0) {
            if (!rejectStatus.isRejectOnReport()) {
                rejectStatus.setRejectOnApprove(true);
            }
            rejectStatus.setApproveBills(inRejectApproveBills);
            Set<Long> approveRefReportProcessIds = getApproveRefReportProcessIds(inRejectApproveBills);
            processIds.addAll(approveRefReportProcessIds);
        }
        // A process outside every reject set returns with only the auditor and submit-node flags.
        if (!processIds.contains(processId)) {
            return rejectStatus;
        }
        String rejectNode = "";
        Timestamp timestamp = null;
        // Among non-discarded current-round opinions of all collected processes, not only the
        // target one, it keeps the frejectnode with the latest time whose value splits into
        // exactly two '#' parts.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select frejectnode, frejecttime from t_eb_approverejectopinion where " +
                "fdiscard = '0' and fiscurinstance = '1' and ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryRejectNode", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String _rejectNode = row.getString("frejectnode");
                if (StringUtils.isEmpty(_rejectNode)) {
                    continue;
                }
                String[] split = _rejectNode.split("#");
                if (split.length != 2) {
                    continue;
                }
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                if (rejectTime != null && (timestamp == null || timestamp.before(rejectTime))) {
                    timestamp = rejectTime;
                    rejectNode = _rejectNode;
                }
            }
        }

        // A reject node reads "node#user_user…". If the node equals the submit node, the submit
        // flag is set; otherwise the user list is searched for the current user. Example:
        // "N1#101_102", submit node N0, user 102 → reportCurDeal true. An empty rejectNode splits
        // into one part and sets nothing.
        String[] split = rejectNode.split("#");
        if (split.length == 2) {
            if (split[0].equals(submitNodeId)) {
                rejectStatus.setSubmitNode(true);
            } else {
                List<String> userSplit = Arrays.asList(split[1].split("_"));
                if (userSplit.contains(String.valueOf(userId))) {
                    rejectStatus.setReportCurDeal(true);
                }
            }
        }
        return rejectStatus;
    }

    /**
     * Returns the activity id of the first child of the last "submit" group that has children;
     * later submit groups overwrite earlier ones. Returns "" for null or empty records, or when no
     * submit group has children.
     */
    public String getSubmitNodeId(List<IApprovalRecordGroup> allApprovalRecord) {
        if (allApprovalRecord == null || allApprovalRecord.size() == 0) {
            return "";
        }
        String submitNodeId = "";
        for (IApprovalRecordGroup approvalRecordGroup : allApprovalRecord) {
            String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
            if (!"submit".equals(groupDecisionType)) {
                continue;
            }
            List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
            if (children != null && children.size() != 0) {
                IApprovalRecordItem item = children.get(0);
                submitNodeId = item.getActivityId();
            }
        }
        return submitNodeId;
    }

    public void updateRejectOpinionStatus(String processId) {
        if (StringUtils.isEmpty(processId)) {
            return;
        }
        // The id must be numeric; Long.parseLong throws NumberFormatException otherwise.
        long processPkId = Long.parseLong(processId);
        Map<Long, Long> map = getProcessRefApproveBillIdsByDim(Collections.singleton(processPkId));
        Long approveBillId = map.getOrDefault(processPkId, 0L);
        // When a bill is found by dimension key and the user has no reject to deal with, nothing
        // changes. Processes without such a bill always go on to the update.
        if (approveBillId != 0L && !isNeedToDealReject(processPkId, approveBillId)) {
            return;
        }
        // Ids are selected first and then updated by fid, so only non-discarded current-round
        // opinions of this process get frejectstatus '1'.
        List<Long> opinionIds = new ArrayList<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid from t_eb_approverejectopinion " +
                "where fdiscard = '0' and fiscurinstance = '1' and fprocessid = ?", processPkId);
        try (DataSet ds = DB.queryDataSet("queryOpinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                opinionIds.add(row.getLong("fid"));
            }
        }

        if (opinionIds.size() != 0) {
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_approverejectopinion set frejectstatus = '1' where " +
                    "fiscurinstance = '1' and ");
            sqlBuilder.appendIn("fid", opinionIds.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }
    }

    /**
     * 获取任务引用的审批单
     * @param processId 报表处理对象
     * @return 任务引用的审批单
     */
    public Long getProcessRefApproveBillId(Long processId) {
        // Uses the approvebill field stored on the process, unlike
        // getProcessRefApproveBillIdsByDim, which matches by dimension values.
        Map<Long, Long> processRefApproveBillIds = getProcessRefApproveBillIds(Lists.newArrayList(processId));
        Long approveBillId = processRefApproveBillIds.get(processId);
        return ConvertUtils.toLong(approveBillId);
    }

    /**
     * Maps each process id to its approvebill value; an empty input returns an empty map without
     * querying.
     */
    public Map<Long, Long> getProcessRefApproveBillIds(Collection<Long> processIds) {
        if (processIds.size() == 0) {
            return new HashMap<>(16);
        }
        Map<Long, Long> processRefApproveBillIds = new HashMap<>(16);
        String fields = "id, approvebill";
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", fields,
                new QFilter[]{new QFilter("id", QCP.in, processIds)});
        for (DynamicObject process : processes) {
            processRefApproveBillIds.put(process.getLong("id"), process.getLong("approvebill"));
        }
        return processRefApproveBillIds;
    }

    /**
     * 通过维度获取任务引用所处的审批单
     * @param processIds 任务ID集合
     * @return key:processId value:approve_bill_id
     */
    public Map<Long, Long> getProcessRefApproveBillIdsByDim(Collection<Long> processIds) {
        // Finds, for each process, the bill whose template, version, data type, period and entity
        // match. The model is neither filtered nor part of the key.
        Map<Long, Long> processRefApproveBillIds = new HashMap<>(16);
        String fields = "id, template, version, datatype, period, entity";
        Set<Long> templates = new HashSet<>(16);
        Set<Long> versions = new HashSet<>(16);
        Set<Long> dataTypes = new HashSet<>(16);
        Set<Long> periods = new HashSet<>(16);
        Set<Long> entities = new HashSet<>(16);
        Map<String, Long> dimRangeMap = new HashMap<>(16);
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_reportprocess", fields,
                new QFilter[]{new QFilter("id", QCP.in, processIds)});
        for (DynamicObject process : processes) {
            List<String> submitInfos = new ArrayList<>(16);
            templates.add(process.getLong("template"));
            submitInfos.add(process.getString("template"));
            versions.add(process.getLong("version"));
            submitInfos.add(process.getString("version"));
            dataTypes.add(process.getLong("datatype"));
            submitInfos.add(process.getString("datatype"));
            periods.add(process.getLong("period"));
            submitInfos.add(process.getString("period"));
            entities.add(process.getLong("entity"));
            submitInfos.add(process.getString("entity"));
            // Processes that share a key overwrite each other here, so only the last one read can
            // receive a bill.
            dimRangeMap.put(String.join("!", submitInfos), process.getLong("id"));
        }

        QFilter qFilter = new QFilter("dim_datatype", QCP.in, dataTypes);
        qFilter.and("dim_period", QCP.in, periods);
        qFilter.and("dim_version", QCP.in, versions);
        qFilter.and("eborgid", QCP.in, entities);
        qFilter.and("entryentity.tempid", QCP.in, templates);
        DynamicObjectCollection approveBills = QueryServiceHelper.query("eb_approvebill",
                "id, dim_datatype, dim_period, dim_version, eborgid, entryentity.tempid as tempid",
                new QFilter[]{qFilter});
        // If several bills produce the same key, the last one read wins for that process.
        for (DynamicObject approveBill : approveBills) {
            List<String> submitInfos = new ArrayList<>(16);
            submitInfos.add(approveBill.getString("tempid"));
            submitInfos.add(approveBill.getString("dim_version"));
            submitInfos.add(approveBill.getString("dim_datatype"));
            submitInfos.add(approveBill.getString("dim_period"));
            submitInfos.add(approveBill.getString("eborgid"));
            String dimRangeKey = String.join("!", submitInfos);
            Long processId = dimRangeMap.get(dimRangeKey);
            if (processId != null) {
                processRefApproveBillIds.put(processId, approveBill.getLong("id"));
            }
        }
        return processRefApproveBillIds;
    }

    /**
     * Clears every reject flag of the given bills, both bill-level and process-level rows, and
     * discards the current-round opinions of the given processes. Each statement is skipped when
     * its collection is empty.
     */
    public void updateRejectBillStatus(Collection<Long> businessKeyIds, Collection<Long> processIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        if (businessKeyIds.size() != 0) {
            sqlBuilder.append("update t_eb_approverejectstatus set fisreject = '0' where ");
            sqlBuilder.appendIn("fapprovebillid", businessKeyIds.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }
        if (processIds.size() != 0) {
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_approverejectopinion set fdiscard = '1' " +
                    "where fiscurinstance = '1' and ");
            sqlBuilder.appendIn("fprocessid", processIds.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }
    }


    public void updateRejectStatusByProcessId(Long processId) {
        updateRejectStatusByProcessIds(Collections.singleton(processId));
    }

    /**
     * Clears flags only on rows tied to these processes; bill-level rows with fprocessid 0 are
     * untouched.
     */
    public void updateRejectStatusByProcessIds(Collection<Long> processIds) {
        if (processIds.size() == 0) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_approverejectstatus set fisreject = '0' where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * Moves every opinion of the processes out of the current round, so all queries filtering on
     * fiscurinstance = '1' stop seeing them.
     */
    public void updateRejectOpinionInstance(Collection<Long> processIds) {
        if (processIds == null || processIds.size() == 0) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_approverejectopinion set fiscurinstance = '0' where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * Each params array holds fid, fprocessid, ftype, fopinion, fapprovetime, fapproveuser,
     * fmainjob in that order; an empty list does nothing.
     */
    public void saveLocalApproveOpinion(List<Object[]> params) {
        if (params.size() == 0) {
            return;
        }
        String sql = "insert into t_eb_localapproveopinion (fid, fprocessid, ftype, fopinion, " +
                "fapprovetime, fapproveuser, fmainjob) values (?, ?, ?, ?, ?, ?, ?)";
        DB.executeBatch(DBRoute.of("epm"), sql, params);
    }

    public List<LocalApproveRecord> getLocalApproveRecords(Set<Long> processIds) {
        if (processIds == null || processIds.size() == 0) {
            return new ArrayList<>(16);
        }
        List<LocalApproveRecord> records = new ArrayList<>(16);
        List<Long> userIds = new ArrayList<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select ftype, fopinion, fapprovetime, fapproveuser, fmainjob from " +
                "t_eb_localapproveopinion where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        // There is no ORDER BY, so records come back in whatever order the database returns them.
        try (DataSet ds = DB.queryDataSet("queryLocalOpinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                LocalApproveRecord record = new LocalApproveRecord();
                record.setType(row.getString("ftype"));
                record.setOpinion(row.getString("fopinion"));
                Timestamp approveTime = row.getTimestamp("fapprovetime");
                if (approveTime != null) {
                    record.setApproveTime(new Date(approveTime.getTime()));
                }
                Long user = row.getLong("fapproveuser");
                record.setApproveUser(user);
                userIds.add(user);
                record.setMainJob(row.getString("fmainjob"));
                records.add(record);
            }
        }
        Map<Long, String> nameMap = new HashMap<>(16);
        // User names and main jobs are fetched in two batch calls for all approvers, not one per
        // record.
        List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(userIds);
        Map<Long, String> userMainJobs = UserServiceHelper.getUserMainJob(userIds);
        for (Map<String, Object> userInfo : userInfos) {
            String name = userInfo.getOrDefault("name", "").toString();
            nameMap.put(ConvertUtils.toLong(userInfo.get("id")), name);
        }

        // Unknown users get an empty name. A stored main job is kept, and only an empty one is
        // filled from the user's current main job.
        records.forEach(e -> {
            e.setUserName(nameMap.getOrDefault(e.getApproveUser(), ""));
            if (StringUtils.isEmpty(e.getMainJob())) {
                e.setMainJob(userMainJobs.getOrDefault(e.getApproveUser(), ""));
            }
        });
        return records;
    }

    public void deleteApproveBillReadRecord(Collection<Long> approveBillIds) {
        // Deletes the read records of the given bills for every user.
        DeleteServiceHelper.delete("eb_approve_readrecord", new QFilter("approvebill", QCP.in, approveBillIds).toArray());
    }

    public void deleteApproveBillReadRecordByProcess(Collection<Long> processIds) {
        // Deletes the read records of the given processes for every user.
        DeleteServiceHelper.delete("eb_approve_readrecord", new QFilter("reportprocess", QCP.in, processIds).toArray());
    }

    public void saveCurApproveBillReadRecord(Long approveBillId, Long reportProcessId) {
        // Keeps at most one record per bill, process and current user: empty ids are ignored and
        // an existing record stops the insert.
        if (IDUtils.isEmptyLong(approveBillId) || IDUtils.isEmptyLong(reportProcessId)) {
            return;
        }
        QFilter qFilter = new QFilter("approvebill", QCP.equals, approveBillId);
        qFilter.and("reportprocess", QCP.equals, reportProcessId);
        qFilter.and("creater", QCP.equals, UserUtils.getUserId());
        if (QueryServiceHelper.exists("eb_approve_readrecord", qFilter.toArray())) {
            return;
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_approve_readrecord");
        object.set("approvebill", approveBillId);
        object.set("reportprocess", reportProcessId);
        object.set("creater", UserUtils.getUserId());
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * Returns the ids of the processes this user has read under the bill, or an empty set when
     * there are none.
     */
    public Set<Long> queryUserApproveBillReadRecord(Long approveBillId, Long userId) {
        QFilter qFilter = new QFilter("approvebill", QCP.equals, approveBillId);
        qFilter.and("creater", QCP.equals, userId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_approve_readrecord", "reportprocess",
                qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            return query.stream().map(e -> e.getLong("reportprocess")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    /**
     * Resets the submit data of processes and unlinks them from their bill. Processes never
     * modified (fmodifier null or 0) get status '0', others status '7'. Afterwards the
     * eb_reportprocess data-entity cache is cleared.
     */
    public void clearProcessSubmitInfo(Set<Long> savedProcessIds) {
        if (savedProcessIds.size() == 0) {
            return;
        }
        Set<Long> unSaved = new HashSet<>(16);
        Set<Long> saved = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fmodifier from t_eb_reportprocess where ");
        sqlBuilder.appendIn("fid", savedProcessIds.toArray());
        try (DataSet ds = DB.queryDataSet("queryProcess", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long modifier = row.getLong("fmodifier");
                if (modifier == null || modifier == 0L) {
                    unSaved.add(row.getLong("fid"));
                } else {
                    saved.add(row.getLong("fid"));
                }
            }
        }

        if (unSaved.size() != 0) {
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_reportprocess set fstatus = '0', " +
                    "fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
            sqlBuilder.appendIn("fid", unSaved.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }

        if (saved.size() != 0) {
            sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_eb_reportprocess set fstatus = '7', " +
                    "fsubmitdate = null, fsubmituser = 0, fsubmitentity = 0, fapprovebill = 0 where ");
            sqlBuilder.appendIn("fid", saved.toArray());
            DB.execute(DBRoute.of("epm"), sqlBuilder);
        }
        UpgradesTaskUtil.getInstance().clearDataEntityCache("eb_reportprocess");
    }

    /**
     * Collects the id of each selected row; duplicates collapse.
     */
    public Set<Long> getSelectApproveIds(DynamicObject[] dataEntities) {
        Set<Long> selectedApproveBillIds = new HashSet<>(16);
        if (dataEntities.length == 0) {
            return selectedApproveBillIds;
        }
        for (DynamicObject dataEntity : dataEntities) {
            selectedApproveBillIds.add(dataEntity.getLong("id"));
        }
        return selectedApproveBillIds;
    }

    /**
     * Writes a submit snapshot with one shared timestamp: a type "0" record per bill holding its
     * approveinfo, and a type "1" record per related process holding its description. relateid is
     * a bill id or a process id depending on the type.
     */
    public void saveSubmitInfos(Collection<Long> approveBillIds) {
        if (approveBillIds == null || approveBillIds.size() == 0) {
            return;
        }
        Date now = TimeServiceHelper.now();
        List<DynamicObject> submitInfos = new ArrayList<>(16);

        DynamicObjectCollection bills = QueryServiceHelper.query("eb_approvebill", "id, approveinfo",
                new QFilter[]{
                        new QFilter("id", QCP.in, approveBillIds)});
        bills.forEach(e -> {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_approveinforecord");
            record.set("relateid", e.getLong("id"));
            record.set("type", "0");
            record.set("submittime", now);
            record.set("approveinfo", e.getString("approveinfo"));
            submitInfos.add(record);
        });

        // Only processes matched to the bills by dimension key that already have a description row
        // produce type "1" records.
        Set<Long> reportProcessIds = getApproveRefReportProcessIds(approveBillIds);
        Map<Long, String> approveDescMap = getApproveDescMap(reportProcessIds);
        for (Map.Entry<Long, String> approveDescEntry : approveDescMap.entrySet()) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_approveinforecord");
            record.set("relateid", approveDescEntry.getKey());
            record.set("type", "1");
            record.set("submittime", now);
            record.set("approveinfo", approveDescEntry.getValue());
            submitInfos.add(record);
        }

        if (submitInfos.size() != 0) {
            SaveServiceHelper.save(submitInfos.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Uses the current user's task node (isLeaveNode false).
     */
    public boolean isJoinAuditNode(Long approveBillId) {
        return isJoinAuditNode(approveBillId, false);
    }

    /**
     * With isLeaveNode the node comes from the first child of the last approval record group, the
     * node just processed; otherwise from the current user's open task. Either path gives "" when
     * nothing is found, which makes the answer false.
     */
    public boolean isJoinAuditNode(Long approveBillId, boolean isLeaveNode) {
        if (approveBillId == null) {
            return false;
        }
        String businessKey = String.valueOf(approveBillId);
        String curNodeId;
        if (isLeaveNode) {
            List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(businessKey);
            if (allApprovalRecord == null || allApprovalRecord.size() == 0) {
                curNodeId = "";
            } else {
                IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(allApprovalRecord.size() - 1);
                List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
                if (children == null || children.size() == 0) {
                    curNodeId = "";
                } else {
                    IApprovalRecordItem iApprovalRecordItem = children.get(0);
                    curNodeId = iApprovalRecordItem.getActivityId();
                }
            }
        } else {
            Long taskId = WorkflowServiceHelper.getTaskIdByBusinessKeyAndUserId(businessKey, UserUtils.getUserId());
            curNodeId = getCurNodeId(taskId);
        }

        return isJoinAuditNode(approveBillId, curNodeId);
    }

    /**
     * 判断是否是会审节点
     * @param approveBillId 审批单ID
     * @param curNode 当前节点
     * @return true 会审节点 false 非会审节点
     */
    public boolean isJoinAuditNode(Long approveBillId, String curNode) {
        // Loads the bill, lists its workflow elements for "submit", and answers whether the
        // element with the node id is a joint-audit task. An unknown node id gives false.
        if (approveBillId == null || StringUtils.isEmpty(curNode)) {
            return false;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(approveBillId, "eb_approvebill");
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(dynamicObject, "submit");
        for (WFFlowElement element : elements) {
            String id = element.getId();
            if (curNode.equals(id)) {
                return element instanceof WFJointAuditTask;
            }
        }
        return false;
    }


    /**
     * Merges the unused temporary opinions of each process into one current-round opinion, then
     * marks the temporary rows used. Rows are read oldest first, and rows without a reject time
     * are skipped.
     */
    public void saveTmpData(Collection<Long> processIds) {
        if (processIds.size() == 0) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fprocessid,fmustreject,fopinion,fauditnode,frejectuser,frejecttime,frejectnode "
                + "from t_eb_approverejectopinion_tmp where fisused = '0' and ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        sqlBuilder.append(" order by frejecttime asc");
        List<Object[]> params = new ArrayList<>(16);
        Map<Long, Object[]> paramMap = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryTmpOpinion", DBRoute.of("epm"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long processId = row.getLong("fprocessid");
                Timestamp rejectTime = row.getTimestamp("frejecttime");
                if (rejectTime == null) {
                    continue;
                }
                // The first row seeds the array with frejectstatus '0', fdiscard '0',
                // fiscurinstance '1', and keeps its audit and reject nodes.
                Object[] object = paramMap.get(processId);
                if (object == null) {
                    String mustReject = row.getString("fmustreject");
                    String opinion = row.getString("fopinion");
                    paramMap.put(processId, new Object[]{0L, processId, mustReject, opinion,
                            row.getString("fauditnode"), row.getString("frejectnode"), "0",
                            row.getLong("frejectuser"), rejectTime, "0", "1"});
                } else {
                    // Later rows replace the opinion when theirs is non-empty, replace the
                    // must-reject value when theirs converts to true, and always move the user and
                    // time forward. Example: t1 (opinion "a"), t2 (must-reject set), t3 (opinion
                    // "b") → opinion "b", must-reject from t2, user and time from t3.
                    boolean isModifyReject = false;
                    String _opinion = row.getString("fopinion");
                    if (StringUtils.isNotEmpty(_opinion)) {
                        object[3] = _opinion;
                        object[7] = row.getLong("frejectuser");
                        object[8] = rejectTime;
                        isModifyReject = true;
                    }
                    String mustReject = row.getString("fmustreject");
                    if (Convert.toBool(mustReject, false)) {
                        object[2] = mustReject;
                        if (!isModifyReject) {
                            object[7] = row.getLong("frejectuser");
                            object[8] = rejectTime;
                            isModifyReject = true;
                        }
                    }
                    if (!isModifyReject) {
                        object[7] = row.getLong("frejectuser");
                        object[8] = rejectTime;
                    }
                }
            }
        }
        if (paramMap.size() == 0) {
            return;
        }
        // Ids are generated only after merging, one per process, replacing the 0L placeholder at
        // index 0.
        long[] pkIds = DB.genGlobalLongIds(paramMap.size());
        int index = -1;

        for (Object[] param : paramMap.values()) {
            param[0] = pkIds[++index];
            params.add(param);
        }

        ApproveUtils.getInstance().saveRejectOpinion(params);
        sqlBuilder = new SqlBuilder();
        // All temporary rows of the input processes are marked used, including rows skipped for a
        // null reject time.
        sqlBuilder.append("update t_eb_approverejectopinion_tmp set fisused = '1' where ");
        sqlBuilder.appendIn("fprocessid", processIds.toArray());
        DB.execute(DBRoute.of("epm"), sqlBuilder);
    }
}
