/*
 * After the tax bureau login for one tax number, runs the download logs named by the batchNo
 * entries of configObj's data array. It finds the rim_down_log records with those batch numbers
 * and that tax number, loads them and runs InvoiceDownServiceTask over them. The outcome, or the
 * login failure, becomes success and fail counts that are cached with setOperationResult2Cache.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 下载发票：登录税局后执行税号下的下载日志（data 中的 batchNo），由下载任务下载并转成发票
 */
public class DownInvoiceLoginOperateService extends DeductionLoginOperateService {

    private static final Log LOGGER = LogFactory.getLog(DownInvoiceLoginOperateService.class);

    public DownInvoiceLoginOperateService(String type, Long orgId, AbstractFormPlugin plugin) {
        super(type, orgId, plugin);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONArray data = configObj.getJSONArray("data");
        // A missing data array yields an empty batch list, which skips both the query and the
        // load.
        List<String> batchNos = new ArrayList<>(data == null ? 0 : data.size());
        for (int i = 0; data != null && i < data.size(); i++) {
            batchNos.add(data.getJSONObject(i).getString("batchNo"));
        }
        List<Object> ids = batchNos.isEmpty() ? new ArrayList<>() : QueryServiceHelper.queryPrimaryKeys("rim_down_log",
                new QFilter[]{new QFilter("batch_no", "in", batchNos), new QFilter("tax_no", "=", taxNo)}, null, -1);
        // Empty ids skip the load and leave an empty array, so the task then runs over no logs.
        DynamicObject[] downLogs = ids.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("rim_down_log"));
        JSONObject result;
        if (StringUtils.isNotEmpty(failMsg)) {
            result = ResultContant.createJSONObject(ErrorType.ALl_E_LOGIN_FAIL.getCode(), taxNo + "：" + failMsg);
        } else {
            try {
                // call() runs the task in place, so any exception it throws is caught below and
                // turned into a FAIL result carrying the tax number.
                new InvoiceDownServiceTask(RequestContext.get(), Arrays.asList(downLogs), 0).call();
                result = ResultContant.createSuccessJSONObject();
            } catch (Exception e) {
                LOGGER.error("下载发票失败:" + taxNo, e);
                result = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), taxNo + "：" + e.getMessage());
            }
        }
        boolean success = ResultContant.isSuccess(result);
        result.put("successNum", success ? downLogs.length : 0);
        // A failure counts every matched log, or 1 when none matched, so a failed login with no
        // logs still shows one failure; for example, 3 logs and a thrown exception give successNum
        // 0 and failNum 3.
        result.put("failNum", success ? 0 : Math.max(downLogs.length, 1));
        result.put("message", success ? "" : result.getString("description"));
        setOperationResult2Cache(result);
    }
}
