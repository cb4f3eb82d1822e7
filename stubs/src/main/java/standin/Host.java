// Stand-in for the host platform (kd.bos): the stand-in host's start; not the real platform.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.remote.RemoteStandIns;

/**
 * Starts the stand-in host: loads the data file, sets the request context from its "@context",
 * starts the remote-service stand-ins (settings imc_config aws_fpy/url, rim_recog_check/salelistposturl and
 * rim_multi_tenant/base_url point at them), writes the --setting rows (imc_config) and runs one job, then
 * prints what it showed and the rows saved/deleted, and writes the data file back.
 * <pre>
 * Host [--data file.json] [--no-save] [--setting group/key=value ...] COMMAND
 *   form PluginClass [--form formId] [--parent formId] [--param k=v ...] [--pk id] [action ...]
 *   task TaskClass [k=v ...]
 *   call Class#method [json]
 * </pre>
 * form: without --form the form is the one whose layout (standin/forms/*.json) lists the plug-in;
 * --parent shows it from a bare page of that form (for plug-ins that use their opener); a form
 * cancelled in preOpenForm shows the refusal and nothing more. Actions, replayed in order:
 * <pre>
 *   set:field=value  set:field[row]=value  click:key  item:toolbar/item  op:operateKey
 *   custom:key/eventName/args  row:entry/row  cell:entry/row/field  select:entry/0,2
 *   list:id,id (selects list rows by primary key)
 *   upload:key/url1,url2  tab:tabControl/tab  progress:key  f7:field/listFormId  callbacks
 *   confirm:callBackId/Yes|No  close-child:actionId[/json]  close  child:formId (later actions
 *   go to the child form opened with that id)  parent (later actions go back to its opener)
 * </pre>
 * Values (set, --param, task k=v): {..}/[..] is JSON; for set also true/false, null and
 * yyyy-MM-dd[ HH:mm:ss] dates, and the field's own type where the form's metadata declares one.
 * close-child: a JSON array answers a list form (elements: id or {id, number, name}).
 * call: the JSON becomes the parameter (Map/JSONObject, List, String, or none).
 */
public final class Host {
    private static final String FORMS = "standin/forms/";

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        List<String> a = new ArrayList<>(List.of(args));
        Path data = null;
        boolean save = true;
        List<String> settings = new ArrayList<>();
        while (!a.isEmpty() && a.get(0).startsWith("--")) {
            String opt = a.remove(0);
            if ("--data".equals(opt)) {
                data = Paths.get(a.remove(0));
            } else if ("--no-save".equals(opt)) {
                save = false;
            } else if ("--setting".equals(opt)) {
                settings.add(a.remove(0));
            } else {
                throw new IllegalArgumentException("unknown option " + opt);
            }
        }
        if (a.size() < 2) {
            throw new IllegalArgumentException("usage: [--data file.json] [--no-save] [--setting group/key=value] form|task|call ... (see standin.Host)");
        }
        prepare(data);
        for (String v : settings) {
            int slash = v.indexOf('/');
            int eq = v.indexOf('=');
            setting(v.substring(0, slash), v.substring(slash + 1, eq), v.substring(eq + 1));
        }
        int seen = EntityStore.changes().size();
        Throwable failure = null;
        try {
            String cmd = a.remove(0);
            if ("form".equals(cmd)) {
                form(a);
            } else if ("task".equals(cmd)) {
                task(a);
            } else if ("call".equals(cmd)) {
                call(a);
            } else {
                throw new IllegalArgumentException("unknown command " + cmd);
            }
        } catch (Throwable t) {
            failure = t instanceof InvocationTargetException ? t.getCause() : t;
            System.out.println("failed: " + failure);
        }
        Background.await(5000); // work the job left on pool threads (saves, result queries) ends first
        RemoteStandIns.stop();
        List<EntityStore.Change> changes = EntityStore.changes();
        System.out.println("changes:" + (changes.size() <= seen ? " none" : ""));
        changes.subList(Math.min(seen, changes.size()), changes.size()).forEach(c -> System.out.println("  " + c));
        if (data != null && save) {
            EntityStore.save(data);
        }
        if (failure instanceof Exception) {
            throw (Exception) failure;
        } else if (failure != null) {
            throw (Error) failure;
        }
    }

    /**
     * The host's part before a job runs (also used by tests): loads the data file (if any), sets the
     * request context from its "@context" and starts the remote-service stand-ins.
     */
    public static void prepare(Path data) throws java.io.IOException {
        if (data != null) {
            EntityStore.load(data);
        }
        Object ctx = EntityStore.section("@context");
        if (ctx instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) ctx;
            RequestContext rc = RequestContext.create(Values.toStr(m.get("tenantId")), Values.toStr(m.get("accountId")),
                    Values.toLong(m.get("userId")), Values.toStr(m.get("userName")), Values.toLong(m.get("orgId")));
            RequestContext.set(rc);
            RequestContext.setDefault(rc);
        }
        startRemote();
    }

    /**
     * Starts the remote-service stand-ins and points the settings aws_fpy/url,
     * rim_recog_check/salelistposturl and rim_multi_tenant/base_url (the central tenant) at them.
     */
    private static void startRemote() {
        String url = RemoteStandIns.start();
        setting("aws_fpy", "url", url);
        setting("rim_recog_check", "salelistposturl", url + RemoteStandIns.SALE_LIST_PATH);
        setting("rim_multi_tenant", "base_url", url);
        System.out.println("remote-service stand-ins: " + url);
    }

    private static void setting(String group, String key, String value) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("imc_config", "id,config_group,config_key,config_value",
                new QFilter[] {new QFilter("config_group", "=", group), new QFilter("config_key", "=", key)});
        DynamicObject row = rows.length > 0 ? rows[0] : BusinessDataServiceHelper.newDynamicObject("imc_config");
        row.set("config_group", group);
        row.set("config_key", key);
        row.set("config_value", value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    // ---------------------------------------------------------------- form

    private static void form(List<String> a) throws Exception {
        String plugin = a.remove(0);
        String formId = null;
        String parentId = null;
        Object pk = null;
        Map<String, Object> params = new LinkedHashMap<>();
        while (!a.isEmpty() && a.get(0).startsWith("--")) {
            String opt = a.remove(0);
            String v = a.remove(0);
            if ("--form".equals(opt)) {
                formId = v;
            } else if ("--parent".equals(opt)) {
                parentId = v;
            } else if ("--pk".equals(opt)) {
                pk = Values.toLong(v);
            } else if ("--param".equals(opt)) {
                int eq = v.indexOf('=');
                params.put(v.substring(0, eq), json(v.substring(eq + 1)));
            } else {
                throw new IllegalArgumentException("unknown form option " + opt);
            }
        }
        if (formId == null) {
            formId = formOf(plugin);
        }
        FormHost host;
        boolean opened;
        if (parentId != null && pk != null) {
            throw new IllegalArgumentException("--pk and --parent cannot be combined");
        } else if (parentId != null) {
            // a bare page of the parent form shows the form; the host opens it as that page's child
            FormHost parent = FormHost.create(parentId, new LinkedHashMap<>(), new AbstractFormPlugin());
            parent.open();
            FormHost.register(formId, plugin);
            FormShowParameter p = new FormShowParameter();
            p.setFormId(formId);
            p.setCustomParams(params);
            parent.view().showForm(p);
            parent.runClientCallBacks(); // none pending: only lets the host open the shown form
            host = parent.child(formId);
            opened = JSON.parseObject(host.describe()).getBooleanValue("opened");
        } else {
            host = FormHost.create(formId, params, plugin);
            opened = host.open(pk);
        }
        System.out.println("form " + formId + " (" + plugin + ")");
        if (!opened) {
            System.out.println("refused: " + JSON.parseObject(host.describe()).getString("cancelMessage"));
            System.out.println(host.describe());
            return;
        }
        FormHost target = host;
        try {
            List<FormHost> openers = new ArrayList<>();
            for (String action : a) {
                System.out.println("> " + action);
                if ("parent".equals(action)) {
                    target = openers.remove(openers.size() - 1);
                    continue;
                }
                FormHost next = act(target, action);
                if (next != target) {
                    openers.add(target);
                }
                target = next;
            }
        } finally {
            System.out.println(host.describe());
            if (target != host) {
                System.out.println(target.describe());
            }
        }
    }

    private static FormHost act(FormHost h, String action) {
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String rest = colon < 0 ? "" : action.substring(colon + 1);
        String[] p = rest.split("/", 3);
        switch (verb) {
            case "set": {
                int eq = rest.indexOf('=');
                String field = rest.substring(0, eq);
                String text = rest.substring(eq + 1);
                int br = field.indexOf('[');
                if (br < 0) {
                    h.setValue(field, value(h, field, text));
                } else {
                    String f = field.substring(0, br);
                    h.setValue(f, value(h, f, text), Integer.parseInt(field.substring(br + 1, field.length() - 1)));
                }
                break;
            }
            case "click":
                h.click(rest);
                break;
            case "item":
                h.itemClick(p[0], p[1]);
                break;
            case "op":
                h.doOperation(rest);
                break;
            case "custom": {
                String[] c = rest.split("/", 3);
                h.customEvent(c[0], c[1], c.length > 2 ? c[2] : null);
                break;
            }
            case "row":
                h.rowClick(p[0], Integer.parseInt(p[1]));
                break;
            case "cell":
                h.cellClick(p[0], Integer.parseInt(p[1]), p[2]);
                break;
            case "select":
                h.selectEntryRows(p[0], Stream.of(p[1].split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            case "list":
                h.selectListRows(Stream.of(rest.split(",")).map(id -> new ListSelectedRow(Values.toLong(id), null, null))
                        .toArray(ListSelectedRow[]::new));
                break;
            case "upload": {
                int slash = rest.indexOf('/');
                h.upload(rest.substring(0, slash), (Object[]) rest.substring(slash + 1).split(","));
                break;
            }
            case "tab":
                h.tabSelect(p[0], p[1]);
                break;
            case "progress":
                h.progress(rest);
                break;
            case "f7":
                h.f7(p[0], p[1]);
                break;
            case "callbacks":
                h.runClientCallBacks();
                break;
            case "confirm":
                h.answerConfirm(p[0], MessageBoxResult.valueOf(p[1]));
                break;
            case "close-child": {
                int slash = rest.indexOf('/');
                h.closeChild(slash < 0 ? rest : rest.substring(0, slash), slash < 0 ? null : returned(rest.substring(slash + 1)));
                break;
            }
            case "close":
                h.close();
                break;
            case "child": {
                FormHost child = h.child(rest);
                if (child == null) {
                    throw new IllegalStateException("no child form " + rest + " was opened");
                }
                return child;
            }
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        return h;
    }

    /** A field value from the command line: the field's declared type, else JSON/boolean/null/date/text. */
    private static Object value(FormHost h, String field, String text) {
        IDataEntityProperty prop = h.view().getFormModel().property(field);
        String kind = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getKind() : "text";
        switch (kind) {
            case "basedata":
            case "long":
                return Values.toLong(text);
            case "int":
                return (int) Values.toLong(text);
            case "decimal":
                return Values.toDecimal(text);
            case "date":
                return Values.toDate(text);
            case "boolean":
                return Values.toBoolean(text);
            default:
                break;
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if ("null".equals(text)) {
            return null;
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            Date d = Values.toDate(text);
            return d != null ? d : text;
        }
        return json(text);
    }

    /** JSON object/array text parsed, anything else as it is. */
    private static Object json(String text) {
        String t = text.trim();
        return t.startsWith("{") || t.startsWith("[") ? JSON.parse(t) : text;
    }

    /** What a closing child returns: a JSON array becomes the selected rows of a list form. */
    private static Object returned(String text) {
        Object v = json(text);
        if (!(v instanceof JSONArray)) {
            return "null".equals(text) ? null : v;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object o : (JSONArray) v) {
            if (o instanceof JSONObject) {
                JSONObject r = (JSONObject) o;
                rows.add(new ListSelectedRow(r.get("id"), r.getString("number"), r.get("name")));
            } else {
                rows.add(new ListSelectedRow(o, null, null));
            }
        }
        return rows;
    }

    /** The form whose layout lists the plug-in. */
    private static String formOf(String plugin) throws Exception {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> dirs = cl.getResources(FORMS);
        List<String> names = new ArrayList<>();
        for (URL u : Collections.list(dirs)) {
            if ("file".equals(u.getProtocol())) {
                try (Stream<Path> s = Files.list(Paths.get(u.toURI()))) {
                    s.forEach(f -> names.add(f.getFileName().toString()));
                }
            } else if ("jar".equals(u.getProtocol())) {
                ((JarURLConnection) u.openConnection()).getJarFile().stream().map(JarEntry::getName)
                        .filter(n -> n.startsWith(FORMS)).forEach(n -> names.add(n.substring(FORMS.length())));
            }
        }
        for (String n : names) {
            JSONObject layout = n.endsWith(".json") ? Metadata.resource(FORMS + n) : null;
            JSONArray plugins = layout == null ? null : layout.getJSONArray("plugins");
            if (plugins != null && plugins.contains(plugin)) {
                return n.substring(0, n.length() - ".json".length());
            }
        }
        throw new IllegalArgumentException("no form layout lists " + plugin + ": give --form <formId>");
    }

    // ---------------------------------------------------------------- task, call

    private static void task(List<String> a) throws Exception {
        String cls = a.remove(0);
        Map<String, Object> params = new LinkedHashMap<>();
        for (String kv : a) {
            int eq = kv.indexOf('=');
            params.put(kv.substring(0, eq), json(kv.substring(eq + 1)));
        }
        AbstractTask task = (AbstractTask) Class.forName(cls).getDeclaredConstructor().newInstance();
        Map<String, String> before = MemoryDistributeCache.strings();
        task.execute(RequestContext.get(), params);
        System.out.println("task " + cls + " done");
        // what the task put into the distributed cache (e.g. queues of ids for a later task)
        MemoryDistributeCache.strings().forEach((k, v) -> {
            if (!v.equals(before.get(k))) {
                System.out.println("  cache " + k + " = " + v);
            }
        });
    }

    private static void call(List<String> a) throws Exception {
        String target = a.remove(0);
        String arg = a.isEmpty() ? null : a.remove(0);
        int hash = target.indexOf('#');
        Class<?> cls = Class.forName(target.substring(0, hash));
        String name = target.substring(hash + 1);
        Method method = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == (arg == null ? 0 : 1)) {
                method = m;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(target + " with " + (arg == null ? "no" : "one") + " parameter");
        }
        Object self = Modifier.isStatic(method.getModifiers()) ? null : cls.getDeclaredConstructor().newInstance();
        Object result;
        if (arg == null) {
            result = method.invoke(self);
        } else {
            Class<?> type = method.getParameterTypes()[0];
            Object param = type == String.class ? arg
                    : List.class.isAssignableFrom(type) ? JSON.parseArray(arg)
                    : Map.class.isAssignableFrom(type) ? JSON.parseObject(arg)
                    : JSON.parseObject(arg, method.getGenericParameterTypes()[0]);
            result = method.invoke(self, param);
        }
        System.out.println("returned:");
        System.out.println(JSON.toJSONStringWithDateFormat(result, "yyyy-MM-dd HH:mm:ss",
                SerializerFeature.WriteMapNullValue, SerializerFeature.PrettyFormat,
                SerializerFeature.DisableCircularReferenceDetect));
    }
}
