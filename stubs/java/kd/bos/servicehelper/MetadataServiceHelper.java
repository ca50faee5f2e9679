// Stand-in for the Cosmic platform's metadata service (kd.bos.servicehelper.MetadataServiceHelper).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
