// Stand-in for the Cosmic platform's database route (kd.bos.db.DBRoute): one embedded H2 database serves every route.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
