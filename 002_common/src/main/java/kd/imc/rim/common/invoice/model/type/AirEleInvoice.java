/*
 * Holds one civil-aviation electronic invoice as a plain bean: private fields with plain getters
 * and setters and no logic of its own. Most fields name their source keys through annotations,
 * usually several per field, so that a capitalised spelling and a camelCase or short spelling of
 * the same value both map in. The recognition and check key sets for a field often differ. Some
 * fields are recognition-only, exactly two are check-only, and eight carry @NullValidate. What
 * these annotations do at run time is decided by the code that reads them.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 民航发票
 * 配置了@RecognitionConvert，说明这个属性取识别接口中指定字段的值
 * 配置了@CheckConvert，说明这个属性取验真接口中指定字段的值
 */
public class AirEleInvoice {
    /**
     * orgId, tenantNo, serialNo and invoiceType carry no convert annotation, so no recognition or
     * check key is declared for them.
     */
    private Long orgId;
    private String tenantNo;
    private String serialNo;
    private String invoiceType;
    /**
     * internationalFlag is the only field whose recognition and check keys are the same single
     * name.
     */
    @RecognitionConvert(keys = {"internationalFlag"})
    @CheckConvert(keys = {"internationalFlag"})
    private String internationalFlag;
    /**
     * Recognition accepts both NumberOfGpOrder and numberOfGpOrder, so either capitalisation fills
     * gpOrderNo, although the field name matches none of its keys.
     */
    @RecognitionConvert(keys = {"NumberOfGpOrder", "numberOfGpOrder"})
    @CheckConvert(keys = {"numberOfGpOrder"})
    private String gpOrderNo;
    /**
     * Draws from four keys in all: the long receipt-number key or invoiceNo on recognition, and
     * invoiceNo or fphm on check.
     */
    @NullValidate
    @RecognitionConvert(keys = {"ElectronicInvoiceAirTransportReceiptNumber", "invoiceNo"})
    @CheckConvert(keys = {"invoiceNo", "fphm"})
    private String invoiceNo;
    /**
     * The status comes from IssuingStatus or issuingStatus on recognition but from invoiceStatus
     * on check, so the two interfaces name it differently.
     */
    @RecognitionConvert(keys = {"IssuingStatus", "issuingStatus"})
    @CheckConvert(keys = {"invoiceStatus"})
    private String invoiceStatus;
    /**
     * Recognition's PassengerName lands in customerName, the same field the check key customerName
     * fills.
     */
    @RecognitionConvert(keys = {"PassengerName", "customerName"})
    @CheckConvert(keys = {"customerName"})
    private String customerName;
    @RecognitionConvert(keys = {"ValidIdNumber", "customerIdentityNum"})
    @CheckConvert(keys = {"customerIdentityNum"})
    private String customerIdentityNum;
    /**
     * From endorsement through freeBaggageAllowance, every field except seatGradeName and
     * carrierDate is recognition-only.
     */
    @RecognitionConvert(keys = {"Endorsement", "endorsement"})
    private String endorsement;
    @NullValidate
    @RecognitionConvert(keys = {"placeOfDeparture"})
    private String placeOfDeparture;
    @NullValidate
    @RecognitionConvert(keys = {"destination"})
    private String destination;
    @RecognitionConvert(keys = {"FlightSegment", "flightSegment"})
    private String flightSegment;
    @RecognitionConvert(keys = {"carrier"})
    private String carrier;
    @RecognitionConvert(keys = {"flightNum"})
    private String flightNum;
    /**
     * seatGrade takes its recognition key, while seatGradeName below takes seatGradeName or seat
     * from check. The two are separate fields, and neither annotation fills the other.
     */
    @RecognitionConvert(keys = {"seatGrade"})
    private String seatGrade;
    @CheckConvert(keys ={"seatGradeName","seat"})
    private String seatGradeName;
    /**
     * Lists invoiceDate and carrierDate on both interfaces, plus kprq on check. This lets an
     * invoice-date key in the source fill the carrier date.
     */
    @NullValidate
    @CheckConvert(keys = {"invoiceDate", "kprq","carrierDate"})
    @RecognitionConvert(keys = {"invoiceDate","carrierDate"})
    private Date carrierDate;
    @RecognitionConvert(keys = {"airTime"})
    private String airTime;
    /**
     * fareBasis and effectiveDate are the only two fields that list a lone capitalised recognition
     * key with no camelCase alternative.
     */
    @RecognitionConvert(keys = {"FareBasis"})
    private String fareBasis;
    @RecognitionConvert(keys = {"EffectiveDate"})
    private Date effectiveDate;
    @RecognitionConvert(keys = {"ExpirationDate", "expirationDate"})
    private Date expirationDate;
    @RecognitionConvert(keys = {"FreeBaggageAllowance", "freeBaggageAllowance"})
    private String freeBaggageAllowance;
    /**
     * Takes the Fare key on recognition, but hjje or invoiceAmount on check.
     */
    @CheckConvert(keys = {"hjje", "invoiceAmount"})
    @RecognitionConvert(keys = {"Fare", "invoiceAmount"})
    private BigDecimal invoiceAmount;
    /**
     * fuelSurcharge and taxRate, like the other amounts here, are BigDecimal, which keeps decimal
     * values exact instead of rounding through binary floating point.
     */
    @RecognitionConvert(keys = {"FuelSurcharge", "fuelSurcharge"})
    private BigDecimal fuelSurcharge;
    @RecognitionConvert(keys = {"VatRate", "taxRate"})
    private BigDecimal taxRate;
    /**
     * The recognition key totalTaxAmount maps to taxAmount. otherTotalTaxAmount below is a
     * separate field fed by OtherTaxes.
     */
    @RecognitionConvert(keys = {"VatTaxAmount", "totalTaxAmount"})
    @CheckConvert(keys = {"taxAmount", "hjse"})
    private BigDecimal taxAmount;
    /**
     * The key CivilAviationDevelopmentFund fills airportConstructionFee. Because the field name
     * and the capitalised key differ, search by key when tracing this value.
     */
    @RecognitionConvert(keys = {"CivilAviationDevelopmentFund", "airportConstructionFee"})
    private BigDecimal airportConstructionFee;
    @NullValidate
    @RecognitionConvert(keys = {"OtherTaxes", "otherTotalTaxAmount"})
    private BigDecimal otherTotalTaxAmount;
    /**
     * Mapped on both interfaces: TotalAmount or totalAmount on recognition, and totalAmount or
     * jshj on check.
     */
    @NullValidate
    @RecognitionConvert(keys = {"TotalAmount", "totalAmount"})
    @CheckConvert(keys = {"totalAmount", "jshj"})
    private BigDecimal totalAmount;
    @RecognitionConvert(keys = {"ETicketNumber", "electronicTicketNum"})
    @CheckConvert(keys = {"electronicTicketNum"})
    private String electronicTicketNum;
    /**
     * verificationCode also accepts checkCode from recognition but declares no check key.
     */
    @RecognitionConvert(keys = {"VerificationCode", "checkCode"})
    private String verificationCode;
    @RecognitionConvert(keys = {"PromptInformation", "promptInformation"})
    private String promptInformation;
    /**
     * insurancePremium is kept as a String, unlike the BigDecimal amounts, even though it is read
     * from the Insurance key.
     */
    @RecognitionConvert(keys = {"Insurance", "insurancePremium"})
    private String insurancePremium;
    /**
     * Three recognition keys feed salesUnitCode: AgentCode, agentCode and salesUnitCode itself.
     */
    @RecognitionConvert(keys = {"AgentCode", "agentCode", "salesUnitCode"})
    private String salesUnitCode;

    @RecognitionConvert(keys = {"IssueParty", "fillingUnit"})
    private String fillingUnit;


    /**
     * issueDate and invoiceDate share the recognition keys IssueDate and issueDate and the check
     * key issueDate, so one source value can fill both.
     */
    @NullValidate
    @RecognitionConvert(keys = {"IssueDate", "issueDate"})
    @CheckConvert(keys = {"issueDate"})
    private Date issueDate;

    /**
     * Unlike issueDate, invoiceDate also accepts kprq on recognition.
     */
    @NullValidate
    @RecognitionConvert(keys = {"IssueDate", "issueDate", "kprq"})
    @CheckConvert(keys = {"issueDate"})
    private Date invoiceDate;

    /**
     * sellerName and purchaserName read NameOfSeller and NameOfPurchaser on recognition, but
     * salerName or xsfmc and buyerName or gmfmc on check.
     */
    @CheckConvert(keys = {"salerName", "xsfmc"})
    @RecognitionConvert(keys = {"NameOfSeller", "salerName"})
    private String sellerName;

    @CheckConvert(keys = {"buyerName", "gmfmc"})
    @RecognitionConvert(keys = {"NameOfPurchaser", "buyerName"})
    private String purchaserName;

    /**
     * The purchaser credit code has four recognition keys, including buyerTaxNo and gmfnsrsbh, but
     * only one check key.
     */
    @RecognitionConvert(keys = {"UnifiedSocialCreditCodeOfPurchaser", "buyerTaxNo", "gmfnsrsbh", "unifiedSocialCreditCodeOfPurchaser"})
    @CheckConvert(keys = {"unifiedSocialCreditCodeOfPurchaser"})
    private String purchaserUnifiedSocialCreditCode;

    /**
     * originalInvoiceNo and rushRedReason have no convert annotation, so no recognition or check
     * key is declared for them.
     */
    private String originalInvoiceNo;

    private String rushRedReason;

    /**
     * specialTypeMark is check-only and is read from tdyslxDm or specialTypeMark.
     */
    @CheckConvert(keys = {"tdyslxDm", "specialTypeMark"})
    private String specialTypeMark;

    /**
     * type and items also carry no annotation. items holds a fastjson JSONArray.
     */
    private String type;

    private JSONArray items;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * invoiceDate and issueDate have separate accessors even though their annotations map the same
     * issueDate keys onto both.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    /**
     * Stores the given JSONArray reference itself without copying, so later changes to the
     * caller's array show up in this invoice.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }

    /**
     * Returns the stored reference, so changes made through the result alter this invoice's items.
     */
    public JSONArray getItems() {
        return items;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }

    public String getInternationalFlag() {
        return internationalFlag;
    }

    public void setInternationalFlag(String internationalFlag) {
        this.internationalFlag = internationalFlag;
    }

    public String getGpOrderNo() {
        return gpOrderNo;
    }

    public void setGpOrderNo(String gpOrderNo) {
        this.gpOrderNo = gpOrderNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }


    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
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

    public String getFlightSegment() {
        return flightSegment;
    }

    public void setFlightSegment(String flightSegment) {
        this.flightSegment = flightSegment;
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
     * Because carrierDate lists invoiceDate and kprq among its keys, the value here can come from
     * an invoice-date key as well as from carrierDate.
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

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getElectronicTicketNum() {
        return electronicTicketNum;
    }

    public void setElectronicTicketNum(String electronicTicketNum) {
        this.electronicTicketNum = electronicTicketNum;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public String getPromptInformation() {
        return promptInformation;
    }

    public void setPromptInformation(String promptInformation) {
        this.promptInformation = promptInformation;
    }

    public String getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(String insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public String getSalesUnitCode() {
        return salesUnitCode;
    }

    public void setSalesUnitCode(String salesUnitCode) {
        this.salesUnitCode = salesUnitCode;
    }

    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }


    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getPurchaserName() {
        return purchaserName;
    }

    public void setPurchaserName(String purchaserName) {
        this.purchaserName = purchaserName;
    }

    public String getPurchaserUnifiedSocialCreditCode() {
        return purchaserUnifiedSocialCreditCode;
    }

    public void setPurchaserUnifiedSocialCreditCode(String purchaserUnifiedSocialCreditCode) {
        this.purchaserUnifiedSocialCreditCode = purchaserUnifiedSocialCreditCode;
    }

    public String getRushRedReason() {
        return rushRedReason;
    }

    public void setRushRedReason(String rushRedReason) {
        this.rushRedReason = rushRedReason;
    }

    /**
     * seatGradeName is filled only through its check keys, independently of seatGrade's
     * recognition key.
     */
    public String getSeatGradeName() {
        return seatGradeName;
    }

    public void setSeatGradeName(String seatGradeName) {
        this.seatGradeName = seatGradeName;
    }

    /**
     * Accessors for the check-only specialTypeMark field. No recognition key is declared for it.
     */
    public String getSpecialTypeMark() {
        return specialTypeMark;
    }

    public void setSpecialTypeMark(String specialTypeMark) {
        this.specialTypeMark = specialTypeMark;
    }
}
