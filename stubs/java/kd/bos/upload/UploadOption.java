// Stand-in for the Cosmic platform's upload option (kd.bos.upload.UploadOption).
package kd.bos.upload;

public class UploadOption {
    private boolean multiple;
    private String title;
    private String suffix;
    private int limitSize;
    private int limitCount;

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffixes) {
        this.suffix = suffixes;
    }

    public void setLimitSize(int bytes) {
        this.limitSize = bytes;
    }

    public void setLimitCount(int count) {
        this.limitCount = count;
    }
}
