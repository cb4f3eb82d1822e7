/*
 * Defines the base contract for the service that links invoices, vouchers and expense bills, plus
 * the shared helpers its implementations use. newInstance returns a remote implementation when
 * MultiTenantService reports a multi-tenant environment and a local one otherwise; callers then
 * use the abstract save, delete, query, voucher and check operations. getExpenseDTO turns a
 * request map into an ExpenseDTO, including per-invoice deduction settings and an optional cover,
 * and writes an expense log entry in its own transaction. pushBdsBySave and pushBdsByDelete
 * forward bill data to the bds ReceiveRimService only when config push_bds_image_sys is "1".
 * syncSimInvoice copies an output invoice from sim_vatinvoice into the input-invoice store in a
 * fixed order: register file downloads, save the invoice, link vouchers, then start the download.
 */
package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.multitenant.service.impl.FpzsLocalService;
import kd.imc.rim.common.multitenant.service.impl.FpzsRemoteService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang.StringUtils;

/**
 * kd.imc.rim.common.multitenant.service.AbstractFpzsService
 * 发票、凭证、报销 交互抽象类
 */
public abstract class AbstractFpzsService {

    /**
     * Shared logger; push failures and ignored parsing problems in this class are reported only
     * through it.
     */
    private static final Log logger = LogFactory.getLog(AbstractFpzsService.class);

    /**
     * Accepted codes for notDeductibleType; getExpenseDTO replaces a blank or unlisted value with
     * "5" whenever it has to set a not-deductible type.
     */
    private static final List<String> NOT_DEDUCTIBLE_TYPE_LIST = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5"));
    
    /**
     * Builds a new implementation on each call with no caching, so the multi-tenant check runs
     * every time.
     */
    public static AbstractFpzsService newInstance() {
        // 多租户和单租户分别使用不同的实现
        MultiTenantService service = new MultiTenantService();
        if (service.isMultiTenant()) {
            return new FpzsRemoteService();
        } else {
            return new FpzsLocalService();
        }
    }
    
    /**
     * 字段说明：
     * @param paramMap billId 单据id
     *                 billNo 单据编号
     *                 billType 单据类型
     *                 resource 触发来源
     *                 entityId 单据实体
     *                 viewPage 单据视图页面
     *                 batch 批量导入标识
     *                 orgId 组织id
     *                 billUser 单据提交人
     *                 botpBillList [{billId 源头单据id entityId 源头单据实体}]
     *
     *                 invoiceData 发票数组
     *                 serialNo 发票流水号
     *                 amount 发票金额
     *                 deductionTaxAmount 抵扣税额
     *                 outputAmount 进项税转出金额
     *                 notDeductibleType 不得抵扣类型
     *                 effectiveTaxAmount 不得抵扣金额
     *                 deductionFlag 是否抵扣
     *                 isAllowRepeat 允许重复	boolean
     *                 remark 备注
     *                 entryId 单据分录id	String
     *                 invoiceOrgId 发票所属组织
     *                 originalState 原始单据 1：原始单据
     *                 extInfo 扩展信息
     *
     *                 coverData 封面
     *                 coveNo 封面号
     *                 base64 封面Base64数据
     *                 coveType 封面的文件类型   pdf/1 为pdf，其他为图片
     * @return {success,data}
     */
    public abstract Map<String, Object> save(Map<String, Object> paramMap);

    /**
     * Sends the saved bill to the bds image service. The DTO is turned into a fastjson object, so
     * its keys follow the DTO's getter names, such as expenseId and entityId. It is then enriched
     * with the bill's attachment list and, when one exists, its file bag number. Nothing is sent
     * when the config flag is off.
     */
    protected void pushBdsBySave(ExpenseDTO dto) {
        String expenseNum = dto.getExpenseNum();
        // The flag is read on every call, so changing the config takes effect without a restart of
        // this object; any value other than "1" (including null) disables the push.
        String pushBdsImageSys = RimConfigUtils.getConfig("push_bds_image_sys");
        // 推送影像系统标记
        if (!"1".equals(pushBdsImageSys)) {
            logger.info("未开启推送至影像配置:{}", expenseNum);
            return;
        }
        try {
            // The DTO is converted to JSON text and back into a JSONObject so that extra keys such
            // as attachList and fileBagNo can be added without changing ExpenseDTO.
            JSONObject map = JSONObject.parseObject(JSONObject.toJSONString(dto));
            String billId = (String) map.get("expenseId");
            String entityId = (String) map.get("entityId");
            AttachQueryService attachQueryService = new AttachQueryService();
            // The attachments are looked up by the bill id and entity id read back from the
            // serialized DTO; the "4" and true arguments are passed through to AttachQueryService
            // as they are.
            JSONArray invoiceAttachArray = attachQueryService.queryFpzsAttach(billId, entityId, "4", true);
            map.put("attachList", invoiceAttachArray);
            // 包号
            ExpenseRelationService ers = new ExpenseRelationService();
            String fileBagNo = ers.queryFileBagNo(dto.getExpenseId(), entityId); // 查询文件包包号
            // fileBagNo is added only when non-empty, so the receiver sees no key at all rather
            // than an empty value.
            if (StringUtils.isNotEmpty(fileBagNo)) {
                map.put("fileBagNo", fileBagNo);
            }
            logger.info("推送星瀚影像：{}", map);
            // The remote bds service receives the whole enriched map as its single argument
            // through DispatchServiceHelper, by app "imc", service ReceiveRimService and method
            // saveExpenseInfo.
            DispatchServiceHelper.invokeBizService("imc", "bds", "ReceiveRimService", "saveExpenseInfo", new Object[]{map});
        } catch (Exception e) {
            logger.info("beanToMap Exception:", e);
        }
    }

    /**
     * @param paramMap expenseList 多张单据
     *                 billId 单据id
     *                 billNo 单据编号
     *                 billType 单据类型
     * @return {success,data}
     */
    public abstract Map<String, Object> delete(Map<String, Object> paramMap);

    /**
     * 推送星瀚同步影像
     */
    protected void pushBdsByDelete(ExpenseDTO dto) {
        // Uses the same config gate as pushBdsBySave, so both pushes are switched on and off
        // together.
        String pushBdsImageSys = RimConfigUtils.getConfig("push_bds_image_sys");
        // 推送影像系统标记
        if (!"1".equals(pushBdsImageSys)) {
            logger.info("未开启推送至影像配置:{}", dto.getExpenseNum());
            return;
        }
        String expenseId = dto.getExpenseId();
        // Without a bill id the receiver cannot identify what to delete, so the method returns
        // quietly without logging.
        if (StringUtils.isEmpty(expenseId)) {
            return;
        }
        try {
            JSONObject map = JSON.parseObject(JSONObject.toJSONString(dto));
            // Unlike the save push, no attachments or file bag number are added; only the
            // serialized DTO goes to deleteExpenseInfo.
            DispatchServiceHelper.invokeBizService("imc", "bds", "ReceiveRimService", "deleteExpenseInfo", new Object[]{map});
        } catch (Exception e) {
            logger.info("beanToMap Exception:", e);
        }
    }

    /**
     * @param paramMap billId 单据id
     *                 invoiceIds 发票id ["2023012711100001"]
     * @return {success,data}
     */
    public abstract Map<String, Object> deleteAttach(Map<String, Object> paramMap);

    /**
     * @param paramList ["2023012711100001"]
     * @return {success,data}
     */
    public abstract Map<String, Object> deleteInvoice(List<String> paramList);

    /**
     * 按来源查询，不指定主组织
     */
    public Map<String, Object> query(List<String> paramList, String resource) {
        // Delegates with a null main organisation, leaving organisation handling to the
        // three-argument implementation.
        return query(paramList, resource, null);
    }

    /**
     * Implementations receive the serial numbers to look up, the calling source and an optional
     * main organisation id, which is null when reached through the shorter overloads.
     */
    public abstract Map<String, Object> query(List<String> paramList, String resource, String mainOrgId);

    /**
     * 时间long型转成时间字符串
     */
    public void convertDateLong(Map<String, Object> bodyMap, String... timeKeys) {
        // Rewrites the listed keys of bodyMap in place, from epoch milliseconds to formatted
        // strings in the JVM default time zone. A null map is ignored.
        if (bodyMap == null) {
            return;
        }
        for (String timeKey : timeKeys) {
            // The pattern is reset for every key, so the date-only format chosen for an invoice
            // date does not carry over to later keys; for example create_time keeps "yyyy-MM-dd
            // HH:mm:ss" even after invoice_date was cut to "yyyy-MM-dd".
            String pattern = "yyyy-MM-dd HH:mm:ss";
            if ("invoice_date".equals(timeKey) || "invoiceDate".equals(timeKey)) {
                // 开票日期只保留日期
                pattern = "yyyy-MM-dd";
            }
            try {
                // A value that is not a Long (a String, an Integer) throws ClassCastException, and
                // a missing key unboxes null and throws NullPointerException; both are caught, so
                // such entries keep their original value or stay absent.
                Long time = (Long) bodyMap.get(timeKey);
                Date date = new Date(time);
                // A new SimpleDateFormat is created per key because that class is not thread-safe
                // and this method may run concurrently.
                SimpleDateFormat formatter = new SimpleDateFormat(pattern);
                String dateString = formatter.format(date);
                bodyMap.put(timeKey, dateString);
            } catch (Exception ignored) {
                // 非long型时间保持原值
            }
        }
    }

    /**
     * @param paramList ["2023012711100001"]
     * @return {success,data}
     */
    public Map<String, Object> query(List<String> paramList) {
        // Chains through query(paramList, null) to the abstract query with both source and main
        // organisation null.
        return query(paramList, null);
    }

    /**
     * @param paramMap checkNo 查验码
     *                 invoiceCode 发票代码
     *                 invoiceNo 发票号码
     *                 invoiceDateStart 开票日期起始时间
     *                 invoiceDateEnd 开票日期终止时间
     *                 invoiceAmount 金额
     *                 invoiceAmountType 金额类型 01含税（默认） 02不含税 03全部
     * @return {code,msg} 00000 -验证正常 99999 -系统出现异常 10000 -验证失败 10001 - 查重：有重复发票
     */
    public abstract Map<String, Object> queryVerify(Map<String, Object> paramMap);

    /**
     * 主要与stream调用 接收自定义方法
     */
    public abstract Map<String, Object> check(Map<String, Object> paramMap);

    /**
     * @param paramMap billId 业务单据Id
     *                 billNo 业务单据号
     *                 billType 业务单据类型
     *                 entityId 业务单据实体
     *                 formId 业务单据实体
     *                 updateInvoiceFlag 验证方法中是否更新发票状态
     *                 culture 页面语言
     *                 entry_row_id 验证事件组件行的id { "entry_row_id": "行ID" }
     *                 isCheckIssue 是否校验加密信息 是：1
     * @return {code,msg,data}
     */
    public abstract Map<String, Object> checkNew(Map<String, Object> paramMap);


    /**
     * Builds an ExpenseDTO from the loosely typed request map. The map is serialized with
     * SerializationUtils and reparsed with fastjson so that typed getters such as getLong and
     * getBoolean can coerce values. Steps run in order: bill header fields, organisation fallback,
     * source bills, invoice rows with deduction rules, attachments, cover. Last comes an expense
     * log entry, so every call has a logging side effect.
     */
    protected ExpenseDTO getExpenseDTO(Map<String, Object> paramMap) {

        String json = SerializationUtils.toJsonString(paramMap);
        logger.info("getExpenseDTO-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String billId = jsonObj.getString("billId");
        String billNo = jsonObj.getString("billNo");
        String billType = jsonObj.getString("billType");
        String entityId = jsonObj.getString("entityId");
        String viewPage = jsonObj.getString("viewPage");
        String resource = jsonObj.getString("resource");
        String status = jsonObj.getString("status");
        String billUser = jsonObj.getString("billUser");
        String batch = jsonObj.getString("batch");
        String updateInvoiceOrg = jsonObj.getString("updateInvoiceOrg");
        // When the caller names no submitter, the current request user is recorded as the bill
        // user.
        if (StringUtils.isEmpty(billUser)) {
            billUser = RequestContext.get().getUserId();
        }
        Long orgId = jsonObj.getLong("orgId");

        ExpenseDTO dto = new ExpenseDTO();
        // The bill-level repeat flag is applied only when present, so an absent key keeps
        // ExpenseDTO's own default instead of forcing false.
        Boolean isAllowRepeat = jsonObj.getBoolean("isAllowRepeat");
        if (isAllowRepeat != null) {
            dto.setAllowRepeat(isAllowRepeat);
        }
        dto.setExpenseId(billId);
        dto.setExpenseNum(billNo);
        dto.setExpenseType(billType);
        dto.setResource(resource);
        dto.setEntityId(entityId);
        dto.setViewPage(viewPage);
        dto.setStatus(status);
        dto.setBillUser(billUser);
        dto.setOrgId(orgId);
        dto.setOriginalId(jsonObj.getString("originalId"));
        dto.setOriginalType(jsonObj.getString("originalType"));
        // When an original bill id is given without its type, the bill's own entity id is used as
        // the type.
        if (StringUtils.isNotEmpty(dto.getOriginalId()) && StringUtils.isEmpty(dto.getOriginalType())) {
            dto.setOriginalType(dto.getEntityId());
        }
        dto.setBatch(batch);
        setBotpBillList(jsonObj, dto);
        // Only the exact string "1" enables updating the invoice organisation; "true" or any other
        // value leaves the DTO default.
        if (StringUtils.equals(updateInvoiceOrg, "1")) {
            dto.setUpdateInvoiceOrg(true);
        }
        //orgId自动获取
        if (null == dto.getOrgId() || dto.getOrgId().longValue() < 0) {
            dto.setOrgId(RequestContext.get().getOrgId());
        }

        // 接取发票数组
        JSONArray invoiceData = jsonObj.getJSONArray("invoiceData");
        if (invoiceData != null) {

            // 单据中是否入账可抵扣
            boolean updateDeductionPurpose = false;
            if (dto.getOrgId() != null && dto.getOrgId() > 0) {
                // This per-organisation system parameter decides whether the incoming
                // deductionFlag may be turned into a deduction purpose further down.
                updateDeductionPurpose = SysParamUtil.getSysParamByOrgId(dto.getOrgId(), "update_deduction_purpose");
                logger.info("组织id: {}, 单据是否可抵扣写入抵扣用途：{}", dto.getOrgId(), updateDeductionPurpose);
            }

            List<ExpenseInvoiceDTO> subList = new ArrayList<>(invoiceData.size());
            // Non-blank serial numbers are collected first so that all stored invoice types are
            // fetched in one IN query instead of one query per row; rows without a serial number
            // are still converted but cannot be matched.
            List<String> serialNoList = invoiceData.stream().map(t -> (JSONObject) t)
                    .filter(t -> StringUtils.isNotBlank(t.getString("serialNo"))).map(t -> t.getString("serialNo"))
                    .collect(Collectors.toList());

            // Maps each stored serial number to whether its invoice type canTransportDeduction;
            // only records with a non-blank serial and a positive invoice_type are entered, so
            // unknown serials are absent rather than false.
            Map<String, Boolean> SerialNoMap = new HashMap<>(invoiceData.size());
            if (!CollectionUtils.isEmpty(serialNoList)) {
                QFilter filter = new QFilter("serial_no", "in", serialNoList);
                DynamicObjectCollection query = QueryServiceHelper.query("rim_invoice", "invoice_type,serial_no", new QFilter[]{filter});
                for (DynamicObject object : query) {
                    if (StringUtils.isNotBlank(object.getString("serial_no")) && object.getLong("invoice_type") > 0) {
                        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.getLong("invoice_type"));
                        SerialNoMap.put(object.getString("serial_no"), InputInvoiceTypeEnum.canTransportDeduction(invoiceType));
                    }
                }
            }


            // One ExpenseInvoiceDTO is built per array element in input order; each element must
            // be a JSON object.
            for (int i = 0; i < invoiceData.size(); i++) {
                JSONObject invoice = invoiceData.getJSONObject(i);
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                // The row-level repeat flag is independent of the bill-level one and defaults to
                // false when missing.
                Boolean allowRepeat = invoice.getBoolean("isAllowRepeat");
                if (allowRepeat == null) {
                    allowRepeat = Boolean.FALSE;
                }
                invoiceDto.setAllowRepeat(allowRepeat);
                invoiceDto.setExpenseAmount(invoice.getBigDecimal("amount"));
                invoiceDto.setSerialNo(invoice.getString("serialNo"));
                String deductionPurpose = invoice.getString("deductionPurpose");
                invoiceDto.setDeductionPurpose(deductionPurpose);
                String notDeductibleType = invoice.getString("notDeductibleType");
                // A purpose of "2" always gets a not-deductible type: a listed value such as "3"
                // is kept, while a blank or unlisted value such as "7" becomes "5".
                if ("2".equals(deductionPurpose)) {
                    if (StringUtils.isNotBlank(notDeductibleType) && NOT_DEDUCTIBLE_TYPE_LIST.contains(notDeductibleType)) {
                        invoiceDto.setNotDeductibleType(notDeductibleType);
                    } else {
                        invoiceDto.setNotDeductibleType("5");
                    }
                }

                // 处理标识deductionFlag, true/1 1       false/0  0
                String deductionFlag = invoice.getString("deductionFlag");
                if ("true".equals(deductionFlag) || "1".equals(deductionFlag)) {
                    invoiceDto.setDeductionFlag("1");
                } else if ("false".equals(deductionFlag) || "0".equals(deductionFlag)) {
                    invoiceDto.setDeductionFlag("0");

                }

                logger.info("单据是否可抵扣写入抵扣用途: 发票流水号: {}, 传入的抵扣标识deductionFlag：{}, 抵扣用途：{}", invoiceDto.getSerialNo(), invoice.getString("deductionFlag"), invoiceDto.getDeductionPurpose());
                //是否确定可入账
                Boolean canTransportDeduction = false;
                if (StringUtils.isNotBlank(invoice.getString("serialNo")) && SerialNoMap.containsKey(invoice.getString("serialNo"))) {
                    canTransportDeduction = SerialNoMap.get(invoice.getString("serialNo"));
                }
                // The flag is turned into a purpose only when all of these hold: the stored
                // invoice type is not marked as transportable, the org parameter is on, the caller
                // gave no deductionPurpose, and some deductionFlag was given. Example:
                // deductionFlag "0", no purpose, parameter on, unknown serial gives flag "1",
                // purpose "2" and not-deductible type "5" unless a listed type was passed.
                if (!canTransportDeduction && updateDeductionPurpose
                        && StringUtils.isBlank(invoiceDto.getDeductionPurpose())
                        && StringUtils.isNotBlank(deductionFlag)) {
                    // In this branch the flag is set to "1" for every non-blank input, so an
                    // unrecognised value such as "yes" ends with flag "1" and a still blank
                    // purpose.
                    invoiceDto.setDeductionFlag("1");
                    logger.info("单据是否可抵扣写入抵扣用途 参数生效, dto的抵扣标识：{}", invoiceDto.getDeductionFlag());

                    if ("true".equals(deductionFlag) || "1".equals(deductionFlag)) {
                        invoiceDto.setDeductionPurpose("1");
                    } else if ("false".equals(deductionFlag) || "0".equals(deductionFlag)) {
                        invoiceDto.setDeductionPurpose("2");
                        if (StringUtils.isNotBlank(notDeductibleType) && NOT_DEDUCTIBLE_TYPE_LIST.contains(notDeductibleType)) {
                            invoiceDto.setNotDeductibleType(notDeductibleType);
                        } else {
                            invoiceDto.setNotDeductibleType("5");
                        }
                    }
                }

                // Amounts are copied as BigDecimal and stay null when absent; no defaults or
                // cross-checks are applied here.
                invoiceDto.setDeductionAmount(invoice.getBigDecimal("deductionTaxAmount"));
                invoiceDto.setEffectiveTaxAmount(invoice.getBigDecimal("effectiveTaxAmount"));
                invoiceDto.setOutputAmount(invoice.getBigDecimal("outputAmount"));
                invoiceDto.setRemark(invoice.getString("remark"));
                invoiceDto.setEntryId(invoice.getString("entryId"));
                invoiceDto.setOriginalState(invoice.getString("originalState"));
                // The invoice's own organisation comes only from invoiceOrgId and does not fall
                // back to the bill organisation resolved above.
                invoiceDto.setOrgId(invoice.getLong("invoiceOrgId"));
                invoiceDto.setExtInfo(invoice.getJSONObject("extInfo"));
                invoiceDto.setInvoiceResource(invoice.getString("invoiceResource"));
                subList.add(invoiceDto);
            }
            dto.setInvoiceList(subList);
        }
        // The whole parsed request object, not just an attachment array, is handed to the DTO to
        // pick out attachment data.
        dto.setAttachList(jsonObj);

        // Only a single cover per request is supported, so the cover list always has at most one
        // element.
        JSONObject coverData = jsonObj.getJSONObject("coverData");
        if (coverData != null) {
            // 接取封面数据
            List<ExpenseCoverDTO> coverList = new ArrayList<>(1);
            ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
            expenseCoverDTO.setCoverNo(coverData.getString("coveNo"));
            expenseCoverDTO.setBase64(coverData.getString("base64"));
            String coveType = coverData.getString("coveType");
            // fileType 1 is used for "pdf" in any letter case or for "1"; anything else, including
            // a missing coveType, gives 2.
            if (coveType != null && (coveType.equalsIgnoreCase("pdf") || "1".equals(coveType))) {
                expenseCoverDTO.setFileType(1);
            } else {
                expenseCoverDTO.setFileType(2);
            }
            coverList.add(expenseCoverDTO);
            dto.setCoverDTOList(coverList);
            // The Base64 body is removed from the logged JSON and replaced by a short summary.
            // Example: a 2048-character image gives a coverMsg with count 1 and length 2048, so
            // the log does not store the image itself. This happens after the cover DTO has
            // already copied the Base64 string.
            jsonObj.remove("coverData");
            jsonObj.put("coverMsg", String.format(ResManager.loadKDString("封面数量%1$s,base64: %2$s", "AbstractFpzsService_0", "imc-rim-common", new Object[0]), coverList.size(),
                    StringUtils.length(expenseCoverDTO.getBase64())));
            // The log type comes from rim_operate_method; when that key is missing, String.valueOf
            // yields the text "null" as the type.
            saveExpenseLog(String.valueOf(paramMap.get("rim_operate_method")), billId, billNo, jsonObj.toJSONString());
        } else {
            saveExpenseLog(String.valueOf(paramMap.get("rim_operate_method")), billId, billNo, json);
        }
        return dto;
    }

    /**
     * Copies each source bill's billId and entityId into a two-entry map. Any exception, such as
     * an element that is not an object, is logged without details and leaves the DTO's source bill
     * list unset, even if earlier rows were read.
     */
    private void setBotpBillList(JSONObject jsonObj, ExpenseDTO dto) {
        try {
            JSONArray botpBillArray = jsonObj.getJSONArray("botpBillList");
            if (botpBillArray != null) {
                List<Map<String, String>> botpBillList = new ArrayList<>(botpBillArray.size());
                for (int i = 0; i < botpBillArray.size(); i++) {
                    JSONObject rowIdObject = botpBillArray.getJSONObject(i);
                    Map<String, String> resultMap = new HashMap<>(2);
                    resultMap.put("billId", rowIdObject.getString("billId"));
                    resultMap.put("entityId", rowIdObject.getString("entityId"));
                    botpBillList.add(resultMap);
                }
                dto.setBotpBillList(botpBillList);
            }
        } catch (Exception e) {
            logger.info("处理botp关联关系出错");
        }
    }

    /**
     * Writes the log under TX.requiresNew, so the entry commits or rolls back independently of the
     * caller's transaction. A failed insert only rolls back this inner transaction and is
     * swallowed, so logging can never fail the business call.
     */
    protected void saveExpenseLog(String logType, String billId, String billNo, String content) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                InvoiceLog.insertExpenseLog(logType, billId, billNo, content);
            } catch (Throwable t) {
                h.markRollback();
            }
        }
    }

    /**
     * @param paramMap billId 单据id
     *                 entityId 单据实体ID
     *                 checkVerifyStatus 是否启用关联新凭证模式
     *                 voucherInfo: 凭证信息 JSONObject
     *                 vouchId    [String] ID 凭证 ID
     *                 vouchCode	[String] 凭证编码	String
     *                 vouchType	[String] 凭证类型	String
     *                 vouchYear	[Number] 凭证年	Number
     *                 vouchPeriod	[String] 凭证期间	String
     *                 periodSupplement	[String] 期间补充	String
     *                 vouchDate	[String] 凭证日期	String
     *                 vouchNumber	[String] 凭证号	String
     *                 excnumber	[Number] 附单据个数	Number
     *                 creator	[Object] 凭证创建人
     *                 vouchAuditor	[Object] 审核人
     *                 cashier	[Object] 出纳员
     *                 posterName	[Object] 记账人姓名
     *                 cancelMan	[Object] 作废人
     *                 cancelState	[String] 是否红冲	String
     *                 saveState	[String] 凭证保存状态	String
     *                     E：错误数据（只针对执行"udai"动作时）
     *                     M：修改数据
     *                 saveDesc	[String] 凭证保存表述(成功、失败信息）	String
     *                 saveTime	[Object] 凭证保存日期及时间
     * @return {success,data}
     */
    public abstract Map<String, Object> saveVoucher(Map<String, Object> paramMap);

    public abstract Map<String, Object> saveVoucherCover(Map<String, Object> paramMap);

    /**
     * @param paramMap billId 单据id
     * @return {
     * "vouchFileName" : "凭证", #凭证号
     * "vouchFileBody" : "D:/xxx", #pdg文件下载路径
     * "vouchFileBodyPDF" : 'xxxxx' # pdf文件base64输出
     * }
     */
    public abstract Map<String, Object> queryInvoiceAndFile(Map<String, Object> paramMap);

    /**
     * @param paramMap
     * @return {rim_invoices, cus_invoices}
     */
    public abstract Map<String, Object> queryInvoice(Map<String, Object> paramMap);

    /**
     * @param paramMap
     * @return {ofdList,pdgUploadRecords,fileList,pdg}
     */
    public abstract Map<String, Object> queryAttach(Map<String, Object> paramMap);

    /**
     * @param paramMap
     * @return {coverNo，coverFileType,coverBase64}
     */
    public abstract Map<String, Object> queryCover(Map<String, Object> paramMap);

    /**
     * @param paramMap billId 单据id
     *                 voucherId 凭证id 多个id使用逗号分开
     * @return {success,data}
     */
    public abstract Map<String, Object> deleteVoucher(Map<String, Object> paramMap);

    /**
     * 同步销项发票
     * 读取销项发票->登记文件下载->保存发票->关联凭证
     */
    public Map<String, Object> syncSimInvoice(Map<String, Object> paramMap) {
        // A null or empty request is rejected up front with PARAM_NULL before any lookup or
        // logging.
        if (paramMap == null || paramMap.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        try {
            String json = SerializationUtils.toJsonString(paramMap);
            logger.info("syncSimInvoice-param:" + json);
            JSONObject jsonObj = JSONObject.parseObject(json);
            // 组织id
            String orgId = jsonObj.getString("orgId");
            // 购方组织id
            String buyerOrgId = jsonObj.getString("buyerOrgId");
            String serialNo = jsonObj.getString("serialNo");
            // 读取销项发票信息
            QFilter filter = new QFilter("orderno", "=", serialNo);
            // The incoming serialNo is matched against the output invoice's orderno field; when no
            // record is found the call stops with PARAM_NULL and an "invoice not found" message.
            DynamicObject idObject = QueryServiceHelper.queryOne("sim_vatinvoice", "id", new QFilter[]{filter});
            if (idObject == null) {
                logger.info("syncSimInvoice销项发票不存在{}", serialNo);// 查询不到
                return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("发票不存在", "FpzsService_6", "imc-rim-common", new Object[0])); // 发票不存在;
            }
            // The full record is loaded because the item rows and many header fields are needed,
            // which the id-only query does not return.
            DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), "sim_vatinvoice");
            // 发票原信息拼接
            JSONObject invoiceObj = new JSONObject();
            // The raw request is kept inside the saved invoice data under originalParam, with
            // dataSource marking the sim origin.
            invoiceObj.put("originalParam", jsonObj);
            invoiceObj.put("dataSource", "simInvoice");
            // Chooses the organisation in this order: an explicit orgId; else, when buyerOrgId is
            // given, the organisation of an existing rim_invoice with the same serial, falling
            // back to buyerOrgId. When both are empty, the empty orgId is stored.
            if (StringUtils.isEmpty(orgId) && StringUtils.isNotEmpty(buyerOrgId)) {
                QFilter filter1 = new QFilter("serial_no", "=", serialNo);
                DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice", "org_id as org", new QFilter[]{filter1});
                if (obj == null) {
                    invoiceObj.put("org_id", buyerOrgId);
                } else {
                    invoiceObj.put("org_id", obj.getLong("org"));
                }
            } else {
                invoiceObj.put("org_id", orgId);
            }

            invoiceObj.put("serialNo", serialNo);
            // Converts the output invoice type code into the input invoice type number, for
            // example "026" to "1" and "10xdp" to "26". An unlisted code leaves an empty string,
            // which is still passed on to InvoiceSaveService.newInstance.
            String invoicetype = invoiceObject.getString("invoicetype");
            String inputType = ""; // 基础资料编号
            if ("026".equals(invoicetype)) {
                inputType = "1";
            } else if ("028".equals(invoicetype)) {
                inputType = "2";
            } else if ("007".equals(invoicetype)) {
                inputType = "3";
            } else if ("004".equals(invoicetype)) {
                inputType = "4";
            } else if ("08xdp".equals(invoicetype)) {
                inputType = "27";
            } else if ("10xdp".equals(invoicetype)) {
                inputType = "26";
            } else if ("025".equals(invoicetype)) {
                inputType = "5";
            }
            invoiceObj.put("invoiceType", inputType);
            invoiceObj.put("invoiceAmount", invoiceObject.get("invoiceamount"));
            invoiceObj.put("type", invoiceObject.get("issuetype"));
            invoiceObj.put("payee", invoiceObject.get("payee"));
            invoiceObj.put("salerTaxNo", invoiceObject.get("salertaxno"));
            invoiceObj.put("machineNo", invoiceObject.get("jqbh"));
            invoiceObj.put("invoiceNo", invoiceObject.get("invoiceno"));
            invoiceObj.put("buyerTaxNo", invoiceObject.get("buyertaxno"));
            invoiceObj.put("originalInvoiceNo", invoiceObject.get("originalinvoiceno"));
            invoiceObj.put("invoiceCode", invoiceObject.get("invoicecode"));
            invoiceObj.put("serialNo", serialNo);
            invoiceObj.put("checkCode", invoiceObject.get("checkcode"));
            invoiceObj.put("totalAmount", invoiceObject.get("totalamount"));
            invoiceObj.put("salerAddressPhone", invoiceObject.get("saleraddr"));
            invoiceObj.put("totalTaxAmount", invoiceObject.get("totaltax"));
            invoiceObj.put("originalInvoiceCode", invoiceObject.get("originalinvoicecode"));
            invoiceObj.put("salerName", invoiceObject.get("salername"));
            invoiceObj.put("remark", invoiceObject.get("remark"));
            // Invoices synchronised from the output side are stored with check status "1" without
            // running a separate check here.
            invoiceObj.put("checkStatus", "1");//验真状态
            invoiceObj.put("buyerAddressPhone", invoiceObject.get("buyeraddr"));
            invoiceObj.put("drawer", invoiceObject.get("drawer"));
            invoiceObj.put("reviewer", invoiceObject.get("reviewer"));
            invoiceObj.put("invoiceDate", invoiceObject.get("issuetime"));
            invoiceObj.put("buyerName", invoiceObject.get("buyername"));
            invoiceObject.getString("issuesource");
            invoiceObj.put("invalidDate", invoiceObject.get("invaliddate"));
            // 发票文件
            String pdfFileurl = (String) invoiceObject.get("pdffileurl");
            String fileType = "1";
            String fileUrl = null;
            String xmlFileUrl = null;
            boolean electricFlag = false;
            if ("26".equals(inputType) || "27".equals(inputType)) {
                fileUrl = (String) invoiceObject.get("fileurl");
                if (StringUtils.isNotEmpty(fileUrl)) {
                    electricFlag = true;
                    fileType = "4";
                }
                if (StringUtils.isNotEmpty(pdfFileurl)) {
                    electricFlag = true;
                }
                // 影像下载要xml
                xmlFileUrl = (String) invoiceObject.get("xmlfileurl");
            } else if (StringUtils.isEmpty(pdfFileurl)) {
                pdfFileurl = (String) invoiceObject.get("fileurl");
                if ("2".equals(inputType)) {
                    fileType = "4";
                }
            }

            // A download is registered only when there is a PDF URL or the invoice was marked
            // electronic; generatePdf "0" is set in the same case.
            if (!StringUtils.isEmpty(pdfFileurl) || electricFlag) {
                invoiceObj.put("generatePdf", "0");
                FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_IMG2);
                JSONObject object = new JSONObject();
                // For types 26 and 27 the xml URL goes to snapshot_url. Example: fileurl "a" and
                // pdffileurl "b" give fileType "4", fileUrl "a" and ofd_url "b". With only
                // pdffileurl, fileType stays "1" and that URL becomes fileUrl.
                if ("26".equals(inputType) || "27".equals(inputType)) {
                    object.put("sim_down_file", "1");
                    object.put("snapshot_url", xmlFileUrl);
                    if ("1".equals(fileType)) {
                        object.put("fileUrl", pdfFileurl);
                    } else {
                        object.put("fileUrl", fileUrl);
                        object.put("ofd_url", pdfFileurl);
                    }
                } else {
                    object.put("fileUrl", pdfFileurl);
                }
                object.put("fileType", fileType);
                object.put("invoiceType", inputType);
                object.put("serialNo", serialNo);

                // Only queues the download task keyed by serial number; the download itself starts
                // at the end of the method, after the invoice is saved.
                service.insert(serialNo, object);
            }
            // 针对表单提供原始单据标识
            String originalState = jsonObj.getString("originalState");
            if ("1".equals(originalState)) {
                invoiceObj.put("originalState", "1");
            }
            invoiceObj.put("buyerAccount", invoiceObject.get("buyerbank"));
            // 发票状态转换
            String invoicestatus = invoiceObject.getString("invoicestatus");
            if ("6".equals(invoicestatus)) {
                invoiceObj.put("invoiceStatus", "2");
            } else if ("2".equals(invoicestatus)) {
                invoiceObj.put("invoiceStatus", "7");
            } else if ("7".equals(invoicestatus)) {
                invoiceObj.put("invoiceStatus", "0");
            } else {
                invoiceObj.put("invoiceStatus", invoicestatus);
            }

            // 发票明细
            DynamicObjectCollection items = invoiceObject.getDynamicObjectCollection("items");
            JSONArray itemArray = new JSONArray();
            for (DynamicObject item : items) {
                JSONObject itemObj = new JSONObject();
                itemObj.put("unitPrice", item.get("unitprice"));
                itemObj.put("num", item.get("num"));
                itemObj.put("preferentialPolicy", item.get("taxpremark"));
                itemObj.put("zeroTaxRateFlag", item.get("zerotaxmark"));
                itemObj.put("taxRate", item.get("taxrate"));
                itemObj.put("unit", item.get("unit"));
                itemObj.put("specModel", item.get("specification"));
                itemObj.put("detailAmount", item.get("amount"));
                itemObj.put("vatException", item.get("zzstsgl"));
                itemObj.put("goodsCode", item.get("goodscode"));
                itemObj.put("taxAmount", item.get("tax"));
                itemObj.put("goodsName", item.get("goodsname"));
                itemObj.put("discountType", item.get("rowtype"));
                itemArray.add(itemObj);
            }
            invoiceObj.put("items", itemArray);
            invoiceObj.put("resource", "开票管理");

            // 保存处理
            // 采集方式
            invoiceObj.put("collect_type", CollectTypeEnum.PC_SIM.getCode());
            // 关系维护标识
            invoiceObj.put("needUserRelation", "0");
            // The save implementation is chosen by the mapped input type, so the same invoiceObj
            // is handled differently for different invoice types.
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(inputType);
            InvoiceSaveResult saveResult = saveService.save(invoiceObj);

            // 关联凭证
            Object voucher = jsonObj.get("voucherInfo");
            if (voucher != null) {
                JSONObject voucherInfo = null;
                // 创建数据组
                JSONArray serialNoArray = new JSONArray();
                serialNoArray.add(saveResult.getSerialNo());
                if (voucher instanceof List) {
                    JSONArray voucherInfoArray = jsonObj.getJSONArray("voucherInfo");
                    // One parameter map is reused for all list entries; each iteration overwrites
                    // voucherInfo before calling saveVoucher.
                    Map<String, Object> voucherParam = new HashMap<>(8);
                    VoucherService voucherService = new VoucherService();
                    for (int i = 0; i < voucherInfoArray.size(); i++) {
                        JSONObject vouch = voucherInfoArray.getJSONObject(i);
                        String vouchId = vouch.getString("vouchId");
                        String resource = vouch.getString("resource");
                        if (StringUtils.isNotEmpty(vouchId) && StringUtils.isNotEmpty(resource)) {
                            voucherParam.put("voucherInfo", vouch);
                            voucherParam.put("serialNoArray", serialNoArray);
                            // 调用主服务方法保存
                            voucherService.saveVoucher(voucherParam);
                        }
                    }
                } else {
                    voucherInfo = jsonObj.getJSONObject("voucherInfo");
                    Map<String, Object> voucherParam = new HashMap<>(8);
                    String vouchId = voucherInfo.getString("vouchId");
                    String resource = voucherInfo.getString("resource");
                    if (StringUtils.isNotEmpty(vouchId) && StringUtils.isNotEmpty(resource)) {
                        VoucherService voucherService = new VoucherService();
                        voucherParam.put("voucherInfo", voucherInfo);
                        voucherParam.put("serialNoArray", serialNoArray);
                        // 调用主服务方法保存
                        voucherService.saveVoucher(voucherParam);
                    }
                }
            }

            // 启动文件下载
            if (!StringUtils.isEmpty(pdfFileurl) || electricFlag) {
                // Runs under the same condition as the download registration, so it starts only
                // when a task was queued, and only after saving and voucher linking have finished.
                FileHandleService.startDownAwsFile("0");
            }
        } catch (Exception e) {
            // Any exception returns FAIL, but steps already done, such as the queued download or
            // the saved invoice, are not undone here.
            logger.error("syncSimInvoice-error:", e);
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(), ResManager.loadKDString("处理失败", "FpzsService_7", "imc-rim-common", new Object[0]));
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * A file counts as present when the attachment service opens its stream and UrlServiceUtils
     * decodes it without error; any exception gives false. The stream is closed by
     * try-with-resources.
     */
    protected boolean fileExists(String url) {
        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(
                FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            return true;
        } catch (Exception e) {
            logger.info("syncSimInvoice-文件不存在{}", url);
            return false;
        }
    }

    /**
     * 获取文件信息
     *
     * @param paramList
     */
    public abstract List<Map<String, String>> queryFile(List<String> paramList);

    /**
     * description： 票量使用权限访问
     *
     * @param orgId
     */
    public Map<String, Object> queryPermissionByOrgId(Long orgId) {
        // Checks invoice usage permission for an organisation. A null id gives PARAM_NULL, and a
        // missing tax number gives NO_ACCESS. Otherwise bdm_invoice_permission is searched for
        // that tax number with servergroup "1" and authstate "1"; at least one row means success.
        if (null == orgId) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        if (StringUtils.isEmpty(taxNo)) {
            logger.info("许可控制当前组织{}税号为空", orgId);
            return ResultContant.createJSONObject(ErrorType.NO_ACCESS);
        }
        QFilter taxFilter = new QFilter("epinfo.number", "=", taxNo);
        QFilter groupFilter = new QFilter("servergroup", "=", "1");
        // 授权状态
        QFilter stateFilter = new QFilter("authstate", "=", "1");
        DynamicObjectCollection collect = QueryServiceHelper.query("bdm_invoice_permission",
                "id,orginfo.id as org_id,authstate", new QFilter[]{taxFilter, groupFilter, stateFilter});
        // Any single matching permission row is enough; the returned org_id and authstate columns
        // are not inspected further.
        if (collect != null && !collect.isEmpty()) {
            return ResultContant.createSuccessJSONObject();
        }

        logger.info("许可控制当前组织{}税号{}未授权", orgId, taxNo);
        return ResultContant.createJSONObject(ErrorType.NO_ACCESS);
    }

    /**
     * @Description 发票签收锁定接口
     */
    public abstract Map<String, Object> signInvoice(List<String> paramList);

    /**
     * @Description 发票解锁接口
     */
    public abstract Map<String, Object> unSignInvoice(List<String> paramList);

    /*
     * @Description 供应链回写接口
     * @param paramMap instanceId(单据id) dapStatus(供应链人工稽核结果 1 存在问题 2 正常通过)
     *                 billStatus(A 正常 B 暂存 C 作废 D 关闭) reason(供应链人工稽核余额说明) dapOpDate(供应链人工稽核日期)
     *                 dapOpName(供应链人工稽核人员姓名 )
     */
    public abstract Map<String, Object> dapVoucherWriteBack(Map<String, Object> paramMap);

    /*
     * @Description 识别校验
     * @param entryMap orgId 组织id
     *                 extInfo:[
     *                 {
     *                 key: 'app',
     *                 value: 'stwb'
     *                 },
     *                 {
     *                 key: 'k2',
     *                 value: '1011'
     *                 },
     *                 {
     *                 key: 'k4',
     *                 value: '0'
     *                 }
     *                 ]
     *                 invoiceInfo: [ {
     *                 "machineNo": 机器编号,
     *                 "invoiceCode": 发票代码,
     *                 "invoiceNo": 发票号码,
     *                 "invoiceDate": 开票日期,
     *                 "invoiceAmount": 金额,
     *                 "checkCode": 校验码,
     *                 "serialNo": 流水号
     *                 } ]
     */
    public abstract Map<String, Object> recognitionCheck(Map<String, Object> entryMap);

    /**
     * @Description 编辑发票(未提交状态下)
     * @param paramMap
     *
     */
    public abstract Map<String, Object> editInvoice(Map<String, Object> paramMap);


    /**
     * 通过json对象给单据赋值
     * @param mainInvoice
     * @param paramJson
     */
    public void setParamValue(DynamicObject mainInvoice, JSONObject paramJson) {
        // Copies each JSON key to the field named by its underscore form. Each key has its own try
        // block, so a key without a matching field or with a bad value is skipped without stopping
        // the rest.
        for (String key : paramJson.keySet()) {
            try {
                String columnKey = camelToUnderscore(key);
                // currencyId 转换后为 currency_id，单据字段为 currencyid
                if ("currencyId".equals(key)) {
                    columnKey = "currencyid";
                }
                DynamicObjectUtil.setDynamicObjectValue(mainInvoice, columnKey, paramJson, key);
            } catch (Exception e) {
               //ignore
            }
        }
    }


    /**
     * 将驼峰法的jsonObject的key转为下划线,以便用来设置单据上的值
     * @param camelCase
     * @return
     */
    public static String camelToUnderscore(String camelCase) {
        // Puts an underscore before each uppercase letter and lowercases it. Examples:
        // "invoiceAmount" becomes "invoice_amount", "Abc" becomes "_abc", and "taxID" becomes
        // "tax_i_d". Digits and lowercase letters are kept, and a null argument throws
        // NullPointerException.
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < camelCase.length(); i++) {
            char c = camelCase.charAt(i);
            if (Character.isUpperCase(c)) {
                result.append("_").append(Character.toLowerCase(c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
    
    /**
     * 发起换开申请接口
     * @param invoiceInfos
     * @return
     */
    public abstract Map<String, Object> outInvoiceApply(Map<String, Object> invoiceInfos);
    
    /**
     * 出项发票换开查询接口
     * @param invoiceInfos
     * @return
     */
    public abstract  Map<String, Object> outInvoiceDownloadResult(Map<String, Object> invoiceInfos);
    
    /**
     * 终止换开下载接口
     * @param invoiceInfos
     * @return
     */
    public abstract  Map<String, Object> stopInvoiceDownload(Map<String, Object> invoiceInfos);
}
