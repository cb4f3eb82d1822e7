/*
 * Maps a VAT withholding certificate: head block, buyer and seller names and tax numbers, then
 * invoice and tax amounts, each passed to getAmount with two key names.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 增值税代扣代缴完税凭证，保存到 rim_inv_withholding；购方为扣缴义务人，销方为被扣缴的开具方
 */
public class WithHoldSaveService extends AbstractTypeSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        // Buyer and seller columns are filled straight from the matching JSON keys with no
        // swapping, so which party lands where depends on how the JSON names them.
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        dynamicObject.set("invoice_amount", getAmount(invoiceJson, "invoiceAmount", "amount"));
        dynamicObject.set("total_tax_amount", getAmount(invoiceJson, "totalTaxAmount", "taxAmount"));
    }
}
