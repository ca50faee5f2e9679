/*
 * End states of a download task. Each reuses the code of the matching TaskStatusEnum entry, so
 * both enums agree by id.
 */
package kd.ebg.receipt.business.receipt.entity;

import kd.ebg.receipt.common.constant.TaskStatusEnum;

/**
 * 回单下载任务的结束状态，与 TaskStatusEnum 共用同一状态码。
 */
public enum TaskStatus {
    FAILED(TaskStatusEnum.FAILED.getId()),
    FINISH(TaskStatusEnum.FINISH.getId());

    private final int id;

    TaskStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
