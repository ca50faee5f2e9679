/*
 * Reuses the parent's id and task-plus-upload-flag queries for reconciliation details, with a
 * field list that has no receipt_no, detail_no or match_flag.
 */
package kd.ebg.receipt.common.model.repository.reconciliation;

import kd.ebg.egf.common.annotation.Component;
import kd.ebg.receipt.common.model.repository.receipt.DownloadListDetailRepository;

/**
 * 对账单任务下载的对账单明细（reconciliation_detail，refid 为任务id）
 */
@Component
public class ReconciliationDownloadListDetailRepository extends DownloadListDetailRepository {

    public ReconciliationDownloadListDetailRepository() {
        super("reconciliation_detail", "id, refid, acc_no, bank_version, trans_date, file_name, upload_flag,"
                + " upload_redo, upload_exp_msg, upload_time");
    }
}
