/*
 * Reads its settings from the rim_multi_tenant group on every call and holds no state of its own.
 * doPost builds the configuration, logs in through TokenService, posts the parameters through
 * postJson and unwraps data. A failed login throws MsgException 0001; transport failures, non-JSON
 * replies and unexpected replies throw MsgException 0002. getOrgNumber and getUserNumber turn ids
 * into numbers and return empty strings when nothing is found.
 */
package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 多租户部署：参数分组 rim_multi_tenant 的 multi_tenant 为 "1" 且配置了 base_url 时，发票助手的数据由中心租户处理。
 * 接口调用：POST base_url + api_path（默认 /kapi/app/rim）+ "/" + 服务 + "/" + 方法，请求头 access_token，
 * 请求体为参数 JSON，返回 {"data": ...}
 */
public class MultiTenantService {

    private static final Log logger = LogFactory.getLog(MultiTenantService.class);

    public static final String CONFIG_GROUP = "rim_multi_tenant";

    private static final String DEFAULT_API_PATH = "/kapi/app/rim";
    /**
     * Passed to HttpUtil.getConnection as the connect and read timeouts for every central-tenant
     * call.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    public boolean isMultiTenant() {
        Map<String, String> config = ImcConfigUtil.getValue(CONFIG_GROUP);
        // Only the exact value '1' enables the mode, and even then an empty base_url disables it.
        return "1".equals(config.get("multi_tenant")) && StringUtils.isNotEmpty(config.get("base_url"));
    }

    public MultiTenantConfig getMultiTenantConfig() {
        Map<String, String> values = ImcConfigUtil.getValue(CONFIG_GROUP);
        MultiTenantConfig config = new MultiTenantConfig();
        String baseUrl = values.get("base_url");
        // FpzsQrCodePlugin appends its pages to the base URL, so it ends with "/"
        if (baseUrl != null && !baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        config.setBaseUrl(baseUrl);
        config.setAccountId(values.get("account_id"));
        config.setTenantId(values.get("tenant_id"));
        config.setUserName(values.get("user"));
        config.setClientId(values.get("client_id"));
        config.setClientSecret(values.get("client_secret"));
        config.setTokenPath(values.get("token_path"));
        // An empty api_path falls back to DEFAULT_API_PATH.
        config.setApiPath(StringUtils.isEmpty(values.get("api_path")) ? DEFAULT_API_PATH : values.get("api_path"));
        return config;
    }

    public String getOrgNumber(Long orgId) {
        // A null, zero or negative id returns an empty string without a lookup.
        if (orgId == null || orgId <= 0L) {
            return "";
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number");
        // An org not found by the cache lookup also gives an empty string.
        return org == null ? "" : org.getString("number");
    }

    public String getUserNumber(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "number");
        return user == null ? "" : user.getString("number");
    }

    /**
     * 调用中心租户的服务方法，返回结果中的 data
     */
    public Object doPost(String serviceName, String method, Map<String, Object> param) {
        MultiTenantConfig config = getMultiTenantConfig();
        // A new login runs on every doPost; an empty token stops the call with code 0001 before
        // any request is sent.
        String token = new TokenService().login(config);
        if (StringUtils.isEmpty(token)) {
            throw new MsgException("0001", ResManager.loadKDString("多租户登录失败", "MultiTenantService_0",
                    "imc-rim-common", new Object[0]));
        }
        // The API path's leading '/' is dropped because baseUrl already ends with one; base 'B/'
        // with '/kapi/app/rim', service 's' and method 'm' gives 'B/kapi/app/rim/s/m'.
        String url = config.getBaseUrl() + config.getApiPath().replaceFirst("^/", "") + "/" + serviceName + "/" + method;
        try {
            JSONObject reply = postJson(url, token, JSON.toJSONString(param));
            // A reply with a data key returns its value even when that value is null, an empty
            // object returns null, and anything else is logged and reported as 0002.
            if (reply.containsKey("data")) {
                return reply.get("data");
            }
            if (reply.isEmpty()) {
                return null;
            }
            logger.error("多租户接口返回异常:" + url + " " + reply.toJSONString());
            throw new MsgException("0002", ResManager.loadKDString("多租户接口调用失败", "MultiTenantService_1",
                    "imc-rim-common", new Object[0]));
        } catch (IOException e) {
            // Network failures and replies that postJson rejects end in the same 0002 error; the
            // cause appears only in the log.
            logger.error("多租户接口调用失败:" + url, e);
            throw new MsgException("0002", ResManager.loadKDString("多租户接口调用失败", "MultiTenantService_1",
                    "imc-rim-common", new Object[0]));
        }
    }

    /**
     * POST JSON 到中心租户，token 非空时放入 access_token 请求头
     */
    static JSONObject postJson(String url, String token, String body) throws IOException {
        HttpPost post = new HttpPost(HttpUtil.replaceUrl(url));
        if (StringUtils.isNotEmpty(token)) {
            post.setHeader("access_token", token);
        }
        // A null body is sent as an empty JSON object.
        post.setEntity(new StringEntity(body == null ? "{}" : body, ContentType.APPLICATION_JSON));
        // try-with-resources closes the response after reading, whether the call succeeds or
        // throws.
        try (CloseableHttpResponse response = HttpUtil.getConnection(HttpUtil.getProxy(url, null), true,
                CONNECT_TIMEOUT, READ_TIMEOUT).execute(post)) {
            // A response without an entity is read as empty text.
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            JSONObject reply;
            try {
                // Unparseable text and a null parse result both become an IOException carrying the
                // HTTP status, which doPost turns into code 0002.
                reply = JSON.parseObject(text);
            } catch (RuntimeException e) {
                throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " reply is not JSON", e);
            }
            if (reply == null) {
                throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " empty reply");
            }
            return reply;
        }
    }
}
