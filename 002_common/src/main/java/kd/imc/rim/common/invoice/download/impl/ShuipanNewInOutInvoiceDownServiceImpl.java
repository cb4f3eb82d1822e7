/*
 * Downloads the invoices of one download-log batch from a remote deduction service, page by page,
 * and records the outcome on that log record. invoiceDown builds a single request object, fetches
 * page 1 under a distributed lock keyed on the log id, then hands the same request to
 * downSurplusInvoice, which rewrites its page number to fetch the rest. Each non-empty page goes
 * to the inherited addExtInfoAndSave. Status fields on the log change as the run proceeds, and the
 * log is saved once at the end. applyInputTable may also create a separate time-range download log
 * for deductible input invoices.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewDeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;

public class ShuipanNewInOutInvoiceDownServiceImpl extends NewEtaxInOutInvoiceDownServiceImpl{

    private static Log LOGGER = LogFactory.getLog(ShuipanNewInOutInvoiceDownServiceImpl.class);

    public ShuipanNewInOutInvoiceDownServiceImpl(boolean inputDown) {
        super(inputDown);
        // Inherited field, read by checkOffFlag in invoiceDown to decide whether downloading is
        // switched off for this tax number.
        this.dkType = "1";
    }


    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("开始下载进销项发票{}-{}",taxNo,downLog.get("batch_no"));
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        // orgId must not be null, because comparing the Long with 0 unboxes it; a zero id falls
        // back to the request context's organisation.
        if (orgId == 0) {
            orgId = requestContext.getOrgId();
        }
        // When downloading is configured off, a NEED_LOGIN result is returned before the lock is
        // taken and the log is left untouched.
        if (checkOffFlag(this.dkType, taxNo)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                    ResManager.loadKDString("下载已配置关闭,请重新配置", "NewEtaxInOutInvoiceDownServiceImpl_0", "imc-rim-common"));
        }

        Date startDate = downLog.getDate("invoice_startdate");
        Date endDate = downLog.getDate("invoice_enddate");
        String inout = downLog.getString("inout");
        String syncType = downLog.getString("sync_type");
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        // searchOpt stays reachable through param, so downSurplusInvoice later changes its pageNo
        // in place rather than building a new request.
        JSONObject searchOpt = new JSONObject();
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        searchOpt.put("invoiceType", awsType);
        searchOpt.put("dataType", inout);
        searchOpt.put("invoiceCode", "");
        searchOpt.put("invoiceNo", "");
        searchOpt.put("invoiceStatus", "");
        String startTime = DateUtils.format(startDate);
        String endTime = DateUtils.format(endDate);
        searchOpt.put("startTime", startTime);
        searchOpt.put("endTime", endTime);
        // 500 is passed as the default page size for the configured key, and the same value is
        // used below to compute the page count.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "all_e_inout_down_pagesize");
        searchOpt.put("pageNo", 1);
        searchOpt.put("pageSize", pageSize);
        param.put("searchOpt", searchOpt);
        String key = getLockKey(downLog.get("id"));
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        // Captured before any status change, so the exception handler gets the status the log had
        // on entry.
        String preGovStatus = downLog.getString("gov_status");
        try (DLock lock = LockUtils.createDLockByMd5(key, "ShuipanNewInOutInvoiceDownServiceImpl.lock")) {
            // If tryLock fails, the batch is treated as already running and a FAIL result is
            // returned without touching the log.
            if (lock.tryLock()) {
                try {
                    resultJson = downLoadInvoices(param, orgId);
                    if (resultJson == null || !ResultContant.isSuccess(resultJson)) {
                        saveFailStatus(downLog, resultJson);
                    } else {
                        // Reset to 0 before any page is handed to addExtInfoAndSave.
                        downLog.set("total_num", 0);
                        int totalElement = resultJson.getIntValue("totalElement");
                        // Ceiling division, for example 1001 elements with page size 500 gives 2
                        // plus 1, so 3 pages, while exactly 1000 gives 2.
                        int totalPages = (totalElement % pageSize == 0) ? totalElement / pageSize : totalElement / pageSize + 1;
                        LOGGER.info("totalElement:{},totalPages:{},pageSize:{}", totalElement, totalPages, pageSize);
                        downLog.set("gov_status", "8");
                        downLog.set("download_errcode", "3");
                        // Deduction-related steps apply only when inout is "1" and the invoice
                        // type allows deduction.
                        boolean isCanDeduction = "1".equals(inout) && InputInvoiceTypeEnum.canDeduction(invoiceType);
                        // An empty first page still sets status 9 and errcode 4, saves the log and
                        // applies the tax period, but skips the input table and invoice files.
                        if (CollectionUtils.isEmpty(resultJson.getJSONArray("data"))) {
                            downLog.set("gov_status", "9");
                            downLog.set("download_errcode", "4");
                            setDescription(downLog, (String)null);      // 没有发票也保存一下
                            applyTaxperiod(requestContext, orgId, taxNo, invoiceType, startDate, syncType, isCanDeduction);
                        } else {
                            applyInputTable(requestContext, orgId, taxNo, startDate, endDate, isCanDeduction, syncType);
                            addExtInfoAndSave(downLog, resultJson, inout);
                            // Fetches pages 2 and later; false means at least one of those pages
                            // failed.
                            boolean downSurplusInvoice = downSurplusInvoice(downLog, param, totalPages, orgId, inout);
                            applyTaxperiod(requestContext, orgId, taxNo, invoiceType, startDate, syncType, isCanDeduction);
                            applyInvoiceFile(downLog, inout, taxNo, orgId);
                            // A failed later page changes gov_status from 8 to 6; if all pages
                            // succeeded, status stays 8 and apply_step is set to 1.
                            if (!downSurplusInvoice) {
                                downLog.set("gov_status", "6");
                            } else {
                                setDescription(downLog, (String)null);
                                downLog.set("apply_step", 1);
                            }
                        }
                        // The only save on the success path; a failed first page is saved through
                        // saveFailStatus instead.
                        SaveServiceHelper.save(new DynamicObject[]{downLog});
                    }
                } catch (Exception e1) {
                    LOGGER.error(downLog.get("batch_no") + "下载失败", e1);
                    // Any exception in the locked block, including one from the save, replaces the
                    // result with what saveFailByException builds from the entry status.
                    resultJson = saveFailByException(downLog, preGovStatus, e1);

                }
            } else {
                resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "NewEtaxInOutInvoiceDownServiceImpl_2", "imc-rim-common"));
            }
        }
        return resultJson;
    }


    @Override
    protected void applyInputTable(RequestContext requestContext, Long orgId, String taxNo, Date startDate, Date endDate, boolean isCanDeduction, String syncType) {
        // Runs only for deductible input invoices when syncType is "2" or "3"; other calls do
        // nothing.
        if (isCanDeduction && ("2".equals(syncType) || "3".equals(syncType))) {
            NewEtaxTaxperiodInvoiceDownServiceImpl taxperiodDownService = new NewEtaxTaxperiodInvoiceDownServiceImpl();
            // 上一次的下载任务（已完成状态或执行中），不再执行下载
            if (taxperiodDownService.existTask(taxNo, startDate, endDate, 0L, "1", false)) {
                return;
            }
            //按时间下载
            DynamicObject downLog = taxperiodDownService.getDownLogDynamicObject(getDownBatchNo(),null,orgId,taxNo,0,"1");
            downLog.set("invoice_startdate", startDate);
            downLog.set("invoice_enddate", endDate);
            downLog.set("gov_status", "6");
            ImcSaveServiceHelper.save(downLog);
        }
    }

    /**
     * page is the total page count; with 0 or 1 pages there is nothing left to fetch and true is
     * returned.
     */
    private boolean downSurplusInvoice(DynamicObject downLog,JSONObject paramJson,int page,Long orgId,String inout){
        if (page <= 1){
            return true;
        }
        JSONObject resultJson = null;
        boolean flag = true;
        // A failed page does not stop the loop. For example, with 3 pages, pages 2 and 3 are both
        // requested even if page 2 fails.
        for (int currentPage = 2; currentPage <= page; currentPage++) {
            JSONObject searchOpt = paramJson.getJSONObject("searchOpt");
            searchOpt.put("pageNo", currentPage);
            resultJson = downLoadInvoices(paramJson, orgId);
            if (resultJson == null || !ResultContant.isSuccess(resultJson)) {
                setDescription(downLog,resultJson);
                flag = false;
            } else {
                if (!CollectionUtils.isEmpty(resultJson.getJSONArray("data"))) {
                    addExtInfoAndSave(downLog, resultJson, inout);
                }
            }
        }
        return flag;
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        // A new deduct service is built for the given organisation on every call, including once
        // per page.
        DeductService deductService = new ShuipanNewDeductService(orgId);
        return deductService.downFullInvoice(bodyParam);
    }
}
