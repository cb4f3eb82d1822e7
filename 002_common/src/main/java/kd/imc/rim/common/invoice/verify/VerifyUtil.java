/*
 * Turns saved invoices (rim_invoice with its type detail and rim_invoice_file rows) and unverified
 * rim_invoice_uncheck rows into interface-style JSON, and can run compliance checks on each one.
 * verifyBySerialNos resolves serial numbers to main keys and hands them to verifyByMainIds. That
 * method reads the check configuration once, converts records in batches and passes each JSON to
 * verifyInvoice. verifyInvoice clears old results, records each failed check through
 * addVerifyResult, and ends with refreshErrorLevel, which derives errorLevel and the joined
 * messages from the entries. Code that uses the package-level helpers must call refreshErrorLevel
 * afterwards; separately, tax-number helpers classify buyers and updateDataStatus promotes
 * temporary records.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;

/**
 * 发票合规校验：按发票主键或流水号查询发票并转换为接口格式，按校验配置逐项校验，
 * 结果放入 verifyResult（configType/msg/config/htmlMsg），最严重的级别放入 errorLevel
 * （0:严重，不可导入；1:中度；2:轻度；3:通过），提示汇总到 validateMessage / validateMessage_html
 */
public class VerifyUtil {

    private static final Log logger = LogFactory.getLog(VerifyUtil.class);

    /**
     * Detail entities are not fixed here: InputInvoiceTypeEnum.getEntity maps each invoice type to
     * one and may return empty, in which case only the main record (and, in batches, the file
     * record) is used.
     */
    private static final String MAIN_ENTITY = "rim_invoice";
    private static final String UNCHECK_ENTITY = "rim_invoice_uncheck";
    private static final String FILE_ENTITY = "rim_invoice_file";

    /**
     * Starting value of errorLevel in refreshErrorLevel; any entry with level 0, 1 or 2 lowers it.
     */
    public static final String LEVEL_PASS = "3";

    /**
     * Accepts exactly 15, 17, 18 or 20 digits and upper-case letters; the whole string must match,
     * so 16 or 19 characters fail.
     */
    private static final Pattern TAX_NO_PATTERN = Pattern.compile("[0-9A-Z]{15}|[0-9A-Z]{17,18}|[0-9A-Z]{20}");
    /**
     * Eighteen characters: six digits, a year beginning 18, 19 or 20, a month 01-12, two day
     * digits (not range-checked), three digits and a final digit or X.
     */
    private static final Pattern ID_CARD_PATTERN = Pattern.compile("\\d{6}(18|19|20)\\d{2}(0[1-9]|1[0-2])\\d{2}\\d{3}[0-9X]");
    /**
     * Weights for the first 17 characters; isIdCardNo multiplies each digit by its weight and uses
     * the sum modulo 11 as an index into ID_CARD_CHECK.
     */
    private static final int[] ID_CARD_WEIGHT = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CARD_CHECK = "10X98765432";

    private VerifyUtil() {
    }

    /**
     * 是否企业税号：15、17、18、20位的数字大写字母组合，且不是居民身份证号
     */
    public static boolean isComapnyTaxNo(String taxNo) {
        // Null or empty is never a company tax number, which makes isPersonInvoice treat a missing
        // buyer number as personal.
        if (StringUtils.isEmpty(taxNo)) {
            return false;
        }
        // Trimmed and upper-cased first, so lower-case letters or surrounding spaces do not cause
        // a mismatch.
        String value = taxNo.trim().toUpperCase();
        if (!TAX_NO_PATTERN.matcher(value).matches()) {
            return false;
        }
        // An 18-character value that also passes the identity-number check is rejected, because it
        // belongs to a person rather than a company.
        return !isIdCardNo(value);
    }

    private static boolean isIdCardNo(String value) {
        // The pattern guarantees 18 characters with digits in the first 17, so the digit
        // arithmetic and charAt(17) below stay in range.
        if (!ID_CARD_PATTERN.matcher(value).matches()) {
            return false;
        }
        // Example: a weighted sum of 253 gives 253 % 11 = 0, so the last character must equal
        // ID_CARD_CHECK.charAt(0), which is '1'.
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (value.charAt(i) - '0') * ID_CARD_WEIGHT[i];
        }
        return ID_CARD_CHECK.charAt(sum % 11) == value.charAt(17);
    }

    /**
     * 是否个人发票：增值税发票的购方税号不是企业税号
     */
    public static boolean isPersonInvoice(Map<String, Object> fileObject) {
        if (fileObject == null) {
            return false;
        }
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("invoice_type"));
        // Non-VAT invoices are never classed as personal, whatever their buyer number.
        if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
            return false;
        }
        Object buyerTaxNo = fileObject.get("buyer_tax_no");
        // A null buyer_tax_no is passed on as null, which isComapnyTaxNo rejects, so a VAT invoice
        // without a buyer number counts as personal.
        return !isComapnyTaxNo(buyerTaxNo == null ? null : buyerTaxNo.toString());
    }

    /**
     * @return main：发票主表对象；detail：发票类型明细对象
     */
    public static Map<String, DynamicObject> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
        // Keys appear only when found: an empty map means no main record, and a map without detail
        // means the type has no detail entity or no detail row exists.
        Map<String, DynamicObject> result = new HashMap<>(2);
        if (StringUtils.isEmpty(serialNo)) {
            return result;
        }
        // Only the first match is used when several main rows share the serial number.
        DynamicObject[] mains = InvoiceQueryService.loadBySerialNo(MAIN_ENTITY, " ", Collections.singletonList(serialNo));
        if (mains.length == 0) {
            return result;
        }
        DynamicObject main = mains[0];
        result.put("main", main);
        String entity = InputInvoiceTypeEnum.getEntity(DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type")));
        if (StringUtils.isNotEmpty(entity)) {
            DynamicObject[] details = InvoiceQueryService.loadBySerialNo(entity, " ", Collections.singletonList(serialNo));
            if (details.length > 0) {
                result.put("detail", details[0]);
            }
        }
        return result;
    }

    /**
     * 校验入库：校验级别不是严重（0）的暂存发票（delete=2）转为正式发票
     *
     * @param saveFlag    是否转为正式发票
     * @param rimUser     采集用户
     * @param filterError 严重级别的发票是否跳过
     */
    public static void updateDataStatus(String errorLevel, String serialNo, Long invoiceType, Boolean saveFlag,
            Long rimUser, boolean filterError) {
        // A null or FALSE saveFlag leaves everything untouched; rimUser is used only in the log
        // line.
        if (StringUtils.isEmpty(serialNo) || !Boolean.TRUE.equals(saveFlag)) {
            return;
        }
        // With filterError, level 0 (severe) invoices stay temporary; without it every level is
        // promoted.
        if (filterError && "0".equals(errorLevel)) {
            return;
        }
        List<DynamicObject> saveList = new ArrayList<>(2);
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        // Only temporary rows (delete = '2') are selected, so rows already set to '1' are not
        // loaded or saved again.
        QFilter tempFilter = new QFilter("delete", "=", "2");
        List<String> entities = new ArrayList<>(2);
        entities.add(MAIN_ENTITY);
        // The main entity is always updated, and the type's detail entity as well when the type
        // maps to one.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        if (StringUtils.isNotEmpty(entity)) {
            entities.add(entity);
        }
        for (String entityName : entities) {
            // At most 100 keys per entity are taken for the serial number.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{serialFilter, tempFilter},
                    null, 100);
            if (ids == null || ids.isEmpty()) {
                continue;
            }
            for (DynamicObject obj : BusinessDataServiceHelper.load(ids.toArray(),
                    EntityMetadataCache.getDataEntityType(entityName))) {
                obj.set("delete", "1");
                saveList.add(obj);
            }
        }
        // Main and detail rows go to a single SaveServiceHelper.save call; nothing is saved or
        // logged when no temporary row was found.
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            logger.info("发票校验入库:{},校验级别:{},采集用户:{}", serialNo, errorLevel, rimUser);
        }
    }

    public static JSONArray verifyBySerialNos(Map<String, Object> param, List<String> serialNos, boolean verify) {
        List<String> serials = new ArrayList<>(8);
        if (serialNos != null) {
            for (String serialNo : serialNos) {
                if (serialNo == null) {
                    continue;
                }
                // Each element may itself be a list in text form: brackets and double quotes are
                // stripped and the rest split on commas, so "[\"S1\",\"S2\"]" gives S1 and S2;
                // blank pieces are dropped.
                for (String item : serialNo.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
                    if (StringUtils.isNotEmpty(item.trim())) {
                        serials.add(item.trim());
                    }
                }
            }
        }
        // No usable serial number yields an empty array without loading the configuration.
        if (serials.isEmpty()) {
            return new JSONArray();
        }
        // Serials with no saved invoice drop out silently, the result follows the order the keys
        // come back in rather than the input order, and unverified records are not looked up here.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(MAIN_ENTITY,
                new QFilter[]{new QFilter("serial_no", "in", serials)}, null, Integer.MAX_VALUE);
        List<Long> mainIds = new ArrayList<>(ids.size());
        for (Object id : ids) {
            mainIds.add(DynamicObjectUtil.getDynamicObjectLongValue(id));
        }
        return verifyByMainIds(param, mainIds, null, verify);
    }

    public static JSONArray verifyByMainIds(Map<String, Object> param, List<Long> mainIds, boolean verify) {
        return verifyByMainIds(param, mainIds, null, verify);
    }

    /**
     * @param mainIds    已查验（或已入库）发票主键
     * @param uncheckIds 待查验发票主键
     * @param verify     是否执行校验
     */
    public static JSONArray verifyByMainIds(Map<String, Object> param, List<Long> mainIds, List<Long> uncheckIds,
            boolean verify) {
        JSONArray result = new JSONArray();
        // A null param becomes an empty map, so the company checks in verifyInvoice find no
        // expected values and pass.
        Map<String, Object> verifyParam = param == null ? new HashMap<>(1) : param;
        // The configuration is read once per call and shared by every invoice; with verify false
        // an empty object is used and no check runs.
        JSONObject config = verify ? VerifyService.getVerfifyConfig(verifyParam) : new JSONObject();
        if (mainIds != null && !mainIds.isEmpty()) {
            DynamicObject[] mains = BusinessDataServiceHelper.load(mainIds.toArray(),
                    EntityMetadataCache.getDataEntityType(MAIN_ENTITY));
            // Keys are normalized to Long so they match the Long ids of mainIds in the lookup
            // below.
            Map<Object, DynamicObject> mainMap = new HashMap<>(mains.length);
            for (DynamicObject main : mains) {
                mainMap.put(DynamicObjectUtil.getDynamicObjectLongValue(main.getPkValue()), main);
            }
            List<DynamicObject> ordered = new ArrayList<>(mains.length);
            // Rebuilds the caller's order; remove means a key repeated in mainIds yields only one
            // invoice, and keys with no record are skipped.
            for (Long mainId : mainIds) {
                DynamicObject main = mainMap.remove(mainId);
                if (main != null) {
                    ordered.add(main);
                }
            }
            // Saved invoices come first in the result, followed by unverified ones in load order.
            for (JSONObject invoice : convertInvoices(ordered)) {
                if (verify) {
                    verifyInvoice(invoice, verifyParam, config);
                }
                result.add(invoice);
            }
        }
        if (uncheckIds != null && !uncheckIds.isEmpty()) {
            DynamicObject[] unchecks = BusinessDataServiceHelper.load(uncheckIds.toArray(),
                    EntityMetadataCache.getDataEntityType(UNCHECK_ENTITY));
            for (DynamicObject uncheck : unchecks) {
                JSONObject invoice = convertUncheck(uncheck);
                if (verify) {
                    verifyInvoice(invoice, verifyParam, config);
                }
                result.add(invoice);
            }
        }
        return result;
    }

    private static List<JSONObject> convertInvoices(List<DynamicObject> mains) {
        List<JSONObject> invoices = new ArrayList<>(mains.size());
        // With no records the method returns before any query, so no 'in' filter with an empty
        // list is built.
        if (mains.isEmpty()) {
            return invoices;
        }
        // Serials are grouped by detail entity so each entity is loaded with one query rather than
        // one per invoice.
        Map<String, List<String>> entitySerials = new LinkedHashMap<>(8);
        List<String> serialNos = new ArrayList<>(mains.size());
        for (DynamicObject main : mains) {
            String serialNo = main.getString("serial_no");
            serialNos.add(serialNo);
            String entity = InputInvoiceTypeEnum.getEntity(DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type")));
            if (StringUtils.isNotEmpty(entity)) {
                entitySerials.computeIfAbsent(entity, k -> new ArrayList<>(4)).add(serialNo);
            }
        }
        Map<String, DynamicObject> detailMap = new HashMap<>(mains.size());
        for (Map.Entry<String, List<String>> entry : entitySerials.entrySet()) {
            for (DynamicObject detail : InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue())) {
                // If several detail rows share a serial number, the last one loaded wins.
                detailMap.put(detail.getString("serial_no"), detail);
            }
        }
        // The same last-wins rule applies to file rows; invoices without a file row get null, and
        // convert then skips the file merge.
        Map<String, DynamicObject> fileMap = new HashMap<>(mains.size());
        for (DynamicObject file : BusinessDataServiceHelper.load(FILE_ENTITY, MetadataUtil.getFields(FILE_ENTITY),
                new QFilter[]{new QFilter("serial_no", "in", serialNos)})) {
            fileMap.put(file.getString("serial_no"), file);
        }
        for (DynamicObject main : mains) {
            String serialNo = main.getString("serial_no");
            JSONObject invoice = convert(main, detailMap.get(serialNo), fileMap.get(serialNo));
            // mainId lets callers map each JSON back to its rim_invoice record.
            invoice.put("mainId", DynamicObjectUtil.getDynamicObjectLongValue(main.getPkValue()));
            invoices.add(invoice);
        }
        return invoices;
    }

    private static JSONObject convert(DynamicObject main, DynamicObject detail, DynamicObject file) {
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(main);
        Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(detail);
        // Detail, main and then file fields are combined through InvoiceConvertService.putAll,
        // whose rules decide which value wins on a shared key.
        invoiceMap = InvoiceConvertService.putAll(invoiceMap, mainMap);
        if (file != null) {
            Map<String, Object> fileFields = DynamicObjectUtil.dynamicObjectToMap(file);
            // The file row's own id is dropped so it is not merged among the invoice fields.
            fileFields.remove("id");
            invoiceMap = InvoiceConvertService.putAll(invoiceMap, fileFields);
        }
        JSONObject invoice;
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
        // Types without a converter get only serialNo and invoiceType here, and the putIfEmpty
        // calls below add code, number and status fields from the main record.
        if (convertService != null) {
            invoice = convertService.convert(invoiceMap);
        } else {
            invoice = new JSONObject();
            invoice.put("serialNo", main.getString("serial_no"));
            invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
        }
        // These keys are filled from the main record only where the converter left them empty or
        // missing, so converted values win.
        putIfEmpty(invoice, "invoiceCode", main.getString("invoice_code"));
        putIfEmpty(invoice, "invoiceNo", main.getString("invoice_no"));
        putIfEmpty(invoice, "checkStatus", main.getString("check_status"));
        putIfEmpty(invoice, "expenseStatus", main.getString("expense_status"));
        putIfEmpty(invoice, "invoice_info", main.getString("invoice_info"));
        return invoice;
    }

    private static JSONObject convertUncheck(DynamicObject uncheck) {
        String serialNo = uncheck.getString("serial_no");
        // A saved invoice with the same serial number takes priority: it is converted without file
        // fields and keeps its mainId, so the checks see its full data.
        Map<String, DynamicObject> saved = queryInvoiceDynamicObjectBySerialNo(serialNo);
        JSONObject invoice;
        DynamicObject main = saved.get("main");
        if (main != null) {
            invoice = convert(main, saved.get("detail"), null);
            invoice.put("mainId", DynamicObjectUtil.getDynamicObjectLongValue(main.getPkValue()));
        } else {
            // Otherwise the JSON is built field by field from the unverified record, with
            // invoiceDate formatted as yyyy-MM-dd.
            invoice = new JSONObject();
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(uncheck.get("invoice_type"));
            invoice.put("serialNo", serialNo);
            invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
            invoice.put("invoiceCode", uncheck.getString("invoice_code"));
            invoice.put("invoiceNo", uncheck.getString("invoice_no"));
            invoice.put("invoiceDate", DynamicObjectUtil.fieldToString(uncheck.get("invoice_date"), "yyyy-MM-dd"));
            invoice.put("invoiceAmount", uncheck.get("invoice_amount"));
            invoice.put("totalTaxAmount", uncheck.get("total_tax_amount"));
            invoice.put("totalAmount", uncheck.get("total_amount"));
            invoice.put("salerName", uncheck.getString("saler_name"));
            invoice.put("salerTaxNo", uncheck.getString("saler_tax_no"));
            invoice.put("buyerName", uncheck.getString("buyer_name"));
            invoice.put("buyerTaxNo", uncheck.getString("buyer_tax_no"));
            invoice.put("checkCode", uncheck.getString("check_code"));
            invoice.put("expenseStatus", uncheck.getString("expense_status"));
        }
        // These keys always come from the unverified record, even over a converted saved invoice;
        // an empty check_status becomes '2', which fails the '1' test in verifyInvoice.
        invoice.put("unCheckId", DynamicObjectUtil.getDynamicObjectLongValue(uncheck.getPkValue()));
        invoice.put("checkStatus", StringUtils.isEmpty(uncheck.getString("check_status")) ? "2"
                : uncheck.getString("check_status"));
        // check_result becomes description, which verifyInvoice appends to the check_status
        // message.
        invoice.put("description", uncheck.getString("check_result"));
        return invoice;
    }

    private static void putIfEmpty(JSONObject json, String key, Object value) {
        // A null value never overwrites, and an existing non-empty string is kept.
        if (value != null && StringUtils.isEmpty(json.getString(key))) {
            json.put(key, value);
        }
    }

    /**
     * 单张发票的校验项：必要字段、查验状态、发票状态、重复报销、购方、销方
     */
    private static void verifyInvoice(JSONObject invoice, Map<String, Object> param, JSONObject config) {
        // Results from an earlier run are cleared first; without this, addVerifyResult would keep
        // the old entry for each check item.
        invoice.remove("verifyResult");
        // invoiceType in the JSON is the interface type code, mapped back to the internal type for
        // the needCheck and VAT tests.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        // A missing serialNo is always severe (0); no configuration setting changes this level.
        if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
            addVerifyResult(invoice, "must_field", ResManager.loadKDString("发票必要字段缺失", "FpzsMainService_11",
                    "imc-rim-common", new Object[0]), "0");
        }
        // For types that need checking, anything but checkStatus '1' fails; an unverified record
        // with empty check_status carries '2' and fails at level 1 unless configured otherwise.
        if (InputInvoiceTypeEnum.needCheck(invoiceType) && !"1".equals(invoice.getString("checkStatus"))) {
            String msg = ResManager.loadKDString("发票未查验通过", "VerifyUtil_0", "imc-rim-common", new Object[0]);
            if (StringUtils.isNotEmpty(invoice.getString("description"))) {
                msg = msg + ":" + invoice.getString("description");
            }
            addVerifyResult(invoice, "check_status", msg, getLevel(config, "check_status", "1"));
        }
        String invoiceStatus = invoice.getString("invoiceStatus");
        // An empty status is not checked; any value other than '0' is reported, by default at
        // level 0.
        if (StringUtils.isNotEmpty(invoiceStatus) && !"0".equals(invoiceStatus)) {
            addVerifyResult(invoice, "invoice_status", ResManager.loadKDString("发票状态异常", "VerifyUtil_1",
                    "imc-rim-common", new Object[0]), getLevel(config, "invoice_status", "0"));
        }
        // There is no default level: without a repeat_expense setting getLevel returns null and
        // addVerifyResult drops the entry.
        if (ExpenseConstant.isUsed(invoice.getString("expenseStatus"))) {
            addVerifyResult(invoice, "repeat_expense", ResManager.loadKDString("发票已被其他单据使用", "VerifyUtil_2",
                    "imc-rim-common", new Object[0]), getLevel(config, "repeat_expense", null));
        }
        // Company checks run only for VAT types and default to level 2; the expected values come
        // from the param keys buyer_tax_no, buyer_name and saler_tax_no.
        if (InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
            if (!matchCompany(param.get("buyer_tax_no"), invoice.getString("buyerTaxNo"))) {
                addVerifyResult(invoice, "buyer_tax_no", ResManager.loadKDString("购方税号与单据公司不一致",
                        "VerifyUtil_3", "imc-rim-common", new Object[0]), getLevel(config, "buyer_tax_no", "2"));
            }
            if (!matchCompany(param.get("buyer_name"), invoice.getString("buyerName"))) {
                addVerifyResult(invoice, "buyer_name", ResManager.loadKDString("购方名称与单据公司不一致",
                        "VerifyUtil_4", "imc-rim-common", new Object[0]), getLevel(config, "buyer_name", "2"));
            }
            if (!matchCompany(param.get("saler_tax_no"), invoice.getString("salerTaxNo"))) {
                addVerifyResult(invoice, "saler_tax_no", ResManager.loadKDString("销方税号与单据供应商不一致",
                        "VerifyUtil_5", "imc-rim-common", new Object[0]), getLevel(config, "saler_tax_no", "2"));
            }
        }
        // errorLevel and the messages are rebuilt from the entries just added.
        refreshErrorLevel(invoice);
    }

    /**
     * 单据未指定公司时不校验；指定了多个（逗号分隔）时命中其一即可
     */
    private static boolean matchCompany(Object expected, String actual) {
        if (expected == null || StringUtils.isEmpty(expected.toString().trim())) {
            return true;
        }
        // A configured expected value with an empty actual value fails.
        if (StringUtils.isEmpty(actual)) {
            return false;
        }
        String value = VerifyService.trimSpecialSymbols(actual);
        // Each comma-separated expected value is cleaned with trimSpecialSymbols like the actual
        // value and compared ignoring case; for example, expected 'A,B' accepts actual 'b'.
        for (String item : expected.toString().split(",")) {
            if (value.equalsIgnoreCase(VerifyService.trimSpecialSymbols(item))) {
                return true;
            }
        }
        return false;
    }

    private static String getLevel(JSONObject config, String configType, String defaultLevel) {
        // Config keys are check item names; an empty or missing setting falls back to the caller's
        // default, which may be null.
        String level = config.getString(configType);
        return StringUtils.isEmpty(level) ? defaultLevel : level;
    }

    static boolean isVerifyLevel(String level) {
        // Only 0, 1 and 2 count as check levels; 3 (pass), null or anything else does not.
        return "0".equals(level) || "1".equals(level) || "2".equals(level);
    }

    static JSONObject toJson(Object value) {
        // A JSONObject is returned as it is, any other Map is wrapped, and anything else gives
        // null.
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return new JSONObject(map);
        }
        return null;
    }

    /**
     * 增加一条校验结果；级别不是0/1/2时不校验，同一校验项只保留一条
     */
    static void addVerifyResult(JSONObject invoice, String configType, String msg, String level) {
        if (!isVerifyLevel(level)) {
            return;
        }
        JSONArray results = invoice.getJSONArray("verifyResult");
        if (results == null) {
            results = new JSONArray();
            invoice.put("verifyResult", results);
        }
        // The first entry for a configType wins and later calls with another message or level are
        // ignored, so the order of checks in verifyInvoice decides.
        for (int i = 0; i < results.size(); i++) {
            JSONObject item = results.getJSONObject(i);
            if (item != null && configType.equals(item.getString("configType"))) {
                return;
            }
        }
        JSONObject item = new JSONObject();
        item.put("configType", configType);
        item.put("msg", msg);
        item.put("config", level);
        // Level 2 gets the orange colour and levels 0 and 1 the red one; the message is
        // HTML-encoded before it goes into the paragraph.
        String color = "2".equals(level) ? "#ff991c" : "#fb2323";
        item.put("htmlMsg", "<p style=\"color:" + color + ";\">" + DynamicObjectUtil.htmlEncode(msg) + "</p>");
        results.add(item);
    }

    static void removeVerifyResult(JSONObject invoice, String configType) {
        JSONArray results = invoice.getJSONArray("verifyResult");
        if (results != null) {
            // Every entry with that configType is removed; errorLevel and the messages stay as
            // they were until refreshErrorLevel runs.
            results.removeIf(item -> item instanceof Map && configType.equals(((Map<?, ?>) item).get("configType")));
        }
    }

    /**
     * 按校验结果重算 errorLevel 与提示；未入库的发票保持不可导入
     */
    static void refreshErrorLevel(JSONObject invoice) {
        // When notInDB is '1', errorLevel and both messages are left exactly as they are, whatever
        // the entries say.
        if ("1".equals(invoice.getString("notInDB"))) {
            return;
        }
        JSONArray results = invoice.getJSONArray("verifyResult");
        String errorLevel = LEVEL_PASS;
        StringBuilder html = new StringBuilder();
        StringBuilder text = new StringBuilder();
        if (results != null) {
            for (int i = 0; i < results.size(); i++) {
                JSONObject item = results.getJSONObject(i);
                if (item == null) {
                    continue;
                }
                String level = item.getString("config");
                // Levels are single-character strings, so string comparison orders them 0 < 1 < 2
                // < 3; entries with levels 2 and 1, for example, give errorLevel '1'.
                if (isVerifyLevel(level) && level.compareTo(errorLevel) < 0) {
                    errorLevel = level;
                }
                // Plain messages are joined with ';' and HTML messages are concatenated directly;
                // an entry whose config is not a level still adds its text.
                html.append(StringUtils.isEmpty(item.getString("htmlMsg")) ? "" : item.getString("htmlMsg"));
                if (text.length() > 0) {
                    text.append(';');
                }
                text.append(item.getString("msg"));
            }
        }
        invoice.put("errorLevel", errorLevel);
        invoice.put("validateMessage", text.toString());
        invoice.put("validateMessage_html", html.toString());
    }
}
