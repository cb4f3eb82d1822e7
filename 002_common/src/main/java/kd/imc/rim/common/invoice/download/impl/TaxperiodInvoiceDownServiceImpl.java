/*
 * Fetches the current tax period's history statistics from a deduct service and records them as a
 * header sync log of type "4". The period comes from the remote service, or from
 * DeductionConstant.getSkssq when that returns nothing. If a task already exists for the period,
 * nothing is queried. Exceptions inside the try become a FAIL result.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DateUtils;

public class TaxperiodInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {

    private static Log logger = LogFactory.getLog(TaxperiodInvoiceDownServiceImpl.class);

    @Override
    protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
        // orgId must not be null, because comparing it with 0 unboxes it; a zero id falls back to
        // the request context's organisation.
        if (orgId == 0) {
            orgId = requestContext.getOrgId();
        }
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        // Created before the try block, so an exception from the factory reaches the caller
        // instead of becoming a FAIL result.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct("2", orgId);
        try {
            String taxperiod = deductService.syncGetTaxperiod(taxNo);
            if (StringUtils.isEmpty(taxperiod)) {
                taxperiod = DeductionConstant.getSkssq(taxNo);
            }
            if (StringUtils.isNotEmpty(taxperiod)) {
                Date taxperiodDate = DateUtils.stringToDate(taxperiod, "yyyyMM");
                // 表头发票下载正在进行中或者已完成，没必要再下载了
                if (existTask(taxNo, taxperiodDate, null, 0L, "4", false)) {
                    return resultJson;
                }
                // The query takes the period as "yyyy-MM", while taskNo below keeps the raw period
                // string.
                resultJson = deductService.queryHistoryStatistics(taxNo, DateUtils.format(taxperiodDate, "yyyy-MM"));
                // On a null or unsuccessful result, nothing is logged and that result is returned
                // as it is, which may be null.
                if (resultJson != null && ResultContant.isSuccess(resultJson)) {
                    String batchNo = getDownBatchNo();
                    resultJson.put("taskNo", taxperiod);
                    // startDate is passed through unchanged, while both range dates are the
                    // tax-period date.
                    insertHeaderSyncLog(orgId, taxNo, startDate, batchNo, "4", resultJson, taxperiodDate, taxperiodDate);
                }
            } else {
                resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("获取当前税期失败", "TaxperiodInvoiceDownServiceImpl_0", "imc-rim-common"));
            }
        } catch (Exception e) {
            logger.error("下载税期发票失败" + taxNo, e);
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("下载税期发票失败", "TaxperiodInvoiceDownServiceImpl_1", "imc-rim-common"));
        }
        return resultJson;
    }

}
