/*
 * Converts train refund voucher records by adding the voucher number, train number, stations,
 * passenger and ID number to the inherited detail fields; no item rows are converted.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 火车票退票凭证转换服务类
 */
public class TrainRefundConvertService extends AbstractTypeConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Inherited detail fields are written first.
        super.setDetailField(result, fileObject);
        result.put("number", DynamicObjectUtil.fieldToString(fileObject.get("number")));
        result.put("trainNum", DynamicObjectUtil.fieldToString(fileObject.get("train_num")));
        result.put("stationGetOn", DynamicObjectUtil.fieldToString(fileObject.get("station_get_on")));
        result.put("stationGetOff", DynamicObjectUtil.fieldToString(fileObject.get("station_get_off")));
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("passenger_name")));
        // customer_id_no is written under both customerIdNo and customerIdentityNum.
        result.put("customerIdNo", DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no")));
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no")));
    }
}
