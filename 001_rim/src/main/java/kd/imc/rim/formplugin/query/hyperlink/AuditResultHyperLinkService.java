/*
 * Link handler for the audit-result column: it verifies the clicked invoice again and shows the
 * result in a modal rim_inv_verify_result form, passing the verification output as a JSON string
 * custom param.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 校验结果超链接：对该行发票执行校验，打开校验结果页面
 */
public class AuditResultHyperLinkService extends InvoiceOperateService {

    public AuditResultHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        // The primary key is converted to Long through the shared helper, whatever boxed type the
        // list row holds.
        Long id = DynamicObjectUtil.getDynamicObjectLongValue(listSelectedRow.getPrimaryKeyValue());
        // Verifies only this one main id, with an empty option map and the flag set to true. The
        // returned array is what the result form receives.
        JSONArray invoices = VerifyUtil.verifyByMainIds(new HashMap<>(), Collections.singletonList(id), true);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("rim_inv_verify_result");
        showParameter.setCaption(ResManager.loadKDString("校验结果", "AuditResultHyperLinkService_0", "imc-rim-formplugin"));
        // A null result is sent as the text "[]", so the form always gets a JSON array string.
        showParameter.setCustomParam("invoices", invoices == null ? "[]" : invoices.toJSONString());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }
}
