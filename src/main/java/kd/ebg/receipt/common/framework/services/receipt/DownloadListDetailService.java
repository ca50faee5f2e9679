/*
 * Looks up receipt detail ids by their owning task and deletes details by id.
 */
package kd.ebg.receipt.common.framework.services.receipt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.ebg.egf.common.annotation.Service;
import kd.ebg.receipt.common.model.receipt.DownloadListDetail;

/**
 * 任务下载的回单明细（receipt_detail）
 */
@Service
public class DownloadListDetailService {
    private static final String ENTITY = "receipt_detail";

    public List<DownloadListDetail> selectByRefId(Long taskId) {
        List<DownloadListDetail> details = new ArrayList<>(16);
        // refid is compared as a string, so the task id is converted first; only id is filled on
        // each returned detail.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id",
                new QFilter[]{new QFilter("refid", "=", String.valueOf(taskId))})) {
            DownloadListDetail detail = new DownloadListDetail();
            detail.setId(row.getLong("id"));
            details.add(detail);
        }
        return details;
    }

    public void deleteAll(List<Long> ids) {
        // A null or empty list deletes nothing, so no in filter is built without values.
        if (ids != null && !ids.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
        }
    }
}
