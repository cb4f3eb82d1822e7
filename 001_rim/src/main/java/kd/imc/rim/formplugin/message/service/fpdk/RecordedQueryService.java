/*
 * Answers a query for the results of an invoice entry (recorded) task, identified by tax number
 * and task number. A distributed lock keyed on that pair admits one request at a time, and a busy
 * lock yields a "handling" reply. The task's rim_select_log rows are loaded next. When every row
 * has finished, one page of the rim_select_account rows from their batches is returned, split into
 * success and fail lists. Otherwise the unfinished rows are handed to a background result query
 * for the tax number's deduction channel, and the caller gets a "handling" reply to poll again
 * later.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.AsyncSelectQueryServiceImpl;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

/**
 * @description 入账查询结果
 */
public class RecordedQueryService extends AbstractFpdkService {
    private static Log LOGGER = LogFactory.getLog(RecordedQueryService.class);

    protected static final String LOCK_KEY = "rim.RecordedQueryService-";

    public RecordedQueryService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        LOGGER.info("入账查询结果，入参：{}", reqJson);
        // The JSON built by queryRecordedResult, including error and "handling" replies, is
        // wrapped into the API result here.
        return RimApiHelper.convertApiResult(queryRecordedResult(reqJson));
    }

    public JSONObject queryRecordedResult(JSONObject param) {
        AsyncSelectQueryServiceImpl asyncSelectQueryService = new AsyncSelectQueryServiceImpl();
        // The three checks run before the lock is taken, so a bad taxNo, taskNo, pageNo or
        // pageSize is rejected without touching the lock or the database.
        asyncSelectQueryService.checkParam(param);
        asyncSelectQueryService.checkPageNo(param);
        asyncSelectQueryService.checkPageSize(param);

        String taxNo = param.getString("taxNo");
        String taskNo = param.getString("taskNo");
        // The key joins tax number and task number with no separator, so concurrent polls of the
        // same task contend while different tasks proceed in parallel.
        String lockKey = LOCK_KEY + taxNo + taskNo;
        DLock lock = DLock.create(lockKey, "RecordedQueryService.lock");
        // try-with-resources closes the lock on every path, including when getRecordedResult
        // throws.
        try (DLock l = lock) {
            // tryLock does not wait: a second concurrent poll for the same task gets the "request
            // too frequent" handling reply instead of loading logs and dispatching a duplicate
            // background query.
            if (lock.tryLock()) {
                return getRecordedResult(param, taxNo, taskNo);
            } else {
                LOGGER.info("{}任务号请求频繁", taskNo);
                return getHandlingResult(ResManager.loadKDString("任务号请求频繁，请稍后再试", "AsyncSelectQueryServiceImpl_0", "imc-rim-common"));
            }
        }
    }

    private JSONObject getRecordedResult(JSONObject param, String taxNo, String taskNo) {
        // Both task_no and tax_no must match, so a correct task number with the wrong tax number
        // finds nothing.
        QFilter qFilter = new QFilter("task_no", QCP.equals, taskNo).and("tax_no", QCP.equals, taxNo);
        DynamicObject[] selectLogs = BusinessDataServiceHelper.load("rim_select_log",
                "batch_no,tax_period,org,tax_no,total_num,success_num,fail_num,handle_status,create_time,update_time,bill_type,handle_num,description,task_no,async_flag,result_json,result_json_tag,operate_type,select_type,statistics_status",
                qFilter.toArray(), "create_time,id");
        // No matching log gives the TAX_NO_NULL error code rather than an empty page.
        if (ObjectUtils.isEmpty(selectLogs)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(),
                    ResManager.loadKDString("未查询到相关任务，请确认请求税号或任务号是否正确", "AsyncSelectQueryServiceImpl_1", "imc-rim-common"));
        }

        // Only the earliest log's operate_type is checked; checkOperateType throws unless it is
        // 02, 03 or 06.
        String operateType = selectLogs[0].getString("operate_type");
        checkOperateType(operateType);

        boolean isFinish = true;
        String description = null;
        List<DynamicObject> handling = new ArrayList<>(selectLogs.length);
        for (DynamicObject selectLog : selectLogs) {
            String handleStatus = selectLog.getString("handle_status");
            // Status "1" and "2" count as finished; any other value, including null, marks the
            // task as still in progress.
            if (!"1".equals(handleStatus) && !"2".equals(handleStatus)) {
                isFinish = false;
                // orElseGet keeps the first non-null description among unfinished logs, in
                // create_time order; later descriptions are ignored once one is found.
                description = Optional.ofNullable(description).orElseGet(() -> selectLog.getString("description"));
                handling.add(selectLog);
            }
        }
        if (isFinish) {
            return getSuccessResult(selectLogs, param.getIntValue("pageNo"), param.getIntValue("pageSize"));
        }
        // Only unfinished logs are re-queried, and the call returns at once, so this reply is
        // always "handling" even if the background query completes quickly.
        handleRecorded(handling, taxNo);

        return getHandlingResult(description);
    }

    private JSONObject getSuccessResult(DynamicObject[] selectLogs, int pageNo, int pageSize) {
        // 组装返回结果
        JSONObject data = new JSONObject();
        data.put("pageNo", pageNo);
        data.put("pageSize", pageSize);

        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();

        // One batch number is collected per log, and the account rows of all batches are paged
        // together as one list.
        List<String> batchNos = new ArrayList<>(8);
        int totalElement = 0;
        for (DynamicObject selectLog : selectLogs) {
            batchNos.add(selectLog.getString("batch_no"));
            totalElement += selectLog.getInt("total_num");
        }

        // Ceiling division, e.g. totalElement 45 with pageSize 20 gives 45 / 20 = 2, remainder 5,
        // so 3 pages.
        int totalPage = totalElement % pageSize == 0 ? totalElement / pageSize : (totalElement / pageSize) + 1;
        QFilter batchNoFilter = new QFilter("batch_no", QCP.in, batchNos);
        ORM orm = ORM.create();
        DataSet ds = null;
        try {
            // Zero-based row offset, e.g. pageNo 3 with pageSize 20 skips 40 rows and returns rows
            // 41 to 60 by id order.
            int from = (pageNo - 1) * pageSize;
            ds = orm.queryDataSet("rim.common.AsyncSelectQueryServiceImpl", "rim_select_account", "",
                    new QFilter[]{batchNoFilter}, "id", from, pageSize);
            // The rows are read into a collection before the finally block closes the DataSet.
            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, "rim_select_account");
            if (collection != null) {
                convertSelectAccount(success, fail, collection);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        data.put("success", success);
        data.put("fail", fail);
        // currentElement counts rows on this page only, while totalElement is the sum of the logs'
        // total_num rather than a count of account rows.
        data.put("currentElement", success.size() + fail.size());
        data.put("totalElement", totalElement);
        data.put("totalPage", totalPage);
        return ResultContant.createSuccessJSONObject(data);
    }

    private void convertSelectAccount(JSONArray success, JSONArray fail, DynamicObjectCollection selectAccounts) {
        if (!CollectionUtils.isEmpty(selectAccounts)) {
            for (DynamicObject selectAccount : selectAccounts) {
                JSONObject invoice = new JSONObject();
                invoice.put("serialNo", DynamicObjectUtil
                        .fieldToString(selectAccount.get("serial_no")));
                long invoiceType =
                        DynamicObjectUtil.getDynamicObjectLongValue(selectAccount.get("invoice_type.id"));
                // The stored invoice type id is mapped to the external type code.
                invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
                invoice.put("invoiceCode", DynamicObjectUtil
                        .fieldToString(selectAccount.get("invoice_code")));
                invoice.put("invoiceNo", DynamicObjectUtil
                        .fieldToString(selectAccount.get("invoice_no")));
                // etaxInvoiceNo is added only when an electronic number exists, so paper invoices
                // omit the key.
                if (StringUtils.isNotEmpty(selectAccount.getString("electronic_no"))) {
                    invoice.put("etaxInvoiceNo", DynamicObjectUtil
                            .fieldToString(selectAccount.get("electronic_no")));
                }
                invoice.put("invoiceDate", DateUtils.format(selectAccount.getDate("invoice_date"), "yyyyMMdd"));

                String entryMarkStatus = selectAccount.getString("deduction_purpose");
                String preEntryMarkStatus = selectAccount.getString("pre_authenticate_flag");
                String selectResult = DynamicObjectUtil
                        .fieldToString(selectAccount.get("select_result"));
                String description = DynamicObjectUtil
                        .fieldToString(selectAccount.get("description"));
                // A blank description falls back to the display name of the select_result combo
                // item.
                if (StringUtils.isEmpty(description)) {
                    description = MetadataUtil.getComboItemName("rim_select_account", "select_result", selectResult);
                }
                // Only select_result "1" is a success; success entries report both mark statuses,
                // while fail entries report the description and put pre_authenticate_flag under
                // entryMarkStatus.
                if ("1".equals(selectResult)) {
                    invoice.put("preEntryMarkStatus", preEntryMarkStatus);
                    invoice.put("entryMarkStatus", entryMarkStatus);
                    success.add(invoice);
                } else {
                    invoice.put("description", description);
                    invoice.put("entryMarkStatus", preEntryMarkStatus);
                    fail.add(invoice);
                }
            }
        }
    }

    private void handleRecorded(List<DynamicObject> selectLogs, String taxNo) {
        String dkType = DeductionConstant.getDkType(taxNo);
        // The deduction channel is chosen from the tax number; with no service for that channel
        // the logs are not re-queried and the task stays "handling".
        AsyncDeductSelectService selectService = DeductServiceFactory.newInstanceForAsyncQueryResultRecorded(dkType);
        if (selectService == null) {
            LOGGER.info("{}税局接口配置错误", taxNo);
            return;
        }

        // Runs once on a pool thread that carries the current request context; each unfinished
        // log's committed result is queried in list order.
        ThreadPools.executeOnceIncludeRequestContext("AsyncSelectResultHandleRun",
                () -> selectLogs.forEach(selectService::queryRecordedCommitResult));
    }

    public void checkOperateType(String operateType) {
        // Only operate types 02, 03 and 06 count as entry tasks; any other value, including null,
        // throws MsgException with PARAM_ERROR.
        boolean checkType = "02".equals(operateType) || "03".equals(operateType) || "06".equals(operateType);
        if (!checkType) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("未查询到发票入账相关任务，请确认请求任务号或接口类型是否正确", "RecordedQueryService_0",
                            "imc-rim-formplugin"));
        }
    }

    protected JSONObject getHandlingResult(String description) {
        // A description is appended in square brackets after the handling status name, e.g.
        // "<status name>[description]".
        if (StringUtils.isNotEmpty(description)) {
            description = String.format("%s[%s]", ErrorType.STATUS_HANDLING.getName(), description);
        } else {
            description = ErrorType.STATUS_HANDLING.getName();
        }
        return ResultContant.createJSONObject(ErrorType.STATUS_HANDLING.getCode(), description);
    }
}
