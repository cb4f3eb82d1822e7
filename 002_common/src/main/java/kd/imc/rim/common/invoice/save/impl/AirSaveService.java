/*
 * Saves air itinerary receipts. fillCodeAndNo uses the print number as invoice code and the
 * e-ticket number as invoice number, so lock and lookup work for a ticket that has neither. The
 * fields cover passenger, route, fees and tax. Flight segments are stored as item rows without the
 * skipping done by setItems.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 航空运输电子客票行程单，保存到 rim_inv_air；印刷序号作发票代码、电子客票号码作发票号码
 */
public class AirSaveService extends AbstractTypeSaveService {

    @Override
    protected void fillCodeAndNo(JSONObject invoiceJson) {
        // Each key is filled only if empty. For the number, eticketNo is tried before
        // electronicTicketNum.
        putIfEmpty(invoiceJson, "invoiceCode", "printNum");
        putIfEmpty(invoiceJson, "invoiceNo", "eticketNo", "electronicTicketNum");
    }

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        // Uses the same two source keys as the invoice number, so eticket_no and invoiceNo agree
        // when only one of them was supplied.
        dynamicObject.set("eticket_no", getJSONValue(invoiceJson, String.class, "eticketNo", "electronicTicketNum"));
        dynamicObject.set("print_num", invoiceJson.getString("printNum"));
        dynamicObject.set("customer_name", invoiceJson.getString("customerName"));
        dynamicObject.set("customer_id_no", getJSONValue(invoiceJson, String.class, "customerIdNo", "customerIdentityNum"));
        dynamicObject.set("place_of_departure", invoiceJson.getString("placeOfDeparture"));
        dynamicObject.set("destination", invoiceJson.getString("destination"));
        dynamicObject.set("seat_grade", invoiceJson.getString("seatGrade"));
        dynamicObject.set("seat_grade_name", invoiceJson.getString("seatGradeName"));
        dynamicObject.set("flight_num", invoiceJson.getString("flightNum"));
        dynamicObject.set("issue_date", getObject(invoiceJson, "issueDate", Date.class));
        dynamicObject.set("agent_code", invoiceJson.getString("agentCode"));
        dynamicObject.set("international_flag", invoiceJson.getString("internationalFlag"));
        // 改签标识，采集时按签注计算
        dynamicObject.set("ticket_changes", invoiceJson.getString("ticketChanges"));
        dynamicObject.set("endorsement", invoiceJson.getString("endorsement"));
        dynamicObject.set("filling_unit", invoiceJson.getString("fillingUnit"));
        dynamicObject.set("invoice_amount", getAmount(invoiceJson, "invoiceAmount", "amount"));
        // With a single key, an empty value gives null and the column is cleared.
        dynamicObject.set("fuel_surcharge", getAmount(invoiceJson, "fuelSurcharge"));
        dynamicObject.set("airport_construction_fee", getAmount(invoiceJson, "airportConstructionFee"));
        dynamicObject.set("other_amount", getAmount(invoiceJson, "otherAmount", "otherTotalTaxAmount"));
        dynamicObject.set("insurance_premium", getAmount(invoiceJson, "insurancePremium"));
        // 可抵扣税额在采集时按开票日期计算后放入 totalTaxAmount/taxAmount
        dynamicObject.set("tax_rate", getJSONValue(invoiceJson, BigDecimal.class, "taxRate"));
        dynamicObject.set("total_tax_amount", getAmount(invoiceJson, "totalTaxAmount", "taxAmount"));
        setInvoiceItemsValue(invoiceJson, dynamicObject);
    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // A missing items key keeps the stored segments, while an empty array clears them.
        JSONArray items = invoiceJson.getJSONArray("items");
        // 没有 items 时保留已有航段，有则整体替换
        if (items != null) {
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("items");
            collection.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();
                // seq is the array index, because no segment is skipped.
                itemObject.set("seq", i);
                itemObject.set("entry_place_of_departure", itemJson.getString("placeOfDeparture"));
                itemObject.set("entry_destination", itemJson.getString("destination"));
                itemObject.set("entry_carrier", itemJson.getString("carrier"));
                itemObject.set("entry_flight_num", itemJson.getString("flightNum"));
                itemObject.set("entry_seat_grade", itemJson.getString("seatGrade"));
                itemObject.set("entry_carrier_date", getObject(itemJson, "carrierDate", Date.class));
                itemObject.set("entry_air_time", itemJson.getString("airTime"));
                itemObject.set("entry_fare_basis", itemJson.getString("fareBasis"));
                itemObject.set("entry_effective_date", getObject(itemJson, "effectiveDate", Date.class));
                itemObject.set("entry_expiration_date", getObject(itemJson, "expirationDate", Date.class));
                itemObject.set("entry_free_bag_allowance", itemJson.getString("freeBaggageAllowance"));
            }
        }
    }
}
