// Stand-in for the host platform: the page cache of a form.
package kd.bos.form;

/**
 * String values kept for a page between requests.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
