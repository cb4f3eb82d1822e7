/*
 * Carries out the deduction-channel operations for the org given at construction by posting JSON
 * bodies to message types through AwsFpyService. Most operations go through post, which rejects a
 * blank tax number, adds taxNo and a fresh reqid, and retries on the Holy retry error codes. A
 * null final answer becomes error 0202. Creating, cancelling and confirming statistic tables also
 * put into the result a batch number generated from the tax number. queryInvoices with asyncFlag
 * "1" makes no call and returns only such a batch number for a later query.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.RimRetryPostUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 航信通道（收票通道 2）：各操作经发票云的航信证书接口（AwsFpyConstant.MSG_FPDK_CERT_*）完成，不需要登录
 */
public class HolytaxDeductService extends DeductService {
    private static final Log LOGGER = LogFactory.getLog(HolytaxDeductService.class);

    public HolytaxDeductService(Long orgId) {
        // post passes orgId as the tenant org of each request.
        this.orgId = orgId;
    }

    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        return post(AwsFpyConstant.MSG_FPDK_CERT_GET_TAX_PERIOD, taxNo, body);
    }

    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            // The tax number is checked before the async branch, so a batch number is never made
            // for a missing tax number.
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String asyncFlag = bodyJson.getString("asyncFlag");
        // 异步的直接返回批次号，等下次重新查询
        if ("1".equals(asyncFlag)) {
            // No request is sent here. The result only carries a batch number built from the tax
            // number, and the actual query happens later.
            return DeductionUtils.setBatchNo2Result(ResultContant.createSuccessJSONObject(), asyncFlag, UUID.getBatchNoByTaxNo(taxNo));
        }
        return post(AwsFpyConstant.MSG_FPDK_CERT_QUERY_INVOICES, taxNo, bodyJson);
    }

    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        return post(AwsFpyConstant.MSG_FPDK_CERT_GET_STATISTIC_TABLE, bodyJson.getString("taxNo"), bodyJson);
    }

    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        return postWithBatchNo(AwsFpyConstant.MSG_FPDK_CERT_CREATE_STATISTIC_TABLE, bodyJson);
    }

    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        return postWithBatchNo(AwsFpyConstant.MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE, bodyJson);
    }

    @Override
    public JSONObject confirmStatisticTable(JSONObject bodyJson) {
        return postWithBatchNo(AwsFpyConstant.MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE, bodyJson);
    }

    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        // A null body or an empty invoice list is rejected before any request.
        if (bodyJson == null || bodyJson.getJSONArray("invoices") == null || bodyJson.getJSONArray("invoices").isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // The deductibleMode is mapped to a pair, and the fields are written into bodyJson itself,
        // so the caller's object gains authenticateFlag, deductionPurpose and requestId.
        Pair<String, String> purpose = DeductionConstant.getDeductionPurpose(bodyJson.getString("deductibleMode"));
        bodyJson.put("authenticateFlag", purpose.getLeft());
        bodyJson.put("deductionPurpose", purpose.getRight());
        // requestId is computed after the flags are set, so it is derived from the body as sent.
        bodyJson.put("requestId", DeductionConstant.getRequestId(bodyJson));
        return post(AwsFpyConstant.MSG_FPDK_CERT_SELECT_IINVOICES, bodyJson.getString("taxNo"), bodyJson);
    }

    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType) {
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taxNo", taxNo);
        // Sync type "03" with the tax period as its condition.
        bodyJson.put("synctype", "03");
        bodyJson.put("synccondition", taxPeriod);
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("invoiceType", invoiceType);
        // The period arrives in yyyy-MM form and is reformatted to yyyyMM for searchOpt.
        searchOpt.put("taxPeriod", DateUtils.format(DateUtils.stringToDate(taxPeriod, "yyyy-MM"), "yyyyMM"));
        bodyJson.put("searchOpt", searchOpt);
        // This goes through queryInvoices without asyncFlag, so it always takes the synchronous
        // post path.
        return queryInvoices(bodyJson);
    }

    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean fy) {
        // The fy flag is ignored here; the query runs with an empty invoice type.
        return queryHistoryStatistics(taxNo, taxPeriod, "");
    }

    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject bodyJson) {
        return post(AwsFpyConstant.MSG_FPDK_CERT_GET_DRAWBACK_STATISTIC_QUERY, bodyJson.getString("taxNo"), bodyJson);
    }

    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject bodyJson) {
        return post(AwsFpyConstant.MSG_FPDK_CERT_DRAWBACK_CONFIRM_STATISTIC, bodyJson.getString("taxNo"), bodyJson);
    }

    @Override
    public JSONObject applyFullInvoice(JSONObject paramJson) {
        return post(AwsFpyConstant.MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY, paramJson.getString("taxNo"), paramJson);
    }

    @Override
    public JSONObject downFullInvoice(JSONObject paramJson) {
        return post(AwsFpyConstant.MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY, paramJson.getString("taxNo"), paramJson);
    }

    private JSONObject postWithBatchNo(String msgType, JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        JSONObject result = post(msgType, taxNo, bodyJson);
        // DeductionUtils decides with the caller's asyncFlag how the batch number generated from
        // the tax number is added to the result.
        return DeductionUtils.setBatchNo2Result(result, bodyJson.getString("asyncFlag"), UUID.getBatchNoByTaxNo(taxNo));
    }

    private JSONObject post(String msgType, String taxNo, JSONObject body) {
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        AwsFpyService service = AwsFpyService.newInstance();
        // The retry count and sleep time are read from config keys, with defaults of 3 and 3000.
        int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "holy_retry_times");
        int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "holy_sleep_times");
        // A retry happens only when the answer's error code is one of the Holy retry codes.
        JSONObject result = RimRetryPostUtil.retryPost(() -> service.postAppJsonByTenant(msgType, orgId, body, params, taxNo),
                DeductionUtils.getHolyRetryErrcodes(), retryTime, sleepTime);
        LOGGER.info("航信接口{}返回:{}-{}", msgType, taxNo, result);
        // Null after all retries is turned into a 0202 error, so callers never get null from post.
        if (result == null) {
            return ResultContant.createJSONObject("0202",
                    ResManager.loadKDString("请求税局接口失败", "HolytaxDeductService_0", "imc-rim-common"));
        }
        return result;
    }
}
