// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.servicehelper;

import standin.Dispatch;

/** Synchronous call of another application's service; routed to handlers registered with standin.Dispatch.register. */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Dispatch.invoke(cloudId, appId, serviceName, methodName, params);
    }
}
