// Stand-in for the Cosmic platform's database route (kd.bos.db.DBRoute): one embedded H2 database serves every route.
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
