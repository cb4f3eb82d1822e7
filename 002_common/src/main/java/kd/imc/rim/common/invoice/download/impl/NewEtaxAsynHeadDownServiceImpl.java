/*
 * Fetches invoice header results for an asynchronous tax-bureau download task page by page, and
 * stores each page as account records while tracking progress on the download log. invoiceDown
 * rebuilds the request from the log's json_tag and sets the paging fields. It takes a distributed
 * lock keyed by tax number, fetches the requested page, then lets downSurplusInvoice fetch the
 * rest up to totalPage. insertHeaderAsyncAccount saves each page's records in one transaction and
 * advances the log's total_num. gov_status, download_errcode, apply_step and description record
 * the outcome, and an exception restores the previous gov_status.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class NewEtaxAsynHeadDownServiceImpl extends InvoiceDownService {

    private static Log LOGGER = LogFactory.getLog(NewEtaxAsynHeadDownServiceImpl.class);

    /**
     * Returns the first fetch's result JSON, or an error JSON. A blank or unparsable json_tag, or
     * a missing searchOpt, returns early without saving the log.
     */
    @Override
    public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo) {
        LOGGER.info("rpa-异步表头下载进项关键要素，获取下载结果{}-{}", taxNo, downLog.get("batch_no"));
        JSONObject resultJson;
        String batchNo = downLog.getString("taskno");
        //1.组成入参
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
        Long org = orgId;
        // An orgId of 0 falls back to the organisation of the request context.
        if (org == 0) {
            org = requestContext.getOrgId();
        }
        String jsonTag = downLog.getString("json_tag");
        JSONObject json = new JSONObject();
        //数据库中json_tag为空
        if (StringUtils.isBlank(jsonTag)) {
            LOGGER.error("json数据错误, json数据为空" + taxNo);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("json数据错误", "InvoiceTableDownServiceImpl_0", "imc-rim-common"));
        }

        try {
            json = JSONObject.parseObject(jsonTag);
        } catch (Exception e) {
            LOGGER.error("json数据错误" + taxNo, e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("json数据错误", "InvoiceTableDownServiceImpl_0", "imc-rim-common"));
        }
        //获取当前下载到第几页
        int applyStep = downLog.getInt("apply_step");
        // The config key etax_head_down_pagesize is read with 500 given as the fallback, and a
        // numeric searchOpt.pageSize overrides both.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(500, "etax_head_down_pagesize");
        int currentPage = 1;
        // apply_step holds the page to resume from, and 0 or below starts at page 1; for example
        // apply_step 3 sends currentPage 3.
        if (applyStep > 0) {
            currentPage = applyStep;
        }
        //其他都需要传递的参数
        json.put("currentPage", currentPage);
        JSONObject searchOpt = json.getJSONObject("searchOpt");
        if (null == searchOpt) {
            // Returns code 0201 before any lock is taken or the log is changed.
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        if (StringUtils.isNotBlank(searchOpt.getString("pageSize"))) {
            try {
                // A non-numeric value such as "abc" is only logged, and the configured size stays
                // in effect.
                pageSize = Integer.parseInt(searchOpt.getString("pageSize"));
            } catch (Exception e) {
                LOGGER.info("searchOpt中的pageSize转换为int类型异常");
            }
        }
        json.put("pageSize", pageSize);
        json.put("taxNo", taxNo);
        json.put("batchNo", batchNo);
        // The lock is per tax number, so a second task for the same tax number gets the
        // "downloading" error below and its log is not saved.
        String lockKey = "rim.NewEtaxAsynHeadDownServiceImpl-" + taxNo;
        String preGovStatus = downLog.getString("gov_status");
        resultJson = ResultContant.createSuccessJSONObject();
        Date date = new Date();
        try (DLock dLock = LockUtils.createDLockByMd5(lockKey, "NewEtaxAsynHeadDownServiceImpl.lock")) {
            if (dLock.tryLock()) {
                NewEtaxDeductService newDeductService = new NewEtaxDeductService(org);
                //2.获取下载结果
                resultJson = newDeductService.getDownInvoiceHeadResult(json);
                if (resultJson != null && ResultContant.isSuccess(resultJson)) {
                    // An apply_step of 0 or 1 marks a fresh run, so the counter restarts. A
                    // resumed run keeps the count of pages saved earlier and adds to it.
                    if (applyStep < 2) {
                        downLog.set("total_num", 0);
                    }
                    downLog.set("modifytime", date);
                    setDescription(downLog, "");
                    //发票下载标识-下在成功后面修正状态
                    downLog.set("download_errcode", "3");
                    //获取发票列表
                    JSONArray itemArray = resultJson.getJSONArray("data");
                    if (itemArray == null) {
                        itemArray = new JSONArray();
                    }
                    int totalPage = resultJson.getIntValue("totalPage");
                    //临时状态
                    downLog.set("gov_status", "8");
                    //有发票数据
                    if (!CollectionUtils.isEmpty(itemArray)) {
                        // The first page is counted on top of total_num, which was reset just
                        // above on a fresh run.
                        insertHeaderAsyncAccount(downLog, null, itemArray, downLog.getInt("total_num"));
                        //下载剩余发票
                        boolean result = downSurplusInvoice(downLog, json, json.getIntValue("currentPage") + 1, totalPage, newDeductService);
                        if (result) {
                            // After all pages succeed, apply_step goes back to 1, so the next run
                            // starts at page 1 and resets total_num.
                            downLog.set("apply_step", 1);
                            setDescription(downLog, "");
                        } else {
                            //剩余更新失败则下载一半
                            downLog.set("gov_status", "6");
                        }
                    } else {
                        //无发票数据,下载成功
                        downLog.set("gov_status", "9");
                        downLog.set("download_errcode", "4");
                        setDescription(downLog, "");
                    }
                } else {
                    //允许再次请求的异常code
                    Set<String> etaxAsynErrcodes = DeductionUtils.getEtaxHeadAsynRetryErrcodes();
                    //失败则状态改为失败
                    if (resultJson != null) {
                        // Error codes in the retry set leave gov_status unchanged so the task can
                        // be requested again, and any other code marks it failed (5).
                        if (!etaxAsynErrcodes.contains(resultJson.getString("errcode"))) {
                            downLog.set("gov_status", "5");
                        }
                        if (ErrorType.ETAX_HANDLING_1.getCode().equals(resultJson.getString("errcode"))) {
                            downLog.set("download_errcode", "15");
                        }
                        if ("1404".equals(resultJson.getString("errcode"))) {
                            downLog.set("download_errcode", "14");
                        }
                    }
                    setDescription(downLog, resultJson);
                    String system = DeductionConstant.getDkType(taxNo);
                    //检测是否要终止任务
                    if (checkTaskStop(system, resultJson)) {
                        downLog.set("gov_status", "5");
                    }
                }
                // This save persists only the log fields, because page records were already saved
                // inside insertHeaderAsyncAccount.
                SaveServiceHelper.save(new DynamicObject[]{downLog});
            } else {
                resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("该批次正在在下载中,请稍后再试", "NewEtaxDownServiceImpl_2", "imc-rim-common"));
            }
        } catch (Exception e) {
            LOGGER.error(downLog.get("batch_no") + "rpa-异步下载发票失败", e);
            // The error code and message come from MsgException or KDException when available,
            // otherwise a generic download failure is returned.
            if (e instanceof MsgException) {
                resultJson = ResultContant.createJSONObject(((MsgException) e).getErrorCode(), ((MsgException) e).getErrorMsg());
            } else if (e instanceof KDException) {
                KDException kdException = (KDException) e;
                resultJson = ResultContant.createJSONObject(kdException.getErrorCode().getCode(), kdException.getErrorCode().getMessage());
            } else {
                resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载失败", "NewEtaxDownServiceImpl_1", "imc-rim-common"));
            }

            setDescription(downLog, e.getMessage());

            // Restoring the status read before the fetch keeps the temporary status 8 from being
            // left on the log.
            downLog.set("gov_status", preGovStatus);
            downLog.set("modifytime", date);
            SaveServiceHelper.save(new DynamicObject[]{downLog});
        }

        return resultJson;
    }

    /**
     * 保存表头数据
     *
     * @param downLog  下载记录
     * @param currDate 下载当前日期,
     * @param itemArray  发票列表
     * @param totalNum 已保存的发票数量
     */
    public void insertHeaderAsyncAccount(DynamicObject downLog, Date currDate, JSONArray itemArray, int totalNum) {
        // An empty or null page leaves total_num and the log untouched.
        if (CollectionUtils.isEmpty(itemArray)) {
            return;
        }
        String batchNo = downLog.getString("batch_no");
        String taxNo = downLog.getString("tax_no");
        Long org = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
        List<DynamicObject> saveList = new ArrayList<>(16);
        //入账信息情况界面的保存
        List<DynamicObject> accountList = new ArrayList<>(16);
        // 新增购方信息
        String addFlag = RimConfigUtils.getConfig("rim_deduction",  "add_buyer_info");
        // The buyer name is looked up once per page and applied to every item by addBuyerInfo,
        // depending on the add_buyer_info setting.
        String buyerName = TenantUtils.getCompanyNameByTaxNo(taxNo);
        for (int i = 0; i < itemArray.size(); i++) {
            JSONObject invoiceJson = itemArray.getJSONObject(i);
            DeductionUtils.addBuyerInfo(invoiceJson, taxNo, buyerName, addFlag);
            // A missing total is computed as amount plus tax; for example 100.00 and 13.00 give
            // 113.00.
            if (ObjectUtils.isEmpty(invoiceJson.get("totalAmount"))) {
                // 价税合计 = 金额 + 税额
                BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(invoiceJson.get("invoiceAmount"));
                BigDecimal totalTax = BigDecimalUtil.transDecimal(invoiceJson.get("totalTaxAmount"));
                BigDecimal totalAmount = invoiceAmount.add(totalTax);
                invoiceJson.put("totalAmount", totalAmount);
            }

            // Each invoice yields one account record and one input-template record, so both lists
            // grow together.
            DynamicObject account = getAccountDynamicObject(invoiceJson, batchNo, "2", "1", currDate, org);
            saveList.add(account);

            //入账信息情况界面的保存字段
            DynamicObject accountObj = getInputTplDynamicObject(invoiceJson, "1", "1", org);
            accountList.add(accountObj);
            totalNum++;
        }

        if (!CollectionUtils.isEmpty(saveList)) {
            // total_num is only set in memory here, and the caller's save persists it; for example
            // 500 already counted plus a 200-item page gives 700.
            downLog.set("total_num", totalNum);
            // Both saves share one transaction. Any throwable marks it for rollback so neither
            // record set is kept alone, then it is rethrown to the caller's catch.
            try (TXHandle txHandle = TX.required()) {
                try {
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
                    SaveServiceHelper.save(accountList.toArray(new DynamicObject[accountList.size()]));
                } catch (Throwable e) {
                    txHandle.markRollback();
                    throw e;
                }
            }
        }
    }


    /**
     * 下载剩余所有页面的发票,某页失败则记录该页码并停止
     *
     * @param downLog      下载记录
     * @param json         查询参数
     * @param startPage    起始页码
     * @param endPage      最后一页页码
     * @param deductionUtils 抵扣服务,用于查询表头数据
     */
    public boolean downSurplusInvoice(DynamicObject downLog, JSONObject json, int startPage, int endPage,
                                      DeductService deductionUtils) {
        // A totalPage of 0 or 1 means the caller's single fetch already covered everything.
        if (endPage <= 1) {
            return true;
        }
        //请求返回结果
        JSONObject result = null;
        // The page range is inclusive. Writing currentPage into the shared json leaves it at the
        // last page requested.
        for (int j = startPage; j <= endPage; j++) {
            //接口请求使用的参数
            json.put("currentPage", j);
            result = deductionUtils.getDownInvoiceHeadResult(json);
            if (result != null && ResultContant.isSuccess(result)) {
                JSONArray itemArray = result.getJSONArray("data");
                //分页保存剩余的发票
                insertHeaderAsyncAccount(downLog, null, itemArray, downLog.getInt("total_num"));
            } else {
                // Pages before j are already saved, so only page j onward is retried on resume.
                downLog.set("apply_step", j);
                setDescription(downLog, result);
                return false;
            }
        }
        // Every page from startPage to endPage was fetched and saved.
        return true;
    }
}
