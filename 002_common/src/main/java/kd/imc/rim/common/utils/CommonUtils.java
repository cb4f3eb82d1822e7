package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;

public class CommonUtils {

    private static final Log LOGGER = LogFactory.getLog(CommonUtils.class);

    /** Setting group of the canned replies used instead of remote calls in unit-test mode. */
    public static final String UNIT_TEST_GROUP = "rim_unit_test";

    /** Per-page queues registered under "rim_cache_list_keys" by the invoice assistant. */
    private static final String CACHE_LIST_KEYS = "rim_cache_list_keys";
    /**
     * Each list cache key is a prefix followed by the page id.
     */
    private static final String[] PAGE_LIST_PREFIXES = {"listsinvoice_", "listscaner_", "lists_his_invoice_",
            "lists_his_attach_"};

    private CommonUtils() {
    }

    /** The value of the first key that has one (not null; with notEmpty also not an empty text), as clazz. */
    public static <T> T getJsonValue(JSONObject json, Class<T> clazz, String... keys) {
        return getJsonValue(json, clazz, false, keys);
    }

    public static <T> T getJsonValue(JSONObject json, Class<T> clazz, boolean notEmpty, String... keys) {
        if (json == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            Object value = json.get(key);
            // With notEmpty, a value whose text is "" is skipped and the next key is tried.
            if (value == null || (notEmpty && StringUtils.isEmpty(value.toString()))) {
                continue;
            }
            return json.getObject(key, clazz);
        }
        return null;
    }

    /** "code-no", or just the number when there is no code (digital invoices). */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        if (StringUtils.isBlank(invoiceCode)) {
            // E.g. code "044001" and number "12345678" give "044001-12345678"; a blank code gives
            // "12345678".
            return StringUtils.trimToEmpty(invoiceNo);
        }
        return invoiceCode.trim() + '-' + StringUtils.trimToEmpty(invoiceNo);
    }

    /**
     * Whether two invoices are the same by code and number. Customs bills (billType "1") have no code and
     * are matched by number, which falls back to customDeclarationNo.
     */
    public static boolean compareInvoiceCodeNo(JSONObject a, JSONObject b, String billType) {
        if (a == null || b == null) {
            return false;
        }
        String noA = invoiceNo(a);
        // An empty number never matches, not even another empty one.
        if (noA.isEmpty() || !noA.equals(invoiceNo(b))) {
            return false;
        }
        // Customs bills match on the number alone.
        if ("1".equals(billType)) {
            return true;
        }
        // Codes are compared trimmed, so two missing codes count as equal.
        return StringUtils.trimToEmpty(a.getString("invoiceCode")).equals(StringUtils.trimToEmpty(b.getString("invoiceCode")));
    }

    private static String invoiceNo(JSONObject json) {
        String no = StringUtils.trimToEmpty(json.getString("invoiceNo"));
        return no.isEmpty() ? StringUtils.trimToEmpty(json.getString("customDeclarationNo")) : no;
    }

    /** Copies the keys that have a value in source into target. */
    public static void copyData(JSONObject target, JSONObject source, String... keys) {
        if (target == null || source == null || keys == null) {
            return;
        }
        for (String key : keys) {
            Object value = source.get(key);
            // Null values are not copied, so an existing value in target is kept.
            if (value != null) {
                target.put(key, value);
            }
        }
    }

    /** Whether the errcode of the result is one of the codes. */
    public static boolean isMatchErrcodes(JSONObject result, String... errcodes) {
        if (result == null || errcodes == null) {
            return false;
        }
        String errcode = result.getString("errcode");
        // A missing errcode never matches.
        return errcode != null && Arrays.asList(errcodes).contains(errcode);
    }

    /** The values of a multi-value text such as ",1,2," or "0001;0002" (separators , ， ; ；), trimmed, empty ones dropped. */
    public static List<String> getMultiValues(String text) {
        List<String> values = new ArrayList<>(8);
        if (StringUtils.isBlank(text)) {
            return values;
        }
        // Both ASCII and full-width commas and semicolons split, so ",1,2," gives [1, 2].
        for (String value : text.split("[,，;；]")) {
            String v = value.trim();
            if (!v.isEmpty()) {
                values.add(v);
            }
        }
        return values;
    }

    /**
     * A configured replacement for a result code: setting group, key = code, value "newCode|message" (or
     * only "newCode"). Null when not configured.
     */
    public static ErrorCode getCustomErrorCode(String group, String code) {
        if (StringUtils.isEmpty(code)) {
            return null;
        }
        String value = RimConfigUtils.getConfig(group, code);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        int sep = value.indexOf('|');
        // Without "|", the message is empty. The split is at the first "|", so "E01|a|b" gives
        // code "E01" and message "a|b".
        if (sep < 0) {
            return new ErrorCode(value.trim(), "");
        }
        return new ErrorCode(value.substring(0, sep).trim(), value.substring(sep + 1).trim());
    }

    /**
     * In unit-test mode the reply of a remote call is configured: group "rim_unit_test", key prefix + type
     * (e.g. "Aws-newtax_login"), value the reply JSON. Null when none is configured.
     */
    public static String getUnitTestResult(String prefix, String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        // A null prefix counts as "".
        return RimConfigUtils.getConfig(UNIT_TEST_GROUP, (prefix == null ? "" : prefix) + type);
    }

    /** The first row of the entity matching the filters, loaded whole (with entries), or null. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity,
                PropertieUtil.getAllPropertiesSplitByComma(entity, true), filters);
        return rows == null || rows.length == 0 ? null : rows[0];
    }

    /**
     * Throttles tasks submitted in a loop: every poolSize submissions (index a multiple of poolSize) it
     * waits until all futures of the list are done and empties the list. Task failures are logged.
     */
    public static void futureWait(List<? extends Future<?>> futures, int poolSize, int index) {
        // Returns without waiting unless index is a positive multiple of poolSize. With poolSize
        // 10, it waits at index 10, 20 and so on.
        if (futures == null || poolSize <= 0 || index <= 0 || index % poolSize != 0) {
            return;
        }
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and waiting stops. The list is still cleared, so
                // the remaining futures are no longer tracked.
                Thread.currentThread().interrupt();
                LOGGER.error("futureWait interrupted", e);
                break;
            } catch (ExecutionException e) {
                LOGGER.error("futureWait task failed", e);
            }
        }
        // The list is cleared even when tasks failed.
        futures.clear();
    }

    /**
     * Removes the list caches of up to max pages registered under "rim_cache_list_keys" (pages that
     * queued invoices or attachments), oldest first. A page that is still open (its page cache still holds
     * the assistant's parameters) keeps its lists and stays registered.
     */
    public static void deleteCache(int max) {
        java.util.Set<String> open = new java.util.LinkedHashSet<>();
        // A max of zero or less does nothing.
        for (int i = 0; i < max; i++) {
            // Pages are registered with lpush, so rpop takes the oldest first.
            String pageId = CacheHelper.rpop(CACHE_LIST_KEYS);
            if (StringUtils.isEmpty(pageId)) {
                break;
            }
            // A page is still open when its page cache holds the assistant's parameters.
            if (StringUtils.isNotEmpty(new PageCache(pageId).get(FpzsMainService.CAHCE_CUSTOM_PARAM))) {
                open.add(pageId);
                // Open pages are pushed back only after the loop, so the same page is not popped
                // again in this run. The set also drops duplicates.
                continue;
            }
            for (String prefix : PAGE_LIST_PREFIXES) {
                CacheHelper.remove(prefix + pageId);
            }
        }
        if (!open.isEmpty()) {
            // Pushed back to the head, open pages count as newest and are checked last next time.
            CacheHelper.lpush(CACHE_LIST_KEYS, open.toArray(new String[0]));
        }
    }
}
