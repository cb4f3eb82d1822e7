/*
 * Defines the data operations behind the invoice assistant page, with two implementations chosen
 * by newInstance: a remote one when MultiTenantService reports multi-tenant mode and a local one
 * otherwise. Callers get an instance through newInstance and then call the abstract operations.
 * The choice is not cached, so each newInstance call reads the multi-tenant parameters again.
 */
package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.imc.rim.common.multitenant.service.impl.FpzsPluginLocalService;
import kd.imc.rim.common.multitenant.service.impl.FpzsPluginRemoteService;

/**
 * 发票助手页面使用的数据服务：多租户部署时由中心租户处理，否则在本租户处理
 */
public abstract class AbstractFpzsPluginService {

    /**
     * 每次调用时判断部署方式
     */
    public static AbstractFpzsPluginService newInstance() {
        // A fresh MultiTenantService is built on each call; isMultiTenant needs both multi_tenant
        // '1' and a non-empty base_url, so a half-filled setup falls back to the local service.
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            return new FpzsPluginRemoteService();
        }
        return new FpzsPluginLocalService();
    }

    /**
     * 附件上传完成：保存附件，指定发票流水号时与发票关联
     *
     * @param uploadUrls 上传文件 [{url, name, size}]
     * @return 附件信息
     */
    public abstract JSONArray afterCloseAttachUpload(JSONArray uploadUrls, Map<String, Object> customParam, String serialNo);

    /**
     * 微信卡包等推送的完整发票数据：查验（需要时）并入库
     *
     * @return 入库的发票主键
     */
    public abstract List<Long> dealWxPushInvoiceData(JSONArray invoiceData, JSONArray fids, JSONObject businessParam);

    /**
     * @param param billId、entityId、resource
     * @return invoiceIds 单据关联的发票主键，attachIds 单据关联的附件主键
     */
    public abstract JSONObject getBillInvoiceIdAndAttachId(Map<String, Object> param);

    /**
     * 附件信息，与页面中发票关联的附件带 serial_no
     */
    public abstract JSONArray getFpzsAttachList(List<Long> attachIds, Set<String> serialNos);

    /**
     * 发票助手参数（rim_fpzs）及发票云客户端配置 aws_config（client_id、client_secret）
     */
    public abstract JSONObject getFpzsConfig(Long orgId);

    /**
     * @return 发票流水号 -> 关联附件
     */
    public abstract Map<String, List<Map<String, Object>>> queryAttachBySerialNosCondition(List<String> serialNos);

    /**
     * 保存发票云推送的附件 [{url, name}]
     *
     * @return 附件主键
     */
    public abstract List<Long> saveAwsAttach(JSONArray attachs, long rimUser);

    /**
     * Saved-invoice keys and unverified-invoice keys are passed separately, the same split that
     * VerifyUtil.verifyByMainIds uses.
     */
    public abstract JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> mainIds, List<Long> uncheckIds);

    /**
     * 对页面发票列表做连号校验，返回校验后的列表
     */
    public abstract JSONObject verifySequenceNoCondition(Map<String, Object> customParam, JSONObject dataJson);
}
