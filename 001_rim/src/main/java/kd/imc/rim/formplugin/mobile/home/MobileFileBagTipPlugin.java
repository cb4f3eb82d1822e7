/*
 * Backs the mobile popup shown after a file bag code is scanned, with its data taken from the
 * form's custom parameters. On open it shows whether a code arrived and up to 50 characters of it.
 * "rescan" returns "rescan" to the parent and closes. "submit" creates or updates the rim_expense
 * record matched by bill id and bill type, storing the file bag number and the bill details. It
 * then writes an expense log, returns "success" and closes.
 */
package kd.imc.rim.formplugin.mobile.home;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ExpenseStatusEnum;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.MetadataUtil;

/**
 * 文件袋扫码弹窗
 */
public class MobileFileBagTipPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		// Only these two controls raise click, and the key is lower-cased before being matched
		// against them.
		this.addClickListeners("submit", "rescan");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object fileBagNo = customParams.get("fileBagNo");
		Label desc = this.getView().getControl("desc");
		// With no fileBagNo only the failure text is set and the result label is left unchanged.
		if (fileBagNo == null) {
			desc.setText(ResManager.loadKDString("扫描失败", "ScanFileBagOperateService_0", "imc-rim-formplugin"));
		} else {
			desc.setText(ResManager.loadKDString("扫描成功", "ScanFileBagOperateService_1", "imc-rim-formplugin"));
			Label result = this.getView().getControl("result");
			result.setText(
					String.format(ResManager.loadKDString("获取信息为： %1$s", "ScanFileBagOperateService_2", "imc-rim-formplugin"),
							String.valueOf(fileBagNo).length() > 50 ? String.valueOf(fileBagNo).substring(0, 50)
									: fileBagNo));
		}
	}

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if ("submit".equals(key)) {
            // 保存报销信息和文件袋信息
            saveExpenseFileBag();
        } else if ("rescan".equals(key)) {
            // The parent form receives "rescan" as a signal to scan again; "success" from
            // saveExpenseFileBag is the other signal it can get.
            this.getView().returnDataToParent("rescan");
            this.getView().close();
        }
    }

    private void saveExpenseFileBag() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object fileBagNo = customParams.get("fileBagNo");
        Object billId = customParams.get("billId");
        Object billType = customParams.get("billType");
        // Without billId the popup stays open with a tip, and nothing is saved or logged; the
        // placeholder is filled with an empty string.
        if (billId == null) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("找不到单据%1$s", "ExpenseManageListPlugin_4", "imc-rim-formplugin"),
                            ""));
            return;
        }
        DynamicObject billInfo;
        // The record is matched on both expense_id and expense_type, so the same id under another
        // bill type is a separate record.
        DynamicObject[] billInfos = BusinessDataServiceHelper.load("rim_expense",
                MetadataUtil.getFields("rim_expense"),
                new QFilter[]{new QFilter("expense_id", QCP.equals, billId), new QFilter("expense_type", QCP.equals, billType)});
        // A new record starts as not reimbursed; an existing one keeps its status, and the first
        // match is the one updated.
        if (billInfos.length == 0) {
            billInfo = BusinessDataServiceHelper.newDynamicObject("rim_expense");
            billInfo.set("status", ExpenseStatusEnum.NOT_REIMBURSED.getCode());
        } else {
            billInfo = billInfos[0];
        }
        billInfo.set("create_time", new Date());
        billInfo.set("update_time", new Date());
        billInfo.set("expense_num", customParams.get("billNo"));
        billInfo.set("expense_id", billId);
        billInfo.set("expense_type", billType);
        billInfo.set("resource", customParams.get("resource"));
        billInfo.set("entityid", customParams.get("entityId"));
        billInfo.set("view_page", customParams.get("viewPage"));
        // Creator id and name come from the current request's user.
        billInfo.set("creator_id", RequestContext.get().getCurrUserId());
        billInfo.set("creator_name", RequestContext.get().getUserName());
        billInfo.set("orgid", customParams.get("org_id"));
        billInfo.set("file_bag_no",
                String.valueOf(fileBagNo).length() > 50 ? String.valueOf(fileBagNo).substring(0, 50) : fileBagNo);
        SaveServiceHelper.save(new DynamicObject[]{billInfo});
        // The log is written after the save and records all custom parameters as JSON, with bill
        // id and bill number converted to text.
        InvoiceLog.insertExpenseLog("fileBagScan", billId + "", customParams.get("billNo") + "", new JSONObject(customParams).toJSONString());
        this.getView().returnDataToParent("success");
        this.getView().close();
    }
}
