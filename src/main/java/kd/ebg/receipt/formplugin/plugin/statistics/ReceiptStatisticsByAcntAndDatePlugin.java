/*
 * Shows receipt download statistics per bank account and day as a paged list, and opens receipt or
 * transaction-detail lists from its hyperlinks. The selected bank version, bank login, account and
 * date range are read from the page cache. beforeCreateListDataProvider swaps in a provider that
 * calls getCollection for each page. getCollection loads receipt_download_task records and turns
 * them into receipt_stats_by_ac_day rows. Each row's billno carries "accountId_yyyy-MM-dd", which
 * billListHyperLinkClick splits to open the linked pages, and the total row count is shared
 * through the dataCount field and the page cache.
 */
package kd.ebg.receipt.formplugin.plugin.statistics;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.framework.services.receipt.DownloadTaskService;
import kd.ebg.receipt.common.front.api.boot.utils.StringUtils;
import kd.ebg.receipt.common.model.receipt.DownloadListTask;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;
import kd.ebg.receipt.formplugin.plugin.util.ShowPageUtil;
import kd.ebg.receipt.formplugin.util.ReceiptStatisticsUtil;
import kd.ebg.receipt.formplugin.util.StringUtil;

public class ReceiptStatisticsByAcntAndDatePlugin extends EbgCommonFilterContainerPlugin implements HyperLinkClickListener {
    /**
     * The rows returned to the list are appended to the collection produced by querying this
     * entity, so it defines the columns the list displays.
     */
    private static String ENTITY_KEY = "receipt_stats_by_ac_day";
    private static String ENTITY_KEY_RECEIPT_DOWNLOAD_TASK = "receipt_download_task";
    /**
     * Total matching task count. getCollection writes it and getData copies it into the page cache
     * under "dataCount", from which getRealCount reads it back.
     */
    private int dataCount = 0;
    private EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptStatisticsByAcntAndDatePlugin.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        String customID = RequestContext.get().getTenantId();
        String startDateTime = "";
        String endDateTime = "";
        Long bankVersionId = null;
        Long acntID = null;
        Long bankLoginId = null;

        // The filter selections arrive as strings. An empty string leaves the matching id null,
        // and a non-numeric value makes Long.parseLong throw NumberFormatException.
        String bankVersionIdStr = this.getPageCache().get("selectedBankId");
        String selectedBankLoginIdStr = this.getPageCache().get("selectedBankLoginId");
        String selectedAcntIdStr = this.getPageCache().get("selectedAcntId");
        startDateTime = this.getPageCache().get("startDateTime");
        endDateTime = this.getPageCache().get("endDateTime");
        if (!StringUtils.isEmpty(bankVersionIdStr)) {
            bankVersionId = Long.parseLong(bankVersionIdStr);
        }
        if (!StringUtils.isEmpty(selectedBankLoginIdStr)) {
            bankLoginId = Long.parseLong(selectedBankLoginIdStr);
        }
        if (!StringUtils.isEmpty(selectedAcntIdStr)) {
            acntID = Long.parseLong(selectedAcntIdStr);
        }

        // With either date missing, or none of the three ids chosen, the method returns before
        // calling setListDataProvider, so getCollection never runs with an empty account filter.
        if (EBGStringUtils.isEmpty(startDateTime) || EBGStringUtils.isEmpty(endDateTime)) {
            return;
        } else if (bankVersionId == null && bankLoginId == null && acntID == null) {
            return;

        }
        // The pattern matches the "yyyy-MM-dd HH:mm:ss" strings that filterContainerInit writes,
        // such as "yyyy-MM-dd 00:00:00" for the start of a day.
        Date startDate = DateUtil.string2Date(startDateTime, "yyyy-MM-dd HH:mm:ss");
        Date endDate = DateUtil.string2Date(endDateTime, "yyyy-MM-dd HH:mm:ss");

        Date nowDate = new Date();
        // A start time later than the current moment cancels the query and shows a tip instead.
        if (DateUtil.isBefore(nowDate, startDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("开始时间不能都大于今天。", "ReceiptStatisticsByAcntAndDatePlugin_0", "ebg-receipt-formplugin", new Object[0]));
            return;
        }

        // An end time in the future is clamped to now, so the date filter never reaches past the
        // present.
        if (DateUtil.isBefore(nowDate, endDate)) {
            endDate = nowDate;
        }
        // The anonymous provider can capture only effectively final locals, so the possibly
        // reassigned values are copied here.
        Long finalBankVersionId = bankVersionId;
        Long finalBankLoginId = bankLoginId;
        Long finalAcntID = acntID;
        Date finalEndDate = endDate;
        IPageCache iPageCache = this.getPageCache();
        args.setListDataProvider(new ListDataProvider() {

            public DynamicObjectCollection getData(int start, int limit) {
                // Converts the row offset to a zero-based page index, e.g. start 40 with limit 20
                // gives page 2. A limit of 0 would throw ArithmeticException.
                int currentPage = start / limit;
                int pageSize = limit;
                DynamicObjectCollection dObjectCollection = getCollection(finalBankVersionId, finalBankLoginId,
                        finalAcntID, startDate,
                        finalEndDate, customID, currentPage, pageSize);
                this.getQueryResult().setCollection(dObjectCollection);
                // dataCount was just updated by getCollection, so the result and the cache get the
                // total for the current filters.
                this.getQueryResult().setDataCount(dataCount);
                iPageCache.put("dataCount", dataCount + "");
                return dObjectCollection;
            }


            // Reads the cached total when present, which restores the count written by an earlier
            // getData call. Otherwise it returns the field as it stands.
            public int getRealCount() {
                String dataCountStr = iPageCache.get("dataCount");
                if (!StringUtil.isNullOrEmpty(dataCountStr)) {
                    dataCount = Integer.parseInt(dataCountStr);
                }
                return dataCount;
            }
        });
    }

    private DynamicObjectCollection getCollection(Long bankVersionID, Long bankLoginId,
                                                  Long acntID, Date startDate, Date endDate, String customID, int pageIndex, int pageSize) {
        DynamicObjectCollection dCollection = QueryServiceHelper.query(ENTITY_KEY, "id, bank_version_name, accno, " +
                        "trans_date, receipt_num, detail_num, match_num, upload_num, " +
                        "complete_pc, match_pc, upload_pc" +
                        ",bank_login_name,zip_names,file_num,billno",
                null);
        // The third filter is chosen by precedence: an account id wins over everything else. With
        // no account, a bank login overrides a bank version because it is assigned second. For
        // example, version 5 with login 9 filters on bank_login.id = 9 only.
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter("custom_id", "=", customID);
        qFilters[1] = QFilter.of("trans_date>=? and trans_date<=?", new Object[]{startDate, endDate});
        if (acntID == null) {
            if (bankVersionID != null) {
                qFilters[2] = new QFilter("bank_version.id", "=", bankVersionID);
            }
            if (bankLoginId != null) {
                qFilters[2] = new QFilter("bank_login.id", "=", bankLoginId);
            }
        } else {
            qFilters[2] = new QFilter("acc_no.id", "=", acntID);
        }
        // Loads just the requested page, newest transaction date first and then by account, using
        // the same tenant, date and selection filters.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK,
                "id,trans_date, receipt_num, detail_num, match_num, upload_num, bank_version, acc_no,bank_login,zip_names,zip_names_tag,file_num",
                qFilters,
                "trans_date desc, acc_no", pageIndex, pageSize);
        // Counts all records under the same filters, without paging, so the list can show the full
        // total.
        DynamicObjectCollection count = QueryServiceHelper.query(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK,
                "count(1) as count_num", qFilters);
        if (count.size() > 0) {
            dataCount = count.get(0).getInt("count_num");
        }
        if (dynamicObjects.length > 0) {
            for (int i = 0; i < dynamicObjects.length; i++) {
                // The task's zip_names_tag value is what fills the row's zip_names column.
                String zipNames = dynamicObjects[i].getString("zip_names_tag");
                int file_num = dynamicObjects[i].getInt("file_num");
                DynamicObject data = dCollection.addNew();
                data.set("zip_names", zipNames);
                data.set("file_num", file_num);
                // billno encodes account id and day, e.g. account 1001 gives "1001_" followed by
                // the yyyy-MM-dd date. billListHyperLinkClick depends on exactly this "_"
                // separated order.
                data.set("billno",
                        dynamicObjects[i].getString("acc_no.id") + "_" + DateUtil.formatDate(dynamicObjects[i].getDate("trans_date"), "yyyy-MM-dd"));
                data.set("id", dynamicObjects[i].getString("id"));
                // The version column shows the name followed by its number in parentheses.
                data.set("bank_version_name", dynamicObjects[i].getString("bank_version.name") + "(" + dynamicObjects[i].getString("bank_version.number") + ")");
                data.set("accno", dynamicObjects[i].getString("acc_no.number"));
                data.set("trans_date", dynamicObjects[i].getDate("trans_date"));
                data.set("bank_login_name", dynamicObjects[i].getString("bank_login.number"));
                int receiptCount = dynamicObjects[i].getInt("receipt_num");
                int detailCount = dynamicObjects[i].getInt("detail_num");
                int matchCount = dynamicObjects[i].getInt("match_num");
                int uploadCount = dynamicObjects[i].getInt("upload_num");
                // The four raw counts and the row are handed to
                // ReceiptStatisticsUtil.buildStatisticsResult to fill in the row's statistics
                // columns.
                ReceiptStatisticsUtil.buildStatisticsResult(receiptCount, detailCount, matchCount, uploadCount, data);
            }


        }
        return dCollection;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // For "search" it checks the cached selections. A failed check shows a tip and skips the
        // refresh, though the operation itself is not cancelled here.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("search".equals(formOperate.getOperateKey())) {
            // 校验
            String selectedBankId = this.getPageCache().get("selectedBankId");
            String selectedBankLoginId = this.getPageCache().get("selectedBankLoginId");
            String selectedAcntId = this.getPageCache().get("selectedAcntId");
            String startDateTime = this.getPageCache().get("startDateTime");

            // This mirrors the guard in beforeCreateListDataProvider, so the user sees a reason
            // instead of an empty list.
            if (StringUtils.isEmpty(selectedBankId)
                    && StringUtils.isEmpty(selectedBankLoginId)
                    && StringUtils.isEmpty(selectedAcntId)) {
                this.getView().showTipNotification(ResManager.loadKDString("查询条件至少选择银行版本/前置机编号/银行账号中的一项。", "ReceiptStatisticsByAcntAndDatePlugin_1", "ebg-receipt-formplugin", new Object[0]));
                return;
            }

            if (StringUtils.isEmpty(startDateTime)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择回单日期。", "ReceiptStatisticsByAcntAndDatePlugin_2", "ebg-receipt-formplugin", new Object[0]));
                return;
            }

            // After validation passes, the list is refreshed.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // initCacheKey is empty only on the first call for this view. After every call it is set
        // to "NO", so later calls keep the user's chosen dates.
        boolean isInit = StringUtil.isNullOrEmpty(this.getView().getPageCache().get("initCacheKey"));
        if (isInit) {
            // The default range covers all of yesterday, from "00:00:00" to "23:59:59".
            String startDateTime = LocalDateUtil.formatDate(LocalDate.now().minusDays(1), "yyyy-MM-dd") + " 00:00:00";
            String endDateTime = LocalDateUtil.formatDate(LocalDate.now().minusDays(1), "yyyy-MM-dd") + " 23:59:59";
            this.getPageCache().put("startDateTime", startDateTime);
            this.getPageCache().put("endDateTime", endDateTime);
            this.getView().getPageCache().put("initCacheKey", "YES");
        }
        super.filterContainerInit(args);
        this.getView().getPageCache().put("initCacheKey", "NO");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    /**
     * Only clicks on receipt_num and detail_num are handled, and each cancels the default link
     * behaviour. The row's billno is split on "_", giving index 0 as the account id and index 1 as
     * the day. With an empty billno only fromId is passed to the opened page.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        if (Objects.equals("receipt_num", args.getFieldName())) {
            args.setCancel(true);
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow listSelectedRow = billListHyperLinkClickEvent.getCurrentRow();
            String billNo = listSelectedRow.getBillNo();
            if (StringUtil.isNotNil(billNo)) {
                String transDateStr = billNo.split("_")[1];
                String accNoId = billNo.split("_")[0];
                customParams.put("accNoId", Long.parseLong(accNoId));
                customParams.put("transDateStr", transDateStr);
            }
            customParams.put("fromId", "receipt_stats_by_ac_day");
            ShowPageUtil.showListPage("receipt_result", customParams, this.getView());
        }
        if (Objects.equals("detail_num", args.getFieldName())) {
            args.setCancel(true);
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow listSelectedRow = billListHyperLinkClickEvent.getCurrentRow();
            String billNo = listSelectedRow.getBillNo();
            if (StringUtil.isNotNil(billNo)) {
                // The row's primary key is the download task id that was set as "id" in
                // getCollection.
                Long fid = (Long) listSelectedRow.getPrimaryKeyValue();
                String transDateStr = billNo.split("_")[1];
                String accNoId = billNo.split("_")[0];
                // Recounts the account's transaction details for that day before the detail list
                // opens, so the stored count on the task can be refreshed.
                updateTaskTransNum(Long.parseLong(accNoId), transDateStr, fid);
                customParams.put("accNoId", Long.parseLong(accNoId));
                customParams.put("transDateStr", transDateStr);
                // Loads the bank account only to pass its currency id to the detail page.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("aqap_bank_acnt", "id, currency.id", new QFilter[]{new QFilter("id", "=", Long.parseLong(accNoId))});
                customParams.put("currencyId", dynamicObject.getLong("currency.id"));
                customParams.put("fromId", "receipt_stats_by_ac_day");
            }
            customParams.put("fromId", "receipt_stats_by_ac_day");
            ShowPageUtil.showListPage("aqap_bank_acnt_detail", customParams, this.getView());
        }
    }

    /**
     * 刷新交易明细条数
     */
    public void updateTaskTransNum(Long accNoId, String transDateStr, Long fid) {
        // The count is taken from aqap_bd_detailinfo by account number, not id. The number comes
        // from the repository record for accNoId. Both date bounds are parsed from the same day
        // string. The task is updated only when the count is positive and differs from its stored
        // txDetailNum. A null account id or a missing account or task leaves everything unchanged.
        if (accNoId != null) {
            try {
                BankAcntRepository bankAcntRepository = BankAcntRepository.getInstance();
                DynamicObject dynamicObject = bankAcntRepository.findById(accNoId);
                if (dynamicObject != null) {
                    Date startDate = DateUtil.string2Date(transDateStr, "yyyy-MM-dd");
                    Date endDate = DateUtil.string2Date(transDateStr, "yyyy-MM-dd");
                    String accNo = dynamicObject.getString("number");
                    QFilter[] qFilters = new QFilter[2];
                    qFilters[0] = new QFilter("acc_no", "=", accNo);
                    qFilters[1] = QFilter.of("trans_date>=? and trans_date<=?", new Object[]{startDate, endDate});
                    DynamicObjectCollection count = QueryServiceHelper.query("aqap_bd_detailinfo",
                            "count(1) as count_num", qFilters);
                    if (count.size() > 0) {
                        int detailCount = count.get(0).getInt("count_num");
                        if (detailCount > 0) {
                            DownloadTaskService downloadTaskService = SpringContextUtil.getBean(DownloadTaskService.class);
                            DownloadListTask task = downloadTaskService.findById(fid);
                            if (task != null) {
                                if (detailCount != task.getTxDetailNum()) {
                                    task.setTxDetailNum(detailCount);
                                    downloadTaskService.update(task);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure, including parse or service errors, is logged and swallowed, so the
                // detail page still opens afterwards.
                logger.monitorError("ReceiptStatisticsByAcntAndDatePlugin#updateTaskTransNum#error", e);
            }
        }
    }


}
