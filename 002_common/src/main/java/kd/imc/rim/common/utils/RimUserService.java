package kd.imc.rim.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Users of the invoice assistant that are not (or not only) platform users: people scanning from a mobile
 * app or a third-party system. Rows of "rim_user": user_id (id in the calling system), resource (calling
 * system), user_type (e.g. "third" or the app type), open_id (the user's id in that app), name, createtime.
 */
public class RimUserService {

    private static final String ENTITY = "rim_user";

    private RimUserService() {
    }

    /**
     * The rim user of a third-party user: the row with this open id, created when there is none. Returns its
     * id.
     */
    public static Long createRimUser(String userId, String resource, String userType, String openId, String name) {
        // An empty open id never matches, so every such call creates a new row.
        DynamicObject user = findByOpenId(openId, userType);
        if (user == null) {
            user = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            user.set("user_id", userId);
            user.set("resource", resource);
            user.set("user_type", userType);
            user.set("open_id", openId);
            user.set("name", name);
            user.set("createtime", new Date());
            // The saved object is taken from the save result so its primary key is set.
            user = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{user})[0];
        }
        return DynamicObjectUtil.getDynamicObjectLongValue(user.getPkValue());
    }

    /**
     * The rim user of a mobile app user who authorised the app: the row with this open id; otherwise the
     * current rim user (oldRimUser) takes the open id when it has none yet; otherwise a new row.
     */
    public static Long createRimUser(Long oldRimUser, String userType, String openId, String name) {
        DynamicObject user = findByOpenId(openId, userType);
        if (user != null) {
            return DynamicObjectUtil.getDynamicObjectLongValue(user.getPkValue());
        }
        // The current user is reused only while it has no open id. A user already bound to another
        // open id stays as it is, and a new row is created.
        if (oldRimUser != null && oldRimUser > 0L) {
            DynamicObject old = BusinessDataServiceHelper.loadSingle(oldRimUser, ENTITY);
            if (old != null && StringUtils.isEmpty(old.getString("open_id"))) {
                old.set("user_type", userType);
                old.set("open_id", openId);
                old.set("name", name);
                SaveServiceHelper.save(new DynamicObject[]{old});
                return oldRimUser;
            }
        }
        // The new row has no user_id or resource.
        return createRimUser(null, null, userType, openId, name);
    }

    private static DynamicObject findByOpenId(String openId, String userType) {
        if (StringUtils.isEmpty(openId)) {
            return null;
        }
        QFilter filter = new QFilter("open_id", "=", openId);
        // With an empty userType, a row of any type with this open id matches.
        if (StringUtils.isNotEmpty(userType)) {
            filter.and(new QFilter("user_type", "=", userType));
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,user_id,resource,user_type,open_id,name",
                filter.toArray());
    }
}
