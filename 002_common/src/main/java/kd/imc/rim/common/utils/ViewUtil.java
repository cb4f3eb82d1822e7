package kd.imc.rim.common.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Result messages of batch operations.
 */
public class ViewUtil {

    public static final String LINE_SEPARATOR = "\r\n";

    private ViewUtil() {
    }

    /**
     * Shows the result of a batch operation: title, success and failure counts, then the message lines.
     * A success notification when nothing failed, an error notification otherwise.
     */
    public static void showMessage(AbstractFormPlugin plugin, String title, String message, int successCount,
            int failCount) {
        StringBuilder text = new StringBuilder();
        if (StringUtils.isNotEmpty(title)) {
            text.append(title).append(LINE_SEPARATOR);
        }
        // The counts are always shown, even 0 and 0. The positional %1$s and %2$s let a translated
        // text reorder them.
        text.append(String.format(ResManager.loadKDString("成功%1$s条，失败%2$s条", "ViewUtil_0", "imc-rim-common"),
                successCount, failCount));
        if (StringUtils.isNotBlank(message)) {
            text.append(LINE_SEPARATOR).append(message);
        }
        // A single failure turns the whole notice into an error, even when other rows succeeded.
        if (failCount > 0) {
            plugin.getView().showErrorNotification(text.toString());
        } else {
            plugin.getView().showSuccessNotification(text.toString());
        }
    }
}
