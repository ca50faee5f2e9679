/*
 * Holds the name, paths, size, edit time, MD5 and kind of one remote file or directory, filled
 * either through its setters, as when fastjson reads a file listing, or through Builder. The md5
 * field, its getter and its setter all carry the JSON name MD5, so the value is written and read
 * under that key whichever way fastjson reaches it.
 */
package kd.ebg.receipt.formplugin.pojo.receipt;

import java.util.Date;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 前置机代理或银行SFTP上的一个文件或目录
 */
public class ReceiptFileInfo {
    private String fileName;
    private String path;
    private String parentPath;
    /** 文件大小（KB） */
    private String size;
    private Date editTime;
    @JSONField(name = "MD5")
    private String md5;
    /** path：目录；file：文件 */
    private String fileType;

    public static Builder builder() {
        return new Builder();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Date getEditTime() {
        return editTime;
    }

    public void setEditTime(Date editTime) {
        this.editTime = editTime;
    }

    /**
     * Edit time as epoch milliseconds, 0 when no time is set; serialize = false keeps it out of
     * the JSON written from this object.
     */
    @JSONField(serialize = false)
    public Long getEditTimeLong() {
        return editTime == null ? 0L : editTime.getTime();
    }

    @JSONField(name = "MD5")
    public String getMD5() {
        return md5;
    }

    @JSONField(name = "MD5")
    public void setMD5(String md5) {
        this.md5 = md5;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * Writes straight into one instance, and build returns that same instance rather than a copy,
     * so builder calls made after build still change the returned object.
     */
    public static class Builder {
        private final ReceiptFileInfo info = new ReceiptFileInfo();

        public Builder fileName(String fileName) {
            info.fileName = fileName;
            return this;
        }

        public Builder path(String path) {
            info.path = path;
            return this;
        }

        public Builder parentPath(String parentPath) {
            info.parentPath = parentPath;
            return this;
        }

        public Builder editTime(Date editTime) {
            info.editTime = editTime;
            return this;
        }

        public Builder size(String size) {
            info.size = size;
            return this;
        }

        /**
         * isPath and isFile both set fileType, so whichever is called last decides it.
         */
        public Builder isPath() {
            info.fileType = "path";
            return this;
        }

        public Builder isFile() {
            info.fileType = "file";
            return this;
        }

        public ReceiptFileInfo build() {
            return info;
        }
    }
}
