// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Permissions read from the entity store. Entity "perm_userpermission", one row per grant:
 * {user: user id, org: org id (0 or absent = every org), app: app number, entity: entity/form number,
 * permitem: permission item id}. No matching row, no permission.
 */
public class PermissionServiceHelper {
    private static final String ENTITY = "perm_userpermission";

    /** 1 when the user holds the item on the entity in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        for (DynamicObject row : grants(userId, appId, entityNum, permItemId)) {
            long org = row.getLong("org");
            if (org == 0L || org == orgId) {
                return 1;
            }
        }
        return 0;
    }

    /** The orgs in which the user holds the item on the entity. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        boolean all = false;
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject row : grants(userId, appId, entityNum, permItemId)) {
            long org = row.getLong("org");
            if (org == 0L) {
                all = true;
            } else {
                orgs.add(org);
            }
        }
        boolean allOrgs = all;
        List<Long> list = Collections.unmodifiableList(new ArrayList<>(orgs));
        return new HasPermOrgResult() {
            @Override
            public boolean hasAllOrgPerm() {
                return allOrgs;
            }

            @Override
            public List<Long> getHasPermOrgs() {
                return list;
            }
        };
    }

    private static List<DynamicObject> grants(long userId, String appId, String entityNum, String permItemId) {
        if (appId == null || entityNum == null || permItemId == null) {
            return Collections.emptyList();
        }
        return QueryServiceHelper.query(ENTITY, "org", new QFilter[] { new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("entity", "=", entityNum),
                new QFilter("permitem", "=", permItemId) });
    }
}
