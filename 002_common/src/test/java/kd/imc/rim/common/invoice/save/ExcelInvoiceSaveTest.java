/*
 * Saves Excel-shaped invoices, whose keys are snake_case column names, through an
 * ExcelInvoiceSaveService built from an InputInvoiceTypeEnum code. The stored rows are then loaded
 * by the invoiceId, mainId and serialNo in the service's JSON answer. The second test first saves
 * InvoiceSaveTest.SPECIAL through InvoiceSaveService, so that an Excel row with the same code and
 * number meets an invoice that is already checked.
 */
package kd.imc.rim.common.invoice.save;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/** L3: ExcelInvoiceSaveService.save of Excel-shaped (column-named) invoices. */
class ExcelInvoiceSaveTest {

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/library.json"));
    }

    private static JSONObject save(InputInvoiceTypeEnum type, String json) {
        // The service is built from getCode, while InvoiceSaveService.newInstance takes the API
        // type string.
        return new ExcelInvoiceSaveService(type.getCode()).save(JSON.parseObject(json));
    }

    @Test
    void savesExcelRowsIntoTypeEntityAndMain() {
        JSONObject special = save(InputInvoiceTypeEnum.SPECIAL_PAPER, "{invoice_code:'044031900441',invoice_no:'40000041',"
                + "invoice_date:'2024-11-05',invoice_amount:300,total_tax_amount:39,total_amount:339,saler_name:'Desk Seller Co',"
                + "saler_tax_no:'91440300SELL00441X',buyer_tax_no:'91440300LIB00001X',invoice_status:'0'}");
        DynamicObject body = BusinessDataServiceHelper.loadSingle(special.get("invoiceId"), "rim_inv_special");
        assertEquals("Desk Seller Co", body.getString("saler_name"));
        assertEquals(special.getString("serialNo"), body.getString("serial_no"));
        DynamicObject main = BusinessDataServiceHelper.loadSingle(special.get("mainId"), "rim_invoice");
        // compareTo is used so that 339 and 339.00 count as equal, whatever scale the column
        // keeps.
        assertEquals(0, new BigDecimal("339").compareTo(main.getBigDecimal("total_amount")));
        assertEquals(0, new BigDecimal("39").compareTo(main.getBigDecimal("effective_tax_amount")));
        // The same string as the checked special invoice in InvoiceSaveTest, except for ch_4 where
        // that one has ch_1.
        assertEquals("ty_4,st_0,ex_1,ch_4,or_0,au_0,", main.getString("invoice_info"));

        // the air e-ticket entity keeps its tax as tax_amount; rim_invoice as total_tax_amount
        JSONObject air = save(InputInvoiceTypeEnum.AIR_ELE_INVOICE, "{invoice_no:'24440000000000400042',invoice_date:'2024-11-06',"
                + "tax_amount:9,total_tax_amount:9,total_amount:109,invoice_status:'0'}");
        assertEquals(0, new BigDecimal("9").compareTo(BusinessDataServiceHelper.loadSingle(air.get("invoiceId"), "rim_inv_air_ele")
                .getBigDecimal("effective_tax_amount")));
        assertEquals(0, new BigDecimal("9").compareTo(BusinessDataServiceHelper.loadSingle(air.get("mainId"), "rim_invoice")
                .getBigDecimal("effective_tax_amount")));
    }

    @Test
    void excelRowDoesNotOverwriteAVerifiedInvoice() {
        JSONObject checked = JSON.parseObject(InvoiceSaveTest.SPECIAL);
        InvoiceSaveResult saved = InvoiceSaveService.newInstance("4").save(checked);
        // Same invoice_code and invoice_no as SPECIAL, but amount 999 and another seller.
        JSONObject excel = save(InputInvoiceTypeEnum.SPECIAL_PAPER, "{invoice_code:'044031900421',invoice_no:'40000021',"
                + "invoice_date:'2024-11-05',invoice_amount:999,total_amount:999,saler_name:'Other Seller'}");
        assertEquals(saved.getSerialNo(), excel.getString("serialNo"));
        DynamicObject main = BusinessDataServiceHelper.loadSingle(saved.getMainId(), "rim_invoice");
        // The main row keeps SPECIAL's 226 and seller, so the Excel values were not written over
        // the checked invoice.
        assertEquals(0, new BigDecimal("226").compareTo(main.getBigDecimal("total_amount")));
        assertEquals("Paper Seller Co", main.getString("saler_name"));
    }
}
