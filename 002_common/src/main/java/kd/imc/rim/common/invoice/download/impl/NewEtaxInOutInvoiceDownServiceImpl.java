/*
 * Downloads the full set of input or output invoices for one download-log record, page by page
 * through NewEtaxDeductService, and records progress on that log so an interrupted run can resume
 * at the failed page. invoiceDown reads the date range, direction, sync type and resume page from
 * the log and takes a distributed lock keyed on the log id. It then fetches the first page and
 * lets downSurplusInvoice fetch the rest, passing every non-empty page through addExtInfoAndSave.
 * For deductible input invoices it also starts tax-period header downloads through
 * NewEtaxTaxperiodInvoiceDownServiceImpl, and on an exception saveFailByException puts back the
 * log's earlier gov_status.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;

/**
 * 进销项全量下载-新接口
 */
public class NewEtaxInOutInvoiceDownServiceImpl extends InvoiceDownService {

    private static Log LOGGER = LogFactory.getLog(NewEtaxInOutInvoiceDownServiceImpl.class);

    /**
     * dkType is fixed to "4"; invoiceDown passes it to checkOffFlag for the off-switch check.
     */
    public NewEtaxInOutInvoiceDownServiceImpl(boolean login) {
        this.login = login;
        this.dkType = "4";
    }

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("开始下载进销项发票{}-{}", taxNo, downLog.get("batch_no"));
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        // A zero org id falls back to the org of the current request context.
        if (orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        // When downloading is switched off for this channel and tax number, the method returns
        // NEED_LOGIN at once and leaves the log untouched.
        if (checkOffFlag(dkType, taxNo)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), ResManager.loadKDString("下载已配置关闭,请重新配置",
                    "NewEtaxInOutInvoiceDownServiceImpl_0", "imc-rim-common"));
        }


        String taskNo = downLog.getString("taskno");
        Date startDate = downLog.getDate("invoice_startdate");
        Date endDate = downLog.getDate("invoice_enddate");
        String inout = downLog.getString("inout");
        String syncType = downLog.getString("sync_type");
        // apply_step holds the page to resume from; zero or less means start at page 1, so an
        // apply_step of 3 makes the first request ask for page 3.
        int applyStep = downLog.getInt("apply_step");
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("batchNo", taskNo);

        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        String startTime = DateUtils.format(startDate);
        String endTime = DateUtils.format(endDate);

        // Page size comes from the config key, defaulting to 500 when not configured.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "all_etax_inout_down_pagesize");
        param.put("currentPage", 1);
        if (applyStep > 0) {
            param.put("currentPage", applyStep);
        }
        param.put("pageSize", pageSize);
        JSONObject resultJson;
        String key = getLockKey(downLog.get("id"));
        resultJson = ResultContant.createSuccessJSONObject();
        // Captured before any change to the log, so the exception path can restore it.
        String preGovStatus = downLog.getString("gov_status");
        // try-with-resources releases the lock when the block ends; if another run holds it, FAIL
        // is returned without touching the log.
        try (DLock lock = LockUtils.createDLockByMd5(key,"NewEtaxInOutInvoiceDownServiceImpl.lock")) {
            if (!lock.tryLock()) {
                resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "NewEtaxInOutInvoiceDownServiceImpl_2", "imc-rim-common"));

                return resultJson;
            }
            try {
                // An empty task number, or one that starts with the tax number, is handled as an
                // old-style task: the download is re-applied for and FAIL is returned without
                // fetching pages.
                if (StringUtils.isEmpty(taskNo) || taskNo.startsWith(taxNo)) {
                    handleOldTask(downLog, inout, awsType, orgId, taxNo);
                    return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                            ResManager.loadKDString("旧任务号，重新申请中", "NewEtaxInOutInvoiceDownServiceImpl_4", "imc-rim-common"));
                }
                resultJson = downLoadInvoices(param, orgId);
                if (resultJson == null || !ResultContant.isSuccess(resultJson)) {
                    saveFailStatus(downLog, resultJson);
                    return resultJson;
                }
                // Apply steps 0 and 1 mean the download starts at page 1, so the running total is
                // reset; from step 2 on a resumed run keeps adding to the count already stored.
                if (applyStep < 2) {
                    // 首次下载重置总数
                    downLog.set("total_num", 0);
                }
                int totalElement = resultJson.getIntValue("totalElement");
                // Ceiling division: 1001 rows at 500 per page gives 3 pages, 1000 gives 2, and 0
                // gives 0.
                int totalPages = totalElement % pageSize == 0 ? totalElement / pageSize : totalElement / pageSize + 1;
                LOGGER.info("taskNo:{},totalElement:{},totalPages:{},pageSize:{}",
                        taskNo, totalElement, totalPages, pageSize);
                // Provisional status values; they are kept when all pages arrive, replaced by "6"
                // if a later page fails, or by "9"/"4" when the first page is empty.
                downLog.set("gov_status", "8");
                downLog.set("download_errcode", "3");
                // Only the input direction ("1") with a deductible invoice type triggers the
                // tax-period downloads below.
                boolean isCanDeduction = "1".equals(inout) && InputInvoiceTypeEnum.canDeduction(invoiceType);
                if (!CollectionUtils.isEmpty(resultJson.getJSONArray("data"))) {
                    applyInputTable(requestContext, orgId, taxNo, startDate, endDate, isCanDeduction, syncType);
                    addExtInfoAndSave(downLog, resultJson, inout);
                    // Remaining pages start after the one just fetched: resuming at page 3 with 5
                    // pages fetches pages 4 and 5 here.
                    boolean downSurplusInvoice = downSurplusInvoice(downLog, param, param.getIntValue("currentPage") + 1, totalPages, orgId, inout);
                    if (applyStep == 1) {
                        applyTaxperiod(requestContext, orgId, taxNo, invoiceType, startDate, syncType, isCanDeduction);
                    }
                    // 下载影像
                    applyInvoiceFile(downLog, inout, taxNo, orgId);
                    // On success apply_step goes back to 1; on failure it already holds the failed
                    // page number set by downSurplusInvoice, which the next run resumes from.
                    if (downSurplusInvoice) {
                        // 下载完毕
                        setDescription(downLog, (String) null);
                        downLog.set("apply_step", 1);
                    } else {
                        downLog.set("gov_status", "6");
                    }
                } else {
                    downLog.set("gov_status", "9");
                    downLog.set("download_errcode", "4");
                    setDescription(downLog, (String) null);
                    // 没有数据也需要下载核验状态
                    if (applyStep == 1) {
                        applyTaxperiod(requestContext, orgId, taxNo, invoiceType, startDate, syncType, isCanDeduction);
                    }
                }
                // One save persists every status change made above; page rows are inserted
                // earlier, during addExtInfoAndSave.
                SaveServiceHelper.save(new DynamicObject[]{downLog});
            } catch (Exception e) {
                LOGGER.error(downLog.get("batch_no") + "下载失败", e);
                resultJson = saveFailByException(downLog, preGovStatus, e);
            }
        }
        return resultJson;
    }

    /**
     * Maps the exception to a result: a MsgException keeps its own code and message, a KDException
     * uses its error code, and anything else becomes a generic FAIL. The exception message goes
     * into the log description and gov_status is reset to the value read before the run, then the
     * log is saved.
     */
    public JSONObject saveFailByException(DynamicObject downLog, String preGovStatus, Exception e) {
        JSONObject resultJson;
        if (e instanceof MsgException) {
            resultJson = ResultContant.createJSONObject(((MsgException) e).getErrorCode(), ((MsgException) e).getErrorMsg());
        } else if (e instanceof KDException) {
            KDException kdException = (KDException) e;
            resultJson = ResultContant.createJSONObject(kdException.getErrorCode().getCode(), kdException.getErrorCode().getMessage());
        } else {
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载失败", "NewEtaxInOutInvoiceDownServiceImpl_1", "imc-rim-common"));
        }
        setDescription(downLog, e.getMessage());
        downLog.set("gov_status", preGovStatus);
        SaveServiceHelper.save(new DynamicObject[]{downLog});
        return resultJson;
    }

    /**
     * total_num is read before the insert and handed to insertInputOutDataToTmp together with the
     * page; the page rows are normalised in place first.
     */
    protected void addExtInfoAndSave(DynamicObject downLog, JSONObject resultJson, String inout) {
        int totalNum = downLog.getInt("total_num");
        JSONArray data = resultJson.getJSONArray("data");
        addTypeAndDiscountType(data);
        // 保存到日志
        insertInputOutDataToTmp(downLog, resultJson, inout, totalNum);
    }

    /**
     * 获取剩余页的发票，失败时记录当前页以便续传
     */
    private boolean downSurplusInvoice(DynamicObject downLog, JSONObject paramJson, int startPage, int totalPage, Long orgId, String inout) {
        // With one page or none, the first request already covered everything.
        if (totalPage <= 1) {
            return true;
        }
        JSONObject resultJson = null;
        for (int currentPage = startPage; currentPage <= totalPage; currentPage++) {

            paramJson.put("currentPage", currentPage);
            resultJson = downLoadInvoices(paramJson, orgId);
            if (resultJson == null || !ResultContant.isSuccess(resultJson)) {
                // Saving the failing page as apply_step lets the next invoiceDown call restart
                // from exactly that page instead of page 1.
                downLog.set("apply_step", currentPage);
                setDescription(downLog, resultJson);
                // 记录下载进度
                return false;
            }
            // An empty page is skipped, but the loop still goes on to the next page.
            if (!CollectionUtils.isEmpty(resultJson.getJSONArray("data"))) {
                addExtInfoAndSave(downLog, resultJson, inout);
            }
        }
        return true;
    }


    /**
     * 设置是否是折扣行并增加发票字段type
     */
    protected void addTypeAndDiscountType(JSONArray fullInvoices) {
        // Removes the authentication and check flag fields from each invoice and fills a missing
        // type from the sign of totalAmount: -12.50 gives "1", while 0 or a missing amount gives
        // "0". The final type is then used to mark the discount lines among the items.
        for (int i = 0; i < fullInvoices.size(); i++) {
            JSONObject invoiceJson = fullInvoices.getJSONObject(i);
            // 去掉认证标志、查验标志等参数
            invoiceJson.remove("checkFlag");
            invoiceJson.remove("authenticateFlag");
            invoiceJson.remove("checkAuthenticateFlag");
            invoiceJson.remove("scanAuthenticateFlag");
            String type = invoiceJson.getString("type");
            if (StringUtils.isEmpty(type)) {
                BigDecimal totalAmount = invoiceJson.getBigDecimal("totalAmount");
                type = "0";
                if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
                    type = "1";
                }
                // 负数表示红票 发票类型 0蓝票 1红票
                invoiceJson.put("type", type);
            }
            JSONArray items = invoiceJson.getJSONArray("items");
            if (!CollectionUtils.isEmpty(items)) {
                // 设置折扣行
                ConvertFieldUtil.setDisCountType(items, type);
            }
        }
    }

    /**
     * Builds a query body for NewEtaxDeductService.queryInvoices over the given date range and aws
     * invoice type, leaving the seller, number and code filters blank.
     */
    protected JSONObject getDeductInfo(Long orgId, String taxNo, String awsType, String startTime, String endTime) {
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taxNo", taxNo);
        bodyJson.put("synccondition", "");
        bodyJson.put("currentOrgId", 0);
        bodyJson.put("jksbz", 1);
        bodyJson.put("synctype", "04");
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("startTime", startTime);
        searchOpt.put("endTime", endTime);
        searchOpt.put("authenticateFlags", "");
        searchOpt.put("invoiceType", awsType);
        searchOpt.put("salerTaxNo", "");
        searchOpt.put("invoiceNo", "");
        searchOpt.put("invoiceCode", "");
        bodyJson.put("searchOpt", searchOpt);
        DeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.queryInvoices(bodyJson);
    }

    /**
     * Submits a fresh download application for this log's id, direction and date range, using the
     * aws invoice type.
     */
    private void handleOldTask(DynamicObject downLog, String inout, String invoiceType, Long orgId, String taxNo) {
        NewEtaxInputOutInvoiceApplyServiceImpl applyService = new NewEtaxInputOutInvoiceApplyServiceImpl();
        applyService.applyInputOutDownInvoice(downLog.getLong("id"), null,
                invoiceType, inout, orgId, taxNo, downLog.getDate("invoice_startdate"), downLog.getDate("invoice_enddate"));
    }

    /**
     * Runs only for deductible input invoices with sync type "3"; the tax period sent is the month
     * of startDate formatted as yyyyMM.
     */
    protected void applyTaxperiod(RequestContext requestContext, Long orgId, String taxNo, Long invoiceType, Date startDate, String syncType, boolean isCanDeduction) {
        if (isCanDeduction && "3".equals(syncType)) {
            NewEtaxTaxperiodInvoiceDownServiceImpl taxperiodDownService = new NewEtaxTaxperiodInvoiceDownServiceImpl();
            JSONObject taxperiodParam = new JSONObject();
            taxperiodParam.put("taxNo", taxNo);
            taxperiodParam.put("taxPeriod", DateUtils.format(startDate, "yyyyMM"));
            taxperiodDownService.downByParam(taxNo, orgId, null, requestContext, taxperiodParam);
        }
    }

    /**
     * Runs for deductible input invoices with sync type "2" or "3"; a null startDate is logged and
     * nothing is requested.
     */
    protected void applyInputTable(RequestContext requestContext, Long orgId, String taxNo, Date startDate, Date endDate, boolean isCanDeduction, String syncType) {
        if (isCanDeduction && ("2".equals(syncType) || "3".equals(syncType))) {
            NewEtaxTaxperiodInvoiceDownServiceImpl taxperiodDownService = new NewEtaxTaxperiodInvoiceDownServiceImpl();
            JSONObject taxperiodParam = new JSONObject();
            taxperiodParam.put("taxNo", taxNo);
            if (null == startDate) {
                LOGGER.info("rpa通道-全量下载的历史月份下载，开票日期不能为空，税号-{}", taxNo);
                return;
            }
            taxperiodParam.put("taxPeriod", DateUtils.format(startDate, "yyyyMM"));
            taxperiodDownService.downByParam(taxNo, orgId, null, requestContext, taxperiodParam);
        }
    }

    /**
     * A blank tax number returns code "0201" without calling the service; otherwise the request
     * body, including currentPage and pageSize, is passed to downFullInvoice unchanged.
     */
    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        String taxNo = bodyParam.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("请确认当前企业税号软证书配置是否正确", "NewEtaxInOutInvoiceDownServiceImpl_3", "imc-rim-common"));
        }
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.downFullInvoice(bodyParam);
    }

}
