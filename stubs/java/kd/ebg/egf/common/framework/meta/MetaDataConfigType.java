// Replaces the EBG framework's MetaDataConfigType (kd.ebg.egf.common.framework.meta): the groups of bank-login
// configuration items; a group's name is the "type" of the items in the bank framework JSON.
package kd.ebg.egf.common.framework.meta;

public enum MetaDataConfigType {
    RECEIPT_CONFIG("receipt_config", "回单配置"),
    RECEIPT_ACHIEVEWAY_CONFIG("receipt_achieveway_config", "回单获取方式");

    private final String name;
    private final String desc;

    MetaDataConfigType(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    private static MetaDataConfigType byName(String name) {
        for (MetaDataConfigType t : values()) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * The business type of the group: "receipt" for the receipt groups and for items in no group (the form shows
     * those under "basic configuration"); null for a group of another module.
     */
    public static String getTypeByName(String name) {
        return name == null || byName(name) != null ? "receipt" : null;
    }

    public static String getDescByName(String name) {
        MetaDataConfigType t = byName(name);
        return t == null ? name : t.desc;
    }
}
