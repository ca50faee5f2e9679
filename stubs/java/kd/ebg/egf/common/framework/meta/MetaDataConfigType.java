// Replaces the EBG framework's MetaDataConfigType (kd.ebg.egf.common.framework.meta): the groups of bank-login
// configuration items; a group's name is the "type" of the items in the bank framework JSON.
package kd.ebg.egf.common.framework.meta;

public enum MetaDataConfigType {
    RECEIPT_CONFIG("receipt_config", "receipt", "回单配置"),
    RECEIPT_ACHIEVEWAY_CONFIG("receipt_achieveway_config", "receipt", "回单获取方式"),
    BANK_CONFIG("bank_config", "bank", "银行配置");

    private final String name;
    private final String type;
    private final String desc;

    MetaDataConfigType(String name, String type, String desc) {
        this.name = name;
        this.type = type;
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

    /** The business type of the group ("receipt" for the receipt groups); null for an unknown or null name. */
    public static String getTypeByName(String name) {
        MetaDataConfigType t = byName(name);
        return t == null ? null : t.type;
    }

    public static String getDescByName(String name) {
        MetaDataConfigType t = byName(name);
        return t == null ? name : t.desc;
    }
}
