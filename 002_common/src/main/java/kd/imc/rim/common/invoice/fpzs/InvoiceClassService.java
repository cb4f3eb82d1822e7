/*
 * Manages invoice labels on a mobile invoice page through a single shared instance. openSelect
 * reads the invoice JSON from the page cache and opens the label picker with a close callback.
 * selectCloseCallBack reloads the labels from rim_invoice, writes them into the cached invoice and
 * refreshes the label control. initInvoiceClass fills invoiceClassIds and invoiceClassName on any
 * map, so callers can prepare invoice data before it is shown.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票标签（rim_invoice.mul_class，多选基础资料）：打开标签选择、选择后刷新页面、读取发票的标签名称
 */
public class InvoiceClassService {

    /**
     * The class holds no state, so the one instance is shared by every caller.
     */
    private static final InvoiceClassService INSTANCE = new InvoiceClassService();

    private static final String CLASS_FORM = "rim_chose_invoice_class";
    /**
     * The plugin receives the picker's close event under this action id.
     */
    private static final String CLASS_CALLBACK = "select_class";
    private static final String CLASS_LABEL = "invoice_class_label";

    private InvoiceClassService() {
    }

    public static InvoiceClassService getInstance() {
        return INSTANCE;
    }

    /**
     * 打开当前发票（页面缓存 invoice）的标签选择
     */
    public void openSelect(AbstractFormPlugin plugin) {
        // Nothing opens when the page cache holds no invoice.
        JSONObject invoice = JSONObject.parseObject(plugin.getView().getPageCache().get("invoice"));
        if (invoice == null) {
            return;
        }
        JSONArray mainIds = new JSONArray();
        JSONArray uncheckIds = new JSONArray();
        // A checked invoice id takes precedence. The unchecked id is sent only when mainId is
        // missing, so at most one array has an entry.
        if (invoice.getLong("mainId") != null) {
            mainIds.add(invoice.getLong("mainId"));
        } else if (invoice.getLong("unCheckId") != null) {
            uncheckIds.add(invoice.getLong("unCheckId"));
        }
        MobileFormShowParameter param = new MobileFormShowParameter();
        param.setFormId(CLASS_FORM);
        param.getOpenStyle().setShowType(ShowType.Floating);
        param.setCustomParam("mainIds", mainIds);
        param.setCustomParam("uncheckIds", uncheckIds);
        // The current label ids are passed through exactly as stored in the cache.
        param.setCustomParam("classIds", invoice.get("invoiceClassIds"));
        param.setCloseCallBack(new CloseCallBack(plugin, CLASS_CALLBACK));
        plugin.getView().showForm(param);
    }

    /**
     * 标签选择关闭：重新读取发票标签，更新页面缓存与显示
     */
    public void selectCloseCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent evt, Long mainId) {
        // The returned data is only checked for presence. The labels are reloaded from the
        // database by the given mainId, not taken from the returned data.
        if (evt.getReturnData() == null || mainId == null) {
            return;
        }
        JSONObject invoice = JSONObject.parseObject(plugin.getView().getPageCache().get("invoice"));
        if (invoice == null) {
            return;
        }
        DynamicObject classInfo = loadClassInfo(new QFilter("id", "=", mainId));
        initInvoiceClass(invoice, classInfo);
        // The cache is rewritten before the label is updated, so later reads of the cached invoice
        // see the new labels.
        plugin.getView().getPageCache().put("invoice", invoice.toJSONString());
        setValueInvoiceClass(plugin, invoice);
    }

    /**
     * 关闭页面的加载遮罩
     */
    public void callBackProBar(AbstractFormPlugin plugin) {
        CustomControl control = plugin.getControl("dialog_customcontrolap");
        // Does nothing when the page lacks the dialog control.
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("divId", "flexpanelap6");
        data.put("operator", false);
        control.setData(data);
    }

    /**
     * 按发票的 mainId 或流水号读取标签，放入 invoiceClassName / invoiceClassIds
     */
    public void initInvoiceClass(JSONObject invoice) {
        if (invoice == null) {
            return;
        }
        QFilter filter;
        // Looks up by id when mainId is present, otherwise by serial number. With neither, the
        // invoice is left unchanged.
        if (invoice.getLong("mainId") != null) {
            filter = new QFilter("id", "=", invoice.getLong("mainId"));
        } else if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            filter = new QFilter("serial_no", "=", invoice.getString("serialNo"));
        } else {
            return;
        }
        initInvoiceClass(invoice, loadClassInfo(filter));
    }

    /**
     * @param invoiceMulClassInfo rim_invoice（含 mul_class），为空时标签为空
     */
    public void initInvoiceClass(Map<String, Object> mainMap, DynamicObject invoiceMulClassInfo) {
        List<String> names = new ArrayList<>(4);
        List<Object> ids = new ArrayList<>(4);
        // A null row still writes both keys, as an empty list and an empty string.
        if (invoiceMulClassInfo != null) {
            DynamicObjectCollection classes = invoiceMulClassInfo.getDynamicObjectCollection("mul_class");
            if (classes != null) {
                for (DynamicObject row : classes) {
                    DynamicObject invoiceClass = row.getDynamicObject("fbasedataid");
                    // Rows without a referenced label are skipped.
                    if (invoiceClass == null) {
                        continue;
                    }
                    // The id is kept even when the name is empty, so the id list can be longer
                    // than the name list.
                    ids.add(invoiceClass.getPkValue());
                    ILocaleString name = invoiceClass.getLocaleString("name");
                    // Uses the localized value when the name is multi-language, otherwise its
                    // plain string.
                    String text = name == null ? invoiceClass.getString("name") : name.getLocaleValue();
                    if (StringUtils.isNotEmpty(text)) {
                        names.add(text);
                    }
                }
            }
        }
        mainMap.put("invoiceClassIds", ids);
        // Example: labels named A and B give "A,B", and no labels give "".
        mainMap.put("invoiceClassName", String.join(",", names));
    }

    /**
     * 在页面显示发票标签
     */
    public void setValueInvoiceClass(AbstractFormPlugin plugin, JSONObject data) {
        Label label = plugin.getControl(CLASS_LABEL);
        if (label == null || data == null) {
            return;
        }
        String className = data.getString("invoiceClassName");
        // A missing name clears the label text instead of leaving the old text.
        label.setText(className == null ? "" : className);
    }

    private DynamicObject loadClassInfo(QFilter filter) {
        // Loads only the invoice id and its label entries with their names.
        return BusinessDataServiceHelper.loadSingle("rim_invoice", "id,mul_class,mul_class.name", new QFilter[]{filter});
    }
}
