/*
 * Converts toll electronic invoices like ordinary ones but extends each item row with the plate,
 * vehicle type and passage start and end dates.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 通行费电子发票转换服务类：明细增加车牌号、类型和通行日期起止
 */
public class TollConvertService extends OrdinaryConvertService {

    @Override
    protected JSONObject convertItem(Map<String, Object> map) {
        // Starts from the ordinary row, so every ordinary item key is kept and the vehicle keys
        // are added on top.
        JSONObject item = super.convertItem(map);
        item.put("vehPlate", DynamicObjectUtil.fieldToString(map.get("veh_plate")));
        item.put("vehicleType", DynamicObjectUtil.fieldToString(map.get("vehicle_type")));
        // Start and end dates are formatted date-only, as yyyy-MM-dd.
        item.put("startDate", DynamicObjectUtil.fieldToString(map.get("start_date"), "yyyy-MM-dd"));
        item.put("endDate", DynamicObjectUtil.fieldToString(map.get("end_date"), "yyyy-MM-dd"));
        return item;
    }
}
