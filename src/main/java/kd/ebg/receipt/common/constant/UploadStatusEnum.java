/*
 * Maps the upload outcome of a single receipt or statement file to the code 0, 1 or 2 kept in
 * upload_flag.
 */
package kd.ebg.receipt.common.constant;

/**
 * 单个回单或对账单文件的上传状态（明细的 upload_flag 字段）
 */
public enum UploadStatusEnum {
    UN_UPLOAD(0),
    UPLOAD_SUCCESS(1),
    UPLOAD_FAIL(2);

    private final int id;

    UploadStatusEnum(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
