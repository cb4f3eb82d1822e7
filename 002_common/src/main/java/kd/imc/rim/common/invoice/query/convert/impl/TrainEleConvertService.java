/*
 * Turns one railway electronic ticket record, held as a map of snake_case fields, into a camelCase
 * JSON result in two steps, each of which first runs the matching InvoiceConvertService step.
 * setMainField fills status, file, buyer and seller header fields, defaults an empty deduction
 * flag to "0", and then overwrites deduction data with the rim_invoice row matching result's
 * serialNo. setDetailField copies station, train, seat, passenger, tax and party fields, often
 * writing one source value under several keys. It also fills the tax amount and invoice amount
 * from fallback fields when the primary ones are missing.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 电子发票（铁路电子客票）转换服务类
 */
public class TrainEleConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {

        // Runs the base mapping first because the serialNo used in the lookup below is read from
        // result.
        super.setMainField(result, fileObject);

        result.put("checkStatus", fileObject.get("check_status"));
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
        // This file value is only a default: the rim_invoice lookup below replaces it when a
        // matching row exists.
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));

        // 文件名称、文件页码、发票状态
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(fileObject.get("invoice_status")));

        String deduction_flag = DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag"));
        // An empty or missing flag becomes "0", so deductionFlag is always written before the
        // lookup, which may still replace it.
        if (StringUtils.isEmpty(deduction_flag)) {
            deduction_flag = "0";
        }
        result.put("deductionFlag", deduction_flag);

        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
        // Buyer and seller tax numbers come from the unified social credit code fields;
        // setDetailField writes these same values again under longer key names.
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("purch_unifie_soc_cre_code")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("seller_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("seller_unif_soc_cre_code")));

        // 从发票库中取抵扣信息覆盖
        String serialNo = result.getString("serialNo");
        // Reads the deduction flag, effective tax amount and original time of the invoice row
        // whose serial_no matches.
        DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice",
                "deduction_flag, effective_tax_amount, original_time", // 要查询的字段
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        // Without a matching row, the file-derived deductionFlag and effectiveTaxAmount stay and
        // originalTime is not written here. With a row, all three come from the database as raw
        // objects.
        if (obj != null) {
            result.put("originalTime", obj.get("original_time"));
            result.put("deductionFlag", obj.get("deduction_flag"));
            result.put("effectiveTaxAmount", obj.get("effective_tax_amount"));
        }
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {

        super.setDetailField(result, fileObject);

        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        // invoiceDate and issueDate both take invoice_date. This string replaces any invoiceDate
        // the base steps put in result.
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));

        // 开票日期
        result.put("issueDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));

        // 业务类型
        result.put("businessType", DynamicObjectUtil.fieldToString(fileObject.get("business_type")));
        // The business type, stations, travel date, seat level and id number are each written
        // under two or three key names with the same value.
        result.put("typeOfBusiness", DynamicObjectUtil.fieldToString(fileObject.get("business_type")));

        // 上车站
        result.put("departureStation", DynamicObjectUtil.fieldToString(fileObject.get("departure_station")));
        result.put("stationGetOn", DynamicObjectUtil.fieldToString(fileObject.get("departure_station")));

        // 下车站
        result.put("destinationStation", DynamicObjectUtil.fieldToString(fileObject.get("destination_station")));
        result.put("stationGetOff", DynamicObjectUtil.fieldToString(fileObject.get("destination_station")));

        // 车次
        result.put("trainNum", DynamicObjectUtil.fieldToString(fileObject.get("train_num")));

        // 乘车日期
        result.put("trainTime", DynamicObjectUtil.fieldToString(fileObject.get("travel_date")));
        result.put("carrierDate", DynamicObjectUtil.fieldToString(fileObject.get("travel_date")));

        // 席别
        result.put("seatLevel", DynamicObjectUtil.fieldToString(fileObject.get("seat_level")));
        result.put("seat", DynamicObjectUtil.fieldToString(fileObject.get("seat_level")));
        // seatLevel, seat and seatgrade all hold seat_level, whereas seatNo takes the separate
        // seat field.
        result.put("seatgrade", DynamicObjectUtil.fieldToString(fileObject.get("seat_level")));

        // 票款
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));

        // 票号
        result.put("eleTicketNumber", DynamicObjectUtil.fieldToString(fileObject.get("ele_ticket_number")));

        result.put("idNumber", DynamicObjectUtil.fieldToString(fileObject.get("id_number")));
        result.put("customerIdentityNum", DynamicObjectUtil.fieldToString(fileObject.get("id_number")));

        result.put("passengerName", DynamicObjectUtil.fieldToString(fileObject.get("passenger_name")));
        result.put("detailAmount", DynamicObjectUtil.fieldToString(fileObject.get("detail_amount")));
        result.put("taxRate", DynamicObjectUtil.fieldToString(fileObject.get("tax_rate")));

        // tax_amount wins whenever it is non-null; total_tax_amount is read only when tax_amount
        // is missing or null. For example, a map with only total_tax_amount yields that value as
        // taxAmount.
        Object taxAmount = fileObject.get("tax_amount");
        if (taxAmount == null) {
            taxAmount = fileObject.get("total_tax_amount");
        }
        result.put("taxAmount", DynamicObjectUtil.fieldToString(taxAmount));

        result.put("originalInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("original_invoice_no")));
        result.put("departureStationPhonics", DynamicObjectUtil.fieldToString(fileObject.get("departure_station_phonics")));
        result.put("destinationStationPhonics", DynamicObjectUtil.fieldToString(fileObject.get("destin_station_phonics")));
        result.put("departureTime", DynamicObjectUtil.fieldToString(fileObject.get("departure_time")));
        result.put("carriage", DynamicObjectUtil.fieldToString(fileObject.get("carriage")));

        // The seat number comes from the seat source key, not from seat_level.
        result.put("seatNo", DynamicObjectUtil.fieldToString(fileObject.get("seat")));
        result.put("airConditCharacteristics", DynamicObjectUtil.fieldToString(fileObject.get("air_condi_characteristics")));

        // 购买方
        result.put("purchaserName", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_name")));
        result.put("purchaserUnifiedSocialCreditCode", DynamicObjectUtil.fieldToString(fileObject.get("purch_unifie_soc_cre_code")));
        result.put("purchaserAddressPhoneNum", DynamicObjectUtil.fieldToString(fileObject.get("purchaser_addr_phone_num")));
        result.put("purchaserDepositBankAccNum", DynamicObjectUtil.fieldToString(fileObject.get("purc_deposit_bank_acc")));

        // 销售方
        result.put("sellerName", DynamicObjectUtil.fieldToString(fileObject.get("seller_name")));
        result.put("sellerUnifiedSocialCreditCode", DynamicObjectUtil.fieldToString(fileObject.get("seller_unif_soc_cre_code")));
        result.put("sellerAddressPhoneNum", DynamicObjectUtil.fieldToString(fileObject.get("seller_addr_phone_num")));
        result.put("sellerDepositBankAndAccountNum", DynamicObjectUtil.fieldToString(fileObject.get("seller_deposit_bank_acc")));

        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));

        // When invoice_amount converts to an empty string, the detail amount is used instead. For
        // example, a missing invoice_amount with detail_amount present yields that detail value as
        // invoiceAmount.
        String invoiceAmount = DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount"));
        if (kd.imc.rim.common.utils.StringUtils.isEmpty(invoiceAmount)) {
            invoiceAmount = DynamicObjectUtil.fieldToString(fileObject.get("detail_amount"));
        }
        result.put("invoiceAmount", invoiceAmount);
    }

}
