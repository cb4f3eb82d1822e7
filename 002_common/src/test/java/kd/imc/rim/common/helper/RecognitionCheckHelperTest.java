/*
 * Walks invoice files through RecognitionCheckHelper. getFormFileEntity picks a file,
 * recognitionInvoiceFile reads invoices from it, checkInvoiceByRecognitionInfo checks them,
 * getTargetArray keeps the sales-list pages, and bindAttachInvoice saves those pages as rim_attach
 * rows tied to invoice 503. Within one run, every step is given the same ext map from
 * getRecognitionCheckExtMap. Sample files whose names begin with collect- are copied into a
 * temporary folder named by the rim.files.dir property before the collect sample is prepared. A
 * last test drives AwsRecognitionService directly for its stored replies and its errors.
 */
package kd.imc.rim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.message.exception.MsgException;

/** L11: recognition -> check -> binding of sales-list pages to their invoice. */
class RecognitionCheckHelperTest {

    private final RecognitionCheckHelper helper = new RecognitionCheckHelper();

    @TempDir
    Path files;

    @BeforeEach
    void setUp() throws Exception {
        // Files.list keeps the directory open, hence the try-with-resources. The cast lets the
        // filtered stream be walked by a for loop, which, unlike a lambda, may throw the
        // IOException from Files.copy.
        try (Stream<Path> s = Files.list(Paths.get("../samples/files"))) {
            for (Path f : (Iterable<Path>) s.filter(p -> p.getFileName().toString().startsWith("collect-"))::iterator) {
                Files.copy(f, files.resolve(f.getFileName()));
            }
        }
        // checkFailureKeepsTheRecognisedInvoice later writes its own file into this folder and
        // opens it by the same "/name" form as the copied samples.
        System.setProperty("rim.files.dir", files.toString());
        standin.Host.prepare(Paths.get("../samples/collect.json"));
    }

    @AfterEach
    void tearDown() {
        standin.Background.await(20000); // files the pool threads still write go before the folder
    }

    /**
     * Invoice 503 is the one the sales list binds to. Its salelist_complete is 2 while it is
     * partly bound and 0 once both pages are bound.
     */
    private static DynamicObject invoice503() {
        return BusinessDataServiceHelper.loadSingle(503L, "rim_invoice");
    }

    @Test
    void salesListPageIsRecognisedAndBoundToItsCheckedInvoice() throws Exception {
        JSONObject business = new JSONObject();
        Map<String, Object> ext = helper.getRecognitionCheckExtMap(business);
        List<JSONObject> recognised = helper.recognitionInvoiceFile(
                helper.getFormFileEntity("/collect-salelist.txt", "collect-salelist.txt"), ext);
        // The file yields two recognised entries, and only the first is flagged as a sales-list
        // invoice.
        assertEquals(2, recognised.size());
        assertEquals("1", recognised.get(0).getString("isSaleListInvoice")); // one item "see the sales list"

        JSONArray checked = new JSONArray();
        checked.addAll(helper.checkInvoiceByRecognitionInfo(recognised, ext));
        assertEquals("1", checked.getJSONObject(0).getString("checkStatus"));
        // Of the checked entries only one page is kept: the second of two, as its pageNum text
        // reads.
        JSONArray pages = helper.getTargetArray(checked);
        assertEquals(1, pages.size());
        assertEquals("共2页第2页", pages.getJSONObject(0).getString("pageNum"));

        // The saved row's page_sum and page_no match that 2 of 2, and checkBind confirms the
        // binding. The relation row ties the attachment to serial collectserial503.
        JSONObject attach = helper.bindAttachInvoice(pages, business).getJSONObject(0);
        assertEquals("1", attach.getString("isVat"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(attach.getLong("id"), "rim_attach");
        assertEquals(2, saved.getInt("page_sum"));
        assertEquals(2, saved.getInt("page_no"));
        assertTrue(helper.checkBind(attach.getLong("id")));
        assertEquals("collectserial503", QueryServiceHelper.queryOne("rim_attach_relation", "relation_id",
                new QFilter("attach_id", "=", attach.getString("id")).toArray()).getString("relation_id"));
    }

    @Test
    void bindingRatesTheCompletenessOfTheSalesList() throws Exception {
        // These are the code, number and serial of invoice 503. dealInvoiceAttachRelation writes
        // bindNum back onto this same object.
        JSONObject invoice = JSONObject.parseObject("{invoiceCode:'044031900111',invoiceNo:'00005555',serialNo:'collectserial503'}");
        helper.dealInvoiceAttachRelation(invoice); // page 1 of 2 was waiting in the store
        assertEquals("1", invoice.getString("bindNum"));
        assertEquals("2", invoice503().getString("salelist_complete")); // partly bound

        JSONObject business = new JSONObject();
        Map<String, Object> ext = helper.getRecognitionCheckExtMap(business);
        JSONArray checked = new JSONArray();
        checked.addAll(helper.checkInvoiceByRecognitionInfo(helper.recognitionInvoiceFile(
                helper.getFormFileEntity("/collect-salelist.txt", "collect-salelist.txt"), ext), ext));
        helper.bindAttachInvoice(helper.getTargetArray(checked), business); // page 2
        // The third argument is the code and the number joined by an underscore. With pages 1 and
        // 2 both bound, the count is 2.
        assertEquals(2, helper.calcSaleListComplete("044031900111", "00005555", "044031900111_00005555").getIntValue("bindNum"));
        assertEquals("0", invoice503().getString("salelist_complete"));
    }

    @Test
    void checkFailureKeepsTheRecognisedInvoice() throws Exception {
        // Writes a file of plain key: value lines into the temporary folder. Its check fails with
        // 0006, but the result still carries the recognised invoiceNo.
        Files.write(files.resolve("collect-wrong.txt"), ("invoiceType: 4\ninvoiceCode: 044031900111\ninvoiceNo: 00001234\n"
                + "invoiceDate: 2024-11-05\ninvoiceAmount: 90\ncheckCode: 12345678901234567890\n").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> ext = helper.getRecognitionCheckExtMap(new JSONObject());
        JSONObject result = helper.checkInvoiceByRecognitionInfo(helper.recognitionInvoiceFile(
                helper.getFormFileEntity("/collect-wrong.txt", "collect-wrong.txt"), ext), ext).get(0);
        assertEquals("2", result.getString("checkStatus"));
        assertEquals("0006", result.getString("errcode"));
        assertEquals("00001234", result.getString("invoiceNo"));
    }

    @Test
    void awsRecognitionKeepsTheReplyAndReusesIt() throws Exception {
        byte[] file = Files.readAllBytes(files.resolve("collect-special.txt"));
        AwsRecognitionService aws = new AwsRecognitionService();
        // Each pass builds a new stream, because a read leaves a ByteArrayInputStream at its end.
        // Map.of is copied into a HashMap, because a Map.of map cannot be changed.
        for (int i = 0; i < 2; i++) {
            RecognitionParam param = new RecognitionParam(new ByteArrayInputStream(file), new HashMap<>(Map.of("orgId", 100L)));
            param.setFileName("collect-special.txt");
            param.setLocalHash("hash-special");
            param.setPageNo(1);
            param.setCacheHour(24);
            assertEquals("0000", aws.recognitionInvoice(param).getErrcode());
        }
        // The same file hash and a 24-hour cache leave one stored result row after two calls.
        assertEquals(1, QueryServiceHelper.query("rim_recognition_result", "id",
                new QFilter("file_hash", "=", "hash-special").toArray()).size());

        RecognitionParam none = new RecognitionParam(new ByteArrayInputStream("no fields".getBytes(StandardCharsets.UTF_8)),
                new HashMap<>(Map.of("orgId", 100L)));
        none.setFileName("none.txt");
        // Content without invoice fields gives 1001 rather than an exception, while a missing
        // orgId throws MsgException.
        assertEquals("1001", aws.recognitionInvoice(none).getErrcode());
        RecognitionParam noOrg = new RecognitionParam(new ByteArrayInputStream(file), new HashMap<>());
        assertThrows(MsgException.class, () -> aws.recognitionInvoice(noOrg));
    }
}
