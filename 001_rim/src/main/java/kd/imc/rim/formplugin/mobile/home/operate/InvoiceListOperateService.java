package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票列表：打开个人发票列表选择发票，选择的发票加入已选
 */
public class InvoiceListOperateService extends HandworkOperateService {

    public InvoiceListOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFormId() {
        return "rim_mobile_invoice_list";
    }
}
