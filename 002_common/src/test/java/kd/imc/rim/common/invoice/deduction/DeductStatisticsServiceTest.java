/*
 * Checks DeductStatisticsService on the deduct sample for one tax number under org 3200.
 * getLqStatisticsInfo is called before and after LqDeductService creates a statistics table.
 * Before, it allows selection; after, it refuses it and returns local totals that match the
 * bureau's. The other tests export the period's invoices to a spreadsheet and bring local
 * authenticate flags into line with the bureau. That happens first through a background update,
 * then through a confirmation that applies at once.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import standin.Background;

/** L9: Leqi statistics of the current period, the export of the period's invoices, updates of local states. */
class DeductStatisticsServiceTest {

    private static final String LEQI = "91440300DED00005X";

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/deduct.json"));
    }

    /**
     * Picks the first row of the given invoiceType. orElseThrow fails the test with
     * NoSuchElementException when that type is absent.
     */
    private static JSONObject row(JSONArray rows, String invoiceType) {
        return rows.stream().map(o -> (JSONObject) o).filter(o -> invoiceType.equals(o.getString("invoiceType"))).findFirst().orElseThrow();
    }

    @Test
    void leqiStatisticsBeforeAndAfterTheTableIsCreated() {
        JSONObject none = DeductStatisticsService.getLqStatisticsInfo(LEQI, 3200L).getJSONObject("data");
        assertEquals("202411", none.getString("taxPeriod"));
        assertEquals(true, none.getBoolean("isAllowGxInvoice"));

        LqDeductService leqi = new LqDeductService(3200L);
        // queryStatisticTable needs the batchNo returned when the table is created, together with
        // tjbz 1.
        String batchNo = leqi.createStatisticTable(JSON.parseObject("{\"taxNo\": \"" + LEQI + "\"}")).getJSONObject("data").getString("batchNo");
        JSONObject bureau = leqi.queryStatisticTable(JSON.parseObject("{\"taxNo\": \"" + LEQI + "\", \"batchNo\": \"" + batchNo + "\", \"tjbz\": \"1\"}"));
        JSONObject special = row(bureau.getJSONObject("data").getJSONArray("tjInfoArr"), "4");
        assertEquals(1, special.getIntValue("deductibleNum"));
        assertEquals(0, new BigDecimal("52").compareTo(special.getBigDecimal("deductibleTax"))); // the bureau's effective deductible tax

        JSONObject created = DeductStatisticsService.getLqStatisticsInfo(LEQI, 3200L).getJSONObject("data");
        // Once the table exists, isAllowGxInvoice is false, and the local type-4 totals of 400 and
        // 52 match the bureau's tax of 52.
        assertEquals(false, created.getBoolean("isAllowGxInvoice"));
        JSONObject local = row(created.getJSONArray("tjxx"), "4"); // from the local invoices selected in 2024-11
        assertEquals(0, new BigDecimal("400").compareTo(local.getBigDecimal("deductibleAmount")));
        assertEquals(0, new BigDecimal("52").compareTo(local.getBigDecimal("deductibleTax")));
        // Type 99 appears as a row of its own, with one invoice.
        assertEquals(1, row(created.getJSONArray("tjxx"), "99").getIntValue("deductibleNum"));
    }

    @Test
    void exportsThePeriodsInvoices() {
        // The period is written 2024-11 here but 202411 for the export.
        JSONObject invoices = DeductStatisticsService.queryTaxPeriodInvoices(LEQI, "2024-11");
        assertEquals(1, invoices.getJSONArray("data").size());
        // A null first argument is accepted, and the reply's data holds a name containing .xlsx.
        JSONObject export = DeductStatisticsService.exportData(null, invoices, 3200L, LEQI, "Leqi Buyer Co", new java.util.Date(),
                "deduct", "202411");
        assertEquals("0000", export.getString("errcode"));
        assertTrue(export.getString("data").contains(".xlsx"));
    }

    @Test
    void localStatesFollowTheBureau() {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(3304L, "rim_invoice");
        invoice.set("authenticate_flag", "0"); // out of step with the bureau, which has it selected in 2024-11
        SaveServiceHelper.save(new DynamicObject[] {invoice});
        // updateLqSelected works in the background, so the flag is read only after
        // Background.await returns true.
        DeductStatisticsService.updateLqSelected(3200L, LEQI);
        assertTrue(Background.await(10000));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(3304L, "rim_invoice").getString("authenticate_flag"));

        DeductStatisticsService.updateDeduction(LEQI, "2", "202411"); // statistics confirmed: selected becomes confirmed
        // updateDeduction takes effect at once, with no wait.
        assertEquals("2", BusinessDataServiceHelper.loadSingle(3304L, "rim_invoice").getString("authenticate_flag"));
    }
}
