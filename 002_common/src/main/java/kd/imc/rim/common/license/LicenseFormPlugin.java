package kd.imc.rim.common.license;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.LicenseCheckResult;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base of the invoice forms that need a licence of the invoice application: before the form opens
 * the licence server is asked whether the current user holds one, and the opening is cancelled
 * with the server's message when it does not.
 */
public class LicenseFormPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(LicenseFormPlugin.class);

    private static final String APP_NUMBER = "rim";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The parent handler runs first. The licence is then checked for the user of the current
        // request.
        super.preOpenForm(e);
        String userId = RequestContext.get().getUserId();
        LicenseCheckResult result = LicenseServiceHelper.check(APP_NUMBER, userId);
        // A null check result is treated as not passed, and the form is then cancelled with a null
        // message.
        if (result == null || !result.isPassed()) {
            String message = result == null ? null : result.getMessage();
            LOGGER.info("许可校验未通过，用户:{}，{}", userId, message);
            e.setCancel(true);
            e.setCancelMessage(message);
        }
    }
}
