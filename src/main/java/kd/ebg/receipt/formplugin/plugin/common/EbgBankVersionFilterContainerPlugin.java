/*
 * Fills a list's bank version filter column with the banks this module implements, using a bank
 * query that the tree list plugin also calls. CommonService supplies the implemented version ids,
 * and the matching bank rows come from aqap_bank in sort order. Each combo item shows a bank name
 * and holds its id. On a first load, the first item becomes both the column default and the cached
 * selection.
 */
package kd.ebg.receipt.formplugin.plugin.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ebg.receipt.common.utils.SpringContextUtil;
import kd.ebg.receipt.formplugin.service.CommonService;

/**
 * 只按银行版本过滤的公共过滤容器：银行版本下拉为本模块实现且启用的银行（值为银行id）；
 * 子类首次初始化时（页面缓存 initCacheKey 为 YES）默认选中第一个银行，并写入页面缓存 selectedBankId
 */
public class EbgBankVersionFilterContainerPlugin extends AbstractListPlugin {

    public static final String INIT_CACHE_KEY = "initCacheKey";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Objects.equals tolerates a missing cache entry, and a missing entry counts as not a
        // first load.
        boolean isInit = Objects.equals(getPageCache().get(INIT_CACHE_KEY), "YES");
        Iterator<?> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        while (filterColumns.hasNext()) {
            CommonFilterColumn column = (CommonFilterColumn) filterColumns.next();
            // Only the column bound to bank_version.name is changed; every other column keeps its
            // platform items.
            if (!"bank_version.name".equals(column.getFieldName())) {
                continue;
            }
            List<ComboItem> items = initBankVersionItemsList();
            column.setComboItems(items);
            // An empty bank list leaves the column without a default and leaves selectedBankId
            // unset.
            if (isInit && !items.isEmpty()) {
                column.setDefaultValue(items.get(0).getValue());
                // The cached value is the bank's id, the same kind of value the tree plugin uses
                // as node ids.
                getPageCache().put("selectedBankId", items.get(0).getValue());
            }
        }
    }

    /**
     * 本模块实现且启用的银行，按排序号
     */
    static DynamicObject[] loadImplBanks() {
        // Bank numbers are matched against the implemented version id list, and enable "1" and
        // status "C" must both hold.
        return BusinessDataServiceHelper.load("aqap_bank", "id, number, name", new QFilter[]{
                new QFilter("number", "in", SpringContextUtil.getBean(CommonService.class).getImplBankVersionIdList()),
                QFilter.of("enable=? and status=?", "1", "C")}, "sort_num asc");
    }

    protected List<ComboItem> initBankVersionItemsList() {
        // 16 is only an initial capacity; the list grows to fit however many banks are loaded.
        List<ComboItem> items = new ArrayList<>(16);
        for (DynamicObject bank : loadImplBanks()) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(bank.getString("name")));
            item.setValue(bank.getString("id"));
            items.add(item);
        }
        return items;
    }
}
