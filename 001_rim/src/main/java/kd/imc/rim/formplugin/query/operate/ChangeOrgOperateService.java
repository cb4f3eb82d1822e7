/*
 * Changes the accounting org or tax org of the selected invoices. operate checks permission and
 * selection, then opens a modal bos_org list whose close callback is keyed by the operation type.
 * closedCallBack takes the first picked org, writes it to the chosen field of the selected
 * invoices, saves them, reports the result and refreshes the list. The selection is read again in
 * the callback, so the rows changed are the ones selected when the org list closes.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 修改核算组织 / 税务组织：选择组织后，把所选发票的 org（或 tax_org）改为该组织
 */
public class ChangeOrgOperateService extends InvoiceOperateService {

    public ChangeOrgOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        if (!checkPermission()) {
            return;
        }
        if (CollectionUtils.isEmpty(((IListView) plugin.getView()).getSelectedRows())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ChangeOrgOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_org", false);
        showParameter.setCaption(getItemName(type));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Ignored unless the action id is this type and the return is a non-empty row collection,
        // for example when the org list is closed without a choice.
        if (!type.equals(closedCallBackEvent.getActionId()) || !(returnData instanceof ListSelectedRowCollection)
                || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return;
        }
        // Only the first picked org is used if several rows come back.
        Object orgId = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
        // The tax-org type writes tax_org. Every other type handled by this class writes org.
        String field = OPERATE_TYPE_CHANGE_TAXROG.equals(type) ? "tax_org" : "org";
        ListSelectedRowCollection rows = ((IListView) plugin.getView()).getSelectedRows();
        // Only id and the target field are loaded, by the selected primary keys.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id," + field,
                new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set(field, orgId);
        }
        SaveServiceHelper.save(invoices);
        // Reports every loaded invoice as a success with zero failures. Selected ids not found in
        // rim_invoice are not counted.
        ViewUtil.showMessage(plugin, getItemName(type), "", invoices.length, 0);
        plugin.getView().invokeOperation("refresh");
    }
}
