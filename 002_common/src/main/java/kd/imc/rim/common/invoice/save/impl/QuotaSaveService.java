/*
 * Maps a fixed-amount invoice: the parent fields and the shared head block, plus the place as a
 * plain string.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 定额发票，保存到 rim_inv_quota
 */
public class QuotaSaveService extends AbstractTypeSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        dynamicObject.set("place", invoiceJson.getString("place"));
    }
}
