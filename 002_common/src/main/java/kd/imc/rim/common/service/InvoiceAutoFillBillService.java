/*
 * Appends one entry row to the parent form for each invoice returned by the invoice assistant.
 * Invoice values are copied into row fields according to two rim_fpzs settings, and the parent
 * view is then sent to the client.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 发票助手返回单据时，按配置把发票自动填入调用单据的分录。
 * 配置 rim_fpzs.autofill_entry 为单据分录标识，rim_fpzs.autofill_fields 为 "发票字段:分录字段" 逗号分隔；未配置时不填充
 */
public class InvoiceAutoFillBillService {

    private static final Log logger = LogFactory.getLog(InvoiceAutoFillBillService.class);

    public void autoFill(IFormView view, JSONObject data) {
        if (view == null || data == null) {
            return;
        }
        String entry = RimConfigUtils.getConfig("rim_fpzs", "autofill_entry");
        String fields = RimConfigUtils.getConfig("rim_fpzs", "autofill_fields");
        JSONArray invoiceData = data.getJSONArray("invoiceData");
        // Nothing happens unless both settings are present and there is at least one invoice.
        if (StringUtils.isEmpty(entry) || StringUtils.isEmpty(fields) || invoiceData == null || invoiceData.isEmpty()) {
            return;
        }
        // Filling works only when this view was opened from a parent form; without one it returns
        // silently.
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
        IDataModel model = parentView.getModel();
        String[] mappings = fields.split(",");
        for (int i = 0; i < invoiceData.size(); i++) {
            JSONObject invoice = invoiceData.getJSONObject(i);
            if (invoice == null) {
                continue;
            }
            // A null invoice is skipped without a row. Every other invoice gets a new row, even
            // when none of its fields match a mapping.
            int row = model.createNewEntryRow(entry);
            for (String mapping : mappings) {
                // Pairs without exactly one colon, and invoice fields that are null, are skipped.
                // Names are trimmed, so " amount : e_amount " copies the invoice's amount into
                // e_amount.
                String[] pair = mapping.split(":");
                if (pair.length == 2 && invoice.get(pair[0].trim()) != null) {
                    model.setValue(pair[1].trim(), invoice.get(pair[0].trim()), row);
                }
            }
        }
        // The parent view's changes are sent explicitly, since the rows were added from this child
        // view.
        view.sendFormAction(parentView);
        // The count logged is the size of the input, including any null invoices that were
        // skipped.
        logger.info("发票助手自动填充单据分录{}条", invoiceData.size());
    }
}
