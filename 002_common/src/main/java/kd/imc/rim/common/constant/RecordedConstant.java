/*
 * Holds the field names and status codes of invoice tax recording, builds the JSON payloads for
 * the recording submission, and writes recording results back to invoices. createRecordedParam
 * turns each invoice row into one payload through createRecordedSingle and groups the payloads by
 * buyer tax number. createRecordedSingle reads the invoice's own fields plus optional caller
 * overrides for date, period and next step. For VAT types being updated or revoked, it also looks
 * up the per-type invoice entity by serial number to copy stored uuids. batchUpateInvoiceMain
 * loads rim_invoice rows, copies the new values onto the matching per-type row, and saves the
 * per-type rows grouped by invoice type before the rim_invoice rows.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class RecordedConstant {

    private static Log logger = LogFactory.getLog(RecordedConstant.class);

    //操作类型
    public static final String OPERATE_TYPE = "operateType";
    /**
     * Same key that createRecordedSingle reads from the request parameters and writes into each
     * payload.
     */
    public static final String NEXT_ENTRY_MARK_STATUS = "nextEntryMarkStatus";
    //入账状态
    public static final String TAX_RECORDED_STATUS = "tax_recorded_status";
    //未入账 01
    public static final String TAX_RECORDED_STATUS_01 = "01";
    //待入账 11
    public static final String TAX_RECORDED_STATUS_11 = "11";
    //已入账 02
    public static final String TAX_RECORDED_STATUS_02 = "02";
    //入账锁定 03
    public static final String TAX_RECORDED_STATUS_03 = "03";
    //撤销处理中 06
    public static final String TAX_RECORDED_STATUS_06 = "06";
    //入账目的
    public static final String TAX_RECORDED_PURPOSE = "tax_recorded_purpose";
    //免抵退
    public static final String TAX_RECORDED_PURPOSE_02 = "02";
    //不抵扣
    public static final String TAX_RECORDED_PURPOSE_03 = "03";
    //入账日期
    public static final String TAX_RECORDED_TIME = "tax_recorded_time";
    //入账期间
    public static final String TAX_RECORDED_PERIOD = "tax_recorded_period";
    //修改类型
    public static final String TAX_OPERATE_UPDATE_TYPE = "update_type";
    //修改类型-修改日期
    public static final String UPDATE_TYPE_TIME = "update_time";
    //修改类型-变更用途
    public static final String UPDATE_TYPE_PURPOSE = "update_purpose";
    //修改类型-修改日期和变更用途
    public static final String UPDATE_TYPE_TIME_PURPOSE = "update_time_purpose";

    //入账期间正则
    private static final String DATE_FORMAT_REGEX_PERIOD = "^\\d{4}(0[1-9]|1[0-2])$";
    //入账日期正则
    private static final String DATE_FORMAT_REGEX_TIME = "^\\d{4}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])$";

    //待入账发票页面显示字段
    public static final String RECORDED_QUERY_FEILDS = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount," +
            "total_tax_amount,total_amount,effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name," +
            "saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status," +
            "tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date";

    //根据现有字段
    public static Map<String, List<JSONObject>> createRecordedParam(DynamicObjectCollection invoiceCollection, String opereateType) {
        // A null or empty collection yields null rather than an empty map, so callers must check
        // for null.
        if (null != invoiceCollection && invoiceCollection.size() > 0) {
            JSONArray invoice = new JSONArray();
            for (DynamicObject dynamicObject : invoiceCollection) {
                // 根据现有字段组装数据rpa入账提交数据
                JSONObject recordedParam = createRecordedSingle(dynamicObject, opereateType, null);
                // createRecordedSingle returns null only when it catches a NumberFormatException,
                // for example on a non-numeric invoice_status. Such invoices are dropped here,
                // leaving only the log entry.
                if (recordedParam != null) {
                    invoice.add(recordedParam);
                }
            }
            // 按 buyerTaxNo 分别生成 requestBody
            if (invoice.size() > 0) {
                // The filter drops only null tax numbers. Blank ones were stored as "" and so form
                // their own group. Example: tax numbers A, A and blank give {"A": two payloads,
                // "": one payload}.
                return invoice.stream().map(t -> (JSONObject) t).filter(t -> t.getString("buyerTaxNo") != null).collect(Collectors.groupingBy(t -> t.getString("buyerTaxNo")));
            } else {
                // Reached when every invoice failed conversion.
                return null;
            }
        }
        return null;
    }

    /**
     * requestParam may be null, in which case no overrides apply and the payload reflects the
     * stored invoice alone. Only NumberFormatException is turned into a null result; other runtime
     * exceptions from formatting or lookups propagate to the caller.
     */
    public static JSONObject createRecordedSingle(DynamicObject invoice, String opereateType, JSONObject requestParam) {
        // Overrides come from the caller: recordedTime as yyyyMMdd, recordedPeriod as yyyyMM, and
        // nextEntryMarkStatus.
        String recordedTime = requestParam != null ? requestParam.getString("recordedTime") : null;
        String recordedPeriod = requestParam != null ? requestParam.getString("recordedPeriod") : null;
        String nextEntryMarkStatusApi = requestParam != null ? requestParam.getString("nextEntryMarkStatus") : null;
        JSONObject param = new JSONObject();
        try {
            param.put("id", invoice.get("id"));
            param.put("serialNo", invoice.getString("serial_no"));
            param.put("org", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org")));
            // A blank buyer tax number is kept as "", which is why createRecordedParam's null
            // filter does not remove it.
            if (StringUtils.isBlank(invoice.getString("buyer_tax_no"))) {
                logger.info("发票流水号：{}, 购方税号为空，不满足调用rpa/乐企入账提交接口", invoice.getString("serial_no"));
                param.put("buyerTaxNo", "");
            } else {
                param.put("buyerTaxNo", invoice.getString("buyer_tax_no"));
            }
            param.put("salerName", invoice.getString("saler_name"));
            param.put("salerTaxNo", invoice.getString("saler_tax_no"));
            //发票类型
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
            param.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
            param.put("invoiceCode", invoice.getString("invoice_code"));
            param.put("etaxInvoiceNo", invoice.getString("electronic_no"));
            param.put("invoiceNo", invoice.getString("invoice_no"));
            param.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date"), "yyyy-MM-dd HH:mm:ss"));
            // Amounts default to "0.00" when null or numerically zero. Otherwise they are rounded
            // half-up to two decimals, e.g. 12.345 becomes "12.35" and 12.344 becomes "12.34".
            String invoiceAmount = "0.00";
            String totalTaxAmount = "0.00";
            if (null != invoice.get("invoice_amount") && BigDecimalUtil.ZERO.compareTo(BigDecimalUtil.transDecimal(invoice.get("invoice_amount"))) != 0) {
                invoiceAmount = String.valueOf((BigDecimalUtil.transDecimal(invoice.get("invoice_amount"))).setScale(2, RoundingMode.HALF_UP));
            }
            if (null != invoice.get("total_tax_amount") && BigDecimalUtil.ZERO.compareTo(BigDecimalUtil.transDecimal(invoice.get("total_tax_amount"))) != 0) {
                totalTaxAmount = String.valueOf(BigDecimalUtil.transDecimal(invoice.get("total_tax_amount")).setScale(2, RoundingMode.HALF_UP));
            }
            param.put("invoiceAmount", invoiceAmount);
            param.put("totalTaxAmount", totalTaxAmount);
            // A non-numeric status makes Integer.parseInt throw, which ends in the catch below and
            // discards the whole payload. A blank status becomes 0.
            param.put("invoiceStatus", StringUtils.isNotBlank(invoice.getString("invoice_status")) ? Integer.parseInt(invoice.getString("invoice_status")) : 0);
            param.put("invoiceRiskLevel", convertInvoiceRiskLevel(invoice.getString("invoice_risk_level")));
            // Stored date and period are written first; the overrides further down may replace
            // them.
            if (invoice.getDate("tax_recorded_time") != null) {
                param.put("taxRecordedTime", DateUtils.format(invoice.getDate("tax_recorded_time"), "yyyy-MM-dd"));
            }
            if (invoice.getDate("tax_recorded_period") != null) {
                param.put("taxRecordedPeriod", DateUtils.format(invoice.getDate("tax_recorded_period"), "yyyyMM"));
            }
            // 默认取数据的原本是入账状态
            String preTaxRecordedStatus = invoice.getString("tax_recorded_status");
            // Rows with no status are treated as 01, so they get hasRecorded "0" and accept date
            // and period overrides.
            if (StringUtils.isBlank(invoice.getString("tax_recorded_status"))) {
                // 引入的历史数据状态为空，代表未入账
                preTaxRecordedStatus = TAX_RECORDED_STATUS_01;
            }
            // 是否已经入账过（1：已入账 0 ：未入账 ）
            param.put("hasRecorded", TAX_RECORDED_STATUS_01.equals(preTaxRecordedStatus) ? "0" : "1");
            // The override applies only when the stored status is 01 or 06. For any other status a
            // well-formed value is ignored and no error flag is set. Example: "20240305" with
            // status 01 gives taxRecordedTime "2024-03-05".
            if (StringUtils.isNotBlank(recordedTime)) {
                // 校验入账日期格式，recordedTime:yyyyMMdd
                try {
                    if (Pattern.matches(DATE_FORMAT_REGEX_TIME, recordedTime)) {
                        if (RecordedConstant.TAX_RECORDED_STATUS_01.equals(preTaxRecordedStatus) || RecordedConstant.TAX_RECORDED_STATUS_06.equals(preTaxRecordedStatus)) {
                            // 如果状态已经是1（未入账）、6（撤销处理中）才能去变更日志日志和期间
                            param.put("taxRecordedTime", DateUtils.format(DateUtils.stringToDate(recordedTime, "yyyyMMdd"), "yyyy-MM-dd"));
                        }
                    } else {
                        // On a format mismatch the stored taxRecordedTime, if any, stays in the
                        // payload beside the error flag.
                        param.put("dateRegError", "1");
                    }
                } catch (Exception e) {
                    // A conversion failure after the regex check is flagged the same way as a
                    // format mismatch.
                    param.put("dateRegError", "1");
                    logger.info("接口传入的日志属期格式错误, 发票流水号 {}，发票号码{}, 入账属期, {}", invoice.getString("serial_no"), invoice.getString("invoice_no"), recordedTime);
                }
            }
            if (StringUtils.isNotBlank(recordedPeriod)) {
                // The regex allows months 01 to 12 only, so "202413" sets dateRegError. "202403"
                // with status 06 replaces taxRecordedPeriod unchanged.
                if (Pattern.matches(DATE_FORMAT_REGEX_PERIOD, recordedPeriod)) {
                    if (RecordedConstant.TAX_RECORDED_STATUS_01.equals(preTaxRecordedStatus) || RecordedConstant.TAX_RECORDED_STATUS_06.equals(preTaxRecordedStatus)) {
                        // 如果状态已经是1（未入账）、6（撤销处理中）才能去变更日志日志和期间
                        param.put("taxRecordedPeriod", recordedPeriod);
                    }
                } else {
                    param.put("dateRegError", "1");
                }
            }
            // 入账之前的入账状态
            param.put("preTaxRecordedStatus", preTaxRecordedStatus);
            //增值税发票修改、撤销用到的参数
            if (InputInvoiceTypeEnum.isVatType(invoiceType) && ("recorded_update".equals(opereateType) || "recorded_revoke".equals(opereateType)) ) {
                param.put("entryMarkStatus", preTaxRecordedStatus);
                //流水号
                String serialNo = invoice.getString("serial_no");
                String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
                // 查询常规发票
                QFilter serialNOFilter = new QFilter("serial_no", "=", serialNo);
                DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{serialNOFilter});
                if (idObject != null) {
                    DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
                    if (invoiceDynamicObject != null) {
                        // Each uuid key is added only when non-blank, so an absent key means no
                        // stored value.
                        if (StringUtils.isNotBlank(invoiceDynamicObject.getString("recorded_mxuuid"))) {
                            param.put("mxuuid", invoiceDynamicObject.getString("recorded_mxuuid"));
                        }
                        if (StringUtils.isNotBlank(invoiceDynamicObject.getString("recorded_rzuuid"))) {
                            param.put("rzuuid", invoiceDynamicObject.getString("recorded_rzuuid"));
                        }
                    }
                }
            }
            //如果API接口没有传入下一步操作参数，则取发票上面的入账用途
            String nextEntryMarkStatus = invoice.getString("tax_recorded_purpose");
            if (StringUtils.isBlank(invoice.getString("tax_recorded_purpose"))) {
                logger.info("发票流水号：{},入账用途为空，不满足调用rpa入账提交接口", invoice.getString("serial_no"));
                nextEntryMarkStatus = "";
            }
            if (StringUtils.isNotBlank(nextEntryMarkStatusApi)) {
                nextEntryMarkStatus = nextEntryMarkStatusApi;
            }
            // Revocation always sends "06", whatever the purpose or override; e.g. revoke with
            // purpose "02" still gives "06".
            param.put("nextEntryMarkStatus", "recorded_revoke".equals(opereateType) ? "06" : nextEntryMarkStatus);
        } catch (NumberFormatException e) {
            logger.error("类型转换异常", e);
            return null;
        }
        return param;
    }

    /**
     * 转换发票风险等级
     */
    public static String convertInvoiceRiskLevel(String invoiceRiskLevel) {
        if (StringUtils.isBlank(invoiceRiskLevel)) {
            return "正常";
        }
        switch (invoiceRiskLevel) {
            case "1":
                return "正常";
            case "2":
                return "疑点发票";
            case "3":
                return "异常凭证";
            default:
                return "正常";
        }
    }

    /**
     * Takes rim_invoice ids. Purpose and status are written only when non-blank, so blank
     * arguments keep existing values. Date and period are written only when updateType equals
     * UPDATE_TYPE_TIME, and then even null arguments overwrite them.
     */
    public static void batchUpateInvoiceMain(List<Object> ids, String taxRecordedPurpose, Date taxRecordedTime, Date taxRecordedPeriod, String taxRecordedStatus, String updateType) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(),
                mainEntityType);
        if (dynamicObjects == null || dynamicObjects.length<=0) {
            return;
        }

        List<DynamicObject> addDynamicObjects = new ArrayList<>(dynamicObjects.length);
        //发票大类分组
        Map<Long, List<DynamicObject>> invoiceDynamicObjectMap = new HashMap<>(8);
        for (DynamicObject dynamicObject : dynamicObjects) {
            //入账状态
            String taxRecordedStatusDB = dynamicObject.getString(RecordedConstant.TAX_RECORDED_STATUS);
            //入账提交时，已有入账状态的发票不再变更
            if (StringUtils.isNotBlank(taxRecordedStatusDB) && "recorded_commit".equals(updateType)) {
                continue;
            }

            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
            // Rows without a usable type, without a serial number, or without a matching per-type
            // row are skipped entirely. The rim_invoice row is then not saved either, so both
            // sides change together.
            if (invoiceType == null || invoiceType <= 0) {
                continue;
            }

            String serialNo = dynamicObject.getString("serial_no");
            if (StringUtils.isBlank(serialNo)) {
                continue;
            }
            String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
            QFilter serialNOFilter = new QFilter("serial_no", "=", serialNo);
            DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[]{serialNOFilter});
            if (idObject == null) {
                continue;
            }
            DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
            if (StringUtils.isNotBlank(taxRecordedPurpose)) {
                dynamicObject.set(RecordedConstant.TAX_RECORDED_PURPOSE, taxRecordedPurpose);
                invoiceDynamicObject.set(RecordedConstant.TAX_RECORDED_PURPOSE, taxRecordedPurpose);
            }
            if (StringUtils.isNotBlank(taxRecordedStatus)) {
                dynamicObject.set(RecordedConstant.TAX_RECORDED_STATUS, taxRecordedStatus);
                invoiceDynamicObject.set(RecordedConstant.TAX_RECORDED_STATUS, taxRecordedStatus);
            }
            if (RecordedConstant.UPDATE_TYPE_TIME.equals(updateType)) {
                dynamicObject.set(RecordedConstant.TAX_RECORDED_TIME, taxRecordedTime);
                invoiceDynamicObject.set(RecordedConstant.TAX_RECORDED_TIME, taxRecordedTime);
                dynamicObject.set(RecordedConstant.TAX_RECORDED_PERIOD, taxRecordedPeriod);
                invoiceDynamicObject.set(RecordedConstant.TAX_RECORDED_PERIOD, taxRecordedPeriod);
            }
            // Only rows whose per-type counterpart was found reach this list.
            addDynamicObjects.add(dynamicObject);
            // Grouping by invoice type means each save call gets objects loaded from the entity
            // that getEntity resolved for that type.
            if(invoiceDynamicObjectMap.containsKey(invoiceType)){
                List<DynamicObject> dynamicObjects1 = invoiceDynamicObjectMap.get(invoiceType);
                dynamicObjects1.add(invoiceDynamicObject);
            }else{
                List<DynamicObject> dynamicObjects1 = new ArrayList<>(1);
                dynamicObjects1.add(invoiceDynamicObject);
                invoiceDynamicObjectMap.put(invoiceType, dynamicObjects1);
            }
        }
        // Per-type rows are saved before the rim_invoice rows, in separate calls.
        for(List<DynamicObject> dynamicObjectList:invoiceDynamicObjectMap.values()){
            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
        }
        SaveServiceHelper.save(addDynamicObjects.toArray(new DynamicObject[addDynamicObjects.size()]));
    }
}
