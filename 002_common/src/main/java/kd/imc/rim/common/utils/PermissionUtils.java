package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;

/**
 * Permission checks of the invoice application (app "rim").
 */
public class PermissionUtils {

    private static final Log LOGGER = LogFactory.getLog(PermissionUtils.class);

    public static final String APP_ID = "rim";

    private PermissionUtils() {
    }

    /**
     * Stops the operation (KDBizException) when the current user lacks the permission item on the plug-in's
     * entity in the current org.
     */
    public static void checkPermission(AbstractFormPlugin plugin, RimPermItemEnum item, String buttonKey) {
        RequestContext rc = RequestContext.get();
        String entity = plugin.getView().getEntityId();
        // The context user id is a string; a non-numeric id throws NumberFormatException before
        // any check is made.
        int perm = PermissionServiceHelper.checkPermission(Long.parseLong(rc.getUserId()), rc.getOrgId(), APP_ID,
                entity, item.getPermItemId());
        // Any result of 0 or below counts as denied; only a positive result lets the operation go
        // on.
        if (perm <= 0) {
            LOGGER.info("no permission {} on {} for button {}, user {}", item.getPermItemId(), entity, buttonKey,
                    rc.getUserId());
            // The message names the permission item, using the localized resource text.
            throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s”的操作权限", "PermissionUtils_0",
                    "imc-rim-common"), item.getName()));
        }
    }

    /** The orgs in which the current user holds permItem on entity. */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entity, String permItem) {
        RequestContext rc = RequestContext.get();
        // All orgs are returned; the result is not limited to the current org.
        return PermissionServiceHelper.getAllPermOrgs(Long.parseLong(rc.getUserId()), APP_ID, entity, permItem);
    }
}
