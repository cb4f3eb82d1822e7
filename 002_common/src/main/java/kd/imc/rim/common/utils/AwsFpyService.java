package kd.imc.rim.common.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AwsFpyConstant;

/**
 * Client of the invoice cloud service (发票云).
 * <p>
 * <b>Settings</b> (rows of imc_config, group "aws_fpy"): url (base URL, e.g. "http://127.0.0.1:8090"; every
 * request goes to url + path), client_id, client_secret, proxy ("host:port", optional), encrypt_key (AES key
 * text of 16/24/32 bytes, optional: default the 16 MD5 bytes of client_secret), token_path (default
 * "/auth/token"). Account of the digital-invoice (数电) channel per tax number: rows of bdm_etax_config
 * {tax_no, account}.
 * <p>
 * <b>Requests</b> are HTTP POSTs with a UTF-8 JSON body (Content-Type application/json). Every reply is a
 * JSON object {"errcode": "0000" on success, "description": text, "data": any}.
 * <ul>
 * <li>Token: POST url + token_path, body {"client_id", "timestamp" (ms, text), "sign":
 * md5hex(client_id + client_secret + timestamp), "tin": tax number of the org or "" for the tenant,
 * "tenantNo"}; reply data {"access_token", "expires_in" (seconds)}. Tokens are cached per client/tax number
 * until 60 s before they expire.</li>
 * <li>Message types (AwsFpyConstant.getUrl(msgType) gives the path; a type with only an event code, e.g.
 * "pure_recognition", goes to "/m3/bill/firmament/img/handle?eventType=CODE"): POST url + path
 * + "?access_token=TOKEN" (or "&amp;access_token=" when the path has a query, e.g. "?fpdk_type=4"), followed by the
 * call's query parameters URL-encoded (reqid, taxNo, account, name ...). postAppJson(msgType, orgId, map)
 * sends the map as body; postAppJsonByTenant sends the given body (object or JSON text).</li>
 * <li>Encrypted body (postAppJsonByTenant with encrypt = true): the body sent is {"encrypt": "1", "data":
 * base64(AES/ECB/PKCS5Padding(key, UTF-8 JSON text))}. A reply of the form {"encrypt": "1", "data": "..."}
 * is decrypted the same way and its JSON put back under "data".</li>
 * <li>Digital-invoice (数电) calls, allEPostAppJson: POST url + "/bill-websocket/v2/invoicewebsocket/push"
 * ?access_token&amp;taxNo&amp;reqid&amp;account[&amp;name]; the body carries "request_path" (e.g. "/fpdk/getSkssq")
 * that names the operation, and its parameters.</li>
 * <li>postAppJson(url, body) posts body to a full URL as it is (e.g. get_user_key, signed in the body).</li>
 * </ul>
 * Transport failures give null (postAppJson(url, body) throws IOException instead); a reply that is not
 * JSON counts as a transport failure.
 */
public class AwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    public static final String CONFIG_GROUP = "aws_fpy";
    private static final String DEFAULT_TOKEN_PATH = "/auth/token";
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * One shared instance. No settings are held in fields, so every call reads config() again.
     */
    private static final AwsFpyService INSTANCE = new AwsFpyService();

    private AwsFpyService() {
    }

    public static AwsFpyService newInstance() {
        return INSTANCE;
    }

    private static Map<String, String> config() {
        return ImcConfigUtil.getValue(CONFIG_GROUP);
    }

    /** The configured base URL without a trailing "/", "" when not configured. */
    public String getBaseUrl() {
        String url = StringUtils.trimToEmpty(config().get("url"));
        // Trailing slashes are stripped so that base + path never gives "//".
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** The proxy for the invoice cloud ("host:port"), null for direct connections. */
    public String getProxy() {
        String proxy = config().get("proxy");
        return StringUtils.isBlank(proxy) ? null : proxy.trim();
    }

    /**
     * Full URL of the message type, null for an unknown type or when no base URL is configured. A type
     * that has only an event code goes to the event endpoint: EVENT_TYPE_URL + "?eventType=" + code.
     */
    public String getUrl(String msgType) {
        String path = AwsFpyConstant.getUrl(msgType);
        // A configured path wins over the event code.
        if (path == null && AwsFpyConstant.getEventType(msgType) != null) {
            path = AwsFpyConstant.EVENT_TYPE_URL + "?eventType=" + AwsFpyConstant.getEventType(msgType);
        }
        String base = getBaseUrl();
        return path == null || base.isEmpty() ? null : base + path;
    }

    /** The URL of getUrl(msgType) with the access token as query parameter. */
    public String getUrl(String msgType, String token) {
        String url = getUrl(msgType);
        if (url == null) {
            return null;
        }
        Map<String, Object> params = new HashMap<>(2);
        // A null token is sent as an empty access_token, so the URL is still built.
        params.put("access_token", token == null ? "" : token);
        return appendParams(url, params);
    }

    /** Access token for the tax number of the org ("" when none could be had). */
    public String getAccessToken(long orgId) {
        return getAccessToken(TenantUtils.getTaxNoByOrgId(orgId));
    }

    private String getAccessToken(String taxNo) {
        Map<String, String> config = config();
        String clientId = StringUtils.trimToEmpty(config.get("client_id"));
        String tin = StringUtils.trimToEmpty(taxNo);
        // The key includes base URL, client id and tax number, so changing any of them uses a
        // different cached token. MD5 keeps the key length fixed.
        String cacheKey = "aws_fpy_token_" + MD5.md5Hex(getBaseUrl() + '|' + clientId + '|' + tin);
        String token = CacheHelper.get(cacheKey);
        // With no base URL configured, this returns "" without requesting a token.
        if (StringUtils.isNotEmpty(token) || getBaseUrl().isEmpty()) {
            return token == null ? "" : token;
        }
        JSONObject body = signedBody(clientId, StringUtils.trimToEmpty(config.get("client_secret")));
        body.put("tin", tin);
        body.put("tenantNo", TenantUtils.getTenantNo());
        String path = StringUtils.isBlank(config.get("token_path")) ? DEFAULT_TOKEN_PATH : config.get("token_path").trim();
        try {
            // A transport failure throws IOException, which is caught below and gives "".
            JSONObject result = postAppJson(getBaseUrl() + path, body.toJSONString());
            JSONObject data = result.getJSONObject("data");
            if (!"0000".equals(result.getString("errcode")) || data == null
                    || StringUtils.isEmpty(data.getString("access_token"))) {
                LOGGER.error("aws token failed {}: {}", tin, result);
                return "";
            }
            token = data.getString("access_token");
            int expires = data.getIntValue("expires_in");
            // The token is cached for expires_in minus 60 s, with 60 s at least. For example, 7200
            // gives 7140 s, and 100 or a missing value gives 60 s.
            CacheHelper.put(cacheKey, token, Math.max(60, expires - 60));
            return token;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("aws token failed " + tin, e);
            return "";
        }
    }

    /** {"client_id", "timestamp" (ms, text), "sign": md5hex(client_id + client_secret + timestamp)}. */
    static JSONObject signedBody(String clientId, String clientSecret) {
        // The timestamp is part of the sign, so each token request carries a fresh signature.
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject body = new JSONObject();
        body.put("client_id", clientId);
        body.put("timestamp", timestamp);
        body.put("sign", MD5.md5Hex(clientId + clientSecret + timestamp));
        return body;
    }

    /** Posts the JSON text to the URL and returns the reply object. */
    public JSONObject postAppJson(String url, String body) throws IOException {
        return post(url, body, null);
    }

    /** Posts the map as JSON to the message type's URL with the org's token; null on failure. */
    public JSONObject postAppJson(String msgType, long orgId, Map<String, Object> param) {
        String url = getUrl(msgType, getAccessToken(orgId));
        if (url == null) {
            LOGGER.error("aws unknown message type {}", msgType);
            return null;
        }
        return postQuietly(url, JSON.toJSONString(param), null);
    }

    public JSONObject postAppJsonByTenant(String msgType, Long orgId, JSONObject body, Map<String, Object> params,
            String taxNo) {
        return postAppJsonByTenant(msgType, orgId, body, params, taxNo, false);
    }

    public JSONObject postAppJsonByTenant(String msgType, Long orgId, JSONObject body, Map<String, Object> params,
            String taxNo, boolean encrypt) {
        // A null body is sent as "{}".
        return postAppJsonByTenant(msgType, orgId, body == null ? "{}" : body.toJSONString(), params, taxNo, encrypt);
    }

    /**
     * Posts body (JSON text) to the message type's URL with the token of taxNo (of the org's tax number when
     * empty) and params as query parameters; encrypted when encrypt. Null on failure.
     */
    public JSONObject postAppJsonByTenant(String msgType, Long orgId, String body, Map<String, Object> params,
            String taxNo, boolean encrypt) {
        // An explicit taxNo wins. With an empty taxNo and a null org, the tenant-level token for
        // tin "" is used.
        String tin = StringUtils.isNotEmpty(taxNo) ? taxNo : (orgId == null ? "" : TenantUtils.getTaxNoByOrgId(orgId));
        String url = getUrl(msgType, getAccessToken(tin));
        if (url == null) {
            LOGGER.error("aws unknown message type {}", msgType);
            return null;
        }
        // Only the request is affected by this flag. An encrypted reply is decrypted in post
        // whatever it is.
        byte[] key = encrypt ? encryptKey() : null;
        return postQuietly(appendParams(url, params), body, key);
    }

    /** A digital-invoice (数电) call for the tax number; the body names the operation in "request_path". */
    public JSONObject allEPostAppJson(Long orgId, String taxNo, JSONObject body) {
        String tin = StringUtils.isNotEmpty(taxNo) ? taxNo : (orgId == null ? "" : TenantUtils.getTaxNoByOrgId(orgId));
        Map<String, Object> params = new HashMap<>(8);
        params.put("access_token", getAccessToken(tin));
        params.put("taxNo", tin);
        params.put("reqid", UUID.getReqid());
        String account = getAllEaccount(tin);
        // account and name are added only when configured. Null values would be skipped by
        // appendParams anyway.
        if (StringUtils.isNotEmpty(account)) {
            params.put("account", account);
        }
        String name = ImcConfigUtil.getValue("websocket_config_name", tin);
        if (StringUtils.isNotEmpty(name)) {
            params.put("name", name);
        }
        // The base URL is not checked here. When it is unset the URL starts with "/", post throws,
        // and this returns null.
        String url = appendParams(getBaseUrl() + AwsFpyConstant.ALL_E_INVOICE_URL, params);
        return postQuietly(url, body == null ? "{}" : body.toJSONString(), null);
    }

    /** The digital-invoice (数电) account configured for the tax number (bdm_etax_config), null when none. */
    public String getAllEaccount(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bdm_etax_config", "account",
                new QFilter("tax_no", "=", taxNo.trim()).toArray());
        String account = row == null ? null : row.getString("account");
        return StringUtils.isBlank(account) ? null : account.trim();
    }

    private JSONObject postQuietly(String url, String body, byte[] key) {
        try {
            return post(url, body, key);
        } catch (IOException | RuntimeException e) {
            // The access token is masked in the log.
            LOGGER.error("aws request failed " + maskToken(url), e);
            return null;
        }
    }

    private JSONObject post(String url, String body, byte[] key) throws IOException {
        // A blank or relative URL (no base configured) is rejected before any connection is made.
        if (StringUtils.isBlank(url) || url.startsWith("/")) {
            throw new IOException("invoice cloud url not configured (imc_config aws_fpy/url)");
        }
        String payload = body;
        if (key != null) {
            JSONObject wrapped = new JSONObject();
            wrapped.put("encrypt", "1");
            // A null body is encrypted as empty text.
            wrapped.put("data", Base64.encodeBase64String(crypt(Cipher.ENCRYPT_MODE, key,
                    (body == null ? "" : body).getBytes(StandardCharsets.UTF_8))));
            payload = wrapped.toJSONString();
        }
        long start = System.currentTimeMillis();
        HttpUtil.Response response = HttpUtil.postJson(url, getProxy(), null, payload, CONNECT_TIMEOUT, READ_TIMEOUT);
        LOGGER.info("aws {} status {} in {} ms", maskToken(url), response.status, System.currentTimeMillis() - start);
        JSONObject result;
        try {
            // A reply that is not JSON becomes an IOException, so callers see it as a transport
            // failure.
            result = JSON.parseObject(response.body);
        } catch (RuntimeException e) {
            throw new IOException("HTTP " + response.status + " reply is not JSON", e);
        }
        if (result == null) {
            throw new IOException("HTTP " + response.status + " empty reply");
        }
        // The reply is decrypted only when encrypt is "1" and data is text. Without a request key
        // the configured key is used, so encrypted replies to plain requests still decode.
        if ("1".equals(result.getString("encrypt")) && result.get("data") instanceof String) {
            byte[] k = key != null ? key : encryptKey();
            String plain = new String(crypt(Cipher.DECRYPT_MODE, k, Base64.decodeBase64(result.getString("data"))),
                    StandardCharsets.UTF_8);
            // The encrypt flag is dropped and data is replaced by the parsed JSON, so callers see
            // the normal reply shape.
            result.remove("encrypt");
            result.put("data", JSON.parse(plain));
        }
        return result;
    }

    private byte[] encryptKey() {
        Map<String, String> config = config();
        String key = config.get("encrypt_key");
        if (StringUtils.isNotBlank(key)) {
            // The key text's UTF-8 bytes are used as they are. AES takes only 16, 24 or 32 bytes;
            // any other length makes init throw, which surfaces as "AES failed".
            return key.trim().getBytes(StandardCharsets.UTF_8);
        }
        // MD5 gives 16 bytes, which is an AES-128 key.
        return DigestUtils.md5(StringUtils.trimToEmpty(config.get("client_secret")));
    }

    private static byte[] crypt(int mode, byte[] key, byte[] data) throws IOException {
        try {
            // Mode and padding must match the service side, or decryption fails.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException("AES failed", e);
        }
    }

    private static String appendParams(String url, Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // "&" is used when the URL already has a query, e.g. "?fpdk_type=4".
        char sep = url.indexOf('?') >= 0 ? '&' : '?';
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // Null values are left out and the separator is kept for the next parameter.
            if (e.getValue() == null) {
                continue;
            }
            sb.append(sep).append(encode(e.getKey())).append('=').append(encode(String.valueOf(e.getValue())));
            sep = '&';
        }
        return sb.toString();
    }

    private static String encode(String text) {
        try {
            // UTF-8 is always supported by Java, so the fallback is not reached.
            return URLEncoder.encode(text, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private static String maskToken(String url) {
        // Everything after access_token= up to the next "&" is masked.
        return url == null ? null : url.replaceAll("access_token=[^&]*", "access_token=***");
    }
}
