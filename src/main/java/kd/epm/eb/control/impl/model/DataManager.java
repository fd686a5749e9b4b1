package kd.epm.eb.control.impl.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.control.utils.WriteOffsUtils;

/**
 * The control configuration of a bill entity, read from the store: entity
 * {@code eb_bgcontrolbill} (number = bill entity) with entry {@code writeoffinfo}, read through
 * {@link WriteOffsUtils#WRITEOFF_FIELDS}: the source bill entity and the fields of the current
 * bill are references whose number is the name; the write-off type is a plain value.
 */
public class DataManager {

    public static final String BILL_ENTITY = "eb_bgcontrolbill";

    private final String entityNumber;

    private WriteOffInfo writeOff;

    /**
     * Kept apart from writeOff, since null is also a valid loaded result.
     */
    private boolean loaded;

    public DataManager(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The write-off configuration, or null when the bill entity writes nothing off.
     */
    public WriteOffInfo getWriteOff() {
        // The store is queried on the first call only.
        if (!loaded) {
            writeOff = loadWriteOff();
            loaded = true;
        }
        return writeOff;
    }

    private WriteOffInfo loadWriteOff() {
        DynamicObjectCollection rows = QueryServiceHelper.query(BILL_ENTITY, WriteOffsUtils.WRITEOFF_FIELDS,
                new QFilter[]{new QFilter("number", "=", entityNumber)});
        Map<Long, String[]> bills = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            long id = row.getLong("writeoffinfo.id");
            // A row with entry id 0 carries no write-off entry and is skipped.
            if (id == 0L) {
                continue;
            }
            // The order of these six values is the one WriteOffInfo documents; readers index into
            // the array by it.
            bills.put(id, new String[]{row.getString("writeoffinfo.writeoffbill.number"),
                    row.getString("writeoffinfo.writeoffsourcebill.number"), row.getString("writeoffinfo.writeoffentry.number"),
                    row.getString("writeoffinfo.writeofftype"), row.getString("writeoffinfo.writeoffvalue.number"),
                    row.getString("writeoffinfo.writeoffsourcebillentry.number")});
        }
        // No entries gives null rather than an empty configuration, so callers test for null.
        return bills.isEmpty() ? null : new WriteOffInfo(bills);
    }
}
