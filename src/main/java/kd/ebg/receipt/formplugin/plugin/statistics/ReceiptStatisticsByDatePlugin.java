/*
 * Builds a per-day receipt statistics list for the current tenant by replacing the platform's list
 * data provider with one that aggregates download task records. filterContainerInit seeds the
 * trans_date filter from custom params passed by the opening page, and
 * beforeCreateListDataProvider takes its date range from those params on first load or from the
 * client filter afterwards, using an "isFirstInit" page cache entry to tell the two apart. The
 * installed provider calls getCollection, which writes the total number of distinct transaction
 * dates into the shared dataCount field, pages those dates newest first and sums the counters for
 * each date. The provider also stores dataCount in the page cache so that getRealCount can read it
 * back.
 */
package kd.ebg.receipt.formplugin.plugin.statistics;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.framework.service.bank.BankVersionService;
import kd.ebg.egf.common.model.bank.BankListEntity;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.formplugin.util.CosmicDateUtil;
import kd.ebg.receipt.formplugin.util.ReceiptStatisticsUtil;

import org.eclipse.jetty.util.StringUtil;

/**
 * <p>前端页面插件,获取传递的参数，调用查询sdk</p>
 *
 */
public class ReceiptStatisticsByDatePlugin extends AbstractListPlugin {
    /**
     * The result collection takes its field layout from a query on this entity before synthetic
     * rows are added to it.
     */
    private static final String ENTITY_KEY = "receipt_stats_by_day";
    
    /**
     * Download task entity that supplies every count, name list and sum shown on the page.
     */
    private static final String ENTITY_KEY_RECEIPT_DOWNLOAD_TASK = "receipt_download_task";
    
    private BankVersionService bankVersionService = BankVersionService.getInstance();
    
    /**
     * Written by getCollection and reported as the list's total, so it must be set before getData
     * reports it.
     */
    private int dataCount = 0;
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String,Object> paramMap = formShowParameter.getCustomParams();
        // Default dates are applied only when the page was opened with custom params; otherwise
        // the filter keeps its own defaults.
        if(!CollectionUtils.isEmpty(paramMap)){
            Iterator filterColumnIterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
            while (filterColumnIterator.hasNext()){
                FilterColumn filterColumn;
                filterColumn = (FilterColumn) filterColumnIterator.next();
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                // Only the start bound is checked for null, so a missing trans_date_end is still
                // added as a null second default.
                if (fieldName.equals("trans_date") && (paramMap.get("trans_date_start")!=null) ){
                    List<Object> defaultValues = new ArrayList<>(16);
                    defaultValues.add( paramMap.get("trans_date_start"));
                    defaultValues.add(paramMap.get("trans_date_end"));
                    commonFilterColumn.setDefaultValues(defaultValues);
                }
            }
        }
    }
    
    
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        
        // Filters currently chosen in the list's filter panel; they are used only after the first
        // load.
        List<QFilter> qFilters = ((BillList) (args.getSource())).getClientQueryFilterParameter().getQFilters();
        
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String,Object> paramMap = formShowParameter.getCustomParams();
        String startDateTime = "";
        String endDateTime = "";
        //从上下文中获取租户ID
        String customID = RequestContext.get().getTenantId();
    
        //第一次进入没有值的时候，从后台参数取
        if(getPageCache().get("isFirstInit") == null && (!CollectionUtils.isEmpty(paramMap))){
            startDateTime = (String)paramMap.get("trans_date_start");
            endDateTime = (String)paramMap.get("trans_date_end");
            // Marking the cache sends every later call to the else branch, so user filter changes
            // take over from the opener's params.
            getPageCache().put("isFirstInit","false");
        //其他情况从前端的参数取值
        }else{
            for (QFilter filter : qFilters) {
                // For a date range filter, the filter's own value holds the lower bound and the
                // first nested filter holds the upper bound. If several trans_date filters exist,
                // the last one wins.
                if (filter.getProperty().startsWith("trans_date")) {
                    startDateTime = CosmicDateUtil.timeTranslate(filter.getValue());
                    endDateTime = CosmicDateUtil.timeTranslateBeforeDay(filter.getNests(true).get(0).getFilter().getValue());
                }
            }
        }
        
        //参数为空时，不进行后续操作
        if(StringUtil.isBlank(startDateTime) || StringUtil.isBlank(endDateTime)){
            return;
        }
        
        // Both strings must match "yyyy-MM-dd HH:mm:ss"; the translated filter values are expected
        // in that form.
        Date startDate = DateUtil.string2Date(startDateTime, "yyyy-MM-dd HH:mm:ss");
        Date endDate = DateUtil.string2Date(endDateTime, "yyyy-MM-dd HH:mm:ss");
        //开始日期、结束日期不能都大于今天
        Date nowDate = new Date();
        
        // A start after the current moment leaves the platform's default data provider in place
        // and only shows a tip.
        if(DateUtil.isBefore(nowDate,startDate)){
            getView().showTipNotification(ResManager.loadKDString("开始时间不能都大于今天。","ReceiptStatisticsByDatePlugin_0",
                    "ebg-receipt-formplugin",new Object[0]));
            return;
        }
        // An end after the current moment is clamped to now; for example, a range ending next
        // month becomes a range ending at this instant.
        if(DateUtil.isBefore(nowDate,endDate)){
            endDate = nowDate;
        }
        
        // The anonymous provider needs an effectively final copy because endDate may have been
        // reassigned.
        Date finalEndDate = endDate;
        IPageCache iPageCache = getPageCache();
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit){
                // Turns the row offset into a page index that getCollection multiplies back: start
                // 40 with limit 20 gives page 2 and offset 40. A limit of zero would divide by
                // zero.
                int currentPage = start / limit;
                int pageSize = limit;
                
                DynamicObjectCollection dObjectCollection = getCollection(startDate, finalEndDate, customID,
                        currentPage, pageSize);
                this.getQueryResult().setCollection(dObjectCollection);
                // dataCount was just refreshed by the getCollection call above, so the total
                // matches the current filter.
                this.getQueryResult().setDataCount(ReceiptStatisticsByDatePlugin.this.dataCount);
                iPageCache.put("dataCount",ReceiptStatisticsByDatePlugin.this.dataCount + "");
                return dObjectCollection;
            }
            
            // Prefers the cached total; when the cache holds nothing, it returns the field as it
            // stands.
            public int getRealCount(){
                String dataCountStr = iPageCache.get("dataCount");
                if(!kd.ebg.receipt.formplugin.util.StringUtil.isNullOrEmpty(dataCountStr)){
                    ReceiptStatisticsByDatePlugin.this.dataCount = Integer.parseInt(dataCountStr);
                }
                return ReceiptStatisticsByDatePlugin.this.dataCount;
            }
        });
    }
    
    /**
     * Returns one synthetic row per distinct transaction date on the requested page. Each row
     * carries the joined bank version names and the summed counters for that date. When the tenant
     * has no bank versions, the collection is returned without added rows and dataCount is left
     * unchanged.
     */
    private DynamicObjectCollection getCollection(Date startDate, Date endDate, String customID, int pageIndex,
                                                  int pageSize) {
        /********************************初始化****************************************/
        DynamicObjectCollection dCollection = QueryServiceHelper.query(ENTITY_KEY, "id, bank_version_name, "
                        + "trans_date, receipt_num, detail_num, match_num, upload_num, complete_pc, match_pc, upload_pc",
                null);
    
        // The same three filters (tenant, date range, bank versions) drive every query below.
        // Index 1 is later overwritten for each date.
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter("custom_id", "=", customID);
        qFilters[1] = QFilter.of("trans_date>=? and trans_date<=?",new Object[]{startDate,endDate});
    
    
        List<BankListEntity> bankVersionList = bankVersionService.findByCustomId(customID);
        if(CollectionUtils.isEmpty(bankVersionList)){
            return dCollection;
        }
        List<Long> bankVersionIdList = new ArrayList<Long>(16);
        StringBuilder bankVersionNameBuild = new StringBuilder();
        String bankVersionName = "";
    
        for(BankListEntity bankListEntity : bankVersionList){
            // Entity ids are strings here; a non-numeric id would throw NumberFormatException.
            bankVersionIdList.add(Long.parseLong(bankListEntity.getId()));
        }
        qFilters[2] = new QFilter("bank_version.id","in",bankVersionIdList);
    
        /********************************初始化******end**********************************/
        DynamicObjectCollection bankVersionNames = QueryServiceHelper.query(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK,
                "distinct(bank_version.name) as bank_version_name",qFilters);
        if(bankVersionNames != null && bankVersionNames.size()>0){
            for(DynamicObject dynamicObject : bankVersionNames){
                bankVersionNameBuild.append(dynamicObject.getString("bank_version_name")).append(",");
            }
            // Removes the trailing comma, so "A,B," becomes "A,B". The same joined string is
            // placed on every row.
            bankVersionName = bankVersionNameBuild.toString().substring(0,bankVersionNameBuild.length()-1);
        }
        
        DynamicObjectCollection count = QueryServiceHelper.query(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK,
                "count(distinct trans_date) as count_num", qFilters);
    
        //数据总条数
        if (count.size() > 0) {
            // count_num is the number of distinct dates across all pages, not the size of this
            // page.
            dataCount = count.get(0).getInt("count_num");
        }
    
    
        //以下从receipt_download_task表中获取，机构+交易日期不是唯一记录，即会有多条上传任务记录
        DataSet dates = QueryServiceHelper.queryDataSet(this.getClass().getName()+".query",
                ENTITY_KEY_RECEIPT_DOWNLOAD_TASK, "distinct(trans_date) as trans_date", qFilters,
                "trans_date desc").limit(pageIndex * pageSize, pageSize);
        // The DataSet skips pageIndex * pageSize dates and keeps at most pageSize, ordered newest
        // first.
        if (!dates.isEmpty()) {
            for (Row row : dates) {
                DynamicObject data = dCollection.addNew();
                // Rows are built in memory, so every row gets id 0.
                data.set("id", 0);
                data.set("bank_version_name", bankVersionName);
                data.set("trans_date", row.getString("trans_date"));
    
                // Narrows the shared date filter to this one day so the sums below cover only that
                // date. After the loop, qFilters[1] no longer holds the full range.
                qFilters[1] = QFilter.of("trans_date>= ? and trans_date<=?",new Object[]{row.getDate("trans_date"),row.getDate("trans_date")});
                DynamicObjectCollection statistics = QueryServiceHelper.query(ENTITY_KEY_RECEIPT_DOWNLOAD_TASK,
                        "sum(receipt_num) as receipt_num, sum(detail_num) as detail_num, "
                                + "sum(match_num) as match_num, sum(upload_num) as upload_num", qFilters);
                // Hands the summed counters and the new row to
                // ReceiptStatisticsUtil.buildStatisticsResult.
                ReceiptStatisticsUtil.buildStatisticsResult(statistics,data);
                
            }
        }
        // The DataSet is closed only on the normal path; an exception in the loop skips this call.
        dates.close();
        return dCollection;
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        // A search is followed by a refresh, so the list is rebuilt with the newly chosen filter
        // values.
        if ("search".equals(formOperate.getOperateKey())) {
            this.getView().invokeOperation("refresh");
        }
    }
    
}
