/*
 * Drives a cascading common filter for a receipt list, where bank version narrows bank login and
 * both narrow account. filterContainerInit fills the combo items of the three filter columns from
 * ids held in the page cache. filterContainerSearchClick reads the chosen values, stores them and
 * "changed" flags in that cache, reruns init to rebuild the dependent combos, and then blanks the
 * downstream values that no longer fit. The F7 hooks narrow lookup lists by the same hierarchy.
 * Reconciliation mode, detected from the plugin name, limits bank versions to those that support
 * reconciliation.
 */
package kd.ebg.receipt.formplugin.plugin.common;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.egf.common.cache.CosmicCache;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.pojo.bizinfo.BankVersionInfo;
import kd.ebg.receipt.formplugin.service.CommonService;
import kd.ebg.receipt.formplugin.service.info.InfoService;
import kd.ebg.receipt.formplugin.util.StringUtil;

/**
 * Implements BeforeF7SelectListener so that beforeF7Select can narrow the aqap_bank_acnt lookup on
 * an edited record, apart from the filter-container lookups.
 */
public class EbgCommonFilterContainerPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    private static final String ENTITY_KEY_BANK_ACNT = "aqap_bank_acnt";
    private static final String ENTITY_KEY_BANK_LOGIN = "aqap_bank_login";

    /**
     * Resolved from the Spring context when the plugin is built. initBankVersionItemsList retries
     * the lookup if this is null and falls back to the shared cache when it is still null.
     */
    private InfoService infoService = SpringContextUtil.getBean(InfoService.class);

    /**
     * Shared formatter that every date sent to the page cache passes through, giving text such as
     * "yyyy-MM-dd 00:00:00" for a midnight Date.
     */
    public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Kept from the last filterContainerInit so that a search click can rebuild the combo columns
     * with the same event.
     */
    private FilterContainerInitArgs initArgs;

    private CommonService commonService = SpringContextUtil.getBean(CommonService.class);


    /**
     * Narrows the F7 lookup opened from a filter-container field. Bank version gets a number-in
     * filter, and bank login and account rebuild their filter list from scratch. For those two,
     * only the first currently selected version or login id constrains the lookup.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        ListView view = (ListView)getView();

        ControlFilters controlFilters = view.getControlFilters();
        // These lists hold the values currently chosen in the filter container. Only element 0 of
        // each is looked at below.
        List<Object> bankVersionIds = controlFilters.getFilter("bank_version.id");   //——银行版本id
        List<Object> bankLoginIds = controlFilters.getFilter("bank_login.id");   //——银行登录id

        if("bank_version.id".equals(fieldName)){
            List<String> bankVersionIDList = commonService.getImplBankVersionIdList();
            // In reconciliation mode the reconciliation-capable list replaces the
            // implemented-version list computed just above.
            if(isReconciliation()){
                bankVersionIDList = commonService.getReconciliationBankVersionIdList();
            }
            args.getQfilters().add(new QFilter("number","in",bankVersionIDList));
        }else if("bank_login.id".equals(fieldName)){
            // Clearing drops whatever the superclass or earlier handlers added, so a login lookup
            // is limited only by the filters below.
            args.getQfilters().clear();
            // Both the "" check and isNullOrEmpty skip an unset version. A non-numeric id would
            // make Long.parseLong throw NumberFormatException.
            if(bankVersionIds.size() >0 && !"".equals(bankVersionIds.get(0))){
                String bankVersionId = (String) bankVersionIds.get(0);
                if(!(StringUtil.isNullOrEmpty(bankVersionId)) ){
                    args.getQfilters().add(new QFilter("group.id","=",Long.parseLong(bankVersionId)));
                }
            }

            args.getQfilters().add(new QFilter("enable","=","1"));
            args.getQfilters().add(new QFilter("custom_id","=", RequestContext.get().getTenantId()));
            args.getQfilters().add(new QFilter("config_type","=","0"));
        }else if("acc_no.id".equals(fieldName)){
            args.getQfilters().clear();
            args.getQfilters().add(new QFilter("has_receipt","=","1"));
            args.getQfilters().add(new QFilter("enable","=","1"));
            if(bankVersionIds.size() >0 && !"".equals(bankVersionIds.get(0))){
                String bankVersionId = (String) bankVersionIds.get(0);
                if(!(StringUtil.isNullOrEmpty(bankVersionId)) ){
                    args.getQfilters().add(new QFilter("group.id","=",Long.parseLong(bankVersionId)));
                }
            }
            if(bankLoginIds.size() >0 && !"".equals(bankLoginIds.get(0))){
                String bankLoginId = (String) bankLoginIds.get(0);
                if(!(StringUtil.isNullOrEmpty(bankLoginId)) ){
                    args.getQfilters().add(new QFilter("bank_login.id","=",Long.parseLong(bankLoginId)));
                }
            }


        }
    }

    /**
     * Applies only to the aqap_bank_acnt field. Without a bank version number on the data entity
     * nothing is narrowed. Otherwise accounts are limited to that version group, the login when
     * one is set, and to enabled accounts that have receipts.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, ENTITY_KEY_BANK_ACNT)) {
            IDataModel model = this.getModel();
            String bankVersion = (String)model.getDataEntity().get("bank_version.number");
            String bankLogin = (String)model.getDataEntity().get("bank_login.number");

            if (StringUtils.isNotBlank(bankVersion)) {
                model.getDataEntityType().getName();
                List<QFilter> qFilters = new ArrayList(16);
                qFilters.add(new QFilter("group.number", "=", bankVersion));
                ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();

                showParameter.setShowApproved(false);


                if (StringUtils.isNotBlank(bankLogin)){
                    qFilters.add(new QFilter("bank_login.number", "=", bankLogin));
                }

                qFilters.add(new QFilter("has_receipt", "=", "1"));
                qFilters.add(new QFilter("enable", "=", "1"));
                // This replaces, not extends, any filters already on the list parameter of the
                // lookup.
                showParameter.getListFilterParameter().setQFilters(qFilters);
            }
        }
    }

    /**
     * Turns the clicked filter values into page-cache state, in this order: normalise the ids,
     * derive the date range, compute the change flags, write the cache, rebuild the combos, then
     * clear the downstream values.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        FilterParameter filters = args.getFilterParameter();
        filters.getQFilters();

        String bankVersionId = "";
        String bankLoginId = "";
        String acntId = "";
        String startDateTime = "";
        String endDateTime = "";


        // String.valueOf(null) yields "null", so an unset filter is normalised to "" here and for
        // the two ids below.
        bankVersionId = String.valueOf(args.getFilterValue("bank_version.id"));
        if ("null".equalsIgnoreCase(bankVersionId)) {
            bankVersionId = "";
        }

        acntId = String.valueOf(args.getFilterValue("acc_no.id"));
        if ("null".equalsIgnoreCase(acntId)) {
            acntId = "";
        }

        bankLoginId = String.valueOf(args.getFilterValue("bank_login.id"));
        if ("null".equalsIgnoreCase(bankLoginId)) {
            bankLoginId = "";
        }
        // A two-element list is an explicit range. Each date gets " 00:00:00" appended, so
        // ["d1","d2"] becomes midnight of d1 to midnight of d2. A one-element list is an id looked
        // up in CompareEnum, whose start and end strings are parsed instead. Any other value
        // leaves both ends "".
        Object transDateValue = args.getFilterValue("trans_date");
        if (transDateValue instanceof List) {
            List<String> list = (List<String>) transDateValue;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                if (list.size() == 2) {
                    startDateTime = timeTranslate(sdf.parse(list.get(0) + " 00:00:00"));
                    endDateTime = timeTranslate(sdf.parse(list.get(1) + " 00:00:00"));
                } else if (list.size() == 1) {
                    startDateTime = timeTranslate(sdf.parse(CompareEnum.getCompareEnumByID(list.get(0)).getStartDate()));
                    endDateTime = timeTranslate(sdf.parse(CompareEnum.getCompareEnumByID(list.get(0)).getEndDate()));
                }
            } catch (ParseException e) {
                // A parse failure becomes a service exception with a localised message, which
                // aborts the search before any cache write.
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("日期格式转换异常。", "EbgCommonFilterContainerPlugin_0", "ebg-receipt-formplugin", new Object[0]), e);
            }
        }

        // True when the new id differs from the cached one, except when nothing was ever chosen.
        // Cached "12" and new "" gives true, because the version was cleared. Cached null and new
        // "12" gives true. Cached null and new "" gives false. Cached "" and new "" gives false,
        // because they are equal.
        boolean isBankVersionChanaged = !bankVersionId.equals(this.getPageCache().get("selectedBankId")) && (!"".equals(bankVersionId)||this.getPageCache().get("selectedBankId") != null);
        boolean isBankLoginChanaged = !bankLoginId.equals(this.getPageCache().get("selectedBankLoginId")) && (!"".equals(bankLoginId)||this.getPageCache().get("selectedBankLoginId") != null);

        // These writes must come before filterContainerInit, because the init*ItemsList methods
        // read selectedBankId, selectedBankLoginId and isBankVersionChanaged from the cache.
        this.getPageCache().put("selectedBankId", bankVersionId);
        this.getPageCache().put("selectedBankLoginId", bankLoginId);
        this.getPageCache().put("isBankVersionChanaged", isBankVersionChanaged+"");
        this.getPageCache().put("selectedAcntId", acntId);
        this.getPageCache().put("startDateTime", startDateTime);
        this.getPageCache().put("endDateTime", endDateTime);

        // Re-running init rebuilds the login and account combos for the newly cached ids.
        filterContainerInit(initArgs);
        // Runs after init, so the nulls it writes for login and account ids only affect the next
        // rebuild.
        cacheCommonFilter(args.getSearchClickEvent(), isBankVersionChanaged, isBankLoginChanaged);
    }


    /**
     * Page-cache key checked by filterContainerInit. The first bank version becomes the default
     * only while this key holds "YES".
     */
    public static final String INIT_CACHE_KEY = "initCacheKey";


    /**
     * Walks the customfilter entries of the search event. Each entry is a map whose "FieldName"
     * list names the column. A changed bank version blanks both the login and account entries and
     * their cached ids. Otherwise, a changed login blanks only the account entry. Without a
     * filterValues map or a customfilter list nothing happens.
     */
    private void cacheCommonFilter(SearchClickEvent searchClickEvent, boolean isBankVersionChanaged, boolean isBankLoginChanaged) {
        if (searchClickEvent.getFilterValues() != null) {
            List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>)searchClickEvent.getFilterValues().get("customfilter");
            if (customfilter != null) {
                Iterator iterator = customfilter.iterator();

                while(iterator.hasNext()) {
                    Map<String, List<Object>> filteritem = (Map)iterator.next();
                    String fieldName = filteritem.get("FieldName").get(0).toString();
                        if (isBankVersionChanaged){
                            if (fieldName.startsWith("acc_no") || fieldName.startsWith("bank_login")) {
                                this.commonFilterChange(filteritem);
                                this.getPageCache().put("selectedBankLoginId", null);
                                this.getPageCache().put("selectedAcntId", null);
                            }
                        }else {
                            if (isBankLoginChanaged){
                                if (fieldName.startsWith("acc_no")) {
                                    this.commonFilterChange(filteritem);
                                    this.getPageCache().put("selectedAcntId", null);
                                }
                            }
                        }
                    }

            }

        }
    }


    /**
     * 更改公共过滤器组单个字段值
     */
    protected void commonFilterChange(Map<String, List<Object>> commonFilter) {
        // Replaces the entry's "Value" with a one-element list holding "", which is how a column
        // is blanked. A null map is ignored.
        if (commonFilter != null) {
            List<Object> commonList = new ArrayList<>(16);
            commonList.add("");
            commonFilter.put("Value", commonList);
        }
    }

    /**
     * 日期 时间转换
     */
    public String timeTranslate(Object date) {
        // The argument must be a Date, or the cast throws ClassCastException.
        Date time = (Date) date;
        return sdf.format(time);
    }

    /**
     * Same as timeTranslate, but formats the day before, as given by DateUtil.preDay.
     */
    private String timeTranslateBeforeDay(Object date) {
        Date time = (Date) date;
        time = DateUtil.preDay(time);
        return sdf.format(time);
    }

    /**
     * When the list was opened with filters on its show parameter, those filters replace every
     * filter in the event. With none, the event's filters are left as they are.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter) (this.getView().getFormShowParameter());
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        if (qFilters.size() > 0) {
            e.getQFilters().clear();
            e.getQFilters().addAll(qFilters);
        }
    }


    /**
     * Case-sensitive match on the plugin name. A null or empty name means normal mode.
     */
    public boolean isReconciliation() {
        String pluginName = getPluginName();
        if (!StringUtil.isNullOrEmpty(pluginName) && pluginName.contains("Reconciliation"))
            return true;
        return false;
    }

    /**
     * Rebuilds the combo items of the bank version, bank login and account columns from the cached
     * ids. Other columns are left untouched.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        initArgs = args;
        ListShowParameter listShowParameter = (ListShowParameter) (this.getView().getFormShowParameter());
        boolean isInit=Objects.equals(this.getView().getPageCache().get(INIT_CACHE_KEY),"YES");
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        if (qFilters.size() > 0) {
            Map<String, String> qFilterMap = Maps.newHashMapWithExpectedSize(16);
            for (QFilter qFilter : qFilters) {
                // For a list-valued filter only its first element is kept as the map value.
                String value = qFilter.getValue().toString();
                if (qFilter.getValue() instanceof List) {
                    value = ((List) qFilter.getValue()).get(0).toString();
                }

                qFilterMap.put(qFilter.getProperty(), value);
            }
        }

        Iterator filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();

        while(filterColumns.hasNext()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumns.next();
            String fieldName = commonFilterColumn.getFieldName();

            if(fieldName.equals("acc_no.number")) {
                List<ComboItem> acctItems = this.initAcctItemsList();
                commonFilterColumn.getComboItems().clear();
                commonFilterColumn.setComboItems(acctItems);
            }else if(fieldName.equals("bank_login.number")) {
                List<ComboItem> bankLoginItems = this.initBankLoginItemsList();
                commonFilterColumn.getComboItems().clear();
                commonFilterColumn.setComboItems(bankLoginItems);
            }else if(fieldName.equals("bank_version.name")){
                List<ComboItem> bankVersionItems = this.initBankVersionItemsList();
                commonFilterColumn.getComboItems().clear();
                commonFilterColumn.setComboItems(bankVersionItems);
                // Needs a non-empty list and the init key set to "YES". Writing selectedBankId
                // keeps the login and account combos consistent with the default the column shows.
                if(!bankVersionItems.isEmpty()&&isInit){
                    this.getView().getPageCache().put(INIT_CACHE_KEY,"YES");
                    commonFilterColumn.setDefaultValue(bankVersionItems.get(0).getValue());
                    this.getPageCache().put("selectedBankId", bankVersionItems.get(0).getValue());
                }
            }

        }
    }

    /**
     * Picks one of four account queries, always restricted to accounts that have receipts, are
     * enabled and belong to the current tenant. Login plus version gives group and login. Login
     * alone gives login. Version alone gives group. Neither gives only the base conditions.
     */
    protected List<ComboItem> initAcctItemsList() {
        List<ComboItem> acctItems = new ArrayList(16);
        String selectProperties = "id, number, name";


        QFilter[] qfilters;
        // The cached login is used only when the last search did not change the bank version.
        // Otherwise a login from the old version could exclude every account of the new one.
        if (StringUtil.isNotNil(this.getPageCache().get("selectedBankLoginId")) && "false".equals(this.getPageCache().get("isBankVersionChanaged"))) {
            long selectedBankLoginId = Long.parseLong(this.getPageCache().get("selectedBankLoginId"));
            if (StringUtil.isNotNil(this.getPageCache().get("selectedBankId"))) {
                long groupId = Long.parseLong(this.getPageCache().get("selectedBankId"));
                qfilters = new QFilter[]{QFilter.of("group.id=? and bank_login.id=? and has_receipt=? and enable=? and custom_id=?", new Object[]{groupId, selectedBankLoginId, "1", "1", RequestContext.get().getTenantId()})};
            } else {
                qfilters = new QFilter[]{QFilter.of("bank_login.id=? and has_receipt=? and enable=? and custom_id=?", new Object[]{selectedBankLoginId, "1", "1", RequestContext.get().getTenantId()})};
            }
        } else if (StringUtil.isNotNil(this.getPageCache().get("selectedBankId"))) {
            long groupId = Long.parseLong(this.getPageCache().get("selectedBankId"));
            qfilters = new QFilter[]{QFilter.of("group.id=? and has_receipt=? and enable=? and custom_id=?", new Object[]{groupId, "1", "1", RequestContext.get().getTenantId()})};
        } else {
            qfilters = new QFilter[]{QFilter.of("has_receipt=? and enable=? and custom_id=?", new Object[]{"1", "1", RequestContext.get().getTenantId()})};
        }

        // Each account becomes a combo item captioned by its number, with its id as a string for
        // the value.
        DynamicObject[] accountBanks = BusinessDataServiceHelper.load("aqap_bank_acnt", selectProperties, qfilters);
        if (accountBanks != null && accountBanks.length > 0) {
            for(int i = 0; i < accountBanks.length; ++i) {
                DynamicObject cashAcct = accountBanks[i];
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(cashAcct.getString("number")));
                item.setValue(cashAcct.getString("id"));
                acctItems.add(item);
            }
        }

        return acctItems;
    }

    /**
     * Logins load only once a bank version id is cached. Without one the combo is empty, so a
     * login cannot be picked before a version.
     */
    protected List<ComboItem> initBankLoginItemsList() {
        List<ComboItem> bankLoginItems = new ArrayList(16);
        QFilter[] qfilters = new QFilter[4];
        String selectProperties = "id, number, name";

        if (StringUtil.isNotNil(this.getPageCache().get("selectedBankId"))) {
            long groupId = Long.parseLong(this.getPageCache().get("selectedBankId"));
             qfilters[0] = new QFilter("group.id", "=", groupId);
            qfilters[1] = new QFilter("enable", "=", "1");
            qfilters[2] = new QFilter("config_type", "=", "0");
            qfilters[3] = new QFilter("custom_id", "=", RequestContext.get().getTenantId());
            DynamicObject[] bankLogins = BusinessDataServiceHelper.load("aqap_bank_login", selectProperties, qfilters);
            if (bankLogins != null && bankLogins.length > 0) {
                for (int i = 0; i < bankLogins.length; ++i) {
                    DynamicObject bankLogin = bankLogins[i];
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(bankLogin.getString("number")));
                    item.setValue(bankLogin.getString("id"));
                    bankLoginItems.add(item);
                }
            }
            return bankLoginItems;
        } else {
            return bankLoginItems;
        }

    }

    /**
     * Collects bank version ids from InfoService, keeping only reconciliation-capable ones in
     * reconciliation mode. The ids are cached for twelve hours under a key per mode. When the
     * service is unavailable, the last cached list is read back. The ids then select enabled banks
     * with status "C", ordered by sort_num and captioned by name.
     */
    protected List<ComboItem> initBankVersionItemsList() {

        if (infoService == null) {
            infoService = SpringContextUtil.getBean(InfoService.class);
        }

        List<String> bankVersionIDList = new ArrayList<>(16);
        String cache = "enable-bank-list";
        String recon_cache = "enable-bank-recon-list";
        if (infoService != null) {
            List<BankVersionInfo> bankVersionList = infoService.getBankVersionInfoList();
            for (BankVersionInfo bankVersionInfo : bankVersionList) {
                if (isReconciliation()) {
                    if (bankVersionInfo.isSupportReconciliation()) {
                        bankVersionIDList.add(bankVersionInfo.getBankVersionID());
                    }
                } else
                    bankVersionIDList.add(bankVersionInfo.getBankVersionID());
            }
            if (isReconciliation())
                cache = recon_cache;
            // The cache is refreshed only with a non-empty list, so an empty service result leaves
            // the last stored list in place.
            if (!bankVersionIDList.isEmpty()) {
                CosmicCache.delete(cache);
                CosmicCache.putWithExpire(cache, JSONObject.toJSONString(bankVersionIDList), 12, TimeUnit.HOURS);
            }
        } else {
            if (isReconciliation())
                cache = recon_cache;
            String json = CosmicCache.get(cache);
            if (!StringUtil.isNullOrEmpty(json)) {
                // The cached JSON is parsed back as a raw List of the stored id strings.
                bankVersionIDList = JSONObject.parseObject(json, List.class);
            }
        }
        List<ComboItem> items = new ArrayList<>(16);
        String selectProperties = "id, number, name";
        // With an empty id list, as when neither the service nor the cache supplies ids, the "in"
        // condition is given an empty collection.
        DynamicObject[] banks = BusinessDataServiceHelper.load("aqap_bank", selectProperties, new QFilter[]{
                new QFilter("number", "in", bankVersionIDList),
                QFilter.of("enable=? and status=?", new Object[]{"1", "C"})}, "sort_num asc");
        if (banks != null && banks.length > 0) {
            for (int i = 0; i < banks.length; ++i) {
                DynamicObject bank = banks[i];
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(bank.getString("name")));
                item.setValue(bank.getString("id"));
                items.add(item);
            }
        }
        return items;
    }

}
