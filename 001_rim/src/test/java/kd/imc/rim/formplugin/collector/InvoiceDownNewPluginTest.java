/*
 * Drives the header download page in tests. Each call opens rim_invoice_down_shuipan, sets field
 * values, clicks btn_down3 on toolbarap3 and parses the page's description as JSON. setUp loads
 * the sample data from download.json before each test, so every test starts from the same records.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.EntityStore;
import standin.FormHost;
import standin.Values;

/** F13: the header download page, its checks of org, channel, dates and periods. */
class InvoiceDownNewPluginTest {

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/download.json"));
    }

    private static JSONObject download(Map<String, Object> values) {
        // Each download opens a fresh page, so values set in one call never carry into the next.
        FormHost page = FormHost.create("rim_invoice_down_shuipan", new HashMap<>());
        page.open();
        values.forEach(page::setValue);
        page.itemClick("toolbarap3", "btn_down3");
        return JSON.parseObject(page.describe());
    }

    private static String message(JSONObject page) {
        // Tests read only the first message of the page.
        return page.getJSONArray("messages").getJSONObject(0).getString("text");
    }

    @Test
    void periodRangeAppliesEachMonthForInvoicesAndCustomsForms() {
        // Start and end fall in two consecutive months, so both months are applied for invoices
        // and for customs forms, giving the four rim_down_log rows with sync_type 10 asserted
        // below.
        JSONObject page = download(Map.of("deduct_flag3", "2", "deduction_purpose3", "1",
                "period_start_date3", Values.toDate("2024-10-15"), "period_end_date3", Values.toDate("2024-11-20")));
        assertEquals("success", page.getJSONArray("messages").getJSONObject(0).getString("type"));
        assertEquals("-1", page.getJSONObject("values").getString("invoice_status3")); // layout default
        assertEquals(4, QueryServiceHelper.query("rim_down_log", "id,sync_type",
                new QFilter("tax_no", "=", "91440300DWN00001X").and("sync_type", "=", "10").toArray()).size());
    }

    @Test
    void checksRefuseBeforeAnyApply() {
        // Comparing the count of store changes before and after shows that none of the refused
        // requests wrote anything.
        int before = EntityStore.changes().size();
        assertEquals("当前组织不存在对应的收票通道，请先进行配置", message(download(Map.of("org3", 2300L))));
        // Only the start of this message is asserted.
        assertTrue(message(download(Map.of("org3", 2200L))).startsWith("所选收票通道暂不支持此功能")); // Leqi
        assertEquals("抵扣用途不能为空", message(download(Map.of("deduct_flag3", "1"))));
        // This range spans seven months, one more than the six-month limit named in the message.
        assertEquals("多属期最多支持跨度6个月，例：2024-01~2024-06", message(download(Map.of("deduct_flag3", "2",
                "deduction_purpose3", "1", "period_start_date3", Values.toDate("2024-01-01"), "period_end_date3", Values.toDate("2024-07-01")))));
        assertEquals("开票日期时间范围不能超过一年", message(download(Map.of("invoice_date_start3", Values.toDate("2023-01-01"),
                "invoice_date_end3", Values.toDate("2024-01-02")))));
        assertEquals(before, EntityStore.changes().size());
    }
}
