/*
 * Shared base for saving type-specific invoice entities. Before the lock key is built or the
 * record is looked up, fillCodeAndNo copies the type's own number fields into
 * invoiceCode/invoiceNo, so both use the same values. Subclasses then fill the header with
 * setHeadValue, pick amounts with getAmount, and replace line items through setItems and
 * setItemValue, overriding these hooks as needed.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

import org.apache.commons.lang3.StringUtils;

/**
 * 各类型发票保存的公共处理：类型表的票头字段、明细，以及没有代码号码的票种从自身号码补全 invoiceCode/invoiceNo
 */
public abstract class AbstractTypeSaveService extends InvoiceSaveService {

    /**
     * 票种自身的号码（如火车票车次、序号）补到 invoiceCode/invoiceNo，已有值时不处理
     */
    protected void fillCodeAndNo(JSONObject invoiceJson) {
    }

    /**
     * invoiceJson is changed in place before the key is built, so the lock uses the filled code
     * and number.
     */
    @Override
    public String getLockKey(JSONObject invoiceJson) {
        fillCodeAndNo(invoiceJson);
        return super.getLockKey(invoiceJson);
    }

    @Override
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        // Filling again here is harmless, since putIfEmpty only writes empty keys. It keeps the
        // lookup right whichever entry point runs first.
        fillCodeAndNo(invoiceJson);
        return super.getInvoiceDynamicObject(invoiceJson);
    }

    /**
     * The value taken from fromKeys by getJSONValue is written only if key is empty and the value
     * found is non-empty. For example, with invoiceNo empty and eticketNo "7811", invoiceNo
     * becomes "7811".
     */
    protected void putIfEmpty(JSONObject invoiceJson, String key, String... fromKeys) {
        if (StringUtils.isEmpty(invoiceJson.getString(key))) {
            String value = getJSONValue(invoiceJson, String.class, fromKeys);
            if (StringUtils.isNotEmpty(value)) {
                invoiceJson.put(key, value);
            }
        }
    }

    /**
     * 票头：发票代码、号码、开票日期、价税合计、发票状态、备注
     */
    protected void setHeadValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        setInvoiceDate(invoiceJson.getDate("invoiceDate"), dynamicObject);
        dynamicObject.set("total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));
        dynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));
        dynamicObject.set("remark", invoiceJson.getString("remark"));
    }

    /**
     * 取第一个非空的金额，都为空时返回null
     */
    protected BigDecimal getAmount(JSONObject invoiceJson, String... keys) {
        // A key counts once its string form is non-empty, so "0" is taken. For example,
        // invoiceAmount empty and amount "10.50" gives 10.50.
        for (String key : keys) {
            if (StringUtils.isNotEmpty(invoiceJson.getString(key))) {
                return getObject(invoiceJson, key, BigDecimal.class);
            }
        }
        return null;
    }

    /**
     * 明细：入参没有 items 时保留已有明细，有则整体替换；合计行、详见清单行不保存
     */
    protected void setItems(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // A missing items key keeps the stored rows. An empty array clears them all.
        JSONArray items = invoiceJson.getJSONArray("items");
        if (items == null) {
            return;
        }
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("items");
        // 入参明细没有商品编码时，按名称沿用已保存的编码
        Map<String, String> nameMap = getGoodsCodeMap(collection);
        // The goods-code map must be built before this clear, which drops the saved rows it reads.
        collection.clear();
        // seq counts only the rows kept, so it stays continuous: if the second of three items is
        // skipped, the saved rows get 0 and 1.
        int seq = 0;
        for (int i = 0; i < items.size(); i++) {
            JSONObject itemJson = items.getJSONObject(i);
            if (itemJson == null || ignoreGoodsName(itemJson.getString("goodsName"), getObject(itemJson, "num", BigDecimal.class),
                    itemJson.getString("unit"), getObject(itemJson, "unitPrice", BigDecimal.class))) {
                continue;
            }
            DynamicObject itemObject = collection.addNew();
            itemObject.set("seq", seq++);
            setItemValue(itemJson, itemObject, nameMap);
        }
    }

    /**
     * Base fields of one line item; subclasses call this first and then add their own columns.
     */
    protected void setItemValue(JSONObject itemJson, DynamicObject itemObject, Map<String, String> nameMap) {
        itemObject.set("goods_name", itemJson.getString("goodsName"));
        setGoodsCode(itemObject, nameMap, itemJson);
        itemObject.set("spec_model", itemJson.getString("specModel"));
        itemObject.set("unit", itemJson.getString("unit"));
        itemObject.set("num", getJSONValue(itemJson, BigDecimal.class, "num"));
        itemObject.set("unit_price", getJSONValue(itemJson, BigDecimal.class, "unitPrice"));
        itemObject.set("detail_amount", getObject(itemJson, "detailAmount", BigDecimal.class));
        itemObject.set("tax_rate", getJSONValue(itemJson, BigDecimal.class, "taxRate"));
        itemObject.set("tax_amount", getObject(itemJson, "taxAmount", BigDecimal.class));
    }
}
