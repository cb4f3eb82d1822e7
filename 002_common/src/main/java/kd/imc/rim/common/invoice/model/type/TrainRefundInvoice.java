/*
 * Models a train ticket refund voucher as an Invoice subclass with seven fields and their
 * accessors. Only number carries @NullValidate. invoiceDate is a java.util.Date declared in this
 * class. Its accessors override a supertype's, so reads and writes made through an Invoice
 * reference reach this class's own field.
 */
package kd.imc.rim.common.invoice.model.type;

import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 火车票退票凭证：以号码 number 标识，日期不必录
 */
public class TrainRefundInvoice extends Invoice {

    /**
     * number lists "invoiceNo" as its alternate. This is the reverse of the invoiceNo-then-number
     * order used in TaxiInvoice and TransportInvoice.
     */
    @NullValidate
    @RecognitionConvert(keys = {"number", "invoiceNo"})
    private String number;

    @RecognitionConvert(keys = {"invoiceDate", "date"})
    private Date invoiceDate;

    @RecognitionConvert(keys = {"trainNum", "train_number"})
    private String trainNum;

    @RecognitionConvert(keys = {"stationGetOn", "departure_station"})
    private String stationGetOn;

    @RecognitionConvert(keys = {"stationGetOff", "arrival_station"})
    private String stationGetOff;

    @RecognitionConvert(keys = {"passengerName", "name"})
    private String passengerName;

    @RecognitionConvert(keys = {"customerIdNo", "customerIdentityNum"})
    private String customerIdNo;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    @Override
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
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
}
