/*
 * Opens the rim_invoice_tag form through the RelayInvoiceService flow and writes the returned tag
 * onto every selected invoice. getFormParams pre-fills the current tag only for a single
 * selection. afterReturn accepts either a map holding "tag" or a bare value.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 维护标注：打开标注页面，返回的标注（tag）写入所选发票
 */
public class EditTagOperateService extends RelayInvoiceService {

    public EditTagOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFormId() {
        return "rim_invoice_tag";
    }

    @Override
    protected Map<String, Object> getFormParams(List<Long> ids) {
        Map<String, Object> params = super.getFormParams(ids);
        // With several invoices selected there is no single current tag, so the form opens without
        // one.
        if (ids.size() == 1) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,tag", new QFilter("id", "=", ids.get(0)).toArray());
            params.put("tag", invoice == null ? null : invoice.getString("tag"));
        }
        return params;
    }

    @Override
    protected boolean afterReturn(Object returnData, List<Long> ids) {
        Object tag = returnData instanceof Map ? ((Map<?, ?>) returnData).get("tag") : returnData;
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,tag", new QFilter("id", "in", ids).toArray());
        for (DynamicObject invoice : invoices) {
            // A null return, or a map without "tag", clears the tag on all selected invoices. Any
            // other value is stored as its toString().
            invoice.set("tag", tag == null ? null : tag.toString());
        }
        SaveServiceHelper.save(invoices);
        return true;
    }
}
