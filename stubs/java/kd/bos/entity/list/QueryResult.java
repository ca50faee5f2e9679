// Stand-in for the Cosmic platform's list query result (kd.bos.entity.list.QueryResult).
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private DynamicObjectCollection collection;
    private long dataCount;

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection rows) {
        this.collection = rows;
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long count) {
        this.dataCount = count;
    }
}
