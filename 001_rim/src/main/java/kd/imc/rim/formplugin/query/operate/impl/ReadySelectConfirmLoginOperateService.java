/*
 * After the tax bureau login for one tax number, submits the pre-selected deductions in
 * configObj's deductIds for confirmation through ReadyDeductConfirmService. It passes the
 * deductible mode, org and invoice type from the same configObj and caches the result with
 * setOperationResult2Cache.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

/**
 * 提交待确认勾选：登录税局后把税号下预勾选的发票（deductIds）提交勾选确认（ReadyDeductConfirmService）
 */
public class ReadySelectConfirmLoginOperateService extends DeductionLoginOperateService {

    public ReadySelectConfirmLoginOperateService(String type, Long orgId, AbstractFormPlugin plugin) {
        super(type, orgId, plugin);
    }

    public ReadySelectConfirmLoginOperateService(String type, Long orgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        super(type, orgId, plugin, consumer);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        JSONArray invoices = configObj.getJSONArray("invoices");
        String deductIds = configObj.getString("deductIds");
        // The total counts the comma-separated deductIds when present, otherwise the invoices
        // array; for example, "11,12,13" gives 3. It is used only when the result lacks counts.
        int total = StringUtils.isNotEmpty(deductIds) ? deductIds.split(",").length : invoices == null ? 0 : invoices.size();
        JSONObject result;
        if (StringUtils.isNotEmpty(failMsg)) {
            result = ResultContant.createJSONObject(ErrorType.ALl_E_LOGIN_FAIL.getCode(), failMsg);
        } else {
            // The deductIds string is passed unchanged, and the service's own counts are kept
            // whenever it sets both of them.
            result = new ReadyDeductConfirmService().getBatchSelectDeductAndPush(taxNo, deductIds,
                    configObj.getString("deductibleMode"), configObj.getLong("orgId"), configObj.getLong("invoiceType"));
        }
        // 提交前出错时没有成功失败数，按全部失败计
        if (result.get("successNum") == null || result.get("failNum") == null) {
            result.put("successNum", 0);
            result.put("failNum", total);
            // The message is prefixed with the tax number, so failures from different tax numbers
            // can be told apart.
            result.put("message", taxNo + "：" + result.getString("description"));
        }
        setOperationResult2Cache(result);
    }
}
