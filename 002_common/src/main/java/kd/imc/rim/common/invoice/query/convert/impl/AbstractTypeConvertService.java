/*
 * Base for the per-type converters, turning an invoice record held as a map of stored column names
 * into a JSON result with display keys. setMainField runs the parent's main-field step first and
 * then adds the header fields shared by every type, so a subclass overriding it must call super to
 * keep them. setItems is a helper that subclasses call from setDetailField with their own row
 * converter, and it writes "items" only when the record has a non-empty item list. Every value
 * goes through DynamicObjectUtil.fieldToString, with explicit patterns only for the time and
 * period fields.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 各票种转换的公共处理：各票种共有的表头字段，以及明细行的转换
 */
public abstract class AbstractTypeConvertService extends InvoiceConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // Parent fields are written first, so any key that setHeadField also sets ends up with the
        // value written here.
        super.setMainField(result, fileObject);
        setHeadField(result, fileObject);
    }

    /**
     * 记录有明细时，逐行转换后放入 items
     */
    protected static void setItems(JSONObject result, Map<String, Object> fileObject,
        Function<Map<String, Object>, JSONObject> convertItem) {
        // The value under "items" must be a List whose elements are maps; anything else fails with
        // a ClassCastException while converting.
        List<Map<String, Object>> list = (List<Map<String, Object>>)fileObject.get("items");
        // A null or empty list leaves "items" absent from the result rather than writing an empty
        // array.
        if (!CollectionUtils.isEmpty(list)) {
            // Sized to the row count; one output object per input row, kept in input order.
            JSONArray items = new JSONArray(list.size());
            for (Map<String, Object> map : list) {
                items.add(convertItem.apply(map));
            }
            result.put("items", items);
        }
    }

    /**
     * 发票号码、日期、金额、购销方、查验与抵扣状态等各票种共有的字段
     */
    private static void setHeadField(JSONObject result, Map<String, Object> fileObject) {
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(fileObject.get("invoice_code")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("invoice_no")));
        result.put("invoiceDate", DynamicObjectUtil.fieldToString(fileObject.get("invoice_date")));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(fileObject.get("invoice_amount")));
        // The stored total tax amount is written under two keys, totalTaxAmount and taxAmount, so
        // both always carry the same string.
        String totalTaxAmount = DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount"));
        result.put("totalTaxAmount", totalTaxAmount);
        result.put("taxAmount", totalTaxAmount);
        result.put("totalAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_amount")));
        result.put("buyerName", DynamicObjectUtil.fieldToString(fileObject.get("buyer_name")));
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("buyer_tax_no")));
        result.put("salerName", DynamicObjectUtil.fieldToString(fileObject.get("saler_name")));
        result.put("salerTaxNo", DynamicObjectUtil.fieldToString(fileObject.get("saler_tax_no")));
        result.put("etaxInvoiceNo", DynamicObjectUtil.fieldToString(fileObject.get("electronic_no")));
        result.put("checkStatus", DynamicObjectUtil.fieldToString(fileObject.get("check_status")));
        // 抵扣、认证信息
        result.put("deductionFlag", DynamicObjectUtil.fieldToString(fileObject.get("deduction_flag")));
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(fileObject.get("deduction_purpose")));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("effective_tax_amount")));
        result.put("authenticateFlag", DynamicObjectUtil.fieldToString(fileObject.get("authenticate_flag")));
        // The time fields use a full date-time pattern, while taxPeriod below uses yyyyMM, giving
        // six digits: four for the year, then two for the month.
        result.put("selectTime", DynamicObjectUtil.fieldToString(fileObject.get("select_time"), "yyyy-MM-dd HH:mm:ss"));
        result.put("authenticateTime",
            DynamicObjectUtil.fieldToString(fileObject.get("authenticate_time"), "yyyy-MM-dd HH:mm:ss"));
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyyMM"));
        result.put("invoiceSource", DynamicObjectUtil.fieldToString(fileObject.get("invoice_source")));
        result.put("invoiceRiskLevel", DynamicObjectUtil.fieldToString(fileObject.get("invoice_risk_level")));
        // 文件名称、文件页码
        result.put("fileName", DynamicObjectUtil.fieldToString(fileObject.get("file_name")));
        // The stored page number is exposed under the key fileIndex.
        result.put("fileIndex", DynamicObjectUtil.fieldToString(fileObject.get("page_no")));
    }
}
