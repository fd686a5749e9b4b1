// Stand-in for the host platform: the parameters a form was opened with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom parameters passed to a form when it is shown.
 */
public class FormShowParameter {

    private final Map<String, Object> customParams = new HashMap<>(16);

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }
}
