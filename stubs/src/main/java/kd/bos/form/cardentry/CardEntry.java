// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import standin.FormView;

public class CardEntry extends EntryGrid {
    public void addCellClickListener(CellClickListener listener) {
        addListener(FormView.CELL_CLICK, listener);
    }

    /** Shows or hides child controls of one card; kept per row as {"row": {"key": visible}}. */
    @SuppressWarnings("unchecked")
    public void setChildVisible(boolean visible, int row, String... keys) {
        FormView view = FormView.of(getView());
        Map<String, Object> rows = (Map<String, Object>) view.state(getKey())
                .computeIfAbsent("childVisible", k -> new LinkedHashMap<String, Object>());
        Map<String, Object> cells = (Map<String, Object>) rows.computeIfAbsent(String.valueOf(row),
                k -> new LinkedHashMap<String, Object>());
        for (String key : keys) {
            cells.put(key, visible);
        }
    }
}
