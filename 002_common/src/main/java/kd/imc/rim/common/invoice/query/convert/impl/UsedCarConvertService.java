/*
 * Converts used-car sales invoices: the full ordinary invoice output, including item rows,
 * followed by plate, registration, vehicle and transfer office fields, and the business unit and
 * market names with their tax numbers.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 二手车销售统一发票转换服务类：在增值税发票字段之外增加车辆与经营单位、二手车市场信息
 */
public class UsedCarConvertService extends OrdinaryConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // The ordinary detail step runs first, including item conversion and setProxyMark.
        super.setDetailField(result, fileObject);
        result.put("licensePlate", DynamicObjectUtil.fieldToString(fileObject.get("license_plate")));
        result.put("registrationNo", DynamicObjectUtil.fieldToString(fileObject.get("registration_no")));
        result.put("vehicleType", DynamicObjectUtil.fieldToString(fileObject.get("vehicle_type")));
        result.put("brandModel", DynamicObjectUtil.fieldToString(fileObject.get("brand_model")));
        result.put("vehicleNo", DynamicObjectUtil.fieldToString(fileObject.get("vehicle_no")));
        result.put("transferVehicleOffice", DynamicObjectUtil.fieldToString(fileObject.get("transfer_vehicle_office")));
        // The business unit name and tax number are written as a pair, as are the lemon_market
        // columns below.
        result.put("businessUnit", DynamicObjectUtil.fieldToString(fileObject.get("business_unit")));
        result.put("businessUnitTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("business_unit_tax_no")));
        result.put("lemonMarket", DynamicObjectUtil.fieldToString(fileObject.get("lemon_market")));
        result.put("lemonMarketTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("lemon_market_tax_no")));
    }
}
