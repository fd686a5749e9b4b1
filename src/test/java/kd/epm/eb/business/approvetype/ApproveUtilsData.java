/*
 * Static helpers that seed one approval bill with its report processes, reject opinions, reject
 * status rows and workflow approval records. The bill and each process are written both as entity
 * objects through the service helpers and as raw rows in the "epm" database tables, because the
 * code under test reads from both. Each test resets the store, signs in USER and then calls these
 * helpers; USER is also written as the user on opinion and status rows.
 */
package kd.epm.eb.business.approvetype;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data of the ApproveUtils tests: bill 101 (templates 301, 302) and processes of model 1,
 * data type 11, period 12, version 13, organisation 14.
 */
final class ApproveUtilsData {

    /**
     * The shared ApproveUtils instance that all three ApproveUtils test classes call.
     */
    static final ApproveUtils AU = ApproveUtils.getInstance();

    static final long USER = 7L;

    private ApproveUtilsData() {
    }

    static void signIn(long userId) {
        // Sets the current user on the request context, which code reading the current user sees
        // for the rest of the test.
        RequestContext.get().setCurrUserId(userId);
    }

    static Timestamp time(int minute) {
        // Gives a minute of one fixed hour, padded to two digits, so time(1) is earlier than
        // time(2) and rows can be ordered by time.
        return Timestamp.valueOf(String.format("2024-01-01 10:%02d:00", minute));
    }

    static void sql(String sql, Object... params) {
        // Runs the statement on the "epm" route, writing straight to the tables and not through
        // the entity store.
        DB.execute(DBRoute.of("epm"), sql, params);
    }

    /** Values of one column, in row order. */
    static List<String> column(String column, String sql, Object... params) {
        List<String> values = new ArrayList<>(16);
        // Try-with-resources closes the DataSet even if reading fails; each value is read as a
        // string, so numbers come back as text such as "7".
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("epm"), new SqlBuilder().append(sql, params))) {
            while (ds.hasNext()) {
                values.add(ds.next().getString(column));
            }
        }
        return values;
    }

    /** Saves an object of the entity with the given field/value pairs. */
    static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments are read as name/value pairs: an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /** Bill 101 with the given templates, in the store and in t_eb_approvebill. */
    static void bill(long... templates) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eb_approvebill");
        bill.set("id", 101L);
        bill.set("billno", "AB-1");
        bill.set("approveinfo", "info");
        bill.set("modelid", 1L);
        bill.set("dim_datatype", 11L);
        bill.set("dim_period", 12L);
        bill.set("dim_version", 13L);
        bill.set("eborgid", 14L);
        for (long template : templates) {
            // One entry row per template, in argument order.
            bill.getDynamicObjectCollection("entryentity").addNew().set("tempid", template);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The raw row repeats the bill's model and dimensions; its column order differs from the
        // object's, so 13 goes to version, 12 to period and 11 to data type.
        sql("insert into t_eb_approvebill(fid, fmodelid, fdimversionnew, fdimperiodnew, fdimdatatype, feborgid) "
                + "values (?, ?, ?, ?, ?, ?)", 101L, 1L, 13L, 12L, 11L, 14L);
    }

    /** A process in the store and in t_eb_reportprocess, status "1", modifier 0. */
    static void process(long id, long template, long entity, long submitEntity, long bill) {
        save("eb_reportprocess", "id", id, "model", 1L, "datatype", 11L, "period", 12L, "version", 13L,
                "entity", entity, "template", template, "approvebill", bill, "status", "1");
        // Only the raw row carries the submitting org and modifier 0; the entity object stores
        // neither.
        sql("insert into t_eb_reportprocess(fid, fmodel, fperiod, fdatatype, fversion, fentity, fsubmitentity, "
                + "ftemplate, fapprovebill, fmodifier, fstatus) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, 1L, 12L, 11L, 13L, entity, submitEntity, template, bill, 0L, "1");
    }

    /**
     * Bill 101 (templates 301, 302); process 201 (301, org 14, bill 101), 202 (301, org 15 submitted by
     * 14, bill 101), 203 (302, org 14, no bill).
     */
    static void billWithProcesses() {
        bill(301L, 302L);
        // 202 belongs to org 15 but was submitted by org 14, and 203 uses template 302 without
        // being linked to the bill.
        process(201L, 301L, 14L, 14L, 101L);
        process(202L, 301L, 15L, 14L, 101L);
        process(203L, 302L, 14L, 14L, 0L);
    }

    /** A reject opinion row of the current instance, not discarded. */
    static void opinion(long id, long process, String mustReject, String opinion, String auditNode,
                        String rejectNode, String status, Timestamp time) {
        // The array is positional: id, process, must-reject flag, opinion, audit node, reject
        // node, status, rejecting user, time, then two fixed flags.
        AU.saveRejectOpinion(Collections.singletonList(new Object[]{id, process, mustReject, opinion, auditNode,
                rejectNode, status, USER, time, "0", "1"}));
    }

    /** A reject status row. */
    static void rejectStatus(long id, long bill, String isReject, long process, Timestamp time) {
        // With process 0 the row covers the whole bill, which the tests read as a reject on the
        // approval; with a process id it covers that report.
        AU.saveApproveBillRejectStatus(Collections.singletonList(new Object[]{id, bill, isReject, process, USER,
                time}));
    }

    /** An approval record group of bill 101 with items of the given activity ids. */
    static void record(String decisionType, String... activityIds) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("wf_approvalrecord");
        // The business key is the bill id as a string, linking these records to bill 101.
        group.set("businesskey", "101");
        group.set("decisiontype", decisionType);
        for (String activityId : activityIds) {
            DynamicObject item = group.getDynamicObjectCollection("items").addNew();
            item.set("activityid", activityId);
            // Every item gets the same time string, which the display test expects back as the
            // previous audit time.
            item.set("time", "2024-01-01 10:00");
        }
        SaveServiceHelper.save(new DynamicObject[]{group});
    }
}
