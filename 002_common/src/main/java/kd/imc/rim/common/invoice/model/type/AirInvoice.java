/*
 * Model for an air itinerary, adding route, fare, tax and flight fields to the shared Invoice
 * fields. All of its own fields carry only RecognitionConvert keys, so check conversion fills none
 * of them. The items field is filled from the extracted detail array rather than from annotation
 * keys. Because that field is a JSONArray, its elements are raw JSON or item model objects,
 * depending on whether the type enum supplies an item class. placeOfDeparture and destination add
 * two required fields to the inherited invoiceDate and totalAmount checks.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 飞机行程单，明细为 AirItems；识别结果的键与入库一致（eticketNo、customerIdNo、otherAmount），识别不完整时才改为展示用的键
 */
public class AirInvoice extends Invoice {

    // 电子客票号码
    @RecognitionConvert(keys = {"eticketNo", "electronicTicketNum"})
    private String eticketNo;

    // 印刷序号
    @RecognitionConvert(keys = {"printNum", "print_number"})
    private String printNum;

    // 旅客姓名
    @RecognitionConvert(keys = {"customerName", "passengerName"})
    private String customerName;

    // 有效身份证件号码
    @RecognitionConvert(keys = {"customerIdNo", "customerIdentityNum"})
    private String customerIdNo;

    /**
     * Required: a blank or missing value makes checkNullValidate return false for this type.
     */
    @NullValidate
    @RecognitionConvert(keys = {"placeOfDeparture"})
    private String placeOfDeparture;

    /**
     * Required as well: if it is blank, checkNullValidate fails even when the departure place is
     * present.
     */
    @NullValidate
    @RecognitionConvert(keys = {"destination"})
    private String destination;

    // 票价
    @RecognitionConvert(keys = {"invoiceAmount", "fare"})
    private BigDecimal invoiceAmount;

    // 燃油附加费
    @RecognitionConvert(keys = {"fuelSurcharge"})
    private BigDecimal fuelSurcharge;

    // 民航发展基金
    @RecognitionConvert(keys = {"airportConstructionFee", "caacDevelopmentFund"})
    private BigDecimal airportConstructionFee;

    // 其他税费
    @RecognitionConvert(keys = {"otherAmount", "otherTotalTaxAmount"})
    private BigDecimal otherAmount;

    /**
     * insurancePremium is tried first, then insurance. An amount string such as "¥20.00" parses to
     * 20.00 through the BigDecimal conversion.
     */
    @RecognitionConvert(keys = {"insurancePremium", "insurance"})
    private BigDecimal insurancePremium;

    // 填开日期
    @RecognitionConvert(keys = {"issueDate"})
    private Date issueDate;

    // 填开单位
    @RecognitionConvert(keys = {"fillingUnit", "issuedBy"})
    private String fillingUnit;

    // 签注
    @RecognitionConvert(keys = {"endorsement"})
    private String endorsement;

    // 国内国际标签
    @RecognitionConvert(keys = {"internationalFlag"})
    private String internationalFlag;

    /**
     * Stored as text, so a numeric JSON value is kept in its string form.
     */
    @RecognitionConvert(keys = {"seatGrade"})
    private String seatGrade;

    /**
     * A blank recognized value converts to null and leaves the field unset.
     */
    @RecognitionConvert(keys = {"seatGradeName"})
    private String seatGradeName;

    /**
     * Recognition-only like the rest of this class, so a model built from check results leaves it
     * null.
     */
    @RecognitionConvert(keys = {"flightNum"})
    private String flightNum;

    /**
     * Because of its name, conversion fills it from the extracted detail array. Elements are item
     * model objects when an item class is registered for the type; otherwise they are the original
     * JSON elements.
     */
    private JSONArray items;

    public String getEticketNo() {
        return eticketNo;
    }

    public void setEticketNo(String eticketNo) {
        this.eticketNo = eticketNo;
    }

    public String getPrintNum() {
        return printNum;
    }

    public void setPrintNum(String printNum) {
        this.printNum = printNum;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerIdNo() {
        return customerIdNo;
    }

    public void setCustomerIdNo(String customerIdNo) {
        this.customerIdNo = customerIdNo;
    }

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

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(BigDecimal otherAmount) {
        this.otherAmount = otherAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    /**
     * Returns the stored mutable Date itself, not a copy.
     */
    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    public String getInternationalFlag() {
        return internationalFlag;
    }

    public void setInternationalFlag(String internationalFlag) {
        this.internationalFlag = internationalFlag;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getSeatGradeName() {
        return seatGradeName;
    }

    public void setSeatGradeName(String seatGradeName) {
        this.seatGradeName = seatGradeName;
    }

    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    /**
     * Returns the stored array itself, so changes made through it alter this model's rows.
     */
    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }
}
