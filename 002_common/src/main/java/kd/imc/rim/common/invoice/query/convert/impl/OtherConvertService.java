/*
 * Converts other-ticket records by adding the title and remark to the inherited detail fields,
 * with no item rows.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 其他票转换服务类
 */
public class OtherConvertService extends AbstractTypeConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // Inherited detail fields are written first, so title and remark replace any same-named
        // keys.
        super.setDetailField(result, fileObject);
        result.put("title", DynamicObjectUtil.fieldToString(fileObject.get("title")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
    }
}
