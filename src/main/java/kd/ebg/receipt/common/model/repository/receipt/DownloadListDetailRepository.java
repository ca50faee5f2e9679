package kd.ebg.receipt.common.model.repository.receipt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.egf.common.annotation.Component;

/**
 * 任务下载的回单明细（receipt_detail，refid 为任务id）
 */
@Component
public class DownloadListDetailRepository {
    static final String ENTITY = "receipt_detail";
    static final String FIELDS = "id, refid, acc_no, bank_version, trans_date, file_name, receipt_no, detail_no,"
            + " match_flag, upload_flag, upload_redo, upload_exp_msg, upload_time";

    public DynamicObject selectById(Long id) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, new QFilter("id", "=", id).toArray());
    }

    public DynamicObject[] findByTaskIdAndUploadFlag(Long taskId, long uploadFlag) {
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{
                new QFilter("refid", "=", String.valueOf(taskId)),
                new QFilter("upload_flag", "=", String.valueOf(uploadFlag))});
    }
}
