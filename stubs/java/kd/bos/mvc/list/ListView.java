// Stand-in for the Cosmic platform's list view (kd.bos.mvc.list.ListView): a list or tree-list form; its common
// filter container (a date column takes a day range or one preset id), the filters the plug-ins set, and the rows,
// from the plug-in's ListDataProvider if it set one, else from the entity.
package kd.bos.mvc.list;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ListView extends FormView implements IListView {
    /** Rows of one page. */
    private static final int PAGE_SIZE = 50;
    private int pageSize = PAGE_SIZE;
    private int pageIndex;
    private final ControlFilters controlFilters = new ControlFilters();
    private final TreeListView treeListView = new TreeListView();
    private final FilterContainerInitEvent filterEvent = new FilterContainerInitEvent();
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection(null);
    private long count;
    private final List<Integer> selected = new ArrayList<>();

    public ListView(Session session, FormShowParameter parameter, JSONObject meta, FormView parent) {
        super(session, parameter, meta, parent);
        if (!controls.containsKey("billlistap")) {
            addControl("billlistap", new BillList());
        }
        for (Object o : array("filters")) {
            JSONObject f = (JSONObject) o;
            CommonFilterColumn column = new CommonFilterColumn(f.getString("field"));
            column.getComboItems().addAll(comboItems(f.getJSONObject("items")));
            if (f.get("default") != null) {
                column.setDefaultValues(f.getJSONArray("default"));
            }
            filterEvent.getCommonFilterColumns().add(column);
        }
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    public void open() {
        super.open();
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).initializeTree(new EventObject(this));
                ((AbstractTreeListPlugin) p).beforeBuildTreeNode(new BeforeBuildTreeNodeEvent());
            }
        });
        FilterContainerInitArgs initArgs = new FilterContainerInitArgs(filterEvent);
        fireList(p -> p.filterContainerInit(initArgs));
        for (FilterColumn column : filterEvent.getCommonFilterColumns()) {
            setFilterValues(column.getFieldName(), column.getDefaultValues());
        }
        refresh();
    }

    public List<FilterColumn> getFilterColumns() {
        return filterEvent.getCommonFilterColumns();
    }

    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }

    /** The user picks values in a common filter column. */
    public void setFilterValues(String field, List<Object> values) {
        filterValues.put(field, new ArrayList<>(values));
        List<Object> control = controlFilters.getFilter(idPath(field));
        control.clear();
        control.addAll(values);
    }

    /** A basedata column ("bank_version.name") filters by the referenced id ("bank_version.id"). */
    private String idPath(String field) {
        int dot = field.indexOf('.');
        return dot > 0 && field(field.substring(0, dot)) != null ? field.substring(0, dot) + ".id" : field;
    }

    /** The search button of the filter container: the container is built again (its init event), then its search
     *  event, then the rows again. */
    public void search() {
        FilterContainerInitArgs initArgs = new FilterContainerInitArgs(filterEvent);
        fireList(p -> p.filterContainerInit(initArgs));
        Map<String, Object> values = new HashMap<>();
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        filterValues.forEach((field, v) -> {
            Object value = v.isEmpty() ? null : v.size() == 1 && !isDate(field) ? v.get(0) : v;
            values.put(field, value);
            values.put(idPath(field), value);
            Map<String, List<Object>> item = new HashMap<>();
            item.put("FieldName", new ArrayList<>(List.of(field)));
            item.put("Value", new ArrayList<>(v));
            custom.add(item);
        });
        Map<String, Object> clientValues = new HashMap<>();
        clientValues.put("customfilter", custom);
        FilterParameter parameter = new FilterParameter();
        parameter.setQFilters(containerFilters());
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(parameter, values,
                new SearchClickEvent(clientValues));
        fireList(p -> p.filterContainerSearchClick(args));
        // the plug-ins may clear columns that depend on a changed one (the values go back to the client)
        custom.forEach(item -> setFilterValues(item.get("FieldName").get(0).toString(),
                item.get("Value").stream().filter(x -> x != null && !x.toString().isEmpty()).toList()));
        refresh();
    }

    private boolean isDate(String field) {
        JSONObject f = field(field);
        return f != null && "date".equals(f.getString("type"));
    }

    /** The filters of the filter container's values. */
    private List<QFilter> containerFilters() {
        List<QFilter> filters = new ArrayList<>();
        filterValues.forEach((field, values) -> {
            List<Object> v = new ArrayList<>(values);
            v.removeIf(x -> x == null || x.toString().isEmpty());
            if (v.isEmpty()) {
                return;
            }
            JSONObject f = field(field);
            String type = f == null || f.getString("type") == null ? "text" : f.getString("type");
            String path = idPath(field);
            if ("date".equals(type)) {
                LocalDate[] range = v.size() == 1 && !v.get(0).toString().matches("\\d{4}-\\d{2}-\\d{2}.*")
                        ? preset(v.get(0).toString()) : null;
                LocalDate start = range != null ? range[0] : LocalDate.parse(v.get(0).toString().substring(0, 10));
                LocalDate end = (range != null ? range[1]
                        : LocalDate.parse(v.get(v.size() - 1).toString().substring(0, 10))).plusDays(1);
                filters.add(new QFilter(field, ">=", java.sql.Date.valueOf(start))
                        .and(new QFilter(field, "<", java.sql.Date.valueOf(end))));
            } else if ((!path.equals(field) || path.endsWith(".id"))
                    && v.stream().allMatch(x -> x.toString().matches("\\d+") && isId(field, x))) {
                v.replaceAll(x -> Long.valueOf(x.toString()));
                filters.add(new QFilter(path, "in", v));
            } else if ("text".equals(type)) {
                filters.add(new QFilter(field, "like", v.get(0), new LikeHint(true, true)));
            } else {
                filters.add(v.size() == 1 ? new QFilter(field, "=", v.get(0)) : new QFilter(field, "in", v));
            }
        });
        return filters;
    }

    /** The days of a date column's preset: today, yesterday, last7days, last30days, this/last week, this/last month. */
    private static LocalDate[] preset(String id) {
        LocalDate today = LocalDate.now();
        LocalDate monday = today.with(java.time.DayOfWeek.MONDAY);
        LocalDate first = today.withDayOfMonth(1);
        switch (id.toLowerCase()) {
            case "yesterday": return new LocalDate[]{today.minusDays(1), today.minusDays(1)};
            case "last7days": return new LocalDate[]{today.minusDays(6), today};
            case "last30days": return new LocalDate[]{today.minusDays(29), today};
            case "thisweek": return new LocalDate[]{monday, today};
            case "lastweek": return new LocalDate[]{monday.minusWeeks(1), monday.minusDays(1)};
            case "thismonth": return new LocalDate[]{first, today};
            case "lastmonth": return new LocalDate[]{first.minusMonths(1), first.minusDays(1)};
            default: return new LocalDate[]{today, today};
        }
    }

    /** The id of a row of the column's referenced entity (another value, such as a number, filters by the path). */
    private boolean isId(String field, Object value) {
        JSONObject ref = field(field.substring(0, field.indexOf('.') < 0 ? field.length() : field.indexOf('.')));
        return ref == null || ref.getString("entity") == null || value.toString().length() <= 18 && !Orm.query(ref.getString("entity"), "id",
                new QFilter("id", "=", Long.valueOf(value.toString())).toArray(), null, 0, 1).isEmpty();
    }

    /** The choices a basedata filter column offers: the plug-ins set the filters first, told the id path. */
    public List<DynamicObject> filterF7(String field) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(idPath(field));
        fireList(p -> p.filterContainerBeforeF7Select(event));
        return choices(field(field.substring(0, field.indexOf('.'))), event.getQfilters());
    }

    @Override
    public void refresh() {
        BillList billList = getControl("billlistap");
        List<QFilter> clientFilters = containerFilters();
        billList.getClientQueryFilterParameter().setQFilters(clientFilters);
        List<QFilter> filters = new ArrayList<>(clientFilters);
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        SetFilterEvent setFilter = new SetFilterEvent(filters);
        fireList(p -> p.setFilter(setFilter));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(billList);
        fireList(p -> p.beforeCreateListDataProvider(args));
        selected.clear();
        if (args.getListDataProvider() != null) {
            DynamicObjectCollection data = args.getListDataProvider().getData(pageIndex * pageSize, pageSize);
            rows = data != null ? data : new DynamicObjectCollection(null);
            count = args.getListDataProvider().getRealCount();
            return;
        }
        for (QFilter f : billList.getClientQueryFilterParameter().getQFilters()) {
            if (!filters.contains(f)) {
                filters.add(f);
            }
        }
        if (setFilter.getMainOrgQFilter() != null) {
            filters.add(setFilter.getMainOrgQFilter());
        }
        QFilter[] where = filters.toArray(new QFilter[0]);
        rows = new DynamicObjectCollection(new MainEntityType(entityName()));
        rows.addAll(Orm.query(entityName(), "id," + String.join(",", columns()), where, "id", pageIndex * pageSize, pageSize));
        count = Orm.query(entityName(), "count(1) as c", where, null, 0, -1).get(0).getLong("c");
    }

    /** The user turns to a page (1-based) of the list, optionally with another page size. */
    public void page(int pageNo, int size) {
        pageIndex = pageNo - 1;
        pageSize = size > 0 ? size : pageSize;
        refresh();
    }

    private List<String> columns() {
        return meta.getJSONArray("columns") == null ? List.of() : meta.getJSONArray("columns").toJavaList(String.class);
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public long getCount() {
        return count;
    }

    public List<Integer> getSelected() {
        return selected;
    }

    /** Selects list rows (by their index on the page): a row click each. */
    public void select(int... indexes) {
        selected.clear();
        for (int i : indexes) {
            selected.add(i);
            ListRowClickEvent event = new ListRowClickEvent(getControl("billlistap"));
            fireList(p -> p.listRowClick(event));
        }
    }

    private ListSelectedRow row(int i) {
        DynamicObject r = rows.get(i);
        Object pk = r.get("id");
        if (pk != null && !(pk instanceof Long)) {
            pk = pk.toString().isEmpty() ? null : Long.valueOf(pk.toString());
        }
        return new ListSelectedRow(pk, r.getString("number"), r.getString("name"), r.getString("billno"));
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        selected.forEach(i -> rows.add(row(i)));
        return rows;
    }

    /** A click on a hyperlink cell of the list: billListHyperLinkClick, then the list's listeners. */
    @Override
    public void hyperLink(String field, int row) {
        BillList billList = getControl("billlistap");
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(billList, field, row, row(row));
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            for (HyperLinkClickListener l : new ArrayList<>(billList.getHyperListeners())) {
                l.hyperLinkClick(event);
            }
        }
    }

    @Override
    protected void standardAction(String action, ListSelectedRowCollection selected) {
        if ("delete".equals(action)) {
            List<Object> ids = new ArrayList<>();
            selected.forEach(r -> ids.add(r.getPrimaryKeyValue()));
            session.show("success: deleted " + DeleteServiceHelper.delete(entityName(),
                    new QFilter("id", "in", ids).toArray()));
        } else if ("new".equals(action) && meta.getString("billForm") != null) {
            BaseShowParameter bill = new BaseShowParameter();
            bill.setFormId(meta.getString("billForm"));
            bill.setStatus(OperationStatus.ADDNEW);
            controls.values().stream().filter(c -> c instanceof TreeView).findFirst().map(c -> ((TreeView) c)
                    .getTreeState().getFocusNode().get("id")).ifPresent(id -> bill.setCustomParam("tree_parent_id",
                    new JSONObject(Map.of("value", id))));
            showForm(bill);
            return;
        } else if (!"refresh".equals(action)) {
            return;
        }
        refresh();
    }

    /** A tree node click in a tree list shows the rows of that node. */
    @Override
    public void treeNodeClick(String nodeId) {
        super.treeNodeClick(nodeId);
        refresh();
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public Object getTreeListView() {
        return treeListView;
    }
}
