/*
 * Exercises an entry application API and its result query against the deduct data set.
 * commitAndQuery sends the application, takes the returned task number and queries once before the
 * bureau has answered, expecting failure. It then waits for the pool thread and queries again for
 * the per-invoice outcome. The outcome is checked both in the answer and in the invoice's stored
 * tax_recorded_status. requestChecks covers an unsupported status, an unknown invoice and an
 * unknown task.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.message.exception.MsgException;
import standin.Background;

/** S1 entry application API, S2 its result query: commit, then ask by task number until the bureau has answered. */
class RecordedApiTest {

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/deduct.json"));
    }

    private static JSONObject query(String taxNo, String taskNo) {
        // The request is built by string concatenation, so a tax number or task number containing
        // a quote would break the JSON.
        ApiResult r = new RecordedQueryService("recorded_query").getResult(JSON.parseObject(
                "{\"taxNo\": \"" + taxNo + "\", \"taskNo\": \"" + taskNo + "\", \"pageNo\": 1}"));
        // Serialising the ApiResult and parsing it back gives a JSONObject whose success and data
        // fields can be read uniformly.
        return JSON.parseObject(JSON.toJSONString(r));
    }

    /** S1 then S2 until answered; returns the one invoice of the answer. */
    private static JSONObject commitAndQuery(String taxNo, String status, String invoice) {
        ApiResult apply = new RecordedInvoiceService("recorded_apply").getResult(JSON.parseObject("{\"taxNo\": \"" + taxNo + "\","
                + " \"nextEntryMarkStatus\": \"" + status + "\", \"invoices\": [" + invoice + "]}"));
        assertTrue(apply.getSuccess());
        // The task number returned by the application is the only link to its later result.
        String taskNo = ((JSONObject) apply.getData()).getString("taskNo");
        JSONObject first = query(taxNo, taskNo); // the bureau is asked on a pool thread meanwhile
        assertEquals(false, first.getBoolean("success"));
        // A second query before the pool thread finishes would fail again, so the wait has to come
        // first.
        assertTrue(Background.await(10000));
        JSONObject data = query(taxNo, taskNo).getJSONObject("data");
        // One invoice was sent, so exactly one element is expected in the answer.
        assertEquals(1, data.getIntValue("totalElement"));
        return data.getJSONArray("success").getJSONObject(0);
    }

    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "rim_invoice").getString("tax_recorded_status");
    }

    @Test
    void commitThenQueryGivesThePerInvoiceResult() {
        // This invoice is identified by serial number alongside a recorded period. Status 02 is
        // expected both in the answer and on row 3303.
        JSONObject leqi = commitAndQuery("91440300DED00005X", "02", "{\"serialNo\": \"DED-0003\", \"recordedPeriod\": \"202411\"}");
        assertEquals("DED-0003", leqi.getString("serialNo"));
        assertEquals("02", leqi.getString("entryMarkStatus"));
        assertEquals("02", status(3303));

        // This invoice is identified by code and number with a recorded time. The answer resolves
        // it to serial DED-0001, and row 3301 gets status 03.
        JSONObject etax = commitAndQuery("91440300DED00004X", "03", "{\"invoiceCode\": \"044031900301\", \"invoiceNo\": \"30000001\", \"recordedTime\": \"20241128\"}");
        assertEquals("DED-0001", etax.getString("serialNo"));
        assertEquals("03", status(3301));
    }

    @Test
    void requestChecks() {
        RecordedInvoiceService apply = new RecordedInvoiceService("recorded_apply");
        // Status 09 is rejected with a message listing the accepted statuses 02, 03 and 06.
        MsgException bad = assertThrows(MsgException.class, () -> apply.getResult(JSON.parseObject(
                "{\"taxNo\": \"91440300DED00005X\", \"nextEntryMarkStatus\": \"09\", \"invoices\": [{\"serialNo\": \"DED-0003\"}]}")));
        assertTrue(bad.getErrorMsg().contains("02,03,06"));
        // An unknown serial number is rejected before any task starts.
        assertThrows(MsgException.class, () -> apply.getResult(JSON.parseObject(
                "{\"taxNo\": \"91440300DED00005X\", \"nextEntryMarkStatus\": \"02\", \"invoices\": [{\"serialNo\": \"NO-SUCH\"}]}")));
        // Querying an unknown task does not throw; it answers with success false.
        assertEquals(false, query("91440300DED00005X", "NO-SUCH-TASK").getBoolean("success"));
    }
}
