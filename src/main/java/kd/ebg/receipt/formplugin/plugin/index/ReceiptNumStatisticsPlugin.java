/*
 * Draws a daily bar chart of this tenant's receipt download counts over a date range, with one bar
 * series for each receipt-number group. The range comes from the parent view's page cache when
 * both bounds are cached. Otherwise it defaults to the seven days ending yesterday. Date edits are
 * written back to that cache, so the range survives a refresh from the grid container. drawChart
 * reads the range from the model, runs one summing query per day through getData and turns each
 * group's daily list into a bar series. A span over seven days shows a tip instead of a redraw.
 */
package kd.ebg.receipt.formplugin.plugin.index;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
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
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.framework.service.bank.BankVersionService;
import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.utils.LocalDateUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.formplugin.pojo.receipt.ReceiptNumGroup;

import org.apache.commons.lang3.StringUtils;

public class ReceiptNumStatisticsPlugin extends AbstractFormPlugin {

    /**
     * Supplies the tenant's bank versions, whose ids restrict the statistics query.
     */
    private BankVersionService bankVersionService = BankVersionService.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaults must be in the model before drawing, because drawChart and getDateList read the
        // dates back from it.
        fillDefaultValue();
        drawChart();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The parent container fires this event to make the chart reload the cached range and
        // redraw.
        if ("refreshFromGridContainer".equals(e.getKey())) {
            fillDefaultValue();
            drawChart();
        }
    }

    private void fillDefaultValue() {
        String startDateStr = getFromParentPageCache("startdate");
        String endDateStr = getFromParentPageCache("enddate");
        // Both cached bounds are needed; they are epoch-millisecond strings written by
        // putIntoParentPageCache, and a non-numeric value would make parseLong throw.
        if (!StringUtils.isBlank(startDateStr) && !StringUtils.isBlank(endDateStr)) {
            getModel().setValue("startdate", new Date(Long.parseLong(startDateStr)));
            getModel().setValue("enddate", new Date(Long.parseLong(endDateStr)));
        } else {
            Date defaultEndDate = DateUtil.getLastDay(new Date(), 1); //昨日
            // Going back six more days from yesterday gives seven dates, both ends included.
            Date defaultStartDate = DateUtil.getLastDay(defaultEndDate, 6); //一周前
            getModel().setValue("startdate", defaultStartDate);
            getModel().setValue("enddate", defaultEndDate);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Either date is cached on every change, but only an end-date change leads to a check and
        // redraw below.
        if ("startdate".equals(key) || "enddate".equals(key)) {
            Date date = (Date) getModel().getValue(key);
            if (date != null) {
                putIntoParentPageCache(key, String.valueOf(date.getTime()));
            }
        }
        if ("enddate".equals(key)) {
            // For example, a start on day D and an end on day D+7 give a difference of 7, so the
            // tip is shown and the old chart stays.
            if (DateUtil.getDayDiff((Date) getModel().getValue("startdate"), (Date) getModel().getValue("enddate")) > 6l) {
                getView().showTipNotification((ResManager.loadKDString("时间跨度不允许超过7天。", "ReceiptNumStatisticsPlugin_0", "ebg-receipt-formplugin", new Object[0])));
            } else {
                drawChart();
            }
        }
    }

    private void drawChart() {
        HistogramChart customchart = this.getControl("histogramchartap");

        // Clearing first keeps series from a previous draw from piling up.
        customchart.clearData();

        Axis categoryAxis = createCategoryAxis(ResManager.loadKDString("日期", "ReceiptNumStatisticsPlugin_1", "ebg-receipt-formplugin", new Object[0]), true);
        createValueAxis(ResManager.loadKDString("数量/笔", "ReceiptNumStatisticsPlugin_2", "ebg-receipt-formplugin", new Object[0]), false);

        List<Date> dates = getDateList();
        List<String> categories = new ArrayList<>(16);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Categories are built from the same dates list that getData walks, so label i matches
        // value i in every series.
        dates.forEach((monthStartDate) -> {
            categories.add(format.format(monthStartDate));
        });
        categoryAxis.setCategorys(categories);

        Map<ReceiptNumGroup, List<Number>> sortedData = getData(dates);
        sortedData.forEach((group, data) -> {
            createBarSeries(group.groupName, data, group.color);
        });

        customchart.setMargin(Position.right, "50px");
        customchart.setMargin(Position.top, "30px");
        customchart.refresh();
    }

    private Map<ReceiptNumGroup, List<Number>> getData(List<Date> dates) {
        // Slot 0 holds the tenant filter and slot 1 the bank-version filter; slot 2 is replaced
        // for each day.
        QFilter[] qFilters = new QFilter[3];
        String customID = RequestContext.get().getTenantId();
        qFilters[0] = new QFilter("custom_id", "=", customID);

        List<Long> bankVersionIdList = getAllEnableBankVersionIds(customID);
        qFilters[1] = new QFilter("bank_version.id", "in", bankVersionIdList);

        List<ReceiptNumGroup> groups = getReceiptNumGroups();
        Map<ReceiptNumGroup, List<Number>> summaryResult = Maps.newHashMapWithExpectedSize(16);
        // Each group gets an empty list that the date loop fills in date order.
        for (ReceiptNumGroup group : groups) {
            List<Number> initialBillCountList = new ArrayList<>(dates.size());
            summaryResult.put(group, initialBillCountList);
        }

        for (Date date : dates) {
            // Limits the rows to one day, from its first to its last time.
            qFilters[2] = QFilter.of("trans_date>= ? and trans_date<=?", LocalDateUtil.getFirstTimeByDate(date), LocalDateUtil.getLastTimeByDate(date));
            // Each sum column is aliased so that group.fieldName can read it; a seven-day range
            // therefore costs seven queries.
            DynamicObjectCollection statistics = QueryServiceHelper.query("receipt_download_task", "sum(receipt_num) as receipt_num, sum(detail_num) as detail_num, sum(match_num) as match_num, sum(upload_num) as upload_num", qFilters);
            for (ReceiptNumGroup group : groups) {
                // A day with no result row counts as 0, which keeps every list as long as the
                // dates list.
                summaryResult.get(group).add(statistics.size() > 0 ? statistics.get(0).getInt(group.fieldName) : 0);
            }
        }
        return summaryResult;
    }

    private List<Long> getAllEnableBankVersionIds(String customId) {
        List<BankListEntity> bankVersionList = bankVersionService.findByCustomId(customId);
        if (CollectionUtils.isEmpty(bankVersionList)) {
            // Returns null rather than an empty list when the tenant has no bank versions.
            return null;
        }
        List<Long> bankVersionIdList = new ArrayList<>(16);
        for (BankListEntity bankListEntity : bankVersionList) {
            // Entity ids are strings; a non-numeric id throws NumberFormatException.
            bankVersionIdList.add(Long.parseLong(bankListEntity.getId()));
        }
        return bankVersionIdList;
    }

    private List<ReceiptNumGroup> getReceiptNumGroups() {
        return ReceiptNumGroup.getDefaultGroups();
    }

    private List<Date> getDateList() {
        Date startDate = (Date) getModel().getValue("startdate");
        Date endDate = (Date) getModel().getValue("enddate");
        // Defaults apply only when both dates are missing; if just one is null the loop below adds
        // nothing and the chart has no categories.
        if (startDate == null && endDate == null) {
            //没有传入时间范围的话，默认取一周前到昨天的柱状图。
            endDate = DateUtil.getLastDay(new Date(), 1); //昨日
            startDate = DateUtil.getLastDay(endDate, 6); //一周前
        }
        List<Date> dates = new ArrayList<>(16);
        // Steps one day at a time, including the end day: a start of D and an end of D+2 give D,
        // D+1 and D+2.
        for (Date date = startDate; startDate != null && endDate != null && date.getTime() <= endDate.getTime(); date = DateUtil.getNextDay(date, 1)) {
            dates.add(date);
        }
        return dates;
    }

    private HistogramChart getMainChart() {
        return this.getControl("histogramchartap");
    }

    private Axis createCategoryAxis(String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = getMainChart().createXAxis(name, AxisType.category);
        } else {
            axis = getMainChart().createYAxis(name, AxisType.category);
        }

        // Hides the tick marks on the category axis.
        Map<String, Object> axisTick = Maps.newHashMapWithExpectedSize(16);
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);

        //X轴线条的样式
        setLineColor(axis, "#999999");
        return axis;
    }

    private Axis createValueAxis(String name, boolean isX) {
        Axis axis = null;
        if (isX) {
            axis = getMainChart().createXAxis(name, AxisType.value);
        } else {
            axis = getMainChart().createYAxis(name, AxisType.value);
        }

        Map<String, Object> axisTick = Maps.newHashMapWithExpectedSize(16);
        axisTick.put("show", Boolean.FALSE);
        axis.setPropValue("axisTick", axisTick);

        // Draws dotted light-grey grid lines across the value axis.
        Map<String, Object> splitLine = Maps.newHashMapWithExpectedSize(16);
        Map<String, Object> lineStyle = Maps.newHashMapWithExpectedSize(16);
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);

        //Y轴线条的样式
        setLineColor(axis, "#999999");

        // Tooltips are turned on here, so they depend on this method running during each draw.
        getMainChart().setShowTooltip(true);
        return axis;
    }

    private void createBarSeries(String name, List<Number> values, String color) {
        BarSeries barSeries = getMainChart().createBarSeries(name);
        barSeries.setBarWidth("8px");
        barSeries.setColor(color);
        barSeries.setAnimationDuration(2000);
        // Values keep date order, matching the category labels.
        barSeries.setData(values.toArray(new Number[0]));
    }

    /**
     * Sets only the colour of the axis line, used for both axes.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Object> lineStyleMap = Maps.newHashMapWithExpectedSize(16);
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    private String getFromParentPageCache(String key) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            // The key is prefixed with the class's simple name, e.g.
            // "ReceiptNumStatisticsPlugin-startdate", to keep it apart from other entries in the
            // parent cache; without a parent, null is returned and defaults apply.
            return pageCache.get(this.getClass().getSimpleName() + "-" + key);
        }
        return null;
    }

    private void putIntoParentPageCache(String key, String value) {
        IFormView parentView = this.getView().getParentView();
        // Without a parent view nothing is cached, so a later refresh falls back to the default
        // range.
        if (parentView != null) {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            pageCache.put(this.getClass().getSimpleName() + "-" + key, value);
        }
    }
}
