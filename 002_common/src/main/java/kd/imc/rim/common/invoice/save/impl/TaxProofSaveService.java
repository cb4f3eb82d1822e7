/*
 * Maps a tax payment certificate: fillCodeAndNo puts taxPaidProofNo into invoiceNo, then the head
 * block, proof number, buyer, tax authority and tax amount are set.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 完税证明，保存到 rim_inv_tax_proof；完税证明号码作发票号码
 */
public class TaxProofSaveService extends AbstractTypeSaveService {

    @Override
    protected void fillCodeAndNo(JSONObject invoiceJson) {
        // Only the number is supplied for this type, with invoiceNo as target and taxPaidProofNo
        // as source; no invoice code is filled.
        putIfEmpty(invoiceJson, "invoiceNo", "taxPaidProofNo");
    }

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        // Both taxPaidProofNo and invoiceNo are passed, the same pair fillCodeAndNo links.
        dynamicObject.set("tax_paid_proof_no", getJSONValue(invoiceJson, String.class, "taxPaidProofNo", "invoiceNo"));
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("tax_authority_name", invoiceJson.getString("taxAuthorityName"));
        dynamicObject.set("total_tax_amount", getAmount(invoiceJson, "totalTaxAmount", "taxAmount"));
    }
}
