/*
 * Leaves the mobile home page: it hands the page's custom params to the close-callback opener when
 * a callback URL was supplied, and closes the view otherwise.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.OpenCloseCallBackUrlUtils;

/**
 * 返回：打开调用方给的回调地址（closedCallBackUrl），没有回调地址时关闭页面
 */
public class BackOperateService extends AbstractOperateService {

    public BackOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        Map<String, Object> params = getCustomParams();
        Object url = params.get("closedCallBackUrl");
        // A key that is present but blank counts as absent, so the page simply closes.
        if (url != null && StringUtils.isNotEmpty(url.toString())) {
            // The whole custom param map is passed on, not only the URL.
            OpenCloseCallBackUrlUtils.openCloseCallBackUrl(plugin, "custom_open_url", params);
        } else {
            plugin.getView().close();
        }
    }
}
