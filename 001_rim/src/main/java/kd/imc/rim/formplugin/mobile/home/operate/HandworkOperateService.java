/*
 * Base for mobile home operations that open a floating mobile form and add the invoices it returns
 * to the selection kept under the home page ID. operate opens getFormId() with operate=add.
 * showMobileForm adds the home page ID, the bill and entity IDs, this page's ID and the common
 * business params, and registers type as the callback action. When the form closes, closedCallBack
 * gathers the returned IDs and selectInvoices looks up their amounts and records them. Subclasses
 * change only getFormId, or replace operate and the callback while reusing showMobileForm and
 * selectInvoices.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.ListUtils;

/**
 * 手工录入：打开移动端发票录入页面，录入保存的发票加入已选发票。
 * 其他打开采集页面并返回发票的操作（邮箱、短信、单据明细、发票列表、微信卡包）沿用本类，只换页面。
 */
public class HandworkOperateService extends AbstractOperateService {

    public HandworkOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * Hook that subclasses override to open a different collection form.
     */
    protected String getFormId() {
        return "rim_h5_inv_edit";
    }

    @Override
    public void operate() {
        Map<String, Object> params = new HashMap<>(8);
        params.put("operate", "add");
        showMobileForm(getFormId(), params);
    }

    /**
     * 采集页面返回 {invoice: {mainId}} 或 {invoiceIds: [...]}，返回的发票加入已选
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Return data that is null or not a map ends here, without refreshing the selection.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<?, ?> data = (Map<?, ?>) returnData;
        List<Long> invoiceIds = new ArrayList<>(8);
        // Both return shapes may be present and are merged into one list. A repeated ID collapses
        // later, because selectInvoices keys by ID.
        if (data.get("invoiceIds") != null) {
            invoiceIds.addAll(ListUtils.parseLongList(data.get("invoiceIds")));
        }
        if (data.get("invoice") != null) {
            // The invoice value is serialised and parsed again, so a map or a bean is read the
            // same way.
            JSONObject invoice = JSONObject.parseObject(SerializationUtils.toJsonString(data.get("invoice")));
            if (invoice.getLong("mainId") != null) {
                invoiceIds.add(invoice.getLong("mainId"));
            }
        }
        selectInvoices(invoiceIds);
    }

    protected MobileFormShowParameter showMobileForm(String formId, Map<String, Object> params) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        Map<String, Object> customParams = getCustomParams();
        // The caller's map is changed in place. Copying indexPageId lets the opened page address
        // the same selection as the home page.
        params.put("indexPageId", customParams.get("indexPageId"));
        params.put("billId", customParams.get("billId"));
        params.put("entityId", customParams.get("entityId"));
        params.put("parentPageId", plugin.getView().getPageId());
        H5PluginService.setCommonParam(params, getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode()));
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The operate key is the action ID, so the plugin can route the close back to an operation
        // of the same type.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, type));
        plugin.getView().showForm(showParameter);
        return showParameter;
    }

    protected JSONObject getBusinessParam(String collectType) {
        return FpzsMainService.getBusinessParam(plugin.getView().getPageId(), collectType);
    }

    /**
     * 发票加入已选（金额取价税合计），并刷新已选数量
     */
    protected void selectInvoices(Collection<Long> invoiceIds) {
        // Null or empty input returns without touching the selection or refreshing it.
        if (CollectionUtils.isEmpty(invoiceIds)) {
            return;
        }
        // Only IDs found in rim_invoice are added, and a missing total_amount is stored as zero.
        // For example, IDs [5, 5, 9] where only 5 exists yield one entry, 5 with its amount.
        Map<Long, BigDecimal> selected = new HashMap<>(invoiceIds.size());
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "id,total_amount",
                new QFilter("id", "in", invoiceIds).toArray())) {
            BigDecimal amount = invoice.getBigDecimal("total_amount");
            selected.put(invoice.getLong("id"), amount == null ? BigDecimal.ZERO : amount);
        }
        // Invoices go in the second argument and attachments are null.
        addSelected((String) getCustomParams().get("indexPageId"), selected, null);
        refreshSelectedInfo("close");
    }
}
