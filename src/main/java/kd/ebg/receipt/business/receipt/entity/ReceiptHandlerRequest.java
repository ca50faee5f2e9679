/*
 * Mutable carrier of what a receipt task needs: task identity and status, tenant, bank version and
 * login, account and transaction date.
 */
package kd.ebg.receipt.business.receipt.entity;

/**
 * 一次回单任务处理（下载、完整性检查、匹配）的请求。
 */
public class ReceiptHandlerRequest {
    /**
     * TaskFactory resolves this through HandlerType.getByName, so it must equal one of the enum
     * names.
     */
    private String type;
    private Long taskId;
    /**
     * Primitive int, so an unset status reads as 0.
     */
    private int taskStatus;
    private String bankVersion;
    /**
     * DownLoadTask builds the bank channel configuration from this login.
     */
    private String bankLoginId;
    private String customId;
    private String accNo;
    /** 交易日期 yyyy-MM-dd */
    private String transDate;
    private String batchSeqId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getBankVersion() {
        return bankVersion;
    }

    public void setBankVersion(String bankVersion) {
        this.bankVersion = bankVersion;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getTransDate() {
        return transDate;
    }

    /**
     * Tasks parse this with LocalDate.parse, so a value in another format makes processing throw
     * DateTimeParseException.
     */
    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }
}
