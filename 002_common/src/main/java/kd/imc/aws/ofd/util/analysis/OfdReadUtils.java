/*
 * Pulls invoice fields out of OFD bytes in layers. readData unzips the file into a path-to-bytes
 * map, finds the document part through the DocRoot of OFD.xml and collects each page's positioned
 * texts, template texts first. It joins them into lines with toLines and pattern-matches labelled
 * values in readText. Values from custom tags and then from invoice XML attachments are laid over
 * that text result, so the later source wins for any field it has. Amounts and dates are
 * normalised before the result is returned. Any part that is missing or fails to parse gives null
 * and is skipped; only an unreadable zip entry raises an IOException.
 */
package kd.imc.aws.ofd.util.analysis;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.utils.FileUtils;

/**
 * Reads an OFD e-invoice. An OFD file is a zip of XML parts: OFD.xml names the document root,
 * Document.xml lists the pages (and their templates), the custom tags (tag name to the ids of
 * the text objects showing the value) and the attachments (often the invoice as XML); each page's
 * Content.xml holds positioned text objects.
 * <p>
 * readData returns {"invoice": {...}} with invoiceType as the invoice type code (awsType),
 * invoiceCode, invoiceNo, invoiceDate (yyyy-MM-dd), checkCode, invoiceAmount, totalTaxAmount,
 * totalAmount, buyerName, buyerTaxNo, salerName, salerTaxNo; an empty object when no invoice
 * number is found.
 */
public class OfdReadUtils {

    /** A text object on a page; positions and size in millimetres from the page's top left. */
    public static class OfdText {
        /**
         * The TextObject's ID attribute; readData indexes texts by it so custom-tag ObjectRefs can
         * be turned back into text.
         */
        public String id;
        /**
         * x and y are the Boundary origin plus the X and Y of the object's first TextCode.
         */
        public double x;
        public double y;
        /**
         * Font size, 3.5 when absent; toLines derives its same-line tolerance from it.
         */
        public double size;
        public String text;
    }

    /** A page: size in millimetres and its text objects (template texts first). */
    public static class OfdPage {
        /**
         * 210 by 140 is kept when neither the page nor the document gives a PhysicalBox.
         */
        public double width = 210;
        public double height = 140;
        public List<OfdText> texts = new ArrayList<>();
    }

    /** Field name of the result, with the XML / custom-tag element names that carry it. */
    private static final String[][] FIELDS = {
            {"invoiceCode", "InvoiceCode"},
            {"invoiceNo", "InvoiceNo", "InvoiceNumber"},
            {"invoiceDate", "IssueDate", "IssueTime", "RequestTime"},
            {"checkCode", "InvoiceCheckCode", "CheckCode"},
            {"invoiceAmount", "TaxExclusiveTotalAmount", "TotalAmWithoutTax"},
            {"totalTaxAmount", "TaxTotalAmount", "TotalTaxAm"},
            {"totalAmount", "TaxInclusiveTotalAmount", "TotalTax-includedAmount"},
            {"buyerName", "BuyerName"},
            {"buyerTaxNo", "BuyerTaxID", "BuyerIdNum"},
            {"salerName", "SellerName"},
            {"salerTaxNo", "SellerTaxID", "SellerIdNum"}};

    /**
     * The fields normalize strips down to digits, '.' and '-' and rewrites as plain decimal
     * strings.
     */
    private static final String[] AMOUNT_FIELDS = {"invoiceAmount", "totalTaxAmount", "totalAmount"};

    /**
     * An IOException comes only from unzip; a zip without a readable OFD.xml or document part
     * returns an empty object.
     */
    public static JSONObject readData(byte[] ofd) throws IOException {
        Map<String, byte[]> entries = unzip(ofd);
        String docPath = getDocPath(entries);
        Document doc = docPath == null ? null : parse(entries.get(docPath));
        JSONObject result = new JSONObject();
        if (doc == null) {
            return result;
        }
        List<OfdPage> pages = readPages(entries, docPath, doc);
        StringBuilder allText = new StringBuilder();
        Map<String, String> textById = new HashMap<>();
        for (OfdPage page : pages) {
            // Each page's lines already end in '\n', so the extra '\n' leaves a blank line between
            // pages.
            allText.append(toLines(page.texts)).append('\n');
            for (OfdText text : page.texts) {
                if (text.id != null) {
                    // Texts sharing an id, e.g. on a template and on the page, are concatenated in
                    // the order they were added.
                    textById.merge(text.id, text.text, String::concat);
                }
            }
        }
        JSONObject invoice = readText(allText.toString());
        // Values from the invoice XML attachment, then from the custom tags, win over the text.
        putAll(invoice, readTags(entries, docPath, doc, textById));
        // Applied after the tags, so an attachment value replaces both the tag value and the text
        // value of the same field.
        putAll(invoice, readAttachments(entries, docPath));
        // Run again because tag and attachment values can carry currency signs, commas or other
        // date forms.
        normalize(invoice);
        if (isBlank(invoice.getString("invoiceNo"))) {
            return result;
        }
        if (isBlank(invoice.getString("invoiceType"))) {
            // Fallback when no title matched: an invoice with no code becomes "26", one with a
            // code becomes "1".
            invoice.put("invoiceType", isBlank(invoice.getString("invoiceCode")) ? "26" : "1");
        }
        result.put("invoice", invoice);
        return result;
    }

    /**
     * Invoice fields found in the plain text of an invoice (lines of label and value), with the
     * invoice type code (awsType) taken from its title; used for OFD pages and PDF text.
     */
    public static JSONObject readText(String text) {
        JSONObject invoice = new JSONObject();
        if (text == null) {
            return invoice;
        }
        // Turns ASCII parentheses into full-width ones and the full-width colon into ':'. The
        // title checks and the ':' in the patterns then match either form.
        String t = text.replace('(', '（').replace(')', '）').replace('：', ':');
        invoice.put("invoiceType", getTypeByTitle(t));
        // Codes must be 10 to 12 digits and numbers 8 to 20, so shorter digit runs after the label
        // are ignored.
        put(invoice, "invoiceCode", find(t, "发票代码\\s*:?\\s*(\\d{10,12})"));
        put(invoice, "invoiceNo", find(t, "发票号码\\s*:?\\s*(\\d{8,20})"));
        // Accepts year, month and day marks or '-', e.g. "开票日期: 2024年11月8日" gives "2024-11-08".
        Matcher date = Pattern.compile("开票日期\\s*:?\\s*(\\d{4})\\s*[年-]\\s*(\\d{1,2})\\s*[月-]\\s*(\\d{1,2})").matcher(t);
        if (date.find()) {
            invoice.put("invoiceDate", String.format("%s-%02d-%02d", date.group(1), Integer.parseInt(date.group(2)),
                    Integer.parseInt(date.group(3))));
        }
        // Spaces inside the check code are allowed, but at least 20 digit-or-space characters are
        // needed; the spaces are removed afterwards.
        String checkCode = find(t, "校\\s*验\\s*码\\s*:?\\s*([\\d ]{20,})");
        put(invoice, "checkCode", checkCode == null ? null : checkCode.replace(" ", ""));
        // The first amount after the total label is the pre-tax amount and the second the tax. A
        // run of asterisks in place of the tax gives "0", e.g. "合计 ¥100.00 ¥13.00" gives 100.00
        // and 13.00.
        Matcher sum = Pattern.compile("合\\s*计\\s*[¥￥]?\\s*(-?[\\d,]+\\.\\d{1,2})\\s*[¥￥]?\\s*(-?[\\d,]+\\.\\d{1,2}|\\*+)").matcher(t);
        if (sum.find()) {
            put(invoice, "invoiceAmount", sum.group(1));
            put(invoice, "totalTaxAmount", sum.group(2).startsWith("*") ? "0" : sum.group(2));
        }
        // The total is taken from the amount after the lower-case label, optionally after a
        // full-width ')' and a currency sign.
        put(invoice, "totalAmount", find(t, "小写\\s*）?\\s*[¥￥]?\\s*(-?[\\d,]+\\.\\d{1,2})"));
        List<String> names = findAll(t, "名\\s*称\\s*:\\s*(\\S+)");
        List<String> taxNos = findAll(t, "(?:纳税人识别号|统一社会信用代码)\\s*:\\s*([0-9A-Z]{15,20})");
        // Names and tax ids are taken by order of appearance: the first found is the buyer's, the
        // second the seller's.
        put(invoice, "buyerName", names.size() > 0 ? names.get(0) : null);
        put(invoice, "salerName", names.size() > 1 ? names.get(1) : null);
        put(invoice, "buyerTaxNo", taxNos.size() > 0 ? taxNos.get(0) : null);
        put(invoice, "salerTaxNo", taxNos.size() > 1 ? taxNos.get(1) : null);
        // Also fills totalAmount from the two other amounts when the total label was not found.
        normalize(invoice);
        return invoice;
    }

    /**
     * The pages of an OFD file with their texts; empty when the file is not an OFD.
     */
    public static List<OfdPage> readPages(byte[] ofd) throws IOException {
        Map<String, byte[]> entries = unzip(ofd);
        String docPath = getDocPath(entries);
        Document doc = docPath == null ? null : parse(entries.get(docPath));
        // Returns an empty list, not null, when there is no document part.
        return doc == null ? new ArrayList<>() : readPages(entries, docPath, doc);
    }

    /**
     * The texts of a page as lines, top to bottom and left to right.
     */
    public static String toLines(List<OfdText> texts) {
        List<OfdText> sorted = new ArrayList<>(texts);
        // Sorting by y and then x lets a single pass group texts into lines from top to bottom.
        sorted.sort(Comparator.comparingDouble((OfdText o) -> o.y).thenComparingDouble(o -> o.x));
        List<List<OfdText>> lines = new ArrayList<>();
        for (OfdText text : sorted) {
            List<OfdText> last = lines.isEmpty() ? null : lines.get(lines.size() - 1);
            // A text joins the current line when its y is within max(1, size / 2) of the line's
            // first text. At size 3.5 the tolerance is 1.75 mm, and since it is measured from the
            // first text, it cannot drift down the page.
            if (last != null && Math.abs(last.get(0).y - text.y) <= Math.max(1.0, text.size / 2)) {
                last.add(text);
            } else {
                List<OfdText> line = new ArrayList<>();
                line.add(text);
                lines.add(line);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (List<OfdText> line : lines) {
            // Texts in one line can differ slightly in y, so the line is sorted again by x before
            // the texts are joined with single spaces.
            line.sort(Comparator.comparingDouble(o -> o.x));
            for (int i = 0; i < line.size(); i++) {
                sb.append(i == 0 ? "" : " ").append(line.get(i).text);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static List<OfdPage> readPages(Map<String, byte[]> entries, String docPath, Document doc) {
        // getElementsByTagNameNS searches at any depth, so the first PhysicalBox anywhere in the
        // document part becomes the default page box.
        double[] defaultBox = box(first(doc.getDocumentElement(), "PhysicalBox"));
        Map<String, String> templates = new HashMap<>();
        for (Element tpl : elements(doc.getDocumentElement(), "TemplatePage")) {
            // Maps each TemplatePage ID to its part path, so a page's Template references can be
            // looked up by TemplateID.
            templates.put(tpl.getAttribute("ID"), resolve(entries, docPath, tpl.getAttribute("BaseLoc")));
        }
        List<OfdPage> pages = new ArrayList<>();
        for (Element pageRef : elements(doc.getDocumentElement(), "Page")) {
            String pagePath = resolve(entries, docPath, pageRef.getAttribute("BaseLoc"));
            // A page whose content part is missing or unparsable is still added, with the default
            // size and no texts.
            Document content = parse(entries.get(pagePath));
            OfdPage page = new OfdPage();
            double[] box = defaultBox;
            if (content != null) {
                double[] pageBox = box(first(content.getDocumentElement(), "PhysicalBox"));
                box = pageBox != null ? pageBox : box;
                for (Element tplRef : elements(content.getDocumentElement(), "Template")) {
                    String tplPath = templates.get(tplRef.getAttribute("TemplateID"));
                    Document tpl = tplPath == null ? null : parse(entries.get(tplPath));
                    if (tpl != null) {
                        // Template texts go in before the page's own, which fixes their order in
                        // texts and in readData's id merge.
                        addTexts(page, tpl);
                    }
                }
                addTexts(page, content);
            }
            if (box != null) {
                // Only the width and height of the box are used; its x and y origin are ignored.
                page.width = box[2];
                page.height = box[3];
            }
            pages.add(page);
        }
        return pages;
    }

    private static void addTexts(OfdPage page, Document content) {
        for (Element object : elements(content.getDocumentElement(), "TextObject")) {
            // Boundary holds "x y width height"; without it the first TextCode's X and Y are taken
            // as absolute.
            double[] boundary = box(object.getAttribute("Boundary"));
            double size = toDouble(object.getAttribute("Size"), 3.5);
            StringBuilder text = new StringBuilder();
            OfdText item = null;
            for (Element code : elements(object, "TextCode")) {
                if (item == null) {
                    item = new OfdText();
                    item.x = (boundary == null ? 0 : boundary[0]) + toDouble(code.getAttribute("X"), 0);
                    // A missing Y defaults to the font size, placing the baseline one size below
                    // the boundary top.
                    item.y = (boundary == null ? 0 : boundary[1]) + toDouble(code.getAttribute("Y"), size);
                }
                // All TextCodes of an object become one text placed at its first code; an object
                // with no text at all is dropped.
                text.append(code.getTextContent());
            }
            if (item != null && text.length() > 0) {
                item.id = object.getAttribute("ID");
                item.size = size;
                item.text = text.toString();
                page.texts.add(item);
            }
        }
    }

    /**
     * Custom tags: each element holding ObjectRef children names a field, its value is the text
     * of the referred text objects.
     */
    private static Map<String, String> readTags(Map<String, byte[]> entries, String docPath, Document doc,
            Map<String, String> textById) {
        Map<String, String> values = new HashMap<>();
        Element tagsRef = first(doc.getDocumentElement(), "CustomTags");
        // The CustomTags element's text is a location relative to the document part.
        String tagsPath = tagsRef == null ? null : resolve(entries, docPath, tagsRef.getTextContent().trim());
        Document tags = tagsPath == null ? null : parse(entries.get(tagsPath));
        if (tags == null) {
            return values;
        }
        for (Element fileLoc : elements(tags.getDocumentElement(), "FileLoc")) {
            // A FileLoc that resolves to nothing gives a null map lookup, so parse returns null
            // and the tag file is skipped.
            Document tag = parse(entries.get(resolve(entries, tagsPath, fileLoc.getTextContent().trim())));
            if (tag == null) {
                continue;
            }
            for (Element ref : elements(tag.getDocumentElement(), "ObjectRef")) {
                String text = textById.get(ref.getTextContent().trim());
                Node parent = ref.getParentNode();
                if (text != null && parent instanceof Element) {
                    // The ObjectRef's parent names the field. For example, an ObjectRef inside
                    // InvoiceNo whose text is "12" maps "InvoiceNo" to the text of object 12;
                    // several refs under one name are concatenated.
                    values.merge(localName(parent), text, String::concat);
                }
            }
        }
        return values;
    }

    /**
     * Invoice XML attachments: leaf elements by local name.
     */
    private static Map<String, String> readAttachments(Map<String, byte[]> entries, String docPath) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            String name = entry.getKey();
            // Keeps only .xml entries under the document part's folder whose path there starts
            // with "attach" in any case, and skips the attachments.xml index itself. With docPath
            // "Doc_0/Document.xml", "Doc_0/Attachs/invoice.xml" is read.
            if (!name.toLowerCase().endsWith(".xml") || !name.startsWith(dir(docPath))
                    || !name.substring(dir(docPath).length()).toLowerCase().startsWith("attach")
                    || name.toLowerCase().endsWith("attachments.xml")) {
                continue;
            }
            Document xml = parse(entry.getValue());
            if (xml == null) {
                continue;
            }
            for (Element element : elements(xml.getDocumentElement(), "*")) {
                // Only leaf elements with text are taken. putIfAbsent keeps the first value per
                // name, in document order and then in zip entry order across attachments.
                if (first(element, "*") == null && !element.getTextContent().trim().isEmpty()) {
                    values.putIfAbsent(localName(element), element.getTextContent().trim());
                }
            }
        }
        return values;
    }

    private static void putAll(JSONObject invoice, Map<String, String> values) {
        // For each result field the element names are tried in order and the first non-blank one
        // wins; a field with no value here keeps what the text gave.
        for (String[] field : FIELDS) {
            for (int i = 1; i < field.length; i++) {
                String value = values.get(field[i]);
                if (!isBlank(value)) {
                    invoice.put(field[0], value.trim());
                    break;
                }
            }
        }
    }

    private static void normalize(JSONObject invoice) {
        for (String key : AMOUNT_FIELDS) {
            String value = invoice.getString(key);
            if (value != null) {
                // Drops everything but digits, '.' and '-', e.g. "¥1,130.00" gives "1130.00"; a
                // value left unparsable, such as "" or "-", is removed.
                String number = value.replaceAll("[^0-9.\\-]", "");
                try {
                    // toPlainString keeps the value out of exponent notation.
                    invoice.put(key, new BigDecimal(number).toPlainString());
                } catch (NumberFormatException e) {
                    invoice.remove(key);
                }
            }
        }
        if (invoice.getString("totalAmount") == null && invoice.getString("invoiceAmount") != null
                && invoice.getString("totalTaxAmount") != null) {
            // Derives the total when only the parts are known, e.g. 100.00 + 13.00 = 113.00.
            invoice.put("totalAmount", new BigDecimal(invoice.getString("invoiceAmount"))
                    .add(new BigDecimal(invoice.getString("totalTaxAmount"))).toPlainString());
        }
        String date = invoice.getString("invoiceDate");
        if (date != null) {
            // Reads the first year-month-day group with at most one separator between parts.
            // "20241108" gives 2024, 11 and 08, and "2024-11-08T10:00" gives "2024-11-08".
            Matcher m = Pattern.compile("(\\d{4})\\D?(\\d{1,2})\\D?(\\d{1,2})").matcher(date);
            if (m.find()) {
                invoice.put("invoiceDate", String.format("%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3))));
            }
        }
    }

    /**
     * Checks titles in this order and returns the first match, so a text with both the toll title
     * and a later VAT title gives "15"; null when nothing matches.
     */
    private static String getTypeByTitle(String text) {
        if (text.contains("电子发票（增值税专用发票）")) {
            return "27";
        } else if (text.contains("电子发票（普通发票）")) {
            return "26";
        } else if (text.contains("铁路电子客票")) {
            return "29";
        } else if (text.contains("航空运输电子客票行程单")) {
            return "28";
        } else if (text.contains("通行费")) {
            return "15";
        } else if (text.contains("增值税电子专用发票")) {
            return "2";
        } else if (text.contains("增值税电子普通发票")) {
            return "1";
        }
        return null;
    }

    private static String getDocPath(Map<String, byte[]> entries) {
        // OFD.xml must sit at the zip root, and its DocRoot is resolved from the root.
        Document ofd = parse(entries.get("OFD.xml"));
        Element docRoot = ofd == null ? null : first(ofd.getDocumentElement(), "DocRoot");
        return docRoot == null ? null : resolve(entries, "", docRoot.getTextContent().trim());
    }

    /**
     * The entry a location refers to: absolute ("/...") from the root, otherwise relative to the
     * referring part's directory, falling back to the root.
     */
    private static String resolve(Map<String, byte[]> entries, String base, String loc) {
        if (loc == null || loc.isEmpty()) {
            return null;
        }
        String path = loc.startsWith("/") ? loc.substring(1) : dir(base) + loc;
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            // ".." removes the previous segment, but extra ".." at the root are dropped, so the
            // path cannot climb above the zip root.
            if ("..".equals(part) && !parts.isEmpty()) {
                parts.remove(parts.size() - 1);
            } else if (!part.isEmpty() && !".".equals(part)) {
                parts.add(part);
            }
        }
        path = String.join("/", parts);
        if (entries.containsKey(path)) {
            return path;
        }
        String rooted = loc.startsWith("/") ? loc.substring(1) : loc;
        // When neither the normalised path nor loc taken from the root exists, the normalised path
        // is still returned, and the caller's lookup then gives null.
        return entries.containsKey(rooted) ? rooted : path;
    }

    private static String dir(String path) {
        // For example "Doc_0/Document.xml" gives "Doc_0/"; a path without '/' or a null path gives
        // "".
        int index = path == null ? -1 : path.lastIndexOf('/');
        return index < 0 ? "" : path.substring(0, index + 1);
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        // A LinkedHashMap keeps zip order, which readAttachments relies on for its
        // first-value-wins rule; a repeated entry name keeps the later content.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                byte[] content = FileUtils.getByte(in);
                if (content == null) {
                    throw new IOException("unreadable entry " + entry.getName());
                }
                // Backslashes become '/' and a leading '/' is removed so keys match the paths
                // resolve builds.
                String name = entry.getName().replace('\\', '/');
                entries.put(name.startsWith("/") ? name.substring(1) : name, content);
            }
        }
        return entries;
    }

    private static Document parse(byte[] xml) {
        if (xml == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the "*" namespace lookups and local names used
            // throughout. Any part declaring a DOCTYPE fails to parse and is treated as missing.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns matching descendants at any depth, in document order and in any namespace; "*" as
     * the name matches every element.
     */
    private static List<Element> elements(Element root, String localName) {
        List<Element> list = new ArrayList<>();
        if (root == null) {
            return list;
        }
        NodeList nodes = root.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static Element first(Element root, String localName) {
        List<Element> list = elements(root, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String localName(Node node) {
        // getLocalName is null for nodes built without namespace support, so the node name is used
        // then.
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static double[] box(Object value) {
        // Accepts an Element, whose text is read, or the attribute string itself.
        String text = value instanceof Element ? ((Element) value).getTextContent() : (String) value;
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String[] parts = text.trim().split("\\s+");
        // Fewer than four numbers gives null; a part that is not a number becomes 0.
        if (parts.length < 4) {
            return null;
        }
        double[] box = new double[4];
        for (int i = 0; i < 4; i++) {
            box[i] = toDouble(parts[i], 0);
        }
        return box;
    }

    private static double toDouble(String value, double defaultValue) {
        try {
            // Null, empty or unparsable input gives the default instead of an exception.
            return value == null || value.isEmpty() ? defaultValue : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // First capture group of the first match, or null.
        return m.find() ? m.group(1) : null;
    }

    private static List<String> findAll(String text, String regex) {
        List<String> list = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            list.add(m.group(1));
        }
        return list;
    }

    private static void put(JSONObject json, String key, String value) {
        // Blank values are skipped so they never overwrite or add a field, and kept values are
        // trimmed.
        if (!isBlank(value)) {
            json.put(key, value.trim());
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
