/*
 * Requests a full input/output download from the e-tax channel for one organization and tax
 * number. A success that carries a batch number is converted to an apply result and handed to
 * dealResult together with the log id and configuration row. Any other outcome is logged, and an
 * existing log is marked as an apply failure.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InputOutInvoiceApplyService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 电子税局进销项全量下载申请：申请成功后记下载日志（任务号为申请返回的批次号），由下载任务按任务号下载
 */
public class NewEtaxInputOutInvoiceApplyServiceImpl extends InputOutInvoiceApplyService {
    private static final Log LOGGER = LogFactory.getLog(NewEtaxInputOutInvoiceApplyServiceImpl.class);

    @Override
    public JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType,
                                               Long orgId, String taxNo, Date startDate, Date endDate) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("invoiceType", invoiceType);
        param.put("dataType", dataType);
        param.put("startTime", DateUtils.format(startDate));
        param.put("endTime", DateUtils.format(endDate));
        // Dates are formatted before sending, and the service is created per call for the given
        // organization.
        JSONObject resultJson = new NewEtaxDeductService(orgId).applyFullInvoice(param);
        JSONObject data = resultJson == null ? null : resultJson.getJSONObject("data");
        // A success code alone is not enough: the data and a non-empty batch number are also
        // required.
        if (ResultContant.isSuccess(resultJson) && data != null && StringUtils.isNotEmpty(data.getString("batchNo"))) {
            JSONObject applyResult = convertApplyResult(data.getString("batchNo"), dataType, invoiceType, startDate, endDate,
                    data.getString("requestId"));
            dealResult(applyResult, initDynamicObject, logId, orgId, taxNo, invoiceType, null);
            return applyResult;
        }
        LOGGER.info("进销项下载申请失败:{},{},{}", taxNo, dataType, resultJson);
        // Guarantees a non-null result, both for the caller and for reading the description below.
        if (resultJson == null) {
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL);
        }
        // 已有日志记为申请失败，下次重新申请
        if (logId != null) {
            DynamicObject downLog = BusinessDataServiceHelper.loadSingle(logId, "rim_down_log");
            if (downLog != null) {
                downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
                downLog.set("download_errcode", "7");
                String description = resultJson.getString("description");
                // Descriptions longer than 100 characters are cut, so a 150-character message
                // keeps its first 100. A null description stays null.
                downLog.set("description", description != null && description.length() > 100 ? description.substring(0, 100) : description);
                downLog.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{downLog});
            }
        }
        return resultJson;
    }
}
