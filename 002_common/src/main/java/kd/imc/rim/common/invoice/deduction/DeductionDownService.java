/*
 * Reuses an invoice that is already stored when a download brings the same invoice again, updating
 * it in place instead of inserting a new one. isUpdateDownInvoice finds the main rim_invoice
 * record by code and number (or electronic number), type, tenant and, for withholding documents,
 * the day. If that record qualifies, it rewrites the main record, saves it, then loads the
 * type-specific detail record by serial number, updates it and writes a log, all in one
 * transaction. handleTaxFullInvoice does the same for a collected invoice whose main record is
 * already checked, using the detail object resolved by the save service. Both paths update the
 * main record before the detail record, because the detail logic reads the main record's deduction
 * flag, purchase-ticket mark, status, amount and buyer tax number.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.save.impl.AirEleSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 下载发票时对已存在发票的更新处理
 */
public class DeductionDownService {
    private static final Log LOGGER = LogFactory.getLog(DeductionDownService.class);


    /***
     * 下载的发票如果已经查验成功（或为税盘采集的海关缴款书/代扣代缴），直接更新已有的主表和明细表
     * @return Pair=> Left ->标识 is updated 已更新  Right ->serialNo 序列号
     */
    public static Pair<Boolean, String> isUpdateDownInvoice(InvoiceSaveService saveService, Long invoiceType, JSONObject invoice) {
        // A value of "1" marks a header-only download; it later decides whether electronic air
        // ticket fields are overwritten.
        String headerDownFlag = invoice.getString("headerDownFlag");
        String invoiceCode = invoice.getString("invoiceCode");
        String invoiceNo = invoice.getString("invoiceNo");
        String etaxInvoiceNo = invoice.getString("etaxInvoiceNo");
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        // trimToEmpty makes a missing code query for an empty code rather than for null.
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
        // When only the electronic number is known, matching moves to electronic_no and the code
        // condition is dropped; e.g. invoiceCode null and etaxInvoiceNo "X" gives electronic_no =
        // "X" plus type and tenant.
        if(StringUtils.isNotEmpty(etaxInvoiceNo) && StringUtils.isEmpty(invoiceCode)) {
            invoiceCodeFilter = null;
            invoiceNoFilter = new QFilter("electronic_no", "=", etaxInvoiceNo);
        }
        QFilter invoiceDateFilter = null;
        Date invoiceDate = invoice.getDate("invoiceDate");
        // Withholding documents must also match on the invoice day; without a date no lookup is
        // made and (false, "") tells the caller nothing was updated.
        if(InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            if(invoiceDate == null) {
                return Pair.of(false, "");
            } else {
                // The date is cut to midnight and a half-open range [day, day + 1) is built, so a
                // value at 15:30 matches every record stored on that same calendar day.
                invoiceDate = DateUtils.trunc(invoiceDate);
                invoiceDateFilter = new QFilter("invoice_date", ">=", invoiceDate);
                invoiceDateFilter.and(new QFilter("invoice_date", "<", DateUtils.addDay(invoiceDate, 1)));
            }
        }
        // The detail entity name is resolved now but only used after the main record has been
        // saved.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        // Only identifying and status columns are queried here; the full record is loaded later
        // and only if an update is needed.
        DynamicObject serialObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,check_status,collect_type",
                new QFilter[]{invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter, tenantFilter, invoiceDateFilter});
        // The check cache entry is removed whether or not a stored record is found.
        DeductionUtils.deleteCheckCache(invoice, invoiceType);
        boolean updateFlag = false;
        String serialNo = "";
        JSONObject logInfo = new JSONObject();
        // No stored match returns (false, "") so the caller can go on with a normal save.
        if(serialObject == null) {
            return Pair.of(updateFlag, serialNo);
        }
        // && binds tighter than ||, so this is true for any checked record (check_status "1"), or
        // for customs or withholding documents collected by tax disk; e.g. an unchecked customs
        // document collected another way gives false.
        updateFlag = "1".equals(serialObject.getString("check_status")) ||
               (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType))
               && CollectTypeEnum.PC_SHUIPAN.getCode().equals(serialObject.getString("collect_type"));

        if(updateFlag) {
            serialNo = serialObject.getString("serial_no");
            // The serial number is put into the JSON because saveLog keys the log entry on it.
            invoice.put("serialNo", serialNo);
            LOGGER.info("发票:{}-{}-{} 直接更新主表", invoiceCode, invoiceNo, etaxInvoiceNo);
            DynamicObject mainDynamicObject = BusinessDataServiceHelper.loadSingle(serialObject.get("id"), "rim_invoice");
            // The original org is read before any change so updateOrg can tell whether it was
            // unassigned (0).
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));
            //更新
            setMainInvoiceValue(mainDynamicObject, saveService, invoice, invoiceType, logInfo, orgId);
            // Main save, detail save and log insert share one transaction; any throwable marks it
            // for rollback and is rethrown to the caller.
            try (TXHandle txHandle = TX.required()) {
                try {
                    Date invoiceDateParam = null;
                    try {
                        // A parse failure is only logged and leaves the date null, which skips the
                        // air ticket date overwrite but lets the rest of the update continue.
                        invoiceDateParam = DateUtils.stringToDate(invoice.getString("invoiceDate"), "yyyy-MM-dd HH:mm:ss");
                    } catch (Exception parseEx){
                        LOGGER.info(String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s", "DateUtils_0", "imc-rim-common"), invoice.getString("invoiceDate"), "yyyy-MM-dd HH:mm:ss"));
                    }
                    //只有表头下载的数电飞机票才覆盖这些字段
                    if ("1".equals(headerDownFlag) && InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                        setEleAirInfo(saveService, invoice, mainDynamicObject, invoiceDateParam);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                    QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                    // The detail record is found by tenant and serial number, not by the main id;
                    // if none exists only the main record is saved and the log is still written.
                    DynamicObject idObject = QueryServiceHelper.queryOne(entity, "id,serial_no", new QFilter[]{tenantFilter, serialFilter});
                    if (idObject != null) {
                        DynamicObject invoiceBody = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entity);
                        //设置数据
                        setInvoiceBodyValue(invoiceBody,mainDynamicObject, saveService, invoice, invoiceType, orgId);
                        //只有表头下载的数电飞机票才覆盖这些字段
                        if ("1".equals(headerDownFlag) && InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                            setEleAirInfoBody(saveService, invoice, invoiceBody, invoiceDateParam);
                        }
                        SaveServiceHelper.save(new DynamicObject[]{invoiceBody});
                    }
                    saveLog(invoice, logInfo);
                } catch (Throwable e) {
                    LOGGER.error("税盘下载更新发票报错", e);
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
        return Pair.of(updateFlag, serialNo);
    }

    /**
     * Copies header-download air ticket values onto the detail record, setting both invoice_date
     * and issue_date from the parsed date; blank JSON values keep the stored ones. Any exception
     * is logged at info and swallowed, so fields set before the failure stay set and saving still
     * proceeds.
     */
    private static void setEleAirInfoBody(InvoiceSaveService saveService, JSONObject invoice, DynamicObject invoiceBody, Date invoiceDateParam) {
        try {
            if(invoiceDateParam != null){
                saveService.setInvoiceDate(invoiceDateParam, invoiceBody, "invoice_date");
                saveService.setInvoiceDate(invoiceDateParam, invoiceBody, "issue_date");
            }

            if(StringUtils.isNotBlank(invoice.getString("salerName"))){
                invoiceBody.set("seller_name", invoice.getString("salerName"));
            }
            if(StringUtils.isNotBlank(invoice.getString("invoiceAmount"))){
                invoiceBody.set("invoice_amount", invoice.getString("invoiceAmount"));
            }
            if(StringUtils.isNotBlank(invoice.getString("effectiveTaxAmount"))){
                invoiceBody.set("effective_tax_amount", invoice.getString("effectiveTaxAmount"));
            }
        } catch (Exception e) {
            LOGGER.info("数电飞机票表头下载字段覆盖异常", e);
        }
    }

    /**
     * Main-record counterpart of setEleAirInfoBody: it uses the saler_name and saler_tax_no
     * columns, also copies the risk level, and sets only invoice_date. Blank values leave fields
     * untouched and exceptions are logged and swallowed.
     */
    private static void setEleAirInfo(InvoiceSaveService saveService, JSONObject invoice, DynamicObject mainDynamicObject, Date invoiceDateParam) {
        new AirEleSaveService();
        try {
            if(invoiceDateParam != null){
                saveService.setInvoiceDate(invoiceDateParam, mainDynamicObject, "invoice_date");
            }
            if(StringUtils.isNotBlank(invoice.getString("salerName"))){
                mainDynamicObject.set("saler_name", invoice.getString("salerName"));
            }
            if(StringUtils.isNotBlank(invoice.getString("salerTaxNo"))){
                mainDynamicObject.set("saler_tax_no", invoice.getString("salerTaxNo"));
            }
            if(StringUtils.isNotBlank(invoice.getString("invoiceAmount"))){
                mainDynamicObject.set("invoice_amount", invoice.getString("invoiceAmount"));
            }
            if(StringUtils.isNotBlank(invoice.getString("effectiveTaxAmount"))){
                mainDynamicObject.set("effective_tax_amount", invoice.getString("effectiveTaxAmount"));
            }
            if(StringUtils.isNotBlank(invoice.getString("invoiceRiskLevel"))){
                mainDynamicObject.set("invoice_risk_level", invoice.getString("invoiceRiskLevel"));
            }
        } catch (Exception e) {
            LOGGER.info("数电飞机票表头下载字段覆盖异常", e);
        }
    }

    /**
     * Any null argument leaves the record unchanged. For downloads other than "inputHeader" the
     * deduction fields and flags are recomputed; for "inputHeader" only a status-driven reset is
     * applied. Electronic number, special mark, main info, source, risk level and org then follow.
     */
    private static void setMainInvoiceValue(DynamicObject mainDynamicObject, InvoiceSaveService saveService, JSONObject invoice, Long invoiceType, JSONObject logInfo, long orgId) {
        if (invoice == null || mainDynamicObject == null || logInfo == null || saveService == null) {
            return;
        }
        //发票状态
        mainDynamicObject.set("modifytime", new Date());
        // The status is copied even when the JSON has none, which clears the stored value.
        String invoiceStatus = invoice.getString("invoiceStatus");
        mainDynamicObject.set("invoice_status", invoiceStatus);
        //非认证下载
        if (!"inputHeader".equals(invoice.getString("downResource"))) {
            saveService.setDeductionFieldValue(invoiceType,mainDynamicObject,invoice);
            //设置发票抵扣勾选标识
            saveService.setDeductionFlag(invoice, mainDynamicObject);
            // A non-empty bill-level flag means the deduction decision is already made, so the
            // purchase-ticket rule and the ext-info sync below are skipped.
            String billDeductionFlag = InvoiceSaveService.getBillDeductionFlag(mainDynamicObject, CollectTypeEnum.PC_SHUIPAN.getCode());
            if (StringUtils.isEmpty(billDeductionFlag)) {
                // Purchase tickets of these types are deductible ("1") only when the status is 0
                // or 7 and the amount is zero or more; e.g. status "0" with amount -100 gives "0".
                // Status and amount are read back from the record, not from the JSON.
                if ((InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType))
                        && "1".equals(mainDynamicObject.getString("purchase_ticket"))) {
                    invoiceStatus = mainDynamicObject.getString("invoice_status");
                    boolean invoiceStatusFlag = "0".equals(invoiceStatus) || "7".equals(invoiceStatus);
                    boolean isBlue = BigDecimalUtil.transDecimal(mainDynamicObject.get("invoice_amount")).compareTo(BigDecimal.ZERO) >= 0;
                    if (invoiceStatusFlag && isBlue) {
                        mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
                        String authenticateFlag = mainDynamicObject.getString("authenticate_flag");
                        // An existing authenticate flag is kept; only an empty one is defaulted to
                        // "0".
                        if (StringUtils.isEmpty(authenticateFlag)) {
                            mainDynamicObject.set("authenticate_flag", "0");
                        }
                    } else {
                        mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
                    }
                }
                // The extension info mirrors whatever deduction flag the record ends with.
                InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, mainDynamicObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
            }
            logInfo.put("deductionFlag", mainDynamicObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
        } else {
            // In the "inputHeader" path the extension info is synced only when the status actually
            // reset the deduction flag.
            if (isLqHeadNotDeductionFlag(invoiceStatus, invoiceType, mainDynamicObject)) {
                InvoiceSaveService.setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, mainDynamicObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
            }
        }
        String etaxInvoiceNo = invoice.getString("etaxInvoiceNo");
        // Empty JSON values do not clear a stored electronic number or special type mark.
        if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
            mainDynamicObject.set("electronic_no", etaxInvoiceNo);
        }
        String specialTypeMark = invoice.getString("specialTypeMark");
        if(StringUtils.isNotEmpty(specialTypeMark)) {
            mainDynamicObject.set("special_type_mark", specialTypeMark);
        }
        saveService.setMainInvoiceInfo(mainDynamicObject);
        saveService.setSourceAndRiskLevel(invoice, mainDynamicObject);
        // The buyer tax number on the main record serves as a fallback when the JSON lacks one.
        updateOrg(mainDynamicObject, saveService, invoice, logInfo, orgId, mainDynamicObject.getString("buyer_tax_no"));
    }

    /**
     * If the record has no org (0) or the JSON asks to override ("1"), both org and tax_org are
     * reassigned, org from the save service and tax_org from the buyer tax number. Otherwise only
     * a missing tax_org (0) is filled in. logInfo is null when called for the detail record, so
     * logging is skipped.
     */
    private static void updateOrg(DynamicObject dynamicObject, InvoiceSaveService saveService, JSONObject invoice, JSONObject logInfo, long orgId, String buyerTaxNo) {
        if (orgId == 0L || "1".equals(invoice.getString("overrideOrg"))) {
            Long invoiceOrgId = saveService.getOrgId(invoice);
            //根据购方税号加载组织ID
            String taxNo = invoice.getString("buyerTaxNo");
            if(StringUtils.isEmpty(taxNo)) {
                taxNo = buyerTaxNo;
            }
            Long invoiceTaxOrgId = TenantUtils.getTaxOrgId(null, taxNo);
            LOGGER.info("发票:{}-{},原组织id:{},更新后的组织id:{}", invoice.getString("invoiceCode"), invoice.getString("invoiceNo"), orgId, invoiceOrgId);
            if(logInfo != null) {
                logInfo.put("OrgId", invoiceOrgId);
                logInfo.put("tagOrgId", invoiceTaxOrgId);
            }
            dynamicObject.set("org", invoiceOrgId);
            dynamicObject.set("tax_org", invoiceTaxOrgId);
        } else if(DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("tax_org")) == 0L) {
            String taxNo = invoice.getString("buyerTaxNo");
            if(StringUtils.isEmpty(taxNo)) {
                taxNo = buyerTaxNo;
            }
            Long invoiceTaxOrgId = TenantUtils.getTaxOrgId(null, taxNo);
            dynamicObject.set("tax_org", invoiceTaxOrgId);
            if(logInfo != null) {
                logInfo.put("tagOrgId", invoiceTaxOrgId);
            }
        }
        // The delete field becomes "1" unless the config value is exactly "0", so a missing config
        // also sets it.
        String updateDelete = RimConfigUtils.getConfig("rim_deduction", "update_delete");
        if(!"0".equals(updateDelete)) {
            dynamicObject.set("delete", "1");
        }
        Date invoiceDate = invoice.getDate("invoiceDate");
        // invoice_date is overwritten only when the JSON date is present and DateUtils.isTimeZero
        // returns false for it.
        if(invoiceDate != null && !DateUtils.isTimeZero(invoiceDate)) {
            dynamicObject.set("invoice_date", invoiceDate);
        }
    }

    /**
     * Mirrors setMainInvoiceValue for the detail record, but writes no log data and no extension
     * info. In the "inputHeader" path it uses the JSON status, it skips the status copy for
     * customs and withholding documents, and for customs it sets subject to "1".
     */
    private static void setInvoiceBodyValue(DynamicObject invoiceBody,DynamicObject mainDynamicObject, InvoiceSaveService saveService, JSONObject invoice, Long invoiceType, long orgId) {
        if(invoice == null || invoiceBody == null || saveService == null){
            return;
        }
        invoiceBody.set("modifytime", new Date());
        //非认证下载
        if(!"inputHeader".equals(invoice.getString("downResource"))){
            saveService.setDeductionFieldValue(invoiceType,invoiceBody,invoice);
            //设置发票抵扣勾选标识
            saveService.setDeductionFlag(invoice, invoiceBody);
            // The bill-level flag, status and amount are read from the main record, so the detail
            // record follows the main record's decision.
            String billDeductionFlag = InvoiceSaveService.getBillDeductionFlag(mainDynamicObject, CollectTypeEnum.PC_SHUIPAN.getCode());
            if(StringUtils.isEmpty(billDeductionFlag)) {
                if((InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType))
                        && "1".equals(mainDynamicObject.getString("purchase_ticket"))) {
                    String invoiceStatus = mainDynamicObject.getString("invoice_status");
                    boolean invoiceStatusFlag = "0".equals(invoiceStatus) || "7".equals(invoiceStatus);
                    boolean isBlue = BigDecimalUtil.transDecimal(mainDynamicObject.get("invoice_amount")).compareTo(BigDecimal.ZERO) >= 0;
                    if(invoiceStatusFlag && isBlue) {
                        invoiceBody.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
                        String authenticateFlag = invoiceBody.getString("authenticate_flag");
                        if(StringUtils.isEmpty(authenticateFlag)) {
                            invoiceBody.set("authenticate_flag", "0");
                        }
                    } else {
                        invoiceBody.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
                    }
                }
            }
        } else {
            String invoiceStatus = invoice.getString("invoiceStatus");
            // In this call the detail record is passed, so the deduction reset affects
            // invoiceBody, and the return value is ignored.
            isLqHeadNotDeductionFlag(invoiceStatus, invoiceType, invoiceBody);
        }
        if(!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            //海关进口缴款书和代扣代缴的发票有效标识以主表的为准
            invoiceBody.set("invoice_status", invoice.getString("invoiceStatus"));
        }
        if(InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            // Customs documents always get subject "1" on the detail record.
            invoiceBody.set("subject", "1");
        }
        // Passing null for logInfo keeps the org changes of the detail record out of the log.
        updateOrg(invoiceBody, saveService, invoice, null, orgId, mainDynamicObject.getString("buyer_tax_no"));
    }

    /**
     * 非海关缴款书/代扣代缴且发票状态非空、不为0和7时，抵扣标识更新为否；
     * 认证标识为0、4或空时清空认证信息
     * @return 是否更新了抵扣标识
     */
    private static boolean isLqHeadNotDeductionFlag(String invoiceStatus, Long invoiceType, DynamicObject dynamicObject) {
        boolean isHgjks = InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType);
        if (!isHgjks && StringUtils.isNotBlank(invoiceStatus) && !"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
            dynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
            String authenticateFlag = dynamicObject.getString("authenticate_flag");
            if ("0".equals(authenticateFlag) || "4".equals(authenticateFlag) || StringUtils.isEmpty(authenticateFlag)) {
                dynamicObject.set("authenticate_flag", "0");
                dynamicObject.set("tax_period", null);
                dynamicObject.set("deduction_purpose", "");
                dynamicObject.set("effective_tax_amount", null);
                dynamicObject.set("not_deductible_type", null);
            }
            return true;
        }
        return false;
    }

    /**
     * Adds the authenticate flag, status and request trace ID, then inserts a
     * "deduct_authenticate" log keyed by serialNo, which callers must have put into the JSON
     * beforehand; org comes from the JSON "org_id".
     */
    private static void saveLog(JSONObject invoice, JSONObject logInfo) {
        if(invoice == null || logInfo == null) {
            return;
        }
        logInfo.put("authenticateFlag", invoice.getString("authenticateFlag"));
        logInfo.put("invoiceStatus", invoice.getString("invoiceStatus"));
        logInfo.put("traceId", RequestContext.get().getTraceId());
        InvoiceLog.insert("deduct_authenticate", invoice.getString("serialNo"), logInfo.toJSONString(),
                invoice.getLong("org_id"), CollectTypeEnum.PC_SHUIPAN.getName(),
                CollectTypeEnum.PC_SHUIPAN.getCode());
    }

    /**
     * 发票已采集且主表已查验的情况下，只更新关键数据字段
     *
     * @param invoiceJson 发票信息
     */
    public static String handleTaxFullInvoice(InvoiceSaveService service, JSONObject invoiceJson) {
        // Returns null when arguments are missing, skipping the in-place update.
        if(service == null || invoiceJson == null) {
            return null;
        }
        // The not_check_status config value "1", or a customs or withholding type, disables this
        // shortcut and returns null.
        String checkFlag = RimConfigUtils.getConfig("rim_deduction", "not_check_status");
        if ("1".equals(checkFlag)
                 || InputInvoiceTypeEnum.HGJKS.getCode().equals(service.getInvoiceType()) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(service.getInvoiceType())) {
           return null;
        } else {
            DynamicObject invoiceObject = service.getInvoiceDynamicObject(invoiceJson);
            String serialNo = null;
            // A detail object without a primary key is not yet stored, so nothing is updated and
            // null is returned.
            if (invoiceObject != null && !service.checkIdIsNull(invoiceObject.getPkValue())) {
                String tenantNo = invoiceObject.getString("tenant_no");
                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                QFilter serialFilter = new QFilter("serial_no", "=", invoiceObject.getString("serial_no"));
                // The main record is found by the detail record's tenant and serial number.
                DynamicObject queryMain = QueryServiceHelper.queryOne("rim_invoice", "id,check_status", new QFilter[]{tenantFilter, serialFilter});
                if (ObjectUtils.isEmpty(queryMain)) {
                    return serialNo;
                }
                String checkStatusPre = queryMain.getString("check_status");
                // Only a checked main record is updated; otherwise serialNo stays null.
                if ("1".equals(checkStatusPre)) {
                    DynamicObject mainDynamicObject = BusinessDataServiceHelper.loadSingle(queryMain.get("id"), "rim_invoice");
                    serialNo = invoiceObject.getString("serial_no");
                    String invoiceCode = invoiceJson.getString("invoiceCode");
                    // The number is taken from the first present key among invoiceNo, jkshm and
                    // customDeclarationNo.
                    String invoiceNo = CommonUtils.getJsonValue(invoiceJson, String.class, "invoiceNo", "jkshm", "customDeclarationNo");
                    String invoiceCodeNo = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
                    LOGGER.info("发票已验:{} 直接更新关键数据", invoiceCodeNo);
                    invoiceJson.put("serialNo", serialNo);
                    JSONObject logInfo = new JSONObject();
                    long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));
                    Long invoiceType = service.getInvoiceType();
                    // Main values are set first because setInvoiceBodyValue reads them from the
                    // main record.
                    setMainInvoiceValue(mainDynamicObject, service, invoiceJson, invoiceType, logInfo, orgId);
                    setInvoiceBodyValue(invoiceObject, mainDynamicObject, service, invoiceJson, invoiceType, orgId);
                    service.setInvoiceItemsValue(invoiceJson,invoiceObject);

                    JSONArray items = invoiceJson.getJSONArray("items");
                    if (!CollectionUtils.isEmpty(items)) {
                        service.setInvoiceItemsValue(invoiceJson, invoiceObject);
                    }

                    // Both saves and the log insert share one transaction; a throwable rolls it
                    // back and is rethrown.
                    try (TXHandle txHandle = TX.required()) {
                        try {
                            SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                            SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
                            saveLog(invoiceJson, logInfo);
                        } catch (Throwable e) {
                            LOGGER.error("税盘下载更新发票报错", e);
                            txHandle.markRollback();
                            throw e;
                        }
                    }
                }
            }
            // A non-null serial number means the stored invoice was updated; null means it was
            // not.
            return serialNo;
        }
    }
}
