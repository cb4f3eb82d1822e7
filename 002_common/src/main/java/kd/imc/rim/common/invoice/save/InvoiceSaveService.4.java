package kd.imc.rim.common.invoice.save;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds and updates rim_invoice main records and their save results for the current tenant.
 * Deduction flags computed here are cached on the instance between calls.
 */
public class InvoiceSaveService {

    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

    protected Long invoiceType;//发票类型

    private String calculateDeductionFlag;//计算抵扣类型

    /**
     * 构建发票保存结果
     */
    private InvoiceSaveResult dbResult(DynamicObject mainInvoice, JSONObject invoiceJson,
                                       boolean isUncheck) {
        String serialNo = mainInvoice.getString("serial_no");
        DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
        // 转换
        Object invoice_type = mainInvoice.get("invoice_type");
        Long invoiceType;
        // invoice_type may be stored as a referenced object or as a raw id. Any other value type
        // fails the Long cast with a ClassCastException.
        if (invoice_type instanceof DynamicObject) {
            invoiceType = ((DynamicObject) invoice_type).getLong("id");
        } else {
            invoiceType = (Long) invoice_type;
        }
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
        DynamicObject fileObj = QueryServiceHelper.queryOne("rim_invoice_file", MetadataUtil.getFields("rim_invoice_file"),
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        // When there is no file row for this serial number, a new unsaved file object is filled
        // and passed to the converter.
        if (fileObj == null) {
            fileObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
        }
        String originalState = mainInvoice.getString("original_state");
        if (!"1".equals(originalState)) {
            // 原始下载状态下，不更新文件地址
            if (StringUtils.isNotEmpty(invoiceJson.getString("pdfUrl"))) {
                // Only non-empty URLs are copied, so an empty value never clears a stored address.
                fileObj.set("pdf_url", invoiceJson.getString("pdfUrl"));
            }
            if (StringUtils.isNotEmpty(invoiceJson.getString("ofdUrl"))) {
                fileObj.set("ofd_url", invoiceJson.getString("ofdUrl"));
            }
            if (StringUtils.isNotEmpty(invoiceJson.getString("imageUrl"))) {
                fileObj.set("image_url", invoiceJson.getString("imageUrl"));
            }
            if (StringUtils.isNotEmpty(invoiceJson.getString("snapshotUrl"))) {
                fileObj.set("snapshot_url", invoiceJson.getString("snapshotUrl"));
            }
            if (StringUtils.isNotEmpty(invoiceJson.getString("xmlUrl"))) {
                fileObj.set("xml_url", invoiceJson.getString("xmlUrl"));
            }
        }
        JSONObject convertResult = convertService.convert(mainInvoice, invoiceObject, fileObj);
        InvoiceSaveResult saveResult = new InvoiceSaveResult();
        saveResult.setMainId(mainInvoice.getPkValue());
        saveResult.setInvoiceId(invoiceObject.getPkValue());
        saveResult.setInvoiceJson(convertResult);
        saveResult.setSerialNo(serialNo);
        saveResult.setTenantNo(TenantUtils.getTenantNo());
        saveResult.setInvoiceType(invoiceType);
        saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
        // 未勾选
        if (isUncheck) {
            // At most one id is fetched. If none exists, unCheckId stays unset.
            List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_invoice_uncheck",
                    new QFilter[]{new QFilter("serial_no", "=", serialNo)},
                    "id", 1);
            if (list.size() > 0) {
                saveResult.setUnCheckId(list.get(0));
            }
        }
        // The extension hook sees the finished result before it is returned.
        InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
        ekService.afterSave(saveResult);
        return saveResult;
    }

    /**
     * 税局Excel导入采集时，使用导入数据中的发票状态。
     *
     * @param invoice     主表dy
     * @param invoiceJson json发票信息
     */
    private void setInvoiceStatusTaxImport(DynamicObject invoice, JSONObject invoiceJson) {
        // The status is overwritten only for tax Excel imports with a non-blank invoiceStatus.
        // Otherwise invoice_status is left as it is.
        if (invoiceJson.containsKey("collect_type") && CollectTypeEnum.TAX_EXCEL_IMPORT.getCode().equals(invoiceJson.getString("collect_type"))
                && invoiceJson.containsKey("invoiceStatus") && StringUtils.isNotBlank(invoiceJson.getString("invoiceStatus"))) {
            invoice.set("invoice_status", invoiceJson.getString("invoiceStatus"));
        }
    }


    /**
     * True when a rim_invoice with the resolved serial number exists for the current tenant.
     */
    public boolean isInvoiceExists(JSONObject invoiceJson) {
        // 1.获取当前租户号
        String tenantNo = TenantUtils.getTenantNo();
        // 2.发票流水号
        String serialNo = "";
        QFilter tenant_no = new QFilter("tenant_no", "=", tenantNo);
        // 查验状态不为空且不为1时，按发票代码+发票号码+发票类型查询流水号
        if (StringUtils.isNotEmpty(invoiceJson.getString("checkStatus")) && !"1".equals(invoiceJson.getString("checkStatus"))) {
            // The invoice code is trimmed and a null code becomes an empty string; the invoice
            // number is used as given. If no row matches, serialNo stays empty.
            QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")));
            QFilter invTypeFilter = new QFilter("invoice_type", "=", this.invoiceType);
            QFilter invNoFilter = new QFilter("invoice_no", "=", invoiceJson.getString("invoiceNo"));
            DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no", new QFilter[]{tenant_no, invoiceCodeFilter, invNoFilter, invTypeFilter});
            if (null != idObject) {
                serialNo = idObject.getString("serial_no");
            }
        } else {
            // 获取流水号
            DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
            serialNo = invoiceObject.getString("serial_no");
        }
        // 3.按流水号查询发票
        QFilter serioaFilter = new QFilter("serial_no", "=", serialNo);
        // Only emptiness of the result matters. Up to 100 ids are fetched, but none are loaded.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
                new QFilter[]{tenant_no, serioaFilter},
                null, 100);
        //判断是否存在
        if (!CollectionUtils.isEmpty(idList)) {
            return true;
        }
        return false;
    }


    public String setInvoiceFiled(JSONObject invoiceJson) {
        // 1.获取当前租户号
        String tenantNo = TenantUtils.getTenantNo();
        // 2.发票流水号
        String serialNo = "";
        QFilter tenant_no = new QFilter("tenant_no", "=", tenantNo);
        // 查验状态不为空且不为1时，按发票代码+发票号码+发票类型查询流水号
        if (StringUtils.isNotEmpty(invoiceJson.getString("checkStatus")) && !"1".equals(invoiceJson.getString("checkStatus"))) {
            QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")));
            QFilter invTypeFilter = new QFilter("invoice_type", "=", this.invoiceType);
            QFilter invNoFilter = new QFilter("invoice_no", "=", invoiceJson.getString("invoiceNo"));
            DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no", new QFilter[]{tenant_no, invoiceCodeFilter, invNoFilter, invTypeFilter});
            if (null != idObject) {
                serialNo = idObject.getString("serial_no");
            }
        } else {
            // 获取流水号
            DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
            serialNo = invoiceObject.getString("serial_no");
        }
        // 3.按流水号查询发票
        QFilter serioaFilter = new QFilter("serial_no", "=", serialNo);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
                new QFilter[]{tenant_no, serioaFilter},
                null, 100);
        //判断是否存在
        if (!CollectionUtils.isEmpty(idList)) {
            DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
            if (ArrayUtils.isNotEmpty(invoiceArray)) {
                String delete = invoiceArray[0].getString("delete");
                // Returns "1" only when the first loaded invoice is marked deleted. A live invoice
                // and no match both give "2".
                return "1".equals(delete) ? "1" : "2";
            }
        }
        return "2";
    }

    /**
     * 校验发票是否被当前用户采集
     *
     * @param invoiceJson
     * @return
     */
    public boolean checkInvoiceExists(JSONObject invoiceJson) {
        // 1.获取当前租户号
        String tenantNo = TenantUtils.getTenantNo();
        // 获取当前采集用户
        String userId = getOperateUser(invoiceJson);
        // 2.发票流水号
        String serialNo = "";
        QFilter tenant_no = new QFilter("tenant_no", "=", tenantNo);
        // 查验状态不为空且不为1时，按发票代码+发票号码+发票类型查询流水号
        if (StringUtils.isNotEmpty(invoiceJson.getString("checkStatus")) && !"1".equals(invoiceJson.getString("checkStatus"))) {
            String invNo = invoiceJson.getString("invoiceNo");
            QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")));
            QFilter invTypeFilter = new QFilter("invoice_type", "=", this.invoiceType);
            QFilter invNoFilter = new QFilter("invoice_no", "=", invNo);
            // 电子发票不按发票代码查询
            if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                // For electronic types the code filter is dropped, so the match is by number and
                // type only.
                invoiceCodeFilter = null;
            }
            DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no,delete", new QFilter[]{tenant_no, invoiceCodeFilter, invNoFilter, invTypeFilter});
            // 采集库中没有该发票，可采集
            if (null == idObject) {
                return false;
            }
            logger.info("已采集过，流水号：{}", idObject.getString("serial_no"));
            serialNo = idObject.getString("serial_no");
        } else {
            // 获取流水号
            DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
            serialNo = invoiceObject.getString("serial_no");
        }
        // 3.按流水号查询发票
        QFilter serioaFilter = new QFilter("serial_no", "=", serialNo);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
                new QFilter[]{tenant_no, serioaFilter},
                null, 100);
        // 采集库中未查询到当前流水号，可采集
        if (CollectionUtils.isEmpty(idList)) {
            return false;
        }
        // 采集库中有此流水号的发票，判断当前采集与已采集的用户是否相同，采集人不同放开采集，采集人相同判重
        DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
        // Returns true only when the current operator appears among the collectors of the first
        // matching invoice; the ids are compared as strings. A different collector gets false, so
        // the invoice may be collected again.
        DynamicObject invoice = mainDynamicObjectsTemp[0];
        DynamicObjectCollection userEntry = invoice.getDynamicObjectCollection("collect_user_entry");
        for (DynamicObject userObj : userEntry) {
            DynamicObject user = userObj.getDynamicObject("collect_user");
            if (null != user) {
                String pk = user.getPkValue() + "";
                if (pk.equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Loads the rim_invoice record matching tenant and serial number, or creates one with default
     * states. It then applies check status, the revise flag, user and org.
     */
    public DynamicObject getMainDynamicObject(DynamicObject invoiceObject, JSONObject invoiceJson) {
        // 获取当前采集用户
        String userId = getOperateUser(invoiceJson);
        // 组织id
        String orgId = invoiceJson.getString("org_id");
        // Org falls back from org_id to org to the request context. Only a missing key (null)
        // triggers the fallback; an empty string is kept.
        if (orgId == null) {
            orgId = invoiceJson.getString("org");
            if (orgId == null) {
                orgId = RequestContext.get().getOrgId() + "";
            }
        }
        String tenantNo = invoiceObject.getString("tenant_no");
        String serialNo = invoiceObject.getString("serial_no");
        QFilter tenant_no = new QFilter("tenant_no", "=", tenantNo);
        QFilter serioaFilter = new QFilter("serial_no", "=", serialNo);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
                new QFilter[]{tenant_no, serioaFilter},
                null, 100);
        // 发票主dy
        DynamicObject mainDynamicObject = null;
        Boolean newFlag = Boolean.FALSE;

        // This is read on both paths but used only when a new record is created. Existing records
        // keep their createtime unless it is reset below.
        Date createTime = InvoiceSaveService.getDate(invoiceJson, "billCreateTime1");
        if (CollectionUtils.isEmpty(idList)) {
            newFlag = Boolean.TRUE;
            mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
            mainDynamicObject.set("tenant_no", tenantNo);
            mainDynamicObject.set("org", orgId);
            mainDynamicObject.set("serial_no", serialNo);
            mainDynamicObject.set("billstatus", "C");
            mainDynamicObject.set("invoice_type", invoiceType);
            mainDynamicObject.set("expense_status", "1");
            mainDynamicObject.set("check_status", invoiceJson.getString("checkStatus"));
            if (StringUtils.isNotEmpty(invoiceJson.getString("resource"))) {
                mainDynamicObject.set("resource", invoiceJson.get("resource"));
            }
            // 原始发票下载标志
            mainDynamicObject.set("original_state", "0");
            // 创建时间区别于开票日期
            mainDynamicObject.set("createtime", createTime);
            mainDynamicObject.set("audit_result", "0");
        } else { // 存在处理
            // The old check status and original state are written back into the caller's
            // invoiceJson so later steps can compare old and new states. Only existing invoices
            // get these keys.
            mainDynamicObject = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_invoice");
            // 获取原处理状态-用于后续修改状态-I原认证状态
            invoiceJson.put("prev_check_status", mainDynamicObject.getString("check_status"));
            invoiceJson.put("prevOriginalState", mainDynamicObject.getString("original_state"));
            String delete = mainDynamicObject.getString("delete");
            // 已删除的发票，将 invoiceJson 中的 delete 修改为 1
            if ("1".equals(delete)) {
                // This only marks deletion. invoiceJson's delete is never cleared here, so a value
                // passed in by the caller survives.
                invoiceJson.put("delete", "1");
            }
            // 若从勾选重置成未认证
            if ("2".equals(invoiceJson.getString("prev_check_status")) && "1".equals(invoiceJson.getString("checkStatus"))) {
                mainDynamicObject.set("createtime", new Date());
            }
        }
        // 处理作废已采集重开类型
        if ("2".equals(invoiceJson.getString("isRevise"))) {
            mainDynamicObject.set("is_revise", "1");
        } else {
            if (mainDynamicObject.get("is_revise") == null) {
                // 新采集
                mainDynamicObject.set("is_revise", "0");
            }
        }
        // 计算认证时间
        String checkStatus = invoiceJson.getString("checkStatus");
        // Statuses "1" and "4" always overwrite the stored status and clear check_result. Any
        // other non-empty status is stored only when none exists, so it never replaces an existing
        // one.
        if ("1".equals(checkStatus) || "4".equals(checkStatus)) {
            mainDynamicObject.set("check_status", checkStatus);
            mainDynamicObject.set("check_result", "");
            // 未认证且认证时间为空时，设置为当前时间
            if ("1".equals(checkStatus) && InputInvoiceTypeEnum.needCheck(invoiceType)) {
                // This runs after the is_revise handling, so a "1" set from isRevise "2" is reset
                // to "0" when the invoice is unverified and its type needs checking. check_time is
                // filled only when empty.
                if (null == mainDynamicObject.get("check_time")) {
                    mainDynamicObject.set("check_time", new Date());
                }
                // 重置可重开标志
                mainDynamicObject.set("is_revise", "0");
            }
        } else {
            String preCheckStatus = mainDynamicObject.getString("check_status");
            if (StringUtils.isEmpty(preCheckStatus) && StringUtils.isNotEmpty(checkStatus)) {
                mainDynamicObject.set("check_status", checkStatus);
            }
        }
        // 新发票或允许覆盖组织时，设置用户关联关系和组织
        if (newFlag || !"0".equals(invoiceJson.getString("overrideOrg"))) {
            // Only an explicit "0" in overrideOrg blocks this on existing invoices; a missing key
            // counts as allowed.
            if (isAllowSave(invoiceJson)) {
                setUserAndOrg(userId, orgId, getRimUser(invoiceJson), mainDynamicObject, needUserRelation(invoiceJson));
            }
        }
        // modifytime changes on every call. The object is returned without being saved in this
        // method.
        mainDynamicObject.set("modifytime", new Date());
        return mainDynamicObject;
    }

    /**
     * Sets deduction_flag, transport_deduction, effective_tax_amount and authenticate_flag
     * according to the invoice type.
     */
    public void setDeductionFlag(JSONObject invoiceJson, DynamicObject mainDynamicObject) {
        // 抵扣类型未计算时，由单据计算
        try {
            // Any exception from reading deduction_flag or from the bill lookup is swallowed, so
            // calculateDeductionFlag keeps its earlier value. When that value is still null, the
            // type rules below compute it.
            mainDynamicObject.getString("deduction_flag");
            String collectType = invoiceJson.getString("collect_type");
            // 抵扣类型
            if (calculateDeductionFlag == null) {
                // calculateDeductionFlag is kept on the instance. A non-null value from an earlier
                // call on this service is reused as is and not recomputed.
                calculateDeductionFlag = InvoiceSaveService.getBillDeductionFlag(mainDynamicObject, collectType);
            }
        } catch (Exception e) {
            // Ignore
        }
        String deduction_flag = calculateDeductionFlag;
        // 设置抵扣标识
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {// 8增值税普通发票(电子)
            if (deduction_flag == null) {
                // 如果是农产品发票，抵扣标志由发票状态和金额决定
                if (StringUtils.isNotEmpty(mainDynamicObject.getString("agric_handle_status"))) {
                    calculateDeductionFlag = DeductionConstant.canBeAgricInvoice(invoiceJson.getString("invoiceStatus"), invoiceJson.getBigDecimal("totalTaxAmount"));
                } else {// 一般发票
                    // 发票是否可以抵扣
                    deduction_flag = DeductionConstant.canBeDeductionForOrdinary(invoiceJson, orgId);
                    calculateDeductionFlag = deduction_flag;
                }
            }
            mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deduction_flag);
            // 如果是普通电子发票，抵扣标志是1且运输发票抵扣勾选为空，自动勾选不抵扣
            if (StringUtils.isEmpty(mainDynamicObject.getString("agric_handle_status"))) {
                // Only an empty transport_deduction is defaulted, so a choice already made is
                // kept.
                if ("1".equals(deduction_flag) && StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))) {
                    mainDynamicObject.set("transport_deduction", "0");
                }
                // 设置有效抵扣金额
                if ("1".equals(deduction_flag)) {
                    // A flag other than "1", including null, gives a zero effective tax amount.
                    mainDynamicObject.set("effective_tax_amount", mainDynamicObject.get("total_tax_amount"));
                } else {
                    mainDynamicObject.set("effective_tax_amount", BigDecimal.ZERO);
                }
            }
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            if (deduction_flag == null) {
                // 票是否可以抵扣
                deduction_flag = DeductionConstant.canBeDeductionForTransport(invoiceJson, orgId);
                calculateDeductionFlag = deduction_flag;
            }
            mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deduction_flag);
            // 设置有效抵扣金额
            if ("1".equals(deduction_flag)) {
                // 运输发票抵扣勾选为空时默认为0
                if (StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))) {
                    mainDynamicObject.set("transport_deduction", "0");
                }
                mainDynamicObject.set("effective_tax_amount", mainDynamicObject.get("total_tax_amount"));
            } else {
                mainDynamicObject.set("effective_tax_amount", BigDecimal.ZERO);
            }
        }
        // This check is a separate if, not part of the chain above, so it also runs after those
        // branches. A deduction_flag already set there is kept, not recomputed.
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            if (deduction_flag == null) {
                // 票是否可以抵扣
                deduction_flag = DeductionConstant.canBeDeductionForTaxInvoice(invoiceJson);
                calculateDeductionFlag = deduction_flag;
            }
            // 设置抵扣标识
            mainDynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deduction_flag);
            // 勾选标志为空时默认为0，不为空时不复写，避免已勾选状态被重置
            String authenticateFlag = mainDynamicObject.getString("authenticate_flag");
            if (StringUtils.isEmpty(authenticateFlag)) {
                mainDynamicObject.set("authenticate_flag", "0");
            }
            // 海关缴款书不按科目抵扣时，清空勾选标志
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                if (!DeductionConstant.hgjksDkBySubject(invoiceJson)) {
                    // This runs after the default above, so for this type the "0" just set is
                    // cleared again unless deduction by subject applies.
                    mainDynamicObject.set("authenticate_flag", null);
                }
            }
        }
    }

    public void setDownAgricData(Long invoiceType, DynamicObject dynamicObject, JSONObject invoiceJson) {
        // Only data downloaded through the agricultural path is handled; everything else returns
        // without changes.
        if (!"agricDown".equals(invoiceJson.getString("downResource"))) {
            return;
        }
        // 农产品下载数据处理
        if (InputInvoiceTypeEnum.canSmallScaleSpecialType(invoiceType) || InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            dynamicObject.set("purchase_ticket", invoiceJson.getString("farmProductType"));
            dynamicObject.set("agric_handle_status", invoiceJson.getString("processingStatus"));
            String authenticateFlag = dynamicObject.getString("authenticate_flag");
            if (StringUtils.isEmpty(authenticateFlag)) {
                dynamicObject.set("authenticate_flag", "0");
            }
            //发票有效金额处理
            if (StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
                dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
            }
            if ("1".equals(invoiceJson.getString("processingStatus"))) {
                if (StringUtils.isNotEmpty(invoiceJson.getString("selfProducedAmount"))) {
                    dynamicObject.set("agric_partial_amount", invoiceJson.getBigDecimal("selfProducedAmount"));
                }
                dynamicObject.set("agric_prehandletype", invoiceJson.getString("processType"));
                // authenticateFlag was read before the default was applied, so an originally empty
                // flag still passes here. Deduction purpose is "2" only for processType "2",
                // otherwise "1".
                if (StringUtils.isEmpty(authenticateFlag) || "0".equals(authenticateFlag) || "4".equals(authenticateFlag)) {
                    if ("2".equals(invoiceJson.getString("processType"))) {
                        dynamicObject.set("deduction_purpose", "2");
                    } else {
                        dynamicObject.set("deduction_purpose", "1");
                    }
                }
            }
            // Only the main rim_invoice entity gets the ext flags. Its deduction flag is
            // recomputed from the bill with the PC collect type, replacing any cached value. Other
            // entities reuse the cached value or fall back to the status and amount rule below.
            if ("rim_invoice".equals(dynamicObject.getDataEntityType().getName())) {
                InvoiceSaveService.setExtInfo(dynamicObject, InvoiceSaveConstant.EXT_AGRIC_DOWN_FLAG, "1");
                calculateDeductionFlag = InvoiceSaveService.getBillDeductionFlag(dynamicObject, CollectTypeEnum.PC_SHUIPAN.getCode());
            }
            // 如果是农产品发票，抵扣标志由发票状态和金额决定
            String deductionFlag;
            if (calculateDeductionFlag == null) {
                deductionFlag = DeductionConstant.canBeAgricInvoice(invoiceJson.getString("invoiceStatus"), invoiceJson.getBigDecimal("totalTaxAmount"));
                calculateDeductionFlag = deductionFlag;
            } else {
                deductionFlag = calculateDeductionFlag;
            }
            dynamicObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, deductionFlag);
            if ("rim_invoice".equals(dynamicObject.getDataEntityType().getName())) {
                InvoiceSaveService.setExtInfo(dynamicObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, dynamicObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
            }

            if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                dynamicObject.set("transport_deduction", null);// 运费抵扣设置为空
            }
        }
    }

}
