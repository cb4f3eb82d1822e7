/*
 * Handles the confirm step for agricultural-product invoices. getFormId and getFormParams supply
 * the confirm form and its params. afterReturn takes the returned mode and any edited invoices,
 * reloads the invoices by id, groups them by buyer tax number, and calls agricInvoiceHandle once
 * per tax number through a deduct service. Counts are per invoice: every invoice in a group
 * succeeds or fails with its group's single result. The summary at the end lists an error line for
 * each failed tax number.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 农产品上传确认：在确认页面选择处理方式（deductibleMode 13~17），所选发票按购方税号提交税局农产品处理
 */
public class AgricHandleConfirmOperateService extends RelayInvoiceService {

    /**
     * Columns loaded for each invoice and handed to createSelectJson. agric_handle_status is
     * copied into the JSON separately below.
     */
    private static final String FIELDS = "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,"
            + "total_amount,effective_tax_amount,buyer_tax_no,org,saler_name,saler_tax_no,electronic_no,invoice_risk_level,"
            + "authenticate_flag,deduction_purpose,agric_handle_status";

    public AgricHandleConfirmOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFormId() {
        return "rim_agric_handle_confirm";
    }

    @Override
    protected Map<String, Object> getFormParams(List<Long> ids) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("ids", ids);
        // Forwards this list's own querytype to the confirm form together with the selected ids.
        params.put("querytype", plugin.getView().getFormShowParameter().getCustomParams().get("querytype"));
        return params;
    }

    @Override
    protected boolean afterReturn(Object returnData, List<Long> ids) {
        // The form may return either a bare string or an object. A string is taken as the
        // deductibleMode itself and leaves data empty, so no invoices are overridden. An object is
        // round-tripped through JSON text to get a JSONObject.
        JSONObject data = returnData instanceof String ? new JSONObject() : JSON.parseObject(JSON.toJSONString(returnData));
        String deductibleMode = returnData instanceof String ? (String) returnData : data.getString("deductibleMode");
        // 页面可返回修改后的发票（如部分金额 agricPartialAmount），按流水号覆盖
        Map<String, JSONObject> returnInvoices = new HashMap<>(8);
        JSONArray returnArray = data.getJSONArray("invoices");
        // Overrides are keyed by serialNo. A later entry with the same serial number replaces an
        // earlier one.
        for (int i = 0; returnArray != null && i < returnArray.size(); i++) {
            returnInvoices.put(returnArray.getJSONObject(i).getString("serialNo"), returnArray.getJSONObject(i));
        }
        // LinkedHashMap keeps tax numbers in the order they are first met, so services are called
        // and error lines are written in query order.
        Map<String, JSONArray> taxNoInvoices = new LinkedHashMap<>(4);
        Map<String, Long> taxNoOrg = new HashMap<>(4);
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", FIELDS, new QFilter("id", "in", ids).toArray())) {
            JSONObject json = DeductionConstant.createSelectJson(invoice);
            json.put("agricHandleStatus", invoice.getString("agric_handle_status"));
            JSONObject changed = returnInvoices.get(json.getString("serialNo"));
            if (changed != null) {
                // putAll replaces every key the form sent, not only amounts. Keys the form left
                // out keep the stored values.
                json.putAll(changed);
            }
            // A missing buyer tax number becomes the empty key, which groups all such invoices
            // together. That group always gets the not-configured error below.
            String taxNo = StringUtils.trimToEmpty(json.getString("buyerTaxNo"));
            taxNoInvoices.computeIfAbsent(taxNo, k -> new JSONArray()).add(json);
            // The org of the first invoice seen for a tax number is the one used to build that
            // group's deduct service.
            taxNoOrg.putIfAbsent(taxNo, json.getLong("orgId"));
        }
        int success = 0;
        int fail = 0;
        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, JSONArray> entry : taxNoInvoices.entrySet()) {
            String taxNo = entry.getKey();
            String dkType = DeductionConstant.getDkType(taxNo);
            // No service is built when the tax number or its dkType is empty. A null from the
            // factory is handled the same way.
            DeductService service = StringUtils.isEmpty(taxNo) || StringUtils.isEmpty(dkType) ? null
                    : DeductServiceFactory.newInstanceForDeduct(dkType, taxNoOrg.get(taxNo));
            JSONObject result;
            if (service == null) {
                result = ResultContant.createJSONObject("0010", ResManager.loadKDString("税号未配置收票通道", "AgricHandleConfirmOperateService_0", "imc-rim-formplugin"));
            } else {
                JSONObject param = new JSONObject();
                param.put("taxNo", taxNo);
                param.put("deductibleMode", deductibleMode);
                param.put("invoices", entry.getValue());
                result = service.agricInvoiceHandle(param);
            }
            // For example, groups of 3 and 2 invoices where only the first succeeds give success
            // 3, fail 2, and one message line for the second tax number.
            if (ResultContant.isSuccess(result)) {
                success += entry.getValue().size();
            } else {
                fail += entry.getValue().size();
                // A null result still adds a line, with an empty description after the tax number.
                message.append(taxNo).append('：').append(result == null ? "" : result.getString("description")).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        ViewUtil.showMessage(plugin, getItemName(type), message.toString(), success, fail);
        return false;
    }
}
