/*
 * Implements the invoice-assistant page service by forwarding every call to the central tenant
 * through MultiTenantService.doPost, giving the remote method name and a parameter map whose keys
 * the remote side must read. Replies are loosely typed, so toArray, toObject and toLongList
 * normalise them: null becomes an empty container, and a value of another type is serialised to
 * JSON and parsed back. None of the methods reads the local database.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;

/**
 * 发票助手页面数据服务：多租户部署时调用中心租户的同名方法（服务 FpzsPluginServiceOpenApiImpl）
 */
public class FpzsPluginRemoteService extends AbstractFpzsPluginService {

    /**
     * Name of the central-tenant service; each method name passed to post must exist on it.
     */
    private static final String SERVICE = "FpzsPluginServiceOpenApiImpl";

    private final MultiTenantService multiTenantService = new MultiTenantService();

    /**
     * Exceptions from doPost are not caught here and reach the caller.
     */
    private Object post(String method, Map<String, Object> param) {
        return multiTenantService.doPost(SERVICE, method, param);
    }

    private static JSONArray toArray(Object value) {
        if (value == null) {
            return new JSONArray();
        }
        // A reply that is a plain List or other value is converted through its JSON text, and null
        // becomes an empty array rather than null.
        return value instanceof JSONArray ? (JSONArray) value : JSON.parseArray(JSON.toJSONString(value));
    }

    private static JSONObject toObject(Object value) {
        if (value == null) {
            return new JSONObject();
        }
        return value instanceof JSONObject ? (JSONObject) value : JSON.parseObject(JSON.toJSONString(value));
    }

    private static List<Long> toLongList(Object value) {
        JSONArray array = toArray(value);
        List<Long> ids = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            // Each element is converted with getLong, so a null element stays null in the returned
            // list.
            ids.add(array.getLong(i));
        }
        return ids;
    }

    @Override
    public JSONArray afterCloseAttachUpload(JSONArray uploadUrls, Map<String, Object> customParam, String serialNo) {
        // The map keys are the parameter names the remote method reads and must match them
        // exactly.
        Map<String, Object> param = new HashMap<>(4);
        param.put("uploadUrls", uploadUrls);
        param.put("customParam", customParam);
        param.put("serialNo", serialNo);
        return toArray(post("afterCloseAttachUpload", param));
    }

    @Override
    public List<Long> dealWxPushInvoiceData(JSONArray invoiceData, JSONArray fids, JSONObject businessParam) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("invoiceData", invoiceData);
        param.put("fids", fids);
        param.put("businessParam", businessParam);
        return toLongList(post("dealWxPushInvoiceData", param));
    }

    @Override
    public JSONObject getBillInvoiceIdAndAttachId(Map<String, Object> param) {
        return toObject(post("getBillInvoiceIdAndAttachId", param));
    }

    @Override
    public JSONArray getFpzsAttachList(List<Long> attachIds, Set<String> serialNos) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("attachIds", attachIds);
        param.put("serialNos", serialNos);
        return toArray(post("getFpzsAttachList", param));
    }

    @Override
    public JSONObject getFpzsConfig(Long orgId) {
        Map<String, Object> param = new HashMap<>(2);
        // Only the org number from getOrgNumber is sent, not the id passed in.
        param.put("orgNumber", multiTenantService.getOrgNumber(orgId));
        return toObject(post("getFpzsConfig", param));
    }

    @Override
    public Map<String, List<Map<String, Object>>> queryAttachBySerialNosCondition(List<String> serialNos) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("serialNos", serialNos);
        JSONObject result = toObject(post("queryAttachBySerialNosCondition", param));
        // Rebuilds the typed map from the JSON reply. A serial number whose value is not an array
        // keeps an empty list instead of being dropped.
        Map<String, List<Map<String, Object>>> attachMap = new HashMap<>(result.size());
        for (String serialNo : result.keySet()) {
            JSONArray attachs = result.getJSONArray(serialNo);
            List<Map<String, Object>> list = new ArrayList<>(attachs == null ? 0 : attachs.size());
            if (attachs != null) {
                for (int i = 0; i < attachs.size(); i++) {
                    list.add(attachs.getJSONObject(i));
                }
            }
            attachMap.put(serialNo, list);
        }
        return attachMap;
    }

    @Override
    public List<Long> saveAwsAttach(JSONArray attachs, long rimUser) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("attachs", attachs);
        param.put("rimUser", rimUser);
        return toLongList(post("saveAwsAttach", param));
    }

    @Override
    public JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> mainIds, List<Long> uncheckIds) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("customParam", customParam);
        param.put("mainIds", mainIds);
        param.put("uncheckIds", uncheckIds);
        return toArray(post("verifyByMainIds", param));
    }

    @Override
    public JSONObject verifySequenceNoCondition(Map<String, Object> customParam, JSONObject dataJson) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("customParam", customParam);
        param.put("dataJson", dataJson);
        JSONObject result = toObject(post("verifySequenceNoCondition", param));
        // 保持发票的排列顺序
        JSONObject ordered = new JSONObject(true);
        for (String key : dataJson.keySet()) {
            if (result.containsKey(key)) {
                ordered.put(key, result.get(key));
            }
        }
        return ordered;
    }
}
