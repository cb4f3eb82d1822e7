/*
 * Sends the current invoice and attachment selection from the mobile home page to the waiting
 * assistant page or bill, then clears the selection. It reads both selections, picks a target key
 * from the custom params, and publishes one JSON message to both the cache and the message sender.
 * It stops with a tip when nothing is selected or no target is known.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 导入单据：把已选发票和附件推送给发票助手页面（或单据），推送后清空已选
 */
public class PushPcOperateService extends SelectedInvoiceOperateService {

    public PushPcOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    public void operate() {
        List<Long> invoiceIds = getSelectedIds();
        // Attachment IDs are read through the attachment subclass, so both selections come from
        // the same home page key.
        List<Long> attachIds = new SelectedAttachOperateService(type, plugin).getSelectedIds();
        if (invoiceIds.isEmpty() && attachIds.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有已选数据", "SelectedInvoiceOperateService_0",
                    "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        Map<String, Object> params = getCustomParams();
        // fpzsPageId wins whenever it is present; linkKey is used only when fpzsPageId is null. A
        // blank fpzsPageId therefore ends in the not-found tip.
        Object target = params.get("fpzsPageId") != null ? params.get("fpzsPageId") : params.get("linkKey");
        if (target == null || StringUtils.isEmpty(target.toString())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("未找到需要导入的单据", "PushPcOperateService_0",
                    "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }
        JSONObject data = new JSONObject();
        data.put("invoiceData", invoiceIds);
        data.put("attachIds", attachIds);
        JSONObject message = new JSONObject();
        message.put("resource", "mobile");
        message.put("data", data);
        String linkKey = target.toString();
        // 轮询模式的页面从缓存读取推送消息
        CacheHelper.put(linkKey, message.toJSONString(), 120);
        // The same JSON is also published on the message channel keyed by the target.
        MsgSendFactory.getSender().send(linkKey, message.toJSONString());
        // The selection is cleared only after the message is stored and sent, so both early
        // returns leave it intact.
        clearCache();
        plugin.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "PushPcOperateService_1",
                "imc-rim-formplugin", new Object[0]));
    }
}
