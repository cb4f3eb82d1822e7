/*
 * Fills an electronic invoice entity from the collected JSON: the inherited VAT mapping runs
 * first, then four extra seller columns are copied as plain strings, so a key missing from the
 * JSON leaves its column null.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数电票（普通发票、增值税专用发票），保存到 rim_inv_electric；数电票没有发票代码，按号码查重
 */
public class ElectricSaveService extends AbstractVatSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // Runs before the extra fields, so these four setters are applied on top of the parent's
        // mapping.
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        // 原销方（红冲、差额等场景）与代征方信息
        dynamicObject.set("original_saler_tax_no", invoiceJson.getString("originalSalerTaxNo"));
        dynamicObject.set("original_saler_name", invoiceJson.getString("originalSalerName"));
        dynamicObject.set("proxy_saler_tax_no", invoiceJson.getString("proxySalerTaxNo"));
        dynamicObject.set("proxy_saler_name", invoiceJson.getString("proxySalerName"));
    }
}
