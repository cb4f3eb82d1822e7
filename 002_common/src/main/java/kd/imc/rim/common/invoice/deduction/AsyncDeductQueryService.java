/*
 * Answers polling requests for asynchronous deduction tasks recorded as rim_select_log rows.
 * queryAsyncResult validates taxNo and taskNo, takes a non-blocking distributed lock per tax
 * number and task, loads the row and passes it to query. query returns the stored result once
 * handle_status is 1 or 2 and otherwise calls the subclass's getResult. The handle methods write
 * status, a shortened description and the full result JSON back to the row, so later polls read
 * that stored result instead of asking again. The page checks validate paging options for
 * subclasses.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;

public abstract class AsyncDeductQueryService {

    private static Log LOGGER = LogFactory.getLog(AsyncDeductQueryService.class);

    /**
     * Columns loaded into each log row; handle_status, result_json_tag, handle_num, description
     * and update_time are the ones this class reads or writes.
     */
    protected static final String SELECT_FILEDS = "batch_no,tax_period,org,tax_no,total_num,success_num,fail_num,handle_status,create_time,update_time,bill_type,task_no,async_flag,result_json,result_json_tag,operate_type,description,handle_num,statistics_status";

    protected static final String LOCK_KEY = "rim.AsyncDeductQueryService-";

    public JSONObject queryAsyncResult(JSONObject param) {
        checkParam(param);
        String taxNo = param.getString("taxNo");
        String taskNo = param.getString("taskNo");
        // The key is the prefix followed directly by tax number and task number, so concurrent
        // polls of the same task compete for one lock.
        String lockKey = LOCK_KEY + taxNo + taskNo;
        try (DLock lock = DLock.create(lockKey, ResManager.loadKDString("异步数据查询", "AsyncDeductQueryService_0", "imc-rim-common", new Object[0]))) {
            // tryLock does not wait: a poll arriving while another holds the lock gets a
            // still-handling answer instead of running the query twice, and try-with-resources
            // closes the lock on every return path.
            if (lock.tryLock()){
                QFilter qFilter = new QFilter("task_no", "=", taskNo)
                        .and("tax_no", "=", taxNo);
                DynamicObject selectLog = BusinessDataServiceHelper.loadSingle("rim_select_log", SELECT_FILEDS, qFilter.toArray());
                if (ObjectUtils.isEmpty(selectLog)) {
                    return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("未查询到相关任务，请确认请求税号或任务号是否正确", "AsyncDeductQueryService_1", "imc-rim-common", new Object[0]));
                }
                return query(selectLog);
            }else{
                LOGGER.info("{}任务号请求频繁", taskNo);
                return getHandlingResult(ResManager.loadKDString("任务号请求频繁，请稍后再试", "AsyncDeductQueryService_2", "imc-rim-common", new Object[0]));
            }
        }
    }

    public JSONObject query(DynamicObject selectLog) {
        if (ObjectUtils.isEmpty(selectLog)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("未查询到相关任务，请确认请求税号或任务号是否正确", "AsyncDeductQueryService_1", "imc-rim-common", new Object[0]));
        }

        String operateType = selectLog.getString("operate_type");
        checkOperateType(operateType);

        String handleStatus = selectLog.getString("handle_status");
        String resultJsonTag = selectLog.getString("result_json_tag");
        // Status 1 (done) and 2 (failed) with stored JSON are final; status 3 (retry), any other
        // status, or a final row without stored JSON goes to getResult again.
        if (("1".equals(handleStatus) || "2".equals(handleStatus)) && !StringUtils.isEmpty(resultJsonTag)) {
            // 处理状态为已完成或失败，直接从表中取结果
            return JSON.parseObject(resultJsonTag);
        }

        // 子类根据不同的操作类型去执行异步请求
        return getResult(selectLog);
    }

    public void checkParam(JSONObject param) {
        if (ObjectUtils.isEmpty(param)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("参数为空", "AsyncDeductQueryService_3", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isEmpty(param.getString("taxNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("税号不能为空", "AsyncDeductQueryService_4", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isEmpty(param.getString("taskNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("任务号不能为空", "AsyncDeductQueryService_5", "imc-rim-common", new Object[0]));
        }
    }

    public void checkPageNo(JSONObject param) {
        if (ObjectUtils.isEmpty(param.get("pageNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("当前页码不能为空", "AsyncDeductQueryService_6", "imc-rim-common", new Object[0]));
        }
        int pageNo;
        try {
            // A non-numeric value makes getIntValue throw, which becomes the not-an-integer error;
            // zero and negative pages are rejected below.
            pageNo = param.getIntValue("pageNo");
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("当前页码不是整数", "AsyncDeductQueryService_7", "imc-rim-common", new Object[0]));
        }
        if (pageNo <= 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("当前页码不能小于1", "AsyncDeductQueryService_8", "imc-rim-common", new Object[0]));
        }
    }

    public void checkPageSize(JSONObject param) {
        // 分页大小默认100，最大1000，可通过配置修改
        Integer pageSize;
        try{
            pageSize = param.getInteger("pageSize");
        }catch (Exception e){
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("分页数量不是整数", "AsyncDeductQueryService_11", "imc-rim-common", new Object[0]));
        }
        // A missing pageSize is taken from getPageSizeFromConfig under async_query_pagesize, with
        // 100 passed as the default.
        if (ObjectUtils.isEmpty(pageSize)) {
            pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(100,"async_query_pagesize");
        }
        if (pageSize <= 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("分页数量不能小于1", "AsyncDeductQueryService_9", "imc-rim-common", new Object[0]));
        }
        // The upper bound comes from async_query_max_pagesize with 1000 passed as the default;
        // with a limit of 1000, pageSize 1500 is rejected and 1000 passes.
        int pageSizeMax = InvoiceDownloadConstant.getPageSizeFromConfig(1000,"async_query_max_pagesize");
        if (pageSize > pageSizeMax) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("分页数量不能大于%s", "AsyncDeductQueryService_10", "imc-rim-common", new Object[0]), pageSizeMax));
        }
        // The checked or defaulted size is written back, so callers can read pageSize from param
        // afterwards.
        param.put("pageSize",pageSize);
    }

    /**
     * Does nothing in this class; query calls it before looking at the status, so an override can
     * throw to refuse an operation type.
     */
    public void checkOperateType(String operateType) {

    }

    /**
     * Receives the loaded row of a task that has no final stored result yet.
     */
    public abstract JSONObject getResult(DynamicObject selectLog);

    protected void updateSelectLogStatus(DynamicObject selectLog, JSONObject resultJson, String handleStatus) {
        // A null or empty row or result leaves the row untouched and unsaved.
        if (ObjectUtils.isEmpty(selectLog) || ObjectUtils.isEmpty(resultJson)) {
            return;
        }
        String description = resultJson.getString("description");
        // Only the description is cut to its first 100 characters; result_json_tag keeps the
        // complete JSON that query later returns.
        if (StringUtils.isNotEmpty(description) && description.length() > 100) {
            description = description.substring(0,100);
        }
        selectLog.set("description", description);
        selectLog.set("handle_status", handleStatus);
        selectLog.set("result_json_tag", resultJson.toJSONString());
        selectLog.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{selectLog});
    }

    protected JSONObject handleAsyncRequest(DynamicObject selectLog, JSONObject result, String authenticateFlag) {
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            // An unfinished remote query returns STATUS_HANDLING without touching the row, so the
            // next poll asks again.
            if ("false".equals(data.getString("isFinish"))) {
                //异步查询未完成
                return ResultContant.createJSONObject(ErrorType.STATUS_HANDLING);
            }

            // The tax period is read from data under taxPeriod or skssq and passed on to the
            // deduction statistics update.
            String skssq = CommonUtils.getJsonValue(data, String.class, new String[]{"taxPeriod", "skssq"});
            updateSelectLogStatus(selectLog, result, "1");
            //更新抵扣统计表
            DeductStatisticsService.updateDeduction(selectLog.getString("tax_no"), authenticateFlag, skssq);
        } else {
            //填充失败结果
            updateSelectLogStatus(selectLog, result, "2");
        }
        return result;
    }

    protected JSONObject handleNotAsyncRequest(DynamicObject selectLog, JSONObject result, String authenticateFlag) {
        // handle_num counts attempts; it is incremented here and persisted by the save inside
        // updateSelectLogStatus.
        int handleNum = selectLog.getInt("handle_num");
        handleNum = handleNum + 1;
        selectLog.set("handle_num", handleNum);

        if (ResultContant.isSuccess(result)) {// 请求成功，直接返回查询结果
            updateSelectLogStatus(selectLog, result, "1");
            DeductStatisticsService.updateDeduction(selectLog.getString("tax_no"), authenticateFlag);
            return result;
        }

        // 错误码在可重试列表中时，默认为重试状态，超过最大重试次数，表示失败
        Set<String> etaxRetryErrcodes = DeductionUtils.getEtaxRetryErrcodes();
        // A null result or an errcode in the configured retryable set takes the retry path; any
        // other error is marked failed at once.
        if (result == null || etaxRetryErrcodes.contains(result.getString("errcode"))) {
            int num = InvoiceDownloadConstant.getPageSizeFromConfig(5,"async_handle_num");
            // The limit comes from async_handle_num with 5 passed as the default. With a limit of
            // 5, attempts one to five end in status 3 and a still-handling answer. The sixth
            // failing attempt (handle_num 6) sets status 2 and returns the raw result.
            if (handleNum > num) {
                // 已超过最大重试次数，表示失败
                updateSelectLogStatus(selectLog, result, "2");
                return result;
            } else {
                //未超过最大重试次数，改为重试状态，下一次继续请求
                updateSelectLogStatus(selectLog, result, "3");
                return getHandlingResult(result);
            }
        }
        // 更新查询状态为失败
        updateSelectLogStatus(selectLog, result, "2");
        return result;
    }

    protected JSONObject getHandlingResult(JSONObject result) {
        // A null result gives an empty description, which yields just the plain STATUS_HANDLING
        // name.
        String description = result != null ? result.getString("description") : "";


        return getHandlingResult(description);
    }

    protected JSONObject getHandlingResult(String description) {
        if (StringUtils.isNotEmpty(description)) {
            // Produces the handling-status name followed by the detail in square brackets.
            description = String.format("%s[%s]", ErrorType.STATUS_HANDLING.getName(), description);
        } else {
            description = ErrorType.STATUS_HANDLING.getName();
        }

        return ResultContant.createJSONObject(ErrorType.STATUS_HANDLING.getCode(), description);
    }
}
