package kd.imc.rim.common.utils;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

/**
 * Display settings of the invoice assistant.
 */
public class InvoiceConfigUtils {

    private InvoiceConfigUtils() {
    }

    /** Whether the user interface language is simplified Chinese. */
    public static boolean isZhCn() {
        Lang lang = RequestContext.get().getLang();
        // A request without a language counts as simplified Chinese, so this returns true when no
        // language is set.
        return lang == null || "zh_CN".equals(lang.name());
    }

    /** Whether the invoice list shows the "invoice info" column: setting rim_fpzs/show_invoice_info, shown unless "0". */
    public static boolean showInvoiceInfo() {
        // Only the exact value "0" hides the column; an absent (null) or any other value shows it.
        return !"0".equals(RimConfigUtils.getConfig("rim_fpzs", "show_invoice_info"));
    }

    /** Buyer of invoices collected for the org: {"buyer_tax_no", "buyer_name"} of its tax org; null when it has none. */
    public static JSONObject getInvoiceConfig(Long orgId) {
        Map<String, String> company = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        // An empty map means the org has no tax org; callers then get null rather than an object
        // with null buyer fields.
        if (company.isEmpty()) {
            return null;
        }
        JSONObject config = new JSONObject();
        config.put("buyer_tax_no", company.get("taxNo"));
        config.put("buyer_name", company.get("companyName"));
        return config;
    }
}
