/*
 * Maps an invoice type to the fields collected for it and to the form controls that show them. The
 * type id is first converted by InputInvoiceTypeEnum.getAwsType and then looked up in a table
 * filled once in the static initializer, where several type codes share one field list.
 * getInvoiceField builds a fresh ordered map on each call, and getAmountField returns a read-only
 * list of amount fields. encryptField tells from a control key whether its field is one of four
 * identity-number fields that are masked.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 采集发票的字段字典：按发票类型给出 发票字段 -> 页面控件 的映射（控件标识为字段小写加"_"加发票类型，
 * 字段可用逗号列出多个备选），金额字段，以及需要脱敏显示的字段
 */
public class InvoiceCollectField {

    /**
     * Unmodifiable, so callers of getAmountField cannot change it. It holds field names in camel
     * case, not control keys.
     */
    private static final List<String> AMOUNT_FIELDS = Collections.unmodifiableList(Arrays.asList("invoiceAmount",
            "totalTaxAmount", "totalAmount", "taxAmount", "fare", "fuelSurcharge", "caacDevelopFund", "otherTaxAmount",
            "otherTotalTaxAmount"));

    /**
     * Entries are lower case because encryptField lower-cases the field part of a control key
     * before the lookup.
     */
    private static final Set<String> ENCRYPT_FIELDS = new HashSet<>(Arrays.asList("buyeridentification",
            "idnumber", "customeridentitynum", "buyeridnum"));

    private static final String[] VAT = {"invoiceCode", "invoiceNo", "invoiceDate", "invoiceAmount", "totalTaxAmount",
            "totalAmount", "checkCode", "salerName", "salerTaxNo", "buyerName", "buyerTaxNo", "remark"};
    private static final String[] ELECTRIC = {"invoiceNo", "invoiceDate", "invoiceAmount", "totalTaxAmount",
            "totalAmount", "salerName", "salerTaxNo", "buyerName", "buyerTaxNo", "remark"};
    private static final String[] GENERAL = {"invoiceCode", "invoiceNo", "invoiceDate", "totalAmount", "salerName",
            "buyerName", "remark"};
    private static final String[] QUOTA = {"invoiceCode", "invoiceNo", "totalAmount", "place"};
    private static final String[] TAXI = {"invoiceCode", "invoiceNo", "invoiceDate", "startTime", "endTime",
            "mileage", "totalAmount", "place"};
    /**
     * An entry such as "trainNum,trainNo" lists alternative field names. Only the first becomes
     * the control key, while the whole string stays the map key.
     */
    private static final String[] TRAIN = {"trainNum,trainNo", "passengerName", "stationGetOn", "stationGetOff",
            "trainTime,invoiceDate", "seat", "customerIdentityNum,idNumber", "totalAmount"};
    private static final String[] AIR = {"passengerName", "electronicTicketNum,ticketNo", "invoiceDate,issueDate",
            "customerIdentityNum,idNumber", "fare", "fuelSurcharge", "caacDevelopFund", "otherTaxAmount", "totalAmount"};
    private static final String[] TRANSPORT = {"invoiceCode", "invoiceNo", "invoiceDate", "stationGetOn",
            "stationGetOff", "passengerName", "totalAmount"};
    private static final String[] MOTOR = {"invoiceCode", "invoiceNo", "invoiceDate", "buyerName",
            "buyerIdentification", "salerName", "salerTaxNo", "invoiceAmount", "totalTaxAmount", "totalAmount"};
    private static final String[] OTHER = {"title", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount",
            "remark"};
    private static final String[] CUSTOM = {"customDeclarationNo", "invoiceDate", "buyerName", "buyerTaxNo",
            "totalTaxAmount", "totalAmount"};
    private static final String[] OVERSEA = {"invoiceNo", "invoiceDate", "salerName", "buyerName", "currencyName",
            "invoiceAmount", "totalTaxAmount", "totalAmount"};

    /**
     * Written only in the static initializer and only read afterwards. A type code that is absent
     * here makes getInvoiceField return null.
     */
    private static final Map<String, String[]> TYPE_FIELDS = new HashMap<>(32);

    static {
        // Several codes point to the same array object, so editing one list changes the fields of
        // every code using it; for example, TRAIN serves 29, 9 and 24.
        for (String type : new String[]{"1", "2", "3", "4", "5", "15"}) {
            TYPE_FIELDS.put(type, VAT);
        }
        TYPE_FIELDS.put("26", ELECTRIC);
        TYPE_FIELDS.put("27", ELECTRIC);
        TYPE_FIELDS.put("28", AIR);
        TYPE_FIELDS.put("29", TRAIN);
        TYPE_FIELDS.put("7", GENERAL);
        TYPE_FIELDS.put("23", GENERAL);
        TYPE_FIELDS.put("17", GENERAL);
        TYPE_FIELDS.put("25", GENERAL);
        TYPE_FIELDS.put("19", GENERAL);
        TYPE_FIELDS.put("47", GENERAL);
        TYPE_FIELDS.put("8", TAXI);
        TYPE_FIELDS.put("9", TRAIN);
        TYPE_FIELDS.put("24", TRAIN);
        TYPE_FIELDS.put("10", AIR);
        TYPE_FIELDS.put("16", TRANSPORT);
        TYPE_FIELDS.put("20", TRANSPORT);
        TYPE_FIELDS.put("12", MOTOR);
        TYPE_FIELDS.put("13", MOTOR);
        TYPE_FIELDS.put("14", QUOTA);
        TYPE_FIELDS.put("11", OTHER);
        TYPE_FIELDS.put("21", CUSTOM);
        TYPE_FIELDS.put("30", OVERSEA);
    }

    private InvoiceCollectField() {
    }

    /**
     * @return 发票字段 -> 控件标识，类型不支持时返回null
     */
    public static Map<String, String> getInvoiceField(Long invoiceType) {
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        // If the converted type is not a key of the table, including a null result, no list is
        // found and null is returned.
        String[] fields = TYPE_FIELDS.get(awsType);
        if (fields == null) {
            return null;
        }
        // A LinkedHashMap keeps the order of the array for callers that iterate the result.
        Map<String, String> fieldMap = new LinkedHashMap<>(fields.length);
        for (String field : fields) {
            // Example: type code "29" and field "trainTime,invoiceDate" give the entry
            // "trainTime,invoiceDate" -> "traintime_29".
            String controlField = field.split(",")[0];
            fieldMap.put(field, controlField.toLowerCase() + "_" + awsType);
        }
        return fieldMap;
    }

    public static List<String> getAmountField() {
        return AMOUNT_FIELDS;
    }

    /**
     * 控件是否脱敏显示（证件号码类字段）
     */
    public static Boolean encryptField(String controlKey, Boolean defaultValue) {
        if (StringUtils.isEmpty(controlKey)) {
            return defaultValue;
        }
        // The part after the last '_' is stripped as the type suffix, so "idnumber_29" checks
        // "idnumber". When there is no '_', or the only one is the first character, the whole key
        // is checked.
        int index = controlKey.lastIndexOf('_');
        String field = index > 0 ? controlKey.substring(0, index) : controlKey;
        // The comparison lower-cases the key, so "IdNumber_29" also returns TRUE. A non-match
        // returns defaultValue, which may be null.
        if (ENCRYPT_FIELDS.contains(field.toLowerCase())) {
            return Boolean.TRUE;
        }
        return defaultValue;
    }
}
