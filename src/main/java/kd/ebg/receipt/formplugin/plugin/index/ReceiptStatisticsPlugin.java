/*
 * Draws two bar charts for a chosen date range of up to seven days: one shows daily receipt counts
 * and the other shows daily completeness percentages. When the form is created, the date fields
 * are filled from the parent view's page cache or from a default range, and then both charts are
 * drawn. Later changes to the dates are written back to that cache, and a change to the end date
 * redraws the charts. Drawing builds one date label per day and runs one aggregate query per day.
 * The numbers from each query are spread across the groups from ReceiptNumGroup and
 * ReceiptPcGroup, and each group becomes one coloured series.
 */
package kd.ebg.receipt.formplugin.plugin.index;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Position;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.framework.service.bank.BankVersionService;
import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptNumGroup;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptPcGroup;
import kd.ebg.receipt.formplugin.util.ReceiptStatisticsUtil;

import org.apache.commons.lang3.StringUtils;

public class ReceiptStatisticsPlugin extends AbstractFormPlugin {

    private BankVersionService bankVersionService = BankVersionService.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        fillDefaultValue();
        drawChart();
    }

    /**
     * If either cached value is blank, both dates fall back to the default so the pair always
     * stays consistent. The default end date is one day before now and the start date is six days
     * before that, giving seven dates when getDateList walks them. Cached values are epoch
     * milliseconds written by putIntoParentPageCache, so a non-numeric value would make
     * Long.parseLong throw.
     */
    private void fillDefaultValue() {
        String startDateStr = getFromParentPageCache("startdate");
        String endDateStr = getFromParentPageCache("enddate");
        if (StringUtils.isBlank(startDateStr) || StringUtils.isBlank(endDateStr)) {
            Date defaultEndDate = DateUtil.getLastDay(new Date(), 1);
            Date defaultStartDate = DateUtil.getLastDay(defaultEndDate, 6);
            getModel().setValue("startdate", defaultStartDate);
            getModel().setValue("enddate", defaultEndDate);
        } else {
            getModel().setValue("startdate", new Date(Long.parseLong(startDateStr)));
            getModel().setValue("enddate", new Date(Long.parseLong(endDateStr)));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        // Each non-null date is saved as its epoch millisecond string in the parent's cache, so
        // reopening this view under the same parent restores the last range.
        if ("startdate".equals(key) || "enddate".equals(key)) {
            Date date = (Date) getModel().getValue(key);
            if (date != null) {
                putIntoParentPageCache(key, String.valueOf(date.getTime()));
            }
        }
        //时间变化时重绘图形
        if ("enddate".equals(key)) {
            // A span is rejected when the day difference is above 6. For example, a start and end
            // six days apart gives seven dates and passes, while seven days apart would give eight
            // dates and shows the tip without redrawing.
            if (DateUtil.getDayDiff((Date) getModel().getValue("startdate"), (Date) getModel().getValue("enddate")) > 6) {
                getView().showTipNotification(ResManager.loadKDString("时间跨度不允许超过7天。", "ReceiptStatisticsPlugin_0", "ebg-receipt-formplugin",
                        new Object[0]));
                return;
            }
            drawChart();
        }
    }

    /**
     * The chart's previous data is cleared first so a redraw does not stack new series and axes on
     * top of the old ones. The category axis becomes the X axis and carries the date labels, and
     * the value axis becomes the Y axis named by yName.
     */
    private HistogramChart buildHistogramChart(String key, String yName, List<String> categories) {
        HistogramChart customchart = getControl(key);
        customchart.clearData();
        //构建X Y轴
        Axis categoryAxis = createCategoryAxis(key, ResManager.loadKDString("日期", "ReceiptStatisticsPlugin_1", "ebg-receipt-formplugin",
                new Object[0]), true);
        createValueAxis(key, yName, false);
        categoryAxis.setCategorys(categories);
        return customchart;
    }

    /**
     * Both charts share the same category list, so every series must hold exactly one value per
     * date, in the same order as the labels. getData keeps that rule by appending one value per
     * group for each date in turn.
     */
    private void drawChart() {
        String numberKey = "histogramchartap";
        String pcKey = "histogramchartap1";
        List<String> categories = new ArrayList<>(16);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        List<Date> dates = getDateList();
        dates.forEach(monthStartDate -> categories.add(format.format(monthStartDate)));
        HistogramChart numberChart = buildHistogramChart(numberKey, ResManager.loadKDString("数量(个)", "ReceiptStatisticsPlugin_3", "ebg-receipt-formplugin", new Object[0]),
                categories);
        HistogramChart pcChart = buildHistogramChart(pcKey, ResManager.loadKDString("完整率(%)", "ReceiptStatisticsPlugin_4", "ebg-receipt-formplugin", new Object[0]),
                categories);

        // LinkedHashMap keeps the groups in the order getDefaultGroups returns them, which sets
        // the order the series are created and drawn in.
        Map<ReceiptNumGroup, List<Number>> numData = new LinkedHashMap<>();
        Map<ReceiptPcGroup, List<Number>> pcData = new LinkedHashMap<>();
        getData(dates, numData, pcData);

        //构建系列bar
        numData.forEach((group, data) -> createBarSeries(numberKey, group.groupName, data, group.color));
        pcData.forEach((group, data) -> createBarSeries(pcKey, group.groupName, data, group.color));
        refreshHistogramChart(numberChart);
        refreshHistogramChart(pcChart);
    }

    /**
     * The 70px top margin is set before each refresh.
     */
    private void refreshHistogramChart(HistogramChart histogramChart) {
        histogramChart.setMargin(Position.top, "70px");
        histogramChart.refresh();
    }

    /**
     * The two maps are filled in place: every group receives an empty list sized to the date
     * count, then one value per date. The tenant and bank-version filters are built once, and only
     * the third filter, the day's time range, is replaced on each pass.
     */
    private void getData(List<Date> dates, Map<ReceiptNumGroup, List<Number>> numData, Map<ReceiptPcGroup, List<Number>> pcData) {
        QFilter[] qFilters = new QFilter[3];

        String customID = RequestContext.get().getTenantId();
        qFilters[0] = new QFilter("custom_id", "=", customID);
        List<Long> bankVersionIdList = getAllEnableBankVersionIds(customID);
        qFilters[1] = new QFilter("bank_version.id", "in", bankVersionIdList);
        java.util.List<ReceiptNumGroup> groups = getReceiptNumGroups();
        //初始化筛选出来的值
        for (ReceiptNumGroup group : groups) {
            java.util.List<Number> initialBillCountList = new ArrayList<>(dates.size());
            numData.put(group, initialBillCountList);
        }
        //初始化筛选出来的值
        java.util.List<ReceiptPcGroup> pcGroups = getReceiptPcGroups();
        for (ReceiptPcGroup pcGroup : pcGroups) {
            java.util.List<Number> initialBillCountList = new ArrayList<>(dates.size());
            pcData.put(pcGroup, initialBillCountList);
        }
        //按天查询统计数据
        for (Date date : dates) {
            qFilters[2] = QFilter.of("trans_date>= ? and trans_date<=?", LocalDateUtil.getFirstTimeByDate(date), LocalDateUtil.getLastTimeByDate(date));
            // The query sums with no grouping, so it returns at most one row; the size checks
            // below fall back to 0 when no row comes back.
            DynamicObjectCollection statistics = QueryServiceHelper.query("receipt_download_task",
                    "sum(receipt_num) as receipt_num, sum(detail_num) as detail_num, sum(match_num) as match_num, sum(upload_num) as upload_num", qFilters);
            // Each count group reads its own summed column by fieldName, so that name must match
            // one of the four aliases in the query above.
            for (ReceiptNumGroup group : groups) {
                numData.get(group).add(statistics.size() > 0 ? statistics.get(0).getInt(group.fieldName) : 0);
            }
            int receipt_num = statistics.size() > 0 ? statistics.get(0).getInt("receipt_num") : 0;
            int detail_num = statistics.size() > 0 ? statistics.get(0).getInt("detail_num") : 0;
            int upload_num = statistics.size() > 0 ? statistics.get(0).getInt("upload_num") : 0;
            int match_num = statistics.size() > 0 ? statistics.get(0).getInt("match_num") : 0;
            // Each percentage group picks its numerator and denominator by fieldName: download
            // uses receipt_num over detail_num, while match and upload use their own count over
            // receipt_num. A group with any other fieldName gets 0 for the day.
            for (ReceiptPcGroup group : pcGroups) {
                Number number = 0;
                if ("download_pc".equals(group.fieldName)) {
                    number = ReceiptStatisticsUtil.getPcResult(receipt_num, detail_num);
                } else if ("match_pc".equals(group.fieldName)) {
                    number = ReceiptStatisticsUtil.getPcResult(match_num, receipt_num);
                } else if ("upload_pc".equals(group.fieldName)) {
                    number = ReceiptStatisticsUtil.getPcResult(upload_num, receipt_num);
                }
                pcData.get(group).add(number);
            }
        }
    }

    /**
     * Builds the same per-group daily count lists as the four-argument getData, but returns them
     * in a new hash map and leaves out the percentage series.
     */
    private Map<ReceiptNumGroup, List<Number>> getData(List<Date> dates) {
        QFilter[] qFilters = new QFilter[3];

        String customID = RequestContext.get().getTenantId();
        qFilters[0] = new QFilter("custom_id", "=", customID);
        List<Long> bankVersionIdList = getAllEnableBankVersionIds(customID);
        qFilters[1] = new QFilter("bank_version.id", "in", bankVersionIdList);
        java.util.List<ReceiptNumGroup> groups = getReceiptNumGroups();
        //初始化筛选出来的值
        Map<ReceiptNumGroup, List<Number>> summaryResult = Maps.newHashMapWithExpectedSize(16);
        for (ReceiptNumGroup group : groups) {
            java.util.List<Number> initialBillCountList = new ArrayList<>(dates.size());
            summaryResult.put(group, initialBillCountList);
        }
        //按天查询统计数据
        for (Date date : dates) {
            qFilters[2] = QFilter.of("trans_date>= ? and trans_date<=?", LocalDateUtil.getFirstTimeByDate(date), LocalDateUtil.getLastTimeByDate(date));
            DynamicObjectCollection statistics = QueryServiceHelper.query("receipt_download_task",
                    "sum(receipt_num) as receipt_num, sum(detail_num) as detail_num, sum(match_num) as match_num, sum(upload_num) as upload_num", qFilters);

            for (ReceiptNumGroup group : groups) {
                summaryResult.get(group).add(statistics.size() > 0 ? statistics.get(0).getInt(group.fieldName) : 0);
            }
        }
        return summaryResult;
    }

    /**
     * Collects the IDs of the bank versions found for the tenant, parsing each string ID as a
     * long. It returns null rather than an empty list when none are found.
     */
    private List<Long> getAllEnableBankVersionIds(String customId) {
        List<BankListEntity> bankVersionList = bankVersionService.findByCustomId(customId);
        if (CollectionUtils.isEmpty(bankVersionList)) {
            return null;
        }
        List<Long> bankVersionIdList = new ArrayList<>(16);
        for (BankListEntity bankListEntity : bankVersionList) {
            bankVersionIdList.add(Long.parseLong(bankListEntity.getId()));
        }
        return bankVersionIdList;
    }

    private java.util.List<ReceiptNumGroup> getReceiptNumGroups() {
        return ReceiptNumGroup.getDefaultGroups();
    }

    private java.util.List<ReceiptPcGroup> getReceiptPcGroups() {
        return ReceiptPcGroup.getDefaultGroups();
    }

    /**
     * 没有选择时间时，默认选择昨天及之前共7天
     */
    private java.util.List<Date> getDateList() {
        Date startDate = (Date) getModel().getValue("startdate");
        Date endDate = (Date) getModel().getValue("enddate");
        if (startDate == null && endDate == null) {
            endDate = DateUtil.getLastDay(new Date(), 1);
            startDate = DateUtil.getLastDay(endDate, 6);
        }
        List<Date> dates = new ArrayList<>(16);
        Date date = startDate;
        if (Objects.nonNull(date) && Objects.nonNull(endDate)) {
            // Dates are compared by epoch milliseconds, so the end date is included. Each step
            // adds one day through getNextDay until the next date passes the end.
            while (date.getTime() <= endDate.getTime()) {
                dates.add(date);
                date = DateUtil.getNextDay(date, 1);
            }
        }
        return dates;
    }

    /**
     * Looks up the chart control by key each time, so the axes and series created through it
     * attach to that same control.
     */
    private HistogramChart getMainChart(String key) {
        return getControl(key);
    }

    /**
     * Creates an X or Y axis of category type with its tick marks hidden and its axis line grey.
     */
    private Axis createCategoryAxis(String key, String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            //构建X Y轴
            axis = getMainChart(key).createXAxis(name, AxisType.category);
        } else {
            axis = getMainChart(key).createYAxis(name, kd.bos.form.chart.AxisType.category);
        }

        Map<String, Object> axisTick = Maps.newHashMapWithExpectedSize(16);
        // An interval of 0 asks for a tick at every category. show=false on the next line hides
        // the ticks anyway.
        axisTick.put("interval", 0);//设置坐标轴刻度线的间隔，如果想连续显示刻度线，可以将该属性设置为 0
        axisTick.put("show", false);//设置为false不显示刻度线

        axis.setPropValue("axisTick", axisTick);//设置坐标轴刻度线样式

        setLineColor(axis, "#999999");//设置坐标轴颜色
        return axis;
    }

    /**
     * Value axes also get dotted light-grey grid lines, and the chart's tooltip is switched on
     * here, so every chart built by buildHistogramChart shows tooltips.
     */
    private Axis createValueAxis(String key, String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            //构建X Y轴
            axis = getMainChart(key).createXAxis(name, kd.bos.form.chart.AxisType.value);
        } else {
            axis = getMainChart(key).createYAxis(name, kd.bos.form.chart.AxisType.value);
        }

        Map<String, Object> axisTick = Maps.newHashMapWithExpectedSize(16);
        axisTick.put("show", false);//设置为false不显示刻度线
        axis.setPropValue("axisTick", axisTick);//设置坐标轴刻度线样式

        Map<String, Object> splitLine = Maps.newHashMapWithExpectedSize(16);//设置网格样式
        Map<String, Object> lineStyle = Maps.newHashMapWithExpectedSize(16);//设置网格样式
        lineStyle.put("type", "dotted");//dashed 虚线  dotted 点线
        lineStyle.put("color", "#E2E2E2");//设置网格颜色
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);//设置网格线样式

        setLineColor(axis, "#999999");//设置坐标轴颜色

        getMainChart(key).setShowTooltip(true);
        return axis;
    }

    /**
     * Adds one named, coloured bar series whose values line up, by index, with the category
     * labels.
     */
    private void createBarSeries(String key, String name, List<Number> values, String color) {
        BarSeries barSeries = getMainChart(key).createBarSeries(name);
        barSeries.setBarWidth("18px");
        barSeries.setColor(color);
        //设置动画
        barSeries.setAnimationDuration(2000);
        barSeries.setData(values.toArray(new Number[0]));
    }

    /**
     * Only the axis line's colour is set, through the nested axisLine/lineStyle property maps.
     */
    private void setLineColor(Axis axix, String color) {

        Map<String, Object> axisLineMap = Maps.newHashMapWithExpectedSize(16);//设置坐标轴样式
        Map<String, Object> lineStyleMap = Maps.newHashMapWithExpectedSize(16);

        lineStyleMap.put("color", color);//设置坐标轴颜色
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    /**
     * The cache key is the plugin's simple class name plus "-" plus the field key, for example
     * "ReceiptStatisticsPlugin-enddate". With no parent view, nothing is read and the caller falls
     * back to the default dates.
     */
    private String getFromParentPageCache(String key) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            return pageCache.get(this.getClass().getSimpleName() + "-" + key);
        } else {
            return null;
        }
    }

    /**
     * Uses the same key format as getFromParentPageCache. Without a parent view, the value is not
     * stored.
     */
    private void putIntoParentPageCache(String key, String value) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            pageCache.put(this.getClass().getSimpleName() + "-" + key, value);
        }
    }
}
