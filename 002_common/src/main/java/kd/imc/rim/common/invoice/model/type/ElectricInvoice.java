/*
 * Plain data holder that extends Invoice with seller and buyer details, an untaxed total, status
 * and type marks, sales-list markers, proxy-seller data and a JSON line-item array. Each getter or
 * setter only reads or writes one private field, so no value is checked, converted or derived, and
 * calls need no order. Most of the upper fields carry two key lists, CheckConvert and
 * RecognitionConvert, that name the input keys tied to that field. invoiceStatus, remark,
 * specialTypeMark and salerType carry only the CheckConvert list. proxyMark and every field
 * declared after salerType carry no key list.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

public class ElectricInvoice extends Invoice {
    //销售方地址电话
    @CheckConvert(keys = {"salerAddressPhone", "xhfdz"})
    @RecognitionConvert(keys = {"seller_addr_tel", "salerAddressPhone", "AddressPhoneNumberOfSeller"})
    private String salerAddressPhone;

    //购买方地址电话
    @CheckConvert(keys = {"buyerAddressPhone", "gmfdz"})
    @RecognitionConvert(keys = {"buyer_addr_tel", "buyerAddressPhone", "AddressPhoneNumberOfPurchaser"})
    private String buyerAddressPhone;

    //购买方账号
    @CheckConvert(keys = {"buyerAccount", "gmfzh"})
    @RecognitionConvert(keys = {"buyer_bank_account", "buyerAccount"})
    private String buyerAccount;

    //销售方账号
    @CheckConvert(keys = {"salerAccount", "xsfzh"})
    @RecognitionConvert(keys = {"salerAccount", "seller_bank_account", "DepositBankAndAccountNumberOfSeller"})
    private String salerAccount;

    //发票号码
    @NullValidate
    @CheckConvert(keys = {"invoiceNo", "fphm"})
    @RecognitionConvert(keys = {"invoiceNo", "number"})
    private String invoiceNo;

    //合计金额(不含税)
    @CheckConvert(keys = {"invoiceAmount", "invoiceMoney", "hjje"})
    @RecognitionConvert(keys = {"invoiceMoney", "invoiceAmount", "TotalAmWithoutTax"})
    private BigDecimal invoiceAmount;

    //购方名称
    @CheckConvert(keys = {"gmfmc", "buyerName"})
    @RecognitionConvert(keys = {"buyer", "buyerName", "BuyerName"})
    private String buyerName;

    //购方税号
    @CheckConvert(keys = {"gmfsbh", "buyerTaxNo", "gmfnsrsbh"})
    @RecognitionConvert(keys = {"buyer_tax_id", "buyerTaxNo", "BuyerIdNum"})
    private String buyerTaxNo;

    //销方名称
    @CheckConvert(keys = {"xsfmc", "salerName"})
    @RecognitionConvert(keys = {"seller", "salerName", "SellerName"})
    private String salerName;

    //销方税号
    @CheckConvert(keys = {"xsfnsrsbh", "salerTaxNo"})
    @RecognitionConvert(keys = {"seller_tax_id", "salerTaxNo", "SellerIdNum"})
    private String salerTaxNo;

    //发票状态
    @CheckConvert(keys = {"invoiceState", "invoiceStatus"})
    private String invoiceStatus;

    //备注信息
    @CheckConvert(keys = {"remark", "bz"})
    private String remark;

    //代开标识
    private String proxyMark;

    //特定业务类型标识
    @CheckConvert(keys = {"tdyslxDm", "specialTypeMark"})
    private String specialTypeMark;

    //销售方类型
    @CheckConvert(keys = {"xfnsrlxdm", "salerType"})
    private String salerType;

    //销货清单是否完整
    private String salelistComplete;

    //销货清单合计
    private String salelistSum;

    //是否销货清单发票
    private String isSaleListInvoice;

    /**
     * Neither this nor originalSalerName carries a key list. Unlike salerTaxNo and salerName, this
     * pair is not tied to any input key here, and no method of this class relates it to the
     * current seller fields.
     */
    private String originalSalerTaxNo;
    private String originalSalerName;
    //发票来源标识字段
    private String invoiceSource;
    //发票风险等级字段
    private String invoiceRiskLevel;

    /**
     * Free-text type marker with no annotation. Nothing in this class reads it or derives it from
     * other fields.
     */
    private String type;

    /**
     * Line items held as a fastjson JSONArray. getItems hands back this same array, so a caller
     * that adds or removes entries changes this invoice. It stays null until setItems is called.
     */
    private JSONArray items;


    //代征方信息
    private String proxySalerTaxNo;
    /**
     * Together with proxySalerTaxNo, this holds the proxy party, kept apart from salerName,
     * salerTaxNo and proxyMark. None of these three fields carries a key list.
     */
    private String proxySalerName;

    /**
     * Plain string with no key list, set and read only through the two accessors below.
     */
    private String sourceArea;

    public String getSalerType() {
        return salerType;
    }

    public void setSalerType(String salerType) {
        this.salerType = salerType;
    }

    public String getSpecialTypeMark() {
        return specialTypeMark;
    }

    public void setSpecialTypeMark(String specialTypeMark) {
        this.specialTypeMark = specialTypeMark;
    }

    public String getSourceArea() {
        return sourceArea;
    }

    public void setSourceArea(String sourceArea) {
        this.sourceArea = sourceArea;
    }

    /**
     * invoiceNo is the only field here marked NullValidate. The setter still accepts null and
     * stores it unchanged.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * The CheckConvert list for this field puts invoiceAmount before invoiceMoney, while the
     * RecognitionConvert list puts invoiceMoney first. Either way, both spellings are tied to this
     * one BigDecimal.
     */
    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getProxyMark() {
        return proxyMark;
    }

    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    public JSONArray getItems() {
        return items;
    }

    /**
     * Both the invoiceState and invoiceStatus keys name this field, and only under CheckConvert.
     * No RecognitionConvert list names it.
     */
    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    public String getSalelistComplete() {
        return salelistComplete;
    }

    public void setSalelistComplete(String salelistComplete) {
        this.salelistComplete = salelistComplete;
    }

    /**
     * The sales-list total is kept as a String, not as a BigDecimal like invoiceAmount. Comparing
     * it with an amount therefore needs parsing first.
     */
    public String getSalelistSum() {
        return salelistSum;
    }

    public void setSalelistSum(String salelistSum) {
        this.salelistSum = salelistSum;
    }

    /**
     * Stored as text rather than as a boolean, so callers compare strings. A null result means it
     * was never set.
     */
    public String getIsSaleListInvoice() {
        return isSaleListInvoice;
    }

    public void setIsSaleListInvoice(String isSaleListInvoice) {
        this.isSaleListInvoice = isSaleListInvoice;
    }

    public String getOriginalSalerTaxNo() {
        return originalSalerTaxNo;
    }

    public void setOriginalSalerTaxNo(String originalSalerTaxNo) {
        this.originalSalerTaxNo = originalSalerTaxNo;
    }

    public String getOriginalSalerName() {
        return originalSalerName;
    }

    public void setOriginalSalerName(String originalSalerName) {
        this.originalSalerName = originalSalerName;
    }

    public String getInvoiceSource() {
        return invoiceSource;
    }

    public void setInvoiceSource(String invoiceSource) {
        this.invoiceSource = invoiceSource;
    }

    public String getInvoiceRiskLevel() {
        return invoiceRiskLevel;
    }

    public void setInvoiceRiskLevel(String invoiceRiskLevel) {
        this.invoiceRiskLevel = invoiceRiskLevel;
    }

    public String getProxySalerTaxNo() {
        return proxySalerTaxNo;
    }

    public void setProxySalerTaxNo(String proxySalerTaxNo) {
        this.proxySalerTaxNo = proxySalerTaxNo;
    }

    public String getProxySalerName() {
        return proxySalerName;
    }

    public void setProxySalerName(String proxySalerName) {
        this.proxySalerName = proxySalerName;
    }

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
