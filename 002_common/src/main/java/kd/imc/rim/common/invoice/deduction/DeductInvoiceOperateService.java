/*
 * Writes deduction-selection outcomes back onto invoices: marking and restoring the selecting
 * state, applying select or cancel results, moving authenticate flags for a tax period, applying
 * transport deduction, and saving invoices downloaded from the tax side. Most updates go through
 * updateInvoices. It loads main records of the current tenant, runs one setter on each main record
 * and on the matching rows of each invoice-type entity, and saves them together in one
 * transaction. The selecting marks and the downloaded-invoice saves bypass it: the first saves
 * main records only, and the second hands each invoice to an InvoiceSaveService for its type.
 * transportDeductBySerialNo also records a select log through SelectAccountService.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 勾选结果回写发票：勾选中状态、勾选成功信息、认证标志、运输抵扣，以及下载的抵扣发票保存
 */
public class DeductInvoiceOperateService {
    private static final Log LOGGER = LogFactory.getLog(DeductInvoiceOperateService.class);

    /**
     * Main invoice entity; every load in this class is also limited to the current tenant number.
     */
    private static final String MAIN_ENTITY = "rim_invoice";

    /** 勾选中 */
    private static final String SELECTING = "5";

    /**
     * 标记发票勾选中，value 为发票要置的认证标志
     */
    public void updateMainInvoiceSelecting(Map<String, String> serialNoStatusMap) {
        // Passes "1" as flag, so every matching invoice is updated whatever its current
        // authenticate flag is; only flag "0" narrows the load.
        updateMainInvoiceSelecting(serialNoStatusMap, "1");
    }

    /**
     * flag 为 "0" 时为恢复：只恢复仍处于勾选中的发票，value 为恢复后的认证标志
     */
    public void updateMainInvoiceSelecting(Map<String, String> serialNoStatusMap, String flag) {
        if (CollectionUtils.isEmpty(serialNoStatusMap)) {
            return;
        }
        QFilter filter = new QFilter("serial_no", "in", new ArrayList<>(serialNoStatusMap.keySet()))
                .and("tenant_no", "=", TenantUtils.getTenantNo());
        // Restore mode: the extra condition skips invoices whose flag has already moved away from
        // selecting, so a late restore does not overwrite a flag that was set since.
        if ("0".equals(flag)) {
            filter.and("authenticate_flag", "=", SELECTING);
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load(MAIN_ENTITY, "id,serial_no,authenticate_flag,modifytime", filter.toArray());
        if (invoices == null || invoices.length == 0) {
            return;
        }
        for (DynamicObject invoice : invoices) {
            String status = serialNoStatusMap.get(invoice.getString("serial_no"));
            // A missing or empty map value falls back to "0". Example in restore mode with map
            // {A:"1", B:""}: A, if still "5", becomes "1"; B, if still "5", becomes "0"; invoices
            // no longer at "5" are not loaded.
            invoice.set("authenticate_flag", StringUtils.isEmpty(status) ? "0" : status);
            invoice.set("modifytime", new Date());
        }
        // Only the main entity is saved here; invoice-type entities are not touched by this
        // method.
        SaveServiceHelper.save(invoices);
    }

    /**
     * 勾选成功后更新发票勾选信息（主表和票种表）
     */
    public void updateBatchSelectedInvoice(JSONArray updateInvoiceArray, String deductibleMode, String taxNo) {
        if (CollectionUtils.isEmpty(updateInvoiceArray)) {
            return;
        }
        LOGGER.info("更新发票勾选信息:{},{},{}", taxNo, deductibleMode, updateInvoiceArray.size());
        // Keyed by serial number so the setter can find each invoice's result. putIfAbsent keeps
        // the first entry when a serial number repeats, and entries that are null or lack
        // serial_no are dropped.
        Map<String, JSONObject> serialNoMap = new HashMap<>(updateInvoiceArray.size());
        for (int i = 0; i < updateInvoiceArray.size(); i++) {
            JSONObject example = updateInvoiceArray.getJSONObject(i);
            if (example != null && StringUtils.isNotEmpty(example.getString("serial_no"))) {
                serialNoMap.putIfAbsent(example.getString("serial_no"), example);
            }
        }
        // The same lambda runs on main and type-entity records, so both are looked up by their
        // serial_no; a record with no entry gets null, which setSelectInfo ignores.
        updateInvoices(new ArrayList<>(serialNoMap.keySet()), null,
                invoice -> setSelectInfo(invoice, serialNoMap.get(invoice.getString("serial_no"))));
    }

    private void setSelectInfo(DynamicObject invoice, JSONObject example) {
        if (example == null) {
            return;
        }
        // The flag is copied as given, even when it is null.
        String authenticateFlag = example.getString("authenticate_flag");
        invoice.set("authenticate_flag", authenticateFlag);
        if ("0".equals(authenticateFlag)) {
            // 撤销勾选：清空勾选信息
            invoice.set("authenticate_time", null);
            invoice.set("select_time", null);
            invoice.set("tax_period", null);
            invoice.set("deduction_purpose", "");
            invoice.set("not_deductible_type", null);
            invoice.set("cancel_select_type", example.getString("cancel_select_type"));
        } else {
            // A missing or unparsable select time falls back to now, and the same instant is also
            // used as authenticate time.
            Date selectTime = DateUtils.stringToDate(example.getString("select_time"));
            if (selectTime == null) {
                selectTime = new Date();
            }
            invoice.set("select_time", selectTime);
            invoice.set("authenticate_time", selectTime);
            // Hyphens are stripped so a dashed year-month parses with pattern yyyyMM; when
            // tax_period is absent the stored period is kept.
            if (StringUtils.isNotEmpty(example.getString("tax_period"))) {
                invoice.set("tax_period", DateUtils.stringToDate(example.getString("tax_period").replace("-", ""), "yyyyMM"));
            }
            String deductionPurpose = example.getString("deduction_purpose");
            invoice.set("deduction_purpose", deductionPurpose);
            // A not-deductible type is kept only when the purpose is "2"; any other purpose clears
            // it.
            invoice.set("not_deductible_type", "2".equals(deductionPurpose) ? example.getString("not_deductible_type") : null);
            BigDecimal effectiveTaxAmount = example.getBigDecimal("effective_tax_amount");
            // An absent amount leaves the stored effective tax amount unchanged.
            if (effectiveTaxAmount != null) {
                invoice.set("effective_tax_amount", effectiveTaxAmount);
            }
        }
        invoice.set("modifytime", new Date());
    }

    /**
     * 统计表操作完成后，按属期更新发票认证标志
     */
    public void updateAuthenticateFlag(String authenticateFlag, String taxNo, Date taxPeriod, String[] deductionPurposes) {
        // Any empty key input makes this a no-op rather than an update with a wider filter.
        if (StringUtils.isEmpty(authenticateFlag) || StringUtils.isEmpty(taxNo) || taxPeriod == null) {
            return;
        }
        // Picks invoices of this buyer tax number and period, with one of the given purposes,
        // whose flag is "1" or "2" but not already the target. Example: target "2" changes
        // invoices at "1" and skips those already at "2".
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo)
                .and("tax_period", "=", taxPeriod)
                .and("deduction_purpose", "in", deductionPurposes)
                .and("authenticate_flag", "in", new String[]{"1", "2"})
                .and("authenticate_flag", "!=", authenticateFlag);
        // updateInvoices adds the tenant condition to this same filter object.
        updateInvoices(null, filter, invoice -> {
            invoice.set("authenticate_flag", authenticateFlag);
            invoice.set("modifytime", new Date());
        });
    }

    /**
     * 运输抵扣确认：更新发票的运输抵扣状态并记录勾选日志
     */
    public JSONObject transportDeductBySerialNo(List<String> serialNos, String transportDeduction, Date taxPeriod,
                                                String selectType, String selectOperaType) {
        // An empty list returns code "0010" without loading anything, and no select log is
        // written.
        if (CollectionUtils.isEmpty(serialNos)) {
            return ResultContant.createJSONObject("0010", "");
        }
        // The deduct test reads transportDeduction, not the invoice. Only "0" clears authenticate
        // time, tax period and effective tax amount; any other value, null included, sets them,
        // copying the effective tax amount from total_tax_amount.
        DynamicObject[] mains = updateInvoices(serialNos, null, invoice -> {
            boolean deduct = !"0".equals(transportDeduction);
            invoice.set("transport_deduction", transportDeduction);
            invoice.set("authenticate_time", deduct ? new Date() : null);
            invoice.set("tax_period", deduct ? taxPeriod : null);
            invoice.set("effective_tax_amount", deduct ? invoice.get("total_tax_amount") : null);
            invoice.set("modifytime", new Date());
        });
        // Success counts invoices actually found and saved, and failure is the requested count
        // minus that. Example: 5 serial numbers with 3 found gives 3 and 2; a serial number listed
        // twice loads once, so it adds one failure.
        int successNum = mains.length;
        SelectLog selectLog = new SelectLog();
        selectLog.setBatchNo(UUID.getBatchNo());
        selectLog.setTaskNo(UUID.randomUUID());
        selectLog.setSelectType(selectType);
        selectLog.setSelectOperaType(selectOperaType);
        selectLog.setOperateType(transportDeduction);
        selectLog.setTaxPeriod(taxPeriod);
        // Org comes from the first found invoice; when none is found it stays null, and
        // newSelectLog then falls back to the request's org.
        selectLog.setOrgId(successNum > 0 ? DynamicObjectUtil.getDynamicObjectLongValue(mains[0].get("org")) : null);
        selectLog.setAsyncFlag("0");
        selectLog.setHandleStatus("1");
        selectLog.setTotalNum(serialNos.size());
        selectLog.setSuccessNum(successNum);
        selectLog.setFailNum(serialNos.size() - successNum);
        // The log is saved after the updateInvoices transaction has closed, not inside it.
        SelectAccountService.insertSelectLog(selectLog);
        JSONObject data = new JSONObject();
        data.put("successNum", successNum);
        data.put("failNum", serialNos.size() - successNum);
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 异步保存下载的发票
     */
    public void asyncSaveDownInvoice(List<JSONObject> invoices, Long orgId, String userId, String taxNo) {
        if (CollectionUtils.isEmpty(invoices)) {
            return;
        }
        // The work runs on a pool thread and the caller returns at once; per-invoice errors are
        // only logged inside saveDownInvoice.
        ThreadPools.executeOnceIncludeRequestContext("DeductInvoiceOperateService.asyncSaveDownInvoice",
                () -> saveDownInvoice(invoices, orgId, userId, taxNo));
    }

    /**
     * 保存下载的发票：已存在且已查验的只更新抵扣信息，不存在时只保存表头
     */
    public void saveDownInvoice(List<JSONObject> invoices, Long orgId, String userId, String taxNo) {
        if (CollectionUtils.isEmpty(invoices)) {
            return;
        }
        // Each invoice is handled on its own: null entries and unmapped types are skipped, and an
        // exception is logged before the loop moves on to the next invoice.
        for (JSONObject invoice : invoices) {
            if (invoice == null) {
                continue;
            }
            // Maps the text type carried by the download to the internal numeric type; null or a
            // non-positive value means unsupported.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            if (invoiceType == null || invoiceType <= 0) {
                continue;
            }
            try {
                if (StringUtils.isEmpty(invoice.getString("taxNo"))) {
                    // Fills taxNo only when the invoice lacks one: the caller's tax number first,
                    // otherwise the invoice's buyerTaxNo.
                    invoice.put("taxNo", StringUtils.isNotEmpty(taxNo) ? taxNo : invoice.getString("buyerTaxNo"));
                }
                // These puts change the caller's JSON objects in place.
                invoice.put("org_id", orgId);
                invoice.put("rim_user", userId);
                DeductionUtils.setTaxDownCollectInfo(invoice);
                // invoiceType is overwritten with the numeric type only after
                // setTaxDownCollectInfo has run, so that call still sees the original text value.
                invoice.put("invoiceType", invoiceType);
                InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceType.toString());
                Pair<Boolean, String> updatePair = DeductionDownService.isUpdateDownInvoice(service, invoiceType, invoice);
                // A full save runs only when isUpdateDownInvoice reports false on its left side;
                // otherwise nothing more is saved here.
                if (!updatePair.getLeft()) {
                    invoice.put("needUserRelation", "0");
                    service.save(invoice);
                }
            } catch (Exception e) {
                LOGGER.error("保存下载发票失败:" + invoice.getString("invoiceNo"), e);
            }
        }
    }

    /**
     * 按流水号或条件加载主表发票，对主表和对应票种表执行同一修改并在同一事务中保存
     */
    private DynamicObject[] updateInvoices(List<String> serialNos, QFilter filter, Consumer<DynamicObject> setter) {
        String tenantNo = TenantUtils.getTenantNo();
        // Loads by the given filter when there is one, otherwise by the serial-number list. The
        // tenant condition is added to the caller's filter object itself.
        QFilter mainFilter = filter != null ? filter : new QFilter("serial_no", "in", serialNos);
        mainFilter.and("tenant_no", "=", tenantNo);
        DynamicObject[] mains = BusinessDataServiceHelper.load(MAIN_ENTITY,
                "id,serial_no,invoice_type,org,authenticate_flag,authenticate_time,select_time,tax_period,deduction_purpose,"
                        + "not_deductible_type,effective_tax_amount,total_tax_amount,transport_deduction,modifytime",
                mainFilter.toArray());
        if (mains == null || mains.length == 0) {
            return new DynamicObject[0];
        }
        // Groups serial numbers by invoice type so each type entity is queried once; for example,
        // three invoices of two types give two loads.
        Map<Long, List<String>> typeMap = new HashMap<>(8);
        for (DynamicObject main : mains) {
            // Main records are changed before the transaction opens; if a later save fails they
            // stay changed in memory, but the exception propagates and nothing is returned.
            setter.accept(main);
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
            typeMap.computeIfAbsent(invoiceType, k -> new ArrayList<>(8)).add(main.getString("serial_no"));
        }
        // Type-entity rows are saved first and main records last, all in one transaction; any
        // throwable marks rollback and is rethrown to the caller.
        try (TXHandle h = TX.required()) {
            try {
                for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                    String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                    DynamicObject[] bodies = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                    // A type with no matching rows is skipped, but its main records are still
                    // saved.
                    if (bodies.length > 0) {
                        for (DynamicObject body : bodies) {
                            setter.accept(body);
                        }
                        SaveServiceHelper.save(bodies);
                    }
                }
                SaveServiceHelper.save(mains);
                return mains;
            } catch (Throwable e) {
                LOGGER.error("更新发票勾选信息失败", e);
                h.markRollback();
                throw e;
            }
        }
    }
}
