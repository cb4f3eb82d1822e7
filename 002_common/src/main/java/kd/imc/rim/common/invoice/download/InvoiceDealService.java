/*
 * Resolves the organization behind a tax number and an organization's download check setting,
 * caching both, and writes processing results back onto download detail rows. Subclasses supply
 * dealSingle for each downloaded record. getOrgIdByTaxNo tries the cache first, then the download
 * configuration, then the tenant lookup, and caches whatever it found. cacheConfig and
 * updateDownAccount each stand alone and share no fields.
 */
package kd.imc.rim.common.invoice.download;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 逐条处理下载回来的发票数据（rim_down_input）的基类
 */
public abstract class InvoiceDealService {

    /**
     * 处理一条下载数据
     */
    public abstract void dealSingle(RequestContext requestContext, DynamicObject data);

    /**
     * 税号对应的下载组织：优先取下载配置（rim_down_init）的组织，其次取税号所属组织；没有时为 0
     */
    protected Long getOrgIdByTaxNo(String taxNo) {
        // An empty tax number returns 0 without touching the cache or the database.
        if (StringUtils.isEmpty(taxNo)) {
            return 0L;
        }
        String cacheKey = InvoiceDownloadConstant.DOWN_CONFIG_ORG_TAXNO_KEY + taxNo;
        // A cached value wins over any later configuration change until it expires. A cached "0"
        // also counts as a hit, so an unmatched tax number keeps returning 0 until then.
        String cache = CacheHelper.get(cacheKey);
        if (StringUtils.isNotEmpty(cache)) {
            return Long.valueOf(cache);
        }
        DynamicObject downInit = QueryServiceHelper.queryOne("rim_down_init", "userorg",
                new QFilter("userorg.taxpayer_tax_no", "=", taxNo).toArray());
        Long orgId = downInit == null ? 0L : DynamicObjectUtil.getDynamicObjectLongValue(downInit.get("userorg"));
        // A missing configuration row gives 0 here. A null or non-positive value also falls
        // through to the tenant lookup by tax number.
        if (orgId == null || orgId <= 0) {
            orgId = TenantUtils.getOrgByNumberOrTaxNo(null, taxNo);
        }
        // The cache lifetime is read in minutes, with 15 passed as the default, and multiplied by
        // 60, so 15 minutes gives 900 seconds.
        int mins = InvoiceDownloadConstant.getPageSizeFromConfig(15, "check_config_mins");
        CacheHelper.put(cacheKey, String.valueOf(orgId), mins * 60);
        return orgId;
    }

    /**
     * 组织的下载查验配置（0-不查验，1-上送查验，2-只存储），按组织缓存；downInit 为空时按组织查询下载配置
     *
     * @return left 组织，right 查验配置（未配置时为空）
     */
    protected Pair<Long, String> cacheConfig(DynamicObject downInit, Long orgId) {
        // The configuration is queried only when the caller passed no row and the org id is
        // positive. Otherwise the passed row is used as is, even when it is null.
        if (downInit == null && orgId != null && orgId > 0) {
            downInit = QueryServiceHelper.queryOne("rim_down_init", "userorg,down_invoice_check",
                    new QFilter("userorg", "=", orgId).toArray());
        }
        String isCheck = downInit == null ? null : downInit.getString("down_invoice_check");
        // Only a non-empty setting is cached, so an organization without one is looked up again
        // next time.
        if (StringUtils.isNotEmpty(isCheck)) {
            int mins = InvoiceDownloadConstant.getPageSizeFromConfig(15, "check_config_mins");
            CacheHelper.put(InvoiceDownloadConstant.DOWN_CHECK_CONFIG_KEY + orgId, isCheck, mins * 60);
        }
        return Pair.of(orgId, isCheck);
    }

    /**
     * 回写下载明细（rim_down_account）的处理结果和发票流水号：处理成功置 1（正常获取），失败置 7（下载发票失败），待处理不变
     */
    protected void updateDownAccount(String syncStatus, String serialNo, String fpySerialNo, String inout, Long invoiceType) {
        // Sync status "1" maps to the success status and "0" to the file-download status. Any
        // other value, such as a pending one, yields null, and the method returns without writing.
        String status = "1".equals(syncStatus) ? InvoiceDownloadConstant.HANDLE_STATUS_SUCC
                : "0".equals(syncStatus) ? InvoiceDownloadConstant.HANDLE_STATUS_INVOICE_FILE_DOWN : null;
        if (StringUtils.isEmpty(serialNo) || status == null) {
            return;
        }
        // Every account row with this serial number and invoice type is updated. The direction
        // narrows the match only when it is given.
        QFilter filter = new QFilter("serial_no", "=", serialNo).and("invoice_type", "=", invoiceType);
        if (StringUtils.isNotEmpty(inout)) {
            filter.and("data_type_tb", "=", inout);
        }
        DynamicObject[] accounts = BusinessDataServiceHelper.load("rim_down_account", "id,status,fpy_serial_no,modifytime",
                filter.toArray());
        if (accounts == null || accounts.length == 0) {
            return;
        }
        for (DynamicObject account : accounts) {
            account.set("status", status);
            // An empty flow number keeps the one already stored on the row.
            if (StringUtils.isNotEmpty(fpySerialNo)) {
                account.set("fpy_serial_no", fpySerialNo);
            }
            account.set("modifytime", new Date());
        }
        // All matched rows are saved in one call, all with the same modify time.
        SaveServiceHelper.save(accounts);
    }
}
