/*
 * Holds the task-level upload codes 0 and 2 written to a task's upload_flag.
 */
package kd.ebg.receipt.common.constant;

/**
 * 任务级的上传状态（任务的 upload_flag 字段）
 */
public enum UploadTaskStatusEnum {
    UN_UPLOAD(0),
    UPLOAD_FAIL(2);

    private final int id;

    UploadTaskStatusEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
