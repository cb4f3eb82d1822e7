/*
 * Base flow for list operations that open a modal page over the selected invoices and refresh the
 * list once it closes. operate checks permission and selection, then showForm converts the keys to
 * Long ids and asks getFormParams for the page parameters. It stores the ids in the page cache
 * under type + "_ids" and opens the page with a close callback whose action id is type.
 * closedCallBack reads those ids back and hands them, with the page's return data, to afterReturn;
 * subclasses change getFormId, getFormParams and afterReturn.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 发票指派：打开指派页面（ids 为所选发票），指派后刷新列表。
 * 打开页面处理所选发票、关闭后刷新的其他操作（标签、标注、报销单、凭证、农产品确认）沿用本类。
 */
public class RelayInvoiceService extends InvoiceOperateService {

    public RelayInvoiceService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * Subclasses override this to open a different page; the caption always comes from
     * getItemName(type).
     */
    protected String getFormId() {
        return "rim_inv_relay";
    }

    @Override
    public void operate() {
        if (!checkPermission()) {
            return;
        }
        ListSelectedRowCollection rows = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RelayInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        showForm(rows.getPrimaryKeyValues());
    }

    protected void showForm(Object[] pks) {
        List<Long> ids = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            ids.add(DynamicObjectUtil.getDynamicObjectLongValue(pk));
        }
        Map<String, Object> params = getFormParams(ids);
        if (params == null) {
            return;
        }
        // The ids are cached so closedCallBack can read them back when the page closes; the key
        // includes type, so different operations on the same page keep separate entries.
        plugin.getPageCache().put(type + "_ids", JSONArray.toJSONString(ids));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(getFormId());
        showParameter.setCaption(getItemName(type));
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is type, which closedCallBack compares against to ignore callbacks meant
        // for other operations.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 打开页面的参数，返回null时不打开页面
     */
    protected Map<String, Object> getFormParams(List<Long> ids) {
        Map<String, Object> params = new HashMap<>(4);
        params.put("ids", ids);
        return params;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A page closed without return data skips both afterReturn and the list refresh.
        if (!type.equals(closedCallBackEvent.getActionId()) || closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // A missing cache entry parses to null and is replaced by an empty list, so afterReturn
        // never receives null.
        List<Long> ids = JSONArray.parseArray(plugin.getPageCache().get(type + "_ids"), Long.class);
        if (afterReturn(closedCallBackEvent.getReturnData(), ids == null ? new ArrayList<>() : ids)) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "RelayInvoiceService_1", "imc-rim-formplugin"));
        }
        // The list is refreshed whether or not afterReturn reports success.
        plugin.getView().invokeOperation("refresh");
    }

    /**
     * 页面返回后的处理，返回true时提示操作成功
     */
    protected boolean afterReturn(Object returnData, List<Long> ids) {
        return true;
    }
}
