/*
 * Converts overseas invoice records: after the inherited detail fields it adds the currency code,
 * id and name plus the remark. It then converts item rows with goods name, quantity, unit, unit
 * price, amount, rate and tax.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 境外发票转换服务类
 */
public class OverSeaConverService extends AbstractTypeConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("currency", DynamicObjectUtil.fieldToString(fileObject.get("currency")));
        // The stored column is currencyid, with no underscore, exposed as currencyId.
        result.put("currencyId", DynamicObjectUtil.fieldToString(fileObject.get("currencyid")));
        result.put("currencyName", DynamicObjectUtil.fieldToString(fileObject.get("currency_name")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));

        // Item rows are added only when the record has a non-empty items list.
        setItems(result, fileObject, OverSeaConverService::convertItem);
    }

    /**
     * Unlike ordinary rows, these carry no goods code or spec model.
     */
    private static JSONObject convertItem(Map<String, Object> map) {
        JSONObject item = new JSONObject();
        item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
        item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
        item.put("num", DynamicObjectUtil.fieldToString(map.get("num")));
        item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
        item.put("unitPrice", DynamicObjectUtil.fieldToString(map.get("unit_price")));
        item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
        item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate")));
        item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
        return item;
    }
}
