/*
 * Fills the fields shared by VAT invoice entities. It runs the parent's field setting and header
 * first, then buyer, seller and signer fields, then the seller type and special marks. It sets the
 * e-tax number and default recorded status only for matching invoice types, and replaces line
 * items last. Line items also carry the VAT flags of each row.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 增值税发票（普票、专票、数电票、通行费、机动车、二手车）类型表的公共字段与明细
 */
public abstract class AbstractVatSaveService extends AbstractTypeSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        setHeadValue(invoiceJson, dynamicObject);
        dynamicObject.set("check_code", invoiceJson.getString("checkCode"));
        dynamicObject.set("machine_no", invoiceJson.getString("machineNo"));
        // invoiceAmount is preferred, with amount as the fallback; the tax total falls back the
        // same way on the next line.
        dynamicObject.set("invoice_amount", getAmount(invoiceJson, "invoiceAmount", "amount"));
        dynamicObject.set("total_tax_amount", getAmount(invoiceJson, "totalTaxAmount", "taxAmount"));
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        // When the tax number is missing, the buyer's id number is used; the seller uses the same
        // fallback.
        dynamicObject.set("buyer_tax_no", getJSONValue(invoiceJson, String.class, "buyerTaxNo", "buyerIdNo"));
        dynamicObject.set("buyer_address_phone", invoiceJson.getString("buyerAddressPhone"));
        dynamicObject.set("buyer_account", invoiceJson.getString("buyerAccount"));
        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("saler_tax_no", getJSONValue(invoiceJson, String.class, "salerTaxNo", "salerIdNo"));
        dynamicObject.set("saler_address_phone", invoiceJson.getString("salerAddressPhone"));
        dynamicObject.set("saler_account", invoiceJson.getString("salerAccount"));
        dynamicObject.set("drawer", invoiceJson.getString("drawer"));
        dynamicObject.set("payee", invoiceJson.getString("payee"));
        dynamicObject.set("reviewer", invoiceJson.getString("reviewer"));
        // 卖方类别用于农产品抵扣判断，入参为空时保留原值
        setSalerType(dynamicObject, invoiceJson);
        setSpecialTypeMark(dynamicObject, invoiceJson);
        // invoiceType is the inherited field; the e-tax number is written only for types that
        // carry one.
        if (InputInvoiceTypeEnum.isExistEtaxInvoiceNo(invoiceType)) {
            setEtaxInvoiceNo(invoiceJson, dynamicObject);
        }
        // The default is applied only while the column is blank, so a status already saved on the
        // record is kept.
        if (InputInvoiceTypeEnum.isVatType(invoiceType) && StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            dynamicObject.set("tax_recorded_status", "01");
        }
        setInvoiceItemsValue(invoiceJson, dynamicObject);
    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // Uses the shared setItems, so the keep-or-replace rule and row skipping apply here too.
        setItems(invoiceJson, dynamicObject);
    }

    @Override
    protected void setItemValue(JSONObject itemJson, DynamicObject itemObject, Map<String, String> nameMap) {
        super.setItemValue(itemJson, itemObject, nameMap);
        // 零税率标识用于自产农产品判断
        itemObject.set("zerotaxrate_flag", itemJson.getString("zeroTaxRateFlag"));
        itemObject.set("discount_type", itemJson.getString("discountType"));
        itemObject.set("preferential_policy", itemJson.getString("preferentialPolicy"));
        itemObject.set("vat_exception", itemJson.getString("vatException"));
    }
}
