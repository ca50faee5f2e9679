/*
 * Builds a paged list of receipt download statistics with one row per bank account and month,
 * computed live from the download task and bank account tables. Filter choices and the date range
 * live in the page cache. A search operation checks them and triggers a refresh, and the list data
 * provider created in beforeCreateListDataProvider reads them back. For each page request,
 * getCollection runs one grouped SQL query per month in the range, newest month first, and records
 * the total in dataCount and the page cache. It then turns only the requested slice into list rows
 * through installCollection. On first filter initialisation the range defaults to the previous
 * calendar month.
 */
package kd.ebg.receipt.formplugin.plugin.statistics;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.framework.service.bank.BankVersionService;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.repository.bank.BankVersionRepository;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.front.api.boot.utils.StringUtils;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;
import kd.ebg.receipt.formplugin.util.CosmicDateUtil;
import kd.ebg.receipt.formplugin.util.LocalDateUtils;
import kd.ebg.receipt.formplugin.util.ReceiptStatisticsUtil;
import kd.ebg.receipt.formplugin.util.StringUtil;

/**
 * 回单下载_按照银行账号和月份进行拆分的静态表单
 */
public class ReceiptStatisticsByAcntAndMonthPlugin extends EbgCommonFilterContainerPlugin {

    /**
     * Entity whose query result is the collection that result rows are appended to.
     */
    private static String ENTITY_KEY = "receipt_stats_by_ac_mon";
    /**
     * Entity whose database route key is used to run the raw SQL.
     */
    private static String ENTITY_KEY_RECEIPT_DOWNLOAD_TASK = "receipt_download_task";

    /**
     * Total number of account-month rows from the last getCollection run; the provider's
     * getRealCount may overwrite it from the page cache.
     */
    private int dataCount = 0;
    private EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptStatisticsByAcntAndMonthPlugin.class);

    private BankVersionRepository bankVersionRepository = BankVersionRepository.getInstance();
    private BankVersionService bankVersionService = BankVersionService.getInstance();
    private BankAcntRepository bankAcntRepository = BankAcntRepository.getInstance();

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // Tenant id is captured here and passed into every later data request of the provider.
        String customID = RequestContext.get().getTenantId();

        String startDateTime = "";
        String endDateTime = "";
        Long bankVersionId = null;
        Long acntID = null;
        Long bankLoginId = null;

        String bankVersionIdStr = this.getPageCache().get("selectedBankId");
        String selectedBankLoginIdStr = this.getPageCache().get("selectedBankLoginId");
        String selectedAcntIdStr = this.getPageCache().get("selectedAcntId");
        startDateTime = this.getPageCache().get("startDateTime");
        endDateTime = this.getPageCache().get("endDateTime");

        // Each cached id is parsed only when present, so absent selections stay null and steer the
        // filter choice in getCollection.
        if (!StringUtils.isEmpty(bankVersionIdStr)) {
            bankVersionId = Long.parseLong(bankVersionIdStr);
        }
        if (!StringUtils.isEmpty(selectedBankLoginIdStr)) {
            bankLoginId = Long.parseLong(selectedBankLoginIdStr);
        }
        if (!StringUtils.isEmpty(selectedAcntIdStr)) {
            acntID = Long.parseLong(selectedAcntIdStr);
        }

        // Because && binds tighter than ||, this returns without installing a provider when either
        // date is missing, or when neither a bank version nor an account is selected; a front-end
        // login id alone is not enough. This guarantees getCollection a non-null bank version id
        // whenever the account id is null.
        if (EBGStringUtils.isEmpty(startDateTime) || EBGStringUtils.isEmpty(endDateTime) || bankVersionId == null && acntID == null) {
            return;
        }

        // The cached strings must carry a time part in this pattern; only the date is kept.
        LocalDate startDate = LocalDate.parse(startDateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        LocalDate endDate = LocalDate.parse(endDateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // A start date after today stops here with a tip and no provider.
        if (LocalDate.now().isBefore(startDate)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("开始时间不能都大于今天。", "ReceiptStatisticsByAcntAndMonthPlugin_0", "ebg-receipt-formplugin", new Object[0]));
            return;
        }

        // An end date in the future is capped to today, and endDateTime is rewritten as a plain
        // yyyy-MM-dd string, so an end in next month becomes today's date.
        if (LocalDate.now().isBefore(endDate)) {
            endDate = LocalDate.now();
            endDateTime = LocalDateUtil.formatDate(endDate, "yyyy-MM-dd");
        }

        // Effectively final copies so the anonymous provider below can capture them.
        Long finalBankVersionId = bankVersionId;
        Long finalBankLoginId = bankLoginId;
        Long finalAcntID = acntID;
        IPageCache iPageCache = this.getPageCache();

        Date finalStartDate = DateUtil.string2Date(startDateTime, "yyyy-MM-dd");
        Date finalEndDate = DateUtil.string2Date(endDateTime, "yyyy-MM-dd");

        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                // Converts the row offset into a zero-based page index, e.g. start 40 with limit
                // 20 gives page 2.
                int currentPage = start / limit;
                int pageSize = limit;

                // Every call recomputes all months and then keeps only this page, which also
                // refreshes dataCount.
                DynamicObjectCollection dObjectCollection = getCollection(finalBankVersionId, finalBankLoginId, finalAcntID, finalStartDate, finalEndDate, customID, currentPage, pageSize);
                this.getQueryResult().setCollection(dObjectCollection);
                this.getQueryResult().setDataCount(dataCount);
                // 总数存入页面缓存，供 getRealCount 读取
                iPageCache.put("dataCount", dataCount + "");

                return dObjectCollection;
            }

            @Override
            public int getRealCount() {
                // Reads the total stored by getData; when the cache has none, the field's current
                // value is returned.
                String dataCountStr = iPageCache.get("dataCount");
                if (!StringUtil.isNullOrEmpty(dataCountStr)) {
                    dataCount = Integer.parseInt(dataCountStr);
                }
                return dataCount;
            }
        });

    }

    private DynamicObjectCollection getCollection(Long bankVersionID, Long bankLoginId, Long acntID, Date finalStartDate, Date finalEndDate, String customID, int currentPage, int pageSize) {

        DynamicObjectCollection dCollection = QueryServiceHelper.query(ENTITY_KEY,
                "id, bank_version_name, accno, trans_month, receipt_num, detail_num, match_num, upload_num, "
                        + "complete_pc, match_pc, upload_pc,bank_login_name",
                null);

        String startDateStr = DateUtil.formatDate(finalStartDate, "yyyy-MM-dd");
        String endDateStr = DateUtil.formatDate(finalEndDate, "yyyy-MM-dd");
        // Months covering the range, each a string whose first four characters are the year and
        // the rest the month, as the split further down relies on.
        List<String> betweenMonths = LocalDateUtils.getMonthBetweenTrans(startDateStr, endDateStr);

        List<JSONObject> recordList = new ArrayList<>(1);
        // 账号 -> 前置机编号 的缓存
        Map<String, String> accNoMap = Maps.newHashMapWithExpectedSize(16);
        // Walking the list backwards puts the latest month first in the results.
        for (int i = betweenMonths.size() - 1; i >= 0; i--) {
            String month = betweenMonths.get(i);
            // The %s placeholders are filled later in order: month start day, month end day,
            // tenant id, then one filter id; rows are summed per account number.
            StringBuilder sql = new StringBuilder("SELECT B.fnumber AS accno,"
                    + "SUM(A.FDETAIL_NUM) AS detail_num, "
                    + "SUM(A.FRECEIPT_NUM) AS receipt_num,"
                    + "SUM(A.FMATCH_NUM) AS match_num, "
                    + "SUM(A.FUPLOAD_NUM) AS upload_num FROM t_receipt_download_task as A ,t_aqap_bank_acnt as B "
                    + "WHERE B.FId=A.facc_no and A.ftrans_date >= {ts'%s 00:00:00'} AND A.ftrans_date <= {ts'%s 00:00:00'} AND A.fcustom_id='%s' ");

            Long acntFilter;
            DynamicObject bankVersion;
            // Without an account, the label comes from the bank version and the filter is the
            // front-end login when given, else the bank version, e.g. login 7 appends AND
            // A.fbank_login = 7.
            if (acntID == null) {
                bankVersion = bankVersionRepository.loadDynamicObjectByID(bankVersionID);
                acntFilter = bankVersionID;

                if (bankLoginId != null) {
                    sql.append(" AND A.fbank_login = %s ");
                    acntFilter = bankLoginId;
                } else {
                    sql.append(" AND A.fbank_version = %s ");
                }
            } else {
                // With an account, only that account is summed and its bank version is looked up
                // for the label.
                sql.append(" AND B.fid = %s           ");
                acntFilter = acntID;
                bankVersion = bankVersionService.findByAcntId(acntID);
            }

            sql.append("group by B.fnumber");

            // Bounds come only from the month, so the selected start and end days decide which
            // months appear but not the days summed inside each month.
            String startDateByMonthStr = LocalDateUtils.getStartDateByMonth(month);
            String endDateByMonthStr = LocalDateUtils.getEndDateByMonth(month);

            // Helper results are in yyyyMMdd and are reformatted to yyyy-MM-dd for the SQL
            // timestamp literals.
            Date startDateByMonth = DateUtil.string2Date(startDateByMonthStr, "yyyyMMdd");
            Date endDateByMonth = DateUtil.string2Date(endDateByMonthStr, "yyyyMMdd");
            startDateByMonthStr = DateUtil.formatDate(startDateByMonth, "yyyy-MM-dd");
            endDateByMonthStr = DateUtil.formatDate(endDateByMonth, "yyyy-MM-dd");

            String sqlStr = String.format(sql.toString(), startDateByMonthStr, endDateByMonthStr, RequestContext.get().getTenantId(), acntFilter);

            // Label shown on every row of this month, built as name(number).
            String bankVersionName = bankVersion.getString("name") + "(" + bankVersion.getString("number") + ")";
            IDataEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK);
            // E.g. 202403 becomes 2024-03.
            String monthStr = String.format("%s-%s", month.substring(0, 4), month.substring(4));

            try {
                DataSet dataSet = DB.queryDataSet(this.getClass().getName() + ".query", new DBRoute(dataEntityType.getDBRouteKey()), sqlStr);

                try {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        JSONObject jsonObject = new JSONObject();
                        String accNo = row.getString("accno");
                        jsonObject.put("accNo", accNo);
                        jsonObject.put("receipt_num", row.getInteger("receipt_num"));
                        jsonObject.put("detail_num", row.getInteger("detail_num"));
                        jsonObject.put("match_num", row.getInteger("match_num"));
                        jsonObject.put("upload_num", row.getInteger("upload_num"));
                        jsonObject.put("bankVersionName", bankVersionName);
                        jsonObject.put("monthStr", monthStr);

                        // The front-end login number for an account is looked up once and reused
                        // for later months through accNoMap.
                        if (accNoMap.containsKey(accNo)) {
                            String bankLoginNumber = accNoMap.get(accNo);
                            jsonObject.put("bankLoginId", bankLoginNumber);
                        } else {
                            // Looked up by account number within the current tenant.
                            DynamicObject bankAcnt = bankAcntRepository.findDataByAccNoAndCustomId(row.getString("accno"), RequestContext.get().getTenantId());
                            String bankLoginNumber = (String) bankAcnt.get("bank_login.number");
                            jsonObject.put("bankLoginId", bankLoginNumber);
                            accNoMap.put(accNo, bankLoginNumber);
                        }

                        recordList.add(jsonObject);
                    }
                } finally {
                    // The data set is closed whether or not reading succeeds.
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }

            } catch (Exception e) {
                // A failing month is only logged; rows already read for it stay, and the loop
                // moves on to older months.
                logger.monitorInfo(e.getMessage());
            }
        }

        // Total across all months, before paging, used as the list's record count.
        dataCount = recordList.size();

        // Keeps only the slice for the requested page index and size.
        List<JSONObject> pageRecordList = StringUtil.limitByIndexAndSize(recordList, currentPage, pageSize);

        for (JSONObject jsonObject : pageRecordList) {
            String bankVersionName = jsonObject.getString("bankVersionName");
            String monthStr = jsonObject.getString("monthStr");
            this.installCollection(dCollection, jsonObject, bankVersionName, monthStr);
        }

        return dCollection;
    }

    /**
     * Appends one list row per account-month record.
     */
    public void installCollection(DynamicObjectCollection dCollection, JSONObject jsonObject, String bankVersionName, String monthStr) {
        DynamicObject data = dCollection.addNew();
        // Row id joins account number and month, e.g. A01_2024-03, which is unique because the SQL
        // groups by account within a single month.
        data.set("id", jsonObject.getString("accNo") + "_" + monthStr);
        data.set("bank_version_name", bankVersionName);
        data.set("accno", jsonObject.getString("accNo"));
        data.set("trans_month", monthStr);
        String bankLoginId = (String) jsonObject.get("bankLoginId");
        // The front-end login number is shown in the bank_login_name column.
        data.set("bank_login_name", bankLoginId);

        // Counts are unboxed to int, so a record with a null sum would throw here.
        int receiptCount = jsonObject.getInteger("receipt_num");
        int detailCount = jsonObject.getInteger("detail_num");
        int matchCount = jsonObject.getInteger("match_num");
        int uploadCount = jsonObject.getInteger("upload_num");
        ReceiptStatisticsUtil.buildStatisticsResult(receiptCount, detailCount, matchCount, uploadCount, data);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the search operation is validated; other operations pass through after the parent
        // handling.
        if ("search".equals(formOperate.getOperateKey())) {
            String selectedBankId = this.getPageCache().get("selectedBankId");
            String selectedBankLoginId = this.getPageCache().get("selectedBankLoginId");
            String selectedAcntId = this.getPageCache().get("selectedAcntId");
            String startDateTime = this.getPageCache().get("startDateTime");
            // At least one of bank version, front-end login or account must be selected, otherwise
            // a tip is shown and no refresh runs.
            if (StringUtils.isEmpty(selectedBankId) && StringUtils.isEmpty(selectedBankLoginId) && StringUtils.isEmpty(selectedAcntId)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("查询条件至少选择银行版本/前置机编号/银行账号中的一项。", "ReceiptStatisticsByAcntAndMonthPlugin_1", "ebg-receipt-formplugin",
                                new Object[0]));
                return;
            }

            // Only the start date is checked here; the provider separately skips loading when the
            // end date is missing.
            if (StringUtils.isEmpty(startDateTime)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请选择回单日期。", "ReceiptStatisticsByAcntAndMonthPlugin_2", "ebg-receipt-formplugin",
                                new Object[0]));
                return;
            }
            // Triggers refresh only after both checks pass.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 首次初始化时默认查询日期为上个月
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // An empty initCacheKey marks the first initialisation of this page.
        boolean isInit = StringUtil.isNullOrEmpty(this.getView().getPageCache().get("initCacheKey"));
        if (isInit) {
            // Defaults are the first and last day of the previous month, e.g. any day in March
            // gives February's first and last day.
            String startDateTime = CosmicDateUtil.getMonthFirstDay(LocalDate.now().minusMonths(1));
            String endDateTime = CosmicDateUtil.getMonthEndDay(LocalDate.now().minusMonths(1));
            this.getPageCache().put("startDateTime", startDateTime);
            this.getPageCache().put("endDateTime", endDateTime);
            this.getView().getPageCache().put("initCacheKey", "YES");
        }
        super.filterContainerInit(args);
        // Any non-empty value makes later calls skip the defaults, so user-chosen dates are not
        // reset.
        this.getView().getPageCache().put("initCacheKey", "NO");
    }

}
