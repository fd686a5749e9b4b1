// Stand-in for the host platform: names the database a statement runs on.
package kd.bos.db;

/**
 * A database route; the stand-in has one database, so the key is only kept.
 */
public class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
