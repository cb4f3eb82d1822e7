/*
 * Opens a modal view form for the first invoice picked in the list. operate reads the list
 * selection and hands only the first row's primary key to showInvoice. showInvoice reloads that
 * invoice through VerifyUtil.verifyByMainIds and passes the first returned JSON object to the
 * rim_inv_collect_edit form.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 查看发票明细：打开所选（第一张）发票的发票查看页面，含明细
 */
public class InvoiceDetailOperateService extends InvoiceOperateService {

    public InvoiceDetailOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection rows = ((IListView) plugin.getView()).getSelectedRows();
        // With no selection, a two-second tip is shown and nothing opens; with several rows
        // selected, every row after the first is ignored.
        if (CollectionUtils.isEmpty(rows)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "InvoiceDetailOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        showInvoice(rows.get(0).getPrimaryKeyValue());
    }

    protected void showInvoice(Object pk) {
        Long id = DynamicObjectUtil.getDynamicObjectLongValue(pk);
        // The id list holds just this one id, so only the first element of the result is used; a
        // null or empty result means the invoice could not be loaded.
        JSONArray invoices = VerifyUtil.verifyByMainIds(new HashMap<>(), Collections.singletonList(id), false);
        if (invoices == null || invoices.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("发票不存在或已删除", "InvoiceDetailOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("invoice", invoices.getJSONObject(0));
        // row is always 0 because exactly one invoice is passed in the invoice parameter.
        params.put("row", 0);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("rim_inv_collect_edit");
        showParameter.setCaption(ResManager.loadKDString("发票查看", "InvoiceDetailOperateService_2", "imc-rim-formplugin"));
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }
}
