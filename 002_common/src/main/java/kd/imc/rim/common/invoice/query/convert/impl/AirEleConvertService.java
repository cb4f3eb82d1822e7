/*
 * Turns one electronic air itinerary record, held as a map of snake_case fields, into a camelCase
 * JSON result in two steps, each of which first runs the matching InvoiceConvertService step.
 * setMainField fills header fields: buyer, seller, tax, file and status. It then overwrites
 * deduction data with the rim_invoice row whose serial_no equals the serialNo read from result.
 * setDetailField copies flight, fare and fee fields and builds a list of per-segment item maps. It
 * then drops that list when the resource is "4" and the rim_fpzs setting is anything other than
 * "1".
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 飞机行程单转换服务类
 */
public class AirEleConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {

        // The base step must run first: the serialNo lookup at the end of this method reads from
        // result, not from fileObject.
        super.setMainField(result, fileObject);

        // Buyer header fields come from the purchaser keys; setDetailField writes the same two
        // source values again under purchaserName and purUnifiedCreCode.
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("pur_unified_cre_code")));

        // The header total tax comes from tax_amount, the same source key that setDetailField
        // later copies to taxAmount.
        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount")));

        // saler_name wins whenever its key maps to a non-null value; seller_name is read only when
        // saler_name is missing or null, even if saler_name holds an empty string.
        Object salerName = fileObject.get("saler_name");
        if (salerName == null) {
            salerName = fileObject.get("seller_name");
        }
        result.put("salerName", DynamicObjectUtil.fieldToString(salerName));

        // invoiceDate and checkStatus are stored as raw objects, not strings. setDetailField
        // writes invoiceDate again as a string from invoice_date, so when both steps fill one
        // result, the later step's value stays.
        result.put("invoiceDate", fileObject.get("issue_date"));
        result.put("checkStatus", fileObject.get("check_status"));
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));

        // 文件名称、文件页码、发票状态
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));

        // 从发票库中取抵扣信息覆盖
        String serialNo = result.getString("serialNo");
        // Reads only the three deduction-related columns of the invoice row whose serial_no
        // matches.
        DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice",
                "deduction_flag, effective_tax_amount, original_time", // 要查询的字段
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        // With no matching row, originalTime, deductionFlag and effectiveTaxAmount are not written
        // by this method. With a row, its values replace any the base step put under those keys.
        if (obj != null) {
            result.put("originalTime", obj.get("original_time"));
            result.put("deductionFlag", obj.get("deduction_flag"));
            result.put("effectiveTaxAmount", obj.get("effective_tax_amount"));
        }
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {

        // Runs the base detail mapping before the air-specific keys are added, so any key written
        // below replaces a base value of the same name.
        super.setDetailField(result, fileObject);

        result.put("internationalFlag", DynamicObjectUtil.fieldToString(fileObject.get("international_flag")));
        result.put("gpOrderNo", DynamicObjectUtil.fieldToString(fileObject.get("gp_order_no")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));


        // 乘机人姓名
        result.put("customerName", DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));
        // customerName and passengerName carry the same customer_name value under two keys.
        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("customer_name")));

        // 身份证件号码
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("customer_identity_num")));
        // The departure place is written before the trip line because trip is built by reading
        // placeOfDeparture and destination back from result.
        result.put("placeOfDeparture", DynamicObjectUtil.fieldToString(fileObject.get("place_of_departure")));

        // 到达地
        result.put("destination", DynamicObjectUtil.fieldToString(fileObject.get("destination")));

        // 行程 = 起始地 + 到达地
        result.put("trip", result.getString("placeOfDeparture")
                + " - " + result.getString("destination"));

        // 航班号
        result.put("flightNum", DynamicObjectUtil.fieldToString(fileObject.get("flight_num")));

        // 舱等
        result.put("seatGrade", DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));

        // 舱等名称
        String gradeName = DynamicObjectUtil.fieldToString(fileObject.get("seat_grade_name"));
        // An empty seat_grade_name falls back to a name derived from the seat_grade code by
        // AirConvertService.convertSeatName.
        if (StringUtils.isEmpty(gradeName)) {
            gradeName = AirConvertService.convertSeatName(DynamicObjectUtil.fieldToString(fileObject.get("seat_grade")));
        }
        result.put("seatGradeName", gradeName);

        // 承运日期
        result.put("carrierDate", DynamicObjectUtil.fieldToString(fileObject.get("carrier_date")));

        // 承运人
        result.put("carrier", DynamicObjectUtil.fieldToString(fileObject.get("carrier")));

        // 起飞时间
        result.put("airTime", DynamicObjectUtil.fieldToString(fileObject.get("air_time")));

        // 客票级别
        result.put("fareBasis", DynamicObjectUtil.fieldToString(fileObject.get("fare_basis")));

        // 免费行李额
        result.put("freeBaggageAllowance", DynamicObjectUtil.fieldToString(fileObject.get("free_bag_allowance")));

        // 合计
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        // invoiceAmount and amount both hold the invoice_amount value.
        result.put("amount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));

        // 燃油费
        result.put("fuelSurcharge", DynamicObjectUtil.fieldToString(fileObject.get("fuel_surcharge")));

        // 税率
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));

        // 税额
        result.put("taxAmount", DynamicObjectUtil.fieldToString(fileObject.get("tax_amount")));

        // 机场建设费
        result.put("airportConstructionFee", DynamicObjectUtil.fieldToString(fileObject.get("airport_construction_fee")));

        // 其他税费合计
        result.put("otherTotalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("other_total_tax_amount")));

        // 票价总额
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));

        // 电子客票号码/电子客票票号
        result.put("electronicTicketNum", DynamicObjectUtil.fieldToString(fileObject.get("electronic_ticket_num")));

        // 保险费
        result.put("insurancePremium", DynamicObjectUtil.fieldToString(fileObject.get("insurance_premium")));

        // 开票日期、开票时间
        result.put("issueDate", DynamicObjectUtil.fieldToString(fileObject.get("issue_date")));

        // 填开单位
        result.put("fillingUnit", DynamicObjectUtil.fieldToString(fileObject.get("filling_unit")));

        // 开票日期
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));

        // 签注
        result.put("endorsement", DynamicObjectUtil.fieldToString(fileObject.get("endorsement")));

        // 验证码
        result.put("verificationCode", DynamicObjectUtil.fieldToString(fileObject.get("verification_code")));
        // These repeat the buyer values that setMainField writes under buyerName and buyerTaxNo.
        result.put("purchaserName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
        result.put("purUnifiedCreCode", DynamicObjectUtil.fieldToString(fileObject.get("pur_unified_cre_code")));

        // 明细条目
        List<Map<String, String>> items = new ArrayList<>(8);
        // Unchecked cast: an items value that is not a List throws ClassCastException here. Each
        // element is read as one flight segment.
        List<Map<String, Object>> list = (List<Map<String, Object>>) fileObject.get("items");
        // When items is null or empty, no items key is written by this method, so the removal
        // check below has nothing to drop.
        if (!CollectionUtils.isEmpty(list)) {

            Map<String, String> item;
            for (Map<String, Object> map : list) {
                // A fresh map per segment keeps entries independent. Date fields in it are
                // formatted as yyyy-MM-dd, while the other fields use the default string
                // conversion.
                item = new HashMap<>(16);
                // 出发地
                item.put("placeOfDeparture", DynamicObjectUtil.fieldToString(map.get("entry_place_of_departure")));
                // 到达地
                item.put("destination", DynamicObjectUtil.fieldToString(map.get("entry_destination")));
                // 航程（飞机）
                item.put("flightSegment", DynamicObjectUtil.fieldToString(map.get("entry_flight_segment")));
                // 承运人（飞机）
                item.put("carrier", DynamicObjectUtil.fieldToString(map.get("entry_carrier")));
                // 航班号（飞机）
                item.put("flightNum", DynamicObjectUtil.fieldToString(map.get("entry_flight_num")));
                // 舱位等级（飞机）
                item.put("seatGrade", DynamicObjectUtil.fieldToString(map.get("entry_seat_grade")));
                // 开票日期
                item.put("invoiceDate", DynamicObjectUtil.fieldToString(map.get("entry_carrier_date"), "yyyy-MM-dd"));
                // 承运日期
                item.put("carrierDate", DynamicObjectUtil.fieldToString(map.get("entry_carrier_date"), "yyyy-MM-dd"));
                // 起飞时间
                item.put("takePlaneTime", DynamicObjectUtil.fieldToString(map.get("entry_air_time")));
                // 客票级别（飞机）
                item.put("fareBasis", DynamicObjectUtil.fieldToString(map.get("entry_fare_basis")));
                // 生效日期（飞机）
                item.put("effectiveDate", DynamicObjectUtil.fieldToString(map.get("entry_effective_date"), "yyyy-MM-dd"));
                // 失效日期（飞机）
                item.put("expirationDate", DynamicObjectUtil.fieldToString(map.get("entry_expiration_date"), "yyyy-MM-dd"));
                // 免费行李额
                item.put("freeBaggageAllowance", DynamicObjectUtil.fieldToString(map.get("entry_free_bag_allowance")));
                // 序号
                item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
                items.add(item);
            }
            // The built list replaces any items value the base step may have put in result.
            result.put("items", items);
        }
        // 来源为 4 且未配置保留明细时，移除明细条目
        String removeItems = RimConfigUtils.getConfig("rim_fpzs", "fb_air_ele_items");
        // Items are removed only when getResource() equals "4" and the setting is not "1". With
        // resource "4", a setting of "1" keeps the list, while "0" or a missing setting removes
        // it. Any other resource always keeps the list.
        if ("4".equals(getResource()) && !"1".equals(removeItems)) {
            result.remove("items");
        }
    }
}
