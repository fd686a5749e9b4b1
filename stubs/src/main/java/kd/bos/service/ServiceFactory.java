// Stand-in for the host platform: service lookup by name.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.CodeRuleServiceImpl;

/**
 * Gives the platform service registered under a name, or null when there is none.
 */
public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new HashMap<>(16);

    static {
        SERVICES.put("ICodeRuleService", new CodeRuleServiceImpl());
    }

    public static Object getService(String serviceName) {
        return SERVICES.get(serviceName);
    }
}
