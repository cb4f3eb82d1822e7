// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Query engine over the entity store. A path "a.b" goes into entry "a" when "a" is an entry of
 * the row, else through the reference "a". Rows are matched per combination of the entry rows the
 * filters and the select list name (one result per selected entry row, or per head when the select
 * list names no entry); an empty entry takes part as one row of nulls.
 */
public final class Query {
    /**
     * Answers queries over EntityStore rows while holding the EntityStore class lock: match visits
     * every stored head, and matchRow steps like an odometer through each combination of the entry
     * rows that the filters, the order and the select paths reach, keeping one scope per distinct
     * choice of selected entry rows that passes every filter. Nested filter parts fold left to
     * right with and/or, with no precedence. value follows dotted paths through entry rows,
     * references (re-read from the store when found there), a collection's first row and basedata
     * ids. Sorting comes before paging, and query projects references to ids and copies entries
     * and dates.
     */
    private static final Pattern ALIAS = Pattern.compile("^(\\S+)\\s+(?i:as)\\s+(\\S+)$");

    /** A matched head row with the entry rows it was matched on. */
    static final class Scope {
        final DynamicObject head;
        final Map<String, DynamicObject> entryRows = new HashMap<>();
        final Map<String, Integer> entryIndex = new HashMap<>();

        Scope(DynamicObject head) {
            this.head = head;
        }
    }

    private Query() {
    }

    // ---------------------------------------------------------------- entry points

    /** Rows holding only the selected fields (all fields for a blank select or "*"). */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy,
            int start, int limit) {
        List<String[]> items = parseSelect(select);
        List<String> paths = new ArrayList<>();
        for (String[] item : items) {
            paths.add(item[0]);
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        synchronized (EntityStore.class) {
            List<Scope> scopes = page(match(entity, filters, paths, orderBy), start, limit);
            for (String[] item : items) {
                declare(type, item[1], null);
            }
            for (Scope s : scopes) {
                if (items.isEmpty()) {
                    DynamicObject row = EntityStore.copy(s.head, false);
                    row.setType(type);
                    for (Map.Entry<String, Object> e : row.values().entrySet()) {
                        declare(type, e.getKey(), e.getValue());
                    }
                    result.add(row);
                    continue;
                }
                DynamicObject row = new DynamicObject(type);
                for (String[] item : items) {
                    row.values().put(item[1], project(type, item[1], value(s, item[0])));
                }
                result.add(row);
            }
        }
        return result;
    }

    /** Copies of the matching head rows. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int limit) {
        List<DynamicObject> result = new ArrayList<>();
        synchronized (EntityStore.class) {
            for (Scope s : page(match(entity, filters, new ArrayList<>(), orderBy), 0, limit)) {
                result.add(EntityStore.copy(s.head, false));
            }
        }
        return result;
    }

    /** Ids of the matching head rows. */
    public static List<Object> primaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        List<Object> ids = new ArrayList<>();
        synchronized (EntityStore.class) {
            for (Scope s : page(match(entity, filters, new ArrayList<>(), orderBy), 0, limit)) {
                ids.add(s.head.getPkValue());
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- matching

    private static List<Scope> page(List<Scope> scopes, int start, int limit) {
        int from = Math.max(0, Math.min(start, scopes.size()));
        int to = limit > 0 ? Math.min(scopes.size(), from + limit) : scopes.size();
        return scopes.subList(from, to);
    }

    private static List<QFilter> nonNull(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    static List<Scope> match(String entity, QFilter[] filters, List<String> selectPaths, String orderBy) {
        List<QFilter> fs = nonNull(filters);
        List<String[]> order = parseOrder(orderBy);
        List<String> otherPaths = new ArrayList<>();
        for (QFilter f : fs) {
            collectPaths(f, otherPaths);
        }
        for (String[] o : order) {
            otherPaths.add(o[0]);
        }
        List<Scope> result = new ArrayList<>();
        for (DynamicObject head : EntityStore.rows(entity)) {
            result.addAll(matchRow(head, fs, selectPaths, otherPaths));
        }
        if (!order.isEmpty()) {
            result.sort((a, b) -> {
                for (String[] o : order) {
                    int c = Values.compare(value(a, o[0]), value(b, o[0]));
                    if (c != 0) {
                        return "desc".equals(o[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        return result;
    }

    private static List<Scope> matchRow(DynamicObject head, List<QFilter> fs, List<String> selectPaths,
            List<String> otherPaths) {
        List<String> selEntries = entriesOf(head, selectPaths);
        Set<String> all = new LinkedHashSet<>(selEntries);
        all.addAll(entriesOf(head, otherPaths));
        List<String> names = new ArrayList<>(all);
        List<List<DynamicObject>> rowLists = new ArrayList<>();
        for (String name : names) {
            Object v = head.values().get(name);
            List<DynamicObject> rows = v instanceof DynamicObjectCollection ? new ArrayList<>((DynamicObjectCollection) v)
                    : new ArrayList<>();
            if (rows.isEmpty()) {
                rows.add(null);
            }
            rowLists.add(rows);
        }
        List<Scope> result = new ArrayList<>();
        Set<List<Integer>> seen = new HashSet<>();
        int[] idx = new int[names.size()];
        while (true) {
            Scope s = new Scope(head);
            for (int i = 0; i < names.size(); i++) {
                s.entryRows.put(names.get(i), rowLists.get(i).get(idx[i]));
                s.entryIndex.put(names.get(i), idx[i]);
            }
            if (passes(s, fs)) {
                List<Integer> key = new ArrayList<>();
                for (int i = 0; i < selEntries.size(); i++) {
                    key.add(idx[i]);
                }
                if (seen.add(key)) {
                    result.add(s);
                }
            }
            int i = names.size() - 1;
            while (i >= 0 && ++idx[i] == rowLists.get(i).size()) {
                idx[i--] = 0;
            }
            if (i < 0) {
                return result;
            }
        }
    }

    private static List<String> entriesOf(DynamicObject head, Collection<String> paths) {
        Set<String> names = new LinkedHashSet<>();
        for (String p : paths) {
            int dot = p.indexOf('.');
            String first = dot < 0 ? p : p.substring(0, dot);
            if (dot > 0 && isEntry(head, first)) {
                names.add(first);
            }
        }
        return new ArrayList<>(names);
    }

    private static boolean isEntry(DynamicObject row, String name) {
        if (row.values().get(name) instanceof DynamicObjectCollection) {
            return true;
        }
        DynamicProperty p = row.getDataEntityType().getProperty(name);
        return p != null && p.getItemType() != null;
    }

    private static void collectPaths(QFilter f, List<String> paths) {
        paths.add(f.getProperty());
        for (Object[] nest : f.getNests()) {
            collectPaths((QFilter) nest[1], paths);
        }
    }

    private static boolean passes(Scope s, List<QFilter> fs) {
        for (QFilter f : fs) {
            if (!eval(s, f)) {
                return false;
            }
        }
        return true;
    }

    private static boolean eval(Scope s, QFilter f) {
        boolean r = matches(value(s, f.getProperty()), f.getCP(), f.getValue());
        for (Object[] nest : f.getNests()) {
            boolean n = eval(s, (QFilter) nest[1]);
            r = "or".equals(nest[0]) ? r || n : r && n;
        }
        return r;
    }

    /** Compares a row value with a filter value. An unset value counts as "", 0 or false. */
    public static boolean matches(Object a, String cp, Object b) {
        String op = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        switch (op) {
            case "=":
            case "==":
                return eq(a, b);
            case "!=":
            case "<>":
                return !eq(a, b);
            case ">":
            case ">=":
            case "<":
            case "<=": {
                Object x = Values.plain(a) == null ? defaultFor(b) : a;
                if (x == null || b == null) {
                    return false;
                }
                int c = Values.compare(x, b);
                return ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
            }
            case "in":
            case "not in": {
                boolean found = false;
                for (Object v : Values.asList(b)) {
                    found |= eq(a, v);
                }
                return "in".equals(op) == found;
            }
            case "like":
            case "not like": {
                String s = Values.toStr(a);
                boolean like = s != null && b != null && Pattern.compile(likeRegex(b.toString()), Pattern.DOTALL)
                        .matcher(s).matches();
                return "like".equals(op) == like;
            }
            case "is null":
            case "is not null": {
                Object x = Values.plain(a);
                boolean isNull = x == null || (x instanceof String && ((String) x).trim().isEmpty());
                return "is null".equals(op) == isNull;
            }
            default:
                throw new IllegalArgumentException("Unsupported filter operator: " + cp);
        }
    }

    private static String likeRegex(String pattern) {
        StringBuilder sb = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return sb.toString();
    }

    private static boolean eq(Object a, Object b) {
        Object x = Values.plain(a);
        Object y = Values.plain(b);
        if (y == null) {
            return x == null || (x instanceof String && ((String) x).isEmpty());
        }
        if (x == null) {
            x = defaultFor(y);
        }
        return x != null && Values.compare(x, y) == 0;
    }

    private static Object defaultFor(Object b) {
        Object y = Values.plain(b);
        if (y instanceof String) {
            return "";
        }
        if (y instanceof Number) {
            return 0L;
        }
        return y instanceof Boolean ? Boolean.FALSE : null;
    }

    // ---------------------------------------------------------------- paths

    /** Value of a (dotted) path for a matched row; entries resolve to the scope's entry row. */
    static Object value(Scope s, String path) {
        String[] parts = path.trim().split("\\.");
        DynamicObject cur = s.head;
        int i = 0;
        Integer index = null;
        if (parts.length > 1 && s.entryRows.containsKey(parts[0])) {
            cur = s.entryRows.get(parts[0]);
            index = s.entryIndex.get(parts[0]);
            i = 1;
        }
        for (; cur != null && i < parts.length; i++) {
            String name = parts[i];
            Object v = cur.values().get(name);
            String base = v == null ? cur.companionBase(name) : null;
            if (base != null) {
                v = Values.plain(cur.values().get(base));
                v = v == null ? Long.valueOf(0L) : v;
            }
            if (v == null && "seq".equals(name) && index != null && !cur.values().containsKey(name)) {
                v = index + 1;
            }
            index = null;
            if (i == parts.length - 1) {
                return v;
            }
            String next = parts[i + 1];
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                if ("id".equals(next)) {
                    return ref.getPkValue();
                }
                DynamicObject row = EntityStore.live(ref.getDataEntityType().getName(), ref.getPkValue());
                cur = row != null ? row : ref;
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                cur = rows.isEmpty() ? null : rows.get(0);
            } else if (v != null) {
                if ("id".equals(next) && i + 1 == parts.length - 1) {
                    return v;
                }
                DynamicProperty p = cur.getDataEntityType().getProperty(name);
                cur = p instanceof BasedataProp ? EntityStore.live(((BasedataProp) p).getBaseEntityId(), v) : null;
            } else {
                return null;
            }
        }
        return null;
    }

    /** Gives a result row type the property of a field; a reference field becomes a basedata property. */
    private static void declare(DynamicObjectType type, String key, Object v) {
        String target = v instanceof DynamicObject ? ((DynamicObject) v).getDataEntityType().getName() : null;
        if (target != null && !(type.getProperty(key) instanceof BasedataProp)) {
            type.addProperty(new BasedataProp(key, target));
        } else if (type.getProperty(key) == null) {
            type.addProperty(new DynamicProperty(key, v instanceof DynamicObjectCollection ? "entry" : "text"));
        }
    }

    /** A selected value as put in a result row: references as their id, entries copied. */
    private static Object project(DynamicObjectType type, String key, Object v) {
        if (v instanceof DynamicObject) {
            declare(type, key, v);
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType());
            for (DynamicObject r : rows) {
                c.add(EntityStore.copy(r, false));
            }
            return c;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    /** Select items as {path, key}: "a.b as x" gives {a.b, x}; without alias the key is the path. */
    static List<String[]> parseSelect(String select) {
        List<String[]> items = new ArrayList<>();
        if (select == null || select.trim().isEmpty() || "*".equals(select.trim())) {
            return items;
        }
        for (String raw : select.split(",")) {
            String item = raw.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher m = ALIAS.matcher(item);
            items.add(m.matches() ? new String[] {m.group(1), m.group(2)} : new String[] {item, item});
        }
        return items;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> items = new ArrayList<>();
        if (orderBy == null) {
            return items;
        }
        for (String raw : orderBy.split(",")) {
            List<String> words = new ArrayList<>(Arrays.asList(raw.trim().split("\\s+")));
            if (words.get(0).isEmpty()) {
                continue;
            }
            String dir = words.size() > 1 ? words.get(1).toLowerCase() : "asc";
            items.add(new String[] {words.get(0), dir});
        }
        return items;
    }
}
