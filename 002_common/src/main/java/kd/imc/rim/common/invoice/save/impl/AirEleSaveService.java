/*
 * Maps an air itinerary invoice, held as JSON, onto platform entities. getInvoiceDynamicObject
 * finds an existing record by tenant and invoice number, or creates one. setMainFieldValue fills
 * the main invoice record after optional place conversion. setInvoiceFieldValue fills the
 * air-specific record and, through setInvoiceItemsValue, its flight segment entries. Both field
 * setters share getIssueDate and the same fallbacks between key pairs such as
 * purchaserName/buyerName and sellerName/salerName, so the two records hold matching values.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.download.excel.TaxInvoiceConvertUtil;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class AirEleSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // Parent fields are set first, so for any field also set below, the value written here is
        // the one that remains.
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);

        // The status is passed through TaxInvoiceConvertUtil, and the converted value is used when
        // it is non-empty. Otherwise the raw value, which may be null, is kept.
        String invoiceStatus = invoiceJson.getString("invoiceStatus");
        String invoiceStateByCN = TaxInvoiceConvertUtil.getInvoiceStateByCN(invoiceStatus);
        if (StringUtils.isNotEmpty(invoiceStateByCN)) {
            invoiceStatus = invoiceStateByCN;
        }
        dynamicObject.set("invoice_status",  invoiceStatus);
        dynamicObject.set("international_flag", invoiceJson.getString("internationalFlag"));
        dynamicObject.set("gp_order_no", invoiceJson.getString("gpOrderNo"));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("issuing_status", invoiceJson.getString("issuingStatus"));
        dynamicObject.set("customer_name", invoiceJson.getString("customerName"));
        dynamicObject.set("customer_identity_num", invoiceJson.getString("customerIdentityNum"));
        dynamicObject.set("endorsement", invoiceJson.getString("endorsement"));
        //出发地
        dynamicObject.set("place_of_departure", invoiceJson.getString("placeOfDeparture"));
        //目的地
        dynamicObject.set("destination", invoiceJson.getString("destination"));

        // invoiceStatus is used for issuing_status only when issuingStatus is empty.
        dynamicObject.set("issuing_status", getJSONValue(invoiceJson, String.class, "issuingStatus", "invoiceStatus"));
        dynamicObject.set("carrier", invoiceJson.getString("carrier"));
        dynamicObject.set("flight_num", invoiceJson.getString("flightNum"));
        dynamicObject.set("seat_grade", invoiceJson.getString("seatGrade"));
        // A seat grade name already present in the JSON, such as one set by setResultValue during
        // recognition, is kept. Otherwise the name is derived from the seat grade.
        String gradeName = invoiceJson.getString("seatGradeName");
        if (StringUtils.isEmpty(gradeName)) {
            gradeName = AirConvertService.convertSeatName(DynamicObjectUtil.fieldToString(invoiceJson.getString("seatGrade")));
        }
        dynamicObject.set("seat_grade_name", gradeName);

        dynamicObject.set("carrier_date", invoiceJson.getDate("carrierDate"));
        dynamicObject.set("air_time", invoiceJson.getString("airTime"));
        dynamicObject.set("fare_basis", invoiceJson.getString("fareBasis"));
        dynamicObject.set("free_bag_allowance", invoiceJson.getString("freeBaggageAllowance"));
        dynamicObject.set("invoice_amou" +
                "nt", getObject(invoiceJson, "invoiceAmount", BigDecimal.class));
        dynamicObject.set("fuel_surcharge", getObject(invoiceJson, "fuelSurcharge", BigDecimal.class));
        dynamicObject.set("tax_rate", getObject(invoiceJson, "taxRate", BigDecimal.class));
        // totalTaxAmount and taxAmount go to getJSONValue in the same order as for
        // total_tax_amount in setMainFieldValue, so both records take their tax amount from the
        // same key.
        dynamicObject.set("tax_amount", getJSONValue(invoiceJson, BigDecimal.class, "totalTaxAmount", "taxAmount"));
        dynamicObject.set("airport_construction_fee", getObject(invoiceJson, "airportConstructionFee", BigDecimal.class));
        dynamicObject.set("other_total_tax_amount", getObject(invoiceJson, "otherTotalTaxAmount", BigDecimal.class));
        dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));
        dynamicObject.set("electronic_ticket_num", invoiceJson.getString("electronicTicketNum"));
        dynamicObject.set("verification_code", invoiceJson.getString("verificationCode"));
        dynamicObject.set("purchaser_name",  getJSONValue(invoiceJson, String.class, "purchaserName", "buyerName"));

        // The buyer tax number falls back to buyerTaxNo when the credit-code key is empty,
        // matching buyer_tax_no on the main record.
        String purchaserUnifiedSocialCreditCode = invoiceJson.getString("purchaserUnifiedSocialCreditCode");
        if(StringUtils.isEmpty(purchaserUnifiedSocialCreditCode)) {
            purchaserUnifiedSocialCreditCode = invoiceJson.getString("buyerTaxNo");
        }
        dynamicObject.set("pur_unified_cre_code",  purchaserUnifiedSocialCreditCode);

        dynamicObject.set("sales_unit_code", invoiceJson.getString("salesUnitCode"));

        // One parsed date feeds both issue_date and invoice_date. A null from getIssueDate is
        // passed to setInvoiceDate as is.
        Date tkrq = getIssueDate(invoiceJson);
        setInvoiceDate(tkrq, dynamicObject, "issue_date");
        setInvoiceDate(tkrq, dynamicObject, "invoice_date");

        dynamicObject.set("promptinformation", invoiceJson.getString("promptInformation"));
        dynamicObject.set("promptinformation", invoiceJson.getString("promptInformation"));
        dynamicObject.set("insurance_premium", getObject(invoiceJson, "insurancePremium", BigDecimal.class));
        dynamicObject.set("filling_unit", invoiceJson.getString("fillingUnit"));
        String sellerName = invoiceJson.getString("sellerName");
        if (StringUtils.isEmpty(sellerName)) {
            sellerName = invoiceJson.getString("salerName");
        }
        dynamicObject.set("seller_name", sellerName);

        setInvoiceItemsValue(invoiceJson, dynamicObject);

        // The default 01 is applied only when the field is blank, so a status already on a
        // reloaded record is kept.
        if(org.apache.commons.lang3.StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))){
            dynamicObject.set("tax_recorded_status","01");
        }
    }

    /**
     * Reads the value from getJSONValue with issueDate as the first key and invoiceDate as the
     * second. Three shapes are accepted: a Long as epoch milliseconds, an Integer as compact
     * yyyyMMdd digits, and a String as yyyy-MM-dd. Any other type, or text that fails to parse,
     * yields null without an error.
     */
    private Date getIssueDate(JSONObject invoiceJson) {
        Object issueDate = getJSONValue(invoiceJson, Object.class, "issueDate", "invoiceDate");
        Date tkrq = null;
        if (issueDate instanceof Long) {
            tkrq = new Date((Long)issueDate);
        }
        if (issueDate instanceof Integer) {
            try {
                tkrq = new SimpleDateFormat("yyyyMMdd").parse(issueDate + "");
            } catch (ParseException e) {
            }
        }

        //开票日期 格式：yyyy-mm-dd
        if (issueDate instanceof String) {
            try {
                tkrq = new SimpleDateFormat("yyyy-MM-dd").parse(issueDate + "");
            } catch (ParseException e) {
            }
        }
        return tkrq;
    }

    /**
     * Entries change only when an items array is present. They are then cleared and rebuilt in
     * JSON order with seq starting at 0, so saving again replaces rather than appends. With no
     * items key, the existing entries are left alone.
     */
    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        JSONArray items = invoiceJson.getJSONArray("items");
        if (items != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            collection.clear();
            for (int i = 0; i < items.size(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                DynamicObject itemObject = collection.addNew();
                itemObject.set("seq", i);

                itemObject.set("entry_place_of_departure",  itemJson.getString("placeOfDeparture"));
                itemObject.set("entry_destination", itemJson.getString("destination"));
                itemObject.set("entry_carrier", itemJson.getString("carrier"));
                itemObject.set("entry_flight_num", itemJson.getString("flightNum"));
                itemObject.set("entry_seat_grade", itemJson.getString("seatGrade"));
                itemObject.set("entry_carrier_date", itemJson.getDate("carrierDate"));
                itemObject.set("entry_air_time", itemJson.getString("airTime"));
                itemObject.set("entry_flight_segment", itemJson.getString("flightSegment"));
                itemObject.set("entry_fare_basis", itemJson.getString("fareBasis"));
                itemObject.set("entry_effective_date", itemJson.getDate("effectiveDate"));
                itemObject.set("entry_expiration_date", itemJson.getDate("expirationDate"));
                itemObject.set("entry_free_bag_allowance", itemJson.getString("freeBaggageAllowance"));
            }
        }
    }

    /**
     * Looks up a record by tenant number and invoice number in the entity mapped from the
     * inherited invoiceType. Only a new record gets the tenant number and a serial number. An
     * existing record is loaded whole, so the setters overwrite its current values.
     */
    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        String invoiceNo = invoiceJson.getString("invoiceNo");
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{tenantFilter,invoiceNoFilter});
        DynamicObject invDynObj;
        if (null == idObject) {
            invDynObj = BusinessDataServiceHelper.newDynamicObject(entityId);
            invDynObj.set("tenant_no",tenantNo);
            setSerialNo(invoiceJson, invDynObj);
        } else {
            invDynObj = BusinessDataServiceHelper.loadSingle(idObject.get("id"),entityId);
        }
        return invDynObj;
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // Place conversion runs only when the recognition implementation config is empty or names
        // AwsRecognitionService, and the convertplace flag is "1". It changes invoiceJson before
        // super.setMainFieldValue reads it.
        String recognitionImplStr = RimConfigUtils.getConfig("rim_recog_check", "rimpl");
        boolean isAwsRecognition = kd.bos.util.StringUtils.isEmpty(recognitionImplStr)
                || "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService".equals(recognitionImplStr);
        boolean isConvertPlace = "1".equals(RimConfigUtils.getConfig("rim_recog_check", "convertplace"));
        if(isAwsRecognition && isConvertPlace) {
            InvoiceCollectService collectService = new InvoiceCollectService();
            collectService.convertPlace(invoiceJson);
        }

        super.setMainFieldValue(invoiceJson, dynamicObject);
        // invoice_date is set from the parsed issue date after the parent mapping, replacing any
        // value the parent wrote.
        Date tkrq = getIssueDate(invoiceJson);
        setInvoiceDate(tkrq, dynamicObject, "invoice_date");
        dynamicObject.set("total_tax_amount", getJSONValue(invoiceJson, BigDecimal.class, "totalTaxAmount", "taxAmount"));

        String invoiceStatus = invoiceJson.getString("invoiceStatus");
        String invoiceStateByCN = TaxInvoiceConvertUtil.getInvoiceStateByCN(invoiceStatus);
        if (StringUtils.isNotEmpty(invoiceStateByCN)) {
            invoiceStatus = invoiceStateByCN;
        }
        dynamicObject.set("invoice_status",  invoiceStatus);
        // Buyer name and tax number use the same fallbacks as purchaser_name and
        // pur_unified_cre_code on the air record.
        dynamicObject.set("buyer_name",  getJSONValue(invoiceJson, String.class, "purchaserName", "buyerName"));
        String purchaserUnifiedSocialCreditCode = invoiceJson.getString("purchaserUnifiedSocialCreditCode");
        if(StringUtils.isEmpty(purchaserUnifiedSocialCreditCode)) {
            purchaserUnifiedSocialCreditCode = invoiceJson.getString("buyerTaxNo");
        }
        dynamicObject.set("buyer_tax_no",  purchaserUnifiedSocialCreditCode);

        //销售方名称
        String sellerName = invoiceJson.getString("sellerName");
        // The seller name falls back to salerName when sellerName is empty, the same rule used for
        // seller_name on the air record.
        if (StringUtils.isEmpty(sellerName)) {
            sellerName = invoiceJson.getString("salerName");
        }
        dynamicObject.set("saler_name", sellerName);
    }
}
