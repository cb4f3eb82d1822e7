/*
 * Maps an "other" receipt: parent and head fields, then title, the tax amount with totalTaxAmount
 * and taxAmount both passed to getAmount, and the seller and buyer names; no tax numbers or items
 * are stored.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 其他票据，保存到 rim_inv_other
 */
public class OtherSaveService extends AbstractTypeSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        dynamicObject.set("title", invoiceJson.getString("title"));
        dynamicObject.set("total_tax_amount", getAmount(invoiceJson, "totalTaxAmount", "taxAmount"));
        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
    }
}
