/*
 * Draws an invoice on 210 x 140 mm pages. Each page gets the head, the item header row, up to
 * rowsPerPage item lines and the foot, and pages are added until every item is placed. All
 * positions are in millimetres from the top left; Writer turns them into PDF points from the
 * bottom left. Texts go through FileConvertUtils.printable with the one font loaded for the
 * document.
 */
package kd.imc.rim.file.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Draws an invoice as a PDF from its data (the invoice JSON of the convert services): title by
 * invoice type, numbers and date, buyer, item lines, totals, seller and remark.
 */
public class PdfHandleService {

    /**
     * 72 points per inch divided by 25.4 mm per inch gives about 2.835 points per mm.
     */
    private static final float POINTS_PER_MM = 72f / 25.4f;
    private static final float PAGE_WIDTH = 210f;
    private static final float PAGE_HEIGHT = 140f;
    /**
     * The item header row sits at 48 mm and the items band ends at 100 mm; writeFoot starts one
     * LINE below that end.
     */
    private static final float ITEMS_TOP = 48f;
    private static final float ITEMS_BOTTOM = 100f;
    private static final float LINE = 5f;
    /**
     * Column i pairs ITEM_X[i] with ITEM_KEYS[i] and header label(7 + i), so the two arrays must
     * stay the same length (8).
     */
    private static final float[] ITEM_X = {10f, 60f, 85f, 98f, 113f, 135f, 160f, 178f};
    private static final String[] ITEM_KEYS = {"goodsName", "specModel", "unit", "num", "unitPrice", "detailAmount",
            "taxRate", "taxAmount"};

    /**
     * Any IOException is rethrown unchecked. With no "items" there is still one page, showing the
     * head, the header row and the foot.
     */
    public byte[] generate(JSONObject invoice) {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDFont font = FileConvertUtils.loadFont(document);
            JSONArray items = invoice.getJSONArray("items");
            int itemCount = items == null ? 0 : items.size();
            // (100 - 48 - 5) / 5 = 9.4, truncated to 9 rows, so the last row is at 48 + 9 * 5 = 93
            // mm, above the band end.
            int rowsPerPage = (int) ((ITEMS_BOTTOM - ITEMS_TOP - LINE) / LINE);
            int index = 0;
            // A do-while gives at least one page; for example, 20 items fill pages of 9, 9 and 2.
            do {
                PDPage page = new PDPage(new PDRectangle(mm(PAGE_WIDTH), mm(PAGE_HEIGHT)));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    Writer writer = new Writer(content, font);
                    writeHead(writer, invoice);
                    float y = ITEMS_TOP;
                    for (int i = 0; i < ITEM_KEYS.length; i++) {
                        writer.text(ITEM_X[i], y, 3f, label(7 + i));
                    }
                    // index is shared across pages, so each page continues from where the previous
                    // one stopped.
                    for (int row = 0; row < rowsPerPage && index < itemCount; row++, index++) {
                        y += LINE;
                        JSONObject item = items.getJSONObject(index);
                        for (int i = 0; i < ITEM_KEYS.length; i++) {
                            // A null item leaves its row blank, because Writer skips empty text.
                            writer.text(ITEM_X[i], y, 3f, item == null ? null : item.getString(ITEM_KEYS[i]));
                        }
                    }
                    // Each page repeats the foot with the whole invoice's totals.
                    writeFoot(writer, invoice);
                }
            } while (index < itemCount);
            // The document is saved only after every page's content stream has closed in
            // try-with-resources.
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writeHead(Writer writer, JSONObject invoice) throws IOException {
        InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType"));
        // An unknown type or ALL_INVOICE gets the default title label(19).
        String title = type == null || type == InputInvoiceTypeEnum.ALL_INVOICE ? label(19) : type.getName();
        // Centres the title roughly by allowing 6 mm per character at size 6, i.e. 3 mm per half
        // character; a 4-character title starts at 105 - 12 = 93 mm.
        writer.text(PAGE_WIDTH / 2 - title.length() * 3f, 14f, 6f, title);
        // Only non-empty values are written, and each written line moves down 5 mm from 10 mm, so
        // a missing code shifts the later lines up.
        float y = 10f;
        String[] keys = {"invoiceCode", "invoiceNo", "invoiceDate", "checkCode"};
        for (int i = 0; i < keys.length; i++) {
            String value = invoice.getString(keys[i]);
            if (value != null && !value.isEmpty()) {
                // label(i) is the caption matching keys[i] for indexes 0 to 3.
                writer.text(140f, y, 3f, label(i) + ": " + value);
                y += LINE;
            }
        }
        writer.text(10f, 30f, 3.5f, label(4));
        writer.text(30f, 30f, 3f, label(5) + ": " + nvl(invoice.getString("buyerName")));
        writer.text(30f, 30f + LINE, 3f, label(6) + ": " + nvl(invoice.getString("buyerTaxNo")));
    }

    private void writeFoot(Writer writer, JSONObject invoice) throws IOException {
        // The foot starts at 105 mm; the seller lines end at 105 + 4 * 5 = 125 mm, inside the 140
        // mm page.
        float y = ITEMS_BOTTOM + LINE;
        writer.text(10f, y, 3f, label(15));
        writer.text(ITEM_X[5], y, 3f, "¥" + nvl(invoice.getString("invoiceAmount")));
        writer.text(ITEM_X[7], y, 3f, "¥" + nvl(invoice.getString("totalTaxAmount")));
        writer.text(10f, y + LINE, 3f, label(16) + " ¥" + nvl(invoice.getString("totalAmount")));
        writer.text(10f, y + 3 * LINE, 3.5f, label(17));
        writer.text(30f, y + 3 * LINE, 3f, label(5) + ": " + nvl(invoice.getString("salerName")));
        writer.text(30f, y + 4 * LINE, 3f, label(6) + ": " + nvl(invoice.getString("salerTaxNo")));
        writer.text(120f, y + 3 * LINE, 3f, label(18) + ": " + nvl(invoice.getString("remark")));
    }

    /**
     * Maps a caption index to its resource text; any index not listed, 19 included, gives the
     * default title.
     */
    private static String label(int index) {
        switch (index) {
            case 0: return ResManager.loadKDString("发票代码", "PdfHandleService_0", "imc-rim-common", new Object[0]);
            case 1: return ResManager.loadKDString("发票号码", "PdfHandleService_1", "imc-rim-common", new Object[0]);
            case 2: return ResManager.loadKDString("开票日期", "PdfHandleService_2", "imc-rim-common", new Object[0]);
            case 3: return ResManager.loadKDString("校验码", "PdfHandleService_3", "imc-rim-common", new Object[0]);
            case 4: return ResManager.loadKDString("购买方", "PdfHandleService_4", "imc-rim-common", new Object[0]);
            case 5: return ResManager.loadKDString("名称", "PdfHandleService_5", "imc-rim-common", new Object[0]);
            case 6: return ResManager.loadKDString("纳税人识别号", "PdfHandleService_6", "imc-rim-common", new Object[0]);
            case 7: return ResManager.loadKDString("项目名称", "PdfHandleService_7", "imc-rim-common", new Object[0]);
            case 8: return ResManager.loadKDString("规格型号", "PdfHandleService_8", "imc-rim-common", new Object[0]);
            case 9: return ResManager.loadKDString("单位", "PdfHandleService_9", "imc-rim-common", new Object[0]);
            case 10: return ResManager.loadKDString("数量", "PdfHandleService_10", "imc-rim-common", new Object[0]);
            case 11: return ResManager.loadKDString("单价", "PdfHandleService_11", "imc-rim-common", new Object[0]);
            case 12: return ResManager.loadKDString("金额", "PdfHandleService_12", "imc-rim-common", new Object[0]);
            case 13: return ResManager.loadKDString("税率", "PdfHandleService_13", "imc-rim-common", new Object[0]);
            case 14: return ResManager.loadKDString("税额", "PdfHandleService_14", "imc-rim-common", new Object[0]);
            case 15: return ResManager.loadKDString("合计", "PdfHandleService_15", "imc-rim-common", new Object[0]);
            case 16: return ResManager.loadKDString("价税合计（小写）", "PdfHandleService_16", "imc-rim-common", new Object[0]);
            case 17: return ResManager.loadKDString("销售方", "PdfHandleService_17", "imc-rim-common", new Object[0]);
            case 18: return ResManager.loadKDString("备注", "PdfHandleService_18", "imc-rim-common", new Object[0]);
            default: return ResManager.loadKDString("发票", "PdfHandleService_19", "imc-rim-common", new Object[0]);
        }
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }

    private static float mm(float value) {
        return value * POINTS_PER_MM;
    }

    /** Writes texts at positions in millimetres from the page's top left. */
    private static class Writer {
        private final PDPageContentStream content;
        private final PDFont font;

        Writer(PDPageContentStream content, PDFont font) {
            this.content = content;
            this.font = font;
        }

        /**
         * Null or blank text, after printable has replaced line breaks and unshowable characters,
         * draws nothing. y is measured down from the top, so it is flipped: y = 14 gives 126 mm
         * from the bottom, about 357 points. Size is in millimetres too, so 3 gives about 8.5
         * points.
         */
        void text(float x, float y, float size, String text) throws IOException {
            String value = FileConvertUtils.printable(font, text);
            if (value.trim().isEmpty()) {
                return;
            }
            content.beginText();
            content.setFont(font, mm(size));
            content.newLineAtOffset(mm(x), mm(PAGE_HEIGHT - y));
            content.showText(value);
            content.endText();
        }
    }
}
