/*
 * Plain data holder that extends Invoice with railway e-ticket data: stations, train, seat and
 * travel times, fares and refunds, original-ticket details, passenger identity, tax amounts, and
 * buyer and seller details. Every method is a getter or setter that reads or writes one private
 * field; nothing converts, checks or derives a value. Field annotations tie each field to input
 * key names. RecognitionConvert lists usually pair a capitalised key with a camel-case key, and
 * CheckConvert lists name the camel-case key. Seven fields also carry NullValidate. Several keys
 * do not match the field they sit on, as noted at the accessors.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * orgId, serialNo, invoiceDate and totalAmount are declared again here, and their accessors
 * override those of Invoice. A call made through an Invoice reference to this object therefore
 * lands on the field of this class.
 */
public class TrainEleInvoice extends Invoice {
    /**
     * No key list is attached. It is read and written through the overriding getOrgId and
     * setOrgId.
     */
    private Long orgId;

    /**
     * tenantNo has neither an override marker nor a key list, unlike orgId and serialNo beside it.
     */
    private String tenantNo;

    private String serialNo;

    // 铁路电子客票号码
    @NullValidate
    @RecognitionConvert(keys = {"ElectronicInvoiceRailwayETicketNumber", "invoiceNo"})
    @CheckConvert(keys = {"invoiceNo"})
    private String invoiceNo;

    // 开票日期
    @NullValidate
    @RecognitionConvert(keys = {"issueDate", "DateOfIssue"})
    @CheckConvert(keys = "issueDate")
    private Date invoiceDate;

    // 开票单位
    @RecognitionConvert(keys = {"IssueParty", "issueParty"})
    private String invoiceUnit;

    // 开票单位代码
    @RecognitionConvert(keys = {"IssuePartyCode", "issuePartyCode"})
    private String invoiceUnitCode;

    // 经营类型
    @RecognitionConvert(keys = {"TypeOfBusiness", "typeOfBusiness"})
    @CheckConvert(keys = {"typeOfBusiness"})
    private String businessType;

    // 出发车站
    @NullValidate
    @RecognitionConvert(keys = {"DepartureStation", "stationGetOn"})
    @CheckConvert(keys = {"stationGetOn"})
    private String departureStation;

    // 出发车站拼音
    @RecognitionConvert(keys = {"PhonicsOfDepartureStation", "phonicsOfStationGetOn"})
    private String departureStationPhonics;

    // 到达车站
    @NullValidate
    @RecognitionConvert(keys = {"DestinationStation", "stationGetOff"})
    @CheckConvert(keys = {"stationGetOff"})
    private String destinationStation;

    // 到达车站拼音
    @RecognitionConvert(keys = {"PhonicsOfDestinationStation", "phonicsOfStationGetOff"})
    private String destinationStationPhonics;

    // 车次
    @NullValidate
    @RecognitionConvert(keys = {"TrainNumber", "trainNum"})
    @CheckConvert(keys = {"train_num", "trainNum"})
    private String trainNum;

    // 乘车日期
    @NullValidate
    @RecognitionConvert(keys = {"TravelDate", "invoiceDate", "carrierDate"})
    @CheckConvert(keys = {"carrierDate"})
    private Date trainTime;

    // 出发时间
    @RecognitionConvert(keys = {"DepartureTime", "trainTime"})
    @CheckConvert(keys = {"trainTime"})
    private String departureTime;

    // 铁路车票类型
    @RecognitionConvert(keys = {"TypeOfRailwayTicket"})
    @CheckConvert(keys = {"typeOfRailwayTicket"})
    private String ticketType;

    // 空调特性
    @RecognitionConvert(keys = {"AirConditioningCharacteristics", "airConditioningCharacteristics"})
    @CheckConvert(keys = {"airConditioningCharacteristics"})
    private String airConditCharacteristics;

    // 席别等级
    @RecognitionConvert(keys = {"SeatLevel", "seat"})
    @CheckConvert(keys = {"seat"})
    private String seatLevel;

    // 车厢号
    @RecognitionConvert(keys = {"Carriage", "carriage"})
    @CheckConvert(keys = {"carriage"})
    private String carriage;

    // 座位号
    @RecognitionConvert(keys = {"Seat", "seatNo"})
    @CheckConvert(keys = {"seatNo"})
    private String seat;

    // 折扣标志
    @RecognitionConvert(keys = {"DiscountMark", "discountMark"})
    private String discountMark;

    // 票价
    @NullValidate
    @RecognitionConvert(keys = {"Fare", "totalAmount"})
    @CheckConvert(keys = {"totalAmount"})
    private BigDecimal totalAmount;

    // 已退金额
    @RecognitionConvert(keys = {"AmountRefunded", "amountRefunded"})
    private BigDecimal amountRefunded;

    // 原车票面额
    @RecognitionConvert(keys = {"FareOfOriginalRailwayTicket", "originalTotalAmount"})
    private BigDecimal originalTicketFare;

    // 原车票出发站
    @RecognitionConvert(keys = {"DepartureStationOfOriginalRailwayTicket", "originalStationGetOn"})
    private String originalTicketDepartureStation;

    // 原车票到达站
    @RecognitionConvert(keys = {"DestinationStationOfOriginalRailwayTicket", "originalStationGetOff"})
    private String originalTicketDestinationStation;

    // 电子客票号
    @RecognitionConvert(keys = {"ETicketNumber", "electronicTicketNum"})
    @CheckConvert(keys = {"electronicTicketNum"})
    private String eleTicketNumber;

    // 乘客身份证件号
    @RecognitionConvert(keys = {"IdNumber", "customerIdentityNum"})
    @CheckConvert(keys = {"customerIdentityNum"})
    private String idNumber;

    // 乘客姓名
    @RecognitionConvert(keys = {"Name", "passengerName"})
    @CheckConvert(keys = {"passengerName"})
    private String passengerName;

    // 合计金额(不含税)
    @RecognitionConvert(keys = {"TotalAmountExcludingTax", "invoiceAmount"})
    @CheckConvert(keys = {"invoiceAmount"})
    private BigDecimal invoiceAmount;

    // 税率
    @RecognitionConvert(keys = {"TaxRate", "taxRate"})
    @CheckConvert(keys = {"taxRate"})
    private BigDecimal taxRate;

    // 合计税额
    @RecognitionConvert(keys = {"TaxAmount", "totalTaxAmount"})
    @CheckConvert(keys = {"taxAmount"})
    private BigDecimal taxAmount;

    // 购方名称
    @RecognitionConvert(keys = {"NameOfPurchaser", "buyerName"})
    @CheckConvert(keys = {"buyerName"})
    private String purchaserName;

    // 购方统一社会信用代码
    @RecognitionConvert(keys = {"UnifiedSocialCreditCodeOfPurchaser", "buyerTaxNo"})
    @CheckConvert(keys = {"buyerTaxNo"})
    private String purchaserUnifiedSocialCreditCode;

    // 购方地址、电话
    @RecognitionConvert(keys = {"AddressPhoneNumberOfPurchaser", "buyerAddressPhone"})
    private String purchaserAddressPhoneNum;

    // 购方开户银行、银行账号
    @RecognitionConvert(keys = {"DepositBankAndAccountNumberOfPurchaser", "buyerAccount"})
    private String purchaserDepositBankAccNum;

    // 销方名称
    @RecognitionConvert(keys = {"NameOfSeller", "salerName"})
    private String sellerName;

    // 销方统一社会信用代码
    @RecognitionConvert(keys = {"UnifiedSocialCreditCodeOfSeller", "salerTaxNo"})
    private String sellerUnifiedSocialCreditCode;

    // 销方地址、电话
    @RecognitionConvert(keys = {"AddressPhoneNumberOfSeller", "salerAddressPhone"})
    private String sellerAddressPhoneNum;

    // 销方开户银行、银行账号
    @RecognitionConvert(keys = {"DepositBankAndAccountNumberOfSeller", "salerAccount"})
    private String sellerDepositBankAndAccountNum;

    // 原发票号码
    @RecognitionConvert(keys = {"NumberOfOriginalInvoice", "originalInvoiceNo"})
    private String originalInvoiceNo;

    // 备注
    @RecognitionConvert(keys = {"Remarks", "remark"})
    private String remark;

    // 发票状态
    @CheckConvert(keys = {"invoiceState", "invoiceStatus"})
    private String invoiceStatus;

    // 特定业务类型标识
    @CheckConvert(keys = {"tdyslxDm", "specialTypeMark"})
    private String specialTypeMark;

    // 发票票种类型
    private String type;

    /**
     * type carries no annotation. It is set from outside through setType, and nothing here derives
     * it from the ticket fields.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Tied to both the tdyslxDm and specialTypeMark keys, and only under CheckConvert, the same as
     * invoiceStatus.
     */
    public String getSpecialTypeMark() {
        return specialTypeMark;
    }

    public void setSpecialTypeMark(String specialTypeMark) {
        this.specialTypeMark = specialTypeMark;
    }

    /**
     * remark takes keys only under RecognitionConvert (Remarks, remark). No CheckConvert list
     * names it.
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Recognition-only field, as are the originalTicket fields. None of them is marked
     * NullValidate, so null is an expected value here.
     */
    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    /**
     * Overrides Invoice, so callers that hold the base type get the orgId of this class.
     */
    @Override
    public Long getOrgId() {
        return orgId;
    }

    @Override
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }

    @Override
    public String getSerialNo() {
        return serialNo;
    }

    @Override
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * This ticket number is marked NullValidate, and recognition takes it from
     * ElectronicInvoiceRailwayETicketNumber or invoiceNo. It is a separate field from
     * eleTicketNumber, which takes ETicketNumber or electronicTicketNum.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * The issue date comes from issueDate or DateOfIssue. The recognition key invoiceDate does not
     * reach this field; it sits on trainTime. Renaming either field must keep the key lists in
     * step.
     */
    @Override
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    @Override
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoiceUnit() {
        return invoiceUnit;
    }

    public void setInvoiceUnit(String invoiceUnit) {
        this.invoiceUnit = invoiceUnit;
    }

    public String getInvoiceUnitCode() {
        return invoiceUnitCode;
    }

    public void setInvoiceUnitCode(String invoiceUnitCode) {
        this.invoiceUnitCode = invoiceUnitCode;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getDepartureStation() {
        return departureStation;
    }

    public void setDepartureStation(String departureStation) {
        this.departureStation = departureStation;
    }

    public String getDepartureStationPhonics() {
        return departureStationPhonics;
    }

    public void setDepartureStationPhonics(String departureStationPhonics) {
        this.departureStationPhonics = departureStationPhonics;
    }

    public String getDestinationStation() {
        return destinationStation;
    }

    public void setDestinationStation(String destinationStation) {
        this.destinationStation = destinationStation;
    }

    public String getDestinationStationPhonics() {
        return destinationStationPhonics;
    }

    public void setDestinationStationPhonics(String destinationStationPhonics) {
        this.destinationStationPhonics = destinationStationPhonics;
    }

    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    /**
     * Despite its name, this is the travel date, held as a Date. Recognition takes it from
     * TravelDate, invoiceDate or carrierDate, and check takes it from carrierDate. The departure
     * clock time is kept in departureTime.
     */
    public Date getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(Date trainTime) {
        this.trainTime = trainTime;
    }

    /**
     * The departure time is kept as an unparsed String. This is the field tied to the trainTime
     * key, so an input trainTime value lands here and not in the trainTime field.
     */
    public String getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    /**
     * Its RecognitionConvert list has only the capitalised key TypeOfRailwayTicket, while
     * CheckConvert uses typeOfRailwayTicket.
     */
    public String getTicketType() {
        return ticketType;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    public String getAirConditCharacteristics() {
        return airConditCharacteristics;
    }

    public void setAirConditCharacteristics(String airConditCharacteristics) {
        this.airConditCharacteristics = airConditCharacteristics;
    }

    /**
     * Seat class. The lower-case key seat maps here, while the seat field takes Seat or seatNo. So
     * Seat and seat differ only in case yet fill different fields.
     */
    public String getSeatLevel() {
        return seatLevel;
    }

    public void setSeatLevel(String seatLevel) {
        this.seatLevel = seatLevel;
    }

    public String getCarriage() {
        return carriage;
    }

    public void setCarriage(String carriage) {
        this.carriage = carriage;
    }

    /**
     * Seat number, fed by Seat on recognition and by seatNo on both recognition and check.
     */
    public String getSeat() {
        return seat;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public String getDiscountMark() {
        return discountMark;
    }

    public void setDiscountMark(String discountMark) {
        this.discountMark = discountMark;
    }

    /**
     * Fare, marked NullValidate and fed by Fare or totalAmount. It overrides Invoice, so base-type
     * callers read this field. The value is stored as given and is not summed from invoiceAmount
     * and taxAmount.
     */
    @Override
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    @Override
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Refunded amount, filled by recognition only and not marked NullValidate. Nothing here
     * subtracts it from totalAmount.
     */
    public BigDecimal getAmountRefunded() {
        return amountRefunded;
    }

    public void setAmountRefunded(BigDecimal amountRefunded) {
        this.amountRefunded = amountRefunded;
    }

    /**
     * Fare of the earlier ticket, fed by FareOfOriginalRailwayTicket or originalTotalAmount, and
     * kept apart from totalAmount.
     */
    public BigDecimal getOriginalTicketFare() {
        return originalTicketFare;
    }

    public void setOriginalTicketFare(BigDecimal originalTicketFare) {
        this.originalTicketFare = originalTicketFare;
    }

    public String getOriginalTicketDepartureStation() {
        return originalTicketDepartureStation;
    }

    public void setOriginalTicketDepartureStation(String originalTicketDepartureStation) {
        this.originalTicketDepartureStation = originalTicketDepartureStation;
    }

    public String getOriginalTicketDestinationStation() {
        return originalTicketDestinationStation;
    }

    public void setOriginalTicketDestinationStation(String originalTicketDestinationStation) {
        this.originalTicketDestinationStation = originalTicketDestinationStation;
    }

    public String getEleTicketNumber() {
        return eleTicketNumber;
    }

    public void setEleTicketNumber(String eleTicketNumber) {
        this.eleTicketNumber = eleTicketNumber;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    /**
     * Amount without tax. Nothing here checks that it plus taxAmount equals totalAmount, so a
     * mismatch in the input is kept as it is.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * The rate is stored exactly as supplied, with no scale or rounding applied.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Recognition takes TaxAmount or totalTaxAmount, while check uses taxAmount. The two paths
     * therefore use different key names for this one field.
     */
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * Buyer fields here use the purchaser prefix but take the buyerName, buyerTaxNo,
     * buyerAddressPhone and buyerAccount keys. The same input key names therefore fill differently
     * named properties than in ElectricInvoice.
     */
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

    /**
     * The buyer address and phone, and the bank and account fields, are recognition only. Each
     * keeps its parts as one combined string.
     */
    public String getPurchaserAddressPhoneNum() {
        return purchaserAddressPhoneNum;
    }

    public void setPurchaserAddressPhoneNum(String purchaserAddressPhoneNum) {
        this.purchaserAddressPhoneNum = purchaserAddressPhoneNum;
    }

    public String getPurchaserDepositBankAccNum() {
        return purchaserDepositBankAccNum;
    }

    public void setPurchaserDepositBankAccNum(String purchaserDepositBankAccNum) {
        this.purchaserDepositBankAccNum = purchaserDepositBankAccNum;
    }

    /**
     * Seller fields have only RecognitionConvert keys (salerName, salerTaxNo, salerAddressPhone,
     * salerAccount, all spelled saler). No CheckConvert list names them.
     */
    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerUnifiedSocialCreditCode() {
        return sellerUnifiedSocialCreditCode;
    }

    public void setSellerUnifiedSocialCreditCode(String sellerUnifiedSocialCreditCode) {
        this.sellerUnifiedSocialCreditCode = sellerUnifiedSocialCreditCode;
    }

    public String getSellerAddressPhoneNum() {
        return sellerAddressPhoneNum;
    }

    public void setSellerAddressPhoneNum(String sellerAddressPhoneNum) {
        this.sellerAddressPhoneNum = sellerAddressPhoneNum;
    }

    public String getSellerDepositBankAndAccountNum() {
        return sellerDepositBankAndAccountNum;
    }

    public void setSellerDepositBankAndAccountNum(String sellerDepositBankAndAccountNum) {
        this.sellerDepositBankAndAccountNum = sellerDepositBankAndAccountNum;
    }

    /**
     * Only the CheckConvert keys invoiceState and invoiceStatus name this field; no recognition
     * key does.
     */
    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

}
