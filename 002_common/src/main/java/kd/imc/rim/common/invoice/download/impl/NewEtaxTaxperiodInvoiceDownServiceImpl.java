/*
 * Requests VAT invoice header downloads for a tax number and tax period through
 * NewEtaxDeductService. downByParam does the work and is also called by the in-out download
 * service; isSyncDown decides which of two paths it takes. One path settles the tax period, checks
 * for an existing task and saves a new download log with gov_status "6". The other checks for an
 * existing task and sends one header-download application per bill type, recording each accepted
 * one through InvoiceHeaderDownService.insertDownLog. Any exception becomes a FAIL result.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * 增值税发票表头下载
 */
public class NewEtaxTaxperiodInvoiceDownServiceImpl extends HeaderInvoiceDownServiceImpl {

    private static Log logger = LogFactory.getLog(NewEtaxTaxperiodInvoiceDownServiceImpl.class);

    /**
     * dkType is fixed to "4", matching the channel code used for the saved download logs.
     */
    public NewEtaxTaxperiodInvoiceDownServiceImpl() {
        this.dkType = "4";
    }

    /**
     * Sends only the tax number, so downByParam finds no taxPeriod and takes the current-period
     * branch.
     */
    @Override
    protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return downByParam(taxNo, orgId, startDate, requestContext, param);
    }

    public JSONObject downByParam(String taxNo, Long orgId, Date startDate, RequestContext requestContext, JSONObject param) {
        // A zero org id falls back to the org of the current request context.
        if (orgId.longValue() == 0) {
            orgId = requestContext.getOrgId();
        }
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        try {
            logger.info("下载增值税表头{}", taxNo);
            NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
            String taxperiod = param.getString("taxPeriod");
            // A supplied period means a historical download; this picks task type "10" over "9"
            // and deductFlag "2" over "1".
            boolean downHisPeriod = StringUtils.isNotBlank(taxperiod);
            String invoiceType = Optional.ofNullable(param.getString("invoiceType")).orElse("");
            // 是否按配置同步下载
            boolean rpaDownSync = isSyncDown(taxNo);

            Date taxperiodDate = null;
            if (StringUtils.isNotBlank(taxperiod)) {
                // Only a supplied period is parsed here; a period found later by lookup leaves
                // this null.
                taxperiodDate = DateUtils.stringToDate(taxperiod, "yyyyMM");
            }
            long longType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            // Config-driven path: settle the period, check for a duplicate task, then save a log
            // further down.
            if (rpaDownSync) {
                // 未传所属期时取当前所属期
                taxperiod = Optional.ofNullable(taxperiod).filter(StringUtils::isNotEmpty)
                        .orElseGet(() -> deductService.syncGetTaxperiod(taxNo));
                if (StringUtils.isEmpty(taxperiod)) {
                    taxperiod = DeductionConstant.getSkssq(taxNo);
                }
                if (StringUtils.isEmpty(taxperiod)) {
                    return ResultContant.createJSONObject("0002", ResManager.loadKDString("获取税期失败", "NewEtaxTaxperiodInvoiceDownServiceImpl_1", "imc-rim-common"));
                }
                // A matching existing task ends the call with success and no new log.
                if (existTask(taxNo, taxperiodDate, null, longType, "4", false)) {
                    return resultJson;
                }
            } else {
                Date endTime = null;
                // With a period, the task check spans that month from its first date to its last
                // day; without one both bounds are null.
                if (taxperiodDate != null) {
                    endTime = DateUtils.getLastDateOfMonth(taxperiodDate);
                }
                if (existTask(taxNo, taxperiodDate, endTime, longType, (downHisPeriod ? "10" : "9"), true)) {
                    return resultJson;
                }
                // 发票查询接口
                NewEtaxDeductService newEtaxDeductService = new NewEtaxDeductService(orgId);
                JSONObject paramJson = new JSONObject();
                paramJson.put("taxNo", taxNo);
                // 未指定发票类型时两种票据都下载，海关缴款书单独下载
                List<String> billTypeList = new ArrayList<>(1);

                if (StringUtils.isBlank(invoiceType)) {
                    billTypeList.add("0");
                    billTypeList.add("1");
                } else if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
                    billTypeList.add("1");
                } else {
                    billTypeList.add("0");
                }
                InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
                String syncType = downHisPeriod ? "10" : "9";
                for (String billTypeParam : billTypeList) {
                    paramJson.put("billType", billTypeParam);
                    JSONObject searchOpt = new JSONObject();
                    searchOpt.put("deductFlag", downHisPeriod ? "2" : "1");
                    searchOpt.put("invoiceType", StringUtils.isNotBlank(invoiceType) ? invoiceType : "-1");
                    searchOpt.put("deductionPurpose", "-1");
                    searchOpt.put("taxPeriod", taxperiod);

                    // Bill type "1" always queries with the customs-payment type, replacing the
                    // "-1" or given type set above.
                    if ("1".equals(billTypeParam)) {
                        // 海关缴款书按指定发票类型查询
                        searchOpt.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
                    }

                    paramJson.put("searchOpt", searchOpt);

                    // Each bill type gets its own application; a failed one is only logged and the
                    // loop goes on, so the overall result stays success.
                    JSONObject resultObject = newEtaxDeductService.downInvoiceHeadApply(paramJson);
                    JSONObject logParam;
                    if (resultObject != null && ResultContant.isSuccess(resultObject)) {
                        logParam = new JSONObject();
                        logParam.put("searchOpt", searchOpt);
                        logParam.put("rpadownAsyn", paramJson.getString("rpadownAsyn"));
                        logParam.put("billType", billTypeParam);
                        logParam.put("taxNo", taxNo);
                        // Every accepted application is recorded under a newly generated task
                        // number.
                        logParam.put("taskNo", UUID.getBatchNo(""));
                        logParam.put("syncType", syncType);
                        invoiceHeaderDownService.insertDownLog(logParam, resultObject);
                    } else {
                        logger.info("rpa异步表头下载申请失败, 税号-{}, 返回值-{}", taxNo, resultObject);
                    }
                }
                // This path returns here without saving a download log of its own.
                return resultJson;
            }
            String batchNo = getDownBatchNo();
            DynamicObject downLog = getDownLogDynamicObject(
                    batchNo, UUID.getBatchNoByTaxNo(taxNo), orgId, taxNo, 0, "4");

            downLog.set("gov_status", "6");
            if (longType > 0) {
                downLog.set("invoice_type", longType);
                downLog.set("aws_invoice_type", invoiceType);
            } else {
                downLog.set("invoice_type", 0L);
            }
            // Start and end date are both set to the period date, taken from the supplied period
            // or else parsed from the period found above.
            Date periodDate = taxperiodDate != null ? taxperiodDate : DateUtils.stringToDate(taxperiod, "yyyyMM");
            downLog.set("invoice_startdate", periodDate);
            downLog.set("invoice_enddate", periodDate);
            SaveServiceHelper.save(new DynamicObject[]{downLog});
        } catch (Exception e) {
            // Any exception gives a generic FAIL result, and no download log is saved.
            logger.error("下载表头发票失败" + taxNo, e);
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("下载表头发票失败", "NewEtaxTaxperiodInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        return resultJson;
    }


    /**
     * Reads the "rim_head_down_syn" config map; an empty map or tax number gives false. Otherwise
     * it is true when the "taxnos" value contains the tax number as a substring, when "all_taxno"
     * is "1", or when the tax number's own key is "1". For example, taxnos "A,B" with tax number
     * "A" gives true.
     */
    public static boolean isSyncDown(String taxNo) {
        Map<String, String> dowSyncMap = ImcConfigUtil.getValue("rim_head_down_syn");
        if (ObjectUtils.isEmpty(dowSyncMap) || ObjectUtils.isEmpty(taxNo)) {
            return false;
        }
        String allAsync = dowSyncMap.get("all_taxno");
        String taxNoAsync = dowSyncMap.get(taxNo);
        String batchTaxNos = dowSyncMap.get("taxnos");

        return StringUtils.contains(batchTaxNos, taxNo) || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }

}
