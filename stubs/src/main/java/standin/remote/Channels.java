// Stand-in for the remote invoice cloud / tax bureau services; not the real services.
package standin.remote;

import static standin.remote.Ledger.err;
import static standin.remote.Ledger.isEmpty;
import static standin.remote.Ledger.obj;
import static standin.remote.Ledger.ok;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.remote.Ledger.Inv;

/**
 * The tax bureau's answers per channel, computed from the ledger: the digital-invoice / tax-disk
 * operations named by "request_path", the Holytax certificate calls, the e-tax message types (async
 * apply/query pairs) and the Leqi api types. Callers hold Ledger.LOCK.
 */
final class Channels {
    /** Rows per page of Leqi lists (cxym is the page asked). */
    static final int LEQI_PAGE_SIZE = 100;
    private static final String NO_BATCH = "2002";
    private static final Map<String, String> LQ_TYPES = new HashMap<>();
    private static final List<String> STAT_TYPES = Arrays.asList("4", "15", "12", "21");

    static {
        String[] pairs = {"4", "01", "12", "03", "2", "08", "15", "14", "29", "51", "28", "61", "27", "81", "26", "82",
            "3", "04", "1", "10", "13", "15", "5", "11", "21", "6"};
        for (int i = 0; i < pairs.length; i += 2) {
            LQ_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    private Channels() {
    }

    // ================================================================== request_path (channels 1 and 4)

    static JSONObject fpdk(String taxNo, String account, JSONObject body) {
        String tax = isEmpty(taxNo) ? body.getString("taxNo") : taxNo;
        String path = String.valueOf(body.getString("request_path"));
        boolean on = body.getIntValue("authenticateFlag") == 1;
        switch (path) {
            case "/fpdk/getSkssq":
                return ok(period(tax));
            case "/fpdk/taxPeriod":
                return changePeriod(tax, body.getString("Bghskssq"));
            case "/fpdk/etax/login/status":
                return ok(login(tax, account));
            case "/fpdk/queryInvoice":
            case "/fpdk/customBill/query":
                return queryPage(tax, body, "range", path.contains("custom"));
            case "/fpdk/query/ygxInvoices":
            case "/fpdk/query/ygxCustomBill":
                return queryPage(tax, body, "period", path.contains("Custom"));
            case "/fpdk/tsgx/queryInvoices":
                return queryPage(tax, body, "drawback", false);
            case "/fpdk/tsyt/ygxInvoices":
                return queryPage(tax, body, "drawbackPeriod", false);
            case "/fpdk/dkgx/gxInvoices":
            case "/fpdk/customBill/dkgx":
                return ok(selectAll(tax, body.getJSONArray("invoices"), on, "1"));
            case "/fpdk/bdkgx/gxInvoices":
            case "/fpdk/customBill/bdkgx":
                return ok(selectAll(tax, body.getJSONArray("invoices"), on, "2"));
            case "/fpdk/tsgx/gxInvoices":
                return ok(selectAll(tax, body.getJSONArray("invoices"), on, "3"));
            case "/fpdk/dkgx/dqtjcx":
                return ok(Ledger.statistics(tax, Ledger.skssq(tax), null));
            case "/fpdk/dkgx/wqtjcx":
                return ok(Ledger.statistics(tax, periodOf(tax, body.getString("taxPeriod")), null));
            case "/fpdk/dkgx/scdktjbb":
                return statAction(tax, "create");
            case "/fpdk/dkgx/qxdktjbb":
                return statAction(tax, "cancel");
            case "/fpdk/dkgx/gxConfirm":
                return statAction(tax, "confirm");
            case "/fpdk/tsgx/querytsytb":
                return ok(Ledger.statistics(tax, periodOf(tax, body.getString("taxPeriod")), Collections.singleton("3")));
            case "/fpdk/tsgx/tsytComfirm":
                return drawbackConfirm(tax, body.getString("taxPeriod"));
            case "/fpdk/queryFullInvoices":
            case "/fpdk/customBill/queryFull":
                JSONObject o = opt(body);
                return Ledger.pageReply(full(tax, o, path.contains("custom")), o.getIntValue("pageNo"), o.getIntValue("pageSize"), true);
            default:
                return err("2002", "unknown request_path " + path);
        }
    }

    static JSONObject period(String taxNo) {
        return obj("skssq", Ledger.skssq(taxNo), "taxPeriod", Ledger.skssq(taxNo));
    }

    private static JSONObject changePeriod(String taxNo, String period) {
        JSONObject tp = Ledger.taxpayer(taxNo);
        if (tp == null || Ledger.digits(period, 6).length() != 6) {
            return err("0205", tp == null ? "taxpayer unknown to the tax bureau" : "tax period must be yyyyMM");
        }
        tp.put("skssq", Ledger.digits(period, 6));
        return ok(period(taxNo));
    }

    /** Login state: logged in when the ledger knows the tax number (and its account, when it has one). */
    static JSONObject login(String taxNo, String account) {
        JSONObject tp = Ledger.taxpayer(taxNo);
        boolean in = tp != null && (isEmpty(tp.getString("account")) || tp.getString("account").equals(account));
        return in ? obj("loginType", "1", "skssq", Ledger.skssq(taxNo))
                : obj("loginType", "0", "etaxAccountType", "-1");
    }

    private static JSONObject statAction(String taxNo, String action) {
        String refused = Ledger.statAction(taxNo, action);
        return refused != null ? err("0205", refused) : ok(Ledger.statistics(taxNo, Ledger.skssq(taxNo), null));
    }

    private static JSONObject drawbackConfirm(String taxNo, String period) {
        JSONObject tp = Ledger.taxpayer(taxNo);
        if (tp == null) {
            return err("0205", "taxpayer unknown to the tax bureau");
        }
        String p = periodOf(taxNo, period);
        JSONArray confirmed = tp.getJSONArray("drawbackConfirmed");
        if (confirmed == null) {
            confirmed = new JSONArray();
            tp.put("drawbackConfirmed", confirmed);
        }
        if (confirmed.contains(p)) {
            return err("0205", "drawback statistics of " + p + " already confirmed");
        }
        confirmed.add(p);
        return ok(Ledger.statistics(taxNo, p, Collections.singleton("3")));
    }

    private static String periodOf(String taxNo, String given) {
        String p = Ledger.digits(given, 6);
        return p.length() == 6 ? p : Ledger.skssq(taxNo);
    }

    private static JSONObject opt(JSONObject body) {
        JSONObject o = body.getJSONObject("searchOpt");
        return o == null ? new JSONObject() : o;
    }

    /**
     * The taxpayer's invoices a query asks for. mode: "range" (invoice date in searchOpt start/end),
     * "period" (selected in the tax period), "drawback" (selected for drawback, in the date range),
     * "drawbackPeriod" (selected for drawback in the period). customs: only (true) / never (false) /
     * either (null) customs bills.
     */
    static List<Inv> query(String taxNo, JSONObject body, String mode, Boolean customs) {
        JSONObject o = opt(body);
        String period = Ledger.digits(o.getString("taxPeriod"), 6);
        period = period.length() == 6 ? period : periodOf(taxNo, body.getString("synccondition"));
        Set<String> flags = Ledger.textSet(o.get("authenticateFlags"));
        String start = o.getString("startTime");
        String end = o.getString("endTime");
        List<Inv> list = new ArrayList<>();
        for (Inv inv : Ledger.invoices(taxNo)) {
            JSONObject d = inv.data;
            boolean sel = d.getBooleanValue("selected");
            boolean keep = (customs == null || customs == Ledger.isCustoms(d)) && Ledger.typeMatches(d, o.get("invoiceType"))
                    && same(o.getString("invoiceCode"), d.getString("invoiceCode"))
                    && (isEmpty(o.getString("invoiceNo")) || Ledger.matches(d, null, o.getString("invoiceNo")))
                    && same(o.getString("salerTaxNo"), d.getString("salerTaxNo"))
                    && ("-1".equals(o.getString("invoiceStatus")) || same(o.getString("invoiceStatus"), Ledger.status(d)))
                    && (flags.isEmpty() || flags.contains(sel ? d.getString("deductionPurpose") : "0")
                            || sel && (flags.contains("1") || flags.contains("2")));
            switch (mode) {
                case "period":
                    keep = keep && Ledger.selectedIn(d, period, null);
                    break;
                case "drawback":
                    keep = keep && sel && "3".equals(d.getString("deductionPurpose")) && Ledger.inRange(d, start, end);
                    break;
                case "drawbackPeriod":
                    keep = keep && Ledger.selectedIn(d, period, Collections.singleton("3"));
                    break;
                default:
                    keep = keep && Ledger.inRange(d, start, end);
                    break;
            }
            if (keep) {
                list.add(inv);
            }
        }
        return list;
    }

    private static boolean same(String asked, String value) {
        return isEmpty(asked) || asked.trim().equals(value);
    }

    /** A query answer paged by dataFromIndex and searchOpt.pageSize (none: everything), with endFlag. */
    private static JSONObject queryPage(String taxNo, JSONObject body, String mode, boolean customs) {
        List<Inv> list = query(taxNo, body, mode, customs);
        int from = Math.min(Math.max(0, body.getIntValue("dataFromIndex")), list.size());
        int size = opt(body).getIntValue("pageSize");
        int to = size > 0 ? Math.min(list.size(), from + size) : list.size();
        JSONObject r = ok(Ledger.views(list.subList(from, to), false));
        r.put("endFlag", to >= list.size() ? "true" : "false");
        r.put("serialNo", isEmpty(body.getString("serialNo")) ? Ledger.newBatch("Q", new JSONObject()) : body.getString("serialNo"));
        r.put("nextDataFromIndex", to);
        r.put("nextDataIndex", to);
        return r;
    }

    /** Invoices of {invoiceType, dataType (1/4 input, 2/5 output), startTime, endTime}. */
    private static List<Inv> full(String taxNo, JSONObject o, Boolean customs) {
        List<Inv> list = new ArrayList<>();
        for (Inv inv : Ledger.scope(taxNo, o.getString("dataType"))) {
            if ((customs == null || customs == Ledger.isCustoms(inv.data) || "21".equals(o.getString("invoiceType")))
                    && Ledger.typeMatches(inv.data, o.get("invoiceType"))
                    && Ledger.inRange(inv.data, o.getString("startTime"), o.getString("endTime"))) {
                list.add(inv);
            }
        }
        return list;
    }

    /**
     * Applies act to each asked invoice found in the ledger (act: null done, else the refusal):
     * {success[asked keys + extra of done], fail[asked keys, resultKey "2" unknown / refusedCode, description]}.
     */
    private static JSONObject perInvoice(String taxNo, JSONArray invoices, String resultKey, String refusedCode,
            BiFunction<JSONObject, Inv, String> act, BiFunction<JSONObject, Inv, JSONObject> done) {
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject req = invoices.getJSONObject(i);
            Inv inv = findAsked(taxNo, req);
            String refused = inv == null ? "invoice not found in the tax bureau ledger of " + taxNo : act.apply(req, inv);
            if (refused == null) {
                success.add(done.apply(req, inv));
            } else {
                fail.add(Ledger.failure(req, resultKey, inv == null ? "2" : refusedCode, refused));
            }
        }
        return obj("success", success, "fail", fail, "handling", new JSONArray(), "taxPeriod", Ledger.skssq(taxNo));
    }

    /** Selects / unselects each asked invoice: {success[], fail[], taxPeriod}. */
    static JSONObject selectAll(String taxNo, JSONArray invoices, boolean on, String purpose) {
        return perInvoice(taxNo, invoices, "selectResult", "34",
                (req, inv) -> Ledger.select(inv, on, purpose, req.getString("notDeductibleType")), Ledger::selectSuccess);
    }

    private static Inv findAsked(String taxNo, JSONObject req) {
        for (String key : new String[] {"etaxInvoiceNo", "invoiceNo", "customDeclarationNo"}) {
            Inv inv = Ledger.find(taxNo, req.getString("invoiceCode"), req.getString(key));
            if (inv != null) {
                return inv;
            }
        }
        return null;
    }

    // ================================================================== Holytax (channel 2)

    static JSONObject holytax(String path, String taxNo, JSONObject body) {
        String tax = isEmpty(taxNo) ? body.getString("taxNo") : taxNo;
        String op = path.substring(path.indexOf("/", 4));
        switch (op) {
            case "/firmament/img/holytax/period/query":
                return ok(period(tax));
            case "/firmament/img/holytax/invoices/query":
                return holytaxQuery(tax, body);
            case "/firmament/img/holytax/statistics/query":
                return ok(Ledger.statistics(tax, periodOf(tax, body.getString("taxPeriod")), null));
            case "/firmament/img/holytax/statistics/create":
                return statAction(tax, "create");
            case "/firmament/img/holytax/statistics/cancel":
                return statAction(tax, "cancel");
            case "/firmament/img/holytax/statistics/confirm":
                return statAction(tax, "confirm");
            case "/firmament/img/holytax/invoices/gx":
                return ok(selectAll(tax, body.getJSONArray("invoices"), "1".equals(body.getString("authenticateFlag")),
                        body.getString("deductionPurpose")));
            case "/firmament/img/holytax/download/invoices/apply":
                String no = Ledger.newBatch("H", criteria(tax, body));
                JSONArray data = new JSONArray();
                data.add(obj("rwh", no, "requuid", no, "kprqq", body.getString("startTime"), "kprqz", body.getString("endTime"),
                        "sjlx", body.getString("dataType"), "invoiceType", body.getString("invoiceType"),
                        "sqrq", Ledger.now().substring(0, 10)));
                return ok(data);
            case "/firmament/img/holytax/download/invoices/query":
                return batchedFull(tax, body);
            case "/sync/invoices/drawback/query":
                return ok(Ledger.statistics(tax, periodOf(tax, body.getString("taxPeriod")), Collections.singleton("3")));
            case "/sync/invoices/drawback/confirm":
                return drawbackConfirm(tax, body.getString("taxPeriod"));
            default:
                return err("2002", "unknown holytax operation " + path);
        }
    }

    /** synctype 03 selected in the period, 04 date range, 06 not yet received (with taskNo), 07 receipt of taskNo. */
    private static JSONObject holytaxQuery(String taxNo, JSONObject body) {
        String type = String.valueOf(body.getString("synctype"));
        if ("07".equals(type)) {
            JSONObject task = Ledger.batch(body.getString("synccondition"));
            if (task == null || !"holytax06".equals(task.getString("kind"))) {
                return err(NO_BATCH, "unknown task number " + body.getString("synccondition"));
            }
            int n = 0;
            for (Object key : task.getJSONArray("keys")) {
                Inv inv = Ledger.find(taxNo, null, String.valueOf(key));
                if (inv != null) {
                    inv.data.put("receipted", true);
                    n++;
                }
            }
            JSONObject r = ok(new JSONArray());
            r.put("receiptNum", n);
            return r;
        }
        List<Inv> list = new ArrayList<>();
        if ("06".equals(type)) {
            for (Inv inv : Ledger.invoices(taxNo)) {
                if (!inv.data.getBooleanValue("receipted")) {
                    list.add(inv);
                }
            }
        } else {
            list = query(taxNo, body, "03".equals(type) ? "period" : "range", null);
        }
        JSONObject r = ok(Ledger.views(list, false));
        r.put("continueFlag", "N");
        if ("06".equals(type)) {
            JSONArray keys = new JSONArray();
            list.forEach(inv -> keys.add(inv.data.getString("invoiceNo")));
            r.put("taskNo", Ledger.newBatch("T", obj("kind", "holytax06", "keys", keys)));
        }
        return r;
    }

    private static JSONObject criteria(String taxNo, JSONObject body) {
        return obj("kind", "full", "taxNo", taxNo, "invoiceType", body.get("invoiceType"), "dataType", body.get("dataType"),
                "startTime", body.get("startTime"), "endTime", body.get("endTime"));
    }

    /** A page of the full download named by batchNo (criteria of its apply; else of the body itself). */
    private static JSONObject batchedFull(String taxNo, JSONObject body) {
        JSONObject c = Ledger.batch(body.getString("batchNo"));
        if (c == null || !"full".equals(c.getString("kind"))) {
            if (isEmpty(body.getString("startTime")) && isEmpty(body.getString("endTime"))) {
                return err(NO_BATCH, "unknown batch number " + body.getString("batchNo"));
            }
            c = criteria(taxNo, body);
        }
        return Ledger.pageReply(full(c.getString("taxNo"), c, null), body.getIntValue("currentPage"), body.getIntValue("pageSize"), true);
    }

    // ================================================================== e-tax message types (channel 4)

    static JSONObject etax(String path, String taxNo, Object bodyValue) {
        JSONObject body = bodyValue instanceof JSONObject ? (JSONObject) bodyValue : new JSONObject();
        String tax = isEmpty(taxNo) ? body.getString("taxNo") : taxNo;
        if ("/bill-websocket/digitalInvoice/query".equals(path)) {
            return batchedFull(tax, body);
        }
        if (path.endsWith("/query")) {
            JSONObject b = Ledger.batch(body.getString("batchNo"));
            if (b == null || !Objects.equals(tax, b.getString("taxNo"))) {
                return err(NO_BATCH, "unknown batch number " + body.getString("batchNo"));
            }
            return b.containsKey("result") ? ok(b.get("result")) : headerPage(b, body);
        }
        JSONObject batch = obj("taxNo", tax);
        JSONArray invoices = body.getJSONArray("invoices");
        switch (path) {
            case "/etax-bill/invoice/deduction/check/apply":
            case "/etax-bill/customs/deduction/check/apply":
                batch.put("result", selectAll(tax, invoices, body.getIntValue("authenticateFlag") == 1, body.getString("deductionPurpose")));
                break;
            case "/etax-bill/invoice/entry/mark/submit/apply":
            case "/etax-bill/invoice/entry/mark/update/apply":
                boolean update = path.contains("/update/");
                batch.put("result", perInvoice(tax, invoices, "entryResult", "3",
                        (req, inv) -> Ledger.enter(inv, body.getString("nextEntryMarkStatus"), req.getString("entryMarkDate"),
                                req.getString("mxuuid"), req.getString("rzuuid"), update),
                        (req, inv) -> done(req, "entryResult", "mxuuid", inv.data.get("mxuuid"), "rzuuid", inv.data.get("rzuuid"),
                                "entryMarkStatus", inv.data.get("entryMarkStatus"))));
                break;
            case "/etax-bill/farm-product/invoice/check/apply":
                batch.put("result", perInvoice(tax, invoices, "selectResult", "38", (req, inv) -> {
                    if (!inv.data.getBooleanValue("agric")) {
                        return "not an agricultural product invoice";
                    }
                    inv.data.put("agricHandled", isEmpty(req.getString("processType")) ? body.getString("farmProductType") : req.getString("processType"));
                    return null;
                }, (req, inv) -> done(req, "selectResult", "invoiceDate", inv.data.get("invoiceDate"),
                        "effectiveTaxAmount", inv.data.get("totalTaxAmount"), "selectDate", Ledger.now())));
                break;
            case "/bill-websocket/digitalInvoice/apply":
                String no = Ledger.newBatch("F", criteria(tax, body));
                return ok(obj("batchNo", no, "requestId", body.containsKey("requestId") ? body.getString("requestId") : no));
            case "/bill-websocket/digitalInvoice/input/download/apply":
                List<Inv> found = new ArrayList<>();
                JSONArray asked = bodyValue instanceof JSONArray ? (JSONArray) bodyValue : null;
                for (int i = 0; asked != null && i < asked.size(); i++) {
                    Inv inv = findAsked(tax, asked.getJSONObject(i));
                    if (inv != null) {
                        found.add(inv);
                    }
                }
                batch.put("result", Ledger.views(found, false));
                break;
            default:
                batch.putAll(body);
                batch.put("taxNo", tax);
                batch.put("kind", path);
                break;
        }
        return ok(obj("batchNo", Ledger.newBatch("E", batch)));
    }

    /** A success entry: the asked keys, resultKey "1" and the extra pairs. */
    private static JSONObject done(JSONObject req, String resultKey, Object... extra) {
        JSONObject s = Ledger.failure(req, resultKey, "1", null);
        s.remove("description");
        s.putAll(obj(extra));
        return s;
    }

    /** Header downloads (unconfirmed / confirmed, invoices / customs) and agric downloads, by their apply body. */
    private static JSONObject headerPage(JSONObject b, JSONObject body) {
        String kind = b.getString("kind");
        String taxNo = b.getString("taxNo");
        boolean customs = kind.contains("/customs/");
        Set<String> purposes = Ledger.textSet(b.get("deductionPurpose"));
        Integer status = b.getInteger("invoiceStatus");
        List<Inv> list = new ArrayList<>();
        for (Inv inv : Ledger.invoices(taxNo)) {
            JSONObject d = inv.data;
            boolean keep;
            if (kind.contains("/farm-product/")) {
                keep = d.getBooleanValue("agric") && Ledger.inRange(d, b.getString("startTime"), b.getString("endTime"));
            } else if (customs != Ledger.isCustoms(d) || !customs && !Ledger.typeMatches(d, b.get("invoiceTypes"))) {
                keep = false;
            } else if (kind.contains("/confirmed/")) {
                keep = Ledger.selectedIn(d, Ledger.digits(b.getString("taxPeriod"), 6), purposes);
            } else if (b.getIntValue("checkStatus") == 1) {
                keep = Ledger.selectedIn(d, Ledger.skssq(taxNo), purposes);
            } else {
                keep = !d.getBooleanValue("selected") && Ledger.inRange(d, b.getString("startDate"), b.getString("endDate"))
                        && (status == null || status < 0 || String.valueOf(status).equals(Ledger.status(d)));
            }
            if (keep) {
                list.add(inv);
            }
        }
        return Ledger.pageReply(list, body.getIntValue("currentPage"), body.getIntValue("pageSize"), false);
    }

    // ================================================================== Leqi (channel 5, through Dispatch)

    static JSONObject leqi(JSONObject p) {
        String taxNo = p.getString("nsrsbh");
        String api = String.valueOf(p.getString("api_type"));
        if (Ledger.taxpayer(taxNo) == null && !"FPZTXXCX".equals(api)) {
            return err("0204", "taxpayer " + taxNo + " unknown to the tax bureau");
        }
        switch (api) {
            case "HQDQSKSSQYDQSKSSQTJZT":
                JSONObject d = period(taxNo);
                d.put("zt", Ledger.statStatus(taxNo));
                return ok(d);
            case "SQSKSSQBG":
                JSONObject r = changePeriod(taxNo, p.getString("bgsq"));
                return ok(obj("sfbgcg", "0000".equals(r.getString("errcode")) ? "01" : "02", "bgsq", Ledger.skssq(taxNo),
                        "errormsg", r.getString("description")));
            case "SQCXDKTJ":
                return lqBatch(taxNo, lqStatistics(taxNo, "1".equals(p.getString("sqbz")) ? "create" : "cancel"));
            case "SQQRDKTJ":
                String before = Ledger.statStatus(taxNo);
                String refused = Ledger.statAction(taxNo, "2".equals(p.getString("sqbz")) ? "unconfirm" : "confirm");
                return lqBatch(taxNo, obj("jgzt", refused == null ? "01" : "2".equals(before) ? "08" : "07", "skssq", Ledger.skssq(taxNo)));
            case "PLFPDKGX":
            case "PLFPTSGXQR":
                return lqSelect(taxNo, p, "fpmx");
            case "PLHGJKSDKGX":
                return lqSelect(taxNo, p, "hgjksmx");
            case "PLHGJKSTSGXQR":
                return lqSelect(taxNo, p, "jksmx");
            case "PLSCZZSDKDJWSPZDKGX":
                return lqSelect(taxNo, p, "dkdjmx");
            case "PLSCRZFP":
            case "PLSCDCLNCPFPQRQD":
                return lqSubmit(taxNo, p, "PLSCRZFP".equals(api));
            case "CXTJCLJG":
            case "CXQRTJCLJG":
            case "CXFPDKGXCLJG":
            case "CXFPTSGXQRCLJG":
            case "CXHGJKSDKGXCLJG":
            case "CXHGJKSTSGXQRCLJG":
            case "CXZZSDKDJWSPZDKGXCLJG":
            case "CXFPRZCLJG":
            case "CXPLSCDCLNCPFPQRQDCLJG":
                JSONObject b = Ledger.batch(p.getString("pclsh"));
                return b == null || !taxNo.equals(b.getString("taxNo")) ? err(NO_BATCH, "unknown pclsh " + p.getString("pclsh"))
                        : ok(JSONObject.parseObject(b.getJSONObject("result").toJSONString())); // a copy, as over the wire
            case "HQDQSKSSQFPDKGXCLJG":
            case "HQDQSKSSQHGJKSDKGXCLJG":
            case "HQDQSKSSQDKDJWSPZDKGXCLJG":
                return lqPeriodSelected(taxNo, api, p.getIntValue("cxym"));
            case "PLFPXZSQ":
            case "CXZLXZFPXX":
                List<Inv> list = new ArrayList<>();
                for (Inv inv : Ledger.scope(taxNo, p.getString("sjlx"))) {
                    if ((isEmpty(p.getString("fplx")) || p.getString("fplx").equals(lqType(inv.data)))
                            && Ledger.inRange(inv.data, p.getString("kprqq"), p.getString("kprqz"))) {
                        list.add(inv);
                    }
                }
                return ok(obj("pclsh", p.getString("pclsh"), "zys", Ledger.pages(list.size(), LEQI_PAGE_SIZE),
                        "fpmx", lqRows(Ledger.page(list, Math.max(1, p.getIntValue("cxym")), LEQI_PAGE_SIZE))));
            case "FPZTXXCX":
                List<Inv> found = new ArrayList<>();
                JSONArray asked = p.getJSONArray("fpmx");
                for (int i = 0; asked != null && i < asked.size(); i++) {
                    JSONObject a = asked.getJSONObject(i);
                    Inv inv = Ledger.find(taxNo, a.getString("fpdm"), a.getString("fphm"));
                    inv = inv != null ? inv : Ledger.findAnywhere(a.getString("fpdm"), a.getString("fphm"));
                    if (inv != null) {
                        found.add(inv);
                    }
                }
                return ok(obj("fpmx", lqRows(found)));
            default:
                return err("2002", "api_type " + api + " not offered by the stand-in");
        }
    }

    private static JSONObject lqBatch(String taxNo, JSONObject result) {
        return ok(obj("pclsh", Ledger.newBatch("L", obj("taxNo", taxNo, "result", result))));
    }

    private static JSONObject lqStatistics(String taxNo, String action) {
        String before = Ledger.statStatus(taxNo);
        String refused = Ledger.statAction(taxNo, action);
        String code = refused == null ? "01" : "create".equals(action) ? ("2".equals(before) ? "03" : "02") : ("2".equals(before) ? "10" : "05");
        JSONArray tjjg = new JSONArray();
        for (Object o : Ledger.statistics(taxNo, Ledger.skssq(taxNo), null).getJSONArray("tjInfoArr")) {
            JSONObject row = (JSONObject) o;
            int i = STAT_TYPES.indexOf(row.getString("invoiceType"));
            if (i >= 0) {
                tjjg.add(obj("fplx", new String[] {"0", "3", "5", "6"}[i], "hjfs", row.getIntValue("deductibleNum"),
                        "hjyxdkse", row.getBigDecimal("deductibleTax")));
            }
        }
        return obj("code", code, "skssq", Ledger.skssq(taxNo), "tjsj", Ledger.now(), "tjjg", tjjg);
    }

    /** Upload of selections: accepted rows sczt "00", refused ones "01" with errormsg; the query answers per row (cljg). */
    private static JSONObject lqSelect(String taxNo, JSONObject p, String key) {
        boolean drawback = p.getString("api_type").contains("TSGXQR");
        String gx = String.valueOf(p.getString("gxlxDm"));
        boolean on = drawback || "01".equals(gx) || "03".equals(gx);
        String purpose = drawback ? "3" : ("03".equals(gx) || "04".equals(gx) ? "2" : "1");
        return lqUpload(taxNo, p.getJSONArray(key), key, (row, inv) -> {
            String refused = inv == null ? null : Ledger.select(inv, on, purpose, row.getString("bdklx"));
            row.put("cljg", inv == null ? "02" : refused == null ? (drawback ? "06" : "01") : !"0".equals(Ledger.status(inv.data)) ? "03" : "99");
            if (inv != null) {
                row.putAll(obj("fpzt", Ledger.status(inv.data), "hxyt", drawback ? "2" : null));
                if (refused == null && on) {
                    row.putAll(obj("skssq", inv.data.getString("taxPeriod"), "gxsj", inv.data.getString("selectDate")));
                }
            }
            return refused;
        });
    }

    /** Entry (PLSCRZFP: sqgxlx, skssq) or agricultural handling (PLSCDCLNCPFPQRQD) upload; the query answers per row. */
    private static JSONObject lqSubmit(String taxNo, JSONObject p, boolean entry) {
        return lqUpload(taxNo, p.getJSONArray("fpmx"), "fpmx", (row, inv) -> {
            if (inv == null) {
                row.put("cljg", entry ? "2" : "99");
                return null;
            }
            if (entry) {
                String before = inv.data.getString("entryMarkStatus");
                String refused = Ledger.enter(inv, row.getString("sqgxlx"), Ledger.now().substring(0, 10), null, null, false);
                row.putAll(obj("cljg", refused == null ? "1" : "4", "rzsj", inv.data.getString("entryMarkDate"),
                        "yrzskssq", row.getString("skssq"), "fpzt", Ledger.status(inv.data), "yrzzt", before));
                return refused;
            }
            String refused = inv.data.getBooleanValue("agric") ? null : "not an agricultural product invoice";
            if (refused == null) {
                inv.data.put("agricHandled", p.getString("gxlxDm"));
            }
            row.putAll(obj("cljg", refused == null ? "20" : "21", "yxdkse", inv.data.get("totalTaxAmount"), "qrsj", Ledger.now()));
            return refused;
        });
    }

    /**
     * Each uploaded row: act fills the row's query answer (cljg ...) and returns the refusal (null: accepted);
     * reply {pclsh, key: rows with sczt 00 / 01 and errormsg}; the pclsh query answers {key: the answers}.
     */
    private static JSONObject lqUpload(String taxNo, JSONArray rows, String key, BiFunction<JSONObject, Inv, String> act) {
        JSONArray upload = new JSONArray();
        JSONArray answers = new JSONArray();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String no = isEmpty(row.getString("jkshm")) ? isEmpty(row.getString("dkdjwspzh")) ? row.getString("fphm")
                    : row.getString("dkdjwspzh") : row.getString("jkshm");
            Inv inv = Ledger.find(taxNo, row.getString("fpdm"), no);
            JSONObject answer = (JSONObject) row.clone();
            String refused = act.apply(answer, inv);
            refused = inv == null ? "invoice " + no + " not found in the tax bureau ledger of " + taxNo : refused;
            JSONObject up = (JSONObject) row.clone();
            up.putAll(obj("sczt", refused == null ? "00" : "01", "errormsg", refused));
            upload.add(up);
            answers.add(answer);
        }
        JSONObject reply = lqBatch(taxNo, obj(key, answers));
        reply.getJSONObject("data").put(key, upload);
        return reply;
    }

    /** Selections of the current period; 6904 when there are none (the caller reads it as an empty list). */
    private static JSONObject lqPeriodSelected(String taxNo, String api, int page) {
        boolean customs = api.contains("HGJKS");
        boolean withholding = api.contains("DKDJ");
        List<Inv> list = new ArrayList<>();
        for (Inv inv : Ledger.invoices(taxNo)) {
            boolean w = "47".equals(inv.data.getString("invoiceType"));
            boolean typeOk = customs ? Ledger.isCustoms(inv.data) : withholding ? w : !Ledger.isCustoms(inv.data) && !w;
            if (typeOk && Ledger.selectedIn(inv.data, Ledger.skssq(taxNo), null)) {
                list.add(inv);
            }
        }
        if (list.isEmpty()) {
            return err("6904", "no selected invoices in tax period " + Ledger.skssq(taxNo));
        }
        return ok(obj("zys", Ledger.pages(list.size(), LEQI_PAGE_SIZE),
                customs ? "hgjksgxcljgmx" : withholding ? "dkdjmx" : "fpmx", lqRows(Ledger.page(list, page, LEQI_PAGE_SIZE))));
    }

    static String lqType(JSONObject inv) {
        String aws = inv.getString("invoiceType");
        int electric = isEmpty(inv.getString("etaxInvoiceNo")) ? -1 : Arrays.asList("4", "3", "12").indexOf(aws);
        return electric >= 0 ? String.valueOf(85 + electric) : LQ_TYPES.getOrDefault(aws, aws);
    }

    /** The invoices in Leqi field names (besides their own), as Leqi lists carry them. */
    private static JSONArray lqRows(List<Inv> list) {
        JSONArray rows = new JSONArray();
        for (Inv inv : list) {
            JSONObject v = Ledger.view(inv, true);
            String type = lqType(inv.data);
            v.putAll(obj("fplx", type, "fpdm", v.getString("invoiceCode"),
                    "fphm", Arrays.asList("85", "86", "87").contains(type) ? v.getString("etaxInvoiceNo") : v.getString("invoiceNo"),
                    "kprq", v.getString("invoiceDate"), "hjje", v.get("invoiceAmount"), "hjse", v.get("totalTaxAmount"),
                    "jshj", v.get("totalAmount"), "xsfmc", v.get("salerName"), "xsfnsrsbh", v.get("salerTaxNo"),
                    "gmfmc", v.get("buyerName"), "gmfnsrsbh", v.get("buyerTaxNo"), "gfsbh", v.get("buyerTaxNo"),
                    "fpzt", v.getString("invoiceStatus"), "jym", v.get("checkCode"), "hwxx", v.get("items"),
                    "sflzfp", Ledger.num(v.get("totalAmount")).compareTo(BigDecimal.ZERO) < 0 ? "N" : "Y"));
            if (Ledger.isCustoms(inv.data)) {
                String jkshm = isEmpty(v.getString("customDeclarationNo")) ? v.getString("invoiceNo") : v.getString("customDeclarationNo");
                v.putAll(obj("jkshm", jkshm, "hgjkshm", jkshm, "tfrq", v.getString("invoiceDate"), "jkdwrnsrsbh", v.get("buyerTaxNo")));
            }
            if (inv.data.getBooleanValue("selected")) {
                String purpose = inv.data.getString("deductionPurpose");
                v.putAll(obj("yxdkse", v.get("effectiveTaxAmount"), "skssq", inv.data.getString("taxPeriod"),
                        "gxsj", inv.data.getString("selectDate"), "hxyt", "2".equals(purpose) ? "4" : "3".equals(purpose) ? "2" : "1"));
            }
            rows.add(v);
        }
        return rows;
    }
}
