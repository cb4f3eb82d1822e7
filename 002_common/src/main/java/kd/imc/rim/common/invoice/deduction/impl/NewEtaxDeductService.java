/*
 * Talks to the new electronic tax platform for one organisation. It covers login and the login
 * dialog, tax period lookup and change, paged invoice queries, deduction statistic tables, invoice
 * selection, full and file downloads, recording, agricultural invoice processing and header
 * downloads. Direct platform requests put a request_path into the body and go through
 * allEPostAppJson, which retries AwsFpyService.allEPostAppJson with configured counts and the
 * shared COLLECT_ERRCODE set; message-type requests use postAppJsonByTenant with a header map
 * holding taxNo and a reqid. Several operations come as an apply call plus a query call that takes
 * a batchNo. The tax period and login state sit in caches keyed by tax number, and most methods
 * add keys such as requestId and request_path to the caller's JSON in place.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DistinctUtl;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimRetryPostUtil;
import kd.imc.rim.common.utils.RpaConvertUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * orgId and maxSizeRecorded are inherited fields set by the constructor; orgId is passed with
 * every platform request made here.
 */
public class NewEtaxDeductService extends DeductService {
    private static Log LOGGER = LogFactory.getLog(NewEtaxDeductService.class);


    private static Set<String> HEAD_INVOICE_TYPE = Sets.newHashSet("1", "2", "3", "4", "12", "15", "26", "27", "28");
    /**
     * Sync type codes read from "synctype" pick the request path in queryInvoicesByType: 03
     * selects the ygx paths, 08 the tsgx path and 09 the tsyt path, while 04 together with
     * queryDrawback triggers an extra 08 pass in queryInvoices.
     */
    private static final String SYNC_TYPE_03 = "03";
    private static final String SYNC_TYPE_04 = "04";
    private static final String SYNC_TYPE_08 = "08";
    private static final String SYNC_TYPE_09 = "09";

    /**
     * Fallback for maxSizeRecorded when the "recorded_size_4" configuration yields zero or less.
     */
    private static final int RECORDED_DEFAULT_SIZE = 500;
    /**
     * Fields a VAT invoice needs before gxInvoicesAsyn will send it; an invoice with any of them
     * null or blank is left out of the request without an error.
     */
    private static Set<String> NOT_CUSTOM_FILEDS = Sets.newHashSet("invoiceType", "invoiceDate", "invoiceAmount", "effectiveTaxAmount", "totalTaxAmount");
    /**
     * Same role as NOT_CUSTOM_FILEDS, for customs payment forms (billType "1") in gxInvoicesAsyn.
     */
    private static Set<String> CUSTOM_FILEDS = Sets.newHashSet("customDeclarationNo", "invoiceDate", "effectiveTaxAmount", "totalTaxAmount");
    /**
     * Accepted notDeductibleType values when the deductible mode is "4" or "-4"; a blank value or
     * any value outside this set drops the invoice in checkNotDeductReason.
     */
    private static Set<String> NOT_DEDUCTIBLE_TYPE = Sets.newHashSet("1", "2", "3", "4", "5");

    /**
     * Fields checkRecordedInvoiceParam requires for every recording request, tested with
     * checkHaveNullRpa.
     */
    private static Set<String> RECORDED_COMMIT_FILEDS = Sets.newHashSet("buyerTaxNo", "invoiceType", "invoiceNo", "invoiceDate", "invoiceAmount", "totalTaxAmount", "invoiceStatus", "invoiceRiskLevel", "nextEntryMarkStatus");

    /**
     * Extra fields checkRecordedInvoiceParam requires when the operate type is recorded_update or
     * recorded_revoke.
     */
    private static Set<String> RECORDED_UPDATE_REVOKE_FILEDS = Sets.newHashSet("entryMarkStatus", "mxuuid", "rzuuid");

    /**
     * Error codes passed to every RimRetryPostUtil.retryPost call in this class. It is static and
     * shared by all instances; each constructor call adds the codes from
     * DeductionUtils.getEtaxRetryErrcodes, and because it is a set, repeated additions keep one
     * copy of each code.
     */
    protected static final Set<String> COLLECT_ERRCODE = new HashSet<>(8);

    /**
     * Binds the service to an organisation and prepares the retry codes and the recording page
     * size.
     */
    public NewEtaxDeductService(Long orgId) {
        this.orgId = orgId;
        COLLECT_ERRCODE.addAll(DeductionUtils.getEtaxRetryErrcodes());
        // Example: a configured value of 1000 gives maxSizeRecorded 1000, while 0 or -5 falls back
        // to 500.
        int maxSize = InvoiceDownloadConstant.getPageSizeFromConfig(RECORDED_DEFAULT_SIZE, "recorded_size_4");
        if (maxSize <= 0) {
            this.maxSizeRecorded = RECORDED_DEFAULT_SIZE;
        } else {
            this.maxSizeRecorded = maxSize;
        }
    }

    /**
     * Convenience overload that wraps the tax number in a JSON object and runs the full login in
     * login(JSONObject).
     */
    @Override
    public JSONObject login(String taxNo) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        return this.login(param);
    }

    /**
     * 登录，需要时弹出登录页面
     *
     * @param taxNo                  纳税人识别号
     * @param operationKey           操作key
     * @param abstractFormPlugin 当前界面
     */
    @Override
    public JSONObject login(String taxNo, String operationKey, AbstractFormPlugin abstractFormPlugin) {
        // Runs the login and, on success, lets needOpenLoginPage decide from the response data
        // whether the interactive dialog is needed.
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("fpdkType", "4");
        // login(JSONObject) writes the resolved account back into param, which is why
        // param.getString("account") below holds the looked-up account even when the caller
        // supplied none.
        JSONObject loginResult = this.login(param);
        // Failures, including a missing account, are returned untouched and no dialog is opened
        // for them.
        if (!ResultContant.isSuccess(loginResult)) {
            // 其他问题
           return loginResult;
        }
        JSONObject data = loginResult.getJSONObject("data");
        if (needOpenLoginPage(data)) {
            //  弹窗
            data.put("taxNo", taxNo);
            // showLoginPage reads taxNo, account, loginWebUrl and longLinkName from this data
            // object, so the first two are copied in before it is passed on.
            data.put("account", param.getString("account"));
            // The close callback action id is "loginAfter" followed by the operation key, and the
            // calling plugin receives it when the dialog closes.
            showLoginPage(data, abstractFormPlugin, "loginAfter" + operationKey);
            // The success reply is turned into NEED_LOGIN so callers do not carry on with the
            // operation while the dialog is still open.
            loginResult.put("errcode", ErrorType.NEED_LOGIN.getCode());
            loginResult.put("description", ErrorType.NEED_LOGIN.getName());
        }
        return loginResult;
    }

    /**
     * Opens the bdm_tax_login form as a modal dialog with tax number, account, auth-check flag and
     * login URLs as custom parameters; closing it fires a CloseCallBack on the given plugin with
     * actionId.
     */
    @Override
    public void showLoginPage(JSONObject param, AbstractFormPlugin abstractFormPlugin, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdm_tax_login");
        String taxNo=param.getString("taxNo");
        showParameter.setCustomParam("taxNo",taxNo );
        String allEaccount = param.getString("account");
        // With no account from the caller it is looked up by tax number; unlike login(JSONObject),
        // a missing account here throws MsgException with the NEED_LOGIN code instead of returning
        // an error object.
        if (StringUtils.isEmpty(allEaccount)) {
            AwsFpyService service = AwsFpyService.newInstance();
            allEaccount = service.getAllEaccount(taxNo);
            if (StringUtils.isEmpty(allEaccount)) {
                throw new MsgException(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString(
                        "税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0",
                        "imc-rim-common"), taxNo));
            }
        }
        // 是否校验缴款权限 0=不校验, 1=校验
        String checkAuth = RimConfigUtils.getConfig("rim_deduction", "e_tax_check_auth");
        // A null or empty configuration value becomes "0"; any other value, such as "1", passes
        // through unchanged.
        checkAuth = Optional.ofNullable(checkAuth).filter(StringUtils::isNotEmpty).orElse("0");
        showParameter.setCustomParam("checkAuth",checkAuth);
        // operationType "2" marks an invoice download login, the same value login(JSONObject)
        // sends.
        showParameter.setCustomParam("operationType", "2");
        showParameter.setCustomParam("loginWebUrls", param.getString("loginWebUrl"));
        showParameter.setCustomParam("longLinkName", param.getString("longLinkName"));
        showParameter.setCustomParam("account", allEaccount);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(abstractFormPlugin, actionId);
        showParameter.setCloseCallBack(closeCallBack);
        abstractFormPlugin.getView().showForm(showParameter);

    }

    /**
     * Drops the cached login state for the tax number; login(JSONObject) calls this after each
     * successful login.
     */
    @Override
    public void clearLoginState(String taxNo) {
        CacheHelper.remove("e_down_login_" + taxNo);
    }

    /**
     * Validates the request, resolves the account, sends it to the bdm service
     * AllEInvoiceInputHelper.checkLogin through DispatchServiceHelper and parses the string reply.
     * A successful reply caches its skssq tax period and clears the login state. The caller's
     * param is changed in place: account, checkAuth and operationType are added.
     */
    @Override
    public JSONObject login(JSONObject param) {
        // Both validation failures return code "0103".
        if (param == null) {
            return ResultContant.createJSONObject("0103", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        String taxNo = param.getString("taxNo");
        if (StringUtils.isEmpty(taxNo)) {
            return ResultContant.createJSONObject("0103", ResManager.loadKDString("税号不能为空", "NewEtaxDeductService_2", "imc-rim-common", new Object[0]));
        }
        // When CommonUtils.getUnitTestResult yields a stored response, it is parsed and returned
        // with no account lookup and no remote call.
        String unitTestResult = CommonUtils.getUnitTestResult("Aws-", "newtax_login");
        if (StringUtils.isNotEmpty(unitTestResult)) {
            return JSONObject.parseObject(unitTestResult);
        }
        String allEaccount = param.getString("account");
        if (StringUtils.isEmpty(allEaccount)) {
            AwsFpyService service = AwsFpyService.newInstance();
            allEaccount = service.getAllEaccount(taxNo);
        }
        // Reached when the caller gave no account and the lookup found none either; the NEED_LOGIN
        // code tells callers an account must be configured.
        if (StringUtils.isEmpty(allEaccount)) {
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString(
                    "税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0",
                    "imc-rim-common"), taxNo));
        }
        param.put("account", allEaccount);
        // 是否校验缴款权限 0=不校验, 1=校验
        String checkAuth = RimConfigUtils.getConfig("rim_deduction", "e_tax_check_auth");
        checkAuth = Optional.ofNullable(checkAuth).filter(StringUtils::isNotEmpty).orElse("0");
        param.put("checkAuth",checkAuth);
        // 1=发票抵扣登录 2=发票下载登录
        param.put("operationType", "2");
        // The reply is JSON text; a blank reply becomes error "0204" below.
        String result = (String) DispatchServiceHelper.invokeBizService("imc", "bdm", "AllEInvoiceInputHelper",
                "checkLogin", new Object[]{param});
        LOGGER.info("登录结果:{},{}", taxNo, JSONObject.toJSONString(result));
        if(StringUtils.isBlank(result)){
            return ResultContant.createJSONObject("0204", ResManager.loadKDString("登录失败",
                    "NewEtaxDeductService_3", "imc-rim-common", new Object[0]));
        }
        JSONObject resultJson = JSONObject.parseObject(result);
        if (ResultContant.isSuccess(resultJson)) {
            JSONObject data = resultJson.getJSONObject("data");
            // skssq is cached only when present and non-empty, so a success without it leaves the
            // cached tax period as it was.
            if (data != null) {
                if (StringUtils.isNotEmpty(data.getString("skssq"))) {
                    DeductionConstant.cacheSkssq(taxNo, data.getString("skssq"));
                }
            } else {
                // A success with no data block is downgraded to FAIL, so the check below does not
                // clear the login state.
                resultJson.put("errcode", ErrorType.FAIL.getCode());
                resultJson.put("description", ResManager.loadKDString("返回数据为空",
                        "NewEtaxDeductService_4", "imc-rim-common", new Object[0]));
            }
        }
        //成功清空失败缓存
        if (ResultContant.isSuccess(resultJson)) {
            this.clearLoginState(taxNo);
        }
        return resultJson;

    }

    /**
     * Fetches the current tax period through /fpdk/getSkssq with retries. A null platform reply
     * gives "0202"; an exception is logged and the method returns null, so callers must handle a
     * null result.
     */
    @Override
    public JSONObject queryTaxperiod(String taxNo) {
        try {
            AwsFpyService service = AwsFpyService.newInstance();
            JSONObject param = new JSONObject();
            DeductionConstant.setUnittestFlag(param);
            param.put("request_path", "/fpdk/getSkssq");
            param.put("taxNo", taxNo);
            LOGGER.info("同步获取税期参数:{}", param);
            JSONObject resultJson = this.allEPostAppJson(service, orgId, taxNo, param);
            if (null == resultJson) {
                return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取抵扣税期失败",
                        "NewEtaxDeductService_5", "imc-rim-common", new Object[0]));
            }
            LOGGER.info("同步获取税期结果返回:{}-{}", taxNo, resultJson);
            return resultJson;
        } catch (Exception e) {
            LOGGER.error("同步获取税期失败:" + taxNo, e);
        }
        return null;
    }

    /**
     * Changes the deduction tax period via /fpdk/taxPeriod. The caller's taxPeriod is moved to the
     * key Bghskssq in the same bodyJson, so the caller's object no longer holds taxPeriod
     * afterwards.
     */
    @Override
    public JSONObject changeTaxperiod(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String taxPeriod = bodyJson.getString("taxPeriod");
        if (StringUtils.isBlank(taxPeriod)) {
            // A blank taxPeriod reuses the TAX_NO_NULL code with its own message.
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("变更后的所属期不能为空",
                    "NewEtaxDeductService_6", "imc-rim-common", new Object[0]));
        }
        bodyJson.put("Bghskssq", taxPeriod);
        bodyJson.remove("taxPeriod");

        DeductionConstant.setUnittestFlag(bodyJson);
        bodyJson.put("request_path", "/fpdk/taxPeriod");
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("变更税期失败",
                    "NewEtaxDeductService_7", "imc-rim-common", new Object[0]));
        }
        // On success the cache entry "rim_skssq" plus tax number is removed, so later readers do
        // not get the old period from it.
        if (ResultContant.isSuccess(resultJson)) {
            CacheHelper.remove("rim_skssq" + taxNo);
        }
        LOGGER.info("变更税期结果返回:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Lists invoices for a tax number, optionally merging extra passes: the refund/non-deduction
     * query (sync type 08) and, when no invoice type is given, the customs payment form query
     * (type "21"). Extra results are merged with addExtInvoice and the whole list is deduplicated.
     * A failure of the main query is returned at once, while a failed extra pass is ignored by
     * addExtInvoice. searchOpt and bodyJson are modified in place.
     */
    @Override
    public JSONObject queryInvoices(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        DeductionConstant.setUnittestFlag(bodyJson);
        JSONObject searchOpt = bodyJson.getJSONObject("searchOpt");
        if (searchOpt == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String asyncFlag = bodyJson.getString("asyncFlag");
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        //异步的暂时先直接返回，等下次重新查询
        if ("1".equals(asyncFlag)) {
            // No platform request is made here; the caller gets a success object carrying the
            // batch number from UUID.getBatchNoByTaxNo.
            JSONObject resultJson = ResultContant.createSuccessJSONObject();
            return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
        }
        String dkType = bodyJson.getString("dkType");
        String billType = bodyJson.getString("billType");
        // The flag is written into the caller's searchOpt, so it goes along with every pass below.
        searchOpt.put("filterByInvoiceDate", true);
        String invoiceType = searchOpt.getString("invoiceType");
        // 发票勾选认证状态
        String authenticateFlags = searchOpt.getString("authenticateFlags");
        String syncType = bodyJson.getString("synctype");
        //只有抵扣勾选并且不勾选未认证,或者未认证里面包含可以抵扣的时候才去调用退税/不抵扣发票查询
        boolean queryDrawback = !"1".equals(dkType) && (StringUtils.isEmpty(authenticateFlags) || authenticateFlags.contains("1") || authenticateFlags.contains("2"));
        // 查询某种票种的
        if (StringUtils.isNotEmpty(invoiceType)) {
            // Single-type branch: the result is deduplicated and returned without the customs
            // pass.
            JSONObject result = queryInvoicesByType(bodyJson, invoiceType, syncType);
            if (!ResultContant.isSuccess(result)) {
                return result;
            }
            //退税/不抵扣
            if (SYNC_TYPE_04.equals(syncType) && queryDrawback && InputInvoiceTypeEnum.allowDrawbackType(invoiceType)) {
                // Runs only for sync type 04 when queryDrawback holds and
                // InputInvoiceTypeEnum.allowDrawbackType accepts the type. It reuses bodyJson;
                // queryInvoicesByType resets its paging fields at the start of each call unless
                // notQueryPage is "1".
                JSONObject resultDrawback = queryInvoicesByType(bodyJson, invoiceType, SYNC_TYPE_08);
                addExtInvoice(result, resultDrawback);
            }
            if (result != null && !CollectionUtils.isEmpty(result.getJSONArray("data"))) {
                JSONArray dataArray = result.getJSONArray("data");
                // Records equal on invoiceNo, jkshm, customDeclarationNo, invoiceCode and
                // invoiceType collapse into one; the list is turned back into a JSONArray by
                // parsing its JSON text.
                List<JSONObject> invoiceList = DistinctUtl.getUniqueJsonObjects(dataArray.toJavaList(JSONObject.class), "invoiceNo", "jkshm", "customDeclarationNo", "invoiceCode", "invoiceType");
                if (!CollectionUtils.isEmpty(invoiceList)) {
                    result.put("data", JSONObject.parseArray(invoiceList.toString()));
                }
            }
            return result;
        }
        // 查询全部票种
        JSONObject result = queryInvoicesByType(bodyJson, invoiceType, syncType);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        // 退税/不抵扣
        if (SYNC_TYPE_04.equals(syncType) && queryDrawback) {
            JSONObject resultDrawback = queryInvoicesByType(bodyJson, invoiceType, SYNC_TYPE_08);
            addExtInvoice(result, resultDrawback);
        }
        //同步进项，海关缴款书
        if (!"0".equals(billType)) {
            // Any billType other than "0", including a missing one, adds the customs pass.
            // searchOpt is rewritten to type "21" with an empty customDeclarationNo, and that
            // change stays in the caller's bodyJson.
            invoiceType = "21";
            searchOpt.put("invoiceType", invoiceType);
            searchOpt.put("customDeclarationNo", "");
            bodyJson.put("searchOpt", searchOpt);
            JSONObject resultHgjks = queryInvoicesByType(bodyJson, invoiceType, syncType);
            addExtInvoice(result, resultHgjks);
        }
        if (result != null && !CollectionUtils.isEmpty(result.getJSONArray("data"))) {
            JSONArray dataArray = result.getJSONArray("data");
            // First pass deduplicates on invoiceNo, invoiceCode and invoiceType and stores the
            // result as a plain array.
            List<JSONObject> invoiceList = DistinctUtl.getUniqueJsonObjects(dataArray.toJavaList(JSONObject.class), "invoiceNo", "invoiceCode", "invoiceType");
            result.put("data", invoiceList.toArray());
        }

        if (result != null && !CollectionUtils.isEmpty(result.getJSONArray("data"))) {
            JSONArray dataArray = result.getJSONArray("data");
            // Second pass reads data back as a JSONArray, deduplicates on the wider key set and
            // stores a parsed JSONArray, so callers receive a JSONArray in data.
            List<JSONObject> invoiceList = DistinctUtl.getUniqueJsonObjects(dataArray.toJavaList(JSONObject.class), "invoiceNo", "jkshm", "customDeclarationNo", "invoiceCode", "invoiceType");
            if (!CollectionUtils.isEmpty(invoiceList)) {
                result.put("data", JSONObject.parseArray(invoiceList.toString()));
            }
        }
        return result;
    }

    /**
     * Appends extResult's data to result's data, creating the array when result had none. When
     * extResult is not successful, result is left unchanged, so a failed extra pass cannot turn
     * the whole query into a failure.
     */
    private void addExtInvoice(JSONObject result, JSONObject extResult) {
        if (result == null) {
            return;
        }
        if (ResultContant.isSuccess(extResult)) {
            JSONArray dataHg = extResult.getJSONArray("data");
            JSONArray data = result.getJSONArray("data");
            if (data == null) {
                data = new JSONArray();
            }
            if (!CollectionUtils.isEmpty(dataHg)) {
                data.addAll(dataHg);
            }
            result.put("data", data);
        }
    }

    /**
     * Runs one invoice query and follows the platform's paging until endFlag is not "false",
     * gathering every page into one data array. The request path depends on invoice type and sync
     * type. When notQueryPage is "1" the caller supplies the cursor and one page is fetched. The
     * returned object is the last platform reply with its data replaced by everything gathered.
     */
    private JSONObject queryInvoicesByType(JSONObject bodyJson, String invoiceType, String syncType) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        DeductionConstant.setUnittestFlag(bodyJson);
        //发票查询安全验证
        bodyJson.put("requestId", UUID.randomUUID());

        // Configuration new_disable_cache set to "1" adds disableCache true to the request.
        String disableCache = RimConfigUtils.getConfig("rim_deduction", "new_disable_cache");
        if ("1".equals(disableCache)) {
            bodyJson.put("disableCache", true);
        }
        // Without notQueryPage the cursor always starts at serialNo "" and both indexes 0,
        // discarding values left in bodyJson by an earlier call.
        boolean isNotQueryPage = "1".equals(bodyJson.getString("notQueryPage"));
        String serialNo = "";
        int dataFromIndex = 0;
        int dataIndex = 0;
        if (isNotQueryPage) {
            if (StringUtils.isNotBlank(bodyJson.getString("serialNo"))) {
                serialNo = bodyJson.getString("serialNo");
            }
            if (StringUtils.isNotBlank(bodyJson.getString("dataFromIndex"))) {
                dataFromIndex = bodyJson.getInteger("dataFromIndex");
            }
            if (StringUtils.isNotBlank(bodyJson.getString("dataIndex"))) {
                dataIndex = bodyJson.getInteger("dataIndex");
            }
        }
        bodyJson.put("serialNo", serialNo);
        bodyJson.put("dataFromIndex", dataFromIndex);
        bodyJson.put("dataIndex", dataIndex);
        bodyJson.put("clientType", "4");

        bodyJson.put("versionNo", "");
        bodyJson.put("continueFlag", Boolean.TRUE);

        AwsFpyService service = AwsFpyService.newInstance();
        JSONArray invoices = new JSONArray();
        JSONObject resultJson = null;

        // Example: type "21" with sync type 03 goes to /fpdk/query/ygxCustomBill; type "4" with
        // sync type 08 goes to /fpdk/tsgx/queryInvoices; a type other than "21" with sync type 04
        // stays on /fpdk/queryInvoice.
        String requestPath = "/fpdk/queryInvoice";
        if ("21".equals(invoiceType)) {
            requestPath = "/fpdk/customBill/query";
            if (SYNC_TYPE_03.equals(syncType)) {
                requestPath = "/fpdk/query/ygxCustomBill";
            } else if (SYNC_TYPE_08.equals(syncType) || SYNC_TYPE_09.equals(syncType)) {
                // Customs forms have no 08 or 09 path, so an empty success is returned without
                // calling the platform and addExtInvoice adds nothing.
                return ResultContant.createSuccessJSONObject(new JSONArray());
            }
        } else if (SYNC_TYPE_03.equals(syncType)) {
            requestPath = "/fpdk/query/ygxInvoices";
        } else if (SYNC_TYPE_08.equals(syncType)) {
            requestPath = "/fpdk/tsgx/queryInvoices";
        } else if (SYNC_TYPE_09.equals(syncType)) {
            requestPath = "/fpdk/tsyt/ygxInvoices";
        }
        bodyJson.put("request_path", requestPath);
        // Each pass posts through allEPostAppJson; the loop ends on failure, on a reply whose
        // endFlag is anything but "false", or after one page in notQueryPage mode.
        while (true) {
            LOGGER.info("下载发票参数:{}", bodyJson);
            resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
            if (!ResultContant.isSuccess(resultJson)) {
                // A null reply becomes "0202"; on any failure the invoices gathered from earlier
                // pages are still attached as data below.
                if (resultJson == null) {
                    resultJson = ResultContant.createJSONObject("0202", ResManager.loadKDString("下载失败",
                            "NewEtaxDeductService_8", "imc-rim-common", new Object[0]));
                }
                break;
            }
            JSONArray invoiceArray = resultJson.getJSONArray("data");
            if (!CollectionUtils.isEmpty(invoiceArray)) {
                invoices.addAll(invoiceArray);
            }
            String endFlag = resultJson.getString("endFlag");
            if ("false".equals(endFlag)) {
                // continueFlag true tells the caller more pages remain; in notQueryPage mode the
                // loop stops here and the reply still carries the serialNo and next indexes the
                // platform returned.
                resultJson.put("continueFlag", true);
                if (isNotQueryPage) {
                    break;
                }
                // Every page gets a fresh requestId, and the next cursor comes from serialNo,
                // nextDataFromIndex and nextDataIndex in this reply.
                bodyJson.put("requestId", UUID.randomUUID());

                bodyJson.put("serialNo", resultJson.getString("serialNo"));

                bodyJson.put("dataFromIndex", resultJson.get("nextDataFromIndex"));
                bodyJson.put("dataIndex", resultJson.get("nextDataIndex"));

            } else {
                // An endFlag of "true", a missing endFlag or any other value ends paging.
                resultJson.put("continueFlag", false);
                break;
            }
        }
        if (null == resultJson) {
            resultJson = ResultContant.createJSONObject("0202", ResManager.loadKDString("获取发票失败",
                    "NewEtaxDeductService_9", "imc-rim-common", new Object[0]));
        }
        //海关缴款书以缴款书号作为发票号码
        if ("21".equals(invoiceType) && !CollectionUtils.isEmpty(invoices)) {
            // Customs forms are identified by customDeclarationNo, so it is copied into invoiceNo
            // on every record, overwriting any existing invoiceNo.
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject obj = invoices.getJSONObject(i);
                obj.put("invoiceNo", obj.get("customDeclarationNo"));
            }
        }
        // 接口返回所有票种的数据，需按发票类型过滤
        boolean isFilter = !CollectionUtils.isEmpty(invoices)
                && (SYNC_TYPE_03.equals(syncType) || SYNC_TYPE_09.equals(syncType))
                && StringUtils.isNotEmpty(invoiceType)
                && !"21".equals(invoiceType);
        // For sync types 03 and 09 with a specific non-customs type, records of other types are
        // removed; with invoiceType "4", a record whose invoiceType is the number 4 also stays,
        // since getString yields "4".
        if (isFilter) {
            invoices.removeIf(s -> {
                // Each element is round-tripped through JSON text so entries stored as maps or
                // other objects are read the same way.
                JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(s));
                return !StringUtils.equals(invoiceType, invoice.getString("invoiceType"));
            });
        }
        // data is replaced by the gathered pages on success and failure alike.
        resultJson.put("data", invoices);
        LOGGER.info("下载发票返回结果:{}-{}", taxNo, resultJson);
        LOGGER.info("下载发票返回结果:[{}]{},下载数量:{}", resultJson.get("errcode"), resultJson.get("description"), invoices.size());
        return resultJson;
    }

    /**
     * Queries the current statistic table via /fpdk/dkgx/dqtjcx. On a reply with data, tjInfoArr
     * is copied to tjxx for the page and the reply is handed to updateCacheTaxperiod, which caches
     * the period only on success.
     */
    @Override
    public JSONObject getStatisticTable(JSONObject bodyJson) {
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);
        bodyJson.put("request_path", "/fpdk/dkgx/dqtjcx");
        DeductionConstant.setUnittestFlag(bodyJson);

        //勾选统计表传1代表查询所有
        String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
        // Only a null configuration becomes "1"; an empty string from configuration is sent as is,
        // unlike checkAuth in login, where empty values are also replaced.
        String allTjbb = Optional.ofNullable(config).orElse("1");
        bodyJson.put("allTjbb", allTjbb);

        LOGGER.info("查询统计表参数:{}", bodyJson);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取统计表失败",
                    "NewEtaxDeductService_10", "imc-rim-common", new Object[0]));
        }
        JSONObject data = resultJson.getJSONObject("data");
        if (data != null) {
            //为前端页面展示取的值
            data.put("tjxx", data.get("tjInfoArr"));
            updateCacheTaxperiod(taxNo, resultJson);
        }
        LOGGER.info("查询统计表返回结果:{}-{}", taxNo, resultJson);
        return resultJson;

    }

    /**
     * Generates the deduction statistic table via /fpdk/dkgx/scdktjbb. The batch number is
     * computed before the async check, so both the async reply and the synchronous reply carry it
     * through DeductionUtils.setBatchNo2Result.
     */
    @Override
    public JSONObject createStatisticTable(JSONObject bodyJson) {
        //税局接口-生成抵扣统计表
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);
        bodyJson.put("request_path", "/fpdk/dkgx/scdktjbb");
        DeductionConstant.setUnittestFlag(bodyJson);
        //勾选统计表传1代表查询所有
        String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
        String allTjbb = Optional.ofNullable(config).orElse("1");
        bodyJson.put("allTjbb", allTjbb);
        LOGGER.info("生成统计表参数:{}", bodyJson);
        //返回统计表批次号
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        String asyncFlag = bodyJson.getString("asyncFlag");
        //异步的暂时先直接返回，等下次重新查询
        if ("1".equals(asyncFlag)) {
            JSONObject resultJson = ResultContant.createSuccessJSONObject();
            return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
        }
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("生成统计表失败,请重新查询统计表",
                    "NewEtaxDeductService_11", "imc-rim-common", new Object[0]));
        }
        JSONObject data = resultJson.getJSONObject("data");
        if (data != null) {
            //为前端页面展示取的值
            data.put("tjxx", data.get("tjInfoArr"));
            updateCacheTaxperiod(taxNo, resultJson);
        }
        LOGGER.info("生成统计表返回结果:{}-{}", taxNo, resultJson);
        return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
    }

    /**
     * Cancels the statistic table via /fpdk/dkgx/qxdktjbb; unlike creation it sends no allTjbb and
     * does not touch the cached tax period.
     */
    @Override
    public JSONObject cancelStatisticTable(JSONObject bodyJson) {
        //税局接口-取消抵扣统计表
        if (ObjectUtils.isEmpty(bodyJson)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = bodyJson.getString("taxNo");
        // This success object is what the async branch returns; the synchronous branch replaces it
        // with the platform reply.
        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);
        bodyJson.put("request_path", "/fpdk/dkgx/qxdktjbb");
        DeductionConstant.setUnittestFlag(bodyJson);
        LOGGER.info("取消统计表参数:{}", bodyJson);
        //返回统计表批次号
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        String asyncFlag = bodyJson.getString("asyncFlag");
        //异步的暂时先直接返回，等下次重新查询
        if ("1".equals(asyncFlag)) {
            return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
        }
        AwsFpyService service = AwsFpyService.newInstance();
        resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("撤销统计表失败",
                    "NewEtaxDeductService_12", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("撤销统计表返回结果:{}-{}", taxNo, resultJson);
        return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
    }

    /**
     * Confirms and signs the statistic table via /fpdk/dkgx/gxConfirm, following the same async
     * and batch number pattern as createStatisticTable.
     */
    @Override
    public JSONObject confirmStatisticTable(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("request_path", "/fpdk/dkgx/gxConfirm");
        DeductionConstant.setUnittestFlag(paramJson);
        LOGGER.info("确认签名参数:{}", paramJson);
        //返回统计表批次号
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        String asyncFlag = paramJson.getString("asyncFlag");
        //异步的暂时先直接返回，等下次重新查询
        if ("1".equals(asyncFlag)) {
            return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
        }
        AwsFpyService service = AwsFpyService.newInstance();
        resultJson = allEPostAppJson(service, orgId, taxNo, paramJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("确认统计表失败",
                    "NewEtaxDeductService_13", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("统计表确认签名返回结果{}-{}", taxNo, resultJson);
        // updateCacheTaxperiod checks success itself, so a failed confirmation leaves the cache as
        // it was.
        updateCacheTaxperiod(taxNo, resultJson);
        return DeductionUtils.setBatchNo2Result(resultJson, asyncFlag, batchNo);
    }

    /**
     * Submits invoices for selection synchronously, or hands off to gxInvoicesAsyn when asyncFlag
     * is "1". The request path comes from billType and from the deduction purpose that
     * DeductionConstant.getDeductionPurpose derives from deductibleMode. A reply with errcode
     * 91300 loses its data block, customs replies get invoice numbers filled in, and the cached
     * tax period is refreshed except for refund selection.
     */
    @Override
    public JSONObject gxInvoices(JSONObject bodyJson) {
        if (null == bodyJson) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误",
                    "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = bodyJson.getJSONArray("invoices");
        // StringUtils.isBlank is applied to the array itself; a missing invoices array returns
        // "0201".
        if (StringUtils.isBlank(invoices)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误",
                    "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        String requestId = DeductionConstant.getRequestId(bodyJson);
        bodyJson.put("requestId", requestId);
        DeductionConstant.setUnittestFlag(bodyJson);
        LOGGER.info("勾选发票请求参数:{}", bodyJson);
        String asyncFlag = bodyJson.getString("asyncFlag");
        //异步勾选逻辑
        if ("1".equals(asyncFlag)) {
            // The async path receives bodyJson with requestId and the unit test flag already set.
            return gxInvoicesAsyn(bodyJson);
        }
        AwsFpyService service = AwsFpyService.newInstance();
        String requestPath = "/fpdk/dkgx/gxInvoices";
        String deductibleMode = bodyJson.getString("deductibleMode");
        // The pair's left side is the authenticate flag sent to the platform; the right side is
        // the purpose that picks the path.
        Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
        String authenticateFlag = deductionPurposePair.getLeft();
        //认证目的:1、抵扣 2、不抵扣 3、退税 -1、不满足条件的发票
        String deductionPurpose = deductionPurposePair.getRight();
        // Example: with billType "0", purpose "2" uses /fpdk/bdkgx/gxInvoices, purpose "3" uses
        // /fpdk/tsgx/gxInvoices and purpose "1" keeps /fpdk/dkgx/gxInvoices.
        if ("2".equals(deductionPurpose)) {
            requestPath = "/fpdk/bdkgx/gxInvoices";
        } else if ("3".equals(deductionPurpose)) {
            //退税
            requestPath = "/fpdk/tsgx/gxInvoices";
        }
        String billType = bodyJson.getString("billType");
        // billType "1" overrides the paths above: purpose "2" uses /fpdk/customBill/bdkgx, purpose
        // "3" is rejected with "0201", and other purposes use /fpdk/customBill/dkgx.
        if ("1".equals(billType)) {
            //海关缴款书
            requestPath = "/fpdk/customBill/dkgx";
            if ("2".equals(deductionPurpose)) {
                //不抵扣
                requestPath = "/fpdk/customBill/bdkgx";
            } else if ("3".equals(deductionPurpose)) {
                return ResultContant.createJSONObject("0201", ResManager.loadKDString("RPA不支持海关缴款书退税勾选",
                        "NewEtaxDeductService_14", "imc-rim-common", new Object[0]));
            }
        } else if ("2".equals(billType)) {
            // billType "2" is refused with DKDJ_NONSUPPORT before any request is made.
            return ResultContant.createJSONObject(ErrorType.DKDJ_NONSUPPORT);
        }
        // Integer.parseInt needs the pair's left side to be numeric text; null or other text
        // throws NumberFormatException.
        bodyJson.put("authenticateFlag", Integer.parseInt(authenticateFlag));
        bodyJson.put("request_path", requestPath);
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, bodyJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("勾选发票失败",
                    "NewEtaxDeductService_15", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("勾选发票返回结果:{}-{}", taxNo, resultJson);
        //错误码91300时将data属性删除
        if ("91300".equals(resultJson.getString("errcode"))) {
            // The data block is removed only for errcode 91300; other error replies keep theirs.
            resultJson.remove("data");
        }

        // 单号为空的数据以海关缴款书号显示
        if ("1".equals(billType)) {
            // Both the success and the fail lists are patched so entries without an invoiceNo show
            // their customDeclarationNo.
            JSONObject data = resultJson.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                handleInvoiceNo(data.getJSONArray("success"));
                handleInvoiceNo(data.getJSONArray("fail"));
            }
        }
        // 退税勾选不更新缓存的税期
        if (!"3".equals(deductionPurpose)) {
            // Purpose "3" skips this, so a refund selection does not overwrite the cached
            // deduction tax period.
            updateCacheTaxperiod(taxNo, resultJson);
        }

        return resultJson;
    }

    /**
     * 异步勾选
     *
     * @param paramJson 初始参数
     */
    @Override
    public JSONObject gxInvoicesAsyn(JSONObject paramJson) {
        //1.封装参数，调用rpa提交接口
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误",
                    "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        // Each invoice is reduced to the fields the message-type request needs; invoices missing
        // required fields or lacking an accepted non-deduction reason are dropped without error.
        // The remaining list is posted with the account under msg_etax_duduct_apply, or
        // msg_etax_customs_duduct_apply for customs forms; gxInvoicesQuery reads the matching
        // query message types.
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (org.apache.commons.collections.CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误",
                    "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String deductibleMode = paramJson.getString("deductibleMode");
        Pair<String, String> deductionPurposePair = DeductionConstant.getDeductionPurpose(deductibleMode);
        //认证标志:1、勾选抵扣 2、勾选不抵扣 3、退税
        String authenticateFlag = deductionPurposePair.getLeft();
        //认证目的:1、抵扣 2、不抵扣 3、退税
        String deductionPurpose = deductionPurposePair.getRight();
        //发票类型,0:增值税发票 1：海关缴款书
        String billType = paramJson.getString("billType");
        List<JSONObject> invoiceList = new ArrayList<>(1);
        // billType "2" is refused with DKDJ_NONSUPPORT; any value other than "1" and "2",
        // including null, is handled as VAT invoices.
        if ("2".equals(billType)) {
            return ResultContant.createJSONObject(ErrorType.DKDJ_NONSUPPORT);
        }
        if ("1".equals(billType)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                JSONObject jsonInvoiceParam = new JSONObject();
                String customDeclarationNo = jsonObject.getString("customDeclarationNo");
                //过滤掉必填字段为空的海关缴款书
                if (!(checkHaveNullRpa(CUSTOM_FILEDS, jsonObject))) {
                    // checkNotDeductReason may put notDeductibleType and notDeductibleText into
                    // jsonInvoiceParam before the fixed fields are copied; a false result skips
                    // the invoice.
                    if (!checkNotDeductReason(deductibleMode, jsonObject, jsonInvoiceParam, customDeclarationNo)) {
                        continue;
                    }
                    jsonInvoiceParam.put("customDeclarationNo", customDeclarationNo);
                    jsonInvoiceParam.put("invoiceDate", jsonObject.getString("invoiceDate"));
                    jsonInvoiceParam.put("effectiveTaxAmount", jsonObject.getString("effectiveTaxAmount"));
                    jsonInvoiceParam.put("totalTaxAmount", jsonObject.getString("totalTaxAmount"));
                    invoiceList.add(jsonInvoiceParam);
                }

            }
        } else {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                JSONObject jsonInvoiceParam = new JSONObject();
                String invoiceCode = jsonObject.getString("invoiceCode");
                String invoiceNo = jsonObject.getString("invoiceNo");
                //过滤掉必填字段为空的增值税发票
                if (!(checkHaveNullRpa(NOT_CUSTOM_FILEDS, jsonObject))) {
                    if (!checkNotDeductReason(deductibleMode, jsonObject, jsonInvoiceParam, CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo))) {
                        continue;
                    }
                    jsonInvoiceParam.put("salerName", jsonObject.getString("salerName"));
                    jsonInvoiceParam.put("salerTaxNo", jsonObject.getString("salerTaxNo"));
                    // invoiceType is in NOT_CUSTOM_FILEDS, so it is non-blank here, but
                    // Integer.valueOf still needs numeric text.
                    jsonInvoiceParam.put("invoiceType", Integer.valueOf(jsonObject.getString("invoiceType")));
                    jsonInvoiceParam.put("invoiceCode", invoiceCode);
                    jsonInvoiceParam.put("etaxInvoiceNo", jsonObject.getString("etaxInvoiceNo"));
                    jsonInvoiceParam.put("invoiceNo", invoiceNo);
                    jsonInvoiceParam.put("invoiceDate", jsonObject.getString("invoiceDate"));
                    jsonInvoiceParam.put("invoiceAmount", jsonObject.getString("invoiceAmount"));
                    jsonInvoiceParam.put("effectiveTaxAmount", jsonObject.getString("effectiveTaxAmount"));
                    jsonInvoiceParam.put("totalTaxAmount", jsonObject.getString("totalTaxAmount"));
                    invoiceList.add(jsonInvoiceParam);
                }

            }
        }
        // 如果invoiceList为空，则提前返回，不调用rpa接口
        if (org.apache.commons.collections.CollectionUtils.isEmpty(invoiceList)) {
            // When every invoice was filtered out, "0201" is returned and no request is sent.
            LOGGER.info("不存在满足条件调用rpa异步勾选的发票数据");
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("不存在满足条件调用rpa异步勾选的发票数据",
                    "NewEtaxDeductService_50", "imc-rim-common", new Object[0]));
        }


        LOGGER.info("rpa异步勾选提交，申请参数:{}", paramJson);
        AwsFpyService service = AwsFpyService.newInstance();
        // The account is looked up here on every call; an account inside paramJson is not read.
        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            // 账号为空
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString(
                    "税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0",
                    "imc-rim-common"), taxNo));
        }

        // Header map for postAppJsonByTenant: a new reqid per call plus the tax number.
        Map<String, Object> params = new HashMap<>(8);
        params.put("reqid", UUID.getReqid());
        params.put("taxNo", taxNo);
        // 2.调用rpa提交接口
        JSONObject body = new JSONObject();
        body.put("account", allEaccount);
        body.put("authenticateFlag", Integer.valueOf(authenticateFlag));
        //认证目的:1、抵扣 2、不抵扣 3、退税
        body.put("deductionPurpose", deductionPurpose);
        body.put("invoices", invoiceList);
        // body_encrypt is set to "1" in the body, and the call below passes true as its last
        // argument.
        body.put("body_encrypt", "1");
        String msgType = "msg_etax_duduct_apply";
        if ("1".equals(billType)) {
            msgType = "msg_etax_customs_duduct_apply";
        }
        JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("rpa异步勾选提交，请求失败",
                    "NewEtaxDeductService_40", "imc-rim-common", new Object[0]));
        }

        LOGGER.info("rpa异步勾选提交，返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Fetches the result of an async selection batch by batchNo, using the customs query message
     * type when billType is "1". Success entries without a taxPeriod receive the batch-level
     * taxPeriod from the reply.
     */
    @Override
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        // 1.参数校验
        String taxNo = bodyJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String batchNo = bodyJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // billType is required here, unlike the apply step, where a missing value means VAT
        // invoices.
        String billType = bodyJson.getString("billType");
        if (StringUtils.isBlank(billType)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        LOGGER.info("开始查询rpa异步勾选结果-申请参数:批次号{}，税号，{}，billType：{}", batchNo, taxNo, billType);
        // 2. 调用接口获取批次结果
        // 2.1  封装参数
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        JSONObject body = new JSONObject();
        body.put("batchNo", batchNo);
        body.put("body_encrypt", "1");
        AwsFpyService service = AwsFpyService.newInstance();
        String msgType = "msg_etax_duduct_query";
        if ("1".equals(billType)) {
            msgType = "msg_etax_customs_duduct_query";
        }
        //  2.2 调用接口获取批次结果
        JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("查询rpa异步勾选结果，请求失败",
                    "NewEtaxDeductService_41", "imc-rim-common", new Object[0]));
        }
        // 纳税期为空的发票使用返回结果中的纳税期
        if (resultJson != null) {
            JSONObject data = resultJson.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                handleTaxPeriod(data.getJSONArray("success"), data.getString("taxPeriod"));
            }
        }
        LOGGER.info("查询rpa异步勾选结果，发票类型：{}， 返回结果:{}-{}", billType, taxNo, resultJson);
        return resultJson;
    }

    /**
     * Copies the batch tax period into entries whose own taxPeriod is blank; does nothing when the
     * list is empty or the batch period is blank, and skips null entries.
     */
    private void handleTaxPeriod(JSONArray invoices, String taxPeriod) {
        if ((!CollectionUtils.isEmpty(invoices)) && StringUtils.isNotBlank(taxPeriod)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                if (invoice != null) {
                    String taxPeriod1 = invoice.getString("taxPeriod");
                    if (!StringUtils.isNotBlank(taxPeriod1)) {
                        invoice.put("taxPeriod", taxPeriod);
                    }
                }

            }

        }
    }


    /**
     * 单号为空的数据以海关缴款书号代替，前端页面展示时以海关缴款书号显示
     *
     * @param invoices 接口返回结果
     */
    private void handleInvoiceNo(JSONArray invoices) {
        if (!CollectionUtils.isEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                if (invoice != null) {
                    String invoiceNo = invoice.getString("invoiceNo");
                    // Only empty invoice numbers are replaced; existing ones are kept, unlike the
                    // unconditional copy in queryInvoicesByType.
                    if (StringUtils.isEmpty(invoiceNo)) {
                        invoice.put("invoiceNo", invoice.getString("customDeclarationNo"));
                    }
                }
            }
        }
    }

    /**
     * Uses sync type 03 by default.
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType) {
        return queryHistoryStatistics(taxNo, taxPeriod, invoiceType, SYNC_TYPE_03);
    }

    /**
     * Builds a fresh query body for one period and runs it through queryInvoices. taxPeriod is
     * expected as yyyy-MM; it goes unchanged into synccondition and reformatted as yyyyMM into
     * searchOpt.taxPeriod. With no billType in the body, an empty invoiceType also triggers the
     * customs pass in queryInvoices.
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType, String synctype) {
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONObject bodyJson = new JSONObject();
        bodyJson.put("taxNo", taxNo);
        bodyJson.put("synccondition", taxPeriod);
        bodyJson.put("currentOrgId", 0);
        bodyJson.put("jksbz", 1);
        bodyJson.put("synctype", synctype);
        JSONObject searchOpt = new JSONObject();
        Date startTime = DateUtils.stringToDate(taxPeriod, "yyyy-MM");
        searchOpt.put("invoiceType", invoiceType);
        searchOpt.put("taxPeriod", DateUtils.format(startTime, "yyyyMM"));
        bodyJson.put("searchOpt", searchOpt);
        // No asyncFlag is set, so queryInvoices runs the query synchronously.
        return queryInvoices(bodyJson);
    }

    /**
     * Combines the history statistic table with the period's invoices. When queryStatistics is
     * true the table is fetched first and a failure returns at once; then the invoices come from
     * the two-argument overload, and on success the table's tjxx, tjInfoArr and tjInfo are copied
     * onto the invoice result.
     */
    @Override
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean queryStatistics) {
        JSONObject resultJson = null;
        if (queryStatistics) {
            resultJson = this.queryHistoryStatisticsTable(taxNo, taxPeriod);
            if (!ResultContant.isSuccess(resultJson)) {
                return resultJson;
            }
        }
        JSONObject invoiceResult = this.queryHistoryStatistics(taxNo, taxPeriod);
        if (!ResultContant.isSuccess(invoiceResult)) {
            return invoiceResult;
        }
        if (resultJson != null && invoiceResult != null) {
            JSONObject data = resultJson.getJSONObject("data");
            // tjxx is read first and tjInfoArr is used when it is empty;
            // queryHistoryStatisticsTable adds no tjxx, so unless the platform returns one the
            // list comes from tjInfoArr.
            JSONArray statistics = data.getJSONArray("tjxx");
            if (CollectionUtils.isEmpty(statistics)) {
                statistics = data.getJSONArray("tjInfoArr");
            }
            // The same array is stored under both tjxx and tjInfoArr.
            invoiceResult.put("tjxx", statistics);
            invoiceResult.put("tjInfoArr", statistics);
            invoiceResult.put("tjInfo", data.get("tjInfo"));
        }
        return invoiceResult;
    }

    /**
     * Queries a past period's statistic table via /fpdk/dkgx/wqtjcx with retries, returning "0202"
     * when the reply is null.
     */
    @Override
    public JSONObject queryHistoryStatisticsTable(String taxNo, String taxPeriod) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        // The tax period has its hyphens removed before sending, so yyyy-MM input becomes yyyyMM.
        param.put("request_path", "/fpdk/dkgx/wqtjcx");
        // 需要去掉-格式
        param.put("taxPeriod", taxPeriod.replace("-", ""));
        //勾选统计表传1代表查询所有
        String config = RimConfigUtils.getConfig("rim_deduction", "all_tjbb");
        String allTjbb = Optional.ofNullable(config).orElse("1");
        param.put("allTjbb", allTjbb);
        LOGGER.info("查询历史统计表参数{}", param);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = this.allEPostAppJson(service, orgId, taxNo, param);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("查询历史统计表失败",
                    "NewEtaxDeductService_16", "imc-rim-common", new Object[0]));
        }

        LOGGER.info("查询历史统计表返回结果{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Applies for a full download of input and output invoices with message type
     * new_fpdk_fullInvoiceDownloadApply, retried on COLLECT_ERRCODE codes. The account is looked
     * up and written into paramJson without an emptiness check, and the reply is returned with no
     * null fallback, unlike downFullInvoice.
     */
    @Override
    public JSONObject applyFullInvoice(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("请确认当前企业税号软证书配置是否正确",
                    "NewEtaxDeductService_17", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("申请下载进销项发票参数:{}", paramJson);

        AwsFpyService service = AwsFpyService.newInstance();
        String account = service.getAllEaccount(taxNo);
        paramJson.put("account", account);
        // checkAuthenticateFlag defaults to "0" when missing or empty; a caller value is kept.
        if(StringUtils.isEmpty(paramJson.getString("checkAuthenticateFlag"))){
            paramJson.put("checkAuthenticateFlag","0");
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        // When websocket_config_name is configured for the tax number, its value is sent as "name"
        // in the header map.
        String nameConfig = ImcConfigUtil.getValue("websocket_config_name", taxNo);
        if (StringUtils.isNotEmpty(nameConfig)) {
            params.put("name", nameConfig);
        }
        // Defaults of 3 attempts and a sleep time of 3000 apply when configuration gives none; the
        // same keys drive every retry in this class.
        int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
        int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");
        JSONObject resultJson = RimRetryPostUtil.retryPost(() -> service.postAppJsonByTenant(
                "new_fpdk_fullInvoiceDownloadApply", orgId, paramJson, params, taxNo), COLLECT_ERRCODE,
                retryTime, sleepTime);

        LOGGER.info("申请下载进销项发票返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Fetches the result of a full download application by batchNo via
     * new_fpdk_fullInvoiceDownloadQuery, with retries and "0202" on a null reply.
     */
    @Override
    public JSONObject downFullInvoice(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("请确认当前企业税号软证书配置是否正确",
                    "NewEtaxDeductService_17", "imc-rim-common", new Object[0]));
        }
        String batchNo = paramJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("批次号不能为空",
                    "NewEtaxDeductService_23", "imc-rim-common", new Object[0]));
        }
        // A new requestId is written into paramJson on each call.
        paramJson.put("requestId", UUID.randomUUID());

        LOGGER.info("下载进销项发票参数-异步:{}", paramJson);

        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        String nameConfig = ImcConfigUtil.getValue("websocket_config_name", taxNo);
        if (StringUtils.isNotEmpty(nameConfig)) {
            params.put("name", nameConfig);
        }

        AwsFpyService service = AwsFpyService.newInstance();
        int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
        int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");
        JSONObject resultJson = RimRetryPostUtil.retryPost(() -> service.postAppJsonByTenant("new_fpdk_fullInvoiceDownloadQuery", orgId, paramJson, params, taxNo), COLLECT_ERRCODE, retryTime, sleepTime);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取全量发票失败",
                    "NewEtaxDeductService_19", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("新电子平台全量发票下载结果返回-异步:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    // 同步下载全量发票
    public JSONObject downFullInvoiceSync(JSONObject bodyParam) {
        // Downloads full invoices synchronously through /fpdk/queryFullInvoices, or
        // /fpdk/customBill/queryFull for the HGJKS type. When newetax_cut_flag is "1" and the span
        // reaches newetax_cut_days, the range is split with DateUtils.cutTimeRange and one request
        // goes out per segment, gathering all data. A failing segment stops the loop and its reply
        // is returned with the data gathered so far.
        String taxNo = bodyParam.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("请确认当前企业税号软证书配置是否正确",
                    "NewEtaxDeductService_17", "imc-rim-common", new Object[0]));
        }
        //是否按时间分段查询
        boolean isCut = "1".equals(RimConfigUtils.getConfig("rim_deduction",  "newetax_cut_flag"));
        AwsFpyService service = AwsFpyService.newInstance();
        bodyParam.put("request_path", "/fpdk/queryFullInvoices");
        // 发票查询安全验证
        bodyParam.put("requestId", UUID.randomUUID());
        JSONObject searchOpt = bodyParam.getJSONObject("searchOpt");
        if (ObjectUtils.isEmpty(searchOpt)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("查询参数不能为空",
                    "NewEtaxDeductService_18", "imc-rim-common", new Object[0]));
        }
        Date startDate = searchOpt.getDate("startTime");
        Date endDate = searchOpt.getDate("endTime");
        String invoiceType = searchOpt.getString("invoiceType");
        //海关缴款书,地址需要改变
        if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {
            bodyParam.put("request_path", "/fpdk/customBill/queryFull");
        }
        //超过该天数时分段查询
        int maxDays = InvoiceDownloadConstant.getPageSizeFromConfig(20, "newetax_cut_days");
        int cutNum = InvoiceDownloadConstant.getPageSizeFromConfig(3, "newetax_cut_num");
        // cutNum is capped at maxDays. Example: the defaults 20 and 3 stay as they are; a
        // configured cutNum of 30 with maxDays 20 drops to 20.
        if(cutNum>maxDays){
            cutNum=maxDays;
        }
        // between is only consulted when isCut is true, because the condition below tests isCut
        // first.
        long between = DateUtils.daysBetween(endDate, startDate);
        JSONObject resultJson = null;
        if (isCut && between >= maxDays) {
            JSONArray invoices = new JSONArray();
            //分段
            Map<Date, Date> dateDateMap = DateUtils.cutTimeRange(startDate, endDate, cutNum);
            // Each segment rewrites startTime and endTime in the caller's searchOpt, so afterwards
            // it holds the last segment's range; each segment also gets a fresh requestId.
            for (Map.Entry<Date, Date> dateDateEntry : dateDateMap.entrySet()) {
                // 发票查询安全验证
                bodyParam.put("requestId", UUID.randomUUID());
                searchOpt.put("startTime", DateUtils.format(dateDateEntry.getKey()));
                searchOpt.put("endTime", DateUtils.format(dateDateEntry.getValue()));
                bodyParam.put("searchOpt",searchOpt);
                resultJson = allEPostAppJson(service, orgId, taxNo, bodyParam);
                LOGGER.info("新电子平台全量发票下载结果返回:{}-{}", taxNo, resultJson);
                // A failure ends the loop and later segments are not requested.
                if(!ResultContant.isSuccess(resultJson)){
                    break;
                }
                JSONArray invoiceArray = resultJson.getJSONArray("data");
                if(!CollectionUtils.isEmpty(invoiceArray)){
                    invoices.addAll(invoiceArray);
                }
            }
            // When the last reply was null, the gathered data is discarded and "0202" is returned
            // below; otherwise that reply's data is replaced by all segments gathered.
            if (resultJson != null) {
                resultJson.put("data",invoices);
            }
        } else {
            resultJson = allEPostAppJson(service, orgId, taxNo, bodyParam);
            LOGGER.info("新电子平台全量发票下载结果返回:{}-{}", taxNo, resultJson);
        }
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取全量发票失败",
                    "NewEtaxDeductService_19", "imc-rim-common", new Object[0]));
        }

        return resultJson;
    }

    /**
     * Queries the refund statistic table via /fpdk/tsgx/querytsytb with isComfirm "2".
     */
    @Override
    public JSONObject getDrawbackStatisticTable(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("isComfirm", "2");
        paramJson.put("request_path", "/fpdk/tsgx/querytsytb");
        // taxPeriod is overwritten with the current month as yyyyMM, replacing any value from the
        // caller.
        paramJson.put("taxPeriod", DateUtils.format(new Date(), "yyyyMM"));
        DeductionConstant.setUnittestFlag(paramJson);
        LOGGER.info("查询退税统计表参数:{}", paramJson);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, paramJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("获取退税统计表失败",
                    "NewEtaxDeductService_20", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("查询退税统计表返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Confirms the refund statistic table via /fpdk/tsgx/tsytComfirm; the cached tax period is not
     * updated.
     */
    @Override
    public JSONObject drawbackStatisticConfirm(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("request_path", "/fpdk/tsgx/tsytComfirm");
        DeductionConstant.setUnittestFlag(paramJson);
        LOGGER.info("确认退税统计表参数:{}", paramJson);
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = allEPostAppJson(service, orgId, taxNo, paramJson);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("确认退税统计表失败",
                    "NewEtaxDeductService_21", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("确认退税统计表返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Applies for invoice file downloads with new_fpdk_inputDownloadFileApply. Only the invoices
     * array is sent as the body, as JSON text, while the account travels in the header map; the
     * last argument is false here, unlike most message calls in this class.
     */
    @Override
    public JSONObject applyInvoiceFile(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (StringUtils.isBlank(invoices)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误",
                    "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("文件下载申请参数:{}", paramJson);
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        String nameConfig = ImcConfigUtil.getValue("websocket_config_name", taxNo);
        if (StringUtils.isNotEmpty(nameConfig)) {
            params.put("name", nameConfig);
        }
        AwsFpyService service = AwsFpyService.newInstance();
        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            // 账号为空
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString(
                    "税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0",
                    "imc-rim-common"), taxNo));
        }
        params.put("account", allEaccount);
        JSONObject resultJson = service.postAppJsonByTenant("new_fpdk_inputDownloadFileApply", orgId, JSON.toJSONString(invoices), params, taxNo, false);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("文件下载申请失败",
                    "NewEtaxDeductService_22", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("申请文件下载返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Fetches file download results by batchNo; the whole paramJson is the body, sent through the
     * five-argument postAppJsonByTenant with the optional websocket name in the header map.
     */
    @Override
    public JSONObject downInvoiceFile(JSONObject paramJson) {
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String batchNo = paramJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("批次号不能为空",
                    "NewEtaxDeductService_23", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("文件下载参数:{}", paramJson);
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        String nameConfig = ImcConfigUtil.getValue("websocket_config_name", taxNo);
        if (StringUtils.isNotEmpty(nameConfig)) {
            params.put("name", nameConfig);
        }
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = service.postAppJsonByTenant("new_fpdk_inputDownloadFileQuery", orgId, paramJson, params, taxNo);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("文件下载失败",
                    "NewEtaxDeductService_24", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("文件下载返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * Caches the tax period from a successful reply's data, read by CommonUtils.getJsonValue from
     * taxPeriod or skssq. A failed reply, a blank tax number or a missing data block leaves the
     * cache untouched, and DeductionConstant.updateSkssq must also return true for the tax number
     * before cacheSkssq runs.
     */
    private void updateCacheTaxperiod(String taxNo, JSONObject reslut) {
        if (!ResultContant.isSuccess(reslut) || StringUtils.isEmpty(taxNo)) {
            return;
        }
        JSONObject data = reslut.getJSONObject("data");
        if (data == null) {
            return;
        }
        String skssq = CommonUtils.getJsonValue(data, String.class, true, "taxPeriod", "skssq");
        if (StringUtils.isNotEmpty(skssq) && DeductionConstant.updateSkssq(taxNo)) {
            DeductionConstant.cacheSkssq(taxNo, skssq);
        }
    }

    /**
     * Submits invoice recording changes: each invoice is mapped by createRecordedInvoiceParam and
     * posted with the account and the target nextEntryMarkStatus. It does not run
     * checkRecordedInvoiceParam itself. operateType recorded_update or recorded_revoke selects
     * msg_new_fprz_recorded_update; any other non-blank value uses the commit message type.
     */
    @Override
    public JSONObject recordedCommit(JSONObject paramJson) {
        LOGGER.info("rpa-发票入账申请，初始参数:{}", paramJson);
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误",
                    "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        String operateType = paramJson.getString("operateType");
        if (StringUtils.isBlank(operateType)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误",
                    "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String nextEntryMarkStatus = paramJson.getString("nextEntryMarkStatus");
        if (StringUtils.isBlank(nextEntryMarkStatus)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("入账状态不能为空",
                    "NewEtaxDeductService_25", "imc-rim-common", new Object[0]));
        }
        //发票参数
        JSONArray invoices = paramJson.getJSONArray("invoices");
        if (StringUtils.isBlank(invoices)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误",
                    "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        //转list
        JSONArray convertInvoices = new JSONArray(invoices.size());
        // Each source invoice maps to one converted entry, in the same order.
        for (int i = 0; i < invoices.size(); i++) {
            //单据参数转rpa参数
            convertInvoices.add(createRecordedInvoiceParam(invoices.getJSONObject(i)));
        }
        //2.封装参数，调用rpa接口
        //2.1 封装公共参数
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        AwsFpyService service = AwsFpyService.newInstance();
        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            // 账号为空
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString(
                    "税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0",
                    "imc-rim-common"), taxNo));
        }

        //2.2 封装请求实体参数json
        JSONObject body = new JSONObject();
        body.put("account", allEaccount);
        body.put("nextEntryMarkStatus", nextEntryMarkStatus);
        body.put("invoices", convertInvoices);


        LOGGER.info("rpa-发票入账申请，请求头：{}， body参数:{}", params, body);
        //2.3 调用aws通用接口提交数据
        String msgType = "msg_new_fprz_recorded_commit";
        if ("recorded_update".equals(operateType) || "recorded_revoke".equals(operateType)) {
            msgType = "msg_new_fprz_recorded_update";
        }
        //参数需要加密
        JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("发票入账状态提交，请求失败",
                    "NewEtaxDeductService_26", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("发票入账状态提交，返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    // 查询状态
    @Override
    public JSONObject queryRecordedCommitResult(JSONObject param) {
        // Fetches a recording batch result by batchNo. operateType "06" selects the update query
        // message; any other value, including null, queries commit results. These codes differ
        // from recordedCommit, which matches on recorded_update and recorded_revoke.
        String taxNo = param.getString("taxNo");
        // 参数校验
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String batchNo = param.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        //操作类型
        String operateType = param.getString("operateType");


        LOGGER.info("开始查询发票入账提交/调整结果-申请参数:批次号{}，税号，{}，操作类型：{}", batchNo, taxNo, operateType);
        // 2. 调用接口获取批次结果
        // 2.1  封装参数
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());
        JSONObject body = new JSONObject();
        body.put("batchNo", batchNo);
        AwsFpyService service = AwsFpyService.newInstance();
        String msgType = "msg_new_fprz_recorded_commit_query";
        if ("06".equals(operateType)) {
            msgType = "msg_new_fprz_recorded_update_query";
        }
        //  2.2 调用接口获取批次结果
        JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("查询发票入账提交结果，请求失败",
                    "NewEtaxDeductService_27", "imc-rim-common", new Object[0]));
        }

        LOGGER.info("查询发票入账提交结果，操作类型：{}， 返回结果:{}-{}", operateType, taxNo, resultJson);
        return resultJson;
    }

    /**
     * Validates one invoice for recording and returns "0202" naming the invoice on the first rule
     * that fails, or a success object. Rules run in this order: VAT type, date format flag,
     * in-progress status, target status, recording time, commit field completeness, then
     * update/revoke fields.
     */
    @Override
    public JSONObject checkRecordedInvoiceParam(JSONObject param, String operateType) {
        String nextEntryMarkStatus = param.getString("nextEntryMarkStatus");
        String dateRegError = param.getString("dateRegError");
        String invoiceNo = param.getString("invoiceNo");
        String taxRecordedTime = param.getString("taxRecordedTime");
        // A missing invoiceType is mapped as "0" through InputInvoiceTypeEnum for the VAT check
        // below.
        Integer awsInvoiceType = param.getInteger("invoiceType");
        // codeGroup from CommonUtils.getInvoiceCodeNoGroup identifies the invoice in every error
        // message.
        String codeGroup = CommonUtils.getInvoiceCodeNoGroup(param.getString("invoiceCode"), invoiceNo);
        //是否是增值税
        if (!InputInvoiceTypeEnum.isVatType(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType != null ? String.valueOf(awsInvoiceType) : "0"))) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，该发票类型不支持入账操作，当前只支持增值税发票入账",
                    "NewEtaxDeductService_51", "imc-rim-common", new Object[0]), codeGroup));
        }
        //日期格式不符合要求时直接报错
        if ("1".equals(dateRegError)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，日期格式错误，请对照需求文档检查",
                    "NewEtaxDeductService_52", "imc-rim-common", new Object[0]), codeGroup));
        }
        //入账处理中的发票不能发起入账申请
        String preTaxRecordedStatus = param.getString("preTaxRecordedStatus");
        if ("11".equals(preTaxRecordedStatus)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，入账处理中的发票不能发起入账申请",
                    "RecordedConstant_9", "imc-rim-common", new Object[0]), codeGroup));
        }
        //入账用途不能为空
        if (kd.imc.rim.common.utils.StringUtils.isBlank(nextEntryMarkStatus)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，税局入账用途不能为空",
                    "RecordedConstant_2", "imc-rim-common", new Object[0]), codeGroup));
        }
        // Target status "02" or "03" needs a recording time; other statuses may omit it.
        if (("02".equals(nextEntryMarkStatus) || "03".equals(nextEntryMarkStatus)) && StringUtils.isBlank(taxRecordedTime)) {
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，新电子税局平台，税局入账时间不能为空",
                    "RecordedConstant_3", "imc-rim-common", new Object[0]), codeGroup));
        }
        // Both dates must be present for the range check. The recording time has day precision and
        // the invoice date is truncated to its day, so recording on the invoice day or on today
        // passes, while the day before the invoice date or tomorrow fails. A null parsed
        // invoiceDate skips the lower bound.
        if (StringUtils.isNotBlank(taxRecordedTime) && kd.imc.rim.common.utils.StringUtils.isNotBlank(param.getString("invoiceDate"))) {
            //税局入账时间不能早于开票日期，也不能晚于当前日期
            Date invoiceDate = DateUtils.stringToDate(param.getString("invoiceDate"), "yyyy-MM-dd HH:mm:ss");
            Date taxRecordedTimeDate = DateUtils.stringToDate(taxRecordedTime, "yyyy-MM-dd");
            //位于发票开票日期之前
            if (null != invoiceDate && DateUtils.compare(taxRecordedTimeDate, DateUtils.trunc(invoiceDate)) < 0) {
                return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s，发票的入账时间小于开票日期",
                        "RecordedConstant_10", "imc-rim-common", new Object[0]), codeGroup));
            }
            //位于当前日期之后
            Date now = new Date();
            if ((taxRecordedTimeDate).compareTo(DateUtils.trunc(now)) > 0) {
                return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("发票：%1$s的税局入账时间大于当前日期",
                        "RecordedConstant_13", "imc-rim-common", new Object[0]), codeGroup));
            }
        }
        //检查入账提交字段完整性
        if (checkHaveNullRpa(RECORDED_COMMIT_FILEDS, param)) {
            // The nine commit fields include invoiceStatus and nextEntryMarkStatus; null or a
            // blank string in any of them fails.
            return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("新电子税务平台，发票%1$s 入账所需字段不完整，请前往“发票归集管理-进项发票关键要素同步”手工下载后重试。",
                    "RecordedConstant_7", "imc-rim-common", new Object[0]), codeGroup));
        }
        //校验发票调整参数完整性
        if ("recorded_update".equals(operateType) || "recorded_revoke".equals(operateType)) {
            // Update and revoke additionally need the old entryMarkStatus, mxuuid and rzuuid.
            if (checkHaveNullRpa(RECORDED_UPDATE_REVOKE_FILEDS, param)) {
                return ResultContant.createJSONObject("0202", String.format(ResManager.loadKDString("新电子税务平台，发票%1$s 入账更新或入账撤销所需字段不完整。",
                        "RecordedConstant_8", "imc-rim-common", new Object[0]), codeGroup));
            }
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 创建发票入账参数
     *
     * @param param 发票信息
     * @return json
     */
    @Override
    public JSONObject createRecordedInvoiceParam(JSONObject param) {
        // taxRecordedTime is sent as entryMarkDate, and invoiceType and invoiceStatus are
        // converted with getInteger. entryMarkStatus, mxuuid and rzuuid are added only when
        // non-blank, so a plain commit request omits them.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("buyerTaxNo", param.getString("buyerTaxNo"));
        jsonObject.put("salerName", param.getString("salerName"));
        jsonObject.put("salerTaxNo", param.getString("salerTaxNo"));
        jsonObject.put("invoiceType", param.getInteger("invoiceType"));
        jsonObject.put("invoiceCode", param.getString("invoiceCode"));
        jsonObject.put("etaxInvoiceNo", param.getString("etaxInvoiceNo"));
        jsonObject.put("invoiceNo", param.getString("invoiceNo"));
        jsonObject.put("invoiceDate", param.getString("invoiceDate"));
        jsonObject.put("invoiceAmount", param.getString("invoiceAmount"));
        jsonObject.put("totalTaxAmount", param.getString("totalTaxAmount"));
        jsonObject.put("invoiceStatus", param.getInteger("invoiceStatus"));
        jsonObject.put("invoiceRiskLevel", param.getString("invoiceRiskLevel"));
        jsonObject.put("entryMarkDate", param.getString("taxRecordedTime"));
        if (StringUtils.isNotBlank(param.getString("entryMarkStatus"))) {
            //更新操作旧的入账标记
            jsonObject.put("entryMarkStatus", param.getString("entryMarkStatus"));
        }
        if (StringUtils.isNotBlank(param.getString("mxuuid"))) {
            jsonObject.put("mxuuid", param.getString("mxuuid"));
        }
        if (StringUtils.isNotBlank(param.getString("rzuuid"))) {
            jsonObject.put("rzuuid", param.getString("rzuuid"));
        }
        return jsonObject;
    }

    /**
     * Applies only to deductible modes "4" and "-4": notDeductibleType must be in
     * NOT_DEDUCTIBLE_TYPE, otherwise false drops the invoice, and an accepted type is written as
     * an integer into jsonInvoiceParam. Other modes return true and add nothing.
     */
    private boolean checkNotDeductReason(String deductibleMode, JSONObject jsonObject,
                                         JSONObject jsonInvoiceParam, String invoiceNo) {
        // 过滤出不抵扣的数据需要判断不抵扣原因
        if ("4".equals(deductibleMode) || "-4".equals(deductibleMode)) {
            String notDeductibleType = jsonObject.getString("notDeductibleType");
            if (StringUtils.isBlank(notDeductibleType)) {
                return false;
            } else if (!NOT_DEDUCTIBLE_TYPE.contains(notDeductibleType)) {
                return false;
            }
            // Type "5" also carries text. Example: type "5" with no text sends notDeductibleType 5
            // and notDeductibleText "其他"; type "3" sends only notDeductibleType 3.
            if ("5".equals(notDeductibleType)) {
                if (StringUtils.isBlank(jsonObject.getString("notDeductibleText"))) {
                    jsonInvoiceParam.put("notDeductibleText", "其他");
                } else {
                    jsonInvoiceParam.put("notDeductibleText", jsonObject.getString("notDeductibleText"));
                }
            }
            jsonInvoiceParam.put("notDeductibleType", Integer.valueOf(notDeductibleType));
        }
        return true;
    }

    /**
     * Returns true as soon as one listed field is null or a blank string; values of other types,
     * such as numbers, count as present, and an empty field set returns false. Example: an
     * invoiceDate of " " fails, while an invoiceAmount of 0 passes.
     */
    private static boolean checkHaveNullRpa(Set<String> fields, JSONObject data) {
        for (String field : fields) {
            Object value = data.get(field);
            if (Objects.isNull(value)) {
                return true;
            }
            if (value instanceof String && org.apache.commons.lang.StringUtils.isBlank((String) value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 申请下载农产品发票
     */
    @Override
    public JSONObject applyDownAgricInvoice(JSONObject paramJson) {
        // Resolves the account, writes it into paramJson and posts
        // msg_new_agric_invoice_down_apply; a null reply becomes "2002" rather than being
        // returned.
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }

        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());

        AwsFpyService service = AwsFpyService.newInstance();
        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            // 账号为空
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString(
                    "税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0",
                    "imc-rim-common"), taxNo));
        }
        paramJson.put("account", allEaccount);

        JSONObject resultJson = service.postAppJsonByTenant("msg_new_agric_invoice_down_apply", orgId, paramJson, params, taxNo, true);
        if (resultJson == null) {
            resultJson = ResultContant.createJSONObject("2002", ResManager.loadKDString("农产品发票申请下载请求失败，请稍后再试",
                    "NewEtaxDeductService_28", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("申请待处理农产品发票返回结果:{},{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * 下载农产品发票
     *
     * @param paramJson 农产品发票下载入参
     * @return 下载到的发票数据
     */
    @Override
    public JSONObject downAgricInvoice(JSONObject paramJson) {
        // Requires batchNo and posts the caller's whole paramJson under
        // msg_new_agric_invoice_down_query, with "2002" on a null reply.
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String batchNo = paramJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("批次号不能为空",
                    "NewEtaxDeductService_23", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());

        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = service.postAppJsonByTenant("msg_new_agric_invoice_down_query", orgId, paramJson, params, taxNo, true);
        if (resultJson == null) {
            resultJson = ResultContant.createJSONObject("2002", ResManager.loadKDString("农产品发票查询请求失败，请稍后再试",
                    "NewEtaxDeductService_29", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("下载待处理农产品发票返回结果:{},{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * 提取表头异步下载结果
     *
     * @param paramJson 查询入参
     */
    @Override
    public JSONObject getDownInvoiceHeadResult(JSONObject paramJson) {
        // Fetches header download results by batchNo and page. The message type is chosen from
        // billType and deductFlag, the request is retried on COLLECT_ERRCODE codes, and each
        // returned invoice with a businessType gains a specialTypeMark from
        // RpaConvertUtil.convertSpecialTypeMark.
        LOGGER.info("提取rpa-表头异步下载结果，初始入参, {}", paramJson);
        // 参数校验
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        String batchNo = paramJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("批次号不能为空", "NewEtaxDeductService_23", "imc-rim-common", new Object[0]));
        }
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // 查询条件
        JSONObject searchOpt = paramJson.getJSONObject("searchOpt");
        if (searchOpt == null) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }

        DeductionConstant.setUnittestFlag(paramJson);
        JSONObject body = new JSONObject();
        String msgType = "msg_new_header_down_unconfirmed_query";
        // 发票类型  0:增值税发票  1:海关缴款书
        String billType = paramJson.getString("billType");
        // 2:已确认查询
        String deductFlag = searchOpt.getString("deductFlag");
        // Example: billType "0" with deductFlag "2" uses msg_new_header_down_confirmed_query;
        // billType "1" with deductFlag "0" uses msg_new_customs_header_down_unconfirmed_query; any
        // billType other than "0" or "1" returns "0201".
        if ("0".equals(billType)) {
            if ("2".equals(deductFlag)) {
                msgType = "msg_new_header_down_confirmed_query";
            }
            //1-海关缴款书
        } else if ("1".equals(billType)) {
            msgType = "msg_new_customs_header_down_unconfirmed_query";
            if ("2".equals(deductFlag)) {
                msgType = "msg_new_customs_header_down_confirmed_query";
            }
        } else {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        //  2.1 封装参数，调用aws接口
        Map<String, Object> params = new HashMap<>(8);
        // 请求流水号
        params.put("reqid", UUID.getReqid());
        params.put("taxNo", taxNo);
        body.put("batchNo", batchNo);

        // pageSize and currentPage are read as Integers; missing values become null entries in the
        // body.
        body.put("pageSize", paramJson.getInteger("pageSize"));
        body.put("currentPage", paramJson.getInteger("currentPage"));
        LOGGER.info("提取rpa-表头异步下载结果，组装后body入参, {}", body);
        AwsFpyService service = AwsFpyService.newInstance();
        // The lambda needs an effectively final copy of msgType, which is reassigned above.
        String msgTypeFinal = msgType;
        int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
        int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");
        JSONObject resultJson = RimRetryPostUtil.retryPost(() -> service.postAppJsonByTenant(msgTypeFinal, orgId, body, params, taxNo, true), COLLECT_ERRCODE, retryTime, sleepTime);
        if (null == resultJson) {
            resultJson = ResultContant.createJSONObject("0202", ResManager.loadKDString("获取发票失败", "NewEtaxDeductService_9", "imc-rim-common", new Object[0]));
        }
        // size counts the returned records for the log line and is zero when data is missing.
        int size = StringUtils.isNotBlank(resultJson.getJSONArray("data")) ?
                resultJson.getJSONArray("data").size() : 0;
        // 按业务类型转换特殊票种标识
        if (size > 0) {
            JSONArray invoiceArray = resultJson.getJSONArray("data");
            if (StringUtils.isNotBlank(invoiceArray)) {
                for (int i = 0; i < invoiceArray.size(); i++) {
                    JSONObject invoice = invoiceArray.getJSONObject(i);
                    if (invoice != null && StringUtils.isNotBlank(invoice.getString("businessType"))) {
                        invoice.put("specialTypeMark", RpaConvertUtil.convertSpecialTypeMark(invoice.getString("businessType")));
                    }
                }
            }
        }
        LOGGER.info("提取rpa-表头异步下载结果,下载发票返回结果:{}-{}", taxNo, resultJson);
        LOGGER.info("提取rpa-表头异步下载结果,下载发票返回结果:[{}]{},下载数量:{}", resultJson.get("errcode"), resultJson.get("description"), size);
        return resultJson;
    }

    /**
     * 表头异步下载申请
     *
     * @param paramJson 下载申请入参
     * @return 下载申请结果
     */
    @Override
    public JSONObject downInvoiceHeadApply(JSONObject paramJson) {
        // 设置为默认异步标识
        paramJson.put("rpadownAsyn", "1");
        // rpadownAsyn is put on paramJson before any check, so the caller's object is marked async
        // even when validation then fails.
        LOGGER.info("rpa-表头异步下载申请，初始入参, {}", paramJson);
        // 参数校验
        if (StringUtils.isBlank(paramJson)) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }
        // Validates the input, resolves the account and builds a body whose shape depends on
        // billType and deductFlag, then posts one of four message types; getDownInvoiceHeadResult
        // reads the outcome by batch number.
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        // 查询条件
        JSONObject searchOpt = paramJson.getJSONObject("searchOpt");
        if (searchOpt == null) {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }

        AwsFpyService service = AwsFpyService.newInstance();
        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            // 账号为空
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString(
                    "税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0",
                    "imc-rim-common"), taxNo));
        }

        Map<String, Object> params = new HashMap<>(8);
        // 请求流水号
        params.put("reqid", UUID.getReqid());
        params.put("taxNo", taxNo);

        JSONObject body = new JSONObject();
        // 发票状态
        String invoiceStatus = paramJson.getString("invoiceStatus");
        // 发票类型
        String invoiceType = searchOpt.getString("invoiceType");
        // 认证状态，2:已确认查询
        String deductFlag = searchOpt.getString("deductFlag");
        // 认证目的
        String deductionPurpose = searchOpt.getString("deductionPurpose");
        // 税期
        String taxPeriod = searchOpt.getString("taxPeriod");
        // 开票日期起
        String startTime = searchOpt.getString("startTime");
        // 开票日期止
        String endTime = searchOpt.getString("endTime");
        // Both sets hold one value; a blank invoiceType or deductionPurpose is sent as "-1".
        Set<String> invoiceTypeSet = new HashSet<>(1);
        Set<String> deductionPurposeSet = new HashSet<>(1);
        deductionPurposeSet.add(StringUtils.isNotBlank(deductionPurpose) ? deductionPurpose : "-1");
        String msgType = "msg_new_header_down_unconfirmed";
        // 发票类型  0:增值税发票  1:海关缴款书
        String billType = paramJson.getString("billType");
        if ("0".equals(billType)) {
            invoiceTypeSet.add(StringUtils.isNotBlank(invoiceType) ? invoiceType : "-1");
            // invoiceTypes is sent as a set of Integers, so invoiceType must be numeric text or
            // "-1"; deductionPurpose stays a set of Strings.
            body.put("invoiceTypes", invoiceTypeSet.stream().map(t -> Integer.valueOf(t)).collect(Collectors.toSet()));
            // deductFlag "2" sends taxPeriod and the purposes; any other deductFlag is sent as
            // checkStatus via Integer.valueOf, so null or non-numeric text throws
            // NumberFormatException.
            if ("2".equals(deductFlag)) {
                msgType = "msg_new_header_down_confirmed";
                body.put("taxPeriod", taxPeriod);
                body.put("deductionPurpose", deductionPurposeSet);
            } else {
                // Example: billType "0", deductFlag "0" and blank invoiceType give
                // msg_new_header_down_unconfirmed with invoiceTypes [-1], checkStatus 0,
                // startDate, endDate and invoiceStatus.
                body.put("checkStatus", Integer.valueOf(deductFlag));
                if ("0".equals(deductFlag)) {
                    body.put("startDate", startTime);
                    body.put("endDate", endTime);
                    // Only the VAT branch with deductFlag "0" sends invoiceStatus, which must then
                    // be numeric text.
                    body.put("invoiceStatus", Integer.valueOf(invoiceStatus));
                } else if ("1".equals(deductFlag)) {
                    body.put("deductionPurpose", deductionPurposeSet);
                }
            }
            //1-海关缴款书
        } else if ("1".equals(billType)) {
            // Customs forms follow the same deductFlag rules but send no invoiceTypes or
            // invoiceStatus.
            msgType = "msg_new_customs_header_down_unconfirmed";
            if ("2".equals(deductFlag)) {
                msgType = "msg_new_customs_header_down_confirmed";
                body.put("taxPeriod", taxPeriod);
                body.put("deductionPurpose", deductionPurposeSet);
            } else {
                body.put("checkStatus", Integer.valueOf(deductFlag));
                if ("0".equals(deductFlag)) {
                    body.put("startDate", startTime);
                    body.put("endDate", endTime);
                } else if ("1".equals(deductFlag)) {
                    body.put("deductionPurpose", deductionPurposeSet);
                }
            }
        } else {
            return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误", "NewEtaxDeductService_1", "imc-rim-common", new Object[0]));
        }

        //  2.1 封装参数，调用aws提交接口
        body.put("account", allEaccount);
        LOGGER.info("rpa-表头异步下载申请，组装后body入参, {}", body);
        //参数需要加密
        JSONObject resultJson = service.postAppJsonByTenant(msgType, orgId, body, params, taxNo, true);
        if (null == resultJson) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("rpa-表头异步下载提交，请求失败",
                    "NewEtaxDeductService_43", "imc-rim-common", new Object[0]));
        }

        LOGGER.info("rpa-表头异步下载申请，返回结果:{}-{}", taxNo, resultJson);
        return resultJson;
    }

    /**
     * rpa 批量处理农产品发票
     *
     * @param param 处理农产品发票入参
     * @return 处理农产品发票返回结果
     */
    @Override
    public JSONObject agricInvoiceHandle(JSONObject param) {
        // Submits agricultural invoices for batch processing under
        // msg_new_agric_invoice_handle_apply. processType comes from
        // DeductionUtils.convertAgricPrehandleType(deductibleMode); each invoice in the caller's
        // array is updated in place before that same array is sent, and a null reply becomes
        // ErrorType.FAIL.
        String taxNo = param.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        JSONArray invoices = param.getJSONArray("invoices");
        if (CollectionUtils.isEmpty(invoices)) {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("参数错误", "LqDeductService_27", "imc-rim-common", new Object[0]));
        }
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject newParam = new JSONObject();
        String allEaccount = service.getAllEaccount(taxNo);
        if (StringUtils.isEmpty(allEaccount)) {
            // 账号为空
            return ResultContant.createJSONObject(ErrorType.NEED_LOGIN.getCode(), String.format(ResManager.loadKDString(
                    "税号:[%s]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置", "NewEtaxDeductService_0",
                    "imc-rim-common"), taxNo));
        }
        newParam.put("taxNo", taxNo);
        newParam.put("account", allEaccount);
        String deductibleMode = param.getString("deductibleMode");
        // 处理类型
        String processType = DeductionUtils.convertAgricPrehandleType(deductibleMode);
        //农产品类型  1-普通农产品  2-成品油
        String farmProductType = "1";
        // Modes "16" and "17" send farmProductType "2"; every other mode sends "1".
        if ("16".equals(deductibleMode)|| "17".equals(deductibleMode)) {
            farmProductType = "2";
        }
        newParam.put("farmProductType", farmProductType);
        JSONArray newInvoices = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            //处理状态为空时默认为0
            String processingStatus = invoice.getString("agricHandleStatus");
            // Example: a missing agricHandleStatus gives processingStatus "0"; "2" is copied
            // unchanged.
            if (StringUtils.isEmpty(processingStatus)) {
                processingStatus = "0";
            }
            invoice.put("processingStatus", processingStatus);
            invoice.put("processType", processType);
            // invoiceRiskLevel is replaced in the caller's invoice by the value from
            // DeductionUtils.convertInvoiceRiskLevelToAws.
            invoice.put("invoiceRiskLevel", DeductionUtils.convertInvoiceRiskLevelToAws(invoice.getString("invoiceRiskLevel")));
            //如果是定额农产品发票需要处理对应参数
            if ("15".equals(deductibleMode)) {
                // Mode "15" copies agricPartialAmount into farmProductAmount.
                invoice.put("farmProductAmount", invoice.get("agricPartialAmount"));
            }
        }
        // The mutated source array is sent, so any other fields on the invoices go along with it.
        newParam.put("invoices", invoices);

        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());

        JSONObject result = service.postAppJsonByTenant("msg_new_agric_invoice_handle_apply", orgId, newParam, params, taxNo, true);
        LOGGER.info("RPA-批量上传农产品处理返回结果：{}-{}", taxNo, result);
        if (result == null) {
            result = ResultContant.createJSONObject(ErrorType.FAIL);
        }
        return result;
    }

    /**
     * rpa批量处理农产品发票，下载处理结果
     *
     * @param paramJson 下载处理农产品发票入参
     * @return 下载处理农产品发票返回结果
     */
    @Override
    public JSONObject agricInvoiceHandleQuery(JSONObject paramJson) {
        // Fetches agricultural processing results by batchNo under
        // msg_new_agric_invoice_handle_query, with "2002" on a null reply.
        String taxNo = paramJson.getString("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL);
        }
        String batchNo = paramJson.getString("batchNo");
        if (StringUtils.isBlank(batchNo)) {
            return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("批次号不能为空",
                    "NewEtaxDeductService_23", "imc-rim-common", new Object[0]));
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("taxNo", taxNo);
        params.put("reqid", UUID.getReqid());

        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject resultJson = service.postAppJsonByTenant("msg_new_agric_invoice_handle_query", orgId, paramJson, params, taxNo, true);
        if (resultJson == null) {
            resultJson = ResultContant.createJSONObject("2002", ResManager.loadKDString("农产品发票查询请求失败，请稍后再试",
                    "NewEtaxDeductService_29", "imc-rim-common", new Object[0]));
        }
        LOGGER.info("处理农产品发票返回结果:{},{}", taxNo, resultJson);
        return resultJson;
    }

    // 带重试的数电接口调用
    public JSONObject allEPostAppJson(AwsFpyService service, Long orgId, String taxNo, JSONObject bodyJson) {
        // Shared entry for direct platform requests. The retry count and sleep time are read from
        // configuration on each call (defaults 3 and 3000), and RimRetryPostUtil.retryPost reruns
        // AwsFpyService.allEPostAppJson with COLLECT_ERRCODE. The lambda reuses the same bodyJson,
        // so each attempt sends the same requestId.
        int retryTime = InvoiceDownloadConstant.getPageSizeFromConfig(3, "all_e_retry_times");
        int sleepTime = InvoiceDownloadConstant.getPageSizeFromConfig(3000, "all_e_sleep_times");
        return RimRetryPostUtil.retryPost(() -> service.allEPostAppJson(orgId, taxNo, bodyJson), COLLECT_ERRCODE,
                retryTime, sleepTime);
    }

}
