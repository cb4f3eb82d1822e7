/*
 * Maps a taxi receipt: parent and head fields, then boarding and alighting times, mileage and
 * place, all copied as raw strings with no parsing, so a missing key leaves its column null.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 出租车票，保存到 rim_inv_taxi
 */
public class TaxiSaveService extends AbstractTypeSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        dynamicObject.set("time_get_on", invoiceJson.getString("timeGetOn"));
        dynamicObject.set("time_get_off", invoiceJson.getString("timeGetOff"));
        dynamicObject.set("mileage", invoiceJson.getString("mileage"));
        dynamicObject.set("place", invoiceJson.getString("place"));
    }
}
