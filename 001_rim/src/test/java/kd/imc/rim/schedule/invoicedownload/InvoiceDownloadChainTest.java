/*
 * Follows an invoice download through three stages. The download page applies for the headers of a
 * date range and writes rim_down_log rows. InputDownCacheBatchNoTask puts the pending log ids into
 * a cache, and InputDownloadTask turns them into rim_invoice rows. The stages must run in that
 * order, because each reads what the one before it stored. setUp reloads the download sample and
 * clears both download cache keys, so ids queued by an earlier test are not downloaded again.
 */
package kd.imc.rim.schedule.invoicedownload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.schedule.invoicedownload.task.InputDownCacheBatchNoTask;
import kd.imc.rim.schedule.invoicedownload.task.InputDownloadTask;
import standin.FormHost;
import standin.Values;

/** F13 -> T1 -> T2: header download apply, caching of the pending logs, download into invoices. */
class InvoiceDownloadChainTest {
    /**
     * Buyer tax number of the sample's first channel; the log and invoice queries below filter on
     * it.
     */
    private static final String ETAX = "91440300DWN00001X";

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/download.json"));
        // Clearing the caches matters because the download task reads whatever they hold, not only
        // the logs of this run.
        CacheHelper.remove("invoice_full_down_cache");
        CacheHelper.remove("invoice_full_down_rpa_cache");
    }

    @Test
    void applyCacheAndDownloadMakeInvoices() throws Exception {
        FormHost page = FormHost.create("rim_invoice_down_shuipan", new HashMap<>());
        page.open();
        page.setValue("invoice_date_start3", Values.toDate("2024-11-01"));
        page.setValue("invoice_date_end3", Values.toDate("2024-11-30"));
        // The range set above, 1 to 30 November, is what the apply request covers.
        page.itemClick("toolbarap3", "btn_down3");
        // The apply step answers with a message of type "success" at once; the downloads
        // themselves happen in the tasks below.
        assertEquals("success", JSON.parseObject(page.describe()).getJSONArray("messages").getJSONObject(0).getString("type"));
        List<DynamicObject> logs = QueryServiceHelper.query("rim_down_log", "id,taskno,gov_status,inout",
                new QFilter("tax_no", "=", ETAX).and("inout", "=", "3").toArray());
        // One apply log per kind of document for this tax number, with inout "3".
        assertEquals(2, logs.size()); // invoices and customs forms
        // Every new log has gov_status "6" and a task number starting with "E", the state the
        // cache task picks up.
        assertTrue(logs.stream().allMatch(l -> "6".equals(l.getString("gov_status")) && l.getString("taskno").startsWith("E")));

        new InputDownCacheBatchNoTask().execute(RequestContext.get(), new HashMap<>());
        String queued = CacheHelper.get("invoice_full_down_cache");
        for (DynamicObject log : logs) {
            // The cache value is checked as plain text, so each log id only has to appear
            // somewhere in it.
            assertTrue(queued.contains(log.getString("id")));
        }
        // Log 2701 is already pending in the sample, so the cache task queues it along with the
        // two new logs.
        assertTrue(queued.contains("2701")); // the pending Leqi full download of the sample

        new InputDownloadTask().execute(RequestContext.get(), new HashMap<>());
        List<String> etaxInvoices = QueryServiceHelper.query("rim_invoice", "invoice_no",
                new QFilter("buyer_tax_no", "=", ETAX).and("org", "=", 2100L).toArray()).stream()
                .map(r -> r.getString("invoice_no")).sorted().collect(Collectors.toList());
        // the unselected invoices of November; the selected 20000003 is not in the "unselected" download
        assertTrue(etaxInvoices.containsAll(List.of("20000001", "24440000000000200002")));
        // 20000003 is already selected in the sample and must not come back from a download of
        // unselected invoices.
        assertTrue(!etaxInvoices.contains("20000003"));
        // The invoice of log 2701 lands under org 2200, a different org from the one used above.
        assertEquals(1, QueryServiceHelper.query("rim_invoice", "id",
                new QFilter("invoice_no", "=", "20000004").and("org", "=", 2200L).toArray()).size());
        // Loading with an empty filter array takes the first rim_leqi_purpose row; the sample is
        // expected to hold exactly one after the download.
        DynamicObject purpose = BusinessDataServiceHelper.load("rim_leqi_purpose", "handle_status,invoice_no", new QFilter[0])[0];
        assertEquals("20000004", purpose.getString("invoice_no"));
        assertEquals("1", purpose.getString("handle_status")); // the Leqi status query answered
    }

    @Test
    void storeOnlyConfigSavesTheHeadersUnchecked() throws Exception {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("imc_config");
        config.set("config_group", "rim_deduction");
        config.set("config_key", "down_invoice_check");
        config.set("config_value", "2"); // store only, no check
        // The config must be saved before the page opens and the tasks run, because they read
        // down_invoice_check while they work.
        SaveServiceHelper.save(new DynamicObject[] {config});
        FormHost page = FormHost.create("rim_invoice_down_shuipan", new HashMap<>());
        page.open();
        page.setValue("invoice_date_start3", Values.toDate("2024-11-01"));
        page.setValue("invoice_date_end3", Values.toDate("2024-11-30"));
        page.itemClick("toolbarap3", "btn_down3");
        new InputDownCacheBatchNoTask().execute(RequestContext.get(), new HashMap<>());
        new InputDownloadTask().execute(RequestContext.get(), new HashMap<>());
        List<String> unchecked = QueryServiceHelper.query("rim_invoice", "invoice_no",
                new QFilter("buyer_tax_no", "=", ETAX).and("check_status", "=", "3").toArray()).stream()
                .map(r -> r.getString("invoice_no")).sorted().collect(Collectors.toList());
        // With value "2" the same two invoices are stored with check_status "3" instead of being
        // checked; sorting makes the list comparison independent of query order.
        assertEquals(List.of("20000001", "24440000000000200002"), unchecked);
    }
}
