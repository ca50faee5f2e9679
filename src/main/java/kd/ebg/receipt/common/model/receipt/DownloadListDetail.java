/*
 * Holds only the id of one downloaded receipt detail row, through plain accessors.
 */
package kd.ebg.receipt.common.model.receipt;

/**
 * 任务下载的一条回单明细（receipt_detail）
 */
public class DownloadListDetail {
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
