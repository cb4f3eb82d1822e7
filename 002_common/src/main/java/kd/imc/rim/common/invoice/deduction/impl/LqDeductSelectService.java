/*
 * Submits select requests to the Lq channel and records each batch as pending. selectedResult
 * calls gxInvoices unless the params already carry an errcode. A failed answer, or one without a
 * batch number, goes to the parent's synchronous flow with the error written into a copy of the
 * params. On success it records the invoices that failed at submission, stores the batch's
 * accounts as handling, marks the other invoices with a serial number as status 5, and returns
 * counts with sync "0". queryAsyncSelectResult later fetches the results by batch number.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;

/**
 * 乐企勾选：提交后返回批次号，勾选结果由 LqAsyncDeductSelectService 按批次号查询
 */
public class LqDeductSelectService extends DeductSelectService {

    /**
     * This default is the number of invoices per submission.
     */
    private static final int DEFAULT_SIZE = 500;

    public LqDeductSelectService() {
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "lq_select_size");
        // A configured size of zero or less falls back to 500.
        selectSize = size > 0 ? size : DEFAULT_SIZE;
    }

    @Override
    public DeductService getDeductServiceImpl(Long orgId) {
        return new LqDeductService(orgId);
    }

    @Override
    public Map<String, Object> selectedResult(DeductService service, JSONObject paramJson) {
        // An errcode already present in the params skips the channel call entirely.
        JSONObject gxInvoicesRtn = StringUtils.isNotEmpty(paramJson.getString("errcode")) ? null : service.gxInvoices(paramJson);
        JSONObject data = gxInvoicesRtn == null ? null : gxInvoicesRtn.getJSONObject("data");
        if (!ResultContant.isSuccess(gxInvoicesRtn) || data == null || StringUtils.isEmpty(data.getString("batchNo"))) {
            return super.selectedResult(service, withError(paramJson, gxInvoicesRtn));
        }
        // A purpose mapping whose left side is "1" is named as selecting; any other value is named
        // as cancelling a selection.
        String operateName = "1".equals(DeductionConstant.getDeductionPurpose(paramJson.getString("deductibleMode")).getLeft())
                ? ResManager.loadKDString("发票勾选", "DeductSelectService_10", "imc-rim-common")
                : ResManager.loadKDString("撤销勾选", "DeductSelectService_11", "imc-rim-common");
        StringBuilder message = new StringBuilder();
        JSONArray invoices = paramJson.getJSONArray("invoices");
        JSONArray fail = data.getJSONArray("fail");
        // 提交时已失败的发票带上各自的结果，其余的为处理中
        handlePartialFail(fail, invoices, message, operateName, paramJson.getString("billType"));
        Map<String, String> serialNoStatusMap = new HashMap<>(8);
        int failNum = 0;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // An invoice with a selectResult is counted as failed; the other invoices with a
            // serial number are marked status 5.
            if (StringUtils.isNotEmpty(invoice.getString("selectResult"))) {
                failNum++;
            } else if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                serialNoStatusMap.put(invoice.getString("serialNo"), "5");
            }
        }
        String batchNo = data.getString("batchNo");
        // paramJson is changed in place, so the caller's object also carries asyncFlag "1".
        paramJson.put("asyncFlag", "1");
        insertSelectAccount(paramJson, ErrorType.STATUS_HANDLING.getCode(), batchNo, "1", "3");
        updateInvoiceSelecting(serialNoStatusMap);
        Map<String, Object> result = new HashMap<>(8);
        result.put("errcode", gxInvoicesRtn.getString("errcode"));
        result.put("batchNo", batchNo);
        // For example, 10 invoices with 2 failing at submission give successNum 8 and failNum 2.
        result.put("successNum", invoices.size() - failNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        result.put("sync", "0");
        return result;
    }

    /**
     * 提交失败时按父类同步流程记录失败：错误码放入参数，父类不再调用接口
     */
    private JSONObject withError(JSONObject paramJson, JSONObject gxInvoicesRtn) {
        // Params that already carry an errcode are returned as they are.
        if (StringUtils.isEmpty(paramJson.getString("errcode"))) {
            // A null answer becomes a FAIL result. A success answer that lacked a batch number is
            // also given the FAIL code.
            JSONObject rtn = gxInvoicesRtn == null ? ResultContant.createJSONObject(ErrorType.FAIL) : gxInvoicesRtn;
            String errcode = ResultContant.isSuccess(rtn) ? ErrorType.FAIL.getCode() : rtn.getString("errcode");
            // The clone is a shallow copy, so the added errcode and description do not appear in
            // the caller's params.
            JSONObject param = (JSONObject) paramJson.clone();
            param.put("errcode", errcode);
            param.put("description", rtn.getString("description"));
            return param;
        }
        return paramJson;
    }

    @Override
    public void queryAsyncSelectResult(List<String> batchNoList) {
        // A null or empty list does nothing.
        if (!CollectionUtils.isEmpty(batchNoList)) {
            new LqAsyncDeductSelectService().queryAsyncSelectResultByBatchNo(batchNoList);
        }
    }
}
