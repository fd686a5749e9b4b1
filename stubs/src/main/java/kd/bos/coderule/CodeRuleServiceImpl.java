// Stand-in for the host platform: code rules kept in the store under entity bos_coderule.
package kd.bos.coderule;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A rule row (billentity, prefix, lastnumber) gives prefix plus the next four-digit running number,
 * and saves the number back.
 */
public class CodeRuleServiceImpl implements ICodeRuleService {

    @Override
    public synchronized String getNumber(String entityNumber, DynamicObject data, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id, prefix, lastnumber",
                new QFilter[]{new QFilter("billentity", "=", entityNumber)});
        if (rule == null) {
            return null;
        }
        long next = rule.getLong("lastnumber") + 1;
        rule.set("lastnumber", next);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        String prefix = rule.getString("prefix");
        return (prefix == null ? "" : prefix) + String.format("%04d", next);
    }
}
