/*
 * Signs or unsigns the invoices selected in the list. After the permission and selection checks it
 * loads their serial numbers from rim_invoice. It passes them to
 * InvoiceCollectService.signInvoiceSuccessResult with status 0 for the unsign type, or 1 for any
 * other type, then reports successes and failures and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 签收 / 取消签收（status 1 / 0）：InvoiceCollectService 按流水号签收所选发票
 */
public class SignOperateService extends InvoiceOperateService {

    public SignOperateService(String type, AbstractFormPlugin plugin) {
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
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "SignOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        List<String> serialNos = new ArrayList<>(rows.size());
        // Keys with no rim_invoice record add no serial number, so the counts below cover only
        // invoices that still exist.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no",
                new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray())) {
            serialNos.add(invoice.getString("serial_no"));
        }
        String status = OPERATE_TYPE_INVOICE_UNSIGN.equals(type) ? "0" : "1";
        Pair<Boolean, List<String>> result = new InvoiceCollectService().signInvoiceSuccessResult(serialNos, status);
        // Successes are the size of the returned list: with 5 serial numbers and 3 returned, the
        // message shows 3 successes and 2 failures. The Boolean half of the result is not read.
        int success = result.getRight() == null ? 0 : result.getRight().size();
        ViewUtil.showMessage(plugin, getItemName(type), "", success, serialNos.size() - success);
        plugin.getView().invokeOperation("refresh");
    }
}
