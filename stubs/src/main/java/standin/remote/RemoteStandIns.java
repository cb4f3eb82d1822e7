// Stand-in for the remote invoice cloud / tax bureau services; not the real services.
package standin.remote;

import static standin.remote.Ledger.err;
import static standin.remote.Ledger.isEmpty;
import static standin.remote.Ledger.obj;
import static standin.remote.Ledger.ok;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Dispatch;
import standin.remote.Ledger.Inv;

/**
 * The invoice cloud and the services of other applications, as far as the project calls them: a
 * loopback HTTP server answering the paths of the project's transport (AwsFpyService, HttpUtil,
 * PollAwsFpyService, the central tenant of MultiTenantService: CentralTenant) and the Dispatch
 * handlers. Every answer is computed from the request and the "@ledger" section of the entity store
 * (README.txt).
 */
public final class RemoteStandIns {
    /** Path of the sales-list recognition (the setting rim_recog_check/salelistposturl = base URL + this). */
    public static final String SALE_LIST_PATH = "/m3/bill/firmament/img/invoice/salelist/recognition";
    private static final String QR_PATH = "/m4/fpzs/expense/mini/program/qrcode";
    private static final long TOKEN_MILLIS = 7200_000L;
    private static final Pattern FIELD = Pattern.compile("^\\s*([A-Za-z][A-Za-z0-9_]*)\\s*[:\uff1a]\\s*(.*?)\\s*$");
    private static final Pattern TEXT_CODE = Pattern.compile("<(?:[A-Za-z]+:)?TextCode[^>]*>([^<]*)</");
    private static final Map<String, String> USER_KEYS = new ConcurrentHashMap<>();
    private static final String[][] DISPATCH = {
        {"bdm", "AllEInvoiceInputHelper", "checkLogin"}, {"bdm", "DeductApiService", "send"},
        {"bdm", "InvoiceCollectionService", "send"}, {"bds", "ReceiveRimService", "saveExpenseInfo"},
        {"bds", "ReceiveRimService", "deleteExpenseInfo"}, {"bds", "ReceiveRimService", "invoiceImageNotify"}};
    private static HttpServer server;
    private static ExecutorService pool;

    private RemoteStandIns() {
    }

    /** Starts the server on 127.0.0.1 (free port) and registers the Dispatch handlers; returns the base URL. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            pool = Executors.newFixedThreadPool(8);
            server.setExecutor(pool);
            server.createContext("/", RemoteStandIns::handle);
            server.start();
            for (String[] d : DISPATCH) {
                Dispatch.register("imc", d[0], d[1], d[2], handler(d[2]));
            }
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
            for (String[] d : DISPATCH) {
                Dispatch.register("imc", d[0], d[1], d[2], null);
            }
        }
    }

    // ================================================================== HTTP

    private static void handle(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json;charset=UTF-8";
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            q.putIfAbsent("access_token", ex.getRequestHeaders().getFirst("access_token"));
            byte[] body = ex.getRequestBody().readAllBytes();
            if (QR_PATH.equals(path)) {
                String linkKey = USER_KEYS.get(String.valueOf(q.get("userKey")));
                if (linkKey == null || !linkKey.equals(q.get("linkKey"))) {
                    status = 404;
                    out = err("1101", "unknown userKey / linkKey").toJSONString().getBytes(StandardCharsets.UTF_8);
                } else {
                    out = image(ex.getRequestURI().getRawQuery());
                    type = "image/png";
                }
            } else {
                out = JSON.toJSONString(route(path, q, ex.getRequestHeaders().getFirst("Content-Type"), body))
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException | IOException e) {
            out = err("9999", "stand-in failed: " + e).toJSONString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject route(String path, Map<String, String> q, String contentType, byte[] body)
            throws IOException {
        boolean multipart = contentType != null && contentType.toLowerCase().startsWith("multipart/");
        Map<String, byte[]> parts = multipart ? multipart(contentType, body) : null;
        Object parsed = multipart || body.length == 0 ? new JSONObject() : JSON.parse(new String(body, StandardCharsets.UTF_8));
        JSONObject json = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
        if (path.startsWith(CentralTenant.API_PATH)) {
            return CentralTenant.call(path, q.get("access_token"), json); // runs the module outside the lock
        }
        synchronized (Ledger.LOCK) {
            switch (path) {
                case "/auth/token":
                    return token(json);
                case CentralTenant.TOKEN_PATH:
                    return CentralTenant.token(json);
                case SALE_LIST_PATH:
                    return saleList(parts == null ? null : parts.get("file"));
                case "/m4/fpzs/getUserKey":
                case "/polling/fpzs/invoice/data/v2":
                case "/polling/fpzs/portal/receipt":
                    return signed(path, json);
                default:
                    break;
            }
            String[] client = client(q.get("access_token"));
            if (client == null) {
                return err("1101", "access_token invalid or expired");
            }
            boolean encrypted = "1".equals(json.getString("encrypt")) && json.get("data") instanceof String;
            if (encrypted) {
                parsed = JSON.parse(new String(crypt(Cipher.DECRYPT_MODE, client[1],
                        Base64.getDecoder().decode(json.getString("data"))), StandardCharsets.UTF_8));
                json = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
            }
            JSONObject reply = service(path, q, parsed, json, parts);
            if (encrypted && reply.get("data") != null) {
                reply.put("encrypt", "1");
                reply.put("data", Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, client[1],
                        JSON.toJSONString(reply.get("data")).getBytes(StandardCharsets.UTF_8))));
            }
            return reply;
        }
    }

    private static JSONObject service(String path, Map<String, String> q, Object parsed, JSONObject json,
            Map<String, byte[]> parts) throws IOException {
        switch (path) {
            case "/m3/bill/firmament/img/invoice/check":
                return check(json);
            case "/m3/bill/firmament/img/invoice/place/query":
                return places(json.getJSONArray("data"));
            case "/m3/bill/firmament/img/handle":
                return "35".equals(q.get("eventType")) ? recognition(parts, false)
                        : err("2002", "eventType " + q.get("eventType") + " not offered by the stand-in");
            case "/ai/knowledge/nlpService/overseaInvoice/extraction":
                return recognition(parts, true);
            case "/bill-websocket/v2/invoicewebsocket/push":
            case "/bill-websocket/invoicewebsocket/push":
                return Channels.fpdk(q.get("taxNo"), q.get("account"), json);
            default:
                break;
        }
        if (path.startsWith("/m3/bill/firmament/img/holytax/") || path.startsWith("/m6/bill/sync/invoices/drawback/")) {
            return Channels.holytax(path, q.get("taxNo"), json);
        }
        if (path.startsWith("/etax-bill/") || path.startsWith("/bill-websocket/digitalInvoice/")) {
            return Channels.etax(path, q.get("taxNo"), parsed);
        }
        return err("2002", "path " + path + " not offered by the stand-in");
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /** Contents of the parts of a multipart/form-data body, by part name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            return parts;
        }
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, start, headEnd - start, StandardCharsets.UTF_8));
            if (name.find()) {
                parts.put(name.group(1), java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2)));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ================================================================== clients, tokens, signatures, AES

    /** {secret, AES key} of the client named in "@ledger".clients, null when unknown. */
    static String[] secret(String clientId) {
        JSONObject clients = Ledger.root().getJSONObject("clients");
        Object c = clients == null || clientId == null ? null : clients.get(clientId);
        if (c instanceof JSONObject) {
            String secret = ((JSONObject) c).getString("secret");
            String key = ((JSONObject) c).getString("encryptKey");
            return secret == null ? null : new String[] {secret, isEmpty(key) ? null : key.trim()};
        }
        return c == null ? null : new String[] {c.toString(), null};
    }

    /** Checks sign = md5hex(client_id + client_secret + timestamp); null when right, else the refusal. */
    private static JSONObject checkSign(JSONObject b) {
        String[] s = secret(b.getString("client_id"));
        if (s == null) {
            return err("1102", "unknown client_id " + b.getString("client_id"));
        }
        String expected = DigestUtils.md5Hex(b.getString("client_id") + s[0].trim() + b.getString("timestamp"));
        return expected.equalsIgnoreCase(String.valueOf(b.getString("sign"))) ? null : err("1102", "sign does not match the client secret");
    }

    private static JSONObject token(JSONObject b) {
        JSONObject refused = checkSign(b);
        return refused != null ? refused : issueToken(b.getString("client_id"));
    }

    /** {access_token, expires_in} for a known client: its id and expiry, signed with its secret. */
    static JSONObject issueToken(String clientId) {
        String payload = clientId + "|" + (System.currentTimeMillis() + TOKEN_MILLIS);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
                + "." + DigestUtils.md5Hex(secret(clientId)[0] + "|" + payload);
        return ok(obj("access_token", token, "expires_in", TOKEN_MILLIS / 1000));
    }

    /** {client_id, AES key text or "md5:" + secret} of a valid unexpired token, else null. */
    static String[] client(String token) {
        int dot = token == null ? -1 : token.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        String payload;
        try {
            payload = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int bar = payload.lastIndexOf('|');
        String[] s = bar < 0 ? null : secret(payload.substring(0, bar));
        if (s == null || !DigestUtils.md5Hex(s[0] + "|" + payload).equals(token.substring(dot + 1))
                || Long.parseLong(payload.substring(bar + 1)) < System.currentTimeMillis()) {
            return null;
        }
        return new String[] {payload.substring(0, bar), s[1] != null ? s[1] : "md5:" + s[0].trim()};
    }

    private static byte[] crypt(int mode, String key, byte[] data) throws IOException {
        byte[] k = key.startsWith("md5:") ? DigestUtils.md5(key.substring(4)) : key.getBytes(StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(k, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException("AES failed", e);
        }
    }

    // ================================================================== signed calls (user key, polling)

    private static JSONObject signed(String path, JSONObject b) {
        JSONObject refused = checkSign(b);
        if (refused != null) {
            return refused;
        }
        String linkKey = b.getString("linkKey");
        if (isEmpty(linkKey)) {
            return err("2001", "linkKey missing");
        }
        if (path.endsWith("/getUserKey")) {
            String userKey = DigestUtils.md5Hex(b.getString("client_id") + "|" + linkKey + "|" + b.getString("eid"));
            USER_KEYS.put(userKey, linkKey);
            return ok(obj("userKey", userKey));
        }
        JSONArray queue = Ledger.child(Ledger.root(), "messages").getJSONArray(linkKey);
        JSONArray out = new JSONArray();
        for (int i = 0; queue != null && i < queue.size(); i++) {
            Object content = queue.getJSONObject(i).get("content");
            String id = queue.getJSONObject(i).getString("messageId");
            id = isEmpty(id) ? DigestUtils.md5Hex(linkKey + "|" + JSON.toJSONString(content)) : id;
            if (path.endsWith("/receipt")) {
                if (id.equals(b.getString("messageId"))) {
                    queue.remove(i);
                    return ok(null);
                }
            } else {
                out.add(obj("messageId", id, "content", content));
            }
        }
        return path.endsWith("/receipt") ? err("2002", "no message " + b.getString("messageId")) : ok(out);
    }

    /** A PNG whose 25x25 modules are bits of the request's SHA-512 (a stand-in picture, not a scannable QR code). */
    private static byte[] image(String payload) throws IOException {
        int n = 25;
        int cell = 8;
        byte[] bits = DigestUtils.sha512(payload.getBytes(StandardCharsets.UTF_8));
        BufferedImage img = new BufferedImage(n * cell, n * cell, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < n * n; i++) {
            int rgb = (bits[(i / 8) % bits.length] >> (i % 8) & 1) == 1 ? 0 : 0xFFFFFF;
            for (int y = 0; y < cell * cell; y++) {
                img.setRGB((i % n) * cell + y % cell, (i / n) * cell + y / cell, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ================================================================== check, places

    /** aws_check: the invoice from the ledger of any taxpayer; 0009 not found, 0006 data differ, 0005 bad request. */
    private static JSONObject check(JSONObject b) {
        if (isEmpty(b.getString("invoiceNo"))) {
            return err("0005", "invoiceNo missing");
        }
        Inv inv = Ledger.findAnywhere(b.getString("invoiceCode"), b.getString("invoiceNo"));
        if (inv == null) {
            return err("0009", "no such invoice at the tax bureau");
        }
        JSONObject v = Ledger.view(inv, true);
        String date = Ledger.digits(b.getString("invoiceDate"), 8);
        if (!date.isEmpty() && !date.equals(Ledger.digits(v.getString("invoiceDate"), 8))) {
            return err("0006", "invoice date differs from the tax bureau's");
        }
        if (b.get("invoiceMoney") != null && Ledger.num(b.get("invoiceMoney")).compareTo(Ledger.num(v.get("invoiceAmount"))) != 0
                || b.get("totalAmount") != null && Ledger.num(b.get("totalAmount")).compareTo(Ledger.num(v.get("totalAmount"))) != 0) {
            return err("0006", "amount differs from the tax bureau's");
        }
        String code = b.getString("checkCode");
        String real = v.getString("checkCode");
        if (!isEmpty(code) && !isEmpty(real) && !real.endsWith(code.trim().substring(Math.max(0, code.trim().length() - 6)))) {
            return err("0006", "check code differs from the tax bureau's");
        }
        v.put("checkStatus", "1");
        v.putIfAbsent("serialNo", DigestUtils.md5Hex(v.getString("invoiceCode") + "_" + v.getString("invoiceNo")));
        return ok(v);
    }

    /** msg_placemap: each asked place / seller address / invoice code -> "@ledger".places entry (exact key, else the longest key it contains). */
    private static JSONObject places(JSONArray asked) {
        JSONObject places = Ledger.root().getJSONObject("places");
        JSONObject out = new JSONObject(true);
        for (int i = 0; asked != null && places != null && i < asked.size(); i++) {
            JSONObject a = asked.getJSONObject(i);
            for (String k : new String[] {"place", "salerAddressPhone", "invoiceCode"}) {
                String text = a.getString(k);
                if (isEmpty(text)) {
                    continue;
                }
                String best = places.containsKey(text) ? text : null;
                for (String key : places.keySet()) {
                    if (!text.equals(best) && text.contains(key) && (best == null || key.length() > best.length())) {
                        best = key;
                    }
                }
                if (best != null) {
                    out.put(text, places.get(best));
                }
            }
        }
        return ok(out);
    }

    // ================================================================== recognition (text of the file, no OCR)

    private static JSONObject recognition(Map<String, byte[]> parts, boolean oversea) throws IOException {
        byte[] file = parts == null ? null : parts.get("file");
        if (file == null) {
            return err("2001", "no file part in the request");
        }
        List<JSONObject> records = records(pages(file));
        JSONArray data = new JSONArray();
        for (JSONObject r : records) {
            if (oversea) {
                Object items = r.remove("items");
                data.add(obj("detail", obj("detailOfGoodsOrServices", items, "detailOfTaxSummary", r.remove("taxSummary")), "header", r));
            } else if (!isEmpty(r.getString("invoiceType"))) {
                data.add(r);
            }
        }
        if (data.isEmpty()) {
            return err("1001", "no invoice recognised: the file has no 'invoiceType: ...' field lines");
        }
        return ok(oversea ? data : obj("recoginitionData", data));
    }

    /** Sales-list pages: per page of the file its invoiceCode, invoiceNo and pageNum fields. */
    private static JSONObject saleList(byte[] file) throws IOException {
        if (file == null) {
            return err("2001", "no file part in the request");
        }
        JSONArray data = new JSONArray();
        for (String page : pages(file)) {
            for (JSONObject r : records(java.util.Collections.singletonList(page))) {
                if (!isEmpty(r.getString("invoiceNo")) && !isEmpty(r.getString("pageNum"))) {
                    data.add(r);
                }
            }
        }
        return data.isEmpty() ? err("1001", "no sales-list page (invoiceCode / invoiceNo / pageNum lines) in the file") : ok(data);
    }

    /** Text of the file per page: a PDF's text layer per page, an OFD's TextCode texts, else the file as UTF-8 text. */
    static List<String> pages(byte[] file) throws IOException {
        List<String> pages = new ArrayList<>();
        if (file.length > 4 && file[0] == '%' && file[1] == 'P' && file[2] == 'D' && file[3] == 'F') {
            try (PDDocument doc = PDDocument.load(file)) {
                PDFTextStripper stripper = new PDFTextStripper();
                for (int p = 1; p <= doc.getNumberOfPages(); p++) {
                    stripper.setStartPage(p);
                    stripper.setEndPage(p);
                    pages.add(stripper.getText(doc));
                }
            }
        } else if (file.length > 2 && file[0] == 'P' && file[1] == 'K') {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file), StandardCharsets.UTF_8)) {
                StringBuilder text = new StringBuilder();
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    if (e.getName().toLowerCase().endsWith(".xml")) {
                        Matcher m = TEXT_CODE.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                        while (m.find()) {
                            text.append(m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                                    .replace("&apos;", "'").replace("&amp;", "&")).append('\n');
                        }
                    }
                }
                pages.add(text.toString());
            }
        } else {
            pages.add(new String(file, StandardCharsets.UTF_8).replace("\uFEFF", ""));
        }
        return pages;
    }

    /** "key: value" lines as records (per page; a key seen again starts the next record); [..] / {..} values are JSON. */
    static List<JSONObject> records(List<String> pages) {
        List<JSONObject> records = new ArrayList<>();
        for (String page : pages) {
            JSONObject cur = new JSONObject(true);
            for (String line : page.split("\\r?\\n")) {
                Matcher m = FIELD.matcher(line);
                if (!m.matches()) {
                    continue;
                }
                if (cur.containsKey(m.group(1))) {
                    records.add(cur);
                    cur = new JSONObject(true);
                }
                String v = m.group(2);
                Object value = v;
                if (v.startsWith("[") || v.startsWith("{")) {
                    try {
                        value = JSON.parse(v);
                    } catch (RuntimeException e) {
                        value = v;
                    }
                }
                cur.put(m.group(1), value);
            }
            if (!cur.isEmpty()) {
                records.add(cur);
            }
        }
        return records;
    }

    // ================================================================== Dispatch handlers

    private static Function<Object[], Object> handler(String method) {
        return args -> {
            Object a = args.length == 0 ? null : JSON.parse(JSON.toJSONString(args[0]));
            JSONObject p = a instanceof JSONObject ? (JSONObject) a : new JSONObject();
            synchronized (Ledger.LOCK) {
                switch (method) {
                    case "checkLogin":
                        return ok(Channels.login(p.getString("taxNo"), p.getString("account"))).toJSONString();
                    case "send":
                        return Channels.leqi(p);
                    default:
                        return received(method, p);
                }
            }
        };
    }

    /** ReceiveRimService: records what the image system received under "@ledger".received. */
    private static JSONObject received(String method, JSONObject p) {
        JSONObject rec = Ledger.child(Ledger.root(), "received");
        if ("invoiceImageNotify".equals(method)) {
            JSONArray list = rec.getJSONArray("imageNotify");
            if (list == null) {
                list = new JSONArray();
                rec.put("imageNotify", list);
            }
            p.put("receivedAt", Ledger.now());
            list.add(p);
            return ok(obj("billId", p.get("billId"), "serialNum", p.getJSONArray("serialNos") == null ? 0 : p.getJSONArray("serialNos").size()));
        }
        String id = p.getString("expenseId");
        if (isEmpty(id)) {
            return err("2001", "expenseId missing");
        }
        JSONObject expenses = Ledger.child(rec, "expenses");
        if ("deleteExpenseInfo".equals(method)) {
            return expenses.remove(id) == null ? err("2002", "expense " + id + " was not received") : ok(obj("expenseId", id));
        }
        p.put("receivedAt", Ledger.now());
        expenses.put(id, p);
        return ok(obj("expenseId", id, "attachNum", p.getJSONArray("attachList") == null ? 0 : p.getJSONArray("attachList").size()));
    }
}
