/*
 * Builds invoice change-history records: dynamicObjectToMap turns an invoice into a sorted map of
 * field name to text, taken before an edit as a snapshot, and createDynamicObject later compares
 * that snapshot with the invoice's current values. The change JSON holds only keys whose text
 * differs, each as an old/new pair, and the record also keeps the full old snapshot, entity name,
 * invoice key, serial and tenant numbers, current user and time. The record is only built in
 * memory; the caller saves it.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 发票变更历史：保存时记录发票当时的快照（变更前各字段值）及本次改动的字段，历史记录由调用方保存
 */
public class InvoiceHisSaveService {

    public static final String HIS_ENTITY = "rim_invoice_his";

    /**
     * 发票字段转为 字段名-文本值，用作变更前的快照
     */
    public static Map<String, String> dynamicObjectToMap(DynamicObject invoice) {
        // TreeMap keeps field names sorted, so snapshots serialize in a stable order.
        Map<String, String> result = new TreeMap<>();
        if (invoice == null) {
            return result;
        }
        Map<String, Object> valueMap = DynamicObjectUtil.dynamicObjectToMap(invoice);
        if (valueMap != null) {
            for (Map.Entry<String, Object> entry : valueMap.entrySet()) {
                result.put(entry.getKey(), toText(entry.getValue()));
            }
        }
        return result;
    }

    /**
     * 按快照与发票当前值生成一条历史记录（未保存）
     *
     * @param oldValues 变更前快照，为空时视为新增
     * @param invoice   当前发票
     */
    public static List<DynamicObject> createDynamicObject(Map<String, String> oldValues, DynamicObject invoice) {
        List<DynamicObject> hisList = new ArrayList<>(1);
        if (invoice == null) {
            return hisList;
        }
        Map<String, String> newValues = dynamicObjectToMap(invoice);
        // A null snapshot is treated as empty, so every field with a non-null current value shows
        // up as a change from null.
        Map<String, String> before = oldValues == null ? new TreeMap<>() : oldValues;
        JSONObject changes = new JSONObject(true);
        // The union of both key sets catches fields present on only one side; TreeSet keeps the
        // change JSON in name order.
        TreeSet<String> keys = new TreeSet<>(before.keySet());
        keys.addAll(newValues.keySet());
        for (String key : keys) {
            String oldValue = before.get(key);
            String newValue = newValues.get(key);
            // Example: old amount "100" and new "120" give {"amount":{"old":"100","new":"120"}}; a
            // field null on both sides is skipped.
            if (!Objects.equals(oldValue, newValue)) {
                JSONObject change = new JSONObject(true);
                change.put("old", oldValue);
                change.put("new", newValue);
                changes.put(key, change);
            }
        }
        DynamicObject his = BusinessDataServiceHelper.newDynamicObject(HIS_ENTITY);
        his.set("entity_name", invoice.getDataEntityType().getName());
        his.set("invoice_id", invoice.getPkValue());
        his.set("serial_no", invoice.getString("serial_no"));
        his.set("tenant_no", invoice.getString("tenant_no"));
        his.set("old_value", JSON.toJSONString(before));
        his.set("change_value", changes.toJSONString());
        RequestContext context = RequestContext.get();
        // With no request context the operator is left null.
        his.set("operator", context == null ? null : context.getUserId());
        his.set("create_time", new Date());
        hisList.add(his);
        return hisList;
    }

    /**
     * Scalars become their toString, dates the DateUtils pattern and anything else JSON text, so
     * equal values give equal strings for the comparison above.
     */
    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value, DateUtils.YYYY_MM_DD_HH_MM_SS);
        }
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return JSON.toJSONString(value);
    }
}
