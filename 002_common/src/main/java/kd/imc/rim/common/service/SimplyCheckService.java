/*
 * Checks one invoice against the tax authority through the invoice cloud's check message.
 * checkInvoice fills in a missing org and tax number, builds the request body from the CheckParam
 * and its extra map, and posts it. It then maps the reply into a CheckResult. Only on errcode
 * "0000" with data does convertCheckData turn the reply into invoice entity data keyed by the
 * internal invoice type. Failures of the remote call do not throw. A missing reply or an
 * unexpected exception gives errcode "9999", while a MsgException keeps its own code and message.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票查验：通过发票云查验服务向税局查验一张发票，返回查验后的发票数据
 */
public class SimplyCheckService {

    private static final Log logger = LogFactory.getLog(SimplyCheckService.class);

    private SimplyCheckService() {
    }

    public static CheckResult checkInvoice(CheckParam checkParam, Long orgId, String taxNo) {
        CheckResult checkResult = new CheckResult();
        // A null, zero or negative org falls back to the current request's org, which also drives
        // the tax number lookup when taxNo is empty.
        if (orgId == null || orgId <= 0L) {
            orgId = RequestContext.get().getOrgId();
        }
        if (StringUtils.isEmpty(taxNo)) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        Map<String, Object> body = new HashMap<>(16);
        Map<String, Object> extMap = checkParam.getExtMap();
        // Extra parameters go in first, so the standard fields put afterwards replace any
        // same-named keys. A key such as eid that is not among them survives.
        if (extMap != null) {
            body.putAll(extMap);
        }
        body.put("invoiceCode", checkParam.getInvoiceCode());
        body.put("invoiceNo", checkParam.getInvoiceNo());
        // The request carries the cloud's type code, translated from the internal invoice type.
        body.put("invoiceType", InputInvoiceTypeEnum.getAwsType(checkParam.getInvoiceType()));
        body.put("invoiceDate", checkParam.getInvoiceDate());
        body.put("invoiceMoney", checkParam.getInvoiceMoney());
        body.put("totalAmount", checkParam.getTotalAmount());
        body.put("checkCode", checkParam.getCheckCode());
        body.put("fileCheck", checkParam.getFileCheck());
        body.put("cacheDate", checkParam.getCacheDate());
        body.put("taxNo", taxNo);
        // eid defaults to the current user id only when the extra map did not supply one.
        if (body.get("eid") == null) {
            body.put("eid", RequestContext.get().getUserId());
        }
        try {
            logger.info("发票查验参数:{}", checkParam);
            JSONObject result = AwsFpyService.newInstance().postAppJson(AwsFpyConstant.MSG_CHECK, orgId, body);
            logger.info("发票查验返回:{}", result);
            // postAppJson gives null for an unknown message type, an unconfigured URL or a failed
            // transport, and all of these map to "9999".
            if (result == null) {
                checkResult.setErrcode("9999");
                checkResult.setDescription(ResManager.loadKDString("查验服务无返回", "SimplyCheckService_0", "imc-rim-common", new Object[0]));
                return checkResult;
            }
            checkResult.setErrcode(result.getString("errcode"));
            checkResult.setDescription(result.getString("description"));
            JSONObject data = result.getJSONObject("data");
            // Data is converted only on success. Any other errcode keeps the cloud's code and
            // description and leaves data unset.
            if ("0000".equals(checkResult.getErrcode()) && data != null) {
                checkResult.setData(convertCheckData(checkParam.getInvoiceType(), data));
            }
        } catch (MsgException e) {
            logger.error("发票查验异常", e);
            checkResult.setErrcode(e.getErrorCode());
            checkResult.setDescription(e.getErrorMsg());
        } catch (Exception e) {
            logger.error("发票查验异常", e);
            checkResult.setErrcode("9999");
            checkResult.setDescription(ResManager.loadKDString("查验服务异常", "SimplyCheckService_1", "imc-rim-common", new Object[0]));
        }
        return checkResult;
    }

    /**
     * 将查验返回转换为发票实体数据，发票类型统一为内部类型编码
     */
    private static JSONObject convertCheckData(Long paramType, JSONObject data) {
        // The reply's type replaces the requested type only when it maps to a positive internal
        // code. Otherwise, for example with an unknown cloud type, paramType is kept.
        Long invoiceType = paramType;
        String awsType = data.getString("invoiceType");
        if (StringUtils.isNotEmpty(awsType)) {
            Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
            if (type != null && type > 0L) {
                invoiceType = type;
            }
        }
        Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType, data, "items");
        // The converted entity is serialized and parsed back as a JSONObject so that its fields
        // can be merged with the raw reply.
        JSONObject invoice = entity == null ? new JSONObject() : JSONObject.parseObject(JSONObject.toJSONString(entity));
        // Raw reply keys are added only where the converted entity lacks them, so converted values
        // win on clashes.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            invoice.putIfAbsent(entry.getKey(), entry.getValue());
        }
        // invoiceType is overwritten with the internal code even when the raw data carried the
        // cloud's code.
        invoice.put("invoiceType", invoiceType);
        // A missing or empty checkStatus is set to "1".
        if (StringUtils.isEmpty(invoice.getString("checkStatus"))) {
            invoice.put("checkStatus", "1");
        }
        return invoice;
    }
}
