// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The data model of a form view, held in one {@link DynamicObject} (the data entity) whose entries
 * are its entry collections. The entity type comes from metadata/&lt;formId&gt;.json when present,
 * else it is open and grows with the form layout (entries and their fields) and with use: a field
 * set with a row index and not known yet belongs to the entry last worked on.
 */
public class FormModel implements IDataModel {
    private final String formId;
    private DynamicObject data;
    private final Map<String, String> fieldEntry = new HashMap<>();
    private final Map<String, Integer> currentRow = new HashMap<>();
    private String lastEntry;

    public FormModel(String formId) {
        this.formId = formId;
        MainEntityType declared = Metadata.declared(formId);
        this.data = new DynamicObject(declared != null ? declared : new MainEntityType(formId));
    }

    /** Replaces the data entity (a bill loaded from the store). */
    public synchronized void setDataEntity(DynamicObject loaded) {
        this.data = loaded;
        fieldEntry.clear();
        currentRow.clear();
    }

    /** Declares an entry and its fields on an open type (from the form layout). */
    public synchronized void declareEntry(String entry, Collection<String> fields) {
        DynamicObjectType type = data.getDynamicObjectType();
        DynamicProperty p = type.getProperty(entry);
        if (p == null && !type.isDeclared()) {
            EntityType item = new EntityType(entry);
            type.addProperty(new DynamicProperty(entry, "entry", item));
            p = type.getProperty(entry);
        }
        if (p != null && p.getItemType() != null && !p.getItemType().isDeclared()) {
            for (String f : fields) {
                p.getItemType().addProperty(new DynamicProperty(f, "text"));
            }
        }
        for (String f : fields) {
            fieldEntry.put(f, entry);
        }
    }

    /** Declares a head field on an open type (from the form layout). */
    public synchronized void declareField(String field) {
        DynamicObjectType type = data.getDynamicObjectType();
        if (!type.isDeclared() && type.getProperty(field) == null) {
            type.addProperty(new DynamicProperty(field, "text"));
        }
    }

    public String getFormId() { return formId; }

    /** The property object of a field, for change events. */
    public synchronized IDataEntityProperty property(String field) {
        String entry = entryOf(field, false);
        DynamicObjectType type = entry == null ? data.getDynamicObjectType() : rows(entry).getDynamicObjectType();
        DynamicProperty p = type.getProperty(field);
        return p != null ? p : new DynamicProperty(field, "text");
    }

    /** The fields of an entry: declared ones, then any set on its rows. */
    public synchronized List<String> entryFields(String entry) {
        Set<String> fields = new LinkedHashSet<>();
        for (IDataEntityProperty p : rows(entry).getDynamicObjectType().getProperties()) {
            fields.add(p.getName());
        }
        for (DynamicObject row : rows(entry)) {
            fields.addAll(row.values().keySet());
        }
        fields.remove("id");
        fields.remove("seq");
        return new ArrayList<>(fields);
    }

    /**
     * The entry a field belongs to, or null for a head field. A field not known yet is a head
     * field, unless it is used with a row index: then it belongs to the entry last worked on.
     */
    private String entryOf(String field, boolean withRow) {
        String entry = fieldEntry.get(field);
        if (entry != null) {
            return entry;
        }
        DynamicObjectType type = data.getDynamicObjectType();
        if (type.getProperty(field) != null
                || (data.values().containsKey(field) && !(data.values().get(field) instanceof DynamicObjectCollection))) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = ((DynamicProperty) p).getItemType();
            if (item != null && item.getProperty(field) != null) {
                return p.getName();
            }
        }
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.values().containsKey(field)) {
                        return e.getKey();
                    }
                }
            }
        }
        if (withRow && lastEntry != null) {
            fieldEntry.put(field, lastEntry);
            return lastEntry;
        }
        return null;
    }

    private DynamicObjectCollection rows(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    private DynamicObject row(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public synchronized Object getValue(String field) {
        String entry = entryOf(field, false);
        if (entry == null) {
            return data.get(field);
        }
        return getValue(field, getEntryCurrentRowIndex(entry));
    }

    @Override
    public synchronized Object getValue(String field, int row) {
        String entry = entryOf(field, true);
        if (entry == null) {
            return data.get(field);
        }
        DynamicObject r = row(entry, row);
        return r == null ? null : r.get(field);
    }

    @Override
    public synchronized void setValue(String field, Object value) {
        String entry = entryOf(field, false);
        if (entry == null) {
            data.set(field, value);
        } else {
            setValue(field, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public synchronized void setValue(String field, Object value, int row) {
        String entry = entryOf(field, true);
        if (entry == null) {
            data.set(field, value);
            return;
        }
        lastEntry = entry;
        DynamicObject r = row(entry, row);
        if (r == null) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row);
        }
        r.set(field, value);
    }

    @Override
    public synchronized int createNewEntryRow(String entry) {
        lastEntry = entry;
        DynamicObjectCollection rows = rows(entry);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public synchronized void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    @Override
    public synchronized void deleteEntryRows(String entry, int[] rows) {
        lastEntry = entry;
        DynamicObjectCollection list = rows(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        int current = getEntryCurrentRowIndex(entry);
        for (int i = sorted.length - 1; i >= 0; i--) {
            int r = sorted[i];
            if (r >= 0 && r < list.size() && (i == sorted.length - 1 || sorted[i + 1] != r)) {
                list.remove(r);
                if (r < current) {
                    current--;
                } else if (r == current) {
                    current = -1;
                }
            }
        }
        currentRow.put(entry, Math.min(current, list.size() - 1));
    }

    @Override
    public synchronized void deleteEntryData(String entry) {
        lastEntry = entry;
        rows(entry).clear();
        currentRow.put(entry, -1);
    }

    @Override
    public synchronized int getEntryRowCount(String entry) {
        return rows(entry).size();
    }

    /** The focused row: set by a row click, else the first row; -1 for an empty entry. */
    @Override
    public synchronized int getEntryCurrentRowIndex(String entry) {
        int size = rows(entry).size();
        Integer row = currentRow.get(entry);
        if (row != null && row >= 0 && row < size) {
            return row;
        }
        return size > 0 && row == null ? 0 : -1;
    }

    public synchronized void setEntryCurrentRowIndex(String entry, int row) {
        currentRow.put(entry, row);
    }

    @Override
    public synchronized DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry);
    }

    @Override
    public synchronized DynamicObject getEntryRowEntity(String entry, int row) {
        return row(entry, row);
    }

    @Override
    public synchronized DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntries argument is ignored in this stub, which always returns the one data
     * entity with whatever entry rows it holds. On the platform, getDataEntity(true) is the call
     * that makes sure entry rows are loaded along with the head.
     */
    @Override
    public synchronized DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    /** Head values and entry rows, for the view's record. */
    public synchronized Map<String, Object> describe() {
        return data.toMap();
    }
}
