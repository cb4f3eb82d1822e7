// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A form view with its model and plug-ins. It keeps everything it is told (values, control
 * states, notifications, confirms, forms opened, data returned, client commands) so that a run can
 * print it ({@link #describe()}) and a test can assert it. Views are registered by page id.
 * Controls exist only where the form layout declares them (see {@link #declareControl}).
 */
public class FormView implements IListView {
    public static final String CLICK = "click";
    public static final String ITEM_CLICK = "itemClick";
    public static final String ROW_CLICK = "rowClick";
    public static final String CELL_CLICK = "cellClick";
    public static final String UPLOAD = "upload";
    public static final String TAB_SELECT = "tabSelect";
    public static final String PROGRESS = "progress";
    public static final String F7 = "beforeF7Select";
    public static final String MARK = "mark";

    /** Control classes by the type names used in form layouts. */
    public static final Map<String, Class<? extends Control>> CONTROL_TYPES = new LinkedHashMap<>();

    static {
        for (Class<? extends Control> c : Arrays.<Class<? extends Control>>asList(Control.class, Button.class,
                Label.class, Image.class, QRCode.class, ProgressBar.class, Toolbar.class, EntryGrid.class,
                CardEntry.class, Tab.class, AttachmentPanel.class, BasedataEdit.class, ComboEdit.class,
                DateRangeEdit.class, FieldEdit.class, TextEdit.class, CustomControl.class, BillList.class)) {
            CONTROL_TYPES.put(c.getSimpleName(), c);
        }
    }

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> CACHES = new ConcurrentHashMap<>();

    private final String pageId;
    private final FormShowParameter showParameter;
    private final FormModel model;
    private final List<IFormPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Class<? extends Control>> controlTypes = new ConcurrentHashMap<>();
    private final Map<String, Control> controls = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> listeners = new ConcurrentHashMap<>();
    private final Map<String, int[]> entrySelections = new ConcurrentHashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<FormShowParameter> pendingForms = new ArrayList<>();
    private final Map<String, FormShowParameter> shownForms = new LinkedHashMap<>();

    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final List<Map<String, Object>> confirms = new ArrayList<>();
    private final List<Map<String, Object>> forms = new ArrayList<>();
    private final List<Map<String, Object>> clientCommands = new ArrayList<>();
    private final List<Map<String, Object>> clientCallBacks = new ArrayList<>();
    private final List<Map<String, Object>> operations = new ArrayList<>();
    private final List<Map<String, Object>> controlMethods = new ArrayList<>();
    private final List<Object> previews = new ArrayList<>();
    private final List<String> formActions = new ArrayList<>();
    private Object returnData;
    private boolean opened;
    private String cancelMessage;
    private boolean closing;
    private boolean closed;

    public FormView(FormShowParameter showParameter, String pageId) {
        this.pageId = pageId != null ? pageId : newPageId();
        this.showParameter = showParameter;
        showParameter.setPageId(this.pageId);
        this.model = new FormModel(showParameter.getFormId());
        VIEWS.put(this.pageId, this);
    }

    public static FormView of(IFormView view) {
        return (FormView) view;
    }

    /** The view registered under the page id, or null. */
    private static FormView find(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** The cache of a page (created on first use). */
    public static Map<String, String> cacheOf(String pageId) {
        return CACHES.computeIfAbsent(String.valueOf(pageId), k -> new ConcurrentHashMap<>());
    }

    private static String newPageId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- set-up by the host ----

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public FormModel getFormModel() {
        return model;
    }

    /** Declares that the form has a control of this class under the key. */
    public void declareControl(String key, Class<? extends Control> type) {
        controlTypes.put(key, type);
        controls.remove(key);
    }

    public synchronized void setOpened(boolean opened, String cancelMessage) {
        this.opened = opened;
        this.cancelMessage = cancelMessage;
    }

    public synchronized Object getReturnData() {
        return returnData;
    }

    /** Forms shown since the last call (the host opens those it has a plug-in for). */
    public synchronized List<FormShowParameter> takePendingForms() {
        List<FormShowParameter> list = new ArrayList<>(pendingForms);
        pendingForms.clear();
        return list;
    }

    // ---- record ----

    public synchronized Map<String, Object> state(String key) {
        return states.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    public synchronized void putState(String key, String property, Object value) {
        state(key).put(property, value);
    }

    @SuppressWarnings("unchecked")
    public synchronized void appendState(String key, String property, Object value) {
        ((List<Object>) state(key).computeIfAbsent(property, k -> new ArrayList<>())).add(value);
    }

    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> attachments(String key) {
        return (List<Map<String, Object>>) state(key).computeIfAbsent("attachments", k -> new ArrayList<>());
    }

    public synchronized void recordControlMethod(String key, String method, Object[] args) {
        controlMethods.add(map("key", key, "method", method, "args", args == null ? null : Arrays.asList(args)));
    }

    private synchronized void message(String type, String text, Integer millis) {
        Map<String, Object> m = map("type", type, "text", text);
        if (millis != null) {
            m.put("millis", millis);
        }
        messages.add(m);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The view's record as JSON text. */
    public String describe() {
        Map<String, Object> d;
        synchronized (this) {
            d = map("pageId", pageId, "formId", getEntityId(), "parentPageId", showParameter.getParentPageId(),
                    "opened", opened, "cancelMessage", cancelMessage, "closed", closed,
                    "customParams", showParameter.getCustomParams(), "values", model.describe(),
                    "controls", states, "messages", messages, "confirms", confirms, "forms", forms,
                    "returnData", returnData, "clientCommands", clientCommands,
                    "clientCallBacks", clientCallBacks, "operations", operations,
                    "controlMethods", controlMethods, "previews", previews, "formActions", formActions,
                    "selectedRows", Arrays.asList(selectedRows.getPrimaryKeyValues()),
                    "pageCache", new TreeMap<>(cacheOf(pageId)));
            try {
                return JSON.toJSONStringWithDateFormat(d, DATE_FORMAT, SerializerFeature.WriteMapNullValue,
                        SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
            } catch (StackOverflowError cyclic) {
                return JSON.toJSONStringWithDateFormat(d, DATE_FORMAT, SerializerFeature.WriteMapNullValue,
                        SerializerFeature.PrettyFormat);
            }
        }
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            Class<? extends Control> type = controlTypes.get(key);
            if (type == null) {
                return null;
            }
            try {
                c = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            c.setKey(key);
            c.setView(this);
            Control prev = controls.putIfAbsent(key, c);
            c = prev != null ? prev : c;
        }
        return (T) c;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    @Override
    public IFormView getParentView() {
        return find(showParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return find(pageId);
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isAssignableFrom(ClientViewProxy.class) ? serviceClass.cast(new ClientViewProxy(this)) : null;
    }

    @Override
    public void showForm(FormShowParameter p) {
        // Unlike the platform's view, which has the client open the form, this stub opens nothing.
        // It gives the form a new page id, records it and queues it in pendingForms so the host
        // can open it.
        p.setPageId(newPageId());
        p.setParentPageId(pageId);
        Map<String, Object> rec = map("formId", p.getFormId(), "pageId", p.getPageId(), "caption", p.getCaption(),
                "showType", p.getOpenStyle().getShowType(), "customParams", new LinkedHashMap<>(p.getCustomParams()));
        CloseCallBack cb = p.getCloseCallBack();
        if (cb != null) {
            rec.put("closeCallBack", map("actionId", cb.getActionId(),
                    "plugin", cb.getPlugin() == null ? null : cb.getPlugin().getClass().getName()));
        }
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            List<String> filters = new ArrayList<>();
            lp.getListFilterParameter().getQFilters().forEach(f -> filters.add(String.valueOf(f)));
            rec.put("list", map("multiSelect", lp.isMultiSelect(), "filters", filters));
        }
        rec.put("closed", false);
        synchronized (this) {
            forms.add(rec);
            shownForms.put(p.getPageId(), p);
            pendingForms.add(p);
        }
    }

    @Override
    public void showTipNotification(String message) {
        // The platform shows this notification to the user, but this stub only adds it to the
        // record that describe() prints.
        message("tip", message, null);
    }

    @Override
    public void showTipNotification(String message, Integer millis) {
        message("tip", message, millis);
    }

    @Override
    public void showSuccessNotification(String message) {
        message("success", message, null);
    }

    @Override
    public void showSuccessNotification(String message, Integer millis) {
        message("success", message, millis);
    }

    @Override
    public void showErrorNotification(String message) {
        message("error", message, null);
    }

    @Override
    public synchronized void showConfirm(String message, String detail, MessageBoxOptions options,
            ConfirmTypes confirmType, ConfirmCallBackListener callBack, Map<Integer, String> buttonNames) {
        // The platform shows a message box and calls confirmCallBack with the user's answer. This
        // stub only records the confirm, with a null result, until answerConfirm gives it one.
        confirms.add(map("message", message, "detail", detail, "options", options, "confirmType", confirmType,
                "callBackId", callBack == null ? null : callBack.getCallBackId(),
                "buttons", buttonNames == null ? null : new TreeMap<>(buttonNames), "result", null));
    }

    @Override
    public synchronized void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the view: beforeClosed to its plug-ins, then the opener's close callback. */
    @Override
    public void close() {
        synchronized (this) {
            if (closed || closing) {
                return;
            }
            closing = true;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        synchronized (this) {
            closed = true;
        }
        FormView parent = find(showParameter.getParentPageId());
        if (parent != null) {
            parent.childClosed(showParameter, getReturnData());
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            // The platform changes the control's visibility on the client, but this stub only
            // stores the flag in the control's recorded state.
            putState(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            putState(key, "enabled", enable);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void updateControlMetadata(String key, Map<String, Object> metadata) {
        ((Map<String, Object>) state(key).computeIfAbsent("metadata", k -> new LinkedHashMap<String, Object>()))
                .putAll(metadata);
    }

    @Override
    public synchronized void download(String url) {
        // The platform makes the client download the file, but this stub only records the command.
        clientCommands.add(map("command", "download", "args", Arrays.asList(url)));
    }

    @Override
    public synchronized void executeClientCommand(String command, Object... args) {
        clientCommands.add(map("command", command, "args", args == null ? null : Arrays.asList(args)));
    }

    @Override
    public synchronized void addClientCallBack(String name, int millis) {
        clientCallBacks.add(map("name", name, "millis", millis, "fired", false));
    }

    @Override
    public void invokeOperation(String operateKey) {
        doOperation(operateKey);
    }

    @Override
    public synchronized void previewAttachment(Map<String, Object> attachment) {
        previews.add(attachment);
    }

    @Override
    public synchronized void sendFormAction(IFormView view) {
        formActions.add(view.getPageId());
    }

    // ---- IListView ----

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    // ---- events (the host replays the user's actions through these) ----

    private List<Object> listeners(String kind, String key) {
        return listeners.computeIfAbsent(kind + ":" + key, k -> new CopyOnWriteArrayList<>());
    }

    /** Registers a listener for events of one kind on the control with the key. */
    public void addListener(String kind, String key, Object listener) {
        List<Object> list = listeners(kind, key);
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    private Control sourceFor(String key) {
        Control c = getControl(key);
        if (c == null) {
            c = new Control();
            c.setKey(key);
            c.setView(this);
        }
        return c;
    }

    public void fireClick(String key) {
        EventObject e = new EventObject(sourceFor(key));
        for (Object l : listeners(CLICK, key)) {
            ((ClickListener) l).click(e);
        }
    }

    public void fireItemClick(String toolbarKey, String itemKey) {
        ItemClickEvent e = new ItemClickEvent(sourceFor(toolbarKey), itemKey);
        for (Object l : listeners(ITEM_CLICK, toolbarKey)) {
            ((ItemClickListener) l).itemClick(e);
        }
    }

    /** A click on an entry row: the row becomes the entry's current row. */
    public void fireRowClick(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        RowClickEvent e = new RowClickEvent(sourceFor(entryKey), row);
        for (Object l : listeners(ROW_CLICK, entryKey)) {
            ((RowClickEventListener) l).entryRowClick(e);
        }
    }

    public void fireCellClick(String entryKey, int row, String fieldKey) {
        model.setEntryCurrentRowIndex(entryKey, row);
        CellClickEvent e = new CellClickEvent(sourceFor(entryKey), fieldKey, row);
        for (Object l : listeners(CELL_CLICK, entryKey)) {
            ((CellClickListener) l).cellClick(e);
        }
    }

    /** Files uploaded through the control: an attachment panel keeps them; upload, then afterUpload. */
    public void fireUpload(String key, Object... urls) {
        Control source = sourceFor(key);
        if (source instanceof AttachmentPanel) {
            List<Map<String, Object>> list = attachments(key);
            synchronized (this) {
                for (Object url : urls) {
                    String s = String.valueOf(url);
                    list.add(map("uid", String.valueOf(list.size() + 1), "url", s,
                            "name", s.substring(s.lastIndexOf('/') + 1)));
                }
            }
        }
        UploadEvent e = new UploadEvent(source, urls, key);
        List<Object> uploadListeners = listeners(UPLOAD, key);
        if (uploadListeners.isEmpty()) {
            uploadListeners = toolbarListenersOfItem(key);
        }
        for (Object l : uploadListeners) {
            ((UploadListener) l).upload(e);
        }
        for (Object l : uploadListeners) {
            ((UploadListener) l).afterUpload(e);
        }
    }

    /** An uploadable toolbar item reports its uploads to the listeners of its toolbar. */
    private synchronized List<Object> toolbarListenersOfItem(String itemKey) {
        for (Map.Entry<String, Control> c : controls.entrySet()) {
            Object items = state(c.getKey()).get("items");
            if (c.getValue() instanceof Toolbar && items instanceof List
                    && ((List<?>) items).stream().anyMatch(i -> i instanceof Map && itemKey.equals(((Map<?, ?>) i).get("key")))) {
                return listeners(UPLOAD, c.getKey());
            }
        }
        return List.of();
    }

    public void fireTabSelect(String tabControlKey, String tabKey) {
        putState(tabControlKey, "activeTab", tabKey);
        TabSelectEvent e = new TabSelectEvent(sourceFor(tabControlKey), tabKey);
        for (Object l : listeners(TAB_SELECT, tabControlKey)) {
            ((TabSelectListener) l).tabSelected(e);
        }
    }

    public void fireProgress(String key) {
        ProgressEvent e = new ProgressEvent(sourceFor(key));
        for (Object l : listeners(PROGRESS, key)) {
            ((ProgresssListener) l).onProgress(e);
        }
    }

    /** The user opens the selection list of a reference field; listeners may adjust it first. */
    public ListShowParameter fireBeforeF7Select(String fieldKey, String listFormId) {
        ListShowParameter p = ShowFormHelper.createShowListForm(listFormId, false);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(sourceFor(fieldKey), p);
        for (Object l : listeners(F7, fieldKey)) {
            ((BeforeF7SelectListener) l).beforeF7Select(e);
        }
        showForm(p);
        return p;
    }

    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(sourceFor(key), key, eventName, eventArgs);
        for (IFormPlugin p : plugins) {
            p.customEvent(e);
        }
    }

    /** The user changed a field: the value goes into the model, then propertyChanged. */
    public void fireValueChanged(String field, Object value, int row) {
        if (row < 0) {
            model.setValue(field, value);
        } else {
            model.setValue(field, value, row);
        }
        PropertyChangedArgs e = new PropertyChangedArgs(model, model.property(field));
        for (IFormPlugin p : plugins) {
            p.propertyChanged(e);
        }
    }

    /**
     * Runs an operation: beforeDoOperation, then (unless a plug-in cancelled) the save of a bill
     * form's data entity for "save", then afterDoOperation.
     */
    public boolean doOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new AbstractOperate(operateKey));
        for (IFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        Map<String, Object> op = map("key", operateKey, "cancelled", before.isCancel());
        synchronized (this) {
            operations.add(op);
        }
        if (before.isCancel()) {
            return false;
        }
        if ("save".equals(operateKey) && model.getDataEntity().getDynamicObjectType().isDeclared()) {
            // the save operation of a bill / base-data form persists the form's data entity
            SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
            op.put("saved", model.getDataEntity().getPkValue());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey);
        for (IFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return true;
    }

    /** The user answers the open confirm with this callback id; every plug-in of the view hears it. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        synchronized (this) {
            Map<String, Object> open = null;
            for (Map<String, Object> c : confirms) {
                if (c.get("result") == null && String.valueOf(callBackId).equals(String.valueOf(c.get("callBackId")))) {
                    open = c;
                }
            }
            if (open == null) {
                throw new IllegalStateException("no open confirm with callback id " + callBackId);
            }
            open.put("result", result);
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        for (IFormPlugin p : plugins) {
            p.confirmCallBack(e);
        }
    }

    /** Fires the client callbacks asked for so far (and any they ask for), in order. */
    public void runClientCallBacks() {
        while (true) {
            Map<String, Object> next = null;
            synchronized (this) {
                for (Map<String, Object> c : clientCallBacks) {
                    if (Boolean.FALSE.equals(c.get("fired"))) {
                        next = c;
                        c.put("fired", true);
                        break;
                    }
                }
            }
            if (next == null) {
                return;
            }
            ClientCallBackEvent e = new ClientCallBackEvent(this, (String) next.get("name"));
            for (IFormPlugin p : plugins) {
                p.clientCallBack(e);
            }
        }
    }

    /**
     * The child form opened with this close-callback action id closes with the data: a child that
     * runs as a view returns it and closes; otherwise the callback is fired here.
     */
    public void closeChild(String actionId, Object data) {
        FormShowParameter child = null;
        synchronized (this) {
            for (Map<String, Object> rec : forms) {
                @SuppressWarnings("unchecked")
                Map<String, Object> cb = (Map<String, Object>) rec.get("closeCallBack");
                if (cb != null && Boolean.FALSE.equals(rec.get("closed")) && String.valueOf(actionId).equals(cb.get("actionId"))) {
                    child = shownForms.get((String) rec.get("pageId"));
                }
            }
        }
        if (child == null) {
            throw new IllegalStateException("no open form with close callback " + actionId);
        }
        FormView childView = find(child.getPageId());
        if (childView != null) {
            childView.returnDataToParent(data);
            childView.close();
        } else {
            childClosed(child, data);
        }
    }

    private void childClosed(FormShowParameter child, Object data) {
        synchronized (this) {
            for (Map<String, Object> rec : forms) {
                if (child.getPageId().equals(rec.get("pageId"))) {
                    rec.put("closed", true);
                    rec.put("returnData", data);
                }
            }
        }
        CloseCallBack cb = child.getCloseCallBack();
        if (cb != null && cb.getPlugin() != null) {
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), data));
        }
    }

    /** Rows selected in an entry grid (by the user). */
    public void selectEntryRows(String entryKey, int... rows) {
        entrySelections.put(entryKey, rows.clone());
    }

    public int[] selectedEntryRows(String entryKey) {
        int[] rows = entrySelections.get(entryKey);
        return rows == null ? new int[0] : rows.clone();
    }
}
