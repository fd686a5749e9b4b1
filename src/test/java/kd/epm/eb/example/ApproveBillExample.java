package kd.epm.eb.example;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillAutoCreate;
import kd.epm.eb.business.approveBill.ApproveBillData;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;

/**
 * Submits three report templates of two sub-tasks for approval and prints the bills created.
 * Run with {@code mvn -q test-compile exec:java}.
 */
public class ApproveBillExample {

    public static void main(String[] args) {
        // Keeps the job's info log out of the printout.
        Logger.getLogger("").setLevel(Level.WARNING);
        // A signed-in user, a code rule "SPD-" for eb_approvebill and a model with the org tree
        // Group > Sales (see ApproveBillData).
        ApproveBillData data = new ApproveBillData();

        // One approval type (audit type "0": a template list) allocated to template 12.
        long budgetReview = ApproveBillData.approvalType("0", 1L, new long[]{12L, 0L, 0L});

        // Sales submits templates 11 and 12 of sub-task 21 and template 13 of sub-task 22.
        ApproveBillSubMitInfo submission = data.submission(
                new long[]{11L, 21L, 31L},
                new long[]{12L, 21L, 31L},
                new long[]{13L, 22L, 32L});

        // Each returned element is a saved bill object, reloaded below by its id.
        Object[] bills = new ApproveBillAutoCreate().createApproveBillAuto(submission);

        System.out.println("approval type of template 12: " + budgetReview + ", preset default type: "
                + ApproveTypeUtils.getInstance().getDefaultApproveType());
        for (Object saved : bills) {
            // Reloaded from the store, so the printout shows the stored billno, type and entry
            // rows.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(((DynamicObject) saved).getLong("id"), "eb_approvebill");
            String templates = bill.getDynamicObjectCollection("entryentity").stream()
                    .map(e -> e.getString("tempid")).sorted().collect(Collectors.joining(", "));
            System.out.println(bill.getString("billno") + "  approval type " + bill.getLong("approvetype")
                    + "  templates [" + templates + "]");
        }
    }
}
