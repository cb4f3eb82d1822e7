/*
 * Plain holder for the outcome of saving one invoice, with a getter and setter per field and no
 * checks or logic. Every field stays null until its setter is called.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

/**
 * 发票保存结果
 */
public class InvoiceSaveResult {

    // 是否新增的发票
    private Boolean newFlag;

    // 发票类型实体，如 rim_inv_special
    private String invoiceEntity;

    /**
     * Boxed Long, so it stays null until set.
     */
    private Long invoiceType;

    private String serialNo;

    // 入参中的流水号
    private String awsSerialNo;

    // 类型实体的id
    private Object invoiceId;

    // rim_invoice 的id
    private Object mainId;

    // rim_invoice_uncheck 的id
    private Object unCheckId;

    private String tenantNo;

    private String invoiceInfo;

    private JSONObject invoiceJson;

    /**
     * Boxed Boolean: null means the flag was never set. Unboxing it to boolean in that case throws
     * a NullPointerException.
     */
    public Boolean getNewFlag() {
        return newFlag;
    }

    public void setNewFlag(Boolean newFlag) {
        this.newFlag = newFlag;
    }

    public String getInvoiceEntity() {
        return invoiceEntity;
    }

    public void setInvoiceEntity(String invoiceEntity) {
        this.invoiceEntity = invoiceEntity;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAwsSerialNo() {
        return awsSerialNo;
    }

    public void setAwsSerialNo(String awsSerialNo) {
        this.awsSerialNo = awsSerialNo;
    }

    /**
     * The ids are typed Object, so callers must cast them to whatever type they stored.
     */
    public Object getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Object invoiceId) {
        this.invoiceId = invoiceId;
    }

    public Object getMainId() {
        return mainId;
    }

    public void setMainId(Object mainId) {
        this.mainId = mainId;
    }

    public Object getUnCheckId() {
        return unCheckId;
    }

    public void setUnCheckId(Object unCheckId) {
        this.unCheckId = unCheckId;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }

    public String getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(String invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public JSONObject getInvoiceJson() {
        return invoiceJson;
    }

    public void setInvoiceJson(JSONObject invoiceJson) {
        this.invoiceJson = invoiceJson;
    }
}
