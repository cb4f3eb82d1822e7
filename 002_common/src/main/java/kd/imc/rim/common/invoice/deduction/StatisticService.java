/*
 * Builds per-type rows for the deduction statistics table and adds invoices into them. Each row is
 * a JSON object holding a count, an amount and a tax for deductible and for not deductible
 * invoices.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 抵扣统计表：按发票类型汇总抵扣/不抵扣的份数、金额、税额
 */
public class StatisticService {

    /**
     * 每种抵扣类型一行，份数金额税额为 0
     */
    public static Map<String, JSONObject> initStatisticMap() {
        // A linked map keeps the rows in the order getDeductionTypeEnums returns them.
        Map<String, JSONObject> statisticMap = new LinkedHashMap<>(16);
        for (InputInvoiceTypeEnum typeEnum : InputInvoiceTypeEnum.getDeductionTypeEnums()) {
            statisticMap.put(typeEnum.getAwsType(), getStatistJson(typeEnum.getAwsType()));
        }
        return statisticMap;
    }

    public static JSONObject getStatistJson(String invoiceType) {
        JSONObject statist = new JSONObject();
        statist.put("invoiceType", invoiceType);
        statist.put("deductibleNum", 0);
        statist.put("deductibleAmount", BigDecimal.ZERO);
        statist.put("deductibleTax", BigDecimal.ZERO);
        statist.put("unDeductibleNum", 0);
        statist.put("unDeductibleAmount", BigDecimal.ZERO);
        statist.put("unDeductibleTax", BigDecimal.ZERO);
        return statist;
    }

    /**
     * 把一张发票计入其类型的统计行：抵扣用途 1 计入抵扣，其余计入不抵扣
     */
    public static void getStatictMapData(Map<String, JSONObject> statisticMap, JSONObject invoice, String invoiceType) {
        if (invoice == null || invoiceType == null) {
            return;
        }
        // A type without a row gets a new zeroed one, so the map passed in must be mutable.
        JSONObject statist = statisticMap.computeIfAbsent(invoiceType, StatisticService::getStatistJson);
        BigDecimal amount = BigDecimalUtil.transDecimal(invoice.get("invoiceAmount"));
        // The tax columns sum effectiveTaxAmount, not the invoice's tax amount.
        BigDecimal tax = BigDecimalUtil.transDecimal(invoice.get("effectiveTaxAmount"));
        // Only purpose "1" counts as deductible; any other value, null included, goes to
        // unDeductible. Example: a fresh row plus purpose "1", amount 100 and tax 13 gives
        // deductibleNum 1, deductibleAmount 100, deductibleTax 13.
        String prefix = "1".equals(invoice.getString("deductionPurpose")) ? "deductible" : "unDeductible";
        statist.put(prefix + "Num", statist.getIntValue(prefix + "Num") + 1);
        statist.put(prefix + "Amount", BigDecimalUtil.transDecimal(statist.get(prefix + "Amount")).add(amount));
        statist.put(prefix + "Tax", BigDecimalUtil.transDecimal(statist.get(prefix + "Tax")).add(tax));
    }
}
