/*
 * Maps a train ticket. fillCodeAndNo fills invoiceCode from trainNum and invoiceNo from sequenceNo
 * or printingSequenceNo, so the ticket carries a code and number like a VAT invoice.
 * setInvoiceFieldValue then stores the head block, ticket fields, travel date as a Date, tax rate
 * as a BigDecimal and the tax amount.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 火车票，保存到 rim_inv_train；车次作发票代码、票面序号作发票号码
 */
public class TrainSaveService extends AbstractTypeSaveService {

    @Override
    protected void fillCodeAndNo(JSONObject invoiceJson) {
        putIfEmpty(invoiceJson, "invoiceCode", "trainNum");
        // Two source keys are passed for the number; sequence_no below is read from the same two
        // keys, keeping that column in line with invoiceNo.
        putIfEmpty(invoiceJson, "invoiceNo", "sequenceNo", "printingSequenceNo");
    }

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        dynamicObject.set("train_num", invoiceJson.getString("trainNum"));
        dynamicObject.set("sequence_no", getJSONValue(invoiceJson, String.class, "sequenceNo", "printingSequenceNo"));
        // Read as a Date from travelDate or trainTime, unlike the station and passenger columns,
        // which are raw strings.
        dynamicObject.set("travel_date", getJSONValue(invoiceJson, Date.class, "travelDate", "trainTime"));
        dynamicObject.set("seat_grade", getJSONValue(invoiceJson, String.class, "seatGrade", "seat"));
        dynamicObject.set("station_get_on", invoiceJson.getString("stationGetOn"));
        dynamicObject.set("station_get_off", invoiceJson.getString("stationGetOff"));
        dynamicObject.set("passenger_name", invoiceJson.getString("passengerName"));
        dynamicObject.set("customer_id_no", getJSONValue(invoiceJson, String.class, "customerIdNo", "customerIdentityNum"));
        dynamicObject.set("business_type", invoiceJson.getString("businessType"));
        // 可抵扣税额在采集时按开票日期计算后放入 totalTaxAmount/taxAmount
        dynamicObject.set("tax_rate", getJSONValue(invoiceJson, BigDecimal.class, "taxRate"));
        dynamicObject.set("total_tax_amount", getAmount(invoiceJson, "totalTaxAmount", "taxAmount"));
    }
}
