/*
 * Maps a recognised electronic train ticket, held as a JSONObject, onto the invoice entity's
 * DynamicObject. getInvoiceDynamicObject first finds the stored record with the same tenant and
 * invoice number, or creates a new one. setMainFieldValue and setInvoiceFieldValue then fill that
 * record. Each calls the superclass first, so the values set here replace any the base mapping
 * wrote to the same fields. Many fields are read through getJSONValue with several alternative
 * source keys.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 火车票电子
 */
public class TrainEleSaveService extends InvoiceSaveService {

    /**
     * Optionally rewrites the place text in the recognition result, then sets the status and the
     * buyer and seller name and tax number fields.
     */
    @Override
    public void setMainFieldValue(JSONObject invoice, DynamicObject invoiceDy) {

        // 按配置对识别结果中的购销方名称地址进行转换
        String recognitionImplStr = RimConfigUtils.getConfig("rim_recog_check", "rimpl");
        // An empty recognizer setting counts the same as the named AWS implementation, so
        // conversion can also apply when nothing is configured.
        boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr)
            || "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService".equals(recognitionImplStr);
        boolean isConvertPlace = "1".equals(RimConfigUtils.getConfig("rim_recog_check", "convertplace"));
        // Conversion needs both conditions, for example the default recognizer with convertplace
        // set to "1".
        if (isAwsRecognition && isConvertPlace) {
            InvoiceCollectService collectService = new InvoiceCollectService();
            // Runs before the superclass mapping, so any change convertPlace makes to the JSON is
            // already in place when the base fields are read.
            collectService.convertPlace(invoice);
        }

        super.setMainFieldValue(invoice, invoiceDy);

        String invoiceStatus = invoice.getString("invoiceStatus");
        // A missing or empty status is stored as "0".
        invoiceStatus = StringUtils.isEmpty(invoiceStatus) ? "0" : invoiceStatus;

        invoiceDy.set("invoice_status", invoiceStatus);// 发票状态

        // Each party field passes two candidate keys to getJSONValue, so the name can come from
        // either purchaserName or buyerName.
        invoiceDy.set("buyer_name", getJSONValue(invoice, String.class, "purchaserName", "buyerName"));// 购方名称
        invoiceDy.set("buyer_tax_no", getJSONValue(invoice, String.class, "purchaserUnifiedSocialCreditCode", "buyerTaxNo"));// 购方纳税人识别号
        invoiceDy.set("saler_name", getJSONValue(invoice, String.class, "sellerName", "salerName"));// 销方名称
        invoiceDy.set("saler_tax_no", getJSONValue(invoice, String.class, "sellerUnifiedSocialCreditCode", "salerTaxNo"));// 销方纳税人识别号
    }

    @Override
    public void setInvoiceFieldValue(JSONObject invoice, DynamicObject invoiceDy) {
        // The superclass runs first, so the assignments below take precedence over its values for
        // the same fields.
        super.setInvoiceFieldValue(invoice, invoiceDy);
        // 设置值
        invoiceDy.set("invoice_no", invoice.getString("invoiceNo"));// 发票号码
        setInvoiceDate(invoice.getDate("invoiceDate"), invoiceDy);// 开票日期
        invoiceDy.set("invoice_unit", invoice.getString("invoiceUnit"));// 开票单位
        invoiceDy.set("invoice_unit_code", invoice.getString("invoiceUnitCode"));// --开票单位统一社会信用代码
        String businessType = getJSONValue(invoice, String.class, "businessType", "typeOfBusiness");
        // The business type words 售 and 退 become the codes "1" and "2". Any other value, including
        // null, is stored as read. For example, "退" is saved as "2".
        if ("售".equals(businessType)){
            businessType = "1";
        }
        if ("退".equals(businessType)){
            businessType = "2";
        }
        invoiceDy.set("business_type", businessType);// --业务类型
        invoiceDy.set("departure_station", getJSONValue(invoice, String.class, "departureStation", "stationGetOn"));// 上车站
        invoiceDy.set("departure_station_phonics", invoice.getString("departureStationPhonics"));// 上车站-拼音简写
        invoiceDy.set("destination_station", getJSONValue(invoice, String.class, "destinationStation", "stationGetOff"));// 下车站
        invoiceDy.set("destin_station_phonics", invoice.getString("destinationStationPhonics"));// 下车站-拼音简写
        invoiceDy.set("train_num", invoice.getString("trainNum"));// 车次
        invoiceDy.set("travel_date", invoice.getDate("trainTime"));// 乘车日期
        invoiceDy.set("departure_time", invoice.getString("departureTime"));// 发车时间
        invoiceDy.set("ticket_type", invoice.getString("ticketType"));// 票据类型
        invoiceDy.set("air_condi_characteristics", invoice.getString("airConditCharacteristics"));// --空调特征
        invoiceDy.set("seat_level", invoice.getString("seatLevel"));// --席别
        invoiceDy.set("carriage", invoice.getString("carriage"));  //车厢
        invoiceDy.set("seat", getJSONValue(invoice, String.class, "seat"));// --座位
        invoiceDy.set("discount_mark", invoice.getString("discountMark"));// --折扣标记
        invoiceDy.set("total_amount", invoice.getBigDecimal("totalAmount"));// --金额合计
        invoiceDy.set("amount_refunded", invoice.getBigDecimal("amountRefunded"));// 退款金额
        invoiceDy.set("original_ticket_fare", invoice.getBigDecimal("originalTicketFare"));// 原票价
        invoiceDy.set("ori_ticket_departurest", invoice.getString("originalTicketDepartureStation"));// 原票上车站
        invoiceDy.set("ori_ticket_destination", invoice.getString("originalTicketDestinationStation"));// 原票下车站
        invoiceDy.set("ele_ticket_number", getJSONValue(invoice, String.class, "eleTicketNumber","electronicTicketNum"));// --电子票号
        // Three candidate keys are given for the identity number, two of them differing only in
        // letter case.
        invoiceDy.set("id_number", getJSONValue(invoice, String.class, "idNumber","customerIdentityNum","customeridentityNum"));// --证件号
        invoiceDy.set("passenger_name", invoice.getString("passengerName"));// --乘客姓名
        invoiceDy.set("detail_amount", invoice.getBigDecimal("invoiceAmount"));// 金额
        invoiceDy.set("tax_rate", invoice.getBigDecimal("taxRate"));// 税率
        // The tax amount is read as a BigDecimal from either taxAmount or totalTaxAmount.
        invoiceDy.set("tax_amount", getJSONValue(invoice, BigDecimal.class, "taxAmount", "totalTaxAmount"));// 税额
        // These purchaser and seller fields are separate from buyer_name and saler_name. For the
        // purchaser name, buyerName is listed before purchaserName.
        invoiceDy.set("purchaser_name", getJSONValue(invoice, String.class, "buyerName", "purchaserName"));// --购方名称
        invoiceDy.set("purch_unifie_soc_cre_code", getJSONValue(invoice, String.class, "purchaserUnifiedSocialCreditCode", "buyerTaxNo"));// --购方纳税人识别号
        invoiceDy.set("purchaser_addr_phone_num", invoice.getString("purchaserAddressPhoneNum"));// --购方地址电话
        invoiceDy.set("purc_deposit_bank_acc", invoice.getString("purchaserDepositBankAccNum"));// --购方银行账号
        invoiceDy.set("seller_name", getJSONValue(invoice, String.class, "sellerName", "salerName"));// --销方名称
        invoiceDy.set("seller_unif_soc_cre_code", getJSONValue(invoice, String.class, "sellerUnifiedSocialCreditCode", "salerTaxNo"));// --销方纳税人识别号
        invoiceDy.set("seller_addr_phone_num", invoice.getString("sellerAddressPhoneNum"));// --销方地址电话
        invoiceDy.set("seller_deposit_bank_acc", invoice.getString("sellerDepositBankAndAccountNum"));// --销方银行账号
        invoiceDy.set("original_invoice_no", invoice.getString("originalInvoiceNo"));// --原发票号码
        invoiceDy.set("remark", invoice.getString("remark"));// --备注
        // The status here is always "0", whatever status the JSON carried in setMainFieldValue.
        invoiceDy.set("invoice_status", "0");// 发票状态
        // 认证状态为空时设置默认值
        if (org.apache.commons.lang3.StringUtils.isBlank(invoiceDy.getString("tax_recorded_status"))){
            invoiceDy.set("tax_recorded_status", "01");
        }
    }

    /**
     * Returns the record to fill: a fresh object for an unseen invoice number, or the stored one
     * so that saving updates it.
     */
    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoice) {
        // The entity name comes from the enum lookup on the inherited invoiceType.
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        String invoiceNo = invoice.getString("invoiceNo");
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        // Both filters must match, and only the id is fetched. The full record is loaded
        // afterwards if needed.
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[] {tenantFilter, invoiceNoFilter});
        DynamicObject invoiceDynamicObject = null;
        // Only a new record gets the tenant number and a serial number. An existing record keeps
        // the ones it was saved with.
        if (null == idObject) {// 如果没有取到已存在的发票，则新增发票，否则取到发票信息，更新发票。
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            setSerialNo(invoice, invoiceDynamicObject);// 设置发票流水号
        } else {
            // Loads the full record by the id found above, so the setters overwrite its stored
            // values.
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }
}
