/*
 * Requests the tax bureau's source files for the selected fully digital invoices, sending one
 * request per buyer tax number. operate() queries the selected invoices and skips any that are not
 * digital ordinary or digital special, or that lack a buyer tax number. It groups the rest into
 * per-tax-number JSON arrays and remembers one org per tax number. For each group it builds a
 * deduction service from that tax number's dkType and calls applyInvoiceFile. A successful call
 * writes a rim_down_log record through saveFileLog. Skipped invoices and failed groups are added
 * to one message, which is shown at the end with success and failure counts.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 下载税局源文件：所选数电票按购方税号向税局申请源文件（pdf、ofd、xml），申请成功记一条文件下载日志，由下载任务取回文件
 */
public class DownTaxFileOperateService extends InvoiceOperateService {

    public DownTaxFileOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // When the permission check fails, the method returns before it reads the selection or
        // shows anything.
        if (!checkPermission()) {
            return;
        }
        ListSelectedRowCollection rows = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownTaxFileOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        StringBuilder message = new StringBuilder();
        // A LinkedHashMap keeps tax numbers in the order they are first met, so requests are sent
        // and failure lines appear in query order.
        Map<String, JSONArray> taxNoInvoices = new LinkedHashMap<>(4);
        // putIfAbsent keeps the org of the first invoice seen for each tax number. That org is
        // used to create the deduction service and is also written on the log record.
        Map<String, Long> taxNoOrg = new HashMap<>(4);
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "invoice_type,invoice_code,invoice_no,invoice_date,buyer_tax_no,org",
                new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray())) {
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
            String taxNo = invoice.getString("buyer_tax_no");
            // `&&` binds tighter than `||`, so this reads as "(neither digital type) or empty tax
            // number". A digital special invoice with no buyer tax number is therefore skipped
            // too.
            if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                    && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) || StringUtils.isEmpty(taxNo)) {
                message.append(String.format(ResManager.loadKDString("发票：%1$s不是数电票或没有购方税号", "DownTaxFileOperateService_1",
                        "imc-rim-formplugin"), CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no"))))
                        .append(ViewUtil.LINE_SEPARATOR);
                continue;
            }
            JSONObject json = new JSONObject();
            json.put("invoiceNo", invoice.getString("invoice_no"));
            // Every invoice carries the same fileType string, so each request asks for the same
            // set of file kinds.
            json.put("fileType", "1,2,3");
            json.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date"), "yyyy-MM-dd HH:mm:ss"));
            json.put("invoiceType", invoiceType);
            // Grouping example: invoices with tax numbers A, B, A give two requests, one with two
            // invoices (A) and one with one invoice (B).
            taxNoInvoices.computeIfAbsent(taxNo, k -> new JSONArray()).add(json);
            taxNoOrg.putIfAbsent(taxNo, DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org")));
        }
        int success = 0;
        for (Map.Entry<String, JSONArray> entry : taxNoInvoices.entrySet()) {
            String taxNo = entry.getKey();
            String dkType = DeductionConstant.getDkType(taxNo);
            // An empty dkType leaves the service null, so result is null and the group ends in the
            // else branch with the "channel does not support" text.
            DeductService service = StringUtils.isEmpty(dkType) ? null : DeductServiceFactory.newInstanceForDeduct(dkType, taxNoOrg.get(taxNo));
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("invoices", entry.getValue());
            JSONObject result = service == null ? null : service.applyInvoiceFile(param);
            // A group counts as successful only when the result is reported as success and carries
            // a data object. The batchNo inside data becomes the log's task number, which the
            // download task later uses to fetch the files.
            if (ResultContant.isSuccess(result) && result.getJSONObject("data") != null) {
                saveFileLog(taxNo, taxNoOrg.get(taxNo), result.getJSONObject("data").getString("batchNo"), entry.getValue().size());
                // success counts invoices, not groups. Example: 5 invoices are selected, 1 is
                // skipped, group A (3 invoices) succeeds and group B (1 invoice) fails. That gives
                // success 3 and failures 5 - 3 = 2.
                success += entry.getValue().size();
            } else {
                // Each failed group adds one line: the tax number followed by either the fixed
                // unsupported text (null result) or the service's description.
                message.append(taxNo).append('：').append(result == null
                        ? ResManager.loadKDString("收票通道不支持下载税局源文件", "DownTaxFileOperateService_2", "imc-rim-formplugin")
                        : result.getString("description")).append(ViewUtil.LINE_SEPARATOR);
            }
        }
        ViewUtil.showMessage(plugin, getItemName(type), message.toString(), success, rows.size() - success);
    }

    /**
     * 文件申请日志：申请返回的批次号为任务号，申请步骤1，由下载任务按任务号取回文件
     */
    private static void saveFileLog(String taxNo, Long orgId, String taskNo, int totalNum) {
        // Builds one log record per successful group. batch_no is a newly generated local number
        // with the DOWN prefix, and taskno is the batch number returned by the service.
        DynamicObject fileLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        fileLog.set("batch_no", UUID.getBatchNo("DOWN"));
        fileLog.set("taskno", taskNo);
        fileLog.set("org", orgId);
        fileLog.set("tax_no", taxNo);
        // These status and direction codes are fixed literals, identical on every record this
        // method writes. apply_step 1 marks the record as at the application step.
        fileLog.set("gov_status", "6");
        fileLog.set("download_errcode", "0");
        fileLog.set("inout", "7");
        fileLog.set("apply_step", 1);
        fileLog.set("total_num", totalNum);
        // Each timestamp comes from its own new Date() call, so the three values can differ by a
        // few milliseconds.
        fileLog.set("apply_date", new Date());
        fileLog.set("createtime", new Date());
        fileLog.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{fileLog});
    }
}
