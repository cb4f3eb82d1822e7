/*
 * Removes duplicates from a list of JSON objects and keeps the first object of each group in list
 * order. Two objects count as equal when the chosen fields hold the same text. Each object is
 * mapped to a key built from those field values, a set records the keys already seen, and only
 * objects whose key is new pass the filter.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class DistinctUtl {
    
    /**
     * @param jsonObjectList 待去重的数据
     * @param fieldNames 去重字段
     * @return
     */
    public static List<JSONObject> getUniqueJsonObjects(List<JSONObject> jsonObjectList, String ...fieldNames) {
        // A null fieldNames array or a null or empty list gives a new empty list. An empty but
        // non-null fieldNames array gives every object the key "", so only the first object is
        // kept.
        if(Objects.isNull(fieldNames) || CollectionUtils.isEmpty(jsonObjectList)) {
            return new ArrayList<>();
        }
        // seen.add returns false for a repeated key, which drops the later object; the stream is
        // sequential, so the earliest one in list order survives.
        Set<String> seen = new HashSet<>();
        return jsonObjectList.stream()
            .map(jsonObject -> {
                StringBuilder keyBuilder = new StringBuilder();
                // Each value is written with its length as a prefix, so {"a":"1","b":"23"} and
                // {"a":"12","b":"3"} get different keys; null and absent both count as "".
                for (String fieldName : fieldNames) {
                    Object value = jsonObject.getOrDefault(fieldName, "");
                    if(value == null) {
                        value = "";
                    }
                    // Comparison is by text, so the number 1 and the string "1" both give key 1:1
                    // and count as duplicates.
                    String text = value.toString();
                    keyBuilder.append(text.length()).append(':').append(text);
                }
                return new AbstractMap.SimpleEntry<>(keyBuilder.toString(), jsonObject);
            })
            .filter(entry -> seen.add(entry.getKey()))
            .map(Map.Entry::getValue)
            .collect(Collectors.toList());
    }

}
