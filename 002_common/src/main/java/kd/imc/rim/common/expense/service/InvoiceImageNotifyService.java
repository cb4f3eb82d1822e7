/*
 * Sends one notification per saved expense bill to imc/bds/ReceiveRimService.invoiceImageNotify,
 * carrying the bill identity, type, source, status and the serial numbers of its invoices. It is
 * gated by the image_notify setting and never throws to its caller.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 报销单保存后通知影像系统单据的发票；参数 rim_config.image_notify 为 "1" 时通知，失败只记录日志
 */
public class InvoiceImageNotifyService {

    private static final Log logger = LogFactory.getLog(InvoiceImageNotifyService.class);

    private InvoiceImageNotifyService() {
    }

    public static void imageNotify(ExpenseDTO param) {
        // Any value other than exactly "1", including an unset setting, disables the notification.
        if (param == null || !"1".equals(RimConfigUtils.getConfig("image_notify"))) {
            return;
        }
        try {
            JSONObject notify = new JSONObject();
            notify.put("billId", param.getExpenseId());
            notify.put("billNo", param.getExpenseNum());
            notify.put("billType", param.getExpenseType());
            notify.put("entityId", param.getEntityId());
            notify.put("resource", param.getResource());
            notify.put("status", param.getStatus());
            JSONArray serialNos = new JSONArray();
            // A null invoice list still sends the notification, with an empty serialNos array. A
            // null serial number is added as a null element.
            if (param.getInvoiceList() != null) {
                for (ExpenseInvoiceDTO invoice : param.getInvoiceList()) {
                    serialNos.add(invoice.getSerialNo());
                }
            }
            notify.put("serialNos", serialNos);
            logger.info("通知影像系统:{}", notify);
            DispatchServiceHelper.invokeBizService("imc", "bds", "ReceiveRimService", "invoiceImageNotify",
                    new Object[]{notify});
        } catch (Exception e) {
            logger.error("通知影像系统失败:" + param.getExpenseId(), e);
        }
    }
}
