// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;

/**
 * The in-memory entity store behind the data services: rows per entity number, keyed by id.
 * Rows handed out are copies; a saved row is copied in. It is loaded from and saved to the JSON
 * data file described in README.md; "@..." sections are kept as they are and are
 * reachable through {@link #section(String)}.
 */
public final class EntityStore {
    /** A row saved or deleted during this run. */
    public static final class Change {
        public final String action;
        public final String entity;
        public final long id;

        Change(String action, String entity, long id) {
            this.action = action;
            this.entity = entity;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Change && toString().equals(o.toString());
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return action + " " + entity + " " + id;
        }
    }

    private static final long FIRST_ID = 100001L;
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final Map<String, Object> SECTIONS = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> SHELLS = new HashMap<>();
    private static final Set<Change> CHANGES = new LinkedHashSet<>();
    private static long nextId = FIRST_ID;

    private EntityStore() {
    }

    // ---------------------------------------------------------------- public API

    /** Empties the store (rows, sections, change list, id counter). */
    public static synchronized void reset() {
        TABLES.clear();
        SECTIONS.clear();
        SHELLS.clear();
        CHANGES.clear();
        nextId = FIRST_ID;
    }

    /** Replaces the store contents with the data file. */
    public static synchronized void load(Path file) throws IOException {
        JSONObject root = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                Feature.OrderedField);
        reset();
        if (root == null) {
            return;
        }
        for (Map.Entry<String, Object> e : root.entrySet()) {
            if (e.getKey().startsWith("@")) {
                SECTIONS.put(e.getKey(), e.getValue());
            } else if (e.getValue() instanceof JSONArray) {
                Map<Long, DynamicObject> table = table(e.getKey());
                DynamicObjectType type = typeOf(e.getKey());
                for (Object o : (JSONArray) e.getValue()) {
                    if (o instanceof JSONObject) {
                        DynamicObject row = fromJson(type, (JSONObject) o);
                        assignIds(row);
                        table.put(Values.toLong(row.getPkValue()), row);
                    }
                }
            }
        }
        CHANGES.clear();
    }

    /** Writes all rows and the "@..." sections to the data file. */
    public static synchronized void save(Path file) throws IOException {
        JSONObject root = new JSONObject(true);
        for (Map.Entry<String, Map<Long, DynamicObject>> t : TABLES.entrySet()) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : t.getValue().values()) {
                rows.add(toJson(row));
            }
            root.put(t.getKey(), rows);
        }
        root.putAll(SECTIONS);
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.write(file, JSON.toJSONString(root, SerializerFeature.PrettyFormat,
                SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    /** A "@..." section of the data file (fastjson JSONObject or JSONArray), or null. */
    public static synchronized Object section(String name) {
        return SECTIONS.get(name);
    }

    public static synchronized void setSection(String name, Object value) {
        SECTIONS.put(name, value);
    }

    /** Rows saved ("saved") and deleted ("deleted") since the last load/reset, in order. */
    public static synchronized List<Change> changes() {
        return new ArrayList<>(CHANGES);
    }

    public static synchronized long nextId() {
        return nextId++;
    }

    /** Names of the entities that have rows. */
    public static synchronized Set<String> entities() {
        return new LinkedHashSet<>(TABLES.keySet());
    }

    /** Copy of the row with that id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        DynamicObject row = live(entity, id);
        return row == null ? null : copy(row, false);
    }

    /** Saves the objects (insert or update by id); new rows and entry rows get ids. */
    public static synchronized void saveRows(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (obj == null || obj.getDataEntityType().getName() == null) {
                continue;
            }
            String entity = obj.getDataEntityType().getName();
            assignIds(obj);
            long id = Values.toLong(obj.getPkValue());
            DynamicObject stored = copy(obj, true);
            DynamicObject old = table(entity).get(id);
            if (old != null) {
                old.values().putAll(stored.values());
            } else {
                table(entity).put(id, stored);
            }
            CHANGES.add(new Change("saved", entity, id));
        }
    }

    /** Deletes rows by id; returns how many existed. */
    public static synchronized int delete(String entity, Collection<?> ids) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        int count = 0;
        if (table != null) {
            for (Object id : ids) {
                if (id != null && table.remove(Values.toLong(id)) != null) {
                    CHANGES.add(new Change("deleted", entity, Values.toLong(id)));
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Deletes entry rows by id from the entry named like the type, in the rows of its parent entity
     * (or of every entity when the parent is not known).
     */
    public static synchronized int deleteEntryRows(DynamicObjectType entryType, Collection<?> ids) {
        Set<Long> idSet = new LinkedHashSet<>();
        for (Object id : ids) {
            if (id != null) {
                idSet.add(Values.toLong(id));
            }
        }
        String entry = entryType.getName();
        String parent = entryType.getParent() == null ? null : entryType.getParent().getName();
        int count = 0;
        for (Map.Entry<String, Map<Long, DynamicObject>> t : TABLES.entrySet()) {
            if (parent != null && !parent.equals(t.getKey())) {
                continue;
            }
            for (DynamicObject head : t.getValue().values()) {
                Object rows = head.values().get(entry);
                if (rows instanceof DynamicObjectCollection) {
                    Iterator<DynamicObject> it = ((DynamicObjectCollection) rows).iterator();
                    while (it.hasNext()) {
                        DynamicObject row = it.next();
                        long id = Values.toLong(row.getPkValue());
                        if (idSet.contains(id)) {
                            it.remove();
                            CHANGES.add(new Change("deleted", t.getKey() + "." + entry, id));
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /** The declared type of the entity, else one shared undeclared type of that name. */
    public static synchronized DynamicObjectType typeOf(String entity) {
        if (entity == null) {
            return new DynamicObjectType(null);
        }
        MainEntityType declared = Metadata.declared(entity);
        return declared != null ? declared : SHELLS.computeIfAbsent(entity, MainEntityType::new);
    }

    /** Metadata of an entity without a metadata resource, from the values of its stored rows. */
    public static synchronized MainEntityType deriveType(String entity) {
        MainEntityType type = new MainEntityType(entity, false);
        Map<Long, DynamicObject> table = TABLES.get(entity);
        if (table != null) {
            for (DynamicObject row : table.values()) {
                derive(type, row);
            }
        }
        return type;
    }

    /** Loads the row a reference stub points at into the stub. */
    public static synchronized void fill(DynamicObject stub) {
        DynamicObject row = live(stub.getDataEntityType().getName(), stub.getPkValue());
        if (row != null) {
            stub.values().putAll(copy(row, false).values());
        }
    }

    // ---------------------------------------------------------------- internals

    /** The stored rows of an entity (live objects: callers hold the store lock and copy). */
    static synchronized Collection<DynamicObject> rows(String entity) {
        Map<Long, DynamicObject> table = TABLES.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    static synchronized DynamicObject live(String entity, Object id) {
        Map<Long, DynamicObject> table = entity == null || id == null ? null : TABLES.get(entity);
        try {
            return table == null ? null : table.get(Values.toLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject obj) {
        long id = Values.toLong(obj.getPkValue());
        if (id == 0L) {
            obj.set("id", nextId++);
        } else {
            nextId = Math.max(nextId, id + 1);
            if (!(obj.values().get("id") instanceof Long)) {
                obj.set("id", id);
            }
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row != null) {
                        assignIds(row);
                    }
                }
            }
        }
    }

    /** Deep copy: entries copied row by row, references reduced to stubs (id + target type). */
    static DynamicObject copy(DynamicObject src, boolean toStore) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        DynamicObjectType type = src.getDataEntityType();
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            DynamicProperty prop = type.getProperty(e.getKey());
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = Values.toLong(ref.getPkValue()) == 0L ? null
                        : DynamicObject.reference(ref.getDataEntityType(), Values.toLong(ref.getPkValue()));
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    if (row != null) {
                        c.add(copy(row, toStore));
                    }
                }
                v = c;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            } else if (toStore && v != null && prop instanceof BasedataProp) {
                v = Values.toLong(v) == 0L ? null
                        : DynamicObject.reference(typeOf(((BasedataProp) prop).getBaseEntityId()), Values.toLong(v));
            } else if (toStore && v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            dst.values().put(e.getKey(), v);
        }
        return dst;
    }

    private static void derive(DynamicObjectType type, DynamicObject row) {
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            DynamicProperty known = type.getProperty(name);
            if ("id".equals(name) || v == null || (known != null && known.getItemType() == null)) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectType item = known != null ? known.getItemType() : new EntityType(name);
                if (known == null) {
                    type.addProperty(new DynamicProperty(name, "entry", item));
                }
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    derive(item, r);
                }
            } else if (known == null) {
                type.addProperty(derivedProperty(name, v));
            }
        }
    }

    private static DynamicProperty derivedProperty(String name, Object v) {
        if (v instanceof DynamicObject) {
            return new BasedataProp(name, ((DynamicObject) v).getDataEntityType().getName());
        }
        if (v instanceof BigDecimal) {
            return new DecimalProp(name);
        }
        if (v instanceof Date) {
            return new DateTimeProp(name);
        }
        if (v instanceof Boolean) {
            return new BooleanProp(name);
        }
        if (v instanceof Integer) {
            return new DynamicProperty(name, "int");
        }
        return new DynamicProperty(name, v instanceof Number ? "long" : "text");
    }

    // ---------------------------------------------------------------- data file rows

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            row.values().put(e.getKey(), fromJsonValue(type, e.getKey(), e.getValue()));
        }
        return row;
    }

    private static Object fromJsonValue(DynamicObjectType type, String name, Object v) {
        DynamicProperty prop = type.getProperty(name);
        if (v == null) {
            return null;
        }
        if ("id".equals(name)) {
            return Values.toLong(v);
        }
        if (v instanceof JSONArray && (prop == null || prop.getItemType() != null)) {
            DynamicObjectType item = prop != null ? prop.getItemType() : new EntityType(name);
            if (prop == null) {
                item.setParent(type);
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(item);
            for (Object o : (JSONArray) v) {
                if (o instanceof JSONObject) {
                    rows.add(fromJson(item, (JSONObject) o));
                }
            }
            return rows;
        }
        if (v instanceof JSONObject && (prop == null || prop instanceof BasedataProp)) {
            JSONObject o = (JSONObject) v;
            String target = o.getString("@entity");
            if (target == null && prop != null) {
                target = ((BasedataProp) prop).getBaseEntityId();
            }
            long id = Values.toLong(o.get("id"));
            return id == 0L ? null : DynamicObject.reference(target == null ? null : typeOf(target), id);
        }
        if (prop instanceof BasedataProp) {
            long id = Values.toLong(v);
            return id == 0L ? null : DynamicObject.reference(typeOf(((BasedataProp) prop).getBaseEntityId()), id);
        }
        if (prop != null) {
            switch (prop.getKind()) {
                case "decimal":
                    return Values.toDecimal(v);
                case "date":
                    return Values.toDate(v);
                case "boolean":
                    return Values.toBoolean(v);
                case "long":
                    return Values.toLong(v);
                case "int":
                    return (int) Values.toLong(v);
                default:
                    return v instanceof JSON ? JSON.toJSONString(v) : v.toString();
            }
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        return v;
    }

    private static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        DynamicObjectType type = row.getDataEntityType();
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object v = e.getValue();
            if (v == null) {
                continue;
            }
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String target = ref.getDataEntityType().getName();
                if (type.getProperty(e.getKey()) instanceof BasedataProp) {
                    v = ref.getPkValue();
                } else {
                    JSONObject o = new JSONObject(true);
                    o.put("id", ref.getPkValue());
                    if (target != null) {
                        o.put("@entity", target);
                    }
                    v = o;
                }
            } else if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(toJson(r));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = Values.formatDate((Date) v);
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else if (!(v instanceof String || v instanceof Number || v instanceof Boolean)) {
                v = JSON.toJSON(v);
            }
            json.put(e.getKey(), v);
        }
        return json;
    }
}
