package kd.imc.rim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stores files of the invoice module on the attachment file server.
 */
public class FileUploadUtils {

    private static final Log LOGGER = LogFactory.getLog(FileUploadUtils.class);

    private FileUploadUtils() {
    }

    /** "/{tenant}/{account}/rim/{subDir}/{yyyyMMdd}/", the folder for the day's files of that kind. */
    public static String getInvoiceDir(String subDir) {
        // The day part comes from the server clock at call time, so files uploaded after midnight
        // go into the next day's folder.
        RequestContext rc = RequestContext.get();
        return '/' + rc.getTenantId() + '/' + rc.getAccountId() + "/rim/" + subDir + '/'
                + DateUtils.format(new Date(), "yyyyMMdd") + '/';
    }

    /** Stores the stream under path and returns the stored path; null when storing fails. */
    public static String upload(String path, String fileName, InputStream in) {
        try {
            // The returned path is the one the file service reports and can differ from path.
            String stored = FileServiceFactory.getAttachmentFileService().upload(path, in);
            LOGGER.info("upload {} -> {}", fileName, stored);
            return stored;
        } catch (RuntimeException e) {
            LOGGER.error("upload failed: " + path, e);
            return null;
        }
    }

    /** Stores base64-encoded content (a "data:...;base64," prefix is allowed) under path; null when it fails. */
    public static String uploadBase64(String path, String fileName, String base64) {
        if (StringUtils.isBlank(base64)) {
            return null;
        }
        String data = base64.trim();
        int comma = data.indexOf(',');
        // The prefix is only removed when the text starts with "data:"; everything after the first
        // comma is then decoded.
        if (data.startsWith("data:") && comma > 0) {
            data = data.substring(comma + 1);
        }
        // decodeBase64 skips characters outside the Base64 alphabet instead of throwing.
        try (ByteArrayInputStream in = new ByteArrayInputStream(Base64.decodeBase64(data))) {
            return upload(path, fileName, in);
        } catch (IOException e) {
            return null;
        }
    }
}
