package kd.imc.rim.file.utils.ofd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

import kd.imc.aws.ofd.util.analysis.OfdReadUtils;
import kd.imc.aws.ofd.util.analysis.OfdReadUtils.OfdPage;
import kd.imc.aws.ofd.util.analysis.OfdReadUtils.OfdText;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * OFD rendering: the text content of each OFD page is drawn at its position on a PDF page of the
 * same size, which then gives the image.
 */
public class OfdConvertUtil {

    /**
     * OFD sizes and positions are in millimetres and PDF user space is in points (72 per inch,
     * 25.4 mm per inch). For example, 210 mm becomes about 595.3 points.
     */
    private static final float POINTS_PER_MM = 72f / 25.4f;

    /**
     * A page of the OFD as JPEG bytes, rendered at 72 x scale x resolution dpi; pageIndex counts
     * from 0 and is kept within the pages.
     */
    public static byte[] convertToImage(byte[] ofd, float scale, int resolution, int pageIndex) throws IOException {
        // A resolution below 1 counts as 1, so the dpi never drops under 72 × scale. For example,
        // scale 2 with resolution 3 gives 432 dpi.
        float dpi = 72f * scale * Math.max(1, resolution);
        return FileConvertUtils.renderImage(toPdf(ofd), pageIndex, dpi, "jpg");
    }

    /**
     * The OFD as PDF with its texts; an IOException when the file is no OFD.
     */
    public static byte[] toPdf(byte[] ofd) throws IOException {
        List<OfdPage> pages = OfdReadUtils.readPages(ofd);
        // A read with no pages is refused here, because a PDF without pages would leave nothing to
        // render.
        if (pages.isEmpty()) {
            throw new IOException("no OFD document found");
        }
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The font is loaded once into this document and shared by every page and text.
            PDFont font = FileConvertUtils.loadFont(document);
            for (OfdPage page : pages) {
                float height = mm(page.height);
                PDPage pdPage = new PDPage(new PDRectangle(mm(page.width), height));
                document.addPage(pdPage);
                try (PDPageContentStream content = new PDPageContentStream(document, pdPage)) {
                    for (OfdText text : page.texts) {
                        String value = FileConvertUtils.printable(font, text.text);
                        // Texts that come out blank after printable are skipped, so no empty text
                        // objects are written.
                        if (value.trim().isEmpty()) {
                            continue;
                        }
                        content.beginText();
                        content.setFont(font, mm(text.size));
                        // OFD y grows downward from the top edge and PDF y grows upward from the
                        // bottom, so y is flipped against the page height.
                        content.newLineAtOffset(mm(text.x), height - mm(text.y));
                        content.showText(value);
                        content.endText();
                    }
                }
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    private static float mm(double value) {
        return (float) value * POINTS_PER_MM;
    }
}
