/*
 * Records verification outcomes: asyncSaveVerifyStatistics copies the invoice array and hands it
 * to a thread-pool task that builds one rim_verify_statistics row per non-empty invoice and saves
 * all of them in one batch. Exceptions in the task are logged and not rethrown, so the caller
 * never sees them.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 校验结果统计：提交单据时异步记录每张发票的校验级别与校验结果
 */
public class VerifyStatisticsService {

    private static final Log logger = LogFactory.getLog(VerifyStatisticsService.class);

    private static final String STATISTICS_ENTITY = "rim_verify_statistics";

    private VerifyStatisticsService() {
    }

    public static void asyncSaveVerifyStatistics(JSONArray invoices, long orgId, String userId) {
        if (invoices == null || invoices.isEmpty()) {
            return;
        }
        // Copied through a JSON round trip so later changes the caller makes to the original array
        // can't reach the background task.
        JSONArray copy = JSONArray.parseArray(invoices.toJSONString());
        // The IncludeRequestContext variant is used so the task runs with the caller's request
        // context.
        ThreadPools.executeOnceIncludeRequestContext("VerifyStatisticsService", () -> {
            try {
                saveVerifyStatistics(copy, orgId, userId);
            } catch (Exception e) {
                logger.error("保存校验统计失败", e);
            }
        });
    }

    private static void saveVerifyStatistics(JSONArray invoices, long orgId, String userId) {
        List<DynamicObject> saveList = new ArrayList<>(invoices.size());
        // One timestamp is shared by every row of the batch.
        Date now = new Date();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (invoice == null || invoice.isEmpty()) {
                continue;
            }
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(STATISTICS_ENTITY);
            obj.set("serial_no", invoice.getString("serialNo"));
            obj.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType")));
            obj.set("invoice_code", invoice.getString("invoiceCode"));
            obj.set("invoice_no", invoice.getString("invoiceNo"));
            String errorLevel = invoice.getString("errorLevel");
            // A missing or empty errorLevel is stored as VerifyUtil.LEVEL_PASS, and a missing
            // verifyResult as the string "[]".
            obj.set("error_level", StringUtils.isEmpty(errorLevel) ? VerifyUtil.LEVEL_PASS : errorLevel);
            JSONArray verifyResult = invoice.getJSONArray("verifyResult");
            obj.set("verify_result", verifyResult == null ? "[]" : verifyResult.toJSONString());
            obj.set("org", orgId);
            obj.set("user_id", userId);
            obj.set("create_time", now);
            saveList.add(obj);
        }
        // Skips the save call when every entry was null or empty.
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }
}
