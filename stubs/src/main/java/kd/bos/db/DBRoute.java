// Stand-in for the Kingdee Cosmic platform (kd.bos): names a database (here: one in-memory H2 database per route).
package kd.bos.db;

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

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && ((DBRoute) o).routeKey.equals(routeKey);
    }

    @Override
    public int hashCode() {
        return routeKey.hashCode();
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
