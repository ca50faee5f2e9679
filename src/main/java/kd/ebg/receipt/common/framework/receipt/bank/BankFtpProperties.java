/*
 * Holds one bank login's receipt retrieval settings as a bean that fastjson fills. Each field's
 * JSONField name is the config id it is filled from, so renaming a JSON name breaks binding to
 * stored rows. receiptAchieveWay holds the retrieval way, and the remaining fields hold front
 * proxy and bank SFTP connection settings.
 */
package kd.ebg.receipt.common.framework.receipt.bank;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 前置机的回单获取配置：前置机代理或银行SFTP
 */
public class BankFtpProperties {
    /** bank_login 或 sftp */
    @JSONField(name = "receipt_achieve_way")
    private String receiptAchieveWay;
    /**
     * Host of the front proxy; read together with frontProxyPort and frontProxyPath.
     */
    @JSONField(name = "front_proxy_ip")
    private String frontProxyIP;
    /**
     * A primitive int, so a missing config entry leaves 0 rather than null.
     */
    @JSONField(name = "front_proxy_port")
    private int frontProxyPort;
    @JSONField(name = "front_proxy_path")
    private String frontProxyPath;
    /**
     * Host of the bank SFTP server; read together with bankFtpPort.
     */
    @JSONField(name = "bank_ftp_ip")
    private String bankFtpIP;
    /**
     * Also primitive, so an unset port reads as 0.
     */
    @JSONField(name = "bank_ftp_port")
    private int bankFtpPort;
    /**
     * Login name for the bank SFTP account.
     */
    @JSONField(name = "ftp_user_name")
    private String userName;
    /** 明文密码 */
    @JSONField(name = "ftp_password")
    private String password;
    /**
     * Remote directory on the SFTP server, passed as text exactly as configured.
     */
    @JSONField(name = "ftp_path")
    private String ftpPath;
    /** 私钥文件的本地路径，未使用证书时为空 */
    @JSONField(name = "ftp_cert_path")
    private String certPath;

    public String getReceiptAchieveWay() {
        return receiptAchieveWay;
    }

    public void setReceiptAchieveWay(String receiptAchieveWay) {
        this.receiptAchieveWay = receiptAchieveWay;
    }

    public String getFrontProxyIP() {
        return frontProxyIP;
    }

    public void setFrontProxyIP(String frontProxyIP) {
        this.frontProxyIP = frontProxyIP;
    }

    public int getFrontProxyPort() {
        return frontProxyPort;
    }

    public void setFrontProxyPort(int frontProxyPort) {
        this.frontProxyPort = frontProxyPort;
    }

    public String getFrontProxyPath() {
        return frontProxyPath;
    }

    public void setFrontProxyPath(String frontProxyPath) {
        this.frontProxyPath = frontProxyPath;
    }

    public String getBankFtpIP() {
        return bankFtpIP;
    }

    public void setBankFtpIP(String bankFtpIP) {
        this.bankFtpIP = bankFtpIP;
    }

    public int getBankFtpPort() {
        return bankFtpPort;
    }

    public void setBankFtpPort(int bankFtpPort) {
        this.bankFtpPort = bankFtpPort;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFtpPath() {
        return ftpPath;
    }

    public void setFtpPath(String ftpPath) {
        this.ftpPath = ftpPath;
    }

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }
}
