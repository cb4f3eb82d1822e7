/*
 * Maps a coach or ship ticket: head block, stations, passenger and ID, then the insurance premium
 * and tax amount through getAmount and the tax rate as a BigDecimal.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 公路汽车票、轮船票，保存到 rim_inv_transport
 */
public class TransportSaveService extends AbstractTypeSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        dynamicObject.set("station_get_on", invoiceJson.getString("stationGetOn"));
        dynamicObject.set("station_get_off", invoiceJson.getString("stationGetOff"));
        dynamicObject.set("passenger_name", invoiceJson.getString("passengerName"));
        dynamicObject.set("customer_id_no", getJSONValue(invoiceJson, String.class, "customerIdNo", "customerIdentityNum"));
        // Only one key is passed here, unlike the tax amount below, which gets two.
        dynamicObject.set("insurance_premium", getAmount(invoiceJson, "insurancePremium"));
        dynamicObject.set("tax_rate", getJSONValue(invoiceJson, BigDecimal.class, "taxRate"));
        dynamicObject.set("total_tax_amount", getAmount(invoiceJson, "totalTaxAmount", "taxAmount"));
    }
}
