/*
 * Handles an API request that sets the tax-bureau entry (recorded) status of stored invoices.
 * getResult validates the request. buildParam then matches each requested invoice against
 * rim_invoice by serial number or by invoice code and number, and stores the converted records
 * under convertInvoiceList. The request JSON is shared state: buildParam, getResult and
 * startInvokeRecorded read and write operateType, dktype and taskNo on it, so the order of calls
 * matters. Results go to TaxRecordedOperateService.saveRecordedLog, invoices placed in the success
 * list get one batch status update, and the caller receives only a generated task number.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;
import kd.imc.rim.formplugin.recorded.TaxRecordedOperateService;

public class RecordedInvoiceService extends AbstractFpdkService {

    /**
     * 日志记录
     */
    private static Log LOGGER = LogFactory.getLog(RecordedInvoiceService.class);


    /**
     * Passed with the config key invoice_recorded_apply_size to
     * InvoiceDownloadConstant.getPageSizeFromConfig, which yields the largest number of invoices
     * one request may carry.
     */
    private static final int MAX_SIZE = 500;


    /**
     * The type value is kept in the inherited type field.
     */
    public RecordedInvoiceService(String type) {
        this.type = type;
    }

    /**
     * Throws MsgException when parameters are invalid, when no requested invoice matches a stored
     * one, or when the buyer's receiving channel has no entry service.
     */
    @Override
    public ApiResult getResult(JSONObject reqObject) {
        LOGGER.info("入账申请，入参：{}", reqObject);
        checkParam(reqObject);
        String buyTaxNo = reqObject.getString("taxNo");
        String nextEntryMarkStatus = reqObject.getString("nextEntryMarkStatus");
        // asyncFlag, api and the new taskNo are written into the request before the later steps
        // run, because those steps copy fields from reqObject into their service parameters and
        // failure records.
        reqObject.put("asyncFlag", "1");
        reqObject.put("api", "1");
        String taskNo = UUID.randomUUID();
        reqObject.put("taskNo", taskNo);

        //构建请求参数
        buildParam(reqObject);


        List<JSONObject> invoices = (List<JSONObject>) reqObject.get("convertInvoiceList");
        // Empty here means none of the requested serial numbers or invoice numbers matched a
        // stored invoice.
        if (CollectionUtils.isEmpty(invoices)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("所传的发票参数有误，无法在发票云查找到对应数据", "RecordedInvoiceService_0", "imc-rim-formplugin", new Object[0]));
        }
        String operateType = reqObject.getString("operateType");

            // dktype is derived from the buyer tax number and put on the request, because
            // startInvokeRecorded reads it from there to choose how to call the service.
            String dktype = DeductionConstant.getDkType(buyTaxNo);
            reqObject.put("dktype", dktype);
            DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
            if (deductService == null) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("该组织的收票通道不支持税局入账操作", "TaxRecordedOperateService_4", "imc-rim-formplugin", new Object[0]));
            }
            List<JSONObject> resultList = new ArrayList<>(1);

            // Keyed by the invoice code/number group. When two converted invoices share a key, the
            // merge function (k1, k2) -> k2 keeps the later one.
            Map<String, JSONObject> originalInvoiceMap = new HashMap<>(1);
            originalInvoiceMap.putAll(invoices.stream().collect(Collectors.toMap(k -> {
                String invoiceCode = k.getString("invoiceCode");
                String invoiceNo = k.getString("invoiceNo");
                return CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
            }, v -> v, (k1, k2) -> k2)));
            // Built with the operateType that buildParam set. The else branch passes its own
            // per-group operateType to saveRecordedLog instead.
            TaxRecordedOperateService taxRecordedOperateService = new TaxRecordedOperateService(operateType, null);
            List<JSONObject> successInvoiceList = new ArrayList<>(1);
            // 06 sends all invoices in one pass with operateType recorded_revoke, as set by
            // buildParam.
            if ("06".equals(nextEntryMarkStatus)) {
                startInvokeRecorded(invoices, deductService, reqObject, resultList);

                //记录并更新入账日志
                if (resultList != null && resultList.size() > 0) {
                    // successInvoiceList is passed in here and later drives the batch status
                    // update.
                    taxRecordedOperateService.saveRecordedLog(resultList, originalInvoiceMap, operateType, successInvoiceList);
                }

            } else {
                // For 02 and 03, invoices are split by hasRecorded. Group 0 is committed and every
                // other group is updated, each in its own pass.
                Map<String, List<JSONObject>> hasRecordedMap = invoices.stream().collect(Collectors.groupingBy(t -> t.getString("hasRecorded")));
                for (Map.Entry<String, List<JSONObject>> entry : hasRecordedMap.entrySet()) {
                    String hasRecorded = entry.getKey();
                    List<JSONObject> inviceList = entry.getValue();
                    if ("0".equals(hasRecorded)) {
                        operateType = "recorded_commit";
                        // Written back into reqObject because startInvokeRecorded reads
                        // operateType from the request, not from this local.
                        reqObject.put("operateType", operateType);

                    } else {
                        operateType = "recorded_update";
                        reqObject.put("operateType", operateType);
                    }
                    startInvokeRecorded(entry.getValue(), deductService, reqObject, resultList);
                    //记录并更新入账日志
                    if (resultList != null && resultList.size() > 0) {
                        taxRecordedOperateService.saveRecordedLog(resultList, originalInvoiceMap, operateType, successInvoiceList);
                    }
                    // Cleared after each group so the next group's saveRecordedLog call does not
                    // log this group's results a second time.
                    resultList.clear();
                }

            }
            if (!CollectionUtils.isEmpty(successInvoiceList)) {
                // The ids of invoices in successInvoiceList are updated in one batch, with 11
                // written to tax_recorded_status.
                RecordedConstant.batchUpateInvoiceMain(successInvoiceList.stream().map(t -> t.getLong("id")).collect(Collectors.toList()), null, null, null, "11", "tax_recorded_status");
            }
            //拼接返回参数
            JSONObject result = ResultContant.createSuccessJSONObject();
            // The response carries only taskNo and asyncFlag. Per-invoice outcomes go through
            // saveRecordedLog, not into this reply.
            JSONObject data = new JSONObject();
            data.put("taskNo", taskNo);
            data.put("asyncFlag", "1");
            result.put("data", data);
            return RimApiHelper.convertApiResult(result);

    }

    /**
     * Checks each invoice with checkRecordedInvoiceParam for the request's operateType. It adds
     * one failure record for the rejected invoices to resultList, then passes the accepted ones
     * and the same resultList to invokeRecordSplit.
     */
    private void startInvokeRecorded(List<JSONObject> invoices, DeductService deductService, JSONObject reqParam, List<JSONObject> resultList) {
        String operateType = reqParam.getString("operateType");
        List<JSONObject> invoiceFailList = new ArrayList<>(1);
        List<JSONObject> checkedInvoiceList = new ArrayList<>(1);
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.get(i);
            JSONObject checkResult = deductService.checkRecordedInvoiceParam(invoice, operateType);
            if (!ResultContant.isSuccess(checkResult)) {
                // The check's errcode and description are copied onto the invoice so the failure
                // record shows why each one was rejected.
                invoice.put("errcode", checkResult.get("errcode"));
                invoice.put("description", checkResult.get("description"));
                invoiceFailList.add(invoice);
            } else {
                checkedInvoiceList.add(invoice);
            }
        }
        if (!CollectionUtils.isEmpty(invoiceFailList)) {
            JSONObject failResult = new JSONObject();
            // The failure record is a copy of the request fields with a param-error result. The
            // rejected list replaces the request's own invoices array under the invoices key.
            failResult.putAll(reqParam);

            JSONObject checkFailResult = new JSONObject();
            checkFailResult.put("errcode", ErrorType.PARAM_ERROR.getCode());
            checkFailResult.put("description", ResManager.loadKDString("发票入账--参数校验失败，详情请看勾选台账记录", "RecordedInvoiceService_2", "imc-rim-formplugin", new Object[0]));
            failResult.put("result", checkFailResult);
            failResult.put("invoices", invoiceFailList);
            resultList.add(failResult);
        }
        // If every invoice was rejected, no service call is made and resultList holds only the
        // failure record.
        if (CollectionUtils.isEmpty(checkedInvoiceList)) {
            LOGGER.info("不存在满足调用rpa入账接口的数据");
            return;
        }
        String dktype = reqParam.getString("dktype");
        // Only taskNo, taxNo, operateType and api are forwarded. dktype and nextEntryMarkStatus
        // are added per branch below.
        JSONObject param = new JSONObject();
        param.put("taskNo", reqParam.getString("taskNo"));
        param.put("taxNo", reqParam.getString("taxNo"));
        param.put("operateType", operateType);
        param.put("api", "1");

        TaxRecordedOperateService taxRecordedOperateService = new TaxRecordedOperateService(operateType, null);
        StringBuilder message = new StringBuilder();
        // dktype 5 sends all accepted invoices in one invokeRecordSplit call. dktype 4 splits them
        // by nextEntryMarkStatus. Any other dktype makes no call for them.
        if ("5".equals(dktype)) {
            param.put("dktype", "5");
            taxRecordedOperateService.invokeRecordSplit(deductService, checkedInvoiceList, param, 0, 0, message, resultList);
        } else if ("4".equals(dktype)) {
            Map<String, List<JSONObject>> taxRecordedPurposeMap = checkedInvoiceList.stream().collect(Collectors.groupingBy(t -> t.getString("nextEntryMarkStatus")));
            for (Map.Entry<String, List<JSONObject>> etaxEntry : taxRecordedPurposeMap.entrySet()) {
                JSONObject paramNewEtax = new JSONObject();
                // Each group gets its own copy of param so one group's nextEntryMarkStatus does
                // not carry into the next call.
                paramNewEtax.putAll(param);
                paramNewEtax.put("dktype", "4");
                paramNewEtax.put("nextEntryMarkStatus", etaxEntry.getKey());
                taxRecordedOperateService.invokeRecordSplit(deductService, etaxEntry.getValue(), paramNewEtax, 0, 0, message, resultList);
            }
        }
    }

    /**
     * Entries with a serialNo are loaded in one batch query. Entries without a serialNo but with
     * an invoiceNo are looked up one at a time. Entries with neither are ignored.
     */
    private void buildParam(JSONObject reqObject) {
        String nextEntryMarkStatus = reqObject.getString("nextEntryMarkStatus");
        String operateType = "06".equals(nextEntryMarkStatus) ? "recorded_revoke" : "recorded_update";
        reqObject.put("operateType", operateType);
        List<JSONObject> request = (List<JSONObject>) reqObject.get("invoices");
        List<JSONObject> invoiceList = new ArrayList<>(1);
        // When serial numbers repeat, the first request entry is kept.
        Map<String, JSONObject> serialNoMap = request.stream().filter(t -> StringUtils.isNotBlank(t.getString("serialNo"))).collect(Collectors.toMap(t -> t.getString("serialNo"), t -> t, (k1, k2) -> k1));
        List<JSONObject> invoiceNoList = request.stream().filter(t -> StringUtils.isBlank(t.getString("serialNo"))).filter(t -> StringUtils.isNotBlank(t.getString("invoiceNo"))).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(serialNoMap)) {
            QFilter serialNoFilter = new QFilter("serial_no", "in", serialNoMap.keySet());

            DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("rim_invoice",
                    "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date",
                    new QFilter[]{serialNoFilter});
            for (DynamicObject dynamicObject : invoiceArr) {
                JSONObject requestInvoice = serialNoMap.get(dynamicObject.getString("serial_no"));
                if (requestInvoice != null) {
                    // The top-level nextEntryMarkStatus is copied onto the matched request entry,
                    // which createRecordedSingle receives. A null result from it drops the
                    // invoice.
                    requestInvoice.put("nextEntryMarkStatus", nextEntryMarkStatus);
                    JSONObject invoice = RecordedConstant.createRecordedSingle(dynamicObject, operateType, requestInvoice);
                    if (invoice != null) {
                        invoiceList.add(invoice);
                    }
                }
            }
        }
        // Collects serial numbers already matched. The per-number lookups below exclude these, so
        // a stored invoice is added once. For example, two requests for the same number without a
        // serialNo yield that invoice once, not twice.
        Set<String> serialNoSet = new HashSet<>(1);
        if (!CollectionUtils.isEmpty(serialNoMap.keySet())) {
            serialNoSet.addAll(serialNoMap.keySet());
        }
        if (!CollectionUtils.isEmpty(invoiceNoList)) {
            // Keyed by code/number group, with the first entry kept on duplicates. Matches are
            // found by the stored record's code and number.
            Map<String, JSONObject> invoiceNoMap = invoiceNoList.stream().collect(Collectors.toMap(t -> CommonUtils.getInvoiceCodeNoGroup(t.getString("invoiceCode"), t.getString("invoiceNo")), t -> t, (k1, k2) -> k1));
            for (JSONObject jsonObject : invoiceNoList) {
                String invoiceNo = jsonObject.getString("invoiceNo");
                String invoiceCode = jsonObject.getString("invoiceCode");
                QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
                QFilter invoiceCodeFilter = null;
                QFilter notInSerialNoFilter = null;
                // invoice_code is filtered only when the request supplies one.
                if (StringUtils.isNotBlank(invoiceCode)) {
                    invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
                }
                if (!CollectionUtils.isEmpty(serialNoSet)) {
                    notInSerialNoFilter = new QFilter("serial_no", "not in", serialNoSet);
                }
                DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("rim_invoice",
                        "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date",
                        new QFilter[]{invoiceNoFilter, invoiceCodeFilter, notInSerialNoFilter});
                if (invoiceObject != null) {
                    JSONObject requestInvoice = invoiceNoMap.get(CommonUtils.getInvoiceCodeNoGroup(invoiceObject.getString("invoice_code"), invoiceObject.getString("invoice_no")));
                    if (requestInvoice != null) {
                        requestInvoice.put("nextEntryMarkStatus", nextEntryMarkStatus);
                        JSONObject invoice = RecordedConstant.createRecordedSingle(invoiceObject, operateType, requestInvoice);
                        // Adding each matched serial number makes later lookups exclude that
                        // stored invoice.
                        if (invoice != null && StringUtils.isNotBlank(invoice.getString("serialNo"))) {
                            serialNoSet.add(invoice.getString("serialNo"));
                        }
                        if (invoice != null) {
                            invoiceList.add(invoice);
                        }
                    }
                }
            }
        }
        reqObject.put("convertInvoiceList", invoiceList);
    }

    /**
     * Rejects a blank request, a blank nextEntryMarkStatus or one outside 02, 03 and 06, an empty
     * invoices array, or more invoices than the configured cap.
     */
    private void checkParam(JSONObject reqObject) {
        if (StringUtils.isBlank(reqObject)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        String nextEntryMarkStatus = reqObject.getString("nextEntryMarkStatus");
        if (StringUtils.isBlank(nextEntryMarkStatus)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("入账状态不能为空", "NewEtaxDeductService_25", "imc-rim-common", new Object[0]));
        }
        checkValue(nextEntryMarkStatus, "nextEntryMarkStatus", new String[]{"02", "03", "06"});
        JSONArray invoiceArray = reqObject.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoiceArray)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票数据不能为空", "GxInvoiceService_47", "imc-rim-formplugin", new Object[0]));
        }
        int size = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_SIZE, "invoice_recorded_apply_size");
        // For example, if the configured size is 500, a request with 501 invoices is rejected and
        // the message states the cap.
        if (invoiceArray.size() > size) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("单次勾选发票数量不能超过%s张", "GxInvoiceService_48", "imc-rim-formplugin", new Object[0]), size));
        }
    }
}
