/*
 * Runs invoice deduction selection and un-selection for one or more taxpayers and records how each
 * invoice came out. moreTaxNoInvoiceSelect groups invoices by buyer tax number and hands each
 * group to batchSelectInvoices. That method may split a group by invoice month, then
 * selectForGroups cuts each part into chunks of at most selectSize invoices. selectedResult sends
 * each chunk through the DeductService supplied by the subclass and records the outcome. A
 * structured success/fail reply is handled by updateInvoiceStatus; any other reply is handled by
 * insertSelectAccount, which fails the whole chunk. Both build per-invoice account rows plus one
 * log and pass them to SelectAccountService. A single paramJson object is rewritten in place along
 * the whole path (taxNo, orgId, invoices, requestId), so every later step reads whatever the
 * previous step last put there.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 抵扣勾选和退勾选类
 */
public abstract class DeductSelectService {
    private static Log LOGGER = LogFactory.getLog(DeductSelectService.class);
    /**
     * Upper bound on the number of invoices sent in one gxInvoices call. It is read in
     * selectForGroups but never assigned in this class, so whatever value the running instance
     * holds decides the chunk size.
     */
    protected int selectSize;

    /**
     * Returns the localized "invoice selection" label, using the same resource key that
     * selectedResult and updateInvoiceStatus use when an operation counts as a selection.
     */
    public String getTitle(){
        return ResManager.loadKDString("发票勾选", "DeductSelectService_10", "imc-rim-common");
    }

    /**
     * Entry point for invoices that may belong to several buyer tax numbers. A blank parameter, an
     * empty invoices array, or invoices that all lack buyerTaxNo return errcode 0201 with a
     * description and send nothing. Otherwise one batchSelectInvoices call is made per distinct
     * buyerTaxNo, and the counts and messages are summed. Example: buyer tax numbers A, A, B give
     * two calls, one with two invoices and one with one.
     */
    public JSONObject moreTaxNoInvoiceSelect(JSONObject paramJson){
        JSONObject result = ResultContant.createSuccessJSONObject();
        LOGGER.info("勾选参数:{}", paramJson);
        if(StringUtils.isBlank(paramJson)){
            result.put("errcode", "0201");
            result.put("description", ResManager.loadKDString("参数错误", "DeductSelectService_0","imc-rim-common"));
            return result;
        }
        if(CollectionUtils.isEmpty(paramJson.getJSONArray("invoices"))){
            result.put("errcode", "0201");
            result.put("description", ResManager.loadKDString("勾选数据不能为空", "DeductSelectService_1","imc-rim-common"));
            return result;
        }
        // 未传入任务号时生成新任务号
        if(StringUtils.isEmpty(paramJson.getString("taskNo"))){
            // The task number is generated once here, before grouping, so every tax-number group
            // shares it. batchSelectInvoices only generates a new one while the field is still
            // empty.
            paramJson.put("taskNo", UUID.randomUUID());
        }
        JSONArray invoices = paramJson.getJSONArray("invoices");
        // Re-parsing the serialized array yields separate JSONObject instances, so the fields
        // stripped below are not removed from the array the caller passed in.
        List<JSONObject> list = JSONArray.parseArray(invoices.toJSONString(),JSONObject.class);
        // 根据buyerTaxNo分组
        Map<String, List<JSONObject>> invoiceGroupMap = list.stream().filter(s -> StringUtils.isNotEmpty(s.getString("buyerTaxNo")))
                .collect(Collectors.groupingBy(s -> s.getString("buyerTaxNo")));
        // Invoices with an empty buyerTaxNo are dropped by the filter above. This map is therefore
        // empty only when every invoice lacks one.
        if(CollectionUtils.isEmpty(invoiceGroupMap)){
            result.put("errcode", "0201");
            result.put("description", ResManager.loadKDString("勾选数据没有传入购方税号", "DeductSelectService_2","imc-rim-common"));
            return result;
        }
        int successNum = 0;
        int failNum = 0;
        // Holds the sync flag of the last group processed; earlier groups' values are overwritten.
        String sync = "1";
        StringBuilder message = new StringBuilder();
        Set<Map.Entry<String, List<JSONObject>>> entrySet = invoiceGroupMap.entrySet();
        for(Map.Entry<String, List<JSONObject>> entry : entrySet) {
            // The org id is reset for each group and then taken from the first invoice in the
            // group that carries one. If none does, null is put, and batchSelectInvoices falls
            // back to the org of the request context.
            Long orgId = null;
            paramJson.put("taxNo", entry.getKey());
            List<JSONObject> invoiceList = entry.getValue();
            // 删除中间字段
            for (JSONObject invoice : invoiceList) {
                // buyerTaxNo and orgId are removed from every invoice, because they are now
                // carried at request level in paramJson.
                invoice.remove("buyerTaxNo");
                if(ObjectUtils.isEmpty(orgId)){
                    orgId = invoice.getLong("orgId");
                }
                invoice.remove("orgId");
            }
            paramJson.put("orgId", orgId);
            paramJson.put("invoices", invoiceList);
            JSONObject selectRtn = batchSelectInvoices(paramJson);
            sync = selectRtn.getString("sync");
            // The result starts as success, and each failing group overwrites errcode. The last
            // failing group's code is kept, and a later successful group does not clear it.
            if(!ResultContant.isSuccess(selectRtn)){
                result.put("errcode", selectRtn.get("errcode"));
            }
            successNum += selectRtn.getInteger("successNum");
            failNum += selectRtn.getInteger("failNum");
            // Messages are joined in map iteration order, with nothing placed between groups
            // beyond each group's own line separators.
            message.append(selectRtn.get("message"));
        }
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        result.put("sync", sync);
        return result;
    }

    /**
     * 同一纳税人下的发票批量勾选
     */
    public JSONObject batchSelectInvoices(JSONObject paramJson){
        // Selects the invoices of one tax number. It validates taxNo, fills in userId, orgId and
        // taskNo, chooses the service for the org, optionally splits by invoice month, and then
        // adds up the chunk results. batchNoList is shared by every chunk and is handed to
        // queryAsyncSelectResult once all chunks have run.
        JSONObject result = ResultContant.createSuccessJSONObject();

        // 获取纳税人税号
        String taxNo = paramJson.getString("taxNo");
        if(StringUtils.isBlank(taxNo)){
            result.put("errcode", "0201");
            result.put("description", ResManager.loadKDString("请先配置当前组织税号", "DeductSelectService_3","imc-rim-common"));
            return result;
        }
        Long orgId = paramJson.getLong("orgId");
        // userId is always replaced with the current request user, whatever the caller passed.
        paramJson.put("userId", RequestContext.get().getUserId());
        if(ObjectUtils.isEmpty(orgId)){
            orgId = RequestContext.get().getOrgId();
            paramJson.put("orgId", orgId);
        }
        if(StringUtils.isEmpty(paramJson.getString("taskNo"))){
            paramJson.put("taskNo", UUID.randomUUID());
        }

        // The subclass decides which DeductService implementation serves this org; the same
        // instance is used for every chunk below.
        DeductService service = this.getDeductServiceImpl(orgId);
        // 调用抵扣勾选接口
        int successNum = 0;
        int failNum = 0;
        String sync = "1";
        StringBuilder message = new StringBuilder();
        JSONArray invoices = paramJson.getJSONArray("invoices");
        List<JSONObject> invoiceList = JSONObject.parseArray(invoices.toJSONString(),JSONObject.class);
        // Collects batch numbers across all months and chunks. The base selectedResult puts no
        // batchNo key, so entries arrive here only from an overriding selectedResult.
        List<String> batchNoList = new ArrayList<>(8);

        String dkType = DeductionConstant.getDkType(taxNo);
        // 是否所有类型的发票都按开票月份拆分
        String dateSplit = RimConfigUtils.getConfig("rim_deduction", "all_type_split");
        // Month splitting is on when the all_type_split config is "1", or when the tax number's
        // dkType is "1" or "4". Example: dkType "2" with config "0" means no split.
        boolean isDateSplit = "1".equals(dateSplit) || "1".equals(dkType) || "4".equals(dkType);
        // A caller can turn the split off with notDateSplit "1". Example: dkType "4" with
        // notDateSplit "1" sends the invoices without splitting them.
        if(isDateSplit && !"1".equals(paramJson.getString("notDateSplit"))){
            // 按月分组
            Map<String,List<JSONObject>> listToMonth = ListUtils.splitListToMonth(invoiceList, "invoiceDate");
            // Each month's invoices go out as separate requests, so no request mixes invoice
            // months. An empty month map sends nothing and leaves both counts at zero.
            if(!CollectionUtils.isEmpty(listToMonth)){
                for(List<JSONObject> list : listToMonth.values()){
                    JSONObject resultMap = selectForGroups(list, paramJson, batchNoList, service);
                    successNum += (Integer)resultMap.get("successNum");
                    failNum += (Integer)resultMap.get("failNum");
                    message.append(resultMap.get("message"));
                    // sync ends up holding the value from the last month group only.
                    sync = (String)resultMap.get("sync");
                }
            }
        }else {
            // Without month splitting, the whole list still passes through selectForGroups, which
            // applies the selectSize chunking.
            JSONObject resultMap = selectForGroups(invoiceList, paramJson, batchNoList, service);
            successNum += (Integer)resultMap.get("successNum");
            failNum += (Integer)resultMap.get("failNum");
            message.append(resultMap.get("message"));
            sync = (String)resultMap.get("sync");
        }
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        result.put("sync", sync);

        // 如果有批次号，再次查询结果
        queryAsyncSelectResult(batchNoList);
        // The returned result keeps its initial success errcode; only moreTaxNoInvoiceSelect
        // copies a failing errcode from this result into its own.
        return result;
    }

    /**
     * Sends one list in chunks of at most selectSize invoices and sums the outcome. Before each
     * call, the chunk replaces paramJson's invoices and a fresh requestId is set, because
     * selectedResult and the recording methods read the invoices from paramJson. Example: 250
     * invoices with selectSize 100 give calls of 100, 100 and 50.
     */
    private JSONObject selectForGroups(List<JSONObject> invoiceList, JSONObject paramJson, List<String> batchNoList, DeductService service) {
        int successNum = 0;
        int failNum = 0;
        // Stays empty if no chunk is sent; otherwise it holds the sync value of the last chunk.
        String sync = "";
        StringBuilder message = new StringBuilder();
        // 把发票数据拆分,每selectSize条数据调用一次抵扣勾选接口
        if(invoiceList.size() <= selectSize){
            // A list no longer than selectSize goes out as a single call with its own requestId.
            paramJson.put("requestId", UUID.randomUUID());
            paramJson.put("invoices", invoiceList);
            Map<String, Object> resultMap = selectedResult(service, paramJson);
            successNum += (Integer)resultMap.get("successNum");
            failNum += (Integer)resultMap.get("failNum");
            message.append(resultMap.get("message"));
            String batchNo = (String)resultMap.get("batchNo");
            sync = (String)resultMap.get("sync");
            // A batchNo may hold several comma-joined numbers, which are stored one by one.
            // Example: "B1,B2" adds two entries, and "B3" adds one.
            if(StringUtils.isNotEmpty(batchNo)){
                if (batchNo.contains(",")){
                    batchNoList.addAll(Arrays.asList(batchNo.split(",")));
                }else {
                    batchNoList.add(batchNo);
                }
            }
        }else {
            // 按勾选上限拆分
            List<List<JSONObject>> groups = ListUtils.splitList(invoiceList, selectSize);
            // An empty split result sends nothing and returns zero counts.
            if(!CollectionUtils.isEmpty(groups)){
                for(List<JSONObject> list : groups){
                    paramJson.put("requestId", UUID.randomUUID());
                    paramJson.put("invoices",list);
                    Map<String, Object> resultMap = selectedResult(service, paramJson);
                    sync = (String)resultMap.get("sync");

                    successNum += (Integer)resultMap.get("successNum");
                    failNum += (Integer)resultMap.get("failNum");
                    message.append(resultMap.get("message"));
                    String batchNo = (String)resultMap.get("batchNo");
                    if(StringUtils.isNotEmpty(batchNo)){
                        if (batchNo.contains(",")){
                            batchNoList.addAll(Arrays.asList(batchNo.split(",")));
                        }else {
                            batchNoList.add(batchNo);
                        }
                    }
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        result.put("sync", sync);
        return result;
    }

    /**
     * Supplies the service that performs the selection call for the given org; batchSelectInvoices
     * calls it once per tax number.
     */
    public abstract DeductService getDeductServiceImpl(Long orgId);

    /**
     * Performs one chunk's call and records the result. There are three outcomes. A reply whose
     * data holds both success and fail arrays goes to updateInvoiceStatus. Errcode 10006 fails
     * every invoice with a "no soft certificate" message. Any other reply fails every invoice with
     * the returned description. sync is always "1".
     */
    public Map<String, Object> selectedResult(DeductService service, JSONObject paramJson) {
        Map<String, Object> result = Maps.newHashMap();
        int successNum = 0;
        int failNum = 0;

        String taxNo = paramJson.getString("taxNo");
        JSONObject gxInvoicesRtn = null;
        // An errcode already present in paramJson skips the service call and is treated as that
        // failure. Because paramJson is shared, the errcode applies to every later chunk as well.
        if(StringUtils.isNotEmpty(paramJson.getString("errcode"))){
            gxInvoicesRtn = ResultContant.createJSONObject(paramJson.getString("errcode"), paramJson.getString("description"));
        }else{
            gxInvoicesRtn = service.gxInvoices(paramJson);
        }
        // A new batch number is made for every chunk from the tax number; it tags the account rows
        // and the log written for this chunk.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        StringBuilder message = new StringBuilder();
        // data may be missing on error replies; the success branch is then skipped and the chunk
        // is recorded as failed.
        JSONObject resultData = gxInvoicesRtn.getJSONObject("data");

        // 勾选请求标记 1:用于勾选认证,2:取消勾选
        String deductibleMode = paramJson.getString("deductibleMode");
        // The left side of the pair decides the operation label ("1" means selection, anything
        // else cancellation) and later the select and authenticate flags. The right side is the
        // default deduction purpose.
        Pair<String,String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(deductibleMode);

        String operateName = "1".equals(deductionPurposeMap.getLeft()) ?
                ResManager.loadKDString("发票勾选", "DeductSelectService_10","imc-rim-common") :
                ResManager.loadKDString("撤销勾选", "DeductSelectService_11","imc-rim-common");

        // 查询成功，添加修改发票的勾选状态
        if(resultData != null && resultData.get("success") != null && resultData.get("fail") != null ) {
            // Counts come from the sizes of the reply arrays, not from matching them to the
            // submitted invoices. Example: 5 sent, with 3 success and 2 fail entries, gives 3 and
            // 2.
            this.updateInvoiceStatus(paramJson, resultData, batchNo, message, "1");
            successNum = resultData.getJSONArray("success").size();

            JSONArray failArray = resultData.getJSONArray("fail");
            failNum = failArray.size();
        }else if(Objects.equals("10006", gxInvoicesRtn.getString("errcode"))){
            // 没有申请软证书
            insertSelectAccount(paramJson, "10006", ResManager.loadKDString("没有申请软证书", "DeductSelectService_12","imc-rim-common"), batchNo, "1", "2");
            // A certificate failure counts the whole chunk as failed, and insertSelectAccount
            // records select_result 33 for each invoice.
            failNum = paramJson.getJSONArray("invoices").size();
            this.setFailMessage(paramJson, String.format(ResManager.loadKDString("税号:%1$s 没有申请软证书。", "DeductSelectService_4","imc-rim-common"), taxNo), message);
        }else{
            // Any other failure also fails the whole chunk; the reply description becomes both the
            // account description and the message text.
            insertSelectAccount(paramJson, gxInvoicesRtn.getString("errcode"), gxInvoicesRtn.getString("description"), batchNo, "1", "2");
            failNum = paramJson.getJSONArray("invoices").size();
            this.setFailMessage(paramJson, String.format(ResManager.loadKDString("%1$s失败:%2$s", "DeductSelectService_5","imc-rim-common"), operateName, gxInvoicesRtn.getString("description")), message);
        }

        // The errcode is returned for callers, but selectForGroups reads only the counts, message,
        // sync and batchNo.
        result.put("errcode", gxInvoicesRtn.getString("errcode"));
        result.put("successNum", successNum);
        result.put("failNum", failNum);
        result.put("message", message.toString());
        result.put("sync","1");
        return result;
    }

    /**
     * 成功后更新发票状态
     * selectType:1发票勾选,2发票退勾
     */
    public void updateInvoiceStatus(JSONObject paramJson, JSONObject resultData,
                                    String batchNo, StringBuilder message, String selectType){
        // Matches each success and fail entry of the reply to the first submitted invoice with the
        // same code and number, using CommonUtils.compareInvoiceCodeNo with billType. Reply
        // entries with no match produce nothing. Successes yield an invoice update row, written
        // only when a serial number is known, plus an account row. Failures yield an account row
        // and a message line. Afterwards the invoices are updated in bulk and the log and accounts
        // are pushed for asynchronous saving.
        LOGGER.info("更新发票认证状态");
        JSONArray invoiceParams = paramJson.getJSONArray("invoices");
        JSONArray successArray = resultData.getJSONArray("success");
        JSONArray failArray = resultData.getJSONArray("fail");
        JSONArray selectAccountList = new JSONArray();

        // The reply-level tax period goes only into the log; each success row takes its own
        // taxPeriod from its reply entry.
        String taxPeriod = resultData.getString("taxPeriod");
        // 勾选请求标记 1:用于勾选认证,2:取消勾选
        String deductibleMode = paramJson.getString("deductibleMode");
        Pair<String, String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(deductibleMode);

        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
        // 撤销勾选类型，1：撤销勾选，2：退票/红冲撤销勾选
        String selectOperationType = paramJson.getString("selectOperationType");
        // 未传时默认为1
        if(StringUtils.isEmpty(selectOperationType)){
            // A missing cancel type defaults to "1", and the value is written into both the
            // invoice update rows and the account rows.
            selectOperationType = "1";
        }
        String operateName = "1".equals(deductionPurposeMap.getLeft()) ?
                ResManager.loadKDString("发票勾选", "DeductSelectService_10","imc-rim-common") :
                ResManager.loadKDString("撤销勾选", "DeductSelectService_11","imc-rim-common");

        // 单据类型，用于按发票代码号码匹配发票
        String billType = paramJson.getString("billType");

        JSONArray updateSelectInvoiceArray = new JSONArray();
        // 更新成功的发票
        if(!CollectionUtils.isEmpty(successArray)){
            // These variables are reused across iterations; each match builds fresh objects, so no
            // row is shared.
            JSONObject success = null;
            JSONObject param = null;
            JSONObject example = null;
            JSONObject selectAccount = null;
            for(int i = 0; i < successArray.size(); i++){
                success = successArray.getJSONObject(i);
                for(int j = 0; j < invoiceParams.size(); j++){
                    param = invoiceParams.getJSONObject(j);
                    // The inner loop breaks at the first match, so when two submitted invoices
                    // share a code and number, only the first one gets rows.
                    if(CommonUtils.compareInvoiceCodeNo(success, param, billType)){
                        String serialNo = param.getString("serialNo");
                        String invoiceTypeStr = param.getString("invoiceType");
                        Long invoiceType = this.getInvoiceType(invoiceTypeStr);
                        // 未传流水号时按发票代码号码查询
                        if(StringUtils.isEmpty(serialNo)){
                            // Without a serial number, the invoice is looked up by code and
                            // number. The stored invoice type then replaces the one parsed from
                            // the request, even when the lookup finds nothing (serial null, type
                            // 0).
                            Pair<String, Long> serialNoPair = this.querySerialNoByCodeNo(param, billType);
                            serialNo = serialNoPair.getLeft();
                            invoiceType = serialNoPair.getRight();
                        }

                        String notDeductibleType = success.getString("notDeductibleType");
                        // The non-deductible type from the reply wins, and the request value is
                        // used only when the reply leaves it empty.
                        if (StringUtils.isEmpty(notDeductibleType)) {
                            notDeductibleType = param.getString("notDeductibleType");
                        }

                        // Without a serial number, no invoice update row is built, but an account
                        // row is still written with an empty serial_no below.
                        if(StringUtils.isNotEmpty(serialNo)){
                            example = new JSONObject();
                            example.put("serial_no", serialNo);
                            example.put("invoice_type", invoiceType);
                            // 勾选报文回传的抵扣类型，根据传参来补充
                            String deductionPurpose = success.getString("deductiblePurpose");
                            // The reply's deduction purpose wins; otherwise the default from the
                            // pair's right side is used.
                            if(StringUtils.isEmpty(deductionPurpose)){
                                deductionPurpose = deductionPurposeMap.getRight();
                            }
                            example.put("deduction_purpose", deductionPurpose);
                            example.put("effective_tax_amount", success.getBigDecimal("effectiveTaxAmount"));
                            example.put("tax_period", success.getString("taxPeriod"));
                            example.put("authenticate_flag", deductionPurposeMap.getLeft());
                            example.put("select_time", success.getString("selectDate"));
                            example.put("cancel_select_type", selectOperationType);
                            example.put("not_deductible_type", notDeductibleType);
                            updateSelectInvoiceArray.add(example);
                        }

                        selectAccount = this.getBaseSelectAccount(batchNo, serialNo, param, selectOperationType, deductibleMode, deductionPurposeMap.getLeft(), invoiceType);
                        // The reply's electronic number is preferred over the request's;
                        // getBaseSelectAccount first filled it from the request.
                        String electronicNo = this.getElectronicNo(success, param);

                        selectAccount.put("electronic_no", electronicNo);
                        selectAccount.put("not_deductible_type", notDeductibleType);
                        selectAccount.put("effective_tax_amount", success.getBigDecimal("effectiveTaxAmount"));
                        selectAccount.put("select_time", success.getString("selectDate"));
                        // select_result "1" with handle_status "1" marks a successful row, in
                        // contrast to handle_status "2" on failures.
                        selectAccount.put("select_result", "1");
                        selectAccount.put("handle_status", "1");

                        selectAccount.put("description", ResManager.loadKDString("成功", "DeductSelectService_6","imc-rim-common"));

                        selectAccountList.add(selectAccount);
                        break;
                    }
                }

            }
        }

        // 失败的数据,把失败原因记录到勾选明细上
        if(!CollectionUtils.isEmpty(failArray)){
            // Measures only the failure-matching loop, for the log line after it.
            long failStartTime = System.currentTimeMillis();
            JSONObject fail = null;
            JSONObject param = null;
            JSONObject selectAccount = null;
            for(int i = 0; i < failArray.size(); i++){
                fail = failArray.getJSONObject(i);
                // Null fail entries are skipped and do not stop the loop.
                if(fail == null){
                    continue;
                }
                for(int j = 0; j < invoiceParams.size(); j++){
                    param = invoiceParams.getJSONObject(j);
                    if(CommonUtils.compareInvoiceCodeNo(fail, param, billType)){
                        String serialNo = param.getString("serialNo");
                        String invoiceTypeStr = param.getString("invoiceType");
                        Long invoiceType = this.getInvoiceType(invoiceTypeStr);
                        if (StringUtils.isEmpty(serialNo)) {
                            Pair<String,Long> failSerialNoPair = this.querySerialNoByCodeNo(param, billType);
                            serialNo = failSerialNoPair.getLeft();
                            invoiceType = failSerialNoPair.getRight();
                        }

                        selectAccount = this.getBaseSelectAccount(batchNo, serialNo, param, selectOperationType, deductibleMode, deductionPurposeMap.getLeft(), invoiceType);
                        String electronicNo = this.getElectronicNo(fail, param);
                        selectAccount.put("electronic_no", electronicNo);
                        // Failure rows take the non-deductible type and the effective tax amount
                        // from the request, because the reply entry is not read for them.
                        selectAccount.put("not_deductible_type", param.getString("notDeductibleType"));
                        selectAccount.put("pre_authenticate_flag", param.get("preAuthenticateFlag"));
                        selectAccount.put("effective_tax_amount", param.getBigDecimal("effectiveTaxAmount"));

                        // 以"8-"开头的勾选结果统一记为8
                        String selectResult = fail.getString("selectResult");
                        // Any result code beginning with "8-" is collapsed to "8". Example: "8-03"
                        // becomes "8"; a plain "8" or a null value is left as it is.
                        if(StringUtils.isNotEmpty(selectResult) && selectResult.startsWith("8-")){
                            selectResult = "8";
                        }
                        selectAccount.put("select_result", selectResult);
                        selectAccount.put("handle_status", "2");
                        selectAccountList.add(selectAccount);

                        String msg = fail.getString("description");

                        // 当天开具的发票不能勾选,请第二天再勾选,修改提示语
                        if("2".equals(selectResult)){
                            // A result of "2" on an invoice dated today is rewritten to "37" with
                            // a same-day message. The comparison needs invoiceDate to equal
                            // today's day start exactly, so a date carrying a time of day keeps
                            // "2".
                            Date invoiceDate = param.getDate("invoiceDate");
                            // 当天开具发票
                            Date nowDate = DateUtils.getDayStart(new Date());
                            if(invoiceDate != null && nowDate.compareTo(invoiceDate) == 0){
                                msg = ResManager.loadKDString("当天开具的发票不能勾选,请第二天再操作", "DeductSelectService_7", "imc-rim-common");
                                selectResult = "37";
                                selectAccount.put("select_result", selectResult);
                            }
                        }

                        // With no reply description, the display name of the select_result combo
                        // item in rim_select_account is used.
                        if(StringUtils.isEmpty(msg)){
                            msg = MetadataUtil.getComboItemName("rim_select_account", "select_result", selectResult);
                        }
                        selectAccount.put("description", msg);
                        // One message line is added per failed invoice, in the form invoice
                        // code/number, operation label, reason.
                        message.append(String.format(ResManager.loadKDString("发票:%1$s %2$s失败:%3$s。", "DeductSelectService_8", "imc-rim-common"),
                                CommonUtils.getInvoiceCodeNoGroup(param.getString("invoiceCode"), param.getString("invoiceNo")),
                                operateName, msg)).append(ViewUtil.LINE_SEPARATOR);
                        break;
                    }
                }
            }
            LOGGER.info("组装失败的数据耗时:{}", System.currentTimeMillis() - failStartTime);
        }

        // 更新invoiceselect信息
        deductInvoiceOperateService.updateBatchSelectedInvoice(updateSelectInvoiceArray, deductibleMode, paramJson.getString("taxNo"));

        // 保存勾选日志
        SelectAccountService selectAccountService = new SelectAccountService();
        // The log is built with handle status "1" even when every entry in the reply failed.
        JSONObject logParam = this.getSelectLog(paramJson, batchNo, selectType, taxPeriod, deductibleMode, selectOperationType, "1");
        // 异步推送勾选记录
        selectAccountService.asyncSaveSelectLogAndAccount(logParam, selectAccountList);
    }

    /**
     * Builds the log record. An orgId that is null or 0 falls back to the request context org, and
     * an absent or empty asyncFlag becomes "0".
     */
    private JSONObject getSelectLog(JSONObject paramJson, String batchNo, String selectType, String taxPeriod, String deductibleMode, String selectOperationType, String selectStatusSuccess) {
        JSONObject logParam = new JSONObject();
        logParam.put("taskNo", paramJson.getString("taskNo"));
        logParam.put("taxPeriod", taxPeriod);
        Long orgId = paramJson.getLong("orgId");
        if(orgId == null || orgId == 0){
            orgId = RequestContext.get().getOrgId();
        }
        logParam.put("orgId", orgId);
        logParam.put("taxNo", paramJson.getString("taxNo"));
        logParam.put("batchNo", batchNo);
        String asyncFlag = Optional.ofNullable(paramJson.getString("asyncFlag")).filter(StringUtils::isNotEmpty).orElse("0");
        logParam.put("asyncFlag", asyncFlag);
        logParam.put("selectType", selectType);
        logParam.put("billType", paramJson.getString("billType"));
        logParam.put("selectOperaType", selectOperationType);
        logParam.put("deductibleMode", deductibleMode);
        logParam.put("handleStatus", selectStatusSuccess);
        return logParam;
    }

    /**
     * Turns the request's invoice type into a numeric id. Strings longer than 6 characters are
     * parsed as numbers; shorter ones are mapped by InputInvoiceTypeEnum.getInvoiceTypeByAwsType.
     * Empty input, or any exception, leaves 0. Example: "1234567" gives 1234567, while "abcdefgh"
     * throws while parsing, is logged, and gives 0.
     */
    private Long getInvoiceType(String invoiceTypeStr) {
        Long invoiceType = 0L;
        if(StringUtils.isEmpty(invoiceTypeStr)){
            return invoiceType;
        }
        try {
            if(invoiceTypeStr.length() > 6){
                 invoiceType = Long.parseLong(invoiceTypeStr);
            }else{
                invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeStr);
            }
        } catch (Exception e) {
            LOGGER.info("发票类型格式转换失败:" + e);
        }
        return invoiceType;
    }

    /**
     * 新增抵扣勾选日志和勾选明细，记录异常错误码
     */
    public void insertSelectAccount(JSONObject paramJson, String errcode, String batchNo, String selectType, String handleStatus){
        // This form passes no description, so each row's description comes from the invoice or
        // from the select_result combo name.
        insertSelectAccount(paramJson, errcode, null, batchNo, selectType, handleStatus, true);
    }

    public void insertSelectAccount(JSONObject paramJson, String errcode, String description, String batchNo, String selectType, String handleStatus){
        insertSelectAccount(paramJson, errcode, description, batchNo, selectType, handleStatus, true);
    }

    /**
     * Writes one failure-style account row for every invoice in paramJson's invoices, plus one
     * log. isAsyncSave chooses between an asynchronous and a synchronous save.
     */
    public void insertSelectAccount(JSONObject paramJson, String errcode, String description, String batchNo,
                                    String selectType, String handleStatus, boolean isAsyncSave){
        JSONArray selectAccountList = new JSONArray();
        // 勾选请求标记 1:用于勾选认证,2:取消勾选
        String deductibleMode = paramJson.getString("deductibleMode");
        Pair<String,String> deductionPurposeMap = DeductionConstant.getDeductionPurpose(deductibleMode);
        JSONArray invoiceParams = paramJson.getJSONArray("invoices");
        JSONObject param = null;
        JSONObject selectAccount = null;
        String serialNo = null;
        // 撤销勾选类型，1：撤销勾选，2：退票/红冲撤销勾选
        String selectOperationType = paramJson.getString("selectOperationType");
        if(StringUtils.isEmpty(selectOperationType)){
            selectOperationType = "1";
        }
        // 单据类型，用于按发票代码号码查询发票
        String billType = paramJson.getString("billType");
        for(int j = 0; j < invoiceParams.size(); j++) {
            param = invoiceParams.getJSONObject(j);
            serialNo = param.getString("serialNo");
            String invoiceTypeStr = param.getString("invoiceType");
            Long invoiceType = this.getInvoiceType(invoiceTypeStr);
            if (StringUtils.isEmpty(serialNo)) {
                Pair<String,Long> serialNoPair = this.querySerialNoByCodeNo(param, billType);
                serialNo = serialNoPair.getLeft();
                invoiceType = serialNoPair.getRight();
            }

            selectAccount = this.getBaseSelectAccount(batchNo, serialNo, param, selectOperationType, deductibleMode, deductionPurposeMap.getLeft(), invoiceType);
            String electronicNo = this.getElectronicNo(null, param);
            selectAccount.put("electronic_no", electronicNo);
            selectAccount.put("not_deductible_type", param.getString("notDeductibleType"));
            selectAccount.put("effective_tax_amount", param.getBigDecimal("effectiveTaxAmount"));
            selectAccount.put("agric_partial_amount", param.getBigDecimal("agricPartialAmount"));
            // The errcode is mapped to a result code: 10006 gives 33, STATUS_HANDLING gives 35,
            // ALl_E_LOGIN_FAIL gives 36, and anything else gives 34.
            if("10006".equals(errcode)) {
                selectAccount.put("select_result", "33");  //没有申请软证书
            }else if(ErrorType.STATUS_HANDLING.getCode().equals(errcode)){
                selectAccount.put("select_result", "35");
            }else if(ErrorType.ALl_E_LOGIN_FAIL.getCode().equals(errcode)){
                selectAccount.put("select_result", "36");
            }else {
                selectAccount.put("select_result", "34");
            }

            // An invoice that already carries selectResult, as set by handlePartialFail, keeps its
            // own result and description and is forced to handle_status "2", whatever handleStatus
            // was passed.
            if(StringUtils.isNotBlank(param.getString("selectResult"))){
                selectAccount.put("select_result", param.getString("selectResult"));
                selectAccount.put("handle_status", "2");
                // 发票上已有勾选结果时回写
                selectAccount.put("description", param.getString("description"));
            }else {
                selectAccount.put("handle_status", handleStatus);
            }
            // description is a method-level variable. Once it is filled from the combo name, later
            // invoices that need a fallback reuse that same text even when their select_result
            // differs.
            if(StringUtils.isEmpty(selectAccount.getString("description"))){
                if(StringUtils.isEmpty(description)){
                    description = MetadataUtil.getComboItemName("rim_select_account", "select_result", selectAccount.getString("select_result"));
                }
                selectAccount.put("description", description);
            }
            selectAccountList.add(selectAccount);
        }
        String taxNo = paramJson.getString("taxNo");
        String taxPeriod = paramJson.getString("taxPeriod");
        // Without a tax period in the request, the period returned by DeductionConstant.getSkssq
        // for the tax number is logged.
        if(StringUtils.isEmpty(taxPeriod)){
            taxPeriod = DeductionConstant.getSkssq(taxNo);
        }
        SelectAccountService selectAccountService = new SelectAccountService();
        JSONObject logParam = this.getSelectLog(paramJson, batchNo, selectType, taxPeriod, deductibleMode, selectOperationType, handleStatus);
        if(isAsyncSave){
            // 异步推送勾选记录
            selectAccountService.asyncSaveSelectLogAndAccount(logParam, selectAccountList);
        }else{
            selectAccountService.saveSelectLogAndAccount(logParam, selectAccountList);
        }
    }

    /**
     * 为每张发票组装失败消息，便于前端展示
     */
    public void setFailMessage(JSONObject paramJson, String failResult, StringBuilder message){
        // Appends one line per submitted invoice that repeats the same failure text, so each
        // invoice appears in the message even when the whole chunk failed together.
        JSONArray invoiceParams = paramJson.getJSONArray("invoices");
        for(int i = 0; i < invoiceParams.size(); i++){
            JSONObject invoice = invoiceParams.getJSONObject(i);
            message.append(String.format(ResManager.loadKDString("发票:%1$s %2$s。", "DeductSelectService_9", "imc-rim-common"),
                    CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")), failResult)).append(ViewUtil.LINE_SEPARATOR);
        }
    }

    /**
     * 异步查询勾选结果
     */
    public void queryAsyncSelectResult(List<String> batchNoList){
        //子类实现
    }


    /**
     * 修改发票勾选状态为 勾选中
     */
    public void updateInvoiceSelecting(Map<String, String> serialNoStatusMap){
        // An empty or null map does nothing; otherwise the serial-number-to-status map is passed
        // straight to DeductInvoiceOperateService.
        if(!CollectionUtils.isEmpty(serialNoStatusMap)){
            LOGGER.info("更新发票勾选状态:{}",serialNoStatusMap);
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            operateService.updateMainInvoiceSelecting(serialNoStatusMap);
        }
    }

    /**
     * Finds the serial number and invoice type in rim_invoice by invoice code and number, with the
     * code trimmed to empty first. When billType is "2" and an invoice date is given, the match is
     * also limited to that calendar day ([day start, next day start)). With no row, or a null
     * param, the result is (null, 0).
     */
    private Pair<String,Long> querySerialNoByCodeNo(JSONObject param, String billType) {
        String serialNo = null;
        Long invoiceType = 0L;
        if(param != null){
            // 按发票代码号码查询发票主表
            QFilter invoiceCodeNoFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(param.getString("invoiceCode")))
                    .and("invoice_no", "=", param.getString("invoiceNo"));
            Date invoiceDate = param.getDate("invoiceDate");
            if("2".equals(billType) && invoiceDate != null){
                invoiceDate = DateUtils.trunc(invoiceDate);
                invoiceCodeNoFilter.and("invoice_date", ">=", invoiceDate);
                invoiceCodeNoFilter.and("invoice_date", "<", DateUtils.addDay(invoiceDate, 1));
            }
            DynamicObject dbInvoiceObj = QueryServiceHelper.queryOne("rim_invoice", "invoice_type, serial_no", invoiceCodeNoFilter.toArray());
            if(dbInvoiceObj != null) {
                serialNo = dbInvoiceObj.getString("serial_no");
                invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dbInvoiceObj.get("invoice_type"));
            }
        }
        return Pair.of(serialNo, invoiceType);
    }

    /**
     * Fills the account fields shared by success, failure and error rows from the request invoice;
     * callers then overwrite electronic_no, the amounts and the result fields. deduction_purpose
     * stores the request's deductibleMode, and select_status stores the pair's left value.
     */
    private JSONObject getBaseSelectAccount(String batchNo, String serialNo, JSONObject param, String selectOperationType, String deductibleMode, String selectStatus, Long invoiceType){
        JSONObject selectAccount = new JSONObject();
        selectAccount.put("batch_no", batchNo);
        selectAccount.put("serial_no", serialNo);
        selectAccount.put("invoice_code", param.getString("invoiceCode"));
        selectAccount.put("invoice_no", param.getString("invoiceNo"));
        selectAccount.put("electronic_no", param.getString("etaxInvoiceNo"));
        selectAccount.put("invoice_type", invoiceType);
        selectAccount.put("select_opera_type", selectOperationType);
        selectAccount.put("pre_authenticate_flag", param.get("preAuthenticateFlag"));
        selectAccount.put("deduction_purpose", deductibleMode);
        selectAccount.put("total_tax_amount", param.getBigDecimal("totalTaxAmount"));
        selectAccount.put("invoice_amount", param.getBigDecimal("invoiceAmount"));
        selectAccount.put("invoice_date", param.get("invoiceDate"));
        selectAccount.put("saler_name", param.get("salerName"));
        selectAccount.put("saler_tax_no", param.get("salerTaxNo"));
        selectAccount.put("select_status", selectStatus);
        return selectAccount;
    }

    /**
     * Returns the reply entry's etaxInvoiceNo when it is non-empty, otherwise the request
     * invoice's value, and null when both objects are null.
     */
    private String getElectronicNo(JSONObject result, JSONObject param) {
        String electronicNo;
        if(result != null){
            electronicNo = result.getString("etaxInvoiceNo");
            if(StringUtils.isNotEmpty(electronicNo)){
                return electronicNo;
            }
        }
        if(param != null){
            return param.getString("etaxInvoiceNo");
        }
        return null;
    }


    /**
     * 类似于抵扣勾选,发票勾选和撤销勾选,查询勾选结果可以能是部分成功,部分失败,
     * 这样发票上状态(不一定成功)与成功失败消息需要组装
     */
    public void handlePartialFail(JSONArray fail, JSONArray invoices, StringBuilder message, String operateName) {
        // Same as the five-argument form with an empty billType passed to the code/number
        // comparison.
        handlePartialFail(fail, invoices, message, operateName, "");

    }

    public void handlePartialFail(JSONArray fail, JSONArray invoices, StringBuilder message,
                                    String operateName, String billType) {
        // For each submitted invoice, the first matching fail entry copies selectResult and
        // description onto the invoice itself and adds a message line. insertSelectAccount later
        // reads these fields to keep the per-invoice result. Nothing happens when either array is
        // empty.
        if(CollectionUtils.isEmpty(fail) || CollectionUtils.isEmpty(invoices)){
            return;
        }
        JSONObject invoice = null;
        JSONObject failJson = null;
        for(int j = 0; j < invoices.size(); j++){
            invoice = invoices.getJSONObject(j);
            for(int i = 0; i < fail.size(); i++){
                failJson = fail.getJSONObject(i);
                if(CommonUtils.compareInvoiceCodeNo(failJson, invoice, billType)){
                    invoice.put("selectResult", failJson.getString("selectResult"));
                    invoice.put("description", failJson.getString("description"));
                    message.append(String.format(ResManager.loadKDString("发票:%1$s %2$s失败:%3$s。", "DeductSelectService_8", "imc-rim-common"),
                            CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")),
                            operateName, failJson.getString("description"))).append(ViewUtil.LINE_SEPARATOR);
                    break;
                }
            }
        }
    }

    /**
     * Reads the rim_etax_select_syn config map. It returns true when the "taxnos" value contains
     * the tax number as a substring, when "all_taxno" is "1", or when the entry keyed by the tax
     * number is "1". A missing map or tax number gives false.
     */
    public static boolean isSyncDown(String taxNo) {
        Map<String, String> downSyncMap = ImcConfigUtil.getValue("rim_etax_select_syn");
        if(ObjectUtils.isEmpty(downSyncMap) || ObjectUtils.isEmpty(taxNo)){
            return false;
        }
        String allAsync = downSyncMap.get("all_taxno");
        String taxNoAsync = downSyncMap.get(taxNo);
        String batchTaxNos = downSyncMap.get("taxnos");
        // The check is a substring test, so a shorter tax number that appears inside a longer
        // listed one also matches.
        return StringUtils.contains(batchTaxNos, taxNo) ||
                "1".equals(allAsync) || "1".equals(taxNoAsync);
    }
}
