/*
 * Carries out the deduction operations of DeductService for one organisation. Each request becomes
 * a parameter object with nsrsbh and an api_type code, goes through allEPostAppJson to
 * LqConvertUtil.invokeService, and the reply is mapped back into errcode, description and data.
 * Submitting methods (statistics apply and cancel, confirm, invoice selection, agricultural
 * handling, recording) receive a pclsh from the remote side and pass it on as batchNo. The
 * matching query method must then be called with that batchNo, and the statistics queries report
 * isFinish false while the remote side is still working. Selection and cancelling first read the
 * current period state, and most result queries reshape per-record replies into success and fail
 * lists through fixed code tables.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.deduction.StatisticService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 乐企抵扣
 */
public class LqDeductService extends DeductService {

    private static Log LOGGER = LogFactory.getLog(LqDeductService.class);

    /**
     * Fallback for maxSizeRecorded. The constructor also uses it when the configured value is zero
     * or negative, so after construction the field is at least 1.
     */
    private static final int RECORDED_DEFAULT_SIZE = 1000;

    /**
     * Binds the instance to one organisation. orgId is kept in the inherited field and later
     * passed to DeductStatisticsService, both for the statistics table and for the background
     * invoice status update, so each organisation needs its own instance.
     */
    public LqDeductService(Long orgId) {
        this.orgId = orgId;
        // The default is handed to getPageSizeFromConfig, but a configured non-positive value is
        // still caught below. For example a configured 0 or -5 gives 1000, and a configured 500
        // stays 500.
        int maxSize = InvoiceDownloadConstant.getPageSizeFromConfig(RECORDED_DEFAULT_SIZE, "recorded_size_5");
        if (maxSize <= 0) {
            this.maxSizeRecorded = RECORDED_DEFAULT_SIZE;
        } else {
            this.maxSizeRecorded = maxSize;
        }
    }

    /**
     * Asks the remote side for the period status of one tax number and returns null for an empty
     * tax number. On success the data object is enriched in place: skssq is copied to taxPeriod
     * and gxrqfw gets a range that ends on the last day of the skssq month. A blank skssq turns
     * the success into a 0202 error. gxInvoices and cancelStatisticTable read zt and skssq from
     * this reply.
     */
    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        if (StringUtils.isEmpty(taxNo)) {
            return null;
        }
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("api_type", "HQDQSKSSQYDQSKSSQTJZT");
        // The raw remote result is returned and edited in place, so callers see the added
        // taxPeriod and gxrqfw keys next to the remote fields.
        JSONObject result = allEPostAppJson(param);
        LOGGER.info("乐企-获取当前收款所属期与当期税款所属期统计状态：{}-{}", taxNo, result);
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            if (data != null) {
                String skssq = data.getString("skssq");
                data.put("taxPeriod", skssq);
                // This check runs after taxPeriod has been written, but the whole result is then
                // replaced by a 0202 error, so the partly enriched data is discarded.
                if (StringUtils.isBlank(skssq)) {
                    return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取当前税期失败", "LqDeductService_35", "imc-rim-common"));
                }
                // skssq must parse as yyyyMM. The last day of that month, formatted yyyyMMdd,
                // becomes the end of gxrqfw after the fixed start and a dash; a March period, for
                // example, ends on day 31 of that March.
                Date date = DateUtils.stringToDate(skssq, "yyyyMM");
                String format = DateUtils.format(DateUtils.getLastDateOfMonth(date), "yyyyMMdd");
                data.put("gxrqfw", "20170101-" + format);
            }
        }
        return result;
    }

    /**
     * Asks to move the period of taxNo to taxPeriod, which is sent as bgsq. A missing input, a
     * null reply and a reply without data all give the TAX_NO_NULL code with a text. A failed
     * remote reply is returned unchanged, and only sfbgcg equal to 01 counts as a changed period.
     */
    @Override
    public JSONObject changeTaxperiod(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String taxPeriod = bodyJson.getString("taxPeriod");
        if (StringUtils.isBlank(taxPeriod)) {
            // The missing-period case reuses the TAX_NO_NULL code with another text, so callers
            // can tell it apart from a missing tax number only by the message.
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("变更后的所属期不能为空", "NewEtaxDeductService_6", "imc-rim-common"));
        }
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("bgsq", taxPeriod);
        param.put("api_type", "SQSKSSQBG");
        JSONObject result = allEPostAppJson(param);
        if (result == null) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("变更税款所属期失败。", "LqDeductService_42", "imc-rim-common"));
        }
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        if (data == null) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("变更税款所属期失败。", "LqDeductService_42", "imc-rim-common"));
        }
        // A successful transport reply is not enough; sfbgcg decides. On 01 the requested period
        // bgsq is copied into skssq, so the reply carries the new period under the same key that a
        // period query uses.
        String sfbgcg = data.getString("sfbgcg");
        if ("01".equals(sfbgcg)) {
            data.put("skssq", data.getString("bgsq"));
            // The cached period of this tax number, stored under rim_skssq plus taxNo, is dropped
            // so the next reader fetches the changed period.
            CacheHelper.remove("rim_skssq" + taxNo);
            return result;
        }
        // Any sfbgcg other than 01 (including a missing one) gives the remote errormsg when it is
        // present, and the generic change-failed text otherwise.
        String errormsg = data.getString("errormsg");
        if (StringUtils.isBlank(errormsg)) {
            errormsg = ResManager.loadKDString("变更税款所属期失败。", "LqDeductService_42", "imc-rim-common");
        }
        return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), errormsg);

    }

    /**
     * 乐企通道不支持
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        // Answers with the LQ_NONSUPPORT error whatever bodyJson holds, and never contacts the
        // remote side.
        return ResultContant.createJSONObject(ErrorType.LQ_NONSUPPORT);
    }

    /**
     * 获取统计表
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        // The statistics table is built by DeductStatisticsService from the tax number and this
        // instance's orgId; this method sends nothing to the remote side itself.
        return DeductStatisticsService.getLqStatisticsInfo(taxNo, orgId);
    }

    /**
     * 申请抵扣统计
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        //参数非空校验
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        //纳税人识别号非空
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        //调用统计接口
        JSONObject createResult = sendStatisticTable(taxNo, "1");
        // sqbz 1 asks to apply for statistics; cancelStatisticTable uses the same helper with 2. A
        // null reply gets its own 0202 text that asks the user to query the table again.
        if (null == createResult) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("生成统计表失败,请重新查询统计表", "LqDeductService_1", "imc-rim-common"));
        }
        // Stays empty when the remote call fails, so setBatchNo2Result receives an empty batch
        // number together with the failed result.
        String batchNo = "";
        // 异步标识
        String asyncFlag = bodyJson.getString("asyncFlag");
        LOGGER.info("乐企-申请抵扣统计结果：{}-{}", taxNo, createResult);
        // The apply request only starts the work: data carries the batch number pclsh, which
        // queryStatisticTable later needs as batchNo (with tjbz 1) to learn the outcome.
        if (ResultContant.isSuccess(createResult)) {
            //获取结果正常,从返回结果中获取批次流水号
            JSONObject data = createResult.getJSONObject("data");
            //判空
            if (ObjectUtils.isEmpty(data)) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("生成统计表返回数据data为空", "LqDeductService_2", "imc-rim-common"));
            }
            batchNo = data.getString("pclsh");

        }
        // The raw result, the caller's asyncFlag and the batch number are handed to
        // DeductionUtils.setBatchNo2Result, which builds the reply returned to the caller.
        return DeductionUtils.setBatchNo2Result(createResult, asyncFlag, batchNo);
    }

    /**
     * 撤销统计表
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        //参数非空校验
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        //纳税人识别号非空
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        //未传统计表状态时，按收款所属期的统计状态判断
        String tjbbStatus = bodyJson.getString("tjbbStatus");
        // Without a status from the caller, the status is derived from a fresh period query. zt 1
        // maps to CREATED_CONFIRM and zt 2 to CONFIRMED; any other zt, including a missing one,
        // refuses the cancel with 0205 before any cancel request is sent.
        if (StringUtils.isEmpty(tjbbStatus)) {
            JSONObject cancelResult = queryTaxperiod(taxNo);
            if (!ResultContant.isSuccess(cancelResult)) {
                return cancelResult;
            }
            JSONObject data = cancelResult.getJSONObject("data");
            if (ObjectUtils.isEmpty(data)) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("撤销统计表返回数据data为空", "LqDeductService_4", "imc-rim-common"));
            }
            String zt = data.getString("zt");
            if ("1".equals(zt)) {
                tjbbStatus = StatisticsStatusEnum.CREATED_CONFIRM.getCode();
            } else if ("2".equals(zt)) {
                tjbbStatus = StatisticsStatusEnum.CONFIRMED.getCode();
            } else {
                return ResultContant.createJSONObject("0205", ResManager.loadKDString("未申请统计,不能撤销", "LqDeductService_10", "imc-rim-common"));
            }
        }
        JSONObject cancelResult;
        // The two cancel paths use different interfaces. A CONFIRMED table is undone through
        // confirmStatisticTable with sqbz 2, and any other status through the statistics interface
        // with sqbz 2.
        if (StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus)) {
            //已确认的统计表通过确认接口撤销
            bodyJson.put("sqbz", "2");
            cancelResult = confirmStatisticTable(bodyJson);
        } else {
            //调用统计接口
            cancelResult = sendStatisticTable(taxNo, "2");
        }
        if (null == cancelResult) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("撤销统计表失败,请重新查询统计表", "LqDeductService_3", "imc-rim-common"));
        }
        LOGGER.info("乐企-申请撤销抵扣统计结果：{}-{}", taxNo, cancelResult);
        String batchNo = "";
        // 异步标识
        String asyncFlag = bodyJson.getString("asyncFlag");
        if (ResultContant.isSuccess(cancelResult)) {
            //获取结果正常,从返回结果中获取批次流水号
            JSONObject data = cancelResult.getJSONObject("data");
            //判空
            if (ObjectUtils.isEmpty(data)) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("撤销统计表返回数据data为空", "LqDeductService_4", "imc-rim-common"));
            }
            batchNo = data.getString("pclsh");
            // The status that chose the path is echoed in data as tjbbStatus, so a CONFIRMED value
            // marks a batch that came from the confirm interface rather than the statistics
            // interface.
            data.put("tjbbStatus", tjbbStatus);
        }
        return DeductionUtils.setBatchNo2Result(cancelResult, asyncFlag, batchNo);

    }

    /**
     * 申请或撤销抵扣统计
     *
     * @param taxNo
     * @param sqbz
     * @return
     */
    private JSONObject sendStatisticTable(String taxNo, String sqbz) {
        // Apply and cancel share one api_type and differ only by sqbz. No checks are made here
        // because both callers have already rejected a blank taxNo.
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("sqbz", sqbz);
        param.put("api_type", "SQCXDKTJ");
        return allEPostAppJson(param);
    }

    /**
     * 查询抵扣统计处理结果
     *
     * @param param
     * @return
     */
    @Override
    public JSONObject queryStatisticTable(JSONObject param) {
        //乐企处理结果查询统计结果参数
        //批次流水号非空
        if (StringUtils.isEmpty(param.getString("batchNo"))) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("批次号不能为空", "LqDeductService_5", "imc-rim-common"));
        }
        // tjbz selects the reply format. A value of 1 means the batch came from an apply, and a
        // full statistics summary is built; any other value, including null, treats the batch as a
        // cancel and only reports completion or a mapped error.
        String applyFlag = param.getString("tjbz");
        JSONObject paramJson = new JSONObject();
        paramJson.put("pclsh", param.getString("batchNo"));
        String taxNo = param.getString("taxNo");
        paramJson.put("nsrsbh", taxNo);
        paramJson.put("api_type", "CXTJCLJG");
        JSONObject queryResult = allEPostAppJson(paramJson);
        if (queryResult == null) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取统计表失败", "LqDeductService_6", "imc-rim-common"));
        }
        LOGGER.info("乐企-申请抵扣统计查询处理结果：{}-{}", taxNo, queryResult);
        // Success branch: data.code is the processing code, and the two branches below read it
        // differently.
        if (ResultContant.isSuccess(queryResult)) {
            String errcode = "0000";
            String description = ResManager.loadKDString("统计成功", "LqDeductService_7", "imc-rim-common");
            JSONObject data = queryResult.getJSONObject("data");
            if (data == null) {
                return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取申请/撤销统计表失败返回数据为空", "LqDeductService_15", "imc-rim-common"));
            }
            String code = data.getString("code");
            // For a cancel, only code 01 keeps the remote result, marked isFinish true. Every
            // other code replaces the whole result with a fresh error, so the remote data is lost;
            // code 06, for example, gives 0205 with the already-declared text.
            if (!"1".equals(applyFlag)) {
                switch (code) {
                    case "01":
                        data.put("isFinish", true);
                        break;
                    case "03":
                        queryResult = ResultContant.createJSONObject("0203", ResManager.loadKDString("当期已确认,不可统计", "LqDeductService_8", "imc-rim-common"));
                        break;
                    case "04":
                        queryResult = ResultContant.createJSONObject("0204", ResManager.loadKDString("税号不存在", "LqDeductService_9", "imc-rim-common"));
                        break;
                    case "05":
                        queryResult = ResultContant.createJSONObject("0205", ResManager.loadKDString("未申请统计,不能撤销", "LqDeductService_10", "imc-rim-common"));
                        break;
                    case "06":
                        queryResult = ResultContant.createJSONObject("0205", ResManager.loadKDString("已申报,不能撤销统计", "LqDeductService_11", "imc-rim-common"));
                        break;
                    case "10":
                        queryResult = ResultContant.createJSONObject("0205", ResManager.loadKDString("已确认统计,不能撤销", "LqDeductService_12", "imc-rim-common"));
                        break;
                    case "12":
                        queryResult = ResultContant.createJSONObject("0212", ResManager.loadKDString("处理失败，无权限调用此接口", "LqDeductService_29", "imc-rim-common"));
                        break;
                    default:
                        queryResult = ResultContant.createJSONObject("0299", ResManager.loadKDString("其他异常", "LqDeductService_13", "imc-rim-common"));
                        break;
                }
                // A configured error code for lq_statistics_query and the same remote code takes
                // precedence over the switch, even for code 01, and replaces the result with a
                // bare code and message.
                ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_statistics_query", code);
                if (errorCode != null) {
                    queryResult = ResultContant.createJSONObject(errorCode.getCode(), errorCode.getMessage());
                }
                return queryResult;
            }
            // Apply branch: the remote data is rebuilt into standardData with period, apply time,
            // per-type totals, status and permission flags. Only code 01 changes the flags below.
            JSONObject standardData = new JSONObject();
            String taxPeriod = data.getString("skssq");
            standardData.put("taxPeriod", taxPeriod);
            String applyTime = data.getString("tjsj");
            standardData.put("applyTime", applyTime);
            String createTjbbStatus = "";
            String updateTime = "";
            // These defaults hold for every code other than 01: cancel allowed, confirm not
            // allowed, selection allowed, finished. updateTime and allowChangeSsqBySeason keep
            // their defaults in every case of this method.
            boolean isAllowQxTj = true;
            boolean isAllowQrtj = false;
            boolean isAllowGxInvoice = true;
            boolean isFinish = true;
            boolean allowChangeSsqBySeason = false;
            //判断统计返回状态
            switch (code) {
                // Code 01 is the only success. It marks the table as created and awaiting
                // confirmation, blocks further selection and allows confirmation, unless the
                // period is the current calendar month.
                case "01":
                    createTjbbStatus = StatisticsStatusEnum.CREATED_CONFIRM.getCode();
                    isAllowQrtj = true;
                    isAllowGxInvoice = false;
                    // The returned skssq is compared with today's yyyyMM. If they are equal, the
                    // status becomes PRE_CREATED and confirmation stays off. For example, a reply
                    // for the current month gives PRE_CREATED, and one for the previous month
                    // gives CREATED_CONFIRM.
                    String curTaxPeriod = DateUtils.format(new Date(), "yyyyMM");
                    if (taxPeriod.equals(curTaxPeriod)) {
                        //如果是当前收款税期统计，是预统计
                        createTjbbStatus = StatisticsStatusEnum.PRE_CREATED.getCode();
                        isAllowQrtj = false;
                        isAllowGxInvoice = false;
                    }
                    break;
                // Codes other than 01 keep the success envelope, but errcode and description are
                // overwritten below; code 02, for example, gives 0202 with the repeat-apply text.
                case "02":
                    errcode = "0202";
                    description = ResManager.loadKDString("重复申请统计", "LqDeductService_14", "imc-rim-common");
                    break;
                case "03":
                    errcode = "0203";
                    description = ResManager.loadKDString("当期已确认,不可统计", "LqDeductService_8", "imc-rim-common");
                    break;
                case "04":
                    errcode = "0204";
                    description = ResManager.loadKDString("税号不存在", "LqDeductService_9", "imc-rim-common");
                    break;
                case "11":
                    errcode = "0211";
                    description = ResManager.loadKDString("处理失败，存在异常数据", "LqDeductService_28", "imc-rim-common");
                    break;
                case "12":
                    errcode = "0212";
                    description = ResManager.loadKDString("处理失败，无权限调用此接口", "LqDeductService_29", "imc-rim-common");
                    break;
                case "13":
                    errcode = "0213";
                    description = ResManager.loadKDString("处理失败，汇总纳税人机构清单变化需重新确认", "LqDeductService_30", "imc-rim-common");
                    break;
                default:
                    errcode = "0299";
                    description = ResManager.loadKDString("其他异常", "LqDeductService_13", "imc-rim-common");
                    break;
            }
            // This is the same configured override as in the cancel branch, but here only errcode
            // and description change, and standardData is still built.
            ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_statistics_query", code);
            if (errorCode != null) {
                errcode = errorCode.getCode();
                description = errorCode.getMessage();
            }
            //转成AWS返回消息
            JSONArray tjxx = new JSONArray();
            // Each tjjg entry becomes one per-type summary from StatisticService.getStatistJson,
            // with deductibleNum taken from hjfs and deductibleTax from hjyxdkse. Entries whose
            // fplx convertInvoiceType does not know are skipped; fplx 0 is kept, and a value
            // outside 0, 3, 5 and 6 is dropped.
            JSONArray tjjg = data.getJSONArray("tjjg");
            if (!CollectionUtils.isEmpty(tjjg)) {
                for (int i = 0; i < tjjg.size(); i++) {
                    JSONObject tjInfo = tjjg.getJSONObject(i);
                    String fplx = tjInfo.getString("fplx");
                    String invoiceType = convertInvoiceType(fplx);
                    if (invoiceType != null) {
                        JSONObject statistJson = StatisticService.getStatistJson(invoiceType);
                        statistJson.put("deductibleNum", tjInfo.getIntValue("hjfs"));
                        statistJson.put("deductibleTax", tjInfo.getBigDecimal("hjyxdkse"));
                        tjxx.add(statistJson);
                    }
                }
            }
            // Only when code is 01 and no tjjg entry produced a summary are the summaries computed
            // locally by DeductStatisticsService for that period and tax number.
            if (CollectionUtils.isEmpty(tjxx) && "01".equals(code)) {
                tjxx = DeductStatisticsService.createStatistics(taxPeriod, taxNo);
            }
            // The same array object is stored under both keys, so both readers see identical
            // summaries, and a change through one key shows through the other.
            standardData.put("tjxx", tjxx);
            standardData.put("tjInfoArr", tjxx);
            standardData.put("createTjbbStatus", createTjbbStatus);
            standardData.put("isFinish", isFinish);
            standardData.put("allowChangeSsqBySeason", allowChangeSsqBySeason);
            standardData.put("isAllowQxTj", isAllowQxTj);
            standardData.put("isAllowQrtj", isAllowQrtj);
            standardData.put("isAllowGxInvoice", isAllowGxInvoice);
            standardData.put("updateTime", updateTime);
            // Building the message also hands a status update to a background task when fpycxx has
            // entries, so this query has a side effect beyond its reply.
            standardData.put("message", getMsgFromStatisticQuery(data));
            // The remote envelope is kept, and only errcode, description and data are overwritten,
            // so any other top-level fields of the reply survive.
            queryResult.put("errcode", errcode);
            queryResult.put("description", description);
            queryResult.put("data", standardData);
        } else if (CommonUtils.isMatchErrcodes(queryResult, ErrorType.STATUS_HANDLING.getCode(), ErrorType.STATUS_TIMEOUT.getCode(), ErrorType.LQ_SERVICE_ERROR_6099.getCode())) {
            // Still-processing, timeout and the 6099 service error are not treated as failures.
            // They become a success with isFinish false, which tells the caller to query again
            // with the same batch number.
            JSONObject data = new JSONObject();
            data.put("isFinish", false);
            queryResult = ResultContant.createSuccessJSONObject(data);
        }
        return queryResult;
    }

    /**
     * Builds one line of text for each abnormal invoice in fpycxx and each abnormal record in
     * hgjksycxx, each line followed by ViewUtil.LINE_SEPARATOR. The result is an empty string when
     * both arrays are empty or absent, and null only for null data.
     */
    private String getMsgFromStatisticQuery(JSONObject data) {
        if (data == null) {
            return null;
        }
        // 乐企的提示消息
        StringBuilder message = new StringBuilder();
        JSONArray fpycxx = data.getJSONArray("fpycxx");
        if (!CollectionUtils.isEmpty(fpycxx)) {
            // Abnormal invoices are also converted to local field names (type, code, number, date,
            // status, risk level) for a later status refresh. Their types are mapped through
            // InputInvoiceTypeEnum.getAwsTypeByLqType and their status and risk through
            // LqConvertUtil.
            JSONArray updateInvoices = new JSONArray();
            for (int i = 0; i < fpycxx.size(); i++) {
                JSONObject invoice = fpycxx.getJSONObject(i);
                // The invoice in the text is identified by CommonUtils.getInvoiceCodeNoGroup,
                // built from fpdm and fphm.
                String msg = String.format(ResManager.loadKDString("发票：%1$s状态异常，请撤销勾选。", "LqDeductService_31", "imc-rim-common"), CommonUtils.getInvoiceCodeNoGroup(invoice.getString("fpdm"), invoice.getString("fphm")));
                message.append(msg).append(ViewUtil.LINE_SEPARATOR);

                JSONObject newJson = new JSONObject();
                newJson.put("invoiceType", InputInvoiceTypeEnum.getAwsTypeByLqType(invoice.getString("fplx")));
                newJson.put("invoiceCode", invoice.getString("fpdm"));
                newJson.put("invoiceNo", invoice.getString("fphm"));
                newJson.put("invoiceDate", invoice.getString("kprq"));
                newJson.put("invoiceStatus", LqConvertUtil.getInvoiceStatus(invoice.getString("fpzt"), invoice.getString("sdzt")));
                newJson.put("invoiceRiskLevel", LqConvertUtil.getRiskLevel(invoice.getString("sfycpz")));
                updateInvoices.add(newJson);
            }
            // The update is handed to ThreadPools.executeOnceIncludeRequestContext instead of
            // running inline, with orgId from this instance and an empty string as second
            // argument. updateInvoices is complete before the hand-off and is not touched
            // afterwards.
            ThreadPools.executeOnceIncludeRequestContext("AsyncStatisticsUpdateinvoiceRun", () -> DeductStatisticsService.updateInvoiceStatus(updateInvoices, "", orgId));
        }
        // Customs records in hgjksycxx only add text; they start no status update.
        JSONArray hgjksycxx = data.getJSONArray("hgjksycxx");
        if (!CollectionUtils.isEmpty(hgjksycxx)) {
            for (int i = 0; i < hgjksycxx.size(); i++) {
                JSONObject hgjks = hgjksycxx.getJSONObject(i);
                String msg = String.format(ResManager.loadKDString("海关缴款书：%1$s状态异常，请撤销勾选。", "LqDeductService_32", "imc-rim-common"), hgjks.getString("jkshm"));
                message.append(msg).append(ViewUtil.LINE_SEPARATOR);
            }
        }

        return message.toString();
    }

    /**
     * 将乐企统计表发票类型转换成AWS发票类型
     *
     * @param lqType
     * @return
     */
    private String convertInvoiceType(String lqType) {
        // Returns null for an empty or unknown type. Only 0, 3, 5 and 6 are mapped, to the
        // SPECIAL_PAPER, TOLL_ELECTRON, MOTOR_INVOICE and HGJKS members of InputInvoiceTypeEnum
        // respectively.
        String type = null;
        if (StringUtils.isNotEmpty(lqType)) {
            switch (lqType) {
                case "0":
                    type = InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType();
                    break;
                case "3":
                    type = InputInvoiceTypeEnum.TOLL_ELECTRON.getAwsType();
                    break;
                case "5":
                    type = InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType();
                    break;
                case "6":
                    type = InputInvoiceTypeEnum.HGJKS.getAwsType();
                    break;
                default:
                    break;

            }
        }
        return type;
    }

    /**
     * 确认统计
     *
     * @param paramJson 统计表及纳税人参数
     * @return 确认抵扣统计是否成功
     */
    @Override
    public JSONObject confirmStatisticTable(JSONObject paramJson) {
        //参数非空校验
        if (ObjectUtils.isEmpty(paramJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        //纳税人识别号非空校验
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        // sqbz defaults to 1 when it is absent or empty. cancelStatisticTable puts 2 here to undo
        // a confirmed table through this same path.
        String sqbz = Optional.ofNullable(paramJson.getString("sqbz"))
                .filter(StringUtils::isNotEmpty)
                .orElse("1");
        //调用乐企确认抵扣统计处理接口
        JSONObject result = sendConfirmStatisticTable(taxNo, sqbz);
        //获取返回结果
        if (result == null) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("确认统计表失败", "LqDeductService_16", "imc-rim-common"));
        }
        LOGGER.info("确认统计表结果:{}-{}", taxNo, result);
        // The pattern is the same as in createStatisticTable: the pclsh in data is the batch
        // number that queryConfirmStatisticTable later needs.
        String batchNo = "";
        // 异步标识
        String asyncFlag = paramJson.getString("asyncFlag");
        if (ResultContant.isSuccess(result)) {
            //获取结果正常,从返回结果中获取批次流水号
            JSONObject data = result.getJSONObject("data");
            //判空
            if (ObjectUtils.isEmpty(data)) {
                return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("确认统计表返回数据data为空", "LqDeductService_17", "imc-rim-common"));
            }
            batchNo = data.getString("pclsh");
        }
        return DeductionUtils.setBatchNo2Result(result, asyncFlag, batchNo);

    }

    /**
     * 调用乐企确认抵扣统计处理接口
     *
     * @param taxNo 纳税人识别号
     * @param sqbz  申请标志
     * @return 乐企确认抵扣统计处理结果
     */
    private JSONObject sendConfirmStatisticTable(String taxNo,String sqbz) {
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        // The default repeats the one above for any other caller; when the call comes from
        // confirmStatisticTable, sqbz is never null.
        param.put("sqbz", Optional.ofNullable(sqbz).orElse("1"));
        param.put("api_type", "SQQRDKTJ");
        JSONObject result = allEPostAppJson(param);
        LOGGER.info("乐企-申请确认抵扣统计：{}", result);
        return result;
    }

    /**
     * 查询统计确认结果
     *
     * @param param 批次流水号及纳税人参数
     * @return 统计确认结果
     */
    @Override
    public JSONObject queryConfirmStatisticTable(JSONObject param) {
        //批次流水号非空
        if (StringUtils.isEmpty(param.getString("batchNo"))) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("批次流水号不能为空", "LqDeductService_18", "imc-rim-common"));
        }
        //构造乐企处理结果查询确认抵扣统计处理结果参数
        JSONObject paramJson = new JSONObject();
        // Only batchNo is checked; taxNo is copied without a blank check, unlike in most other
        // methods.
        paramJson.put("nsrsbh", param.getString("taxNo"));
        paramJson.put("pclsh", param.getString("batchNo"));
        paramJson.put("api_type", "CXQRTJCLJG");
        //调用乐企处理结果查询确认抵扣统计处理结果接口
        JSONObject queryResult = allEPostAppJson(paramJson);
        LOGGER.info("乐企-查询确认抵扣统计处理结果：{}-{}", param.getString("taxNo"), queryResult);
        if (ResultContant.isSuccess(queryResult)) {
            JSONObject data = queryResult.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                //统计结果返回的状态
                String jgzt = data.getString("jgzt");
                // An empty jgzt is reported as its own 0202 error instead of reaching the switch.
                if (StringUtils.isEmpty(jgzt)) {
                    return ResultContant.createJSONObject("0202", ResManager.loadKDString("返回统计状态为空", "LqDeductService_19", "imc-rim-common"));
                }
                //根据统计结果返回的状态转成AWS返回消息
                if ("01".equals(jgzt)) {
                    // jgzt 01 is the only success, and it returns before the configured error
                    // lookup, so configuration cannot override a successful confirm, unlike in
                    // queryStatisticTable.
                    data.put("isFinish", true);
                    return queryResult;
                }
                // Most failures share errcode 0202 and differ only by text. 11, 12 and 13 get
                // their own codes, and only 11 keeps the remote data, with a message that lists
                // the abnormal invoices.
                switch (jgzt) {
                    case "07":
                        queryResult = ResultContant.createJSONObject("0202", ResManager.loadKDString("确认失败,未申请统计", "LqDeductService_20", "imc-rim-common"));
                        break;
                    case "08":
                        queryResult = ResultContant.createJSONObject("0202", ResManager.loadKDString("确认失败,不能重复确认", "LqDeductService_21", "imc-rim-common"));
                        break;
                    case "04":
                        queryResult = ResultContant.createJSONObject("0202", ResManager.loadKDString("税号不存在", "LqDeductService_9", "imc-rim-common"));
                        break;
                    case "09":
                        queryResult = ResultContant.createJSONObject("0202", ResManager.loadKDString("不符合确认条件(当前月与属期相等时)", "LqDeductService_22", "imc-rim-common"));
                        break;
                    case "10":
                        queryResult = ResultContant.createJSONObject("0202", ResManager.loadKDString("已确认统 计不能撤销", "LqDeductService_23", "imc-rim-common"));
                        break;
                    case "11":
                        // getMsgFromStatisticQuery also starts the background status update when
                        // fpycxx has entries.
                        data.put("message", getMsgFromStatisticQuery(data));
                        queryResult = ResultContant.createJSONObject("0211", ResManager.loadKDString("处理失败，存在异常数据", "LqDeductService_28", "imc-rim-common"), data);
                        break;
                    case "12":
                        queryResult = ResultContant.createJSONObject("0212", ResManager.loadKDString("处理失败，无权限调用此接口", "LqDeductService_29", "imc-rim-common"));
                        break;
                    case "13":
                        queryResult = ResultContant.createJSONObject("0213", ResManager.loadKDString("处理失败，汇总纳税人机构清单变化需重新确认", "LqDeductService_30", "imc-rim-common"));
                        break;
                    case "99":
                        queryResult = ResultContant.createJSONObject("0202", ResManager.loadKDString("其他异常", "LqDeductService_13", "imc-rim-common"));
                        break;
                    default:
                        queryResult = ResultContant.createJSONObject("0202", ResManager.loadKDString("确认失败", "LqDeductService_24", "imc-rim-common"));
                        break;
                }
                // Uses the lq_statistics_confirm_query key, separate from the statistics mapping.
                // A match replaces the result with a bare code and message, which also drops the
                // data kept for code 11.
                ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_statistics_confirm_query", jgzt);
                if (errorCode != null) {
                    queryResult = ResultContant.createJSONObject(errorCode.getCode(), errorCode.getMessage());
                }

            } else {
                queryResult = ResultContant.createJSONObject("0202", ResManager.loadKDString("返回数据为空", "LqDeductService_25", "imc-rim-common"));
            }

        } else if (CommonUtils.isMatchErrcodes(queryResult, ErrorType.STATUS_HANDLING.getCode(), ErrorType.STATUS_TIMEOUT.getCode(), ErrorType.LQ_SERVICE_ERROR_6099.getCode())) {
            // This is the same polling treatment as in queryStatisticTable: processing, timeout
            // and 6099 become a success with isFinish false.
            JSONObject data = new JSONObject();
            data.put("isFinish", false);
            queryResult = ResultContant.createSuccessJSONObject(data);
        }
        return queryResult;
    }

    /**
     * 调用乐企抵扣勾选接口
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        // 纳税人识别号
        String taxNo = bodyJson.getString("taxNo");
        // Submits a batch of selections, or drawback applications for mode 2, and returns the
        // remote reply with batchNo and a fail list. It also rewrites the caller's bodyJson:
        // taxPeriod for selections, and for drawbacks the invoices, reduced to those not in the
        // fail list.
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // invoices must be non-empty. How each entry is converted depends on billType below.
        JSONArray invoices = bodyJson.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("参数错误", "LqDeductService_27", "imc-rim-common"));
        }
        String deductibleMode = bodyJson.getString("deductibleMode");
        // Mode -2 is checked before the mode switch, so it never reaches the remote side.
        if ("-2".equals(deductibleMode)) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("当前乐企通道不支持退税撤销操作", "DeductOperateService_75", "imc-rim-formplugin"));
        }

        // 是否为退税申请
        boolean drawBackApplyFlag = false;
        String gxlxDm = "";
        // deductibleMode maps to gxlxDm as 1→01, -1→02, 4→03 and -4→04. Mode 2 sets the drawback
        // flag and leaves gxlxDm empty, and any other mode also leaves it empty but is still
        // submitted.
        switch (deductibleMode) {
            case "1":
                gxlxDm = "01";
                break;
            case "-1":
                gxlxDm = "02";
                break;
            case "4":
                gxlxDm = "03";
                break;
            case "-4":
                gxlxDm = "04";
                break;
            case "2":
                drawBackApplyFlag = true;
                break;
            default:
                break;
        }

        // 申请退税不用传属期
        if (!drawBackApplyFlag) {
            // For non-drawback requests the current period is fetched first, and a failed lookup
            // aborts the submission. The period is written back into bodyJson as taxPeriod, where
            // the caller can read it afterwards.
            JSONObject taxPeriodRtn = queryTaxperiod(taxNo);
            if (!ResultContant.isSuccess(taxPeriodRtn)) {
                return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取当前税期失败", "LqDeductService_26", "imc-rim-common"));
            }
            JSONObject periodData = taxPeriodRtn.getJSONObject("data");
            if (!ObjectUtils.isEmpty(periodData)) {
                bodyJson.put("taxPeriod", periodData.getString("skssq"));
                //收款当期已统计或已确认时不允许勾选
                String zt = periodData.getString("zt");
                // zt 1 or 2, the same values cancelStatisticTable maps to an existing or confirmed
                // table, locks selection. If the period reply has no data, both the period copy
                // and this lock check are skipped.
                if ("1".equals(zt) ||
                        "2".equals(zt)) {
                    return ResultContant.createJSONObject("0202", ResManager.loadKDString("当期已锁定勾选，请撤销统计表之后再操作", "LqDeductService_41", "imc-rim-common"));
                }
            }
        }

        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        //勾选类型代码，申请退税不加该字段
        if (!drawBackApplyFlag) {
            // Only non-drawback requests carry gxlxDm, so a drawback payload has no type code at
            // all.
            param.put("gxlxDm", gxlxDm);
        }
        // billType picks the payload builder: 1 uses gxCustomParam, 2 uses gxWithholdingParam, and
        // anything else, including null, uses gxNormalParam. Each builder also sets api_type.
        String billType = bodyJson.getString("billType");
        //单据类型为海关缴款书
        if ("1".equals(billType)) {
            gxCustomParam(param, invoices, deductibleMode);
        } else if ("2".equals(billType)) {
            //代扣代缴发票，暂不支持退税
            if (drawBackApplyFlag) {
                return ResultContant.createJSONObject("0202", ResManager.loadKDString("乐企通道暂不支持代扣代缴发票的退税操作", "LqDeductService_51", "imc-rim-common"));
            }
            // For withholding vouchers the same tax number is also sent as kjywrsbh.
            param.put("kjywrsbh", taxNo);
            gxWithholdingParam(param, invoices, deductibleMode);
        } else {
            //普票
            gxNormalParam(param, invoices, deductibleMode);
        }

        JSONObject result = allEPostAppJson(param);
        LOGGER.info("乐企-批量上传抵扣(发票或海关缴款书)：{}-{}", taxNo, result);
        // A null remote reply is replaced by the generic FAIL result, so the code below has an
        // object to read.
        if (result == null) {
            result = ResultContant.createJSONObject(ErrorType.FAIL);
        }
        JSONObject data = result.getJSONObject("data");
        // The remote pclsh is copied to batchNo, the key that gxInvoicesQuery later expects back.
        if (ResultContant.isSuccess(result)) {
            data.put("batchNo", data.getString("pclsh"));
        }
        // The detail key must match the payload key that was sent: jksmx for customs drawback,
        // hgjksmx for customs selection, dkdjmx for withholding and fpmx otherwise. Records whose
        // sczt is not 00 land in data.fail.
        if (data != null) {
            //针对第三方接口失败的票组装错误信息在失败列表展示
            if ("1".equals(billType)) {
                handleCommitFialData(data, drawBackApplyFlag ? "jksmx" : "hgjksmx");
            } else if ("2".equals(billType)) {
                handleCommitFialData(data, "dkdjmx");
            } else {
                handleCommitFialData(data);
            }
            //退税申请时，从invoices中剔除提交失败的数据，只保留成功的数据
            if (drawBackApplyFlag) {
                // For drawbacks, the invoices found in data.fail are removed from
                // bodyJson.invoices. For example, three invoices with one failure leave two.
                // Matching uses CommonUtils.compareInvoiceCodeNo with the billType.
                JSONArray fail = new JSONArray();
                if (data != null) {
                    fail = data.getJSONArray("fail");
                }
                if (!CollectionUtils.isEmpty(fail)) {
                    JSONArray checkedInvoiceArray = new JSONArray();
                    // Each invoice is compared with the failures until the first match, so the
                    // cost grows with invoices times failures.
                    for (int j = 0; j < invoices.size(); j++) {
                        JSONObject invoice = invoices.getJSONObject(j);
                        boolean failed = false;
                        for (int i = 0; i < fail.size(); i++) {
                            JSONObject failJson = fail.getJSONObject(i);
                            if (CommonUtils.compareInvoiceCodeNo(failJson, invoice, billType)) {
                                failed = true;
                                break;
                            }
                        }
                        if (!failed) {
                            checkedInvoiceArray.add(invoice);
                        }
                    }
                    // The caller's array is replaced only when at least one failure exists;
                    // otherwise bodyJson.invoices stays as it was passed.
                    bodyJson.put("invoices", checkedInvoiceArray);
                }
            }
        }
        return result;
    }

    /**
     * Builds the withholding payload under dkdjmx: the number from invoiceNo, bkjnsrsbh from
     * salerTaxNo, and the date as yyyyMMdd. When the right side of
     * getDeductionPurpose(deductibleMode) is 2, bdklx comes from notDeductibleType, and type 5
     * also gets the fixed bdkyy text.
     */
    private void gxWithholdingParam(JSONObject param, JSONArray invoices, String deductibleMode) {
        param.put("api_type", "PLSCZZSDKDJWSPZDKGX");
        Pair<String, String> deductionPair = DeductionConstant.getDeductionPurpose(deductibleMode);
        JSONArray dkdjmx = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject dkdjpz = new JSONObject();
            dkdjpz.put("dkdjwspzh", invoice.getString("invoiceNo"));
            dkdjpz.put("bkjnsrsbh", invoice.getString("salerTaxNo"));
            dkdjpz.put("tfrq", DateUtils.format(invoice.getDate("invoiceDate"), "yyyyMMdd"));

            // 处理勾选和待抵扣转出的不抵扣类型和不抵扣转出原因
            if ("2".equals(deductionPair.getRight())) {
                String notDeductibleType = invoice.getString("notDeductibleType");
                dkdjpz.put("bdklx", notDeductibleType);
                if ("5".equals(notDeductibleType)) {
                    dkdjpz.put("bdkyy", "其他");
                }
            }
            dkdjmx.add(dkdjpz);
        }
        param.put("dkdjmx", dkdjmx);
    }

    /**
     * Builds fpmx with one converted entry per invoice through convertInvoice and passes along the
     * purpose yt. yt 3 selects the adjustment interface, and every other purpose the plain
     * selection interface.
     */
    private void gxNormalParam(JSONObject param, JSONArray invoices, String deductibleMode) {
        JSONArray fpmx = new JSONArray();
        Pair<String, String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(deductibleMode);
        String yt = deductionPurposeMap.getRight();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject info = new JSONObject();
            convertInvoice(invoice, info, yt);
            fpmx.add(info);
        }
        param.put("fpmx", fpmx);

        String apiType = "PLFPDKGX";
        if ("3".equals(yt)) {
            //勾选调整
            apiType = "PLFPTSGXQR";
        }
        param.put("api_type", apiType);
    }

    /**
     * Shortcut with an empty purpose, so no bdklx or bdkyy is ever written. agricInvoiceHandle
     * uses it.
     */
    private void convertInvoice(JSONObject sourceJson, JSONObject tagJson) {
        convertInvoice(sourceJson, tagJson, "");
    }

    private void convertInvoice11(JSONObject sourceJson, JSONObject tagJson, String deductionPurpose) {

    }

    /**
     * Fills tagJson with the remote field names and returns without change when either argument is
     * null. Any serialNo is passed through as it is.
     */
    private void convertInvoice(JSONObject sourceJson, JSONObject tagJson, String deductionPurpose) {
        if (sourceJson == null || tagJson == null) {
            return;
        }

        tagJson.put("serialNo", sourceJson.getString("serialNo"));
        // invoiceDate is read as a date and sent as yyyyMMdd.
        tagJson.put("kprq", DateUtils.format(sourceJson.getDate("invoiceDate"), "yyyyMMdd"));
        tagJson.put("fpdm", sourceJson.getString("invoiceCode"));
        tagJson.put("fphm", sourceJson.getString("invoiceNo"));

        String awsInvoiceType = sourceJson.getString("invoiceType");
        // The local invoiceType is first mapped to the remote fplx. When etaxInvoiceNo is present,
        // types 03, 01 and 04 become 87, 85 and 86, fpdm is removed and fphm is replaced by
        // etaxInvoiceNo. For example fplx 01 with etaxInvoiceNo is sent as 85 with only fphm;
        // other types keep code and number.
        String fplx = InputInvoiceTypeEnum.getLqInvoiceType(awsInvoiceType);
        String etaxInvoiceNo = sourceJson.getString("etaxInvoiceNo");
        if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
            if ("03".equals(fplx)) {
                fplx = "87";
                tagJson.remove("fpdm");
                tagJson.put("fphm", etaxInvoiceNo);
            } else if ("01".equals(fplx)) {
                fplx = "85";
                tagJson.remove("fpdm");
                tagJson.put("fphm", etaxInvoiceNo);
            } else if ("04".equals(fplx)) {
                fplx = "86";
                tagJson.remove("fpdm");
                tagJson.put("fphm", etaxInvoiceNo);
            }
        }
        tagJson.put("fplx", fplx);
        // 处理勾选和待抵扣转出的不抵扣类型和不抵扣转出原因
        if ("2".equals(deductionPurpose)) {
            // Only purpose 2 adds the not-deductible type, and only type 5 also needs the fixed
            // reason text.
            String notDeductibleType = sourceJson.getString("notDeductibleType");
            tagJson.put("bdklx", notDeductibleType);
            if ("5".equals(notDeductibleType)) {
                tagJson.put("bdkyy", "其他");
            }
        }
    }

    /**
     * Builds customs entries with jkshm from invoiceNo and tfrq as yyyyMMdd. Purpose 2 adds bdklx,
     * and for type 5 also bdkyy. For purpose 3 the list moves from hgjksmx to jksmx and the
     * adjustment api_type is used; gxInvoices reads failures back from the matching key.
     */
    private void gxCustomParam(JSONObject param, JSONArray invoices, String deductibleMode) {
        JSONArray fpmx = new JSONArray();
        Pair<String, String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(deductibleMode);
        String yt = deductionPurposeMap.getRight();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject info = new JSONObject();
            info.put("jkshm", invoice.getString("invoiceNo"));
            info.put("tfrq", DateUtils.format(invoice.getDate("invoiceDate"), "yyyyMMdd"));
            // 处理勾选和待抵扣转出的不抵扣类型和不抵扣转出原因
            if ("2".equals(yt)) {
                String notDeductibleType = invoice.getString("notDeductibleType");
                info.put("bdklx", notDeductibleType);
                if ("5".equals(notDeductibleType)) {
                    info.put("bdkyy", "其他");
                }
            }
            fpmx.add(info);
        }

        String apiType = "PLHGJKSDKGX";
        param.put("hgjksmx", fpmx);
        // The same array object is moved to the new key after the old key is removed, so exactly
        // one of the two keys is present.
        if ("3".equals(yt)) {
            param.remove("hgjksmx");
            param.put("jksmx", fpmx);
            //勾选调整
            apiType = "PLHGJKSTSGXQR";
        }
        param.put("api_type", apiType);
    }

    /**
     * 勾选处理结果查询
     *
     * @param bodyJson
     * @return
     */
    @Override
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        // Queries the outcome of a gxInvoices batch and rewrites data into success, fail and
        // handling lists of local records.
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // batchNo is the pclsh that gxInvoices returned as batchNo; it is not checked here.
        String batchNo = bodyJson.getString("batchNo");
        String billType = bodyJson.getString("billType");

        String deductibleMode = bodyJson.getString("deductibleMode");

        // 是否为退税申请结果查询
        boolean drawBackQueryFlag = "2".equals(deductibleMode);

        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("pclsh", batchNo);
        // The query interface has to match the submitting one. billType 1 uses the customs query,
        // with a separate interface for mode 2. billType 2 uses the withholding query and refuses
        // mode 2. Anything else uses the invoice query, with a separate interface for mode 2.
        String apiType = "CXFPDKGXCLJG";
        if ("1".equals(billType)) {
            apiType = "CXHGJKSDKGXCLJG";
            if (drawBackQueryFlag) {
                apiType = "CXHGJKSTSGXQRCLJG";
            }
        } else if ("2".equals(billType)) {
            //代扣代缴发票暂不支持退税
            if (drawBackQueryFlag) {
                return ResultContant.createJSONObject("0202", ResManager.loadKDString("乐企通道暂不支持代扣代缴发票的退税操作", "LqDeductService_51", "imc-rim-common"));
            }
            param.put("kjywrsbh", taxNo);
            apiType = "CXZZSDKDJWSPZDKGXCLJG";
        } else if (drawBackQueryFlag) {
            apiType = "CXFPTSGXQRCLJG";
        }
        param.put("api_type", apiType);
        LOGGER.info("乐企-查询抵扣勾选处理结果(发票,海关缴款书,代扣代缴)参数：{}-{}", taxNo, param);
        JSONObject result = allEPostAppJson(param);
        LOGGER.info("乐企-查询抵扣勾选处理结果(发票,海关缴款书,代扣代缴)：{}-{}", taxNo, result);
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray handling = new JSONArray();
            JSONArray invoicesData = null;
            if ("1".equals(billType)) {
                // Customs results are read through getJsonValue with hgjksmx and jksmx, the two
                // keys gxCustomParam can send.
                invoicesData = CommonUtils.getJsonValue(data, JSONArray.class, "hgjksmx", "jksmx");
            } else if ("2".equals(billType)) {
                invoicesData = data.getJSONArray("dkdjmx");
            } else {
                invoicesData = data.getJSONArray("fpmx");
            }

            // A success without a detail array is reported as 2002.
            if (invoicesData == null) {
                return ResultContant.createJSONObject("2002", ResManager.loadKDString("没有返回发票明细数据", "LqDeductService_34", "imc-rim-common"));
            }
            for (int i = 0; i < invoicesData.size(); i++) {
                JSONObject invoice = invoicesData.getJSONObject(i);
                // Identifier rules: a jkshm wins and gets an empty code; otherwise a dkdjwspzh
                // uses bkjnsrsbh as its code; otherwise fpdm and fphm are used. For the date, tfrq
                // is preferred over kprq.
                JSONObject invoiceParam = new JSONObject();
                if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
                    invoiceParam.put("invoiceCode", "");
                    invoiceParam.put("invoiceNo", invoice.get("jkshm"));
                } else if (StringUtils.isNotBlank(invoice.getString("dkdjwspzh"))) {
                    //被扣缴纳税人识别号+代扣代缴完税凭证号
                    invoiceParam.put("invoiceCode", invoice.getString("bkjnsrsbh"));
                    invoiceParam.put("invoiceNo", invoice.get("dkdjwspzh"));
                } else {
                    invoiceParam.put("invoiceCode", invoice.get("fpdm"));
                    invoiceParam.put("invoiceNo", invoice.get("fphm"));
                }

                if (StringUtils.isNotEmpty(invoice.getString("tfrq"))) {
                    invoiceParam.put("invoiceDate", invoice.get("tfrq"));
                } else {
                    invoiceParam.put("invoiceDate", invoice.get("kprq"));
                }

                invoiceParam.put("taxPeriod", invoice.get("skssq"));
                invoiceParam.put("selectDate", invoice.get("gxsj"));
                String message = null;
                String selectResult = "";
                String cljg = invoice.getString("cljg");
                // A configured lq_select_query code for the remote cljg replaces the built-in
                // mapping completely, including the description.
                ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_select_query", cljg);
                if (errorCode != null) {
                    selectResult = errorCode.getCode();
                    invoiceParam.put("description", errorCode.getMessage());
                } else {
                    // The built-in mapping gives 01→1, 02→2, 03→3 (with text from getGxErrorMsg),
                    // 04→5, 05→20, 06→1 and 07→10. 31, 32 and any unknown value give 34, the first
                    // two with fixed texts. Only selectResult 1 goes to the success list below.
                    if ("01".equals(cljg)) {
                        selectResult = "1";
                    } else if ("02".equals(cljg)) {
                        selectResult = "2";
                    } else if ("03".equals(cljg)) {
                        selectResult = "3";
                        message = getGxErrorMsg(invoice);
                        invoiceParam.put("description", message);
                    } else if ("04".equals(cljg)) {
                        selectResult = "5";
                    } else if ("05".equals(cljg)) {
                        selectResult = "20";
                    } else if ("06".equals(cljg)) {
                        // 06 also counts as success, but it carries no period or selection time;
                        // it reports the deduction purpose derived from hxyt instead.
                        selectResult = "1";
                        invoiceParam.remove("taxPeriod");
                        invoiceParam.remove("selectDate");
                        String deductionPurpose = LqConvertUtil.getDeductionPurpose(invoice.getString("hxyt"));
                        invoiceParam.put("deductionPurpose", deductionPurpose);
                    } else if ("07".equals(cljg)) {
                        selectResult = "10";
                    } else if ("31".equals(cljg)) {
                        selectResult = "34";
                        invoiceParam.put("description", ResManager.loadKDString("待处理农产品发票未确认", "LqDeductService_33", "imc-rim-common"));
                    } else if ("32".equals(cljg)) {
                        selectResult = "34";
                        invoiceParam.put("description", ResManager.loadKDString("不得抵扣及退税发票", "LqDeductService_50", "imc-rim-common"));
                    } else {
                        selectResult = "34";
                    }
                }
                invoiceParam.put("selectResult", selectResult);

                if ("1".equals(selectResult)) {
                    success.add(invoiceParam);
                } else {
                    fail.add(invoiceParam);
                }
                // data is cleared and refilled on every pass, so after the loop it holds only
                // success, fail and handling, and handling is always empty. If the detail array is
                // empty, the loop never runs and data keeps the remote fields.
                data.clear();
                data.put("success", success);
                data.put("fail", fail);
                data.put("handling", handling);
            }
        }
        LOGGER.info("LQ-gxInvoicesQuery result :{}-{}", taxNo, result);
        return result;
    }

    /**
     * Explains a 03 result. An invoice status other than 0 from LqConvertUtil.getInvoiceStatus is
     * reported with its display name from the rim_invoice invoice_status combo. Otherwise a risk
     * level other than the normal text is returned as it is. Otherwise the result is null.
     */
    private String getGxErrorMsg(JSONObject invoice) {
        if (ObjectUtils.isEmpty(invoice)) {
            return null;
        }

        // 组装发票异常的提示消息
        String fpzt = LqConvertUtil.getInvoiceStatus(invoice.getString("fpzt"), invoice.getString("sdzt"));
        if (StringUtils.isNotEmpty(fpzt) && !"0".equals(fpzt)) {
            return String.format(ResManager.loadKDString("发票状态异常[%1$s]", "LqDeductService_36",
                    "imc-rim-common"), MetadataUtil.getComboItemName("rim_invoice",
                    "invoice_status", fpzt));
        }
        String sfycpz = LqConvertUtil.getRiskLevel(invoice.getString("sfycpz"));
        if (StringUtils.isNotEmpty(sfycpz) && !"正常".equals(sfycpz)) {
            return sfycpz;
        }
        return null;
    }

    /**
     * Answered locally by DeductStatisticsService for the given tax number and period; this method
     * makes no remote call.
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
        return DeductStatisticsService.queryTaxPeriodInvoices(taxNo, taxPeriod);
    }

    /**
     * 查询历史税期可抵扣统计数据
     *
     * @param taxNo
     * @param taxPeriod
     * @param queryStatistics
     * @return
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
        return null;
    }

    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
        return null;
    }

    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        return null;
    }

    @Override
    public JSONObject applyFullInvoice(JSONObject paramJson) {
        return super.applyFullInvoice(paramJson);
    }

    @Override
    public JSONObject downFullInvoice(JSONObject paramJson) {
        return super.downFullInvoice(paramJson);
    }

    /**
     * 查询当前收款所属期的发票状态-勾选与统计
     *
     * @param taxNo 收款所属期的税号
     * @return
     */
    public JSONObject quereyCurrDeductInvoices(String taxNo) {
        // Collects the current-period list for three kinds in turn: ordinary invoices, HGJKS and
        // WITHHOLDING. A kind whose query fails is left out without notice, and the combined list
        // is wrapped by createSuccessJSONObject whatever the individual results were.
        JSONArray data = new JSONArray();
        // 0L is passed for ordinary invoices. The overload uses the invoice interface for any type
        // that is not the HGJKS or WITHHOLDING code.
        JSONObject resultVat = quereyCurrDeductInvoices(taxNo, 0L);

        if (ResultContant.isSuccess(resultVat)) {
            data.addAll(resultVat.getJSONArray("data"));
        }
        JSONObject resultHgjks = quereyCurrDeductInvoices(taxNo, InputInvoiceTypeEnum.HGJKS.getCode());
        if (ResultContant.isSuccess(resultHgjks)) {
            data.addAll(resultHgjks.getJSONArray("data"));
        }
        JSONObject resultDjdj = quereyCurrDeductInvoices(taxNo, InputInvoiceTypeEnum.WITHHOLDING.getCode());
        if (ResultContant.isSuccess(resultDjdj)) {
            data.addAll(resultDjdj.getJSONArray("data"));
        }
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 查询当前收款所属期的发票状态-勾选与统计
     *
     * @param taxNo        收款所属期的税号
     * @param invoiceType
     * @return
     */
    public JSONObject quereyCurrDeductInvoices(String taxNo, Long invoiceType) {
        // Starts at page 1 (cxym 1). HGJKS and WITHHOLDING switch the api_type, and withholding
        // also adds kjywrsbh.
        JSONObject param = new JSONObject();
        param.put("nsrsbh", taxNo);
        param.put("cxym", 1);
        param.put("api_type", "HQDQSKSSQFPDKGXCLJG");
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            param.put("api_type", "HQDQSKSSQHGJKSDKGXCLJG");
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            param.put("kjywrsbh", taxNo);
            param.put("api_type", "HQDQSKSSQDKDJWSPZDKGXCLJG");
        }
        JSONObject result = allEPostAppJson(param);
        // Remote errcode 6904 is turned into a success with an empty list, so callers see no
        // records instead of an error.
        if (result != null && "6904".equals(result.getString("errcode"))) {
            result.put("errcode", ErrorType.SUCCESS.getCode());
            result.put("data", new JSONArray());
            return result;
        }
        if (result != null && ResultContant.isSuccess(result)) {
            JSONArray items = new JSONArray();
            JSONObject data = result.getJSONObject("data");
            // zys is the total page count; 0 returns the result with an empty list.
            int pageNum = data.getIntValue("zys");
            if (pageNum == 0) {
                result.put("data", new JSONArray());
                return result;
            }
            // Page 1 entries come from this first reply; LqConvertUtil.getPeriodInvoices picks out
            // the detail entries for the invoiceType.
            JSONArray fpmx = LqConvertUtil.getPeriodInvoices(invoiceType, data);
            if (!CollectionUtils.isEmpty(fpmx)) {
                items.addAll(fpmx);
            }

            // 多页
            if (pageNum >= 2) {
                // For example, zys 3 means page 1 above, plus pages 2 and 3 fetched by
                // downSurplusInvoice into the same items list, before one conversion at the end.
                downSurplusInvoice(param, pageNum, items, invoiceType);
            }
            // All pages are converted together, once. The list replaces the whole data object of
            // the page-1 reply, so fields such as zys are no longer in the result.
            result.put("data", LqConvertUtil.convertPeriodInvoice(items, invoiceType));
            return result;
        }

        return result;
    }

    /**
     * Fetches pages 2 to pageNum by rewriting cxym in the shared param, which ends set to pageNum,
     * and appends each page's entries to items. A page whose reply is not a success adds nothing
     * and the loop goes on. The returned last reply is not used by the caller.
     */
    private JSONObject downSurplusInvoice(JSONObject param, int pageNum, JSONArray items, Long invoiceType) {
        JSONObject result = null;
        for (int currentPage = 2; currentPage <= pageNum; currentPage++) {
            param.put("cxym", currentPage);
            result = allEPostAppJson(param);
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                JSONArray fpmx = LqConvertUtil.getPeriodInvoices(invoiceType, data);
                if (!CollectionUtils.isEmpty(fpmx)) {
                    items.addAll(fpmx);
                }
            }
        }
        return result;
    }

    /**
     * 农产品自动扣除采购成本处理
     *
     * @param param
     * @return
     */
    @Override
    public JSONObject agricInvoiceHandle(JSONObject param) {
        // 组装请求参数
        String taxNo = param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = param.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("参数错误", "LqDeductService_27", "imc-rim-common"));
        }

        // gfsbh and nsrsbh both carry the same tax number.
        JSONObject lqParam = new JSONObject();
        lqParam.put("gfsbh", taxNo);
        lqParam.put("nsrsbh", taxNo);
        lqParam.put("api_type", "PLSCDCLNCPFPQRQD");
        String deductibleMode = param.getString("deductibleMode");
        // ncplx is 2 for modes 16 and 17 and 1 for every other mode. deductibleMode itself is sent
        // unchanged as gxlxDm, unlike in gxInvoices, where it is mapped.
        String ncplx = "1";
        // 深加工转让
        if ("16".equals(deductibleMode) || "17".equals(deductibleMode)) {
            ncplx = "2";
        }
        lqParam.put("ncplx", ncplx);
        lqParam.put("gxlxDm", deductibleMode);
        JSONArray fpmx = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject lqInvoice = new JSONObject();
            // The two-argument convertInvoice is used, so no not-deductible fields are added.
            convertInvoice(invoice, lqInvoice);
            // Only mode 15 sends ncpbfje, taken from agricPartialAmount.
            if ("15".equals(deductibleMode)) {
                //部分金额
                lqInvoice.put("ncpbfje", invoice.get("agricPartialAmount"));
            }

            fpmx.add(lqInvoice);
        }

        lqParam.put("fpmx", fpmx);
        JSONObject result = allEPostAppJson(lqParam);
        LOGGER.info("乐企-批量上传农产品处理返回结果：{}-{}", taxNo, result);
        // On success pclsh is copied to batchNo for agricInvoiceHandleQuery. A null reply becomes
        // FAIL below, before the failure scan.
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            data.put("batchNo", data.getString("pclsh"));
        }
        if (result == null) {
            result = ResultContant.createJSONObject(ErrorType.FAIL);
        }
        // Records in fpmx whose sczt is not 00 are collected into data.fail; the helper does
        // nothing when data is null.
        handleCommitFialData(result.getJSONObject("data"));
        return result;
    }

    @Override
    public JSONObject agricInvoiceHandleQuery(JSONObject param) {
        String taxNo = param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // batchNo is the one returned by agricInvoiceHandle and is not checked here.
        JSONObject lqParam = new JSONObject();
        lqParam.put("nsrsbh", param.getString("taxNo"));
        lqParam.put("pclsh", param.getString("batchNo"));
        lqParam.put("api_type", "CXPLSCDCLNCPFPQRQDCLJG");
        JSONObject result = allEPostAppJson(lqParam);
        LOGGER.info("乐企-查询批量上传农产品处理结果返回结果：{}-{}", taxNo, result);

        // 处理返回结果
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray handling = new JSONArray();
            JSONArray invoicesData = data.getJSONArray("fpmx");
            if (invoicesData == null) {
                return ResultContant.createJSONObject("2002", ResManager.loadKDString("没有返回发票明细数据", "LqDeductService_34", "imc-rim-common"));
            }
            for (int i = 0; i < invoicesData.size(); i++) {
                JSONObject invoice = invoicesData.getJSONObject(i);
                JSONObject invoiceParam = new JSONObject();
                // Identifier and date rules are the same as in gxInvoicesQuery.
                if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
                    invoiceParam.put("invoiceCode", "");
                    invoiceParam.put("invoiceNo", invoice.get("jkshm"));
                } else if (StringUtils.isNotBlank(invoice.getString("dkdjwspzh"))) {
                    //被扣缴纳税人识别号+代扣代缴完税凭证号
                    invoiceParam.put("invoiceCode", invoice.getString("bkjnsrsbh"));
                    invoiceParam.put("invoiceNo", invoice.get("dkdjwspzh"));
                } else {
                    invoiceParam.put("invoiceCode", invoice.get("fpdm"));
                    invoiceParam.put("invoiceNo", invoice.get("fphm"));
                }

                if (StringUtils.isNotEmpty(invoice.getString("tfrq"))) {
                    invoiceParam.put("invoiceDate", invoice.get("tfrq"));
                } else {
                    invoiceParam.put("invoiceDate", invoice.get("kprq"));
                }
                // The reply fields yxdkse, ncpbfje and ncpbfse are passed through as
                // effectiveTaxAmount, agricPartialAmount and agricPartialTaxAmount.
                invoiceParam.put("effectiveTaxAmount", invoice.get("yxdkse"));
                invoiceParam.put("agricPartialAmount", invoice.get("ncpbfje"));
                invoiceParam.put("agricPartialTaxAmount", invoice.get("ncpbfse"));
                String qrsj = invoice.getString("qrsj");
                // Everything from the first dot on is dropped, so a trailing .0, for example,
                // disappears from selectDate.
                if (StringUtils.isNotEmpty(qrsj) && qrsj.indexOf('.') != -1) {
                    qrsj = qrsj.substring(0, qrsj.indexOf('.'));
                }
                invoiceParam.put("selectDate", qrsj);
                String selectResult = "";
                String cljg = invoice.getString("cljg");
                // A configured lq_agric_handle code takes effect only when its code is non-empty,
                // a stricter test than the one in gxInvoicesQuery.
                ErrorCode errorCode = CommonUtils.getCustomErrorCode("lq_agric_handle", cljg);
                if (errorCode != null && StringUtils.isNotEmpty(errorCode.getCode())) {
                    selectResult = errorCode.getCode();
                    invoiceParam.put("description", errorCode.getMessage());
                } else {
                    // cljg 20 is the only success. 21, 22, 23 and 99 map to 38, 39, 40 and 41 with
                    // fixed texts, and any other value to 34 without a text.
                    if ("20".equals(cljg)) {
                        selectResult = "1";
                    } else if ("21".equals(cljg)) {
                        selectResult = "38";
                        invoiceParam.put("description", ResManager.loadKDString("非待处理农产品发票", "LqDeductService_37", "imc-rim-common"));
                    } else if ("22".equals(cljg)) {
                        selectResult = "39";
                        invoiceParam.put("description", ResManager.loadKDString("已勾选无法进行待处理农产品确认", "LqDeductService_38", "imc-rim-common"));
                    } else if ("23".equals(cljg)) {
                        selectResult = "40";
                        invoiceParam.put("description", ResManager.loadKDString("未录入农产品部分金额", "LqDeductService_39", "imc-rim-common"));
                    } else if ("99".equals(cljg)) {
                        selectResult = "41";
                        invoiceParam.put("description", ResManager.loadKDString("农产品处理失败", "LqDeductService_40", "imc-rim-common"));
                    } else {
                        selectResult = "34";
                    }
                }
                invoiceParam.put("selectResult", selectResult);

                if ("1".equals(selectResult)) {
                    success.add(invoiceParam);
                } else {
                    fail.add(invoiceParam);
                }
                // The same clear-and-refill as in gxInvoicesQuery: data ends with only success,
                // fail and an always-empty handling list.
                data.clear();
                data.put("success", success);
                data.put("fail", fail);
                data.put("handling", handling);
            }
        }

        return result;
    }

    /**
     * 执行发票入账申请
     */
    @Override
    public JSONObject recordedCommit(JSONObject paramJson) {
        // Submits every invoice in one request and returns the reply with batchNo for
        // queryRecordedCommitResult.
        LOGGER.info("乐企-发票入账申请，初始参数:{}", paramJson);
        //参数非空校验
        if (null == paramJson) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        //纳税人识别号非空
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        // The entries are not checked here; each one is converted directly by
        // createRecordedInvoiceParam.
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (kd.bos.dataentity.utils.StringUtils.isBlank(invoices)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }

        // The capacity is preset to the invoice count. This method does not split the list by
        // maxSizeRecorded.
        JSONArray convertInvoices = new JSONArray(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject item = invoices.getJSONObject(i);
            //组装发票入账申请参数
            JSONObject acmParamItem = createRecordedInvoiceParam(item);
            convertInvoices.add(acmParamItem);
        }
        JSONObject lqParam = new JSONObject();
        lqParam.put("gfsbh", taxNo);
        lqParam.put("nsrsbh", taxNo);
        //税票明细
        lqParam.put("fpmx", convertInvoices);
        // The parameters are logged before api_type is added, so this log line lacks it.
        LOGGER.info("乐企-发票入账申请，申请参数:{}", lqParam);
        lqParam.put("api_type", "PLSCRZFP");

        //调用发票入账申请接口
        JSONObject result = allEPostAppJson(lqParam);
        LOGGER.info("乐企-发票入账申请，返回结果：{}-{}", taxNo, result);
        if (result == null) {
            result = ResultContant.createJSONObject(ErrorType.FAIL);
        }
        // pclsh becomes batchNo, the key that queryRecordedCommitResult reads.
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            data.put("batchNo", data.getString("pclsh"));
        }
        return result;
    }

    /**
     * 查询发票入账提交结果
     * billType 1.海关缴款书
     */
    @Override
    public JSONObject queryRecordedCommitResult(JSONObject bodyJson) {
        // Needs a non-empty request, then batchNo, then taxNo, each checked in this order with its
        // own error code.
        if (MapUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common"));
        }
        String batchNo = bodyJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }

        String billType = bodyJson.getString("billType");

        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // 组装参数
        JSONObject requestParam = new JSONObject();
        requestParam.put("pclsh", batchNo);
        requestParam.put("nsrsbh", taxNo);
        if ("1".equals(billType) || "2".equals(billType)) {
            //海关缴款书 代扣代缴 不设置api_type
        } else {
            // Only ordinary invoices, meaning any billType other than 1 or 2, get the invoice
            // recording query interface.
            requestParam.put("api_type", "CXFPRZCLJG");
        }

        LOGGER.info("乐企-查询发票入账结果，请求参数：{}-{}", taxNo, requestParam);

        JSONObject result = allEPostAppJson(requestParam);
        LOGGER.info("乐企-查询发票入账结果，返回结果：{}-{}", taxNo, result);

        // 处理返回结果
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            JSONArray success = new JSONArray();
            JSONArray fail = new JSONArray();
            JSONArray handling = new JSONArray();

            JSONArray invoicesData;
            // The detail key follows billType: hgjksmx for 1, dkdjmx for 2, fpmx otherwise.
            if ("1".equals(billType)) {
                invoicesData = data.getJSONArray("hgjksmx");
            } else if ("2".equals(billType)) {
                invoicesData = data.getJSONArray("dkdjmx");
            } else {
                invoicesData = data.getJSONArray("fpmx");
            }
            if (invoicesData == null) {
                return ResultContant.createJSONObject("2002", ResManager.loadKDString("没有返回发票明细数据", "LqDeductService_34", "imc-rim-common"));
            }
            for (int i = 0; i < invoicesData.size(); i++) {
                JSONObject invoice = invoicesData.getJSONObject(i);
                JSONObject invoiceParam = new JSONObject();
                if (StringUtils.isNotEmpty(invoice.getString("jkshm"))) {
                    invoiceParam.put("invoiceCode", "");
                    invoiceParam.put("invoiceNo", invoice.get("jkshm"));
                } else if (StringUtils.isNotBlank(invoice.getString("dkdjwspzh"))) {
                    //代扣代缴完税凭证号码作为返回参数发票号码
                    invoiceParam.put("invoiceCode", invoice.getString("bkjnsrsbh"));
                    invoiceParam.put("invoiceNo", invoice.get("dkdjwspzh"));

                } else {
                    invoiceParam.put("invoiceCode", invoice.get("fpdm"));
                    invoiceParam.put("invoiceNo", invoice.get("fphm"));
                }

                if (StringUtils.isNotEmpty(invoice.getString("tfrq"))) {
                    invoiceParam.put("invoiceDate", invoice.get("tfrq"));
                } else {
                    invoiceParam.put("invoiceDate", invoice.get("kprq"));
                }

                // The recording time and the previous recorded period are added only when the
                // reply has non-blank values.
                if (StringUtils.isNotBlank(invoice.getString("rzsj"))) {
                    invoiceParam.put("lqTaxRecordedTime", invoice.getString("rzsj"));
                }
                if (StringUtils.isNotBlank(invoice.getString("yrzskssq"))) {
                    invoiceParam.put("preTaxRecordedPeriod", invoice.getString("yrzskssq"));
                }
                invoiceParam.put("invoiceStatus", invoice.get("fpzt"));
                String selectResult = "";
                // Here cljg uses single digits: 1 is success, and 2, 3 and 4 keep their number
                // with fixed texts. Anything else becomes 34 with a service-error text. The value
                // goes to entryResult, not selectResult, and no configured override applies.
                String cljg = invoice.getString("cljg");
                String description = "";
                if ("1".equals(cljg)) {
                    selectResult = "1";
                } else if ("2".equals(cljg)) {
                    selectResult = "2";
                    description = ResManager.loadKDString("查无此票", "LqDeductSelectService_1", "imc-rim-common");
                } else if ("3".equals(cljg)) {
                    selectResult = "3";
                    description = ResManager.loadKDString("该票异常无法入账", "LqDeductSelectService_2", "imc-rim-common");
                } else if ("4".equals(cljg)) {
                    selectResult = "4";
                    description = ResManager.loadKDString("重复入账", "LqDeductSelectService_3", "imc-rim-common");
                } else {
                    selectResult = "34";
                    description = ResManager.loadKDString("税局服务异常", "LqDeductSelectService_4", "imc-rim-common");
                }
                if (StringUtils.isNotBlank(description)) {
                    invoiceParam.put("description", description);
                }
                invoiceParam.put("entryResult", selectResult);

                if ("1".equals(selectResult)) {
                    success.add(invoiceParam);
                } else {
                    fail.add(invoiceParam);
                }
                // The same clear-and-refill as in the other result queries, so handling stays
                // empty.
                data.clear();
                data.put("success", success);
                data.put("fail", fail);
                data.put("handling", handling);
            }
        }
        LOGGER.info("LQ-rzInvoicesQuery result :{}-{}", taxNo, result);
        // A null remote reply is turned into a 0202 error here instead of being returned as null.
        if (null == result) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("查询发票入账提交结果，请求失败", "NewEtaxDeductService_27", "imc-rim-common"));
        }

        return result;
    }

    /**
     * 校验是否允许发起入账
     *
     * @param param
     * @param operateType
     * @return
     */
    @Override
    public JSONObject checkRecordedInvoiceParam(JSONObject param, String operateType) {
        // 查看日期格式是否正确
        String dateRegError = param.getString("dateRegError");
        // Checking stops at the first problem, and every message names the invoice by codeGroup.
        // The order is the VAT type, the date-format flag, in-progress status 11, the required
        // fields, and then the period range.
        String invoiceNo = param.getString("invoiceNo");
        String codeGroup = CommonUtils.getInvoiceCodeNoGroup(param.getString("invoiceCode"), invoiceNo);

        Integer awsInvoiceType = param.getInteger("invoiceType");
        // A missing invoiceType is looked up as 0 for the VAT check.
        if (!InputInvoiceTypeEnum.isVatType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType != null ? String.valueOf(awsInvoiceType) : "0"))) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，该发票类型不支持入账操作，当前只支持增值税发票入账", "NewEtaxDeductService_51", "imc-rim-common"), codeGroup));
        }
        // dateRegError is only read here; this method does not parse the date for this check.
        if ("1".equals(dateRegError)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，日期格式错误，请对照需求文档检查", "NewEtaxDeductService_52", "imc-rim-common"), codeGroup));
        }

        String preTaxRecordedStatus = param.getString("preTaxRecordedStatus");
        if ("11".equals(preTaxRecordedStatus)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，入账处理中的发票不能发起入账申请", "RecordedConstant_9", "imc-rim-common"), codeGroup));

        }

        // 检查输入参数
        String nextEntryMarkStatus = param.getString("nextEntryMarkStatus");
        String invoiceDateStr = param.getString("invoiceDate");
        Long invoiceType = param.getLong("invoiceType");
        if (StringUtils.isBlank(invoiceNo)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，发票号码不能为空", "RecordedConstant_4", "imc-rim-common"), codeGroup));
        }
        if (StringUtils.isBlank(invoiceDateStr)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，开票日期不能为空", "RecordedConstant_5", "imc-rim-common"), codeGroup));
        }
        if (invoiceType == null) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，发票类型不能为空", "RecordedConstant_6", "imc-rim-common"), codeGroup));
        }
        if (StringUtils.isBlank(nextEntryMarkStatus)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，税局入账用途不能为空", "RecordedConstant_2", "imc-rim-common"), codeGroup));
        }

        // 乐企通道入账属期必填
        if (("02".equals(nextEntryMarkStatus) || "03".equals(nextEntryMarkStatus)) && StringUtils.isBlank(param.getString("taxRecordedPeriod"))) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，乐企通道，税局入账属期不能为空", "RecordedConstant_0", "imc-rim-common"), codeGroup));
        }

        // Whenever a period is given, it must fall between the month of the invoice and the
        // current month, both included. For example, the invoice month passes, the month before it
        // fails, and a month after the current one fails.
        if (null != param.get("taxRecordedPeriod") && StringUtils.isNotBlank(invoiceDateStr)) {
            String taxRecordedPeriod = param.getString("taxRecordedPeriod");
            //开票日期格式是yyyy-MM-dd HH:mm:ss
            Date invoiceDate = DateUtils.stringToDate(invoiceDateStr, "yyyy-MM-dd HH:mm:ss");
            // invoiceDate must parse as yyyy-MM-dd HH:mm:ss and the period as yyyyMM. The invoice
            // date is cut back to the first day of its month before comparing, so any period in
            // the invoice month passes.
            Date taxRecordedPeriodDate = DateUtils.stringToDate(taxRecordedPeriod, "yyyyMM");
            // 入账属期小于开票日期的不能发起入账申请
            if (null != invoiceDate && DateUtils.compare(taxRecordedPeriodDate, DateUtils.trunc(DateUtils.getFirstDateOfMonth(invoiceDate))) < 0) {
                return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，发票的入账属期小于开票日期", "RecordedConstant_11", "imc-rim-common"), codeGroup));
            }
            // 入账属期大于当前月份的不允许入账
            Date now = new Date();
            // Compared with the first day of the current month, so the current month passes and
            // any later month is refused.
            if (taxRecordedPeriodDate.compareTo(DateUtils.getFirstDateOfMonth(now)) > 0) {
                return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s的税局入账属期大于当前月份", "RecordedConstant_12", "imc-rim-common"), codeGroup));
            }
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 入账申请-组装请求参数
     */
    @Override
    public JSONObject createRecordedInvoiceParam(JSONObject param) {
        // Converts one entry to the recording payload. invoiceDate must be yyyy-MM-dd HH:mm:ss and
        // is sent as yyyyMMdd.
        JSONObject jsonObject = new JSONObject();
        //开票日期
        jsonObject.put("kprq", DateUtils.format(DateUtils.stringToDate(param.getString("invoiceDate"), "yyyy-MM-dd HH:mm:ss"), "yyyyMMdd"));
        //发票代码
        jsonObject.put("fpdm", param.getString("invoiceCode"));
        //发票号码
        jsonObject.put("fphm", param.getString("invoiceNo"));
        //入账所属期
        jsonObject.put("skssq", param.getString("taxRecordedPeriod"));
        //抵扣更新类型 下一个入账用途
        String nextEntryMarkStatus = param.getString("nextEntryMarkStatus");
        // Purpose 06 sends no skssq, even when taxRecordedPeriod is set.
        if ("06".equals(nextEntryMarkStatus)) {
            jsonObject.remove("skssq");
        }
        jsonObject.put("sqgxlx", nextEntryMarkStatus);

        // A null invoiceType becomes the string "null" through String.valueOf before the type
        // lookup.
        String awsInvoiceType = String.valueOf(param.getInteger("invoiceType"));
        String fplx = InputInvoiceTypeEnum.getLqInvoiceType(awsInvoiceType);
        // The same electronic-number switch as in convertInvoice: 03, 01 and 04 become 87, 85 and
        // 86, with fpdm removed and fphm replaced by etaxInvoiceNo.
        String etaxInvoiceNo = param.getString("etaxInvoiceNo");
        if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
            if ("03".equals(fplx)) {
                fplx = "87";
                jsonObject.remove("fpdm");
                jsonObject.put("fphm", etaxInvoiceNo);
            } else if ("01".equals(fplx)) {
                fplx = "85";
                jsonObject.remove("fpdm");
                jsonObject.put("fphm", etaxInvoiceNo);
            } else if ("04".equals(fplx)) {
                fplx = "86";
                jsonObject.remove("fpdm");
                jsonObject.put("fphm", etaxInvoiceNo);
            }
        }
        //发票类型
        jsonObject.put("fplx", fplx);
        return jsonObject;
    }

    /**
     * Defaults to fpmx, the key used for ordinary invoices and agricultural submissions.
     */
    private void handleCommitFialData(JSONObject data) {
        handleCommitFialData(data, "fpmx");
    }

    /**
     * 处理提交返回的失败数据
     *
     * @param data
     */
    private void handleCommitFialData(JSONObject data, String fieldKey) {
        // When data is non-null and the key is non-empty, data.fail is always replaced, by an
        // empty array when nothing failed or the key is absent. Records whose sczt is not 00 are
        // the ones that fail.
        if (data == null || StringUtils.isEmpty(fieldKey)) {
            return;
        }
        JSONArray fail = new JSONArray();
        JSONArray rtnFpmx = data.getJSONArray(fieldKey);
        if (!CollectionUtils.isEmpty(rtnFpmx)) {
            for (int i = 0; i < rtnFpmx.size(); i++) {
                JSONObject object = rtnFpmx.getJSONObject(i);
                if (!"00".equals(object.getString("sczt"))) {
                    JSONObject newJson = new JSONObject();
                    // One shape covers every record kind: the code from bkjnsrsbh or fpdm, the
                    // number from jkshm, fphm or dkdjwspzh, and the date from kprq or tfrq, each
                    // read through getJsonValue over those keys.
                    String invoiceCode = CommonUtils.getJsonValue(object, String.class, "bkjnsrsbh", "fpdm");
                    String invoiceNo = CommonUtils.getJsonValue(object, String.class, "jkshm", "fphm", "dkdjwspzh");
                    newJson.put("invoiceCode", invoiceCode);
                    newJson.put("invoiceNo", invoiceNo);
                    String kprq = CommonUtils.getJsonValue(object, String.class, "kprq", "tfrq");
                    // The date is cut at its first dot, as in agricInvoiceHandleQuery.
                    if (StringUtils.isNotEmpty(kprq) && kprq.indexOf('.') != -1) {
                        kprq = kprq.substring(0, kprq.indexOf('.'));
                    }
                    newJson.put("invoiceDate", kprq);
                    // Every submit failure gets selectResult 42, with the remote errormsg as its
                    // description.
                    newJson.put("selectResult", "42");
                    newJson.put("description", object.getString("errormsg"));
                    fail.add(newJson);
                }
            }
        }
        data.put("fail", fail);
    }

    /**
     * The single gateway for every remote call in this class: param, including api_type, goes to
     * LqConvertUtil.invokeService under DeductApiService. Several callers guard against a null
     * reply before reading it.
     */
    public JSONObject allEPostAppJson(JSONObject param) {
        return LqConvertUtil.invokeService(param, "DeductApiService");
    }

}
