/*
 * Holds the values for paper, electronic and roll VAT ordinary invoices as an Invoice subclass.
 * Fields fall into four groups: those with both @RecognitionConvert and @CheckConvert; check-only
 * fields (invoiceStatus, specialTypeMark, proxyMark, etaxInvoiceNo); recognition-only fields
 * (continuousNo, codeConfirm, numberConfirm); and the unannotated type and items. Only invoiceNo
 * and invoiceAmount carry @NullValidate. Because every field is private, subclasses reach these
 * values only through the accessors below, which store and return values unchanged.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 增值税普通发票（纸质、电子、卷票），明细为 OrdinaryItems；也是专票、通行费发票模型的父类
 */
public class OrdinaryInvoice extends Invoice {

    // 发票号码
    @NullValidate
    @RecognitionConvert(keys = {"invoiceNo", "number"})
    @CheckConvert(keys = {"invoiceNo", "fphm"})
    private String invoiceNo;

    // 合计金额(不含税)
    @NullValidate
    @RecognitionConvert(keys = {"invoiceAmount", "invoiceMoney", "pretax_amount"})
    @CheckConvert(keys = {"invoiceAmount", "invoiceMoney", "hjje"})
    private BigDecimal invoiceAmount;

    // 合计税额
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount", "tax"})
    @CheckConvert(keys = {"totalTaxAmount", "taxAmount", "hjse"})
    private BigDecimal totalTaxAmount;

    // 校验码
    @RecognitionConvert(keys = {"checkCode", "check_code"})
    @CheckConvert(keys = {"checkCode", "jym"})
    private String checkCode;

    /**
     * Recognition accepts "buyer"; checking accepts one short alternate.
     */
    @RecognitionConvert(keys = {"buyerName", "buyer"})
    @CheckConvert(keys = {"buyerName", "gmfmc"})
    private String buyerName;

    /**
     * Check conversion lists three keys here, with two alternates after the field name.
     */
    @RecognitionConvert(keys = {"buyerTaxNo", "buyer_tax_id"})
    @CheckConvert(keys = {"buyerTaxNo", "gmfnsrsbh", "gmfsbh"})
    private String buyerTaxNo;

    /**
     * Address and phone travel together in one string under a snake-case recognition key.
     */
    @RecognitionConvert(keys = {"buyerAddressPhone", "buyer_addr_tel"})
    @CheckConvert(keys = {"buyerAddressPhone", "gmfdzdh"})
    private String buyerAddressPhone;

    /**
     * The bank and account share one string, mirroring buyerAddressPhone.
     */
    @RecognitionConvert(keys = {"buyerAccount", "buyer_bank_account"})
    @CheckConvert(keys = {"buyerAccount", "gmfyhzh"})
    private String buyerAccount;

    /**
     * Seller keys mirror the buyer keys one for one.
     */
    @RecognitionConvert(keys = {"salerName", "seller"})
    @CheckConvert(keys = {"salerName", "xsfmc"})
    private String salerName;

    /**
     * The snake-case alternate matches buyerTaxNo's pattern.
     */
    @RecognitionConvert(keys = {"salerTaxNo", "seller_tax_id"})
    @CheckConvert(keys = {"salerTaxNo", "xsfnsrsbh"})
    private String salerTaxNo;

    /**
     * Same combined address/phone layout as the buyer side.
     */
    @RecognitionConvert(keys = {"salerAddressPhone", "seller_addr_tel"})
    @CheckConvert(keys = {"salerAddressPhone", "xsfdzdh"})
    private String salerAddressPhone;

    /**
     * Same combined bank/account layout as the buyer side.
     */
    @RecognitionConvert(keys = {"salerAccount", "seller_bank_account"})
    @CheckConvert(keys = {"salerAccount", "xsfyhzh"})
    private String salerAccount;

    /**
     * Free text with a single short check alternate.
     */
    @RecognitionConvert(keys = {"remark"})
    @CheckConvert(keys = {"remark", "bz"})
    private String remark;

    // 开票人
    @RecognitionConvert(keys = {"drawer"})
    @CheckConvert(keys = {"drawer", "kpr"})
    private String drawer;

    // 收款人
    @RecognitionConvert(keys = {"payee"})
    @CheckConvert(keys = {"payee", "skr"})
    private String payee;

    // 复核人
    @RecognitionConvert(keys = {"reviewer"})
    @CheckConvert(keys = {"reviewer", "fhr"})
    private String reviewer;

    /**
     * Check-only: recognition never fills the status, which may come from any of three keys.
     */
    @CheckConvert(keys = {"invoiceStatus", "invoiceState", "fpzt"})
    private String invoiceStatus;

    // 特定业务类型标识
    @CheckConvert(keys = {"specialTypeMark", "tdyslxDm"})
    private String specialTypeMark;

    // 代开标识
    @CheckConvert(keys = {"proxyMark", "dkbz"})
    private String proxyMark;

    // 数电纸票的数电号码
    @CheckConvert(keys = {"etaxInvoiceNo"})
    private String etaxInvoiceNo;

    // 票证连号
    @RecognitionConvert(keys = {"continuousNo"})
    private String continuousNo;

    // 号码通知单代码
    @RecognitionConvert(keys = {"codeConfirm"})
    private String codeConfirm;

    // 号码通知单号码
    @RecognitionConvert(keys = {"numberConfirm"})
    private String numberConfirm;

    // 0 蓝票 1 红票，下载转换时由调用方给出
    private String type;

    /**
     * Unannotated, so item rows arrive only through setItems, as a raw JSONArray.
     */
    private JSONArray items;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    /**
     * Writes the required number; this setter accepts null, and no check is made here.
     */
    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    /**
     * Stores the amount without scale or rounding; the tax amount is not recomputed.
     */
    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    /**
     * Set independently; nothing here checks it against invoiceAmount.
     */
    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getCheckCode() {
        return checkCode;
    }

    /**
     * Stored as given; no length or format check.
     */
    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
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

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    /**
     * Accepts any status string; this class maps no codes.
     */
    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getSpecialTypeMark() {
        return specialTypeMark;
    }

    /**
     * The mark is stored as text and no value set is enforced.
     */
    public void setSpecialTypeMark(String specialTypeMark) {
        this.specialTypeMark = specialTypeMark;
    }

    public String getProxyMark() {
        return proxyMark;
    }

    /**
     * Stored as given, like specialTypeMark.
     */
    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public String getContinuousNo() {
        return continuousNo;
    }

    /**
     * Recognition-only and stored as given.
     */
    public void setContinuousNo(String continuousNo) {
        this.continuousNo = continuousNo;
    }

    public String getCodeConfirm() {
        return codeConfirm;
    }

    public void setCodeConfirm(String codeConfirm) {
        this.codeConfirm = codeConfirm;
    }

    public String getNumberConfirm() {
        return numberConfirm;
    }

    /**
     * Pairs with codeConfirm; the two are set independently.
     */
    public void setNumberConfirm(String numberConfirm) {
        this.numberConfirm = numberConfirm;
    }

    public String getType() {
        return type;
    }

    /**
     * Stores whatever string it is given; this class enforces no set of values.
     */
    public void setType(String type) {
        this.type = type;
    }

    public JSONArray getItems() {
        return items;
    }

    /**
     * Keeps the caller's array reference, so later changes show through getItems.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }
}
