/*
 * Re-links a receipt to a transaction detail chosen by a typed receipt number. The caller passes
 * old_receipt_no and recordId as custom parameters, and the old number is shown read-only. On the
 * confirm operation, beforeDoOperation checks the new number, loads the receipt and gets a
 * candidate from findUnmatchedDetail. It then matches the pair through MatchTask, copies the
 * receipt's file path to the detail and raises the download task's match_num. Finally it saves all
 * three, returns success to the parent and closes.
 */
package kd.ebg.receipt.formplugin.plugin.task;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.business.receipt.impl.task.IntegrityTask;
import kd.ebg.receipt.business.receipt.impl.task.MatchTask;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;
import kd.ebg.receipt.common.model.repository.receipt.ReceiptDownloadTaskRepository;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.util.LocalDateUtils;

/**
 * 修改回单编号（receipt_match_update）：在回单的账号、交易日的交易明细中找编号为新编号且未匹配的一条，与回单匹配
 */
public class ReceiptMatchUpdateFormPlugin extends AbstractFormPlugin {

    /**
     * Looked up from the Spring context once per plugin instance, and used to load and update the
     * download task named by the receipt's refid.
     */
    private ReceiptDownloadTaskRepository receiptDownloadTaskRepository
            = (ReceiptDownloadTaskRepository) SpringContextUtil.getBean(ReceiptDownloadTaskRepository.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("old_receipt_no", this.getView().getFormShowParameter().getCustomParam("old_receipt_no"));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        TextEdit oldReceiptNo = this.getControl("old_receipt_no");
        // Disabled so that only new_receipt_no can be edited.
        oldReceiptNo.setEnable("", false, 0);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Every other operation passes through untouched; only confirm runs the matching.
        if (!StringUtils.equals("confirm", formOperate.getOperateKey())) {
            return;
        }
        String newReceiptNo = (String) this.getModel().getValue("new_receipt_no");
        if (!StringUtils.isNotBlank(newReceiptNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写新的回单编号。",
                    "ReceiptMatchUpdateFormPlugin_0", "ebg-receipt-formplugin", new Object[0]));
            // Cancelling keeps the form open so the user can correct the input.
            args.setCancel(true);
            return;
        }
        // Trimmed only after the blank check, so padded input still equals the computed detail
        // number.
        newReceiptNo = newReceiptNo.trim();
        Object recordId = this.getView().getFormShowParameter().getCustomParam("recordId");
        // recordId arrives as an Object and is turned into a Long through its string form; a
        // missing or non-numeric value throws here.
        DynamicObject receipt = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(recordId)), "receipt_detail");
        DynamicObject detail = findUnmatchedDetail(receipt, newReceiptNo);
        if (detail == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("未找到回单编号为[%s]且未匹配的交易明细。",
                    "ReceiptMatchUpdateFormPlugin_1", "ebg-receipt-formplugin", new Object[0]), newReceiptNo));
            args.setCancel(true);
            return;
        }
        MatchTask.match(receipt, detail, newReceiptNo);
        detail.set("receipt_file", receipt.getString("file_path"));
        // The receipt's refid holds the id of its download task.
        DynamicObject task = receiptDownloadTaskRepository.findById(Long.valueOf(receipt.getString("refid")));
        task.set("match_num", task.getInt("match_num") + 1);
        // Saved one after another in the order receipt, detail, task.
        SaveServiceHelper.save(new DynamicObject[]{receipt});
        SaveServiceHelper.save(new DynamicObject[]{detail});
        receiptDownloadTaskRepository.batchUpdate(new DynamicObject[]{task});
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    /**
     * 回单的账号、交易日中按银行匹配规则算出的编号为 receiptNo 且未匹配的交易明细
     */
    private DynamicObject findUnmatchedDetail(DynamicObject receipt, String receiptNo) {
        // Which detail fields make up a detail's number depends on the receipt's bank version, so
        // they are resolved once before the loop.
        List<String> detailFields = ReceiptCommonAipUtil.detailFields(receipt.getString("bank_version.number"));
        for (DynamicObject detail : BusinessDataServiceHelper.load(MatchTask.TRANS_DETAIL_ENTITY, null,
                IntegrityTask.transDetailFilters(receipt.getString("acc_no.number"),
                        LocalDateUtils.date2LocalDate(receipt.getDate("trans_date"))))) {
            // Details already matched successfully are skipped; the first remaining detail whose
            // computed number equals receiptNo wins, so load order decides between duplicates.
            if (MatchStatusEnum.SUCCESS.getId() != detail.getInt("match_flag")
                    && receiptNo.equals(ReceiptCommonAipUtil.detailNo(detail, detailFields))) {
                return detail;
            }
        }
        return null;
    }
}
