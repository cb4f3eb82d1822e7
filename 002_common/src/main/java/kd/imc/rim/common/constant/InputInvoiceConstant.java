package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 进项发票常量
 */
public class InputInvoiceConstant {

    /**
     * Delete flags a caller may set on an invoice: 1 in the invoice pool, 2 hidden from the pool,
     * 3 deleted. Other values (such as "99", keep the stored flag) are not flags.
     */
    private static final String[] DELETE_VALUES = {"1", "2", "3"};

    public static boolean checkDeleteValidity(String delete) {
        // Only an exact match passes. null, "99" and " 1" with a space are all rejected.
        return Arrays.asList(DELETE_VALUES).contains(delete);
    }

    /**
     * Fields compared between the recognised and the checked data of a digital invoice, with the
     * name shown when they differ, in display order.
     */
    public static Map<String, String> eInvoiceCompareFields() {
        // LinkedHashMap keeps insertion order, which is the display order of differences. A
        // HashMap would lose that order.
        Map<String, String> fields = new LinkedHashMap<>(16);
        // Each call builds a new map and loads the labels again through ResManager.
        fields.put("invoiceNo", ResManager.loadKDString("发票号码", "InputInvoiceConstant_0", "imc-rim-common", new Object[0]));
        fields.put("invoiceDate", ResManager.loadKDString("开票日期", "InputInvoiceConstant_1", "imc-rim-common", new Object[0]));
        fields.put("buyerName", ResManager.loadKDString("购买方名称", "InputInvoiceConstant_2", "imc-rim-common", new Object[0]));
        fields.put("buyerTaxNo", ResManager.loadKDString("购买方税号", "InputInvoiceConstant_3", "imc-rim-common", new Object[0]));
        fields.put("salerName", ResManager.loadKDString("销售方名称", "InputInvoiceConstant_4", "imc-rim-common", new Object[0]));
        fields.put("salerTaxNo", ResManager.loadKDString("销售方税号", "InputInvoiceConstant_5", "imc-rim-common", new Object[0]));
        fields.put("invoiceAmount", ResManager.loadKDString("金额", "InputInvoiceConstant_6", "imc-rim-common", new Object[0]));
        fields.put("totalAmount", ResManager.loadKDString("价税合计", "InputInvoiceConstant_8", "imc-rim-common", new Object[0]));
        return fields;
    }
}
