/*
 * Builds the same requests as NewEtaxDeductService but sends them as the MSG_SHUIPAN message type
 * through allEPostAppJson. Each login overload returns the default login result without a call.
 * queryInvoices forces dkType "1" before delegating, and downFullInvoice uses the synchronous
 * download. Retries happen on COLLECT_ERRCODE with counts taken from config.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.RimRetryPostUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * 税盘通道（收票通道 1）：报文与电子税局相同（request_path 指明操作），经税盘物联网接口发送；税盘不需要登录
 */
public class ShuipanNewDeductService extends NewEtaxDeductService {

    public ShuipanNewDeductService(Long orgId) {
        super(orgId);
    }

    @Override
    public JSONObject login(String taxNo) {
        return getDefultLoginResult();
    }

    @Override
    public JSONObject login(String taxNo, String operationKey, AbstractFormPlugin abstractFormPlugin) {
        return getDefultLoginResult();
    }

    @Override
    public JSONObject login(JSONObject param) {
        return getDefultLoginResult();
    }

    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        // 税盘不查询退税/不抵扣发票
        bodyJson.put("dkType", "1");
        return super.queryInvoices(bodyJson);
    }

    /**
     * 税盘按开票日期同步下载进销项发票（searchOpt: invoiceType、dataType、startTime、endTime、pageNo、pageSize）
     */
    @Override
    public JSONObject downFullInvoice(JSONObject paramJson) {
        return downFullInvoiceSync(paramJson);
    }

    @Override
    public JSONObject allEPostAppJson(AwsFpyService service, Long orgId, String taxNo, JSONObject bodyJson) {
        // The retry count and sleep time are read from the all_e config keys, with defaults of 3
        // and 3000.
        int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
        int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");
        Map<String, Object> params = new HashMap<>(4);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        return RimRetryPostUtil.retryPost(() -> service.postAppJsonByTenant(AwsFpyConstant.MSG_SHUIPAN, orgId, bodyJson,
                params, taxNo), COLLECT_ERRCODE, retryTime, sleepTime);
    }
}
