/*
 * Saves customs import VAT payment slips. The slip number fills the invoice number before lock and
 * lookup, and there is no invoice code. The header adds declaration, contract and buyer fields,
 * and line items come from the shared setItems with an added dutiable value.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 海关进口增值税专用缴款书，保存到 rim_inv_custom；缴款书号码作发票号码
 */
public class CustomSaveService extends AbstractTypeSaveService {

    @Override
    protected void fillCodeAndNo(JSONObject invoiceJson) {
        // Only the number is filled. customDeclarationNo is tried before jkshm.
        putIfEmpty(invoiceJson, "invoiceNo", "customDeclarationNo", "jkshm");
    }

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        // invoiceNo is the last fallback, so a slip given only invoiceNo still gets its
        // declaration number.
        dynamicObject.set("custom_declaration_no", getJSONValue(invoiceJson, String.class, "customDeclarationNo", "jkshm", "invoiceNo"));
        dynamicObject.set("dept_name", invoiceJson.getString("deptName"));
        dynamicObject.set("declaration_no", invoiceJson.getString("declarationNo"));
        dynamicObject.set("contract_no", invoiceJson.getString("contractNo"));
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("total_tax_amount", getAmount(invoiceJson, "totalTaxAmount", "taxAmount"));
        setInvoiceItemsValue(invoiceJson, dynamicObject);
    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        setItems(invoiceJson, dynamicObject);
    }

    @Override
    protected void setItemValue(JSONObject itemJson, DynamicObject itemObject, Map<String, String> nameMap) {
        // Base item fields come first; the dutiable value then falls back to detailAmount when
        // dutiableValue is empty.
        super.setItemValue(itemJson, itemObject, nameMap);
        // 完税价格
        itemObject.set("dutiable_value", getAmount(itemJson, "dutiableValue", "detailAmount"));
    }
}
