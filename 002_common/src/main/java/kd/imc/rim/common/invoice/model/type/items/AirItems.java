/*
 * Holds one flight segment of an itinerary as a plain bean, not derived from Invoice, with eleven
 * fields and accessors. Three fields are Date and the rest are String. Each recognition list gives
 * the camelCase name first, then a capitalised form and sometimes a third alias. Each check list
 * holds only the field name. AirEleItems subclasses this class, so any change here reaches it too.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 飞机行程单航段明细（航空运输电子客票行程单明细的父类）
 */
public class AirItems {

    /**
     * placeOfDeparture and destination also accept the short aliases "from" and "to" as a third
     * recognition key.
     */
    @RecognitionConvert(keys = {"placeOfDeparture", "PlaceOfDeparture", "from"})
    @CheckConvert(keys = {"placeOfDeparture"})
    private String placeOfDeparture;

    @RecognitionConvert(keys = {"destination", "Destination", "to"})
    @CheckConvert(keys = {"destination"})
    private String destination;

    @RecognitionConvert(keys = {"carrier", "Carrier"})
    @CheckConvert(keys = {"carrier"})
    private String carrier;

    @RecognitionConvert(keys = {"flightNum", "FlightNumber"})
    @CheckConvert(keys = {"flightNum"})
    private String flightNum;

    /**
     * seatGrade also accepts "Class", and carrierDate below also accepts "Date", as third
     * recognition keys.
     */
    @RecognitionConvert(keys = {"seatGrade", "SeatGrade", "Class"})
    @CheckConvert(keys = {"seatGrade"})
    private String seatGrade;

    /**
     * carrierDate is a Date, while the take-off time sits apart in airTime as a String. A full
     * departure moment therefore needs both fields, combined by the caller.
     */
    @RecognitionConvert(keys = {"carrierDate", "CarrierDate", "Date"})
    @CheckConvert(keys = {"carrierDate"})
    private Date carrierDate;

    // 起飞时间
    @RecognitionConvert(keys = {"airTime", "Time"})
    @CheckConvert(keys = {"airTime"})
    private String airTime;

    // 客票级别
    @RecognitionConvert(keys = {"fareBasis", "FareBasis"})
    @CheckConvert(keys = {"fareBasis"})
    private String fareBasis;

    /**
     * effectiveDate and expirationDate are both Date. This class does not enforce any order
     * between them, so an expiry before the effective date is stored as given.
     */
    @RecognitionConvert(keys = {"effectiveDate", "EffectiveDate"})
    @CheckConvert(keys = {"effectiveDate"})
    private Date effectiveDate;

    @RecognitionConvert(keys = {"expirationDate", "ExpirationDate"})
    @CheckConvert(keys = {"expirationDate"})
    private Date expirationDate;

    /**
     * The baggage allowance is kept as a String and is not parsed into a number.
     */
    @RecognitionConvert(keys = {"freeBaggageAllowance", "FreeBaggageAllowance"})
    @CheckConvert(keys = {"freeBaggageAllowance"})
    private String freeBaggageAllowance;

    public String getPlaceOfDeparture() {
        return placeOfDeparture;
    }

    public void setPlaceOfDeparture(String placeOfDeparture) {
        this.placeOfDeparture = placeOfDeparture;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    /**
     * Returns the stored Date reference itself, not a copy. A caller that mutates it also changes
     * this item.
     */
    public Date getCarrierDate() {
        return carrierDate;
    }

    public void setCarrierDate(Date carrierDate) {
        this.carrierDate = carrierDate;
    }

    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getFareBasis() {
        return fareBasis;
    }

    public void setFareBasis(String fareBasis) {
        this.fareBasis = fareBasis;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getFreeBaggageAllowance() {
        return freeBaggageAllowance;
    }

    public void setFreeBaggageAllowance(String freeBaggageAllowance) {
        this.freeBaggageAllowance = freeBaggageAllowance;
    }
}
