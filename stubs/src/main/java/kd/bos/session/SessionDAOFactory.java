// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory sessions keyed by global session id. RequestContext.create(...) opens a session and sets its
 * "kdCsrfToken" attribute; an unknown id gives an empty session.
 */
public class SessionDAOFactory {
    private static final Map<String, Map<String, String>> SESSIONS = new ConcurrentHashMap<>();

    public static SessionDAO getSessionDAO(String sessionId) {
        Map<String, String> attrs = SESSIONS.computeIfAbsent(sessionId, k -> new ConcurrentHashMap<>());
        return new SessionDAO() {
            @Override
            public Map<String, String> getAttributesAsMap(String[] keys) {
                Map<String, String> result = new HashMap<>();
                if (keys != null) {
                    for (String key : keys) {
                        String v = key == null ? null : attrs.get(key);
                        if (v != null) {
                            result.put(key, v);
                        }
                    }
                }
                return result;
            }

            @Override
            public void setAttribute(String key, String value) {
                if (value == null) {
                    attrs.remove(key);
                } else {
                    attrs.put(key, value);
                }
            }
        };
    }
}
