/*
 * Converts general machine-printed and road-bridge toll records by adding the remark, entrance,
 * exit and passage time to the inherited detail fields; no item rows are converted.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 通用机打发票、过路桥费发票转换服务类
 */
public class GeneralConvertService extends AbstractTypeConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
        // 过路桥费：入口、出口、通行时间
        result.put("entrance", DynamicObjectUtil.fieldToString(fileObject.get("entrance")));
        result.put("exit", DynamicObjectUtil.fieldToString(fileObject.get("exit")));
        // time is converted with no format pattern, unlike the patterned time fields in the shared
        // header.
        result.put("time", DynamicObjectUtil.fieldToString(fileObject.get("time")));
    }
}
