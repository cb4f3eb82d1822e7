/*
 * Mutable bean that MultiTenantService.getMultiTenantConfig fills from the rim_multi_tenant
 * parameter group; doPost passes it to TokenService.login and joins baseUrl and apiPath into call
 * URLs.
 */
package kd.imc.rim.common.multitenant.model;

/**
 * 多租户（中心租户）接入配置：地址、数据中心、登录凭证
 */
public class MultiTenantConfig {

    /**
     * As filled by getMultiTenantConfig it ends with '/', so apiPath is appended without a
     * separator.
     */
    private String baseUrl;
    private String accountId;
    private String tenantId;
    /**
     * Filled from the parameter key user.
     */
    private String userName;
    private String clientId;
    private String clientSecret;
    private String tokenPath;
    /**
     * Never empty when filled by getMultiTenantConfig: it defaults to /kapi/app/rim, and doPost
     * strips one leading '/' before joining.
     */
    private String apiPath;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getTokenPath() {
        return tokenPath;
    }

    public void setTokenPath(String tokenPath) {
        this.tokenPath = tokenPath;
    }

    public String getApiPath() {
        return apiPath;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }
}
