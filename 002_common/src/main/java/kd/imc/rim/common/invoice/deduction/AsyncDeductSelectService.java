/*
 * Base class for tax-bureau channels that fetch deduction-selection results asynchronously and
 * write them back to selection logs, selection accounts and invoice rows. Logs with handle_status
 * "3" for the given batch numbers are loaded and each is passed to the abstract querySelectResult.
 * Helpers match returned failure entries to account rows by a code/number key, falling back to the
 * electronic number, and collect serial_no-to-status maps for restoring invoice state. The save
 * methods then restore invoice status and persist the log and account rows inside one required
 * transaction. A second path updates or rolls back tax-recorded status on the main invoice table
 * and its per-type detail tables.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 异步获取勾选结果基类
 */
public abstract class AsyncDeductSelectService {
    /**
     * Shared by every subclass, because getLog is keyed on this base class rather than on the
     * concrete channel class.
     */
    private static Log LOGGER = LogFactory.getLog(AsyncDeductSelectService.class);
    /**
     * Column list read from rim_select_log by getSelectLogObjects; it is public so subclasses and
     * callers can load logs with the same fields.
     */
    public static final String SELECT_FILEDS = "batch_no,tax_period,org,tax_no,total_num,success_num,fail_num,handle_status,create_time,update_time,bill_type," +
            "handle_num,description,task_no,async_flag,result_json,result_json_tag,operate_type,select_type," +
            "statistics_status";

    /**
     * Column list read from rim_select_account by getSelectAccount; a field missing here cannot be
     * read or updated on the loaded account rows.
     */
    private static final String SELECT_ACCOUNT_FILEDS = "serial_no,invoice_type,invoice_code,invoice_no,handle_status," +
            "select_result,update_time,deduction_purpose,pre_authenticate_flag,select_status,invoice_date,not_deductible_type," +
            "total_tax_amount,effective_tax_amount,select_time,tax_period,description,org," +
            "invoice_amount,electronic_no,agric_partial_amount,agric_partial_taxamount,select_opera_type";


    /**
     * 根据批次号异步获取勾选结果
     */
    public void queryAsyncSelectResultByBatchNo(List<String> batchNoList) {
        // Runs the batch query on a pool thread that carries the current request context, so the
        // caller gets no result and sees no exception from the query.
        ThreadPools.executeOnceIncludeRequestContext("AsyncSelectResultByBatchNoRun", () -> querySelectResultByBatchNo(batchNoList));
    }

    /**
     * Returns null, not an empty array, when the filter array is null or empty, so callers must
     * check for null before iterating.
     */
    public static DynamicObject[] getSelectLogObjects(QFilter[] qFilters) {
        if (ObjectUtils.isEmpty(qFilters)) {
            return null;
        }
        return BusinessDataServiceHelper.load("rim_select_log", SELECT_FILEDS, qFilters);
    }

    /**
     * 根据批次号获取勾选结果
     */
    public void querySelectResultByBatchNo(List<String> batchNoList) {
        // Only logs with handle_status "3" for the listed batches are loaded, so logs in any other
        // status are not queried again here.
        QFilter qFilter = new QFilter("batch_no", "in", batchNoList);
        QFilter qFilter2 = new QFilter("handle_status", "=", "3");
        DynamicObject[] dynamicObjects = getSelectLogObjects(new QFilter[]{qFilter, qFilter2});
        // Guards against the null that getSelectLogObjects can return as well as an empty result.
        if (!ObjectUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                querySelectResult(dynamicObject);
            }
        }
    }

    /**
     * 各个税局自己查询最新的抵扣结果
     */
    public abstract void querySelectResult(DynamicObject dynamicObject);

    /**
     * Passes the serial_no-to-flag map with "0" to updateMainInvoiceSelecting; a null or empty map
     * makes no call at all.
     */
    protected void recoverMainInvoiceStatus(Map<String, String> serialNoStatusMap) {
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            LOGGER.info("恢复勾选中状态:{}", serialNoStatusMap);
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            operateService.updateMainInvoiceSelecting(serialNoStatusMap, "0");
        }
    }

    /**
     * Uses an empty bill type, so the keys never include the invoice date.
     */
    protected Map<String, DynamicObject> getSelectAccount(String batchNo) {
        return getSelectAccount(batchNo, "");
    }

    /**
     * Builds the lookup map for one batch, keyed the same way getBillNo keys the tax-bureau
     * results. If two account rows produce the same key, the later row replaces the earlier one.
     */
    protected Map<String, DynamicObject> getSelectAccount(String batchNo, String billType) {
        QFilter qFilter = new QFilter("batch_no", "=", batchNo);
        DynamicObject[] selectAccounts = BusinessDataServiceHelper.load("rim_select_account", SELECT_ACCOUNT_FILEDS, qFilter.toArray());
        //处理批次中的发票子表数据
        Map<String, DynamicObject> selectAccountMap = new HashMap<>(selectAccounts.length);
        // The billType given here must match the one later passed to getFailRecordedAccount or
        // getFailStatusMap, or the lookup keys will not line up and every match falls through to
        // the electronic-number search.
        for (DynamicObject selectAccount : selectAccounts) {
            String billNo = getBillNo(selectAccount.getString("invoice_code"), selectAccount.getString("invoice_no"),billType,selectAccount.getDate("invoice_date"));
            selectAccountMap.put(billNo, selectAccount);
        }
        return selectAccountMap;
    }

    /**
     * Key without a bill type or date, equal to the plain code/number group key.
     */
    protected String getBillNo(String invoiceCode, String invoiceNo) {
        return getBillNo(invoiceCode, invoiceNo,"",null);
    }

    /**
     * 获取数据唯一标识
     **/
    protected String getBillNo(String invoiceCode, String invoiceNo,String billType,Date invoiceDate) {
        // For bill type "2" the formatted invoice date is appended to the code/number key, so two
        // invoices with the same code and number but different dates get separate keys. Any other
        // bill type, including null, uses the code/number key alone.
        if("2".equals(billType)){
            return CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo) + DateUtils.format(invoiceDate);
        }
        return CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
    }

    /**
     * Linear scan over the account values that returns the first row whose electronic_no equals
     * the given number. It returns null when the map is empty or the number is empty.
     */
    protected DynamicObject getAccountByElectronicNo(Map<String, DynamicObject> selectAccountMap, String electronicNo) {
        if (ObjectUtils.isEmpty(selectAccountMap) || StringUtils.isEmpty(electronicNo)) {
            return null;
        }
        for (DynamicObject dynamicObject : selectAccountMap.values()) {
            if (StringUtils.equals(electronicNo, dynamicObject.getString("electronic_no"))) {
                return dynamicObject;
            }
        }
        return null;
    }

    /**
     * Marks failed accounts for a recorded-type request. Each failure entry is matched by key, or
     * else by electronic number; entries that match nothing are skipped. A matched row gets
     * handle_status "1" and its select_result from entryResult, and it is added to
     * updateAccountList. When failArray is empty and updateAccountList is still empty, every
     * account in the batch is failed with select_result "31" and the given description. When
     * failArray is empty but the list already holds rows, nothing changes and an empty map is
     * returned.
     */
    public Map<String, String> getFailRecordedAccount(JSONArray failArray, Map<String, DynamicObject> selectAccountMap,
                                                      List<DynamicObject> updateAccountList, String description,String billType) {
        Map<String, String> serialNoStatusMap = Maps.newHashMap();
        if (!CollectionUtils.isEmpty(failArray)) {
            for (int i = 0; i < failArray.size(); i++) {
                JSONObject fail = failArray.getJSONObject(i);
                String mapKey = getBillNo(fail.getString("invoiceCode"), fail.getString("invoiceNo"),billType,fail.getDate("invoiceDate"));
                DynamicObject updateAccount = selectAccountMap.get(mapKey);
                if (null == updateAccount) {
                    // 电子发票没有发票号码 取数电发票号码
                    updateAccount = getAccountByElectronicNo(selectAccountMap, fail.getString("invoiceNo"));
                }
                if (null == updateAccount) {
                    continue;
                }
                // 更新发票勾选结果
                updateAccount.set("handle_status", "1");
                updateAccount.set("description", fail.getString("description"));
                updateAccount.set("select_result", fail.getString("entryResult"));
                updateAccount.set("update_time", new Date());
                // If two failure entries match the same account row, that row is added to the list
                // twice.
                updateAccountList.add(updateAccount);
                setFailInvoiceRecorded(serialNoStatusMap, updateAccount);
            }
        } else if (updateAccountList.isEmpty()) {
            for (Map.Entry<String, DynamicObject> entry : selectAccountMap.entrySet()) {
                DynamicObject failAccount = entry.getValue();
                failAccount.set("handle_status", "1");
                failAccount.set("select_result", "31");
                failAccount.set("description", description);
                failAccount.set("update_time", new Date());
                updateAccountList.add(failAccount);
                setFailInvoiceRecorded(serialNoStatusMap, failAccount);
            }
        }
        return serialNoStatusMap;
    }

    /**
     * Accounts without a serial_no are left out of the map. An empty pre_authenticate_flag
     * defaults to "01", and that value is what recoverMainInvoiceRecordedStatus writes as
     * tax_recorded_status when this map is passed to saveAccountRecorded.
     */
    private void setFailInvoiceRecorded(Map<String, String> serialNoStatusMap, DynamicObject failAccount) {
        if (StringUtils.isNotEmpty(failAccount.getString("serial_no"))) {
            String preAuthenticateFlag = failAccount.getString("pre_authenticate_flag");
            if (StringUtils.isEmpty(preAuthenticateFlag)) {
                preAuthenticateFlag = "01";
            }
            serialNoStatusMap.put(failAccount.getString("serial_no"), preAuthenticateFlag);
        }
    }


    /**
     * Joins or opens a required transaction. It restores the invoices' selecting status first,
     * then saves the log, then saves the accounts. Any throwable marks the transaction for
     * rollback and is rethrown, so these writes are undone together and the caller still sees the
     * failure.
     */
    protected void save(DynamicObject selectLog, List<DynamicObject> updateAccountList, Map<String, String> serialNoStatusMap) {
        try (TXHandle txHandle = TX.required()) {
            try {
                recoverMainInvoiceStatus(serialNoStatusMap);
                SaveServiceHelper.save(new DynamicObject[]{selectLog});
                SaveServiceHelper.save(updateAccountList.toArray(new DynamicObject[updateAccountList.size()]));
            } catch (Throwable throwable) {
                LOGGER.error("勾选日志/台账失败", throwable);
                txHandle.markRollback();
                throw throwable;
            }
        }
    }

    /**
     * Same matching and whole-batch fallback as getFailRecordedAccount, with three differences:
     * select_result comes from selectResult, the description comes from getSelectMsg, and the
     * flags come from setFailInvoiceStatus instead of defaulting to "01".
     */
    public Map<String, String> getFailStatusMap(JSONArray failArray, Map<String, DynamicObject> selectAccountMap,
                                                List<DynamicObject> updateAccountList, String description,String billType) {
        Map<String, String> serialNoStatusMap = Maps.newHashMap();
        if (!CollectionUtils.isEmpty(failArray)) {
            for (int i = 0; i < failArray.size(); i++) {
                JSONObject fail = failArray.getJSONObject(i);
                String mapKey = getBillNo(fail.getString("invoiceCode"), fail.getString("invoiceNo"),billType,fail.getDate("invoiceDate"));
                DynamicObject updateAccount = selectAccountMap.get(mapKey);
                if (null == updateAccount) {
                    // 电子发票没有发票号码 取数电发票号码
                    updateAccount = getAccountByElectronicNo(selectAccountMap, fail.getString("invoiceNo"));
                }
                if (null == updateAccount) {
                    continue;
                }
                // 更新发票勾选结果
                String selectResult = fail.getString("selectResult");
                // Collapses any selectResult with the prefix "8-" to the bare code. For example,
                // "8-12" is stored as "8" and "81" is stored unchanged.
                if (StringUtils.isNotEmpty(selectResult) && selectResult.startsWith("8-")) {
                    selectResult = "8";
                }
                updateAccount.set("handle_status", "1");
                updateAccount.set("select_result", selectResult);
                updateAccount.set("description", getSelectMsg(fail));
                updateAccount.set("update_time", new Date());
                updateAccountList.add(updateAccount);
                setFailInvoiceStatus(serialNoStatusMap, updateAccount);
            }
        } else if (updateAccountList.isEmpty()) {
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

    /**
     * Same transactional order as save, but it also stamps update_time on the log before saving
     * it.
     */
    public void updateMainSaveLog(Map<String, String> serialNoStatusMap, DynamicObject selectLog, List<DynamicObject> updateAccountList) {
        try (TXHandle txHandle = TX.required()) {
            try {
                recoverMainInvoiceStatus(serialNoStatusMap);
                selectLog.set("update_time", new Date());
                SaveServiceHelper.save(new DynamicObject[]{selectLog});
                SaveServiceHelper.save(updateAccountList.toArray(new DynamicObject[updateAccountList.size()]));
            } catch (Throwable throwable) {
                LOGGER.error("勾选日志/台账失败", throwable);
                txHandle.markRollback();
                throw throwable;
            }
        }
    }

    /**
     * Keeps at most the first 100 characters; a 150-character text becomes 100 characters, and
     * null or blank input is returned unchanged.
     */
    protected String subDescription(String description) {
        if (StringUtils.isNotBlank(description) && description.length() > 100) {
            description = description.substring(0, 100);
        }
        return description;
    }

    /**
     * Prefers the entry's own description. If that is empty, it uses the display name of the
     * select_result combo item whose value equals selectResult. The result is cut to 100
     * characters, and a null entry gives an empty string.
     */
    protected String getSelectMsg(JSONObject fail){
        if (fail == null) {
            return "";
        }
        String msg = fail.getString("description");
        if(StringUtils.isEmpty(msg)){
            msg = MetadataUtil.getComboItemName("rim_select_account", "select_result", fail.getString("selectResult"));
        }
        if (StringUtils.isNotBlank(msg) && msg.length() > 100) {
            msg = msg.substring(0, 100);
        }
        return msg;
    }

    /**
     * Same transaction pattern as save, but it rolls back the recorded status on the invoice
     * tables instead of restoring the selecting status.
     */
    public void saveAccountRecorded(Map<String, String> serialNoStatusMap, DynamicObject selectLog, List<DynamicObject> updateAccountList) {
        try (TXHandle txHandle = TX.required()) {
            try {
                recoverMainInvoiceRecordedStatus(serialNoStatusMap);
                SaveServiceHelper.save(new DynamicObject[]{selectLog});
                SaveServiceHelper.save(updateAccountList.toArray(new DynamicObject[updateAccountList.size()]));
            } catch (Throwable throwable) {
                LOGGER.error("勾选日志/台账失败", throwable);
                txHandle.markRollback();
                throw throwable;
            }
        }
    }

    /**
     * 恢复：主表、子表、log 入账状态
     */
    private void recoverMainInvoiceRecordedStatus(Map<String, String> serialNoStatusMap) {
        // Only invoices of the current tenant whose serial_no is a map key and whose
        // tax_recorded_status is "11" are loaded. Each one gets its status from the map, and
        // matching detail rows in the per-type entity get the same value.
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            LOGGER.info("入账申请失败：回滚入账状态:{}", serialNoStatusMap);
            QFilter invoiceFilter = new QFilter("serial_no", "in", serialNoStatusMap.keySet());
            String tenantNo = TenantUtils.getTenantNo();
            QFilter filterTenant = new QFilter("tenant_no", "=", tenantNo);
            //入账处理中的发票才需要更新入账状态
            QFilter taxRecordedStatusFilter = new QFilter("tax_recorded_status", "in", "11");
            //-----------------------加载数据
            DynamicObject[] mainDynamicObjects = BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"),
                    new QFilter[]{invoiceFilter, taxRecordedStatusFilter, filterTenant});
            // Nothing is loaded, so no save and no log entry happens.
            if (mainDynamicObjects == null || mainDynamicObjects.length == 0) {
                LOGGER.info("不存在需要回滚入账状态的发票数据");
                return;
            }
            if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
                // Groups serial numbers by invoice_type_id, because detail rows live in a
                // different entity for each type. getOrDefault followed by put stores the new list
                // the first time a type is seen.
                Map<Long, List<String>> typeMap = new HashMap<>(8);
                for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                    String serialNo = mainDynamicObject.getString("serial_no");
                    Long typeId = mainDynamicObject.getLong("invoice_type_id");
                    List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                    list.add(serialNo);
                    typeMap.put(typeId, list);
                    // 主表状态处理
                    mainDynamicObject.set("tax_recorded_status", serialNoStatusMap.getOrDefault(mainDynamicObject.getString("serial_no"), "01"));
                    mainDynamicObject.set("modifytime", new Date());
                }
                // The detail tables are saved before the main table, all in one required
                // transaction, so a failure in any save rolls back every row.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                            if (ObjectUtils.isEmpty(entry)) {
                                continue;
                            }
                            // The entity name is resolved from the invoice type id, so each detail
                            // load is scoped to that type's serial numbers.
                            String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                            DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                            if (ArrayUtils.isEmpty(invoiceList)) {
                                continue;
                            }
                            for (DynamicObject bodyDynamicObject : invoiceList) {
                                // 发票子表
                                bodyDynamicObject.set("tax_recorded_status", serialNoStatusMap.getOrDefault(bodyDynamicObject.getString("serial_no"), "01"));
                                bodyDynamicObject.set("modifytime", new Date());
                            }
                            // 发票子表保存
                            SaveServiceHelper.save(invoiceList);
                        }
                        // 发票主表保存
                        SaveServiceHelper.save(mainDynamicObjects);
                        // log表失败日志
                        ThreadPools.executeOnceIncludeRequestContext("AsyncDeductSelectService.saveRecordedInvoiceLog1", () -> saveLogRecordedFail(serialNoStatusMap));
                    } catch (Throwable throwable) {
                        // 异常回滚
                        txHandle.markRollback();
                        // Marks the rollback and rethrows, so the outer saveAccountRecorded
                        // transaction also sees the failure and rolls back.
                        throw throwable;
                    }
                }
            }
        }
    }

    /**
     * log表失败日志
     */
    private void saveLogRecordedFail(Map<String, String> serialNoStatusMap) {
        // Writes one tax_recorded log entry per serial number. Each entry holds the localized
        // operation label, the status applied (default "01") and the current request's trace id.
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            for (String serialNo : serialNoStatusMap.keySet()) {
                JSONObject info = new JSONObject();
                info.put("opeateType", ResManager.loadKDString("恢复入账处理中的入账状态", "AsyncDeductSelectService_0", "imc-rim-common"));
                info.put("tax_recorded_status", serialNoStatusMap.getOrDefault(serialNo, "01"));
                info.put("traceId", RequestContext.get().getTraceId());
                InvoiceLog.insert("tax_recorded", serialNo, info.toJSONString());
            }
        }
    }

    /**
     * 更新入账数据
     */
    public void updateSuccessRecordedInfo(List<JSONObject> updateInvoiceList) {
        LOGGER.info("入账申请成功，更新入账参数:" + updateInvoiceList);
        if (null != updateInvoiceList && updateInvoiceList.size() > 0) {
            // If the same serial_no appears more than once, the first JSON object is kept and
            // later ones are ignored.
            Map<String, JSONObject> serialNoMap = updateInvoiceList.stream().collect(Collectors.toMap(t -> t.getString("serial_no"), t -> t, (k1, k2) -> k1));
            QFilter invoiceFilter = new QFilter("serial_no", "in", serialNoMap.keySet());
            String tenantNo = TenantUtils.getTenantNo();
            QFilter filterTenant = new QFilter("tenant_no", "=", tenantNo);
            //-----------------------加载数据
            DynamicObject[] mainDynamicObjects = BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"),
                    new QFilter[]{invoiceFilter, filterTenant});
            if (mainDynamicObjects == null || mainDynamicObjects.length == 0) {
                LOGGER.info("不存在需要更新税局入账的发票数据");
                return;
            }
            if (mainDynamicObjects != null && mainDynamicObjects.length > 0) {
                Map<Long, List<String>> typeMap = new HashMap<>(8);
                for (DynamicObject mainDynamicObject : mainDynamicObjects) {
                    String serialNo = mainDynamicObject.getString("serial_no");
                    Long typeId = mainDynamicObject.getLong("invoice_type_id");
                    List<String> list = typeMap.getOrDefault(typeId, new ArrayList<>(8));
                    list.add(serialNo);
                    typeMap.put(typeId, list);
                    // 主表状态处理
                    JSONObject jsonObject = serialNoMap.get(mainDynamicObject.getString("serial_no"));
                    // Each loaded row's serial_no is a key of serialNoMap, so jsonObject here
                    // comes from the filtered set.
                    setRecordedInfo(mainDynamicObject, jsonObject);
                }
                try (TXHandle txHandle = TX.required()) {
                    try {
                        for (Map.Entry<Long, List<String>> entry : typeMap.entrySet()) {
                            if (ObjectUtils.isEmpty(entry)) {
                                continue;
                            }
                            String entity = InputInvoiceTypeEnum.getEntity(entry.getKey());
                            DynamicObject[] invoiceList = InvoiceQueryService.loadAllBySerialNo(entity, tenantNo, entry.getValue());
                            if (ArrayUtils.isEmpty(invoiceList)) {
                                continue;
                            }
                            for (DynamicObject bodyDynamicObject : invoiceList) {
                                JSONObject jsonObject = serialNoMap.get(bodyDynamicObject.getString("serial_no"));
                                setRecordedInfo(bodyDynamicObject, jsonObject);
                                // A stored uuid pair is replaced only when one side is blank and
                                // the incoming value for that side is not. When that happens, both
                                // fields are overwritten. For example, a stored mxuuid "A" with a
                                // blank rzuuid, plus incoming "B" and "C", ends with mxuuid "B"
                                // and rzuuid "C".
                                String recordedMxUuid = bodyDynamicObject.getString("recorded_mxuuid");
                                String recordedRzUuid = bodyDynamicObject.getString("recorded_rzuuid");
                                if ((StringUtils.isBlank(recordedMxUuid) && StringUtils.isNotBlank(jsonObject.getString("mxuuid")))
                                        || (StringUtils.isBlank(recordedRzUuid) && StringUtils.isNotBlank(jsonObject.getString("rzuuid")))) {
                                    bodyDynamicObject.set("recorded_mxuuid", jsonObject.getString("mxuuid"));
                                    bodyDynamicObject.set("recorded_rzuuid", jsonObject.getString("rzuuid"));
                                }
                            }
                            // 发票子表保存
                            SaveServiceHelper.save(invoiceList);
                        }
                        // 发票主表保存
                        SaveServiceHelper.save(mainDynamicObjects);
                        // log表成功日志
                        ThreadPools.executeOnceIncludeRequestContext("AsyncDeductSelectService.saveRecordedInvoiceLog2", () -> saveLogRecordedSuccess(serialNoMap));
                    } catch (Throwable throwable) {
                        // 异常回滚
                        txHandle.markRollback();
                        throw throwable;
                    }
                }
            }
        }
    }

    /**
     * log表日志
     */
    private void saveLogRecordedSuccess(Map<String, JSONObject> serialNoStatusMap) {
        if (!CollectionUtils.isEmpty(serialNoStatusMap)) {
            String traceId = RequestContext.get().getTraceId();
            for (Map.Entry<String, JSONObject> entry : serialNoStatusMap.entrySet()) {
                JSONObject info = new JSONObject();
                String serialNo = entry.getKey();
                JSONObject example = entry.getValue();
                info.put("opeateType", ResManager.loadKDString("入账成功，更新入账状态", "AsyncDeductSelectService_1", "imc-rim-common"));
                info.put("tax_recorded_status", example.getString("tax_recorded_status"));
                info.put("select_time", example.getDate("select_time"));
                info.put("traceId", traceId);
                InvoiceLog.insert("tax_recorded", serialNo, info.toJSONString());
            }
        }
    }

    /**
     * 设置入账内容
     */
    private void setRecordedInfo(DynamicObject mainDynamicObject, JSONObject jsonObject) {
        // The status is copied into both tax_recorded_status and tax_recorded_purpose. A dktype of
        // "4" sets the recorded time from select_time. A dktype of "5" sets the recorded period
        // from select_time and, if lqTaxRecordedTime is present, sets the recorded time by parsing
        // it with the pattern yyyyMMdd.
        String dktype = jsonObject.getString("dktype");
        String taxRecordedStatus = jsonObject.getString("tax_recorded_status");
        mainDynamicObject.set("tax_recorded_status", taxRecordedStatus);
        mainDynamicObject.set("tax_recorded_purpose", taxRecordedStatus);
        if("4".equals(dktype)){
            mainDynamicObject.set("tax_recorded_time", jsonObject.getDate("select_time"));
        }
        if("5".equals(dktype)){
            mainDynamicObject.set("tax_recorded_period", jsonObject.getDate("select_time"));
            if(StringUtils.isNotBlank(jsonObject.getString("lqTaxRecordedTime"))){
                mainDynamicObject.set("tax_recorded_time",DateUtils.stringToDate(jsonObject.getString("lqTaxRecordedTime"),"yyyyMMdd"));
            }
        }
        // This check runs after the dktype branches, so status "06" always ends with an empty
        // purpose and null time and period, whatever dktype set.
        if ("06".equals(taxRecordedStatus)) {
            //取消入账，清空状态及成功日期
            mainDynamicObject.set("tax_recorded_purpose", "");
            mainDynamicObject.set("tax_recorded_time", null);
            mainDynamicObject.set("tax_recorded_period", null);
        }
        // modifytime is stamped on every call, for both main and detail rows.
        mainDynamicObject.set("modifytime", new Date());
    }

    /**
     * Default for channels without recorded-commit support: it only logs, and subclasses that
     * support it override this method.
     */
    public void queryRecordedCommitResult(DynamicObject selectLog) {
        LOGGER.info("该组织的收票通道暂不支持税局入账操作");
    }

    /**
     * Default returns null; channels that perform selection override it.
     */
    protected JSONObject doSelect(Long orgId, JSONObject param) {
        return null;
    }

    /**
     * No-op hook that subclasses override to copy success data onto an account row.
     */
    public void setUpdateInvoiceData(JSONObject example, DynamicObject updateAccount, JSONObject successJson, String deductibleMode) {
    }

    /**
     * 更新发票勾选信息
     */
    public void updateInvoiceData(String taxNo, JSONArray updateInvoiceArray, String deductibleMode) {
        // Delegates to the batch update in DeductInvoiceOperateService, passing the tax number
        // last.
        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
        deductInvoiceOperateService.updateBatchSelectedInvoice(updateInvoiceArray, deductibleMode, taxNo);
    }

    /**
     * Derives the status to restore for a failed account without a serial_no-less row ever
     * entering the map. An empty pre_authenticate_flag, or a flag of "5", is replaced by "0" when
     * select_status is "1" and by "1" otherwise. For example, flag "5" with select_status "1"
     * stores "0", while flag "2" is stored as is.
     */
    public void setFailInvoiceStatus(Map<String, String> serialNoStatusMap, DynamicObject failAccount) {
        if (StringUtils.isNotEmpty(failAccount.getString("serial_no"))) {
            String preAuthenticateFlag = failAccount.getString("pre_authenticate_flag");
            if (StringUtils.isEmpty(preAuthenticateFlag) || "5".equals(preAuthenticateFlag)) {
                preAuthenticateFlag = "1".equals(failAccount.getString("select_status")) ? "0" : "1";
            }
            serialNoStatusMap.put(failAccount.getString("serial_no"), preAuthenticateFlag);
        }
    }
}
