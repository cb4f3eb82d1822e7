package kd.imc.rim.common.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * Invoice type classification and field conversions.
 */
public class InvoiceConvertUtils {

    /**
     * Keys are matched as given first and then upper-cased, so "rmb" or "us$" still map; symbols
     * and Chinese names are unaffected by case.
     */
    private static final Map<String, String> CURRENCY = new HashMap<>(32);

    static {
        CURRENCY.put("¥", "CNY");
        CURRENCY.put("￥", "CNY");
        CURRENCY.put("RMB", "CNY");
        CURRENCY.put("人民币", "CNY");
        CURRENCY.put("$", "USD");
        CURRENCY.put("US$", "USD");
        CURRENCY.put("美元", "USD");
        CURRENCY.put("€", "EUR");
        CURRENCY.put("欧元", "EUR");
        CURRENCY.put("£", "GBP");
        CURRENCY.put("英镑", "GBP");
        CURRENCY.put("日元", "JPY");
        CURRENCY.put("HK$", "HKD");
        CURRENCY.put("港币", "HKD");
        CURRENCY.put("港元", "HKD");
    }

    private InvoiceConvertUtils() {
    }

    /** The VAT invoice types (those that are checked with the tax bureau). */
    public static boolean isVatInvoiceType(Long invoiceType) {
        return InputInvoiceTypeEnum.isVatType(invoiceType);
    }

    /** Types that may carry a sales list (销货清单): paper and electronic ordinary/special VAT invoices. */
    public static boolean isSaleListInvoiceType(Long invoiceType) {
        return InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType);
    }

    /** Types with an amount excluding tax (金额): those for which VAT is computed. */
    public static boolean isInvoiceAmountInvoiceType(Long invoiceType) {
        return invoiceType != null && Arrays.asList(InputInvoiceTypeEnum.getVatTypes()).contains(invoiceType);
    }

    /**
     * Shenzhen blockchain invoices: 12-digit code 1 + region 4403 + 2-digit year + "09" + 3 digits, 8-digit
     * number.
     */
    public static boolean isBlockChainType(String invoiceCode, String invoiceNo) {
        return isChainCode(invoiceCode, invoiceNo, "4403");
    }

    /** Yunnan blockchain invoices: as isBlockChainType with region 53xx. */
    public static boolean isYunNanBlockchain(String invoiceCode, String invoiceNo) {
        return isChainCode(invoiceCode, invoiceNo, "53");
    }

    private static boolean isChainCode(String code, String no, String region) {
        if (code == null || no == null) {
            return false;
        }
        // Surrounding spaces are ignored, but inner spaces fail the digit patterns.
        String c = code.trim();
        String n = no.trim();
        // Example: code "144031909001" passes for region "4403": the first char is '1', "4403"
        // follows, and chars 7-8 are "09". With region "53" only two region digits are checked, so
        // any 53xx code passes.
        return c.matches("\\d{12}") && n.matches("\\d{8}") && c.charAt(0) == '1'
                && c.substring(1).startsWith(region) && "09".equals(c.substring(7, 9));
    }

    /** Currency code (ISO 4217) of a recognised currency text or symbol; blank gives CNY. */
    public static String changeCurrency(String currencyCode) {
        if (StringUtils.isBlank(currencyCode)) {
            return "CNY";
        }
        String text = currencyCode.trim();
        String code = CURRENCY.get(text);
        if (code == null) {
            code = CURRENCY.get(text.toUpperCase());
        }
        // Unknown text is returned upper-cased without any check, e.g. "jpy" gives "JPY" and "abc"
        // gives "ABC".
        return code != null ? code : text.toUpperCase();
    }

    /**
     * The digits after the label in a red-invoice remark, e.g. label "号码" in
     * "对应正数发票代码:011001900111号码:12345678" gives "12345678"; null when the label is not there.
     */
    public static String extractRemarkInvoiceCodeAndNo(String remark, String label) {
        if (StringUtils.isEmpty(remark) || StringUtils.isEmpty(label)) {
            return null;
        }
        // The label is quoted so regex characters in it are taken literally. A half- or full-width
        // colon is optional and spaces are allowed, e.g. "号码 ：123" gives "123". The first
        // occurrence wins.
        Matcher m = Pattern.compile(Pattern.quote(label) + "\\s*[:：]?\\s*(\\d+)").matcher(remark);
        return m.find() ? m.group(1) : null;
    }
}
