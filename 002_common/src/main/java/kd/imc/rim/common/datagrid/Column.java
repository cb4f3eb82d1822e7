package kd.imc.rim.common.datagrid;

/**
 * One column of the invoice assistant's HTML data grid, or one cell of a row when it carries a
 * value. The grid control receives these serialized as JSON through the getters.
 */
public class Column {

    private String title;
    private String field;
    private String style;
    /** Position of a column kept fixed while scrolling; null for a scrolling column. */
    private Integer fixed;
    private String value;

    public Column(String title, String field, String style) {
        this.title = title;
        this.field = field;
        this.style = style;
    }

    public Column(String title, String field, String style, int fixed) {
        this(title, field, style);
        // The int is boxed into the Integer field. The other constructors leave fixed as null.
        this.fixed = fixed;
    }

    public Column(String title, String field, String style, String value) {
        this(title, field, style);
        this.value = value;
    }

    /**
     * A copy of this column holding the given cell value.
     */
    public Column clone(String value) {
        // The copy shares title, field and style. Only the value differs.
        Column column = new Column(title, field, style, value);
        // fixed is copied separately because no constructor takes both a fixed position and a
        // value.
        column.fixed = fixed;
        return column;
    }

    public String getTitle() {
        return title;
    }

    public String getField() {
        return field;
    }

    public String getStyle() {
        return style;
    }

    public Integer getFixed() {
        return fixed;
    }

    public String getValue() {
        return value;
    }
}
