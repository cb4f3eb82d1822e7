/*
 * Maps an overseas invoice: parent and head fields, amounts through getAmount, currency id and
 * name, both parties' names, tax numbers and addresses, and finally the line items through
 * setItems.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 海外发票，保存到 rim_inv_oversea
 */
public class OverSeaSaveService extends AbstractTypeSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        dynamicObject.set("invoice_amount", getAmount(invoiceJson, "invoiceAmount", "amount"));
        dynamicObject.set("total_tax_amount", getAmount(invoiceJson, "totalTaxAmount", "taxAmount"));
        // The JSON key is currencyId but the column is currencyid, all lower case.
        dynamicObject.set("currencyid", invoiceJson.getString("currencyId"));
        dynamicObject.set("currency_name", invoiceJson.getString("currencyName"));
        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("saler_address", invoiceJson.getString("salerAddress"));
        dynamicObject.set("buyer_address", invoiceJson.getString("buyerAddress"));
        // Items are set after every head column; setInvoiceItemsValue is overridden below so this
        // type fills items through setItems.
        setInvoiceItemsValue(invoiceJson, dynamicObject);
    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        setItems(invoiceJson, dynamicObject);
    }
}
