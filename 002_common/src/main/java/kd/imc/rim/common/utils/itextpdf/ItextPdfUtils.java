package kd.imc.rim.common.utils.itextpdf;

import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.aws.ofd.util.analysis.OfdReadUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Reads the invoice data from the text layer of a PDF e-invoice.
 */
public class ItextPdfUtils {

    private static final Log LOGGER = LogFactory.getLog(ItextPdfUtils.class);

    /**
     * The invoice of a PDF (invoiceType as the internal type code), or null when its text shows
     * no invoice number. With isMore every page is read as an invoice of its own and the result
     * is {"invoice": [...]}.
     */
    public static JSONObject analysis(byte[] pdf, boolean isMore) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Text comes out in page position order rather than content-stream order.
            stripper.setSortByPosition(true);
            if (!isMore) {
                // A single invoice reads all pages as one text.
                return toInvoice(stripper.getText(document));
            }
            JSONArray invoices = new JSONArray();
            // PDFTextStripper pages are 1-based.
            for (int page = 1; page <= document.getNumberOfPages(); page++) {
                // Start and end are the same page, so each getText reads one page only.
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                JSONObject invoice = toInvoice(stripper.getText(document));
                if (invoice != null) {
                    // Pages without an invoice number are skipped, so pageNo values can have gaps.
                    invoice.put("pageNo", page);
                    invoices.add(invoice);
                }
            }
            // No page with an invoice gives null, as in single mode.
            if (invoices.isEmpty()) {
                return null;
            }
            JSONObject result = new JSONObject();
            result.put("invoice", invoices);
            return result;
        }
    }

    /**
     * The PDF file of an attachment with its size, hash, signature flag and, when its text layer
     * shows an invoice, the invoice data.
     */
    public static FormFileEntity extractpdf(String fileUrl, String fileName) throws IOException {
        FormFileEntity fileEntity = new FormFileEntity(fileUrl, fileName);
        fileEntity.setFileType("pdf");
        byte[] pdf;
        try (InputStream in = UrlServiceUtils
                .getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))) {
            pdf = FileUtils.getByte(in);
        }
        // An unreadable attachment gives the entity with only url, name and type set.
        if (pdf == null) {
            return fileEntity;
        }
        fileEntity.setFileSize(pdf.length);
        fileEntity.setFileHash(FileConvertUtils.getSHA256(pdf));
        try (PDDocument document = PDDocument.load(pdf)) {
            fileEntity.setSignatureFlag(!document.getSignatureDictionaries().isEmpty());
            // A multi-page file is read per page. analysis parses the PDF a second time.
            fileEntity.setInvoiceInfo(analysis(pdf, document.getNumberOfPages() > 1));
        } catch (IOException e) {
            // A PDF that fails to parse keeps its size and hash but gets no signature flag or
            // invoice data. The error is logged, not thrown.
            LOGGER.info("pdf解析失败:{}", fileName, e);
        }
        return fileEntity;
    }

    private static JSONObject toInvoice(String text) {
        JSONObject invoice = OfdReadUtils.readText(text);
        String invoiceNo = invoice.getString("invoiceNo");
        if (invoiceNo == null || invoiceNo.isEmpty()) {
            return null;
        }
        String awsType = invoice.getString("invoiceType");
        if (awsType == null || awsType.isEmpty()) {
            // When the text shows no type, it is inferred from whether an invoice code is present.
            awsType = invoice.getString("invoiceCode") == null ? "26" : "1";
        }
        // The type read from the text is overwritten with the internal code.
        invoice.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType));
        return invoice;
    }
}
