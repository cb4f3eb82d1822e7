/*
 * Writes operation log rows for invoices and expense bills. newLog fills the fields both kinds
 * share: operation, description, the current request's user and trace ids, and the creation time.
 * newInvoiceLog adds the serial number, org and collect source. Each public method builds its rows
 * and saves them in one save call. The list variant builds one row per serial number, and a null
 * or empty list saves nothing.
 */
package kd.imc.rim.common.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operation log of invoices (entity rim_invoice_log, one row per invoice and operation) and of
 * expense bills (entity rim_expense_log). Each row records who did it and when.
 */
public class InvoiceLog {

    private static final String INVOICE_LOG = "rim_invoice_log";
    private static final String EXPENSE_LOG = "rim_expense_log";

    public static void insert(String operation, String serialNo, String description) {
        // Passes no org, resource or collect type, so the org field is left unset and resource and
        // collect_type are written as null.
        insert(operation, serialNo, description, null, null, null);
    }

    public static void insert(String operation, List<String> serialNos, String description) {
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>(serialNos.size());
        for (String serialNo : serialNos) {
            logs.add(newInvoiceLog(operation, serialNo, description, null, null, null));
        }
        // All rows of the list go to the database in a single save call rather than one call per
        // serial number.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * @param resource    source of the data, e.g. the name of the collect channel
     * @param collectType code of the collect channel (CollectTypeEnum)
     */
    public static void insert(String operation, String serialNo, String description, Long orgId, String resource,
            String collectType) {
        SaveServiceHelper.save(new DynamicObject[]{newInvoiceLog(operation, serialNo, description, orgId, resource,
                collectType)});
    }

    public static void insertExpenseLog(String operation, String expenseId, String expenseNum, String description) {
        // Expense rows get the shared fields plus the bill's id and number, but no serial number,
        // org or collect source.
        DynamicObject log = newLog(EXPENSE_LOG, operation, description);
        log.set("expense_id", expenseId);
        log.set("expense_num", expenseNum);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static DynamicObject newInvoiceLog(String operation, String serialNo, String description, Long orgId,
            String resource, String collectType) {
        DynamicObject log = newLog(INVOICE_LOG, operation, description);
        log.set("serial_no", serialNo);
        // A null org leaves the org field unset instead of writing null into it.
        if (orgId != null) {
            log.set("org", orgId);
        }
        log.set("resource", resource);
        log.set("collect_type", collectType);
        return log;
    }

    private static DynamicObject newLog(String entity, String operation, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(entity);
        log.set("operation", operation);
        log.set("description", description);
        // User and trace ids are read from the calling thread's request context, so each row ties
        // back to the request that wrote it.
        log.set("user_id", RequestContext.get().getUserId());
        log.set("trace_id", RequestContext.get().getTraceId());
        log.set("create_time", new Date());
        return log;
    }
}
