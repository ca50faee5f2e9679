/*
 * Gives each download task status the integer code stored in the status column; codes run 0 to 8,
 * then jump to 11 for FINISH.
 */
package kd.ebg.receipt.common.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 回单、对账单下载任务的状态（status 字段）
 */
public enum TaskStatusEnum {
    CREATE(0),
    PROCESSING(1),
    DOWNLOADING(2),
    COMPLETED(3),
    RETRYING(4),
    DOWNLOADED(5),
    FAILED(6),
    CHECKING(7),
    CHECKED(8),
    FINISH(11);

    private final int id;

    TaskStatusEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * 全部状态，每次返回新的可修改列表
     */
    public static List<Integer> getIDList() {
        // The list is sized to the constant count and holds one code per status, in declaration
        // order.
        List<Integer> ids = new ArrayList<>(values().length);
        for (TaskStatusEnum value : values()) {
            ids.add(value.id);
        }
        return ids;
    }
}
