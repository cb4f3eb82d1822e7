/*
 * Base for invoice download services: turns a form-style request into the parameter shape a
 * DeductService expects and hands it over. downInvoice fills in the tax number and a searchOpt
 * object. doDown then asks the subclass for the DeductService of orgId and calls queryInvoices.
 * invokeDownInvoice, also reached through doDownNew, instead builds a success result with a batch
 * number. It passes that result, with the request, to InvoiceHeaderDownService to save a download
 * log.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票下载
 *
 *
 */
public abstract class InvoiceMainInfoDownService  {

    private static Log LOGGER = LogFactory.getLog(InvoiceMainInfoDownService.class);
    protected static final String  UN_SELECT_DOWM = "8";
    protected static final String  CURRENT_PERIOD_DOWM = "9";
    protected static final String  HIS_PERIOD_DOWM = "10";

    protected Long orgId;  //作为发票的所属组织
    protected AbstractFormPlugin plugin;

    /**
     * 发票下载
     * @param param
     * @return JSONObject 返回下载结果
     */
    public  JSONObject downInvoice(JSONObject param){
        String taxNo = param.getString("taxNo");
        // An absent tax number falls back to the one configured for orgId, and the chosen value is
        // written back into param.
        if(StringUtils.isEmpty(taxNo)) {
        	taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        String invoiceType = param.getString("invoiceType");
        String manageStatus = param.getString("manageStatus");
        String invoiceStatus = param.getString("invoiceStatus");
        String deductFlag = param.getString("deductFlag");
        Date startTime = param.getDate("startDate");
        Date endTime = param.getDate("endDate");
        Date taxPeriodDate = param.getDate("taxPeriod");
        String invoiceCode = param.getString("invoiceCode");
        String invoiceNo = param.getString("invoiceNo");
        String startTimeStr = DateUtils.format(startTime);
        String endTimeStr = DateUtils.format(endTime);
        param.put("taxNo", taxNo);

        param.put("synctype", "04");

        param.put("versionNo", "");
        // The sync condition is the two formatted dates joined by a comma.
        param.put("synccondition", startTimeStr + ","+ endTimeStr);
        param.put("currentOrgId", 0);

        JSONObject searchOpt = new JSONObject();
        searchOpt.put("startTime", startTimeStr);
        searchOpt.put("endTime", endTimeStr);
        // Number and code default to empty strings, so searchOpt never holds null for them.
        searchOpt.put("invoiceNo", Optional.ofNullable(invoiceNo).orElse(""));
        searchOpt.put("invoiceCode", Optional.ofNullable(invoiceCode).orElse(""));

        searchOpt.put("authenticateFlags", "");
        searchOpt.put("deductFlag", deductFlag);


        if (taxPeriodDate != null){
            searchOpt.put("taxPeriod", taxPeriodDate);
        }
        // The value -1 means no filter. For invoiceType it becomes an empty string, while for
        // invoiceStatus and manageStatus the key is left out of searchOpt.
        if (!"-1".equals(invoiceType)){
            searchOpt.put("invoiceType", invoiceType);
        }else {
            searchOpt.put("invoiceType", "");
        }
        if (!"-1".equals(invoiceStatus)){
            searchOpt.put("invoiceStatus", invoiceStatus);
        }
        if (!"-1".equals(manageStatus)){
            searchOpt.put("manageStatus", manageStatus);
        }
        param.put("searchOpt", searchOpt);
        return doDown(param);
    }

    /**
     * 获取进项抵扣具体实现类
     * @return
     */
    public abstract DeductService getDeductServiceImpl(Long orgId);

    /**
     * 真正发票下载
     * @param paramJson
     * @return
     */
    public JSONObject doDown(JSONObject paramJson){
        DeductService deductService = getDeductServiceImpl(orgId);
        // When the subclass returns null, no query is made and the result is error code 0002 with
        // a localized tax-bureau configuration message.
        if (deductService == null){
            return ResultContant.createJSONObject("0002", ResManager.loadKDString("税局接口配置错误","InvoiceMainInfoDownService_0", "imc-rim-common"));
        }
        return deductService.queryInvoices(paramJson);
    }

    /**
     * 调度同步发票
     * @param param
     * @return
     */
    public JSONObject invokeDownInvoice(JSONObject param){
        String taxNo = param.getString("taxNo");
        JSONObject result = ResultContant.createSuccessJSONObject();

        // The batch number derived from the tax number and a fresh DOWN batch number are both
        // handed to DeductionUtils, along with asyncFlag, to set the batch number in result.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        //设置同步批次号
        DeductionUtils.setBatchNo2Result(result, param.getString("asyncFlag"), batchNo, UUID.getBatchNo("DOWN"));
        //入库下载明细数据
        InvoiceHeaderDownService invoiceHeaderDownService = new InvoiceHeaderDownService(this.orgId);
        // insertDownLog reads searchOpt from param, so param must already carry it, as the one
        // built by downInvoice does. It saves nothing unless result ends up with a non-empty data
        // object.
        invoiceHeaderDownService.insertDownLog(param, result);
        return result;
    }

    /**
     * 新的发票下载方法
     * @param param
     * @return
     */
    public JSONObject doDownNew(JSONObject param) {
        return invokeDownInvoice(param);
    }
}
