/*
 * Static helpers for invoice compliance checks. convertBuyerInfo and convertSalerInfo merge buyer
 * or seller tax numbers and names from an info array and flat fields into comma-joined strings.
 * getVerfifyConfig reads the rim_verify parameter group into a JSON object, and verifySequenceNo
 * uses its sequence_no level to flag invoices whose numbers are consecutive under one seller and
 * code. trimSpecialSymbols normalizes values so cosmetic differences don't affect comparisons.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 发票助手合规校验：购方/销方信息整理、校验配置读取、连号校验、比对前的特殊字符处理
 */
public class VerifyService {

    /**
     * 校验级别配置的参数分组：校验项 -> 级别（0:严重 1:中度 2:轻度，其他值不校验）
     */
    public static final String VERIFY_CONFIG_GROUP = "rim_verify";

    /**
     * Config key for the consecutive-number check and also the result key written on flagged
     * invoices.
     */
    public static final String CONFIG_SEQUENCE_NO = "sequence_no";

    private VerifyService() {
    }

    /**
     * 购方信息：companyInfo 数组（taxNo/name）或 buyerTaxNo/buyerName，多个以逗号分隔放入 buyer_tax_no/buyer_name
     */
    public static void convertBuyerInfo(JSONObject source, JSONObject target) {
        convertCompanyInfo(source, target, "companyInfo", "buyer");
    }

    /**
     * 销方信息：salerInfo 数组（taxNo/name）或 salerTaxNo/salerName，放入 saler_tax_no/saler_name
     */
    public static void convertSalerInfo(JSONObject source, JSONObject target) {
        convertCompanyInfo(source, target, "salerInfo", "saler");
    }

    /**
     * LinkedHashSet keeps first-seen order and drops duplicates; array entries go in before the
     * flat fields, so companyInfo [{taxNo:"A"},{taxNo:"B"}] with buyerTaxNo "B,C" gives "A,B,C".
     * Target keys are written only when at least one value was found; otherwise an existing target
     * value stays as it is.
     */
    private static void convertCompanyInfo(JSONObject source, JSONObject target, String arrayKey, String prefix) {
        if (source == null || target == null) {
            return;
        }
        Set<String> taxNos = new LinkedHashSet<>(4);
        Set<String> names = new LinkedHashSet<>(4);
        Object infoObj = source.get(arrayKey);
        // A value under the array key that isn't a JSONArray is ignored, not parsed.
        if (infoObj instanceof JSONArray) {
            JSONArray infos = (JSONArray) infoObj;
            for (int i = 0; i < infos.size(); i++) {
                JSONObject info = infos.getJSONObject(i);
                if (info == null) {
                    continue;
                }
                // Within an array entry the keys are checked in order: taxNo, then buyerTaxNo or
                // salerTaxNo, then the snake_case form; the first non-empty one wins.
                addValue(taxNos, firstNotEmpty(info, "taxNo", prefix + "TaxNo", prefix + "_tax_no"));
                addValue(names, firstNotEmpty(info, "name", prefix + "Name", prefix + "_name"));
            }
        }
        addValue(taxNos, firstNotEmpty(source, prefix + "TaxNo", prefix + "_tax_no"));
        addValue(names, firstNotEmpty(source, prefix + "Name", prefix + "_name"));
        if (!taxNos.isEmpty()) {
            target.put(prefix + "_tax_no", String.join(",", taxNos));
        }
        if (!names.isEmpty()) {
            target.put(prefix + "_name", String.join(",", names));
        }
    }

    private static void addValue(Set<String> values, String value) {
        if (StringUtils.isEmpty(value)) {
            return;
        }
        // Values may themselves be comma lists; each piece is trimmed and blanks dropped, so " A,
        // ,B" adds A and B.
        for (String item : value.split(",")) {
            if (StringUtils.isNotEmpty(item.trim())) {
                values.add(item.trim());
            }
        }
    }

    /**
     * Returns null when every key is missing or empty, which addValue ignores.
     */
    private static String firstNotEmpty(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.getString(key);
            if (StringUtils.isNotEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 校验级别配置（参数分组 rim_verify），如 repeat_expense 为 "0" 时不允许重复报销
     *
     * @param param orgId、billType
     */
    public static JSONObject getVerfifyConfig(Map<String, Object> param) {
        // A null result from ImcConfigUtil gives an empty object, so every level lookup then
        // returns null.
        JSONObject config = new JSONObject();
        Map<String, String> values = ImcConfigUtil.getValue(VERIFY_CONFIG_GROUP);
        if (values != null) {
            config.putAll(values);
        }
        return config;
    }

    /**
     * 去除比对时无意义的差异：空白、标点符号及年月日字样；数字按数值比较，日期按 yyyyMMdd 比较
     */
    public static String trimSpecialSymbols(Object value) {
        if (value == null) {
            return "";
        }
        // Dates compare by calendar day only, so two times on the same day give the same string.
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyyMMdd").format((Date) value);
        }
        String text = value.toString().trim();
        // Numeric text is normalized through BigDecimal, so "100.00" becomes "100" and "0.50"
        // becomes "0.5"; a Number such as NaN that BigDecimal rejects falls through to the text
        // path.
        if (value instanceof Number || text.matches("-?\\d+\\.\\d+|-?\\d+")) {
            try {
                return new BigDecimal(text).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                // 按文本处理
            }
        }
        // Strips whitespace, Unicode punctuation and symbol characters and the characters 年, 月 and
        // 日, so "A-B (1)" becomes "AB1".
        return text.replaceAll("[\\s\\p{P}\\p{S}年月日]", "");
    }

    /**
     * 连号校验：同一销方、同一发票代码下号码相邻的发票，按配置 sequence_no 的级别提示
     *
     * @param dataJson 流水号 -> 发票
     */
    public static void verifySequenceNo(Map<String, Object> customParam, JSONObject dataJson) {
        // Nothing is cleared or refreshed for empty input.
        if (dataJson == null || dataJson.isEmpty()) {
            return;
        }
        // The level is read once; if VerifyUtil.isVerifyLevel rejects it, each invoice still has
        // its old sequence_no result removed and its error level refreshed, but nothing is
        // grouped.
        String level = getVerfifyConfig(customParam).getString(CONFIG_SEQUENCE_NO);
        Map<String, List<JSONObject>> groups = new HashMap<>(16);
        List<JSONObject> invoices = new ArrayList<>(dataJson.size());
        for (Object value : dataJson.values()) {
            JSONObject invoice = VerifyUtil.toJson(value);
            if (invoice == null) {
                continue;
            }
            invoices.add(invoice);
            // Old results are removed before grouping so flags from an earlier run don't remain;
            // this happens even for invoices skipped below.
            VerifyUtil.removeVerifyResult(invoice, CONFIG_SEQUENCE_NO);
            String invoiceNo = invoice.getString("invoiceNo");
            // Only all-digit numbers are grouped, which keeps the BigDecimal parsing in the sort
            // and comparison below from failing.
            if (!VerifyUtil.isVerifyLevel(level) || StringUtils.isEmpty(invoiceNo) || !invoiceNo.matches("\\d+")) {
                continue;
            }
            // The seller tax number is preferred and the name is the fallback; invoices with
            // neither are not checked.
            String saler = StringUtils.isNotEmpty(invoice.getString("salerTaxNo")) ? invoice.getString("salerTaxNo")
                    : invoice.getString("salerName");
            if (StringUtils.isEmpty(saler)) {
                continue;
            }
            // Grouping key is seller plus trimmed code, e.g. "T1|C1"; a null code becomes empty,
            // so one seller's code-less invoices form one group.
            String key = saler + "|" + (invoice.getString("invoiceCode") == null ? "" : invoice.getString("invoiceCode").trim());
            groups.computeIfAbsent(key, k -> new ArrayList<>(4)).add(invoice);
        }
        String msg = ResManager.loadKDString("发票号码与同一销方的其他发票连号", "VerifyService_0", "imc-rim-common", new Object[0]);
        for (List<JSONObject> group : groups.values()) {
            if (group.size() < 2) {
                continue;
            }
            // Numeric sort, so "0009" and "10" end up adjacent and leading zeros don't matter.
            group.sort((a, b) -> new BigDecimal(a.getString("invoiceNo")).compareTo(new BigDecimal(b.getString("invoiceNo"))));
            for (int i = 1; i < group.size(); i++) {
                BigDecimal prev = new BigDecimal(group.get(i - 1).getString("invoiceNo"));
                BigDecimal current = new BigDecimal(group.get(i).getString("invoiceNo"));
                // Each adjacent pair differing by exactly one flags both invoices: numbers 100,
                // 101, 103 flag only 100 and 101. Duplicate numbers differ by zero and are not
                // flagged; in 100, 101, 102 the middle invoice gets addVerifyResult called twice.
                if (current.subtract(prev).compareTo(BigDecimal.ONE) == 0) {
                    VerifyUtil.addVerifyResult(group.get(i - 1), CONFIG_SEQUENCE_NO, msg, level);
                    VerifyUtil.addVerifyResult(group.get(i), CONFIG_SEQUENCE_NO, msg, level);
                }
            }
        }
        // Refreshed for every parsed invoice, including skipped ones, since their sequence_no
        // result may have been removed above.
        for (JSONObject invoice : invoices) {
            VerifyUtil.refreshErrorLevel(invoice);
        }
    }
}
