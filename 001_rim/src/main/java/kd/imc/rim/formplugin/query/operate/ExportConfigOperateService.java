/*
 * Opens the rim_export_config form as a modal. It passes on the list's own querytype and
 * invoicetype parameters, so the template being edited matches the current list. No selection or
 * permission check is made. A parameter the list lacks is passed as null.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 设置导出模板：打开当前查询类型、发票类型的导出模板设置页面
 */
public class ExportConfigOperateService extends InvoiceOperateService {

    public ExportConfigOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        Map<String, Object> listParams = plugin.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> params = new HashMap<>(4);
        params.put("querytype", listParams.get("querytype"));
        params.put("invoicetype", listParams.get("invoicetype"));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("rim_export_config");
        showParameter.setCaption(getItemName(type));
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }
}
