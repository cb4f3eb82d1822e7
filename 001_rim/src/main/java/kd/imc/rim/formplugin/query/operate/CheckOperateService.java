/*
 * Verifies the selected invoices one at a time. Invoices whose check_status is already 1 count as
 * success without a call. The rest go to InvoiceCollectService.checkInvoice, and an errcode of
 * "0000" counts as success. Each failure adds a line with the invoice's code-number group and the
 * returned description. The summary is then shown and the list refreshed.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票查验：所选未查验发票逐张查验，查验成功的发票入库（InvoiceCollectService.checkInvoice）
 */
public class CheckOperateService extends InvoiceOperateService {

    public CheckOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection rows = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "CheckOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        InvoiceCollectService collectService = new InvoiceCollectService();
        JSONObject businessParam = new JSONObject();
        // The same business param, with isSetUser set to "1", is passed on every check call.
        businessParam.put("isSetUser", "1");
        int success = 0;
        int fail = 0;
        StringBuilder message = new StringBuilder();
        // Invoices are queried by the selected ids. An id no longer in rim_invoice is counted
        // neither as success nor as failure.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice",
                "id,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_amount,check_code,check_status",
                new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray())) {
            // The code-number group is built before the status check but is used only in failure
            // lines.
            String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no"));
            if ("1".equals(invoice.getString("check_status"))) {
                success++;
                continue;
            }
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
            // 二手车、数电票按价税合计查验，其他按不含税金额（为空时取价税合计）
            BigDecimal amount = BigDecimalUtil.transDecimal(invoice.get("invoice_amount"));
            // The three listed types always use total_amount. Any other type uses invoice_amount
            // unless it is zero. For example, an ordinary invoice with invoice_amount 0 is checked
            // with its total_amount, while one with 100 keeps 100.
            if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                    || amount.compareTo(BigDecimal.ZERO) == 0) {
                amount = BigDecimalUtil.transDecimal(invoice.get("total_amount"));
            }
            // The invoice date is formatted as yyyy-MM-dd for the check call.
            JSONObject result = collectService.checkInvoice(invoice.getString("invoice_code"), invoice.getString("invoice_no"),
                    invoiceType, DateUtils.format(invoice.getDate("invoice_date"), "yyyy-MM-dd"), amount,
                    invoice.getString("check_code"), businessParam);
            // Relies on checkInvoice returning a non-null JSON object.
            if ("0000".equals(result.getString("errcode"))) {
                success++;
            } else {
                fail++;
                message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s", "CheckOperateService_1", "imc-rim-formplugin"),
                        codeGroup, result.getString("description"))).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        ViewUtil.showMessage(plugin, getItemName(type), message.toString(), success, fail);
        // The list is refreshed after every run, including runs where everything failed.
        plugin.getView().invokeOperation("refresh");
    }
}
