/*
 * Models a tax payment proof as a plain bean on top of Invoice: five String fields with getters
 * and setters and no logic. The proof number and the taxpayer id carry @NullValidate. Every field
 * has a @RecognitionConvert key list, and each list starts with the field's own name.
 */
package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 完税证明
 */
public class TaxProofInvoice extends Invoice {

    // 完税证明号码
    @NullValidate
    @RecognitionConvert(keys = {"taxPaidProofNo", "number"})
    private String taxPaidProofNo;

    // 纳税人名称
    @RecognitionConvert(keys = {"buyerName", "taxpayerName"})
    private String buyerName;

    // 纳税人识别号
    @NullValidate
    @RecognitionConvert(keys = {"buyerTaxNo", "taxpayerId"})
    private String buyerTaxNo;

    // 税务机关
    @RecognitionConvert(keys = {"taxAuthorityName"})
    private String taxAuthorityName;

    @RecognitionConvert(keys = {"remark"})
    private String remark;

    public String getTaxPaidProofNo() {
        return taxPaidProofNo;
    }

    public void setTaxPaidProofNo(String taxPaidProofNo) {
        this.taxPaidProofNo = taxPaidProofNo;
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

    public String getTaxAuthorityName() {
        return taxAuthorityName;
    }

    public void setTaxAuthorityName(String taxAuthorityName) {
        this.taxAuthorityName = taxAuthorityName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
