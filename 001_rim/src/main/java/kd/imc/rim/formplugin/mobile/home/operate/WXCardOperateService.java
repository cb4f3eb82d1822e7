/*
 * Opens the rim_mobile_wxcard mobile form with the WEIXIN collect type and a websocket id resolved
 * from the indexPageId custom param, reusing the handwork operation's form handling from its
 * parent.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.CollectTypeEnum;

/**
 * 微信卡包：打开卡包选择页面；选中的卡券由页面推送 updateSelected，首页保存后关闭该页面（frame_page_id）
 */
public class WXCardOperateService extends HandworkOperateService {

    public WXCardOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFormId() {
        return "rim_mobile_wxcard";
    }

    @Override
    public void operate() {
        Map<String, Object> params = new HashMap<>(8);
        params.put("collectType", CollectTypeEnum.WEIXIN.getCode());
        // indexPageId is read from this operation's custom params and cast to String before the
        // parent resolves the websocket id from it.
        params.put("indexWebsocketId", getIndexWebsocketId((String) getCustomParams().get("indexPageId")));
        String framePageId = showMobileForm(getFormId(), params).getPageId();
        // The opened page id goes into the host plugin's page cache, which outlives this service
        // instance.
        plugin.getPageCache().put(CACHE_IFRAME_PAGE_ID, framePageId);
    }
}
