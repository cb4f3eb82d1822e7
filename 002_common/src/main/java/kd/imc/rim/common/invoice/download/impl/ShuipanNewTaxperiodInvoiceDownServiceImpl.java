/*
 * Creates a pending header-download log (type "4") for one tax period; no invoices are downloaded
 * here. The tax period comes from the request parameter, else from the remote service, else from
 * DeductionConstant.getSkssq. No log is created when no period can be resolved or a matching task
 * already exists. Any exception becomes a FAIL result instead of propagating.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;

public class ShuipanNewTaxperiodInvoiceDownServiceImpl extends NewEtaxTaxperiodInvoiceDownServiceImpl {

    private static Log logger = LogFactory.getLog(ShuipanNewTaxperiodInvoiceDownServiceImpl.class);


    public ShuipanNewTaxperiodInvoiceDownServiceImpl() {
        // Sets the inherited dkType to "1" for every instance.
        this.dkType = "1";
    }

    @Override
    protected JSONObject down(String taxNo, Long orgId, Date startDate, RequestContext requestContext) {
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        // down supplies only taxNo, so downByParam resolves the period itself and treats the
        // invoice type as "".
        return downByParam(taxNo, orgId, startDate, requestContext, param);
    }

    @Override
    public JSONObject downByParam(String taxNo, Long orgId, Date startDate, RequestContext requestContext, JSONObject param) {
        if (orgId == 0) {
            orgId = requestContext.getOrgId();
        }

        JSONObject resultJson = ResultContant.createSuccessJSONObject();
        try {
            logger.info("税盘-下载增值税表头{}", taxNo);
            NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
            // Uses the period from param when present, so a caller can target a period other than
            // the current one.
            String taxperiod = param.getString("taxPeriod");
            String invoiceType = Optional.ofNullable(param.getString("invoiceType")).orElse("");
            // An empty taxPeriod string is treated like a missing one, so the remote lookup runs
            // in both cases.
            taxperiod = Optional.ofNullable(taxperiod).filter(StringUtils::isNotEmpty)
                    .orElseGet(() -> deductService.syncGetTaxperiod(taxNo));
            if (StringUtils.isEmpty(taxperiod)) {
                taxperiod = DeductionConstant.getSkssq(taxNo);
            }
            if (StringUtils.isEmpty(taxperiod)) {
                // Returns code "0002" without creating a log when neither source yields a period.
                return ResultContant.createJSONObject("0002",
                        ResManager.loadKDString("获取税期失败", "NewEtaxTaxperiodInvoiceDownServiceImpl_1", "imc-rim-common"));
            }
            // The period string is expected as six digits, year then month, matching the "yyyyMM"
            // pattern.
            Date taxperiodDate = DateUtils.stringToDate(taxperiod, "yyyyMM");
            long longType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            // A task that already exists for this period and type returns plain success, so
            // repeated calls create no duplicate logs.
            if (existTask(taxNo, taxperiodDate, null, longType, "4", false)) {
                return resultJson;
            }
            String batchNo = getDownBatchNo();
            DynamicObject downLog = getDownLogDynamicObject(batchNo, UUID.getBatchNoByTaxNo(taxNo), orgId, taxNo, 0, "4");
            downLog.set("gov_status", "6");
            // A positive mapped type stores both the numeric and the original type string;
            // otherwise invoice_type is 0 and aws_invoice_type stays unset.
            if(longType > 0){
                downLog.set("invoice_type",longType);
                downLog.set("aws_invoice_type", invoiceType);//增加aws发票类型
            }else{
                downLog.set("invoice_type",0l);
            }
            // Start and end are the same date because the log covers a single tax period.
            downLog.set("invoice_startdate",taxperiodDate);
            downLog.set("invoice_enddate",taxperiodDate);
            SaveServiceHelper.save(new DynamicObject[] {downLog});

        } catch (Exception e) {
            logger.error("税盘-下载表头发票失败" + taxNo, e);
            resultJson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("下载表头发票失败", "NewEtaxTaxperiodInvoiceDownServiceImpl_0", "imc-rim-common"));
        }
        return resultJson;
    }
}
