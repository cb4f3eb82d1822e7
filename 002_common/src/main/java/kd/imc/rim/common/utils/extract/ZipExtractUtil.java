/*
 * Unpacks a zip held in memory and returns the text of each entry whose name ends in ".xml" (any
 * case), keyed by entry name in zip order. Each entry's bytes come from the ZipInputStream
 * positioned at that entry, and decode then picks the charset. Read errors are logged, and the map
 * built so far is returned.
 */
package kd.imc.rim.common.utils.extract;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.FileUtils;

/**
 * Unpacks zip downloads of e-invoice XML files.
 */
public class ZipExtractUtil {

    private static final Log LOGGER = LogFactory.getLog(ZipExtractUtil.class);

    /**
     * Anchored at the start, so the declaration must open the text; leading whitespace or a
     * missing declaration leaves UTF-8. The group captures the encoding name between the quotes.
     */
    private static final Pattern XML_ENCODING = Pattern.compile("^<\\?xml[^>]*encoding=[\"']([^\"']+)[\"']");

    /**
     * The XML files of a zip, by entry name in zip order, decoded with the encoding their XML
     * declaration names (UTF-8 otherwise). An unreadable zip gives the entries read so far.
     */
    public static Map<String, String> extractFileForXml(byte[] zip) {
        Map<String, String> files = new LinkedHashMap<>();
        if (zip == null) {
            return files;
        }
        // Entry names are read as UTF-8; the catch below also takes IllegalArgumentException, and
        // both exception types end reading with a partial result.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory() || !entry.getName().toLowerCase().endsWith(".xml")) {
                    continue;
                }
                byte[] content = FileUtils.getByte(in);
                if (content == null) {
                    // A null read stops the whole loop, so later entries are dropped as well.
                    break;
                }
                // With duplicate names the later text replaces the earlier one, but the key keeps
                // its first position in the map.
                files.put(entry.getName(), decode(content));
            }
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.error("解压xml文件失败", e);
        }
        return files;
    }

    private static String decode(byte[] content) {
        // A UTF-8 byte order mark is dropped.
        int offset = content.length >= 3 && (content[0] & 0xFF) == 0xEF && (content[1] & 0xFF) == 0xBB
                && (content[2] & 0xFF) == 0xBF ? 3 : 0;
        // ISO-8859-1 maps each byte to one char without decoding errors, which makes it enough for
        // matching the ASCII declaration; only up to 200 bytes are scanned, or fewer when the file
        // is shorter.
        String head = new String(content, offset, Math.min(content.length - offset, 200), StandardCharsets.ISO_8859_1);
        Charset charset = StandardCharsets.UTF_8;
        Matcher m = XML_ENCODING.matcher(head);
        // A charset name the platform does not support leaves UTF-8 in place.
        if (m.find() && Charset.isSupported(m.group(1))) {
            charset = Charset.forName(m.group(1));
        }
        return new String(content, offset, content.length - offset, charset);
    }
}
