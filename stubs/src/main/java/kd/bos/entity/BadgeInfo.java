// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.entity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class BadgeInfo {
    private String badgeText;
    private int count;
    private boolean dot;
    private String[] offset;
    private int overflowCount;
    private boolean showZero;

    public void setBadgeText(String badgeText) { this.badgeText = badgeText; }
    public void setCount(int count) { this.count = count; }
    public void setDot(boolean dot) { this.dot = dot; }
    public void setOffset(String[] offset) { this.offset = offset; }
    public void setOverflowCount(int overflowCount) { this.overflowCount = overflowCount; }
    public void setShowZero(boolean showZero) { this.showZero = showZero; }

    /** What the badge shows, as recorded by the view. */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("badgeText", badgeText);
        m.put("count", count);
        m.put("dot", dot);
        m.put("offset", offset == null ? null : Arrays.asList(offset));
        m.put("overflowCount", overflowCount);
        m.put("showZero", showZero);
        return m;
    }
}
