/*
 * Marks or unmarks the selected invoices for passenger-transport tax deduction. operate checks
 * permission and selection, then asks for confirmation keyed by the type. On Yes, confirmCallBack
 * skips invoices whose type cannot be transport-deducted or that already have the target state. It
 * sends the rest by serial number to DeductInvoiceOperateService and reports the returned success
 * count. The direction depends only on whether the type equals OPERATE_TYPE_TAX_SELECT.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 旅客运输服务税额抵扣 / 撤销抵扣：确认后更新所选发票的运输抵扣状态（1 抵扣，0 撤销）并记录勾选日志
 */
public class DeductTaxOperateService extends InvoiceOperateService {

    public DeductTaxOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        if (!checkPermission()) {
            return;
        }
        ListSelectedRowCollection rows = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeductTaxOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        plugin.getView().showConfirm(String.format(ResManager.loadKDString("确定%1$s吗？", "DeductTaxOperateService_1", "imc-rim-formplugin"),
                getItemName(type)), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(type), null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Ignores callbacks for other types and any answer other than Yes.
        if (!type.equals(messageBoxClosedEvent.getCallBackId()) || !MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        // The select type deducts and sends "1". Any other type handled here revokes and sends
        // "0".
        boolean deduct = OPERATE_TYPE_TAX_SELECT.equals(type);
        ListSelectedRowCollection rows = ((IListView) plugin.getView()).getSelectedRows();
        List<String> serialNos = new ArrayList<>(rows.size());
        StringBuilder message = new StringBuilder();
        // Only the first non-empty buyer tax number among the kept invoices is used for the tax
        // period lookup, even if kept invoices have different buyers.
        String taxNo = null;
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no,invoice_type,invoice_code,invoice_no,transport_deduction,buyer_tax_no",
                new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray())) {
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
            boolean deducted = "1".equals(invoice.getString("transport_deduction"));
            // deduct == deducted skips changes that would do nothing, for example deducting an
            // invoice whose transport_deduction is already "1".
            if (!InputInvoiceTypeEnum.canTransportDeduction(invoiceType) || deduct == deducted) {
                message.append(String.format(ResManager.loadKDString("发票：%1$s不能%2$s", "DeductTaxOperateService_2", "imc-rim-formplugin"),
                        CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no")), getItemName(type)))
                        .append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            serialNos.add(invoice.getString("serial_no"));
            taxNo = StringUtils.defaultIfEmpty(taxNo, invoice.getString("buyer_tax_no"));
        }
        int success = 0;
        if (!serialNos.isEmpty()) {
            Date taxPeriod = null;
            // Revoking sends a null tax period. Deducting takes skssq for the tax number as
            // yyyyMM; if that is empty, it uses the current month formatted as yyyyMM and parsed
            // back into a Date.
            if (deduct) {
                String skssq = DeductionConstant.getSkssq(taxNo);
                taxPeriod = StringUtils.isEmpty(skssq) ? DateUtils.stringToDate(DateUtils.format(new Date(), "yyyyMM"), "yyyyMM")
                        : DateUtils.stringToDate(skssq, "yyyyMM");
            }
            JSONObject result = new DeductInvoiceOperateService().transportDeductBySerialNo(serialNos, deduct ? "1" : "0", taxPeriod, "6", "1");
            JSONObject data = result.getJSONObject("data");
            // A missing data object counts as zero successes.
            success = data == null ? 0 : data.getIntValue("successNum");
        }
        // Fail is the selected row count minus successes, so skipped invoices and ids not found
        // count as failures. For example, 5 selected with 2 skipped and 3 sent and succeeded gives
        // success 3 and fail 2.
        ViewUtil.showMessage(plugin, getItemName(type), message.toString(), success, rows.size() - success);
        plugin.getView().invokeOperation("refresh");
    }
}
