/*
 * Loads receipt download task rows by id and saves edited rows in bulk through the platform's data
 * helpers.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.egf.common.annotation.Component;

/**
 * 回单下载任务（receipt_download_task）
 */
@Component
public class ReceiptDownloadTaskRepository {
    static final String ENTITY = "receipt_download_task";
    static final String FIELDS = "id, acc_no, bank_version, bank_login, trans_date, custom_id, status, detail_flag,"
            + " defect_type, receipt_num, detail_num, match_num, upload_num, file_num, batch_no, upload_flag, redo,"
            + " exp_msg, complete_time, modifytime";

    public DynamicObject selectById(Long id) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter("id", "=", id).toArray());
    }

    /**
     * Runs the same query as selectById, so both names return the same row.
     */
    public DynamicObject findById(Long id) {
        return selectById(id);
    }

    public void batchUpdate(DynamicObject[] rows) {
        // rows must be non-null; an empty array makes no save call at all.
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }
}
