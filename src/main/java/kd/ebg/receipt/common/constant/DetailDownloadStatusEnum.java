/*
 * Maps a task's transaction detail download state to the integer stored in detail_flag: 0 before
 * download, 1 after.
 */
package kd.ebg.receipt.common.constant;

/**
 * 任务交易明细的下载状态（detail_flag 字段）
 */
public enum DetailDownloadStatusEnum {
    UN_DOWNLOAD(0),
    DOWNLOAD_SUCCESS(1);

    private final int id;

    DetailDownloadStatusEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
