/*
 * Lets the user review the current invoice selection and then prunes it. operate opens the update
 * form with the selected IDs joined into one parameter. When the form closes, every still-selected
 * ID is checked against the entity, and those no longer found are removed from the selection. The
 * four protected hooks let SelectedAttachOperateService run the same flow for attachments.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 已选发票：打开发票预览页面查看、编辑、删除已选发票；页面关闭后已删除的发票移出已选
 */
public class SelectedInvoiceOperateService extends HandworkOperateService {

    public SelectedInvoiceOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFormId() {
        return "rim_h5_invoice_update";
    }

    @Override
    public void operate() {
        // An empty selection shows a tip and opens nothing.
        List<Long> ids = getSelectedIds();
        if (ids.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有已选数据", "SelectedInvoiceOperateService_0",
                    "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        Map<String, Object> params = new HashMap<>(8);
        // The IDs are joined with commas, so [3, 7] becomes "3,7".
        params.put(getIdsParam(), ids.stream().map(String::valueOf).collect(Collectors.joining(",")));
        showMobileForm(getFormId(), params);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The selection is re-read after the form closes, because the form may have changed it.
        List<Long> ids = getSelectedIds();
        if (ids.isEmpty()) {
            return;
        }
        Set<Long> exists = new HashSet<>(ids.size());
        for (DynamicObject row : QueryServiceHelper.query(getEntity(), "id", new QFilter("id", "in", ids).toArray())) {
            exists.add(row.getLong("id"));
        }
        // What remains are IDs that no longer exist in the entity. For example, if [3, 7] are
        // selected and only 3 is found, 7 is removed.
        ids.removeAll(exists);
        if (!ids.isEmpty()) {
            removeSelected((String) getCustomParams().get("indexPageId"), ids);
        }
        // The selection info is refreshed even when nothing was removed.
        refreshSelectedInfo("close");
    }

    protected String getIdsParam() {
        return "mainIds";
    }

    protected String getEntity() {
        return "rim_invoice";
    }

    protected List<Long> getSelectedIds() {
        String cache = CacheHelper.get(getCustomParams().get("indexPageId") + CACHE_SELECTED_INVOICE);
        List<Long> ids = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(cache)) {
            // The keys of the cached JSON object are the IDs, and each is parsed with
            // Long.valueOf.
            for (String key : JSONObject.parseObject(cache).keySet()) {
                ids.add(Long.valueOf(key));
            }
        }
        return ids;
    }

    protected void removeSelected(String indexPageId, List<Long> ids) {
        Map<Long, BigDecimal> invoiceIds = new HashMap<>(ids.size());
        // deleteSelected takes an ID-to-amount map, so zero is supplied for each ID.
        ids.forEach(id -> invoiceIds.put(id, BigDecimal.ZERO));
        deleteSelected(indexPageId, invoiceIds, null);
    }
}
