/*
 * Records one asynchronous invoice-header download request as a download-log entity and saves it.
 * insertDownLog takes the request parameters and the response to the application. It builds the
 * log object through HeaderInvoiceDownServiceImpl, using the organisation given to the
 * constructor. It then fills in the invoice date range from the request's search options and
 * persists the object with SaveServiceHelper.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

/**
 *
 * 发票下载
 */
public class InvoiceHeaderDownService {

    private Long orgId ;

    public InvoiceHeaderDownService(Long orgId){
        this.orgId = orgId;
    }

    private static Log LOGGER = LogFactory.getLog(InvoiceHeaderDownService.class);

    /**
     * 记录下载日志
     * @param param 参数
     * @param result 处理结果
     */
    public  void insertDownLog(JSONObject param, JSONObject result){
        // Nothing is written unless the result reports success and carries a non-empty data
        // object; a failure is only logged.
        if (!ResultContant.isSuccess(result)  || ObjectUtils.isEmpty(result.get("data"))){
            LOGGER.info("异步表头下载，申请失败，{}", result);
            return;
        }
        JSONObject data = result.getJSONObject("data");
        String aSysnFlag = param.getString("asyncFlag");
        String taxNo = param.getString("taxNo");
        String dkType = DeductionConstant.getDkType(taxNo);
        boolean isAllSelect = "4".equals(dkType);
        int totalNum = 0;
        // searchOpt is dereferenced without a null check, so the request must contain it.
        JSONObject searchOpt = param.getJSONObject("searchOpt");
        InvoiceDownService downService = new HeaderInvoiceDownServiceImpl();
        String invoiceType = searchOpt.getString("invoiceType");
        String syncType = StringUtils.isNotBlank(param.getString("syncType"))?param.getString("syncType"):"1";
        // The task number comes from the response data first, then from the request, and a new
        // DOWN batch number is generated only if both are empty.
        String taskNo = StringUtils.isNotEmpty(data.getString("taskNo"))?data.getString("taskNo"):(StringUtils.isNotEmpty(param.getString("taskNo"))?param.getString("taskNo"): UUID.getBatchNo("DOWN"));
        String batchNo = data.getString("batchNo");
        DynamicObject downLogObj = downService.getDownLogDynamicObject(taskNo, batchNo, orgId, taxNo,
                totalNum,
                syncType, InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));


        Object taxPeriodObj = searchOpt.get("taxPeriod");
        Date startDate = null;
        Date endDate = null;

        // A tax period takes precedence over startTime/endTime. A Long is read as epoch
        // milliseconds, a String as yyyyMM and a Date as is, and the end date becomes the last
        // date of that month. Any other type leaves both dates null.
        if (taxPeriodObj != null){
            if (taxPeriodObj instanceof Long){
                startDate = new Date((Long)taxPeriodObj);
            }
            if (taxPeriodObj instanceof String){
                startDate = DateUtils.stringToDate(taxPeriodObj.toString(), "yyyyMM");
            }
            if (taxPeriodObj instanceof Date){
                startDate = ((Date) taxPeriodObj);
            }
            if (startDate != null){
                endDate = DateUtils.getLastDateOfMonth(startDate);
            }
        }else {
            startDate = searchOpt.getDate("startTime");
            endDate = searchOpt.getDate("endTime");
        }
        downLogObj.set("invoice_startdate", startDate);
        downLogObj.set("invoice_enddate", endDate);
        // The whole request is kept as JSON on the log entry.
        downLogObj.set("json_tag", param.toJSONString());
        downLogObj.set("gov_status", "6");

        //保存下载明细记录
        SaveServiceHelper.save(new DynamicObject[]{downLogObj});
    }
}
