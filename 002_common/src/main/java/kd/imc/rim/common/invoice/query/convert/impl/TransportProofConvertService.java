/*
 * Converts road bus and ship ticket records by adding the stations, passenger, ID number,
 * insurance premium and tax rate to the inherited detail fields; no item rows are converted.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 公路汽车票、轮船票转换服务类
 */
public class TransportProofConvertService extends AbstractTypeConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Inherited detail fields are written first.
        super.setDetailField(result, fileObject);
        result.put("stationGetOn", DynamicObjectUtil.fieldToString(fileObject.get("station_get_on")));
        result.put("stationGetOff", DynamicObjectUtil.fieldToString(fileObject.get("station_get_off")));
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("passenger_name")));
        // customer_id_no is written under both customerIdNo and customerIdentityNum.
        result.put("customerIdNo", DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no")));
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no")));
        // Premium and tax rate are written as plain strings, with no format pattern.
        result.put("insurancePremium", DynamicObjectUtil.fieldToString(fileObject.get("insurance_premium")));
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
    }
}
