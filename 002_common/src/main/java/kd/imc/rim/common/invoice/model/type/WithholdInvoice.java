/*
 * Models a withholding tax payment voucher as an Invoice subclass with seven fields and accessors
 * and no logic. Only invoiceNo has @NullValidate. Every field has both a recognition and a check
 * key list. The buyer and saler fields are reused for the two parties of a withholding rather than
 * for the two sides of a sale.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 增值税代扣代缴完税凭证
 */
public class WithholdInvoice extends Invoice {

    // 完税凭证号
    @NullValidate
    @RecognitionConvert(keys = {"invoiceNo", "number"})
    @CheckConvert(keys = {"invoiceNo", "dkdjwspzh"})
    private String invoiceNo;

    // 扣缴义务人
    @RecognitionConvert(keys = {"buyerName"})
    @CheckConvert(keys = {"buyerName", "kjywrmc"})
    private String buyerName;

    /**
     * buyerTaxNo and salerTaxNo have a single recognition key, their own names, and a two-entry
     * check list.
     */
    @RecognitionConvert(keys = {"buyerTaxNo"})
    @CheckConvert(keys = {"buyerTaxNo", "kjywrsbh"})
    private String buyerTaxNo;

    // 被扣缴纳税人
    @RecognitionConvert(keys = {"salerName"})
    @CheckConvert(keys = {"salerName", "bkjnsrmc"})
    private String salerName;

    @RecognitionConvert(keys = {"salerTaxNo"})
    @CheckConvert(keys = {"salerTaxNo", "bkjnsrsbh"})
    private String salerTaxNo;

    // 实缴金额
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount"})
    @CheckConvert(keys = {"totalTaxAmount", "sjje", "se"})
    private BigDecimal totalTaxAmount;

    /**
     * remark pairs with "bz" for the check side, as in UsedCarInvoice.
     */
    @RecognitionConvert(keys = {"remark"})
    @CheckConvert(keys = {"remark", "bz"})
    private String remark;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    /**
     * totalTaxAmount is the only BigDecimal here. Its check list has three entries, the field name
     * plus two codes, and its recognition list accepts "taxAmount" as an alternate. The getter
     * returns the value unchanged, or null if it was never set.
     */
    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
