/*
 * Runs invoice queries and header-download applications for the e-tax platform: doDown uses the
 * deduction service the factory builds with code "4", while invokeDownInvoice builds a
 * NewEtaxDeductService directly. doDown rewrites the search options by deduction flag and calls
 * queryInvoices once. invokeDownInvoice normalises the options, expands the bill type into one or
 * two submissions, and sends each through downInvoiceHeadApply. It logs every successful
 * submission through InvoiceHeaderDownService and folds the per-type results into one answer. Both
 * methods default a missing billType to "0" and edit paramJson and searchOpt in place.
 */
package kd.imc.rim.common.invoice.collector.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceHeaderDownService;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

public class NewEtaxInvoiceDownService extends InvoiceMainInfoDownService {

    private static Log LOGGER = LogFactory.getLog(NewEtaxInvoiceDownService.class);

    public NewEtaxInvoiceDownService(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public DeductService getDeductServiceImpl(Long orgId) { return DeductServiceFactory.newInstanceForDeduct("4", orgId); }

    @Override
    public JSONObject doDown(JSONObject paramJson) {
        //电子发票服务平台下载，一次某个抵扣状态的发票
        DeductService deductService = getDeductServiceImpl(orgId);

        String billType = paramJson.getString("billType");
        if (StringUtils.isEmpty(billType)){
            billType = "0";
            paramJson.put("billType",billType);
        }

        JSONObject searchOpt = paramJson.getJSONObject("searchOpt");

        // 1.查询已抵扣   2.查询不抵扣  0未勾选
        String deductFlag = searchOpt.getString("deductFlag");

        // Taken before the branch below, because searchOpt.clear() would otherwise discard the
        // period.
        Date taxPeriod = searchOpt.getDate("taxPeriod");

        if ("1".equals(deductFlag) || "2".equals(deductFlag)) {// 根据税期查询
            paramJson.put("synctype", "03");
            // clear() drops every caller option, including dates and invoice numbers, so a period
            // query sends only the reformatted taxPeriod and, for bill type "1", the customs
            // invoice type.
            searchOpt.clear();
            if (taxPeriod != null) {
                // Formatted as yyyyMM with no separator, unlike the yyyy-MM synccondition built by
                // HolytaxInvoiceDownService.
                searchOpt.put("taxPeriod", DateUtils.format(taxPeriod, "yyyyMM"));
            }
            if ("1".equals(billType)) {
                searchOpt.put("invoiceType",InputInvoiceTypeEnum.HGJKS.getAwsType());
            }
            if ("2".equals(deductFlag)){// 查询不抵扣需要传09
                // synctype starts as "03" and is replaced by "09" only for the not-deducted query.
                paramJson.put("synctype", "09");
            }
        } else if ("0".equals(deductFlag)) {// 未抵扣查询
            searchOpt.remove("taxPeriod");
            searchOpt.put("authenticateFlags", "0");
            // 海关缴款书按缴款书号查询
            if ("1".equals(billType) || InputInvoiceTypeEnum.HGJKS.getAwsType().equals(searchOpt.getString("invoiceType"))) {
                // The invoice number doubles as the customs declaration number; if invoiceNo is
                // absent the key is stored with a null value.
                searchOpt.put("customDeclarationNo", searchOpt.getString("invoiceNo"));
            }
        }

        return deductService.queryInvoices(paramJson);
    }


    @Override
    public JSONObject invokeDownInvoice(JSONObject paramJson){
        //按票种分别提交发票头下载申请，结果最后统一返回
        String billType = paramJson.getString("billType");
        // invoiceType is read from the top level of paramJson here, not from searchOpt as in
        // doDown.
        String invoiceType = paramJson.getString("invoiceType");
        if (StringUtils.isEmpty(billType)){
            billType = "0";
            paramJson.put("billType",billType);
        }

        JSONObject searchOpt = paramJson.getJSONObject("searchOpt");
        // 业务状态 1 生效，2，失效,其他 全部
        searchOpt.remove("manageStatus");

        // 1.查询已抵扣   2.查询不抵扣  0未勾选
        String deductFlag = searchOpt.getString("deductFlag");

        Date taxPeriod = searchOpt.getDate("taxPeriod");

        if ("1".equals(deductFlag) || "2".equals(deductFlag)) {// 根据税期查询
            searchOpt.remove("startTime");
            searchOpt.remove("endTime");
            // 发票状态 0:正常；1:失控；2:作废；3:红冲
            searchOpt.remove("invoiceStatus");
            if (taxPeriod != null) {
                searchOpt.put("taxPeriod", DateUtils.format(taxPeriod, "yyyyMM"));
            }
        } else if ("0".equals(deductFlag)) {// 未抵扣查询
            searchOpt.remove("taxPeriod");
            searchOpt.remove("deductionPurpose");
        }

        List<String> billTypeList = new ArrayList<>(1);
        // billType "-1" with no specific invoice type submits both lists; "-1" with a non-customs
        // invoice type falls through to the last branch and submits only "0".
        if ("-1".equals(billType) && (StringUtils.isBlank(invoiceType) || "-1".equals(invoiceType))){
            // 查询全部时 0,1
            billTypeList.add("0");
            billTypeList.add("1");

        }else if ("1".equals(billType) || InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)) {// 包含海关缴款书
            billTypeList.add("1");
            searchOpt.put("invoiceType",InputInvoiceTypeEnum.HGJKS.getAwsType());
            searchOpt.remove("invoiceStatus");
        } else {
            billTypeList.add("0");
        }

        List<JSONObject> resultList = new ArrayList<>(1);
        JSONObject resultTotal = new JSONObject();
        DeductService deductService = new NewEtaxDeductService(orgId);
        // syncType labels the download log entry: "8" by default, "9" for deductFlag "1", "10" for
        // deductFlag "2".
        String syncType = "8";
        if ("1".equals(deductFlag)) {// 根据税期查询
            syncType= "9";
        }
        if ("2".equals(deductFlag)) {//查询不抵扣需要传10
            syncType= "10";
        }
        InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(orgId);
        // Order matters: "0" is submitted before "1", because the "1" pass writes the HGJKS
        // invoice type into the shared searchOpt, and that value would leak into any later pass.
        for (String billTypeParam : billTypeList){
            paramJson.put("billType",billTypeParam);
            if (StringUtils.equals("1",billTypeParam)){
                searchOpt.put("invoiceType",InputInvoiceTypeEnum.HGJKS.getAwsType());
            }
            JSONObject resultObject = deductService.downInvoiceHeadApply(paramJson);
            resultList.add(resultObject);
            if (ResultContant.isSuccess(resultObject)) {
                JSONObject logParam = new JSONObject();
                // The log receives the same searchOpt object that later passes keep modifying, not
                // a snapshot.
                logParam.put("searchOpt",searchOpt);
                logParam.put("rpadownAsyn",paramJson.getString("rpadownAsyn"));
                logParam.put("billType",billTypeParam);
                logParam.put("taxNo",paramJson.getString("taxNo"));
                logParam.put("taskNo",UUID.getBatchNo("DOWN"));
                logParam.put("syncType",syncType);
                invoiceHeaderDownService.insertDownLog(logParam, resultObject);
                //任一票种提交成功即记为成功
                resultTotal.put("errcode",resultObject.getString("errcode"));
            }
        }
        // resultTotal holds an errcode only if some pass succeeded, and then it is the last
        // successful one; otherwise it is filled from the first result that has a non-blank
        // errcode.
        if (!ResultContant.isSuccess(resultTotal)) {
            //全部失败时带上第一个有错误码的结果
            resultTotal.putAll((Map) resultList.stream().filter(t -> StringUtils.isNotBlank(t.getString("errcode"))).findFirst().get());
        }
        // The individual results are attached under result in submission order, whether they
        // succeeded or not.
        resultTotal.put("result",resultList);
        return resultTotal;
    }


}
