/*
 * Holds the values for general machine-printed and toll road invoices as an Invoice subclass in
 * which every field is a String. Buyer and seller fields accept a camelCase key or a shorter
 * alternate, and tax IDs also accept a snake-case key. Only invoiceNo is marked @NullValidate, so
 * the toll fields entrance, exit and time stay optional here. Values move only through the
 * accessors.
 */
package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 通用机打发票（纸质、电子）与过路桥费发票；过路桥费发票没有发票代码时以出口判断是否完整
 */
public class GeneralInvoice extends Invoice {

    /**
     * This is the single required field; this class declares no amount or code field of its own.
     */
    @NullValidate
    @RecognitionConvert(keys = {"invoiceNo", "number"})
    private String invoiceNo;

    @RecognitionConvert(keys = {"buyerName", "buyer"})
    private String buyerName;

    /**
     * The snake-case alternate follows the same pattern as salerTaxNo below.
     */
    @RecognitionConvert(keys = {"buyerTaxNo", "buyer_tax_id"})
    private String buyerTaxNo;

    @RecognitionConvert(keys = {"salerName", "seller"})
    private String salerName;

    @RecognitionConvert(keys = {"salerTaxNo", "seller_tax_id"})
    private String salerTaxNo;

    /**
     * Free text with a single key.
     */
    @RecognitionConvert(keys = {"remark"})
    private String remark;

    // 入口
    @RecognitionConvert(keys = {"entrance"})
    private String entrance;

    // 出口
    @RecognitionConvert(keys = {"exit"})
    private String exit;

    // 通行时间
    @RecognitionConvert(keys = {"time"})
    private String time;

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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getExit() {
        return exit;
    }

    public void setExit(String exit) {
        this.exit = exit;
    }

    /**
     * The passage time is returned as raw text; nothing here parses it into a Date.
     */
    public String getTime() {
        return time;
    }

    /**
     * Stores the string as given, with no format check.
     */
    public void setTime(String time) {
        this.time = time;
    }
}
