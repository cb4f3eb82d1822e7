// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The data of a form: head fields and entries (rows addressed by index). */
public interface IDataModel {
    Object getValue(String field);

    /** The value of an entry field in the given row. */
    Object getValue(String field, int row);

    void setValue(String field, Object value);

    void setValue(String field, Object value, int row);

    /** Adds an empty row to the entry and returns its index. */
    int createNewEntryRow(String entry);

    void deleteEntryRow(String entry, int row);

    void deleteEntryRows(String entry, int[] rows);

    /** Removes every row of the entry. */
    void deleteEntryData(String entry);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);
}
