/*
 * Runs the integrity step. It counts the account's transaction details for the request date and
 * stores that count beside the task's receipt_num. It flags the task when receipts fall short,
 * then marks it CHECKED. MatchTask uses the same date filter, so both steps see the same set of
 * details.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.common.constant.TaskStatusEnum;

/**
 * 完整性检查：按账号和交易日统计交易明细数，与已下载的回单数比较，回单少于明细时记录缺失类型。
 */
public class IntegrityTask extends TaskActuator {

    /** 回单少于交易明细 */
    public static final String DEFECT_RECEIPT_LESS = "1";
    /** 无缺失 */
    public static final String DEFECT_NONE = " ";

    public IntegrityTask(ReceiptHandlerRequest request) {
        super(request);
    }

    @Override
    protected boolean isAcceptStatus(int status) {
        return status == TaskStatusEnum.DOWNLOADED.getId() || status == TaskStatusEnum.CHECKING.getId();
    }

    @Override
    protected void process() {
        int detailNum = countTransDetails(request.getAccNo(), LocalDate.parse(request.getTransDate()));
        DynamicObject task = loadTask(request.getTaskId());
        int receiptNum = task.getInt("receipt_num");
        task.set("detail_num", detailNum);
        // Only a shortfall is flagged: 5 details with 3 receipts gives "1", while 3 details with 5
        // receipts gives the blank code.
        task.set("defect_type", receiptNum < detailNum ? DEFECT_RECEIPT_LESS : DEFECT_NONE);
        task.set("status", TaskStatusEnum.CHECKED.getId());
        saveTask(task);
    }

    /**
     * 账号某交易日的交易明细数（aqap_bd_detailinfo）。
     */
    public static int countTransDetails(String accNo, LocalDate transDate) {
        DynamicObjectCollection rows = QueryServiceHelper.query("aqap_bd_detailinfo", "count(1) as count_num",
                transDetailFilters(accNo, transDate));
        // A count query returns a single row, and an empty result is taken as 0.
        return rows.isEmpty() ? 0 : rows.get(0).getInt("count_num");
    }

    public static QFilter[] transDetailFilters(String accNo, LocalDate transDate) {
        // Covers the whole day, from 00:00:00 to 23:59:59 inclusive.
        return new QFilter[]{
                new QFilter("acc_no", "=", accNo),
                QFilter.of("trans_date>=? and trans_date<=?",
                        transDate.atStartOfDay(), transDate.atTime(23, 59, 59))
        };
    }
}
