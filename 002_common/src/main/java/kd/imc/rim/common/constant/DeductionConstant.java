/*
 * Gathers the rules used around deduction selection: which channel serves a tax number, the cached
 * tax period, the JSON parameters sent with a select or unselect request, and whether an invoice
 * counts as deductible. getDeductionFlag decides the last: it reuses a flag stored in ext_info,
 * otherwise builds a small JSON view of the invoice and routes it by invoice type to
 * canBeDeductionForOrdinary, canBeDeductionForTransport or canBeDeductionForTaxInvoice, which
 * share isNormalStatus, isRed and isDeductibleTicket. The tax period lives in CacheHelper under
 * "rim_skssq" joined to the tax number; cacheSkssq writes it and getSkssq and updateSkssq read it.
 */
package kd.imc.rim.common.constant;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 抵扣勾选：收票通道、税款所属期、勾选请求参数、发票是否可抵扣的判断及可重试的错误码。
 * <p>
 * deduction_flag: "1" 可抵扣, "0" 不可抵扣. authenticate_flag: "0" 未勾选, "1" 已勾选, "2" 已确认,
 * "3" 已认证, "4" 预勾选. deduction_purpose: "1" 抵扣, "2" 不抵扣, "3" 退税.
 */
public class DeductionConstant {

    private static final Log LOGGER = LogFactory.getLog(DeductionConstant.class);

    /**
     * 农产品加计扣除、旅客运输服务抵扣的起始开票日期：2019-04-01
     */
    public static final Date AGRIC_START_DATE = new GregorianCalendar(2019, Calendar.APRIL, 1).getTime();

    /**
     * 采集类接口默认可重试的错误码：接口超时、异步处理中、税盘客户端未启动、乐企服务异常
     */
    public static final String[] DEFAULT_COLLECT_ERRCODE = {ErrorType.STATUS_TIMEOUT.getCode(),
            ErrorType.STATUS_HANDLING.getCode(), ErrorType.ALL_E_CLIENT_SHUTDOWN.getCode(),
            ErrorType.LQ_SERVICE_ERROR.getCode(), ErrorType.LQ_SERVICE_ERROR_6099.getCode()};

    /**
     * 电子税局通道可重试的错误码：令牌失效、登录失败、任务处理中
     */
    public static final String[] E_TAX_COLLECT_ERRCODE = {ErrorType.ALL_E_TOKEN_FAIL.getCode(),
            ErrorType.ALl_E_LOGIN_FAIL.getCode(), ErrorType.ETAX_HANDLING_1.getCode(), ErrorType.ETAX_HANDLING.getCode()};

    /**
     * RPA 处理中的错误码
     */
    public static final String[] RPA_HANDLING_ERRCODE = {ErrorType.ETAX_HANDLING_1.getCode(),
            ErrorType.ETAX_HANDLING.getCode(), ErrorType.STATUS_HANDLING.getCode()};

    /**
     * 税号的收票通道设置：一行一个税号（tax_no），dk_type 为通道
     * 1 税盘、2 航天信息、4 电子税局、5 乐企。
     */
    private static final String CHANNEL_ENTITY = "rim_deduct_channel";

    /**
     * 销方黑名单：一行一个销方税号（saler_tax_no）
     */
    private static final String BLACKLIST_ENTITY = "rim_blacklist";

    /**
     * Cache keys are this prefix followed directly by the tax number, so tax number T is stored
     * under "rim_skssqT".
     */
    private static final String SKSSQ_CACHE_PREFIX = "rim_skssq";

    /**
     * 24 * 3600 = 86400 seconds, so a cached period expires one day after it was last written, and
     * after that updateSkssq reports true again.
     */
    private static final int SKSSQ_CACHE_SECONDS = 24 * 3600;

    /**
     * 旅客运输服务的税收分类编码前缀：陆路、水路、航空旅客运输服务
     */
    private static final String[] PASSENGER_GOODS_CODES = {"3010101", "3010201", "3010301"};

    /**
     * 收票通道（dkType）。税号未设置通道时为 null；设置为乐企且配置了 rim_leqi_rpa 的税号改走电子税局 "4"。
     */
    public static String getDkType(String taxNo) {
        // A blank tax number returns before any query, with the same null a tax number with no
        // channel row gets.
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        // queryOne reads the dk_type column of one matching row and gives null when no row
        // matches.
        DynamicObject channel = QueryServiceHelper.queryOne(CHANNEL_ENTITY, "dk_type",
                new QFilter[]{new QFilter("tax_no", "=", taxNo)});
        String dkType = channel == null ? null : channel.getString("dk_type");
        if (StringUtils.isBlank(dkType)) {
            return null;
        }
        // The value handed back comes from InvoiceDownloadConstant.lqTaxNoConvertRpa, not straight
        // from the stored column.
        return InvoiceDownloadConstant.lqTaxNoConvertRpa(taxNo, dkType);
    }

    /**
     * 缓存税号的税款所属期，多个属期以分号隔开
     */
    public static void cacheSkssq(String taxNo, String skssq) {
        // An empty tax number or period writes nothing, so any existing cache entry is left as it
        // was.
        if (StringUtils.isEmpty(taxNo) || StringUtils.isEmpty(skssq)) {
            return;
        }
        // Each put restarts the one-day lifetime. The whole semicolon-joined string is stored and
        // is only split when read.
        CacheHelper.put(SKSSQ_CACHE_PREFIX + taxNo, skssq, SKSSQ_CACHE_SECONDS);
    }

    /**
     * 缓存的当前税款所属期（yyyyMM，多个时取第一个），未缓存时为空串
     */
    public static String getSkssq(String taxNo) {
        if (StringUtils.isEmpty(taxNo)) {
            return "";
        }
        String skssq = CacheHelper.get(SKSSQ_CACHE_PREFIX + taxNo);
        if (StringUtils.isBlank(skssq)) {
            return "";
        }
        // Example: a cached "202405;202404" gives "202405", and a value with no semicolon comes
        // back trimmed.
        return skssq.split(";")[0].trim();
    }

    /**
     * 是否需要重新获取税期：该税号没有缓存的税期（未取过或缓存已过期/被清除）
     */
    public static boolean updateSkssq(String taxNo) {
        // An empty tax number gives false, so no period is fetched for it.
        return StringUtils.isNotEmpty(taxNo) && StringUtils.isBlank(CacheHelper.get(SKSSQ_CACHE_PREFIX + taxNo));
    }

    /**
     * 请求号：沿用参数中的 requestId，没有时生成一个
     */
    public static String getRequestId(JSONObject param) {
        String requestId = param == null ? null : param.getString("requestId");
        // A null param, or a missing or empty requestId, falls back to a new id, so a retry keeps
        // its id only when the caller passes it back in.
        return StringUtils.isNotEmpty(requestId) ? requestId : UUID.randomUUID();
    }

    /**
     * 配置 rim_deduction/unittest 为 1 时，在请求中标记为测试请求
     */
    public static void setUnittestFlag(JSONObject param) {
        // Only the exact config value "1" sets the flag. The param object is changed in place, and
        // nothing is added when the config is absent.
        if (param != null && "1".equals(RimConfigUtils.getConfig("rim_deduction", "unittest"))) {
            param.put("unittest", true);
        }
    }

    /**
     * 清除税局登录循环使用的页面缓存
     */
    public static void removeLoopLoginCache(IPageCache pageCache) {
        // A null cache is ignored; otherwise the four login-loop keys below are removed.
        if (pageCache == null) {
            return;
        }
        pageCache.remove("deduct_tax_no");
        pageCache.remove("deduct_title");
        pageCache.remove("operation_result");
        pageCache.remove("loginTaxNo");
    }

    /**
     * 查询销方是否在黑名单中，命中时记录日志
     */
    public static void searchBlacklist(String salerTaxNo) {
        if (StringUtils.isBlank(salerTaxNo)) {
            return;
        }
        // The method returns nothing, so a hit changes no result for the caller and shows only in
        // the log.
        if (QueryServiceHelper.exists(BLACKLIST_ENTITY, new QFilter[]{new QFilter("saler_tax_no", "=", salerTaxNo)})) {
            LOGGER.info("销方税号{}在黑名单中", salerTaxNo);
        }
    }

    /**
     * 勾选请求标记（deductibleMode）对应的（勾选后的认证标志, 抵扣用途）：
     * 1 抵扣勾选, -1 撤销抵扣勾选, 4 不抵扣勾选, -4 撤销不抵扣勾选, 2 退税勾选, -2 撤销退税勾选；
     * 撤销时认证标志为 "0"。其他值按抵扣勾选处理。
     */
    public static Pair<String, String> getDeductionPurpose(String deductibleMode) {
        // A null mode gets the same default as an unknown one: authenticate flag "1" and purpose
        // "1".
        if (deductibleMode == null) {
            return Pair.of("1", "1");
        }
        // Example: "-4" gives ("0", "2"), undoing a not-deduct selection, while "3" has no case
        // and falls to ("1", "1").
        switch (deductibleMode) {
            case "-1":
                return Pair.of("0", "1");
            case "4":
                return Pair.of("1", "2");
            case "-4":
                return Pair.of("0", "2");
            case "2":
                return Pair.of("1", "3");
            case "-2":
                return Pair.of("0", "3");
            default:
                return Pair.of("1", "1");
        }
    }

    /**
     * 列表查询类型对应的抵扣用途：不抵扣列表 "2"，退税列表 "3"，其他 "1"
     */
    public static String getDeductionPurposeByQueryType(String queryType) {
        // Matching is exact and case-sensitive, so null or any unlisted query type gives "1".
        if ("undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType)) {
            return "2";
        }
        if ("drawback".equals(queryType)) {
            return "3";
        }
        return "1";
    }

    /**
     * 勾选请求的公共参数：查询类型、操作类型、勾选请求标记、票据类别（0 发票、1 海关缴款书、2 代扣代缴完税凭证）
     */
    public static JSONObject getSelectParamJson(Object queryType, Object operateType, Long invoiceType) {
        // Null inputs become "", so the JSON always carries both keys and a null query type leads
        // to purpose "1".
        String query = queryType == null ? "" : queryType.toString();
        String operate = operateType == null ? "" : operateType.toString();
        String purpose = getDeductionPurposeByQueryType(query);
        // The mode is derived from the purpose: 1 stays "1", 2 becomes "4" and 3 becomes "2".
        // These are the same modes getDeductionPurpose reads.
        String mode = "1";
        if ("2".equals(purpose)) {
            mode = "4";
        } else if ("3".equals(purpose)) {
            mode = "2";
        }
        // An unselect operation prefixes "-". For example, "drawback" with "deduction_unselect"
        // gives "-2", which getDeductionPurpose turns back into ("0", "3").
        if ("deduction_unselect".equals(operate)) {
            mode = "-" + mode;
        }
        String billType = "0";
        // A null invoiceType matches neither code and keeps bill type "0".
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            billType = "1";
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            billType = "2";
        }
        JSONObject param = new JSONObject();
        param.put("queryType", query);
        param.put("operateType", operate);
        param.put("deductibleMode", mode);
        param.put("billType", billType);
        // The internal type code is sent as it is; createSelectJson converts it to awsType
        // instead.
        param.put("invoiceType", invoiceType);
        param.put("selectOperationType", "1");
        return param;
    }

    /**
     * 预勾选发票的勾选参数，抵扣用途取发票上的预设用途
     */
    public static JSONObject createSelectJson(DynamicObject invoice) {
        // The purpose passed on is the invoice's own deduction_purpose, so only a stored "2" adds
        // notDeductibleType.
        return createSelectJson(invoice, getString(invoice, "deduction_purpose"));
    }

    /**
     * 一张发票的勾选参数（发票查询结果或勾选确认窗口的分录行）
     */
    public static JSONObject createSelectJson(DynamicObject invoice, String deductionPurpose) {
        JSONObject json = new JSONObject();
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(DynamicObjectUtil.getValue(invoice, "invoice_type"));
        String invoiceNo = getString(invoice, "invoice_no");
        BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(DynamicObjectUtil.getValue(invoice, "total_tax_amount"));
        BigDecimal effectiveTaxAmount = BigDecimalUtil.transDecimal(DynamicObjectUtil.getValue(invoice, "effective_tax_amount"));
        // A zero effective tax amount is replaced by the total tax. For example, total 13.00 with
        // effective 0 sends 13.00 in both keys, while any non-zero value, negative included, is
        // kept.
        if (effectiveTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
            effectiveTaxAmount = totalTaxAmount;
        }
        json.put("serialNo", getString(invoice, "serial_no"));
        // The internal type is converted to its awsType code for the request.
        json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
        // Only the invoice code is trimmed to "", so a missing code is sent as "" while other
        // missing text fields stay null.
        json.put("invoiceCode", StringUtils.trimToEmpty(getString(invoice, "invoice_code")));
        json.put("invoiceNo", invoiceNo);
        json.put("etaxInvoiceNo", getString(invoice, "electronic_no"));
        Object invoiceDate = DynamicObjectUtil.getValue(invoice, "invoice_date");
        // A Date is formatted as yyyy-MM-dd. Any other non-null value, such as a string from a
        // query, is sent as its toString, and null stays null.
        json.put("invoiceDate", invoiceDate instanceof Date ? DateUtils.format((Date) invoiceDate, "yyyy-MM-dd")
                : invoiceDate == null ? null : invoiceDate.toString());
        json.put("invoiceAmount", BigDecimalUtil.transDecimal(DynamicObjectUtil.getValue(invoice, "invoice_amount")));
        json.put("totalTaxAmount", totalTaxAmount);
        json.put("effectiveTaxAmount", effectiveTaxAmount);
        json.put("salerName", getString(invoice, "saler_name"));
        json.put("salerTaxNo", getString(invoice, "saler_tax_no"));
        json.put("buyerTaxNo", getString(invoice, "buyer_tax_no"));
        json.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(DynamicObjectUtil.getValue(invoice, "org")));
        // This is the flag the invoice holds when the JSON is built.
        json.put("preAuthenticateFlag", getString(invoice, "authenticate_flag"));
        json.put("invoiceRiskLevel", getString(invoice, "invoice_risk_level"));
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            // For customs payment books the invoice number also goes out as customDeclarationNo.
            json.put("customDeclarationNo", invoiceNo);
        }
        if ("2".equals(deductionPurpose)) {
            json.put("notDeductibleType", getString(invoice, "not_deductible_type"));
        }
        String isSelect = getString(invoice, "isselect");
        // isselect is added only when non-empty, so rows without it leave the key absent.
        if (StringUtils.isNotEmpty(isSelect)) {
            json.put("isselect", isSelect);
        }
        return json;
    }

    /**
     * 发票云计算的抵扣标识：优先取扩展信息中已记录的值，否则按发票类型重新判断；
     * 客运类发票需要明细（detail）判断是否为旅客运输服务。
     */
    public static String getDeductionFlag(DynamicObject invoice, DynamicObject detail) {
        // A non-empty flag already in ext_info wins. Blank or unparsable ext_info counts as
        // absent, and the flag is then recomputed.
        String extFlag = getExtValue(getString(invoice, "ext_info"), InvoiceSaveConstant.EXT_DEDUCTION_FLAG);
        if (StringUtils.isNotEmpty(extFlag)) {
            return extFlag;
        }
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(DynamicObjectUtil.getValue(invoice, "invoice_type"));
        // The keys match those the canBeDeduction methods read. subject comes from detail when one
        // is given, otherwise from the invoice itself.
        JSONObject json = new JSONObject();
        json.put("invoiceType", invoiceType);
        json.put("invoiceDate", DynamicObjectUtil.getValue(invoice, "invoice_date"));
        json.put("invoiceStatus", getString(invoice, "invoice_status"));
        json.put("totalAmount", DynamicObjectUtil.getValue(invoice, "total_amount"));
        json.put("invoiceAmount", DynamicObjectUtil.getValue(invoice, "invoice_amount"));
        json.put("buyerTaxNo", getString(invoice, "buyer_tax_no"));
        json.put("specialTypeMark", getString(invoice, "special_type_mark"));
        json.put("subject", getString(detail == null ? invoice : detail, "subject"));
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(DynamicObjectUtil.getValue(invoice, "org"));
        // Transport types are tested first. Among them, ordinary invoices also need the line items
        // from detail, since they pass only as passenger transport.
        if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            if (InputInvoiceTypeEnum.isOrdinaryInvoice(invoiceType)) {
                json.put("items", getItems(detail));
                return canBeDeductionForOrdinary(json, orgId);
            }
            return canBeDeductionForTransport(json, orgId);
        }
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            return canBeDeductionForTaxInvoice(json);
        }
        // Types outside both groups keep the stored deduction flag field as it is.
        return getString(invoice, InvoiceSaveConstant.FIELD_DEDUCTION_FLAG);
    }

    /**
     * 农产品发票：正常或部分红冲、非红字的可抵扣
     */
    public static String canBeAgricInvoice(String invoiceStatus, BigDecimal totalTaxAmount) {
        // Zero counts as non-red. For example, 0.00 with status "7" gives "1", while -5.00 gives
        // "0".
        boolean blue = BigDecimalUtil.transDecimal(totalTaxAmount).compareTo(BigDecimal.ZERO) >= 0;
        return isNormalStatus(invoiceStatus) && blue ? "1" : "0";
    }

    /**
     * 电子普通发票（含数电普票）：2019-04-01 起开具、正常或部分红冲、非红字、购方为本组织的旅客运输服务发票可抵扣
     */
    public static String canBeDeductionForOrdinary(JSONObject invoice, Long orgId) {
        // Both the ticket test and the passenger-transport test must pass.
        if (!isDeductibleTicket(invoice, orgId)) {
            return "0";
        }
        return isPassengerTransport(invoice) ? "1" : "0";
    }

    /**
     * 火车票、飞机行程单、汽车票、船票：2019-04-01 起开具、正常、非退票（金额非负）且非他人抬头的可抵扣
     */
    public static String canBeDeductionForTransport(JSONObject invoice, Long orgId) {
        return isDeductibleTicket(invoice, orgId) ? "1" : "0";
    }

    /**
     * 专票类发票（可勾选抵扣的类型）：按发票本身判断，并要求海关缴款书的缴款主体为本单位
     */
    public static String canBeDeductionForTaxInvoice(JSONObject invoice) {
        if (invoice == null) {
            return "0";
        }
        // getInvoiceType accepts either encoding. A customs book whose subject is, say, "2" gives
        // "0" even when its status is normal.
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(getInvoiceType(invoice)) && !hgjksDkBySubject(invoice)) {
            return "0";
        }
        return canBeDeductionForTaxInvoiceByInv(invoice);
    }

    /**
     * 仅按发票本身判断：正常或部分红冲且非红字的可抵扣
     */
    public static String canBeDeductionForTaxInvoiceByInv(JSONObject invoice) {
        if (invoice == null) {
            return "0";
        }
        // Example: status "7" with totalAmount 100 and invoiceAmount 88 gives "1"; status "2"
        // gives "0" whatever the amounts.
        return isNormalStatus(invoice.getString("invoiceStatus")) && !isRed(invoice) ? "1" : "0";
    }

    /**
     * 海关缴款书是否按缴款主体抵扣：主体（subject）为空或为 "1"（本单位）时可抵扣
     */
    public static boolean hgjksDkBySubject(JSONObject invoice) {
        String subject = invoice == null ? null : invoice.getString("subject");
        // Only "1" after trimming counts as a stated subject. Any other non-blank value blocks
        // deduction.
        return StringUtils.isBlank(subject) || "1".equals(subject.trim());
    }

    private static boolean isDeductibleTicket(JSONObject invoice, Long orgId) {
        // Null, abnormal or red invoices fail before the date and buyer checks run.
        if (invoice == null || !isNormalStatus(invoice.getString("invoiceStatus")) || isRed(invoice)) {
            return false;
        }
        Date invoiceDate = getDate(invoice, "invoiceDate");
        // before is strict, so an invoice dated exactly 2019-04-01 passes, and a date that reads
        // as null fails.
        if (invoiceDate == null || invoiceDate.before(AGRIC_START_DATE)) {
            return false;
        }
        String buyerTaxNo = invoice.getString("buyerTaxNo");
        // Without a buyer tax number or a positive org id there is nothing to compare, so the
        // ticket passes.
        if (StringUtils.isBlank(buyerTaxNo) || orgId == null || orgId <= 0L) {
            return true;
        }
        String orgTaxNo = TenantUtils.getTaxNoByOrgId(orgId);
        // A blank org tax number also passes. Otherwise the comparison trims and ignores case, so
        // "91ab" matches " 91AB ".
        return StringUtils.isBlank(orgTaxNo) || orgTaxNo.trim().equalsIgnoreCase(buyerTaxNo.trim());
    }

    private static boolean isPassengerTransport(JSONObject invoice) {
        String specialTypeMark = invoice.getString("specialTypeMark");
        // Any of these three marks qualifies without looking at the items.
        if (SpecialTypeMarkEnum.PASSENGER_TRANSPORTATION_SERVICE.getCode().equals(specialTypeMark)
                || SpecialTypeMarkEnum.TRAIN_ELETRIC.getCode().equals(specialTypeMark)
                || SpecialTypeMarkEnum.AIR_ELETRIC.getCode().equals(specialTypeMark)) {
            return true;
        }
        JSONArray items = invoice.getJSONArray("items");
        if (items == null) {
            return false;
        }
        // One matching line is enough, and null rows are skipped.
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item == null) {
                continue;
            }
            String goodsCode = StringUtils.trimToEmpty(item.getString("goodsCode"));
            for (String code : PASSENGER_GOODS_CODES) {
                // A prefix match is enough: goods code "30101010000" qualifies, while
                // "30101000000" does not.
                if (goodsCode.startsWith(code)) {
                    return true;
                }
            }
            String goodsName = StringUtils.trimToEmpty(item.getString("goodsName"));
            if (goodsName.contains("旅客运输") || goodsName.contains("客运")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 发票状态为空、"0"（正常）或 "7"（部分红冲）
     */
    private static boolean isNormalStatus(String invoiceStatus) {
        // A blank status counts as normal, so invoices with no status data are not rejected on
        // that ground.
        return StringUtils.isBlank(invoiceStatus) || "0".equals(invoiceStatus) || "7".equals(invoiceStatus);
    }

    private static boolean isRed(JSONObject invoice) {
        // Either amount below zero marks the invoice red; zero is not red.
        return BigDecimalUtil.transDecimal(invoice.get("totalAmount")).compareTo(BigDecimal.ZERO) < 0
                || BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")).compareTo(BigDecimal.ZERO) < 0;
    }

    /**
     * invoiceType 可能是内部类型编码（Long）或发票类型编码 awsType
     */
    private static Long getInvoiceType(JSONObject invoice) {
        String type = invoice.getString("invoiceType");
        if (StringUtils.isBlank(type)) {
            return 0L;
        }
        // Values longer than six characters are taken as internal Long ids, and a non-numeric one
        // gives 0. Shorter ones, such as "21", are awsType codes mapped back through
        // InputInvoiceTypeEnum.
        if (type.length() > 6) {
            try {
                return Long.parseLong(type.trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(type.trim());
    }

    private static Date getDate(JSONObject invoice, String key) {
        try {
            // When fastjson cannot convert the value, the text is parsed with
            // DateUtils.stringToDate instead.
            return invoice.getDate(key);
        } catch (Exception e) {
            return DateUtils.stringToDate(invoice.getString(key));
        }
    }

    private static JSONArray getItems(DynamicObject detail) {
        JSONArray items = new JSONArray();
        Object value = DynamicObjectUtil.getValue(detail, "items");
        // Only a DynamicObjectCollection is read. Any other value leaves the array empty, but
        // never null.
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                JSONObject item = new JSONObject();
                item.put("goodsCode", getString(row, "goods_code"));
                item.put("goodsName", getString(row, "goods_name"));
                items.add(item);
            }
        }
        return items;
    }

    private static String getExtValue(String extInfo, String key) {
        if (StringUtils.isBlank(extInfo)) {
            return null;
        }
        try {
            JSONObject ext = JSON.parseObject(extInfo);
            return ext == null ? null : ext.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Text of a property, null when the object is absent or its entity has no such property (query
     * results and entry rows carry different fields).
     */
    private static String getString(DynamicObject object, String key) {
        Object value = DynamicObjectUtil.getValue(object, key);
        return value == null ? null : value.toString();
    }
}
