/*
 * Runs the RelayInvoiceService flow with the rim_add_vouch page. When the page returns, it saves
 * the voucher through VoucherService together with the serial numbers of the selected invoices.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.expense.service.VoucherService;

/**
 * 关联凭证：在凭证页面填写凭证信息（voucherInfo），保存凭证与所选发票的关联并更新发票的入账信息
 */
public class VouchOperateService extends RelayInvoiceService {

    public VouchOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFormId() {
        return "rim_add_vouch";
    }

    @Override
    protected boolean afterReturn(Object returnData, List<Long> ids) {
        // The return data is copied into a JSONObject. If it has no voucherInfo object, it is
        // itself treated as the voucher info and wrapped, so both shapes reach saveVoucher as
        // voucherInfo plus serialNoArray.
        JSONObject param = JSON.parseObject(JSON.toJSONString(returnData));
        if (param.getJSONObject("voucherInfo") == null) {
            JSONObject voucherInfo = param;
            param = new JSONObject();
            param.put("voucherInfo", voucherInfo);
        }
        List<String> serialNos = new ArrayList<>(ids.size());
        // Ids with no rim_invoice record contribute no serial number to the saved link.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no", new QFilter("id", "in", ids).toArray())) {
            serialNos.add(invoice.getString("serial_no"));
        }
        param.put("serialNoArray", serialNos);
        new VoucherService().saveVoucher(param);
        // Returns true unconditionally, so the success tip appears whenever saveVoucher returns
        // without throwing.
        return true;
    }
}
