/*
 * Runs the last step of a receipt task. Each downloaded receipt row is matched to at most one
 * transaction detail of the same account and date. Every receipt file is uploaded through the
 * attachment file service, and the counts and FINISH are recorded on the task.
 * ReceiptCommonAipUtil computes the match numbers from the bank version's field lists, separately
 * for details and for receipts. Receipt rows, then matched details, then the task are saved after
 * all uploads.
 */
package kd.ebg.receipt.business.receipt.impl.task;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.receipt.business.receipt.entity.ReceiptHandlerRequest;
import kd.ebg.receipt.business.receipt.framework.TaskActuator;
import kd.ebg.receipt.common.constant.MatchStatusEnum;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.common.constant.UploadStatusEnum;
import kd.ebg.receipt.common.constant.UploadTaskStatusEnum;
import kd.ebg.receipt.common.framework.utils.ReceiptCommonAipUtil;

/**
 * 回单匹配：按银行的匹配规则算出每个回单与每条交易明细的编号，编号相同即匹配；
 * 回单文件经平台文件服务保存，匹配上的作为该交易明细的附件。
 */
public class MatchTask extends TaskActuator {

    public static final String TRANS_DETAIL_ENTITY = "aqap_bd_detailinfo";

    public MatchTask(ReceiptHandlerRequest request) {
        super(request);
    }

    @Override
    protected boolean isAcceptStatus(int status) {
        // Only tasks that passed the integrity step are matched.
        return status == TaskStatusEnum.CHECKED.getId();
    }

    @Override
    protected void process() throws Exception {
        String bankVersion = request.getBankVersion();
        List<String> receiptFields = ReceiptCommonAipUtil.receiptFields(bankVersion);
        List<String> detailFields = ReceiptCommonAipUtil.detailFields(bankVersion);

        Map<String, DynamicObject> detailsByNo = new HashMap<>(16);
        for (DynamicObject detail : BusinessDataServiceHelper.load(TRANS_DETAIL_ENTITY, null,
                IntegrityTask.transDetailFilters(request.getAccNo(), LocalDate.parse(request.getTransDate())))) {
            // putIfAbsent keeps the first detail for a duplicate number, so later details with
            // that number are never matched.
            detailsByNo.putIfAbsent(ReceiptCommonAipUtil.detailNo(detail, detailFields), detail);
        }

        DynamicObject[] receipts = BusinessDataServiceHelper.load(DownLoadTask.DETAIL_ENTITY, null,
                new QFilter("refid", "=", String.valueOf(request.getTaskId())).toArray(), "id");
        List<DynamicObject> matchedDetails = new ArrayList<>(receipts.length);
        int matchNum = 0;
        int uploadNum = 0;
        for (DynamicObject receipt : receipts) {
            String receiptNo = ReceiptCommonAipUtil.receiptNo(receipt, receiptFields);
            // remove makes each detail match at most one receipt.
            DynamicObject detail = detailsByNo.remove(receiptNo);
            receipt.set("receipt_no", receiptNo);
            // Starts the row as unmatched; match overwrites match_flag when a detail was found.
            receipt.set("detail_no", receiptNo);
            receipt.set("match_flag", MatchStatusEnum.FAIL.getId());
            String folder = detail == null ? "/" + DownLoadTask.DETAIL_ENTITY + "/" + receipt.getLong("id")
                    : "/" + TRANS_DETAIL_ENTITY + "/" + detail.getLong("id");
            if (detail != null) {
                match(receipt, detail, receiptNo);
                matchedDetails.add(detail);
                matchNum++;
            }
            // An upload failure is recorded on the row and stops neither the loop nor the match
            // already made.
            try {
                String url = upload(receipt.getString("file_name"), receipt.getString("file_path"), folder);
                // From here file_path holds the service URL, not the local path.
                receipt.set("file_path", url);
                receipt.set("upload_flag", UploadStatusEnum.UPLOAD_SUCCESS.getId());
                receipt.set("upload_exp_msg", "");
                uploadNum++;
                if (detail != null) {
                    detail.set("receipt_file", url);
                }
            } catch (Exception e) {
                receipt.set("upload_flag", UploadStatusEnum.UPLOAD_FAIL.getId());
                receipt.set("upload_exp_msg", String.valueOf(e.getMessage()));
                // upload_redo counts failed uploads across runs.
                receipt.set("upload_redo", receipt.getInt("upload_redo") + 1);
            }
            receipt.set("upload_time", System.currentTimeMillis());
        }
        if (receipts.length > 0) {
            SaveServiceHelper.save(receipts);
        }
        if (!matchedDetails.isEmpty()) {
            SaveServiceHelper.save(matchedDetails.toArray(new DynamicObject[0]));
        }

        DynamicObject task = loadTask(request.getTaskId());
        task.set("match_num", matchNum);
        task.set("upload_num", uploadNum);
        // upload_flag is set only on a shortfall, for example 3 of 4 uploaded; otherwise the task
        // keeps its stored value. The task still ends as FINISH.
        if (uploadNum < receipts.length) {
            task.set("upload_flag", UploadTaskStatusEnum.UPLOAD_FAIL.getId());
        }
        task.set("complete_time", System.currentTimeMillis());
        task.set("status", TaskStatusEnum.FINISH.getId());
        saveTask(task);
    }

    /**
     * 回单与交易明细匹配：两边记下编号，匹配状态置为成功
     */
    public static void match(DynamicObject receipt, DynamicObject detail, String receiptNo) {
        // Sets both records to the same number and to SUCCESS; nothing is saved here.
        receipt.set("detail_no", receiptNo);
        receipt.set("match_flag", MatchStatusEnum.SUCCESS.getId());
        detail.set("receipt_no", receiptNo);
        detail.set("match_flag", MatchStatusEnum.SUCCESS.getId());
    }

    private static String upload(String fileName, String localPath, String folder) throws Exception {
        try (InputStream in = Files.newInputStream(Paths.get(localPath))) {
            // The stored path is the folder plus the file name. The stream is closed whether
            // upload returns or throws.
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, folder + "/" + fileName, in));
        }
    }
}
