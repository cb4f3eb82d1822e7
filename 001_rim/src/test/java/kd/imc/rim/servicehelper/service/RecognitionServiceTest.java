/*
 * Calls RecognitionService directly and checks its answers. The service recognises and checks
 * files, checks invoice fields, turns OFD files into images and PDFs, and reads PDFs. setUp copies
 * every collect-* sample file into a temporary folder, points the rim.files.dir system property at
 * it and loads the collect sample, so file URLs such as '/collect-special.txt' resolve there.
 * Results come back as maps with errcode, description and data; tearDown waits for background
 * writers before JUnit deletes the folder.
 */
package kd.imc.rim.servicehelper.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;

/** S3: recognition service entry points (recognise + check, check, OFD snapshots, PDF analysis). */
class RecognitionServiceTest {

    private final RecognitionService service = new RecognitionService();

    @TempDir
    Path files;

    @BeforeEach
    void setUp() throws Exception {
        try (Stream<Path> s = Files.list(Paths.get("../samples/files"))) {
            // Only names starting with "collect-" are copied; the file URLs in the tests refer to
            // these copies.
            for (Path f : (Iterable<Path>) s.filter(p -> p.getFileName().toString().startsWith("collect-"))::iterator) {
                Files.copy(f, files.resolve(f.getFileName()));
            }
        }
        // Set before Host.prepare so the prepared host already resolves files from the temporary
        // folder.
        System.setProperty("rim.files.dir", files.toString());
        standin.Host.prepare(Paths.get("../samples/collect.json"));
    }

    @AfterEach
    void tearDown() {
        // Without this wait, pool threads still writing output files could fail once the temporary
        // folder is removed.
        standin.Background.await(20000); // files the pool threads still write go before the folder
    }

    private static Map<String, Object> json(String text) {
        // fastjson returns a JSONObject, which is a Map, so the service gets the same map type the
        // tests build with single quotes and unquoted keys.
        return JSON.parseObject(text);
    }

    private static JSONObject first(Map<String, Object> result) {
        // Serialises and reparses the first element of "data", so the fields can be read as a
        // JSONObject whatever class the service put in the list.
        return JSON.parseObject(JSON.toJSONString(((List<?>) result.get("data")).get(0)));
    }

    @Test
    void recognitionCheckReadsTheFileAndChecksTheInvoice() {
        Map<String, Object> text = service.recognitionCheck(json("{fileUrl:'/collect-special.txt',fileName:'collect-special.txt'}"));
        assertEquals("0000", text.get("errcode"));
        JSONObject special = first(text);
        assertEquals("00001234", special.getString("invoiceNo"));
        assertEquals("1", special.getString("checkStatus"));
        // compareTo ignores scale, so 113 and 113.00 compare equal.
        assertEquals(0, special.getBigDecimal("totalAmount").compareTo(new java.math.BigDecimal("113")));

        // the PDF's text layer is read locally; the OFD goes to the recognition service
        JSONObject pdf = first(service.recognitionCheck(json("{fileUrl:'/collect-digital.pdf',fileName:'collect-digital.pdf',notCheck:'1'}")));
        assertEquals("24442000000000005678", pdf.getString("invoiceNo"));
        assertTrue(pdf.getString("checkStatus") == null);
        JSONObject ofd = first(service.recognitionCheck(json("{fileUrl:'/collect-digital.ofd',fileName:'collect-digital.ofd'}")));
        assertEquals("Seller Two Co", ofd.getString("salerName"));
        assertEquals("1", ofd.getString("checkStatus"));
        // compareResult is absent when the recognised fields agree with the bureau's answer.
        assertNull(ofd.get("compareResult")); // file and bureau agree
    }

    @Test
    void digitalInvoiceWhoseAmountDiffersFromTheBureauIsMarked() throws Exception {
        // Same invoice number as the digital sample, but with amount 190 and total 212; the check
        // still passes and marks the amount as differing.
        Files.writeString(files.resolve("collect-digital-90.txt"), "invoiceType: 26\ninvoiceNo: 24442000000000005678\n"
                + "invoiceDate: 2024-11-08\ninvoiceAmount: 190\ntotalTaxAmount: 12\ntotalAmount: 212\nsalerName: Seller Two Co\n"
                + "salerTaxNo: 91440300SELL00002X\nbuyerName: Collect Buyer Co\nbuyerTaxNo: 91440300COLL00001X\n");
        JSONObject checked = first(service.recognitionCheck(json("{fileUrl:'/collect-digital-90.txt',fileName:'collect-digital-90.txt'}")));
        assertEquals("1", checked.getString("checkStatus"));
        assertEquals("金额", checked.getString("compareResult"));
    }

    @Test
    void failuresComeBackAsErrorCodes() {
        Map<String, Object> missing = service.recognitionCheck(json("{fileUrl:'/collect-none.txt',fileName:'collect-none.txt'}"));
        // A file missing from the folder gives errcode "9999" instead of an exception.
        assertEquals("9999", missing.get("errcode"));
        Map<String, Object> nothing = service.recognitionCheck(json("{fileUrl:'/collect-receipt.txt',fileName:'collect-receipt.txt'}"));
        // A file with no invoice fields reports code 1001 inside the description.
        assertTrue(nothing.get("description").toString().contains("1001")); // the service found no invoice fields
    }

    @Test
    void checkAnswersWithTheBureausInvoiceOrItsRefusal() {
        // The request is left open after invoiceAmount so each call can append its own amount and
        // the closing brace.
        String paper = "{invoiceType:'4',invoiceCode:'044031900111',invoiceNo:'00001234',invoiceDate:'2024-11-05',"
                + "checkCode:'12345678901234567890',invoiceAmount:";
        // Amount 100 matches the bureau, so checkStatus is "1" and data carries the bureau's
        // invoice.
        Map<String, Object> ok = service.check(json(paper + "100}"));
        assertEquals("1", ok.get("checkStatus"));
        assertEquals("Seller One Co", ((JSONObject) JSON.toJSON(ok.get("data"))).getString("salerName"));
        // Amount 99 does not match, giving checkStatus "2" and errcode "0006".
        Map<String, Object> differs = service.check(json(paper + "99}"));
        assertEquals("2", differs.get("checkStatus"));
        assertEquals("0006", differs.get("errcode"));
    }

    @Test
    void ofdSnapshotsAndPdfAnalysis() throws Exception {
        // The converted image and PDF are written under savePath and named after the OFD file,
        // e.g. '/out/collect-digital.jpg'.
        Map<String, Object> converted = service.ofdConvert(json("{ofdUrl:'/collect-digital.ofd',fileName:'collect-digital.ofd',savePath:'/out'}"));
        Map<?, ?> data = (Map<?, ?>) converted.get("data");
        assertEquals("/out/collect-digital.jpg", data.get("image"));
        assertTrue(FileServiceFactory.getAttachmentFileService().exists("/out/collect-digital.pdf"));
        // V2 takes no savePath; the test only checks that the returned image path exists in the
        // file service.
        Map<?, ?> v2 = (Map<?, ?>) service.ofdConvertV2(json("{ofdUrl:'/collect-digital.ofd',fileName:'d.ofd',fileHash:'h'}")).get("data");
        assertTrue(FileServiceFactory.getAttachmentFileService().exists((String) v2.get("image")));
        // A text file given as OFD fails with errcode "9997".
        assertEquals("9997", service.ofdConvert(json("{ofdUrl:'/collect-special.txt',savePath:'/out'}")).get("errcode"));

        // analysis reads the PDF's text layer; the total comes back as the string "212.00",
        // keeping its two decimals.
        JSONObject pdf = (JSONObject) service.analysis(json("{fileUrl:'/collect-digital.pdf'}")).get("data");
        assertEquals("2024-11-08", pdf.getString("invoiceDate"));
        assertEquals("212.00", pdf.getString("totalAmount"));
    }
}
