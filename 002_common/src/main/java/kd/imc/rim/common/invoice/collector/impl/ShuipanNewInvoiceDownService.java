/*
 * Keeps the doDown query logic of NewEtaxInvoiceDownService but sends it to the deduction service
 * the factory builds with code "1". It replaces invokeDownInvoice so that no remote header
 * download is requested. Instead it returns a success result carrying batch numbers and records
 * that result in the download log.
 */
package kd.imc.rim.common.invoice.collector.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.UUID;

public class ShuipanNewInvoiceDownService  extends NewEtaxInvoiceDownService{

    public ShuipanNewInvoiceDownService(Long orgId) {
        super(orgId);
        this.orgId = orgId;
    }

    @Override
    public DeductService getDeductServiceImpl(Long orgId) { return DeductServiceFactory.newInstanceForDeduct("1", orgId); }

    @Override
    public JSONObject invokeDownInvoice(JSONObject param){
        String taxNo = param.getString("taxNo");
        JSONObject result = ResultContant.createSuccessJSONObject();
        //生成批次号写入结果
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        // Passes the request's asyncFlag, the batch number derived from the tax number and a new
        // DOWN batch number to setBatchNo2Result, which writes them into result.
        DeductionUtils.setBatchNo2Result(result, param.getString("asyncFlag"), batchNo, UUID.getBatchNo("DOWN"));

        //写下载流水表
        InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
        // The log row is built from the unmodified request together with the prepared result.
        invoiceHeaderDownService.insertDownLog(param,result);
        return result;
    }

}
