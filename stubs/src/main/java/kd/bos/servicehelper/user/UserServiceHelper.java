// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Users read from the entity store. Entity "bos_user", rows {id, number, name, picturefield}
 * (picturefield: avatar path on the file server, or an http URL).
 */
public class UserServiceHelper {

    /** One map per user found, in the order of ids: id, number, name (ILocaleString), picturefield. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (userIds == null || userIds.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id,number,name,picturefield",
                new QFilter[] { new QFilter("id", "in", new ArrayList<>(userIds)) })) {
            byId.put(row.getLong("id"), row);
        }
        for (Long id : userIds) {
            DynamicObject row = id == null ? null : byId.get(id);
            if (row == null) {
                continue;
            }
            Map<String, Object> user = new HashMap<>();
            user.put("id", row.getLong("id"));
            user.put("number", row.getString("number"));
            Object name = row.get("name");
            user.put("name", name == null || name instanceof ILocaleString ? name : new LocaleString(String.valueOf(name)));
            user.put("picturefield", row.getString("picturefield"));
            result.add(user);
        }
        return result;
    }
}
