/*
 * Answers a query on one asynchronous select batch from its log record. If the log's handle_status
 * is not yet final, it first asks a channel-specific async select service to query the channel,
 * which may update the same log object. If the status is still not final, it returns a handling
 * reply carrying the log's description. Otherwise it reads the batch's rim_select_account rows,
 * splits them into success and fail lists, and records the built result on the log through
 * updateSelectLogStatus.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductQueryService;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;

/**
 * 异步勾选结果查询：未完成的批次先按通道查询一次勾选结果，完成后按勾选台账返回每张发票的结果
 */
public class AsyncSelectQueryServiceImpl extends AsyncDeductQueryService {

    /**
     * Every field listed here is read in the loop of getResult; a field added to the output must
     * also be added here or the query will not return it.
     */
    private static final String ACCOUNT_FIELDS = "serial_no,invoice_type,invoice_code,invoice_no,electronic_no,invoice_date,"
            + "select_result,description,deduction_purpose,select_time,tax_period";

    @Override
    public JSONObject getResult(DynamicObject selectLog) {
        if (!isFinished(selectLog)) {
            String dkType = DeductionConstant.getDkType(selectLog.getString("tax_no"));
            // The dk type is derived from the tax number: "5" picks the Lq service, "4" the
            // NewEtax service, and any other value, null included, the Holytax service.
            AsyncDeductSelectService selectService = "5".equals(dkType) ? new LqAsyncDeductSelectService()
                    : "4".equals(dkType) ? new NewEtaxAsyncDeductSelectService() : new HolytaxAsyncDeductSelectService();
            selectService.querySelectResult(selectLog);
            // The status is checked again because querySelectResult writes handle_status onto this
            // same selectLog. For example, a Holytax handling or timeout answer only sets the
            // description, so the caller gets that description as a handling reply.
            if (!isFinished(selectLog)) {
                return getHandlingResult(selectLog.getString("description"));
            }
        }
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        // Only accounts whose batch_no matches the log are read, ordered by id, so success and
        // fail keep that order.
        DynamicObjectCollection accounts = QueryServiceHelper.query("rim_select_account", ACCOUNT_FIELDS,
                new QFilter("batch_no", "=", selectLog.getString("batch_no")).toArray(), "id");
        for (DynamicObject account : accounts) {
            JSONObject invoice = new JSONObject();
            invoice.put("serialNo", account.getString("serial_no"));
            invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(DynamicObjectUtil.getDynamicObjectLongValue(account.get("invoice_type"))));
            invoice.put("invoiceCode", account.getString("invoice_code"));
            invoice.put("invoiceNo", account.getString("invoice_no"));
            invoice.put("etaxInvoiceNo", account.getString("electronic_no"));
            invoice.put("invoiceDate", DateUtils.format(account.getDate("invoice_date"), "yyyyMMdd"));
            invoice.put("deductionPurpose", account.getString("deduction_purpose"));
            String selectResult = account.getString("select_result");
            // Only select_result "1" counts as success; every other value, empty or null included,
            // goes to the fail list with its code.
            if ("1".equals(selectResult)) {
                invoice.put("selectTime", DateUtils.format(account.getDate("select_time")));
                invoice.put("taxPeriod", DateUtils.format(account.getDate("tax_period"), "yyyyMM"));
                success.add(invoice);
            } else {
                String description = account.getString("description");
                invoice.put("selectResult", selectResult);
                // An account without its own description falls back to the display name of its
                // select_result code in the rim_select_account combo.
                invoice.put("description", StringUtils.isNotEmpty(description) ? description
                        : MetadataUtil.getComboItemName("rim_select_account", "select_result", selectResult));
                fail.add(invoice);
            }
        }
        JSONObject data = new JSONObject();
        data.put("taskNo", selectLog.getString("task_no"));
        data.put("success", success);
        data.put("fail", fail);
        // totalElement always equals the number of account rows read.
        data.put("totalElement", success.size() + fail.size());
        JSONObject result = ResultContant.createSuccessJSONObject(data);
        // The log's current handle_status is passed back unchanged, so this step records the
        // result without moving the status.
        updateSelectLogStatus(selectLog, result, selectLog.getString("handle_status"));
        return result;
    }

    /**
     * Only "1" and "2" count as finished. The Holytax query sets "1" after a successful answer and
     * "2" after a final failure.
     */
    private static boolean isFinished(DynamicObject selectLog) {
        String handleStatus = selectLog.getString("handle_status");
        return "1".equals(handleStatus) || "2".equals(handleStatus);
    }
}
