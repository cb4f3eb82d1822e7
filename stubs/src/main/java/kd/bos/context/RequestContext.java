// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.context;

import java.util.Map;
import java.util.UUID;

import kd.bos.lang.Lang;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;
import standin.EntityStore;
import standin.Values;

/**
 * The request context of the current thread. The host start or a test builds one with
 * {@link #create(String, String, long, String, long)} and installs it with {@link #set(RequestContext)}
 * (this thread) or {@link #setDefault(RequestContext)} (every thread that has none of its own).
 * {@link #get()} on a thread without a context installs a copy of the default; without a default set, the
 * default is built from the entity store section "@context" {tenantId, accountId, userId, userName, orgId};
 * with neither, get() fails.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static volatile RequestContext defaultContext;
    private static Object sectionSeen;
    private static RequestContext sectionContext;

    private String tenantId;
    private String accountId;
    private long userId;
    private String userName;
    private long orgId;
    private String traceId;
    private String globalSessionId;
    private String clientFullContextPath;
    private Lang lang = Lang.zh_CN;

    private RequestContext() {
    }

    /**
     * A new context for the user: new trace id, a new session (with its "kdCsrfToken" attribute) and the
     * client context path UrlService.getDomainContextUrl() + "/".
     */
    public static RequestContext create(String tenantId, String accountId, long userId, String userName, long orgId) {
        RequestContext rc = new RequestContext();
        rc.tenantId = tenantId;
        rc.accountId = accountId;
        rc.userId = userId;
        rc.userName = userName;
        rc.orgId = orgId;
        rc.traceId = UUID.randomUUID().toString().replace("-", "");
        rc.globalSessionId = UUID.randomUUID().toString().replace("-", "");
        rc.clientFullContextPath = UrlService.getDomainContextUrl() + "/";
        SessionDAOFactory.getSessionDAO(rc.globalSessionId)
                .setAttribute("kdCsrfToken", UUID.randomUUID().toString().replace("-", ""));
        return rc;
    }

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            RequestContext def = defaultContext;
            if (def == null) {
                def = fromStoreSection();
            }
            if (def == null) {
                throw new IllegalStateException("No RequestContext on this thread, no default and no \"@context\" section: call RequestContext.set/setDefault first");
            }
            rc = def.copy();
            CURRENT.set(rc);
        }
        return rc;
    }

    private static synchronized RequestContext fromStoreSection() {
        Object section = EntityStore.section("@context");
        if (section != sectionSeen) {
            sectionSeen = section;
            sectionContext = null;
            if (section instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) section;
                sectionContext = create(Values.toStr(m.get("tenantId")), Values.toStr(m.get("accountId")),
                        Values.toLong(m.get("userId")), Values.toStr(m.get("userName")), Values.toLong(m.get("orgId")));
            }
        }
        return sectionContext;
    }

    /** The context installed on this thread, or null; never falls back to the default. */
    public static RequestContext peek() {
        return CURRENT.get();
    }

    /** Installs rc on this thread (null removes it). */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    /** Context used by threads that have none of their own (null removes it). */
    public static void setDefault(RequestContext rc) {
        defaultContext = rc;
    }

    /** Installs a copy of rc on this thread and returns it. */
    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc == null ? null : rc.copy();
        set(copy);
        return copy;
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.userId = userId;
        c.userName = userName;
        c.orgId = orgId;
        c.traceId = traceId;
        c.globalSessionId = globalSessionId;
        c.clientFullContextPath = clientFullContextPath;
        c.lang = lang;
        return c;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public Lang getLang() {
        return lang;
    }
}
