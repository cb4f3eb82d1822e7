package kd.imc.rim.file.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Iterator;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.ofd.OfdConvertUtil;

/**
 * Conversions of invoice files (OFD to PDF, PDF to image) and their upload to the file server.
 */
public class FileConvertUtils {

    private static final Log LOGGER = LogFactory.getLog(FileConvertUtils.class);

    /**
     * Searched in this order. The first font with Chinese glyphs wins, so earlier directories take
     * precedence.
     */
    private static final String[] FONT_DIRS = {"/usr/share/fonts", "/usr/local/share/fonts",
            System.getProperty("java.home") + "/lib/fonts", "C:/Windows/Fonts", "/System/Library/Fonts", "/Library/Fonts"};

    /** TrueType font used for text in generated PDFs; "" when the machine has none. */
    private static volatile String fontPath;

    public static String getSHA256(byte[] data) {
        return data == null ? null : FileUtils.getSHA256(new ByteArrayInputStream(data));
    }

    /**
     * Uploads an invoice file with the files made from it: for a PDF its first page as image,
     * for an OFD the PDF made from it and that PDF's first page as image, any other file (an
     * image) as it is. fileName is a file name or just its extension.
     */
    public static FileConvertResult convert(byte[] file, String fileName) {
        // Takes the text after the last dot, lowercased. A name without a dot is taken whole, so
        // "OFD" gives "ofd".
        String type = fileName == null ? "" : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        FileConvertResult result = new FileConvertResult();
        try {
            byte[] pdf = null;
            if ("ofd".equals(type)) {
                result.setOfdUrl(upload(file, "ofd"));
                pdf = OfdConvertUtil.toPdf(file);
            } else if ("pdf".equals(type)) {
                pdf = file;
            }
            // Both OFD and PDF sources are rendered from the PDF. Any other file is uploaded
            // unchanged as the image.
            if (pdf != null) {
                result.setPdfUrl(upload(pdf, "pdf"));
                // 72 × 1.5 = 108 dpi.
                result.setImageUrl(pdf2image(pdf, "jpg", 1.5f));
            } else {
                // An empty type, from a null name or a trailing dot, is uploaded as jpg.
                result.setImageUrl(upload(file, type.isEmpty() ? "jpg" : type));
            }
            // The snapshot shares the image's address; no separate file is made.
            result.setSnapshotUrl(result.getImageUrl());
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Makes a PDF from an OFD and uploads it under the given path; returns its address.
     */
    public static String ofd2pdf(byte[] ofd, String fileName, String path) throws IOException {
        byte[] pdf = OfdConvertUtil.toPdf(ofd);
        try (ByteArrayInputStream in = new ByteArrayInputStream(pdf)) {
            return FileUploadUtils.upload(path, fileName, in);
        }
    }

    /**
     * Renders the first page of a PDF at 72 x scale dpi as an image of the given format ("jpg",
     * "png") and uploads it; returns its address.
     */
    public static String pdf2image(byte[] pdf, String format, float scale) throws IOException {
        // Page index 0, so only the first page is rendered.
        return upload(renderImage(pdf, 0, 72f * scale, format), format);
    }

    /**
     * As pdf2image for a Base64 encoded PDF.
     */
    public static String pdf2image(String base64Pdf, String format, float scale) throws IOException {
        // Drops a data URI head up to the first comma. Without a comma indexOf gives -1 and the
        // whole string is used. The MIME decoder ignores line breaks.
        String data = base64Pdf.substring(base64Pdf.indexOf(',') + 1).trim();
        return pdf2image(Base64.getMimeDecoder().decode(data), format, scale);
    }

    /**
     * One page of a PDF as image bytes.
     */
    public static byte[] renderImage(byte[] pdf, int pageIndex, float dpi, String format) throws IOException {
        try (PDDocument document = PDDocument.load(pdf); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The index is clamped to the last page. For example, 5 on a 3-page PDF renders index
            // 2.
            int page = Math.max(0, Math.min(pageIndex, document.getNumberOfPages() - 1));
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(page, dpi, ImageType.RGB);
            // ImageIO.write returns false when no writer exists for the format. That case becomes
            // an error rather than empty bytes.
            if (!ImageIO.write(image, format, out)) {
                throw new IOException("no image writer for " + format);
            }
            return out.toByteArray();
        }
    }

    /**
     * A font for text in a new PDF: a TrueType font of the machine that has Chinese glyphs,
     * otherwise any TrueType font, otherwise Helvetica.
     */
    public static PDFont loadFont(PDDocument document) {
        // findFont's result, "" included, is cached, so the directories are walked only until the
        // field is set. volatile makes the cached path visible to other threads.
        String path = fontPath;
        if (path == null) {
            path = findFont();
            fontPath = path;
        }
        if (!path.isEmpty()) {
            try {
                // PDType0Font.load embeds the font into this document, so it is loaded again for
                // each new document.
                return PDType0Font.load(document, new File(path));
            } catch (IOException e) {
                LOGGER.error("加载字体失败:" + path, e);
            }
        }
        // Helvetica has no Chinese glyphs. printable turns such characters into "?".
        return PDType1Font.HELVETICA;
    }

    /**
     * The text with line breaks as spaces and every character the font cannot show as "?".
     */
    public static String printable(PDFont font, String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Iterating code points tests characters outside the BMP whole rather than as two
        // surrogates.
        text.replaceAll("[\\r\\n\\t]", " ").codePoints().forEach(cp -> {
            String c = new String(Character.toChars(cp));
            try {
                // Probes each character. A font without the glyph throws, and the character
                // becomes "?".
                font.encode(c);
                sb.append(c);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        });
        return sb.toString();
    }

    private static String upload(byte[] data, String extension) throws IOException {
        // A random name per upload keeps uploads apart in the shared invoice directory.
        String fileName = UUID.randomUUID() + '.' + extension;
        try (ByteArrayInputStream in = new ByteArrayInputStream(data)) {
            return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName, in);
        }
    }

    private static String findFont() {
        String fallback = "";
        for (String dir : FONT_DIRS) {
            File root = new File(dir);
            if (!root.isDirectory()) {
                continue;
            }
            // Depth 5 bounds the walk through deep font trees.
            try (Stream<Path> files = Files.walk(root.toPath(), 5)) {
                Iterator<Path> it = files.filter(p -> p.toString().toLowerCase().endsWith(".ttf")).iterator();
                while (it.hasNext()) {
                    Path file = it.next();
                    try (TrueTypeFont ttf = new TTFParser().parse(file.toFile())) {
                        // Glyph id 0 is the missing glyph, so a value above 0 means the font can
                        // show 发.
                        if (ttf.getUnicodeCmapLookup().getGlyphId('发') > 0) {
                            return file.toString();
                        }
                        // The first parsable .ttf is kept for the case where no font in any
                        // directory has the glyph.
                        if (fallback.isEmpty()) {
                            fallback = file.toString();
                        }
                    } catch (IOException | RuntimeException e) {
                        // not a usable TrueType font
                    }
                }
            } catch (IOException e) {
                // An unreadable directory is skipped, and the search goes on with the next one.
                LOGGER.info("读取字体目录失败:{}", dir);
            }
        }
        return fallback;
    }
}
