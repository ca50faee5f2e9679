// Stand-in for the Cosmic platform's entity type (kd.bos.dataentity.metadata.IDataEntityType).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    String getDBRouteKey();
}
