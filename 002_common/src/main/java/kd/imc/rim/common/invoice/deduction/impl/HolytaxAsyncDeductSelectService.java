/*
 * Queries the select result of one batch through a channel and writes it back to the batch's
 * select accounts, their invoices and the batch log. Under a distributed lock keyed by batch
 * number, it loads the batch's accounts and sends each invoice's code, number, date and electronic
 * number to doSelect. Subclasses change the channel by overriding getDeductService. A successful
 * answer marks the matched accounts and invoices and sets the log to status 1. Handling or timeout
 * codes only refresh the log's description and time. Any other answer fails the whole batch with
 * status 2. Exceptions are logged and not rethrown.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 航信通道勾选结果查询：批次号为按税号生成的本地批次（同步勾选返回处理中），按批次向通道查询勾选结果
 */
public class HolytaxAsyncDeductSelectService extends AsyncDeductSelectService {
    private static final Log LOGGER = LogFactory.getLog(HolytaxAsyncDeductSelectService.class);

    @Override
    public void querySelectResult(DynamicObject selectLog) {
        String batchNo = selectLog.getString("batch_no");
        String taxNo = selectLog.getString("tax_no");
        String billType = selectLog.getString("bill_type");
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        // The lock key contains the batch number, so different batches can be queried in parallel;
        // try-with-resources releases the lock on every exit path.
        try (DLock lock = DLock.create("rim.holytaxasyncdeduct-" + batchNo, "holytaxasyncdeduct.lock")) {
            // A failed tryLock means another query on this batch holds the lock. Returning leaves
            // selectLog untouched, so the caller's recheck still sees the batch as unfinished.
            if (!lock.tryLock()) {
                return;
            }
            // The map is keyed so updateSuccess can look accounts up with getBillNo(code, number,
            // billType, date).
            Map<String, DynamicObject> selectAccountMap = getSelectAccount(batchNo, billType);
            if (CollectionUtils.isEmpty(selectAccountMap)) {
                // With no accounts, only the description is saved. handle_status is unchanged, so
                // the batch stays unfinished and a later call tries again.
                selectLog.set("description", ResManager.loadKDString("没有查询到勾选台账数据", "LqAsyncDeductSelectService_0", "imc-rim-common"));
                SaveServiceHelper.save(new DynamicObject[]{selectLog});
                return;
            }
            JSONObject param = new JSONObject();
            param.put("batchNo", batchNo);
            param.put("taxNo", taxNo);
            param.put("billType", billType);
            // The log's operate_type is sent to the channel as deductibleMode.
            param.put("deductibleMode", selectLog.getString("operate_type"));
            JSONArray invoices = new JSONArray();
            for (DynamicObject account : selectAccountMap.values()) {
                JSONObject invoice = new JSONObject();
                invoice.put("invoiceCode", account.getString("invoice_code"));
                invoice.put("invoiceNo", account.getString("invoice_no"));
                invoice.put("invoiceDate", DateUtils.format(account.getDate("invoice_date")));
                invoice.put("etaxInvoiceNo", account.getString("electronic_no"));
                invoices.add(invoice);
            }
            param.put("invoices", invoices);
            JSONObject queryResult = doSelect(orgId, param);
            // A null answer saves nothing, so the log remains unfinished and is queried again
            // later.
            if (queryResult == null) {
                return;
            }
            List<DynamicObject> updateAccountList = new ArrayList<>(8);
            JSONObject data = queryResult.getJSONObject("data");
            if (ResultContant.isSuccess(queryResult) && data != null) {
                JSONArray successArray = data.getJSONArray("success");
                JSONArray failArray = data.getJSONArray("fail");
                // A success answer with both lists empty is treated as no result yet; nothing is
                // written and the status stays unfinished.
                if (CollectionUtils.isEmpty(successArray) && CollectionUtils.isEmpty(failArray)) {
                    return;
                }
                // The batch-level tax period is taken from the answer's data if present, otherwise
                // from the log's tax_period formatted as yyyyMM; items without their own period
                // use it.
                updateSuccess(successArray, selectAccountMap, updateAccountList, taxNo, billType,
                        StringUtils.isNotEmpty(data.getString("taxPeriod")) ? data.getString("taxPeriod")
                                : DateUtils.format(selectLog.getDate("tax_period"), "yyyyMM"));
                // The description passed here is empty, so fail items rely on what the answer
                // itself carries.
                Map<String, String> serialNoStatusMap = getFailStatusMap(failArray, selectAccountMap, updateAccountList, "", billType);
                // The counts come from the sizes of the answer arrays, not from how many accounts
                // were matched; unmatched success items still count.
                selectLog.set("success_num", CollectionUtils.isEmpty(successArray) ? 0 : successArray.size());
                selectLog.set("fail_num", CollectionUtils.isEmpty(failArray) ? 0 : failArray.size());
                selectLog.set("handle_status", "1");
                // Any handling message left by an earlier query is cleared once the batch is
                // final.
                selectLog.set("description", null);
                updateMainSaveLog(serialNoStatusMap, selectLog, updateAccountList);
            } else if (CommonUtils.isMatchErrcodes(queryResult, ErrorType.STATUS_HANDLING.getCode(), ErrorType.STATUS_TIMEOUT.getCode(),
                    ErrorType.ETAX_HANDLING.getCode(), ErrorType.ETAX_HANDLING_1.getCode())) {
                // These codes mean the channel is still working: only the description and
                // update_time are saved, and handle_status stays unfinished for a later retry.
                selectLog.set("description", subDescription(queryResult.getString("description")));
                selectLog.set("update_time", new Date());
                SaveServiceHelper.save(new DynamicObject[]{selectLog});
            } else {
                String description = subDescription(queryResult.getString("description"));
                // No fail array is passed, only the answer's description, and fail_num is set to
                // the number of accounts in the batch.
                Map<String, String> serialNoStatusMap = getFailStatusMap(null, selectAccountMap, updateAccountList, description, billType);
                selectLog.set("success_num", 0);
                selectLog.set("fail_num", selectAccountMap.size());
                selectLog.set("description", description);
                selectLog.set("handle_status", "2");
                updateMainSaveLog(serialNoStatusMap, selectLog, updateAccountList);
            }
        } catch (Exception e) {
            // Errors are only logged, so getResult goes on and reports the log's status as it
            // stands.
            LOGGER.error("查询勾选结果失败:" + batchNo, e);
        }
    }

    /**
     * Matches each success item to an account, first by bill-number key and then by electronic
     * number, and skips items that match neither. Each matched account is marked handled, stamped
     * with its select result and time, and added to updateAccountList, which the caller saves.
     * Accounts with a serial number also yield an invoice update row, and all rows go to
     * updateInvoiceData in one call.
     */
    private void updateSuccess(JSONArray successArray, Map<String, DynamicObject> selectAccountMap,
                               List<DynamicObject> updateAccountList, String taxNo, String billType, String taxPeriod) {
        if (CollectionUtils.isEmpty(successArray)) {
            return;
        }
        JSONArray updateSelectInvoiceArray = new JSONArray();
        String deductionPurpose = "";
        for (int i = 0; i < successArray.size(); i++) {
            JSONObject success = successArray.getJSONObject(i);
            // A null invoice code becomes an empty string before the key is built, so invoices
            // without a code can still match.
            DynamicObject account = selectAccountMap.get(getBillNo(StringUtils.trimToEmpty(success.getString("invoiceCode")),
                    success.getString("invoiceNo"), billType, success.getDate("invoiceDate")));
            if (account == null) {
                // The fallback compares the answer's invoiceNo with the accounts' electronic
                // numbers.
                account = getAccountByElectronicNo(selectAccountMap, success.getString("invoiceNo"));
                if (account == null) {
                    continue;
                }
            }
            // This is overwritten on each match, so updateInvoiceData receives the purpose of the
            // last matched account only.
            deductionPurpose = account.getString("deduction_purpose");
            Pair<String, String> purpose = DeductionConstant.getDeductionPurpose(deductionPurpose);
            account.set("handle_status", "1");
            // If the answer gives no selectResult, "1" (success) is stored.
            account.set("select_result", StringUtils.isNotEmpty(success.getString("selectResult")) ? success.getString("selectResult") : "1");
            account.set("description", getSelectMsg(success));
            account.set("select_time", success.getDate("selectDate"));
            account.set("update_time", new Date());
            updateAccountList.add(account);
            // Accounts without a serial number update only the account, not the invoice.
            if (StringUtils.isNotEmpty(account.getString("serial_no"))) {
                JSONObject example = new JSONObject();
                example.put("serial_no", account.getString("serial_no"));
                example.put("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(account.get("invoice_type")));
                // The answer's deductionPurpose wins; otherwise the right side of the pair mapped
                // from the account's own purpose is used.
                example.put("deduction_purpose", StringUtils.isNotEmpty(success.getString("deductionPurpose"))
                        ? success.getString("deductionPurpose") : purpose.getRight());
                // The item's own tax period wins over the batch-level period computed by the
                // caller.
                example.put("tax_period", StringUtils.isNotEmpty(success.getString("taxPeriod")) ? success.getString("taxPeriod") : taxPeriod);
                example.put("authenticate_flag", purpose.getLeft());
                example.put("select_time", success.getString("selectDate"));
                example.put("cancel_select_type", account.getString("select_opera_type"));
                example.put("not_deductible_type", account.getString("not_deductible_type"));
                updateSelectInvoiceArray.add(example);
            }
        }
        updateInvoiceData(taxNo, updateSelectInvoiceArray, deductionPurpose);
    }

    /**
     * 取查询勾选结果所用的通道
     */
    protected DeductService getDeductService(Long orgId) {
        // Channel "2" is requested from the factory for the org; subclasses override this to query
        // through a different channel.
        return DeductServiceFactory.newInstanceForDeduct("2", orgId);
    }

    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        // Results are read with gxInvoicesQuery, the query counterpart of the select call.
        return getDeductService(orgId).gxInvoicesQuery(param);
    }
}
