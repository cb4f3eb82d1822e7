// Stand-in for the remote invoice cloud / tax bureau services; not the real services.
package standin.remote;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.EntityStore;

/**
 * The tax bureau's ledger: the "@ledger" section of the entity store's data file (format in README.txt),
 * read on every call and changed in place, so the store saves the changes. Callers hold {@link #LOCK}.
 * Batches of asynchronous calls are kept there too ("batches"), so a later run can query them.
 */
final class Ledger {
    static final Object LOCK = new Object();
    /** Keys of a ledger invoice that are the bureau's bookkeeping, not invoice data. */
    private static final Set<String> INTERNAL = new HashSet<>(Arrays.asList("selected", "receipted", "agricHandled"));
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100000L);

    /** A ledger invoice with the buyer tax number whose ledger holds it. */
    static final class Inv {
        final String owner;
        final JSONObject data;

        Inv(String owner, JSONObject data) {
            this.owner = owner;
            this.data = data;
        }
    }

    private Ledger() {
    }

    // ------------------------------------------------------------------ replies

    static JSONObject reply(String errcode, String description, Object data) {
        JSONObject r = new JSONObject(true);
        r.put("errcode", errcode);
        r.put("description", description);
        if (data != null) {
            r.put("data", data);
        }
        return r;
    }

    static JSONObject ok(Object data) {
        return reply("0000", "success", data);
    }

    static JSONObject err(String errcode, String description) {
        return reply(errcode, description, null);
    }

    /** A JSONObject of the key / value pairs, in order. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** One page of the invoices as reply data, with totalElement and totalPage. */
    static JSONObject pageReply(List<Inv> list, int pageNo, int pageSize, boolean items) {
        JSONObject r = ok(views(page(list, pageNo, pageSize), items));
        r.put("totalElement", list.size());
        r.put("totalPage", pages(list.size(), pageSize));
        return r;
    }

    // ------------------------------------------------------------------ data

    static JSONObject root() {
        Object section = EntityStore.section("@ledger");
        if (section instanceof JSONObject) {
            return (JSONObject) section;
        }
        JSONObject created = new JSONObject(true);
        EntityStore.setSection("@ledger", created);
        return created;
    }

    static JSONObject child(JSONObject parent, String key) {
        JSONObject c = parent.getJSONObject(key);
        if (c == null) {
            c = new JSONObject(true);
            parent.put(key, c);
        }
        return c;
    }

    static JSONObject taxpayer(String taxNo) {
        JSONObject all = root().getJSONObject("taxpayers");
        return all == null || taxNo == null ? null : all.getJSONObject(taxNo.trim());
    }

    static List<Inv> invoices(String taxNo) {
        List<Inv> list = new ArrayList<>();
        JSONObject tp = taxpayer(taxNo);
        JSONArray arr = tp == null ? null : tp.getJSONArray("invoices");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                list.add(new Inv(taxNo.trim(), arr.getJSONObject(i)));
            }
        }
        return list;
    }

    static List<Inv> allInvoices() {
        List<Inv> list = new ArrayList<>();
        JSONObject all = root().getJSONObject("taxpayers");
        if (all != null) {
            for (String taxNo : all.keySet()) {
                list.addAll(invoices(taxNo));
            }
        }
        return list;
    }

    /** Input invoices of the tax number (its ledger), or output ones (sold by it) for data type 2 / 5. */
    static List<Inv> scope(String taxNo, String dataType) {
        if (!"2".equals(dataType) && !"5".equals(dataType)) {
            return invoices(taxNo);
        }
        List<Inv> sold = new ArrayList<>();
        for (Inv inv : allInvoices()) {
            if (taxNo != null && taxNo.trim().equals(inv.data.getString("salerTaxNo"))) {
                sold.add(inv);
            }
        }
        return sold;
    }

    /** The taxpayer's current tax period: its skssq, else the current month. */
    static String skssq(String taxNo) {
        JSONObject tp = taxpayer(taxNo);
        String s = tp == null ? null : tp.getString("skssq");
        return isEmpty(s) ? new SimpleDateFormat("yyyyMM").format(new Date()) : digits(s, 6);
    }

    static String statStatus(String taxNo) {
        JSONObject tp = taxpayer(taxNo);
        String s = tp == null ? null : tp.getString("statStatus");
        return isEmpty(s) ? "0" : s;
    }

    /** Whether the number names the invoice: its invoiceNo, etaxInvoiceNo or customDeclarationNo, and its code when one is given. */
    static boolean matches(JSONObject inv, String code, String no) {
        if (isEmpty(no)) {
            return false;
        }
        String n = no.trim();
        boolean noMatch = n.equals(inv.getString("invoiceNo")) || n.equals(inv.getString("etaxInvoiceNo"))
                || n.equals(inv.getString("customDeclarationNo"));
        return noMatch && (isEmpty(code) || isEmpty(inv.getString("invoiceCode"))
                || code.trim().equals(inv.getString("invoiceCode")));
    }

    static Inv find(String taxNo, String code, String no) {
        for (Inv inv : invoices(taxNo)) {
            if (matches(inv.data, code, no)) {
                return inv;
            }
        }
        return null;
    }

    static Inv findAnywhere(String code, String no) {
        for (Inv inv : allInvoices()) {
            if (matches(inv.data, code, no)) {
                return inv;
            }
        }
        return null;
    }

    /** The invoice as the bureau reports it: its data, buyer defaults, deduction flags; items only when asked. */
    static JSONObject view(Inv inv, boolean items) {
        JSONObject v = new JSONObject(true);
        for (Map.Entry<String, Object> e : inv.data.entrySet()) {
            if (!INTERNAL.contains(e.getKey()) && (items || !"items".equals(e.getKey()))) {
                v.put(e.getKey(), e.getValue() instanceof JSON ? JSON.parse(JSON.toJSONString(e.getValue())) : e.getValue());
            }
        }
        JSONObject tp = taxpayer(inv.owner);
        v.putIfAbsent("buyerTaxNo", inv.owner);
        if (tp != null && tp.getString("name") != null) {
            v.putIfAbsent("buyerName", tp.getString("name"));
        }
        v.putIfAbsent("invoiceStatus", "0");
        if (v.get("totalAmount") == null) {
            v.put("totalAmount", num(v.get("invoiceAmount")).add(num(v.get("totalTaxAmount"))));
        }
        boolean selected = inv.data.getBooleanValue("selected");
        v.put("authenticateFlag", selected ? "1" : "0");
        if (selected) {
            v.putIfAbsent("effectiveTaxAmount", v.get("totalTaxAmount"));
            v.put("selectTime", inv.data.getString("selectDate"));
        } else {
            v.remove("taxPeriod");
            v.remove("selectDate");
            v.remove("deductionPurpose");
        }
        return v;
    }

    static JSONArray views(Collection<Inv> list, boolean items) {
        JSONArray a = new JSONArray();
        for (Inv inv : list) {
            a.add(view(inv, items));
        }
        return a;
    }

    /** One page (1-based) of a list; pageSize 0 or less: everything. */
    static <T> List<T> page(List<T> list, int pageNo, int pageSize) {
        if (pageSize <= 0) {
            return list;
        }
        int from = Math.max(0, (Math.max(pageNo, 1) - 1) * pageSize);
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + pageSize));
    }

    static int pages(int total, int pageSize) {
        return pageSize <= 0 ? (total > 0 ? 1 : 0) : (total + pageSize - 1) / pageSize;
    }

    // ------------------------------------------------------------------ filters

    /** Invoice date within [start, end] (either may be empty), compared as yyyyMMdd. */
    static boolean inRange(JSONObject inv, String start, String end) {
        String d = digits(inv.getString("invoiceDate"), 8);
        String s = digits(start, 8);
        String e = digits(end, 8);
        return (s.isEmpty() || d.compareTo(s) >= 0) && (e.isEmpty() || d.compareTo(e) <= 0);
    }

    /** Type filter: empty or "-1" (also inside a list) means every type. */
    static boolean typeMatches(JSONObject inv, Object types) {
        Set<String> set = textSet(types);
        return set.isEmpty() || set.contains("-1") || set.contains(inv.getString("invoiceType"));
    }

    static Set<String> textSet(Object value) {
        Set<String> set = new HashSet<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (o != null && !o.toString().trim().isEmpty()) {
                    set.add(o.toString().trim());
                }
            }
        } else if (value != null) {
            for (String s : value.toString().split(",")) {
                if (!s.trim().isEmpty()) {
                    set.add(s.trim());
                }
            }
        }
        return set;
    }

    static String status(JSONObject inv) {
        return isEmpty(inv.getString("invoiceStatus")) ? "0" : inv.getString("invoiceStatus");
    }

    static boolean isCustoms(JSONObject inv) {
        return "21".equals(inv.getString("invoiceType"));
    }

    static boolean selectedIn(JSONObject inv, String period, Set<String> purposes) {
        return inv.getBooleanValue("selected") && (isEmpty(period) || period.equals(inv.getString("taxPeriod")))
                && (purposes == null || purposes.isEmpty() || purposes.contains("-1")
                        || purposes.contains(inv.getString("deductionPurpose")));
    }

    // ------------------------------------------------------------------ selection, statistics, entry

    /**
     * Selects (on) or unselects the invoice for the purpose ("1" deduct, "2" not deduct, "3" drawback);
     * null when done, else the reason it was refused.
     */
    static String select(Inv inv, boolean on, String purpose, String notDeductibleType) {
        JSONObject d = inv.data;
        if (!"0".equals(statStatus(inv.owner)) && !"3".equals(purpose)) {
            return "the statistics table of the tax period is generated; cancel it before changing selections";
        }
        if (on) {
            if (d.getBooleanValue("selected")) {
                return "invoice already selected in tax period " + d.getString("taxPeriod");
            }
            if (!"0".equals(status(d))) {
                return "invoice status is not normal (" + status(d) + ")";
            }
            d.put("selected", true);
            d.put("deductionPurpose", isEmpty(purpose) ? "1" : purpose);
            d.put("taxPeriod", skssq(inv.owner));
            d.put("selectDate", now());
            if (!isEmpty(notDeductibleType)) {
                d.put("notDeductibleType", notDeductibleType);
            }
            return null;
        }
        if (!d.getBooleanValue("selected")) {
            return "invoice is not selected";
        }
        if (!isEmpty(purpose) && !purpose.equals(d.getString("deductionPurpose"))) {
            return "invoice is selected for purpose " + d.getString("deductionPurpose");
        }
        d.put("selected", false);
        d.remove("deductionPurpose");
        d.remove("taxPeriod");
        d.remove("selectDate");
        d.remove("notDeductibleType");
        return null;
    }

    /** Success entry of a selection, with the caller's own code and number. */
    static JSONObject selectSuccess(JSONObject req, Inv inv) {
        JSONObject s = echo(req);
        s.put("invoiceDate", inv.data.getString("invoiceDate"));
        s.put("taxPeriod", inv.data.getString("taxPeriod"));
        s.put("selectDate", inv.data.getString("selectDate"));
        s.put("deductiblePurpose", inv.data.getString("deductionPurpose"));
        s.put("deductionPurpose", inv.data.getString("deductionPurpose"));
        s.put("effectiveTaxAmount", inv.data.get("totalTaxAmount"));
        s.put("selectResult", "1");
        return s;
    }

    static JSONObject failure(JSONObject req, String resultKey, String result, String reason) {
        JSONObject f = echo(req);
        f.put(resultKey, result);
        f.put("description", reason);
        return f;
    }

    private static JSONObject echo(JSONObject req) {
        JSONObject e = new JSONObject(true);
        for (String k : new String[] {"invoiceCode", "invoiceNo", "etaxInvoiceNo", "customDeclarationNo", "invoiceDate"}) {
            if (req.get(k) != null) {
                e.put(k, req.get(k));
            }
        }
        return e;
    }

    /** Selected invoices of the period per invoice type, in the shape StatisticService uses. */
    static JSONObject statistics(String taxNo, String period, Set<String> purposes) {
        Map<String, JSONObject> rows = new java.util.LinkedHashMap<>();
        JSONObject total = statRow("");
        total.remove("invoiceType");
        for (Inv inv : invoices(taxNo)) {
            if (!selectedIn(inv.data, period, purposes)) {
                continue;
            }
            String type = inv.data.getString("invoiceType");
            JSONObject row = rows.computeIfAbsent(type, Ledger::statRow);
            String prefix = "1".equals(inv.data.getString("deductionPurpose")) ? "deductible" : "unDeductible";
            BigDecimal tax = num(inv.data.containsKey("effectiveTaxAmount") ? inv.data.get("effectiveTaxAmount")
                    : inv.data.get("totalTaxAmount"));
            for (JSONObject r : new JSONObject[] {row, total}) {
                r.put(prefix + "Num", r.getIntValue(prefix + "Num") + 1);
                r.put(prefix + "Amount", num(r.get(prefix + "Amount")).add(num(inv.data.get("invoiceAmount"))));
                r.put(prefix + "Tax", num(r.get(prefix + "Tax")).add(tax));
            }
        }
        String status = period.equals(skssq(taxNo)) ? statStatus(taxNo) : "2";
        return obj("taxPeriod", period, "skssq", period, "tjInfoArr", new JSONArray(new ArrayList<>(rows.values())),
                "tjInfo", total, "createTjbbStatus", status, "isAllowGxInvoice", "0".equals(status),
                "isAllowQrtj", "1".equals(status), "isAllowQxTj", "1".equals(status));
    }

    private static JSONObject statRow(String type) {
        JSONObject r = new JSONObject(true);
        r.put("invoiceType", type);
        for (String p : new String[] {"deductible", "unDeductible"}) {
            r.put(p + "Num", 0);
            r.put(p + "Amount", BigDecimal.ZERO);
            r.put(p + "Tax", BigDecimal.ZERO);
        }
        return r;
    }

    /**
     * Statistics table of the current period: "create", "cancel", "confirm" or "unconfirm" moves the
     * status 0 (none) / 1 (created) / 2 (confirmed); null when done, else the reason it was refused.
     */
    static String statAction(String taxNo, String action) {
        JSONObject tp = taxpayer(taxNo);
        if (tp == null) {
            return "taxpayer unknown to the tax bureau";
        }
        String status = statStatus(taxNo);
        int i = Arrays.asList("create", "cancel", "confirm", "unconfirm").indexOf(action);
        String next = i >= 0 && "0112".charAt(i) == status.charAt(0) ? String.valueOf("1021".charAt(i)) : null;
        if (next == null) {
            return "statistics table status is " + status + ", cannot " + action;
        }
        tp.put("statStatus", next);
        tp.put("statDate", now());
        return null;
    }

    /**
     * Records the entry (入账) status of the invoice; update (with the previous mxuuid/rzuuid) needs an
     * earlier entry. Null when done, else the reason it was refused.
     */
    static String enter(Inv inv, String status, String date, String mxuuid, String rzuuid, boolean update) {
        JSONObject d = inv.data;
        if (update) {
            if (isEmpty(d.getString("mxuuid"))) {
                return "invoice has no entry to update";
            }
            if (!isEmpty(mxuuid) && !mxuuid.equals(d.getString("mxuuid"))
                    || !isEmpty(rzuuid) && !rzuuid.equals(d.getString("rzuuid"))) {
                return "entry identifiers do not match the bureau's entry";
            }
        } else if (!isEmpty(d.getString("entryMarkStatus")) && d.getString("entryMarkStatus").equals(status)) {
            return "invoice already entered with status " + status;
        }
        String key = inv.owner + "|" + d.getString("invoiceCode") + "|" + d.getString("invoiceNo");
        d.put("mxuuid", java.util.UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        d.put("rzuuid", java.util.UUID.nameUUIDFromBytes((key + "|" + status + "|" + date + "|" + now())
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        d.put("entryMarkStatus", status);
        d.put("entryMarkDate", isEmpty(date) ? now().substring(0, 10) : date);
        return null;
    }

    // ------------------------------------------------------------------ batches

    static String newBatch(String prefix, JSONObject content) {
        String no = prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + SEQ.incrementAndGet();
        child(root(), "batches").put(no, content);
        return no;
    }

    static JSONObject batch(String no) {
        JSONObject batches = root().getJSONObject("batches");
        return no == null || batches == null ? null : batches.getJSONObject(no);
    }

    // ------------------------------------------------------------------ helpers

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** The first n digits of the text ("2024-11-05" -> "20241105"), "" when none. */
    static String digits(String s, int n) {
        if (s == null) {
            return "";
        }
        String d = s.replaceAll("[^0-9]", "");
        return d.length() > n ? d.substring(0, n) : d;
    }

    static BigDecimal num(Object o) {
        if (o == null || o.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
