/*
 * Opens rim_fpzs_main modally in personTicket mode for the current org, captioned with the item
 * name, and refreshes the list when that form closes.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票采集（个人票夹）：打开个人票夹方式的发票助手，关闭后刷新列表
 */
public class CollectInvoiceService extends InvoiceOperateService {

    public CollectInvoiceService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        Map<String, Object> params = new HashMap<>(4);
        params.put("billType", "personTicket");
        // The org comes from the request context, not from the list or the selection.
        params.put("orgId", RequestContext.get().getOrgId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("rim_fpzs_main");
        showParameter.setCaption(getItemName(type));
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is the operation type, which the list plugin uses to route the close back
        // to this operation type.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Any close carrying this action id triggers a refresh, whatever the return data.
        if (type.equals(closedCallBackEvent.getActionId())) {
            plugin.getView().invokeOperation("refresh");
        }
    }
}
