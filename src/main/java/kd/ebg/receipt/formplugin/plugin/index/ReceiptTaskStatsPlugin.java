/*
 * Drives a receipt download statistics page: for a start and end date it fills a per-day grid of
 * task counts with normal or abnormal verdicts, draws a count histogram and a percentage
 * histogram, and opens filtered list pages from grid links, a label and the show_more operation.
 * On creation the range is restored from the parent view's page cache or defaulted, then drawChart
 * and loadData read that range from the model; changing enddate normalises it, checks the span and
 * repeats both. Every per-day figure comes from aggregate queries filtered by tenant id, the
 * tenant's bank version ids and a per-day trans_date condition. loadData stores each row's date
 * string in this page's cache so hyperLinkClick can map a clicked row back to its day.
 */
package kd.ebg.receipt.formplugin.plugin.index;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.framework.service.bank.BankVersionService;
import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.business.receipt.entity.TaskStatus;
import kd.ebg.receipt.common.constant.DetailDownloadStatusEnum;
import kd.ebg.receipt.common.constant.TaskStatusEnum;
import kd.ebg.receipt.formplugin.plugin.util.ShowPageUtil;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptNumGroup;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptPcGroup;
import kd.ebg.receipt.formplugin.util.ReceiptStatisticsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as a form plugin for lifecycle and property events and as a HyperLinkClickListener for grid
 * cell links; it declares no fields, so all state lives in the model and the two page caches.
 */
public class ReceiptTaskStatsPlugin extends AbstractFormPlugin implements HyperLinkClickListener {


    @Override
    public void registerListener(EventObject e) {
        // Only the label_receipt_stats label gets a click listener, so click only sees that label;
        // the grid listener is attached only if the entryentity control is found.
        Label label = this.getControl("label_receipt_stats");
        label.addClickListener(this);
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        // The date comes from the rowindex cache written by loadData under the clicked row's
        // index, so this lookup depends on loadData having filled that row.
        String dateStr = this.getPageCache().get("rowindex" + evt.getRowIndex());
        customParams.put("trans_date", dateStr);
        // The two receipt_info columns open the receipt_info list filtered only by date; every
        // other link column opens the download task list.
        if (StringUtils.equals("receipt_acnt_count", evt.getFieldName()) || StringUtils.equals("task_num_count", evt.getFieldName())) {
            ShowPageUtil.showListPage("receipt_info", customParams, this.getView());
        } else {
            // Each status column adds one extra filter; any other field name falls through with
            // only the date filter.
            switch (evt.getFieldName()) {
                case "runing_task_num":
                    // Running tasks are sent with the literal status "-1" rather than an enum id;
                    // the column clicked is loadData's count of tasks that are neither FINISH nor
                    // FAILED.
                    customParams.put("status", "-1");
                    break;
                case "fail_task_num":
                    // Enum ids are turned into text by string concatenation before going into
                    // customParams.
                    customParams.put("status", TaskStatusEnum.FAILED.getId() + "");
                    break;
                case "success_task_num":
                    customParams.put("status", TaskStatusEnum.FINISH.getId() + "");
                    break;
                case "detail_success_num":
                    customParams.put("detail_flag", DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId() + "");
                    break;
            }
            ShowPageUtil.showListPage("receipt_download_task", customParams, this.getView());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Label) {
            Label label = (Label) evt.getSource();
            Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
            // With no start date in the model, the same default offsets as fillDefaultValue and
            // getDateList are used; otherwise the model's own range is passed so the daily view
            // opens on the same span.
            if (this.getModel().getValue("startdate") == null) {
                Date defaultEndDate = DateUtil.getLastDay(new Date(), 1);
                Date defaultStartDate = DateUtil.getLastDay(defaultEndDate, 6);
                customParams.put("trans_date_end", defaultEndDate);
                customParams.put("trans_date_start", defaultStartDate);
            } else {
                customParams.put("trans_date_end", this.getModel().getValue("enddate"));
                customParams.put("trans_date_start", this.getModel().getValue("startdate"));
            }
            // Labels with any other operation key open nothing, although the parameters are still
            // built.
            if (StringUtils.equals("show_receipt_stats", label.getOperationKey())) {
                ShowPageUtil.showListPage("receipt_stats_by_day", customParams, this.getView());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // Nothing cancels args here, so the operation carries on after the list tab opens.
        if ("show_more".equals(formOperate.getOperateKey())) {
            //创建ListShowParameter对象
            ListShowParameter showParameter = new ListShowParameter();
            //设置标准BillList
            showParameter.setFormId("bos_list");
            //设置标识出操作实体
            showParameter.setBillFormId("receipt_download_task");
            // Opens the standard bos_list form for receipt_download_task in a new main tab, with
            // no filters passed.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            //loadform
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: drawChart and loadData both read startdate and enddate through
        // getDateList, so the model must hold the range first.
        fillDefaultValue();
        drawChart();
        loadData();
    }

    private void fillDefaultValue() {
        String startDateStr = this.getFromParentPageCache("startdate");
        String endDateStr = this.getFromParentPageCache("enddate");
        // Cached dates are used only when both are present; if either is blank both fall back to
        // the default range, so a half-saved range is never mixed with defaults.
        if (StringUtils.isBlank(startDateStr) || StringUtils.isBlank(endDateStr)) {
            Date defaultEndDate = DateUtil.getLastDay(new Date(), 1);
            Date defaultStartDate = DateUtil.getLastDay(defaultEndDate, 6);
            this.getModel().setValue("startdate", defaultStartDate);
            this.getModel().setValue("enddate", defaultEndDate);
        } else {
            // The cached values are epoch millisecond strings written by propertyChanged; a
            // non-numeric value would make Long.parseLong throw.
            this.getModel().setValue("startdate", new Date(Long.parseLong(startDateStr)));
            this.getModel().setValue("enddate", new Date(Long.parseLong(endDateStr)));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        //处理字段缓存
        if ("startdate".equals(key) || "enddate".equals(key)) {
            // Every non-null change to either date is saved to the parent cache as epoch
            // milliseconds so a later form opened from the same parent can restore it.
            Date date = (Date) this.getModel().getValue(key);
            if (date != null) {
                this.putIntoParentPageCache(key, String.valueOf(date.getTime()));
            }
        }
        // Only enddate triggers a redraw; changing startdate alone just updates the cache.
        if ("enddate".equals(key)) {
            String endStr = DateUtil.formatDate((Date) this.getModel().getValue("enddate"), "yyyy-MM-dd");
            String startStr = DateUtil.formatDate((Date) this.getModel().getValue("startdate"), "yyyy-MM-dd");
            // The end date is moved to 23:59:59 of its day so the inclusive comparison in
            // getDateList keeps the last day; this setValue runs before the marker lookup below.
            endStr = endStr + " 23:59:59";
            this.getModel().setValue("enddate", DateUtil.string2Date(endStr,"yyyy-MM-dd HH:mm:ss"));
            // The marker key joins the start day text and the normalised end text with an
            // underscore; the cache helpers further prefix it with the class name.
            String cacheKey = String.format("%s_%s", startStr, endStr);
            String count = this.getFromParentPageCache(cacheKey);
            // For a span above 7 as measured by DateUtil.getDayDiff, a blank marker is set to "0"
            // with a tip and no redraw, while a marker already "0" is cleared and the handler
            // returns silently, so a second pass over the same range, such as one re-entering from
            // the setValue above, shows no second tip.
            if (DateUtil.getDayDiff((Date) this.getModel().getValue("startdate"), (Date) this.getModel().getValue("enddate")) > 7) {
                if (StringUtils.isBlank(count)) {
                    this.putIntoParentPageCache(cacheKey, "0");
                    this.getView().showTipNotification(ResManager.loadKDString("时间跨度不允许超过7天。", "ReceiptTaskStatsPlugin_0", "ebg-receipt-formplugin", new Object[0]));
                    // The over-long dates stay in the model; only the chart and grid keep showing
                    // the previous range.
                    return;
                } else if (Objects.equals(count, "0")) {
                    this.removePageCache(cacheKey);
                    return;
                }
            } else {
                // A span within the limit clears any marker left for this range before redrawing.
                this.removePageCache(cacheKey);
            }
            //柱状图
            drawChart();
            //基础表格数据
            loadData();
        }
    }

    private void loadData() {

        // Returns early, leaving the previous grid and label untouched, when the tenant has no
        // bank versions or the date list is empty.
        String customID = RequestContext.get().getTenantId();
        List<Long> bankVersionIds = getAllEnableBankVersionIds(customID);
        if (CollectionUtils.isEmpty(bankVersionIds)) {
            return;
        }

        // Filters 0 and 1 are shared by every day and both queries; slot 2 is overwritten with
        // each day's trans_date condition inside the loop.
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter("custom_id", "=", customID);
        qFilters[1] = new QFilter("bank_version.id", "in", bankVersionIds);
        List<Date> dates = getDateList();
        if (CollectionUtils.isEmpty(dates)) {
            return;
        }
        // getDateList builds a fresh ascending list on each call, so reversing it here puts the
        // newest day in the first row without changing the chart's ascending categories.
        Collections.reverse(dates);
        int errorCount = 0;
        // Old rows are deleted before batchCreateNewEntryRow so the grid holds exactly one row per
        // date; rowIndex maps loop position i to the created row.
        this.getModel().deleteEntryData("entryentity");
        int rowCount = dates.size();
        int[] rowIndex = this.getModel().batchCreateNewEntryRow("entryentity", rowCount);
        List<CellStyle> cellStyles = new ArrayList<>(16);
        for (int i = 0; i < rowCount; i++) {
            String dateStr = DateUtil.formatDate(dates.get(i), "yyyy-MM-dd");
            qFilters[2] = QFilter.of("trans_date>= ? and trans_date<=?", LocalDateUtil.getFirstTimeByDate(dates.get(i)), LocalDateUtil.getFirstTimeByDate(dates.get(i)));
            // receipt_info supplies the day's totals of receipt accounts and tasks that the
            // download figures are checked against.
            DynamicObjectCollection taskNumResultCollection = QueryServiceHelper.query("receipt_info", "sum(receipt_acnt_num) as receipt_acnt_count, sum(task_num) as task_num_count", qFilters);
            int successStatus = TaskStatus.FINISH.getId();
            int failStatus = TaskStatus.FAILED.getId();
            int detailSuccessStatus = DetailDownloadStatusEnum.DOWNLOAD_SUCCESS.getId();
            // One pass over receipt_download_task counts tasks by status with conditional sums;
            // any status other than FINISH or FAILED counts as running, and status ids are
            // embedded in the expression as quoted literals.
            DynamicObjectCollection statusNumResultCollection = QueryServiceHelper.query("receipt_download_task",
                    "sum(case when status='" + successStatus + "' then 1 else 0 end) as success_task_num, " +
                            " sum(case when status='" + failStatus + "'  then 1 else 0 end) as fail_task_num, " +
                            " sum(case when (status != '" + successStatus + "' and status != '" + failStatus + "') then 1 else 0 end) as runing_task_num, " +
                            " sum(case when detail_flag='" + detailSuccessStatus + "'  then 1 else 0 end) as detail_success_num ", qFilters);
            // Every count stays 0 when its query returns no row.
            int receipt_acnt_count = 0;
            int task_num_count = 0;
            int success_task_num = 0;
            int detail_success_num = 0;
            int runing_task_num = 0;
            int fail_task_num = 0;
            if (taskNumResultCollection.size() > 0) {
                DynamicObject taskNumResult = taskNumResultCollection.get(0);
                receipt_acnt_count = taskNumResult.getInt("receipt_acnt_count");
                task_num_count = taskNumResult.getInt("task_num_count");
            }
            if (statusNumResultCollection.size() > 0) {
                DynamicObject statusNumResult = statusNumResultCollection.get(0);
                success_task_num = statusNumResult.getInt("success_task_num");
                detail_success_num = statusNumResult.getInt("detail_success_num");
                runing_task_num = statusNumResult.getInt("runing_task_num");
                fail_task_num = statusNumResult.getInt("fail_task_num");
            }
            this.getModel().setValue("trans_date", dateStr, rowIndex[i]);
            // Cached under loop index i, the key hyperLinkClick rebuilds from the clicked row's
            // index.
            this.getPageCache().put("rowindex" + i, dateStr);
            this.getModel().setValue("runing_task_num", runing_task_num, rowIndex[i]);
            this.getModel().setValue("fail_task_num", fail_task_num, rowIndex[i]);
            this.getModel().setValue("success_task_num", success_task_num, rowIndex[i]);
            this.getModel().setValue("receipt_acnt_count", receipt_acnt_count, rowIndex[i]);
            this.getModel().setValue("task_num_count", task_num_count, rowIndex[i]);
            this.getModel().setValue("detail_success_num", detail_success_num, rowIndex[i]);

            // Receipt accounts are normal when their count does not exceed the task count: 5
            // accounts and 5 tasks is normal, 6 and 5 is abnormal.
            boolean receipt_task_status = (receipt_acnt_count <= task_num_count);
            this.getModel().setValue("receipt_task_status",
                    receipt_task_status ?
                            ResManager.loadKDString("正常", "ReceiptTaskStatsPlugin_1", "ebg-receipt-formplugin", new Object[0])
                            : ResManager.loadKDString("异常", "ReceiptTaskStatsPlugin_2", "ebg-receipt-formplugin", new Object[0]),
                    rowIndex[i]);

            // Detail and download checks need exact equality with the task count: with 5 tasks, 4
            // detail successes makes detail_task_status abnormal.
            boolean detail_task_status = (detail_success_num == task_num_count);
            this.getModel().setValue("detail_task_status",
                    detail_task_status ?
                            ResManager.loadKDString("正常", "ReceiptTaskStatsPlugin_1", "ebg-receipt-formplugin", new Object[0])
                            : ResManager.loadKDString("异常", "ReceiptTaskStatsPlugin_2", "ebg-receipt-formplugin", new Object[0])
                    , rowIndex[i]);
            boolean download_task_status = (success_task_num == task_num_count);
            this.getModel().setValue("download_task_status",
                    download_task_status ?
                            ResManager.loadKDString("正常", "ReceiptTaskStatsPlugin_1", "ebg-receipt-formplugin", new Object[0])
                            : ResManager.loadKDString("异常", "ReceiptTaskStatsPlugin_2", "ebg-receipt-formplugin", new Object[0]),
                    rowIndex[i]);
            // The overall verdict is normal only if all three checks pass; e.g. 5 accounts, 5
            // tasks, 5 detail successes but 4 finished tasks makes download abnormal, so
            // task_status is abnormal and errorCount rises by 1.
            boolean task_status = receipt_task_status && download_task_status && detail_task_status;
            this.getModel().setValue("task_status",
                    task_status ?
                            ResManager.loadKDString("正常", "ReceiptTaskStatsPlugin_1", "ebg-receipt-formplugin", new Object[0])
                            : ResManager.loadKDString("异常", "ReceiptTaskStatsPlugin_2", "ebg-receipt-formplugin", new Object[0]),
                    rowIndex[i]);
            if (!task_status) {
                errorCount++;
            }


        }
        // The shown total counts abnormal days, not tasks: three abnormal days show 3.
        Label label = this.getControl("error_count");
        label.setText(errorCount + "");
        //设置异常值颜色
        Map<String, Object> ctrl = Maps.newHashMapWithExpectedSize(16);
        // fc sets the label's font colour through updateControlMetadata: red when any day is
        // abnormal, green when none is.
        if (errorCount > 0) {
            ctrl.put("fc", "red");
        } else {
            ctrl.put("fc", "#3F7F00");
        }
        this.getView().updateControlMetadata("error_count", ctrl);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     *
     * @param key 图表key
     * @param yName y轴名称
     * @param categories x轴分类
     * @return 图表
     */
    private HistogramChart buildHistogramChart(String key,String yName,List<String> categories) {
        // clearData drops earlier series before new axes are added, so redrawing after a date
        // change does not stack old bars; dates go on the X category axis and values on the Y
        // value axis.
        HistogramChart customchart = this.getControl(key);
        customchart.clearData();
        final Axis categoryAxis = this.createCategoryAxis(key,
                ResManager.loadKDString("日期", "ReceiptTaskStatsPlugin_3", "ebg-receipt-formplugin", new Object[0]),
                true);
        this.createValueAxis(key, yName, false);

        categoryAxis.setCategorys(categories);
        return customchart;
    }


    /**
     * Both histograms share the same ascending day categories; the first shows raw sums per
     * ReceiptNumGroup and the second percentages per ReceiptPcGroup, and each series holds one
     * value per date in category order so bars line up with their day labels.
     */
    private void drawChart() {
        final String numberKey = "histogramchartap";
        final String pcKey = "histogramchartap1";
        final List<String> categories = new ArrayList<>(16);
        // Produces the same yyyy-MM-dd text as the grid's trans_date column.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        List<Date> dates = getDateList();
        dates.forEach(monthStartDate -> {
            categories.add(format.format(monthStartDate));
        });

        //构建图表
        HistogramChart numberChart = buildHistogramChart(
                numberKey,
                ResManager.loadKDString("数量(个)", "ReceiptTaskStatsPlugin_5", "ebg-receipt-formplugin", new Object[0]),
                categories);
        HistogramChart pcChart = buildHistogramChart(
                pcKey,
                ResManager.loadKDString("完整率(%)", "ReceiptTaskStatsPlugin_6", "ebg-receipt-formplugin", new Object[0]),
                categories);

        //准备数据
        Map<ReceiptNumGroup, List<Number>> numData = new LinkedHashMap<>();
        // LinkedHashMap keeps insertion order, so series are added in the order the default groups
        // are listed.
        Map<ReceiptPcGroup, List<Number>> pcData = new LinkedHashMap<>();
        getData(dates, numData, pcData);

        //渲染数据
        numData.forEach((group, data) -> {
            // One bar series per group, named and coloured from that group.
            this.createBarSeries(numberKey,group.groupName, data, group.color);
        });

        pcData.forEach((group, data) -> {
            this.createBarSeries(pcKey,group.groupName, data, group.color);
        });

        this.refreshHistogramChart(numberChart);
        this.refreshHistogramChart(pcChart);
    }

    private void refreshHistogramChart(HistogramChart histogramChart) {
        // The 50px top margin is set before refresh so it takes effect in the same render.
        histogramChart.setMargin(Position.top, "50px");
        //刷新图表
        histogramChart.refresh();
    }


    private void getData(List<Date> dates, Map<ReceiptNumGroup, List<Number>> numData,
                                Map<ReceiptPcGroup, List<Number>> pcData) {
        // Fills numData and pcData in place, querying receipt_download_task once per day for the
        // four sums; empty lists are created first in group order, so every group has a list even
        // when dates is empty.
        QFilter[] qFilters = new QFilter[3];
        String customID = RequestContext.get().getTenantId();
        qFilters[0] = new QFilter("custom_id", "=", customID);
        List<Long> bankVersionIdList = getAllEnableBankVersionIds(customID);
        qFilters[1] = new QFilter("bank_version.id", "in", bankVersionIdList);
        List<ReceiptNumGroup> groups = getReceiptNumGroups();
        for (ReceiptNumGroup group : groups) {
            List<Number> initialBillCountList = new ArrayList<>(dates.size());
            numData.put(group, initialBillCountList);
        }
        List<ReceiptPcGroup> pcGroups = getReceiptPcGroups();
        for (ReceiptPcGroup pcGroup : pcGroups) {
            List<Number> initialBillCountList = new ArrayList<>(dates.size());
            pcData.put(pcGroup, initialBillCountList);
        }
        for (Date date : dates) {
            qFilters[2] = QFilter.of("trans_date>= ? and trans_date<=?",
                    LocalDateUtil.getFirstTimeByDate(date), LocalDateUtil.getFirstTimeByDate(date));
            DynamicObjectCollection statistics = QueryServiceHelper.query("receipt_download_task",
                    "sum(receipt_num ) as receipt_num, sum(detail_num) as detail_num, sum(match_num) as match_num, sum(upload_num) as upload_num"
                    , qFilters);
            for (ReceiptNumGroup group : groups) {
                // Each count group reads the sum column named by its fieldName; a day with no
                // result row contributes 0.
                numData.get(group).add(statistics.size() > 0 ? statistics.get(0).getInt(group.fieldName) : 0);
            }
            int receipt_num = statistics.size() > 0 ? statistics.get(0).getInt("receipt_num") : 0;
            int detail_num = statistics.size() > 0 ? statistics.get(0).getInt("detail_num") : 0;
            int upload_num = statistics.size() > 0 ? statistics.get(0).getInt("upload_num") : 0;
            int match_num = statistics.size() > 0 ? statistics.get(0).getInt("match_num") : 0;

            // Percentages go through ReceiptStatisticsUtil.getPcResult with a different pair per
            // group: download uses receipt_num with detail_num, while match and upload each pair
            // their own sum with receipt_num; any other fieldName gets 0.
            for (ReceiptPcGroup group : pcGroups) {
                Number number = 0;
                if ("download_pc".equals(group.fieldName)) {
                    number = ReceiptStatisticsUtil.getPcResult(receipt_num,detail_num);
                } else if ("match_pc".equals(group.fieldName)) {
                    number = ReceiptStatisticsUtil.getPcResult(match_num,receipt_num);
                } else if ("upload_pc".equals(group.fieldName)) {
                    number = ReceiptStatisticsUtil.getPcResult(upload_num,receipt_num);
                }
                pcData.get(group).add(number);
            }

        }


    }

    /**
     * Count-only variant of getData that returns a new map instead of filling one; being a
     * HashMap, its iteration order is not group order.
     */
    private Map<ReceiptNumGroup, List<Number>> getData(List<Date> dates) {
        QFilter[] qFilters = new QFilter[3];
        String customID = RequestContext.get().getTenantId();
        qFilters[0] = new QFilter("custom_id", "=", customID);
        List<Long> bankVersionIdList = getAllEnableBankVersionIds(customID);
        qFilters[1] = new QFilter("bank_version.id", "in", bankVersionIdList);
        List<ReceiptNumGroup> groups = getReceiptNumGroups();
        Map<ReceiptNumGroup, List<Number>> summaryResult = Maps.newHashMapWithExpectedSize(16);
        for (ReceiptNumGroup group : groups) {
            List<Number> initialBillCountList = new ArrayList<>(dates.size());
            summaryResult.put(group, initialBillCountList);
        }
        for (Date date : dates) {
            qFilters[2] = QFilter.of("trans_date>= ? and trans_date<=?",
                    LocalDateUtil.getFirstTimeByDate(date), LocalDateUtil.getFirstTimeByDate(date));
            DynamicObjectCollection statistics = QueryServiceHelper.query("receipt_download_task",
                    "sum(receipt_num) as receipt_num, sum(detail_num) as detail_num, sum(match_num) as match_num, sum(upload_num) as upload_num"
                    , qFilters);
            for (ReceiptNumGroup group : groups) {
                summaryResult.get(group).add(statistics.size() > 0 ? statistics.get(0).getInt(group.fieldName) : 0);
            }
        }
        return summaryResult;
    }

    private List<Long> getAllEnableBankVersionIds(String customId) {
        // Returns null rather than an empty list when the tenant has no bank versions; loadData
        // checks for this before querying.
        List<BankListEntity> bankVersionList = BankVersionService.getInstance().findByCustomId(customId);
        if (CollectionUtils.isEmpty(bankVersionList)) {
            return null;
        }
        List<Long> bankVersionIdList = new ArrayList<>(16);
        for (BankListEntity bankListEntity : bankVersionList) {
            // Ids arrive as strings and Long.parseLong throws on any non-numeric id.
            bankVersionIdList.add(Long.parseLong(bankListEntity.getId()));
        }
        return bankVersionIdList;
    }

    private List<ReceiptNumGroup> getReceiptNumGroups() {
        // The default groups decide which series appear; for percentages only the fieldNames
        // download_pc, match_pc and upload_pc receive computed values.
        return ReceiptNumGroup.getDefaultGroups();
    }

    private List<ReceiptPcGroup> getReceiptPcGroups() {
        return ReceiptPcGroup.getDefaultGroups();
    }

    /**
     *
     * @return 日期列表
     */
    private List<Date> getDateList() {
        // The default range is used only when both dates are null; if exactly one is null the list
        // comes back empty.
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("enddate");

        if (startDate == null && endDate == null) {
            // 获取上一天的时间
            endDate = DateUtil.getLastDay(new Date(), 1);
            startDate = DateUtil.getLastDay(endDate, 6);
        }
        List<Date> dates = new ArrayList<>(16);
        Date date = startDate;
        if (Objects.nonNull(date) && Objects.nonNull(endDate)) {
            // Steps one day at a time via DateUtil.getNextDay while the timestamp is at or before
            // endDate; because the check is inclusive, the 23:59:59 end keeps that day in the
            // list.
            while (date.getTime() <= endDate.getTime()) {
                dates.add(date);
                date = DateUtil.getNextDay(date, 1);
            }
        }
        return dates;
    }

    private HistogramChart getMainChart(String key) {
        // Typed lookup so the chart helpers get a HistogramChart without casting at each call.
        return this.<HistogramChart>getControl(key);
    }

    /**
     * Builds an axis with category type, tick settings interval 0 and show false, and a grey axis
     * line.
     */
    private Axis createCategoryAxis(String key, String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = this.getMainChart(key).createXAxis(name, AxisType.category);
        } else {
            axis = this.getMainChart(key).createYAxis(name, AxisType.category);
        }

        Map<String, Object> axisTick = Maps.newHashMapWithExpectedSize(16);
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);

        axis.setPropValue("axisTick", axisTick);

        setLineColor(axis, "#999999");

        return axis;
    }

    /**
     * Builds a value axis with hidden ticks, dotted light grey split lines and a grey axis line,
     * and turns on the chart's tooltip so each chart built by buildHistogramChart gets one.
     */
    private Axis createValueAxis(String key, String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = this.getMainChart(key).createXAxis(name, AxisType.value);
        } else {
            axis = this.getMainChart(key).createYAxis(name, AxisType.value);
        }
        Map<String, Object> axisTick = Maps.newHashMapWithExpectedSize(16);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = Maps.newHashMapWithExpectedSize(16);
        Map<String, Object> lineStyle = Maps.newHashMapWithExpectedSize(16);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);

        setLineColor(axis, "#999999");

        this.getMainChart(key).setShowTooltip(true);

        return axis;
    }

    private void createBarSeries(String key, String name, List<Number> values, String color) {
        BarSeries barSeries = this.getMainChart(key).createBarSeries(name);
        barSeries.setBarWidth("18px");
        barSeries.setColor(color);
        barSeries.setAnimationDuration(2000);
        // Values become the bar data in list order, which has to match the category order set in
        // buildHistogramChart.
        barSeries.setData(values.toArray(new Number[0]));
    }

    private void setLineColor(Axis axix, String color) {
        // Wraps the colour as nested maps under axisLine, lineStyle, color before setting it on
        // the axis.
        Map<String, Object> axisLineMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Object> lineStyleMap = Maps.newHashMapWithExpectedSize(16);
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    private String getFromParentPageCache(String key) {
        // Keys are prefixed with the class simple name and a dash, e.g.
        // "ReceiptTaskStatsPlugin-startdate", keeping them apart from unprefixed keys in the
        // parent's cache; with no parent view the result is null, so fillDefaultValue falls back
        // to defaults.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            return pageCache.get(this.getClass().getSimpleName() + "-" + key);
        }
        return null;
    }

    private void putIntoParentPageCache(String key, String value) {
        // Writes are skipped without error when there is no parent view, so nothing persists
        // between openings in that case.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            pageCache.put(this.getClass().getSimpleName() + "-" + key, value);
        }
    }

    private void removePageCache(String key) {
        // Despite its name, removes from the parent view's cache using the same prefix as the
        // other helpers, so it clears markers written by putIntoParentPageCache.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            pageCache.remove(this.getClass().getSimpleName() + "-" + key);
        }
    }
}
