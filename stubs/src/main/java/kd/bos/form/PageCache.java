// Stand-in for the host platform: a page cache held in memory.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * A page cache in a map.
 */
public class PageCache implements IPageCache {

    private final Map<String, String> values = new HashMap<>(16);

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }
}
