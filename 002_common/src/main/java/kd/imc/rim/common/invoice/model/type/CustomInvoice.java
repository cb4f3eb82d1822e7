/*
 * Holds the values for a customs import VAT payment document as an Invoice subclass. Each
 * annotated field lists the keys it can be filled from, and only customDeclarationNo and
 * totalAmount carry @NullValidate. The class has no logic of its own: values enter and leave only
 * through the plain accessors, and the item rows stay an untyped JSONArray.
 */
package kd.imc.rim.common.invoice.model.type;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 海关进口增值税专用缴款书，明细为 CustomItems；同一缴款书号码的多页在识别后合并
 */
public class CustomInvoice extends Invoice {

    @RecognitionConvert(keys = {"invoiceNo", "customDeclarationNo"})
    private String invoiceNo;

    // 缴款书号码
    @NullValidate
    @RecognitionConvert(keys = {"customDeclarationNo", "invoiceNo"})
    private String customDeclarationNo;

    // 填发单位（海关）
    @RecognitionConvert(keys = {"deptName"})
    private String deptName;

    // 缴款单位
    @RecognitionConvert(keys = {"buyerName", "payerName"})
    private String buyerName;

    @RecognitionConvert(keys = {"buyerTaxNo", "payerTaxNo"})
    private String buyerTaxNo;

    // 税款金额
    @RecognitionConvert(keys = {"totalTaxAmount", "taxAmount"})
    private BigDecimal totalTaxAmount;

    /**
     * "totalTaxAmount" appears here and is also the first key of the totalTaxAmount field, so the
     * two amount fields share that key.
     */
    @NullValidate
    @RecognitionConvert(keys = {"totalAmount", "totalTaxAmount", "total"})
    private BigDecimal totalAmount;

    /**
     * No conversion annotation, so this array is filled only through setItems.
     */
    private JSONArray items;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getCustomDeclarationNo() {
        return customDeclarationNo;
    }

    public void setCustomDeclarationNo(String customDeclarationNo) {
        this.customDeclarationNo = customDeclarationNo;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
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

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    /**
     * Overrides the Invoice accessor so reads come from this class's own required totalAmount
     * field.
     */
    @Override
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    @Override
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public JSONArray getItems() {
        return items;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show through getItems.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }
}
