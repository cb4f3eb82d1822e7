/*
 * Converts an internal {errcode, description, data} result into the platform ApiResult. On
 * success, data and errcode are carried over. On failure, description and errcode build the
 * failure and data is still attached.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ResultContant;

/**
 * 开放接口返回结果转换：服务结果 {errcode, description, data} 转为平台的 ApiResult
 */
public class RimApiHelper {

    private RimApiHelper() {
    }

    public static ApiResult convertApiResult(JSONObject result) {
        if (result == null) {
            // A null result is treated as the default success object.
            result = ResultContant.createSuccessJSONObject();
        }
        ApiResult apiResult;
        if (ResultContant.isSuccess(result)) {
            apiResult = ApiResult.success(result.get("data"));
            apiResult.setErrorCode(result.getString("errcode"));
        } else {
            apiResult = ApiResult.fail(result.getString("description"), result.getString("errcode"));
            apiResult.setData(result.get("data"));
        }
        // The message is set to description in both branches.
        apiResult.setMessage(result.getString("description"));
        return apiResult;
    }
}
