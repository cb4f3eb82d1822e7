/*
 * Opens the tag-choice form for the selected invoices. Their ids are split by check_status into
 * mainIds and uncheckIds, and the form id and params are supplied to the RelayInvoiceService
 * parent.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维护标签：打开发票标签选择页面（已查验的传 mainIds，其他传 uncheckIds），标签由页面保存
 */
public class ClassInvoiceService extends RelayInvoiceService {

    public ClassInvoiceService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFormId() {
        return "rim_chose_invoice_class";
    }

    @Override
    protected Map<String, Object> getFormParams(List<Long> ids) {
        List<String> mainIds = new ArrayList<>(ids.size());
        List<String> uncheckIds = new ArrayList<>(ids.size());
        // Ids not found in rim_invoice are left out of both lists. Ids are passed as strings.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "id,check_status", new QFilter("id", "in", ids).toArray())) {
            // Only check_status 1 goes to mainIds. Null or any other value goes to uncheckIds.
            if ("1".equals(invoice.getString("check_status"))) {
                mainIds.add(invoice.getString("id"));
            } else {
                uncheckIds.add(invoice.getString("id"));
            }
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("mainIds", mainIds);
        params.put("uncheckIds", uncheckIds);
        return params;
    }
}
