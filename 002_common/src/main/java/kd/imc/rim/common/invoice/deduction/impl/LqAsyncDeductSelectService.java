/*
 * Polls the results of asynchronous invoice-selection batches and recorded-commit batches through
 * the Lq deduction channel, and writes them back to the batch's select log and its selection
 * accounts. Both query methods take a non-blocking distributed lock per batch, load the batch's
 * accounts with getSelectAccount, call the remote query, and then branch three ways: success data,
 * a retryable error code, or any other error. Success entries update the matched accounts in place
 * and push invoice-side updates. Fail entries go through getStatusMap or getFailRecordedAccount,
 * which append to a shared updateAccountList and build a serial-number status map. save or
 * saveAccountRecorded then writes the log, the accounts and that map together.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
 * Lq channel implementation of the asynchronous selection poll; it overrides querySelectResult,
 * queryRecordedCommitResult and doSelect and reuses the account lookup and invoice-update helpers
 * of AsyncDeductSelectService.
 */
public class LqAsyncDeductSelectService extends AsyncDeductSelectService {

    private static Log LOGGER = LogFactory.getLog(LqAsyncDeductSelectService.class);

    /**
     * Fetches the remote selection outcome for one select log and applies it to that log and to
     * the batch's accounts. The log is saved only on the exit paths that call
     * SaveServiceHelper.save or save. Exceptions inside the locked block are logged and not
     * rethrown, so one failing batch does not stop the caller.
     */
    @Override
    public void querySelectResult(DynamicObject selectLog) {
        String batchNo = selectLog.getString("batch_no");
        LOGGER.info("开始查询异步勾选结果-乐企:{}", batchNo);
        // Stays empty when the log has no tax period; it is only a fallback for success entries
        // that carry no taxPeriod of their own, formatted as a six-digit year and month.
        String taxPeriod = "";
        if (selectLog.getDate("tax_period") != null) {
            taxPeriod = DateUtils.format(selectLog.getDate("tax_period"), "yyyyMM");
        }
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        JSONObject param = new JSONObject();
        param.put("batchNo", batchNo);
        String taxNo = selectLog.getString("tax_no");
        param.put("taxNo", taxNo);
        String billType = selectLog.getString("bill_type");
        param.put("billType", billType);
        String deductibleMode = selectLog.getString("operate_type");
        param.put("deductibleMode", deductibleMode);
        // The key is per batch, so two polls of the same batch cannot process it at once; tryLock
        // does not wait, and the losing caller simply returns and leaves that batch for a later
        // poll.
        String key = "rim.lqasyncdeduct-" + batchNo;
        try (DLock lock = DLock.create(key, "LqAsyncDeductSelectService.lock")) {
            if (!lock.tryLock()) {// 无法获取锁，直接跳过
                return;
            }
            try {
                // The remote query runs before the accounts are loaded, so its result is discarded
                // when the batch has no accounts.
                JSONObject queryResult = doSelect(orgId, param);
                selectLog.set("update_time", new Date());
                Map<String, DynamicObject> selectAccountMap = getSelectAccount(batchNo, billType);
                // With no accounts there is nothing to match the results against, so only the
                // description and update_time are saved and handle_status is left as it was.
                if (CollectionUtils.isEmpty(selectAccountMap)) {
                    LOGGER.info("没有查询到勾选台账数据:{}-{}", taxNo, batchNo);
                    selectLog.set("description", ResManager.loadKDString("没有查询到勾选台账数据", "LqAsyncDeductSelectService_0", "imc-rim-common", new Object[0]));
                    SaveServiceHelper.save(new DynamicObject[] { selectLog });
                    return;
                }
                List<DynamicObject> updateAccountList = new ArrayList<DynamicObject>(8);
                if (queryResult != null && ResultContant.isSuccess(queryResult)) {
                    JSONObject data = queryResult.getJSONObject("data");
                    if (data == null) {
                        LOGGER.info("没有返回data数据:{}-{}", taxNo, batchNo);
                        selectLog.set("description", ResManager.loadKDString("没有返回data数据", "LqAsyncDeductSelectService_1", "imc-rim-common", new Object[0]));
                        SaveServiceHelper.save(new DynamicObject[] { selectLog });
                        return;
                    }
                    JSONArray successArray = data.getJSONArray("success");
                    JSONArray failArray = data.getJSONArray("fail");
                    JSONArray handlingArray = data.getJSONArray("handling");
                    // A missing "success" array counts as zero here.
                    selectLog.set("success_num", successArray == null ? 0 : successArray.size());
                    // Counts are not read from the fail array: every record in total_num that is
                    // neither succeeded nor still handling counts as failed. For example, total 10
                    // with 6 success and 3 handling gives fail_num 1. A data block missing
                    // "success" or "handling" counts that array as empty.
                    selectLog.set("fail_num", selectLog.getInt("total_num") - (successArray == null ? 0 : successArray.size()) - (handlingArray == null ? 0 : handlingArray.size()));
                    // handle_status becomes "1" only when nothing is still being handled;
                    // otherwise it keeps its earlier value while the counts above are still
                    // refreshed.
                    if (CollectionUtils.isEmpty(handlingArray)) {
                        selectLog.set("handle_status", "1");
                    }
                    // 成功 处理台账和待抵扣需要处理的数据
                    if (!CollectionUtils.isEmpty(successArray) || !CollectionUtils.isEmpty(failArray)) {
                        JSONArray updateSelectInvoiceArray = new JSONArray();
                        JSONObject success = null;
                        JSONObject example = null;
                        // Overwritten by each matched account, so after the loop it holds the
                        // deduction_purpose of the last matched account, or "" when none matched,
                        // and that single value is what updateInvoiceData receives.
                        String deductionPurpose = "";
                        if (!CollectionUtils.isEmpty(successArray)) {
                            for (int i = 0; i < successArray.size(); ++i) {
                                success = successArray.getJSONObject(i);
                                String invoiceCode = StringUtils.trimToEmpty(success.getString("invoiceCode"));
                                // Entries are matched by the key getBillNo builds from code,
                                // number, bill type and invoice date; if that misses, the account
                                // is looked up by invoice number alone through
                                // getAccountByElectronicNo, and unmatched entries are skipped.
                                String mapKey = this.getBillNo(invoiceCode, success.getString("invoiceNo"), billType, success.getDate("invoiceDate"));
                                DynamicObject updateAccount = selectAccountMap.get(mapKey);
                                if (updateAccount != null || (updateAccount = this.getAccountByElectronicNo(selectAccountMap, success.getString("invoiceNo"))) != null) {
                                    deductionPurpose = updateAccount.getString("deduction_purpose");
                                    // The pair's left value becomes authenticate_flag and its
                                    // right value is the fallback deduction_purpose for the
                                    // invoice update.
                                    Pair<String, String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(deductionPurpose);
                                    updateAccount.set("handle_status", "1");
                                    updateAccount.set("select_result", success.getString("selectResult"));
                                    updateAccount.set("description", this.getSelectMsg(success));
                                    updateAccount.set("update_time", new Date());
                                    updateAccount.set("select_time", success.getDate("selectDate"));
                                    updateAccountList.add(updateAccount);
                                    // Accounts without a serial_no still have their account fields
                                    // updated and saved, but produce no invoice-side update.
                                    if (StringUtils.isNotEmpty(updateAccount.getString("serial_no"))) {
                                        example = new JSONObject();
                                        example.put("serial_no", updateAccount.getString("serial_no"));
                                        example.put("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(updateAccount.get("invoice_type")));
                                        if (StringUtils.isNotEmpty(success.getString("deductionPurpose"))) {
                                            // The purpose returned by the remote side takes
                                            // priority over the one derived from the account.
                                            example.put("deduction_purpose", success.getString("deductionPurpose"));
                                        } else {
                                            example.put("deduction_purpose", deductionPurposeMap.getRight());
                                        }
                                        // Only bill types "1" and "2" carry an effective tax
                                        // amount, and it is added only when positive; a null, zero
                                        // or negative total_tax_amount leaves the field out.
                                        if ("1".equals(billType) || "2".equals(billType)) {
                                            BigDecimal effectiveTaxAmount = updateAccount.getBigDecimal("total_tax_amount");// 有效抵扣税额
                                            if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                                                example.put("effective_tax_amount", effectiveTaxAmount);
                                            }
                                        }
                                        String skssq = success.getString("taxPeriod");
                                        if (StringUtils.isNotEmpty(skssq)) {
                                            example.put("tax_period", skssq);
                                        } else {
                                            example.put("tax_period", taxPeriod);
                                        }
                                        // Runs after tax_period was set, so an entry with an empty
                                        // selectDate never updates the tax period, whatever
                                        // taxPeriod it carried.
                                        if (StringUtils.isEmpty(success.getString("selectDate"))) {
                                            example.remove("tax_period");// 勾选返回时为空时 不更新税期
                                        }
                                        example.put("authenticate_flag", deductionPurposeMap.getLeft());
                                        example.put("select_time", success.getString("selectDate"));
                                        example.put("cancel_select_type", updateAccount.getString("select_opera_type"));
                                        example.put("not_deductible_type", updateAccount.getString("not_deductible_type"));
                                        this.setUpdateInvoiceData(example, updateAccount, success, deductionPurpose);
                                        updateSelectInvoiceArray.add(example);
                                    }
                                }
                            }
                            // Called once with the whole array after the loop, even when no
                            // matched account had a serial_no and the array is empty.
                            updateInvoiceData(taxNo, updateSelectInvoiceArray, deductionPurpose);
                        }
                        // Fail entries are applied here. If failArray is empty and no success
                        // entry matched an account, getStatusMap marks every account in the batch
                        // as failed ("31") with an empty description.
                        Map<String, String> serialNoStatusMap = getStatusMap(failArray, selectAccountMap, updateAccountList, "", billType);
                        // Cleared so that an earlier error text does not stay on a batch that now
                        // has results.
                        selectLog.set("description", null);
                        this.save(serialNoStatusMap, selectLog, updateAccountList);
                    }
                } else if (queryResult != null && CommonUtils.isMatchErrcodes(queryResult,
                        ErrorType.STATUS_HANDLING.getCode(),
                        ErrorType.STATUS_TIMEOUT.getCode(),
                        ErrorType.LQ_SERVICE_ERROR.getCode(),
                        ErrorType.LQ_SERVICE_ERROR_6099.getCode())) {
                    selectLog.set("description", queryResult.getString("description"));
                    SaveServiceHelper.save(new DynamicObject[] { selectLog });
                } else if (queryResult != null) {
                    // Any other error fails the whole batch. updateAccountList is still empty
                    // here, so getStatusMap marks every account "31" with the returned
                    // description, fail_num becomes the account count and handle_status "2".
                    Map<String, String> serialNoStatusMap = this.getStatusMap(null, selectAccountMap, updateAccountList, queryResult.getString("description"), billType);
                    selectLog.set("success_num", 0);
                    selectLog.set("fail_num", selectAccountMap.size());
                    selectLog.set("description", queryResult.getString("description"));
                    selectLog.set("handle_status", "2");
                    this.save(serialNoStatusMap, selectLog, updateAccountList);
                }
            } catch (Exception e) {
                LOGGER.error("乐企异步查询勾选结果失败:" + batchNo, e);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Runs in a required transaction: the status map is applied to the main invoices first, then
     * the log and the accounts are saved. Any throwable marks the transaction for rollback and is
     * rethrown, so these writes either all commit or none do.
     */
    public void save(Map<String, String> serialNoStatusMap, DynamicObject selectLog, List<DynamicObject> updateAccountList) {
        try (TXHandle txHandle = TX.required()) {
            try {
                this.recoverMainInvoiceStatus(serialNoStatusMap);
                SaveServiceHelper.save(new DynamicObject[] { selectLog });
                SaveServiceHelper.save(updateAccountList.toArray(new DynamicObject[updateAccountList.size()]));
            } catch (Throwable e) {
                LOGGER.error("勾选日志/台账失败", e);
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Fetches the tax-bureau recording result for a commit batch and applies it to the log and
     * accounts, following the same lock, load, query and branch path as querySelectResult but with
     * recording-specific helpers.
     */
    @Override
    public void queryRecordedCommitResult(DynamicObject selectLog) {
        DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        String batchNo = selectLog.getString("batch_no");
        String taxNo = selectLog.getString("tax_no");
        String billType = selectLog.getString("bill_type");
        String operateType = selectLog.getString("operate_type");
        String key = "rim.lq-recorded-commit-" + batchNo;
        // The deduction type derived from the tax number chooses the service; when the factory
        // returns null for this channel the method returns before locking and saves nothing.
        String dktype = DeductionConstant.getDkType(taxNo);
        final DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
        if (deductService == null) {
            LOGGER.info("该组织的收票通道不支持入账提交结果查询, 税号：{}", taxNo);
            return;
        }
        // This key uses a different prefix from the selection poll, so a recorded-commit poll and
        // a selection poll of the same batch do not block each other.
        try (DLock lock = DLock.create(key, "lq-recorded-query")) {
            if (!lock.tryLock()) {
                return;
            }
            try {
                DynamicObjectUtil.dynamicObject2Map(selectLog);
                // 构造参数集合, 以发票代码+号码作为key
                Map<String, DynamicObject> selectAccountMap = getSelectAccount(batchNo, billType);
                if (CollectionUtils.isEmpty(selectAccountMap)) {
                    LOGGER.info("乐企-没有查询到勾选台账数据:{}-{}", taxNo, batchNo);
                    selectLog.set("description", ResManager.loadKDString("没有查询到勾选台账数据", "LqAsyncDeductSelectService_0", "imc-rim-common", new Object[0]));
                    SaveServiceHelper.save(new DynamicObject[] { selectLog });
                    return;
                }

                JSONObject param = new JSONObject();
                param.put("batchNo", batchNo);
                param.put("taxNo", taxNo);
                param.put("billType", billType);
                param.put("operateType", operateType);
                JSONObject queryResult = deductService.queryRecordedCommitResult(param);

                List<DynamicObject> updateAccountList = new ArrayList(8);
                List<JSONObject> updateInvoiceList = new ArrayList<>(8);
                LOGGER.info("乐企-返回结果:{}-{}", taxNo, queryResult);
                if (queryResult != null && ResultContant.isSuccess(queryResult)) {
                    JSONObject data = queryResult.getJSONObject("data");
                    if (data == null) {
                        LOGGER.info("乐企-没有返回data数据:{}-{}", taxNo, batchNo);
                        selectLog.set("description", ResManager.loadKDString("没有返回data数据", "LqAsyncDeductSelectService_1", "imc-rim-common", new Object[0]));
                        SaveServiceHelper.save(new DynamicObject[] { selectLog });
                        return;
                    }
                    JSONArray successArray = data.getJSONArray("success");
                    JSONArray failArray = data.getJSONArray("fail");
                    // success_num, fail_num
                    selectLog.set("success_num", !CollectionUtils.isEmpty(successArray) ? successArray.size() : 0);
                    selectLog.set("fail_num", !CollectionUtils.isEmpty(failArray) ? failArray.size() : "0");
                    // With neither success nor fail entries the method returns without saving the
                    // log, so the counts just set are not persisted and handle_status stays as it
                    // was.
                    if (CollectionUtils.isEmpty(successArray) && CollectionUtils.isEmpty(failArray)) {
                        return;
                    }

                    JSONArray updateSelectInvoiceArray = new JSONArray();
                    JSONObject success = null;
                    JSONObject example = null;
                    String deductionPurpose = "";
                    if (!CollectionUtils.isEmpty(successArray)) {
                        LOGGER.info("乐企-税局入账，存在成功数据，size: {}", successArray.size());
                        for (int i = 0; i < successArray.size(); ++i) {
                            success = successArray.getJSONObject(i);
                            String invoiceCode = success.getString("invoiceCode");
                            // A missing code becomes "" before trimming, so the key lookup never
                            // receives null for the code.
                            if (invoiceCode == null) {
                                invoiceCode = "";
                            }
                            String mapKey = this.getBillNo(invoiceCode.trim(), success.getString("invoiceNo"), billType, success.getDate("invoiceDate"));
                            DynamicObject updateAccount = selectAccountMap.get(mapKey);
                            if (updateAccount != null || (updateAccount = getAccountByElectronicNo(selectAccountMap, success.getString("invoiceNo"))) != null) {
                                deductionPurpose = updateAccount.getString("deduction_purpose");
                                updateAccount.set("handle_status", "1");
                                // select_result is always set to "1" for a recorded success,
                                // regardless of the entry, and the description comes straight from
                                // the entry instead of getSelectMsg.
                                updateAccount.set("select_result", "1");
                                updateAccount.set("description", success.getString("description"));
                                updateAccount.set("update_time", new Date());
                                updateAccountList.add(updateAccount);
                                if (StringUtils.isNotEmpty(updateAccount.getString("serial_no"))) {
                                    example = new JSONObject();
                                    example.put("dktype", dktype);
                                    example.put("serial_no", updateAccount.getString("serial_no"));
                                    example.put("select_time", updateAccount.getDate("select_time"));
                                    // The account's deduction_purpose is passed on as the
                                    // invoice's tax_recorded_status.
                                    example.put("tax_recorded_status", deductionPurpose);
                                    // The recorded time is forwarded only when it is not blank, so
                                    // an absent value does not overwrite an existing one
                                    // downstream.
                                    if (org.apache.commons.lang.StringUtils.isNotBlank(success.getString("lqTaxRecordedTime"))) {
                                        example.put("lqTaxRecordedTime", success.getString("lqTaxRecordedTime"));
                                    }
                                    updateInvoiceList.add(example);
                                }
                            }
                        }
                        // Invoice-side updates are applied once for all collected successes,
                        // before the failures are processed and before the log is saved.
                        updateSuccessRecordedInfo(updateInvoiceList);
                    }
                    // Stays null when there are no fail entries, and it is passed to
                    // saveAccountRecorded in that state.
                    Map<String, String> failRecordedAccount = null;
                    if (!CollectionUtils.isEmpty(failArray)) {
                        LOGGER.info("乐企-税局入账，存在失败数据，size: {}", failArray.size());
                        failRecordedAccount = getFailRecordedAccount(failArray, selectAccountMap,
                                updateAccountList, "", billType);
                    }
                    selectLog.set("description", null);
                    selectLog.set("update_time", new Date());
                    // Any success marks the batch "1", otherwise "2"; for example 0 successes and
                    // 3 failures give "2".
                    selectLog.set("handle_status", !CollectionUtils.isEmpty(successArray) ? "1" : "2");
                    LOGGER.info("handle_status {}", selectLog.getString("handle_status"));
                    saveAccountRecorded(failRecordedAccount, selectLog, updateAccountList);
                } else if (queryResult != null && CommonUtils.isMatchErrcodes(queryResult,
                        ErrorType.STATUS_HANDLING.getCode(),
                        ErrorType.STATUS_TIMEOUT.getCode(),
                        ErrorType.LQ_SERVICE_ERROR.getCode(),
                        ErrorType.LQ_SERVICE_ERROR_6099.getCode())) {
                    selectLog.set("description", queryResult.getString("description"));
                    selectLog.set("update_time", new Date());
                    SaveServiceHelper.save(new DynamicObject[] { selectLog });
                } else if (queryResult != null) {// 部分乐企的统一错误
                    Map<String, String> failRecordedAccount = this.getFailRecordedAccount(null, selectAccountMap, updateAccountList, queryResult.getString("description"), billType);
                    selectLog.set("success_num", 0);
                    selectLog.set("fail_num", selectAccountMap.size());
                    selectLog.set("description", queryResult.getString("description"));
                    selectLog.set("handle_status", "2");
                    selectLog.set("update_time", new Date());
                    saveAccountRecorded(failRecordedAccount, selectLog, updateAccountList);
                }
            } catch (Exception e) {
                LOGGER.error("查询发票入账提交结果,结果失败:" + batchNo, e);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Applies selection failures to accounts and returns a map built by setFailInvoiceStatus for
     * save. With fail entries, each matched account gets handle_status "1", the entry's
     * selectResult and a getSelectMsg description, and is appended to updateAccountList. An
     * account matched by two entries is appended twice, and unmatched entries are skipped. Without
     * fail entries, every account is marked "31" only when updateAccountList is still empty.
     * Otherwise nothing changes and the map is empty.
     */
    public Map<String, String> getStatusMap(JSONArray failArray, Map<String, DynamicObject> selectAccountMap, List<DynamicObject> updateAccountList, String description, String billType) {
        Map<String, String> serialNoStatusMap = Maps.newHashMap();
        if (CollectionUtils.isEmpty(failArray)) {
            if (updateAccountList.isEmpty()) {
                for (Map.Entry<String, DynamicObject> entry : selectAccountMap.entrySet()) {
                    DynamicObject failAccount = entry.getValue();
                    failAccount.set("handle_status", "1");
                    failAccount.set("select_result", "31");
                    failAccount.set("description", description);
                    failAccount.set("update_time", new Date());
                    updateAccountList.add(failAccount);
                    setFailInvoiceStatus(serialNoStatusMap, failAccount);
                }
            }
            return serialNoStatusMap;
        }
        for (int i = 0; i < failArray.size(); ++i) {
            JSONObject fail = failArray.getJSONObject(i);
            String mapKey = this.getBillNo(fail.getString("invoiceCode"), fail.getString("invoiceNo"), billType, fail.getDate("invoiceDate"));
            DynamicObject updateAccount = selectAccountMap.get(mapKey);
            if (updateAccount != null || (updateAccount = this.getAccountByElectronicNo(selectAccountMap, fail.getString("invoiceNo"))) != null) {
                updateAccount.set("handle_status", "1");
                updateAccount.set("select_result", fail.getString("selectResult"));
                updateAccount.set("description", this.getSelectMsg(fail));
                updateAccount.set("update_time", new Date());
                updateAccountList.add(updateAccount);
                setFailInvoiceStatus(serialNoStatusMap, updateAccount);
            }
        }
        return serialNoStatusMap;
    }

    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        DeductService deductService = new LqDeductService(orgId);
        return deductService.gxInvoicesQuery(param);
    }

}
