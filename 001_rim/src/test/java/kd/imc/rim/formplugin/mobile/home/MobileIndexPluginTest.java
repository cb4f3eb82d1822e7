/*
 * Exercises the mobile home page and the file bag tip page. Most tests build the home page past
 * its licence check, with an expense bill's id, number, type and org as parameters. They then
 * drive it with scan, upload, push, click, app-auth and child-close events. Results are read from
 * badges, labels, messages, opened forms and client commands in the page's JSON description, and
 * from stored users, expense rows and logs. One test builds the assistant page the same way, so
 * invoices selected on the phone can be pushed to it and read back by polling.
 */
package kd.imc.rim.formplugin.mobile.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.FormHost;

/** F6 mobile home (behind the licence check) and F7 file bag. */
class MobileIndexPluginTest {

    /**
     * A comma-separated invoice QR payload carrying code 044031900222, number 00003333, amount
     * 80.00 and a check code.
     */
    private static final String SCAN = "{qrcode_str:'01,04,044031900222,00003333,80.00,20241112,99999888887777766666,'}";

    /**
     * A fresh folder per test for the copied sample files.
     */
    @TempDir
    Path files;

    @BeforeEach
    void setUp() throws Exception {
        try (Stream<Path> s = Files.list(Paths.get("../samples/files"))) {
            for (Path f : (Iterable<Path>) s.filter(p -> p.getFileName().toString().startsWith("collect-"))::iterator) {
                Files.copy(f, files.resolve(f.getFileName()));
            }
        }
        // Set before the data set loads, so file paths resolve to the copy.
        System.setProperty("rim.files.dir", files.toString());
        standin.Host.prepare(Paths.get("../samples/collect.json"));
    }

    @AfterEach
    void tearDown() {
        standin.Background.await(20000); // files the pool threads still write go before the folder
    }

    /** The page built as the host would, behind its licence check (which always refuses here). */
    static FormHost behindLicence(String formId, Map<String, Object> params) {
        // Builds the page without calling open, which would be refused.
        FormHost page = FormHost.create(formId, params);
        EventObject e = new EventObject(page.view());
        // The first pass runs initialize and registerListener for every plugin. The data events
        // below start only after all plugins are registered.
        for (IFormPlugin p : page.view().getPlugins()) {
            p.initialize();
            p.registerListener(e);
        }
        for (IFormPlugin p : page.view().getPlugins()) {
            // The second pass runs afterCreateNewData and then afterBindData, plugin by plugin.
            p.afterCreateNewData(e);
            p.afterBindData(e);
        }
        return page;
    }

    /**
     * Defaults describe one expense bill; the pairs given here are added on top and can replace a
     * default.
     */
    private static FormHost home(String... keyValues) {
        Map<String, Object> params = new HashMap<>();
        params.put("billId", "EXP1001");
        params.put("billNo", "EXP-001");
        params.put("billType", "er_dailyreimbursebill");
        params.put("orgId", 100L);
        // The arguments are read as key, value pairs, so an odd count would fail on the missing
        // value.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return behindLicence("rim_mobile_index", params);
    }

    private static JSONObject view(FormHost page) {
        return JSON.parseObject(page.describe());
    }

    private static int badge(FormHost page, String key) {
        return view(page).getJSONObject("controls").getJSONObject(key).getJSONObject("badge").getIntValue("count");
    }

    private static String lastMessage(FormHost page) {
        JSONArray messages = view(page).getJSONArray("messages");
        return messages.getJSONObject(messages.size() - 1).getString("text");
    }

    @Test
    void openingIsRefusedWithoutALicence() {
        FormHost page = FormHost.create("rim_mobile_index", new HashMap<>());
        assertFalse(page.open());
        assertTrue(view(page).getString("cancelMessage").contains("licence"));
    }

    @Test
    void scanUploadAndCardPackFillTheSelection() {
        FormHost page = home();
        assertEquals("Collect Buyer Co", view(page).getJSONObject("controls").getJSONObject("orgname").getString("text"));
        page.click("imageap_scan");
        // An unrecognised QR payload only gives a message and selects nothing.
        page.customEvent("customcontrolap_upload", "scanQRCode", "{qrcode_str:'99,xx'}");
        assertEquals("无法识别的发票二维码", lastMessage(page));
        page.customEvent("customcontrolap_upload", "scanQRCode", SCAN);
        // The valid scan selects one invoice.
        assertEquals(1, badge(page, "select_invoice"));
        page.customEvent("customcontrolap_upload", "cameraUpload", "{flex:'imageap_upload',fileArray:"
                + "[{status:'success',url:'/collect-special.txt',name:'collect-special.txt'}]}");
        assertEquals("成功采集1张", lastMessage(page));
        // The pushed invoice joins the two already selected, making three. The amount label then
        // shows the expected total for all of them.
        page.customEvent("custom_interval", "pushData", "{type:'updateSelected',data:{invoiceData:[{invoiceType:'3',"
                + "invoiceCode:'044031900222',invoiceNo:'00002222',invoiceDate:'2024-10-20',invoiceAmount:50,totalTaxAmount:1.5,"
                + "totalAmount:51.5,checkCode:'11111222223333344444',salerName:'Seller Three Co',checkStatus:'1'}]}}");
        assertEquals(3, badge(page, "select_invoice"));
        assertEquals("合计:246.90", view(page).getJSONObject("controls").getJSONObject("label_amount").getString("text"));

        // The preview opens with all three selected invoices, starting at page 1/3.
        page.click("select_invoice"); // the selection opens in the invoice preview (F5)
        FormHost preview = page.child("rim_h5_invoice_update");
        assertEquals("1/3", view(preview).getJSONObject("controls").getJSONObject("page_labelap").getString("text"));
    }

    @Test
    void operationsOpenTheirPagesAndReturnedInvoicesAreSelected() {
        FormHost page = home();
        // With nothing selected, opening the selected attachments only gives a message.
        page.click("select_attach");
        assertEquals("没有已选数据", lastMessage(page));
        // Each of the six clicks opens one form, in click order, so the first is the hand-entry
        // editor and the sixth is the card page.
        for (String op : new String[] {"imageap_handwork", "imageap_dd", "imageap_mail", "imageap_msg",
                "imageap_invoicelist", "imageap_wxcard"}) {
            page.click(op);
        }
        JSONArray forms = view(page).getJSONArray("forms");
        assertEquals("rim_h5_inv_edit", forms.getJSONObject(0).getString("formId"));
        assertEquals("rim_mobile_wxcard", forms.getJSONObject(5).getString("formId"));
        Map<String, Object> entered = new HashMap<>();
        entered.put("invoiceIds", new Long[] {501L, 503L});
        // Closing the hand-entry child with invoice ids 501 and 503 selects both.
        page.closeChild("imageap_handwork", entered);
        assertEquals(2, badge(page, "select_invoice"));
        page.click("back");
        assertTrue(view(page).getBooleanValue("closed"));
    }

    @Test
    void selectionIsPushedToTheAssistantPage() {
        FormHost assistant = behindLicence("rim_fpzs_main", new HashMap<>());
        // The assistant's page id is passed as fpzsPageId, which tells the home page where to
        // push.
        FormHost page = home("fpzsPageId", assistant.pageId(), "appType", "0");
        page.click("push_pc");
        assertEquals("没有已选数据", lastMessage(page));
        page.customEvent("customcontrolap_upload", "scanQRCode", SCAN);
        // The push succeeds only once something is selected, and it clears the selection
        // afterwards.
        page.click("push_pc");
        assertEquals("导入成功", lastMessage(page));
        assertEquals(0, badge(page, "select_invoice"));
        // the assistant polls the pushed message
        assistant.customEvent("custom_socket", "interval", "{eventName:'pooling',linkKey:'" + assistant.pageId() + "'}");
        assertEquals("1", view(assistant).getJSONObject("controls").getJSONObject("labelap_inv_total").getString("text"));
    }

    @Test
    void appAuthCreatesTheMobileUser() {
        FormHost page = home("appType", "2");
        // A successful app auth stores a rim_user with the returned openId and name.
        page.customEvent("customcontrolap_app", "appauth", "{errcode:'0000',type:'2',result:{data:{openId:'wx-77',name:'Li Mobile'}}}");
        DynamicObject user = QueryServiceHelper.queryOne("rim_user", "id,name", new QFilter("open_id", "=", "wx-77").toArray());
        assertEquals("Li Mobile", user.getString("name"));
        // Any other error code only shows the failure message.
        page.customEvent("customcontrolap_app", "appauth", "{errcode:'1001'}");
        assertEquals("获取移动端用户信息失败", lastMessage(page));
    }

    @Test
    void fileBagScanBindsTheBagToTheExpenseBill() {
        FormHost page = home();
        // The file bag area is visible here because the user has the permission for it.
        assertTrue(view(page).getJSONObject("controls").getJSONObject("filebag_flex").getBooleanValue("visible")); // by permission
        page.click("filebag_scan");
        // In file bag mode, a scan opens the tip page showing the bag number instead of reading an
        // invoice.
        page.customEvent("customcontrolap_upload", "scanQRCode", "{qrcode_str:'FB-2024-0001'}");
        FormHost tip = page.child("rim_mobile_filebag_tip");
        assertEquals("获取信息为： FB-2024-0001", view(tip).getJSONObject("controls").getJSONObject("result").getString("text"));
        // Submitting binds the bag to the expense bill and writes one fileBagScan log row.
        tip.click("submit");
        assertEquals("操作成功", lastMessage(page));
        DynamicObject bill = QueryServiceHelper.queryOne("rim_expense", "file_bag_no,expense_num,orgid",
                new QFilter("expense_id", "=", "EXP1001").toArray());
        assertEquals("FB-2024-0001", bill.getString("file_bag_no"));
        assertEquals("EXP-001", bill.getString("expense_num"));
        assertEquals(1, QueryServiceHelper.query("rim_expense_log", "id", new QFilter("expense_id", "=", "EXP1001")
                .and("operation", "=", "fileBagScan").toArray()).size());

        page.customEvent("customcontrolap_upload", "scanQRCode", "{qrcode_str:'FB-2024-0002'}");
        // Choosing rescan on the second tip page starts scanning again, which adds the second
        // client command.
        page.child("rim_mobile_filebag_tip").click("rescan"); // scanning starts again
        assertEquals(2, view(page).getJSONArray("clientCommands").size());
    }

    @Test
    void fileBagWithoutBillIsRefused() {
        Map<String, Object> params = new HashMap<>();
        params.put("fileBagNo", "FB-2024-0001");
        // Opened on its own, the tip page has a bag number but no bill. Submitting is refused, and
        // no rim_expense row is created.
        FormHost tip = FormHost.create("rim_mobile_filebag_tip", params);
        tip.open();
        tip.click("submit");
        assertEquals("找不到单据", lastMessage(tip));
        assertTrue(QueryServiceHelper.query("rim_expense", "id", new QFilter[0]).isEmpty());
    }
}
