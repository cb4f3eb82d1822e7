// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.url;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URLs of this host, all on this machine. Base (domain context URL, no trailing slash): system property
 * "rim.host.url", default "http://127.0.0.1:" + ("rim.host.port", default 8080) + "/ierp".
 * A stored file path P is downloaded from  base + "/attachment/download.do?path=" + urlencode(P)
 * and previewed at base + "/attachment/preview.do?path=" + urlencode(P); getPathFromUrl turns either back into P.
 */
public class UrlService {

    public static String getDomainContextUrl() {
        String url = System.getProperty("rim.host.url");
        if (url == null || url.trim().isEmpty()) {
            url = "http://127.0.0.1:" + System.getProperty("rim.host.port", "8080") + "/ierp";
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + encode(path);
    }

    public static String getAttachmentPreviewUrl(String path) {
        return getDomainContextUrl() + "/attachment/preview.do?path=" + encode(path);
    }

    /** The stored path inside a download/preview URL (its "path" parameter); a plain path is returned as is. */
    public static String getPathFromUrl(String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        for (String param : url.substring(q + 1).split("&")) {
            if (param.startsWith("path=")) {
                try {
                    return URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    return param.substring(5);
                }
            }
        }
        return url;
    }

    private static String encode(String path) {
        return path == null ? "" : URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}
