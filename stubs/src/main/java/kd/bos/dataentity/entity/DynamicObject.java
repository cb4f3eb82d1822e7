// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONType;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import standin.EntityStore;
import standin.JsonSerializers;
import standin.Values;

/**
 * A data row: named property values of an entity (or entry) type. A reference to another
 * entity's row is held as a DynamicObject; one that holds only the id (a "reference stub") loads
 * the rest of the row from the store on first read of another property. Getters accept dotted
 * paths ("invoice_type.id").
 */
@JSONType(serializer = JsonSerializers.class)
public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean stub;

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType(null);
    }

    /** A reference stub: the row of entity {@code target} with the given id, loaded on demand. */
    public static DynamicObject reference(DynamicObjectType target, Object id) {
        DynamicObject ref = new DynamicObject(target);
        ref.values.put("id", id);
        ref.stub = target != null && target.getName() != null;
        return ref;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The primary key; 0 until the row is saved or given an id. */
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    /**
     * Sets a value, converted to the declared type of the property; "x_id" of a reference
     * property x sets x to the row with that id.
     */
    public void set(String name, Object value) {
        String base = companionBase(name);
        if (base == null) {
            values.put(name, convert(name, value));
            return;
        }
        DynamicProperty prop = type.getProperty(base);
        DynamicObjectType target = prop instanceof BasedataProp
                ? EntityStore.typeOf(((BasedataProp) prop).getBaseEntityId())
                : ((DynamicObject) values.get(base)).getDataEntityType();
        long id = Values.toLong(value);
        values.put(base, id == 0L ? null : reference(target, id));
    }

    private Object convert(String name, Object value) {
        DynamicProperty prop = type.isDeclared() && value != null ? type.getProperty(name) : null;
        if (prop == null) {
            return value;
        }
        switch (prop.getKind()) {
            case "decimal":
                return Values.toDecimal(value);
            case "long":
                return Values.toLong(value);
            case "int":
                return (int) Values.toLong(value);
            case "boolean":
                return Values.toBoolean(value);
            case "date":
                return Values.toDate(value);
            case "text":
            case "combo":
            case "mulcombo":
                return value instanceof String || value instanceof ILocaleString ? value : Values.toStr(value);
            default:
                return value;
        }
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return own(name);
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        Object v = own(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get(rest);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        return v != null && "id".equals(rest) ? v : null;
    }

    private Object own(String name) {
        if (stub && !"id".equals(name)) {
            stub = false;
            EntityStore.fill(this);
        }
        String base = companionBase(name);
        if (base != null) {
            Object ref = own(base);
            return ref == null ? Long.valueOf(0L) : Values.plain(ref);
        }
        DynamicProperty prop = type.getProperty(name);
        if (prop != null && "boolean".equals(prop.getKind()) && values.get(name) == null) {
            return Boolean.FALSE; // a declared boolean reads false while unset, as on the platform
        }
        if (prop != null && "decimal".equals(prop.getKind()) && !values.containsKey(name)) {
            return BigDecimal.ZERO; // a declared decimal reads zero while unset
        }
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (prop instanceof BasedataProp && type.isDeclared() && v != null && !(v instanceof DynamicObject)) {
                v = toReference((BasedataProp) prop, v);
                values.put(name, v);
            }
            return v;
        }
        if (prop != null && prop.getItemType() != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType());
            values.put(name, rows);
            return rows;
        }
        if (prop == null && type.isDeclared() && !"id".equals(name) && !(type.getParent() != null && "seq".equals(name))) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return null;
    }

    private static DynamicObject toReference(BasedataProp prop, Object id) {
        if (Values.toLong(id) == 0L) {
            return null;
        }
        return reference(EntityStore.typeOf(prop.getBaseEntityId()), Values.toLong(id));
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(Values.toStr(v));
    }

    /** The referenced row; a plain id becomes a reference (resolvable when the target is known). */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (Values.toLong(v) == 0L) {
            return null;
        }
        String simple = name.substring(name.lastIndexOf('.') + 1);
        DynamicProperty prop = name.indexOf('.') < 0 ? type.getProperty(simple) : null;
        DynamicObjectType target = prop instanceof BasedataProp
                ? EntityStore.typeOf(((BasedataProp) prop).getBaseEntityId()) : null;
        return reference(target, Values.toLong(v));
    }

    /** The entry rows; an entry not set yet is created empty and kept on this row. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && name.indexOf('.') < 0) {
            EntityType itemType = new EntityType(name);
            itemType.setParent(type);
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    // ---- stand-in internals (store, query engine, serialisation) ----

    /** The property values as held, without resolving references. */
    public Map<String, Object> values() {
        return values;
    }

    /**
     * For "x_id" not held itself: "x" when x is a reference property (declared basedata, or holding
     * a row); else null.
     */
    public String companionBase(String name) {
        if (!name.endsWith("_id") || name.length() <= 3 || values.containsKey(name)) {
            return null;
        }
        String base = name.substring(0, name.length() - 3);
        return type.getProperty(base) instanceof BasedataProp || values.get(base) instanceof DynamicObject ? base : null;
    }

    public void setType(DynamicObjectType type) {
        this.type = type;
    }

    /** Properties as a map for JSON output: references as their id, entries as lists of maps. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = ref.values.size() <= 1 ? ref.getPkValue() : ref.toMap();
            } else if (v instanceof DynamicObjectCollection) {
                java.util.List<Object> rows = new java.util.ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.toMap());
                }
                v = rows;
            }
            map.put(e.getKey(), v);
        }
        return map;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
