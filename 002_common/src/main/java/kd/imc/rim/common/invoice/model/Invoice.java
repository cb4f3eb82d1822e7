/*
 * Base model holding the fields shared by all invoice types, each tagged with the JSON keys to
 * read from recognition and check results and, where required, with @NullValidate.
 * ConvertFieldUtil walks these fields together with a subtype's own fields, tries the keys in
 * order and stores the first convertible value. orgId, serialNo and invoiceType carry no keys, so
 * conversion never fills them from JSON. invoiceType is instead set afterwards from the resolved
 * type code.
 */
package kd.imc.rim.common.invoice.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 发票模型的公共字段。各票种模型继承本类，按需重新声明同名字段（及其取值键、必录标识），以子类声明为准。
 */
public class Invoice {

    /**
     * Has no conversion annotation, so it stays null after conversion until a caller sets it.
     */
    private Long orgId;

    /**
     * Like orgId, it is never read from JSON by the converter.
     */
    private String serialNo;

    // 发票类型（InputInvoiceTypeEnum 编码）
    private Long invoiceType;

    // 发票代码
    @RecognitionConvert(keys = {"invoiceCode", "code"})
    @CheckConvert(keys = {"invoiceCode", "fpdm"})
    private String invoiceCode;

    // 开票日期
    @NullValidate
    @RecognitionConvert(keys = {"invoiceDate", "date"})
    @CheckConvert(keys = {"invoiceDate", "kprq"})
    private Date invoiceDate;

    // 价税合计
    @NullValidate
    @RecognitionConvert(keys = {"totalAmount", "total"})
    @CheckConvert(keys = {"totalAmount", "jshj"})
    private BigDecimal totalAmount;

    // 是否有公司印章
    @RecognitionConvert(keys = {"companySeal"})
    private String companySeal;

    // 发票在图片中的区域
    @RecognitionConvert(keys = {"region"})
    private String region;

    // 图片旋转角度
    @RecognitionConvert(keys = {"rotationAngle"})
    private String rotationAngle;

    /**
     * Like companySeal, region and rotationAngle, it has only a recognition key, so check
     * conversion leaves it null. The field is a String, so a numeric JSON value is stored as its
     * text.
     */
    @RecognitionConvert(keys = {"pixel"})
    private String pixel;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    /**
     * Returns the stored Date itself, and Date is mutable, so changes made through it alter this
     * model.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getCompanySeal() {
        return companySeal;
    }

    public void setCompanySeal(String companySeal) {
        this.companySeal = companySeal;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(String rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public String getPixel() {
        return pixel;
    }

    public void setPixel(String pixel) {
        this.pixel = pixel;
    }
}
