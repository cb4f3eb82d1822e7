/*
 * Converts VAT ordinary invoices and serves as the parent of the special, electronic, toll, motor
 * and used-car converters. setMainField adds proxy and continuous-number fields after the shared
 * header. setDetailField adds party contact and bank data, the remark and signer fields, calls
 * setProxyMark, then converts item rows through the overridable convertItem. Subclasses extend it
 * either by calling super first and adding keys, or by overriding convertItem as
 * TollConvertService does.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 增值税普通发票（纸质、电子、卷票）转换服务类，也是专票、数电票、通行费、机动车、二手车发票转换的父类
 */
public class OrdinaryConvertService extends AbstractTypeConvertService {

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        // Added after the shared header fields written by super.setMainField.
        result.put("proxyMark", DynamicObjectUtil.fieldToString(fileObject.get("proxy_mark")));
        result.put("continuousNo", DynamicObjectUtil.fieldToString(fileObject.get("continuous_no")));
    }

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        // Written after the inherited detail fields, so these keys replace any same-named ones.
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));
        result.put("buyerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("buyer_address_phone")));
        result.put("buyerAccount", DynamicObjectUtil.fieldToString(fileObject.get("buyer_account")));
        result.put("salerAddressPhone", DynamicObjectUtil.fieldToString(fileObject.get("saler_address_phone")));
        result.put("salerAccount", DynamicObjectUtil.fieldToString(fileObject.get("saler_account")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        result.put("drawer", DynamicObjectUtil.fieldToString(fileObject.get("drawer")));
        result.put("payee", DynamicObjectUtil.fieldToString(fileObject.get("payee")));
        result.put("reviewer", DynamicObjectUtil.fieldToString(fileObject.get("reviewer")));
        // setProxyMark is given only the result, so it has to run after the remark and seller
        // fields are in place.
        result.put("salerType", DynamicObjectUtil.fieldToString(fileObject.get("saler_type")));
        // 销方名称或备注含代开字样时标为代开
        setProxyMark(result);

        // A bound method reference rather than a static one, so a subclass override of convertItem
        // is used for every row.
        setItems(result, fileObject, this::convertItem);
    }

    /**
     * 明细行转换
     */
    protected JSONObject convertItem(Map<String, Object> map) {
        // Protected and non-static so subclasses can extend the row mapping; TollConvertService
        // calls it and adds its own keys.
        JSONObject item = new JSONObject();
        item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
        item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
        item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
        item.put("specModel", DynamicObjectUtil.fieldToString(map.get("spec_model")));
        item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
        item.put("num", DynamicObjectUtil.fieldToString(map.get("num")));
        item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price")));
        item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
        item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate")));
        item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
        // The stored column zerotaxrate_flag, with no inner underscore, is exposed as
        // zeroTaxRateFlag.
        item.put("zeroTaxRateFlag", DynamicObjectUtil.fieldToString(map.get("zerotaxrate_flag")));
        item.put("preferentialPolicy", DynamicObjectUtil.fieldToString(map.get("preferential_policy")));
        item.put("discountType", DynamicObjectUtil.fieldToString(map.get("discount_type")));
        return item;
    }
}
