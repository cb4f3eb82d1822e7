/*
 * Serves as the entry point for invoice-assistant operations on invoices, attachments,
 * verification, vouchers, signing and invoice downloads. Each operation takes a parameter map or a
 * list of serial numbers and answers with a result map or list. Most methods get an
 * AbstractFpzsService through newInstance on every call, pass their arguments through unchanged
 * and return its answer as is. Three public methods do their own work: convertDateLong rewrites
 * timestamp fields in place, saveVoucherCover calls VoucherService and turns a MsgException into
 * an error map, and queryPermissionByOrgId resolves the organisation's tax number and looks for a
 * permission row. Apart from the static logger the class holds no state, so its calls need no
 * particular order.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 发票助手服务
 *
 */
public class FpzsService {

    /**
     * Shared logger that fileExists and queryPermissionByOrgId use to record a missing file or a
     * failed permission check.
     */
    private static final Log logger = LogFactory.getLog(FpzsService.class);

    /**
     * 发票保存
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> save(Map<String, Object> param) {

        // The service is looked up anew on each call and never stored, so nothing from one
        // delegated call is kept on this object for the next. The same pattern repeats in every
        // delegating method below.
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.save(param);

    }

    /**
     * 删除发票
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> delete(Map<String, Object> param) {

        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.delete(param);
    }


    /**
     * 删除发票附件
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> deleteAttach(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.deleteAttach(param);
    }

    /**
     * 根据流水号批量删除发票
     *
     * @param serialList 流水号
     *
     * @return Map
     */
    public Map<String, Object> deleteInvoice(List<String> serialList) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.deleteInvoice(serialList);
    }


    /**
     * 查询
     *
     * @param serialList 流水号
     * @param resource 来源
     *
     * @return Map
     */
    public Map<String, Object> query(List<String> serialList, String resource) {
        // Fills in a null orgtype so both overloads reach the same delegate call.
        // query(serialList) adds a null resource on top of this, which makes it equivalent to
        // query(serialList, null, null).
        return query(serialList, resource, null);
    }

    /**
     * 支持orgtype的查询
     * @param serialList 流水号
     * @param resource 来源
     * @param orgtype 组织类型
     * @return Map
     */
    public Map<String, Object> query(List<String> serialList, String resource, String orgtype) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.query(serialList, resource, orgtype);
    }



    /**
     * 将指定字段的时间戳转换为日期字符串，转换失败的字段保持不变
     *
     * @param bodyMap 数据
     * @param timeKeys 时间字段
     */
    public void convertDateLong(Map<String, Object> bodyMap, String... timeKeys) {
        // A null map is ignored. Timestamps are replaced in place, so callers see the converted
        // strings in the same map they passed in.
        if (bodyMap == null) {
            return;
        }
        for (String timeKey : timeKeys) {
            String pattern = "yyyy-MM-dd HH:mm:ss";
            // Only the keys invoice_date and invoiceDate are cut to day precision. Any other key,
            // such as a create time, keeps hours, minutes and seconds.
            if ("invoice_date".equals(timeKey) || "invoiceDate".equals(timeKey)) {
                pattern = "yyyy-MM-dd";
            }
            try {
                // If the value is not a Long, the cast throws ClassCastException. If the key is
                // absent or null, unboxing into new Date throws NullPointerException. The empty
                // catch swallows both, so that entry stays as it was and no key is added.
                Long time = (Long) bodyMap.get(timeKey);
                Date date = new Date(time);
                // Each key gets a new formatter, so no SimpleDateFormat instance (a class that is
                // not thread-safe) is shared. It formats in the JVM's default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat(pattern);
                String dateString = formatter.format(date);
                bodyMap.put(timeKey, dateString);
            } catch (Exception e) {
            }
        }
    }


    /**
     * 查询
     *
     * @param serialList 流水号
     *
     * @return Map
     */
    public Map<String, Object> query(List<String> serialList) {
        return query(serialList, null);
    }

    /**
     * 查询验真信息
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> queryVerify(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.queryVerify(param);
    }


    /**
     * 验真
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> check(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.check(param);
    }

    /**
     * 验真（新）
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> checkNew(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.checkNew(param);
    }


    /**
     * 保存凭证封面
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> saveVoucherCover(Map<String, Object> param) {
        // Rejects null or empty input with the PARAM_NULL code and name before any VoucherService
        // is created.
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }

        try {
            VoucherService service = new VoucherService();
            service.saveVoucherCover(param);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }

        // Success is reported only when saveVoucherCover returned without throwing.
        return ResultContant.createSuccessJSONObject();
    }


    /**
     * 保存凭证
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> saveVoucher(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.saveVoucher(param);
    }


    /**
     * 查询发票要素及附件
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.queryInvoiceAndFile(param);
    }


    /**
     * 查询发票要素
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> queryInvoice(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.queryInvoice(param);
    }


    /**
     * 查询发票附件
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> queryAttach(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.queryAttach(param);
    }


    /**
     * 查询封面
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> queryCover(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.queryCover(param);
    }


    /**
     * 删除凭证
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> deleteVoucher(Map<String, Object> param) {

        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.deleteVoucher(param);
    }


    /**
     * 同步模拟开票的发票信息
     *
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> syncSimInvoice(Map<String, Object> param) {

        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.syncSimInvoice(param);
    }

    private boolean fileExists(String url) {
        // Tests existence by actually opening the attachment through the file service and the
        // decoding wrapper. Try-with-resources closes the stream straight away.
        try (InputStream fileInputStream =
                     UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            return true;
        } catch (Exception e) {
        }
        // Any exception while opening, decoding or closing the stream lands in the empty catch and
        // reaches this log line. The method therefore answers false rather than throwing.
        logger.info("syncSimInvoice-文件不存在{}", url);
        return false;
    }

    /**
     * 根据流水号查询发票附件信息
     *
     * @param serialList 流水号
     *
     * @return List
     */
    public List<Map<String, String>> queryFile(List<String> serialList) {

        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.queryFile(serialList);
    }


    /**
     * 根据组织查询是否授权
     *
     * @param orgId orgId组织
     *
     * @return Map
     */
    public Map<String, Object> queryPermissionByOrgId(Long orgId) {
        // A null organisation id gives PARAM_NULL without any lookup.
        if (orgId == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }

        // Permission is keyed on the tax number rather than the org id. When no tax number is
        // found, the answer is NO_ACCESS and the org id is logged.
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        if (StringUtils.isEmpty(taxNo)) {
            logger.info("许可控制当前组织{}税号为空", orgId);
            return ResultContant.createJSONObject(ErrorType.NO_ACCESS);
        }

        // Passed together as the query's filter array: the tax number on epinfo.number,
        // servergroup equal to "1" and authstate equal to "1".
        QFilter taxFilter = new QFilter("epinfo.number", "=", taxNo);
        QFilter groupFilter = new QFilter("servergroup", "=", "1");
        QFilter stateFilter = new QFilter("authstate", "=", "1");

        DynamicObjectCollection collect = QueryServiceHelper.query("bdm_invoice_permission", "id,orginfo.id as org_id,authstate", new QFilter[]{taxFilter, groupFilter,
                stateFilter});
        // Only whether any row came back matters, because the selected id, org_id and authstate
        // columns are never read. A matching row for the same tax number therefore grants access
        // whatever its org_id.
        if (collect != null && !collect.isEmpty()) {
            return ResultContant.createSuccessJSONObject();
        }

        // A null result or an empty collection ends here in NO_ACCESS, with both the org id and
        // the tax number logged.
        logger.info("许可控制当前组织{}税号{}未授权", orgId, taxNo);
        return ResultContant.createJSONObject(ErrorType.NO_ACCESS);
    }

    /**
     * 签名
     *
     * @param serialNos 流水号
     * @return Map
     */
    public Map<String, Object> signInvoice(List<String> serialNos) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();

        return fpzsService.signInvoice(serialNos);
    }

    /**
     * 取消签名
     *
     * @param serialNos 流水号
     *
     * @return Map
     */
    public Map<String, Object> unSignInvoice(List<String> serialNos) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();

        return fpzsService.unSignInvoice(serialNos);
    }

    /**
     * 凭证回写
     * @param param 参数
     *
     * @return Map
     */
    public Map<String, Object> dapVoucherWriteBack(Map<String, Object> param) {

        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();

        return fpzsService.dapVoucherWriteBack(param);
    }

    /**
     * InterruptedException is declared here and not caught, so every caller of recognitionCheck
     * must handle it.
     */
    public Map<String, Object> recognitionCheck(Map<String, Object> param) throws InterruptedException {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.recognitionCheck(param);
    }

    /**
     * Like the methods above, editInvoice and the three invoice-download methods below forward the
     * map unchanged and return the delegate's result as is.
     */
    public Map<String, Object> editInvoice(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.editInvoice(param);
    }

    public Map<String, Object> outInvoiceApply(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.outInvoiceApply(param);
    }

    public Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.outInvoiceDownloadResult(param);
    }

    public Map<String, Object> stopInvoiceDownload(Map<String, Object> param) {
        AbstractFpzsService fpzsService = AbstractFpzsService.newInstance();
        return fpzsService.stopInvoiceDownload(param);
    }


}
