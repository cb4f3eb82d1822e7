/*
 * Polls an e-tax service for the outcome of asynchronous invoice selection and tax-bureau
 * recording batches, then writes the outcome back to the batch's selection ledger rows, the
 * related invoices and the batch log row. Each public entry point takes a log row and locks on its
 * batch number with a non-waiting distributed lock, so a second instance gets no lock and returns
 * without doing anything. With the lock held, it loads the batch's ledger rows keyed by bill key
 * and asks the service for results. It then matches each returned invoice to a ledger row, first
 * by that key and then by electronic invoice number, and saves. A "still processing" reply only
 * refreshes the log description, while any other error marks the whole batch failed.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.lang3.tuple.Pair;

public class NewEtaxAsyncDeductSelectService extends AsyncDeductSelectService {

    private static Log LOGGER = LogFactory.getLog(NewEtaxAsyncDeductSelectService.class);

    @Override
    public void querySelectResult(DynamicObject selectLog) {
        // The batch number is the lock key, the query parameter and the prefix test below, so one
        // log row maps to exactly one lock and one remote query.
        String batchNo = selectLog.getString("batch_no");
        LOGGER.info("开始查询异步勾选结果-rpa:{}", batchNo);
        // Stays empty when the log has no tax period; it is only the last fallback for the
        // tax_period sent with each invoice update.
        String taxPeriod = "";
        if (selectLog.getDate("tax_period") != null) {
            taxPeriod = DateUtils.format(selectLog.getDate("tax_period"), "yyyyMM");
        }
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        JSONObject param = new JSONObject();
        param.put("batchNo", batchNo);
        String taxNo = selectLog.getString("tax_no");
        param.put("taxNo", taxNo);

        // Batches whose number begins with the tax number, with both non-blank, go to
        // NewHolytaxAsyncDeductSelectService instead, and this method returns before taking any
        // lock.
        if (StringUtils.isNotBlank(taxNo) && StringUtils.isNotBlank(batchNo) && batchNo.startsWith(taxNo)) {
            HolytaxAsyncDeductSelectService holytaxAsyncDeductSelectService = new NewHolytaxAsyncDeductSelectService();
            holytaxAsyncDeductSelectService.querySelectResult(selectLog);
            return;
        }
        String billType = selectLog.getString("bill_type");
        param.put("billType", billType);

        // The key holds the batch number, so different batches proceed in parallel while the same
        // batch is handled by at most one instance at a time; a failed tryLock means nothing is
        // done and nothing is saved on this call.
        String key = "rim.rpaasyncdeduct-" + batchNo;
        try (DLock lock = DLock.create(key, "rpaasyncdeduct.lock")) {
            // 单一实例的锁。其它不用等待
            if (lock.tryLock()) {
                try {
                    // An empty ledger map stops processing before any remote call, and only the
                    // log's description is saved.
                    Map<String, DynamicObject> selectAccountMap = getSelectAccount(batchNo, billType);
                    if (CollectionUtils.isEmpty(selectAccountMap)) {
                        LOGGER.info("没有查询到勾选台账数据:{}-{}", taxNo, batchNo);
                        selectLog.set("description",
                            ResManager.loadKDString("没有查询到勾选台账数据", "LqAsyncDeductSelectService_0",
                                "imc-rim-common", new Object[0]));
                        SaveServiceHelper.save(new DynamicObject[] {selectLog});
                        return;
                    }
                    // doSelect builds a NewEtaxDeductService for the log's organisation and passes
                    // batchNo, taxNo and billType to gxInvoicesQuery.
                    JSONObject queryResult = doSelect(orgId, param);
                    List<DynamicObject> updateAccountList = new ArrayList<>(8);
                    // Three outcomes are handled: data present, a known "handling" error code, or
                    // any other non-null reply; a null reply matches no branch, so nothing is
                    // saved and the batch is simply queried again on a later call.
                    if (queryResult != null && queryResult.get("data") != null) {
                        JSONObject data = queryResult.getJSONObject("data");
                        // If the data value does not yield a JSON object, only the log description
                        // is saved and the ledger is left as it was.
                        if (data == null) {
                            LOGGER.info("没有返回data数据:{}-{}", taxNo, batchNo);
                            selectLog.set("description",
                                ResManager.loadKDString("没有返回data数据", "LqAsyncDeductSelectService_1", "imc-rim-common",
                                    new Object[0]));
                            SaveServiceHelper.save(new DynamicObject[] {selectLog});
                            return;
                        }
                        String taxPeriodResult = data.getString("taxPeriod");
                        JSONArray successArray = data.getJSONArray("success");
                        JSONArray failArray = data.getJSONArray("fail");
                        // Counts come straight from the reply arrays, so 3 success and 1 fail
                        // entries give 3 and 1 even when some of them match no ledger row.
                        selectLog.set("success_num",
                            !CollectionUtils.isEmpty(successArray) ? successArray.size() : 0);
                        selectLog.set("fail_num", !CollectionUtils.isEmpty(failArray) ? failArray.size() : 0);
                        // With both arrays empty the method returns without saving, so the counts
                        // just set on the log stay in memory only and handle_status keeps its
                        // earlier value.
                        if (CollectionUtils.isEmpty(successArray) && CollectionUtils.isEmpty(failArray)) {
                            return;
                        }
                        // 有勾选结果则标记正常执行
                        selectLog.set("handle_status", "1");
                        JSONArray updateSelectInvoiceArray = new JSONArray();
                        JSONObject success = null;
                        JSONObject example = null;
                        String deductionPurpose = "";
                        if (!CollectionUtils.isEmpty(successArray)) {
                            for (int i = 0; i < successArray.size(); i++) {
                                success = successArray.getJSONObject(i);
                                String invoiceCode = success.getString("invoiceCode");
                                if (invoiceCode == null) {
                                    invoiceCode = "";
                                }
                                // This key has to be built exactly as the keys of selectAccountMap
                                // are, so a null invoice code becomes "" and is trimmed first;
                                // changing either side alone breaks every match.
                                String mapKey = getBillNo(invoiceCode.trim(), success.getString("invoiceNo"),
                                    billType, success.getDate("invoiceDate"));
                                DynamicObject updateAccount = selectAccountMap.get(mapKey);
                                if (updateAccount == null) {
                                    // 按票号未匹配到时，再按电子发票号码查找台账
                                    updateAccount = getAccountByElectronicNo(selectAccountMap, success.getString("invoiceNo"));
                                    if (updateAccount == null) {
                                        // Success entries that match no ledger row by either
                                        // lookup are skipped without logging and are not deducted
                                        // from success_num.
                                        continue;
                                    }
                                }
                                // deductionPurpose is overwritten on every matched row, so after
                                // the loop it holds the last matched row's value, and that value
                                // is what updateInvoiceData receives for the whole array.
                                deductionPurpose = updateAccount.getString("deduction_purpose");
                                // The pair's left value becomes authenticate_flag and its right
                                // value is the fallback deduction_purpose when the reply row has
                                // none.
                                Pair<String, String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(deductionPurpose);
                                // 获取处理结果
                                updateAccount.set("handle_status", "1");
                                // select_result is taken from the reply row itself, unlike the
                                // recording flow below, which always writes "1".
                                updateAccount.set("select_result", success.getString("selectResult"));
                                updateAccount.set("description", getSelectMsg(success));
                                updateAccount.set("update_time", new Date());
                                // 更新属期
                                if (StringUtils.isNotBlank(success.getString("taxPeriod"))) {
                                    // The ledger's period is only replaced when the reply row
                                    // carries one, parsed with the yyyyMM pattern.
                                    updateAccount.set("tax_period", DateUtils.stringToDate(success.getString("taxPeriod"), "yyyyMM"));
                                }
                                updateAccount.set("select_time", success.getDate("selectDate"));
                                updateAccountList.add(updateAccount);
                                // Every matched ledger row is updated, but only rows with a serial
                                // number produce an invoice update entry.
                                if (StringUtils.isNotEmpty(updateAccount.getString("serial_no"))) {
                                    example = new JSONObject();
                                    example.put("serial_no", updateAccount.getString("serial_no"));
                                    example.put("invoice_type", DynamicObjectUtil.getDynamicObjectLongValue(updateAccount.get("invoice_type")));
                                    if (StringUtils.isNotEmpty(success.getString("deductionPurpose"))) {
                                        example.put("deduction_purpose", success.getString("deductionPurpose"));
                                    } else {
                                        example.put("deduction_purpose", deductionPurposeMap.getRight());
                                    }
                                    // effective_tax_amount is sent only for bill type "1" and only
                                    // when total_tax_amount is above zero; null, zero or negative
                                    // amounts leave the key out.
                                    if ("1".equals(billType)) {
                                        BigDecimal effectiveTaxAmount = updateAccount.getBigDecimal("total_tax_amount");
                                        if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                                            example.put("effective_tax_amount", effectiveTaxAmount);
                                        }
                                    }
                                    // 使用查询结果的属期
                                    if (StringUtils.isNotBlank(success.getString("taxPeriod"))) {
                                        example.put("tax_period", success.getString("taxPeriod"));
                                    } else {
                                        example.put("tax_period", StringUtils.isNotBlank(taxPeriodResult) ? taxPeriodResult : taxPeriod);
                                    }
                                    example.put("authenticate_flag", deductionPurposeMap.getLeft());
                                    example.put("select_time", success.getString("selectDate"));
                                    example.put("cancel_select_type", updateAccount.getString("select_opera_type"));
                                    example.put("not_deductible_type", updateAccount.getString("not_deductible_type"));
                                    setUpdateInvoiceData(example, updateAccount, success, deductionPurpose);
                                    updateSelectInvoiceArray.add(example);
                                }
                            }
                            // 更新发票勾选状态和勾选信息
                            updateInvoiceData(taxNo, updateSelectInvoiceArray, deductionPurpose);
                        }
                        // 处理失败勾选台账数据
                        Map<String, String> serialNoStatusMap = getFailStatusMap(failArray, selectAccountMap, updateAccountList, "", billType);
                        // 勾选结果和描述更新到主日志
                        selectLog.set("description", null);
                        updateMainSaveLog(serialNoStatusMap, selectLog, updateAccountList);
                    } else if (queryResult != null && CommonUtils.isMatchErrcodes(queryResult,
                        ErrorType.ETAX_HANDLING.getCode(),ErrorType.ETAX_HANDLING_1.getCode())) {
                        // 第三方仍返回处理中，只更新主日志描述
                        String description = subDescription(queryResult.getString("description"));
                        selectLog.set("description", description);
                        SaveServiceHelper.save(new DynamicObject[] {selectLog});
                    } else if (queryResult != null) {
                        // 其他异常情况统一按失败处理
                        String description = subDescription(queryResult.getString("description"));
                        // A null fail array plus the reply's description lets getFailStatusMap
                        // fail the whole batch; fail_num then equals the number of ledger rows,
                        // not a reply count.
                        Map<String, String> serialNoStatusMap = getFailStatusMap(null, selectAccountMap, updateAccountList, description, billType);
                        // 勾选结果和描述更新到主日志
                        selectLog.set("success_num", 0);
                        selectLog.set("fail_num", selectAccountMap.size());
                        selectLog.set("description", description);
                        selectLog.set("handle_status", "2");
                        updateMainSaveLog(serialNoStatusMap, selectLog, updateAccountList);
                    }
                } catch (Exception e) {
                    // Any exception is logged and swallowed, and whatever was not saved before it
                    // is lost for this call; the finally block still releases the lock.
                    LOGGER.error("rpa异步查询勾选结果失败:" + batchNo, e);
                } finally {
                    // 释放锁
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 查询异步入账结果
     *
     * @param selectLog 异步日志
     */
    @Override
    public void queryRecordedCommitResult(DynamicObject selectLog) {
        // Reads the same batch fields as the selection flow, with operate_type added, which is
        // only passed through to the recording query.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(selectLog.get("org"));
        String batchNo = selectLog.getString("batch_no");
        String taxNo = selectLog.getString("tax_no");
        String billType = selectLog.getString("bill_type");
        String operateType = selectLog.getString("operate_type");


        // A different key prefix from the selection flow, so a selection poll and a recording poll
        // of the same batch do not block each other.
        String key = "rim.etax-recorded-commit-" + batchNo;
        // The channel type comes from the tax number and picks the DeductService; with no service
        // for it, the method returns before locking and leaves the log unchanged.
        String dktype = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
        if (deductService == null) {
            LOGGER.info("该组织的收票通道不支持入账提交结果查询, 税号：{}", taxNo);
            return;
        }
        // 分布式锁
        try (DLock lock = DLock.create(key, "queryRecordedCommitResult.lock")) {
            // 单一实例的锁。其它不用等待
            if (lock.tryLock()) {
                try {
                    Map<String, DynamicObject> selectAccountMap = getSelectAccount(batchNo, billType);
                    if (CollectionUtils.isEmpty(selectAccountMap)) {
                        LOGGER.info("rpa-没有查询到勾选台账数据:{}-{}", taxNo, batchNo);
                        selectLog.set("description",
                            ResManager.loadKDString("没有查询到勾选台账数据", "LqAsyncDeductSelectService_0",
                                "imc-rim-common", new Object[0]));
                        SaveServiceHelper.save(new DynamicObject[] {selectLog});
                        return;
                    }
                    JSONObject param = new JSONObject();
                    param.put("batchNo", batchNo);
                    param.put("taxNo", taxNo);
                    param.put("billType", billType);
                    param.put("operateType", operateType);

                    // Unlike querySelectResult, success is judged with ResultContant.isSuccess,
                    // not by whether data is present.
                    JSONObject queryResult = deductService.queryRecordedCommitResult(param);

                    List<DynamicObject> updateAccountList = new ArrayList<>(8);
                    List<JSONObject> updateInvoiceList = new ArrayList<>(8);
                    // A failed reply splits three ways: handling or timeout codes only refresh
                    // description and update_time; other non-null replies fail every ledger row; a
                    // null reply returns with nothing saved.
                    if (queryResult == null || !ResultContant.isSuccess(queryResult)) {
                        if (queryResult != null && CommonUtils.isMatchErrcodes(queryResult,
                            ErrorType.STATUS_HANDLING.getCode(), ErrorType.STATUS_TIMEOUT.getCode(),
                            ErrorType.ETAX_HANDLING.getCode(), ErrorType.ETAX_HANDLING_1.getCode())) {
                            // 第三方仍返回处理中或超时，只更新主日志描述
                            String description = subDescription(queryResult.getString("description"));
                            selectLog.set("description", description);
                            selectLog.set("update_time", new Date());
                            SaveServiceHelper.save(new DynamicObject[] {selectLog});
                        } else if (queryResult != null) {
                            // 其他异常情况统一按失败处理
                            String description = subDescription(queryResult.getString("description"));
                            // A null fail array with the error description makes
                            // getFailRecordedAccount cover every ledger row of the batch.
                            Map<String, String> failRecordedAccount = getFailRecordedAccount(null, selectAccountMap, updateAccountList, description, billType);
                            // 勾选结果和描述更新到主日志
                            selectLog.set("success_num", 0);
                            selectLog.set("fail_num", selectAccountMap.size());
                            selectLog.set("description", description);
                            selectLog.set("handle_status", "2");
                            selectLog.set("update_time", new Date());
                            // 处理失败入账台账数据
                            saveAccountRecorded(failRecordedAccount, selectLog, updateAccountList);
                        }
                        return;
                    }
                    JSONObject data = queryResult.getJSONObject("data");
                    if (data == null) {
                        LOGGER.info("rpa-没有返回data数据:{}-{}", taxNo, batchNo);
                        selectLog.set("description",
                            ResManager.loadKDString("没有返回data数据", "LqAsyncDeductSelectService_1", "imc-rim-common",
                                new Object[0]));
                        SaveServiceHelper.save(new DynamicObject[] {selectLog});
                        return;
                    }
                    JSONArray successArray = data.getJSONArray("success");
                    JSONArray failArray = data.getJSONArray("fail");
                    selectLog.set("success_num",
                        !CollectionUtils.isEmpty(successArray) ? successArray.size() : 0);
                    // A missing fail array writes the string "0" here, whereas success_num gets
                    // the integer 0.
                    selectLog.set("fail_num", !CollectionUtils.isEmpty(failArray) ? failArray.size() : "0");

                    // With no entries in either array the method returns without saving, as in the
                    // selection flow.
                    if (CollectionUtils.isEmpty(successArray) && CollectionUtils.isEmpty(failArray)) {
                        return;
                    }
                    JSONArray updateSelectInvoiceArray = new JSONArray();
                    JSONObject success = null;
                    String deductionPurpose = "";

                    if (!CollectionUtils.isEmpty(successArray)) {
                        LOGGER.info("rpa-税局入账，存在成功数据，size: {}", successArray.size());
                        for (int i = 0; i < successArray.size(); i++) {
                            success = successArray.getJSONObject(i);
                            String invoiceCode = success.getString("invoiceCode");
                            if (invoiceCode == null) {
                                invoiceCode = "";
                            }
                            String mapKey = getBillNo(invoiceCode.trim(), success.getString("invoiceNo"),
                                billType, success.getDate("invoiceDate"));
                            DynamicObject updateAccount = selectAccountMap.get(mapKey);
                            if (updateAccount == null) {
                                // 按票号未匹配到时，再按电子发票号码查找台账
                                updateAccount = getAccountByElectronicNo(selectAccountMap, success.getString("invoiceNo"));
                                if (updateAccount == null) {
                                    continue;
                                }
                            }
                            // The ledger's deduction purpose is what later becomes
                            // tax_recorded_status on the invoice update entry, and like the
                            // selection flow only the last matched value survives the loop.
                            deductionPurpose = updateAccount.getString("deduction_purpose");
                            updateAccount.set("handle_status", "1");
                            // Every matched success row is set to select_result "1" whatever the
                            // reply row says.
                            updateAccount.set("select_result", "1");
                            updateAccount.set("description", subDescription(success.getString("description")));
                            updateAccount.set("update_time", new Date());
                            updateAccountList.add(updateAccount);

                            // These two identifiers from the reply are carried in the invoice
                            // update entry along with the channel type and the ledger's
                            // select_time.
                            String mxuuid = success.getString("mxuuid");
                            String rzuuid = success.getString("rzuuid");

                            if (StringUtils.isNotEmpty(updateAccount.getString("serial_no"))) {
                                // 组装发票入账更新信息
                                JSONObject example = new JSONObject();
                                example.put("dktype", dktype);
                                example.put("serial_no", updateAccount.getString("serial_no"));
                                example.put("select_time", updateAccount.getDate("select_time"));
                                example.put("tax_recorded_status", deductionPurpose);
                                example.put("mxuuid", mxuuid);
                                example.put("rzuuid", rzuuid);
                                updateInvoiceList.add(example);
                            }
                        }
                        // 更新发票入账状态
                        updateSuccessRecordedInfo(updateInvoiceList);
                    }
                    // 处理获取结果失败的数据
                    Map<String, String> failRecordedAccount = null;
                    if (!CollectionUtils.isEmpty(failArray)) {
                        LOGGER.info("rpa-税局入账，存在失败数据，size: {}", failArray.size());
                        failRecordedAccount = getFailRecordedAccount(failArray, selectAccountMap, updateAccountList, "", billType);
                    }
                    // 更新异步日志
                    selectLog.set("description", null);
                    selectLog.set("update_time", new Date());
                    // The status depends only on whether the reply listed any success entry,
                    // matched or not: 2 success and 1 fail give "1", while 0 success and 2 fail
                    // give "2".
                    selectLog.set("handle_status", !CollectionUtils.isEmpty(successArray) ? "1" : "2");
                    LOGGER.info("handle_status {}", selectLog.getString("handle_status"));
                    // 保存异步日志和入账台账数据
                    saveAccountRecorded(failRecordedAccount, selectLog, updateAccountList);
                } catch (Exception e) {
                    LOGGER.error("查询发票入账提交结果,结果失败:" + batchNo, e);
                } finally {
                    // 释放锁
                    lock.unlock();
                }
            }
        }
    }

    /**
     * 获取失败的勾选台账信息并标记状态
     *
     * @param failArray       异步接口返回的失败结果
     * @param selectAccountMap  异步待获取结果的批次台账
     * @param updateAccountList 成功和失败的勾选台账需要更新到数据库的集合
     * @param description       对应描述
     */
    private void getFailSelectAccount(JSONArray failArray, Map<String, DynamicObject> selectAccountMap, List<DynamicObject> updateAccountList,
        String description, String billType) {
        // Two modes: with fail entries, only the matched ledger rows are updated, each with its
        // own reply description; without them, every ledger row gets the shared description, but
        // only if no row has been collected yet.
        if (!CollectionUtils.isEmpty(failArray)) {
            for (int i = 0; i < failArray.size(); i++) {
                JSONObject fail = failArray.getJSONObject(i);
                // Here the invoice code is passed exactly as returned, with no null replacement or
                // trimming before the key is built.
                String mapKey = getBillNo(fail.getString("invoiceCode"), fail.getString("invoiceNo"), billType, fail.getDate("invoiceDate"));
                DynamicObject updateAccount = selectAccountMap.get(mapKey);
                if (updateAccount == null) {
                    updateAccount = getAccountByElectronicNo(selectAccountMap, fail.getString("invoiceNo"));
                    if (updateAccount == null) {
                        continue;
                    }
                }
                // Failed rows also get handle_status "1", the same value used for success rows in
                // this class.
                updateAccount.set("handle_status", "1");
                updateAccount.set("description", subDescription(fail.getString("description")));
                updateAccount.set("update_time", new Date());
                updateAccountList.add(updateAccount);
            }
        } else if (updateAccountList.isEmpty()) {
            for (Map.Entry<String, DynamicObject> entry : selectAccountMap.entrySet()) {
                DynamicObject failAccount = entry.getValue();
                failAccount.set("handle_status", "1");
                failAccount.set("description", subDescription(description));
                failAccount.set("update_time", new Date());
                updateAccountList.add(failAccount);
            }
        }

    }

    /**
     * 保存日志、台账、发票信息，同事务
     * @param updateInvoiceList
     * @param selectLog
     * @param updateAccountList
     */
    private void save(List<JSONObject> updateInvoiceList, DynamicObject selectLog, List<DynamicObject> updateAccountList) {
        // TX.required wraps every save below in one transaction; any Throwable marks it for
        // rollback and is rethrown, so invoices, their type-specific rows, the log and the ledger
        // are committed together or not at all.
        try (TXHandle h = TX.required()) {
            try {
                //发票更新入账状态
                if (null != updateInvoiceList && updateInvoiceList.size() > 0) {
                    //批量反查
                    Map<String, JSONObject> serialNoMap = updateInvoiceList.stream().collect(Collectors.toMap(t -> t.getString("serial_no"), t -> t, (k1, k2) -> k1));
                    QFilter invoiceFilter = new QFilter("serial_no", "in", serialNoMap.keySet());
                    // Only invoices whose serial number is in the map are loaded, so each loaded
                    // row always finds its entry in serialNoMap below.
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"), new QFilter[] {invoiceFilter});
                    Map<Long, List<DynamicObject>> invoiceDynamicObjectMap = new HashMap<>(8);
                    if (dynamicObjects != null && dynamicObjects.length > 0) {
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            JSONObject jsonObject = serialNoMap.get(dynamicObject.getString("serial_no"));
                            String taxRecordedStatus = jsonObject.getString("tax_recorded_status");
                            dynamicObject.set("tax_recorded_status", taxRecordedStatus);
                            // Status "06" also clears the recording purpose and time, and the
                            // type-specific row below gets the same treatment.
                            if ("06".equals(taxRecordedStatus)) {
                                dynamicObject.set("tax_recorded_purpose", "");
                                dynamicObject.set("tax_recorded_time", null);
                            }
                            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
                            String serialNo = dynamicObject.getString("serial_no");
                            // Each invoice type maps to its own entity, which is looked up by
                            // serial number to get the id of the row to update.
                            String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
                            QFilter serialNOFilter = new QFilter("serial_no", "=", serialNo);
                            DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[] {serialNOFilter});
                            // With no type-specific row, the case is only logged; the main invoice
                            // row is still updated and saved.
                            if (idObject == null) {
                                LOGGER.info(String.format(ResManager.loadKDString("发票号码：%1$s，对应的业务子表不存在数据", "TaxRecordedEditPlugin_10", "imc-rim-formplugin", new Object[0]), dynamicObject.getString("invoice_no")));
                            } else {
                                DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
                                invoiceDynamicObject.set("tax_recorded_status", taxRecordedStatus);
                                if ("06".equals(taxRecordedStatus)) {
                                    invoiceDynamicObject.set("tax_recorded_purpose", "");
                                    invoiceDynamicObject.set("tax_recorded_time", null);
                                }
                                String recordedMxUuid = invoiceDynamicObject.getString("recorded_mxuuid");
                                String recordedRzUuid = invoiceDynamicObject.getString("recorded_rzuuid");
                                // The reply's mxuuid and rzuuid replace the stored pair only when
                                // either stored value is blank; a row that already has both keeps
                                // them.
                                if (StringUtils.isBlank(recordedMxUuid) || StringUtils.isBlank(recordedRzUuid)) {
                                    invoiceDynamicObject.set("recorded_mxuuid", jsonObject.getString("mxuuid"));
                                    invoiceDynamicObject.set("recorded_rzuuid", jsonObject.getString("rzuuid"));
                                }
                                // Rows are grouped by invoice type so that each save call below
                                // only receives objects of a single entity.
                                if (invoiceDynamicObjectMap.containsKey(invoiceType)) {
                                    List<DynamicObject> dynamicObjects1 = invoiceDynamicObjectMap.get(invoiceType);
                                    dynamicObjects1.add(invoiceDynamicObject);
                                } else {
                                    List<DynamicObject> dynamicObjects1 = new ArrayList<>(1);
                                    dynamicObjects1.add(invoiceDynamicObject);
                                    invoiceDynamicObjectMap.put(invoiceType, dynamicObjects1);
                                }
                            }
                        }
                        for (List<DynamicObject> dynamicObjectList : invoiceDynamicObjectMap.values()) {
                            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
                        }
                        // The main invoice rows are saved after all type-specific rows, inside the
                        // same transaction.
                        SaveServiceHelper.save(dynamicObjects);
                    }
                }
                // 保存异步日志
                SaveServiceHelper.save(new DynamicObject[] {selectLog});
                //保存勾选台账
                SaveServiceHelper.save(updateAccountList.toArray(new DynamicObject[updateAccountList.size()]));
            } catch (Throwable e) {
                LOGGER.error("勾选日志/台账失败", e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 调用第三方接口查询异步结果
     *
     * @param orgId 组织ID
     * @param param 接口参数
     */
    @Override
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        // A new service is created on each call for the given organisation; the query's reply is
        // returned as is, and null handling is left to the callers above.
        DeductService deductService = new NewEtaxDeductService(orgId);
        return deductService.gxInvoicesQuery(param);
    }
}
