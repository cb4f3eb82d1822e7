/*
 * Static helpers that reshape incoming data: they pull ids out of mixed input, cut lists into
 * fixed-size chunks, group JSON rows by month and take clamped slices of a JSON array. They share
 * no state. Each one builds and returns a new container, which is empty rather than null when the
 * input is null, so callers can loop over the result without checks.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ListUtils {

    private ListUtils() {
    }

    /**
     * Ids from a collection (e.g. JSONArray) or an array; blank and non-numeric entries are skipped.
     */
    public static List<Long> parseLongList(Object source) {
        List<Long> result = new ArrayList<>(8);
        if (source == null) {
            return result;
        }
        Collection<?> values;
        if (source instanceof Collection) {
            values = (Collection<?>) source;
        } else if (source instanceof Object[]) {
            // Arrays are wrapped as lists, and any other single value becomes a one-element list,
            // so "42" gives [42].
            values = java.util.Arrays.asList((Object[]) source);
        } else {
            values = java.util.Collections.singletonList(source);
        }
        for (Object value : values) {
            if (value == null || StringUtils.isBlank(value.toString())) {
                continue;
            }
            try {
                // Going through BigDecimal and longValueExact accepts "12.0" as 12 but rejects
                // "12.5" and values outside the long range with ArithmeticException; non-numeric
                // text raises NumberFormatException, and both are skipped.
                result.add(new java.math.BigDecimal(value.toString().trim()).longValueExact());
            } catch (NumberFormatException | ArithmeticException e) {
                // not a whole number: skipped
            }
        }
        return result;
    }

    /** Consecutive chunks of at most size elements. */
    public static List<List<JSONObject>> splitList(List<JSONObject> list, int size) {
        List<List<JSONObject>> result = new ArrayList<>(8);
        if (list == null || list.isEmpty()) {
            return result;
        }
        // A size of zero or less is treated as 1; otherwise i += 0 would never move the loop
        // forward.
        int step = Math.max(1, size);
        for (int i = 0; i < list.size(); i += step) {
            // Copying each subList keeps the chunks apart from the source list. For example, 5
            // elements with size 2 give [0,1], [2,3], [4].
            result.add(new ArrayList<>(list.subList(i, Math.min(i + step, list.size()))));
        }
        return result;
    }

    /** Groups the elements by the month (yyyyMM) of their date under dateKey, in order of first appearance; no date: key "". */
    public static Map<String, List<JSONObject>> splitListToMonth(List<JSONObject> list, String dateKey) {
        Map<String, List<JSONObject>> result = new LinkedHashMap<>();
        if (list == null) {
            return result;
        }
        for (JSONObject json : list) {
            String month = "";
            if (json != null) {
                Date date;
                try {
                    // getDate can throw on date text it cannot read, and DateUtils.stringToDate
                    // then tries the raw string instead.
                    date = json.getDate(dateKey);
                } catch (RuntimeException e) {
                    date = DateUtils.stringToDate(json.getString(dateKey));
                }
                if (date != null) {
                    month = DateUtils.format(date, "yyyyMM");
                }
            }
            // Null elements and rows without a date go under key "" together. The LinkedHashMap
            // keeps the months in the order they first appear.
            result.computeIfAbsent(month, k -> new ArrayList<>(16)).add(json);
        }
        return result;
    }

    /** Elements from (inclusive) to to (exclusive), bounds clamped to the array. */
    public static JSONArray subJSONArray(JSONArray array, int from, int to) {
        JSONArray result = new JSONArray();
        if (array == null) {
            return result;
        }
        int start = Math.max(0, from);
        // For example, with 5 elements, from -2 and to 10 become 0 and 5. When from is not below
        // to, the result is empty.
        int end = Math.min(array.size(), to);
        for (int i = start; i < end; i++) {
            result.add(array.get(i));
        }
        return result;
    }
}
