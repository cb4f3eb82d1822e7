/*
 * Deletes the selected invoices in two steps. operate checks permission and selection, then shows
 * a delete-style confirmation with the row count, keyed by the operation type. On Yes,
 * confirmCallBack queries the selected ids and deletes each invoice by serial number through
 * InvoiceCollectService, counting the results. Each failure adds the invoice's code-number group
 * to the message, then the summary is shown and the list refreshed.
 */
package kd.imc.rim.formplugin.query.operate;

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
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 删除发票：确认后按流水号删除当前用户的发票（InvoiceCollectService.delInvoice）
 */
public class DeleteOperateService extends InvoiceOperateService {

    public DeleteOperateService(String type, AbstractFormPlugin plugin) {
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
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeleteOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        // The count shown is the selection size when the item is clicked. The callback reads the
        // selection again when it runs.
        plugin.getView().showConfirm(String.format(ResManager.loadKDString("确定删除所选的%1$s张发票吗？", "DeleteOperateService_1",
                "imc-rim-formplugin"), rows.size()), "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                new ConfirmCallBackListener(type), null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Ignores callbacks for other types and any answer other than Yes.
        if (!type.equals(messageBoxClosedEvent.getCallBackId()) || !MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        ListSelectedRowCollection rows = ((IListView) plugin.getView()).getSelectedRows();
        InvoiceCollectService collectService = new InvoiceCollectService();
        int success = 0;
        int fail = 0;
        StringBuilder message = new StringBuilder();
        // Selected ids not found in rim_invoice are counted neither as successes nor as failures.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_code,invoice_no",
                new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray())) {
            // Each invoice is deleted by its own call, so one failure does not stop the others.
            if (collectService.delInvoice(invoice.getString("serial_no"))) {
                success++;
            } else {
                fail++;
                message.append(String.format(ResManager.loadKDString("发票：%1$s删除失败", "DeleteOperateService_2", "imc-rim-formplugin"),
                        CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no"))))
                        .append(ViewUtil.LINE_SEPARATOR);
            }
        }
        ViewUtil.showMessage(plugin, getItemName(type), message.toString(), success, fail);
        // The list is refreshed even when every deletion failed.
        plugin.getView().invokeOperation("refresh");
    }
}
