/*
 * Serves the invoice-assistant operations for the current tenant from local data: expense bills,
 * invoices, attachments, vouchers and covers. Most map-based entry points copy the request into a
 * JSONObject through toJson, check the fields they need and return a map built by ResultContant.
 * save, delete and the two voucher saves run inside execute, which turns a MsgException into an
 * error result. Bill-based queries first resolve the bill's invoice serial numbers through
 * getBillSerialNos, and convertInvoices then builds interface-format invoices from the detail,
 * header and file rows. Invoice exchange requests are forwarded to another application by
 * invokeSim.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票助手对外服务的本租户实现：报销单、发票、附件、凭证、封面的保存与查询
 */
public class FpzsLocalService extends AbstractFpzsService {

    private static final Log logger = LogFactory.getLog(FpzsLocalService.class);

    /**
     * Header invoice entity, read by queryVerify and convertInvoices.
     */
    private static final String MAIN_ENTITY = "rim_invoice";

    /**
     * Builds the DTO with the inherited getExpenseDTO and adds creator, remark, reimbursing id and
     * expense time from the JSON copy. It then saves the DTO and passes it to pushBdsBySave; a
     * MsgException from either step becomes an error result.
     */
    @Override
    public Map<String, Object> save(Map<String, Object> paramMap) {
        return execute(paramMap, param -> {
            ExpenseDTO dto = getExpenseDTO(param);
            JSONObject json = toJson(param);
            dto.setCreatorName(json.getString("creatorName"));
            dto.setRemark(json.getString("remark"));
            dto.setReimbursingId(json.getString("reimbursingId"));
            dto.setExpenseTime(json.getDate("expenseTime"));
            new ExpenseService().save(dto);
            pushBdsBySave(dto);
        });
    }

    /**
     * Takes either one bill, which is the request itself, or an expenseList array of bills, and
     * deletes and pushes them in order; a MsgException ends the loop with earlier bills already
     * deleted.
     */
    @Override
    public Map<String, Object> delete(Map<String, Object> paramMap) {
        return execute(paramMap, param -> {
            JSONArray expenseList = toJson(param).getJSONArray("expenseList");
            List<Map<String, Object>> bills = new ArrayList<>(8);
            if (expenseList == null) {
                bills.add(param);
            } else {
                for (int i = 0; i < expenseList.size(); i++) {
                    bills.add(expenseList.getJSONObject(i));
                }
            }
            ExpenseService expenseService = new ExpenseService();
            for (Map<String, Object> bill : bills) {
                ExpenseDTO dto = getExpenseDTO(bill);
                expenseService.delete(dto);
                pushBdsByDelete(dto);
            }
        });
    }

    /**
     * 参数为空时返回参数错误；执行中的 MsgException 转为错误结果，否则返回成功
     */
    private static Map<String, Object> execute(Map<String, Object> paramMap, Consumer<Map<String, Object>> action) {
        if (paramMap == null || paramMap.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // Only MsgException is converted; any other exception propagates to the caller.
        try {
            action.accept(paramMap);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Ids come from attachIds, or from invoiceIds when attachIds is absent; billId and a non-empty
     * id list are both required, and the whole request is logged under deleteAttach after
     * deletion.
     */
    @Override
    public Map<String, Object> deleteAttach(Map<String, Object> paramMap) {
        JSONObject json = toJson(paramMap);
        String billId = json.getString("billId");
        JSONArray attachIds = json.getJSONArray("attachIds");
        if (attachIds == null) {
            attachIds = json.getJSONArray("invoiceIds");
        }
        if (StringUtils.isEmpty(billId) || attachIds == null || attachIds.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        new AttachQueryService().deleteFpzsAttach(billId, json.getString("entityId"), json.getString("resource"),
                attachIds.toJavaList(String.class));
        saveExpenseLog("deleteAttach", billId, json.getString("billNo"), json.toJSONString());
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Only serial numbers that delOldInvoice reports as deleted are returned; the rest are left
     * out, so a success result may carry an empty array.
     */
    @Override
    public Map<String, Object> deleteInvoice(List<String> paramList) {
        if (paramList == null || paramList.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        InvoiceCollectService collectService = new InvoiceCollectService();
        JSONArray deleted = new JSONArray();
        for (String serialNo : paramList) {
            if (collectService.delOldInvoice(serialNo)) {
                deleted.add(serialNo);
            }
        }
        return ResultContant.createSuccessJSONObject(deleted);
    }

    /**
     * mainOrgId is handed to the converters as their org type, and each converted invoice's
     * invoiceDate, billCreateTime and updateTime go through the inherited convertDateLong.
     */
    @Override
    public Map<String, Object> query(List<String> paramList, String resource, String mainOrgId) {
        if (paramList == null || paramList.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONArray invoices = convertInvoices(paramList, resource, mainOrgId);
        for (int i = 0; i < invoices.size(); i++) {
            convertDateLong(invoices.getJSONObject(i), "invoiceDate", "billCreateTime", "updateTime");
        }
        return ResultContant.createSuccessJSONObject(invoices);
    }

    /**
     * 发票是否可用：00000 正常；10000 验证失败（不存在或未查验通过）；10001 已被单据使用；99999 异常
     */
    @Override
    public Map<String, Object> queryVerify(Map<String, Object> paramMap) {
        JSONObject result = new JSONObject();
        try {
            JSONObject json = toJson(paramMap);
            // The code and date bounds narrow the invoice-number filter only when they are
            // present.
            QFilter filter = new QFilter("invoice_no", "=", json.getString("invoiceNo"));
            if (StringUtils.isNotEmpty(json.getString("invoiceCode"))) {
                filter.and(new QFilter("invoice_code", "=", json.getString("invoiceCode")));
            }
            if (json.getDate("invoiceDateStart") != null) {
                filter.and(new QFilter("invoice_date", ">=", DateUtils.trunc(json.getDate("invoiceDateStart"))));
            }
            // The end date is inclusive: it is truncated and one day added under a strict '<', so
            // end day D matches everything before the start of D+1.
            if (json.getDate("invoiceDateEnd") != null) {
                filter.and(new QFilter("invoice_date", "<", DateUtils.addDay(DateUtils.trunc(json.getDate("invoiceDateEnd")), 1)));
            }
            DynamicObjectCollection invoices = QueryServiceHelper.query(MAIN_ENTITY,
                    "serial_no,check_status,expense_status,invoice_amount,total_amount",
                    new QFilter[]{filter, new QFilter("delete", "!=", "3")});
            DynamicObject invoice = null;
            // Without invoiceAmount the first row found is taken; otherwise it is the first row
            // whose amount matches under invoiceAmountType, which defaults to 01.
            BigDecimal amount = json.getBigDecimal("invoiceAmount");
            String amountType = StringUtils.isEmpty(json.getString("invoiceAmountType")) ? "01"
                    : json.getString("invoiceAmountType");
            for (DynamicObject obj : invoices) {
                if (amount == null || matchAmount(obj, amount, amountType)) {
                    invoice = obj;
                    break;
                }
            }
            // A missing invoice and one whose check_status is not 1 share code 10000; the
            // used-status test runs only for checked invoices.
            if (invoice == null || !"1".equals(invoice.getString("check_status"))) {
                result.put("code", "10000");
                result.put("msg", ResManager.loadKDString("发票不存在或未查验通过", "FpzsLocalService_0", "imc-rim-common", new Object[0]));
            } else if (ExpenseConstant.isUsed(invoice.getString("expense_status"))) {
                result.put("code", "10001");
                result.put("msg", ResManager.loadKDString("发票已被单据使用", "FpzsLocalService_1", "imc-rim-common", new Object[0]));
                result.put("serialNo", invoice.getString("serial_no"));
            } else {
                result.put("code", "00000");
                result.put("msg", ResManager.loadKDString("验证正常", "FpzsLocalService_2", "imc-rim-common", new Object[0]));
                result.put("serialNo", invoice.getString("serial_no"));
            }
        } catch (Exception e) {
            // Any exception, a malformed request included, yields code 99999 instead of
            // propagating.
            logger.error("queryVerify异常", e);
            result.put("code", "99999");
            result.put("msg", ResManager.loadKDString("系统出现异常", "FpzsLocalService_3", "imc-rim-common", new Object[0]));
        }
        return result;
    }

    /**
     * Type 02 compares only invoice_amount, 03 accepts either column, and any other type, 01
     * included, compares total_amount. compareTo ignores scale, so 100.0 matches 100.00, and a
     * null column never matches.
     */
    private static boolean matchAmount(DynamicObject invoice, BigDecimal amount, String amountType) {
        BigDecimal total = invoice.getBigDecimal("total_amount");
        BigDecimal noTax = invoice.getBigDecimal("invoice_amount");
        boolean totalMatch = total != null && total.compareTo(amount) == 0;
        boolean noTaxMatch = noTax != null && noTax.compareTo(amount) == 0;
        if ("02".equals(amountType)) {
            return noTaxMatch;
        }
        if ("03".equals(amountType)) {
            return totalMatch || noTaxMatch;
        }
        return totalMatch;
    }

    /**
     * 查验并保存一张发票：invoiceCode、invoiceNo、invoiceType（类型或编码）、invoiceDate、invoiceAmount、checkCode
     */
    @Override
    public Map<String, Object> check(Map<String, Object> paramMap) {
        JSONObject json = toJson(paramMap);
        if (StringUtils.isEmpty(json.getString("invoiceNo"))) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // The type is mapped through getInvoiceTypeByAwsType, the amount falls back to
        // totalAmount, and the full JSON is passed along as extra data.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(json.getString("invoiceType"));
        BigDecimal amount = json.getBigDecimal("invoiceAmount");
        if (amount == null) {
            amount = json.getBigDecimal("totalAmount");
        }
        return new InvoiceCollectService().checkInvoice(json.getString("invoiceCode"), json.getString("invoiceNo"),
                invoiceType, json.getString("invoiceDate"), amount, json.getString("checkCode"), json);
    }

    /**
     * 校验单据关联的发票，返回每张发票的校验结果
     */
    @Override
    public Map<String, Object> checkNew(Map<String, Object> paramMap) {
        JSONObject json = toJson(paramMap);
        String billId = json.getString("billId");
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // The serial numbers linked to the bill, limited to entityId when given, are verified
        // through VerifyUtil.
        List<String> serialNos = getBillSerialNos(billId, json.getString("entityId"));
        JSONArray invoices = VerifyUtil.verifyBySerialNos(json, serialNos, true);
        JSONObject result = ResultContant.createSuccessJSONObject(invoices);
        // code and msg are written again with the success values on top of the result.
        result.put("code", ErrorType.SUCCESS.getCode());
        result.put("msg", ErrorType.SUCCESS.getName());
        return result;
    }

    @Override
    public Map<String, Object> saveVoucher(Map<String, Object> paramMap) {
        // The VoucherService receiver is created once, when the method reference is evaluated, and
        // execute then calls it with the request map.
        return execute(paramMap, new VoucherService()::saveVoucher);
    }

    @Override
    public Map<String, Object> saveVoucherCover(Map<String, Object> paramMap) {
        return execute(paramMap, new VoucherService()::saveVoucherCover);
    }

    /**
     * 单据发票及文件：发票数据带 pdf/ofd/图片/快照地址
     */
    @Override
    public Map<String, Object> queryInvoiceAndFile(Map<String, Object> paramMap) {
        JSONObject json = toJson(paramMap);
        String billId = json.getString("billId");
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // Invoices and files are looked up from the same serial list, so both arrays describe the
        // same bill; the converters get a null org type.
        List<String> serialNos = getBillSerialNos(billId, json.getString("entityId"));
        JSONObject data = new JSONObject();
        data.put("invoices", convertInvoices(serialNos, json.getString("resource"), null));
        data.put("files", queryFile(serialNos));
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 单据发票：rim_invoices 发票，cus_invoices 海关缴款书
     */
    @Override
    public Map<String, Object> queryInvoice(Map<String, Object> paramMap) {
        JSONObject json = toJson(paramMap);
        String billId = json.getString("billId");
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONArray invoices = convertInvoices(getBillSerialNos(billId, json.getString("entityId")),
                json.getString("resource"), null);
        JSONArray rimInvoices = new JSONArray();
        JSONArray cusInvoices = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // Entries whose converted invoiceType equals HGJKS.getAwsType() go to cus_invoices,
            // and every other entry goes to rim_invoices.
            if (InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoice.getString("invoiceType"))) {
                cusInvoices.add(invoice);
            } else {
                rimInvoices.add(invoice);
            }
        }
        JSONObject data = new JSONObject();
        data.put("rim_invoices", rimInvoices);
        data.put("cus_invoices", cusInvoices);
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 单据附件：fileList 附件，ofdList 发票的 ofd 文件
     */
    @Override
    public Map<String, Object> queryAttach(Map<String, Object> paramMap) {
        JSONObject json = toJson(paramMap);
        String billId = json.getString("billId");
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        JSONObject data = new JSONObject();
        data.put("fileList", new AttachQueryService().queryFpzsAttach(billId, json.getString("entityId"),
                json.getString("resource"), true));
        JSONArray ofdList = new JSONArray();
        // Only invoice files that have an ofd URL go into ofdList.
        for (Map<String, String> file : queryFile(getBillSerialNos(billId, json.getString("entityId")))) {
            if (StringUtils.isNotEmpty(file.get("ofdUrl"))) {
                ofdList.add(file);
            }
        }
        data.put("ofdList", ofdList);
        // pdgUploadRecords and pdg are always returned empty.
        data.put("pdgUploadRecords", new JSONArray());
        data.put("pdg", "");
        return ResultContant.createSuccessJSONObject(data);
    }

    @Override
    public Map<String, Object> queryCover(Map<String, Object> paramMap) {
        JSONObject json = toJson(paramMap);
        String billId = json.getString("billId");
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // Each cover relation of the bill leads to its own cover query and file download; a
        // relation whose cover row is gone is skipped.
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_cover_relation", "cover_id",
                new QFilter[]{new QFilter("expense_id", "=", billId)});
        JSONArray covers = new JSONArray();
        for (DynamicObject relation : relations) {
            DynamicObject cover = QueryServiceHelper.queryOne("rim_cover", "cover_no,cover_type,cover_url,snapshot_url",
                    new QFilter[]{new QFilter("id", "=", relation.get("cover_id"))});
            if (cover == null) {
                continue;
            }
            JSONObject coverJson = new JSONObject();
            coverJson.put("coverNo", cover.getString("cover_no"));
            coverJson.put("coverFileType", cover.getString("cover_type"));
            coverJson.put("coverUrl", cover.getString("cover_url"));
            coverJson.put("snapshotUrl", cover.getString("snapshot_url"));
            // The cover file is embedded as Base64, and coverBase64 is null when no bytes come
            // back.
            byte[] file = kd.imc.rim.common.utils.FileUtils.getAttachmentByte(cover.getString("cover_url"));
            coverJson.put("coverBase64", file == null ? null : java.util.Base64.getEncoder().encodeToString(file));
            covers.add(coverJson);
        }
        return ResultContant.createSuccessJSONObject(covers);
    }

    @Override
    public Map<String, Object> deleteVoucher(Map<String, Object> paramMap) {
        JSONObject json = toJson(paramMap);
        String billId = json.getString("billId");
        if (StringUtils.isEmpty(billId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        String voucherId = json.getString("voucherId");
        // voucherId may hold several ids joined by commas, e.g. 'a,b' gives [a, b]; an empty value
        // passes an empty list.
        List<String> voucherIds = StringUtils.isEmpty(voucherId) ? Collections.emptyList()
                : java.util.Arrays.asList(voucherId.split(","));
        new VoucherService().deleteVoucher(billId, voucherIds);
        saveExpenseLog("deleteVoucher", billId, json.getString("billNo"), json.toJSONString());
        return ResultContant.createSuccessJSONObject();
    }

    @Override
    public List<Map<String, String>> queryFile(List<String> paramList) {
        // Never returns null, since null or empty input gives an empty list. Each rim_invoice_file
        // row becomes an insertion-ordered map of its file URLs, added in the order the load
        // returns them.
        List<Map<String, String>> files = new ArrayList<>(paramList == null ? 0 : paramList.size());
        if (paramList == null || paramList.isEmpty()) {
            return files;
        }
        for (DynamicObject file : BusinessDataServiceHelper.load("rim_invoice_file", MetadataUtil.getFields("rim_invoice_file"),
                new QFilter[]{new QFilter("serial_no", "in", paramList)})) {
            Map<String, String> fileMap = new LinkedHashMap<>(8);
            fileMap.put("serialNo", file.getString("serial_no"));
            fileMap.put("fileType", file.getString("original_type"));
            fileMap.put("fileName", file.getString("original_filename"));
            fileMap.put("pdfUrl", file.getString("pdf_url"));
            fileMap.put("ofdUrl", file.getString("ofd_url"));
            fileMap.put("imageUrl", file.getString("image_url"));
            fileMap.put("xmlUrl", file.getString("xml_url"));
            fileMap.put("snapshotUrl", file.getString("snapshot_url"));
            files.add(fileMap);
        }
        return files;
    }

    @Override
    public Map<String, Object> signInvoice(List<String> paramList) {
        return sign(paramList, "1");
    }

    @Override
    public Map<String, Object> unSignInvoice(List<String> paramList) {
        return sign(paramList, "0");
    }

    private Map<String, Object> sign(List<String> serialNos, String status) {
        if (serialNos == null || serialNos.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // status 1 comes from signInvoice and 0 from unSignInvoice; only the serial numbers in the
        // right-hand part of the pair are returned, and failures are left out.
        List<String> success = new InvoiceCollectService().signInvoiceSuccessResult(serialNos, status).getRight();
        JSONArray data = new JSONArray();
        data.addAll(success);
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 供应链稽核结果回写到报销单
     */
    @Override
    public Map<String, Object> dapVoucherWriteBack(Map<String, Object> paramMap) {
        JSONObject json = toJson(paramMap);
        String instanceId = json.getString("instanceId");
        if (StringUtils.isEmpty(instanceId)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // instanceId is matched against expense_id, and every matching bill takes its status,
        // reason, operator and date from the request, with absent keys set to null.
        DynamicObject[] bills = BusinessDataServiceHelper.load("rim_expense", MetadataUtil.getFields("rim_expense"),
                new QFilter[]{new QFilter("expense_id", "=", instanceId)});
        for (DynamicObject bill : bills) {
            bill.set("dap_status", json.getString("dapStatus"));
            bill.set("bill_status", json.getString("billStatus"));
            bill.set("dap_reason", json.getString("reason"));
            bill.set("dap_op_date", json.getDate("dapOpDate"));
            bill.set("dap_op_name", json.getString("dapOpName"));
        }
        if (bills.length > 0) {
            // Saving is skipped when nothing matches, but the log entry below is written either
            // way.
            SaveServiceHelper.save(bills);
        }
        saveExpenseLog("dapVoucherWriteBack", instanceId, null, json.toJSONString());
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 按识别出的发票要素查验：invoiceInfo [{invoiceCode, invoiceNo, invoiceDate, invoiceAmount, checkCode, serialNo}]
     */
    @Override
    public Map<String, Object> recognitionCheck(Map<String, Object> entryMap) {
        JSONObject json = toJson(entryMap);
        JSONArray invoiceInfo = json.getJSONArray("invoiceInfo");
        if (invoiceInfo == null || invoiceInfo.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        Long orgId = json.getLong("orgId");
        JSONArray results = new JSONArray();
        for (int i = 0; i < invoiceInfo.size(); i++) {
            JSONObject info = invoiceInfo.getJSONObject(i);
            // When the type maps to nothing or to a non-positive id, getDefaultVatType derives one
            // from code, number and check code.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(info.getString("invoiceType"));
            if (invoiceType == null || invoiceType <= 0L) {
                invoiceType = RecognitionCheckTask.getDefaultVatType(info.getString("invoiceCode"),
                        info.getString("invoiceNo"), info.getString("checkCode"));
            }
            // The top-level extInfo is shared by every item's check parameters.
            Map<String, Object> extMap = new HashMap<>(4);
            extMap.put("extInfo", json.get("extInfo"));
            CheckParam checkParam = new CheckParam(info.getString("invoiceCode"), info.getString("invoiceNo"),
                    invoiceType, info.getString("invoiceDate"), info.getBigDecimal("invoiceAmount"),
                    info.getString("checkCode"), extMap);
            CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, null);
            JSONObject result = new JSONObject();
            result.put("serialNo", info.getString("serialNo"));
            result.put("errcode", checkResult.getErrcode());
            result.put("description", checkResult.getDescription());
            // errcode 0000 maps to checkStatus 1 and any other code to 2, so a failed check still
            // adds an entry for its serialNo.
            result.put("checkStatus", "0000".equals(checkResult.getErrcode()) ? "1" : "2");
            result.put("data", checkResult.getData());
            results.add(result);
        }
        return ResultContant.createSuccessJSONObject(results);
    }

    /**
     * 修改未提交单据的发票：serialNo 定位发票，其余驼峰字段写入同名下划线字段
     */
    @Override
    public Map<String, Object> editInvoice(Map<String, Object> paramMap) {
        JSONObject json = toJson(paramMap);
        String serialNo = json.getString("serialNo");
        if (StringUtils.isEmpty(serialNo)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        Map<String, DynamicObject> invoiceMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
        DynamicObject main = invoiceMap.get("main");
        if (main == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("发票不存在", "FpzsLocalService_4", "imc-rim-common", new Object[0]));
        }
        // An invoice already used by a bill is rejected before any field is touched.
        if (ExpenseConstant.isUsed(main.getString("expense_status"))) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("发票已提交单据，不能修改", "FpzsLocalService_5", "imc-rim-common", new Object[0]));
        }
        // The request without serialNo is applied to the header and, when one exists, to the
        // detail row through the inherited setParamValue; both rows are saved in one call.
        JSONObject values = new JSONObject(json);
        values.remove("serialNo");
        setParamValue(main, values);
        List<DynamicObject> saveList = new ArrayList<>(2);
        saveList.add(main);
        DynamicObject detail = invoiceMap.get("detail");
        if (detail != null) {
            setParamValue(detail, values);
            saveList.add(detail);
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        return ResultContant.createSuccessJSONObject();
    }

    @Override
    public Map<String, Object> outInvoiceApply(Map<String, Object> invoiceInfos) {
        return invokeSim("outInvoiceApply", invoiceInfos);
    }

    @Override
    public Map<String, Object> outInvoiceDownloadResult(Map<String, Object> invoiceInfos) {
        return invokeSim("outInvoiceDownloadResult", invoiceInfos);
    }

    @Override
    public Map<String, Object> stopInvoiceDownload(Map<String, Object> invoiceInfos) {
        return invokeSim("stopInvoiceDownload", invoiceInfos);
    }

    /**
     * 发票换开由开票应用处理
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> invokeSim(String method, Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        try {
            // The named method of SimInvoiceExchangeService is called with the map as its only
            // argument. A Map reply is returned as is and a String reply is parsed as JSON;
            // anything else, null included, becomes FAIL.
            Object result = DispatchServiceHelper.invokeBizService("imc", "sim", "SimInvoiceExchangeService", method,
                    new Object[]{param});
            if (result instanceof Map) {
                return (Map<String, Object>) result;
            }
            if (result instanceof String) {
                return JSON.parseObject((String) result);
            }
            return ResultContant.createJSONObject(ErrorType.FAIL);
        } catch (Exception e) {
            // Dispatch errors and unparsable String replies are logged with the method name and
            // mapped to FAIL.
            logger.error("发票换开调用失败:" + method, e);
            return ResultContant.createJSONObject(ErrorType.FAIL);
        }
    }

    /**
     * The map is round-tripped through JSON so that nested values and typed getters such as
     * getDate and getBigDecimal work on it; null gives an empty object, which then fails the
     * caller's required-field checks.
     */
    private static JSONObject toJson(Map<String, Object> paramMap) {
        if (paramMap == null) {
            return new JSONObject();
        }
        return JSON.parseObject(SerializationUtils.toJsonString(paramMap));
    }

    /**
     * Reads rim_expense_relation rows by expense_id, narrowed by entityid only when one is given;
     * the serial numbers keep query order and duplicates.
     */
    private static List<String> getBillSerialNos(String billId, String entityId) {
        QFilter filter = new QFilter("expense_id", "=", billId);
        if (StringUtils.isNotEmpty(entityId)) {
            filter.and(new QFilter("entityid", "=", entityId));
        }
        List<String> serialNos = new ArrayList<>(8);
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no",
                new QFilter[]{filter})) {
            serialNos.add(relation.getString("serial_no"));
        }
        return serialNos;
    }

    /**
     * 按流水号查询发票并转换为接口格式
     */
    private static JSONArray convertInvoices(List<String> serialNos, String resource, String orgType) {
        JSONArray result = new JSONArray();
        if (serialNos == null || serialNos.isEmpty()) {
            return result;
        }
        // Header and detail rows are loaded for the current tenant number only.
        String tenantNo = TenantUtils.getTenantNo();
        for (DynamicObject main : InvoiceQueryService.loadBySerialNo(MAIN_ENTITY, tenantNo, serialNos)) {
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, resource);
            // Invoices whose type has no converter for this resource are dropped from the result.
            if (convertService == null) {
                continue;
            }
            convertService.setOrgType(orgType);
            String serialNo = main.getString("serial_no");
            // Starts from the first detail row when the type has a detail entity; header fields
            // and then file fields are merged in through InvoiceConvertService.putAll before
            // conversion.
            Map<String, Object> invoiceMap = new HashMap<>(64);
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            if (StringUtils.isNotEmpty(entity)) {
                DynamicObject[] details = InvoiceQueryService.loadBySerialNo(entity, tenantNo,
                        Collections.singletonList(serialNo));
                if (details.length > 0) {
                    invoiceMap = DynamicObjectUtil.dynamicObjectToMap(details[0]);
                }
            }
            invoiceMap = InvoiceConvertService.putAll(invoiceMap, DynamicObjectUtil.dynamicObjectToMap(main));
            DynamicObject file = QueryServiceHelper.queryOne("rim_invoice_file", MetadataUtil.getFields("rim_invoice_file"),
                    new QFilter[]{new QFilter("serial_no", "=", serialNo)});
            if (file != null) {
                Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(file);
                // The file row's id is removed so it is not merged into the invoice map.
                fileMap.remove("id");
                invoiceMap = InvoiceConvertService.putAll(invoiceMap, fileMap);
            }
            result.add(convertService.convert(invoiceMap));
        }
        return result;
    }
}
