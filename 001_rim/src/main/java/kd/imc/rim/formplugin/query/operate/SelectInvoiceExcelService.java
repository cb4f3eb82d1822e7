/*
 * Handles the rows of an uploaded list for the select operation. saveRows matches each row by
 * invoice code and number against rim_invoice and rejects invoices whose authenticate_flag is
 * already set. It submits the rest as one selection request through
 * DeductOperateService.selectInvoice. Rows that match nothing or are rejected go to failList with
 * a reason, and afterSave shows a result itself only when nothing was submitted.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 引入清单勾选：上传的清单（发票代码、发票号码）匹配本地发票后提交勾选（与发票勾选相同的登录勾选流程）；
 * 模板下载与查看引入结果同引入发票。
 */
public class SelectInvoiceExcelService extends ImportOperateService {

    /**
     * Fields loaded for each matched invoice: authenticate_flag, invoice_code and invoice_no are
     * read here, and the whole record goes to DeductionConstant.createSelectJson.
     */
    private static final String SELECT_FIELDS = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,"
            + "total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,invoice_status,deduction_purpose,"
            + "not_deductible_type,saler_name,saler_tax_no,electronic_no,invoice_risk_level";

    public SelectInvoiceExcelService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected int saveRows(List<JSONObject> rows, JSONArray failList) {
        Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        Long invoiceType = BigDecimalUtil.transDecimal(customParams.get("invoicetype")).longValue();
        // Query type and invoice type come from the page's custom parameters; a missing query type
        // is passed on as an empty string when choosing the deduction purpose.
        String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType == null ? "" : queryType.toString());
        Map<String, JSONObject> rowMap = new HashMap<>(rows.size());
        for (JSONObject row : rows) {
            // Keys combine the trimmed code with the number, so a row without a code can still
            // match an invoice without a code. A later row with the same code and number replaces
            // the earlier one, which is then neither submitted nor reported.
            rowMap.put(CommonUtils.getInvoiceCodeNoGroup(StringUtils.trimToEmpty(row.getString("invoice_code")), row.getString("invoice_no")), row);
        }
        JSONArray invoices = new JSONArray();
        // The query filters only by number, so invoices that share a number but carry another code
        // find no key in rowMap and are skipped.
        QFilter filter = new QFilter("invoice_no", "in", rows.stream().map(r -> r.getString("invoice_no")).toArray());
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", SELECT_FIELDS, filter.toArray())) {
            // remove is used instead of get, so each row is consumed by at most one invoice and
            // whatever stays in rowMap afterwards is unmatched.
            JSONObject row = rowMap.remove(CommonUtils.getInvoiceCodeNoGroup(StringUtils.trimToEmpty(invoice.getString("invoice_code")),
                    invoice.getString("invoice_no")));
            if (row == null) {
                continue;
            }
            String authenticateFlag = invoice.getString("authenticate_flag");
            // Only an empty flag, 0 or 4 may be selected; any other value puts the row in failList
            // with the message about already selected or certified invoices.
            if (StringUtils.isNotEmpty(authenticateFlag) && !"0".equals(authenticateFlag) && !"4".equals(authenticateFlag)) {
                failList.add(failRow(row, ResManager.loadKDString("勾选中、已勾选或者已认证的发票不能勾选", "SelectInvoiceExcelService_0", "imc-rim-formplugin")));
                continue;
            }
            invoices.add(DeductionConstant.createSelectJson(invoice, deductionPurpose));
        }
        for (JSONObject row : rowMap.values()) {
            failList.add(failRow(row, ResManager.loadKDString("未找到发票", "SelectInvoiceExcelService_1", "imc-rim-formplugin")));
        }
        if (!invoices.isEmpty()) {
            // The request carries OPERATE_TYPE_SELECT and the invoice type, and deduct_title is
            // cached with this operation's item name before the selection starts.
            JSONObject param = DeductionConstant.getSelectParamJson(queryType, OPERATE_TYPE_SELECT, invoiceType);
            param.put("invoices", invoices);
            plugin.getPageCache().put("deduct_title", getItemName(type));
            new DeductOperateService(OPERATE_TYPE_SELECT, RequestContext.get().getOrgId(), plugin).selectInvoice(param, Boolean.TRUE, null);
        }
        // Returns the number of invoices submitted, not the number the selection later confirms.
        return invoices.size();
    }

    /**
     * 有发票提交勾选时由勾选流程展示结果，否则展示匹配失败的结果
     */
    @Override
    protected void afterSave(int success, JSONArray failList) {
        if (success == 0) {
            // The message shows zero successes and every failed row.
            ViewUtil.showMessage(plugin, getItemName(type), "", 0, failList.size());
        }
    }
}
