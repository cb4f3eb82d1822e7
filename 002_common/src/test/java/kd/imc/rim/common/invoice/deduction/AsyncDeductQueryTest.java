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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.impl.AsyncSelectQueryServiceImpl;
import kd.imc.rim.common.invoice.deduction.impl.LqAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductSelectService;
import kd.imc.rim.common.message.exception.MsgException;
import standin.Background;

/** L7: results of asynchronous selections and entries, asked by task number or per pending log. */
class AsyncDeductQueryTest {

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/deduct.json"));
    }

    private static JSONObject ask(String taxNo, String taskNo) {
        return new AsyncSelectQueryServiceImpl().queryAsyncResult(JSON.parseObject("{\"taxNo\": \"" + taxNo + "\", \"taskNo\": \"" + taskNo + "\"}"));
    }

    /** Waits for the pool threads; a result query that ran before its log was saved is asked again by task number. */
    static void settle() {
        assertTrue(Background.await(10000));
        for (DynamicObject log : QueryServiceHelper.query("rim_select_log", "tax_no,task_no", new QFilter[] {
            new QFilter("handle_status", "=", "3"), new QFilter("operate_type", "=", "1")})) {
            ask(log.getString("tax_no"), log.getString("task_no"));
        }
        assertTrue(Background.await(10000));
    }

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
        assertEquals(ErrorType.TAX_NO_NULL.getCode(), ask("91440300DED00005X", "NO-SUCH-TASK").getString("errcode"));
        assertThrows(MsgException.class, () -> ask("", "DED-TASK-1"));
    }

    @Test
    void leqiSelectionIsAnsweredPerBatch() {
        JSONObject param = JSON.parseObject("{\"taxNo\": \"91440300DED00005X\", \"orgId\": 3200, \"deductibleMode\": \"1\", \"billType\": \"0\","
                + " \"invoices\": [{\"serialNo\": \"DED-0003\", \"invoiceType\": \"27\", \"invoiceCode\": \"\", \"invoiceNo\": \"24440000000000300003\","
                + " \"invoiceDate\": \"2024-11-07\", \"invoiceAmount\": 300, \"totalTaxAmount\": 39, \"effectiveTaxAmount\": 39}]}");
        assertEquals(1, new LqDeductSelectService().batchSelectInvoices(param).getIntValue("successNum"));
        assertTrue(Background.await(10000));
        DynamicObject pending = log("91440300DED00005X", "1");
        new LqAsyncDeductSelectService().querySelectResult(pending); // what the pool thread does; a second ask changes nothing
        DynamicObject done = log("91440300DED00005X", "1");
        assertEquals("1", done.getString("handle_status"));
        assertEquals(1, done.getInt("success_num"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(3303L, "rim_invoice").getString("authenticate_flag"));
        JSONObject answer = ask("91440300DED00005X", done.getString("task_no"));
        assertEquals("24440000000000300003", answer.getJSONObject("data").getJSONArray("success").getJSONObject(0).getString("invoiceNo"));
    }

    @Test
    void etaxSelectionIsAnsweredPerBatch() {
        JSONObject param = JSON.parseObject("{\"taxNo\": \"91440300DED00004X\", \"orgId\": 3100, \"deductibleMode\": \"1\", \"billType\": \"0\","
                + " \"rpa_select_syn\": \"0\", \"invoices\": [{\"serialNo\": \"DED-0001\", \"invoiceType\": \"4\", \"invoiceCode\": \"044031900301\","
                + " \"invoiceNo\": \"30000001\", \"invoiceDate\": \"2024-11-05\", \"invoiceAmount\": 100, \"totalTaxAmount\": 13, \"effectiveTaxAmount\": 13}]}");
        assertEquals(1, new NewEtaxDeductSelectService().batchSelectInvoices(param).getIntValue("successNum"));
        assertTrue(Background.await(10000));
        new NewEtaxAsyncDeductSelectService().querySelectResult(log("91440300DED00004X", "1"));
        assertEquals("1", log("91440300DED00004X", "1").getString("handle_status"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(3301L, "rim_invoice").getString("authenticate_flag"));
    }
}
