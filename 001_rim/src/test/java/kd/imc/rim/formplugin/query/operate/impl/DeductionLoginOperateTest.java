/*
 * Starts the batch-deduct login operation directly, bypassing the list toolbar. run plays the role
 * of the calling page: it fills the list plugin's page cache with the work per tax number and a
 * title, creates the operation through InvoiceOperateFactory and calls operate. It then waits for
 * the background work and returns the last message. setUp reloads the deduct sample and opens a
 * fresh deduction list page, so each test starts from the same store and an empty cache.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import standin.Background;
import standin.FormHost;
import kd.imc.rim.formplugin.query.InvoiceQueryListPlugin;

/** F10: the login loop's other operations, each started on a page whose cache holds the work per tax number. */
class DeductionLoginOperateTest {

    /**
     * Recreated in setUp for every test, so cache entries written by run never leak between tests.
     */
    private FormHost page;

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/deduct.json"));
        page = FormHost.create("rim_invoice_query", Map.of("querytype", "deduction", "invoicetype", "0"));
        page.open();
    }

    /** Puts the work into the page cache as the calling page does and starts the operation. */
    private JSONObject run(String type, String title, JSONObject work) {
        AbstractFormPlugin plugin = page.plugin(InvoiceQueryListPlugin.class);
        // The cache must be filled before operate is called, because the operation reads
        // deduct_tax_no and deduct_title from it rather than taking them as arguments.
        plugin.getPageCache().put("deduct_tax_no", work.toJSONString());
        plugin.getPageCache().put("deduct_title", title);
        InvoiceOperateFactory.newInstance(type, 3100L, plugin).operate();
        assertTrue(Background.await(10000));
        JSONArray messages = JSON.parseObject(page.describe()).getJSONArray("messages");
        // Returns the whole message object, so callers can check its "text" or other keys.
        return messages.getJSONObject(messages.size() - 1);
    }

    private static String flag(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "rim_invoice").getString("authenticate_flag");
    }

    @Test
    void batchDeductSelectsPerTaxNumberAndEmptyCacheIsRefused() {
        // The work is keyed by tax number; each value carries the tax number, mode, org, bill type
        // and the invoices to select, given here as one invoice of type "27".
        JSONObject batch = JSON.parseObject("{\"91440300DED00005X\": {\"taxNo\": \"91440300DED00005X\", \"deductibleMode\": \"1\", \"orgId\": 3200, \"billType\": \"0\","
                + " \"invoices\": [{\"serialNo\": \"DED-0003\", \"invoiceType\": \"27\", \"invoiceCode\": \"\", \"invoiceNo\": \"24440000000000300003\","
                + " \"invoiceDate\": \"2024-11-07\", \"invoiceAmount\": 300, \"totalTaxAmount\": 39, \"effectiveTaxAmount\": 39}]}}");
        // The title passed in becomes the first line of the summary, followed by the success and
        // failure counts.
        assertEquals("批量勾选\r\n成功1条，失败0条", run("deduct_login_batch_deduct", "批量勾选", batch).getString("text"));
        assertEquals("1", flag(3303));

        // An empty JSON object in the cache is refused with a data-error message instead of being
        // sent.
        assertEquals("数据错误,缓存为空", run("deduct_login_batch_deduct", "批量勾选", new JSONObject()).getString("text"));
    }
}
