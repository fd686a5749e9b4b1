/*
 * Builds in-store test data for budget-control write-off tests: Entity, Account and ChangeType
 * dimensions with their members, a business model over them, and bill configurations for a source
 * bill entity and a current bill entity. The constructor saves the model and gives the current
 * configuration a scheme keyed S1. Tests then add a source scheme with scheme(), attach the
 * write-off row with writeOff(), create source bills with source(), insert control records with
 * record(), and finally call run(). run() saves a current bill, builds one execute parameter per
 * S1 scheme of the current entity and passes them to the write-off builder, keeping the bill in
 * current.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.BgControlParam;
import kd.epm.eb.control.impl.BgControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * One business model (Entity, Account, ChangeType), a source bill entity with a scheme, and a
 * current bill entity that executes on the same scheme key and writes the source off.
 */
final class WriteOffsData {

    static final String SRC = "wo_srcbill";
    static final String CUR = "wo_curbill";

    /**
     * A fresh id per instance; every dimension, member and the business model are tagged with it.
     */
    final long modelId = DB.genGlobalLongId();
    final long entity;
    final long a1;
    final long a2;
    final long execute;
    final long occupation;
    final long bizModel;
    /**
     * Field initializers run before the constructor body, so both configurations are already saved
     * when the constructor calls scheme(curConfig, ...).
     */
    final DynamicObject srcConfig = save(obj("eb_bgcontrolbill", "number", SRC));
    final DynamicObject curConfig = save(obj("eb_bgcontrolbill", "number", CUR));
    /** the current bill of the last run */
    DynamicObject current;

    WriteOffsData() {
        long entityDim = dim("Entity", "ENT", null);
        long accountDim = dim("Account", "ACC", "epm_accountmembertree");
        long ctDim = dim("ChangeType", "CT", null);
        // The inner call creates the root member Entity with parent 0, and E1 hangs under it; only
        // E1's id is kept.
        entity = member("epm_entitymembertree", entityDim, member("epm_entitymembertree", entityDim, 0, "Entity"), "E1");
        long accountRoot = member("epm_accountmembertree", accountDim, 0, "Account");
        a1 = member("epm_accountmembertree", accountDim, accountRoot, "A1");
        a2 = member("epm_accountmembertree", accountDim, accountRoot, "A2");
        long ctRoot = member("epm_changetypemembertree", ctDim, 0, "ChangeType");
        execute = member("epm_changetypemembertree", ctDim, ctRoot, "Execute");
        occupation = member("epm_changetypemembertree", ctDim, ctRoot, "Occupation");
        DynamicObject bm = obj("eb_businessmodel", "number", "BM1", "model", modelId);
        for (long dim : new long[]{entityDim, accountDim, ctDim}) {
            bm.getDynamicObjectCollection("dimensions").addNew().set("dimension", dim);
        }
        bizModel = save(bm).getLong("id");
        // Only the current configuration gets a scheme here; run() looks up schemes of the current
        // entity under the key S1.
        scheme(curConfig, "S1", null);
    }

    /** A scheme of the bill configuration, mapping Entity and Account from the bill's entry. */
    void scheme(DynamicObject config, String key, String condition) {
        // The scheme reads its amount from entryentity.amount, which matches the amount source()
        // sets on each entry row.
        DynamicObject scheme = obj("eb_bgcontrolscheme", "number", key, "bizmodel", bizModel, "bill", config.getLong("id"),
                "numberfield", "billno", "amountfield", "entryentity.amount", "condition", condition, "onlycontrolsuit", true);
        scheme.getDynamicObjectCollection("dimfields").addNew().set("dimension", "Entity");
        // The get(0) and get(1) indexes rely on the two addNew calls: row 0 is the Entity mapping
        // and row 1 the Account mapping.
        scheme.getDynamicObjectCollection("dimfields").get(0).set("field", "entryentity.entity");
        scheme.getDynamicObjectCollection("dimfields").addNew().set("dimension", "Account");
        scheme.getDynamicObjectCollection("dimfields").get(1).set("field", "entryentity.account");
        save(scheme);
    }

    /** The current bill writes off the source bill; type e.g. "executewriteoff". */
    void writeOff(String type) {
        // Each call appends another write-off row to the current configuration, so two calls give
        // two rows.
        DynamicObject row = curConfig.getDynamicObjectCollection("writeoffinfo").addNew();
        row.set("writeoffbill", save(obj("bos_entityobject", "number", SRC)));
        // These paths name the entry properties that run() sets on the current bill: srcbill,
        // srcentry and woamount.
        row.set("writeoffsourcebill", field("entryentity.srcbill"));
        row.set("writeoffentry", field("entryentity.srcentry"));
        row.set("writeofftype", type);
        row.set("writeoffvalue", field("entryentity.woamount"));
        row.set("writeoffsourcebillentry", field("entryentity"));
        // The configuration is saved again so the new write-off row is stored with it.
        save(curConfig);
    }

    /** A field of the current bill, as the configuration refers to it. */
    private DynamicObject field(String number) {
        // Each call saves a new field object, even for a number used before.
        return save(obj("bos_entityfield", "number", number));
    }

    /** A source bill with one entry row per {account, amount, kind}. */
    DynamicObject source(Object[]... rows) {
        // The global id keeps bill numbers apart when a test creates several source bills.
        DynamicObject bill = obj(SRC, "billno", "SRC-" + DB.genGlobalLongId());
        for (Object[] r : rows) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("entity", entity);
            entry.set("account", r[0]);
            // r[1] must be a String (for example "100"); r[0] is the account member id and r[2]
            // the kind that a scheme condition can test.
            entry.set("amount", new BigDecimal((String) r[1]));
            entry.set("kind", r[2]);
        }
        return save(bill);
    }

    /** A control record of the source bill on its entity and the account. */
    void record(DynamicObject source, long changeType, long account, String amount) {
        // The record goes straight into t_eb_bgcontrolrecord, keyed by the source id as text, the
        // source entity number, the change type, entity E1 and the account.
        DB.execute(BgBaseConstant.epm, "insert into t_eb_bgcontrolrecord (fid, fbizid, fentitynumber, famount, fctid, fentityid, faccountid)"
                + " values (?, ?, ?, ?, ?, ?, ?)", new Object[]{DB.genGlobalLongId(), String.valueOf(source.getLong("id")), SRC,
                new BigDecimal(amount), changeType, entity, account});
    }

    /** Runs the write-off of a current bill with one entry per {source bill, line index, value}. */
    Collection<IControlParam> run(ControlTypeEnum type, Object... lines) {
        // Every run numbers its bill CUR-1, which the tests check as the parameter's business
        // number.
        DynamicObject bill = obj(CUR, "billno", "CUR-1");
        // lines is read in triples; for example (source, 0, "30", source, 1, "20") gives two entry
        // rows. A length that is not a multiple of three fails with an index error.
        for (int i = 0; i < lines.length; i += 3) {
            DynamicObject source = (DynamicObject) lines[i];
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("srcbill", source.getLong("id"));
            // lines[i + 1] must be an Integer; it picks the source's entry row, so 1 is the second
            // row of the source bill.
            entry.set("srcentry", source.getDynamicObjectCollection("entryentity").get((Integer) lines[i + 1]).getLong("id"));
            entry.set("woamount", new BigDecimal((String) lines[i + 2]));
        }
        // bill and current are the same object; saving it first lets tests read its id as the
        // parameter's business id.
        current = save(bill);
        BgControlData data = new BgControlData(1L, bizModel);
        List<IControlParam> executes = new ArrayList<>();
        // Only schemes found under the key S1 of the current entity become execute parameters.
        for (BgControlScheme scheme : BgControlSchemeUtils.query(data, CUR).get("S1")) {
            BgControlParam param = new BgControlParam();
            param.setBizModel(data.getBizModels().get(bizModel));
            param.setControlScheme(scheme);
            executes.add(param);
        }
        return WriteOffsUtils.get().builderParams(new BgControlParameter(CUR, bill, "billno", type), data, executes);
    }

    /**
     * The member model is given only for Account; Entity and ChangeType pass null.
     */
    private long dim(String number, String shortNumber, String memberModel) {
        return save(obj("epm_dimension", "number", number, "name", number, "shortnumber", shortNumber,
                "model", modelId, "membermodel", memberModel)).getLong("id");
    }

    private long member(String tree, long dim, long parent, String number) {
        return save(obj(tree, "number", number, "name", number, "model", modelId, "dimension", dim,
                "parent", parent, "view", 0L)).getLong("id");
    }

    /**
     * values alternates property name and value; an odd count fails with an index error, and each
     * name must be a String.
     */
    static DynamicObject obj(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    /**
     * Returns the same object so callers can read its id right after saving.
     */
    private DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }
}
