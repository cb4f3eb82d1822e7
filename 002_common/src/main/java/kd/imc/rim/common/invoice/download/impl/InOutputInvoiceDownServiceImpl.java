/*
 * Downloads full or incremental input/output invoices for one download log, page by page, into
 * download detail and pending records. invoiceDown sets the channel type field, refuses when
 * download is switched off, and takes a distributed lock per log. It then loops over pages through
 * downLoadInvoices. That method either calls the Leqi collection service directly or delegates to
 * the channel's deduction service. A failed page is remembered in apply_step so the next run
 * resumes there; a completed run records the total count and whether any invoice came back.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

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
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.LqApiTypeConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.LqConvertUtil;

/**
 * 进销项发票全量/增量下载（乐企、航信等通道）：按下载日志分页取发票，写入下载明细和待处理数据
 */
public class InOutputInvoiceDownServiceImpl extends InvoiceDownService {
    private static final Log LOGGER = LogFactory.getLog(InOutputInvoiceDownServiceImpl.class);

    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        // The channel type is kept in a field that downLoadInvoices reads, so it is set before any
        // page is requested.
        dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, DeductionConstant.getDkType(taxNo));
        // A missing or zero org falls back to the organization of the request context.
        if (orgId == null || orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        if (checkOffFlag(dkType, taxNo)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), ResManager.loadKDString("下载已配置关闭,请重新配置",
                    "NewEtaxInOutInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        String inout = downLog.getString("inout");
        // 增量下载的数据按进项/销项保存
        String dataInout = InvoiceDownloadConstant.DATA_TYPE_INPUT_INCREMENT.equals(inout) ? InvoiceDownloadConstant.DATA_TYPE_INPUT
                : InvoiceDownloadConstant.DATA_TYPE_OUTPUT_INCREMENT.equals(inout) ? InvoiceDownloadConstant.DATA_TYPE_OUTPUT : inout;
        // The log's own invoice type code wins; otherwise it is derived from the invoice type
        // reference.
        String awsType = downLog.getString("aws_invoice_type");
        if (StringUtils.isEmpty(awsType)) {
            awsType = InputInvoiceTypeEnum.getAwsType(DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type")));
        }
        int applyStep = downLog.getInt("apply_step");
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "inout_down_pagesize");
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("batchNo", downLog.getString("taskno"));
        param.put("invoiceType", awsType);
        param.put("dataType", inout);
        param.put("startTime", DateUtils.format(downLog.getDate("invoice_startdate")));
        param.put("endTime", DateUtils.format(downLog.getDate("invoice_enddate")));
        param.put("pageSize", pageSize);
        // apply_step holds the page to resume from; 0 or less starts at page 1.
        int currentPage = applyStep > 0 ? applyStep : 1;
        // Kept so the exception handler can put the previous government status back.
        String preGovStatus = downLog.getString("gov_status");
        // The lock key comes from the log id, so two runs of the same log cannot page in parallel.
        // try-with-resources closes the lock on every return.
        try (DLock lock = LockUtils.createDLockByMd5(getLockKey(downLog.get("id")), "InOutputInvoiceDownServiceImpl.lock")) {
            // When another run holds the lock, the log is left untouched and a failure result is
            // returned.
            if (!lock.tryLock()) {
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("该批次正在在下载中，请稍后再试。", "NewEtaxInOutInvoiceDownServiceImpl_2", "imc-rim-common"));
            }
            try {
                // Values 0 and 1 mean a fresh start and reset the counter. A resume from page 2 or
                // later keeps the count already saved for earlier pages.
                if (applyStep < 2) {
                    downLog.set("total_num", 0);
                }
                // Starts at 1 so at least one page is always requested; the real total comes from
                // each response.
                int totalPage = 1;
                JSONObject resultJson = null;
                for (; currentPage <= totalPage; currentPage++) {
                    param.put("currentPage", currentPage);
                    resultJson = downLoadInvoices(param, orgId);
                    // Example: with totalPage 3 and a failure on page 2, apply_step becomes 2. The
                    // next run asks for pages 2 and 3, while total_num still holds page 1's rows.
                    if (!ResultContant.isSuccess(resultJson)) {
                        // 记录失败页，下次从该页继续
                        downLog.set("apply_step", currentPage);
                        saveFailStatus(downLog, resultJson == null ? ResultContant.createJSONObject(ErrorType.FAIL) : resultJson);
                        return resultJson;
                    }
                    // A reported total of 0 or less is raised to 1, which ends the loop after the
                    // current page.
                    totalPage = Math.max(resultJson.getIntValue("totalPage"), 1);
                    JSONArray data = resultJson.getJSONArray("data");
                    if (!CollectionUtils.isEmpty(data)) {
                        // The pending records are stored under the plain input or output
                        // direction, even for incremental logs.
                        insertSyncInputOutDataAccount(data, downLog.getString("batch_no"), "5", "3", orgId, dataInout, downLog);
                        downLog.set("total_num", downLog.getInt("total_num") + data.size());
                    }
                }
                // Example: 0 rows in total gives the no-invoice government status and error code
                // "4". Any rows give the downloaded status and "3".
                boolean hasData = downLog.getInt("total_num") > 0;
                downLog.set("gov_status", hasData ? InvoiceDownloadConstant.GOV_STATUS_INOUT_DOWNLOAD : InvoiceDownloadConstant.GOV_STATUS_INOUT_NON_INVOICE);
                downLog.set("download_errcode", hasData ? "3" : "4");
                // Resetting to 1 makes the next run start over from page 1 with a cleared count.
                downLog.set("apply_step", 1);
                setDescription(downLog, (String) null);
                downLog.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{downLog});
                return resultJson;
            } catch (Exception e) {
                LOGGER.error(downLog.get("batch_no") + "下载失败", e);
                setDescription(downLog, e.getMessage());
                downLog.set("gov_status", preGovStatus);
                SaveServiceHelper.save(new DynamicObject[]{downLog});
                return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                        ResManager.loadKDString("下载失败", "NewEtaxInOutInvoiceDownServiceImpl_1", "imc-rim-common"));
            }
        }
    }

    /**
     * 取一页发票：乐企通道直接调用乐企采集服务，其他通道调用通道的全量下载；返回 data 为发票数组，totalPage 为总页数
     */
    @Override
    public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
        // Every channel other than "5" uses the deduction service built for that channel and
        // organization. When no service exists, a plain failure result is returned.
        if (!"5".equals(dkType)) {
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
            return deductService == null ? ResultContant.createJSONObject(ErrorType.FAIL) : deductService.downFullInvoice(bodyParam);
        }
        String awsType = bodyParam.getString("invoiceType");
        JSONObject param = new JSONObject();
        param.put("nsrsbh", bodyParam.getString("taxNo"));
        String dataType = bodyParam.getString("dataType");
        // Incremental data types use the incremental query and all others the full download query.
        // The raw data type is also sent as sjlx.
        param.put("api_type", InvoiceDownloadConstant.DATA_TYPE_INPUT_INCREMENT.equals(dataType)
                || InvoiceDownloadConstant.DATA_TYPE_OUTPUT_INCREMENT.equals(dataType)
                ? LqApiTypeConstant.INVOICE_INCREMENT_QUERY : LqApiTypeConstant.INVOICE_DOWNLOAD);
        param.put("pclsh", bodyParam.getString("batchNo"));
        param.put("sjlx", dataType);
        param.put("fplx", InvoiceDownloadConstant.getLqTypeByAwsType(awsType));
        param.put("kprqq", bodyParam.getString("startTime"));
        param.put("kprqz", bodyParam.getString("endTime"));
        // The page number comes from the value the caller set for this iteration.
        param.put("cxym", bodyParam.getIntValue("currentPage"));
        JSONObject result = LqConvertUtil.invokeService(param);
        // A failure result is returned unchanged so the caller can record the failed page.
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        JSONArray items = data == null ? null : data.getJSONArray("fpmx");
        // An empty or missing item list produces a successful page with an empty array.
        JSONArray invoices = CollectionUtils.isEmpty(items) ? new JSONArray()
                : convertLqInvoice(InvoiceDownloadConstant.getInvoiceTypeByAwsType(awsType), awsType, items);
        JSONObject pageResult = ResultContant.createSuccessJSONObject(invoices);
        // The response's zys gives the page count. Without data it is 0, which the caller raises
        // to 1.
        pageResult.put("totalPage", data == null ? 0 : data.getIntValue("zys"));
        return pageResult;
    }
}
