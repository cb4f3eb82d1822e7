/*
 * Base for fpdk open-API services: subclasses turn a request JSON into an ApiResult in getResult
 * and can check enumerated parameters with checkValue.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 发票抵扣（fpdk）开放接口服务的基类：type 为接口请求类型
 */
public abstract class AbstractFpdkService {

    /**
     * Not assigned in this class, so a subclass must set it.
     */
    protected String type;

    public abstract ApiResult getResult(JSONObject reqJson);

    /**
     * 参数值须在允许的取值范围内，否则抛出参数错误
     */
    protected void checkValue(String value, String paramName, String[] allowed) {
        // Matching is exact and case-sensitive through List.contains. A null allowed array rejects
        // every value. For example, value "3" against {"1","2"} throws PARAM_ERROR with "1,2" in
        // the message.
        if (allowed == null || !Arrays.asList(allowed).contains(value)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "参数%1$s的值%2$s不正确，可选值：%3$s", "AbstractFpdkService_0", "imc-rim-formplugin", new Object[0]),
                    paramName, value, String.join(",", allowed == null ? new String[0] : allowed)));
        }
    }
}
