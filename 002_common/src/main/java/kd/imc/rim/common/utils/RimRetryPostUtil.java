package kd.imc.rim.common.utils;

import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Repeats a remote call while its result asks for it.
 */
public class RimRetryPostUtil {

    private static final Log LOGGER = LogFactory.getLog(RimRetryPostUtil.class);

    private RimRetryPostUtil() {
    }

    /** Calls up to maxTimes times (at least once), intervalMillis apart, while the result is null or its errcode is in retryErrcodes. */
    public static JSONObject retryPost(Supplier<JSONObject> call, Set<String> retryErrcodes, int maxTimes,
            int intervalMillis) {
        // A null result is always retried. With null retryErrcodes, only a null result is retried.
        return retryPost(call,
                r -> r == null || (retryErrcodes != null && retryErrcodes.contains(r.getString("errcode"))),
                maxTimes, intervalMillis);
    }

    /** Calls up to maxTimes times (at least once), intervalMillis apart, while retryIf holds for the result. */
    public static JSONObject retryPost(Supplier<JSONObject> call, Predicate<JSONObject> retryIf, int maxTimes,
            int intervalMillis) {
        // A maxTimes of 0 or below still makes one call.
        int times = Math.max(1, maxTimes);
        JSONObject result = null;
        for (int i = 1; i <= times; i++) {
            result = call.get();
            // The last result is returned even when it still asks for a retry, and no sleep
            // follows the last call. Example: maxTimes 3 with 1000 ms means at most 3 calls and 2
            // waits.
            if (i == times || !retryIf.test(result)) {
                break;
            }
            LOGGER.info("retryPost {}/{} result:{}", i, times, result);
            if (intervalMillis > 0) {
                try {
                    Thread.sleep(intervalMillis);
                } catch (InterruptedException e) {
                    // On interruption the flag is restored and the latest result is returned.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return result;
    }
}
