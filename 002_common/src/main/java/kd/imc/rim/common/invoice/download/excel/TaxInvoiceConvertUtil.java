/*
 * Converts Chinese invoice state labels from tax-bureau exports into state codes through a fixed
 * map.
 */
package kd.imc.rim.common.invoice.download.excel;

import java.util.HashMap;
import java.util.Map;

/**
 * 税局导出数据转换
 */
public class TaxInvoiceConvertUtil {

    private static final Map<String, String> INVOICE_STATE = new HashMap<>(16);

    static {
        INVOICE_STATE.put("正常", "0");
        INVOICE_STATE.put("失控", "1");
        INVOICE_STATE.put("作废", "2");
        INVOICE_STATE.put("红冲", "3");
        // Several full red-flush labels share code "3", while partial red flush has a code of its
        // own.
        INVOICE_STATE.put("已红冲", "3");
        INVOICE_STATE.put("全额红冲", "3");
        INVOICE_STATE.put("异常", "4");
        INVOICE_STATE.put("部分红冲", "7");
    }

    /**
     * 中文发票状态转为状态码；不是中文状态（已是状态码）时原样返回
     */
    public static String getInvoiceStateByCN(String invoiceState) {
        if (invoiceState == null) {
            return null;
        }
        String code = INVOICE_STATE.get(invoiceState.trim());
        // The lookup uses the trimmed text, but an unmatched value is returned untrimmed, so " 0 "
        // stays " 0 ".
        return code != null ? code : invoiceState;
    }
}
