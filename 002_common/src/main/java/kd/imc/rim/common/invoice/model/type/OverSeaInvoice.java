/*
 * Holds the values for overseas invoices as an Invoice subclass whose keys cover several naming
 * styles for each field. Every scalar field except invoiceNo carries @OverseaMerge. invoiceNo,
 * invoiceDate, totalAmount and currencyName carry @NullValidate. The items are an unannotated
 * JSONArray. The date and total override Invoice's accessors to use this class's own fields, and
 * every accessor stores and returns values unchanged.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.OverseaMerge;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 境外发票，明细为 OverSeaItems。同一发票号码的多页合并时，@OverseaMerge 字段在最后一页为空时用其他页的值补录
 */
public class OverSeaInvoice extends Invoice {

    @NullValidate
    @RecognitionConvert(keys = {"invoiceNo", "invoiceNumber"})
    private String invoiceNo;

    /**
     * Both required and merge-marked, so it carries both annotations.
     */
    @NullValidate
    @OverseaMerge
    @RecognitionConvert(keys = {"invoiceDate", "issueDate", "date"})
    private Date invoiceDate;

    /**
     * Required and merge-marked; "total" is the last key listed.
     */
    @NullValidate
    @OverseaMerge
    @RecognitionConvert(keys = {"totalAmount", "totalAmountIncludingTax", "total"})
    private BigDecimal totalAmount;

    /**
     * Merge-marked but optional. It is set independently of totalAmount and totalTaxAmount, and
     * nothing here checks their sum.
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"invoiceAmount", "totalAmountExcludingTax", "netAmount"})
    private BigDecimal invoiceAmount;

    @OverseaMerge
    @RecognitionConvert(keys = {"totalTaxAmount", "totalTax", "taxAmount"})
    private BigDecimal totalTaxAmount;

    // 币种名称或代码
    @NullValidate
    @OverseaMerge
    @RecognitionConvert(keys = {"currencyName", "currency", "currencyCode"})
    private String currencyName;

    /**
     * Optional seller fields accept three naming styles for each value.
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"salerName", "sellerName", "supplierName"})
    private String salerName;

    @OverseaMerge
    @RecognitionConvert(keys = {"salerTaxNo", "sellerTaxId", "vatNumber"})
    private String salerTaxNo;

    /**
     * Buyer keys follow the seller pattern.
     */
    @OverseaMerge
    @RecognitionConvert(keys = {"buyerName", "purchaserName", "customerName"})
    private String buyerName;

    @OverseaMerge
    @RecognitionConvert(keys = {"buyerTaxNo", "buyerTaxId", "purchaserTaxId"})
    private String buyerTaxNo;

    private JSONArray items;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Returns this class's own required field, bypassing Invoice's accessor.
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
     * Reads this class's own field, in the same way as getInvoiceDate.
     */
    @Override
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    @Override
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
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

    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }
}
