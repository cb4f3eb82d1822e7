/*
 * Saves API-shaped invoices through InvoiceSaveService.newInstance(type) and loads both the type
 * entity row and the rim_invoice main row by the ids in InvoiceSaveResult. The tests cover one
 * save per invoice type, the null answer for unknown types, and the update path when the same code
 * and number arrive again. They also cover a used train ticket keeping its stored values and
 * saveUncheckInvoice writing rim_invoice_uncheck. ExcelInvoiceSaveTest reuses SPECIAL, so changing
 * its code, number, amount or seller changes that test too.
 */
package kd.imc.rim.common.invoice.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/** L1: InvoiceSaveService.newInstance(type).save / saveUncheckInvoice into rim_inv_* and rim_invoice. */
class InvoiceSaveTest {

    /**
     * Type 4 with one item line: amount 200 plus tax 26 gives totalAmount 226, and checkStatus 1
     * becomes the main row's check_status.
     */
    static final String SPECIAL = "{invoiceType:'4',invoiceCode:'044031900421',invoiceNo:'40000021',invoiceDate:'2024-11-05',"
            + "invoiceAmount:'200',totalTaxAmount:'26',totalAmount:'226',checkCode:'421234',buyerName:'Library Buyer Co',"
            + "buyerTaxNo:'91440300LIB00001X',salerName:'Paper Seller Co',salerTaxNo:'91440300SELL00401X',invoiceStatus:'0',checkStatus:'1',"
            + "items:[{goodsName:'Paper',specModel:'A4',unit:'box',num:'4',unitPrice:'50',detailAmount:'200',taxRate:'0.13',taxAmount:'26'}]}";
    static final String ORDINARY = "{invoiceType:'1',invoiceCode:'044031900422',invoiceNo:'40000022',invoiceDate:'2024-11-06',"
            + "invoiceAmount:'100',totalTaxAmount:'6',totalAmount:'106',checkCode:'422345',salerName:'Service Seller Co',"
            + "salerTaxNo:'91440300SELL00402X',invoiceStatus:'0',checkStatus:'1',"
            + "items:[{goodsName:'Seeds',detailAmount:'100',taxRate:'0',taxAmount:'0',zeroTaxRateFlag:'1'}]}";
    /**
     * Train tickets carry trainNum and sequenceNo instead of invoiceCode and invoiceNo.
     */
    static final String TRAIN = "{invoiceType:'9',trainNum:'G1201',sequenceNo:'E40000023',invoiceDate:'2024-11-07',totalAmount:'109',"
            + "travelDate:'2024-11-08',seatGrade:'2nd',stationGetOn:'Shenzhen',stationGetOff:'Guangzhou',passengerName:'Lib Clerk',checkStatus:'1'}";

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/library.json"));
    }

    static InvoiceSaveResult save(String json) {
        JSONObject invoice = JSON.parseObject(json);
        // The JSON's invoiceType picks the service; an unknown type gives null, and this line
        // would then throw NullPointerException.
        return InvoiceSaveService.newInstance(invoice.getString("invoiceType")).save(invoice);
    }

    @Test
    void savesSpecialOrdinaryAndTrainIntoTypeEntityAndMain() {
        InvoiceSaveResult special = save(SPECIAL);
        assertEquals("rim_inv_special", special.getInvoiceEntity());
        DynamicObject body = BusinessDataServiceHelper.loadSingle(special.getInvoiceId(), "rim_inv_special");
        assertEquals(special.getSerialNo(), body.getString("serial_no"));
        // compareTo ignores scale, so a stored 26.00 still passes.
        assertEquals(0, new BigDecimal("26").compareTo(body.getBigDecimal("total_tax_amount")));
        assertEquals("Paper", body.getDynamicObjectCollection("items").get(0).getString("goods_name"));
        assertEquals(0, new BigDecimal("50").compareTo(body.getDynamicObjectCollection("items").get(0).getBigDecimal("unit_price")));
        DynamicObject main = BusinessDataServiceHelper.loadSingle(special.getMainId(), "rim_invoice");
        assertEquals(special.getSerialNo(), main.getString("serial_no"));
        assertEquals("1", main.getString("check_status"));
        assertEquals("ty_4,st_0,ex_1,ch_1,or_0,au_0,", main.getString("invoice_info"));
        assertEquals(0, new BigDecimal("26").compareTo(main.getBigDecimal("effective_tax_amount")));
        // SPECIAL names no collector, so user 4001 in the first collect_user_entry row is set by
        // save.
        assertEquals(4001L, main.getDynamicObjectCollection("collect_user_entry").get(0).getDynamicObject("collect_user").getPkValue());

        InvoiceSaveResult ordinary = save(ORDINARY);
        DynamicObject ordinaryBody = BusinessDataServiceHelper.loadSingle(ordinary.getInvoiceId(), "rim_inv_ordinary");
        // The API key zeroTaxRateFlag lands in the item column zerotaxrate_flag.
        assertEquals("1", ordinaryBody.getDynamicObjectCollection("items").get(0).getString("zerotaxrate_flag"));
        // For type 1 the info string ends after or_0, without the au_0 part that the special
        // invoice gets.
        assertEquals("ty_1,st_0,ex_1,ch_1,or_0,", ordinary.getInvoiceInfo());

        InvoiceSaveResult train = save(TRAIN);
        DynamicObject trainBody = BusinessDataServiceHelper.loadSingle(train.getInvoiceId(), "rim_inv_train");
        // trainNum and sequenceNo fill invoice_code and invoice_no, so train tickets are stored
        // under the same columns as other invoices.
        assertEquals("G1201", trainBody.getString("invoice_code"));
        assertEquals("E40000023", trainBody.getString("invoice_no"));
        assertEquals("Shenzhen", trainBody.getString("station_get_on"));
        DynamicObject trainMain = BusinessDataServiceHelper.loadSingle(train.getMainId(), "rim_invoice");
        // invoice_type_id is matched against TRAIN_INVOICE.getCode(), the enum code rather than
        // the API type string.
        assertEquals(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(), trainMain.getLong("invoice_type_id"));
        assertEquals(0, new BigDecimal("109").compareTo(trainMain.getBigDecimal("total_amount")));
    }

    @Test
    void everyTypeSavesIntoItsEntity() {
        // i makes each type's code and number unique (04601 and 46001 for the first saved type),
        // so no iteration's save matches an invoice an earlier one stored.
        int i = 0;
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            if (type == InputInvoiceTypeEnum.ALL_INVOICE) {
                continue;
            }
            i++;
            JSONObject invoice = JSON.parseObject("{invoiceDate:'2024-11-05',totalAmount:'113',invoiceAmount:'100',totalTaxAmount:'13',checkStatus:'1'}");
            // newInstance and the invoiceType field take getAwsType, while
            // rim_invoice.invoice_type and getEntity use getCode.
            invoice.put("invoiceType", type.getAwsType());
            invoice.put("invoiceCode", "0460" + i);
            invoice.put("invoiceNo", "4600" + i);
            InvoiceSaveResult result = InvoiceSaveService.newInstance(type.getAwsType()).save(invoice);
            assertEquals(InputInvoiceTypeEnum.getEntity(type.getCode()), result.getInvoiceEntity(), type.name());
            DynamicObject main = QueryServiceHelper.queryOne("rim_invoice", "invoice_type,invoice_no",
                    new QFilter[]{new QFilter("serial_no", "=", result.getSerialNo())});
            assertEquals(type.getCode(), main.getLong("invoice_type"), type.name());
            // The type row is found by the serial number it shares with rim_invoice.
            assertNotNull(QueryServiceHelper.queryOne(result.getInvoiceEntity(), "id",
                    new QFilter[]{new QFilter("serial_no", "=", result.getSerialNo())}), type.name());
        }
    }

    @Test
    void unknownTypeHasNoSaveService() {
        // Callers must check for null, because no fallback service is returned for an unknown
        // type.
        assertNull(InvoiceSaveService.newInstance("999"));
        assertNull(InvoiceSaveService.newInstance("0"));
    }

    @Test
    void savingAgainUpdatesTheSameInvoice() {
        InvoiceSaveResult first = save(SPECIAL);
        // Only buyerName differs, so code and number match the first save.
        InvoiceSaveResult second = save(SPECIAL.replace("buyerName:'Library Buyer Co'", "buyerName:'Renamed Buyer'"));
        assertEquals(first.getSerialNo(), second.getSerialNo());
        assertEquals(first.getMainId(), second.getMainId());
        // FALSE shows the update path was taken, and the equal mainId shows the existing
        // rim_invoice row was reused.
        assertEquals(Boolean.FALSE, second.getNewFlag());
        assertEquals("Renamed Buyer", BusinessDataServiceHelper.loadSingle(second.getInvoiceId(), "rim_inv_special").getString("buyer_name"));
    }

    @Test
    void usedInvoiceThatNeedsNoCheckIsNotChanged() {
        InvoiceSaveResult first = save(TRAIN);
        DynamicObject main = BusinessDataServiceHelper.loadSingle(first.getMainId(), "rim_invoice");
        // expense_status 60 is set directly on the main row, so the ticket is already in use
        // before it is saved again.
        main.set("expense_status", "60");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{main});
        InvoiceSaveResult again = save(TRAIN.replace("passengerName:'Lib Clerk'", "passengerName:'Someone Else'"));
        assertEquals(first.getSerialNo(), again.getSerialNo());
        // The returned JSON and the stored row both keep the first passenger, so the resave
        // returned the stored invoice instead of writing the new one.
        assertEquals("Lib Clerk", again.getInvoiceJson().getString("passengerName"));
        assertEquals("Lib Clerk", BusinessDataServiceHelper.loadSingle(first.getInvoiceId(), "rim_inv_train").getString("passenger_name"));
    }

    @Test
    void uncheckedInvoiceGoesToTheUncheckTable() {
        JSONObject invoice = JSON.parseObject(SPECIAL.replace("checkStatus:'1'", "checkStatus:'0'"));
        // The second argument is the resource, pc here, which is the same value as the bill in
        // FpzsServiceTest.
        InvoiceSaveResult result = InvoiceSaveService.newInstance("4").saveUncheckInvoice(invoice, "pc");
        assertNotNull(result.getUnCheckId());
        DynamicObject uncheck = BusinessDataServiceHelper.loadSingle(result.getUnCheckId(), "rim_invoice_uncheck");
        assertEquals(result.getSerialNo(), uncheck.getString("serial_no"));
        DynamicObject main = BusinessDataServiceHelper.loadSingle(result.getMainId(), "rim_invoice");
        // The main row is still written, with check_status 0 and ch_0 in invoice_info.
        assertEquals("0", main.getString("check_status"));
        assertTrue(main.getString("invoice_info").contains("ch_0"));
    }
}
