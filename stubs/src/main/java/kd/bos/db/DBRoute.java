// Stand-in for the host platform: names the database a statement runs on.
package kd.bos.db;

/**
 * A database route; the stand-in has one database, so the key is not kept.
 */
public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
