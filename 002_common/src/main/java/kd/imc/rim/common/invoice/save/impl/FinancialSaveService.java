/*
 * Maps a fiscal e-receipt JSON onto its entity: parent fields, the shared head block, check code,
 * invoicing and payer party codes and names, payee and reviewer, and finally the item lines.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财政电子票据，保存到 rim_inv_financial
 */
public class FinancialSaveService extends AbstractTypeSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        dynamicObject.set("check_code", invoiceJson.getString("checkCode"));
        dynamicObject.set("invoicing_party_code", invoiceJson.getString("invoicingPartyCode"));
        dynamicObject.set("invoicing_party_name", invoiceJson.getString("invoicingPartyName"));
        dynamicObject.set("payer_party_code", invoiceJson.getString("payerPartyCode"));
        dynamicObject.set("payer_party_name", invoiceJson.getString("payerPartyName"));
        dynamicObject.set("payee", invoiceJson.getString("payee"));
        dynamicObject.set("reviewer", invoiceJson.getString("reviewer"));
        // Items are written last, after every head column; setInvoiceItemsValue is overridden
        // below so that this type fills items through setItems.
        setInvoiceItemsValue(invoiceJson, dynamicObject);
    }

    /**
     * Overridden so item filling for this type goes through setItems.
     */
    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        setItems(invoiceJson, dynamicObject);
    }
}
