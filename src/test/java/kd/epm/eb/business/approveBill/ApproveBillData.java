/*
 * Builds the store content the approval-bill tests need and the inputs they pass to the job. The
 * constructor must run first after a store reset: it saves the user, code rule and org tree and
 * keeps their ids in instance fields. The static helpers save approval types and read every bill's
 * templates. The instance methods bill and submission both use the kept org and the same dimension
 * constants, so a submission finds the bills made by bill.
 */
package kd.epm.eb.business.approveBill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;

/**
 * Setup shared by the approval-bill tests and the README example: a signed-in user, a code
 * rule for eb_approvebill (prefix "SPD-") and a model whose org tree is Group with the child
 * Sales (the submitting org).
 */
public final class ApproveBillData {
    /**
     * Dimension ids shared by bill() and submission(); the two must agree for a submission to
     * match an existing bill.
     */
    public static final long MODEL = 1L;
    public static final long BIZ_MODEL = 2L;
    public static final long PERIOD = 3L;
    public static final long VERSION = 4L;
    public static final long DATA_TYPE = 5L;

    /**
     * The signed-in user's id, also the creator the tests pass to bill().
     */
    public final long user;
    /**
     * Group, the top member of the tree (parent 0).
     */
    public final long root;
    /**
     * Sales, the root's child and the org every submission comes from.
     */
    public final long org;
    /**
     * bos_org id saved as Sales' owner; bills made by the job carry it as eborgmasterid.
     */
    public final long orgMaster;

    public ApproveBillData() {
        user = save("bos_user", "name", "Ann", "mainjob", "Planner");
        // Sets the current user before any bill is saved, so creator checks compare against this
        // id.
        RequestContext.get().setCurrUserId(user);
        // lastnumber 0, so with prefix SPD- the first generated number is SPD-0001.
        save("bos_coderule", "billentity", "eb_approvebill", "prefix", "SPD-", "lastnumber", 0L);
        long dim = save("epm_dimension", "number", "Entity", "name", "Entity", "model", MODEL);
        root = save("epm_entitymembertree", "number", "Group", "name", "Group", "model", MODEL,
                "dimension", dim, "parent", 0L, "view", 0L);
        orgMaster = save("bos_org", "name", "Sales");
        org = save("epm_entitymembertree", "number", "Sales", "name", "Sales", "model", MODEL,
                "dimension", dim, "parent", root, "view", 0L, "owner", orgMaster);
    }

    /** Saves an object with the given property/value pairs and returns its id. */
    public static long save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // values alternate property name and value; an odd count fails on values[i + 1].
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        // Takes the id from the first and only object the save returns.
        return SaveServiceHelper.save(new DynamicObject[]{obj})[0].getLong("id");
    }

    /**
     * An enabled approval type of the model and business model, at the given version; each row
     * is {template, entity, range index}.
     */
    public static long approvalType(String auditType, long version, long[]... rows) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
        type.set("name", "type" + auditType);
        type.set("model", MODEL);
        type.set("bizmodel", BIZ_MODEL);
        type.set("status", "1");
        type.set("audit_type", auditType);
        // The header's current version and each row's dataversion get the same value, so the rows
        // belong to the current version.
        type.set("curdataversion", version);
        DynamicObjectCollection entries = type.getDynamicObjectCollection("entryentity");
        for (long[] row : rows) {
            DynamicObject entry = entries.addNew();
            entry.set("template", row[0]);
            entry.set("entity", row[1]);
            // The range index is stored as text.
            entry.set("entity_range", String.valueOf(row[2]));
            // Each row repeats the record's audit type.
            entry.set("audittype", auditType);
            entry.set("dataversion", version);
        }
        return SaveServiceHelper.save(new DynamicObject[]{type})[0].getLong("id");
    }

    /** An existing bill of the submitting org and dims holding the templates. */
    public long bill(String billNo, long approveType, long version, String status, long creator, long... templates) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        bill.set("billno", billNo);
        bill.set("billstatus", status);
        bill.set("createrid", creator);
        bill.set("modelid", MODEL);
        bill.set("eborgid", org);
        bill.set("dim_period", PERIOD);
        bill.set("dim_version", VERSION);
        bill.set("dim_datatype", DATA_TYPE);
        bill.set("approvetype", approveType);
        // Tests pass a version lower than the type's curdataversion to make an outdated bill.
        bill.set("approvetypeversion", version);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        for (long template : templates) {
            entries.addNew().set("tempid", template);
        }
        return SaveServiceHelper.save(new DynamicObject[]{bill})[0].getLong("id");
    }

    /** A submission for the org; each template is {template, sub-task, task list}. */
    public ApproveBillSubMitInfo submission(long[]... temps) {
        ApproveBillSubMitInfo info = new ApproveBillSubMitInfo();
        ApproveBillSubMitDim dims = info.getSubmitDims();
        dims.setModelId(MODEL);
        dims.setBizModelId(BIZ_MODEL);
        dims.setOrgId(org);
        // View 0 matches the view of the tree members saved in the constructor.
        dims.setViewId(0L);
        dims.setYearPeriodId(PERIOD);
        dims.setVersionId(VERSION);
        dims.setDataTypeId(DATA_TYPE);
        dims.setCommitType("0");
        dims.setSelectOrg("0");
        info.setRptProcessType("1");
        info.setApproveNote("please approve");
        for (long[] temp : temps) {
            ApproveBillRptTemp rptTemp = new ApproveBillRptTemp();
            rptTemp.setTempId(temp[0]);
            rptTemp.setSubTaskId(temp[1]);
            rptTemp.setTaskListId(temp[2]);
            info.getRptTemps().add(rptTemp);
        }
        return info;
    }

    /** The template ids of every stored bill, by bill id. */
    public static Map<Long, Set<Long>> billTemplates() {
        // A HashMap, so bill order is not fixed; tests take the only key or compare whole maps.
        Map<Long, Set<Long>> bills = new HashMap<>(16);
        // One row per bill entry, so a bill with several templates appears several times and is
        // merged under its id.
        for (DynamicObject row : QueryServiceHelper.query("eb_approvebill", "id, entryentity.tempid as tempid", null)) {
            bills.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(16)).add(row.getLong("tempid"));
        }
        return bills;
    }
}
