/*
 * Extends the VAT mapping for motor-vehicle sales invoices: after the parent sets the common
 * fields, it copies the tax rate as a BigDecimal and the buyer ID, seller contact and bank,
 * vehicle, certificate, inspection, engine and tax-authority fields. Most are plain strings; four
 * columns go through getJSONValue, three of them with two key names each.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 机动车销售统一发票，保存到 rim_inv_motor；除增值税票面字段外保存车辆信息
 */
public class MotorSaveService extends AbstractVatSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        // Read as BigDecimal rather than a string so the rate keeps its decimal value.
        dynamicObject.set("tax_rate", getJSONValue(invoiceJson, BigDecimal.class, "taxRate"));
        dynamicObject.set("buyer_id_no", invoiceJson.getString("buyerIdNo"));
        dynamicObject.set("saler_address", invoiceJson.getString("salerAddress"));
        dynamicObject.set("saler_phone", invoiceJson.getString("salerPhone"));
        dynamicObject.set("saler_bank_name", invoiceJson.getString("salerBankName"));
        dynamicObject.set("vehicle_type", invoiceJson.getString("vehicleType"));
        dynamicObject.set("brand_model", invoiceJson.getString("brandModel"));
        // Two key names are passed, origin and originPlace; the inspection and tax-payment
        // certificate columns below are read the same way.
        dynamicObject.set("origin_place", getJSONValue(invoiceJson, String.class, "origin", "originPlace"));
        dynamicObject.set("certificate_no", invoiceJson.getString("certificateNo"));
        dynamicObject.set("import_certificate_no", invoiceJson.getString("importCertificateNo"));
        dynamicObject.set("commodity_inspection_no", getJSONValue(invoiceJson, String.class, "inspectionNo", "commodityInspectionNo"));
        dynamicObject.set("engine_no", invoiceJson.getString("engineNo"));
        dynamicObject.set("vehicle_no", invoiceJson.getString("vehicleNo"));
        // Tonnage and passenger limit are stored as raw strings, not parsed as numbers.
        dynamicObject.set("tonnage", invoiceJson.getString("tonnage"));
        dynamicObject.set("limit_people", invoiceJson.getString("limitPeople"));
        dynamicObject.set("tax_authority_name", invoiceJson.getString("taxAuthorityName"));
        dynamicObject.set("tax_authority_code", invoiceJson.getString("taxAuthorityCode"));
        dynamicObject.set("tax_payment_certificate_no", getJSONValue(invoiceJson, String.class, "taxPaidProof", "taxPaymentCertificateNo"));
    }
}
