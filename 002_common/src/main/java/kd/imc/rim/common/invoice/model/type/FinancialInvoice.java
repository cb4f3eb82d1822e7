/*
 * Holds the values for a fiscal electronic receipt as an Invoice subclass whose annotated fields
 * list the keys they may be filled from. Only invoiceNo is marked @NullValidate. The payer fields
 * also accept buyer-style keys. The item rows stay a raw JSONArray that is set and read through
 * plain accessors.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 财政电子票据，明细为 FinancialItems
 */
public class FinancialInvoice extends Invoice {

    @NullValidate
    @RecognitionConvert(keys = {"invoiceNo", "number"})
    private String invoiceNo;

    /**
     * The second key is the snake-case form of the first.
     */
    @RecognitionConvert(keys = {"checkCode", "check_code"})
    private String checkCode;

    // 开票单位
    @RecognitionConvert(keys = {"invoicingPartyName"})
    private String invoicingPartyName;

    @RecognitionConvert(keys = {"invoicingPartyCode"})
    private String invoicingPartyCode;

    // 交款人
    @RecognitionConvert(keys = {"payerPartyName", "buyerName"})
    private String payerPartyName;

    /**
     * The alternate "buyerTaxNo" lets a buyer tax number entry fill the payer code.
     */
    @RecognitionConvert(keys = {"payerPartyCode", "buyerTaxNo"})
    private String payerPartyCode;

    /**
     * Kept as free text, with one key and no validation.
     */
    @RecognitionConvert(keys = {"remark"})
    private String remark;

    /**
     * Carries no annotation, so it is set only through setItems.
     */
    private JSONArray items;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getInvoicingPartyName() {
        return invoicingPartyName;
    }

    public void setInvoicingPartyName(String invoicingPartyName) {
        this.invoicingPartyName = invoicingPartyName;
    }

    public String getInvoicingPartyCode() {
        return invoicingPartyCode;
    }

    public void setInvoicingPartyCode(String invoicingPartyCode) {
        this.invoicingPartyCode = invoicingPartyCode;
    }

    public String getPayerPartyName() {
        return payerPartyName;
    }

    public void setPayerPartyName(String payerPartyName) {
        this.payerPartyName = payerPartyName;
    }

    public String getPayerPartyCode() {
        return payerPartyCode;
    }

    public void setPayerPartyCode(String payerPartyCode) {
        this.payerPartyCode = payerPartyCode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public JSONArray getItems() {
        return items;
    }

    /**
     * Stores the reference unchanged; null is accepted.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }
}
