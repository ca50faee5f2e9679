// Stand-in for the Cosmic platform's list query result (kd.bos.entity.list.QueryResult).
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    public void setCollection(DynamicObjectCollection rows) {
    }

    public void setDataCount(long count) {
    }
}
