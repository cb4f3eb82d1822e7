// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** Handlers behind DispatchServiceHelper.invokeBizService, registered by the remote-service stand-ins. */
public final class Dispatch {
    private static final Map<String, Function<Object[], Object>> HANDLERS = new ConcurrentHashMap<>();

    private Dispatch() {
    }

    private static String key(String cloud, String app, String service, String method) {
        return cloud + '/' + app + '/' + service + '.' + method;
    }

    /** handler receives the call's arguments and returns its result (null handler: unregister). */
    public static void register(String cloud, String app, String service, String method, Function<Object[], Object> handler) {
        if (handler == null) {
            HANDLERS.remove(key(cloud, app, service, method));
        } else {
            HANDLERS.put(key(cloud, app, service, method), handler);
        }
    }

    public static Object invoke(String cloud, String app, String service, String method, Object... args) {
        String key = key(cloud, app, service, method);
        Function<Object[], Object> handler = HANDLERS.get(key);
        if (handler == null) {
            throw new KDException(new ErrorCode("bos.dispatch.unavailable", "service %s is not available"), key);
        }
        return handler.apply(args == null ? new Object[0] : args);
    }
}
