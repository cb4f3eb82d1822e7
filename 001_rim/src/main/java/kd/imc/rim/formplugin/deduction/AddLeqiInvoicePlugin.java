/*
 * Backs a dialog that collects the criteria for adding invoices through one receipt channel and
 * hands them back to the form that opened it. When the dialog opens, afterCreateNewData fills in
 * the current organisation and a default three-month invoice date range. On OK, click checks the
 * input in a fixed order: organisation, then that some search criterion is present, then date
 * order, then date span, then tax number, then receipt channel. The first failing check shows an
 * error and stops. Only when every check passes are the criteria returned to the parent and the
 * dialog closed.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 添加乐企发票
 */
public class AddLeqiInvoicePlugin extends AbstractFormPlugin {

    /**
     * Both buttons are routed to click, which tells them apart by control key, so any new button
     * must also be registered here.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("org", RequestContext.get().getOrgId());
        DateRangeEdit dateRangeEdit = (DateRangeEdit) getControl("invoicedate");
        Date nowdate = new Date();
        // Capping the picker at today stops future dates; the default range below is three months
        // before now up to now.
        dateRangeEdit.setMaxDate(nowdate);
        getModel().setValue("startdate", DateUtils.addMonth(nowdate, -3));
        getModel().setValue("enddate", nowdate);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org"));
            // Any non-positive id counts as no organisation, so the check is not just a null test.
            if (orgId <= 0L) {
                getView().showErrorNotification(
                        ResManager.loadKDString("核算组织不允许为空",
                                "AddLeqiInvoicePlugin_0", "imc-rim-formplugin"));
                return;
            }
            Date startDate = (Date) getModel().getValue("startdate");
            Date endDate = (Date) getModel().getValue("enddate");
            Date taxperiod = (Date) getModel().getValue("taxperiod");
            String invoiceNo = (String) getModel().getValue("invoice_no");
            String invoiceCode = (String) getModel().getValue("invoice_code");

            // Rejects only when all three criteria are missing, so any one of them is enough: a
            // full date range, an invoice number, or a tax period. For example, empty dates with
            // invoice number filled pass this check.
            if (((startDate == null || endDate == null)
                    && StringUtils.isEmpty(invoiceNo))
                    && (taxperiod == null)) {
                getView().showErrorNotification(ResManager
                        .loadKDString("开票日期范围和发票号码不能同时为空",
                                "AddLeqiInvoicePlugin_1",
                                "imc-rim-formplugin"));
                return;
            } if (startDate != null && endDate != null && startDate.compareTo(endDate) > 0) {
                getView().showErrorNotification(
                        ResManager.loadKDString("开始日期不能大于结束日期",
                                "AddLeqiInvoicePlugin_2",
                                "imc-rim-formplugin"));
                return;
            }
            long days = DateUtils.daysBetween(endDate, startDate);
            // Only a span over 180 days is rejected, so exactly 180 is accepted.
            if(days > 180){
                getView().showErrorNotification(
                        ResManager.loadKDString("开票日期范围不能大于180天",
                                "AddLeqiInvoicePlugin_4",
                                "imc-rim-formplugin"));
                return;
            }
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            if (StringUtils.isEmpty(taxNo)) {
                getView().showErrorNotification(ErrorType.TAX_NO_NULL.getName());
                return;
            }
            // After conversion only the value "5" passes; any other value shows the error naming
            // the tax number.
            String dkType = DeductionConstant.getDkType(taxNo);
            dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
            if (!"5".equals(dkType)) {
                getView().showErrorNotification(
                        String.format(ResManager
                                        .loadKDString("税号[%1$s]收票通道非乐企平台,请确认该税号是否使用乐企收票通道",
                                                "AddLeqiInvoicePlugin_3",
                                                "imc-rim-formplugin"), taxNo));
                return;
            }
            Map<String, Object> returnData = new HashMap<>(3);
            // Dates go to the parent as formatted strings, not Date objects.
            returnData.put("startDate", DateUtils.format(startDate));
            returnData.put("endDate", DateUtils.format(endDate));
            returnData.put("orgId", orgId);
            returnData.put("invoiceNo", invoiceNo);
            returnData.put("invoiceCode", invoiceCode);
            // This sends the form's own taxno field, not the taxNo looked up from the organisation
            // above.
            returnData.put("taxno", getModel().getValue("taxno"));
            if (taxperiod != null) {
                // The tax period is normalised to the first day of its month.
                returnData.put("taxperiod", DateUtils.getFirstDateOfMonth(taxperiod));
            }
            getView().returnDataToParent(returnData);
            getView().close();
        } else if ("btncancel".equals(control.getKey())) {
            getView().close();
        }
    }
}
