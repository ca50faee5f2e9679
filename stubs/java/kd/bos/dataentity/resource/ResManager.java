// Stand-in for the Cosmic platform's resource manager (kd.bos.dataentity.resource.ResManager): returns the default text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}
