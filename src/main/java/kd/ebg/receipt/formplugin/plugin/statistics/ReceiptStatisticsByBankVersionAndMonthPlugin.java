/*
 * Builds a paged list of receipt statistics per bank version and per month, read from the page
 * cache's date range and optional bank version, and lets users drill into a per-month defect list.
 * beforeCreateListDataProvider installs a provider whose getData calls getCollection, which runs
 * one grouped SQL query per month, pages the results and stores each generated row id's drill-down
 * detail in the static per-user map. The "defect" operation and the bank-version hyperlink both
 * read that map to open the defect page. filterContainerInit seeds a default previous-month range
 * into the page cache before the first query.
 */
package kd.ebg.receipt.formplugin.plugin.statistics;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.repository.bank.BankVersionRepository;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.front.api.boot.utils.StringUtils;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;
import kd.ebg.receipt.formplugin.plugin.util.ShowPageUtil;
import kd.ebg.receipt.formplugin.service.info.InfoService;
import kd.ebg.receipt.formplugin.util.CosmicDateUtil;
import kd.ebg.receipt.formplugin.util.LocalDateUtils;
import kd.ebg.receipt.formplugin.util.ReceiptStatisticsUtil;
import kd.ebg.receipt.formplugin.util.StringUtil;

/**
 * List plugin that replaces the default data source with computed monthly rows; the provider and
 * getCollection share state through the dataCount field and the static per-user row-detail map.
 */
public class ReceiptStatisticsByBankVersionAndMonthPlugin extends EbgCommonFilterContainerPlugin implements HyperLinkClickListener {
    private InfoService infoService = SpringContextUtil.getBean(InfoService.class);
    private EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptStatisticsByBankVersionAndMonthPlugin.class);
    /**
     * Total row count across all pages from the last getCollection call; also mirrored to the page
     * cache under "dataCount" so getRealCount can restore it on a later request.
     */
    private int dataCount = 0;

    private static final String ENTITY_KEY = "receipt_stats_by_bk_mon";
    private static final String ENTITY_KEY_RECEIPT_DOWNLOAD_TASK = "receipt_download_task";
    private BankVersionRepository bankVersionRepository = BankVersionRepository.getInstance();
    // user id -> (generated row id -> row detail used for drill-down)
    private static Map<String, Map<String, JSONObject>> rowDetailsByUser = Maps.newConcurrentMap();

    /**
     * Only installs a custom provider when both range ends are cached; with either blank, or a
     * start after today, the default provider is left in place.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        String customID = RequestContext.get().getTenantId();
        String startDateTime = "";
        String endDateTime = "";
        Long bankVersionId = null;
        String bankVersionIdStr = getPageCache().get("selectedBankId");
        startDateTime = getPageCache().get("startDateTime");
        endDateTime = getPageCache().get("endDateTime");
        if (!StringUtils.isEmpty(bankVersionIdStr)) {
            bankVersionId = Long.parseLong(bankVersionIdStr);
        }
        if (StringUtils.isBlank(startDateTime) || StringUtils.isBlank(endDateTime)) {
            return;
        } else {
            // Cached range values must match "yyyy-MM-dd HH:mm:ss" here, or parse throws.
            LocalDate startDate = LocalDate.parse(startDateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            LocalDate endDate = LocalDate.parse(endDateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            if (LocalDate.now().isBefore(startDate)) {
                getView().showTipNotification(ResManager.loadKDString("开始时间不能都大于今天。"
                        , "ReceiptStatisticsByBankVersionAndMonthPlugin_2", "ebg-receipt-formplugin", new Object[0]));
                return;
            }
            // An end after today is clamped to today and re-formatted without a time part, so
            // getCollection may receive either format for the end.
            if (LocalDate.now().isBefore(endDate)) {
                endDate = LocalDate.now();
                endDateTime = LocalDateUtil.formatDate(endDate, "yyyy-MM-dd");
            }
            // Copies into effectively-final locals so the anonymous provider below can capture
            // them.
            Long finalBankVersionId = bankVersionId;
            String finalStartDateTime = startDateTime;
            String finalEndDateTime = endDateTime;
            IPageCache iPageCache = this.getPageCache();

            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // Converts the grid's row offset into a zero-based page number, e.g. start 40
                    // with limit 20 gives page 2.
                    int currentPage = start / limit;
                    int pageSize = limit;
                    DynamicObjectCollection dObjectCollection = ReceiptStatisticsByBankVersionAndMonthPlugin.this.getCollection(finalBankVersionId, finalStartDateTime, finalEndDateTime, customID, currentPage, pageSize);
                    getQueryResult().setCollection(dObjectCollection);
                    // dataCount is written by getCollection just above, so the count reflects the
                    // query that produced this page.
                    getQueryResult().setDataCount(ReceiptStatisticsByBankVersionAndMonthPlugin.this.dataCount);
                    iPageCache.put("dataCount", ReceiptStatisticsByBankVersionAndMonthPlugin.this.dataCount + "");
                    return dObjectCollection;
                }

                @Override
                public int getRealCount() {
                    // A fresh plugin instance starts with dataCount 0, so the value cached by the
                    // last getData is read back when present.
                    String dataCountStr = iPageCache.get("dataCount");
                    if (!StringUtil.isNullOrEmpty(dataCountStr)) {
                        ReceiptStatisticsByBankVersionAndMonthPlugin.this.dataCount = Integer.parseInt(dataCountStr);
                    }
                    return ReceiptStatisticsByBankVersionAndMonthPlugin.this.dataCount;
                }
            });
        }
    }

    /**
     * Computes all monthly rows for the range, returns only the requested page, and as side
     * effects replaces the current user's row-detail map and sets dataCount to the unpaged total.
     */
    private DynamicObjectCollection getCollection(Long bankVersionID, String startDateTime, String endDateTime, String customID, int pageIndex, int pageSize) {
        // Queries the statistics entity with no filter to obtain a collection carrying its field
        // layout; computed rows are appended to it.
        DynamicObjectCollection dCollection = QueryServiceHelper.query(ENTITY_KEY, "id, bank_version_name, trans_month, receipt_num, detail_num, match_num, upload_num, complete_pc, match_pc, upload_pc",
                null);
        // Keys bank versions by their number, since the SQL groups and returns that number and it
        // is used to look up name and id.
        Map<String, DynamicObject> bankVersionMap = Maps.newHashMapWithExpectedSize(8);
        if (bankVersionID != null) {
            DynamicObject bankVersion = this.bankVersionRepository.loadDynamicObjectByID(bankVersionID);
            bankVersionMap.put(bankVersion.getString("number"), bankVersion);
        } else {
            // With no bank version selected, all enabled versions are candidates; if there are
            // none, the collection is returned before dataCount and the row-detail map are
            // updated.
            DynamicObject[] banVersions = this.bankVersionRepository.loadEnableDynamicObjects();
            if (banVersions == null || banVersions.length == 0) {
                return dCollection;
            }
            for (DynamicObject bankVersion : banVersions) {
                bankVersionMap.put(bankVersion.getString("number"), bankVersion);
            }
        }

        Date startDate = DateUtil.string2Date(startDateTime, "yyyy-MM-dd");
        Date endDate = DateUtil.string2Date(endDateTime, "yyyy-MM-dd");
        String startDateStr = DateUtil.formatDate(startDate, "yyyy-MM-dd");
        String endDateStr = DateUtil.formatDate(endDate, "yyyy-MM-dd");
        // Each entry is a month string in "yyyyMM" form, as the substring split further down
        // relies on.
        List<String> betweenMonths = LocalDateUtils.getMonthBetweenTrans(startDateStr, endDateStr);
        List<JSONObject> recordList = new ArrayList<>(1);
        String userId = RequestContext.get().getCurrUserId() + "";
        Map<String, JSONObject> rowDetails = Maps.newHashMapWithExpectedSize(10);
        // Walks the month list from its last element to its first, so rows appear in reverse of
        // the helper's order.
        for (int i = betweenMonths.size() - 1; i >= 0; i--) {
            String month = betweenMonths.get(i);
            // Month bounds come back as "yyyyMMdd" strings and are re-formatted to "yyyy-MM-dd"
            // for the SQL timestamp literals.
            String startDateByMonthStr = LocalDateUtils.getStartDateByMonth(month);
            String endDateByMonthStr = LocalDateUtils.getEndDateByMonth(month);
            Date startDateByMonth = DateUtil.string2Date(startDateByMonthStr, "yyyyMMdd");
            Date endDateByMonth = DateUtil.string2Date(endDateByMonthStr, "yyyyMMdd");
            startDateByMonthStr = DateUtil.formatDate(startDateByMonth, "yyyy-MM-dd");
            endDateByMonthStr = DateUtil.formatDate(endDateByMonth, "yyyy-MM-dd");
            // Sums the four task counters per bank version number for one month; both bounds are
            // inclusive at midnight, and rows are limited to the current tenant.
            StringBuilder sql = new StringBuilder("SELECT B.fnumber AS bankversion,   SUM(A.fdetail_num) AS detail_num, SUM(A.freceipt_num) AS receipt_num,          SUM(A.fmatch_num) AS match_num, SUM(A.fupload_num) AS upload_num               FROM t_receipt_download_task as A                    ,t_aqap_bank as B WHERE  B.FId=A.fbank_version AND A.ftrans_date >= {ts'%s 00:00:00'} AND A.ftrans_date <= {ts'%s 00:00:00'} AND A.fcustom_id='%s' ");
            // A selected version filters by its id; otherwise only enabled bank versions are
            // counted, matching the map built above.
            if (bankVersionID != null) {
                sql.append(" AND A.FBANK_VERSION = ").append(bankVersionID).append(" ");
            } else {
                sql.append(" AND B.FENABLE = '1'       ");
            }
            sql.append("group by B.fnumber   ");
            // The three %s placeholders are filled in order with month start, month end and tenant
            // id.
            String sqlStr = String.format(sql.toString(), startDateByMonthStr, endDateByMonthStr, RequestContext.get().getTenantId());
            // The query is routed to the database of the download-task entity, which owns
            // t_receipt_download_task.
            IDataEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK);
            // Turns "yyyyMM" into "yyyy-MM"; the drill-down code later splits this on "-" to get
            // year and month.
            String monthStr = String.format("%s-%s", month.substring(0, 4), month.substring(4));
            try (DataSet ds = DB.queryDataSet(this.getClass().getName() + ".query", new DBRoute(dataEntityType.getDBRouteKey()), sqlStr);) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    String bankVersion = row.getString("bankversion");
                    String bankVersionName = bankVersionMap.get(bankVersion).getString("name") + "(" + bankVersion + ")";
                    String bankVersionId = bankVersionMap.get(bankVersion).getString("id");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("receipt_num", row.getInteger("receipt_num"));
                    jsonObject.put("detail_num", row.getInteger("detail_num"));
                    jsonObject.put("match_num", row.getInteger("match_num"));
                    jsonObject.put("upload_num", row.getInteger("upload_num"));
                    jsonObject.put("bankVersionName", bankVersionName);
                    jsonObject.put("bankVersion",bankVersion);
                    jsonObject.put("bankVersionId",bankVersionId);
                    jsonObject.put("monthStr", monthStr);
                    recordList.add(jsonObject);
                }
            } catch (Exception ex) {
                // A failing month query is only logged, so that month contributes no rows and the
                // rest still load.
                logger.monitorInfo(ex.getMessage());
            }
        }
        // Paging is applied after all months are collected, so every page request re-runs the
        // per-month queries.
        List<JSONObject> pageRecordList = StringUtil.limitByIndexAndSize(recordList, pageIndex, pageSize);
        for (JSONObject jsonObject : pageRecordList) {
            String bankVersionName = jsonObject.getString("bankVersionName");
            String monthStr = jsonObject.getString("monthStr");
            installCollection(dCollection, jsonObject, bankVersionName, monthStr, rowDetails);
        }
        // Replaces the user's previous map, so only rows on the most recently loaded page can be
        // drilled into.
        rowDetailsByUser.put(userId, rowDetails);
        // Counts every collected record, not just this page, so the grid can show the full page
        // count.
        dataCount = recordList.size();
        return dCollection;
    }

    /**
     * Appends one grid row with a fresh id and records that id's drill-down detail in rowDetails.
     */
    public void installCollection(DynamicObjectCollection dCollection, JSONObject jsonObject, String bankVersionName, String monthStr, Map<String, JSONObject> rowDetails) {
        DynamicObject data = dCollection.addNew();
        String bankVersion = jsonObject.getString("bankVersion");
        String bankVersionId = jsonObject.getString("bankVersionId");
        // Row ids are generated per call, so the same bank version and month gets a different id
        // each time the page loads.
        String id = ID.genLongId() + "";
        data.set("id", id);
        data.set("bank_version_name", bankVersionName);
        data.set("trans_month", monthStr);
        int receiptCount = jsonObject.getInteger("receipt_num");
        int detailCount = jsonObject.getInteger("detail_num");
        int matchCount = jsonObject.getInteger("match_num");
        int uploadCount = jsonObject.getInteger("upload_num");
        JSONObject detailJson = new JSONObject();
        // The detail stores the bank version number (not the display name) under
        // "bank_version_name"; drill-down passes it on as bankVersionName.
        detailJson.put("bank_version_name", bankVersion);
        detailJson.put("trans_month", monthStr);
        detailJson.put("bank_version_id",bankVersionId);
        rowDetails.put(id, detailJson);
        // The four counts and the row go to the shared helper, which fills the remaining statistic
        // columns of the row.
        ReceiptStatisticsUtil.buildStatisticsResult(receiptCount, detailCount, matchCount, uploadCount, data);
    }

    /**
     * "search" triggers a refresh so the provider re-reads the cached filters; "defect" opens the
     * defect list for each selected row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        if ("search".equals(formOperate.getOperateKey())) {
            getView().invokeOperation("refresh");
        }
        if ("defect".equals(formOperate.getOperateKey())){
            ListSelectedRowCollection listSelectedRowCollection = args.getListSelectedData();
            if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
                // Each selected row opens its own defect page; a return inside this lambda only
                // skips the current row.
                listSelectedRowCollection.forEach(selectedRow -> {
                    Long fid = (Long) selectedRow.getPrimaryKeyValue();
                    Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
                    String userId = RequestContext.get().getCurrUserId() + "";
                    if (rowDetailsByUser == null)
                    {
                        this.getView().showTipNotification(ResManager.loadKDString("界面缓存已过期，请刷新界面后重试。"
                                , "ReceiptStatisticsByBankVersionAndMonthPlugin_0", "ebg-receipt-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // A missing map means this user has not loaded a page since the map was last
                    // filled, so the operation is cancelled with a refresh hint.
                    Map<String, JSONObject> rowMap = rowDetailsByUser.get(userId);
                    if (rowMap == null){
                        this.getView().showTipNotification(ResManager.loadKDString("界面缓存已过期，请刷新界面后重试。"
                                , "ReceiptStatisticsByBankVersionAndMonthPlugin_0", "ebg-receipt-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // An id missing from the map still opens the defect page, but with only fromId
                    // and no year, month or bank version.
                    if (rowMap != null && rowMap.containsKey(fid.toString())) {
                        JSONObject jsonObject = rowMap.get(fid.toString());
                        String bankVersion = jsonObject.getString("bank_version_name");
                        String bankVersionId = jsonObject.getString("bank_version_id");
                        String transDateStr = jsonObject.getString("trans_month");
                        // trans_month has the "yyyy-MM" form built in getCollection, so index 0 is
                        // the year and index 1 the month.
                        String[] transArrays = transDateStr.split("-");
                        String year = transArrays[0];
                        String month = transArrays[1];
                        customParams.put("month", month);
                        customParams.put("year", year);
                        customParams.put("bankVersionName", bankVersion);
                        customParams.put("bankVersionId", bankVersionId);
                    }
                    customParams.put("fromId",ENTITY_KEY);
                    // The operation itself is always cancelled; its only effect is opening the
                    // page below.
                    args.setCancel(true);
                    ShowPageUtil.showListPage("receipt_defect_sta_by_mon", customParams, getView());
                });
            }
        }
    }

    /**
     * Sets a default range on the first initialisation only, and marks later ones so a user's
     * chosen range is not overwritten.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // No marker in the cache means this is the first initialisation of the page.
        boolean isInit = StringUtil.isNullOrEmpty(getView().getPageCache().get("initCacheKey"));
        if (isInit) {
            // The default range is the whole of the previous calendar month, first day to last
            // day.
            String startDateTime = CosmicDateUtil.getMonthFirstDay(LocalDate.now().minusMonths(1));
            String endDateTime = CosmicDateUtil.getMonthEndDay(LocalDate.now().minusMonths(1));
            this.getPageCache().put("startDateTime", startDateTime);
            this.getPageCache().put("endDateTime", endDateTime);
            this.getView().getPageCache().put("initCacheKey", "YES");
        }
        super.filterContainerInit(args);
        // The marker stays "YES" only while the parent runs, then becomes "NO" so later calls skip
        // the defaults.
        this.getView().getPageCache().put("initCacheKey", "NO");
    }

    /**
     * Attaches this plugin as the hyperlink listener on the "billlistap" list so
     * billListHyperLinkClick receives clicks.
     */
    public void registerListener(EventObject event) {
        BillList entryGrid = this.getView().getControl("billlistap");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    /**
     * Clicking a bank version name opens the defect list for that row's bank version and month,
     * using the same lookup as the "defect" operation.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        if (Objects.equals("bank_version_name", args.getFieldName())) {
            // The default link action is cancelled even when no row detail is found, in which case
            // nothing opens.
            args.setCancel(true);
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow listSelectedRow = billListHyperLinkClickEvent.getCurrentRow();
            Long id = (Long) listSelectedRow.getPrimaryKeyValue();
            String userId = RequestContext.get().getCurrUserId() + "";
            Map<String, JSONObject> rowMap = rowDetailsByUser.get(userId);
            if (rowMap != null && rowMap.containsKey(id.toString())) {
                JSONObject jsonObject = rowMap.get(id.toString());
                String bankVersion = jsonObject.getString("bank_version_name");
                String bankVersionId = jsonObject.getString("bank_version_id");
                String transDateStr = jsonObject.getString("trans_month");
                String[] transArrays = transDateStr.split("-");
                String year = transArrays[0];
                String month = transArrays[1];
                customParams.put("month", month);
                customParams.put("year", year);
                customParams.put("bankVersionName", bankVersion);
                customParams.put("bankVersionId", bankVersionId);
                customParams.put("fromId",ENTITY_KEY);
                ShowPageUtil.showListPage("receipt_defect_sta_by_mon", customParams, this.getView());
            }
        }
    }

    /**
     * Required by HyperLinkClickListener; link handling is done in billListHyperLinkClick instead.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        return;
    }
}
