// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.field;

import java.util.Date;

public class DateRangeEdit extends FieldEdit {
    public void setMinDate(Date date) {
        put("minDate", date);
    }

    public void setMaxDate(Date date) {
        put("maxDate", date);
    }
}
