/*
 * Rechecks the status of one Leqi-downloaded invoice. It loads a pending purpose record and calls
 * the Leqi status query for the invoice the record names. On a usable answer it copies the status
 * fields into every matching download record and marks those records for processing again. Each
 * run counts as an attempt: success marks the record done, and after three failed attempts it is
 * marked as given up. Once loaded, the purpose record is saved on every path.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.LqApiTypeConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LqConvertUtil;

/**
 * 乐企下载发票的状态确认：按一条待处理记录（rim_leqi_purpose）向乐企查询发票状态，回写到下载数据（rim_down_input）后再次处理
 */
public class LeqiPurposeServiceTask implements Callable<Boolean> {
    private static final Log LOGGER = LogFactory.getLog(LeqiPurposeServiceTask.class);

    /**
     * This is the attempt limit. With handle_num starting at 0, the third failed run sets the
     * status to "2".
     */
    private static final int MAX_HANDLE_NUM = 3;

    private final RequestContext rc;
    private final Object id;

    public LeqiPurposeServiceTask(RequestContext rc, Object id) {
        this.rc = rc;
        this.id = id;
    }

    @Override
    public Boolean call() {
        RequestContext.copyAndSet(rc);
        DynamicObject purpose = BusinessDataServiceHelper.loadSingle(id, "rim_leqi_purpose");
        // A missing record, or one not pending ("0" means pending), is left untouched and reports
        // false.
        if (purpose == null || !"0".equals(purpose.getString("handle_status"))) {
            return Boolean.FALSE;
        }
        // The attempt is counted before the call, so an exception still uses up one attempt.
        int handleNum = purpose.getInt("handle_num") + 1;
        purpose.set("handle_num", handleNum);
        boolean success = false;
        try {
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(purpose.get("invoice_type"));
            String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
            JSONObject invoice = new JSONObject();
            invoice.put("fpdm", purpose.getString("invoice_code"));
            // The electronic invoice number, when present, is sent in place of the regular invoice
            // number.
            invoice.put("fphm", StringUtils.isNotEmpty(purpose.getString("electronic_no")) ? purpose.getString("electronic_no")
                    : purpose.getString("invoice_no"));
            invoice.put("kprq", DateUtils.format(purpose.getDate("invoice_date"), "yyyyMMdd"));
            invoice.put("fplx", InputInvoiceTypeEnum.getLqInvoiceType(awsType));
            JSONArray fpmx = new JSONArray();
            fpmx.add(invoice);
            JSONObject param = new JSONObject();
            param.put("nsrsbh", purpose.getString("buyer_tax_no"));
            param.put("api_type", LqApiTypeConstant.INVOICE_STATUS_QUERY);
            param.put("fpmx", fpmx);
            // A null result, a failure code or an empty fpmx array all take the failure branch.
            // Only the first returned item is used.
            JSONObject result = LqConvertUtil.invokeService(param);
            JSONObject data = result == null ? null : result.getJSONObject("data");
            JSONArray items = data == null ? null : data.getJSONArray("fpmx");
            if (ResultContant.isSuccess(result) && items != null && !items.isEmpty()) {
                JSONObject status = LqConvertUtil.convertInvoiceMainInfo(items.getJSONObject(0), awsType);
                updateDownInput(purpose, invoiceType, status);
                success = true;
            } else {
                // Stores the service message for the failed attempt, or null when nothing came
                // back. The exception path leaves the previous description in place.
                purpose.set("description", result == null ? null : result.getString("description"));
            }
        } catch (Exception e) {
            LOGGER.error("乐企发票状态确认失败:" + id, e);
        }
        // Example: handle_num 1 becomes 2 on this run, and a failure leaves the status at "0" for
        // a retry. A third failure writes "2".
        if (success) {
            purpose.set("handle_status", "1");
        } else if (handleNum >= MAX_HANDLE_NUM) {
            purpose.set("handle_status", "2");
        }
        purpose.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{purpose});
        return success;
    }

    private void updateDownInput(DynamicObject purpose, Long invoiceType, JSONObject status) {
        // Download records are matched on three values: the serial number built from the invoice
        // code and number, the invoice type, and the direction of the purpose record.
        String serialNo = CommonUtils.getInvoiceCodeNoGroup(purpose.getString("invoice_code"), purpose.getString("invoice_no"));
        QFilter filter = new QFilter("serial_no", "=", serialNo).and("invoice_type", "=", invoiceType)
                .and("inout", "=", purpose.getString("inout"));
        DynamicObject[] inputs = BusinessDataServiceHelper.load("rim_down_input", "id,invoice_json_tag,sync_status,handle_num,modifytime",
                filter.toArray());
        for (DynamicObject input : inputs) {
            JSONObject json = JSONObject.parseObject(input.getString("invoice_json_tag"));
            // Records whose JSON is empty or unparsable are skipped, but they are still saved
            // unchanged below.
            if (json == null) {
                continue;
            }
            // Only the three named status fields are copied into the stored invoice JSON;
            // everything else in it is kept.
            CommonUtils.copyData(json, status, "invoiceStatus", "invoiceRiskLevel", "effectiveTaxAmount");
            input.set("invoice_json_tag", json.toJSONString());
            // 状态变化后再次处理
            input.set("sync_status", "2");
            // The attempt count is reset together with the pending status, so the processing job
            // starts the record afresh.
            input.set("handle_num", 0);
            input.set("modifytime", new Date());
        }
        // The save is skipped when no download record matched, yet the purpose record is still
        // marked successful.
        if (inputs.length > 0) {
            SaveServiceHelper.save(inputs);
        }
    }
}
