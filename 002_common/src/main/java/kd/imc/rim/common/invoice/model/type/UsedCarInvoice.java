/*
 * Models a used-car sale invoice as an Invoice subclass of twenty String fields with accessors and
 * no logic. Eighteen fields carry both @RecognitionConvert and @CheckConvert. invoiceStatus has
 * only @CheckConvert, and type has no annotation at all. Only invoiceNo is marked @NullValidate.
 * In every key list the field's own name comes first. Check lists then add short lowercase codes,
 * and recognition lists sometimes add a readable alias.
 */
package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 二手车销售统一发票（按价税合计查验）
 */
public class UsedCarInvoice extends Invoice {

    @NullValidate
    @RecognitionConvert(keys = {"invoiceNo", "number"})
    @CheckConvert(keys = {"invoiceNo", "fphm"})
    private String invoiceNo;

    /**
     * The buyer and seller fields come in parallel triples of name, tax number and address-phone.
     * Each has a recognition alternate such as "buyer" or "buyer_tax_id" and its own check code.
     */
    @RecognitionConvert(keys = {"buyerName", "buyer"})
    @CheckConvert(keys = {"buyerName", "gmfmc"})
    private String buyerName;

    @RecognitionConvert(keys = {"buyerTaxNo", "buyer_tax_id"})
    @CheckConvert(keys = {"buyerTaxNo", "gmfnsrsbh"})
    private String buyerTaxNo;

    /**
     * The recognition alternate is "buyerAddress", yet the field holds address and phone as one
     * String. Nothing in this class splits or joins the two parts; salerAddressPhone follows the
     * same pattern.
     */
    @RecognitionConvert(keys = {"buyerAddressPhone", "buyerAddress"})
    @CheckConvert(keys = {"buyerAddressPhone", "gmfdz"})
    private String buyerAddressPhone;

    @RecognitionConvert(keys = {"salerName", "seller"})
    @CheckConvert(keys = {"salerName", "xsfmc"})
    private String salerName;

    @RecognitionConvert(keys = {"salerTaxNo", "seller_tax_id"})
    @CheckConvert(keys = {"salerTaxNo", "xsfnsrsbh"})
    private String salerTaxNo;

    @RecognitionConvert(keys = {"salerAddressPhone", "salerAddress"})
    @CheckConvert(keys = {"salerAddressPhone", "xsfdz"})
    private String salerAddressPhone;

    // 车牌照号
    @RecognitionConvert(keys = {"licensePlate"})
    @CheckConvert(keys = {"licensePlate", "cpzh"})
    private String licensePlate;

    // 登记证号
    @RecognitionConvert(keys = {"registrationNo"})
    @CheckConvert(keys = {"registrationNo", "djzh"})
    private String registrationNo;

    @RecognitionConvert(keys = {"vehicleType"})
    @CheckConvert(keys = {"vehicleType", "cllx"})
    private String vehicleType;

    /**
     * vehicleNo takes "vin" as its recognition alternate. Like every field here it is a String, so
     * this class applies no length or format rule to it.
     */
    @RecognitionConvert(keys = {"vehicleNo", "vin"})
    @CheckConvert(keys = {"vehicleNo", "cjhm"})
    private String vehicleNo;

    @RecognitionConvert(keys = {"brandModel"})
    @CheckConvert(keys = {"brandModel", "cpxh"})
    private String brandModel;

    // 转入地车辆管理所名称
    @RecognitionConvert(keys = {"transferVehicleOffice"})
    @CheckConvert(keys = {"transferVehicleOffice", "zrdclglsmc"})
    private String transferVehicleOffice;

    // 经营、拍卖单位
    @RecognitionConvert(keys = {"businessUnit"})
    @CheckConvert(keys = {"businessUnit", "jypmdwmc"})
    private String businessUnit;

    /**
     * businessUnitTaxNo and lemonMarketTaxNo list only their own names for recognition, while
     * their check lists add one code each.
     */
    @RecognitionConvert(keys = {"businessUnitTaxNo"})
    @CheckConvert(keys = {"businessUnitTaxNo", "jypmdwsbh"})
    private String businessUnitTaxNo;

    // 二手车市场
    @RecognitionConvert(keys = {"lemonMarket"})
    @CheckConvert(keys = {"lemonMarket", "escscmc"})
    private String lemonMarket;

    @RecognitionConvert(keys = {"lemonMarketTaxNo"})
    @CheckConvert(keys = {"lemonMarketTaxNo", "escscsbh"})
    private String lemonMarketTaxNo;

    /**
     * remark pairs with "bz" on the check side, the same pair WithholdInvoice uses for its remark.
     */
    @RecognitionConvert(keys = {"remark"})
    @CheckConvert(keys = {"remark", "bz"})
    private String remark;

    /**
     * invoiceStatus has no recognition keys. Its check list has three entries: the field name,
     * "invoiceState" and a code. It is the only three-key list in this class.
     */
    @CheckConvert(keys = {"invoiceStatus", "invoiceState", "fpzt"})
    private String invoiceStatus;

    /**
     * type has no annotation. Outside reflection it changes only through setType.
     */
    private String type;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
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

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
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

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getRegistrationNo() {
        return registrationNo;
    }

    public void setRegistrationNo(String registrationNo) {
        this.registrationNo = registrationNo;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public String getTransferVehicleOffice() {
        return transferVehicleOffice;
    }

    public void setTransferVehicleOffice(String transferVehicleOffice) {
        this.transferVehicleOffice = transferVehicleOffice;
    }

    public String getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(String businessUnit) {
        this.businessUnit = businessUnit;
    }

    public String getBusinessUnitTaxNo() {
        return businessUnitTaxNo;
    }

    public void setBusinessUnitTaxNo(String businessUnitTaxNo) {
        this.businessUnitTaxNo = businessUnitTaxNo;
    }

    public String getLemonMarket() {
        return lemonMarket;
    }

    public void setLemonMarket(String lemonMarket) {
        this.lemonMarket = lemonMarket;
    }

    public String getLemonMarketTaxNo() {
        return lemonMarketTaxNo;
    }

    public void setLemonMarketTaxNo(String lemonMarketTaxNo) {
        this.lemonMarketTaxNo = lemonMarketTaxNo;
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

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * Returns null until setType has been called.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
