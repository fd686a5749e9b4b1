package kd.epm.eb.control.impl.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The control configuration of a bill entity, read from the store: entity
 * {@code eb_bgcontrolbill} (number = bill entity) with entry {@code writeoffinfo} (writeoffbill,
 * writeoffsourcebill, writeoffentry, writeofftype, writeoffvalue, writeoffsourcebillentry).
 */
public class DataManager {

    public static final String BILL_ENTITY = "eb_bgcontrolbill";

    private final String entityNumber;

    private WriteOffInfo writeOff;

    private boolean loaded;

    public DataManager(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The write-off configuration, or null when the bill entity writes nothing off.
     */
    public WriteOffInfo getWriteOff() {
        if (!loaded) {
            writeOff = loadWriteOff();
            loaded = true;
        }
        return writeOff;
    }

    private WriteOffInfo loadWriteOff() {
        DynamicObject bill = QueryServiceHelper.queryOne(BILL_ENTITY, "id",
                new QFilter[]{new QFilter("number", "=", entityNumber)});
        if (bill == null) {
            return null;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle(bill.getLong("id"), BILL_ENTITY);
        if (config == null) {
            return null;
        }
        Map<Long, String[]> bills = new LinkedHashMap<>(16);
        for (DynamicObject row : config.getDynamicObjectCollection("writeoffinfo")) {
            bills.put(row.getLong("id"), new String[]{row.getString("writeoffbill"),
                    row.getString("writeoffsourcebill"), row.getString("writeoffentry"),
                    row.getString("writeofftype"), row.getString("writeoffvalue"),
                    row.getString("writeoffsourcebillentry")});
        }
        return bills.isEmpty() ? null : new WriteOffInfo(bills);
    }
}
