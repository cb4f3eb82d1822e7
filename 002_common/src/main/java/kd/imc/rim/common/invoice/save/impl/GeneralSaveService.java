/*
 * Copies a general machine-printed or road-toll invoice from JSON onto its entity: inherited and
 * head fields first, then check code, amounts, buyer and seller, and the road entrance, exit and
 * time as plain strings.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通用机打发票（纸质、电子）及过路桥费发票，保存到 rim_inv_general
 */
public class GeneralSaveService extends AbstractTypeSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        dynamicObject.set("check_code", invoiceJson.getString("checkCode"));
        // getAmount is given two key names for each amount, invoiceAmount and amount here; the tax
        // amount below does the same with totalTaxAmount and taxAmount.
        dynamicObject.set("invoice_amount", getAmount(invoiceJson, "invoiceAmount", "amount"));
        dynamicObject.set("total_tax_amount", getAmount(invoiceJson, "totalTaxAmount", "taxAmount"));
        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        // 过路桥费：入口、出口、通行时间
        dynamicObject.set("entrance", invoiceJson.getString("entrance"));
        dynamicObject.set("exit", invoiceJson.getString("exit"));
        // time is stored as the raw string, not parsed into a date.
        dynamicObject.set("time", invoiceJson.getString("time"));
    }
}
