/*
 * Maps the type strings carried by task requests to the four kinds of handler.
 */
package kd.ebg.receipt.business.receipt.entity;

/**
 * 回单任务处理器类型：名称写入请求，由 TaskFactory 据此选择任务类。
 */
public enum HandlerType {
    DOWNLOAD("download"),
    BATCH_DOWNLOAD("batch_download"),
    INTEGRITY("integrity"),
    MATCH("match");

    private final String name;

    HandlerType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Matching is exact and case-sensitive. A null or unknown name throws IllegalArgumentException
     * instead of returning a default.
     */
    public static HandlerType getByName(String name) {
        for (HandlerType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown handler type: " + name);
    }
}
