/*
 * Builds a paged receipt statistics list, one row per receipt info record, filtered by tenant, an
 * optional bank version and a transaction date range. The filter container and its init hook write
 * the selected bank version id and the start and end date-times into the page cache.
 * beforeCreateListDataProvider reads them back and installs a provider whose getData calls
 * getCollection for each page. getCollection loads the receipt info records, stores the total
 * match count in dataCount and fills each row with sums from the download tasks sharing the
 * record's batch number. A "search" operation triggers a refresh so the list reloads with the
 * cached filters.
 */
package kd.ebg.receipt.formplugin.plugin.statistics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.receipt.common.core.utils.EBGStringUtils;
import kd.ebg.receipt.formplugin.plugin.common.CompareEnum;
import kd.ebg.receipt.formplugin.plugin.common.EbgBankVersionFilterContainerPlugin;
import kd.ebg.receipt.formplugin.util.ReceiptStatisticsUtil;
import kd.ebg.receipt.formplugin.util.StringUtil;

/**
 * 下载统计 - 按银行和日期的回单统计
 */
public class ReceiptStatisticsByBankVersionAndDatePlugin extends EbgBankVersionFilterContainerPlugin {
    private static final String ENTITY_KEY = "receipt_stats_by_bk_day";

    private static final String ENTITY_KEY_RECEIPT_INFO = "receipt_info";
    private static final String ENTITY_KEY_RECEIPT_DETAIL = "receipt_detail";
    private static final String ENTITY_KEY_RECEIPT_DOWNLOAD_TASK = "receipt_download_task";
    /**
     * Total number of matching receipt info records, set by getCollection and mirrored into the
     * page cache under "dataCount" so getRealCount can restore it.
     */
    private int dataCount = 0;

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        String bankVersionId = "";
        String startDateTime = "";
        String endDateTime = "";

        // String.valueOf turns a missing filter value into the text "null", so that text is mapped
        // back to an empty id, which later means no bank version filter.
        bankVersionId = String.valueOf(args.getFilterValue("bank_version.id"));
        if ("null".equalsIgnoreCase(bankVersionId)) bankVersionId = "";

        Object transDate = args.getFilterValue("trans_date");
        // If the date filter is not a list, both date-times stay empty and are still written to
        // the cache, which makes beforeCreateListDataProvider skip installing the custom provider.
        if (transDate instanceof List) {
            List<String> list = (List<String>) transDate;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                if (list.size() == 2) {
                    // A two-element list holds the chosen start and end days; midnight is appended
                    // so they parse with the full date-time pattern.
                    startDateTime = timeTranslate(sdf.parse(list.get(0) + " 00:00:00"));
                    endDateTime = timeTranslate(sdf.parse(list.get(1) + " 00:00:00"));
                } else if (list.size() == 1) {
                    // A single element is a CompareEnum id, whose start and end date strings must
                    // already match the yyyy-MM-dd HH:mm:ss pattern or a ParseException is raised.
                    startDateTime = timeTranslate(sdf.parse(CompareEnum.getCompareEnumByID(list.get(0)).getStartDate()));
                    endDateTime = timeTranslate(sdf.parse(CompareEnum.getCompareEnumByID(list.get(0)).getEndDate()));
                }
            } catch (ParseException e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("日期格式转换异常。", "ReceiptStatisticsByBankVersionAndDatePlugin_0", "ebg-receipt-formplugin", new Object[0]), e);
            }
        }
        getPageCache().put("selectedBankId", bankVersionId);
        getPageCache().put("startDateTime", startDateTime);
        getPageCache().put("endDateTime", endDateTime);
    }

    /**
     * Casts the argument to Date, so any other type fails with ClassCastException.
     */
    public String timeTranslate(Object date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date time = (Date) date;
        return sdf.format(time);
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        String customID = RequestContext.get().getTenantId();
        String bankVersionId = "";
        String startDateTime = "";
        String endDateTime = "";

        bankVersionId = getPageCache().get("selectedBankId");
        startDateTime = getPageCache().get("startDateTime");
        endDateTime = getPageCache().get("endDateTime");
        // Without both dates no custom provider is set and the list keeps its default data source.
        if (EBGStringUtils.isEmpty(startDateTime) || EBGStringUtils.isEmpty(endDateTime)) return;

        String finalBankVersionId = bankVersionId;
        String finalStartDateTime = startDateTime;
        String finalEndDateTime = endDateTime;
        IPageCache iPageCache = getPageCache();

        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                // Converts the row offset into a zero-based page number, e.g. start 40 with limit
                // 20 gives page 2.
                int currentPage = start / limit;
                int pageSize = limit;

                DynamicObjectCollection dObjectCollection = getCollection(finalBankVersionId, finalStartDateTime,
                                                                          finalEndDateTime, customID, currentPage,
                                                                          pageSize);

                getQueryResult().setCollection(dObjectCollection);
                getQueryResult().setDataCount(dataCount);
                iPageCache.put("dataCount", dataCount + "");

                return dObjectCollection;
            }

            // Takes the count from the page cache when present, otherwise returns the field's
            // current value.
            public int getRealCount() {
                String dataCountStr = iPageCache.get("dataCount");
                if (!StringUtil.isNullOrEmpty(dataCountStr)) {
                    dataCount = Integer.parseInt(dataCountStr);
                }
                return dataCount;
            }
        });
    }

    private DynamicObjectCollection getCollection(String bankVersionID, String startDateTime, String endDateTime,
                                                  String customID, int pageIndex, int pageSize) {
        // Rows built below are appended to this collection, which carries the report entity's
        // columns.
        DynamicObjectCollection dCollection = QueryServiceHelper.query(ENTITY_KEY,
                "id, bank_version_name, trans_date, receipt_num, detail_num, match_num, upload_num, complete_pc, " +
                        "match_pc, upload_pc",
                null);

        // The third slot stays null when no bank version is chosen.
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter("custom_id", "=", customID);

        // Parsing into LocalDate drops the time part, so both bounds compare by whole day and the
        // range is inclusive at each end.
        LocalDate startDate = LocalDate.parse(startDateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        LocalDate endDate = LocalDate.parse(endDateTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        qFilters[1] = QFilter.of("trans_date>=? and trans_date<=?", startDate, endDate);

        if (org.eclipse.jetty.util.StringUtil.isNotBlank(bankVersionID)) {
            qFilters[2] = new QFilter("bank_version", "=", bankVersionID);
            // The id is parsed to long so the filter compares a numeric id; a non-numeric id
            // throws NumberFormatException.
            long bankVersionId = Long.parseLong(bankVersionID);
            qFilters[2] = new QFilter("bank_version", "=", bankVersionId);
        }

        // Loads only the current page, newest transaction date first and then by bank version
        // number.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_KEY_RECEIPT_INFO, "bank_version, " +
                        "trans_date, " + "file_num, " + "custom_id, " + "batch_no", qFilters, "trans_date desc, " +
                        "bank_version.number", pageIndex,
                pageSize);
        // Counts with the same filters so the total matches the paged query.
        DynamicObjectCollection count = QueryServiceHelper.query(ENTITY_KEY_RECEIPT_INFO, "count(1) as count_num",
                qFilters);
        if (count.size() > 0) {
            dataCount = count.get(0).getInt("count_num");
        }

        if (dynamicObjects.length > 0) {
            for (DynamicObject receiptInfo : dynamicObjects) {
                DynamicObject data = dCollection.addNew();
                // The row id joins bank version number and transaction date with an underscore.
                data.set("id", receiptInfo.getString("bank_version.number") + "_" + receiptInfo.getString("trans_date"));
                data.set("bank_version_name", receiptInfo.getString("bank_version.name") + "" +
                        "(" + receiptInfo.getString("bank_version.number") + ")");
                data.set("trans_date", receiptInfo.getString("trans_date"));

                // Sums receipt, detail, match and upload counts over all download tasks sharing
                // this record's batch number.
                DynamicObjectCollection statistics = QueryServiceHelper.query(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK,
                        "sum(receipt_num) as receipt_num, sum(detail_num) as detail_num, sum(match_num) as match_num," +
                                " sum(upload_num) as upload_num",
                        new QFilter("batch_no", "=", receiptInfo.getString("batch_no")).toArray());
                // The summed values are passed on to fill the row's remaining statistics columns.
                ReceiptStatisticsUtil.buildStatisticsResult(statistics, data);
            }
        }
        return dCollection;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();

        if ("search".equals(formOperate.getOperateKey())) {
            // Refreshing reloads the list, which rebuilds the provider from the values just cached
            // by the search click.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 首次初始化时，将默认查询日期（当前日期的前一天）写入页面缓存
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args){
        // An empty marker means the first initialization of this page, so yesterday's full day is
        // cached as the default range.
        boolean isInit = StringUtil.isNullOrEmpty(getView().getPageCache().get("initCacheKey"));
        if (isInit) {
            String startDateTime = LocalDateUtil.formatDate(LocalDate.now().minusDays(1), "yyyy-MM-dd") + " 00:00:00";
            String endDateTime = LocalDateUtil.formatDate(LocalDate.now().minusDays(1), "yyyy-MM-dd") + " 23:59:59";
            getPageCache().put("startDateTime", startDateTime);
            getPageCache().put("endDateTime", endDateTime);
            getView().getPageCache().put("initCacheKey", "YES");
        }

        super.filterContainerInit(args);
        // Any non-empty value marks later initializations as repeats, so the default dates are not
        // written again over the user's choice.
        getView().getPageCache().put("initCacheKey", "NO");
    }

}
