// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    /** The live filter list of the list form. */
    public List<QFilter> getQFilters() { return qFilters; }

    public void setFilter(QFilter filter) {
        qFilters.clear();
        if (filter != null) {
            qFilters.add(filter);
        }
    }
}
