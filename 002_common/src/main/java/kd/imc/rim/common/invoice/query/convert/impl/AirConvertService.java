/*
 * Converts air itinerary records. convertSeatName maps a single-letter cabin code to a localized
 * cabin name, and setDetailField adds flight fields after the inherited detail fields, then
 * converts each flight segment row. Several stored columns are written under two keys, such as
 * eticket_no as eticketNo and electronicTicketNum. seatGradeName is derived from the seatGrade
 * value already put into the result, so that put has to stay before the derivation.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 飞机行程单转换服务类：电子客票号、身份证号、其他税费同时以入库键和展示键返回
 */
public class AirConvertService extends AbstractTypeConvertService {

    /**
     * 舱位等级代码转舱位名称，如 F 头等舱、C 公务舱、Y 经济舱；已是名称或为空时原样返回
     */
    public static String convertSeatName(String seatGrade) {
        // Null, empty or whitespace-only input returns an empty string, not null.
        if (StringUtils.isBlank(seatGrade)) {
            return "";
        }
        // Trimmed and upper-cased with Locale.ROOT, so the lookup ignores case and the default
        // locale; for example " c " becomes "C".
        String code = seatGrade.trim().toUpperCase(Locale.ROOT);
        // Anything that is not a single letter, such as "Y1", "7" or "经济舱", is returned exactly as
        // passed, untrimmed.
        if (code.length() != 1 || !Character.isLetter(code.charAt(0))) {
            return seatGrade;
        }
        // The code is one character here, so contains tests membership in the letter set: F, A or
        // P map to first class.
        if ("FAP".contains(code)) {
            return ResManager.loadKDString("头等舱", "AirConvertService_0", "imc-rim-common", new Object[0]);
        }
        // C, J, D, I, Z or R map to business class.
        if ("CJDIZR".contains(code)) {
            return ResManager.loadKDString("公务舱", "AirConvertService_1", "imc-rim-common", new Object[0]);
        }
        // Every other single letter, such as Y or K, falls back to economy; each name is loaded
        // through ResManager by its resource key.
        return ResManager.loadKDString("经济舱", "AirConvertService_2", "imc-rim-common", new Object[0]);
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Inherited detail fields go in first; invoiceAmount, also among the shared header fields,
        // is written again below from the same column.
        super.setDetailField(result, fileObject);
        result.put("eticketNo", DynamicObjectUtil.fieldToString(fileObject.get("eticket_no")));
        result.put("electronicTicketNum", DynamicObjectUtil.fieldToString(fileObject.get("eticket_no")));
        result.put("printNum", DynamicObjectUtil.fieldToString(fileObject.get("print_num")));
        result.put("customerName", DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        // customer_name is also exposed as passengerName.
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        result.put("customerIdNo", DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no")));
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("customer_id_no")));
        result.put("placeOfDeparture", DynamicObjectUtil.fieldToString(fileObject.get("place_of_departure")));
        result.put("destination", DynamicObjectUtil.fieldToString(fileObject.get("destination")));
        result.put("seatGrade", DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        result.put("fuelSurcharge", DynamicObjectUtil.fieldToString(fileObject.get("fuel_surcharge")));
        result.put("airportConstructionFee", DynamicObjectUtil.fieldToString(fileObject.get("airport_construction_fee")));
        result.put("otherAmount", DynamicObjectUtil.fieldToString(fileObject.get("other_amount")));
        // other_amount is also exposed as otherTotalTaxAmount.
        result.put("otherTotalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("other_amount")));
        result.put("insurancePremium", DynamicObjectUtil.fieldToString(fileObject.get("insurance_premium")));
        result.put("fillingUnit", DynamicObjectUtil.fieldToString(fileObject.get("filling_unit")));
        result.put("endorsement", DynamicObjectUtil.fieldToString(fileObject.get("endorsement")));
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));
        // 舱位名称由舱位等级转换
        result.put("seatGradeName", convertSeatName(result.getString("seatGrade")));

        // Segment rows are converted only when the record has a non-empty items list.
        setItems(result, fileObject, AirConvertService::convertItem);
    }

    /**
     * Source row columns carry an entry_ prefix, except seq, and are written under unprefixed
     * display keys.
     */
    private static JSONObject convertItem(Map<String, Object> map) {
        JSONObject item = new JSONObject();
        item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
        item.put("placeOfDeparture", DynamicObjectUtil.fieldToString(map.get("entry_place_of_departure")));
        item.put("destination", DynamicObjectUtil.fieldToString(map.get("entry_destination")));
        item.put("carrier", DynamicObjectUtil.fieldToString(map.get("entry_carrier")));
        item.put("flightNum", DynamicObjectUtil.fieldToString(map.get("entry_flight_num")));
        item.put("seatGrade", DynamicObjectUtil.fieldToString(map.get("entry_seat_grade")));
        // Date-only fields use yyyy-MM-dd, while airTime is converted without a pattern.
        item.put("carrierDate", DynamicObjectUtil.fieldToString(map.get("entry_carrier_date"), "yyyy-MM-dd"));
        item.put("airTime", DynamicObjectUtil.fieldToString(map.get("entry_air_time")));
        item.put("fareBasis", DynamicObjectUtil.fieldToString(map.get("entry_fare_basis")));
        item.put("effectiveDate", DynamicObjectUtil.fieldToString(map.get("entry_effective_date"), "yyyy-MM-dd"));
        item.put("expirationDate", DynamicObjectUtil.fieldToString(map.get("entry_expiration_date"), "yyyy-MM-dd"));
        item.put("freeBaggageAllowance", DynamicObjectUtil.fieldToString(map.get("entry_free_bag_allowance")));
        return item;
    }
}
