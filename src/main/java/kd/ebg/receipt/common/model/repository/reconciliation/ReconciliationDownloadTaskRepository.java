/*
 * Loads one reconciliation download task row by id, with fewer columns than the receipt task: no
 * detail or defect columns, and of the count columns only file_num.
 */
package kd.ebg.receipt.common.model.repository.reconciliation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.egf.common.annotation.Component;

/**
 * 对账单下载任务（reconciliation_download_task）
 */
@Component
public class ReconciliationDownloadTaskRepository {
    static final String ENTITY = "reconciliation_download_task";
    static final String FIELDS = "id, acc_no, bank_version, bank_login, trans_date, custom_id, status, batch_no,"
            + " file_num, upload_flag, redo, exp_msg, complete_time, modifytime";

    public DynamicObject selectById(Long id) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter("id", "=", id).toArray());
    }
}
