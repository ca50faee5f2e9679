// Stand-in for the Cosmic platform's form view (kd.bos.mvc.form.FormView): one open form, built from its metadata
// file forms/<formId>.json, with its data model, page cache, controls and plug-in instances; it fires the
// plug-ins' events in the platform's order and records what the platform would show in the session.
package kd.bos.mvc.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Session;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.upload.UploadOption;

public class FormView implements IFormView {
    protected final Session session;
    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    private final FormView parent;
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, JSONObject> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> entryOf = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, IDataEntityProperty> props = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Set<String> hidden = new TreeSet<>();
    private final Map<String, Map<String, Object>> controlMetadata = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private FormDataModel model;
    private Object returnData;

    public FormView(Session session, FormShowParameter parameter, JSONObject meta, FormView parent) {
        this.session = session;
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        for (Object o : array("fields")) {
            addField((JSONObject) o, null);
        }
        for (Object o : array("entries")) {
            JSONObject entry = (JSONObject) o;
            String key = entry.getString("key");
            EntryGrid grid = "treeentrygrid".equals(entry.getString("type")) ? new TreeEntryGrid() : new EntryGrid();
            grid.setEntryKey(key);
            addControl(key, grid);
            for (Object f : entry.getJSONArray("fields")) {
                addField((JSONObject) f, key);
            }
        }
        for (Object o : array("controls")) {
            JSONObject c = (JSONObject) o;
            Control control = newControl(c.getString("type"));
            if (control instanceof Button) {
                ((Button) control).setOperationKey(c.getString("operation"));
            } else if (control instanceof Label) {
                ((Label) control).setOperationKey(c.getString("operation"));
                ((Label) control).setText(c.getString("text"));
            }
            addControl(c.getString("key"), control);
        }
        for (Object className : array("plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName((String) className).getDeclaredConstructor()
                        .newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + className + " of form " + getFormId(), e);
            }
        }
    }

    /** The metadata of a form, or null when the form has no metadata file. */
    public static JSONObject meta(String formId) {
        try (InputStream in = FormView.class.getResourceAsStream("/forms/" + formId + ".json")) {
            return in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    com.alibaba.fastjson.parser.Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An array of the metadata, empty when the form has none. */
    protected List<Object> array(String key) {
        return meta.getJSONArray(key) == null ? List.of() : meta.getJSONArray(key);
    }

    /** The combo items of a metadata "items" object (value: caption), in file order. */
    protected static List<ComboItem> comboItems(JSONObject items) {
        List<ComboItem> list = new ArrayList<>();
        for (String value : items == null ? Set.<String>of() : items.keySet()) {
            list.add(new ComboItem(new kd.bos.dataentity.entity.LocaleString(items.getString(value)), value));
        }
        return list;
    }

    private void addField(JSONObject field, String entryKey) {
        String key = field.getString("key");
        fields.put(key, field);
        if (entryKey != null) {
            entryOf.put(key, entryKey);
        }
        Control control;
        if ("combo".equals(field.getString("type"))) {
            ComboProp prop = new ComboProp(key);
            ComboEdit edit = new ComboEdit();
            for (ComboItem item : comboItems(field.getJSONObject("items"))) {
                prop.getComboItems().add(new ValueMapItem(item.getValue()));
                edit.getComboItems().add(item);
            }
            edit.setProperty(prop);
            props.put(key, prop);
            control = edit;
        } else {
            control = "basedata".equals(field.getString("type")) ? new BasedataEdit() : new TextEdit();
            props.put(key, () -> key);
        }
        addControl(key, control);
    }

    private static Control newControl(String type) {
        switch (type) {
            case "button": return new Button();
            case "label": return new Label();
            case "toolbar": return new Toolbar();
            case "treeview": return new TreeView();
            case "entrygrid": return new EntryGrid();
            case "billlist": return new BillList();
            case "histogram": return new HistogramChart();
            case "panel": return new Container();
            default: throw new IllegalArgumentException("control type " + type);
        }
    }

    protected void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    public String getFormId() {
        return meta.getString("id") != null ? meta.getString("id") : parameter.getFormId();
    }

    public String getKind() {
        return meta.getString("kind");
    }

    /** The metadata of a field of the form (header or entry), or null. */
    public JSONObject field(String key) {
        return fields.get(key);
    }

    /** The entry a field belongs to, or null for a header field. */
    public String entryOf(String key) {
        return entryOf.get(key);
    }

    private IDataEntityProperty property(String key) {
        return props.computeIfAbsent(key, k -> () -> k);
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public Set<String> getHidden() {
        return hidden;
    }

    /** Opens the form: the life-cycle events of the platform, in its order. */
    public void open() {
        // Fewer events fire here than on the platform, which also calls initialize before the data
        // loads and afterBindData after beforeBindData.
        MainEntityType type = new MainEntityType(entityName());
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(type);
        model = new FormDataModel(this, type);
        fire(p -> p.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            model.setEntityType(typeArgs.getNewEntityType());
        }
        LoadCustomControlMetasArgs metasArgs = new LoadCustomControlMetasArgs();
        fire(p -> p.loadCustomControlMetas(metasArgs));
        loadData();
        fire(p -> p.registerListener(new EventObject(this)));
        fire(p -> p.beforeBindData(new EventObject(this)));
    }

    /** The entity of the form; a form with none keeps its data under its own name. */
    public String entityName() {
        return meta.getString("entity") != null ? meta.getString("entity") : getFormId();
    }

    private void loadData() {
        controls.values().stream().filter(c -> c instanceof EntryGrid).forEach(c -> ((EntryGrid) c).setSelectRows(new int[0]));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null || parameter.getStatus() == OperationStatus.ADDNEW
                ? null : BusinessDataServiceHelper.loadSingle(pk, meta.getString("entity"));
        if (data != null) {
            model.setDataEntity(data);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            BizDataEventArgs args = new BizDataEventArgs();
            fire(p -> p.createNewData(args));
            model.createNewData();
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    void firePropertyChanged(String key, Object newValue) {
        PropertyChangedArgs args = new PropertyChangedArgs(property(key), new ChangeData[]{new ChangeData(newValue)});
        fire(p -> p.propertyChanged(args));
    }

    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** An operation: beforeDoOperation (a plug-in may cancel), then the standard action of the metadata. */
    public boolean doOperation(String operateKey) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operateKey), selectedRows());
        fire(p -> p.beforeDoOperation(args));
        if (args.isCancel()) {
            return false;
        }
        JSONObject ops = meta.getJSONObject("operations");
        String action = ops != null && ops.containsKey(operateKey) ? ops.getString(operateKey)
                : List.of("save", "delete", "new", "refresh", "newentry", "deleteentry").contains(operateKey) ? operateKey : "none";
        // The action runs straight through the service helpers here: no operation plug-ins or
        // validations run, and afterDoOperation is never fired to the form plug-ins as it is on
        // the platform.
        standardAction(action, args.getListSelectedData());
        return true;
    }

    protected void standardAction(String action, ListSelectedRowCollection selected) {
        switch (action) {
            case "save":
                SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
                if (parameter instanceof BillShowParameter) {
                    ((BillShowParameter) parameter).setPkId(model.getDataEntity().get("id"));
                    parameter.setStatus(OperationStatus.EDIT);
                }
                session.show("success: saved " + model.getDataEntity().get("id"));
                break;
            case "delete":
                DeleteServiceHelper.delete(meta.getString("entity"),
                        new QFilter("id", "=", model.getDataEntity().get("id")).toArray());
                session.show("success: deleted " + model.getDataEntity().get("id"));
                // fall through: the form goes on with a new record
            case "new":
            case "refresh":
                if (!"refresh".equals(action) && parameter instanceof BillShowParameter) {
                    ((BillShowParameter) parameter).setPkId(null);
                }
                loadData();
                fire(p -> p.beforeBindData(new EventObject(this)));
                break;
            case "newentry":
            case "deleteentry":
                String entry = meta.getJSONArray("entries").getJSONObject(0).getString("key");
                if ("newentry".equals(action)) {
                    model.setEntryCurrentRowIndex(entry, model.createNewEntryRow(entry));
                } else if (model.getEntryRowCount(entry) > 0) {
                    model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                }
                break;
            default:
        }
    }

    /** A user typing a value into a field: the text is read by the field's type. */
    public void setValueText(String key, String text, int row) {
        Object value = text;
        String type = field(key) == null ? "text" : field(key).getString("type");
        if (text == null || text.isEmpty() || "null".equals(text)) {
            value = null;
        } else if ("date".equals(type)) {
            value = new java.util.Date(java.sql.Date.valueOf(text).getTime());
        } else if ("int".equals(type)) {
            value = Integer.valueOf(text);
        } else if ("decimal".equals(type)) {
            value = new java.math.BigDecimal(text);
        } else if ("checkbox".equals(type)) {
            value = Boolean.valueOf(text);
        }
        if (row < 0) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row);
        }
    }

    /** A click on a button or label: its click listeners, then the button's operation. */
    public void click(String key) {
        Control control = getControl(key);
        if (control instanceof Button) {
            for (ClickListener l : new ArrayList<>(((Button) control).getClickListeners())) {
                l.beforeClick(new BeforeClickEvent(control));
            }
            for (ClickListener l : new ArrayList<>(((Button) control).getClickListeners())) {
                l.click(new EventObject(control));
            }
            if (((Button) control).getOperationKey() != null) {
                doOperation(((Button) control).getOperationKey());
            }
        } else if (control instanceof Label) {
            for (ClickListener l : new ArrayList<>(((Label) control).getClickListeners())) {
                l.click(new EventObject(control));
            }
        } else {
            throw new IllegalArgumentException("no button or label " + key);
        }
    }

    /** A click on a toolbar item: the item's operation, then the toolbar's item-click listeners. */
    public void itemClick(String toolbarKey, String itemKey) {
        Toolbar toolbar = getControl(toolbarKey);
        for (Object o : array("controls")) {
            JSONObject c = (JSONObject) o;
            JSONObject items = c.getJSONObject("items");
            if (toolbarKey.equalsIgnoreCase(c.getString("key")) && items != null
                    && items.getString(itemKey) != null && !items.getString(itemKey).isEmpty()) {
                doOperation(items.getString(itemKey));
            }
        }
        for (ItemClickListener l : new ArrayList<>(toolbar.getItemClickListeners())) {
            l.itemClick(new ItemClickEvent(toolbar, itemKey));
        }
    }

    /** Selects entry rows (grid key first when the form has several grids): the grid's row click listeners. */
    public void selectEntryRows(String gridKey, int[] rows) {
        EntryGrid grid = gridKey != null ? getControl(gridKey) : (EntryGrid) controls.values().stream()
                .filter(c -> c instanceof EntryGrid).findFirst().orElseThrow();
        grid.setSelectRows(rows);
        model.setEntryCurrentRowIndex(grid.getEntryKey(), rows.length == 0 ? 0 : rows[0]);
        for (int row : rows) {
            for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
                l.entryRowClick(new RowClickEvent(grid, row));
            }
        }
    }

    /** A click on a hyperlink cell of an entry grid. */
    public void hyperLink(String field, int row) {
        EntryGrid grid = getControl(entryOf(field));
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperListeners())) {
            l.hyperLinkClick(new HyperLinkClickEvent(grid, field, row));
        }
    }

    /** A click on a tree node: the tree's query listeners (children), then its click listeners. */
    public void treeNodeClick(String nodeId) {
        TreeView tree = (TreeView) controls.values().stream().filter(c -> c instanceof TreeView).findFirst()
                .orElseThrow();
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", nodeId);
        focus.put("text", nodeText(tree.getNodes(), nodeId));
        tree.getTreeState().setFocusNode(focus);
        TreeNodeEvent event = new TreeNodeEvent(tree, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(tree.getQueryListeners())) {
            l.queryTreeNodeChildren(event);
        }
        for (TreeNodeClickListener l : new ArrayList<>(tree.getClickListeners())) {
            l.treeNodeClick(event);
        }
    }

    private static String nodeText(List<kd.bos.entity.tree.TreeNode> nodes, String id) {
        for (kd.bos.entity.tree.TreeNode n : nodes) {
            String text = id.equals(n.getId()) ? n.getText() : nodeText(n.getChildren(), id);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** The choices a basedata field offers: its F7 listeners set the filters first. */
    public List<DynamicObject> f7(String key) {
        BasedataEdit edit = getControl(key);
        JSONObject field = field(key);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(field.getString("entity"));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property(key), list);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getF7Listeners())) {
            l.beforeF7Select(event);
        }
        return choices(field, list.getListFilterParameter().getQFilters());
    }

    /** The rows of a basedata field's entity that pass the filters, with the field's shown columns. */
    public static List<DynamicObject> choices(JSONObject field, List<QFilter> filters) {
        String show = field.getString("show") != null ? field.getString("show") : "number,name";
        return Orm.query(field.getString("entity"), "id," + show, filters.toArray(new QFilter[0]), "id", 0, -1);
    }

    /** Quick add on a basedata field: its listeners may cancel, else the entity's form opens for a new record. */
    public void quickAddNew(String key) {
        BasedataEdit edit = getControl(key);
        BeforeQuickAddNewEvent event = new BeforeQuickAddNewEvent();
        for (BeforeQuickAddNewListener l : new ArrayList<>(edit.getQuickAddListeners())) {
            l.beforeQuickAddNew(event);
        }
        if (!event.isCancel()) {
            BaseShowParameter p = new BaseShowParameter();
            p.setFormId(field(key).getString("entity"));
            showForm(p);
        }
    }

    /** The user uploads a file for the callback key of showUpload: the upload listeners get its URL. */
    public void upload(String callbackKey, Path file) {
        Map<String, Object> url = new LinkedHashMap<>();
        url.put("name", file.getFileName().toString());
        url.put("url", file.toAbsolutePath().toString());
        Control button = controls.get(callbackKey);
        List<UploadListener> listeners = new ArrayList<>();
        if (button instanceof Button) {
            listeners.addAll(((Button) button).getUploadListeners());
        }
        if (listeners.isEmpty()) {
            plugins.stream().filter(p -> p instanceof UploadListener).forEach(p -> listeners.add((UploadListener) p));
        }
        UploadEvent event = new UploadEvent(this, callbackKey, new Object[]{url});
        listeners.forEach(l -> l.upload(event));
    }

    /** Closes the form: beforeClosed, then the parent's close callback with the returned data; a list refreshes
     *  when its bill form closes. */
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent();
        fire(p -> p.beforeClosed(event));
        session.closed(this);
        CloseCallBack callBack = parameter.getCloseCallBack();
        // The event here carries only the returned data; on the platform it also carries the
        // callback's action id, which plug-ins check to tell their callbacks apart.
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin())
                    .closedCallBack(new ClosedCallBackEvent(returnData));
        }
        if (parent instanceof ListView && getFormId().equals(parent.meta.getString("billForm"))) {
            ((ListView) parent).refresh();
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(key);
            fire(p -> p.onGetControl(args));
            control = args.getControl();
            if (control != null) {
                control.setView(this);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public <T> T getService(Class<T> type) {
        // Only the page cache is served here, and any other service type gives null, whereas the
        // platform view also provides other services such as the client view proxy.
        return type.isInstance(pageCache) ? type.cast(pageCache) : null;
    }

    @Override
    public void showTipNotification(String message) {
        // Notifications here are only recorded in the session as text, prefixed with their kind,
        // instead of being shown on the page.
        session.show("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        session.show("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        session.show("success: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored here, unlike on the platform, where it sets how the message
        // box looks.
        session.show("message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        session.open(parameter, this);
    }

    @Override
    public void showUpload(UploadOption option, String callbackKey) {
        // Only records the request, where the platform opens an upload dialog; the file then
        // arrives through upload.
        session.show("upload asked: " + callbackKey + " (" + option.getTitle() + ", " + option.getSuffix() + ")");
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Visibility is only kept in the hidden set here rather than sent to the page.
        for (String key : keys) {
            if (visible) {
                hidden.remove(key);
            } else {
                hidden.add(key);
            }
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // The properties are merged and kept here for inspection instead of being sent to the
        // page.
        controlMetadata.computeIfAbsent(key, k -> new TreeMap<>()).putAll(metadata);
    }

    /** The client-side properties (colour, ...) the plug-ins set on controls. */
    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control control : items) {
            if (!controls.containsKey(control.getKey())) {
                addControl(control.getKey(), control);
            }
        }
    }

    @Override
    public void invokeOperation(String operateKey) {
        doOperation(operateKey);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void download(String url) {
        // Only recorded here, while the platform has the browser fetch the URL.
        session.show("download: " + url);
    }

    @Override
    public String getEntityId() {
        return meta.getString("entity");
    }
}
