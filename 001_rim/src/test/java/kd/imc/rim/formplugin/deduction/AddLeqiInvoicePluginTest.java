/*
 * Drives the rim_add_leqi_invoice page: each call opens it, sets values, clicks btnok and reads
 * the page's description as JSON. A valid query closes the page with the criteria as returnData,
 * while a refused one leaves an error message and no return data.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import standin.FormHost;
import standin.Values;

/** F12: criteria of a Leqi invoice query and the checks before they are returned. */
class AddLeqiInvoicePluginTest {

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/download.json"));
    }

    private static JSONObject ok(Map<String, Object> values) {
        FormHost page = FormHost.create("rim_add_leqi_invoice", new HashMap<>());
        page.open();
        values.forEach(page::setValue);
        page.click("btnok");
        return JSON.parseObject(page.describe());
    }

    private static String error(JSONObject view) {
        return view.getJSONArray("messages").getJSONObject(0).getString("text");
    }

    @Test
    void returnsTheCriteriaOfALeqiOrg() {
        // Org 2200 passes the channel check that the empty form fails below; the taxperiod comes
        // back as the first day of its month at midnight.
        JSONObject view = ok(Map.of("org", 2200L, "startdate", Values.toDate("2024-11-01"), "enddate", Values.toDate("2024-11-30"),
                "invoice_no", "20000004", "taxperiod", Values.toDate("2024-11-15")));
        assertTrue(view.getBooleanValue("closed"));
        JSONObject criteria = view.getJSONObject("returnData");
        assertEquals(2200L, criteria.getLongValue("orgId"));
        assertEquals("2024-11-01", criteria.getString("startDate"));
        assertEquals("20000004", criteria.getString("invoiceNo"));
        assertEquals("2024-11-01 00:00:00", criteria.getString("taxperiod"));
    }

    @Test
    void checksRefuseWhatCannotBeQueried() {
        // With no values set, the default org's tax number fails the channel check before any date
        // check is reached.
        assertEquals("税号[91440300DWN00001X]收票通道非乐企平台,请确认该税号是否使用乐企收票通道", error(ok(Map.of())));
        // A range of about eleven months exceeds the 180-day limit.
        assertEquals("开票日期范围不能大于180天", error(ok(Map.of("org", 2200L, "startdate", Values.toDate("2024-01-01"),
                "enddate", Values.toDate("2024-11-30")))));
        assertEquals("开始日期不能大于结束日期", error(ok(Map.of("org", 2200L, "startdate", Values.toDate("2024-12-01"),
                "enddate", Values.toDate("2024-11-30")))));
        // Map.of rejects null values, so a HashMap is used to clear startdate explicitly.
        Map<String, Object> noDates = new HashMap<>();
        noDates.put("org", 2200L);
        noDates.put("startdate", null);
        JSONObject none = ok(noDates);
        assertEquals("开票日期范围和发票号码不能同时为空", error(none));
        // A refused query closes nothing and returns no criteria.
        assertNull(none.get("returnData"));
    }
}
