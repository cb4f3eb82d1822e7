/*
 * Prepares invoice download requests for the deduction service that the factory builds with code
 * "2", turning the caller's search options into request flags before the hand-off. doDown sends
 * the adjusted parameters straight to that service's queryInvoices. invokeDownInvoice does the
 * same preparation and then passes control to the parent class. Both methods change paramJson and
 * its nested searchOpt in place, so callers see the added and removed keys afterwards.
 */
package kd.imc.rim.common.invoice.collector.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.DateUtils;

public class HolytaxInvoiceDownService extends InvoiceMainInfoDownService {



    public HolytaxInvoiceDownService(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public DeductService getDeductServiceImpl(Long orgId) { return DeductServiceFactory.newInstanceForDeduct("2", orgId); }

    @Override
    public JSONObject doDown(JSONObject paramJson) {
        //税企代理下载，一次某个抵扣状态的发票
        DeductService deductService = getDeductServiceImpl(orgId);
        String billType = paramJson.getString("billType");
        JSONObject searchOpt = paramJson.getJSONObject("searchOpt");
        String invoiceType = searchOpt.getString("invoiceType");
        // && binds tighter than ||, so customs payment forms are included when billType is "1", or
        // when billType is "-1" and invoiceType is empty or the HGJKS code; billType "-1" with any
        // other invoice type gives false.
        boolean containsHg = "1".equals(billType) || "-1".equals(billType) && (StringUtils.isEmpty(invoiceType) || InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType));
        if (containsHg) {// 包含海关缴款书
            // 0  :不包含
            // 1  :包含
            paramJson.put("jksbz", "1");
        } else {
            // jksbz is stored as the string "1" in the branch above but as the integer 0 here, so
            // readers of the flag must accept both forms.
            paramJson.put("jksbz", 0);
        }

        // 1.查询已抵扣   2.查询不抵扣  0未勾选
        String deductFlag = searchOpt.getString("deductFlag");

        Date taxPeriod = searchOpt.getDate("taxPeriod");

        // Only deductFlag "1" takes the tax-period path in this method; "2" falls to the last
        // branch, which just drops taxPeriod, unlike invokeDownInvoice below.
        if ("1".equals(deductFlag)) {// 根据税期查询
            //  发票抵扣查询的同步标志
            //  01:签收时间
            //  02:纳税申报期
            //  03:勾选期
            //  09:纳税申报期(未确认)
            paramJson.put("synctype", "03");
            // 抵扣查询不需要使用开票时间或勾选时间
            searchOpt.put("startTime", "");
            searchOpt.put("endTime", "");

            if (taxPeriod != null) {
                // The period becomes a year-month string in synccondition; when taxPeriod is null
                // no condition is sent, and start and end times stay blanked anyway.
                paramJson.put("synccondition", DateUtils.format(taxPeriod, "yyyy-MM"));
            }
        } else if ("0".equals(deductFlag)) {// 未抵扣查询
            searchOpt.remove("taxPeriod");
            searchOpt.put("authenticateFlags", "0");
        } else {
            searchOpt.remove("taxPeriod");
        }

        return deductService.queryInvoices(paramJson);
    }


    @Override
    public JSONObject invokeDownInvoice(JSONObject paramJson){
        String billType = paramJson.getString("billType");
        JSONObject searchOpt = paramJson.getJSONObject("searchOpt");
        String invoiceType = searchOpt.getString("invoiceType");
        boolean containsHg = "1".equals(billType) || "-1".equals(billType) && (StringUtils.isEmpty(invoiceType) || InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType));
        if (containsHg) {// 包含海关缴款书
            // 0  :不包含
            // 1  :包含
            paramJson.put("jksbz", "1");
        } else {
            paramJson.put("jksbz", 0);
        }

        // 1.查询已抵扣   2.查询不抵扣  0未勾选
        String deductFlag = searchOpt.getString("deductFlag");

        Date taxPeriod = searchOpt.getDate("taxPeriod");

        // Here both "1" and "2" are period queries with synctype "03"; after the options are
        // rewritten, the parent class's invokeDownInvoice performs the actual download with the
        // modified parameters.
        if ("1".equals(deductFlag) || "2".equals(deductFlag)) {// 根据税期查询
            //  发票抵扣查询的同步标志
            //  01:签收时间
            //  02:纳税申报期
            //  03:勾选期
            //  09:纳税申报期(未确认)
            paramJson.put("synctype", "03");
            // 抵扣查询不需要使用开票时间或勾选时间
            searchOpt.put("startTime", "");
            searchOpt.put("endTime", "");

            if (taxPeriod != null) {
                paramJson.put("synccondition", DateUtils.format(taxPeriod, "yyyy-MM"));
            }
        } else if ("0".equals(deductFlag)) {// 未抵扣查询
            searchOpt.remove("taxPeriod");
            searchOpt.put("authenticateFlags", "0");
        } else {
            searchOpt.remove("taxPeriod");
        }
        return super.invokeDownInvoice(paramJson);
    }
}
