// Stand-in for the host platform: the code rule service.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Numbers bills by the code rule of their entity.
 */
public interface ICodeRuleService {

    /**
     * The next number for a bill of the entity, or null when the entity has no code rule.
     */
    String getNumber(String entityNumber, DynamicObject data, String orgId);
}
