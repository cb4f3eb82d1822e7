/*
 * Builds POST requests, runs them on pooled Apache HttpClient instances and returns the status
 * with the whole body read as UTF-8 text. getConnection keeps one client per proxy, redirect and
 * timeout combination in the static CLIENTS map, which is shared by all threads and never emptied,
 * so each distinct combination lives for the life of the class. The post methods set the given
 * headers and entity, fetch a client with redirects followed, and hand off to execute, which
 * closes the response once the body is read. getProxy chooses which proxy text to pass, and
 * replaceUrl prepares a URL before a request is built.
 */
package kd.imc.rim.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP helpers on Apache HttpClient.
 * <p>
 * A proxy is given as "host:port" or "http://host:port" (null or blank: direct). Clients are shared per
 * proxy/redirect/timeout combination and are not to be closed by callers.
 * <p>
 * postFormData sends multipart/form-data: one part "file" with the file (filename = fileName,
 * Content-Type application/octet-stream) and one text part per entry of params, plus the given headers;
 * it returns the response body (UTF-8) of a 2xx response, else null.
 */
public class HttpUtil {

    private static final Log LOGGER = LogFactory.getLog(HttpUtil.class);

    /**
     * Both values are milliseconds.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    public static final int DEFAULT_READ_TIMEOUT = 60000;

    private static final Map<String, CloseableHttpClient> CLIENTS = new ConcurrentHashMap<>();

    private HttpUtil() {
    }

    /** The proxy for url: the invoice cloud's proxy setting for its own addresses, else defaultProxy. */
    public static String getProxy(String url, String defaultProxy) {
        AwsFpyService service = AwsFpyService.newInstance();
        String base = service.getBaseUrl();
        if (url != null && StringUtils.isNotEmpty(base) && url.startsWith(base)) {
            return service.getProxy();
        }
        return defaultProxy;
    }

    /** Client with the default timeouts; redirects says whether 3xx answers are followed. */
    public static CloseableHttpClient getConnection(String proxy, boolean redirects) {
        return getConnection(proxy, redirects, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static CloseableHttpClient getConnection(String proxy, boolean redirects, int connectTimeout,
            int readTimeout) {
        // Trimming first makes " h:80 " and "h:80" share one client, and a null proxy becomes the
        // same key as "".
        String p = StringUtils.trimToEmpty(proxy);
        String key = p + '|' + redirects + '|' + connectTimeout + '|' + readTimeout;
        return CLIENTS.computeIfAbsent(key, k -> {
            // connectTimeout also bounds the wait for a pooled connection.
            RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(connectTimeout)
                    .setConnectionRequestTimeout(connectTimeout).setSocketTimeout(readTimeout)
                    .setRedirectsEnabled(redirects);
            HttpHost host = toProxy(p);
            if (host != null) {
                config.setProxy(host);
            }
            return HttpClients.custom().setDefaultRequestConfig(config.build()).setMaxConnTotal(200)
                    .setMaxConnPerRoute(50).build();
        });
    }

    private static HttpHost toProxy(String proxy) {
        // Empty text means a direct connection, since no proxy is set on the config.
        if (proxy.isEmpty()) {
            return null;
        }
        if (proxy.contains("://")) {
            URI uri = URI.create(proxy);
            return new HttpHost(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 80, uri.getScheme());
        }
        int colon = proxy.lastIndexOf(':');
        if (colon < 0) {
            return new HttpHost(proxy, 80);
        }
        // "h:3128" gives host h, port 3128; a non-numeric port makes Integer.parseInt throw
        // NumberFormatException.
        return new HttpHost(proxy.substring(0, colon), Integer.parseInt(proxy.substring(colon + 1).trim()));
    }

    public static HttpGet getHttpGet(String url) {
        HttpGet get = new HttpGet(url);
        get.setHeader("Accept", "*/*");
        return get;
    }

    /**
     * The URL with the characters that may not stand in a URI percent-encoded (UTF-8): spaces, non-ASCII
     * characters and " < > \ ^ ` { | }. Existing %xx escapes are kept.
     */
    public static String replaceUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        StringBuilder sb = new StringBuilder(u.length() + 16);
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            // Printable ASCII outside the listed set passes through unchanged, '%' included, which
            // is how existing escapes survive.
            if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                sb.append(c);
                continue;
            }
            int end = i + 1;
            // A surrogate pair is encoded as one code point, e.g. an emoji becomes four %XX
            // groups.
            if (Character.isHighSurrogate(c) && end < u.length()) {
                end++;
            }
            for (byte b : u.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                // Masking with 0xff turns negative bytes into 00 to FF, e.g. "é" becomes "%C3%A9"
                // and a space "%20".
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
            // Skips the low surrogate already consumed; the loop's i++ then moves past it.
            i = end - 1;
        }
        return sb.toString();
    }

    /** POSTs body as application/json (UTF-8); returns status and response text. */
    static Response postJson(String url, String proxy, Map<String, String> headers, String body, int connectTimeout,
            int readTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            headers.forEach(post::setHeader);
        }
        post.setEntity(new StringEntity(body == null ? "" : body, ContentType.APPLICATION_JSON));
        // The status is not checked here; the caller receives any code along with the body.
        return execute(getConnection(proxy, true, connectTimeout, readTimeout), post);
    }

    public static String postFormData(String url, String proxy, Map<String, String> headers,
            ByteArrayInputStream file, String fileName, Map<String, Object> params, int connectTimeout,
            int readTimeout) throws IOException {
        // A random suffix keeps the boundary from matching text inside the parts.
        String boundary = "----rim" + UUID.randomUUID();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                // Null values produce no part at all; other values are written by their toString.
                if (e.getValue() == null) {
                    continue;
                }
                writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n");
            }
        }
        if (file != null) {
            // Double quotes are removed so the filename cannot close the quoted header value
            // early.
            String name = StringUtils.isEmpty(fileName) ? "file" : fileName.replace("\"", "");
            writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            // Rewinds to the mark, normally the start, so the whole content is sent even when the
            // stream has already been read.
            file.reset();
            byte[] content = FileUtils.getByte(file);
            out.write(content, 0, content.length);
            writeText(out, "\r\n");
        }
        // The closing delimiter, "--" after the boundary, ends the multipart body.
        writeText(out, "--" + boundary + "--\r\n");

        HttpPost post = new HttpPost(url);
        if (headers != null) {
            headers.forEach(post::setHeader);
        }
        post.setEntity(new ByteArrayEntity(out.toByteArray(),
                ContentType.create("multipart/form-data").withParameters(
                        new org.apache.http.message.BasicNameValuePair("boundary", boundary))));
        Response response = execute(getConnection(proxy, true, connectTimeout, readTimeout), post);
        // Integer division keeps only the hundreds digit: 201 gives 2 and passes, while 404 gives
        // 4 and yields null.
        if (response.status / 100 != 2) {
            LOGGER.error("postFormData {} status {}: {}", url, response.status, response.body);
            return null;
        }
        return response.body;
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    private static Response execute(CloseableHttpClient client, HttpPost post) throws IOException {
        try (CloseableHttpResponse response = client.execute(post)) {
            // A response without an entity is reported with an empty body, not null.
            String body = response.getEntity() == null ? ""
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new Response(response.getStatusLine().getStatusCode(), body);
        }
    }

    /** Status code and body text of a response. */
    static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }
}
