/*
 * Reads downloaded detail rows, either by id or by task and upload flag, from an entity whose name
 * and field list are fixed at construction. The public constructor targets receipt details, and
 * the protected one lets a subclass reuse both queries with its own entity and fields.
 */
package kd.ebg.receipt.common.model.repository.receipt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.egf.common.annotation.Component;

/**
 * 任务下载的回单明细（receipt_detail，refid 为任务id）；对账单明细沿用同样的查询
 */
@Component
public class DownloadListDetailRepository {
    private final String entity;
    private final String fields;

    public DownloadListDetailRepository() {
        this("receipt_detail", "id, refid, acc_no, bank_version, trans_date, file_name, receipt_no, detail_no,"
                + " match_flag, upload_flag, upload_redo, upload_exp_msg, upload_time");
    }

    protected DownloadListDetailRepository(String entity, String fields) {
        this.entity = entity;
        this.fields = fields;
    }

    public DynamicObject selectById(Long id) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, new QFilter("id", "=", id).toArray());
    }

    public DynamicObject[] findByTaskIdAndUploadFlag(Long taskId, long uploadFlag) {
        // Both values are compared as strings: taskId 42 and uploadFlag 1 become "42" and "1", and
        // a null taskId becomes "null".
        return BusinessDataServiceHelper.load(entity, fields, new QFilter[]{
                new QFilter("refid", "=", String.valueOf(taskId)),
                new QFilter("upload_flag", "=", String.valueOf(uploadFlag))});
    }
}
