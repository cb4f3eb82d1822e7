/*
 * Persists select logs and select account rows for selection requests. insertSelectLog saves a
 * single log built by newSelectLog, which fills defaults from the request context and tenant.
 * saveSelectLogAndAccount builds one account row per JSON entry, counts successes and failures
 * from those rows, then saves the log and the rows in one transaction.
 * asyncSaveSelectLogAndAccount runs the same work on a pool thread.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 勾选日志(rim_select_log)与勾选台账(rim_select_account)
 */
public class SelectAccountService {
    private static final Log LOGGER = LogFactory.getLog(SelectAccountService.class);

    private static final String LOG_ENTITY = "rim_select_log";
    private static final String ACCOUNT_ENTITY = "rim_select_account";

    /** 台账上的日期字段，报文中为文本 */
    private static final String[] DATE_FIELDS = {"invoice_date", "select_time", "tax_period"};

    public static void insertSelectLog(SelectLog selectLog) {
        // Saves the one log without opening a transaction of its own.
        SaveServiceHelper.save(new DynamicObject[]{newSelectLog(selectLog)});
    }

    private static DynamicObject newSelectLog(SelectLog selectLog) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        Date now = new Date();
        log.set("batch_no", selectLog.getBatchNo());
        log.set("task_no", selectLog.getTaskNo());
        log.set("select_type", selectLog.getSelectType());
        log.set("operate_type", selectLog.getOperateType());
        log.set("select_opera_type", selectLog.getSelectOperaType());
        Long orgId = selectLog.getOrgId();
        // An org of null or 0 falls back to the request's org, and an empty user id falls back to
        // the request's user.
        log.set("org", orgId == null || orgId == 0L ? RequestContext.get().getOrgId() : orgId);
        String userId = StringUtils.isNotEmpty(selectLog.getUserId()) ? selectLog.getUserId() : RequestContext.get().getUserId();
        log.set("creater", userId);
        log.set("tax_no", selectLog.getTaxNo());
        log.set("async_flag", selectLog.getAsyncFlag());
        log.set("handle_status", selectLog.getHandleStatus());
        log.set("bill_type", selectLog.getBillType());
        log.set("description", subString(selectLog.getDescription(), 100));
        log.set("total_num", selectLog.getTotalNum());
        log.set("success_num", selectLog.getSuccessNum());
        log.set("fail_num", selectLog.getFailNum());
        log.set("tax_period", selectLog.getTaxPeriod());
        log.set("statistics_status", selectLog.getStatisticsStatus());
        String resultText = selectLog.getResultJsonText();
        // Prefers the ready-made text; the JSON is serialised only when no text was given.
        if (StringUtils.isEmpty(resultText) && selectLog.getResultJson() != null) {
            resultText = selectLog.getResultJson().toJSONString();
        }
        // The short column keeps the first 255 characters while result_json_tag keeps the full
        // text; e.g. a 300-character result stores 255 and 300 characters.
        log.set("result_json", subString(resultText, 255));
        log.set("result_json_tag", resultText);
        // New logs start with a handle count of 0 and equal create and update times.
        log.set("handle_num", 0);
        log.set("tenant_no", TenantUtils.getTenantNo());
        log.set("create_time", now);
        log.set("update_time", now);
        return log;
    }

    public void asyncSaveSelectLogAndAccount(JSONObject logParam, JSONArray selectAccountList) {
        // Returns at once; failures in the background save are not reported to the caller.
        ThreadPools.executeOnceIncludeRequestContext("SelectAccountService.saveSelectLogAndAccount",
                () -> saveSelectLogAndAccount(logParam, selectAccountList));
    }

    /**
     * 保存一次勾选请求的日志和每张发票的台账，数量按台账的处理结果统计
     */
    public void saveSelectLogAndAccount(JSONObject logParam, JSONArray selectAccountList) {
        // A null list means zero rows, but logParam itself must not be null.
        int total = selectAccountList == null ? 0 : selectAccountList.size();
        int success = 0;
        int fail = 0;
        // Hyphens are stripped before parsing with yyyyMM; this period fills any row that lacks
        // its own.
        Date taxPeriod = DateUtils.stringToDate(StringUtils.trimToEmpty(logParam.getString("taxPeriod")).replace("-", ""), "yyyyMM");
        Long orgId = logParam.getLong("orgId");
        String userId = RequestContext.get().getUserId();
        String tenantNo = TenantUtils.getTenantNo();
        Date now = new Date();
        List<DynamicObject> accounts = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            JSONObject account = selectAccountList.getJSONObject(i);
            // A row with select_result "1" is a success, otherwise a row with handle_status "2" is
            // a failure, and any other row counts toward the total only. Example: one row each
            // with result 1, with status 2, and with neither gives total 3, success 1, fail 1.
            if ("1".equals(account.getString("select_result"))) {
                success++;
            } else if ("2".equals(account.getString("handle_status"))) {
                fail++;
            }
            DynamicObject accountObj = BusinessDataServiceHelper.newDynamicObject(ACCOUNT_ENTITY);
            // Every JSON key is set as a field of the account entity, so keys must be field names
            // of that entity.
            for (Map.Entry<String, Object> entry : account.entrySet()) {
                accountObj.set(entry.getKey(), entry.getValue());
            }
            for (String field : DATE_FIELDS) {
                Object value = account.get(field);
                // Text dates are replaced with parsed dates; values that are not strings stay as
                // copied.
                if (value instanceof String) {
                    accountObj.set(field, DateUtils.stringToDate((String) value));
                }
            }
            accountObj.set("description", subString(account.getString("description"), 100));
            // The row's own tax period wins over the request's.
            if (accountObj.get("tax_period") == null) {
                accountObj.set("tax_period", taxPeriod);
            }
            // Org, creator, tenant and timestamps always override whatever the JSON carried.
            accountObj.set("org", orgId);
            accountObj.set("creater", userId);
            accountObj.set("tenant_no", tenantNo);
            accountObj.set("create_time", now);
            accountObj.set("update_time", now);
            accounts.add(accountObj);
        }
        SelectLog selectLog = new SelectLog();
        selectLog.setTaskNo(logParam.getString("taskNo"));
        selectLog.setBatchNo(logParam.getString("batchNo"));
        selectLog.setTaxNo(logParam.getString("taxNo"));
        selectLog.setOrgId(orgId);
        selectLog.setUserId(userId);
        selectLog.setTaxPeriod(taxPeriod);
        selectLog.setAsyncFlag(logParam.getString("asyncFlag"));
        selectLog.setSelectType(logParam.getString("selectType"));
        selectLog.setBillType(logParam.getString("billType"));
        selectLog.setSelectOperaType(logParam.getString("selectOperaType"));
        // 勾选日志的操作类型记录勾选请求标记，异步查询结果时按此还原
        selectLog.setOperateType(logParam.getString("deductibleMode"));
        selectLog.setHandleStatus(logParam.getString("handleStatus"));
        selectLog.setTotalNum(total);
        selectLog.setSuccessNum(success);
        selectLog.setFailNum(fail);
        DynamicObject log = newSelectLog(selectLog);
        // The log is saved first, then the rows, in one transaction; any throwable rolls both back
        // and is rethrown.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{log});
                // An empty list still saves the log, with zero counts.
                if (!accounts.isEmpty()) {
                    SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));
                }
            } catch (Throwable e) {
                LOGGER.error("勾选日志/台账失败", e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Null and short text are returned unchanged; longer text is cut by character count, e.g. 120
     * characters with length 100 keep the first 100.
     */
    private static String subString(String text, int length) {
        if (text != null && text.length() > length) {
            return text.substring(0, length);
        }
        return text;
    }
}
