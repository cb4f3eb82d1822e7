// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Opens a form the way the platform does and replays the user's actions on it.
 * <p>
 * {@link #create} builds the view and model, attaches the plug-ins and applies the form layout
 * (classpath resource standin/forms/&lt;formId&gt;.json, see README-forms.txt); {@link #open()}
 * fires initialize, registerListener, preOpenForm (a plug-in may cancel: nothing further happens)
 * and then, after the layout's "defaults" are put into the new data, afterCreateNewData,
 * beforeBindData, afterBindData ({@link #open(Object)} loads a stored row instead, after loadData). After each
 * action, forms the plug-ins showed are opened as child hosts when a plug-in is known for their
 * form id (layout "plugins" or {@link #register}); the others stay recorded and are answered with
 * {@link #closeChild}.
 */
public class FormHost {
    private static final Map<String, List<String>> REGISTERED = new ConcurrentHashMap<>();

    private final FormView view;
    private final Map<String, List<String>> entries = new LinkedHashMap<>();
    private final List<FormHost> children = new ArrayList<>();
    private JSONObject defaults;

    private FormHost(FormView view) {
        this.view = view;
    }

    /** Forms shown with this form id run these plug-ins (overrides the layout's "plugins"). */
    public static void register(String formId, String... pluginClassNames) {
        REGISTERED.put(formId, List.of(pluginClassNames));
    }

    /** Builds (does not open) a form with custom params and plug-ins (instances or class names). */
    public static FormHost create(String formId, Map<String, Object> customParams, Object... plugins) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(customParams);
        return create(p, null, plugins);
    }

    private static FormHost create(FormShowParameter p, String pageId, Object[] plugins) {
        FormHost host = new FormHost(new FormView(p, pageId));
        JSONObject layout = layout(p.getFormId());
        List<Object> all = new ArrayList<>(List.of(plugins));
        if (all.isEmpty() && layout != null && layout.getJSONArray("plugins") != null) {
            all.addAll(layout.getJSONArray("plugins"));
        }
        for (Object plugin : all) {
            host.view.addPlugin(plugin instanceof IFormPlugin ? (IFormPlugin) plugin : instantiate(String.valueOf(plugin)));
        }
        if (layout != null) {
            JSONObject controls = layout.getJSONObject("controls");
            if (controls != null) {
                controls.forEach((key, type) -> host.control(key, String.valueOf(type)));
            }
            JSONObject entries = layout.getJSONObject("entries");
            if (entries != null) {
                entries.forEach((key, fields) -> host.entry(key, ((JSONArray) fields).toArray(new String[0])));
            }
            JSONArray fields = layout.getJSONArray("fields");
            if (fields != null) {
                fields.forEach(f -> host.view.getFormModel().declareField(String.valueOf(f)));
            }
            host.defaults = layout.getJSONObject("defaults");
        }
        return host;
    }

    private static IFormPlugin instantiate(String className) {
        try {
            return (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create plug-in " + className, e);
        }
    }

    private static JSONObject layout(String formId) {
        return Metadata.resource("standin/forms/" + formId + ".json");
    }

    /** Declares a control of the form: type is a control class's simple name (Button, Label, ...). */
    private void control(String key, String type) {
        Class<? extends Control> c = FormView.CONTROL_TYPES.get(type);
        if (c == null) {
            throw new IllegalArgumentException("unknown control type " + type + " for " + key);
        }
        view.declareControl(key, c);
    }

    /** Declares an entry of the form's model and its fields. */
    private void entry(String entryKey, String... fields) {
        entries.put(entryKey, List.of(fields));
        view.getFormModel().declareEntry(entryKey, List.of(fields));
    }

    /** Opens as a new form. */
    public boolean open() {
        return open(null);
    }

    /**
     * Opens the form; with a primary key the stored row of the form's entity is loaded (after
     * loadData) instead of creating new data. Returns false when a plug-in cancelled in preOpenForm.
     */
    public boolean open(Object pkId) {
        List<IFormPlugin> plugins = view.getPlugins();
        EventObject e = new EventObject(view);
        plugins.forEach(IFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view.getFormShowParameter());
        plugins.forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            view.setOpened(false, pre.getCancelMessage());
            drain();
            return false;
        }
        view.setOpened(true, null);
        if (pkId != null) {
            LoadDataEventArgs load = new LoadDataEventArgs(view, pkId);
            plugins.forEach(p -> p.loadData(load));
            DynamicObject data = BusinessDataServiceHelper.loadSingle(pkId, view.getEntityId());
            if (data == null) {
                throw new IllegalArgumentException("no " + view.getEntityId() + " row with id " + pkId);
            }
            view.getFormModel().setDataEntity(data);
            entries.forEach((k, f) -> view.getFormModel().declareEntry(k, f));
        } else {
            if (defaults != null) {
                defaults.forEach((field, value) -> view.getFormModel().setValue(field, value));
            }
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        drain();
        return true;
    }

    /** Ends the request of the action, then opens the forms shown meanwhile for which a plug-in is known. */
    private void drain() {
        Background.requestEnded();
        for (FormShowParameter p : view.takePendingForms()) {
            List<String> plugins = REGISTERED.get(p.getFormId());
            JSONObject layout = layout(p.getFormId());
            if (plugins == null && (layout == null || layout.getJSONArray("plugins") == null)) {
                continue;
            }
            FormHost child = create(p, p.getPageId(), plugins == null ? new Object[0] : plugins.toArray());
            children.add(child);
            child.open();
        }
        for (FormHost child : new ArrayList<>(children)) {
            child.drain();
        }
    }

    // ---- replay of user actions ----

    /** The user changes a head field (propertyChanged follows). */
    public void setValue(String field, Object value) {
        view.fireValueChanged(field, value, -1);
        drain();
    }

    /** The user changes an entry field in a row (propertyChanged follows). */
    public void setValue(String field, Object value, int row) {
        view.fireValueChanged(field, value, row);
        drain();
    }

    public void click(String key) {
        view.fireClick(key);
        drain();
    }

    public void itemClick(String toolbarKey, String itemKey) {
        view.fireItemClick(toolbarKey, itemKey);
        drain();
    }

    /** Runs an operation; false when beforeDoOperation cancelled it. */
    public boolean doOperation(String operateKey) {
        boolean done = view.doOperation(operateKey);
        drain();
        return done;
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        view.fireCustomEvent(key, eventName, eventArgs);
        drain();
    }

    public void rowClick(String entryKey, int row) {
        view.fireRowClick(entryKey, row);
        drain();
    }

    public void cellClick(String entryKey, int row, String fieldKey) {
        view.fireCellClick(entryKey, row, fieldKey);
        drain();
    }

    /** Files (their URLs) uploaded through a button, toolbar or attachment panel. */
    public void upload(String key, Object... urls) {
        view.fireUpload(key, urls);
        drain();
    }

    public void tabSelect(String tabControlKey, String tabKey) {
        view.fireTabSelect(tabControlKey, tabKey);
        drain();
    }

    /** One poll of a started progress bar. */
    public void progress(String key) {
        view.fireProgress(key);
        drain();
    }

    /** The user opens the selection list of a reference field (recorded as a form shown). */
    public ListShowParameter f7(String fieldKey, String listFormId) {
        ListShowParameter p = view.fireBeforeF7Select(fieldKey, listFormId);
        drain();
        return p;
    }

    /** The user selects entry-grid rows (read by {@code EntryGrid.getSelectRows()}). */
    public void selectEntryRows(String entryKey, int... rows) {
        view.selectEntryRows(entryKey, rows);
    }

    /** The user selects list rows (read by {@code IListView.getSelectedRows()}). */
    public void selectListRows(ListSelectedRow... rows) {
        view.getSelectedRows().clear();
        view.getSelectedRows().addAll(List.of(rows));
    }

    /** The user answers the confirm shown with this callback id. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        view.answerConfirm(callBackId, result);
        drain();
    }

    /** The child form opened with this close-callback action id closes, returning the data (or null). */
    public void closeChild(String actionId, Object returnData) {
        view.closeChild(actionId, returnData);
        drain();
    }

    /** Fires the client callbacks the plug-ins asked for. */
    public void runClientCallBacks() {
        view.runClientCallBacks();
        drain();
    }

    /** The user closes the form (beforeClosed, then the opener's close callback). */
    public void close() {
        view.close();
        drain();
    }

    // ---- inspection ----

    public FormView view() {
        return view;
    }

    public String pageId() {
        return view.getPageId();
    }

    /** The attached plug-in of this class. */
    public <T> T plugin(Class<T> type) {
        for (IFormPlugin p : view.getPlugins()) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return null;
    }

    /** The child host most recently opened for the form id, or null. */
    public FormHost child(String formId) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (formId.equals(children.get(i).view.getEntityId())) {
                return children.get(i);
            }
        }
        return null;
    }

    /** The view's record as JSON text (see {@link FormView#describe()}). */
    public String describe() {
        return view.describe();
    }
}
