/*
 * Holds the values for quota invoices as an Invoice subclass; only invoiceNo is required.
 */
package kd.imc.rim.common.invoice.model.type;

import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 定额发票：票面没有开票日期，日期不必录
 */
public class QuotaInvoice extends Invoice {

    @NullValidate
    @RecognitionConvert(keys = {"invoiceNo", "number"})
    private String invoiceNo;

    @RecognitionConvert(keys = {"invoiceDate", "date"})
    private Date invoiceDate;

    @RecognitionConvert(keys = {"place", "city"})
    private String place;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * Returns this class's own field, which may be null.
     */
    @Override
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    @Override
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getPlace() {
        return place;
    }

    /**
     * Stores the place text as given.
     */
    public void setPlace(String place) {
        this.place = place;
    }
}
