/*
 * Checks that invoices saved through InvoiceSaveService come back from InvoiceConvertService with
 * the same API field names and values. saveAndConvert follows the query services' path in order:
 * save, load the type entity row and the rim_invoice row by the ids in the save result, flatten
 * both with DynamicObjectUtil.dynamicObjectToMap, merge them with putAll, then convert with the
 * converter for the saved type. The last test builds the merged row itself, so it can vary
 * authenticate_flag and pass a second argument to newInstance.
 */
package kd.imc.rim.common.invoice.query.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/** L10: saved rows (type entity merged with rim_invoice) turn back into the API JSON. */
class InvoiceConvertTest {

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/library.json"));
    }

    /** Saves the invoice, then converts its stored rows the way the query services do. */
    static JSONObject saveAndConvert(String json) {
        JSONObject invoice = JSON.parseObject(json);
        // The JSON's own invoiceType chooses the save service; for a type with no service
        // newInstance gives null, and this line would throw NullPointerException.
        InvoiceSaveResult saved = InvoiceSaveService.newInstance(invoice.getString("invoiceType")).save(invoice);
        // getInvoiceEntity names the type table (rim_inv_special for type 4), so this map holds
        // the type-specific columns, including the item lines.
        Map<String, Object> row = DynamicObjectUtil.dynamicObjectToMap(
                BusinessDataServiceHelper.loadSingle(saved.getInvoiceId(), saved.getInvoiceEntity()));
        // The rim_invoice row adds the columns kept on the main table, such as check_status;
        // putAll returns the merged map, which replaces row.
        row = InvoiceConvertService.putAll(row, DynamicObjectUtil.dynamicObjectToMap(
                BusinessDataServiceHelper.loadSingle(saved.getMainId(), "rim_invoice")));
        // getInvoiceType is the type recorded by the save, so the converter matches the table the
        // row was loaded from.
        return InvoiceConvertService.newInstance(saved.getInvoiceType()).convert(row);
    }

    @Test
    void savedSpecialOrdinaryAndTrainConvertBack() {
        JSONObject special = saveAndConvert("{invoiceType:'4',invoiceCode:'044031900431',invoiceNo:'40000031',invoiceDate:'2024-11-05',"
                + "invoiceAmount:'200',totalTaxAmount:'26',totalAmount:'226',checkCode:'431234',buyerTaxNo:'91440300LIB00001X',"
                + "salerName:'Paper Seller Co',salerTaxNo:'91440300SELL00401X',invoiceStatus:'0',checkStatus:'1',"
                + "items:[{goodsName:'Paper',specModel:'A4',unit:'box',num:'4',unitPrice:'50',detailAmount:'200',taxRate:'0.13',taxAmount:'26'}]}");
        assertEquals("4", special.getString("invoiceType"));
        assertEquals("044031900431", special.getString("invoiceCode"));
        // The date must come back as the same yyyy-MM-dd text it was saved with, not as a date
        // object or timestamp text.
        assertEquals("2024-11-05", special.getString("invoiceDate"));
        assertEquals("226", special.getString("totalAmount"));
        assertEquals("26", special.getString("totalTaxAmount"));
        assertEquals("Paper Seller Co", special.getString("salerName"));
        assertEquals("431234", special.getString("checkCode"));
        assertEquals("1", special.getString("checkStatus"));
        JSONObject item = special.getJSONArray("items").getJSONObject(0);
        assertEquals("Paper", item.getString("goodsName"));
        // getString must give exactly 4 and 0.13, so a value returned with extra scale, such as
        // 4.00, would fail here.
        assertEquals("4", item.getString("num"));
        assertEquals("0.13", item.getString("taxRate"));

        JSONObject ordinary = saveAndConvert("{invoiceType:'1',invoiceCode:'044031900432',invoiceNo:'40000032',invoiceDate:'2024-11-06',"
                + "invoiceAmount:'100',totalTaxAmount:'0',totalAmount:'100',checkCode:'432345',salerName:'Farm Co',checkStatus:'1',"
                + "items:[{goodsName:'Seeds',detailAmount:'100',taxRate:'0',taxAmount:'0',zeroTaxRateFlag:'1'}]}");
        assertEquals("1", ordinary.getString("invoiceType"));
        // The ordinary input has no isElectricInvoice, so the 1 here is filled in by save or
        // convert for type 1.
        assertEquals("1", ordinary.getString("isElectricInvoice"));
        // The flag is stored in the item column zerotaxrate_flag and has to be renamed back to the
        // API key.
        assertEquals("1", ordinary.getJSONArray("items").getJSONObject(0).getString("zeroTaxRateFlag"));

        JSONObject train = saveAndConvert("{invoiceType:'9',trainNum:'G1301',sequenceNo:'E40000033',invoiceDate:'2024-11-07',"
                + "totalAmount:'109',travelDate:'2024-11-08',seatGrade:'2nd',stationGetOn:'Shenzhen',stationGetOff:'Guangzhou',"
                + "passengerName:'Lib Clerk',checkStatus:'1'}");
        assertEquals("9", train.getString("invoiceType"));
        // rim_inv_train keeps trainNum in invoice_code and sequenceNo in invoice_no, so the
        // converter has to map them back to the train names.
        assertEquals("G1301", train.getString("trainNum"));
        assertEquals("E40000033", train.getString("sequenceNo"));
        assertEquals("2024-11-08", train.getString("travelDate"));
        assertEquals("Guangzhou", train.getString("stationGetOff"));
        assertEquals("Lib Clerk", train.getString("passengerName"));
    }

    @Test
    void vehicleAndOverseaFieldsKeepOneNameFromSaveToConvert() {
        JSONObject motor = saveAndConvert("{invoiceType:'12',invoiceCode:'044031900434',invoiceNo:'40000034',invoiceDate:'2024-11-05',"
                + "totalAmount:'113000',checkStatus:'1',originPlace:'Wuhan',commodityInspectionNo:'SJ-1',taxPaymentCertificateNo:'WS-1'}");
        assertEquals("Wuhan", motor.getString("originPlace"));
        assertEquals("SJ-1", motor.getString("commodityInspectionNo"));
        assertEquals("WS-1", motor.getString("taxPaymentCertificateNo"));

        JSONObject usedCar = saveAndConvert("{invoiceType:'13',invoiceCode:'044031900435',invoiceNo:'40000035',invoiceDate:'2024-11-05',"
                + "totalAmount:'50000',checkStatus:'1',transferVehicleOffice:'DMV East',businessUnit:'Auction Co',"
                + "lemonMarket:'Car Market',lemonMarketTaxNo:'91440300CAR00001X'}");
        assertEquals("DMV East", usedCar.getString("transferVehicleOffice"));
        assertEquals("Auction Co", usedCar.getString("businessUnit"));
        assertEquals("Car Market", usedCar.getString("lemonMarket"));
        assertEquals("91440300CAR00001X", usedCar.getString("lemonMarketTaxNo"));

        JSONObject oversea = saveAndConvert("{invoiceType:'30',invoiceNo:'INV-436',invoiceDate:'2024-11-05',totalAmount:'120',"
                + "checkStatus:'1',currencyId:'7',currencyName:'USD'}");
        // currencyId is sent as the text 7 and read back as text, so only its printed value is
        // compared.
        assertEquals("7", oversea.getString("currencyId"));
        assertEquals("USD", oversea.getString("currencyName"));
    }

    @Test
    void forSourceFourSelectedAndCertifiedInvoicesCountAsChecked() {
        // Saved here rather than through saveAndConvert, because the merged map must stay open for
        // edits before each convert.
        JSONObject invoice = JSON.parseObject("{invoiceType:'4',invoiceCode:'044031900437',invoiceNo:'40000037',invoiceDate:'2024-11-05',"
                + "invoiceAmount:'100',totalTaxAmount:'13',totalAmount:'113',checkStatus:'1'}");
        InvoiceSaveResult saved = InvoiceSaveService.newInstance(invoice.getString("invoiceType")).save(invoice);
        // Built once; the loop below changes only authenticate_flag on this same map before each
        // convert.
        Map<String, Object> row = InvoiceConvertService.putAll(DynamicObjectUtil.dynamicObjectToMap(
                BusinessDataServiceHelper.loadSingle(saved.getInvoiceId(), saved.getInvoiceEntity())),
                DynamicObjectUtil.dynamicObjectToMap(BusinessDataServiceHelper.loadSingle(saved.getMainId(), "rim_invoice")));
        for (String flag : new String[] {"1", "3"}) {
            row.put("authenticate_flag", flag);
            // With 4 passed as the second argument, authenticate_flag 1 and 3 both give checkFlag
            // 2.
            JSONObject result = InvoiceConvertService.newInstance(saved.getInvoiceType(), "4").convert(row);
            assertEquals(2, result.getIntValue("checkFlag"), "authenticate_flag " + flag);
        }
        // Flag 0 gives checkFlag 1, which shows the 2 above depends on the flag and is not a fixed
        // output.
        row.put("authenticate_flag", "0");
        assertEquals(1, InvoiceConvertService.newInstance(saved.getInvoiceType(), "4").convert(row).getIntValue("checkFlag"));
    }
}
