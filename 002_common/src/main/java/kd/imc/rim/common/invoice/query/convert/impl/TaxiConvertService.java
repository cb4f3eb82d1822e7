/*
 * Converts taxi ticket records by adding the place, boarding and alighting times and mileage to
 * the inherited detail fields; no item rows are converted.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 出租车票转换服务类
 */
public class TaxiConvertService extends AbstractTypeConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("place", DynamicObjectUtil.fieldToString(fileObject.get("place")));
        // Boarding and alighting times use no format pattern, so their text is the default
        // fieldToString output.
        result.put("timeGetOn", DynamicObjectUtil.fieldToString(fileObject.get("time_get_on")));
        result.put("timeGetOff", DynamicObjectUtil.fieldToString(fileObject.get("time_get_off")));
        result.put("mileage", DynamicObjectUtil.fieldToString(fileObject.get("mileage")));
    }
}
