/*
 * Drives the confirmation window shown before invoices are submitted for deduction selection.
 * afterCreateNewData reads the "invoices" list and display options from the form's custom
 * parameters. It builds one grid row per invoice, then relabels or hides columns according to the
 * invoice type and the deduction purpose. On OK, click re-reads every grid row together with the
 * same custom parameters. It collects a message for each row that cannot be submitted and, if
 * there are none, returns a selection request with all rows to the parent. Any message blocks the
 * return and keeps the window open.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 发票提交认证-发票勾选确认窗口
 *
 */
public class DeductEditPlugin extends AbstractFormPlugin {

    /**
     * The same key is used both as the grid control and as the model's entry entity, so rows
     * created in the model appear in this grid.
     */
    private static final String ENTRY_GRID = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both controls start hidden and are shown again at the end only when their conditions
        // hold.
        this.getView().setVisible(false, "drawbacktip");
        this.getView().setVisible(false, "isselect");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Round-tripping the parameter through JSON lets each invoice be read with JSONObject
        // getters, whatever object type the parent passed.
        JSONArray invoiceList = JSONObject.parseArray(SerializationUtils.toJsonString(customParams.get("invoices")));
        EntryGrid entryGrid = this.getControl(ENTRY_GRID);
        String deductionPurpose = (String) customParams.get("deductionPurpose");
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        boolean showCell = false;
        for (int i = 0; i < invoiceList.size(); i++) {
            JSONObject object = invoiceList.getJSONObject(i);
            // The returned row index is what every following setValue writes to.
            int row = this.getModel().createNewEntryRow(ENTRY_GRID);
            this.getModel().setValue("id", object.getString("id"), row);
            String operateType = object.getString("operateType");
            // The isselect column is shown if at least one invoice carries any non-empty
            // operateType.
            if (!StringUtils.isEmpty(operateType)) {
                showCell = true;
            }
            // Only these two operate types set a value; any other non-empty type leaves isselect
            // blank but still makes the column visible.
            if ("deduction_unselect".equals(operateType)) {
                this.getModel().setValue("isselect", "0", row);
            } else if ("deduction_select".equals(operateType)) {
                this.getModel().setValue("isselect", "1", row);
            }
            this.getModel().setValue("invoice_code", object.getString("invoice_code"), row);
            this.getModel().setValue("invoice_no", object.getString("invoice_no"), row);
            this.getModel().setValue("electronic_no", object.getString("electronic_no"), row);
            this.getModel().setValue("serial_no", object.getString("serial_no"), row);
            Long itemInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            this.getModel().setValue("invoice_type", itemInvoiceType, row);
            this.getModel().setValue("invoice_date", object.getString("invoice_date"), row);
            this.getModel().setValue("saler_name", object.getString("saler_name"), row);
            this.getModel().setValue("saler_tax_no", object.getString("saler_tax_no"), row);
            this.getModel().setValue("invoice_amount", object.getString("invoice_amount"), row);
            this.getModel().setValue("total_tax_amount", object.getString("total_tax_amount"), row);
            this.getModel().setValue("buyer_tax_no", object.getString("buyer_tax_no"), row);
            this.getModel().setValue("authenticate_flag", object.getString("authenticate_flag"), row);
            this.getModel().setValue("org", DynamicObjectUtil.getDynamicObjectLongValue(object.get("org")), row);

            BigDecimal effectiveTaxAmount = object.getBigDecimal("effective_tax_amount");
            // A missing or zero effective tax falls back to the total tax, using compareTo so 0.00
            // also counts as zero. For example, effective 0 with total 13.00 shows 13.00.
            if(effectiveTaxAmount == null || effectiveTaxAmount.compareTo(BigDecimal.ZERO) == 0 ){
                this.getModel().setValue("effective_tax_amount", object.getString("total_tax_amount"), row);
            }else{
                this.getModel().setValue("effective_tax_amount", effectiveTaxAmount, row);
            }

            // For purpose "2" an empty reason defaults to "0". The OK check treats "0" as not
            // chosen, so such rows are blocked until the user picks a reason.
            if ("2".equals(deductionPurpose)) {
                String notDeductibleType = object.getString("not_deductible_type");
                if (StringUtils.isNotEmpty(notDeductibleType)) {
                    this.getModel().setValue("not_deductible_type", notDeductibleType, row);
                } else {
                    this.getModel().setValue("not_deductible_type", "0", row);
                }
            }
            // Runs after the purpose-"2" default, so for rows with an operate type undeductReason
            // overwrites that value whatever the purpose.
            if (!StringUtils.isEmpty(operateType)) {
                this.getModel().setValue("not_deductible_type", object.getString("undeductReason"), row);
            }
        }
        //海关缴款书与代扣代缴完税凭证需要根据当前发票类型进行特殊的字段修正
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(customParams.get("invoicetype"))) {
            // For customs payment forms the invoice code column is hidden as well, while
            // withholding certificates keep it and relabel it below.
            this.getView().setVisible(false, "invoice_code", "invoice_amount", "electronic_no");
            // Captions are matched by field key, so only the keys listed here change and all other
            // columns keep their captions.
            for (FieldEdit fieldEdit : fieldEdits) {
                String fieldKey = fieldEdit.getFieldKey();
                if ("invoice_no".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("海关缴款书号码",
                            "DeductEditPlugin_6", "imc-rim-formplugin")));
                }
                if ("total_tax_amount".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("税款金额",
                            "DeductEditPlugin_7", "imc-rim-formplugin")));
                }
                if ("invoice_date".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("填发日期",
                            "DeductEditPlugin_8", "imc-rim-formplugin")));
                }
                if ("effective_tax_amount".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("有效税款金额",
                            "DeductEditPlugin_9", "imc-rim-formplugin")));
                }
            }
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(customParams.get("invoicetype"))) {
            // Unlike the customs case, invoice_code stays visible here because it now holds the
            // withheld taxpayer's identification number.
            this.getView().setVisible(false, "invoice_amount", "electronic_no");
            for (FieldEdit fieldEdit : fieldEdits) {
                String fieldKey = fieldEdit.getFieldKey();
                if ("invoice_code".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("被扣缴纳税人识别号",
                            "DeductEditPlugin_12", "imc-rim-formplugin")));
                }
                if ("invoice_no".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("代扣代缴完税凭证号",
                            "DeductEditPlugin_10", "imc-rim-formplugin")));
                }
                if ("total_tax_amount".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("实缴金额",
                            "DeductEditPlugin_11", "imc-rim-formplugin")));
                }
                if ("invoice_date".equals(fieldKey)) {
                    fieldEdit.setCaption(new LocaleString(ResManager.loadKDString("填发日期",
                            "DeductEditPlugin_8", "imc-rim-formplugin")));
                }
            }
        }
        // The reason column and the effective tax column are mutually exclusive: purpose "2" shows
        // only the reason, and every other purpose shows only effective tax.
        if (!"2".equals(deductionPurpose)) {
            this.getView().setVisible(false, "not_deductible_type");
        } else {
            this.getView().setVisible(false, "effective_tax_amount");
        }
        if (showCell) {
            this.getView().setVisible(true, "isselect");
        }
        // The drawback tip appears only for purpose "3".
        if ("3".equals(deductionPurpose)) {
            this.getView().setVisible(true, "drawbacktip");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_GRID);
            Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
            Object queryType = parentCustomParams.get("querytype");
            Object operatetype = parentCustomParams.get("operatetype");
            Object invoicetype = parentCustomParams.get("invoicetype");
            String deductionPurpose = (String) parentCustomParams.get("deductionPurpose");
            String deductName = (String) parentCustomParams.get("deductName");
            // String.valueOf lets the parameter arrive as a number or as a string before it is
            // parsed into a Long.
            Long invoiceType = Long.parseLong(String.valueOf(invoicetype));
            JSONArray invoices = new JSONArray();
            // The base request is built from the query type, operate type and invoice type; the
            // invoices array is added only after every row passes.
            JSONObject param = DeductionConstant.getSelectParamJson(queryType, operatetype, invoiceType);
            StringBuilder message = new StringBuilder();
            // Every row is checked instead of stopping at the first problem, so the user sees all
            // blocked invoices at once. Rows are still added to invoices, but the array is thrown
            // away if any message was recorded.
            entryEntity.forEach(object -> {
                String totalTaxAmount = object.getString("total_tax_amount");
                // 红字发票不能抵扣
                if (new BigDecimal(totalTaxAmount).compareTo(BigDecimal.ZERO) < 0) {
                    String format = ResManager.loadKDString("发票：%s 红字发票不能抵扣。", "DeductEditPlugin_4", "imc-rim-formplugin");
                    message.append(String.format(
                            format, CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"))));
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                String notDeductibleType = object.getString("not_deductible_type");
                // Under purpose "2", an empty reason and the default "0" are both treated as no
                // reason chosen.
                if ("2".equals(deductionPurpose) && (StringUtils.isEmpty(notDeductibleType) || "0".equals(notDeductibleType))) {
                    String format = ResManager.loadKDString("发票：%s 未选择不抵扣原因。", "DeductEditPlugin_5", "imc-rim-formplugin");
                    message.append(String.format(format, CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"))));
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                invoices.add(DeductionConstant.createSelectJson(object, deductionPurpose));
            });
            // Any recorded message shows the combined text with the row count and returns, so
            // nothing goes back to the parent and the window stays open.
            if (StringUtils.isNotBlank(message.toString())) {
                ViewUtil.showMessage(this, deductName, message.toString(), 0, entryEntity.size());
                return;
            }
            param.put("invoices", invoices);
            this.getView().returnDataToParent(param);
            this.getView().close();
        }
        // Cancel closes the window without returning any data to the parent.
        if ("btncancel".equals(control.getKey())) {
            getView().close();
        }
    }
}
