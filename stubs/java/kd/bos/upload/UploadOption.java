// Stand-in for the Cosmic platform's upload option (kd.bos.upload.UploadOption).
package kd.bos.upload;

public class UploadOption {
    private String title;
    private String suffix;

    /**
     * Multiple and both limits are dropped here; the platform's option passes them to the upload
     * dialog.
     */
    public void setMultiple(boolean multiple) {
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
    }

    public void setLimitCount(int count) {
    }
}
