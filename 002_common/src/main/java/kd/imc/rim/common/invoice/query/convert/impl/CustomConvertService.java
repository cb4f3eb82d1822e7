/*
 * Converts customs import VAT payment records: after the inherited detail fields it adds the
 * declaration number and department name, then converts each goods row through setItems.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 海关进口增值税专用缴款书转换服务类
 */
public class CustomConvertService extends AbstractTypeConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Inherited detail fields are written before the two keys below.
        super.setDetailField(result, fileObject);
        result.put("customDeclarationNo", DynamicObjectUtil.fieldToString(fileObject.get("custom_declaration_no")));
        result.put("deptName", DynamicObjectUtil.fieldToString(fileObject.get("dept_name")));

        // Goods rows are converted only when the record carries a non-empty items list.
        setItems(result, fileObject, CustomConvertService::convertItem);
    }

    /**
     * Each goods row keeps quantity, unit, amount, rate and tax as strings, with no unit price or
     * spec model.
     */
    private static JSONObject convertItem(Map<String, Object> map) {
        JSONObject item = new JSONObject();
        item.put("seq", DynamicObjectUtil.fieldToString(map.get("seq")));
        item.put("goodsCode", DynamicObjectUtil.fieldToString(map.get("goods_code")));
        item.put("goodsName", DynamicObjectUtil.fieldToString(map.get("goods_name")));
        item.put("num", DynamicObjectUtil.fieldToString(map.get("num")));
        item.put("unit", DynamicObjectUtil.fieldToString(map.get("unit")));
        item.put("detailAmount", DynamicObjectUtil.fieldToString(map.get("detail_amount")));
        item.put("taxRate", DynamicObjectUtil.fieldToString(map.get("tax_rate")));
        item.put("taxAmount", DynamicObjectUtil.fieldToString(map.get("tax_amount")));
        return item;
    }
}
