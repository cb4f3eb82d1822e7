/*
 * Reuses the handwork open-and-collect flow with only the form changed, so invoices returned by
 * rim_mobile_bill_detail join the selection.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 单据明细：打开单据的发票明细页面，选择的发票加入已选
 */
public class DdOperateService extends HandworkOperateService {

    public DdOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFormId() {
        return "rim_mobile_bill_detail";
    }
}
