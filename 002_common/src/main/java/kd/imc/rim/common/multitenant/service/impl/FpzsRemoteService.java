/*
 * Implements the external invoice-assistant service by forwarding each method to the central
 * tenant through MultiTenantService. post returns JSONObject replies as they are and wraps any
 * other reply in a success result under ResultContant.DATA. It also turns a MsgException into an
 * error result instead of throwing, so these failures reach callers as a map. Methods that take a
 * list of serial numbers send it under "serialNos" through postList, and queryFile alone unpacks
 * the reply into string maps.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * 发票助手对外服务的多租户实现：转发到中心租户的同名方法（服务 FpzsServiceOpenApiImpl），
 * 列表参数以 {"serialNos": [...]} 传递，返回结果原样透传
 */
public class FpzsRemoteService extends AbstractFpzsService {

    private static final Log logger = LogFactory.getLog(FpzsRemoteService.class);

    private static final String SERVICE = "FpzsServiceOpenApiImpl";

    private final MultiTenantService multiTenantService = new MultiTenantService();

    private Map<String, Object> post(String method, Map<String, Object> param) {
        try {
            // A null parameter map is sent as an empty map. A reply that is not a JSONObject,
            // including null, is placed under DATA in a success result; an array reply, for
            // example, becomes the DATA of a success object.
            Object result = multiTenantService.doPost(SERVICE, method, param == null ? new HashMap<>(1) : param);
            if (result instanceof JSONObject) {
                return (JSONObject) result;
            }
            JSONObject data = ResultContant.createSuccessJSONObject();
            data.put(ResultContant.DATA, result);
            return data;
        } catch (MsgException e) {
            logger.error("多租户调用失败:" + method, e);
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
    }

    /**
     * Shared by the list methods; the remote side must read the list from "serialNos".
     */
    private Map<String, Object> postList(String method, List<String> serialNos) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("serialNos", serialNos);
        return post(method, param);
    }

    @Override
    public Map<String, Object> save(Map<String, Object> paramMap) {
        return post("save", paramMap);
    }

    @Override
    public Map<String, Object> delete(Map<String, Object> paramMap) {
        return post("delete", paramMap);
    }

    @Override
    public Map<String, Object> deleteAttach(Map<String, Object> paramMap) {
        return post("deleteAttach", paramMap);
    }

    @Override
    public Map<String, Object> deleteInvoice(List<String> paramList) {
        return postList("deleteInvoice", paramList);
    }

    @Override
    public Map<String, Object> query(List<String> paramList, String resource, String mainOrgId) {
        // The list is sent under "serialNos" together with resource and mainOrgId, so it cannot go
        // through postList.
        Map<String, Object> param = new HashMap<>(4);
        param.put("serialNos", paramList);
        param.put("resource", resource);
        param.put("mainOrgId", mainOrgId);
        return post("query", param);
    }

    @Override
    public Map<String, Object> queryVerify(Map<String, Object> paramMap) {
        return post("queryVerify", paramMap);
    }

    @Override
    public Map<String, Object> check(Map<String, Object> paramMap) {
        return post("check", paramMap);
    }

    @Override
    public Map<String, Object> checkNew(Map<String, Object> paramMap) {
        return post("checkNew", paramMap);
    }

    @Override
    public Map<String, Object> saveVoucher(Map<String, Object> paramMap) {
        return post("saveVoucher", paramMap);
    }

    @Override
    public Map<String, Object> saveVoucherCover(Map<String, Object> paramMap) {
        return post("saveVoucherCover", paramMap);
    }

    @Override
    public Map<String, Object> queryInvoiceAndFile(Map<String, Object> paramMap) {
        return post("queryInvoiceAndFile", paramMap);
    }

    @Override
    public Map<String, Object> queryInvoice(Map<String, Object> paramMap) {
        return post("queryInvoice", paramMap);
    }

    @Override
    public Map<String, Object> queryAttach(Map<String, Object> paramMap) {
        return post("queryAttach", paramMap);
    }

    @Override
    public Map<String, Object> queryCover(Map<String, Object> paramMap) {
        return post("queryCover", paramMap);
    }

    @Override
    public Map<String, Object> deleteVoucher(Map<String, Object> paramMap) {
        return post("deleteVoucher", paramMap);
    }

    @Override
    public List<Map<String, String>> queryFile(List<String> paramList) {
        // When the result has no DATA value, as an error result without it would, an empty list is
        // returned.
        Object data = postList("queryFile", paramList).get(ResultContant.DATA);
        List<Map<String, String>> files = new ArrayList<>(8);
        if (data == null) {
            return files;
        }
        // A reply that is not already a JSONArray is converted through its JSON text.
        JSONArray array = data instanceof JSONArray ? (JSONArray) data : JSON.parseArray(JSON.toJSONString(data));
        for (int i = 0; i < array.size(); i++) {
            Map<String, String> file = new HashMap<>(8);
            JSONObject item = array.getJSONObject(i);
            // Every value goes through getString, so a number such as 12 becomes "12" and a nested
            // object becomes its JSON text.
            for (String key : item.keySet()) {
                file.put(key, item.getString(key));
            }
            files.add(file);
        }
        return files;
    }

    @Override
    public Map<String, Object> signInvoice(List<String> paramList) {
        return postList("signInvoice", paramList);
    }

    @Override
    public Map<String, Object> unSignInvoice(List<String> paramList) {
        return postList("unSignInvoice", paramList);
    }

    @Override
    public Map<String, Object> dapVoucherWriteBack(Map<String, Object> paramMap) {
        return post("dapVoucherWriteBack", paramMap);
    }

    @Override
    public Map<String, Object> recognitionCheck(Map<String, Object> entryMap) {
        return post("recognitionCheck", entryMap);
    }

    @Override
    public Map<String, Object> editInvoice(Map<String, Object> paramMap) {
        return post("editInvoice", paramMap);
    }

    @Override
    public Map<String, Object> outInvoiceApply(Map<String, Object> invoiceInfos) {
        return post("outInvoiceApply", invoiceInfos);
    }

    @Override
    public Map<String, Object> outInvoiceDownloadResult(Map<String, Object> invoiceInfos) {
        return post("outInvoiceDownloadResult", invoiceInfos);
    }

    @Override
    public Map<String, Object> stopInvoiceDownload(Map<String, Object> invoiceInfos) {
        return post("stopInvoiceDownload", invoiceInfos);
    }
}
