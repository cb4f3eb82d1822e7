/*
 * Holds a passenger transport ticket as an Invoice subclass with six fields and accessors, without
 * logic. Only invoiceNo carries @NullValidate. The station, passenger and id fields use the same
 * key pairs as the train classes. insurancePremium is the only BigDecimal.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 公路汽车票、轮船票
 */
public class TransportInvoice extends Invoice {

    @NullValidate
    @RecognitionConvert(keys = {"invoiceNo", "number"})
    private String invoiceNo;

    @RecognitionConvert(keys = {"stationGetOn", "departure_station"})
    private String stationGetOn;

    @RecognitionConvert(keys = {"stationGetOff", "arrival_station"})
    private String stationGetOff;

    @RecognitionConvert(keys = {"passengerName", "name"})
    private String passengerName;

    /**
     * customerIdNo is kept as a String, not a number, so its exact characters are preserved.
     */
    @RecognitionConvert(keys = {"customerIdNo", "customerIdentityNum"})
    private String customerIdNo;

    /**
     * insurancePremium accepts "insurance" as its alternate key. Because it is a BigDecimal
     * object, it reads as null, not zero, when it was never set.
     */
    @RecognitionConvert(keys = {"insurancePremium", "insurance"})
    private BigDecimal insurancePremium;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getStationGetOn() {
        return stationGetOn;
    }

    public void setStationGetOn(String stationGetOn) {
        this.stationGetOn = stationGetOn;
    }

    public String getStationGetOff() {
        return stationGetOff;
    }

    public void setStationGetOff(String stationGetOff) {
        this.stationGetOff = stationGetOff;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getCustomerIdNo() {
        return customerIdNo;
    }

    public void setCustomerIdNo(String customerIdNo) {
        this.customerIdNo = customerIdNo;
    }

    /**
     * Returns the stored premium unchanged; no scale or rounding is applied.
     */
    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }
}
