package kd.imc.rim.common.h5;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

/**
 * Helpers shared by the mobile (H5) form plug-ins.
 */
public class H5PluginService {

    private static final String BASE_URL = "baseUrl";
    private static final String BUSINESS_PARAM = "businessParam";

    /**
     * The address the mobile client reached the server by: the page's "baseUrl" parameter when
     * its opener passed one, otherwise the client context path of the current request.
     */
    public static String getBaseUrl(IFormView view) {
        if (view != null && view.getFormShowParameter() != null) {
            Object baseUrl = view.getFormShowParameter().getCustomParam(BASE_URL);
            // An empty string counts as not passed and falls back to the request context.
            if (baseUrl != null && StringUtils.isNotEmpty(baseUrl.toString())) {
                return baseUrl.toString();
            }
        }
        // Needs a current RequestContext, so this must run on a request thread.
        return RequestContext.get().getClientFullContextPath();
    }

    /**
     * Hands the page's business parameters (bill, org, source of the invoice assistant) on to
     * the parameters of a child page, which reads them under "businessParam".
     */
    public static void setCommonParam(Map<String, Object> customParams, JSONObject businessParam) {
        if (customParams == null || businessParam == null) {
            return;
        }
        // Replaces any businessParam already in the map. The same JSONObject is stored, so later
        // changes to it show in the child's parameters.
        customParams.put(BUSINESS_PARAM, businessParam);
    }
}
