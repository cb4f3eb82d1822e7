/*
 * Extends the VAT mapping for used-car sales invoices: after the parent fields it adds both
 * parties' addresses and phones, the vehicle's plate, registration, type, number and model, and
 * the transfer office, business unit and market with their tax numbers. Four columns go through
 * getJSONValue with two key names each; the rest are plain strings.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 二手车销售统一发票，保存到 rim_inv_usedcar；除增值税票面字段外保存车辆及经营/拍卖单位信息
 */
public class UserCarSaveService extends AbstractVatSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("buyer_address", invoiceJson.getString("buyerAddress"));
        dynamicObject.set("buyer_phone", invoiceJson.getString("buyerPhone"));
        dynamicObject.set("saler_address", invoiceJson.getString("salerAddress"));
        dynamicObject.set("saler_phone", invoiceJson.getString("salerPhone"));
        dynamicObject.set("license_plate", invoiceJson.getString("licensePlate"));
        dynamicObject.set("registration_no", invoiceJson.getString("registrationNo"));
        dynamicObject.set("vehicle_type", invoiceJson.getString("vehicleType"));
        dynamicObject.set("vehicle_no", invoiceJson.getString("vehicleNo"));
        dynamicObject.set("brand_model", invoiceJson.getString("brandModel"));
        // Passes vehicleManagementName and transferVehicleOffice; business_unit, lemon_market and
        // lemon_market_tax_no below use the same two-key form.
        dynamicObject.set("transfer_vehicle_office", getJSONValue(invoiceJson, String.class, "vehicleManagementName", "transferVehicleOffice"));
        dynamicObject.set("business_unit", getJSONValue(invoiceJson, String.class, "businessUnitName", "businessUnit"));
        dynamicObject.set("business_unit_tax_no", invoiceJson.getString("businessUnitTaxNo"));
        dynamicObject.set("lemon_market", getJSONValue(invoiceJson, String.class, "marketName", "lemonMarket"));
        dynamicObject.set("lemon_market_tax_no", getJSONValue(invoiceJson, String.class, "marketTaxNo", "lemonMarketTaxNo"));
    }
}
