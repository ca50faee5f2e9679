// Stand-in for the Cosmic platform's database access (kd.bos.db.DB): raw SQL on the embedded H2 database.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.Orm;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Orm.dataSet(sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Orm.dataSet(sql, params);
    }
}
