// Stand-in for the remote invoice cloud / tax bureau services; not the real services.
package standin.remote;

import static standin.remote.Ledger.err;
import static standin.remote.Ledger.isEmpty;
import static standin.remote.Ledger.ok;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.remote.Ledger.Inv;

/**
 * The tax bureau's answers per channel, computed from the ledger: the digital-invoice / tax-disk
 * operations named by "request_path", the Holytax certificate calls, the e-tax message types (async
 * apply/query pairs) and the Leqi api types. Callers hold Ledger.LOCK.
 */
final class Channels {
    /** Rows per page of Leqi downloads (cxym is the page asked). */
    static final int LEQI_PAGE_SIZE = 100;
    private static final String NO_BATCH = "2002";
    private static final Map<String, String> LQ_TYPES = new HashMap<>();

    static {
        String[] pairs = {"4", "01", "12", "03", "2", "08", "15", "14", "29", "51", "28", "61", "27", "81", "26", "82",
            "3", "04", "1", "10", "13", "15", "5", "11"};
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
        switch (path) {
            case "/fpdk/getSkssq":
                return ok(period(tax));
            case "/fpdk/taxPeriod":
                return changePeriod(tax, body.getString("Bghskssq"));
            case "/fpdk/etax/login/status":
                return ok(login(tax, account));
            case "/fpdk/queryInvoice":
                return queryPage(tax, body, "range", false);
            case "/fpdk/customBill/query":
                return queryPage(tax, body, "range", true);
            case "/fpdk/query/ygxInvoices":
                return queryPage(tax, body, "period", false);
            case "/fpdk/query/ygxCustomBill":
                return queryPage(tax, body, "period", true);
            case "/fpdk/tsgx/queryInvoices":
                return queryPage(tax, body, "drawback", false);
            case "/fpdk/tsyt/ygxInvoices":
                return queryPage(tax, body, "drawbackPeriod", false);
            case "/fpdk/dkgx/gxInvoices":
            case "/fpdk/customBill/dkgx":
                return ok(selectAll(tax, body.getJSONArray("invoices"), body.getIntValue("authenticateFlag") == 1, "1"));
            case "/fpdk/bdkgx/gxInvoices":
            case "/fpdk/customBill/bdkgx":
                return ok(selectAll(tax, body.getJSONArray("invoices"), body.getIntValue("authenticateFlag") == 1, "2"));
            case "/fpdk/tsgx/gxInvoices":
                return ok(selectAll(tax, body.getJSONArray("invoices"), body.getIntValue("authenticateFlag") == 1, "3"));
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
                return fullPage(tax, opt(body), false);
            case "/fpdk/customBill/queryFull":
                return fullPage(tax, opt(body), true);
            default:
                return err("2002", "unknown request_path " + path);
        }
    }

    static JSONObject period(String taxNo) {
        JSONObject d = new JSONObject(true);
        d.put("skssq", Ledger.skssq(taxNo));
        d.put("taxPeriod", Ledger.skssq(taxNo));
        return d;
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
        JSONObject d = new JSONObject(true);
        d.put("loginType", in ? "1" : "0");
        d.put("etaxAccountType", in ? "1" : "-1");
        if (in) {
            d.put("skssq", Ledger.skssq(taxNo));
        }
        return d;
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
        if (period.length() != 6) {
            period = Ledger.digits(body.getString("synccondition"), 6);
        }
        if (period.length() != 6) {
            period = Ledger.skssq(taxNo);
        }
        Set<String> flags = Ledger.textSet(o.get("authenticateFlags"));
        List<Inv> list = new ArrayList<>();
        for (Inv inv : Ledger.invoices(taxNo)) {
            JSONObject d = inv.data;
            boolean sel = d.getBooleanValue("selected");
            boolean keep = (customs == null || customs == Ledger.isCustoms(d)) && Ledger.typeMatches(d, o.get("invoiceType"))
                    && same(o.getString("invoiceCode"), d.getString("invoiceCode"))
                    && (isEmpty(o.getString("invoiceNo")) || Ledger.matches(d, null, o.getString("invoiceNo")))
                    && same(o.getString("salerTaxNo"), d.getString("salerTaxNo"))
                    && ("-1".equals(o.getString("invoiceStatus")) || same(o.getString("invoiceStatus"), d.getString("invoiceStatus")))
                    && (flags.isEmpty() || flags.contains(sel ? d.getString("deductionPurpose") : "0")
                            || sel && (flags.contains("1") || flags.contains("2")));
            switch (mode) {
                case "period":
                    keep = keep && Ledger.selectedIn(d, period, null);
                    break;
                case "drawback":
                    keep = keep && sel && "3".equals(d.getString("deductionPurpose"))
                            && Ledger.inRange(d, o.getString("startTime"), o.getString("endTime"));
                    break;
                case "drawbackPeriod":
                    keep = keep && Ledger.selectedIn(d, period, Collections.singleton("3"));
                    break;
                default:
                    keep = keep && Ledger.inRange(d, o.getString("startTime"), o.getString("endTime"));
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

    /** Full invoices (with items) of searchOpt {invoiceType, dataType, startTime, endTime, pageNo, pageSize}. */
    private static JSONObject fullPage(String taxNo, JSONObject o, Boolean customs) {
        List<Inv> list = full(taxNo, o, customs);
        int pageSize = o.getIntValue("pageSize");
        int pageNo = o.containsKey("pageNo") ? o.getIntValue("pageNo") : o.getIntValue("currentPage");
        JSONObject r = ok(Ledger.views(Ledger.page(list, pageNo, pageSize), true));
        r.put("totalElement", list.size());
        r.put("totalPage", Ledger.pages(list.size(), pageSize));
        return r;
    }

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

    /** Selects / unselects each asked invoice: {success[], fail[], taxPeriod}. */
    static JSONObject selectAll(String taxNo, JSONArray invoices, boolean on, String purpose) {
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject req = invoices.getJSONObject(i);
            Inv inv = findAsked(taxNo, req);
            String refused = inv == null ? "invoice not found in the tax bureau ledger of " + taxNo
                    : Ledger.select(inv, on, purpose, req.getString("notDeductibleType"));
            if (refused == null) {
                success.add(Ledger.selectSuccess(req, inv));
            } else {
                fail.add(Ledger.failure(req, "selectResult", inv == null ? "2" : "34", refused));
            }
        }
        JSONObject d = new JSONObject(true);
        d.put("success", success);
        d.put("fail", fail);
        d.put("handling", new JSONArray());
        d.put("taxPeriod", Ledger.skssq(taxNo));
        return d;
    }

    private static Inv findAsked(String taxNo, JSONObject req) {
        String code = req.getString("invoiceCode");
        for (String key : new String[] {"etaxInvoiceNo", "invoiceNo", "customDeclarationNo"}) {
            Inv inv = Ledger.find(taxNo, code, req.getString(key));
            if (inv != null) {
                return inv;
            }
        }
        return null;
    }

    // ================================================================== Holytax (channel 2)

    static JSONObject holytax(String path, String taxNo, JSONObject body) {
        String tax = isEmpty(taxNo) ? body.getString("taxNo") : taxNo;
        switch (path.substring(1)) {
            case "m3/bill/firmament/img/holytax/period/query":
                return ok(period(tax));
            case "m3/bill/firmament/img/holytax/invoices/query":
                return holytaxQuery(tax, body);
            case "m3/bill/firmament/img/holytax/statistics/query":
                return ok(Ledger.statistics(tax, periodOf(tax, body.getString("taxPeriod")), null));
            case "m3/bill/firmament/img/holytax/statistics/create":
                return statAction(tax, "create");
            case "m3/bill/firmament/img/holytax/statistics/cancel":
                return statAction(tax, "cancel");
            case "m3/bill/firmament/img/holytax/statistics/confirm":
                return statAction(tax, "confirm");
            case "m3/bill/firmament/img/holytax/invoices/gx":
                return ok(selectAll(tax, body.getJSONArray("invoices"), "1".equals(body.getString("authenticateFlag")),
                        body.getString("deductionPurpose")));
            case "m3/bill/firmament/img/holytax/download/invoices/apply":
                return holytaxApply(tax, body);
            case "m3/bill/firmament/img/holytax/download/invoices/query":
                return batchedFull(tax, body);
            case "m6/bill/sync/invoices/drawback/query":
                return ok(Ledger.statistics(tax, periodOf(tax, body.getString("taxPeriod")), Collections.singleton("3")));
            case "m6/bill/sync/invoices/drawback/confirm":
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
        List<Inv> list;
        if ("06".equals(type)) {
            list = new ArrayList<>();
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
            JSONObject task = new JSONObject();
            task.put("kind", "holytax06");
            JSONArray keys = new JSONArray();
            for (Inv inv : list) {
                keys.add(inv.data.getString("invoiceNo"));
            }
            task.put("keys", keys);
            r.put("taskNo", Ledger.newBatch("T", task));
        }
        return r;
    }

    private static JSONObject holytaxApply(String taxNo, JSONObject body) {
        JSONObject criteria = criteria(taxNo, body);
        String no = Ledger.newBatch("H", criteria);
        JSONObject row = new JSONObject(true);
        row.put("rwh", no);
        row.put("requuid", no);
        row.put("kprqq", body.getString("startTime"));
        row.put("kprqz", body.getString("endTime"));
        row.put("sjlx", body.getString("dataType"));
        row.put("invoiceType", body.getString("invoiceType"));
        row.put("sqrq", Ledger.now().substring(0, 10));
        JSONArray data = new JSONArray();
        data.add(row);
        return ok(data);
    }

    private static JSONObject criteria(String taxNo, JSONObject body) {
        JSONObject c = new JSONObject(true);
        c.put("kind", "full");
        c.put("taxNo", taxNo);
        for (String k : new String[] {"invoiceType", "dataType", "startTime", "endTime"}) {
            c.put(k, body.get(k));
        }
        return c;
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
        JSONObject o = new JSONObject(c);
        o.put("pageNo", body.getIntValue("currentPage"));
        o.put("pageSize", body.getIntValue("pageSize"));
        return fullPage(c.getString("taxNo"), o, null);
    }

    // ================================================================== e-tax message types (channel 4)

    static JSONObject etax(String path, String taxNo, Object bodyValue) {
        JSONObject body = bodyValue instanceof JSONObject ? (JSONObject) bodyValue : new JSONObject();
        String tax = isEmpty(taxNo) ? body.getString("taxNo") : taxNo;
        if (path.endsWith("/query") && !path.startsWith("/bill-websocket/digitalInvoice/query")
                && !path.endsWith("/input/download/query")) {
            JSONObject b = Ledger.batch(body.getString("batchNo"));
            if (b == null || !java.util.Objects.equals(tax, b.getString("taxNo"))) {
                return err(NO_BATCH, "unknown batch number " + body.getString("batchNo"));
            }
            if (b.containsKey("result")) {
                return ok(b.get("result"));
            }
            return headerPage(b, body);
        }
        JSONObject batch = new JSONObject(true);
        batch.put("taxNo", tax);
        switch (path) {
            case "/etax-bill/invoice/deduction/check/apply":
            case "/etax-bill/customs/deduction/check/apply":
                batch.put("result", selectAll(tax, body.getJSONArray("invoices"), body.getIntValue("authenticateFlag") == 1,
                        body.getString("deductionPurpose")));
                break;
            case "/etax-bill/invoice/entry/mark/submit/apply":
            case "/etax-bill/invoice/entry/mark/update/apply":
                batch.put("result", entry(tax, body, path.contains("/update/")));
                break;
            case "/etax-bill/farm-product/invoice/check/apply":
                batch.put("result", agricHandle(tax, body.getJSONArray("invoices"), body.getString("farmProductType")));
                break;
            case "/bill-websocket/digitalInvoice/apply":
                return fullApply(tax, body);
            case "/bill-websocket/digitalInvoice/query":
                return batchedFull(tax, body);
            case "/bill-websocket/digitalInvoice/input/download/apply":
                batch.put("result", Ledger.views(asked(tax, bodyValue), false));
                break;
            case "/bill-websocket/digitalInvoice/input/download/query":
                JSONObject b = Ledger.batch(body.getString("batchNo"));
                return b == null ? err(NO_BATCH, "unknown batch number " + body.getString("batchNo")) : ok(b.get("result"));
            default:
                batch.putAll(body);
                batch.put("taxNo", tax);
                batch.put("kind", path);
                break;
        }
        JSONObject d = new JSONObject(true);
        d.put("batchNo", Ledger.newBatch("E", batch));
        return ok(d);
    }

    private static JSONObject fullApply(String taxNo, JSONObject body) {
        JSONObject d = new JSONObject(true);
        d.put("batchNo", Ledger.newBatch("F", criteria(taxNo, body)));
        d.put("requestId", body.containsKey("requestId") ? body.getString("requestId") : d.getString("batchNo"));
        return ok(d);
    }

    private static List<Inv> asked(String taxNo, Object bodyValue) {
        List<Inv> list = new ArrayList<>();
        JSONArray arr = bodyValue instanceof JSONArray ? (JSONArray) bodyValue
                : ((JSONObject) bodyValue).getJSONArray("invoices");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            Inv inv = findAsked(taxNo, arr.getJSONObject(i));
            if (inv != null) {
                list.add(inv);
            }
        }
        return list;
    }

    /** Header downloads (unconfirmed / confirmed, invoices / customs) and agric downloads, by their apply body. */
    private static JSONObject headerPage(JSONObject b, JSONObject body) {
        String kind = b.getString("kind");
        String taxNo = b.getString("taxNo");
        boolean customs = kind.contains("/customs/");
        Set<String> purposes = Ledger.textSet(b.get("deductionPurpose"));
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
                Integer status = b.getInteger("invoiceStatus");
                keep = !d.getBooleanValue("selected") && Ledger.inRange(d, b.getString("startDate"), b.getString("endDate"))
                        && (status == null || status < 0 || String.valueOf(status).equals(d.getString("invoiceStatus") == null ? "0" : d.getString("invoiceStatus")));
            }
            if (keep) {
                list.add(inv);
            }
        }
        int pageSize = body.getIntValue("pageSize");
        JSONObject r = ok(Ledger.views(Ledger.page(list, body.getIntValue("currentPage"), pageSize), false));
        r.put("totalPage", Ledger.pages(list.size(), pageSize));
        r.put("totalElement", list.size());
        return r;
    }

    /** Entry (入账) commit / update: {success[{..., mxuuid, rzuuid}], fail[{..., entryResult, description}]}. */
    private static JSONObject entry(String taxNo, JSONObject body, boolean update) {
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        JSONArray invoices = body.getJSONArray("invoices");
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject req = invoices.getJSONObject(i);
            Inv inv = findAsked(taxNo, req);
            String refused = inv == null ? "invoice not found in the tax bureau ledger of " + taxNo
                    : Ledger.enter(inv, body.getString("nextEntryMarkStatus"), req.getString("entryMarkDate"),
                            req.getString("mxuuid"), req.getString("rzuuid"), update);
            if (refused != null) {
                fail.add(Ledger.failure(req, "entryResult", inv == null ? "2" : "3", refused));
                continue;
            }
            JSONObject s = Ledger.failure(req, "entryResult", "1", null);
            s.remove("description");
            s.put("mxuuid", inv.data.getString("mxuuid"));
            s.put("rzuuid", inv.data.getString("rzuuid"));
            s.put("entryMarkStatus", inv.data.getString("entryMarkStatus"));
            success.add(s);
        }
        JSONObject d = new JSONObject(true);
        d.put("success", success);
        d.put("fail", fail);
        return d;
    }

    private static JSONObject agricHandle(String taxNo, JSONArray invoices, String productType) {
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject req = invoices.getJSONObject(i);
            Inv inv = findAsked(taxNo, req);
            if (inv == null || !inv.data.getBooleanValue("agric")) {
                fail.add(Ledger.failure(req, "selectResult", inv == null ? "2" : "38",
                        inv == null ? "invoice not found in the tax bureau ledger of " + taxNo : "not an agricultural product invoice"));
                continue;
            }
            inv.data.put("agricHandled", isEmpty(req.getString("processType")) ? String.valueOf(productType) : req.getString("processType"));
            JSONObject s = Ledger.failure(req, "selectResult", "1", null);
            s.remove("description");
            s.put("invoiceDate", inv.data.getString("invoiceDate"));
            s.put("effectiveTaxAmount", inv.data.get("totalTaxAmount"));
            s.put("selectDate", Ledger.now());
            success.add(s);
        }
        JSONObject d = new JSONObject(true);
        d.put("success", success);
        d.put("fail", fail);
        return d;
    }

    // ================================================================== Leqi (channel 5, through Dispatch)

    static JSONObject leqi(JSONObject p) {
        String taxNo = p.getString("nsrsbh");
        String api = String.valueOf(p.getString("api_type"));
        if (Ledger.taxpayer(taxNo) == null && !"FPZTXXCX".equals(api)) {
            return err("0204", "taxpayer " + taxNo + " unknown to the tax bureau");
        }
        switch (api) {
            case "HQDQSKSSQYDQSKSSQTJZT": {
                JSONObject d = period(taxNo);
                d.put("zt", Ledger.statStatus(taxNo));
                return ok(d);
            }
            case "SQSKSSQBG": {
                JSONObject r = changePeriod(taxNo, p.getString("bgsq"));
                JSONObject d = new JSONObject(true);
                d.put("sfbgcg", "0000".equals(r.getString("errcode")) ? "01" : "02");
                d.put("bgsq", Ledger.skssq(taxNo));
                d.put("errormsg", r.getString("description"));
                return ok(d);
            }
            case "SQCXDKTJ":
                return lqBatch(taxNo, lqStatistics(taxNo, "1".equals(p.getString("sqbz")) ? "create" : "cancel"));
            case "SQQRDKTJ":
                return lqBatch(taxNo, lqConfirm(taxNo, "2".equals(p.getString("sqbz")) ? "unconfirm" : "confirm"));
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
                return lqSubmit(taxNo, p, "entry");
            case "PLSCDCLNCPFPQRQD":
                return lqSubmit(taxNo, p, "agric");
            case "CXTJCLJG":
            case "CXQRTJCLJG":
            case "CXFPDKGXCLJG":
            case "CXFPTSGXQRCLJG":
            case "CXHGJKSDKGXCLJG":
            case "CXHGJKSTSGXQRCLJG":
            case "CXZZSDKDJWSPZDKGXCLJG":
            case "CXFPRZCLJG":
            case "CXPLSCDCLNCPFPQRQDCLJG": {
                JSONObject b = Ledger.batch(p.getString("pclsh"));
                return b == null || !taxNo.equals(b.getString("taxNo")) ? err(NO_BATCH, "unknown pclsh " + p.getString("pclsh"))
                        : ok(b.getJSONObject("result"));
            }
            case "HQDQSKSSQFPDKGXCLJG":
            case "HQDQSKSSQHGJKSDKGXCLJG":
            case "HQDQSKSSQDKDJWSPZDKGXCLJG":
                return lqPeriodSelected(taxNo, api, p.getIntValue("cxym"));
            case "PLFPXZSQ":
            case "CXZLXZFPXX":
                return lqDownload(taxNo, p);
            case "FPZTXXCX":
                return lqStatus(taxNo, p.getJSONArray("fpmx"));
            default:
                return err("2002", "api_type " + api + " not offered by the stand-in");
        }
    }

    private static JSONObject lqBatch(String taxNo, JSONObject result) {
        JSONObject b = new JSONObject(true);
        b.put("taxNo", taxNo);
        b.put("result", result);
        JSONObject d = new JSONObject(true);
        d.put("pclsh", Ledger.newBatch("L", b));
        return ok(d);
    }

    private static JSONObject lqStatistics(String taxNo, String action) {
        String before = Ledger.statStatus(taxNo);
        String refused = Ledger.statAction(taxNo, action);
        JSONObject r = new JSONObject(true);
        String code = "01";
        if (refused != null) {
            code = "create".equals(action) ? ("2".equals(before) ? "03" : "02") : ("2".equals(before) ? "10" : "05");
        }
        r.put("code", code);
        r.put("skssq", Ledger.skssq(taxNo));
        r.put("tjsj", Ledger.now());
        JSONArray tjjg = new JSONArray();
        JSONObject stats = Ledger.statistics(taxNo, Ledger.skssq(taxNo), null);
        for (Object o : stats.getJSONArray("tjInfoArr")) {
            JSONObject row = (JSONObject) o;
            String fplx = Arrays.asList("4", "15", "12", "21").contains(row.getString("invoiceType"))
                    ? new String[] {"0", "3", "5", "6"}[Arrays.asList("4", "15", "12", "21").indexOf(row.getString("invoiceType"))] : null;
            if (fplx != null) {
                JSONObject t = new JSONObject(true);
                t.put("fplx", fplx);
                t.put("hjfs", row.getIntValue("deductibleNum"));
                t.put("hjyxdkse", row.getBigDecimal("deductibleTax"));
                tjjg.add(t);
            }
        }
        r.put("tjjg", tjjg);
        return r;
    }

    private static JSONObject lqConfirm(String taxNo, String action) {
        String before = Ledger.statStatus(taxNo);
        String refused = Ledger.statAction(taxNo, action);
        JSONObject r = new JSONObject(true);
        r.put("jgzt", refused == null ? "01" : ("2".equals(before) ? "08" : "07"));
        r.put("skssq", Ledger.skssq(taxNo));
        return r;
    }

    /** Upload of selections: accepted rows sczt "00", refused ones "01" with errormsg; the query answers per row (cljg). */
    private static JSONObject lqSelect(String taxNo, JSONObject p, String key) {
        String api = p.getString("api_type");
        boolean drawback = api.contains("TSGXQR");
        String gx = String.valueOf(p.getString("gxlxDm"));
        boolean on = drawback || "01".equals(gx) || "03".equals(gx);
        String purpose = drawback ? "3" : ("03".equals(gx) || "04".equals(gx) ? "2" : "1");
        JSONArray rows = p.getJSONArray(key);
        JSONArray upload = new JSONArray();
        JSONArray result = new JSONArray();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String no = firstOf(row, "jkshm", "dkdjwspzh", "fphm");
            Inv inv = Ledger.find(taxNo, row.getString("fpdm"), no);
            String refused = inv == null ? "invoice " + no + " not found in the tax bureau ledger of " + taxNo
                    : Ledger.select(inv, on, purpose, row.getString("bdklx"));
            JSONObject up = new JSONObject(row);
            up.put("sczt", refused == null ? "00" : "01");
            up.put("errormsg", refused);
            upload.add(up);
            JSONObject res = new JSONObject(row);
            res.put("cljg", refused == null ? (drawback ? "06" : "01") : (inv == null ? "02"
                    : !"0".equals(inv.data.getString("invoiceStatus") == null ? "0" : inv.data.getString("invoiceStatus")) ? "03" : "99"));
            if (inv != null) {
                res.put("fpzt", inv.data.getString("invoiceStatus") == null ? "0" : inv.data.getString("invoiceStatus"));
                res.put("skssq", refused == null && on ? inv.data.getString("taxPeriod") : null);
                res.put("gxsj", refused == null && on ? inv.data.getString("selectDate") : null);
                res.put("hxyt", drawback ? "2" : null);
            }
            result.add(res);
        }
        JSONObject r = new JSONObject(true);
        r.put(key, result);
        JSONObject ok = lqBatch(taxNo, r);
        ok.getJSONObject("data").put(key, upload);
        return ok;
    }

    /** Entry (PLSCRZFP: sqgxlx, skssq) or agricultural handling (PLSCDCLNCPFPQRQD) upload; the query answers per row. */
    private static JSONObject lqSubmit(String taxNo, JSONObject p, String what) {
        JSONArray rows = p.getJSONArray("fpmx");
        JSONArray upload = new JSONArray();
        JSONArray result = new JSONArray();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Inv inv = Ledger.find(taxNo, row.getString("fpdm"), row.getString("fphm"));
            String refused;
            JSONObject res = new JSONObject(row);
            if (inv == null) {
                refused = "invoice " + row.getString("fphm") + " not found in the tax bureau ledger of " + taxNo;
                res.put("cljg", "entry".equals(what) ? "2" : "99");
            } else if ("entry".equals(what)) {
                String before = inv.data.getString("entryMarkStatus");
                refused = Ledger.enter(inv, row.getString("sqgxlx"), Ledger.now().substring(0, 10), null, null, false);
                res.put("cljg", refused == null ? "1" : "4");
                res.put("rzsj", inv.data.getString("entryMarkDate"));
                res.put("yrzskssq", row.getString("skssq"));
                res.put("fpzt", inv.data.getString("invoiceStatus") == null ? "0" : inv.data.getString("invoiceStatus"));
                res.put("yrzzt", before);
            } else {
                refused = inv.data.getBooleanValue("agric") ? null : "not an agricultural product invoice";
                if (refused == null) {
                    inv.data.put("agricHandled", p.getString("gxlxDm"));
                }
                res.put("cljg", refused == null ? "20" : "21");
                res.put("yxdkse", inv.data.get("totalTaxAmount"));
                res.put("ncpbfje", row.get("ncpbfje"));
                res.put("qrsj", Ledger.now());
            }
            JSONObject up = new JSONObject(row);
            up.put("sczt", refused == null ? "00" : "01");
            up.put("errormsg", refused);
            upload.add(up);
            result.add(res);
        }
        JSONObject r = new JSONObject(true);
        r.put("fpmx", result);
        JSONObject ok = lqBatch(taxNo, r);
        ok.getJSONObject("data").put("fpmx", upload);
        return ok;
    }

    /** Selections of the current period; 6904 when there are none (the caller reads it as an empty list). */
    private static JSONObject lqPeriodSelected(String taxNo, String api, int page) {
        boolean customs = api.contains("HGJKS");
        boolean withholding = api.contains("DKDJ");
        List<Inv> list = new ArrayList<>();
        for (Inv inv : Ledger.invoices(taxNo)) {
            boolean typeOk = customs ? Ledger.isCustoms(inv.data)
                    : withholding ? "47".equals(inv.data.getString("invoiceType"))
                            : !Ledger.isCustoms(inv.data) && !"47".equals(inv.data.getString("invoiceType"));
            if (typeOk && Ledger.selectedIn(inv.data, Ledger.skssq(taxNo), null)) {
                list.add(inv);
            }
        }
        if (list.isEmpty()) {
            return err("6904", "no selected invoices in tax period " + Ledger.skssq(taxNo));
        }
        JSONArray rows = new JSONArray();
        for (Inv inv : Ledger.page(list, page, LEQI_PAGE_SIZE)) {
            rows.add(lqRow(inv));
        }
        JSONObject d = new JSONObject(true);
        d.put("zys", Ledger.pages(list.size(), LEQI_PAGE_SIZE));
        d.put(customs ? "hgjksgxcljgmx" : withholding ? "dkdjmx" : "fpmx", rows);
        return ok(d);
    }

    /** PLFPXZSQ / CXZLXZFPXX: invoices of sjlx (1/4 input, 2/5 output), fplx, kprqq..kprqz; page cxym. */
    private static JSONObject lqDownload(String taxNo, JSONObject p) {
        String fplx = p.getString("fplx");
        List<Inv> list = new ArrayList<>();
        for (Inv inv : Ledger.scope(taxNo, p.getString("sjlx"))) {
            if ((isEmpty(fplx) || fplx.equals(lqType(inv.data)))
                    && Ledger.inRange(inv.data, p.getString("kprqq"), p.getString("kprqz"))) {
                list.add(inv);
            }
        }
        JSONArray rows = new JSONArray();
        for (Inv inv : Ledger.page(list, Math.max(1, p.getIntValue("cxym")), LEQI_PAGE_SIZE)) {
            rows.add(lqRow(inv));
        }
        JSONObject d = new JSONObject(true);
        d.put("pclsh", p.getString("pclsh"));
        d.put("zys", Ledger.pages(list.size(), LEQI_PAGE_SIZE));
        d.put("fpmx", rows);
        return ok(d);
    }

    private static JSONObject lqStatus(String taxNo, JSONArray asked) {
        JSONArray rows = new JSONArray();
        for (int i = 0; asked != null && i < asked.size(); i++) {
            JSONObject a = asked.getJSONObject(i);
            Inv inv = Ledger.find(taxNo, a.getString("fpdm"), a.getString("fphm"));
            if (inv == null) {
                inv = Ledger.findAnywhere(a.getString("fpdm"), a.getString("fphm"));
            }
            if (inv != null) {
                rows.add(lqRow(inv));
            }
        }
        JSONObject d = new JSONObject(true);
        d.put("fpmx", rows);
        return ok(d);
    }

    static String lqType(JSONObject inv) {
        String aws = inv.getString("invoiceType");
        if (!isEmpty(inv.getString("etaxInvoiceNo")) && Arrays.asList("4", "3", "12").contains(aws)) {
            return "4".equals(aws) ? "85" : "3".equals(aws) ? "86" : "87";
        }
        return "21".equals(aws) ? "6" : LQ_TYPES.getOrDefault(aws, aws);
    }

    /** The invoice in Leqi field names (besides its own), as Leqi lists carry it. */
    private static JSONObject lqRow(Inv inv) {
        JSONObject v = Ledger.view(inv, true);
        String type = lqType(inv.data);
        v.put("fplx", type);
        v.put("fpdm", v.getString("invoiceCode"));
        v.put("fphm", Arrays.asList("85", "86", "87").contains(type) ? v.getString("etaxInvoiceNo") : v.getString("invoiceNo"));
        v.put("kprq", v.getString("invoiceDate"));
        v.put("hjje", v.get("invoiceAmount"));
        v.put("hjse", v.get("totalTaxAmount"));
        v.put("jshj", v.get("totalAmount"));
        v.put("xsfmc", v.get("salerName"));
        v.put("xsfnsrsbh", v.get("salerTaxNo"));
        v.put("gmfmc", v.get("buyerName"));
        v.put("gmfnsrsbh", v.get("buyerTaxNo"));
        v.put("gfsbh", v.get("buyerTaxNo"));
        v.put("fpzt", v.getString("invoiceStatus"));
        v.put("jym", v.get("checkCode"));
        v.put("sflzfp", Ledger.num(v.get("totalAmount")).compareTo(BigDecimal.ZERO) < 0 ? "N" : "Y");
        v.put("ycpzzt", "01");
        v.put("hwxx", v.get("items"));
        if (Ledger.isCustoms(inv.data)) {
            v.put("jkshm", firstOf(v, "customDeclarationNo", "invoiceNo"));
            v.put("hgjkshm", v.get("jkshm"));
            v.put("tfrq", v.getString("invoiceDate"));
            v.put("jkdwrnsrsbh", v.get("buyerTaxNo"));
        }
        if (inv.data.getBooleanValue("selected")) {
            String purpose = inv.data.getString("deductionPurpose");
            v.put("yxdkse", v.get("effectiveTaxAmount"));
            v.put("skssq", inv.data.getString("taxPeriod"));
            v.put("gxsj", inv.data.getString("selectDate"));
            v.put("hxyt", "2".equals(purpose) ? "4" : "3".equals(purpose) ? "2" : "1");
        }
        return v;
    }

    private static String firstOf(JSONObject o, String... keys) {
        for (String k : keys) {
            if (!isEmpty(o.getString(k))) {
                return o.getString(k);
            }
        }
        return null;
    }
}
