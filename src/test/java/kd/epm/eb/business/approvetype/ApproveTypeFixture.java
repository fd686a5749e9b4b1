/*
 * Seeds the store for the approval-type tests and gives them small builders. Creating an instance
 * saves, in field order, the org dimension, its member tree, a custom property with two values, a
 * template catalog tree and three templates. The constructor body then links V1 to A2 and B; field
 * initializers run before it, so every id already exists. Static helpers save approval types from
 * row arrays, build the filter of the fixture's model and enabled types, and assemble the
 * allocation page whose trees and labels the page classes read and write.
 */
package kd.epm.eb.business.approvetype;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;

/**
 * Shared setup of the approval type tests: an org tree Entity > A > (A1 > A11, A2), Entity > B;
 * property P with values V1 (on A2 and B) and V2; catalogs with templates T1 (C1), T2 (C2) and
 * T3 (C1, not published).
 */
final class ApproveTypeFixture {

    /**
     * Model and business model ids that every saved row and modelFilter use.
     */
    static final long MODEL = 7L;
    static final long BIZMODEL = 8L;
    /**
     * Must come before the members, whose member() calls read dim; the field order here is the
     * save order.
     */
    final long dim = save("epm_dimension", "number", "Entity", "name", "Org", "model", MODEL);
    /**
     * Parent 0 marks the top member; view 0 is the default tree, while tests pass another view id
     * for a second tree.
     */
    final long root = member("Entity", 0, 0);
    final long a = member("A", root, 0);
    final long a1 = member("A1", a, 0);
    final long a11 = member("A11", a1, 0);
    final long a2 = member("A2", a, 0);
    final long b = member("B", root, 0);
    final long prop = save("epm_customproperty", "number", "P", "name", "nP", "model", MODEL, "dimension", dim);
    final long v1 = save("epm_custompropvalue", "number", "V1", "name", "nV1", "model", MODEL, "property", prop);
    final long v2 = save("epm_custompropvalue", "number", "V2", "name", "nV2", "model", MODEL, "property", prop);
    final long catRoot = save("eb_templatecatalog", "number", "root", "name", "all", "model", MODEL, "parent", 0L);
    /**
     * sequence puts C2 (1) before C1 (2), the order the page tests expect in the template tree.
     */
    final long c1 = save("eb_templatecatalog", "number", "C1", "name", "nC1", "model", MODEL, "parent", catRoot, "sequence", 2);
    final long c2 = save("eb_templatecatalog", "number", "C2", "name", "nC2", "model", MODEL, "parent", catRoot, "sequence", 1);
    final long dataset = save("eb_dataset", "model", MODEL, "businessmodel", BIZMODEL);
    final long t1 = template("T1", c1, "B");
    final long t2 = template("T2", c2, "");
    /**
     * Status "C" keeps T3 out of the template tree in the page tests, while "B" and an empty
     * status both appear there.
     */
    final long t3 = template("T3", c1, "C");

    ApproveTypeFixture() {
        save("epm_memberpropvalue", "model", MODEL, "member", a2, "propvalue", v1);
        save("epm_memberpropvalue", "model", MODEL, "member", b, "propvalue", v1);
    }

    static long save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, keyValues);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // Reads the id back from obj after the save.
        return obj.getLong("id");
    }

    /**
     * Not private, so tests can add members to another view.
     */
    long member(String number, long parent, long view) {
        return save("epm_entitymembertree", "number", number, "name", "n" + number, "model", MODEL, "dimension", dim,
                "parent", parent, "view", view);
    }

    private long template(String number, long catalog, String status) {
        return save("eb_templateentity", "number", number, "name", "n" + number, "model", MODEL, "dataset", dataset,
                "templatecatalog", catalog, "templatestatus", status);
    }

    /** An entry row: template, entity, entity_range, audittype, dataversion. */
    static Object[] row(long template, long entity, String range, String auditType, long version) {
        // Property/value pairs in the order set() expects.
        return new Object[]{"template", template, "entity", entity, "entity_range", range, "audittype", auditType, "dataversion", version};
    }

    /** Saves an enabled approval type of the model and business model with its entry rows. */
    static long type(String name, String auditType, long curVersion, Object[]... rows) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("eb_approvaltypeentity");
        set(obj, "name", name, "model", MODEL, "bizmodel", BIZMODEL, "status", "1", "audit_type", auditType, "curdataversion", curVersion);
        for (Object[] row : rows) {
            set(obj.getDynamicObjectCollection("entryentity").addNew(), row);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    /**
     * Shared pair setter; keyValues must have an even length.
     */
    private static void set(DynamicObject obj, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
    }

    /**
     * Record ids in list order, compared with the ids of saved approval types.
     */
    static List<Long> ids(List<AllocateDetailRecord> records) {
        return records.stream().map(AllocateDetailRecord::getRecordId).collect(Collectors.toList());
    }

    /**
     * Matches approval types of the fixture's model and business model with status "1"; callers
     * and() further conditions onto it, so each call returns a new filter.
     */
    static QFilter modelFilter() {
        QFilter qFilter = new QFilter("model", "=", MODEL);
        qFilter.and("bizmodel", "=", BIZMODEL);
        qFilter.and("status", "=", "1");
        return qFilter;
    }

    /** The allocation page: trees, labels and a data model of the model, names shown. */
    static FormView page() {
        // The "model" value ties the page to MODEL; the three trees and six count labels are the
        // controls the page classes look up by key.
        DataModel model = new DataModel();
        model.setValue("model", MODEL);
        model.setValue("showtype", "2");
        FormView view = new FormView(model);
        for (String key : List.of("temp_tree", "member_tree", "custom_tree")) {
            view.addControl(new TreeView(key));
        }
        for (String key : List.of("label_temp_all", "label_temp_focus", "label_entity_all", "label_entity_focus",
                "label_entity_all1", "label_entity_focus1")) {
            view.addControl(new Label(key));
        }
        return view;
    }

    /** Ticks the nodes with these ids, as a user would. */
    static void tick(FormView view, String treeKey, long... ids) {
        List<TreeNode> nodes = new ArrayList<>();
        for (long id : ids) {
            // Nodes carry only the id, which is all the tests tick by.
            nodes.add(new TreeNode());
            nodes.get(nodes.size() - 1).setId(String.valueOf(id));
        }
        ((TreeView) view.getControl(treeKey)).checkNodes(nodes);
    }
}
