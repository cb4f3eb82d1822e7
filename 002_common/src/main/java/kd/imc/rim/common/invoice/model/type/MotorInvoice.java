/*
 * Holds the values for a unified motor vehicle sales invoice as an Invoice subclass. Most fields
 * carry two annotations: @RecognitionConvert for recognition keys, and @CheckConvert, whose list
 * begins with the field name and adds shorter alternates. Only invoiceNo and invoiceAmount carry
 * @NullValidate. invoiceStatus and etaxInvoiceNo have only @CheckConvert, and type has no
 * annotation, so each field's origin depends on which annotation it carries. Each accessor simply
 * reads or writes its private field, with no conversion, rounding or cross-field checks.
 */
package kd.imc.rim.common.invoice.model.type;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 机动车销售统一发票
 */
public class MotorInvoice extends Invoice {

    /**
     * Required. Its check keys pair the field name with one shorter alternate.
     */
    @NullValidate
    @RecognitionConvert(keys = {"invoiceNo", "number"})
    @CheckConvert(keys = {"invoiceNo", "fphm"})
    private String invoiceNo;

    // 不含税价
    @NullValidate
    @RecognitionConvert(keys = {"invoiceAmount", "invoiceMoney", "pretax_amount"})
    @CheckConvert(keys = {"invoiceAmount", "invoiceMoney", "hjje", "bhsj"})
    private BigDecimal invoiceAmount;

    // 增值税税额
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount", "tax"})
    @CheckConvert(keys = {"totalTaxAmount", "taxAmount", "hjse", "zzsse"})
    private BigDecimal totalTaxAmount;

    /**
     * Held as a BigDecimal next to invoiceAmount and totalTaxAmount. Nothing in this class relates
     * the three values; each is set on its own.
     */
    @RecognitionConvert(keys = {"taxRate", "tax_rate"})
    @CheckConvert(keys = {"taxRate", "zzssl"})
    private BigDecimal taxRate;

    /**
     * Recognition accepts "buyer", and checking accepts one short alternate.
     */
    @RecognitionConvert(keys = {"buyerName", "buyer"})
    @CheckConvert(keys = {"buyerName", "gmfmc"})
    private String buyerName;

    /**
     * Where the buyer has no tax number, the identity field below holds the alternative
     * identifier.
     */
    @RecognitionConvert(keys = {"buyerTaxNo", "buyer_tax_id"})
    @CheckConvert(keys = {"buyerTaxNo", "gmfnsrsbh"})
    private String buyerTaxNo;

    // 购买方身份证号码/组织机构代码，没有纳税人识别号时使用
    @RecognitionConvert(keys = {"buyerIdNo", "buyer_id"})
    @CheckConvert(keys = {"buyerIdNo", "sfzhm"})
    private String buyerIdNo;

    /**
     * Seller name keys mirror the buyer name keys.
     */
    @RecognitionConvert(keys = {"salerName", "seller"})
    @CheckConvert(keys = {"salerName", "xsfmc"})
    private String salerName;

    /**
     * The recognition alternate is snake case, like buyerTaxNo's.
     */
    @RecognitionConvert(keys = {"salerTaxNo", "seller_tax_id"})
    @CheckConvert(keys = {"salerTaxNo", "xsfnsrsbh"})
    private String salerTaxNo;

    /**
     * Address and phone share one string; the alternate recognition key is just "salerAddress".
     */
    @RecognitionConvert(keys = {"salerAddressPhone", "salerAddress"})
    @CheckConvert(keys = {"salerAddressPhone", "xsfdz"})
    private String salerAddressPhone;

    /**
     * Has a single recognition key but two check keys.
     */
    @RecognitionConvert(keys = {"salerAccount"})
    @CheckConvert(keys = {"salerAccount", "xsfzh"})
    private String salerAccount;

    // 车辆类型
    @RecognitionConvert(keys = {"vehicleType"})
    @CheckConvert(keys = {"vehicleType", "cllx"})
    private String vehicleType;

    // 厂牌型号
    @RecognitionConvert(keys = {"brandModel"})
    @CheckConvert(keys = {"brandModel", "cpxh"})
    private String brandModel;

    // 产地
    @RecognitionConvert(keys = {"originPlace", "origin"})
    @CheckConvert(keys = {"originPlace", "cd"})
    private String originPlace;

    // 合格证号
    @RecognitionConvert(keys = {"certificateNo"})
    @CheckConvert(keys = {"certificateNo", "hgzh"})
    private String certificateNo;

    // 进口证明书号
    @RecognitionConvert(keys = {"importCertificateNo"})
    @CheckConvert(keys = {"importCertificateNo", "jkzmsh"})
    private String importCertificateNo;

    // 商检单号
    @RecognitionConvert(keys = {"commodityInspectionNo"})
    @CheckConvert(keys = {"commodityInspectionNo", "sjdh"})
    private String commodityInspectionNo;

    // 发动机号码
    @RecognitionConvert(keys = {"engineNo"})
    @CheckConvert(keys = {"engineNo", "fdjhm"})
    private String engineNo;

    // 车辆识别代号/车架号码
    @RecognitionConvert(keys = {"vehicleNo", "vin"})
    @CheckConvert(keys = {"vehicleNo", "cjhm"})
    private String vehicleNo;

    // 主管税务机关
    @RecognitionConvert(keys = {"taxAuthorityName"})
    @CheckConvert(keys = {"taxAuthorityName", "zgswjgmc"})
    private String taxAuthorityName;

    /**
     * Pairs with taxAuthorityName and follows the same key pattern.
     */
    @RecognitionConvert(keys = {"taxAuthorityCode"})
    @CheckConvert(keys = {"taxAuthorityCode", "zgswjgdm"})
    private String taxAuthorityCode;

    // 完税凭证号码
    @RecognitionConvert(keys = {"taxPaymentCertificateNo"})
    @CheckConvert(keys = {"taxPaymentCertificateNo", "wspzhm"})
    private String taxPaymentCertificateNo;

    // 吨位
    @RecognitionConvert(keys = {"tonnage"})
    @CheckConvert(keys = {"tonnage", "dw"})
    private String tonnage;

    // 限乘人数
    @RecognitionConvert(keys = {"limitPeople"})
    @CheckConvert(keys = {"limitPeople", "xcrs"})
    private String limitPeople;

    /**
     * Free text; its check alternate is one short key.
     */
    @RecognitionConvert(keys = {"remark"})
    @CheckConvert(keys = {"remark", "bz"})
    private String remark;

    /**
     * Filled only through check keys, three alternates; recognition never sets it.
     */
    @CheckConvert(keys = {"invoiceStatus", "invoiceState", "fpzt"})
    private String invoiceStatus;

    /**
     * Its only check key is the field name, and it has no recognition key.
     */
    @CheckConvert(keys = {"etaxInvoiceNo"})
    private String etaxInvoiceNo;

    /**
     * Unannotated, so neither conversion fills it; only setType writes it.
     */
    private String type;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    /**
     * Stores the amount as given, with no scale or rounding.
     */
    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    /**
     * Same as setInvoiceAmount: no rounding, and null is accepted.
     */
    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    /**
     * The rate is stored exactly as given; no percent conversion happens here.
     */
    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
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

    public String getBuyerIdNo() {
        return buyerIdNo;
    }

    /**
     * Identity number and tax number are independent fields, and this setter does not touch
     * buyerTaxNo.
     */
    public void setBuyerIdNo(String buyerIdNo) {
        this.buyerIdNo = buyerIdNo;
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

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public String getOriginPlace() {
        return originPlace;
    }

    public void setOriginPlace(String originPlace) {
        this.originPlace = originPlace;
    }

    public String getCertificateNo() {
        return certificateNo;
    }

    public void setCertificateNo(String certificateNo) {
        this.certificateNo = certificateNo;
    }

    public String getImportCertificateNo() {
        return importCertificateNo;
    }

    public void setImportCertificateNo(String importCertificateNo) {
        this.importCertificateNo = importCertificateNo;
    }

    public String getCommodityInspectionNo() {
        return commodityInspectionNo;
    }

    public void setCommodityInspectionNo(String commodityInspectionNo) {
        this.commodityInspectionNo = commodityInspectionNo;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    public String getTaxAuthorityName() {
        return taxAuthorityName;
    }

    public void setTaxAuthorityName(String taxAuthorityName) {
        this.taxAuthorityName = taxAuthorityName;
    }

    public String getTaxAuthorityCode() {
        return taxAuthorityCode;
    }

    public void setTaxAuthorityCode(String taxAuthorityCode) {
        this.taxAuthorityCode = taxAuthorityCode;
    }

    public String getTaxPaymentCertificateNo() {
        return taxPaymentCertificateNo;
    }

    public void setTaxPaymentCertificateNo(String taxPaymentCertificateNo) {
        this.taxPaymentCertificateNo = taxPaymentCertificateNo;
    }

    public String getTonnage() {
        return tonnage;
    }

    /**
     * Tonnage is kept as text, so any unit or wording is preserved.
     */
    public void setTonnage(String tonnage) {
        this.tonnage = tonnage;
    }

    public String getLimitPeople() {
        return limitPeople;
    }

    /**
     * The passenger limit is also text, not a number.
     */
    public void setLimitPeople(String limitPeople) {
        this.limitPeople = limitPeople;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    /**
     * Stores any status string; this class defines no allowed values.
     */
    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public String getType() {
        return type;
    }

    /**
     * Stores any string; no value set is enforced here.
     */
    public void setType(String type) {
        this.type = type;
    }
}
