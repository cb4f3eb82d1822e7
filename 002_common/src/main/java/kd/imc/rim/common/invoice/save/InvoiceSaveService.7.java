package kd.imc.rim.common.invoice.save;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票保存服务类
 */
public class InvoiceSaveService {

    /**
     * 日志对象
     */
    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

    /** 发票类型 */
    protected Long invoiceType;

    /** 已确定的组织，首次获取后缓存 */
    private Long newOrgId;

    /**
     * 根据发票信息对象设置发票实体主字段属性值
     *
     * @param invoiceObj
     * @param dynamicObject
     */
    public void setMainFieldValue(JSONObject invoiceObj, DynamicObject dynamicObject) {
        // 设置发票基本数据
        setInvoiceValue(invoiceObj, dynamicObject);
        // 销货清单
        String salelistComplete = invoiceObj.getString("salelistComplete");
        if (StringUtils.isNotEmpty(salelistComplete)) {
            dynamicObject.set("salelist_complete", invoiceObj.getString("salelistComplete"));
        }
        // 发票明细行数合计
        Integer salelistSum = invoiceObj.getInteger("salelistSum");
        // A missing salelistSum is stored as 0.
        if (salelistSum != null) {
            dynamicObject.set("salelist_sum", salelistSum);
        } else {
            dynamicObject.set("salelist_sum", 0);
        }
        // invoiceType must be set through setInvoiceType before this method; it also drives
        // invoice_type, the amount and the special mark.
        if (InputInvoiceTypeEnum.isVatType(this.invoiceType)
                && StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            dynamicObject.set("tax_recorded_status", "01");
        }
        setInvoiceDate(invoiceObj.getDate("invoiceDate"), dynamicObject);

        // Only invoice-amount types keep an amount, preferring invoiceAmount over amount; every
        // other type is stored as zero.
        if (InvoiceConvertUtils.isInvoiceAmountInvoiceType(this.invoiceType)) {
            if (StringUtils.isNotEmpty(invoiceObj.getString("invoiceAmount"))) {
                dynamicObject.set("invoice_amount", getObject(invoiceObj, "invoiceAmount", BigDecimal.class));
            } else {
                dynamicObject.set("invoice_amount", getObject(invoiceObj, "amount", BigDecimal.class));
            }
        }
        // 其它类型,金额保存为0
        else {
            dynamicObject.set("invoice_amount", BigDecimal.ZERO);
        }
        dynamicObject.set("invoice_code", invoiceObj.getString("invoiceCode"));
        dynamicObject.set("invoice_no", invoiceObj.getString("invoiceNo"));
        dynamicObject.set("invoice_status", invoiceObj.getString("invoiceStatus"));
        // Falls back to taxAmount when totalTaxAmount is absent or empty.
        if (StringUtils.isNotEmpty(invoiceObj.getString("totalTaxAmount"))) {
            dynamicObject.set("total_tax_amount", getObject(invoiceObj, "totalTaxAmount", BigDecimal.class));
        } else {
            dynamicObject.set("total_tax_amount", getObject(invoiceObj, "taxAmount", BigDecimal.class));
        }
        // Buyer name and tax number are cut to 150 characters; the buyerIdNo fallback and the
        // seller fields are stored uncut.
        dynamicObject.set("buyer_name", subStringByLength(invoiceObj.getString("buyerName"), 150));
        dynamicObject.set("buyer_tax_no", subStringByLength(invoiceObj.getString("buyerTaxNo"), 150));
        if (StringUtils.isEmpty(invoiceObj.getString("buyerTaxNo"))) {
            dynamicObject.set("buyer_tax_no", invoiceObj.getString("buyerIdNo"));
        }
        dynamicObject.set("saler_name", invoiceObj.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoiceObj.getString("salerTaxNo"));
        if (StringUtils.isEmpty(invoiceObj.getString("salerTaxNo"))) {
            dynamicObject.set("saler_tax_no", invoiceObj.getString("salerIdNo"));
        }
        dynamicObject.set("total_amount", getObject(invoiceObj, "totalAmount", BigDecimal.class));
        if (StringUtils.isEmpty(dynamicObject.getString("is_revise"))) {
            dynamicObject.set("is_revise", "0");
        }

        // An input companySeal always wins; otherwise the stored value is kept and only an empty
        // one defaults to "0".
        if (StringUtils.isNotEmpty(invoiceObj.getString("companySeal"))) {
            dynamicObject.set("company_seal", invoiceObj.getString("companySeal"));
        } else {
            String company_seal = dynamicObject.getString("company_seal");
            if (StringUtils.isEmpty(company_seal)) {
                dynamicObject.set("company_seal", "0");
            }
        }

        // Overwrites the stored value on every save; anything other than "1", null included,
        // becomes "0".
        if ("1".equals(invoiceObj.getString("continuousNo"))) {
            dynamicObject.set("continuous_no", "1");
        } else {
            dynamicObject.set("continuous_no", "0");
        }
        // 设置领用状态、领用人、领用时间
        String originalState = dynamicObject.getString("original_state");
        Date original_time = dynamicObject.getDate("original_time");
        long receiver = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("receiver"));
        // Receiver precedence: an input receiver that resolves to a positive user id, then the
        // stored receiver, then the current user.
        if (receiver <= 0) {
            RequestContext request = RequestContext.get();
            receiver = Long.parseLong(request.getUserId());
        }

        Long receiverId = TenantUtils.getUserId(invoiceObj.getString("receiver"));
        if (receiverId > 0) {
            receiver = receiverId;
        }
        // When saving is not allowed, an input claiming the invoice is received cannot turn an
        // unreceived invoice into a received one. The requested state and receiver are kept in ext
        // info as prevOriginalState and prevReceiver. invoiceObj itself is rewritten to "0", so
        // later readers of the same JSON see the downgraded state.
        if (!isAllowSave(invoiceObj) && "1".equals(invoiceObj.getString("originalState"))
                && !"1".equals(dynamicObject.getString("original_state"))) {
            originalState = "0";
            setExtInfo(dynamicObject, "prevOriginalState", "1");// 记录原入参的领用状态
            setExtInfo(dynamicObject, "prevReceiver", receiver + "");
            dynamicObject.set("original_state", "0");
            invoiceObj.put("originalState", "0");
        } else {
            // Every other path clears both ext keys, so they only describe the latest save.
            setExtInfo(dynamicObject, "prevOriginalState", null);
            setExtInfo(dynamicObject, "prevReceiver", null);
        }

        // Unreceived invoices always lose receiver and time. For received ones, the input time
        // replaces a stored time only when given, but fills an empty one even when absent.
        if ("1".equals(originalState)) {
            if (original_time == null) {
                dynamicObject.set("original_time", getDate(invoiceObj, "originalTime"));
            } else if (StringUtils.isNotEmpty(invoiceObj.getString("originalTime"))) {
                dynamicObject.set("original_time", getDate(invoiceObj, "originalTime"));
            }
            // Excel full import takes its receiver from replenishReceiver instead, which may leave
            // the stored receiver unchanged.
            if ("1".equals(invoiceObj.getString("excel_all_invoice_import"))) {
                replenishReceiver(invoiceObj, dynamicObject);
            } else {
                dynamicObject.set("receiver", receiver);
            }
        } else {
            dynamicObject.set("original_time", null);
            dynamicObject.set("receiver", 0);
        }

        setEtaxInvoiceNo(invoiceObj, dynamicObject);
        setSourceAndRiskLevel(invoiceObj, dynamicObject);
        dynamicObject.set("proxy_mark", invoiceObj.getString("proxyMark"));
        dynamicObject.set("dest_area", invoiceObj.getString("destArea"));
        dynamicObject.set("source_area", invoiceObj.getString("sourceArea"));

        // Overwritten even with null. setEtaxInvoiceNo above reads collect_type from the input,
        // not from this field.
        dynamicObject.set("collect_type", invoiceObj.getString("collect_type"));

        setSpecialTypeMark(dynamicObject, invoiceObj);
    }

    /**
     * 设置特殊标识
     *
     * @param dynamicObject
     * @param invoiceObj
     */
    public void setSpecialTypeMark(DynamicObject dynamicObject, JSONObject invoiceObj) {
        // 判空
        if (dynamicObject == null || invoiceObj == null) {
            return;
        }
        // These three types get a fixed mark regardless of input; for other types a blank input
        // keeps the stored mark.
        if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(this.invoiceType)) {
            // 二手车发票
            dynamicObject.set("special_type_mark", SpecialTypeMarkEnum.USERED_CAR.getCode());
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(this.invoiceType)) {
            // 机动车发票
            dynamicObject.set("special_type_mark", SpecialTypeMarkEnum.MOTOR_VEHICLE.getCode());
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(this.invoiceType)) {
            // 高速电子发票
            dynamicObject.set("special_type_mark", SpecialTypeMarkEnum.TOLL_FEE.getCode());
        } else if (StringUtils.isNotBlank(invoiceObj.getString("specialTypeMark"))) {
            // 其他类型取入参的特殊标识
            dynamicObject.set("special_type_mark", invoiceObj.getString("specialTypeMark"));
        }
    }

    /**
     * 设置卖方类别, 发票字段可回填卖方类别
     *
     * @param dynamicObject
     * @param invoiceObj
     */
    public void setSalerType(DynamicObject dynamicObject, JSONObject invoiceObj) {
        // 判空
        if (dynamicObject == null || invoiceObj == null) {
            return;
        }
        // 设置卖方类别
        if (StringUtils.isNotBlank(invoiceObj.getString("salerType"))) {
            // 这里一定是取入参的发票数据，若已有该字段数据，会覆盖
            dynamicObject.set("saler_type", invoiceObj.getString("salerType"));
        }
    }


    public void setInvoiceDate(Date invoiceDate, DynamicObject dynamicObject) {
        setInvoiceDate(invoiceDate, dynamicObject, "invoice_date");

    }

    /**
     * 设置开票日期
     *
     * @param invoiceDate
     * @param dynamicObject
     * @param filedKey
     */
    public void setInvoiceDate(Date invoiceDate, DynamicObject dynamicObject, String filedKey) {
        if (dynamicObject == null || StringUtils.isBlank(filedKey)) {
            return;
        }
        // 获取旧值
        Date preInvoiceDate = dynamicObject.getDate(filedKey);
        // A midnight-only new value does not replace a stored value on the same day that carries a
        // time of day. Example: stored 14:30 and input 00:00 on the same day keeps the stored
        // value; input 00:00 on the next day replaces it.
        if (preInvoiceDate != null && DateUtils.isTimeZero(invoiceDate)) {
            /**
             * 旧值已有精确时间且与新值同一天时，保留旧值；否则直接赋值
             */
            boolean notUpdate = preInvoiceDate != null
                    && DateUtils.format(preInvoiceDate).equals(DateUtils.format(invoiceDate))
                    && !DateUtils.isTimeZero(preInvoiceDate);
            if (!notUpdate) {
                dynamicObject.set(filedKey, invoiceDate);
            }
        } else {
            dynamicObject.set(filedKey, invoiceDate);
        }
    }

    /**
     * Excel全量导入时，按入参领用人补充领用人
     *
     * @param invoiceObj
     * @param dynamicObject
     */
    private void replenishReceiver(JSONObject invoiceObj, DynamicObject dynamicObject) {
        if (invoiceObj.containsKey("originalState") && "1"
                .equals(invoiceObj.getString("originalState"))
                && invoiceObj.containsKey("receiver")) {
            // An existing invoice with this serial_no in the tenant has its receiver replaced only
            // while expense_status is "1" or "30"; a new invoice always does. A blank input
            // receiver sets it to 0.
            boolean updateFlag = getUpdateFlag(dynamicObject);
            if (updateFlag) {
                String receiver = invoiceObj.getString("receiver");
                Long receiverId = 0L;
                if (!StringUtils.isBlank(receiver)) {
                    receiverId = TenantUtils.getUserId(receiver);
                }
                dynamicObject.set("receiver", receiverId);
            }

        }
    }

    private boolean getUpdateFlag(DynamicObject dynamicObject) {

        String tenantNo = TenantUtils.getTenantNo();
        // Reads serial_no from the object, so it has to be set before this lookup can find the
        // stored invoice.
        String serialNo = dynamicObject.getString("serial_no");
        // 根据流水号查询已有发票
        QFilter invoiceFilter = new QFilter("serial_no", "=", serialNo).and("tenant_no", "=", tenantNo);
        DynamicObject checkObj = QueryServiceHelper.queryOne("rim_invoice", "expense_status", invoiceFilter.toArray());
        if (checkObj != null) {
            String expenseStatus = checkObj.getString("expense_status");
            if ("1".equals(expenseStatus) || "30".equals(expenseStatus)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * 转换发票来源/风险等级
     *
     * @param invoiceObj
     * @param mainDynamicObject
     */
    public void setSourceAndRiskLevel(JSONObject invoiceObj, DynamicObject mainDynamicObject) {
        String invoiceSource = DeductionUtils.convertInvoiceSource(invoiceObj.getString("invoiceSource"));
        String invoiceRiskLevel = DeductionUtils.convertInvoiceRiskLevel(invoiceObj.getString("invoiceRiskLevel"));

        if (StringUtils.isNotEmpty(invoiceSource)) {
            mainDynamicObject.set("invoice_source", invoiceSource);
        }
        if (StringUtils.isNotEmpty(invoiceRiskLevel)) {
            mainDynamicObject.set("invoice_risk_level", invoiceRiskLevel);
        }
    }

    /**
     * 电子发票号码：新发票直接赋值；已有发票仅在PC税盘、PC上传、税局Excel导入且入参非空时覆盖，入参为-时置空
     *
     * @param invoiceObj
     * @param mainDynamicObject
     */
    public void setEtaxInvoiceNo(JSONObject invoiceObj, DynamicObject mainDynamicObject) {
        String electronicNo = getJSONValue(invoiceObj, String.class, "etaxInvoiceNo", "electronicNo");
        Long id = mainDynamicObject.getLong("id");
        // id 0 marks an unsaved invoice, which takes the input number as is, null included. A
        // saved invoice changes only for the three collect types with a non-empty input, and "-"
        // clears it.
        if (id.longValue() == 0) {
            mainDynamicObject.set("electronic_no", electronicNo);
        } else {
            String collectType = invoiceObj.getString("collect_type");
            if ((CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType)
                    || CollectTypeEnum.PC_UPLOAD.getCode().equals(collectType)
                    || CollectTypeEnum.TAX_EXCEL_IMPORT.getCode().equals(collectType))
                    && !StringUtils.isEmpty(electronicNo)) {
                mainDynamicObject.set("electronic_no", "-".equals(electronicNo) ? "" : electronicNo);
            }
        }
    }

    /**
     * 设置发票基本属性值
     *
     * @param invoiceJson
     * @param dynamicObject
     */
    public void setInvoiceValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        // 设置组织
        setOrgAndTaxOrg(invoiceJson, dynamicObject);
        // 发票类别
        dynamicObject.set("invoice_type", this.invoiceType);
        // 创建人
        dynamicObject.set("creator", getOperateUser(invoiceJson));
        // 默认单据状态
        dynamicObject.set("billstatus", "C");
        // Set on every save, and billstatus above is always forced to "C".
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("billno", getBillNo(invoiceJson));
        dynamicObject.set("aws_serial_no", invoiceJson.getString("serialNo"));
        if (dynamicObject.get("createtime") == null) {
            dynamicObject.set("createtime", getDate(invoiceJson, "billCreateTime1"));
        }
        String originalState = invoiceJson.getString("originalState");
        // Only when saving is allowed can input move original_state to "1". Excel full import with
        // input "0" forces it back to "0". Otherwise anything but a stored "1" becomes "0".
        if (isAllowSave(invoiceJson)) {
            if ("1".equals(originalState)) {
                dynamicObject.set("original_state", "1");
            }
            if (StringUtils.isEmpty(dynamicObject.getString("original_state"))) {
                // 空是0
                dynamicObject.set("original_state", "0");
            }
            // Excel全量导入且入参未领用
            if ("1".equals(invoiceJson.getString("excel_all_invoice_import")) && "0".equals(originalState)) {
                dynamicObject.set("original_state", "0");
            }
        } else {
            String original_state = dynamicObject.getString("original_state");
            if (!"1".equals(original_state)) {
                dynamicObject.set("original_state", "0");
            }
        }

        // 报销状态为空时取入参，默认为1
        if (StringUtils.isEmpty(dynamicObject.getString("expense_status"))) {
            // Used only when expense_status is empty; the input key is expendStatus, and the
            // default is "1".
            if (StringUtils.isNotEmpty(invoiceJson.getString("expendStatus"))) {
                dynamicObject.set("expense_status", invoiceJson.getString("expendStatus"));
            } else {
                dynamicObject.set("expense_status", "1");
            }

        }

        // 数据来源：为空，或不展示税盘来源且当前为税盘时，取入参来源
        boolean isShowDown = SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(),
                "invoicepool_show_down");

        // && binds tighter than ||: resource is replaced when it is empty, or when it is "税盘" and
        // invoicepool_show_down is off.
        if (StringUtils.isEmpty(dynamicObject.getString("resource"))
                || !isShowDown && "税盘"
                        .equals(dynamicObject.getString("resource"))) {
            // sourceSys wins whenever the key is present, even as an empty string; resource is
            // only the fallback.
            String sourceSys = invoiceJson.getString("sourceSys");
            // 接口数据取传入的来源
            if (sourceSys != null) {
                dynamicObject.set("resource", sourceSys);
            } else {
                dynamicObject.set("resource",
                        invoiceJson.getString("resource"));
            }
        }

        Date createTime = getDate(invoiceJson, "billCreateTime1");
        setDelete(invoiceJson, dynamicObject, createTime);
        dynamicObject.set("modifier", getOperateUser(invoiceJson));
    }

    /**
     * 设置是否删除标志
     *
     * @param invoiceJson
     * @param dynamicObject
     * @param createTime
     */
    private void setDelete(JSONObject invoiceJson, DynamicObject dynamicObject, Date createTime) {
        String oldDelete = dynamicObject.getString("delete");
        String userDelete = invoiceJson.getString("delete");

        String invoiceSaveFrom = invoiceJson.getString(InvoiceSaveConstant.INVOICE_SAVE_FROM);

        // Precedence: a stored "1" stays. A valid input flag wins next. An empty stored flag
        // becomes "1". Input "99" keeps the stored flag. A stored "2" survives only for saves from
        // the invoice pool. Everything else becomes "1".
        if ("1".equals(oldDelete)) {
            // 1.原删除标识为1时保持不变
            dynamicObject.set("delete", oldDelete);
        }
        else if (StringUtils.isNotEmpty(userDelete) && InputInvoiceConstant.checkDeleteValidity(userDelete)) {
            // 2.入参删除标识有效时取入参
            dynamicObject.set("delete", userDelete);
        } else if (StringUtils.isEmpty(oldDelete)) {
            // 3.录入或者首次入池的
            dynamicObject.set("delete", "1");
        } else {
            if ("99".equals(userDelete)) {
                // 4.删除标识为99的时候
                dynamicObject.set("delete", oldDelete);
            } else {

                boolean updagteDelete = "2".equals(oldDelete)
                        && InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE.equals(invoiceSaveFrom);
                if (!updagteDelete)
                    // 5.原为2且从发票池保存时不变，否则设为1
                    dynamicObject.set("delete", "1");
            }
        }

        // 原删除标识不为1时更新创建时间
        if (!"1".equals(oldDelete)) {
            // Replaces createtime only when the stored flag was not "1" and the input carries
            // billCreateTime1. This runs after setInvoiceValue, which filled createtime only when
            // it was null.
            if (createTime != null) {
                dynamicObject.set("createtime", createTime);
            }
        }
    }

    /**
     * 设置组织和税务组织,即发票归属组织，抵扣勾选默认以该组织为准；
     *
     * @param invoiceJson
     * @param dynamicObject
     */
    private void setOrgAndTaxOrg(JSONObject invoiceJson, DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        // The org is resolved even when the stored org is kept, and the tax org fallback below
        // comes from this resolved org, not from the stored one.
        Long orgId = getOrgId(invoiceJson);
        // 根据配置决定是否替换已有的组织
        if (overrideOrg(dynamicObject, invoiceJson)) {
            dynamicObject.set("org", orgId);
        }

        Long taxOrg = invoiceJson.getLong("tax_org");
        if (taxOrg != null) {
            dynamicObject.set("tax_org", taxOrg);
        } else {
            // These types look the tax org up by buyerTaxNo, falling back to
            // purchaserUnifiedSocialCreditCode.
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {// 根据税号找
                dynamicObject.set("tax_org", TenantUtils.getTaxOrgId(null,
                        CommonUtils.getJsonValue(invoiceJson, String.class, "buyerTaxNo", "purchaserUnifiedSocialCreditCode")));// 通过购买方查找税务组织
            } else {
                dynamicObject.set("tax_org", TenantUtils.getTaxOrgId(orgId));// 取组织的税务组织
            }
        }
    }

    /**
     * 通过税号或入参组织ID获取组织
     *
     * @return OrgId
     */
    public Long getOrgId(JSONObject invoiceJson) {
        // The first org resolved, from the buyer tax number, org_id or the request org, is cached
        // on this instance and returned on every later call, even for a different invoiceJson. A
        // non-numeric org_id caches null, so only that case is recomputed on the next call.
        if (newOrgId != null) {
            return newOrgId;
        }
        String buyerTaxNo = invoiceJson.getString("buyerTaxNo");// 税号
        String replaceOrg = invoiceJson.getString("replaceorg");// 是否根据税号替换组织
        Long orgId;
        if (StringUtils.isEmpty(buyerTaxNo) || !"1".equals(replaceOrg)) {
            // 非税号替换组织，使用原有的组织
        } else {
            // 根据税号查询组织
            orgId = TenantUtils.getOrgByNumberOrTaxNo(null, buyerTaxNo);
            if (orgId > 0L) {
                this.newOrgId = orgId;
                return orgId;
            }
        }

        // 未找到新组织，使用原有的
        String org_id = invoiceJson.getString("org_id");// 组织ID
        if (StringUtils.isEmpty(org_id)) {
            orgId = RequestContext.get().getOrgId();
        } else {
            if (StringUtils.isNumeric(org_id)) {
                orgId = Long.parseLong(org_id);
            } else {
                orgId = null;
            }
        }

        this.newOrgId = orgId;
        return orgId;
    }

    /**
     * 判断id是否为空
     *
     * @param id
     * @return
     */
    public Boolean checkIdIsNull(Object id) {
        // True for null or a value parsing to 0. Non-numeric text or a number outside int range
        // returns false, so "0.0" is false.
        if (id == null) {
            return Boolean.TRUE;
        }
        try {
            return Integer.parseInt(id.toString()) == 0;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * 判断是否覆盖发票已有的组织
     *
     * @param dynamicObject
     * @param invoiceJson
     * @return
     */
    private Boolean overrideOrg(DynamicObject dynamicObject, JSONObject invoiceJson) {

        if (dynamicObject == null) {
            return Boolean.TRUE;
        }
        // 已有组织
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
        // 新组织
        Long newOrgId = this.getOrgId(invoiceJson);
        if (orgId <= 0L) {// 新发票，绑定新组织
            return Boolean.TRUE;
        }
        logger.info("发票overrideOrg{},旧组织{},新组织{}", dynamicObject.getString("serial_no"), orgId, newOrgId);
        // Order matters. The buyer-tax replace flag wins over the overrideOrg "0" set by
        // notOverrideOrg. The intercept check runs before the used-invoice check, so a used
        // invoice in intercept mode with a different org still throws.
        if (InvoiceSaveConstant.REPLACEORG_BUYERTAX.equals(invoiceJson.getString("replaceorg"))) {
            // 已标“替换组织”的发票，绑定新组织
            return Boolean.TRUE;
        }
        if ("0".equals(invoiceJson.getString("overrideOrg")) && orgId > 0L) {// 已有组织
            return Boolean.FALSE;
        }
        // 拦截模式下组织不一致时提示发票已归属其他组织
        if (!"2".equals(dynamicObject.getString("delete"))
                && InvoiceSaveConstant.REPLACEORG_INTERCEPT.equals(invoiceJson.getString("replaceorg"))
                && orgId.compareTo(newOrgId) != 0) {
            // Thrown with code 0900 only in intercept mode, when the stored org differs and the
            // delete flag is not "2"; the stored org is loaded for its name.
            DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            throw new MsgException("0900", String.format(ResManager
                    .loadKDString("该发票已存在，归属%1$s组织", "InvoiceSaveService_1", "imc-rim-common", new Object[]{}), orgObject.get("name")));
        }

        // 已使用的发票不替换组织
        Object expense_status = DynamicObjectUtil.getValue(dynamicObject, "expense_status");
        Boolean isUsed = ExpenseConstant.isUsed(expense_status);
        logger.info("orgId:{},isUsed:{}", orgId, isUsed);
        if (orgId > 0L && isUsed) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;

    }

    /**
     * 标记不替换组织
     *
     * @param invoiceJson
     */
    public void notOverrideOrg(JSONObject invoiceJson) {
        invoiceJson.put("overrideOrg", "0");
    }

    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * 获取RIM操作人
     *
     * @param invoiceJson
     * @return
     */
    private Long getRimUser(JSONObject invoiceJson) {
        Object rim_user = invoiceJson.get("rim_user");
        if (rim_user == null) {
            return 0L;
        } else {
            // A non-numeric rim_user throws NumberFormatException.
            return Long.parseLong(rim_user.toString());
        }
    }

    /**
     * 设置流水号，入参流水号已被占用时重新生成
     *
     * @param invoiceJson
     * @param dynamicObject
     */
    public void setSerialNo(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // 获取入参流水号
        String awsSerial = invoiceJson.getString("serialNo");
        // The lookup has no tenant filter, so a serial found in any rim_invoice row is replaced by
        // a fresh one.
        if (!StringUtils.isBlank(awsSerial)) {
            // 判断流水号是否已存在
            QFilter serialNoFilter = new QFilter("serial_no", "=", awsSerial);
            DynamicObject idObject = QueryServiceHelper.queryOne("rim_invoice", "id,serial_no",
                    new QFilter[] {serialNoFilter});
            if (null != idObject) {
                // 流水号已存在，重新生成
                dynamicObject.set("serial_no", UUID.randomUUIDZero());
            } else {
                // 沿用入参流水号
                dynamicObject.set("serial_no", awsSerial);
            }
        } else {
            // awsSerial为空，需要重新生成流水号
            dynamicObject.set("serial_no", UUID.randomUUIDZero());
        }
    }

    /**
     * 设置流水号
     *
     * @param mainObject
     * @param invoiceObject
     */
    private static void setSerialNo(DynamicObject mainObject, DynamicObject invoiceObject) {
        // The main object's serial wins, then the invoice's, then a new one; both objects end with
        // the same value.
        String serailNo = mainObject.getString("serial_no");
        if (StringUtils.isBlank(serailNo)) {
            serailNo = invoiceObject.getString("serial_no");
        }
        if (StringUtils.isBlank(serailNo)) {
            serailNo = UUID.randomUUIDZero();
        }
        mainObject.set("serial_no", serailNo);
        invoiceObject.set("serial_no", serailNo);
    }
}
