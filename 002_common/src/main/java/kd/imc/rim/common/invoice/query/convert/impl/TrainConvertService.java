/*
 * Converts train ticket records: after the inherited detail fields it adds the train number,
 * sequence number, seat, stations, passenger, ID number, travel date, business type and tax rate.
 * Three stored columns, sequence_no, seat_grade and customer_id_no, are each written under two
 * keys.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 火车票转换服务类：印刷序号、席别、身份证号同时以入库键和展示键返回
 */
public class TrainConvertService extends AbstractTypeConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("trainNum", DynamicObjectUtil.fieldToString(fileObject.get("train_num")));
        // sequence_no is also exposed as printingSequenceNo.
        result.put("sequenceNo", DynamicObjectUtil.fieldToString(fileObject.get("sequence_no")));
        result.put("printingSequenceNo", DynamicObjectUtil.fieldToString(fileObject.get("sequence_no")));
        // seat_grade is also exposed as seat; unlike the air converter, no seat name is derived
        // from it.
        result.put("seatGrade", DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));
        result.put("seat", DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));
        result.put("stationGetOn", DynamicObjectUtil.fieldToString(fileObject.get("station_get_on")));
        result.put("stationGetOff", DynamicObjectUtil.fieldToString(fileObject.get("station_get_off")));
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("passenger_name")));
        // customer_id_no is also exposed as customerIdentityNum.
        result.put("customerIdNo", DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no")));
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no")));
        // Travel date is formatted date-only, as yyyy-MM-dd.
        result.put("travelDate", DynamicObjectUtil.fieldToString(fileObject.get("travel_date"), "yyyy-MM-dd"));
        result.put("businessType", DynamicObjectUtil.fieldToString(fileObject.get("business_type")));
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
    }
}
