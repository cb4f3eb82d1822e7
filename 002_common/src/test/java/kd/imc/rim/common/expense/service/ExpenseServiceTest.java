/*
 * Drives ExpenseService against the library sample and reads the results back with query helpers.
 * Each test saves one or more reimbursement bills built by bill(), then checks the expense header,
 * the rim_expense_relation links and the expense fields written back onto rim_invoice rows.
 * Together the tests pin the repeat rules. An invoice on a bill with status 30 is refused on a
 * different bill. It is not refused when the same bill is saved again, when the line sets
 * allowRepeat, or when the holding bill is listed as downstream.
 */
package kd.imc.rim.common.expense.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.message.exception.MsgException;

/** L4: ExpenseService links expense bills and invoices (save, delete, relations, repeat check). */
class ExpenseServiceTest {

    private final ExpenseService service = new ExpenseService();

    /**
     * Runs before every test with the same sample file, which the serial numbers and ids asserted
     * below come from.
     */
    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/library.json"));
    }

    /**
     * Builds the DTO from fastjson's lenient JSON. serialNos is pasted raw into invoiceList, so an
     * empty string gives a bill with no invoices. expenseNum is always BX- followed by the id.
     */
    private static ExpenseDTO bill(String id, String status, String serialNos) {
        return JSON.parseObject("{expenseId:'" + id + "',expenseNum:'BX-" + id + "',entityId:'er_dailyreimbursebill',resource:'pc',"
                + "status:'" + status + "',orgId:4100,invoiceList:[" + serialNos + "]}", ExpenseDTO.class);
    }

    private static DynamicObject invoice(String serialNo) {
        return QueryServiceHelper.queryOne("rim_invoice", "expense_status,expense_num,invoice_info",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
    }

    private static DynamicObjectCollection relations(String expenseId) {
        return QueryServiceHelper.query("rim_expense_relation", "serial_no,status,expense_amount,deduction_amount",
                new QFilter[]{new QFilter("expense_id", "=", expenseId)});
    }

    @Test
    void saveLinksInvoicesAndDeleteReleasesThem() {
        // The first invoice has no expenseAmount, yet its link below carries 565 with a deduction
        // of 65, so those amounts do not come from the DTO.
        service.save(bill("E1", "30", "{serialNo:'lib-sp-0001'},{serialNo:'lib-tr-0001',expenseAmount:100}"));
        assertEquals(1, QueryServiceHelper.query("rim_expense", "id", new QFilter[]{new QFilter("expense_id", "=", "E1")}).size());
        DynamicObjectCollection links = relations("E1");
        assertEquals(2, links.size());
        // The two links are not asserted in any order, so the one for lib-sp-0001 is picked by its
        // serial number.
        DynamicObject special = links.get(0).getString("serial_no").equals("lib-sp-0001") ? links.get(0) : links.get(1);
        assertEquals(565, special.getBigDecimal("expense_amount").intValue());
        assertEquals(65, special.getBigDecimal("deduction_amount").intValue());
        assertEquals("30", invoice("lib-sp-0001").getString("expense_status"));
        assertEquals("BX-E1", invoice("lib-tr-0001").getString("expense_num"));
        assertTrue(invoice("lib-sp-0001").getString("invoice_info").contains("ex_30"));

        // The bill passed to delete has an empty invoice list, yet both invoices are released.
        // Each returns to expense_status 1 with ex_1 in invoice_info.
        service.delete(bill("E1", "30", ""));
        assertTrue(relations("E1").isEmpty());
        assertEquals("1", invoice("lib-sp-0001").getString("expense_status"));
        assertTrue(invoice("lib-tr-0001").getString("invoice_info").contains("ex_1"));
    }

    @Test
    void invoicesOfASubmittedBillAreRefusedOnAnotherBill() {
        service.save(bill("E1", "30", "{serialNo:'lib-sp-0001'}"));
        // 3002 is the code when every invoice on the new bill is already held. With one free
        // invoice added the code turns to 3003, and the message names the held invoice.
        MsgException all = assertThrows(MsgException.class, () -> service.save(bill("E2", "30", "{serialNo:'lib-sp-0001'}")));
        assertEquals("3002", all.getErrorCode());
        MsgException part = assertThrows(MsgException.class,
                () -> service.save(bill("E2", "30", "{serialNo:'lib-sp-0001'},{serialNo:'lib-tr-0001'}")));
        assertEquals("3003", part.getErrorCode());
        assertTrue(part.getErrorMsg().contains("044031900411-40000011"));
        // A refused save writes nothing: E2 has no links, and the free invoice keeps status 1.
        assertTrue(relations("E2").isEmpty());
        assertEquals("1", invoice("lib-tr-0001").getString("expense_status"));
    }

    @Test
    void sameBillOrAllowedRepeatIsNotARepeat() {
        service.save(bill("E1", "30", "{serialNo:'lib-sp-0001'}"));
        // Saving E1 again with an invoice it already holds is not a repeat, so the relation count
        // grows to 2 instead of failing.
        service.save(bill("E1", "30", "{serialNo:'lib-sp-0001'},{serialNo:'lib-tr-0001'}"));
        assertEquals(2, relations("E1").size());
        // allowRepeat on the line lets E2 link the invoice while E1 keeps its own link.
        service.save(bill("E2", "30", "{serialNo:'lib-sp-0001',allowRepeat:true}"));
        assertEquals(1, relations("E2").size());
        assertFalse(relations("E1").isEmpty());
    }

    @Test
    void invoicesHeldByADownstreamBillAreNotARepeat() {
        service.save(bill("E1", "30", "{serialNo:'lib-sp-0001'}"));
        ExpenseDTO upstream = bill("E2", "30", "{serialNo:'lib-sp-0001'}");
        // Listing E1 as a downstream bill of E2 lets E2 link the invoice that E1 holds.
        upstream.setBotpBillList(List.of(Map.of("entityId", "er_dailyreimbursebill", "billId", "E1")));
        service.save(upstream);
        assertEquals(1, relations("E2").size());
    }

    @Test
    void droppingAnInvoiceFromTheBillReleasesItsAttachments() {
        service.save(bill("E1", "30", "{serialNo:'lib-sp-0001'},{serialNo:'lib-tr-0001'}"));
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
        attach.set("relation_id", "lib-tr-0001");
        attach.set("expense_id", "E1");
        SaveServiceHelper.save(new DynamicObject[]{attach});
        // Saving E1 again without lib-tr-0001 removes the attachment relation that pointed to it.
        // That was E1's only one, so none remain.
        service.save(bill("E1", "30", "{serialNo:'lib-sp-0001'}"));
        assertTrue(QueryServiceHelper.query("rim_attach_relation", "id", new QFilter[]{new QFilter("expense_id", "=", "E1")}).isEmpty());
    }
}
