/*
 * Carries one receipt download task as a mutable bean: its identity, processing status, retry
 * count and error text, the customer, bank version, bank login and account it belongs to, its
 * batch, the transaction date and that day's detail count. No setter checks or defaults anything,
 * so until set, the int fields read as zero and the object fields as null.
 */
package kd.ebg.receipt.common.model.receipt;

import java.time.LocalDate;

/**
 * 回单下载任务（receipt_download_task）：银行版本、前置机、账号取编码，txDetailNum 为当日交易明细数（detail_num）
 */
public class DownloadListTask {
    private Long id;
    /**
     * Plain int with no range check; whatever is set is returned unchanged.
     */
    private int status;
    private int redo;
    private String expmsg;
    private String customNo;
    private String bankVersionId;
    private String bankLoginId;
    private String accNo;
    private String batchNo;
    /**
     * LocalDate holds only the day, with no time or zone part.
     */
    private LocalDate transDate;
    /**
     * Primitive int, so an unset count reads as zero rather than null, unlike the Long id.
     */
    private int txDetailNum;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRedo() {
        return redo;
    }

    public void setRedo(int redo) {
        this.redo = redo;
    }

    public String getExpmsg() {
        return expmsg;
    }

    public void setExpmsg(String expmsg) {
        this.expmsg = expmsg;
    }

    public String getCustomNo() {
        return customNo;
    }

    public void setCustomNo(String customNo) {
        this.customNo = customNo;
    }

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public int getTxDetailNum() {
        return txDetailNum;
    }

    public void setTxDetailNum(int txDetailNum) {
        this.txDetailNum = txDetailNum;
    }
}
