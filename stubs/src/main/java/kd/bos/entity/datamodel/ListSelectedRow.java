// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String number;
    private final Object name;

    public ListSelectedRow(Object primaryKeyValue, String number, Object name) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
        this.name = name;
    }

    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public String getNumber() { return number; }
    public Object getName() { return name; }
}
