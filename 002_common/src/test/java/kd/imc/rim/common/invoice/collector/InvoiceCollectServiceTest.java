/*
 * Exercises InvoiceCollectService against the library sample. checkInvoice looks up an invoice by
 * code, number, type, date, amount and check code, and saves it on success. signInvoice marks it
 * received, and delInvoice empties its collecting users. checkAndSaveInvoice saves a collected
 * invoice whether or not its check passes. main() reads back the rim_invoice row each step
 * changes, and a failed check is shown to leave rim_invoice and the rim_inv_ tables untouched.
 */
package kd.imc.rim.common.invoice.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import standin.EntityStore;

/** L2: InvoiceCollectService collect / check / sign / delete. */
class InvoiceCollectServiceTest {

    private final InvoiceCollectService service = new InvoiceCollectService();

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/library.json"));
    }

    /**
     * Loads the main invoice row by serial number, with the fields the tests assert, including the
     * collect_user entry rows.
     */
    private static DynamicObject main(String serialNo) {
        return BusinessDataServiceHelper.loadSingle("rim_invoice", "id,check_status,original_state,receiver,collect_user_entry.collect_user",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
    }

    @Test
    void checkSavesTheBureauInvoiceThenSignAndDelete() {
        // Amount 200 and check code 000001 pass, so errcode is 0000. The reply names both the
        // serial number and the id of the rim_inv_special body row.
        JSONObject checked = service.checkInvoice("044031900401", "40000001", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                "2024-11-05", new BigDecimal("200"), "000001");
        assertEquals("0000", checked.getString("errcode"));
        String serialNo = checked.getString("serialNo");
        DynamicObject body = BusinessDataServiceHelper.loadSingle(checked.get("invoiceId"), "rim_inv_special");
        assertEquals("Paper Seller Co", body.getString("saler_name"));
        assertEquals("Paper", body.getDynamicObjectCollection("items").get(0).getString("goods_name"));
        assertEquals("1", main(serialNo).getString("check_status"));

        // Signing with 1 sets original_state on both the main row and the body row, and records
        // receiver 4001.
        assertTrue(service.signInvoice(Collections.singletonList(serialNo), "1"));
        DynamicObject signed = main(serialNo);
        assertEquals("1", signed.getString("original_state"));
        assertEquals(4001L, signed.getDynamicObject("receiver").getPkValue());
        assertEquals("1", QueryServiceHelper.queryOne("rim_inv_special", "original_state",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)}).getString("original_state"));

        // The main row still loads afterwards: deleting empties its collect_user_entry rather than
        // removing the invoice.
        assertTrue(service.delInvoice(serialNo));
        assertTrue(main(serialNo).getDynamicObjectCollection("collect_user_entry").isEmpty());
    }

    @Test
    void checkOfUnknownOrDifferingInvoiceSavesNothing() {
        // An unknown number gives 0009 and no serial. The right number with amount 999 gives 0006.
        // EntityStore.changes then shows that neither call wrote any invoice table.
        JSONObject unknown = service.checkInvoice("044031900401", "49999999", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                "2024-11-05", new BigDecimal("200"), "000001");
        assertEquals("0009", unknown.getString("errcode"));
        assertNull(unknown.get("serialNo"));
        JSONObject differing = service.checkInvoice("044031900401", "40000001", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                "2024-11-05", new BigDecimal("999"), "000001");
        assertEquals("0006", differing.getString("errcode"));
        assertTrue(EntityStore.changes().stream().noneMatch(c -> c.entity.equals("rim_invoice") || c.entity.startsWith("rim_inv_")));
    }

    @Test
    void collectedInvoiceThatFailsTheCheckIsKeptUnverified() {
        // Amount 150 differs from the 200 that passes the check, so checkStatus is false. saveFlag
        // is still true: the invoice is kept with check_status 2 and a row in rim_invoice_uncheck.
        JSONObject result = service.checkAndSaveInvoice(JSON.parseObject("{invoiceType:'4',invoiceCode:'044031900401',"
                + "invoiceNo:'40000001',invoiceDate:'2024-11-05',invoiceAmount:'150',totalAmount:'169.5',checkCode:'000001'}"), true);
        assertFalse(result.getBooleanValue("checkStatus"));
        assertTrue(result.getBooleanValue("saveFlag"));
        String serialNo = result.getJSONObject("data").getString("serialNo");
        assertEquals("2", main(serialNo).getString("check_status"));
        assertTrue(QueryServiceHelper.exists("rim_invoice_uncheck", new QFilter[]{new QFilter("serial_no", "=", serialNo)}));
    }

    @Test
    void collectedDigitalInvoicePassesTheCheckAndIsSaved() {
        // Type 26 has a 20-digit number and no code or check code. The tax in the saved
        // rim_inv_electric row is 106 minus 100, that is 6.
        JSONObject result = service.checkAndSaveInvoice(JSON.parseObject("{invoiceType:'26',invoiceNo:'24440000000000400002',"
                + "invoiceDate:'2024-11-06',invoiceAmount:'100',totalAmount:'106',resource:'pc'}"), true);
        assertTrue(result.getBooleanValue("checkStatus"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("Service Seller Co", data.getString("salerName"));
        DynamicObject body = QueryServiceHelper.queryOne("rim_inv_electric", "invoice_no,total_tax_amount",
                new QFilter[]{new QFilter("serial_no", "=", data.getString("serialNo"))});
        // compareTo is used rather than equals, since BigDecimal equals also compares scale, and 6
        // against 6.00 would fail.
        assertEquals(0, new BigDecimal("6").compareTo(body.getBigDecimal("total_tax_amount")));
    }
}
