/*
 * Plain response holder with a status code, a message, the file entries and a count.
 */
package kd.ebg.receipt.formplugin.pojo.receipt;

import java.util.ArrayList;
import java.util.List;

/**
 * 前置机代理文件列表查询的响应，code为"001"表示失败
 */
public class ReceiptFileListResponseBody {
    private String code;
    private String message;
    private List<ReceiptFileInfo> files = new ArrayList<>(16);
    /**
     * Set independently of files; nothing here keeps it equal to files.size().
     */
    private int num;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<ReceiptFileInfo> getFiles() {
        return files;
    }

    public void setFiles(List<ReceiptFileInfo> files) {
        // A null list is swapped for an empty one, and the field starts non-null, so getFiles
        // never returns null.
        this.files = files == null ? new ArrayList<>(1) : files;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
