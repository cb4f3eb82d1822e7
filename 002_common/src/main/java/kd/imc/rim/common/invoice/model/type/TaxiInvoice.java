/*
 * Models a taxi receipt as an Invoice subclass with seven fields, matching accessors and no logic.
 * Only invoiceNo carries @NullValidate. The boarding time, the alighting time and the mileage are
 * kept as raw Strings. Fare and surcharge are BigDecimal. Callers must parse the times and the
 * distance themselves and do any arithmetic on the two amounts.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 出租车票
 */
public class TaxiInvoice extends Invoice {

    /**
     * invoiceNo lists "number" as its alternate key. TransportInvoice, UsedCarInvoice and
     * WithholdInvoice use the same pair for their invoiceNo fields.
     */
    @NullValidate
    @RecognitionConvert(keys = {"invoiceNo", "number"})
    private String invoiceNo;

    // 发票所在地
    @RecognitionConvert(keys = {"place", "city"})
    private String place;

    // 上车时间
    @RecognitionConvert(keys = {"timeGetOn", "time_geton"})
    private String timeGetOn;

    // 下车时间
    @RecognitionConvert(keys = {"timeGetOff", "time_getoff"})
    private String timeGetOff;

    // 里程
    @RecognitionConvert(keys = {"mileage"})
    private String mileage;

    // 金额（不含附加费）
    @RecognitionConvert(keys = {"fare"})
    private BigDecimal fare;

    // 附加费
    @RecognitionConvert(keys = {"surcharge"})
    private BigDecimal surcharge;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getTimeGetOn() {
        return timeGetOn;
    }

    public void setTimeGetOn(String timeGetOn) {
        this.timeGetOn = timeGetOn;
    }

    public String getTimeGetOff() {
        return timeGetOff;
    }

    public void setTimeGetOff(String timeGetOff) {
        this.timeGetOff = timeGetOff;
    }

    public String getMileage() {
        return mileage;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    /**
     * Returns the stored BigDecimal as it is, which is null if nothing was set. No total of fare
     * plus surcharge is computed anywhere in this class.
     */
    public BigDecimal getFare() {
        return fare;
    }

    public void setFare(BigDecimal fare) {
        this.fare = fare;
    }

    public BigDecimal getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(BigDecimal surcharge) {
        this.surcharge = surcharge;
    }
}
