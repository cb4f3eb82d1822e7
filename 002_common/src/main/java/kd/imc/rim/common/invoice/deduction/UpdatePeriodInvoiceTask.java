/*
 * Applies one invoice's current-period deduction data from the tax side to the stored main invoice
 * and its invoice-type rows, as a Callable meant to run on another thread. call installs the
 * captured request context and loads the main record by primary key. It then copies the non-empty
 * values onto that record and onto each type-entity row with the same serial number, and saves
 * them all in one transaction. It answers TRUE on success and FALSE otherwise.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 用税局返回的当期抵扣数据更新一张本地发票（主表和票种表）
 */
public class UpdatePeriodInvoiceTask implements Callable<Boolean> {
    private static final Log LOGGER = LogFactory.getLog(UpdatePeriodInvoiceTask.class);

    /**
     * Captured context, installed on the worker thread so tenant and user lookups there use the
     * submitting request's values.
     */
    private final RequestContext rc;
    private final Object invoicePk;
    private final Long orgId;
    private final JSONObject invoice;

    public UpdatePeriodInvoiceTask(RequestContext rc, Object invoicePk, Long orgId, JSONObject invoice) {
        this.rc = rc;
        this.invoicePk = invoicePk;
        this.orgId = orgId;
        this.invoice = invoice;
    }

    @Override
    public Boolean call() {
        // Must run first: the tenant number used for the row load below is read from this context.
        RequestContext.copyAndSet(rc);
        try {
            DynamicObject main = BusinessDataServiceHelper.loadSingle(invoicePk, "rim_invoice");
            if (main == null) {
                // A missing invoice answers FALSE without saving anything.
                return Boolean.FALSE;
            }
            setPeriodData(main);
            // Org is filled only when the stored org is 0 and the given org is positive; an
            // existing org is never replaced.
            if (DynamicObjectUtil.getDynamicObjectLongValue(main.get("org")) == 0L && orgId != null && orgId > 0) {
                main.set("org", orgId);
            }
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
            // Type-entity rows are matched by serial number within the current tenant.
            DynamicObject[] bodies = InvoiceQueryService.loadAllBySerialNo(InputInvoiceTypeEnum.getEntity(invoiceType),
                    TenantUtils.getTenantNo(), Collections.singletonList(main.getString("serial_no")));
            for (DynamicObject body : bodies) {
                setPeriodData(body);
            }
            // The main record is saved before the rows. Any failure rolls back both and is
            // rethrown to the outer catch, which logs it and answers FALSE.
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{main});
                    if (bodies.length > 0) {
                        SaveServiceHelper.save(bodies);
                    }
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            LOGGER.error("更新当期抵扣发票失败:" + invoicePk, e);
            return Boolean.FALSE;
        }
    }

    private void setPeriodData(DynamicObject obj) {
        // Only non-empty incoming values overwrite, so this path never blanks a stored field;
        // modifytime is always refreshed.
        setIfPresent(obj, "invoice_status", invoice.getString("invoiceStatus"));
        String riskLevel = invoice.getString("invoiceRiskLevel");
        if (StringUtils.isNotEmpty(riskLevel)) {
            // The risk level is stored in converted form, not as received.
            obj.set("invoice_risk_level", DeductionUtils.convertInvoiceRiskLevel(riskLevel));
        }
        setIfPresent(obj, "authenticate_flag", invoice.getString("authenticateFlag"));
        setIfPresent(obj, "deduction_purpose", invoice.getString("deductionPurpose"));
        setIfPresent(obj, "not_deductible_type", invoice.getString("notDeductibleType"));
        String taxPeriod = invoice.getString("taxPeriod");
        if (StringUtils.isNotEmpty(taxPeriod)) {
            // Hyphens are removed so a dashed year-month parses with yyyyMM.
            obj.set("tax_period", DateUtils.stringToDate(taxPeriod.replace("-", ""), "yyyyMM"));
        }
        Date selectTime = DateUtils.stringToDate(invoice.getString("selectTime"));
        if (selectTime != null) {
            obj.set("select_time", selectTime);
        }
        if (invoice.getBigDecimal("effectiveTaxAmount") != null) {
            obj.set("effective_tax_amount", invoice.getBigDecimal("effectiveTaxAmount"));
        }
        obj.set("modifytime", new Date());
    }

    private static void setIfPresent(DynamicObject obj, String field, String value) {
        if (StringUtils.isNotEmpty(value)) {
            obj.set(field, value);
        }
    }
}
