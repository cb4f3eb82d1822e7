/*
 * Extends the VAT item mapping for toll e-invoices: each item gets the plate and vehicle type as
 * strings and the start and end dates converted to Date through getObject.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通行费电子发票，保存到 rim_inv_toll；明细带车牌号和通行起止日期
 */
public class TollSaveService extends AbstractVatSaveService {

    @Override
    protected void setItemValue(JSONObject itemJson, DynamicObject itemObject, Map<String, String> nameMap) {
        // The parent item mapping runs first, so these four columns are set on top of it.
        super.setItemValue(itemJson, itemObject, nameMap);
        itemObject.set("veh_plate", itemJson.getString("vehPlate"));
        itemObject.set("vehicle_type", itemJson.getString("vehicleType"));
        itemObject.set("start_date", getObject(itemJson, "startDate", Date.class));
        itemObject.set("end_date", getObject(itemJson, "endDate", Date.class));
    }
}
