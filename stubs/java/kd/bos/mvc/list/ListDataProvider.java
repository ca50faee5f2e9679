// Stand-in for the Cosmic platform's list data provider (kd.bos.mvc.list.ListDataProvider).
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.QueryResult;

/**
 * Abstract in this stub, so a subclass cannot call super.getData; the platform's provider is
 * concrete and reads the list's rows itself.
 */
public abstract class ListDataProvider {
    private final QueryResult queryResult = new QueryResult();

    public abstract DynamicObjectCollection getData(int start, int limit);

    public abstract int getRealCount();

    public QueryResult getQueryResult() {
        return queryResult;
    }
}
