// Stand-in for the host platform: compare operators of a query filter.
package kd.bos.orm.query;

/**
 * Compare operators for {@link QFilter}.
 */
public final class QCP {

    public static final String equals = "=";

    public static final String in = "in";

    private QCP() {
    }
}
