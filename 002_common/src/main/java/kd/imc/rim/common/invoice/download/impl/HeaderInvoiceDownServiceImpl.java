/*
 * Downloads invoice header data for one tax number from a deduction service and records each
 * response as download logs and ledger entries. invoiceDown stops early when checkOffFlag reports
 * the download switched off. Otherwise it takes a per-tax-number lock and runs down, which calls
 * queryInvoices again for as long as the response's continueFlag is "Y". Each response goes to
 * insertHeaderSyncLog, which splits off type "15" invoices, cuts the rest into logs of at most
 * 1000 invoices, and for sync type "1" sends a receipt quoting the response taskNo. existTask is a
 * separate query over rim_down_log that tells whether a matching log is still running or was
 * created recently.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

public class HeaderInvoiceDownServiceImpl extends InvoiceDownService {
    private static Log logger = LogFactory.getLog(HeaderInvoiceDownServiceImpl.class);
    /**
     * 查询发票接口同步类型
     */
    protected static final String SYNC_TYPE_HEAD = "1";
    protected static final String SYNC_TYPE_TAXPERIOD = "4";
    protected static final String CURRENT_PERIOD_DOWM = "9";
    protected static final String HIS_PERIOD_DOWM = "10";

    public HeaderInvoiceDownServiceImpl() {
        super();
        // The inherited dkType is read here only by checkOffFlag; down and returnReceipt pass "2"
        // directly to DeductServiceFactory.
        this.dkType = "2";
    }

    @Override
    public JSONObject invoiceDown(DynamicObject downInit, RequestContext requestContext, Long orgId, String taxNo) {
        logger.info("\u5f00\u59cb\u4e0b\u8f7d\u589e\u91cf\u53d1\u7968\u6216\u8005\u6309\u5c5e\u671f\u4e0b\u8f7d\u53d1\u7968{}", taxNo);
        // This trigger time is handed to every ledger insert made during the run, not to the
        // invoice date range.
        Date startDate = downInit.getDate("begin");
        // The switch-off check happens before locking, so a disabled tax number never waits on the
        // lock.
        boolean offFlag = checkOffFlag(dkType, taxNo);
        if (offFlag) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(),
                ResManager.loadKDString("\u4e0b\u8f7d\u5df2\u914d\u7f6e\u5173\u95ed,\u8bf7\u91cd\u65b0\u914d\u7f6e", "HeaderInvoiceDownServiceImpl_0",
                    "imc-rim-common", new Object[0]));
        }
        // The lock is keyed on the tax number, so concurrent runs for the same taxNo are
        // serialized. The wait defaults to 10 seconds unless "down_wait_seconds" is configured.
        // When the lock is not obtained in time, the second supplier returns code "0223" and down
        // is not run.
        String key = getLockKey(taxNo);
        int waitSeconds = InvoiceDownloadConstant.getPageSizeFromConfig(10, "down_wait_seconds");
        return LockUtils.lock(key, "HeaderInvoiceDownServiceImpl.lock", waitSeconds, () -> {
            return down(taxNo, orgId, startDate, requestContext);
        }, () -> {
            return ResultContant
                .createJSONObject("0223",
                    ResManager.loadKDString("\u4e0a\u9501\u8d85\u65f6", "HeaderInvoiceDownServiceImpl_1",
                        "imc-rim-common", new Object[0]));
        });
    }

    /**
     * @param startDate 触发下载的最初时间
     */
    protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
        // An orgId of 0 falls back to the request context's organisation before the deduction
        // service is created for it.
        if (orgId == 0L) {
            orgId = requestContext.getOrgId();
        }
        JSONObject postData = new JSONObject();
        postData.put("taxNo", taxNo);
        postData.put("synctype", "06");
        // The first response logs under this batch number; each later response gets a fresh one,
        // generated only after the previous response has been stored.
        String batchNo = getDownBatchNo();
        JSONObject resultJson = null;
        DeductService deductService =
            DeductServiceFactory.newInstanceForDeduct("2", orgId);
        try {
            do {
                // postData is reused across rounds with taxNo and synctype fixed; only requestId
                // changes per call.
                postData.put("requestId", UUID.randomUUID());
                resultJson = deductService.queryInvoices(postData);
                if (!ResultContant.isSuccess(resultJson)) {
                    // 下载失败则退出循环
                    return resultJson;
                }
                // 该方法内部判断，无发票数据，不插入记录
                insertHeaderSyncLog(orgId, taxNo, startDate, batchNo, SYNC_TYPE_HEAD, resultJson);
                // Any value other than "Y", including a missing flag, ends the loop with the last
                // successful response as the result.
                if (!"Y".equals(resultJson.getString("continueFlag"))) {
                    break;
                }
                batchNo = getDownBatchNo();
            } while (true);
        } catch (MsgException e1) {
            // Either exception ends the loop; responses already stored by insertHeaderSyncLog stay
            // written, and only the returned code differs.
            resultJson = ResultContant.createJSONObject(e1.getErrorCode(), e1.getErrorMsg());
            logger.info("\u8868\u5934\u4e0b\u8f7d\u5931\u8d25:{},{}", taxNo, resultJson);
        } catch (Exception e) {
            logger.error("\u8868\u5934\u4e0b\u8f7d\u5931\u8d25:" + taxNo, e);
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                ResManager.loadKDString("\u8868\u5934\u4e0b\u8f7d\u5931\u8d25", "HeaderInvoiceDownServiceImpl_2",
                    "imc-rim-common", new Object[0]));
        }
        return resultJson;
    }

    /**
     * Reads at most the 15 newest logs matching tax number and sync type, plus exact invoice dates
     * when given. A longType of 0 or less matches invoice_type 0. Returns true if a considered log
     * has gov_status "6", or if the newest considered log was created within the configured hours.
     * Example: created at 08:00 with the 12-hour default gives true up to 20:00 inclusive, because
     * compareTo <= 0 counts equality, and false after that.
     */
    protected boolean existTask(String taxNo, Date startDate, Date endDate, long longType, String syncType, boolean rpaAsync) {
        QFilter taxFilter =
            new QFilter("tax_no", "=", taxNo).and("sync_type", "=", syncType);
        if (startDate != null) {
            taxFilter.and("invoice_startdate", "=", startDate);
        }
        if (endDate != null) {
            taxFilter.and("invoice_enddate", "=", endDate);
        }
        if (longType > 0) {
            taxFilter.and("invoice_type", "=", longType);
        } else {
            taxFilter.and("invoice_type", "=", 0L);
        }
        DynamicObjectCollection queryDownLogs = QueryServiceHelper.query("rim_down_log",
            "id,gov_status,createtime, json_tag", taxFilter.toArray(), "createtime desc", 15);
        if (CollectionUtils.isEmpty(queryDownLogs)) {
            return false;
        }
        Date nowDate = new Date();
        DynamicObject dynamicObject = null;
        for (DynamicObject queryDownLog : queryDownLogs) {
            // With rpaAsync, only logs whose json_tag parses and carries
            // searchOpt.deductionPurpose "-1" reach the status check; blank or unparseable tags
            // are skipped. Rows are ordered by createtime descending, so the first match kept is
            // the newest.
            if (rpaAsync) {
                //商户下载 过滤rpa下载
                String jsonTag = queryDownLog.getString("json_tag");
                if (!StringUtils.isNotBlank(jsonTag)) {
                    continue;
                }
                try {
                    JSONObject jsonObject = JSONObject.parseObject(jsonTag);
                    JSONObject searchOpt = jsonObject.getJSONObject("searchOpt");
                    if (searchOpt == null || !"-1".equals(searchOpt.getString("deductionPurpose"))) {
                        continue;
                    }
                    //访问到最新一条rpa下载日志
                    if (dynamicObject == null) {
                        dynamicObject = queryDownLog;
                    }
                } catch (Exception e) {
                    logger.info("\u65e5\u5fd7\u8868json_tag\u5b57\u7b26\u4e32\u5b58\u50a8\u5f02\u5e38", e);
                    continue;
                }
            }
            if ("6".equals(queryDownLog.getString("gov_status"))) {
                // 下载中不再下载
                return true;
            }
        }
        // 取最新一条任务的创建时间，在配置的时长内不再下载
        Date createtime = null;
        if (dynamicObject != null) {
            createtime = dynamicObject.getDate("createtime");
        } else {
            // Without rpaAsync, or when no log matched, the time check uses the newest row of all,
            // so an rpaAsync call with no matching log can still return true.
            createtime = queryDownLogs.get(0).getDate("createtime");
        }
        if (createtime != null) {
            // 配置时长内（默认12小时）只执行一次
            int hours =
                InvoiceDownloadConstant.getPageSizeFromConfig(12, "taxperiod_down_hours");
            Date date = DateUtils.addHour(createtime, hours);
            if (nowDate.compareTo(date) <= 0) {
                return true;
            }
        }
        return false;
    }

    protected void insertHeaderSyncLog(Long orgId, String taxNo, Date startDate, String batchNo,
        String syncType, JSONObject dataJson) {
        // The invoice start and end dates are null here, so these logs store no invoice date
        // range.
        insertHeaderSyncLog(orgId, taxNo, startDate, batchNo, syncType, dataJson, null, null);
    }

    /**
     * @param startDate
     *            开始下载的时间
     * @param batchNo
     *            下载的批次
     * @param syncType
     *            同步类型
     * @param dataJson
     *            接口返回信息
     * @param beginDate
     *            发票开始日期
     * @param endDate
     *            发票结束日期
     */
    protected void insertHeaderSyncLog(Long orgId, String taxNo, Date startDate, String batchNo,
        String syncType, JSONObject dataJson, Date beginDate, Date endDate) {
        // A missing or empty "data" array returns at once: no log, no ledger entry and no receipt.
        JSONArray dataArray = dataJson.getJSONArray("data");
        if (CollectionUtils.isEmpty(dataArray)) {
            // 没有发票，本次不生成下载日志
            return;
        }
        logger.info("\u8868\u5934\u4e0b\u8f7d\u5165\u540c\u6b65\u53f0\u8d26\u65e5\u5fd7\u8868:{},\u4e0b\u8f7d\u7c7b\u578b{},\u53d1\u7968\u6570\u91cf:{}", taxNo, syncType, dataArray.size());
        // 接口返回参数中taskNo，回执用此参数
        String taskNo = dataJson.getString("taskNo");
        // 将通行费区分出来，单独存储
        JSONArray tollInvoices = new JSONArray();
        // Type "15" invoices go into one separate log under a new batch number. They are then
        // removed from dataArray so they are not counted again in the main logs; removeAll matches
        // the same JSONObject instances taken from it.
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject invoice = dataArray.getJSONObject(i);
            String invoiceType = invoice.getString("invoiceType");
            if ("15".equals(invoiceType)) {
                tollInvoices.add(invoice);
            }
        }
        if (!CollectionUtils.isEmpty(tollInvoices)) {
            // 通行费直接插入台账
            String tollBatchNo = getDownBatchNo();
            DynamicObject syncLogs = getDownLogDynamicObject(tollBatchNo, taskNo, orgId, taxNo,
                tollInvoices.size(), syncType);
            syncLogs.set("invoice_startdate", beginDate);
            syncLogs.set("invoice_enddate", endDate);
            insertHeaderSyncAccount(syncLogs, startDate, tollInvoices);
            dataArray.removeAll(tollInvoices);
        }
        // When only type "15" invoices came back, the receipt is still sent for sync type "1"
        // before returning.
        if (CollectionUtils.isEmpty(dataArray)) {
            if (SYNC_TYPE_HEAD.equals(syncType)) {
                // 只有通行费时也需要回执
                returnReceipt(taxNo, taskNo, orgId);
            }
            return;
        }
        Integer pageSize = 1000;
        Integer totalDownNum = dataArray.size();
        // The page count is a ceiling division. Example: 2500 invoices gives 3 pages, [0,1000),
        // [1000,2000) and [2000,2500), with the last bound set to totalDownNum. Each page gets a
        // new batch number, so the caller's batchNo is used only when there are 1000 invoices or
        // fewer.
        if (totalDownNum > pageSize) {
            int page = totalDownNum % pageSize == 0 ? totalDownNum / pageSize
                : totalDownNum / pageSize + 1;
            JSONArray subDataArray = null;
            for (int i = 0; i < page; i++) {
                if (i != page - 1) {
                    subDataArray =
                        ListUtils.subJSONArray(dataArray, i * pageSize, (i + 1) * pageSize);
                } else {
                    subDataArray = ListUtils.subJSONArray(dataArray, i * pageSize, totalDownNum);
                }
                batchNo = getDownBatchNo();
                DynamicObject syncLogs = getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo,
                    subDataArray.size(), syncType);
                syncLogs.set("invoice_startdate", beginDate);
                syncLogs.set("invoice_enddate", endDate);
                insertHeaderSyncAccount(syncLogs, startDate, subDataArray);
            }
        } else {
            DynamicObject syncLogs = getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo,
                dataArray.size(), syncType);
            syncLogs.set("invoice_startdate", beginDate);
            syncLogs.set("invoice_enddate", endDate);
            insertHeaderSyncAccount(syncLogs, startDate, dataArray);
        }
        // The receipt is sent only after every log for this response has been inserted.
        if (SYNC_TYPE_HEAD.equals(syncType)) {
            returnReceipt(taxNo, taskNo, orgId);
        }
    }

    /**
     * 增量回执返回
     */
    private void returnReceipt(String taxNo, String taskNo, Long orgId) {
        // 回执返回
        JSONObject postData = new JSONObject();
        // Sends synctype "07" with the response taskNo as the condition. The result is only
        // logged, so a failed receipt neither stops nor alters the download.
        postData.put("taxNo", taxNo);
        postData.put("synctype", "07");
        postData.put("synccondition", taskNo);
        DeductService deductService =
            DeductServiceFactory.newInstanceForDeduct("2", orgId);
        JSONObject resultJson = deductService.queryInvoices(postData);
        logger.info("\u589e\u91cf\u56de\u6267\u8fd4\u56de:{}", resultJson);
    }
}
