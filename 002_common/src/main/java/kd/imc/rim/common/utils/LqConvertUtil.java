/*
 * Converts invoice data returned by the Lq interface into the JSON shapes the aws side expects,
 * and sends requests to that interface. convertInvoiceMainInfo maps one invoice's header fields
 * and uses getInvoiceStatus and getRiskLevel for derived values. getPeriodInvoices picks the row
 * array out of a response for a type code, and convertPeriodInvoice then maps each row, using
 * handleElectricPaper to move the number into etaxInvoiceNo when no code is present.
 * converSpecialTypeMark and getDeductionPurpose translate single codes, and invokeService either
 * returns a canned test result or dispatches the request to a business service. All methods are
 * static and keep no state beyond the logger and two service-name constants.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Optional;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;

public class LqConvertUtil {

    private static Log LOGGER = LogFactory.getLog(LqConvertUtil.class);

    /**
     * Default service name used by the one-argument invokeService.
     */
    public static final String SERVICE_NAME_COLLECT = "InvoiceCollectionService";

    public static final String SERVICE_NAME_DEDUCT = "DeductApiService";

    /**
     * 乐企自身混杂类->aws接口要求的发票状态
     */
    public static String getInvoiceStatus(String fpzt, String hzsdbs) {
        // A hzsdbs of "Y" or "02" overrides whatever fpzt holds and yields status "6"; otherwise
        // fpzt is passed through unchanged, including null.
        if ("Y".equals(hzsdbs) || "02".equals(hzsdbs)) {
            return "6";
        }
        return fpzt;
    }

    /**
     * 乐企混杂->抵扣用途 1-用于认证 2-用于勾选 3-用于统计
     *
     * @param fpyt 1-抵扣 2-退票冲红金额调整 3-代开全额红字 4-全票电子
     */
    public static String getDeductionPurpose(String fpyt) {
        //发票用途，1-抵扣, 2-退票冲红金额调整, 3-代开全额红字, 4-全票电子
        //抵扣用途：1用于认证 2用于勾选 3用于统计
        if ("1".equals(fpyt)) {
            // Mapping: 1 gives 1, 2 gives 3, 4 or 6 gives 2; any other value, including 3 and
            // null, gives null.
            return "1";//认证
        } else if ("2".equals(fpyt)) {
            return "3";//统计
        } else if ("4".equals(fpyt)||"6".equals(fpyt)) {
            return "2";//勾选
        }
        return null;
    }


    /**
     * 基础数据结构转换: 乐企->aws(单张)
     *
     * @param invoice     填充新生成发票标准数据结构的数据体
     * @param invoiceType aws InvoiceType编码
     */
    public static JSONObject convertInvoiceMainInfo(JSONObject invoice, String invoiceType) {
        // An empty or null input yields an empty object with no invoiceType set.
        JSONObject newInvoice = new JSONObject();
        if (ObjectUtils.isEmpty(invoice)) {
            return newInvoice;
        }

        newInvoice.put("invoiceType", invoiceType);

        // Date and buyer tax number are each read from one of two keys, so the same method serves
        // records keyed kprq/gfsbh and records keyed tfrq/jkdwrnsrsbh.
        String invoiceDate = CommonUtils.getJsonValue(invoice, String.class, "kprq", "tfrq");
        String gfsbh = CommonUtils.getJsonValue(invoice, String.class, "gfsbh", "jkdwrnsrsbh");
        // Everything from the first '.' onward is dropped, which strips a fractional-seconds tail
        // before the date is parsed at the end.
        if (StringUtils.isNotEmpty(invoiceDate) && invoiceDate.indexOf('.') != -1) {
            invoiceDate = invoiceDate.substring(0, invoiceDate.indexOf('.'));
        }
        // Fully electronic types carry no code, so invoiceCode is set to an empty string and the
        // number comes from fphm.
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType)) {
            newInvoice.put("invoiceCode", "");
            newInvoice.put("invoiceNo", invoice.getString("fphm"));
        } else if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
            // Customs payment forms use hgjkshm (or fphm) as both invoiceNo and
            // customDeclarationNo.
            String customDeclarationNo = CommonUtils.getJsonValue(invoice, String.class, "hgjkshm", "fphm");
            newInvoice.put("invoiceNo", customDeclarationNo);//海关专用缴款书号码
            newInvoice.put("customDeclarationNo", customDeclarationNo);//海关专用缴款书号码
            newInvoice.put("buyerTaxNo", invoice.getString("jkdwrnsrsbh"));//纳税人识别号
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
            //代开增值税专用票特殊处理
            newInvoice.put("invoiceNo", invoice.getString("dkdjwspzh"));
            newInvoice.put("buyerTaxNo", invoice.getString("kjywrsbh"));
            //代开票回传代开单位纳税人识别号，aws这里用销方/开具方识别号接收
            newInvoice.put("invoiceCode", invoice.getString("bkjnsrsbh"));
            newInvoice.put("salerTaxNo", invoice.getString("bkjnsrsbh"));
        } else {
            // Other types prefer zzfpDm/zzfphm and fall back to fpdm/fphm when the first key is
            // absent.
            String invoiceCode = Optional.ofNullable(invoice.getString("zzfpDm")).orElseGet(() -> invoice.getString("fpdm"));
            String invoiceNo = Optional.ofNullable(invoice.getString("zzfphm")).orElseGet(() -> invoice.getString("fphm"));
            // For types "85", "86" and "87" the number goes to etaxInvoiceNo and invoiceType is
            // replaced by the matching paper aws type, e.g. "85" becomes the SPECIAL_PAPER aws
            // type; the code and number read just above are not written in these cases.
            if ("85".equals(invoiceType)) {
                newInvoice.put("etaxInvoiceNo", invoice.getString("fphm"));
                newInvoice.put("invoiceType", InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType());
            } else if ("86".equals(invoiceType)) {
                newInvoice.put("etaxInvoiceNo", invoice.getString("fphm"));
                newInvoice.put("invoiceType", InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType());
            } else if ("87".equals(invoiceType)) {
                newInvoice.put("etaxInvoiceNo", invoice.getString("fphm"));
                newInvoice.put("invoiceType", InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType());
            } else {
                newInvoice.put("invoiceCode", invoiceCode);
                newInvoice.put("invoiceNo", invoiceNo);
            }
        }
        // This check uses the passed-in invoiceType, not the value possibly rewritten above; for
        // accepted types it overwrites code and number with zzfpDm/zzfphm and, if zzfphm is empty,
        // reuses etaxInvoiceNo as the number.
        if (InvoiceDownloadConstant.isElectricPaper(invoiceType)) {
            newInvoice.put("invoiceCode", invoice.getString("zzfpDm"));
            newInvoice.put("invoiceNo", invoice.getString("zzfphm"));
            if (StringUtils.isEmpty(newInvoice.getString("invoiceNo"))) {
                newInvoice.put("invoiceNo", newInvoice.getString("etaxInvoiceNo"));
            }
        }
        // Written for every type and after the branches, so it takes precedence over any
        // buyerTaxNo they set.
        newInvoice.put("buyerTaxNo", gfsbh);
        newInvoice.put("invoiceDate", invoiceDate);
        String invoiceStatus = getInvoiceStatus(invoice.getString("fpzt"), invoice.getString("hzsdbs"));
        newInvoice.put("invoiceStatus", invoiceStatus);

        // The raw value is copied with get, so its JSON type is kept; an empty yxdkse leaves
        // effectiveTaxAmount absent.
        if (StringUtils.isNotEmpty(invoice.getString("yxdkse"))) {
            newInvoice.put("effectiveTaxAmount", invoice.get("yxdkse"));
        }

        // getDate parses the trimmed string and DateUtils reformats it to a fixed second-precision
        // pattern, so the output format does not depend on the input's.
        if (newInvoice.get("invoiceDate") != null) {
            newInvoice.put("invoiceDate", DateUtils.format(newInvoice.getDate("invoiceDate"), "yyyy-MM-dd HH:mm:ss"));
        }
        newInvoice.put("invoiceRiskLevel", getRiskLevel(invoice.getString("ycpzzt")));
        return newInvoice;
    }

    /**
     * Translates ycpzzt 01, 02 and 03 into fixed Chinese risk labels; empty input or any other
     * code gives an empty string, never null.
     */
    public static String getRiskLevel(String ycpzzt) {
        if (StringUtils.isEmpty(ycpzzt)) {
            return "";
        }
        switch (ycpzzt) {
            case "01":
                return "正常";
            case "02":
                return "异常凭证";
            case "03":
                return "疑点发票";
            default:
                return "";
        }
    }

    /**
     * Shortcut that always targets SERVICE_NAME_COLLECT.
     */
    public static JSONObject invokeService(JSONObject param) {
        return invokeService(param, SERVICE_NAME_COLLECT);
    }

    public static JSONObject invokeService(JSONObject param, String serviceName) {
        LOGGER.info("请求乐企接口参数:{}-{}", serviceName, param);
        // When a canned test response exists for this api_type under the "Lq-" prefix, no service
        // is called and the canned JSON is returned instead.
        String unitTestResult = CommonUtils.getUnitTestResult("Lq-", param.getString("api_type"));
        if (StringUtils.isNotEmpty(unitTestResult)) {
            JSONObject result = JSONObject.parseObject(unitTestResult);
            JSONObject data = result.getJSONObject("data");
            // A missing data object is created so the ids can be attached.
            if (data == null) {
                data = new JSONObject();
            }
            // One fresh random id fills both lsh and pclsh, so each call returns distinct serial
            // numbers even from the same canned text.
            String lsh = UUID.randomUUID();
            data.put("lsh", lsh);
            data.put("pclsh", lsh);
            result.put("data", data);
            return result;
        }
        // Otherwise the request is sent through the platform dispatch to the "send" method of the
        // named service in the imc/bdm app, with param as its only argument, and the result is
        // cast to JSONObject.
        return (JSONObject) DispatchServiceHelper.invokeBizService("imc", "bdm", serviceName, "send", new Object[]{param});
    }

    /**
     * 特殊标识转换为AWS的区域特殊操作体系
     *
     * @param specialTypeMark 发票乐企标识
     * @param invoiceType aws InvoiceType编码
     * @return AWS特殊标识编码，无对应时返回空串
     */
    public static String converSpecialTypeMark(String specialTypeMark, String invoiceType) {
        // Null or empty input is returned as is, so null stays null here.
        if (StringUtils.isEmpty(specialTypeMark)) {
            return specialTypeMark;
        }
        // The electronic types take the "ele_" table below; every other type takes the "paper_"
        // table.
        if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(invoiceType)
                || InvoiceDownloadConstant.isElectricPaper(invoiceType)) {
            //全电发票特殊标识转换
            ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_special_type_mark", "ele_" + specialTypeMark);
            // A configured custom error code under "lq_special_type_mark" with key "ele_" plus the
            // mark, e.g. "ele_01", overrides the built-in mapping, and its code is returned.
            if (errorCode != null) {
                return errorCode.getCode();
            }
            // The same mark means different things per table: "08" is TOLL_FEE here but
            // REFINED_OIL in the paper table, and "03" is CONSTRUCTION_SERVICE here but
            // RARE_EARTH_MINERAL_PRODUCTS there.
            switch (specialTypeMark) {
                case "01":
                    return SpecialTypeMarkEnum.REFINED_OIL.getCode();
                case "02":
                    return SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode();
                case "03":
                    return SpecialTypeMarkEnum.CONSTRUCTION_SERVICE.getCode();
                case "04":
                    return SpecialTypeMarkEnum.FREIGHT_SERVICE.getCode();
                case "05":
                    return SpecialTypeMarkEnum.REAL_ESTATE_SALES_SERVICE.getCode();
                case "06":
                    return SpecialTypeMarkEnum.REAL_ESTATE_MANAGEMENT_LEASING_SERVICE.getCode();
                case "07":
                    return SpecialTypeMarkEnum.VEHICLE_AND_VESSEL_TAX_COLLECTION.getCode();
                case "08":
                    return SpecialTypeMarkEnum.TOLL_FEE.getCode();
                case "09":
                    return SpecialTypeMarkEnum.PASSENGER_TRANSPORTATION_SERVICE.getCode();
                case "10":
                    return SpecialTypeMarkEnum.INPATIENT_MEDICAL_SERVICE.getCode();
                case "11":
                    return SpecialTypeMarkEnum.OUTPATIENT_MEDICAL_SERVICE.getCode();
                case "13":
                    return SpecialTypeMarkEnum.TRACTOR_AND_COMBINE_HARVESTER.getCode();
                // Both "15" and "31" map to USERED_CAR.
                case "15":
                case "31":
                    return SpecialTypeMarkEnum.USERED_CAR.getCode();
                case "20":
                    return SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode();
                // Unlisted marks, such as "12", give an empty string.
                default:
                    return "";
            }
        } else {
            //纸票特殊标识转换
            ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_special_type_mark", "paper_" + specialTypeMark);
            // Paper marks are looked up as "paper_" plus the mark first, so overrides can differ
            // per table.
            if (errorCode != null) {
                return errorCode.getCode();
            }
            switch (specialTypeMark) {
                case "02":
                    return SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode();
                case "03":
                    return SpecialTypeMarkEnum.RARE_EARTH_MINERAL_PRODUCTS.getCode();
                case "04":
                    return SpecialTypeMarkEnum.RARE_EARTH_PRODUCTS.getCode();
                case "05":
                    return SpecialTypeMarkEnum.NAPHTHA.getCode();
                case "08":
                    return SpecialTypeMarkEnum.REFINED_OIL.getCode();
                default:
                    return "";
            }
        }
    }

    /**
     * Picks the row array from a response by type code; the result is never null, since a null
     * data or a missing array gives an empty array.
     */
    public static JSONArray getPeriodInvoices(Long invoiceType, JSONObject data) {
        if(data==null){
            return new JSONArray();
        }
        JSONArray invoices;
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            // Customs forms read the array from hgjksgxcljgmx or, through getJsonValue, from
            // jkshm.
            invoices = CommonUtils.getJsonValue(data,JSONArray.class,"hgjksgxcljgmx","jkshm");
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            invoices = data.getJSONArray("dkdjmx");
        } else {
            invoices = data.getJSONArray("fpmx");
        }
        return invoices != null ? invoices : new JSONArray();
    }

    /**
     * Builds one aws-shaped object per row, in input order; invoiceType selects the same per-type
     * keys as in getPeriodInvoices.
     */
    public static JSONArray convertPeriodInvoice(JSONArray items, Long invoiceType) {
        JSONArray invoices = new JSONArray();
        if (CollectionUtils.isEmpty(items)) {
            return invoices;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject json = items.getJSONObject(i);
            JSONObject invoice = new JSONObject();
            String fplx = json.getString("fplx");
            // Generic fields are set first and the type branches below overwrite them.
            invoice.put("invoiceDate", json.getString("kprq"));
            invoice.put("invoiceCode", json.getString("fpdm"));
            invoice.put("invoiceNo", json.getString("fphm"));
            // 海关专用缴款书
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                invoice.put("invoiceNo", json.getString("jkshm"));
                invoice.put("customDeclarationNo", json.getString("jkshm"));
                invoice.put("invoiceDate", json.getString("tfrq"));
                invoice.put("invoiceType", InputInvoiceTypeEnum.HGJKS.getAwsType());
            } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                //代开发票
                invoice.put("invoiceType", InputInvoiceTypeEnum.WITHHOLDING.getAwsType());
                invoice.put("invoiceNo", json.getString("dkdjwspzh"));
                invoice.put("invoiceDate", json.getString("tfrq"));
                //代开票回传代开单位纳税人识别号，aws这里用销方/开具方识别号接收
                invoice.put("invoiceCode", json.getString("bkjnsrsbh"));
                invoice.put("salerTaxNo", json.getString("bkjnsrsbh"));
            } else {
                String invoiceTypeAws;
                // "85" and "87" rows get a paper aws type and go through handleElectricPaper,
                // which moves fphm to etaxInvoiceNo when fpdm is empty.
                if ("85".equals(fplx)) {
                    invoiceTypeAws = InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType();
                    handleElectricPaper(invoice);
                } else if ("87".equals(fplx)) {
                    invoiceTypeAws = InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
                    handleElectricPaper(invoice);
                } else {
                    // Any other fplx is mapped by the enum lookup.
                    invoiceTypeAws = InputInvoiceTypeEnum.getAwsTypeByLqType(fplx);
                }
                invoice.put("invoiceType", invoiceTypeAws);
            }
            invoice.put("taxPeriod", json.getString("skssq"));
            invoice.put("selectTime", json.getString("gxsj"));
            String fpzt = json.getString("fpzt");
            // Status "8" is stored as "3".
            if ("8".equals(fpzt)) {
                fpzt = "3";
            }
            invoice.put("invoiceStatus", fpzt);
            String sdzt = json.getString("sdzt");
            // sdzt "02" then overrides the status with "6", whatever fpzt was.
            if ("02".equals(sdzt)) {
                invoice.put("invoiceStatus", "6");
            }
            // The default flag "0" stays, and deductionPurpose stays absent, unless hxyt is "1",
            // "4" or "6".
            invoice.put("authenticateFlag", "0");
            String hxyt = json.getString("hxyt");
            // hxyt "4" gives purpose "2" with flag "2"; "6" gives purpose "2" with flag "1"; "1"
            // gives purpose "1" with flag "1".
            if ("4".equals(hxyt) || "6".equals(hxyt)) {
                invoice.put("deductionPurpose", "2");
                if ("4".equals(hxyt)) {
                    invoice.put("authenticateFlag", "2");
                } else {
                    invoice.put("authenticateFlag", "1");
                }
            } else if ("1".equals(hxyt)) {
                invoice.put("deductionPurpose", hxyt);
                invoice.put("authenticateFlag", "1");
            }
            String gxsj = json.getString("gxsj");
            // When gxsj is present, the raw string set above is replaced by the parsed date
            // reformatted by the one-argument DateUtils.format.
            if (!org.apache.commons.lang.StringUtils.isEmpty(gxsj)) {
                invoice.put("selectTime", DateUtils.format(json.getDate("gxsj")));
            }
            String skssq = json.getString("skssq");
            if (!org.apache.commons.lang.StringUtils.isEmpty(skssq)) {
                invoice.put("taxPeriod", skssq);
            }
            // Withholding rows carry no invoiceStatus, so the value built above is dropped.
            if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                invoice.remove("invoiceStatus");
            }

            invoices.add(invoice);
        }
        return invoices;
    }

    //电子票接口无发票代码
    private static void handleElectricPaper(JSONObject invoice) {
        // Only rows with an empty invoiceCode change: their number moves to etaxInvoiceNo and both
        // invoiceCode and invoiceNo are removed, while rows with a code keep both.
        if (invoice == null) {
            return;
        }
        if (StringUtils.isEmpty(invoice.getString("invoiceCode"))) {
            invoice.put("etaxInvoiceNo", invoice.getString("invoiceNo"));
            invoice.remove("invoiceCode");
            invoice.remove("invoiceNo");
        }
    }
}
