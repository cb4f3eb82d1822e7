/*
 * Exercises the invoice assistant page and the pages it opens, mostly through a page built by hand
 * past its licence check. Each test starts from copied sample files and the collect data set. It
 * then drives the page only through FormHost events: custom-control events, clicks, toolbar items,
 * confirm answers and child closes. After each step it reads the page's JSON description for
 * control texts, messages, opened forms and client commands. Results that reach storage are
 * checked with QueryServiceHelper queries. Background work started by uploads and scans must be
 * awaited before anything that reads its results.
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CacheHelper;
import standin.Background;
import standin.EntityStore;
import standin.FormHost;

/** F1 invoice assistant (behind the licence check), with F2 QR code and F3 attachment upload opened from it. */
class FpzsMainPluginTest {

    /**
     * A fresh folder per test, so files written by the page never reach the shared samples.
     */
    @TempDir
    Path files;

    @BeforeEach
    void setUp() throws Exception {
        // Only files whose names start with "collect-" are copied. The try-with-resources closes
        // the directory stream that Files.list opens.
        try (Stream<Path> s = Files.list(Paths.get("../samples/files"))) {
            // Casting the method reference to Iterable lets a for-each loop walk the stream, and
            // Files.copy can throw a checked exception from inside that loop.
            for (Path f : (Iterable<Path>) s.filter(p -> p.getFileName().toString().startsWith("collect-"))::iterator) {
                Files.copy(f, files.resolve(f.getFileName()));
            }
        }
        // The page's file location is pointed at the per-test copy before the host data is loaded.
        System.setProperty("rim.files.dir", files.toString());
        standin.Host.prepare(Paths.get("../samples/collect.json"));
    }

    @AfterEach
    void tearDown() {
        standin.Background.await(20000); // files the pool threads still write go before the folder
    }

    /** The page built as the host would, behind its licence check (which always refuses here). */
    private static FormHost assistant() {
        FormHost page = FormHost.create("rim_fpzs_main", new HashMap<>());
        // One event, with the view as its source, is shared by every plugin call below.
        EventObject e = new EventObject(page.view());
        // Runs initialize, registerListener and afterCreateNewData plugin by plugin, in that
        // order, and never calls open. That is how the page is reached even though open is
        // refused, as the next test shows.
        for (IFormPlugin p : page.view().getPlugins()) {
            p.initialize();
            p.registerListener(e);
            p.afterCreateNewData(e);
        }
        return page;
    }

    private static JSONObject view(FormHost page) {
        // Each call re-reads the whole description, so a value read before an action does not show
        // that action's effect.
        return JSON.parseObject(page.describe());
    }

    private static String text(FormHost page, String label) {
        return view(page).getJSONObject("controls").getJSONObject(label).getString("text");
    }

    private static String lastMessage(FormHost page) {
        JSONArray messages = view(page).getJSONArray("messages");
        // Takes the newest message; an empty array would make the index -1 and fail.
        return messages.getJSONObject(messages.size() - 1).getString("text");
    }

    private static void upload(FormHost page, String file) {
        // Builds the success payload of the upload control by string concatenation, so a file name
        // containing a quote would break the JSON.
        page.customEvent("custom_upload", "uploadfile_upload", "{status:'success',name:'" + file + "',url:'/" + file + "'}");
    }

    private static void push(FormHost page, String ids, String attachIds) {
        // ids and attachIds are passed as JSON array literals, for example "[501]" and "[601]",
        // and put in the pushed data as they are.
        page.customEvent("custom_socket", "pushData", "{resource:'mobile',data:{invoiceData:" + ids + ",attachIds:" + attachIds + "}}");
    }

    private static void setting(String group, String key, String value) {
        // Adds one imc_config row of group, key and value, saved at once.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("imc_config");
        row.set("config_group", group);
        row.set("config_key", key);
        row.set("config_value", value);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    @Test
    void openingIsRefusedWithoutALicence() {
        FormHost page = FormHost.create("rim_fpzs_main", new HashMap<>());
        assertFalse(page.open());
        assertTrue(view(page).getString("cancelMessage").contains("licence"));
    }

    @Test
    void uploadedFilesAreRecognisedCheckedSavedAndListed() {
        FormHost page = assistant();
        // A failed upload with an error code produces a message naming the file and no invoice.
        page.customEvent("custom_upload", "uploadfile_upload", "{status:'fail',errcode:'40002',name:'a.doc'}");
        assertEquals("文件：a.doc上传失败,不支持的文件类型", lastMessage(page));
        upload(page, "collect-special.txt");
        upload(page, "collect-salelist.txt");
        // Recognition and checking of the two uploads run on pool threads, so the summary is asked
        // for only after they finish.
        assertTrue(Background.await(20000));
        // The dialog event from the progress control with dialogId 'scanner' is what produces the
        // summary message counting uploaded and processed files.
        page.customEvent("progressBar_customcontrol", "dialog", "{dialogId:'scanner'}");
        assertEquals("上传2个文件，处理成功2个", lastMessage(page));
        assertEquals("共2张,价税合计：1,243.00元  税额：143.00元", text(page, "labelap_import_msg_count"));
        DynamicObject saved = QueryServiceHelper.queryOne("rim_invoice", "check_status,total_amount",
                new QFilter("invoice_no", "=", "00001234").toArray());
        // A check_status of "1" marks the uploaded invoice as checked.
        assertEquals("1", saved.getString("check_status"));
        // the sales-list page became an attachment bound to its invoice
        assertEquals(1, QueryServiceHelper.query("rim_attach_relation", "id",
                new QFilter("relation_id", "=", "collectserial503").toArray()).size());
        assertEquals("1", text(page, "labelap_attach_total"));
    }

    @Test
    void scannedAndPushedInvoicesJoinTheList() {
        FormHost page = assistant();
        // Clicking this row puts the scanner's operation list in the custom_scanner control. Its
        // second entry is expected to be the scan operation.
        page.rowClick("operate_entry", 3); // scanner
        assertEquals("scan", view(page).getJSONObject("controls").getJSONObject("custom_scanner").getJSONArray("data")
                .getJSONObject(1).getString("operate"));
        // Index 1 in the payload matches the position of the scan entry checked above.
        page.customEvent("custom_scanner", "scanner_success", "{data:{url:'/collect-special.txt',name:'collect-special.txt',index:1}}");
        assertTrue(Background.await(20000));
        // The finish event with count 1 comes after the background work, so the scanned invoice is
        // already in the list when the total is read.
        page.customEvent("custom_scanner", "scanner_uploadFinish", "{count:1}");
        assertEquals("1", text(page, "labelap_inv_total"));
        // a WeChat card push carries the whole invoice: checked and saved here
        page.customEvent("custom_socket", "onMessage", "{data:{invoiceData:[{invoiceType:'3',invoiceCode:'044031900222',"
                + "invoiceNo:'00003333',invoiceDate:'2024-11-12',invoiceAmount:80,totalAmount:82.4,checkCode:'99999888887777766666'}]}}");
        assertNotNull(QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter("invoice_no", "=", "00003333").toArray()));
        // Invoice 501 and attachment 601 join the scanned one and the card one, giving three
        // invoices and one attachment.
        push(page, "[501]", "[601]");
        assertEquals("3", text(page, "labelap_inv_total"));
        assertEquals("共3张,价税合计：246.90元  税额：16.90元", text(page, "labelap_import_msg_count"));
        assertEquals("1", text(page, "labelap_attach_total"));
    }

    @Test
    void qrCodeCollectionPollsTheMobilePushAndCloses() throws Exception {
        // Both settings are saved before the page is created. They select server polling for the
        // QR code source and a poll interval of 100.
        setting("rim_fpzs", "qrcode_source_type", "serverPolling");
        setting("aws_fpy", "poll_interval", "100");
        FormHost page = assistant();
        // The link key is the page id with "pc" appended. A mobile message is queued under it in
        // the "@ledger" section's messages.
        String linkKey = page.pageId() + "pc";
        JSONObject message = JSON.parseObject("{messageId:'m1',content:{resource:'mobile',data:{invoiceData:[502]}}}");
        ((JSONObject) EntityStore.section("@ledger")).getJSONObject("messages").put(linkKey, new JSONArray(java.util.List.of(message)));

        page.rowClick("operate_entry", 1); // collect by phone: the QR code page (F2)
        FormHost qr = page.child("rim_fpzs_qrcode");
        assertTrue(view(qr).getJSONObject("controls").getJSONObject("imageap").getString("url").endsWith(".png"));
        // Waits at most 100 rounds of 50 ms, about five seconds, for CacheHelper to hold an entry
        // under the link key. The loop ends early once it does.
        for (int i = 0; i < 100 && CacheHelper.get(linkKey) == null; i++) {
            Thread.sleep(50);
        }
        // The polling event for the same link key takes the queued message and adds invoice 502 to
        // the list.
        page.customEvent("custom_socket", "interval", "{eventName:'pooling',linkKey:'" + linkKey + "'}");
        assertEquals("1", text(page, "labelap_inv_total"));
        assertEquals("共1张,价税合计：212.00元  税额：12.00元", text(page, "labelap_import_msg_count"));
        qr.progress("progressbarap"); // the assistant cleared its qrCodePage
        assertTrue(view(qr).getBooleanValue("closed"));
    }

    @Test
    void viewTagDeleteAttachAndSubmitToTheBill() {
        FormHost page = assistant();
        push(page, "[501,502,503]", "[601]");
        // Clicking viewInvoice on a row opens the collect edit form with that row's invoice in its
        // custom parameters.
        page.customEvent("customcontrol_import", "datagrid_click", "{clickkey:'viewInvoice',rowkey:'collectserial501'}");
        JSONObject edit = view(page).getJSONArray("forms").getJSONObject(0);
        assertEquals("rim_inv_collect_edit", edit.getString("formId"));
        assertEquals("00002222", edit.getJSONObject("customParams").getJSONObject("invoice").getString("invoiceNo"));
        Map<String, Object> edited = new HashMap<>();
        edited.put("invoice", JSON.parseObject("{serialNo:'collectserial501',mainId:501}"));
        edited.put("oldSerialNo", "collectserial501");
        // The edit form closes returning the invoice and its old serial number, so the row is
        // replaced in place.
        page.closeChild("rim_inv_collect_edit", edited);

        page.itemClick("toolbarap_import", "edit_class");
        page.customEvent("customcontrol_import", "datagrid_editClass", "{rows:['collectserial501']}");
        JSONObject tags = view(page).getJSONArray("forms").getJSONObject(1);
        assertEquals("rim_chose_invoice_class", tags.getString("formId"));
        // The tag page receives the selected rows' main ids as a JSON array of strings.
        assertEquals("[\"501\"]", tags.getJSONObject("customParams").getString("mainIds"));

        // An empty row selection only produces the prompt message and deletes nothing.
        page.customEvent("customcontrol_import", "datagrid_deleteRow", "{tableId:'import',rows:[]}");
        assertEquals("请先选择需要删除的发票", lastMessage(page));
        // Deleting one of the three pushed invoices leaves two.
        page.customEvent("customcontrol_import", "datagrid_deleteRow", "{tableId:'import',rows:['collectserial502']}");
        assertEquals("2", text(page, "labelap_inv_total"));

        // an attachment for invoice 501 through the upload dialog (F3)
        page.customEvent("customcontrol_import", "datagrid_click", "{clickkey:'addAttach',rowkey:'collectserial501'}");
        FormHost dialog = page.child("rim_attach_upload");
        dialog.upload("attachmentpanelap", "/collect-receipt.txt");
        dialog.click("submitbutton");
        // The uploaded receipt joins attachment 601, making two attachments. Only the receipt is
        // bound to invoice 501.
        assertEquals("2", text(page, "labelap_attach_total"));
        assertEquals(1, QueryServiceHelper.query("rim_attach_relation", "id",
                new QFilter("relation_id", "=", "collectserial501").toArray()).size());

        // The Excel download is sent to the client as a download command.
        page.click("excel_download");
        assertEquals("download", view(page).getJSONArray("clientCommands").getJSONObject(0).getString("command"));
        page.click("btn_import");
        JSONObject returned = view(page).getJSONObject("returnData");
        // Submitting returns both remaining invoices and both attachments to the caller, then
        // closes the page.
        assertEquals(2, returned.getJSONArray("invoiceData").size());
        assertEquals(2, returned.getJSONArray("attachData").size());
        assertTrue(view(page).getBooleanValue("closed"));
    }

    @Test
    void deleteAndClearAskFirstAndTheCloseButtonEnds() {
        FormHost page = assistant();
        push(page, "[501,502]", "[]");
        page.itemClick("toolbarap_import", "clear_import");
        // Answering No to the clear prompt keeps both invoices.
        page.answerConfirm("clear_import_invoice_List", MessageBoxResult.No);
        assertEquals("2", text(page, "labelap_inv_total"));
        page.itemClick("toolbarap_import", "clear_import");
        // Answering Yes empties the list.
        page.answerConfirm("clear_import_invoice_List", MessageBoxResult.Yes);
        assertEquals("0", text(page, "labelap_inv_total"));
        page.click("btn_import");
        // Submitting an empty list is refused with a message, and the page stays open.
        assertEquals("不存在符合导入单据的发票，请检查是否已采集发票或采集的发票是否合规", lastMessage(page));
        // buttonap closes the page.
        page.click("buttonap");
        assertTrue(view(page).getBooleanValue("closed"));
    }
}
