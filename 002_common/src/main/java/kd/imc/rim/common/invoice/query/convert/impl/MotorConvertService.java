/*
 * Converts motor vehicle sales invoices: everything the ordinary converter writes, including its
 * item rows and the setProxyMark step, followed by tax rate, vehicle, certificate and tax
 * authority fields.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 机动车销售统一发票转换服务类：在增值税发票字段之外增加车辆信息
 */
public class MotorConvertService extends OrdinaryConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // The ordinary detail step runs first, including item conversion, so the vehicle fields
        // are added on top of a complete ordinary result.
        super.setDetailField(result, fileObject);
        // A header-level tax rate; the ordinary converter writes a tax rate only on item rows.
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
        result.put("vehicleType", DynamicObjectUtil.fieldToString(fileObject.get("vehicle_type")));
        result.put("brandModel", DynamicObjectUtil.fieldToString(fileObject.get("brand_model")));
        result.put("originPlace", DynamicObjectUtil.fieldToString(fileObject.get("origin_place")));
        result.put("certificateNo", DynamicObjectUtil.fieldToString(fileObject.get("certificate_no")));
        result.put("importCertificateNo", DynamicObjectUtil.fieldToString(fileObject.get("import_certificate_no")));
        result.put("commodityInspectionNo", DynamicObjectUtil.fieldToString(fileObject.get("commodity_inspection_no")));
        result.put("engineNo", DynamicObjectUtil.fieldToString(fileObject.get("engine_no")));
        result.put("vehicleNo", DynamicObjectUtil.fieldToString(fileObject.get("vehicle_no")));
        // Tonnage and the passenger limit are written as plain text, with no format pattern.
        result.put("tonnage", DynamicObjectUtil.fieldToString(fileObject.get("tonnage")));
        result.put("limitPeople", DynamicObjectUtil.fieldToString(fileObject.get("limit_people")));
        // Tax authority name and code are written together with the payment certificate number
        // below.
        result.put("taxAuthorityName", DynamicObjectUtil.fieldToString(fileObject.get("tax_authority_name")));
        result.put("taxAuthorityCode", DynamicObjectUtil.fieldToString(fileObject.get("tax_authority_code")));
        result.put("taxPaymentCertificateNo", DynamicObjectUtil.fieldToString(fileObject.get("tax_payment_certificate_no")));
    }
}
