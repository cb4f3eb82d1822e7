// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

/** Binds a URL to the current session: appends "kdsession=" + Base64url(global session id). */
public class EncreptSessionUtils {

    public static String encryptSession(String url) {
        if (url == null) {
            return null;
        }
        String sessionId = RequestContext.get().getGlobalSessionId();
        if (sessionId == null || sessionId.isEmpty()) {
            return url;
        }
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(sessionId.getBytes(StandardCharsets.UTF_8));
        return url + (url.indexOf('?') >= 0 ? '&' : '?') + "kdsession=" + token;
    }
}
