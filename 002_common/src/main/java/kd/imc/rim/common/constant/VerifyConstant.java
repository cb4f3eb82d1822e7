package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 发票校验常量
 */
public class VerifyConstant {

    /**
     * Tip shown for an invoice that could not be saved and therefore cannot be imported.
     */
    public static String getForbidHtml() {
        // The default message goes through the same escaping as any other message.
        return getForbidHtml(ResManager.loadKDString("发票未入库，不可导入", "VerifyConstant_0", "imc-rim-common", new Object[0]));
    }

    /**
     * The same tip with the given error message, HTML-escaped.
     */
    public static String getForbidHtml(String errorMsg) {
        // Only the message is escaped. The surrounding paragraph markup is fixed and is rendered
        // as HTML.
        return "<p style=\"color:#fb2323;\">" + DynamicObjectUtil.htmlEncode(errorMsg) + "</p>";
    }
}
