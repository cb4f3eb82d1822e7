package kd.imc.rim.common.utils;

import java.io.IOException;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.AwsFpyConstant;

/**
 * Fetches, by polling the invoice cloud, what a mobile user pushes to a PC page through the QR code (when
 * the page cannot hold a socket open).
 * <p>
 * Poll: POST base + "/polling/fpzs/invoice/data/v2", body {"client_id", "timestamp", "sign":
 * md5hex(client_id + client_secret + timestamp), "linkKey"}; reply {"errcode": "0000", "data": [{"messageId",
 * "content": the push message (object or JSON text) as the page's socket would get it}]} (empty or no data:
 * nothing yet). The first message is put into the cache under the link key, where the page's interval
 * event picks it up, and acknowledged: POST base + "/polling/fpzs/portal/receipt", body {"client_id",
 * "timestamp", "sign", "linkKey", "messageId"}. The next message is fetched once the page has taken the
 * previous one.
 * <p>
 * Polling runs in the background while the page still shows the QR code (its page cache holds "qrCodePage")
 * and at most aws_fpy/poll_seconds (default 600) seconds, every aws_fpy/poll_interval (default 2000) ms.
 */
public class PollAwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(PollAwsFpyService.class);
    /**
     * A message nobody picks up expires after 600 seconds. The cache key is then empty again, so
     * polling fetches the next message.
     */
    private static final int MESSAGE_CACHE_SECONDS = 600;

    /**
     * Starts polling for linkKey. config holds client_id and client_secret (the assistant's cloud
     * credentials; the aws_fpy settings when absent); fpzsPageId is the page showing the QR code.
     */
    public void receive(JSONObject config, String fpzsPageId, String linkKey) {
        if (StringUtils.isEmpty(linkKey)) {
            return;
        }
        Map<String, String> settings = ImcConfigUtil.getValue(AwsFpyService.CONFIG_GROUP);
        // Each credential is taken separately, so a client_id from config can pair with a
        // client_secret from the aws_fpy settings.
        String clientId = config != null && StringUtils.isNotEmpty(config.getString("client_id"))
                ? config.getString("client_id") : StringUtils.trimToEmpty(settings.get("client_id"));
        String clientSecret = config != null && StringUtils.isNotEmpty(config.getString("client_secret"))
                ? config.getString("client_secret") : StringUtils.trimToEmpty(settings.get("client_secret"));
        // Invalid or non-positive settings fall back to the defaults: 600 s gives a 600000 ms
        // deadline, and the interval is 2000 ms.
        long maxMillis = RimConfigUtils.getPageSizeFromConfig(600, AwsFpyService.CONFIG_GROUP, "poll_seconds") * 1000L;
        int interval = RimConfigUtils.getPageSizeFromConfig(2000, AwsFpyService.CONFIG_GROUP, "poll_interval");
        // Runs once on a pool thread with the caller's request context, so receive returns at
        // once.
        ThreadPools.executeOnceIncludeRequestContext("PollAwsFpyService",
                () -> poll(clientId, clientSecret, fpzsPageId, linkKey, maxMillis, interval));
    }

    private void poll(String clientId, String clientSecret, String pageId, String linkKey, long maxMillis,
            int interval) {
        AwsFpyService service = AwsFpyService.newInstance();
        String pollUrl = service.getUrl(AwsFpyConstant.MSG_POLLING);
        String receiptUrl = service.getUrl(AwsFpyConstant.MSG_RECEIPT);
        // Without both URLs there is nothing to poll; polling ends after a single log line.
        if (pollUrl == null || receiptUrl == null) {
            LOGGER.error("poll: invoice cloud url not configured");
            return;
        }
        long deadline = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < deadline && pageWaiting(pageId)) {
            // A non-empty cache means the page has not yet taken the previous message; polling
            // pauses until then, so only one message is pending at a time.
            if (StringUtils.isEmpty(CacheHelper.get(linkKey))) {
                try {
                    JSONObject result = service.postAppJson(pollUrl, signed(clientId, clientSecret, linkKey).toJSONString());
                    JSONObject message = firstMessage(result);
                    if (message != null) {
                        Object content = message.get("content");
                        // Content may arrive as an object or as JSON text; the cache always holds
                        // text.
                        String text = content instanceof String ? (String) content : JSON.toJSONString(content);
                        // The message is stored before the receipt is sent. If the receipt fails,
                        // the message stays in the cache and the error is only logged.
                        CacheHelper.put(linkKey, text, MESSAGE_CACHE_SECONDS);
                        JSONObject receipt = signed(clientId, clientSecret, linkKey);
                        receipt.put("messageId", message.getString("messageId"));
                        service.postAppJson(receiptUrl, receipt.toJSONString());
                        LOGGER.info("poll: message {} for {}", message.getString("messageId"), linkKey);
                    }
                } catch (IOException | RuntimeException e) {
                    LOGGER.error("poll failed " + linkKey, e);
                }
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // Interruption restores the flag and stops polling.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean pageWaiting(String pageId) {
        // Without a page id only the deadline ends polling.
        return StringUtils.isEmpty(pageId) || StringUtils.isNotEmpty(new PageCache(pageId).get("qrCodePage"));
    }

    private static JSONObject firstMessage(JSONObject result) {
        // A null result or any errcode other than "0000" counts as no message yet.
        if (result == null || !"0000".equals(result.getString("errcode"))) {
            return null;
        }
        Object data = result.get("data");
        if (data instanceof JSONArray && !((JSONArray) data).isEmpty()) {
            return ((JSONArray) data).getJSONObject(0);
        }
        // data may also be a single object; it counts as a message only when it has content.
        if (data instanceof JSONObject && ((JSONObject) data).get("content") != null) {
            return (JSONObject) data;
        }
        return null;
    }

    private static JSONObject signed(String clientId, String clientSecret, String linkKey) {
        JSONObject body = AwsFpyService.signedBody(clientId, clientSecret);
        body.put("linkKey", linkKey);
        return body;
    }
}
