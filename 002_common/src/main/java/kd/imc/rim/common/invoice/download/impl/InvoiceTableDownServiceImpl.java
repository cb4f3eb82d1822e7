/*
 * Processes one stored download log: builds the query, calls the deduction service under a
 * per-tax-number lock, and writes the outcome back onto that log. Query parameters come from the
 * log's json_tag when present, and such requests may be handed to NewEtaxAsynHeadDownServiceImpl.
 * Otherwise they come from the log's invoice type and date range, and sync_type "4" switches to a
 * tax-period query. Returned invoices go to insertHeaderSyncAccount. Failures and exceptions
 * update gov_status, download_errcode and the description, then save the log.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * <p>发票下载同步台账
 */
public class InvoiceTableDownServiceImpl extends InvoiceDownService {

    private static Log LOGGER = LogFactory.getLog(InvoiceTableDownServiceImpl.class);

    /**
     * When login is false and the tax number's dkType is "4", downLoadInvoices performs an e-tax
     * client login before each query.
     */
    public InvoiceTableDownServiceImpl(boolean login) {
        this.login = login;
    }

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("\u5f00\u59cb\u4e0b\u8f7d\u8fdb\u9879\u5173\u952e\u8981\u7d20{}-{}",taxNo,downLog.get("batch_no"));
        JSONObject paramJson;
        // The log's taskno is sent to the service as batchNo.
        String taskNo = downLog.getString("taskno");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        if (orgId == 0){
            orgId = requestContext.getOrgId();
        }
        boolean outApi = false;
        String json = downLog.getString("json_tag");
        JSONObject param = new JSONObject();
        if (StringUtils.isNotEmpty(json)){
            try {
                //商户下载都是json_tag存储了参数
                paramJson = JSONObject.parseObject(json);
                // A json_tag with rpadownAsyn "1" hands the whole log to
                // NewEtaxAsynHeadDownServiceImpl, so none of the handling below applies.
                if (StringUtils.equals("1",paramJson.getString("rpadownAsyn"))){
                    return new NewEtaxAsynHeadDownServiceImpl().invoiceDown(downLog,requestContext,orgId,taxNo);
                }
                //商户下载缺省请求
                if (StringUtils.isBlank(paramJson.getString("synctype"))){
                    paramJson.put("synctype","04");
                }
                // outApi marks the request as coming from json_tag; later it decides whether a
                // non-retryable failure marks the log as failed.
                outApi = true;
            }catch (Exception e){
                // Unparseable json_tag returns FAIL without changing or saving the log.
                LOGGER.error("json\u6570\u636e\u9519\u8bef"+taxNo,e);
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("json\u6570\u636e\u9519\u8bef","InvoiceTableDownServiceImpl_0",
                                "imc-rim-common", new Object[0]));
            }
        }else {
            String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
            Date startDate = downLog.getDate("invoice_startdate");
            Date endDate = downLog.getDate("invoice_enddate");
            String startDateStr = DateUtils.format(startDate);
            String endDateStr = DateUtils.format(endDate);
            // jksbz is the string "1" when the invoice type has no mapping or maps to HGJKS,
            // otherwise the number 0.
            if(StringUtils.isEmpty(awsType) || InputInvoiceTypeEnum.HGJKS.getAwsType().equals(awsType)){
                param.put("jksbz", "1");
            }else{
                param.put("jksbz", 0);
            }
            param.put("invoiceType", awsType);
            param.put("synctype", "04");
            param.put("versionNo", "");
            param.put("synccondition", startDateStr + "," + endDateStr);
            JSONObject searchOpt = new JSONObject();
            searchOpt.put("startTime", startDateStr);
            searchOpt.put("endTime", endDateStr);
            searchOpt.put("invoiceNo", Optional.ofNullable(searchOpt.getString("invoiceNo")).orElse(""));
            searchOpt.put("invoiceCode", Optional.ofNullable(searchOpt.getString("invoiceCode")).orElse(""));
            searchOpt.put("authenticateFlags", "");
            searchOpt.put("invoiceType", awsType);
            // For sync_type "4" the date-range query is replaced: synccondition becomes the start
            // date's yyyy-MM and searchOpt keeps only invoiceType and a yyyyMM taxPeriod.
            if ("4".equals(downLog.getString("sync_type"))) {
                param.put("synctype", "03");
                param.put("synccondition", DateUtils.format(startDate, "yyyy-MM"));
                searchOpt.clear();
                searchOpt.put("invoiceType", awsType);
                searchOpt.put("taxPeriod", DateUtils.format(startDate,"yyyyMM"));
            }
            param.put("searchOpt", searchOpt);
            paramJson = param;
        }
        paramJson.put("taxNo",taxNo);
        paramJson.put("batchNo", taskNo);
        // asyncFlag is stripped from every request, including json_tag parameters.
        paramJson.remove("asyncFlag");
        String key = "rim.InvoiceTableDownServiceImpl-" + taxNo ;
        String preGovStatus = downLog.getString("gov_status");
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        try {
            // tryLock does not wait. When another run holds the lock, the success object built
            // above is returned and downLog is neither changed nor saved.
            try (DLock lock = LockUtils.createDLockByMd5(key, "InvoiceTableDownServiceImpl.lock")) {
                if (lock.tryLock()) {
                    // 查询下载结果
                    resultJson = downLoadInvoices(paramJson, orgId);
                    if (!ResultContant.isSuccess(resultJson)) {
                        Set<String> collectErrcodes = DeductionUtils.getEtaxRetryErrcodes();
                        // gov_status becomes "5" on any of three conditions: a json_tag request
                        // whose errcode is not in the retry set, the LQ_NONSUPPORT code and
                        // description pair, or checkTaskStop. In every other case the earlier
                        // status stays. A null result records errcode "99".
                        if (outApi && resultJson != null && !collectErrcodes.contains(resultJson.getString("errcode"))){
                            //非重试失败 及 商户下载设置失败
                            downLog.set("gov_status", "5");
                        }
                        if (resultJson != null && ErrorType.LQ_NONSUPPORT.getCode().equals(resultJson.getString("errcode"))
                                && ErrorType.LQ_NONSUPPORT.getName().equals(resultJson.getString("description"))){
                            //不支持时设置失败
                            downLog.set("gov_status", "5");
                        }
                        downLog.set("download_errcode",resultJson != null ? resultJson.getString("errcode"):"99");
                        setDescription(downLog, resultJson);
                        String dkType = DeductionConstant.getDkType(taxNo);
                        if (checkTaskStop(dkType, resultJson)) {
                            //任务需停止时设置失败
                            downLog.set("gov_status", "5");
                        }
                        SaveServiceHelper.save(new DynamicObject[] {downLog});
                        return resultJson;
                    }
                    // On success the counters, description and error code are reset before the
                    // invoices are stored.
                    downLog.set("total_num", 0);
                    downLog.set("modifytime", new Date());
                    setDescription(downLog,(String) null);
                    downLog.set("download_errcode","3");
                    JSONArray invoices = resultJson.getJSONArray("data");
                    if (invoices == null) {
                        invoices = new JSONArray();
                    }

                    // A tax-period query runs a second call with synctype "09". Unless
                    // drawback_period is configured as "1", taxPeriod is overwritten with the
                    // current month. A failed second call is ignored, and its data is only
                    // appended.
                    if ("4".equals(downLog.getString("sync_type"))) {
                        // 按属期下载时追加查询 09 类型
                        paramJson.put("synctype", "09");
                        String isCurrentPeriod = RimConfigUtils.getConfig("rim_deduction", "drawback_period");
                        if (!"1".equals(isCurrentPeriod)) {
                            // 未配置为 1 时按当前属期查询
                            paramJson.getJSONObject("searchOpt").put("taxPeriod", DateUtils.format(new Date(), "yyyyMM"));
                        }
                        JSONObject resultJsonTs = downLoadInvoices(paramJson, orgId);
                        if (ResultContant.isSuccess(resultJsonTs)) {
                            JSONArray invoicesTs = resultJsonTs.getJSONArray("data");
                            if (!CollectionUtils.isEmpty(invoicesTs)) {
                                invoices.addAll(invoicesTs);
                            }
                        }

                    }
                    // With invoices, the log is passed with status "3" to insertHeaderSyncAccount.
                    // With none, status "9" and errcode "4" are saved directly.
                    if (!CollectionUtils.isEmpty(invoices)) {
                        downLog.set("gov_status", "3");
                        insertHeaderSyncAccount(downLog, null, invoices);
                    } else {
                        downLog.set("download_errcode","4");
                        downLog.set("gov_status", "9");
                        // 没拉到对应的发票数据
                        SaveServiceHelper.save(new DynamicObject[]{downLog});
                    }
                    return resultJson;
                }
            }
        } catch (Exception e) {
            LOGGER.error("\u4e0b\u8f7d\u5168\u91cf\u53d1\u7968\u5931\u8d25" + taxNo, e);
            setDescription(downLog,e.getMessage());
            //发生异常时，可重试
            downLog.set("gov_status", preGovStatus);
            SaveServiceHelper.save(new DynamicObject[]{downLog});
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("\u4e0b\u8f7d\u5168\u91cf\u53d1\u7968\u5931\u8d25", "InvoiceTableDownServiceImpl_1",
                            "imc-rim-common", new Object[0]));
        }
        return resultJson;
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        String taxNo = bodyParam.getString("taxNo");
        // dkType comes from the tax number and both selects the service implementation and decides
        // whether the login step runs.
        String dkType = DeductionConstant.getDkType(taxNo);
        if (!login && "4".equals(dkType)) {
            JSONObject login = DeductionUtils.eTaxClientLogin(orgId, taxNo);
            // A failed login is returned as the query result, so invoiceDown treats it like any
            // other failed download.
            if (!ResultContant.isSuccess(login)) {
                return login;
            }
        }

        DeductService deductService =
                DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        return deductService.queryInvoices(bodyParam);
    }
}
