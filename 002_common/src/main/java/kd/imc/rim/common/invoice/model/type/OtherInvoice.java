/*
 * Holds loosely structured invoices and sales list pages as an Invoice subclass. No field carries
 * @NullValidate, so any field may stay null. The date and total override Invoice's accessors so
 * that they use this class's own fields. All values pass through plain accessors unchanged.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 其他票（含销货清单页）：没有必录字段，是否必录号码/代码由识别配置 other_must 决定
 */
public class OtherInvoice extends Invoice {

    @RecognitionConvert(keys = {"invoiceNo", "number"})
    private String invoiceNo;

    /**
     * Optional here, unlike in OverSeaInvoice, where the date is required.
     */
    @RecognitionConvert(keys = {"invoiceDate", "date"})
    private Date invoiceDate;

    /**
     * Its keys omit the alternates that CustomInvoice lists.
     */
    @RecognitionConvert(keys = {"totalAmount", "total"})
    private BigDecimal totalAmount;

    // 标题，含“清单”的为销货清单页
    @RecognitionConvert(keys = {"title"})
    private String title;

    // 销货清单页码，如 共2页第1页
    @RecognitionConvert(keys = {"pageNum"})
    private String pageNum;

    @RecognitionConvert(keys = {"buyerName", "buyer"})
    private String buyerName;

    @RecognitionConvert(keys = {"salerName", "seller"})
    private String salerName;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Returns this class's field, so Invoice's own accessor behaviour does not apply to this type.
     */
    @Override
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    @Override
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * Reads this class's own field rather than Invoice's.
     */
    @Override
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    @Override
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPageNum() {
        return pageNum;
    }

    /**
     * Page text is stored raw; nothing here parses the page numbers.
     */
    public void setPageNum(String pageNum) {
        this.pageNum = pageNum;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }
}
