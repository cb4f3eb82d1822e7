/*
 * Exercises the mobile invoice preview and edit page, opened with one parameter: main ids, serial
 * numbers or a JSON list of invoices. Each test copies the sample files, loads the collect data
 * set and opens the page through FormHost. The page is then driven by clicks, custom events,
 * confirm answers and child closes. Results are read from the page's JSON description, from model
 * values and from stored rows. Paging, verification, editing, deletion, attachments, the original
 * file, tags and relay are each covered by one test.
 */
package kd.imc.rim.formplugin.h5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.FormHost;

/** F5: mobile invoice preview / edit: show, page, edit, delete, verify, relay, tags, original file, attachments. */
class H5InvoiceUpdatePluginTest {

    /** A hand-entered invoice: not checked yet, no file (no snapshotUrl). */
    private static final String HAND = "[{invoiceType:'4',invoiceCode:'044031900111',invoiceNo:'00001234',"
            + "invoiceDate:'2024-11-05',checkCode:'12345678901234567890',checkStatus:'2',invoiceAmount:";

    /**
     * A fresh folder per test for the copied "collect-" sample files.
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
        // Set before the data set is loaded, so every file the page reads or writes resolves to
        // the copy.
        System.setProperty("rim.files.dir", files.toString());
        standin.Host.prepare(Paths.get("../samples/collect.json"));
    }

    @AfterEach
    void tearDown() {
        standin.Background.await(20000); // files the pool threads still write go before the folder
    }

    /**
     * Puts the single key and value into the page parameters. Unlike a licence-gated page, this
     * one is opened with open, whose result is not checked.
     */
    private static FormHost open(String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        FormHost page = FormHost.create("rim_h5_invoice_update", params);
        page.open();
        return page;
    }

    private static JSONObject view(FormHost page) {
        return JSON.parseObject(page.describe());
    }

    private static String text(FormHost page, String control) {
        return view(page).getJSONObject("controls").getJSONObject(control).getString("text");
    }

    private static String lastMessage(FormHost page) {
        // Reads the description twice, once for the array and once for its size, so both reads see
        // the same state only because nothing runs in between.
        return view(page).getJSONArray("messages").getJSONObject(view(page).getJSONArray("messages").size() - 1)
                .getString("text");
    }

    @Test
    void invoicesByMainIdsPageRound() {
        // The blank entry between the commas is expected to be skipped, leaving three invoices and
        // three pages.
        FormHost page = open("mainIds", "501, ,502,503");
        assertEquals("1/3", text(page, "page_labelap"));
        assertEquals("00002222", page.view().getModel().getValue("invoiceno_3"));
        page.click("next_page_flex");
        assertEquals("2/3", text(page, "page_labelap"));
        assertEquals("24442000000000005678", page.view().getModel().getValue("invoiceno_26"));
        page.click("pre_page_flex");
        // Paging wraps around: from page 2, the first click reaches 1/3 and the second reaches
        // 3/3.
        page.click("pre_page_flex"); // from the first back to the last
        assertEquals("3/3", text(page, "page_labelap"));
        assertEquals("1000.00", page.view().getModel().getValue("invoiceamount_4"));
    }

    @Test
    void handEnteredInvoiceIsShownAndVerified() {
        // HAND ends at "invoiceAmount:", so callers append the amount and the closing "}]". Here
        // 100 is an amount the checking accepts, while 90 in the next test is refused.
        FormHost page = open("invoices", HAND + "100}]");
        assertTrue(view(page).getJSONObject("controls").getJSONObject("check_invoice").getBooleanValue("visible"));
        // The page still shows the invoice, along with the toast.
        assertEquals("该发票必填字段缺失", text(page, "inv_toast_labelap")); // no serial number yet
        page.click("check_invoice");
        assertEquals("查验成功", lastMessage(page));
        // A successful check closes the page and saves the invoice with check_status "1".
        assertTrue(view(page).getBooleanValue("closed"));
        assertEquals("1", QueryServiceHelper.queryOne("rim_invoice", "check_status",
                new QFilter("invoice_no", "=", "00001234").toArray()).getString("check_status"));
    }

    @Test
    void verifyRefusedByTheBureauKeepsThePage() {
        FormHost page = open("invoices", HAND + "90}]");
        page.click("check_invoice");
        // The refusal message is shown, and the page stays open with no rim_invoice row saved.
        assertEquals("amount differs from the tax bureau's", lastMessage(page));
        assertFalse(view(page).getBooleanValue("closed"));
        assertNull(QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter("invoice_no", "=", "00001234").toArray()));
    }

    @Test
    void editShowsTheInvoiceTheEditorSaved() {
        FormHost page = open("invoices", HAND + "100}]");
        page.click("edit_invoice");
        assertEquals("rim_h5_inv_edit", view(page).getJSONArray("forms").getJSONObject(0).getString("formId"));
        Map<String, Object> saved = new HashMap<>();
        saved.put("invoice", JSON.parseObject("{mainId:501}"));
        // Closing the editor under the "h5_eidtInvoice" key with mainId 501 reloads the page from
        // that stored invoice.
        page.closeChild("h5_eidtInvoice", saved);
        assertEquals("保存成功！", lastMessage(page));
        assertEquals("00002222", page.view().getModel().getValue("invoiceno_3"));

        FormHost checked = open("serialNos", "collectserial501");
        checked.click("edit_invoice"); // a checked VAT invoice
        assertEquals("当前发票不允许进行编辑", lastMessage(checked));
    }

    @Test
    void deleteRemovesTheInvoiceAfterConfirmation() {
        FormHost page = open("serialNos", "collectserial502");
        page.click("del_invoice");
        // No leaves the page open. Only Yes deletes, closes the page and returns an empty invoices
        // list.
        page.answerConfirm("delCallBack", MessageBoxResult.No);
        assertFalse(view(page).getBooleanValue("closed"));
        page.click("del_invoice");
        page.answerConfirm("delCallBack", MessageBoxResult.Yes);
        assertTrue(view(page).getBooleanValue("closed"));
        assertEquals("[]", view(page).getJSONObject("returnData").getString("invoices"));
        // The invoice row itself is still loaded; it is its collect_user_entry rows that are
        // emptied.
        assertTrue(BusinessDataServiceHelper.loadSingle(502L, "rim_invoice")
                .getDynamicObjectCollection("collect_user_entry").isEmpty()); // no longer the user's
    }

    @Test
    void attachmentsOriginalTagsAndRelay() {
        FormHost page = open("mainIds", "502");
        // Invoice 502 starts with one attachment row.
        assertEquals(1, page.view().getModel().getEntryRowCount("attach_entity"));
        page.customEvent("customcontrolap", "cameraUpload",
                "{fileArray:[{status:'success',url:'/collect-receipt.txt',name:'collect-receipt.txt'}]}");
        assertEquals(2, page.view().getModel().getEntryRowCount("attach_entity"));
        assertEquals(2, QueryServiceHelper.query("rim_attach_relation", "id",
                new QFilter("relation_id", "=", "collectserial502").toArray()).size());

        page.click("view_raw");
        // Viewing the original opens a preview of the invoice's stored file by name and file id.
        JSONObject preview = view(page).getJSONArray("previews").getJSONObject(0);
        assertEquals("collect-digital.pdf", preview.getString("fileName"));
        assertEquals(701L, preview.getLongValue("fileId"));

        page.click("flex_invoice_class");
        page.click("relay_invoice");
        assertEquals("rim_inv_relay_mb", view(page).getJSONArray("forms").getJSONObject(1).getString("formId"));
        // Closing the relay form with "done" closes this page too. The tag page opened earlier
        // stays first in the forms list.
        page.closeChild("invoiceRelay", "done");
        assertTrue(view(page).getBooleanValue("closed"));
        assertEquals("rim_chose_invoice_class", view(page).getJSONArray("forms").getJSONObject(0).getString("formId"));
    }
}
