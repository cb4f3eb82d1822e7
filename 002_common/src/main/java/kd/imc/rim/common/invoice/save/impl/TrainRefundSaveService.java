/*
 * Maps a train refund voucher: fillCodeAndNo puts the voucher number into invoiceNo, and
 * setInvoiceFieldValue stores the head block, that number, train, stations, passenger and the
 * passenger's ID.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 火车票退票凭证，保存到 rim_inv_train_refund；凭证号码作发票号码
 */
public class TrainRefundSaveService extends AbstractTypeSaveService {

    @Override
    protected void fillCodeAndNo(JSONObject invoiceJson) {
        // Only the number is filled; no source is given for invoiceCode.
        putIfEmpty(invoiceJson, "invoiceNo", "number");
    }

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        dynamicObject.set("number", getJSONValue(invoiceJson, String.class, "number", "invoiceNo"));
        dynamicObject.set("train_num", invoiceJson.getString("trainNum"));
        dynamicObject.set("station_get_on", invoiceJson.getString("stationGetOn"));
        dynamicObject.set("station_get_off", invoiceJson.getString("stationGetOff"));
        dynamicObject.set("passenger_name", invoiceJson.getString("passengerName"));
        // customerIdNo and customerIdentityNum are both passed as keys; train and transport
        // tickets read this column the same way.
        dynamicObject.set("customer_id_no", getJSONValue(invoiceJson, String.class, "customerIdNo", "customerIdentityNum"));
    }
}
