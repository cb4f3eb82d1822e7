/*
 * Gets an access token for a configured remote tenant and caches it. login returns a cached token
 * when one exists; otherwise it posts the client and user credentials with a timestamp to the
 * token endpoint and caches the token it gets back. It returns null for a missing base URL, a
 * reply without access_token, or an I/O or runtime failure.
 */
package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.MD5;

/**
 * 登录中心租户取 access_token：POST base_url + token_path（默认 /kapi/oauth2/getToken），
 * 请求 {client_id, client_secret, username, accountId, tenantid, timestamp}，
 * 返回 {"data": {"access_token", "expires_in"}}；token 缓存到过期前60秒
 */
public class TokenService {

    private static final Log logger = LogFactory.getLog(TokenService.class);

    private static final String DEFAULT_TOKEN_PATH = "/kapi/oauth2/getToken";

    public String login(MultiTenantConfig config) {
        if (config == null || StringUtils.isEmpty(config.getBaseUrl())) {
            return null;
        }
        // The cache key hashes base URL, account, user and client id; a null field is concatenated
        // as the text null.
        String cacheKey = "rim_multi_tenant_token:" + MD5.md5Hex(config.getBaseUrl() + '|' + config.getAccountId()
                + '|' + config.getUserName() + '|' + config.getClientId());
        String token = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(token)) {
            return token;
        }
        JSONObject body = new JSONObject();
        body.put("client_id", config.getClientId());
        body.put("client_secret", config.getClientSecret());
        body.put("username", config.getUserName());
        body.put("accountId", config.getAccountId());
        body.put("tenantid", config.getTenantId());
        body.put("timestamp", String.valueOf(System.currentTimeMillis()));
        String path = StringUtils.isEmpty(config.getTokenPath()) ? DEFAULT_TOKEN_PATH : config.getTokenPath();
        try {
            // The leading slash is stripped before appending, so the default path gives base URL +
            // kapi/oauth2/getToken and the base URL must supply the separator.
            JSONObject reply = MultiTenantService.postJson(config.getBaseUrl() + path.replaceFirst("^/", ""), null, body.toJSONString());
            JSONObject data = reply.getJSONObject("data");
            // Both a wrapped reply {data:{...}} and a flat reply with access_token at the top
            // level are accepted.
            if (data == null) {
                data = reply;
            }
            token = data.getString("access_token");
            if (StringUtils.isEmpty(token)) {
                logger.error("多租户登录失败:{}", reply);
                return null;
            }
            // A missing or non-positive expires_in becomes 3600; the cache TTL is 60 s shorter,
            // e.g. 7200 is cached for 7140 s, and a lifetime of 60 s or less is returned but never
            // cached.
            int expires = data.getIntValue("expires_in");
            if (expires <= 0) {
                expires = 3600;
            }
            if (expires > 60) {
                CacheHelper.put(cacheKey, token, expires - 60);
            }
            return token;
        } catch (IOException | RuntimeException e) {
            logger.error("多租户登录失败", e);
            return null;
        }
    }
}
