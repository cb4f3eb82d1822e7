/*
 * Turns invoice JSON from recognition, check or download results into typed invoice model objects
 * by reflection, and prepares helper data such as check parameters, standard type codes and
 * discount flags on detail rows. The public convert methods resolve a model class from the invoice
 * type code. convertEntity then walks that class's fields from getFields, reads the JSON keys
 * listed in the chosen annotation kind, and stores the first value convertValue can coerce to the
 * field's type. A field named items is filled from a separately extracted detail array, with each
 * element converted to the item class in the same way. After conversion, invoiceType (and, for
 * checks, type) are written through setFieldValue, so they override anything the annotations
 * produced.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.invoice.model.type.OtherInvoice;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票模型字段转换：按模型字段上的 @RecognitionConvert / @CheckConvert 从识别、查验、下载的 JSON 取值，
 * 模型序列化后的 JSON 键即模型字段名。子类重新声明的同名字段以子类的声明为准。
 */
public class ConvertFieldUtil {

    private static final Log logger = LogFactory.getLog(ConvertFieldUtil.class);

    /**
     * convertEntity matches this field name before any annotation lookup. That field is filled
     * from the extracted detail array, whatever annotations it carries.
     */
    private static final String ITEMS_FIELD = "items";

    private ConvertFieldUtil() {
    }

    /**
     * Passes no inner item key, so the detail array must sit directly under itemsKey. A single
     * object found there is wrapped as a one-element array.
     */
    public static void convertRecognitionEntity(List<Object> entityList, JSONArray recognitionArray, String itemsKey) {
        convertRecognitionEntity(entityList, recognitionArray, itemsKey, null);
    }

    /**
     * 识别结果转为发票模型对象（未知票种按其他发票处理）
     *
     * @param entityList 转换结果
     * @param recognitionArray 识别结果
     * @param itemsKey 明细所在的键
     * @param itemKey 明细为对象时，明细数组所在的键（如 items.item）
     */
    public static void convertRecognitionEntity(List<Object> entityList, JSONArray recognitionArray, String itemsKey,
        String itemKey) {
        // A null list or array makes the call a silent no-op, and nothing is added.
        if (entityList == null || recognitionArray == null) {
            return;
        }
        // Each non-null element yields at most one entity. entityList can therefore grow by fewer
        // entries than recognitionArray holds when elements are null or instantiation fails.
        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoice = recognitionArray.getJSONObject(i);
            if (invoice == null) {
                continue;
            }
            Long invoiceType = getInvoiceTypeCode(invoice.get("invoiceType"));
            Class<?> clazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
            // When no model class matches the code, the invoice is built as OtherInvoice and its
            // code is replaced by the other-invoice code. This keeps the item class lookup and the
            // stored invoiceType consistent.
            if (clazz == null) {
                invoiceType = InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
                clazz = OtherInvoice.class;
            }
            Object entity = convertEntity(invoice, clazz, RecognitionConvert.class,
                getItems(invoice, itemsKey, itemKey), InputInvoiceTypeEnum.getItemClazzByCode(invoiceType));
            if (entity != null) {
                // Runs after conversion so the mapped code overwrites any invoiceType an
                // annotation key might have filled. The mapped code is stored, not the raw JSON
                // value.
                setFieldValue(entity, "invoiceType", invoiceType);
                entityList.add(entity);
            }
        }
    }

    /**
     * 查验/下载结果转为对应票种的发票模型对象
     *
     * @param invoiceType 发票类型
     * @param invoice 查验/下载结果
     * @param itemKey 明细所在的键
     * @return 发票模型对象，票种无模型时返回原 JSON
     */
    public static Object convertCheckEntityByInvoiceType(Long invoiceType, JSONObject invoice, String itemKey) {
        // An unknown type or a null invoice returns the input unchanged. Callers may therefore
        // receive a model object, the original JSONObject, or null.
        Class<?> clazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
        if (clazz == null || invoice == null) {
            return invoice;
        }
        // Check results use CheckConvert keys, and the detail array is taken straight from itemKey
        // with no inner key.
        Object entity = convertEntity(invoice, clazz, CheckConvert.class, getItems(invoice, itemKey, null),
            InputInvoiceTypeEnum.getItemClazzByCode(invoiceType));
        // entity is null only when the model cannot be instantiated, and that null is returned.
        if (entity != null) {
            setFieldValue(entity, "invoiceType", invoiceType);
            // 蓝/红票标识由调用方放入
            setFieldValue(entity, "type", invoice.get("type"));
        }
        return entity;
    }

    /**
     * 必录字段校验：模型中标注 @NullValidate 的字段在 JSON 中都不为空时通过
     */
    public static boolean checkNullValidate(JSONObject invoice, Class<?> modelClass) {
        // Null input fails the check rather than passing it.
        if (invoice == null || modelClass == null) {
            return false;
        }
        // Inherited fields are included, and a subclass redeclaration replaces the parent's. A
        // subtype can therefore add or drop the required mark for a given field name.
        for (Field field : getFields(modelClass)) {
            if (field.getAnnotation(NullValidate.class) == null) {
                continue;
            }
            // The field name itself is the lookup key here, not the annotation keys.
            // Whitespace-only values count as empty, so invoiceDate " " fails.
            Object value = invoice.get(field.getName());
            if (value == null || StringUtils.isBlank(value.toString())) {
                logger.info("必录字段为空：{}", field.getName());
                return false;
            }
        }
        return true;
    }

    /**
     * 由发票 JSON 组装查验参数，缺少发票号码或类型时返回 null
     */
    public static CheckParam getInvoiceCheckPart(JSONObject invoice) {
        if (invoice == null) {
            return null;
        }
        Long invoiceType = getInvoiceTypeCode(invoice.get("invoiceType"));
        String invoiceNo = invoice.getString("invoiceNo");
        // Without a usable type code (null or 0) or an invoice number, the method returns null
        // instead of building a partial parameter.
        if (invoiceType == null || invoiceType == 0L || StringUtils.isEmpty(invoiceNo)) {
            return null;
        }
        BigDecimal amount;
        // 数电票、航空/铁路电子客票、二手车用价税合计查验
        if (InputInvoiceTypeEnum.needReplaceAmountType(invoiceType)
            || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            amount = toBigDecimal(invoice.get("totalAmount"));
        } else {
            // For the remaining types the pre-tax amount is tried under invoiceAmount and then
            // invoiceMoney. Both may be absent, and CheckParam is still built with a null amount.
            amount = toBigDecimal(invoice.get("invoiceAmount"));
            if (amount == null) {
                amount = toBigDecimal(invoice.get("invoiceMoney"));
            }
        }
        Date invoiceDate = toDate(invoice.get("invoiceDate"));
        return new CheckParam(invoice.getString("invoiceCode"), invoiceNo, invoiceType, invoiceDate, amount,
            invoice.getString("checkCode"), null);
    }

    /**
     * 发票类型转为标准（aws）发票类型
     */
    public static void getStandardInvoice(JSONObject invoice) {
        if (invoice == null) {
            return;
        }
        Long invoiceType = getInvoiceTypeCode(invoice.get("invoiceType"));
        // Only a non-zero mapped code is translated. Otherwise invoiceType keeps its original JSON
        // value, because the JSON is modified in place.
        if (invoiceType != null && invoiceType != 0L) {
            invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
        }
    }

    /**
     * 设置明细行的折扣标识：0 普通行，1 折扣行，2 被折扣行。蓝票（type 0）金额为负的行、红票（type 1）金额为正的行是折扣行，
     * 折扣行的上一行为被折扣行。
     */
    public static void setDisCountType(JSONArray items, String type) {
        if (items == null) {
            return;
        }
        // Only the string "1" counts as red. Any other type, including null, is treated as blue.
        boolean red = "1".equals(type);
        // Flags are collected first and written in a second pass, because a later discount row can
        // change the previous row's flag to 2.
        String[] discountTypes = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            BigDecimal amount = item == null ? null : toBigDecimal(item.get("detailAmount"));
            // A row is a discount row when its amount is non-zero and has the opposite sign to the
            // invoice's normal sign. Null rows and missing, zero or unparseable amounts stay 0.
            // Blue amounts 100, -10, 50 give 2, 1, 0.
            if (amount != null && amount.signum() != 0 && (amount.signum() < 0) != red) {
                discountTypes[i] = "1";
                // A preceding discount row is never downgraded, so blue amounts 100, -5, -3 give
                // 2, 1, 1. A discount on the first row has no row above it to mark.
                if (i > 0 && !"1".equals(discountTypes[i - 1])) {
                    discountTypes[i - 1] = "2";
                }
            } else {
                discountTypes[i] = "0";
            }
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item != null) {
                item.put("discountType", discountTypes[i]);
            }
        }
    }

    /**
     * Creates the instance through its no-arg constructor, then visits fields subclass-first.
     * Fields without the chosen annotation keep their defaults.
     */
    private static Object convertEntity(JSONObject invoice, Class<?> clazz, Class<? extends Annotation> convertType,
        JSONArray sourceItems, Class<?> itemClazz) {
        Object entity = newInstance(clazz);
        if (entity == null) {
            return null;
        }
        for (Field field : getFields(clazz)) {
            if (ITEMS_FIELD.equals(field.getName())) {
                setItems(entity, field, sourceItems, itemClazz, convertType);
                continue;
            }
            String[] keys = getKeys(field, convertType);
            if (keys == null) {
                continue;
            }
            // The first key whose value converts to non-null wins. With invoiceCode "" and code
            // "123", the result is "123", because blank strings convert to null.
            for (String key : keys) {
                Object value = convertValue(invoice.get(key), field.getType());
                if (value != null) {
                    setValue(entity, field, value);
                    break;
                }
            }
        }
        return entity;
    }

    /**
     * JSON objects become item models when an item class is known. Other elements, and all
     * elements when itemClazz is null, are copied as they are. The recursive call passes null for
     * items, so nested details are not converted.
     */
    private static void setItems(Object entity, Field field, JSONArray sourceItems, Class<?> itemClazz,
        Class<? extends Annotation> convertType) {
        if (sourceItems == null) {
            return;
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < sourceItems.size(); i++) {
            Object sourceItem = sourceItems.get(i);
            if (itemClazz != null && sourceItem instanceof JSONObject) {
                // If an item cannot be instantiated, null is added in its place, which keeps
                // positions aligned with the source rows.
                items.add(convertEntity((JSONObject)sourceItem, itemClazz, convertType, null, null));
            } else {
                items.add(sourceItem);
            }
        }
        // The array is assigned only when the field type accepts a List, which a fastjson
        // JSONArray is. Otherwise the converted rows are discarded.
        if (List.class.isAssignableFrom(field.getType())) {
            setValue(entity, field, items);
        }
    }

    /**
     * Resolves the detail array. An empty itemsKey gives null. With itemsKey "items" and itemKey
     * "item", {items:{item:[...]}} yields the inner array. A lone object is wrapped into a
     * one-element array, and anything else gives null.
     */
    private static JSONArray getItems(JSONObject invoice, String itemsKey, String itemKey) {
        if (StringUtils.isEmpty(itemsKey)) {
            return null;
        }
        Object items = invoice.get(itemsKey);
        if (items instanceof JSONObject && StringUtils.isNotEmpty(itemKey)) {
            items = ((JSONObject)items).get(itemKey);
        }
        if (items instanceof JSONArray) {
            return (JSONArray)items;
        }
        if (items instanceof JSONObject) {
            JSONArray array = new JSONArray();
            array.add(items);
            return array;
        }
        return null;
    }

    /**
     * Any convertType other than RecognitionConvert reads CheckConvert keys.
     */
    private static String[] getKeys(Field field, Class<? extends Annotation> convertType) {
        if (convertType == RecognitionConvert.class) {
            RecognitionConvert convert = field.getAnnotation(RecognitionConvert.class);
            return convert == null ? null : convert.keys();
        }
        CheckConvert convert = field.getAnnotation(CheckConvert.class);
        return convert == null ? null : convert.keys();
    }

    /**
     * 模型及其父类的字段，子类重新声明的同名字段只保留子类的
     */
    private static List<Field> getFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>(32);
        Set<String> names = new HashSet<>(32);
        // Walks from the class up to, but not including, Object. Because names records each name
        // already taken, the most derived declaration wins, and static fields are skipped
        // entirely.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !names.add(field.getName())) {
                    continue;
                }
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Uses the same hierarchy walk, so a subclass redeclaration receives the value. A null value,
     * an unconvertible value or an unknown name leaves the entity untouched.
     */
    private static void setFieldValue(Object entity, String fieldName, Object value) {
        if (value == null) {
            return;
        }
        for (Field field : getFields(entity.getClass())) {
            if (field.getName().equals(fieldName)) {
                Object converted = convertValue(value, field.getType());
                if (converted != null) {
                    setValue(entity, field, converted);
                }
                return;
            }
        }
    }

    /**
     * A failed assignment is logged and swallowed, and the field keeps its previous value.
     */
    private static void setValue(Object entity, Field field, Object value) {
        try {
            field.setAccessible(true);
            field.set(entity, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            logger.info("字段赋值失败：{}", field.getName());
        }
    }

    /**
     * Needs a no-arg constructor. Any reflective failure is logged and yields null, which callers
     * treat as nothing converted.
     */
    private static Object newInstance(Class<?> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            logger.error("发票模型实例化失败：" + clazz.getName(), e);
            return null;
        }
    }

    /**
     * Null means no usable value, which sends convertEntity on to the next key. Other types,
     * including primitives, pass only when the value is already an instance of the field type, so
     * primitive fields are never set.
     */
    private static Object convertValue(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            // Plain notation avoids exponents, so a BigDecimal of 1E+2 becomes "100".
            String str = value instanceof BigDecimal ? ((BigDecimal)value).toPlainString() : value.toString();
            return StringUtils.isBlank(str) ? null : str;
        }
        if (type == BigDecimal.class) {
            return toBigDecimal(value);
        }
        if (type == Date.class) {
            return toDate(value);
        }
        if (type == Long.class) {
            BigDecimal decimal = toBigDecimal(value);
            // Fractions are truncated, so "12.9" gives 12.
            return decimal == null ? null : decimal.longValue();
        }
        return type.isInstance(value) ? value : null;
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        if (value instanceof Number) {
            // Going through toString keeps a double's short decimal text, so 0.1 stays 0.1 instead
            // of its binary expansion.
            return new BigDecimal(value.toString());
        }
        // Strips thousands separators and both yen sign forms, so "¥1,234.50" becomes 1234.50.
        String str = value.toString().replace(",", "").replace("¥", "").replace("￥", "").trim();
        if (str.isEmpty()) {
            return null;
        }
        try {
            // 税率可能带百分号，如 13%
            if (str.endsWith("%")) {
                // A trailing percent sign scales by 100, so "13%" gives 0.13.
                return new BigDecimal(str.substring(0, str.length() - 1).trim()).movePointLeft(2);
            }
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            // Unparseable text yields null instead of throwing.
            return null;
        }
    }

    private static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date)value;
        }
        if (value instanceof Number) {
            // Numbers are read as epoch milliseconds.
            return new Date(((Number)value).longValue());
        }
        String str = value.toString().trim();
        // 毫秒时间戳
        if (str.length() > 8 && StringUtils.isNumeric(str) && str.length() != 14) {
            return new Date(Long.parseLong(str));
        }
        return DateUtils.stringToDate(str);
    }

    /**
     * A null input returns null without consulting the enum.
     */
    private static Long getInvoiceTypeCode(Object invoiceType) {
        if (invoiceType == null) {
            return null;
        }
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType.toString());
    }
}
