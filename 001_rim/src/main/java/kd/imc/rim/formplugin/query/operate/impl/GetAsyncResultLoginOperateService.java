/*
 * After the tax bureau login for one tax number, queries the result of each asynchronous selection
 * task whose taskNo is listed in configObj's data array. It counts the successes and failures and
 * caches one combined result with setOperationResult2Cache.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.AsyncSelectQueryServiceImpl;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 获取异步结果：登录税局后按任务号（data 中的 taskNo）查询税号下异步勾选任务的结果（AsyncSelectQueryServiceImpl）
 */
public class GetAsyncResultLoginOperateService extends DeductionLoginOperateService {

    public GetAsyncResultLoginOperateService(String type, Long orgId, AbstractFormPlugin plugin) {
        super(type, orgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONArray data = configObj.getJSONArray("data");
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        AsyncSelectQueryServiceImpl queryService = new AsyncSelectQueryServiceImpl();
        for (int i = 0; data != null && i < data.size(); i++) {
            String taskNo = data.getJSONObject(i).getString("taskNo");
            JSONObject result;
            // The login failure is checked inside the loop, so each task is counted as a failure
            // with the login message rather than the whole batch being reported once.
            if (StringUtils.isNotEmpty(failMsg)) {
                result = ResultContant.createJSONObject(ErrorType.ALl_E_LOGIN_FAIL.getCode(), failMsg);
            } else {
                JSONObject param = new JSONObject();
                param.put("taxNo", taxNo);
                param.put("taskNo", taskNo);
                try {
                    result = queryService.queryAsyncResult(param);
                } catch (MsgException e) {
                    // Only MsgException is turned into a failed result; any other exception leaves
                    // the method and nothing is cached.
                    result = ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
                }
            }
            if (ResultContant.isSuccess(result)) {
                successNum++;
            } else {
                failNum++;
                // Each failure adds one line of tax number, task number and description; for
                // example, two tasks with one failing give successNum 1, failNum 1 and a one-line
                // message.
                message.append(taxNo).append('-').append(taskNo).append('：').append(result.getString("description"))
                        .append(ViewUtil.LINE_SEPARATOR);
            }
        }
        // A single failure makes the overall result FAIL, with every failure line as its
        // description; an empty or missing data array gives a success with zero counts.
        JSONObject operationResult = failNum > 0 ? ResultContant.createJSONObject(ErrorType.FAIL.getCode(), message.toString())
                : ResultContant.createSuccessJSONObject();
        operationResult.put("successNum", successNum);
        operationResult.put("failNum", failNum);
        operationResult.put("message", message.toString());
        setOperationResult2Cache(operationResult);
    }
}
