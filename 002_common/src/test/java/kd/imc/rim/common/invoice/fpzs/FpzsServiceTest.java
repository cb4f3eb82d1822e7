/*
 * Drives FpzsService end to end against the sample library. Saving a bill writes one rim_expense
 * row and one rim_expense_relation row per invoiceData entry. After that, query, queryInvoice and
 * queryVerify read the linked invoices, and delete moves each invoice's expense_status from the
 * bill's 30 to 1. The results are checked by reading back through QueryServiceHelper rather than
 * trusting the service's answer alone. The multi-tenant test needs its imc_config rows saved
 * before save is called, and a wrong client_secret must leave every rim_expense entity unwritten.
 */
package kd.imc.rim.common.invoice.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.EntityStore;

/** L5: FpzsService facade for outside systems (local tenant, and the multi-tenant forwarding). */
class FpzsServiceTest {

    /**
     * Written in fastjson's lenient syntax (single quotes, bare keys), which JSON.parseObject
     * accepts. The two invoiceData entries give the two relation rows asserted later, and only the
     * first carries an amount.
     */
    private static final String BILL = "{billId:'EXP-5001',billNo:'BX-5001',billType:'daily',entityId:'er_dailyreimbursebill',"
            + "resource:'pc',status:'30',invoiceData:[{serialNo:'lib-sp-0001',amount:565},{serialNo:'lib-tr-0001'}]}";

    /**
     * JUnit creates a new test instance per test method by default, so each test gets a fresh
     * service.
     */
    private final FpzsService service = new FpzsService();

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/library.json"));
    }

    @Test
    void saveWritesTheBillAndQueriesReadItsInvoices() {
        Map<String, Object> saved = service.save(JSON.parseObject(BILL));
        assertEquals("0000", saved.get("errcode"));
        DynamicObject bill = QueryServiceHelper.queryOne("rim_expense", "expense_num,status,orgid",
                new QFilter[]{new QFilter("expense_id", "=", "EXP-5001")});
        assertEquals("BX-5001", bill.getString("expense_num"));
        // BILL names no organisation, so the 4100 read back here is filled in by save, not copied
        // from the request.
        assertEquals(4100L, bill.getLong("orgid"));
        assertEquals(2, QueryServiceHelper.query("rim_expense_relation", "id",
                new QFilter[]{new QFilter("expense_id", "=", "EXP-5001")}).size());

        JSONArray invoices = (JSONArray) service.query(Arrays.asList("lib-sp-0001", "lib-tr-0001")).get("data");
        assertEquals(2, invoices.size());
        // The order of query's data array isn't relied on; the special invoice is picked by
        // serialNo from either position.
        JSONObject special = invoices.getJSONObject(0).getString("serialNo").equals("lib-sp-0001") ? invoices.getJSONObject(0) : invoices.getJSONObject(1);
        assertEquals("4", special.getString("invoiceType"));
        // 30 is the bill's status, carried onto the linked invoice by save.
        assertEquals("30", special.getString("expenseStatus"));
        assertEquals("Toner", special.getJSONArray("items").getJSONObject(0).getString("goodsName"));

        JSONObject byBill = (JSONObject) service.queryInvoice(JSON.parseObject("{billId:'EXP-5001',entityId:'er_dailyreimbursebill'}")).get("data");
        assertEquals(2, byBill.getJSONArray("rim_invoices").size());
        assertTrue(byBill.getJSONArray("cus_invoices").isEmpty());

        JSONObject verify = (JSONObject) service.queryVerify(JSON.parseObject("{invoiceCode:'044031900411',invoiceNo:'40000011',invoiceAmount:565}"));
        assertEquals("10001", verify.getString("code"));

        // Delete is matched by the same billId, entityId and resource that save received.
        assertEquals("0000", service.delete(JSON.parseObject("{billId:'EXP-5001',entityId:'er_dailyreimbursebill',resource:'pc'}")).get("errcode"));
        assertEquals("1", QueryServiceHelper.queryOne("rim_invoice", "expense_status",
                new QFilter[]{new QFilter("serial_no", "=", "lib-sp-0001")}).getString("expense_status"));
    }

    @Test
    void emptyRequestsAreAnsweredWithTheirCode() {
        assertEquals("2001", service.save(new JSONObject()).get("errcode"));
        assertEquals("2001", service.query(Collections.emptyList()).get("errcode"));
    }

    @Test
    void multiTenantSaveLandsAtTheCentralTenantAndAWrongSecretIsRefused() {
        // Three rows in config group rim_multi_tenant switch save to the forwarding path, here
        // with a client_secret that doesn't match.
        for (String[] kv : new String[][]{{"multi_tenant", "1"}, {"client_id", "lib-cid"}, {"client_secret", "wrong"}}) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("imc_config");
            row.set("config_group", "rim_multi_tenant");
            row.set("config_key", kv[0]);
            row.set("config_value", kv[1]);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        assertEquals("0001", service.save(JSON.parseObject(BILL)).get("errcode"));
        // EntityStore.changes() lists recorded writes; none on a rim_expense entity shows the
        // refused save wrote neither the bill nor its relations.
        assertTrue(EntityStore.changes().stream().noneMatch(c -> c.entity.startsWith("rim_expense")));

        // The secret row is edited in place rather than added again, so a lookup by key and group
        // still finds one row.
        DynamicObject secret = BusinessDataServiceHelper.loadSingle("imc_config", "id,config_value",
                new QFilter[]{new QFilter("config_key", "=", "client_secret"), new QFilter("config_group", "=", "rim_multi_tenant")});
        secret.set("config_value", "lib-secret");
        SaveServiceHelper.save(new DynamicObject[]{secret});
        assertEquals("0000", service.save(JSON.parseObject(BILL)).get("errcode"));
        assertEquals("BX-5001", QueryServiceHelper.queryOne("rim_expense", "expense_num",
                new QFilter[]{new QFilter("expense_id", "=", "EXP-5001")}).getString("expense_num"));
        assertEquals(2, QueryServiceHelper.query("rim_expense_relation", "id",
                new QFilter[]{new QFilter("expense_id", "=", "EXP-5001")}).size());
        // Forwarding still stamps the bill's status 30 on the second invoice, the one BILL lists
        // without an amount.
        assertEquals("30", QueryServiceHelper.queryOne("rim_invoice", "expense_status",
                new QFilter[]{new QFilter("serial_no", "=", "lib-tr-0001")}).getString("expense_status"));
    }
}
