// Stand-in for the Cosmic platform's entity property (kd.bos.dataentity.metadata.IDataEntityProperty).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
