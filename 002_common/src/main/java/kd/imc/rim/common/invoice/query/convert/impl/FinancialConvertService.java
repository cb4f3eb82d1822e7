/*
 * Converts fiscal electronic bill records: after the inherited detail fields it adds the check
 * code, the issuing and paying party names and codes, and the remark. It then turns each item row
 * into a JSON object with goods, unit, quantity, unit price and amount.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 财政电子票据转换服务类
 */
public class FinancialConvertService extends AbstractTypeConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        // Written after the inherited detail fields, so these keys replace any same-named ones.
        result.put("checkCode", DynamicObjectUtil.fieldToString(fileObject.get("check_code")));
        result.put("invoicingPartyName", DynamicObjectUtil.fieldToString(fileObject.get("invoicing_party_name")));
        result.put("invoicingPartyCode", DynamicObjectUtil.fieldToString(fileObject.get("invoicing_party_code")));
        result.put("payerPartyName", DynamicObjectUtil.fieldToString(fileObject.get("payer_party_name")));
        result.put("payerPartyCode", DynamicObjectUtil.fieldToString(fileObject.get("payer_party_code")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));

        // Item rows are added only when the record has a non-empty items list.
        setItems(result, fileObject, FinancialConvertService::convertItem);
    }

    /**
     * Unlike the ordinary row mapping, rows carry no tax rate or tax amount; being static and
     * private, it cannot be overridden.
     */
    private static JSONObject convertItem(Map<String, Object> map) {
        JSONObject item = new JSONObject();
        item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
        item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
        item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
        item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
        item.put("num", DynamicObjectUtil.fieldToString(map.get("num")));
        item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price")));
        item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
        return item;
    }
}
