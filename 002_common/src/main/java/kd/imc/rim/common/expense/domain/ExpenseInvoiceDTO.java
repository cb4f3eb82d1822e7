/*
 * Carries one invoice of an expense bill as a plain mutable bean: its serial number, whether a
 * repeated use is allowed, the amounts claimed and deducted, the deduction settings, a remark,
 * entry and original state, the owning org, free-form extension data and the invoice source.
 * Values are held exactly as given; no method validates, converts or derives any of them.
 */
package kd.imc.rim.common.expense.domain;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

/**
 * 报销单中的一张发票：金额、抵扣信息、所属组织、分录及扩展信息
 */
public class ExpenseInvoiceDTO {

    private String serialNo;
    /**
     * Starts as FALSE, so an instance built without calling setAllowRepeat reports that repeats
     * are not allowed. setAllowRepeat(null) can still make isAllowRepeat return null, so callers
     * that unbox it should check first.
     */
    private Boolean allowRepeat = Boolean.FALSE;
    /**
     * Amounts are kept as BigDecimal with whatever scale the caller set. No amount field has a
     * default, so each of their getters returns null until it is set.
     */
    private BigDecimal expenseAmount;
    private String deductionPurpose;
    private String notDeductibleType;
    private String deductionFlag;
    private BigDecimal deductionAmount;
    private BigDecimal effectiveTaxAmount;
    private BigDecimal outputAmount;
    private String remark;
    private String entryId;
    private String originalState;
    /**
     * A boxed Long, so an org that was never set comes back as null rather than 0.
     */
    private Long orgId;
    /**
     * Held by reference: getExtInfo returns the same JSONObject that was set, so changes made
     * through it are visible to every holder of this DTO.
     */
    private JSONObject extInfo;
    private String invoiceResource;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Boolean isAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(Boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public BigDecimal getExpenseAmount() {
        return expenseAmount;
    }

    public void setExpenseAmount(BigDecimal expenseAmount) {
        this.expenseAmount = expenseAmount;
    }

    public String getDeductionPurpose() {
        return deductionPurpose;
    }

    public void setDeductionPurpose(String deductionPurpose) {
        this.deductionPurpose = deductionPurpose;
    }

    public String getNotDeductibleType() {
        return notDeductibleType;
    }

    public void setNotDeductibleType(String notDeductibleType) {
        this.notDeductibleType = notDeductibleType;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public BigDecimal getDeductionAmount() {
        return deductionAmount;
    }

    public void setDeductionAmount(BigDecimal deductionAmount) {
        this.deductionAmount = deductionAmount;
    }

    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }

    public BigDecimal getOutputAmount() {
        return outputAmount;
    }

    public void setOutputAmount(BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public String getOriginalState() {
        return originalState;
    }

    public void setOriginalState(String originalState) {
        this.originalState = originalState;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public JSONObject getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(JSONObject extInfo) {
        this.extInfo = extInfo;
    }

    public String getInvoiceResource() {
        return invoiceResource;
    }

    public void setInvoiceResource(String invoiceResource) {
        this.invoiceResource = invoiceResource;
    }
}
