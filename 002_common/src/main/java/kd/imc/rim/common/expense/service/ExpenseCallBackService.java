/*
 * Pushes a change of an invoice's sign status to every expense bill linked to that invoice serial
 * number. signInvoice reads the links from rim_expense_relation and writes one expense log per
 * link. When the configured target has exactly four comma-separated parts, it also invokes that
 * business service with one JSON payload per link.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.service.InvoiceLog;

/**
 * 回调报销系统：发票原件签收状态变化时，通知关联报销单所在的业务系统。
 * 通知服务由参数 rim_config.sign_callback_service（云,应用,服务,方法）指定，未配置时只记录日志
 */
public class ExpenseCallBackService {

    private static final Log logger = LogFactory.getLog(ExpenseCallBackService.class);

    private ExpenseCallBackService() {
    }

    public static void signInvoice(String serialNo, String status) {
        // A null or empty serial number ends the call before any query, log or callback.
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_expense_relation",
                "expense_id,expense_num,entityid,resource", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (relations == null || relations.isEmpty()) {
            return;
        }
        String service = kd.imc.rim.common.utils.RimConfigUtils.getConfig("sign_callback_service");
        // Example: "a, b ,c,d" splits into four parts, which are trimmed before the call. An empty
        // setting gives an empty array, and any count other than four skips every call.
        String[] target = StringUtils.isEmpty(service) ? new String[0] : service.split(",");
        for (DynamicObject relation : relations) {
            JSONObject param = new JSONObject();
            param.put("billId", relation.getString("expense_id"));
            param.put("billNo", relation.getString("expense_num"));
            param.put("entityId", relation.getString("entityid"));
            param.put("resource", relation.getString("resource"));
            param.put("serialNo", serialNo);
            param.put("signStatus", status);
            // The log entry is written before the count check, so it is recorded even when no
            // service is configured or when the call later fails.
            InvoiceLog.insertExpenseLog("signInvoice", relation.getString("expense_id"),
                    relation.getString("expense_num"), param.toJSONString());
            if (target.length != 4) {
                continue;
            }
            try {
                DispatchServiceHelper.invokeBizService(target[0].trim(), target[1].trim(), target[2].trim(),
                        target[3].trim(), new Object[]{param});
            } catch (Exception e) {
                logger.error("发票签收回调失败:" + param, e);
            }
        }
    }
}
