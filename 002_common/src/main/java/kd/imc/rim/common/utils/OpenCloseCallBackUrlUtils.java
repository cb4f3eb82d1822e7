package kd.imc.rim.common.utils;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Opens the page the calling system gave as "closedCallBackUrl" once the invoice assistant has pushed its
 * data, through the page's custom control that opens URLs in the browser.
 */
public class OpenCloseCallBackUrlUtils {

    private OpenCloseCallBackUrlUtils() {
    }

    /**
     * Does nothing when params hold no non-blank "closedCallBackUrl" or the page has no control
     * under controlKey.
     */
    public static void openCloseCallBackUrl(AbstractFormPlugin plugin, String controlKey, Map<String, Object> params) {
        Object url = params == null ? null : params.get("closedCallBackUrl");
        if (url == null || StringUtils.isBlank(url.toString())) {
            return;
        }
        CustomControl control = plugin.getControl(controlKey);
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("url", url.toString());
        data.put("openType", "self");
        // a new value each time, so the same URL opens again
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }
}
