/*
 * Covers the query side of asynchronous invoice selection with the deduct sample. queryAsyncResult
 * answers a finished task from the stored ledger rows and reports an unknown task by an error
 * code. An e-tax batch selection then gets its outcome without a second query: once background
 * work settles, its selection log is handled and the invoice flag is set.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.impl.AsyncSelectQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductSelectService;
import kd.imc.rim.common.message.exception.MsgException;
import standin.Background;

/** L7: results of asynchronous selections, asked by task number or queried by the selection itself. */
class AsyncDeductQueryTest {

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/deduct.json"));
    }

    /**
     * Builds the request by string concatenation, so neither argument may hold a quote.
     */
    private static JSONObject ask(String taxNo, String taskNo) {
        return new AsyncSelectQueryServiceImpl().queryAsyncResult(JSON.parseObject("{\"taxNo\": \"" + taxNo + "\", \"taskNo\": \"" + taskNo + "\"}"));
    }

    /**
     * Leaves out batch L-DED-0001, so loadSingle finds a different log for the tax number and
     * operation type.
     */
    private static DynamicObject log(String taxNo, String operateType) {
        return BusinessDataServiceHelper.loadSingle("rim_select_log", "batch_no,tax_no,org,bill_type,operate_type,handle_status,task_no,tax_period,"
                + "success_num,fail_num,description,result_json_tag", new QFilter[] {new QFilter("tax_no", "=", taxNo),
                new QFilter("operate_type", "=", operateType), new QFilter("batch_no", "!=", "L-DED-0001")});
    }

    @Test
    void finishedTaskIsAnsweredFromTheLedgerRows() {
        JSONObject data = ask("91440300DED00005X", "DED-TASK-1").getJSONObject("data");
        assertEquals(1, data.getIntValue("totalElement"));
        JSONObject invoice = data.getJSONArray("success").getJSONObject(0);
        assertEquals("30000004", invoice.getString("invoiceNo"));
        assertEquals("202411", invoice.getString("taxPeriod"));
        // An unknown task number answers with the TAX_NO_NULL code rather than an empty result,
        // while an empty tax number throws instead.
        assertEquals(ErrorType.TAX_NO_NULL.getCode(), ask("91440300DED00005X", "NO-SUCH-TASK").getString("errcode"));
        assertThrows(MsgException.class, () -> ask("", "DED-TASK-1"));
    }

    @Test
    void etaxSelectionIsAnsweredWithoutAskingAgain() {
        JSONObject param = JSON.parseObject("{\"taxNo\": \"91440300DED00004X\", \"orgId\": 3100, \"deductibleMode\": \"1\", \"billType\": \"0\","
                + " \"rpa_select_syn\": \"0\", \"invoices\": [{\"serialNo\": \"DED-0001\", \"invoiceType\": \"4\", \"invoiceCode\": \"044031900301\","
                + " \"invoiceNo\": \"30000001\", \"invoiceDate\": \"2024-11-05\", \"invoiceAmount\": 100, \"totalTaxAmount\": 13, \"effectiveTaxAmount\": 13}]}");
        // successNum comes back at once. The log and the flag below are read only after
        // Background.await returns true.
        assertEquals(1, new NewEtaxDeductSelectService().batchSelectInvoices(param).getIntValue("successNum"));
        assertTrue(Background.await(10000)); // the result query follows the saved log by itself
        // Operate type 1 with handle_status 1, together with invoice 3301 now flagged 1, shows the
        // result was applied.
        assertEquals("1", log("91440300DED00004X", "1").getString("handle_status"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(3301L, "rim_invoice").getString("authenticate_flag"));
    }
}
