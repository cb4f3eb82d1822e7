/*
 * Converts quota invoice records, adding only the place field to the inherited detail fields.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 定额发票转换服务类
 */
public class QuotaConvertService extends AbstractTypeConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Added after the inherited detail fields.
        super.setDetailField(result, fileObject);
        result.put("place", DynamicObjectUtil.fieldToString(fileObject.get("place")));
    }
}
