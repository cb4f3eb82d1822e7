/*
 * Extends the base type conversion for withholding tax certificates by adding the stored remark,
 * as a string, to the detail result after the base fields are filled.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 增值税代扣代缴完税凭证转换服务类
 */
public class WithHoldConvertService extends AbstractTypeConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
    }
}
