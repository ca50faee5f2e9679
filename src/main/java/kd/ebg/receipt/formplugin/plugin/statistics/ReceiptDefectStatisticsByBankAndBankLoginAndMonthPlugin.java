/*
 * Builds a paged list that counts defective receipt download tasks per bank version, bank login
 * and account for one month, and replaces the list's normal data source with a custom SQL
 * aggregation. The filter panel is seeded first with year and month defaults, which can come from
 * custom parameters passed by the opening page. setFilter keeps the account filters, and
 * beforeCreateListDataProvider turns the year and month into a date range and installs a provider
 * that calls getCollection for each page. The page cache shares the selected bank version and
 * login, the total row count and the date range. The date range is later passed to the drill-down
 * list opened from the count column.
 */
package kd.ebg.receipt.formplugin.plugin.statistics;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.framework.service.bank.BankVersionService;
import kd.ebg.egf.common.repository.acnt.BankAcntRepository;
import kd.ebg.egf.common.repository.bank.BankVersionRepository;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.common.framework.frame.EBGLogger;
import kd.ebg.receipt.common.front.api.boot.utils.StringUtils;
import kd.ebg.receipt.formplugin.plugin.common.EbgCommonFilterContainerPlugin;
import kd.ebg.receipt.formplugin.plugin.util.ShowPageUtil;
import kd.ebg.receipt.formplugin.util.StringUtil;

@SuppressWarnings("unchecked")
public class ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin extends EbgCommonFilterContainerPlugin implements HyperLinkClickListener {
    /**
     * Statistics entity whose query supplies the field layout that result rows are appended to,
     * and which is passed as fromId to the drill-down page.
     */
    private static String ENTITY_KEY = "receipt_defect_sta_by_mon";
    /**
     * Only used to find the database route for the raw SQL, which reads the task table directly.
     */
    private static String ENTITY_KEY_RECEIPT_DOWNLOAD_TASK = "receipt_download_task";
    /**
     * Row count of the latest aggregation; getCollection writes it and the provider reports it as
     * the list total.
     */
    private int dataCount = 0;
    private EBGLogger logger = EBGLogger.getInstance().getLogger(ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin.class);
    private BankVersionRepository bankVersionRepository = BankVersionRepository.getInstance();
    private BankVersionService bankVersionService = BankVersionService.getInstance();
    private BankAcntRepository bankAcntRepository = BankAcntRepository.getInstance();
    private static final String TEST_DEFECT_SETTING_KEY = "test_defect_setting";
    /**
     * Extra filters applied inside getCollection; only entries whose property starts with accno
     * affect the SQL, so year, month or bank version filters added here have no effect there.
     */
    private List<QFilter> rowQFilter = new ArrayList<>(16);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // Cleared on every filter event so account filters from an earlier search do not carry
        // over.
        rowQFilter.clear();
        if (!qFilters.isEmpty()) {
            for (QFilter qFilter : qFilters) {
                if ("accno".equalsIgnoreCase(qFilter.getProperty())) {
                    rowQFilter.add(qFilter);
                }
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {

        // Filters added to this list go to the client query, so the year and month loop further
        // down also sees values injected from the calling page.
        List<QFilter> qFilters = ((BillList) args.getSource()).getClientQueryFilterParameter().getQFilters();
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        //来源ID
        String fromId = (String) listShowParameter.getCustomParam("fromId");
        String isInitFilter = getPageCache().get("isInitFilter");
        // Runs once per page, the first time it opens from the bank and month statistics page; the
        // isInitFilter flag stops the passed year, month and bank version from being added again
        // on later refreshes.
        if (StringUtils.isEmpty(isInitFilter) && Objects.equals(fromId, "receipt_stats_by_bk_mon")) {
            String month = (String) listShowParameter.getCustomParam("month");
            String year = (String) listShowParameter.getCustomParam("year");
            String bankVersionId = (String) listShowParameter.getCustomParam("bankVersionId");
            QFilter qFilter;
            if (!StringUtil.isNullOrEmpty(year)) {
                qFilter = QFilter.of("defect_year = ?", year);
                qFilters.add(qFilter);
                rowQFilter.add(qFilter);
            }
            if (!StringUtil.isNullOrEmpty(month)) {
                qFilter = QFilter.of("defect_month = ?", month);
                qFilters.add(qFilter);
                rowQFilter.add(qFilter);
            }
            if (!StringUtil.isNullOrEmpty(bankVersionId)) {
                Long bankId = Long.parseLong(bankVersionId);
                qFilter = QFilter.of("bank_version.id = ?", bankId);
                qFilters.add(qFilter);
                rowQFilter.add(qFilter);
                // Cached so the bank version stays in force for the SQL even after the injected
                // filter is gone.
                getView().getPageCache().put("selectedBankId", bankVersionId);
            }
            getPageCache().put("isInitFilter", "true");
        }
        //开始本地业务处理
        String bankVersionIdStr = getPageCache().get("selectedBankId");
        String selectedBankLoginIdStr = getPageCache().get("selectedBankLoginId");

        String startDateYearTime = "";
        String endDateYearTime = "";
        String startDateMonthTime = "";
        String endDateMonthTime = "";
        Long bankVersionId = null;
        Long bankLoginId = null;
        if (!StringUtils.isEmpty(bankVersionIdStr)) {
            bankVersionId =  Long.parseLong(bankVersionIdStr);
        }
        if (!StringUtils.isEmpty(selectedBankLoginIdStr)) {
            bankLoginId = Long.parseLong(selectedBankLoginIdStr);
        }




        // If several year or month filters are present, the last one read wins; start and end
        // always take the same value, so the range never spans more than one month.
        for (QFilter filter : qFilters) {
            if (filter.getProperty().startsWith("defect_year")) {
                startDateYearTime = (String) filter.getValue();
                endDateYearTime = (String) filter.getValue();
            } else if (filter.getProperty().startsWith("defect_month")) {
                startDateMonthTime = (String) filter.getValue();
                endDateMonthTime = (String) filter.getValue();
            }

        }
        // The custom provider is only installed when a month value exists; without one the list
        // keeps its default data provider.
        if (!StringUtils.isEmpty(startDateMonthTime) && !StringUtils.isEmpty(endDateMonthTime)) {
            if ((StringUtils.isBlank(startDateYearTime)||
                    StringUtils.isBlank(endDateYearTime)) ){
               startDateYearTime = LocalDateUtil.formatDate(LocalDate.now(), "yyyy");
               endDateYearTime = LocalDateUtil.formatDate(LocalDate.now(), "yyyy");
            }
            if ((StringUtils.isBlank(startDateMonthTime)||
                    StringUtils.isBlank(endDateMonthTime)) ){
                startDateMonthTime = LocalDateUtil.formatDate(LocalDate.now().minusMonths(1), "MM");
                endDateMonthTime = LocalDateUtil.formatDate(LocalDate.now().minusMonths(1), "MM");
                // A previous month of 12 means the current month is January, so the year steps
                // back one to stay in the same month.
                if (Objects.equals(startDateMonthTime, "12")){
                    startDateYearTime = LocalDateUtil.formatDate(LocalDate.now().minusYears(1), "yyyy");
                    endDateYearTime = LocalDateUtil.formatDate(LocalDate.now().minusYears(1), "yyyy");
                }
            }

            final Long finalBankVersionId = bankVersionId;
            final Long finalLoginID = bankLoginId;
            IPageCache iPageCache = getPageCache();
            // Start is the first of the month, e.g. year 2023 and month 05 give 20230501.
            final Date finalStartDate = DateUtil.string2Date(startDateYearTime + startDateMonthTime + "01", "yyyyMMdd");

            // Defaults to the last day of the month, e.g. 31 for 2023-05, giving an end date of
            // 20230531.
            String endDayStr =  getDaysByYearMonth(startDateYearTime, startDateMonthTime)+"";
            // 当前月份只统计到今天
            if (Integer.parseInt(startDateMonthTime)==LocalDate.now().getMonth().getValue()
                    && Objects.equals(startDateYearTime, String.valueOf(LocalDate.now().getYear()))){
                endDayStr =  LocalDateUtil.formatDate(LocalDate.now(), "dd");
            }
            // Both bounds are inclusive in the SQL, so the whole end day is included only if the
            // stored transaction dates carry no time part.
            final Date finalEndDate = DateUtil.string2Date(endDateYearTime + endDateMonthTime + endDayStr, "yyyyMMdd");

            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // Turns the row offset into a page index, e.g. start 40 and limit 20 give page
                    // 2; getCollection multiplies it back to offset 40.
                    int currentPage = start / limit;
                    int pageSize = limit;

                    DynamicObjectCollection dObjectCollection = getCollection(finalBankVersionId,finalLoginID,finalStartDate,finalEndDate,currentPage,pageSize);
                    this.getQueryResult().setCollection(dObjectCollection);
                    // dataCount was just set by getCollection; it is cached so getRealCount can
                    // report it even on a call that does not go through getData.
                    this.getQueryResult().setDataCount(dataCount);//设置总条数
                    iPageCache.put("dataCount", dataCount + "");

                    return dObjectCollection;
                }

                @Override
                public int getRealCount() {
                    // Prefers the cached total and updates the shared field from it; if the cache
                    // is empty the field's current value is returned.
                    String dataCountStr = iPageCache.get("dataCount");
                    if (!StringUtil.isNullOrEmpty(dataCountStr)) {
                        dataCount = Integer.parseInt(dataCountStr);
                    }
                    return dataCount;
                }
            });


        }
    }

    /**
     * Runs the aggregation twice with the same SQL and parameters: once to count all groups for
     * the total, once with an offset and limit for the requested page. Each page row is turned
     * into a list row by loading the account. Query errors are logged rather than thrown, so the
     * list may come back short and dataCount may keep an older value.
     */
    private DynamicObjectCollection getCollection(final Long bankVersionID, final Long bankLoginId,
                                                  final Date startDate, final Date endDate,
                                                  int pageIndex, int pageSize) {
        // Queried with no filter; the rows built below are appended to whatever this collection
        // holds.
        DynamicObjectCollection dCollection = QueryServiceHelper.query(ENTITY_KEY, "id,bank_name, bank_login_number, accno,defect_day", null);

        StringBuilder sql = new StringBuilder();
        // Counts tasks with status 11 or 6 and a non-blank defect type, joined to accounts that
        // are enabled; every grouping column is also selected, so each result row is one bank
        // version, login and account.
        sql.append(
                "select count(1) as defectCount,t.FBANK_VERSION,t.FACC_NO as accNo,t.FBANK_LOGIN  from " +
                        "t_receipt_download_task as t,t_aqap_bank_acnt as b where t.FSTATUS IN ('11','6') and " +
                        "t.fdefect_type!=' ' and t.FACC_NO=b.FID and b.fenable='1' "
        );
        // Placeholders are appended to the SQL in the same order as values are added here, so a
        // new condition must add its text and its parameter together.
        List<Object> pramsList = new ArrayList<>(16);
        pramsList.add(0, startDate);
        pramsList.add(1, endDate);
        pramsList.add(2, RequestContext.get().getTenantId());
        sql.append(" AND t.ftrans_date >= ? AND t.ftrans_date <= ? AND t.fcustom_id = ? ");
        // Cached for billListHyperLinkClick, which passes this range on to the detail list.
        getPageCache().put("startTimeStr", DateUtil.formatDate(startDate, "yyyy-MM-dd"));
        getPageCache().put("endTimeStr", DateUtil.formatDate(endDate, "yyyy-MM-dd"));
        if (bankVersionID != null) {
            sql.append(" AND t.FBANK_VERSION = ? ");
            pramsList.add(bankVersionID);
            // Written back to the cache so later refreshes keep the same bank version.
            getPageCache().put("selectedBankId", bankVersionID.toString());
        }
        if (bankLoginId != null) {
            sql.append(" AND t.FBANK_LOGIN = ? ");
            pramsList.add(bankLoginId);
            getPageCache().put("selectedBankLoginId", bankLoginId.toString());
        }

        if (rowQFilter != null) {
            for (QFilter filter : rowQFilter) {
                if (filter.getProperty().startsWith("accno")) {
                    // An empty filter value matches only accounts whose number is the empty
                    // string.
                    if (filter.getValue() instanceof QEmptyValue) {
                        sql.append(" AND   b.FNUMBER =''");
                    } else {
                        String value = (String) filter.getValue();

                        String cp = filter.getCP();
                        // The is-not-null operator adds no placeholder, so it skips the parameter
                        // step with continue; it also excludes empty and single-space numbers.
                        if (Objects.equals(cp, "is not null")) {
                            sql.append(" AND   b.FNUMBER is not null  " +
                                    "AND b.FNUMBER != '' AND b.FNUMBER != ' '");
                            continue;
                        }
                        // Any other operator is copied into the SQL text as given, followed by one
                        // placeholder bound to the filter value.
                        sql.append(" AND   b.FNUMBER ").append(cp).append(" ? ");
                        pramsList.add(value);
                    }

                }
            }
        }


        // Largest defect counts come first, and paging follows this order.
        sql.append("group by t.FBANK_VERSION,t.FBANK_LOGIN,t.FACC_NO  order by defectCount desc;");

        Object[] params = pramsList.toArray();

        IDataEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK);
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName() + ".query", new DBRoute(dataEntityType.getDBRouteKey()), sql.toString(), params);) {
            //获取总条数
            int countIndex = 0;
            // The total is found by stepping through every group row, because the SQL has no
            // separate count query.
            while (dataSet.hasNext()) {
                dataSet.next();
                countIndex++;
            }
            dataCount = countIndex;

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // Same query and parameters as the count pass, trimmed to the page; e.g. page 2 with size
        // 20 returns rows 40 to 59.
        try (DataSet ds = DB.queryDataSet(this.getClass().getName() + ".query", new DBRoute(dataEntityType.getDBRouteKey()),
                sql.toString(), params).limit(pageIndex * pageSize, pageSize);) {
            while (ds.hasNext()) {
                Row row = ds.next();
                DynamicObject data = dCollection.addNew();
                String accNoId = row.getString("accNo");

                // The grouped row only holds the account id, so the account is loaded to get the
                // bank name, login number and account number shown in the list.
                DynamicObject dynamicObject = bankAcntRepository.findById(Long.parseLong(accNoId));
                // The account id becomes the row key that billListHyperLinkClick reads back as the
                // primary key.
                data.set("id", accNoId);
                data.set("bank_name", dynamicObject.getString("group.name"));
                data.set("bank_login_number", dynamicObject.getString("bank_login.number"));
                data.set("accno", dynamicObject.getString("number"));
                // The defect count is stored in the defect_day column, which is the column that
                // opens the drill-down.
                data.set("defect_day", row.getString("defectCount"));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return dCollection;
    }




    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();


        // Search needs both year and month in the page cache; filterContainerInit seeds both when
        // the page first opens.
        if ("search".equals(operateKey)){
            String year = getPageCache().get("defect_year");
            String month = getPageCache().get("defect_month");
            if (StringUtils.isEmpty(year)){
                getView().showTipNotification(ResManager.loadKDString("请选择缺失年份。", "ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin_0", "ebg-receipt-formplugin", new Object[0]));
                return;
            }
            if (StringUtils.isEmpty(month)){
                getView().showTipNotification(ResManager.loadKDString("请选择缺失月份。", "ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin_1", "ebg-receipt-formplugin", new Object[0]));
                return;
            }

            // The list is refreshed, which rebuilds the data provider with the current filters.
            getView().invokeOperation("refresh");

        }

        // The settings button opens the modal settings form; its close callback may refresh the
        // list.
        if (Objects.equals(TEST_DEFECT_SETTING_KEY, operateKey)){
            showSettingPage();
        }

        if (Objects.equals(operateKey, "exportlistbyselectfields")){
          return;
        }

    }

    /**
     * The first call seeds the filter defaults; every later call only rebuilds the year choices
     * and defers to the parent. The initCacheKey flag separates the two cases: it is empty only
     * before the first call and is left non-empty afterwards.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        boolean isInit = StringUtil.isNullOrEmpty(getView().getPageCache().get("initCacheKey"));
        if (isInit) {
            String year = LocalDateUtil.formatDate(LocalDate.now(), "yyyy");
            // Defaults to the previous month; in January that is 12, so the year moves back one as
            // well.
            String defectMonth = LocalDateUtil.formatDate(LocalDate.now().minusMonths(1), "MM");
            if (Objects.equals(defectMonth, "12")){
                year = LocalDateUtil.formatDate(LocalDate.now().minusYears(1), "yyyy");
            }

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> paramMap = formShowParameter.getCustomParams();

            String bankVersionName = "";
            // Parameters from the calling page override the computed month and year defaults.
            if (!CollectionUtils.isEmpty(paramMap)) {
                bankVersionName = (String) paramMap.get("bankVersionName");
                String month = (String) paramMap.get("month");
                if (!StringUtil.isNullOrEmpty(month)) {
                    defectMonth = month;
                }
                String yearStr = (String) paramMap.get("year");
                if (!StringUtil.isNullOrEmpty(yearStr)) {
                    year = yearStr;
                }

                String bankVersionId = (String) paramMap.get("bankVersionId");
                if (!StringUtil.isNullOrEmpty(bankVersionId)) {
                    // A passed bank version id replaces the name as the default for the bank
                    // version filter and is cached for the SQL.
                    bankVersionName = bankVersionId;
                    getPageCache().put("selectedBankId", bankVersionName);
                }

            }

            // These cached values are what the search check in beforeDoOperation reads.
            this.getPageCache().put("defect_year", year);
            this.getPageCache().put("defect_month", defectMonth);
            getView().getPageCache().put("initCacheKey", "YES");

            Iterator filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
            while (filterColumns.hasNext()) {
                FilterColumn filterColumn = (FilterColumn) filterColumns.next();
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();

                // The year choices are replaced with the generated list and the computed year is
                // preselected.
                if (fieldName.equals("defect_year")) {
                    List<ComboItem> yearItems = initDefectYearItemsList();
                    List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                    comboItems.clear();
                    commonFilterColumn.setComboItems(yearItems);
                    commonFilterColumn.setDefaultValue(year);
                }

                if (fieldName.equals("defect_month")) {
                    commonFilterColumn.setDefaultValue(defectMonth + "");
                }

                // The bank version filter only gets a default when the calling page supplied one.
                if (fieldName.equals("bank_version.number")
                        && kd.ebg.egf.common.utils.string.StringUtils.isNotEmpty(bankVersionName)) {
                    commonFilterColumn.setDefaultValue(bankVersionName);
                }
            }


        } else {
            Iterator filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
            while (filterColumns.hasNext()) {
                FilterColumn filterColumn = (FilterColumn) filterColumns.next();
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();

                // Year choices are rebuilt on every later call so the current year is always
                // offered.
                if (fieldName.equals("defect_year")) {
                    List<ComboItem> yearItems = initDefectYearItemsList();
                    List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                    comboItems.clear();
                    commonFilterColumn.setComboItems(yearItems);
                }

            }

            super.filterContainerInit(args);
        }
        // Left non-empty after every call, so only the first call takes the seeding branch.
        getView().getPageCache().put("initCacheKey", "NO");
    }


    /**
     * Builds one choice per year from 2019 through the current year, e.g. 7 items in 2025. Each
     * value is the plain year string and each caption uses the localized year pattern.
     */
    public List<ComboItem> initDefectYearItemsList() {
        List<ComboItem> yearItems = new ArrayList<>(16);

        String nowYear = LocalDateUtil.formatDate(LocalDate.now(), "yyyy");
        int nowYearInt = Integer.parseInt(nowYear);
        for (int i = 2019; i <= nowYearInt; i++) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s年", "ReceiptDefectStatisticsByBankAndBankLoginAndMonthPlugin_3", "ebg-receipt-formplugin", new Object[0]), i)));
            item.setValue(i + "");
            yearItems.add(item);
        }
        return yearItems;
    }

    /**
     * Triggered by the settings form opened in showSettingPage; the list is only refreshed when
     * that form returns "success".
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String result = (String) closedCallBackEvent.getReturnData();
            if ("success".equals(result)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    public void showSettingPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("receipt_auto_check_sett");
        StyleCss style = new StyleCss();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(style);
        // The action id "test" routes the close event back to closedCallBack on this plugin.
        showParameter.setCloseCallBack(new CloseCallBack(this, "test"));
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);

    }


    /**
     * Returns the number of days in the month, e.g. year 2024 and month 02 give 29. The month is
     * zero-based in Calendar, so it is reduced by one. Rolling the date back from day 1 wraps
     * inside the same month to its last day and does not move the month or year.
     */
    public static int getDaysByYearMonth(String year, String month) {

        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, Integer.parseInt(year));

        calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);

        calendar.set(Calendar.DATE, 1);

        calendar.roll(Calendar.DATE, -1);
        int maxDate = calendar.get(Calendar.DATE);

        return maxDate;
    }

    /**
     * Attaches this plugin to the list control so billListHyperLinkClick receives hyperlink
     * clicks; nothing is registered if the control is missing.
     */
    public void registerListener(EventObject e) {
        BillList entryGrid = getView().getControl("billlistap");
        if (entryGrid != null)
            entryGrid.addHyperClickListener(this);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        evt.getPageIndex();
    }

    /**
     * Only the defect_day column is handled: the default link action is cancelled and the defect
     * task list opens for the clicked account. The date range cached by the last getCollection
     * call is passed on, so the detail list matches the month shown.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        String startTimeStr = getPageCache().get("startTimeStr");
        String endTimeStr = getPageCache().get("endTimeStr");

        if (Objects.equals("defect_day", args.getFieldName())) {
            args.setCancel(true);
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow listSelectedRow = billListHyperLinkClickEvent.getCurrentRow();
            // The primary key is the account id that getCollection put in each row's id field.
            Long id = (Long) listSelectedRow.getPrimaryKeyValue();
            customParams.put("startTimeStr", startTimeStr);
            customParams.put("endTimeStr", endTimeStr);
            customParams.put("accNoId", id); //银行账号id
            customParams.put("fromId", ENTITY_KEY);
            ShowPageUtil.showListPage("receipt_task_defect", customParams, this.getView());
        }


    }
}
