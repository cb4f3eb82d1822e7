/*
 * Persists a collected or checked invoice into a type-specific detail entity, chosen through
 * InputInvoiceTypeEnum.getEntity, and into the shared rim_invoice main entity, and keeps the two
 * in step through a common serial number. newInstance picks a subclass by invoice type. save and
 * saveUncheckInvoice wrap saveInvoice and saveUncheckInvoiceNew in a distributed lock keyed on
 * type, code and number, and each of those runs inside a transaction handle. Along the way,
 * helpers set organisation and collector relations, deduction and agricultural fields, the
 * invoice_info tag string, ext_info JSON entries and file records, and they queue or run file
 * download and PDF generation. Red invoices also update the matching blue invoice's status and a
 * red-blue relation record. The instance carries invoiceType, a resolved organisation id in
 * newOrgId and the deduction flag in calculateDeductionFlag, and no method here clears the last
 * two once they are set.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.download.excel.TaxInvoiceConvertUtil;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.impl.AirEleSaveService;
import kd.imc.rim.common.invoice.save.impl.AirSaveService;
import kd.imc.rim.common.invoice.save.impl.CustomSaveService;
import kd.imc.rim.common.invoice.save.impl.ElectricSaveService;
import kd.imc.rim.common.invoice.save.impl.FinancialSaveService;
import kd.imc.rim.common.invoice.save.impl.GeneralSaveService;
import kd.imc.rim.common.invoice.save.impl.InvoiceHisSaveService;
import kd.imc.rim.common.invoice.save.impl.MotorSaveService;
import kd.imc.rim.common.invoice.save.impl.OrdinarySaveService;
import kd.imc.rim.common.invoice.save.impl.OtherSaveService;
import kd.imc.rim.common.invoice.save.impl.OverSeaSaveService;
import kd.imc.rim.common.invoice.save.impl.QuotaSaveService;
import kd.imc.rim.common.invoice.save.impl.SpecialSaveService;
import kd.imc.rim.common.invoice.save.impl.TaxProofSaveService;
import kd.imc.rim.common.invoice.save.impl.TaxiSaveService;
import kd.imc.rim.common.invoice.save.impl.TollSaveService;
import kd.imc.rim.common.invoice.save.impl.TrainEleSaveService;
import kd.imc.rim.common.invoice.save.impl.TrainRefundSaveService;
import kd.imc.rim.common.invoice.save.impl.TrainSaveService;
import kd.imc.rim.common.invoice.save.impl.TransportSaveService;
import kd.imc.rim.common.invoice.save.impl.UserCarSaveService;
import kd.imc.rim.common.invoice.save.impl.WithHoldSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.service.PdfHandleService;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票保存服务类
 * Builds and updates rim_invoice main records and their save results for the current tenant.
 * Deduction flags computed here are cached on the instance between calls.
 */
public class InvoiceSaveService {

    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

    // 当前处理的发票类型
    protected Long invoiceType;

    /** 已确定的组织，首次获取后缓存 */
    private Long newOrgId;

    /**
     * Holds the deduction flag once it is decided; null means it is not decided yet.
     * setPersonInvoiceDeductionFlag, setDeductionFlag, setDownAgricData and setAgricFiled's
     * callers fill it, and later calls on the same instance reuse it instead of recomputing. This
     * is how the value decided for the main object is also written onto the detail object.
     */
    private String calculateDeductionFlag;

    /**
     * Maps the external type string to an internal type code and returns the matching subclass
     * with invoiceType already set. Several codes share one subclass: the three ordinary codes all
     * map to OrdinarySaveService, and the two ELECTRIC codes both map to ElectricSaveService.
     * Returns null when the mapping gives null or 0, and also when the code matches none of the
     * branches, so callers must check for null.
     */
    public static InvoiceSaveService newInstance(String invoiceType) {

        InvoiceSaveService saveService = null;
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        if (type == null || type == 0) {
            return null;
        }
        // 普票
        if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(type) || InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(type) || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(type)) {
            saveService = new OrdinarySaveService();
        } else if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(type) || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(type)) {
            saveService = new SpecialSaveService();
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(type)) {
            saveService = new AirSaveService();
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(type)) {
            saveService = new TollSaveService();
        } else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(type) ||
                InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(type) ||
                InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(type)) {
            saveService = new GeneralSaveService();
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(type)) {
            saveService = new TrainSaveService();
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(type) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(type)) {
            saveService = new TransportSaveService();
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(type)) {
            saveService = new TaxiSaveService();
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(type)) {
            saveService = new QuotaSaveService();
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(type)) {
            saveService = new TaxProofSaveService();
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(type)) {
            saveService = new OtherSaveService();
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(type)) {
            saveService = new MotorSaveService();
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(type)) {
            saveService = new UserCarSaveService();
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(type)) {
            saveService = new CustomSaveService();
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(type)) {
            saveService = new TrainRefundSaveService();
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(type)) {
            saveService = new FinancialSaveService();
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(type) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(type)) {
            saveService = new ElectricSaveService();
        } else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)) {
            saveService = new OverSeaSaveService();
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(type)) {
            saveService = new AirEleSaveService();
        } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(type)) {
            saveService = new TrainEleSaveService();
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(type)) {
            saveService = new WithHoldSaveService();
        }
        // The type is stored only on a matched subclass; when nothing matched, the null is
        // returned as is.
        if (saveService != null) {
            saveService.setInvoiceType(type);
        }
        return saveService;

    }

    /**
     * 暴露在外调用的方法
     * 加锁
     *
     * @param invoiceJson 入参
     * @return 存储结果
     */
    public InvoiceSaveResult save(JSONObject invoiceJson) {

        // The lock name joins a fixed prefix with getLockKey, so concurrent saves of the same
        // type, code and number are serialised. A second caller that cannot take the lock through
        // tryLock(100) gets a REPEAT_SAVE_INVOICE MsgException instead of queuing. The lock is
        // released by try-with-resources after saveInvoice returns or throws.
        String lockKey = this.getLockKey(invoiceJson);
        //根据入参生成一个锁
        if (!StringUtils.isEmpty(lockKey)) {
            try (DLock rimDLock = DLock.create("rim.invoiceSave" + lockKey, "saveInvoice")) {
                boolean getLock = rimDLock.tryLock(100L);
                if (!getLock) {
                    throw new MsgException(ErrorType.REPEAT_SAVE_INVOICE.getCode(), ErrorType.REPEAT_SAVE_INVOICE.getName());
                }
                return this.saveInvoice(invoiceJson);
            }
        }
        //正常流程
        return this.saveInvoice(invoiceJson);
    }

    /**
     * 真正存储发票
     *
     * @param invoiceJson 入参
     * @return InvoiceSaveResult 存储结果
     */
    private InvoiceSaveResult saveInvoice(JSONObject invoiceJson) {
        // Every write in this method runs under this handle. Any Throwable marks it for rollback,
        // is logged and is rethrown, and the finally block closes the handle whether the save
        // succeeded or not.
        TXHandle txHandle = TX.required();
        try {
            long start = System.currentTimeMillis();
            // Normalisation changes invoiceJson in place before anything reads it. proxyMark
            // becomes 0 unless it is 1. For checked types, an all-zero buyer tax number is
            // blanked. Buyer and seller names are trimmed. replaceorg is overwritten from
            // configuration for later use by getOrgId and overrideOrg.
            setDefaultValue(invoiceJson);
            toEmptyAll0BuyerTaxNo(invoiceJson);
            setReplaceOrgFlag(invoiceJson);
            // An input without a sales list is marked complete up front, so setMainFieldValue
            // copies salelist_complete 1 onto the main object.
            if (!"1".equals(invoiceJson.getString("isSaleListInvoice"))) {//如果不含销货清单
                invoiceJson.put("salelistComplete", "1");
            }
            // An input delete of 2 sets forbid_save. isAllowSave reads that flag, and the save
            // then skips collector and organisation relations and does not set original_state to
            // 1.
            if ("2".equals(invoiceJson.getString("delete"))) {
                invoiceJson.put("forbid_save", "1");
            }
            // The serial number the caller sent is kept apart and returned as awsSerialNo, because
            // the stored serial may differ from it.
            String awsSerialNo = invoiceJson.getString("serialNo");
            logger.info("查验回来的serialno：{}", awsSerialNo);
            InvoiceSaveResult saveResult = new InvoiceSaveResult();

            DynamicObject invoiceObject;
            DynamicObject mainObject;
            // The order matters. getInvoiceDynamicObject resolves the serial number, reusing the
            // one on an existing rim_invoice row. getMainDynamicObject then looks up the main
            // record by tenant and that serial, creates one if it is absent, and writes
            // prev_check_status and prevOriginalState back into invoiceJson.
            invoiceObject = getInvoiceDynamicObject(invoiceJson);
            mainObject = getMainDynamicObject(invoiceObject, invoiceJson);
            String expenseStatus = mainObject.getString("expense_status");
            // For types that need no check, a record whose expense status blocks modification (60
            // or 65 in canModify, unless forceEdit is 1) is not touched. The stored data is
            // converted and returned through dbResult instead, and nothing is saved.
            boolean checkType = InputInvoiceTypeEnum.needCheck(invoiceType);
            // 不需要查验的发票，不可修改时直接返回库中数据
            if (!checkType && !canModify(expenseStatus, invoiceJson)) {
                logger.info("已用发票不能修改serialno：{}", awsSerialNo);
                return dbResult(mainObject, invoiceJson, false);
            }
            // The detail object gets the shared base fields first and then the deduction fields.
            // setDeductionFieldValue runs again for the main object after setMainFieldValue, so
            // both objects go through the same authenticate-flag and effective-tax rules with the
            // same input.
            setInvoiceFieldValue(invoiceJson, invoiceObject);
            //设置抵扣相关字段
            setDeductionFieldValue(invoiceType, invoiceObject, invoiceJson);
            // newFlag is true when the main record has no id yet (null or 0). Only then is the
            // detail createtime forced to billCreateTime1, which getDate replaces with the current
            // time when it is missing or cannot be parsed.
            Boolean newFlag = this.checkIdIsNull(mainObject.getPkValue());
            //系统创建时间
            if (newFlag) {
                invoiceObject.set("createtime", getDate(invoiceJson, "billCreateTime1"));
            }
            logger.info("发票save的invoiceJson：" + invoiceJson);
            // setMainFieldValue calls setInvoiceValue itself, so the base fields are applied to
            // the main object as well as the detail. It then adds the amount, party, seal,
            // receiver and mark fields.
            setMainFieldValue(invoiceJson, mainObject);
            DeductionConstant.searchBlacklist(mainObject.getString("saler_tax_no"));
            setDeductionFieldValue(invoiceType, mainObject, invoiceJson);
            // The merged main-record values are written back into invoiceJson, so the caller that
            // passed invoiceJson sees the stored expense status, transport deduction and ext_info
            // rather than its own input.
            String expense_status = mainObject.getString("expense_status");
            // 最新的报销状态返回给同步过来的数据
            invoiceJson.put("expenseStatus", expense_status);
            // 最新的转让返回给同步过来的数据
            invoiceJson.put("transportDeduction", mainObject.getString("transport_deduction"));
            invoiceJson.put("ext_info", mainObject.getString("ext_info"));

            // 是否抵扣标志
            setPersonInvoiceDeductionFlag(mainObject);
            // setPersonInvoiceDeductionFlag, on the line above, may already have pinned the cached
            // flag to 0. setDeductionFlag then computes or reuses calculateDeductionFlag for the
            // main object and applies the same cached value to the detail, so the two objects do
            // not diverge.
            this.setDeductionFlag(invoiceJson, mainObject);
            this.setDeductionFlag(invoiceJson, invoiceObject);

            // 存储序号
            setSerialNo(mainObject, invoiceObject);
            // snapshotUrl and xmlUrl decide how files are handled: download from a URL, inline
            // storage, or PDF generation when no image came with the input.
            String snapshotUrl = invoiceJson.getString("snapshotUrl");
            String serial_no = invoiceObject.getString("serial_no");
            // 是否启动自动下载
            boolean startDown = false;
            // 是否需要生成pdf
            boolean createGen = false;
            //xml文件地址
            String xmlUrl = invoiceJson.getString("xmlUrl");

            // setSerialNo, on the line above, has already unified serial_no across main and
            // detail. If it is blank here, a new UUID is used and also written as invoice_no on
            // both objects, so neither is saved without a number.
            String serialNo = invoiceObject.getString("serial_no");
            if (StringUtils.isBlank(serialNo)) {
                serialNo = UUID.randomUUIDZero();
                //防止invoice_no为空
                invoiceObject.set("invoice_no", serialNo);
                mainObject.set("invoice_no", serialNo);
            }
            // createGen starts true only when no snapshot was supplied. A synchronous conversion
            // clears it again, and so does generatePdf 0.
            if (StringUtils.isEmpty(snapshotUrl)) {
                createGen = true;
            }
            // synConvert acts only when invoiceJson.synConvert is the string true. It reuses a
            // stored recognition result for the same fileHash by merging it into invoiceJson, or
            // else starts the snapshot service, and then stores the files synchronously through
            // FileSaveTask.
            boolean synConvert = synConvert(invoiceJson, serialNo);
            // 已同步转换时不再生成pdf
            if (synConvert) {
                createGen = false;
            }

            // Without synchronous conversion, supplied files are stored in one of two ways. A
            // snapshot URL starting with http is queued for download and flagged for
            // startDownAwsFile at the end. Any other snapshot, or an input with only an xml URL,
            // is stored inline by calling FileSaveTask.call on this thread.
            if (!synConvert && (StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(xmlUrl))) {
                if (snapshotUrl != null && snapshotUrl.startsWith("http")) {
                    //异步通知
                    FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_DOWN);
                    service.insert(serial_no, invoiceJson);
                    startDown = true;
                } else {
                    // 同步直接生成附件
                    FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serial_no, invoiceJson);
                    fileSaveTask.call();
                }
            }
            // 如果参数配置了不开启生成pdf
            if ("0".equals(invoiceJson.getString("generatePdf"))) {
                createGen = false;
            }
            // PDF generation is queued when the input carries an isZipFile key, whatever its
            // value, or when createGen is still true. The detail object is turned into a map,
            // converted to render data by the type's InvoiceConvertService, tagged with
            // checkStatus and inserted as a GEN task keyed by serial number.
            if (invoiceJson.containsKey("isZipFile") || createGen) {
                Map<String, Object> stringObjectMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
                InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
                JSONObject generateInfo = convertService.convert(stringObjectMap);
                generateInfo.put("checkStatus", invoiceJson.getString("checkStatus"));
                logger.info("底账generateInfo:{}", generateInfo);
                FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_GEN);
                service.insert(serial_no, generateInfo);
                startDown = true;
            }
            // Custom fields come from configuration, in setCustomFieldValue. Agricultural download
            // data is applied to main and detail only when downResource is agricDown, and
            // setAgricData then derives agricultural handling from the items and the special type
            // mark.
            this.setCustomFieldValue(invoiceJson, mainObject, invoiceObject);
            this.setDownAgricData(invoiceType, mainObject, invoiceJson);
            this.setDownAgricData(invoiceType, invoiceObject, invoiceJson);
            this.setAgricData(mainObject, invoiceObject, invoiceJson);
            InvoiceCheckUtils.enIDNum(invoiceObject);
            // ext_info keeps a copy of the main deduction flag as it stands at this point;
            // setExtInfo removes the key instead when the flag is empty.
            setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
            // 记录当前的文件类型
            JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
            // The file type recorded in ext_info comes from the single fileName when no
            // invoiceFiles array is given, and otherwise from the whole input.
            if (invoiceFiles == null) {
                setExtInfo(mainObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, FileUtils.getFileType(invoiceJson.getString("fileName")));
            } else {
                setExtInfo(mainObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, FileUtils.getFileType(invoiceJson));
            }

            // 验票信息维护
            if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                // Only ELECTRIC_SPECIAL and ELECTRIC_ORDINARY keep the compare result in ext_info;
                // for other types the key is left as it was.
                setExtInfo(mainObject, InvoiceSaveConstant.EXT_EINVOICE_COMPARE_RESULT, invoiceJson.getString("compareResult"));
            }
            setDiscountInfo(invoiceType, invoiceJson, invoiceObject);

            // 维护主发票的关联信息
            setMainInvoiceInfo(mainObject);

            // The extension service receives both objects and invoiceJson after every field is set
            // and before anything is written, and afterSave receives the finished result.
            InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
            // before save
            ekService.beforeSave(mainObject, invoiceObject, invoiceJson);
            // The detail is saved before the main record. clearUncheckInvoice and the red-invoice
            // update then run against the saved main record under the same transaction handle.
            SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
            SaveServiceHelper.save(new DynamicObject[]{mainObject});
            clearUncheckInvoice(mainObject);
            // A negative total marks a red invoice. updateInvoiceStatusByRedRemark then looks up
            // and updates the blue invoice it refers to. That method catches and logs its own
            // exceptions, so a failure there does not roll back this save.
            updateInvoiceStatusByRedRemark(invoiceType, mainObject, invoiceJson);

            // 原始票保存时回调标记
            String resource = invoiceJson.getString("resource");
            // The main record's original_state is used here after setMainFieldValue may have held
            // a requested value of 1 back to 0.
            String originalState = mainObject.getString("original_state");
            String prevOriginalState = "0";
            // ext_info in invoiceJson was copied from the main object above, where
            // setMainFieldValue stores prevOriginalState 1 when it held the requested state back.
            // If that object is missing or not parseable, the exception is ignored and the default
            // of 0 stands.
            try {
                JSONObject extInfo = invoiceJson.getJSONObject("ext_info");
                prevOriginalState = extInfo.getString("prevOriginalState");
            } catch (Exception ex) {
            }
            // When the record's original_state is 1, or a held-back 1 was recorded,
            // ExpenseCallBackService.signInvoice is called with the serial number and 1.
            if ("1".equals(originalState) || "1".equals(prevOriginalState)) {
                ExpenseCallBackService.signInvoice(serialNo, "1");
            }
            // The result carries the detail entity name next to both ids, so a caller can reload
            // either record.
            saveResult.setNewFlag(newFlag);
            saveResult.setInvoiceEntity(invoiceObject.getDynamicObjectType().getName());
            saveResult.setInvoiceType(invoiceType);
            saveResult.setSerialNo(serialNo);
            saveResult.setAwsSerialNo(awsSerialNo);
            saveResult.setInvoiceId(invoiceObject.get("id"));
            saveResult.setMainId(mainObject.get("id"));
            saveResult.setTenantNo(invoiceObject.getString("tenant_no"));
            saveResult.setInvoiceInfo(mainObject.getString("invoice_info"));
            ekService.afterSave(saveResult);
            logger.info(invoiceJson.getString("fileName") + "第" + invoiceJson.getString("fileIndex") +
                    "页，InvoiceSaveService.save统计信息:" + saveResult.getSerialNo() + ",耗时：" + (System.currentTimeMillis() - start));
            // 维护操作日志
            JSONObject logInfo = new JSONObject();
            // The operation log records the ids and the trace id alongside both the requested
            // flags and the resulting deduction and authenticate flags, so one entry shows input
            // and outcome together.
            logInfo.put("mainId", saveResult.getMainId());
            logInfo.put("invId", saveResult.getInvoiceId());
            logInfo.put("trace", RequestContext.get().getTraceId());
            logInfo.put("authenticateFlag", invoiceJson.getString("authenticateFlag"));
            logInfo.put("invoiceStatus", invoiceJson.getString("invoiceStatus"));
            logInfo.put("allowDeduction", invoiceJson.getString("allowDeduction"));
            logInfo.put("deductionFlag", mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
            logInfo.put("currAuthenticateFlag", mainObject.getString("authenticate_flag"));
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));
            InvoiceLog.insert("save", serialNo, logInfo.toJSONString(), orgId, resource, invoiceJson.getString("collect_type"));
            // 触发自动下载
            if (startDown) {
                FileHandleService.startDownAwsFile("0");
            }

            return saveResult;
        } catch (Throwable e) {
            logger.error("发票保存失败", e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Runs only for a negative total_amount on a type listed by getRedInvoiceType. The blue
     * invoice's number and code come from originalInvoiceNo and originalInvoiceCode, or are
     * extracted from the remark when missing. The red total is stored on the red-blue relation.
     * The blue main and detail records then get status 8 when the blue total plus the red amounts
     * is zero or less, and status 7 otherwise.
     */
    private void updateInvoiceStatusByRedRemark(Long invoiceType, DynamicObject mainObject, JSONObject invoiceJson) {
        //处理红蓝票信息
        String remark = mainObject.getString("remark");
        BigDecimal totalAmount = mainObject.getBigDecimal("total_amount");
        if (totalAmount.compareTo(BigDecimal.ZERO) >= 0) {
            //非红票不处理
            return;
        }
        if (Arrays.asList(InputInvoiceTypeEnum.getRedInvoiceType()).contains(invoiceType)) {
            String originalInvoiceCode = invoiceJson.getString("originalInvoiceCode");
            String originalInvoiceNo = invoiceJson.getString("originalInvoiceNo");
            if (StringUtils.isNotEmpty(remark)) {
                // 支持中文冒号,统一转换格式
                remark = remark.replaceAll("：", ":");
                if (StringUtils.isEmpty(originalInvoiceNo)) {
                    // Input values take precedence; the remark is searched only for a missing
                    // number or a missing code.
                    originalInvoiceNo = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "号码");
                }
                if (StringUtils.isEmpty(originalInvoiceCode)) {
                    originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "发票代码");
                }
            }
            logger.info("红字发票更新对应蓝字发票发票状态-获取的代码，号码:{},{}", originalInvoiceCode, originalInvoiceNo);
            // Without a blue invoice number nothing can be matched, so the method stops.
            if (StringUtils.isEmpty(originalInvoiceNo)) {
                return;
            }
            try{
                DynamicObject updateInvoice = null;
                //根据发票号码、发票代码更新对应的蓝票处理
                QFilter originalInvoiceNoFilter = new QFilter("invoice_no", "=", originalInvoiceNo);
                QFilter originalInvoiceCodeFilter = null;
                // A number of exactly 20 characters is matched by number alone, and the code
                // filter stays null in the filter array. For any other length the code is
                // required; for example, an 8-character number with an empty code stops here.
                if (originalInvoiceNo.length() !=20){
                    if (StringUtils.isEmpty(originalInvoiceCode)) {
                        return;
                    }
                    originalInvoiceCodeFilter = new QFilter("invoice_code", "=", originalInvoiceCode);
                }
                // Loads the blue invoice's main rim_invoice record; when several rows match, only
                // the first is used.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("rim_invoice", "invoice_type, total_amount, invoice_status, invoice_info",
                        new QFilter[]{originalInvoiceNoFilter, originalInvoiceCodeFilter});
                if (dynamicObjects.length == 0) {
                    return;
                }
                DynamicObject updateMainInvoice = dynamicObjects[0];
                //查询进项发票表-发票状态--是否为已红冲（已红冲则不更新状态）
                String invoiceStatus = updateMainInvoice.getString("invoice_status");
                // A blue record already at status 8, the value this method sets when totals net to
                // zero or less, is left untouched, and no relation record is saved.
                if(!"8".equals(invoiceStatus)) {
                    //查询获取或创建红蓝关系单
                    DynamicObject redBlueRedationDynamic = getRedBlueRelationDynamic(originalInvoiceCode, originalInvoiceNo, invoiceJson);
                    redBlueRedationDynamic.set("red_total_amount", totalAmount);
                    SaveServiceHelper.save(new DynamicObject[]{redBlueRedationDynamic});
                    //根据类型去获取蓝票在自己的表中的发票，修改发票状态
                    Long updateInvoiceType = updateMainInvoice.getDynamicObject("invoice_type").getLong("id");
                    String entityName = InputInvoiceTypeEnum.getEntity(updateInvoiceType);
                    DynamicObject[] blueInvoice = BusinessDataServiceHelper.load(entityName, "total_amount, invoice_status",
                            new QFilter[]{originalInvoiceNoFilter, originalInvoiceCodeFilter});
                    if (blueInvoice.length > 0) {
                        updateInvoice = blueInvoice[0];
                    }

                    BigDecimal updateTotalAmount = updateMainInvoice.getBigDecimal("total_amount");

                    // 更新进项发票主表-发票信息-发票状态图标
                    String invoiceInfo = updateMainInvoice.getString("invoice_info");
                    // Worked numbers: blue 1000 plus red -1000 gives 0, so status 8. Blue 1000
                    // plus red -300 gives 700, so status 7 for now, unless the stored relation
                    // amounts for this blue invoice sum to -1000 or less (for example -300 and
                    // -700), in which case the status becomes 8.
                    if (updateTotalAmount.add(totalAmount).compareTo(BigDecimal.ZERO) <= 0) {
                        invoiceStatus = "8";
                    } else if (updateTotalAmount.add(totalAmount).compareTo(BigDecimal.ZERO) > 0) {
                        invoiceStatus = "7";
                        // Relation records are matched by blue number, plus blue code unless the
                        // number has 20 characters, the same rule getRedBlueRelationDynamic uses.
                        QFilter redInvoiceNoFilter = new QFilter("blue_invoice_no", "=", originalInvoiceNo);
                        QFilter redInvoiceCodeFilter = null;
                        if(StringUtils.isNotEmpty(originalInvoiceNo) && originalInvoiceNo.length()!=20){
                            redInvoiceCodeFilter = new QFilter("blue_invoice_code", "=", originalInvoiceCode);
                        }
                        DynamicObjectCollection redblueQuery = QueryServiceHelper.query("rim_redblue_relation", "red_total_amount",
                                new QFilter[]{redInvoiceNoFilter, redInvoiceCodeFilter});
                        if (redblueQuery.size() > 0) {
                            //红字金额合计与蓝票金额相抵则置为已红冲
                            BigDecimal redTotalAmountSum = redblueQuery.stream().map(m -> m.getBigDecimal("red_total_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                            if (redTotalAmountSum.add(updateTotalAmount).compareTo(BigDecimal.ZERO) <= 0) {
                                invoiceStatus = "8";
                            }
                        }
                    }
                    // The st_ tag inside invoice_info is rewritten to the new status, so tag-based
                    // filters agree with the invoice_status field.
                    updateMainInvoice.set("invoice_status", invoiceStatus);
                    updateMainInvoice.set("invoice_info", setInvoiceStatusIcon(invoiceInfo,invoiceStatus));
                    SaveServiceHelper.save(new DynamicObject[]{updateMainInvoice});

                    // The detail update is skipped when no detail record matched the number and
                    // code.
                    if (updateInvoice != null) {
                        updateInvoice.set("invoice_status", invoiceStatus);
                        SaveServiceHelper.save(new DynamicObject[]{updateInvoice});
                    }
                }
            }catch (Exception e){
               // Errors are logged at info level and not rethrown, so the red invoice's own save
               // goes on.
               logger.info("红字发票更新对应蓝字发票发票状态失败",e);
            }
        }
    }

    /**
     * 查询已有的红蓝关系单，不存在则新建
     */
    private DynamicObject getRedBlueRelationDynamic(String blueInvoiceCode, String blueInvoiceNo,
                                                   JSONObject invoiceJson) {
        // Filters on both the blue and red numbers, and adds each code filter only when its number
        // is non-empty and not 20 characters long. The first match is returned. Otherwise a new,
        // unsaved relation is built holding both codes and numbers, which the caller fills with
        // red_total_amount and saves.
        String redInvoiceCode = invoiceJson.getString("invoiceCode");
        String redInvoiceNo = invoiceJson.getString("invoiceNo");
        QFilter blueInvoiceCodeFilter = null;
        if(StringUtils.isNotEmpty(blueInvoiceNo) && blueInvoiceNo.length()!=20){
            blueInvoiceCodeFilter = new QFilter("blue_invoice_code", "=", blueInvoiceCode);
        }

        QFilter redInvoiceCodeFilter = null;
        if(StringUtils.isNotEmpty(redInvoiceNo) && redInvoiceNo.length()!=20){
            redInvoiceCodeFilter = new QFilter("red_invoice_code", "=", redInvoiceCode);
        }
        QFilter blueInvoiceNoFilter = new QFilter("blue_invoice_no", "=", blueInvoiceNo);
        QFilter redInvoiceNoFilter = new QFilter("red_invoice_no", "=", redInvoiceNo);
        DynamicObject[] redblueRedation = BusinessDataServiceHelper.load("rim_redblue_relation",
                MetadataUtil.getFields("rim_redblue_relation"), new QFilter[]{blueInvoiceCodeFilter, blueInvoiceNoFilter,
                        redInvoiceCodeFilter, redInvoiceNoFilter});
        if (redblueRedation.length > 0) {
            return redblueRedation[0];
        } else {
            //生成
            DynamicObject redBlueRedationDynamic = BusinessDataServiceHelper.newDynamicObject("rim_redblue_relation");
            redBlueRedationDynamic.set("blue_invoice_code", blueInvoiceCode);
            redBlueRedationDynamic.set("blue_invoice_no", blueInvoiceNo);
            redBlueRedationDynamic.set("red_invoice_code", redInvoiceCode);
            redBlueRedationDynamic.set("red_invoice_no", redInvoiceNo);
            return redBlueRedationDynamic;
        }
    }

    /**
     * 设置发票状态图标字符串状态
     */
    private String setInvoiceStatusIcon(String invoiceInfo,String invoiceStatus){
        // Rebuilds the comma-separated tag string: empty parts are skipped, and every part
        // containing st_ becomes st_ plus the new status. Example: ty_x,st_0,ex_1, with status 8
        // becomes ty_x,st_8,ex_1,. A string without an st_ part gains none, and null or empty
        // input gives an empty string.
        StringBuilder infoString = new StringBuilder();
        if (StringUtils.isNotEmpty(invoiceInfo)) {
            String[] info = invoiceInfo.split(",");
            String temp;
            for (String str : info) {
                if(StringUtils.isEmpty(str)){
                    continue;
                }
                if (str.contains("st_")) {
                    temp = "st_" + invoiceStatus;
                } else {
                    temp = str;
                }
                infoString.append(temp).append(',');
            }
        }

        return infoString.toString();
    }

    /**
     * 抵扣标识处理：购方税号非企业税号时不计算抵扣
     */
    private void setPersonInvoiceDeductionFlag(DynamicObject mainObject){
        // For checked types other than used-car, AIR_ELE_INVOICE and TRAIN_ELE_INVOICE, a buyer
        // tax number that VerifyUtil.isComapnyTaxNo rejects pins the cached flag to 0.
        // setDeductionFlag then uses 0 instead of computing a flag. In every other case the cache
        // is left as it is.
        if (InputInvoiceTypeEnum.needCheck(invoiceType)
                && !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            boolean valid = VerifyUtil.isComapnyTaxNo(mainObject.getString("buyer_tax_no"));
            if (!valid) {
                calculateDeductionFlag = "0";
            }
        }
    }

    @Deprecated
    private void setDiscountInfo(Long invoiceType, JSONObject invoiceJson, DynamicObject mainObject) {
    }

    /**
     * 发票入库
     */
    public InvoiceSaveResult saveUncheckInvoice(JSONObject invoiceJson, String recource) {
        // Uses the same lock name as save, so a checked save and an unchecked save of the same
        // invoice also exclude each other. A caller that cannot take the lock is logged and gets
        // REPEAT_SAVE_INVOICE.
        String lockKey = getLockKey(invoiceJson);
        if (StringUtils.isEmpty(lockKey)) {
            //发票幂等
            return saveUncheckInvoiceNew(invoiceJson, recource);
        }

        try (DLock lock = DLock.create("rim.invoiceSave" + lockKey, "saveInvoice")) {
            //最多等0.1秒
            if (lock.tryLock(100)) {
                return saveUncheckInvoiceNew(invoiceJson, recource);
            } else {
                logger.info("同一发票不能并发入库{}", lockKey);
                throw new MsgException(ErrorType.REPEAT_SAVE_INVOICE.getCode(), ErrorType.REPEAT_SAVE_INVOICE.getName());
            }
        }
    }

    /**
     * Stores an invoice that arrived without a completed check. It writes a rim_invoice_uncheck
     * record, the rim_invoice main record, the type's detail record and history rows. The main
     * record is found by tenant, type, code and number. If none exists, everything is created
     * under a fresh serial number; otherwise the stored serial number is reused and the records
     * are updated.
     */
    private InvoiceSaveResult saveUncheckInvoiceNew(JSONObject invoiceJson, String recource) {
        // try-with-resources closes the handle, and the inner catch marks rollback on any
        // Throwable before logging and rethrowing it.
        try (TXHandle h = TX.required()) {
            try {
                logger.info("发票save的saveUncheckInvoice：" + invoiceJson);

                long start = System.currentTimeMillis();
                setReplaceOrgFlag(invoiceJson);
                InvoiceSaveResult saveResult = new InvoiceSaveResult();
                String tenantNo = TenantUtils.getTenantNo();
                if ("2".equals(invoiceJson.getString("delete"))) {
                    invoiceJson.put("forbid_save", "1");
                }
                // getOrgId caches a non-null organisation in newOrgId, so the same id is used for
                // every record written in this call.
                Long orgId = getOrgId(invoiceJson);
                String userId = getOperateUser(invoiceJson);

                // A fresh serial number is prepared up front. It is used only for a new invoice
                // and is replaced by the stored one when the invoice already exists.
                String serialNo = UUID.randomUUIDZero();
                boolean newFlag = false;
                String invoiceCode = invoiceJson.getString("invoiceCode");
                String invoiceNo = invoiceJson.getString("invoiceNo");
                String awsType = invoiceJson.getString("invoiceType");
                // Overwrites the instance type with the type from this request, so the later
                // helpers that read the field (getInvoiceDynamicObject, setMainFieldValue,
                // setDeductionFlag) use it.
                invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                QFilter typeFilter = new QFilter("invoice_type", "=", invoiceType);
                QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
                // Types accepted by isEleInvoice are looked up without a code, across
                // ELECTRIC_ORDINARY, ELECTRIC_SPECIAL, AIR_ELE_INVOICE and TRAIN_ELE_INVOICE
                // together, so a number stored under any of these types is treated as the same
                // invoice.
                if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                    invoiceCodeFilter = null;
                    typeFilter = new QFilter("invoice_type", "in", new Long[]{InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),
                            InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode(), InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode()});
                }
                QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
                // Up to 100 ids are fetched, but the update branch loads and updates only the
                // first.
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, typeFilter}, null, 100);
                // The check result text is the errcode in brackets followed by its description,
                // falling back to the input description. For example, errcode E1 with description
                // X gives [E1]X, and the text is cut to 300 characters.
                String checkDescription = CheckContant.getCheckResultDesc(invoiceJson.getString("errcode"));
                if (StringUtils.isEmpty(checkDescription) && StringUtils.isNotEmpty(invoiceJson.getString("description"))) {
                    checkDescription = invoiceJson.getString("description");
                }
                String checkResult = "[" + StringUtils.trimToEmpty(invoiceJson.getString("errcode")) + "]" + checkDescription;

                String file_name = invoiceJson.getString("fileName");
                // Long file names keep their last 50 characters, so the end of the name, including
                // any extension, is preserved.
                if (StringUtils.isNotEmpty(file_name) && file_name.length() > 50) {
                    file_name = file_name.substring(file_name.length() - 50);
                }
                checkResult = StringUtils.substring(checkResult, 0, 300);

                InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();

                // New-invoice branch: the unchecked, main and detail records are all built from
                // scratch.
                if (CollectionUtils.isEmpty(idList)) {

                    logger.info("新票，代码：{} 号码：{}  类型：{}", invoiceCode, invoiceNo, invoiceType);

                    newFlag = true;
                    // The unchecked record is filled directly from the input fields, with
                    // expense_status fixed at 1.
                    DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");
                    invoiceDynamicObject.set("tenant_no", tenantNo);
                    invoiceDynamicObject.set("org", orgId);
                    invoiceDynamicObject.set("creater", userId);
                    invoiceDynamicObject.set("serial_no", serialNo);
                    invoiceDynamicObject.set("invoice_type", invoiceType);
                    invoiceDynamicObject.set("invoice_code", invoiceCode);
                    invoiceDynamicObject.set("invoice_no", invoiceNo);
                    setInvoiceDate(invoiceJson.getDate("invoiceDate"), invoiceDynamicObject);
                    invoiceDynamicObject.set("check_code", invoiceJson.getString("checkCode"));
                    invoiceDynamicObject.set("invoice_amount", invoiceJson.getString("invoiceAmount"));
                    invoiceDynamicObject.set("total_tax_amount", invoiceJson.getString("totalTaxAmount"));
                    invoiceDynamicObject.set("total_amount", invoiceJson.getString("totalAmount"));
                    invoiceDynamicObject.set("saler_name", invoiceJson.getString("salerName"));
                    invoiceDynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
                    invoiceDynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
                    invoiceDynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
                    invoiceDynamicObject.set("check_result", checkResult);
                    invoiceDynamicObject.set("expense_status", "1");
                    String checkStatus = invoiceJson.getString("checkStatus");

                    // A missing checkStatus defaults to 2, both here and on the main record below.
                    if (StringUtils.isEmpty(checkStatus)) {
                        checkStatus = "2";
                    }
                    invoiceDynamicObject.set("check_status", checkStatus);
                    invoiceDynamicObject.set("resource", recource);
                    invoiceDynamicObject.set("collect_type", invoiceJson.getString("collect_type"));
                    // With a null create time, setDelete only decides the delete flag; for a new
                    // record without a valid input value it becomes 1.
                    setDelete(invoiceJson, invoiceDynamicObject, null);
                    invoiceDynamicObject.set("create_time", new Date());
                    invoiceDynamicObject.set("update_time", new Date());
                    if (StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))) {
                        invoiceDynamicObject.set("company_seal", invoiceJson.getString("companySeal"));
                    } else {
                        String company_seal = invoiceDynamicObject.getString("company_seal");
                        if (StringUtils.isEmpty(company_seal)) {
                            invoiceDynamicObject.set("company_seal", "0");
                        }
                    }
                    if ("1".equals(invoiceJson.getString("continuousNo"))) {
                        invoiceDynamicObject.set("continuous_no", "1");
                    } else {
                        invoiceDynamicObject.set("continuous_no", "0");
                    }
                    if (StringUtils.isNotEmpty(file_name)) {
                        invoiceDynamicObject.set("file_name", file_name);
                    }
                    // An input isRevise of 2 is stored as is_revise 1; otherwise a missing value
                    // becomes 0.
                    if ("2".equals(invoiceJson.getString("isRevise"))) {
                        invoiceDynamicObject.set("is_revise", "1");
                    } else if (invoiceDynamicObject.get("is_revise") == null) {
                        invoiceDynamicObject.set("is_revise", "0");
                    }
                    String page_no = invoiceJson.getString("fileIndex");
                    if (StringUtils.isNotEmpty(page_no)) {
                        invoiceDynamicObject.set("page_no", invoiceJson.getInteger("fileIndex"));
                    }
                    // Deduction fields and the invoice_info tag string are set on the unchecked
                    // record before its history snapshot is taken.
                    setDeductionFieldValue(invoiceType, invoiceDynamicObject, invoiceJson);
                    setMainInvoiceInfo(invoiceDynamicObject);

                    String invoice_info = invoiceDynamicObject.getString("invoice_info");
                    String originalState = invoiceJson.getString("originalState");
                    // setMainInvoiceInfo writes an or_ tag from original_state, which defaults to
                    // 0. When the input says originalState 1, or_0 is changed to or_1 in the tag
                    // string only; no original_state field is changed here.
                    if (StringUtils.isNotEmpty(invoice_info) && "1".equals(originalState)) {
                        invoice_info = invoice_info.replaceAll("or_0", "or_1");
                        invoiceDynamicObject.set("invoice_info", invoice_info);
                    }

                    // History rows for the unchecked record are collected here and saved together
                    // with the main record's rows later.
                    Map<String, String> oldMap = InvoiceHisSaveService.dynamicObjectToMap(invoiceDynamicObject);
                    List<DynamicObject> hisList = InvoiceHisSaveService.createDynamicObject(oldMap, invoiceDynamicObject);

                    DynamicObject mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
                    mainDynamicObject.set("tenant_no", tenantNo);
                    // setOrgAndTaxOrg sets org and tax_org. For a new record, org is then set to
                    // orgId again without any condition.
                    setOrgAndTaxOrg(invoiceJson, mainDynamicObject);
                    mainDynamicObject.set("org", orgId);
                    mainDynamicObject.set("serial_no", serialNo);
                    mainDynamicObject.set("invoice_type", invoiceType);
                    mainDynamicObject.set("createtime", new Date());
                    mainDynamicObject.set("modifytime", new Date());
                    mainDynamicObject.set("invoice_code", invoiceCode);
                    mainDynamicObject.set("invoice_no", invoiceNo);
                    setInvoiceDate(invoiceJson.getDate("invoiceDate"), mainDynamicObject);
                    mainDynamicObject.set("invoice_amount", invoiceJson.getString("invoiceAmount"));
                    mainDynamicObject.set("total_tax_amount", invoiceJson.getString("totalTaxAmount"));
                    mainDynamicObject.set("total_amount", invoiceJson.getString("totalAmount"));
                    mainDynamicObject.set("saler_name", invoiceJson.getString("salerName"));
                    mainDynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
                    mainDynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
                    mainDynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
                    mainDynamicObject.set("expense_status", "1");
                    //默认已做销项清单
                    String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                    if (!"1".equals(isSaleListInvoice)) {
                        mainDynamicObject.set("salelist_complete", "1");
                    }
                    mainDynamicObject.set("check_result", checkResult);
                    String mainCheckStatus = invoiceJson.getString("checkStatus");
                    if (StringUtils.isEmpty(mainCheckStatus)) {
                        mainCheckStatus = "2";
                    }
                    mainDynamicObject.set("check_status", mainCheckStatus);
                    mainDynamicObject.set("resource", recource);
                    mainDynamicObject.set("audit_result", "0");
                    setDelete(invoiceJson, mainDynamicObject, null);

                    if ("2".equals(invoiceJson.getString("isRevise"))) {
                        mainDynamicObject.set("is_revise", "1");
                    } else if (mainDynamicObject.get("is_revise") == null) {
                        mainDynamicObject.set("is_revise", "0");
                    }

                    // Collector and organisation relations are added only when forbid_save is not
                    // 1.
                    if (isAllowSave(invoiceJson)) {
                        setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainDynamicObject, needUserRelation(invoiceJson));
                    }

                    // setMainFieldValue overwrites several fields set above from the same input
                    // with type-aware values, for example a zero invoice_amount for types that
                    // keep no amount.
                    setMainFieldValue(invoiceJson, mainDynamicObject);
                    mainDynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));

                    Map<String, String> oldMap1 = null;
                    // A new main object gets an id before the history snapshot is taken and before
                    // saveResult.setMainId reads it below.
                    if (checkIdIsNull(mainDynamicObject.getPkValue())) {
                        mainDynamicObject.set("id", ORM.create().genLongId(mainDynamicObject.getDataEntityType().getName()));
                        oldMap1 = InvoiceHisSaveService.dynamicObjectToMap(mainDynamicObject);

                    } else {
                        oldMap1 = InvoiceHisSaveService.dynamicObjectToMap(mainDynamicObject);
                    }

                    // Deduction fields and flags are computed on the main record once it has an
                    // id. The resulting expense status and transport deduction are written back to
                    // invoiceJson for the caller.
                    setDeductionFieldValue(invoiceType, mainDynamicObject, invoiceJson);
                    String expense_status = mainDynamicObject.getString("expense_status");
                    invoiceJson.put("expenseStatus", expense_status);
                    invoiceJson.put("transportDeduction", mainDynamicObject.getString("transport_deduction"));
                    setPersonInvoiceDeductionFlag(mainDynamicObject);
                    setDeductionFlag(invoiceJson, mainDynamicObject);

                    mainDynamicObject.set("modifytime", new Date());
                    // invoice_info is rebuilt after all status fields are final, and then copied
                    // into invoiceJson and the result.
                    setMainInvoiceInfo(mainDynamicObject);
                    invoiceJson.put("invoice_info", mainDynamicObject.getString("invoice_info"));
                    saveResult.setMainId(mainDynamicObject.get("id"));
                    saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
                    hisList.addAll(InvoiceHisSaveService.createDynamicObject(oldMap1, mainDynamicObject));

                    String snapshotUrl = invoiceJson.getString("snapshotUrl");
                    boolean createGen = false;
                    String xmlUrl = invoiceJson.getString("xmlUrl");

                    if (StringUtils.isEmpty(snapshotUrl)) {
                        createGen = true;
                    }
                    // File handling follows saveInvoice. Synchronous conversion comes first.
                    // Otherwise a snapshot URL starting with http is queued for download and the
                    // download worker is started at once, and any other snapshot, or xml-only
                    // input, is stored inline.
                    if (!synConvert(invoiceJson, serialNo)) {
                        //携带url
                        if (StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(xmlUrl)) {
                            //URL方式携带图片信息
                            if (StringUtils.startsWith(snapshotUrl, "http")) {
                                FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_DOWN);
                                service.insert(serialNo, invoiceJson);
                                FileHandleService.startDownAwsFile("0");
                            } else {
                                FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serialNo, invoiceJson);
                                fileSaveTask.call();
                            }
                        }
                    }
                    // snapshotUrl was read before synConvert could merge new values into
                    // invoiceJson, so a GEN task carrying the raw invoiceJson is queued whenever
                    // the original input had no snapshot.
                    if (createGen || (StringUtils.isEmpty(snapshotUrl) && StringUtils.isEmpty(xmlUrl))) {
                        FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_GEN);
                        service.insert(serialNo, invoiceJson);
                    }

                    setDiscountInfo(invoiceType, invoiceJson, mainDynamicObject);
                    // The detail record is looked up or created only now. It receives the cached
                    // deduction flag, the base and deduction fields, org and creator (also copied
                    // to org_id and creator_id), and the shared serial number through setSerialNo.
                    DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
                    setDeductionFlag(invoiceJson, invoiceObject);
                    setInvoiceFieldValue(invoiceJson, invoiceObject);
                    setDeductionFieldValue(invoiceType, invoiceObject, invoiceJson);
                    invoiceObject.set("org", orgId);
                    invoiceObject.set("creator", userId);
                    // 组织id和创建人id存储到新的字段
                    invoiceObject.set("org_id", orgId);
                    invoiceObject.set("creator_id", userId);
                    setSerialNo(mainDynamicObject, invoiceObject);
                    // invoice_detail_tag on the unchecked record stores a JSON snapshot: the
                    // detail map under detail, the file URLs and placement data under file, and
                    // the file type.
                    Map<String, Object> detailMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
                    JSONObject detailMapJson = new JSONObject();
                    JSONObject fileMap = new JSONObject();
                    fileMap.put("pdf_url", invoiceJson.getString("pdfUrl"));
                    fileMap.put("ofd_url", invoiceJson.getString("ofdUrl"));
                    fileMap.put("image_url", invoiceJson.getString("imageUrl"));
                    fileMap.put("snapshot_url", invoiceJson.getString("snapshotUrl"));
                    fileMap.put("original_type", invoiceJson.getString("fileType"));
                    fileMap.put("xml_url", invoiceJson.getString("xmlUrl"));
                    fileMap.put("region", invoiceJson.get("region"));
                    fileMap.put("rotation_angle", invoiceJson.get("rotationAngle"));
                    fileMap.put("pixel", invoiceJson.get("pixel"));
                    detailMapJson.put("detail", detailMap);
                    detailMapJson.put("file", fileMap);
                    detailMapJson.put("fileType", FileUtils.getFileType(invoiceJson.getString("fileName")));
                    invoiceDynamicObject.set("invoice_detail_tag", detailMapJson.toJSONString());
                    invoiceDynamicObject.set("invoice_info", mainDynamicObject.getString("invoice_info"));
                    JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
                    if (invoiceFiles == null) {
                        setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, FileUtils.getFileType(invoiceJson.getString("fileName")));
                    } else {
                        setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, FileUtils.getFileType(invoiceJson));
                    }
                    // 保存前的扩展处理
                    ekService.beforeSave(mainDynamicObject, invoiceObject, invoiceJson);

                    // Save order is main record, history rows, unchecked record, then detail, all
                    // under the same handle.
                    SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                    SaveServiceHelper.save(hisList.toArray(new DynamicObject[hisList.size()]));
                    SaveServiceHelper.save(new DynamicObject[]{invoiceDynamicObject});
                    SaveServiceHelper.save(new DynamicObject[]{invoiceObject});

                    saveResult.setUnCheckId(invoiceDynamicObject.get("id"));
                    saveResult.setInvoiceEntity(invoiceObject.getDynamicObjectType().getName());
                    saveResult.setMainId(mainDynamicObject.get("id"));
                    saveResult.setInvoiceId(invoiceObject.get("id"));
                } else {
                    // Existing-invoice branch: only the first matching id is loaded and updated.
                    DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                    DynamicObject mainInvoice = mainDynamicObjectsTemp[0];
                    String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                    String salelist_complete = mainInvoice.getString("salelist_complete");
                    // salelist_complete is set to 1 only when it is empty and the input has no
                    // sales list; a stored value is kept.
                    if(StringUtils.isEmpty(salelist_complete)&&!"1".equals(isSaleListInvoice)){
                        mainInvoice.set("salelist_complete","1");
                    }
                    // The stored serial number replaces the fresh one, so file tasks, the
                    // unchecked record and the result all use the existing key.
                    serialNo = mainInvoice.getString("serial_no");

                    // Relations are added before the history snapshot, so the snapshot already
                    // includes any new collector rows.
                    if (isAllowSave(invoiceJson)) {
                        setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainInvoice, needUserRelation(invoiceJson));
                    }

                    Map<String, String> oldMap = InvoiceHisSaveService.dynamicObjectToMap(mainInvoice);
                    List<DynamicObject> hisList = InvoiceHisSaveService.createDynamicObject(oldMap, mainInvoice);

                    QFilter serialNoFilter = new QFilter("serial_no", "=", mainInvoice.getString("serial_no"));
                    // The unchecked record is matched by tenant and the main record's serial
                    // number, and is created when missing.
                    List<Object> uncheckIdList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_uncheck", new QFilter[]{tenantFilter, serialNoFilter}, null, 100);

                    DynamicObject uncheckInvoice = null;
                    if (CollectionUtils.isEmpty(uncheckIdList)) {
                        uncheckInvoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");

                    } else {
                        DynamicObject[] uncheckDynamicObjectsTemp = BusinessDataServiceHelper.load(uncheckIdList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
                        uncheckInvoice = uncheckDynamicObjectsTemp[0];
                    }
                    uncheckInvoice.set("tenant_no", tenantNo);
                    // overrideOrg can throw MsgException in REPLACEORG_INTERCEPT mode when the
                    // stored organisation differs, which aborts the save and rolls it back.
                    if (overrideOrg(uncheckInvoice, invoiceJson)) {
                        uncheckInvoice.set("org", orgId);
                    }
                    uncheckInvoice.set("creater", userId);
                    uncheckInvoice.set("serial_no", serialNo);
                    uncheckInvoice.set("invoice_type", invoiceType);
                    uncheckInvoice.set("invoice_code", invoiceCode);
                    uncheckInvoice.set("invoice_no", invoiceNo);
                    // AIR_ELE_INVOICE takes its date from issueDate; every other type uses
                    // invoiceDate.
                    if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                        setInvoiceDate(invoiceJson.getDate("issueDate"), uncheckInvoice);
                    } else {
                        setInvoiceDate(invoiceJson.getDate("invoiceDate"), uncheckInvoice);
                    }
                    uncheckInvoice.set("check_code", invoiceJson.getString("checkCode"));
                    uncheckInvoice.set("invoice_amount", invoiceJson.getString("invoiceAmount"));
                    uncheckInvoice.set("total_tax_amount", invoiceJson.getString("totalTaxAmount"));
                    uncheckInvoice.set("total_amount", invoiceJson.getString("totalAmount"));
                    uncheckInvoice.set("saler_name", invoiceJson.getString("salerName"));
                    uncheckInvoice.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
                    uncheckInvoice.set("buyer_name", invoiceJson.getString("buyerName"));
                    uncheckInvoice.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
                    uncheckInvoice.set("expense_status", "1");
                    // expense_status mirrors the main record when that record has one, and is 1
                    // otherwise.
                    if (!StringUtils.isEmpty(mainInvoice.getString("expense_status"))) {
                        uncheckInvoice.set("expense_status", mainInvoice.getString("expense_status"));
                    }
                    uncheckInvoice.set("check_result", checkResult);
                    // In this branch the unchecked record always gets check_status 2, whatever
                    // checkStatus the input carries.
                    uncheckInvoice.set("check_status", "2");
                    uncheckInvoice.set("resource", recource);
                    uncheckInvoice.set("collect_type", invoiceJson.getString("collect_type"));
                    setDelete(invoiceJson, uncheckInvoice, null);
                    uncheckInvoice.set("update_time", new Date());
                    if (uncheckInvoice.get("create_time") == null) {
                        uncheckInvoice.set("create_time", new Date());
                    }

                    if (StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))) {
                        uncheckInvoice.set("company_seal", invoiceJson.getString("companySeal"));
                    } else {
                        String company_seal = uncheckInvoice.getString("company_seal");
                        if (StringUtils.isEmpty(company_seal)) {
                            uncheckInvoice.set("company_seal", "0");
                        }
                    }
                    if ("1".equals(invoiceJson.getString("continuousNo"))) {
                        uncheckInvoice.set("continuous_no", "1");
                    } else {
                        uncheckInvoice.set("continuous_no", "0");
                    }
                    if ("2".equals(invoiceJson.getString("isRevise"))) {
                        uncheckInvoice.set("is_revise", "1");
                    } else if (uncheckInvoice.get("is_revise") == null) {
                        uncheckInvoice.set("is_revise", "0");
                    }
                    if (StringUtils.isNotEmpty(file_name)) {
                        uncheckInvoice.set("file_name", file_name);
                    }

                    String page_no = invoiceJson.getString("fileIndex");
                    if (StringUtils.isNotEmpty(page_no)) {
                        uncheckInvoice.set("page_no", invoiceJson.getInteger("fileIndex"));
                    }
                    setDeductionFieldValue(invoiceType, uncheckInvoice, invoiceJson);
                    setMainInvoiceInfo(uncheckInvoice);

                    // setMainFieldValue changes the main record in memory here; the record is
                    // saved further down, and only when its check_status is not 1.
                    setMainFieldValue(invoiceJson, mainInvoice);
                    String invoice_info = uncheckInvoice.getString("invoice_info");
                    String originalState = invoiceJson.getString("originalState");
                    if (StringUtils.isNotEmpty(invoice_info) && "1".equals(originalState)) {
                        invoice_info = invoice_info.replaceAll("or_0", "or_1");
                        uncheckInvoice.set("invoice_info", invoice_info);
                    }

                    String snapshotUrl = invoiceJson.getString("snapshotUrl");
                    String xmlUrl = invoiceJson.getString("xmlUrl");
                    // Files are handled only when the main record's check_status is not 1. These
                    // tasks run before the modification guard below, so they are queued even when
                    // the record is then returned unchanged. Inside this block, an input with an
                    // xml URL but no snapshot also queues PDF generation.
                    if (!"1".equals(mainInvoice.getString("check_status"))) {
                        boolean createGen = false;
                        if (!synConvert(invoiceJson, serialNo)) {
                            if (StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(xmlUrl)) {
                                if (StringUtils.isNotEmpty(xmlUrl) && StringUtils.isEmpty(snapshotUrl)) {
                                    createGen = true;
                                }
                                //URL方式携带图片信息
                                if (StringUtils.startsWith(snapshotUrl, "http")) {
                                    FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_DOWN);
                                    service.insert(serialNo, invoiceJson);
                                    FileHandleService.startDownAwsFile("0");
                                } else {
                                    FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serialNo, invoiceJson);
                                    fileSaveTask.call();
                                }
                            }
                        }
                        if (createGen || (StringUtils.isEmpty(snapshotUrl) && StringUtils.isEmpty(xmlUrl))) {
                            FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_GEN);
                            service.insert(serialNo, invoiceJson);
                        }
                    }

                    // An expense status of 60 or 65, without forceEdit 1, returns the stored data
                    // through dbResult with isUncheck true. Nothing below is then saved, including
                    // the unchecked record and the history rows.
                    String expenseStatus = mainInvoice.getString("expense_status");
                    if (!canModify(expenseStatus, invoiceJson)) {
                        logger.info("已用发票不能修改serialno：{}", mainInvoice.getString("serial_no"));
                        return dbResult(mainInvoice, invoiceJson, true);
                    }
                    // From here the main record takes the input values; org and tax_org change
                    // only when overrideOrg allows it.
                    mainInvoice.set("tenant_no", tenantNo);
                    if (overrideOrg(mainInvoice, invoiceJson)) {
                        setOrgAndTaxOrg(invoiceJson, mainInvoice);
                        mainInvoice.set("org", orgId);
                    }
                    mainInvoice.set("serial_no", serialNo);

                    mainInvoice.set("invoice_type", invoiceType);
                    mainInvoice.set("invoice_code", invoiceCode);
                    mainInvoice.set("invoice_no", invoiceNo);
                    if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                        setInvoiceDate(invoiceJson.getDate("issueDate"), mainInvoice);
                    } else {
                        setInvoiceDate(invoiceJson.getDate("invoiceDate"), mainInvoice);
                    }
                    mainInvoice.set("invoice_amount", invoiceJson.getString("invoiceAmount"));
                    mainInvoice.set("total_tax_amount", invoiceJson.getString("totalTaxAmount"));
                    mainInvoice.set("total_amount", invoiceJson.getString("totalAmount"));
                    mainInvoice.set("saler_name", invoiceJson.getString("salerName"));
                    mainInvoice.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
                    mainInvoice.set("buyer_name", invoiceJson.getString("buyerName"));
                    mainInvoice.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
                    mainInvoice.set("source_area", invoiceJson.getString("sourceArea"));
                    mainInvoice.set("dest_area", invoiceJson.getString("destArea"));
                    // An empty expense status becomes 1; a stored status is kept.
                    if (StringUtils.isEmpty(mainInvoice.getString("expense_status"))){
                        mainInvoice.set("expense_status", "1");
                    }
                    mainInvoice.set("check_result", checkResult);
                    mainInvoice.set("resource", recource);
                    // setDelete gets the current time, so createtime is refreshed unless the
                    // stored delete is 1.
                    setDelete(invoiceJson, mainInvoice, new Date());
                    mainInvoice.set("modifytime", new Date());

                    if ("2".equals(invoiceJson.getString("isRevise"))) {
                        mainInvoice.set("is_revise", "1");
                    } else if (mainInvoice.get("is_revise") == null) {
                        mainInvoice.set("is_revise", "0");
                    }
                    if (StringUtils.isNotEmpty(invoiceJson.getString("companySeal"))) {
                        mainInvoice.set("company_seal", invoiceJson.getString("companySeal"));
                    } else {
                        String company_seal = mainInvoice.getString("company_seal");
                        if (StringUtils.isEmpty(company_seal)) {
                            mainInvoice.set("company_seal", "0");
                        }
                    }
                    if ("1".equals(invoiceJson.getString("continuousNo"))) {
                        mainInvoice.set("continuous_no", "1");
                    } else {
                        mainInvoice.set("continuous_no", "0");
                    }

                    // The electronic number, source and risk level, the personal-buyer check, the
                    // deduction flag and fields, and the tax Excel status are applied to the
                    // reloaded main record before its tag string is rebuilt.
                    setEtaxInvoiceNo(invoiceJson, mainInvoice);
                    setSourceAndRiskLevel(invoiceJson, mainInvoice);
                    setPersonInvoiceDeductionFlag(mainInvoice);
                    setDeductionFlag(invoiceJson, mainInvoice);
                    setDeductionFieldValue(invoiceType, mainInvoice, invoiceJson);
                    setInvoiceStatusTaxImport(mainInvoice, invoiceJson);
                    setMainInvoiceInfo(mainInvoice);

                    // The detail record is resolved and filled the same way as in the new-invoice
                    // branch, but it is saved only when the main record's check_status is not 1.
                    DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
                    setDeductionFlag(invoiceJson, invoiceObject);
                    setInvoiceFieldValue(invoiceJson, invoiceObject);
                    setDeductionFieldValue(invoiceType, invoiceObject, invoiceJson);
                    invoiceObject.set("org", orgId);
                    invoiceObject.set("creator", userId);
                    // 组织id和创建人id存储到新的字段
                    invoiceObject.set("org_id", orgId);
                    invoiceObject.set("creator_id", userId);
                    Map<String, Object> detailMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
                    JSONObject detailMapJson = new JSONObject();
                    JSONObject fileMap = new JSONObject();
                    fileMap.put("pdf_url", invoiceJson.getString("pdfUrl"));
                    fileMap.put("ofd_url", invoiceJson.getString("ofdUrl"));
                    fileMap.put("image_url", invoiceJson.getString("imageUrl"));
                    fileMap.put("snapshot_url", invoiceJson.getString("snapshotUrl"));
                    fileMap.put("original_type", invoiceJson.getString("fileType"));
                    fileMap.put("xml_url", invoiceJson.getString("xmlUrl"));
                    fileMap.put("region", invoiceJson.get("region"));
                    fileMap.put("rotation_angle", invoiceJson.get("rotationAngle"));
                    fileMap.put("pixel", invoiceJson.get("pixel"));
                    detailMapJson.put("detail", detailMap);
                    detailMapJson.put("file", fileMap);
                    detailMapJson.put("fileType", FileUtils.getFileType(invoiceJson.getString("fileName")));
                    uncheckInvoice.set("invoice_detail_tag", detailMapJson.toJSONString());

                    // 保存前的扩展处理
                    ekService.beforeSave(mainInvoice, invoiceObject, invoiceJson);

                    // The unchecked record is saved first, so its id is available to the result
                    // and its history snapshot is taken after the save.
                    SaveServiceHelper.save(new DynamicObject[]{uncheckInvoice});
                    saveResult.setUnCheckId(uncheckInvoice.get("id"));
                    Map<String, String> oldMap1 = InvoiceHisSaveService.dynamicObjectToMap(uncheckInvoice);
                    hisList.addAll(InvoiceHisSaveService.createDynamicObject(oldMap1, uncheckInvoice));
                    // Main and detail are saved only when the main record's check_status is not 1,
                    // and they are then moved to check_status 2. A record at check_status 1 keeps
                    // its stored main and detail data, while the unchecked record and the history
                    // rows are still written.
                    if (!"1".equals(mainInvoice.getString("check_status"))) {
                        mainInvoice.set("check_status", "2");
                        mainInvoice.set("modifytime", new Date());
                        setDiscountInfo(invoiceType, invoiceJson, mainInvoice);
                        JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
                        if (invoiceFiles == null) {
                            setExtInfo(mainInvoice, InvoiceSaveConstant.EXT_FILETYPE_NOW, FileUtils.getFileType(invoiceJson.getString("fileName")));
                        } else {
                            setExtInfo(mainInvoice, InvoiceSaveConstant.EXT_FILETYPE_NOW, FileUtils.getFileType(invoiceJson));
                        }
                        SaveServiceHelper.save(new DynamicObject[]{mainInvoice});
                        setDiscountInfo(invoiceType, invoiceJson, invoiceObject);
                        setInvoiceStatusTaxImport(invoiceObject, invoiceJson);
                        SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
                        saveResult.setInvoiceEntity(invoiceObject.getDynamicObjectType().getName());
                    }
                    // The invoice_info returned in this branch is the unchecked record's tag
                    // string.
                    invoiceJson.put("invoice_info", uncheckInvoice.getString("invoice_info"));
                    saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
                    saveResult.setMainId(mainInvoice.get("id"));
                    saveResult.setInvoiceId(invoiceObject.get("id"));
                    SaveServiceHelper.save(hisList.toArray(new DynamicObject[hisList.size()]));

                }
                saveResult.setSerialNo(serialNo);
                saveResult.setNewFlag(newFlag);
                saveResult.setTenantNo(tenantNo);
                saveResult.setInvoiceType(invoiceType);
                // The final serial number is written back into invoiceJson, and the whole input is
                // attached to the result.
                invoiceJson.put("serialNo", serialNo);
                saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
                saveResult.setInvoiceJson(invoiceJson);
                ekService.afterSave(saveResult);
                logger.info(invoiceJson.getString("fileName") + "第" + invoiceJson.getString("fileIndex") + "页，InvoiceSaveService.saveUncheckInvoice统计信息:" + serialNo + ",耗时：" + (System.currentTimeMillis() - start));
                InvoiceLog.insert("save", serialNo, "未查验", orgId, invoiceJson.getString("resource"), invoiceJson.getString("collect_type"));
                // When synConvert is true, the download worker is triggered once more at the end.
                if ("true".equals(invoiceJson.getString("synConvert"))) {
                    FileHandleService.startDownAwsFile("0");
                }
                return saveResult;
            } catch (Throwable e) {
                logger.error("发票保存失败", e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 构建发票保存结果
     */
    private InvoiceSaveResult dbResult(DynamicObject mainInvoice, JSONObject invoiceJson,
                                       boolean isUncheck) {
        // Builds a result without saving the main or detail record. The stored invoice, the detail
        // from getInvoiceDynamicObject and the rim_invoice_file row (a new unsaved one when
        // absent) are converted by the type's InvoiceConvertService into the returned invoiceJson.
        String serialNo = mainInvoice.getString("serial_no");
        DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);
        // 转换
        Object invoice_type = mainInvoice.get("invoice_type");
        Long invoiceType;
        // invoice_type can hold a reference object or a plain Long, depending on how the record
        // was obtained, so both are read.
        if (invoice_type instanceof DynamicObject) {
            invoiceType = ((DynamicObject) invoice_type).getLong("id");
        } else {
            invoiceType = (Long) invoice_type;
        }
        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
        DynamicObject fileObj = QueryServiceHelper.queryOne("rim_invoice_file", MetadataUtil.getFields("rim_invoice_file"),
                new QFilter[]{new QFilter("serial_no", "=", serialNo)});
        if (fileObj == null) {
            fileObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
        }
        String originalState = mainInvoice.getString("original_state");
        // When original_state is not 1, non-empty input URLs overlay the file object for this
        // conversion only; the file object is not saved here.
        if (!"1".equals(originalState)) {
            // 原始下载状态下，不更新文件地址
            if (StringUtils.isNotEmpty(invoiceJson.getString("pdfUrl"))) {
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
            List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_invoice_uncheck",
                    new QFilter[]{new QFilter("serial_no", "=", serialNo)},
                    "id", 1);
            if (list.size() > 0) {
                saveResult.setUnCheckId(list.get(0));
            }
        }
        // afterSave runs for this unmodified result too, the same as after a real save.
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
        // Applies only when collect_type is the TAX_EXCEL_IMPORT code and invoiceStatus is
        // non-blank; otherwise invoice_status is left alone.
        if (invoiceJson.containsKey("collect_type") && CollectTypeEnum.TAX_EXCEL_IMPORT.getCode().equals(invoiceJson.getString("collect_type"))
                && invoiceJson.containsKey("invoiceStatus") && StringUtils.isNotBlank(invoiceJson.getString("invoiceStatus"))) {
            invoice.set("invoice_status", invoiceJson.getString("invoiceStatus"));
        }
    }

    /**
     * Resolves a serial number and reports whether a rim_invoice row with it exists in the current
     * tenant. When checkStatus is set and not 1, the serial comes from a lookup by code, number
     * and this instance's type, and stays empty without a match. Otherwise getInvoiceDynamicObject
     * supplies it; when neither record exists, that serial is newly assigned and is not found, so
     * the result is false.
     */
    public boolean isInvoiceExists(JSONObject invoiceJson) {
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
            return true;
        }
        return false;
    }

    /**
     * Uses the same serial resolution as isInvoiceExists but returns a delete code: 1 when the
     * first matching rim_invoice row has delete 1, and 2 otherwise, including when no row exists.
     */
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
        // Returns true only when the invoice is already in rim_invoice and the current operator
        // appears as collect_user in its collect_user_entry. A missing invoice, or one collected
        // only by others, returns false. Electronic types are looked up by number and type,
        // without a code.
        QFilter tenant_no = new QFilter("tenant_no", "=", tenantNo);
        // 查验状态不为空且不为1时，按发票代码+发票号码+发票类型查询流水号
        if (StringUtils.isNotEmpty(invoiceJson.getString("checkStatus")) && !"1".equals(invoiceJson.getString("checkStatus"))) {
            String invNo = invoiceJson.getString("invoiceNo");
            QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")));
            QFilter invTypeFilter = new QFilter("invoice_type", "=", this.invoiceType);
            QFilter invNoFilter = new QFilter("invoice_no", "=", invNo);
            // 电子发票不按发票代码查询
            if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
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
        DynamicObject invoice = mainDynamicObjectsTemp[0];
        DynamicObjectCollection userEntry = invoice.getDynamicObjectCollection("collect_user_entry");
        // Collector ids are compared as strings; the operator comes from OPERATE_USER_ID in the
        // input, or else from the request user.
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
     * Loads the main record by the detail's tenant and serial number, or builds a new one with
     * defaults. For an existing record it copies prev_check_status and prevOriginalState into
     * invoiceJson, passes a stored delete of 1 into the input, and refreshes createtime when the
     * check status goes from 2 to 1. It then applies check status and check time, and adds
     * relations for new records or when overrideOrg is not 0.
     */
    public DynamicObject getMainDynamicObject(DynamicObject invoiceObject, JSONObject invoiceJson) {
        // 获取当前采集用户
        String userId = getOperateUser(invoiceJson);
        // 组织id
        String orgId = invoiceJson.getString("org_id");
        // The organisation id falls back from org_id to org to the request's organisation. It is
        // used for a new record's org and for the relation entries.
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

        // billCreateTime1, or now when it is missing or unparsable, becomes createtime only for a
        // newly built record.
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
            mainDynamicObject = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_invoice");
            // 获取原处理状态-用于后续修改状态-I原认证状态
            invoiceJson.put("prev_check_status", mainDynamicObject.getString("check_status"));
            invoiceJson.put("prevOriginalState", mainDynamicObject.getString("original_state"));
            String delete = mainDynamicObject.getString("delete");
            // 已删除的发票，将 invoiceJson 中的 delete 修改为 1
            if ("1".equals(delete)) {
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
        // Check status 1 or 4 is written through and clears check_result. Status 1 on a type that
        // needs a check also sets check_time once, and resets is_revise to 0 over the isRevise
        // handling above. Any other status is written only when the record has none yet.
        if ("1".equals(checkStatus) || "4".equals(checkStatus)) {
            mainDynamicObject.set("check_status", checkStatus);
            mainDynamicObject.set("check_result", "");
            // 未认证且认证时间为空时，设置为当前时间
            if ("1".equals(checkStatus) && InputInvoiceTypeEnum.needCheck(invoiceType)) {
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
            if (isAllowSave(invoiceJson)) {
                setUserAndOrg(userId, orgId, getRimUser(invoiceJson), mainDynamicObject, needUserRelation(invoiceJson));
            }
        }
        mainDynamicObject.set("modifytime", new Date());
        return mainDynamicObject;
    }

    /**
     * Decides the deduction flag once per instance and applies it with its dependent fields.
     * getBillDeductionFlag may first yield 0 from ext_info for PC_SHUIPAN or TAX_EXCEL_IMPORT
     * collection. Ordinary electronic types then use the agricultural rule when
     * agric_handle_status is set, and canBeDeductionForOrdinary otherwise. Train, air, transport
     * and boat types use canBeDeductionForTransport, and types where canDeduction holds use
     * canBeDeductionForTaxInvoice.
     */
    public void setDeductionFlag(JSONObject invoiceJson, DynamicObject mainDynamicObject) {
        // 抵扣类型未计算时，由单据计算
        try {
            mainDynamicObject.getString("deduction_flag");
            // Any exception in this block is ignored and leaves the cache as it was.
            String collectType = invoiceJson.getString("collect_type");
            // 抵扣类型
            if (calculateDeductionFlag == null) {
                calculateDeductionFlag = InvoiceSaveService.getBillDeductionFlag(mainDynamicObject, collectType);
            }
        } catch (Exception e) {
            // Ignore
        }
        // Works on a local copy. In the agricultural branch only the cache is updated, so the
        // deduction_flag written just below keeps the earlier local value, while the cache carries
        // the agricultural result into later calls.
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
                // Outside the agricultural case, a flag of 1 defaults an empty transport_deduction
                // to 0. A flag of 1 also copies total_tax_amount to effective_tax_amount; any
                // other flag sets it to zero.
                if ("1".equals(deduction_flag) && StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))) {
                    mainDynamicObject.set("transport_deduction", "0");
                }
                // 设置有效抵扣金额
                if ("1".equals(deduction_flag)) {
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
            // For this type group, a flag of 1 makes the full tax amount effective; any other
            // flag, including null, sets the effective amount to zero.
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
        // This runs after the type groups above, not instead of them; when both apply, a flag
        // decided above is reused here.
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
                    mainDynamicObject.set("authenticate_flag", null);
                }
            }
        }
    }

    /**
     * Acts only when downResource is agricDown and the type passes canSmallScaleSpecialType or
     * canSelfproducedAgric, or is ELECTRIC_ORDINARY. It copies product type, processing status and
     * effective tax amount. For processing status 1, it also copies the partial amount and process
     * type. deduction_purpose becomes 2 for process type 2 and 1 otherwise, but only while
     * authenticate_flag is empty, 0 or 4.
     */
    public void setDownAgricData(Long invoiceType, DynamicObject dynamicObject, JSONObject invoiceJson) {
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
                if (StringUtils.isEmpty(authenticateFlag) || "0".equals(authenticateFlag) || "4".equals(authenticateFlag)) {
                    if ("2".equals(invoiceJson.getString("processType"))) {
                        dynamicObject.set("deduction_purpose", "2");
                    } else {
                        dynamicObject.set("deduction_purpose", "1");
                    }
                }
            }
            // On the main entity, EXT_AGRIC_DOWN_FLAG is set, which makes setAgricData skip this
            // record. The cache is then reset from getBillDeductionFlag with PC_SHUIPAN, which
            // yields 0 or null.
            if ("rim_invoice".equals(dynamicObject.getDataEntityType().getName())) {
                InvoiceSaveService.setExtInfo(dynamicObject, InvoiceSaveConstant.EXT_AGRIC_DOWN_FLAG, "1");
                calculateDeductionFlag = InvoiceSaveService.getBillDeductionFlag(dynamicObject, CollectTypeEnum.PC_SHUIPAN.getCode());
            }
            // 如果是农产品发票，抵扣标志由发票状态和金额决定
            String deductionFlag;
            // When the cache is null, canBeAgricInvoice decides from the status and tax amount.
            // The detail entity, processed after the main one in saveInvoice, reuses the cached
            // value.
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

	/**
	 * 设置农产品相关信息
	 */
	public void setAgricData(DynamicObject mainObject, DynamicObject invoiceObject, JSONObject invoiceJson) {

		// 发票已经被处理过了
		String agricHandleStatus = mainObject.getString("agric_handle_status");
		// Decides agricultural purchase marking on main and detail together through setAgricFiled.
		// Records at agric_handle_status 1 or 3, or marked by an agricultural download, are left
		// alone. For canSmallScaleSpecialType types, the record must have seller type 2, an
		// invoice date on or after AGRIC_START_DATE, a qualifying mark and an agricultural item;
		// it then gets purchase_ticket 2 and status 0. Any other outcome clears both fields.
		if ("1".equals(agricHandleStatus) || "3".equals(agricHandleStatus)) {
			return;
		}
		// 扣费不允许再次重跑
		try {
			// A missing or unparsable ext_info is ignored, and processing continues.
			String extInfo = mainObject.getString("ext_info");
			JSONObject extObj = JSON.parseObject(extInfo);
			String billDeductionFlag = extObj.getString(InvoiceSaveConstant.EXT_AGRIC_DOWN_FLAG);
			if ("1".equals(billDeductionFlag)) {
				return;
			}
		} catch (Exception e) {
		}

		Date invoiceDate = mainObject.getDate("invoice_date");
		boolean invoiceDateFlag =
				invoiceDate != null && invoiceDate.compareTo(DeductionConstant.AGRIC_START_DATE) >= 0;

		// 采集来源
		String collectType = invoiceJson.getString("collect_type");

		// 有农产品资格的类型
		if (InputInvoiceTypeEnum.canSmallScaleSpecialType(invoiceType)) {

			String salerType = invoiceObject.getString("saler_type");
			if (!"2".equals(salerType) || !invoiceDateFlag) { // 非小规模或开票日期早于起始日期
				setAgricFiled(mainObject, invoiceObject, null, null, collectType);
				return;
			}
			String specialTypeMark = mainObject.getString("special_type_mark");
			boolean isSpecialTypeMark = false;
			// 电子专票或者无电子号码的纸质专票
			if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
					|| (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
							&& StringUtils.isEmpty(mainObject.getString("electronic_no")))) {
				// A qualifying mark means an electronic special invoice, a paper special invoice
				// without an electronic number, or a stored AGRICULTURAL_PRODUCTS mark.
				isSpecialTypeMark = true;
			} else {
				isSpecialTypeMark = SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode().equals(specialTypeMark);
			}
			boolean isAgricItems = getAgricItems(invoiceObject, false);
			// 如果是标记成农产品 并且是农产品 认为可扣费
			if (isSpecialTypeMark && isAgricItems) {
				setAgricFiled(mainObject, invoiceObject, "2", "0", collectType);
			} else {
				setAgricFiled(mainObject, invoiceObject, null, null, collectType);
			}
		}
		// 没有农产品资格的类型并且可以查自产品资格
		else if (InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
			// Ordinary electronic invoices, and ordinary paper ones without an electronic number,
			// get status 2 at once when marked AGRICULTURAL_PRODUCTS_PURCHASE. Otherwise, from the
			// start date on, a zero-rate agricultural item gives purchase_ticket 1 and status 0.
			// Other types in this group get status 2 for either the purchase mark or the
			// self-produced sales mark, and cleared fields otherwise.
			String specialTypeMark = mainObject.getString("special_type_mark");
			boolean isSpecialTypeMark = false;
			boolean isAgricItems = false;

			// 普电及无电子号码的普纸单独处理
			if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
					|| (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
							&& StringUtils.isEmpty(mainObject.getString("electronic_no")))) {
				if (SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode().equals(specialTypeMark)) {
					setAgricFiled(mainObject, invoiceObject, null, "2", collectType);
					return;
				}
				if (!invoiceDateFlag) {
					setAgricFiled(mainObject, invoiceObject, null, null, collectType);
					return;
				}
				isSpecialTypeMark = !SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode()
						.equals(specialTypeMark);
				isAgricItems = getAgricItems(invoiceObject, true);
				if (isSpecialTypeMark && isAgricItems) {
					setAgricFiled(mainObject, invoiceObject, "1", "0", collectType);
				} else {
					setAgricFiled(mainObject, invoiceObject, null, null, collectType);
				}
				return;
			}

			// 自产发票
			if (SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode().equals(specialTypeMark)
					|| SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode().equals(specialTypeMark)) {
				setAgricFiled(mainObject, invoiceObject, null, "2", collectType);
				return;
			}
			setAgricFiled(mainObject, invoiceObject, null, null, collectType);
		}
	}

	/**
	 * Returns true at the first qualifying item. For self-produced checks, the goods code must be
	 * agricultural and zerotaxrate_flag must be 1; otherwise the code and the tax rate decide
	 * together. An empty or missing items collection gives false.
	 */
	private boolean getAgricItems(DynamicObject invoiceObject, boolean isSelfproduced) {
		DynamicObjectCollection collection = (DynamicObjectCollection) invoiceObject.get("items");
		if (CollectionUtils.isEmpty(collection)) {
			return false;
		}
		boolean isAgricItems = false;
		for (DynamicObject item : collection) {
			boolean zeroTaxFlag = true; // 如果是自产发票 增加零税率控制
			boolean agricItems;
			if (isSelfproduced) {
				zeroTaxFlag = "1".equals(item.getString("zerotaxrate_flag"));
				agricItems = DeductionUtils.isAgricItems(item.getString("goods_code"));
			} else {
				agricItems = DeductionUtils.isAgricItems(item.getString("goods_code"), item.getString("tax_rate"));
			}

			if (agricItems && zeroTaxFlag) {
				isAgricItems = agricItems;
				break;
			}
		}
		return isAgricItems;
	}

	/**
	 * 设置农产品数据
	 */
	private void setAgricFiled(DynamicObject mainObject, DynamicObject invoiceObject, String purchaseTicket,
			String agricHandleStatus, String collectType) {

		// 同步主表与明细的农产品字段
		mainObject.set("purchase_ticket", purchaseTicket);
		// Writes the same purchase ticket and handling status to main and detail, and null clears
		// both. When ticket 1 or status 2 marks a deductible purchase, a blue invoice
		// (invoice_amount of 0 or more) in status 0 or 7 gets deduction flag 1, unless
		// getBillDeductionFlag returns 0. Any other status, or a red amount, forces flag 0.
		mainObject.set("agric_handle_status", agricHandleStatus);
		invoiceObject.set("purchase_ticket", purchaseTicket);
		invoiceObject.set("agric_handle_status", agricHandleStatus);

		// 如果是扣费的发票进来 赋上默认值
		if ("1".equals(purchaseTicket) || "2".equals(agricHandleStatus)) {
			String invoiceStatus = mainObject.getString("invoice_status");
			boolean invoiceStatusFlag = "0".equals(invoiceStatus) || "7".equals(invoiceStatus);
			boolean isBlue = BigDecimalUtil.transDecimal(mainObject.get("invoice_amount")).compareTo(BigDecimal.ZERO)
					>= 0;
			if (invoiceStatusFlag && isBlue) {
				// A bill flag of 0 from ext_info leaves the existing deduction and authenticate
				// flags untouched.
				String deductionFlag = getBillDeductionFlag(mainObject, collectType);
				if (deductionFlag == null) {
					mainObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
					invoiceObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
					String authenticateFlag = mainObject.getString("authenticate_flag");
					if (StringUtils.isEmpty(authenticateFlag)) {
						mainObject.set("authenticate_flag", "0");
						invoiceObject.set("authenticate_flag", "0");
					}
					// 更新扩展字段
					setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
							mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
				}
			} else {
				// 发票状态异常或红票时 设置为不扣费
				mainObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
				invoiceObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
				setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
						mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
			}
			updateTranFlag(mainObject, invoiceObject);
		}
		// 更新可抵税税额 默认抵扣用途为抵税
		if ("2".equals(agricHandleStatus)) {
			// Effective tax is 0.09 times invoice_amount, formatted by BigDecimalUtil; for
			// example, an amount of 1000 gives 90.
			BigDecimal effectiveTaxAmount = mainObject.getBigDecimal("invoice_amount").multiply(new BigDecimal("0.09"));
			mainObject.set("effective_tax_amount", BigDecimalUtil.format(effectiveTaxAmount));
			invoiceObject.set("effective_tax_amount", BigDecimalUtil.format(effectiveTaxAmount));
			mainObject.set("deduction_purpose", "1");
			invoiceObject.set("deduction_purpose", "1");
			updateTranFlag(mainObject, invoiceObject);
		}
	}

	/**
	 * For ORDINARY_ELECTRON and ELECTRIC_ORDINARY, clears transport_deduction on both objects;
	 * other types keep theirs.
	 */
	private void updateTranFlag(DynamicObject mainObject, DynamicObject invoiceObject) {
		// 普电运输标识默认为空
		if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
			mainObject.set("transport_deduction", null);
			invoiceObject.set("transport_deduction", null);
		}
	}

	/**
	 * 保存用户与发票关系
	 */
	public void setUserAndOrg(String userId, String orgId, Long rimUser, DynamicObject mainDynamicObject,
			boolean saveUserRelation) {
		// A user row matches only when both collect_user and rim_user are equal. A matching row
		// gets the new org; otherwise a row is appended with user, rim user, org and time. The
		// user part is skipped when saveUserRelation is false, but the organisation part below
		// always runs.
		if (saveUserRelation) {
			// 保存当前用户
			DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
			Boolean curUserFlag = false;
			if (!CollectionUtils.isEmpty(userEntry)) {
				for (DynamicObject userObj : userEntry) {
					DynamicObject user = userObj.getDynamicObject("collect_user");
					if (null == user) continue;
					// Ids are compared as strings, so userId must be the decimal form of the
					// user's primary key.
					String pk = user.getPkValue() + ""; // 当前人员id
					Long rim_user = userObj.getLong("rim_user");
					if (pk.equals(userId) && rim_user.equals(rimUser)) {
						userObj.set("collect_user_org", orgId);
						curUserFlag = true;
						break;
					}
				}
			}
			if (!curUserFlag) {
				DynamicObject item = userEntry.addNew();
				item.set("collect_user", userId);
				item.set("rim_user", rimUser);
				item.set("collect_user_org", orgId);
				item.set("collect_user_time", new Date());
			}
		}
		// 保存所属企业
		DynamicObjectCollection orgEntry = mainDynamicObject.getDynamicObjectCollection("collect_org_entry");
		Boolean curOrgFlag = false;
		if (!CollectionUtils.isEmpty(orgEntry)) {
			for (DynamicObject orgObj : orgEntry) {
				DynamicObject org = orgObj.getDynamicObject("collect_org");
				if (org != null) {
					String pk = org.getPkValue() + ""; // 当前归属企业id
					if (pk.equals(orgId)) {
						orgObj.set("collect_org_user", userId);
						curOrgFlag = true;
						break;
					}
				}
			}
		}
		if (!curOrgFlag) {
			DynamicObject item = orgEntry.addNew();
			item.set("collect_org_user", userId);
			item.set("collect_org", orgId);
			item.set("collect_org_time", new Date());
		}
	}

	/**
	 * 是否需要维护关系
	 *
	 * @return true 需要建立关系
	 */
	private boolean needUserRelation(JSONObject invoiceJson) {
		// Relations are kept unless needUserRelation is exactly the string 0. A missing key, or a
		// numeric 0, counts as yes.
		return !"0".equals(invoiceJson.get("needUserRelation"));
	}

	/**
	 * 如果已经存在了 不设置收集人关系
	 */
	public static void notSetUserRelationIfExist(JSONObject invoiceJson) {
		// Sets needUserRelation in the input to 1 by default, and to 0 when the rim_invoice row
		// found by serialNo already has collector rows. When no row has that serial, oldSerialNo
		// is checked the same way. Without a serialNo the input is left untouched.
		String serialNo = invoiceJson.getString("serialNo");
		if (StringUtils.isEmpty(serialNo)) return;

		invoiceJson.put("needUserRelation", "1");
		DynamicObject mainDynamicObject = CommonUtils.loadSingle("rim_invoice",
				new QFilter[] {new QFilter("serial_no", "=", serialNo)});
		if (mainDynamicObject == null) {
			String oldSerialNo = invoiceJson.getString("oldSerialNo");
			if (oldSerialNo == null) {
				return;
			}
			// 按旧流水号检查已有的收集人关系
			DynamicObject oldMainDynamicObject = CommonUtils.loadSingle("rim_invoice",
					new QFilter[] {new QFilter("serial_no", "=", oldSerialNo)});
			if (oldMainDynamicObject != null) {
				DynamicObjectCollection userEntry =
						oldMainDynamicObject.getDynamicObjectCollection("collect_user_entry");
				if (!CollectionUtils.isEmpty(userEntry)) {
					invoiceJson.put("needUserRelation", "0");
				}
			}
			return;
		}
		DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
		if (!CollectionUtils.isEmpty(userEntry)) {
			invoiceJson.put("needUserRelation", "0");
		}
	}

	/**
	 * 通过invoiceJson获取发票
	 */
	public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
		// Finds or builds the type's detail record for this tenant. For the rim_invoice lookup,
		// ELECTRIC_ORDINARY and ELECTRIC_SPECIAL match by number under a filter covering both
		// types, and other types match by trimmed code and number. A serial number from an
		// existing rim_invoice row wins; a new detail without one gets its serial through
		// setSerialNo.
		String entityId = InputInvoiceTypeEnum.getEntity(this.invoiceType);
		String tenantNo = TenantUtils.getTenantNo();
		String invoiceNo = invoiceJson.getString("invoiceNo");
		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
		QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", this.invoiceType);
		QFilter invoiceCodeFilter = null;
		if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(this.invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(this.invoiceType)) {
			invoiceTypeFilter =
					new QFilter("invoice_type", "in", new Long[] {InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),
							InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()});
		} else {
			invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")));
		}

		QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
		DynamicObject idObject = null;
		// 如果数据库中已有该发票，则使用已经有的流水号
		DynamicObject ysloadSingle =
				QueryServiceHelper.queryOne("rim_invoice", "serial_no,delete", new QFilter[] {tenantFilter,
						invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter});
		String serialNo = null;
		if (ysloadSingle != null) {
			serialNo = ysloadSingle.getString("serial_no");
		}

		// The detail entity is queried by tenant, number and, for the non-electronic types, code;
		// no type filter is applied there.
		if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(this.invoiceType)
				&& !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(this.invoiceType)) {
			idObject =
					QueryServiceHelper.queryOne(entityId, "id", new QFilter[] {tenantFilter, invoiceCodeFilter, invoiceNoFilter});
		} else {
			idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[] {tenantFilter, invoiceNoFilter});

		}
		DynamicObject invoiceDynamicObject = null;
		if (null == idObject) {
			// 新的数据
			invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
			String invoice_no = invoiceJson.getString("invoiceNo");
			// 基础信息
			invoiceDynamicObject.set("tenant_no", tenantNo);
			if (!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(this.invoiceType)
					&& !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(this.invoiceType)) {
				invoiceDynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
			}
			invoiceDynamicObject.set("invoice_no", invoice_no);
			if (StringUtils.isEmpty(serialNo)) {
				setSerialNo(invoiceJson, invoiceDynamicObject);
			} else {
				invoiceDynamicObject.set("serial_no", serialNo);
			}
		} else {
			// 重复的数据
			invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
			if (StringUtils.isNotEmpty(serialNo)) {
				invoiceDynamicObject.set("serial_no", serialNo);
			}
			// An existing detail gets its type reset to the instance type, which for the two
			// ELECTRIC types can switch the record from one to the other.
			invoiceDynamicObject.set("invoice_type", this.invoiceType);
		}
		return invoiceDynamicObject;
	}

	/**
	 * 设置发票状态 发票的标识 发票的扩展字段
	 */
	public void setMainInvoiceInfo(DynamicObject invoiceObject) {
		// Rebuilds invoice_info as comma-terminated tags from the object's own fields: ty_
		// (external type), vc_1 (voucher exists), st_ (converted status), ex_ (1 when empty), ch_
		// (types that need a check), then or_, au_, td_, and mo_1 for is_revise 1. Example: type
		// code T, no status, empty expense status, check_status 1 and original_state 0, with no
		// voucher, gives ty_T,ex_1,ch_1,or_0, plus any au_ or td_ tags.
		Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
		String invoiceStatus = (String) invoiceMap.get("invoice_status");
		String expenseStatus = (String) invoiceMap.get("expense_status");
		String checkStatus = (String) invoiceMap.get("check_status");
		String originalState = (String) invoiceMap.get("original_state");
		// Anything other than 1 is treated as 0, and it is written back only when the entity has
		// an original_state field.
		if (!"1".equals(originalState)) {
			originalState = "0";
			if (invoiceMap.containsKey("original_state")) {
				invoiceObject.set("original_state", "0");
			}
		}
		String authenticateFlag = invoiceObject.getString("authenticate_flag");
		String transportDeduction = (String) invoiceMap.get("transport_deduction");
		StringBuilder infoString = new StringBuilder();
		// This local invoiceType shadows the field and is read from the object itself, so the
		// method works for main, detail or unchecked records of any type.
		Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoiceObject.get("invoice_type"));
		String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
		// 类别集合 ty=>type *
		if (StringUtils.isNotEmpty(awsType)) {
			infoString.append("ty_").append(awsType).append(',');
		}
		// 凭证字段 vc:有凭证时为1
		DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice_voucher", "id", new QFilter[] {
				new QFilter("serial_no", "=", invoiceObject.getString("serial_no"))});
		if (voucherObject != null) {
			infoString.append("vc_1").append(',');
		}
		// 发票状态集合 st=> invoice_status
		if (StringUtils.isNotEmpty(invoiceStatus)) {
			invoiceStatus = TaxInvoiceConvertUtil.getInvoiceStateByCN(invoiceStatus);
			infoString.append("st_").append(invoiceStatus).append(',');
		}
		// 报销状态 为空时默认为1
		if (StringUtils.isNotEmpty(expenseStatus)) {
			infoString.append("ex_").append(expenseStatus).append(',');
		} else {
			infoString.append("ex_").append('1').append(',');
		}
		// 验真状态集合 check_status
		if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
			if (StringUtils.isNotEmpty(checkStatus)) {
				infoString.append("ch_").append(checkStatus).append(',');
			}
		} else {
			// 不需要验真
			invoiceObject.set("check_status", "1");
		}
		// 原票状态集合 original_state
		if (StringUtils.isNotEmpty(originalState)) {
			infoString.append("or_").append(originalState).append(',');
		}
		// 认证状态集合 authenticate_flag
		if (StringUtils.isNotEmpty(authenticateFlag)) {
			infoString.append("au_").append(authenticateFlag).append(',');
		}
		// 运输抵扣标识 transport_deduction
		if (StringUtils.isNotEmpty(transportDeduction)) {
			infoString.append("td_").append(transportDeduction).append(',');
		}
		// 修订状态
		String is_revise = (String) invoiceMap.get("is_revise");
		if ("1".equals(is_revise)) {
			infoString.append("mo_1").append(',');
		} else if (invoiceMap.containsKey("is_revise")) {
			invoiceObject.set("is_revise", "0");
		}
		invoiceObject.set("invoice_info", infoString.toString());
	}

	/**
	 * 删除未验真 并且重复的发票
	 */
	public void clearUncheckInvoice(DynamicObject invoiceDynamic) {
		// For VAT types with a serial number, deletes unchecked entries that have the same code
		// and number through InvoiceCollectService.
		if (InvoiceConvertUtils.isVatInvoiceType(invoiceType)
				&& StringUtils.isNotEmpty(invoiceDynamic.getString("serial_no"))) {
			InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
			invoiceCollectService.deleteUncheckInvoice(invoiceDynamic.getString("invoice_code"),
					invoiceDynamic.getString("invoice_no"));
		}
	}

	/**
	 * 处理影像文件
	 */
	public void saveFileSync(String tenantNo, String serialNo, JSONObject invoiceJson, boolean override) {
		// Updates the rim_invoice_file row for a serial number and finishes the work on a
		// background thread. When the stored file should be kept, it copies the stored original
		// state, time, continuous number and seal into invoiceJson instead and writes nothing.
		// Otherwise it assigns URLs, caches the file row under FileCache: for 300, and lets the
		// thread either generate a PDF (no snapshot) or re-upload the files before saving.
		if (StringUtils.isEmpty(serialNo)) {
			return;
		}
		String snapshotUrl = invoiceJson.getString("snapshotUrl");
		// 先对比当前的文件，之前的文件，选择谁

		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
		QFilter serialFilter = new QFilter("serial_no", "=", serialNo);

		DynamicObject mainDynamicObject = QueryServiceHelper.queryOne("rim_invoice",
				"original_state,original_time,continuous_no,company_seal", new QFilter[] { tenantFilter, serialFilter });

		// 更新到rim_invoice_file表中
		DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
				"id,original_state,snapshot_url", new QFilter[] { tenantFilter, serialFilter });

		if (fileIdDynamicObject == null) {
			fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
			fileIdDynamicObject.set("tenant_no", tenantNo);
			fileIdDynamicObject.set("serial_no", serialNo);
			fileIdDynamicObject.set("create_time", new Date());
			fileIdDynamicObject.set("update_time", new Date());
		} else {
			fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"),
					"rim_invoice_file");
			fileIdDynamicObject.set("update_time", new Date());
		}

		String fileState = fileIdDynamicObject.getString("original_state");

		String originalState = "0";

		if (mainDynamicObject != null) {
			originalState = mainDynamicObject.getString("original_state");
		}

		String fileSnapshotUrl = fileIdDynamicObject.getString("snapshot_url");

		// 如果当前影像文件为空，应取之前的影像文件
		if (StringUtils.isEmpty(snapshotUrl)) {
			if (!StringUtils.isEmpty(fileSnapshotUrl)) {
				if (mainDynamicObject != null) {
					invoiceJson.put("originalState", mainDynamicObject.getString("original_state"));
					invoiceJson.put("originalTime", DynamicObjectUtil.fieldToString(mainDynamicObject.get("original_time"),
							"yyyy-MM-dd HH:mm:ss"));
					invoiceJson.put("continuousNo", mainDynamicObject.getString("continuous_no"));
					invoiceJson.put("companySeal", mainDynamicObject.getString("company_seal"));
				}
				return;
			}
		} else {
			//如果001直接返回
			if ("1".equals(originalState)) {
				//有快照的直接返回
				if (!StringUtils.isEmpty(fileSnapshotUrl)) {
					boolean stateFlag = "1".equals(fileState);
					String invoiceOriginalState = invoiceJson.getString("originalState");
					boolean stateFlagOther = !"1".equals(fileState) && !"1".equals(invoiceOriginalState);

					// 如果源文件已经是001 或者都不是001，
					if (stateFlag || stateFlagOther) {
						if (mainDynamicObject != null) {
							invoiceJson.put("originalState", mainDynamicObject.getString("original_state"));
							invoiceJson.put("originalTime", DynamicObjectUtil
									.fieldToString(mainDynamicObject.get("original_time"), "yyyy-MM-dd HH:mm:ss"));
							invoiceJson.put("continuousNo", mainDynamicObject.getString("continuous_no"));
							invoiceJson.put("companySeal", mainDynamicObject.getString("company_seal"));
						}
						return;
					}
				}
			}

		}

		// A missing fileType defaults to 2. The entry URL (kdcloudUrl, else localUrl) goes to
		// pdf_url or ofd_url when fileType is pdf or ofd, and to image_url otherwise. The explicit
		// ofdUrl, pdfUrl and imageUrl then override these.
		String fileType = invoiceJson.getString("fileType");
		if (StringUtils.isEmpty(fileType)) {
			fileType = "2";
		}

		// 入账旋转角度
		fileIdDynamicObject.set("rotation_angle", invoiceJson.getBigDecimal("rotationAngle"));
		fileIdDynamicObject.set("region", invoiceJson.getString("region"));
		fileIdDynamicObject.set("pixel", invoiceJson.getString("pixel"));
		// 原始入账文件地址
		String kdCloudUrlTemp = invoiceJson.getString("kdcloudUrl");
		if (StringUtils.isEmpty(kdCloudUrlTemp)) {
			kdCloudUrlTemp = invoiceJson.getString("localUrl");
		}

		if (StringUtils.isNotEmpty(kdCloudUrlTemp) && fileType.equals("pdf")) {
			fileIdDynamicObject.set("pdf_url", kdCloudUrlTemp);
		} else if (StringUtils.isNotEmpty(kdCloudUrlTemp) && fileType.equals("ofd")) {
			fileIdDynamicObject.set("ofd_url", kdCloudUrlTemp);
		} else {
			fileIdDynamicObject.set("image_url", kdCloudUrlTemp);
		}
		// 保存快照
		fileIdDynamicObject.set("snapshot_url", invoiceJson.getString("snapshotUrl"));
		String ofdUrlTemp = invoiceJson.getString("ofdUrl");
		if (StringUtils.isNotEmpty(ofdUrlTemp)) {
			fileIdDynamicObject.set("ofd_url", ofdUrlTemp);
		}
		String pdfUrlTemp = invoiceJson.getString("pdfUrl");
		if (StringUtils.isNotEmpty(pdfUrlTemp)) {
			fileIdDynamicObject.set("pdf_url", pdfUrlTemp);
		}
		String imageUrlTemp = invoiceJson.getString("imageUrl");
		if (StringUtils.isNotEmpty(imageUrlTemp)) {
			fileIdDynamicObject.set("image_url", imageUrlTemp);
		}

		setFileType(fileIdDynamicObject);
		// 缓存文件信息，用于异步处理
		CacheHelper.put("FileCache:" + serialNo,
				JSON.toJSONString(DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject)), 300);

		DynamicObject finalFileIdDynamicObject = fileIdDynamicObject;
		// 如果缓存中的result为1，则说明异步线程正在运行中
		String cacheFileType = CacheHelper.get("FileType" + serialNo);
		if ("1".equals(cacheFileType)) {
			return;
		}
		// The lambda captures invoiceJson and the file object by reference, and the generation
		// path changes invoiceJson (URLs, originalState) as well as the file row.
		ThreadPools.executeOnceIncludeRequestContext("InvoiceSaveService.saveFileSync", () -> {

			String fileOriginalState = StringUtils.isEmpty(invoiceJson.getString("originalState")) ? "0"
					: invoiceJson.getString("originalState");
			CacheHelper.put("FileType" + serialNo, fileOriginalState, 20);

			finalFileIdDynamicObject.set("original_state", invoiceJson.getString("originalState"));
			// Without a snapshot, generatePdf builds a PDF from the stored detail. A null result
			// or an exception ends the worker without saving, and the cache keys are not removed.
			if (StringUtils.isEmpty(snapshotUrl)) {
				try {
					FileConvertResult fileConvertResult = generatePdf(tenantNo, serialNo);
					if (fileConvertResult == null) {
						return;
					}
					logger.info("生成底账数据{},{},{}", serialNo, fileConvertResult.getPdfUrl(),
							fileConvertResult.getImageUrl());

					invoiceJson.put("imageUrl", fileConvertResult.getImageUrl());
					invoiceJson.put("ofdUrl", fileConvertResult.getOfdUrl());
					invoiceJson.put("pdfUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("snapshotUrl", fileConvertResult.getSnapshotUrl());
					invoiceJson.put("localUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("kdcloudUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("downloadUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("originalState", "2");
					finalFileIdDynamicObject.set("pdf_url", fileConvertResult.getPdfUrl());
					finalFileIdDynamicObject.set("image_url", fileConvertResult.getImageUrl());
					finalFileIdDynamicObject.set("snapshot_url", fileConvertResult.getSnapshotUrl());
					finalFileIdDynamicObject.set("original_state", "2");

				} catch (Exception e) {
					logger.error("生成底账数据失败{}", serialNo, e);
					return;
				}
			} else {
				// 按配置下载并重新上传文件
				String ofdUrl = finalFileIdDynamicObject.getString("ofd_url");
				String kdCloudUrl = invoiceJson.getString("kdcloudUrl");
				if (StringUtils.isEmpty(kdCloudUrl)) {
					kdCloudUrl = invoiceJson.getString("localUrl");
				}
				String snapshot = finalFileIdDynamicObject.getString("snapshot_url");

				// Files are downloaded and re-uploaded unless the down_invoice_file config is 0.
				// The ofd is re-uploaded only when present; the snapshot and the entry URL are
				// handled in every case.
				boolean downFile = !"0".equals(RimConfigUtils.getConfig("down_invoice_file"));

				if (downFile) {
					if (!StringUtils.isEmpty(ofdUrl)) {
						ofdUrl = FileUtils.downLoadAndUpload(ofdUrl, serialNo + "_ofd");
					}
					// 下载影像快照
					snapshot = FileUtils.downLoadAndUpload(snapshot, serialNo + "_snap");
					// 下载入账影像文件
					kdCloudUrl = FileUtils.downLoadAndUpload(kdCloudUrl, serialNo + "_kd");
				}

				// When no snapshot, entry file or ofd is left, the worker ends without saving.
				if (StringUtils.isEmpty(snapshot) && StringUtils.isEmpty(kdCloudUrl) && StringUtils.isEmpty(ofdUrl)) {
					return;
				}
				// The ending of the entry URL picks the slot: pdf and ofd go to their own fields
				// with the snapshot as image. Any other non-empty URL becomes the image unless
				// imageUrl is given. Example: a URL ending in ofd sets ofd_url and sets image_url
				// to the snapshot.
				if (StringUtils.isNotEmpty(kdCloudUrl) && kdCloudUrl.endsWith("pdf")) {
					finalFileIdDynamicObject.set("pdf_url", kdCloudUrl);
					finalFileIdDynamicObject.set("image_url", snapshot);
				} else if (StringUtils.isNotEmpty(kdCloudUrl) && kdCloudUrl.endsWith("ofd")) {
					finalFileIdDynamicObject.set("ofd_url", kdCloudUrl);
					finalFileIdDynamicObject.set("image_url", snapshot);
				} else if (StringUtils.isNotEmpty(kdCloudUrl)) {
					finalFileIdDynamicObject.set("image_url", kdCloudUrl);
					if (StringUtils.isNotEmpty(invoiceJson.getString("imageUrl"))) {
						finalFileIdDynamicObject.set("image_url", invoiceJson.getString("imageUrl"));
					}
				}
				setFileType(finalFileIdDynamicObject);

				finalFileIdDynamicObject.set("snapshot_url", snapshot);
				// image_url falls back to the snapshot, and a present ofd URL marks original_type
				// 4 again after setFileType.
				if (StringUtils.isEmpty(finalFileIdDynamicObject.getString("image_url"))) {
					finalFileIdDynamicObject.set("image_url", snapshot);
				}

				if (StringUtils.isNotEmpty(ofdUrl)) {
					// 标记为ofd类型
					finalFileIdDynamicObject.set("original_type", "4");
					finalFileIdDynamicObject.set("ofd_url", ofdUrl);
				}

			}
			logger.info("异步上传和保存文件{},{},{},{}", serialNo, finalFileIdDynamicObject.getString("snapshot_url"),
					finalFileIdDynamicObject.getString("image_url"), finalFileIdDynamicObject.getString("pdf_url"));
			SaveServiceHelper.save(new DynamicObject[] { finalFileIdDynamicObject });
			// 清除缓存
			CacheHelper.remove("FileCache:" + serialNo);
			CacheHelper.remove("FileType" + serialNo);
		});
	}

	/**
	 * Resulting codes are 4, 1 or 2 in that order of preference; for example, a row with both ofd
	 * and pdf URLs gets 4.
	 */
	private void setFileType(DynamicObject fileObject) {
		// 设置原始文件类型
		// 如果存在Ofd文件，优先设置value
		if (!StringUtils.isEmpty(fileObject.getString("ofd_url"))) {
			fileObject.set("original_type", "4");
			// 其次存在pdf文件，设置文件类型
		} else if (!StringUtils.isEmpty(fileObject.getString("pdf_url"))) {
			fileObject.set("original_type", "1");
		} else {
			// 其余的都是影像类型
			fileObject.set("original_type", "2");
		}
	}

	/**
	 * 设置抵扣字段的值
	 *
	 * @param invoiceType   发票类型
	 * @param dynamicObject 发票单据
	 * @param invoiceJson   发票数据
	 */
	public void setDeductionFieldValue(Long invoiceType, DynamicObject dynamicObject, JSONObject invoiceJson) {

		// Applies deduction-related fields in three steps: a default effective tax for
		// canDeduction types, authenticate data when allowDeduction is 1, and transport deduction
		// when allowDeduction is 1 for transport-deductible types. An early return in the second
		// step also skips the third.
		if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {//是否允许可选择设置更改抵扣标记
            // effective_tax_amount is filled from the total tax only when all of these hold: the
            // input flag is 1, the stored amount is zero, the stored authenticate flag is 0 or
            // empty, and the record is new, is HGJKS or WITHHOLDING, or is passing a check now
            // (prev_check_status not 1 and checkStatus a success status). A stored non-zero amount
            // is not replaced by this step.
            String deductionFlag = DeductionConstant.canBeDeductionForTaxInvoiceByInv(invoiceJson);
            String flag = dynamicObject.getString("authenticate_flag");
            Boolean newInvoice = checkIdIsNull(dynamicObject.getPkValue());
            String prevCheckStatus = invoiceJson.getString("prev_check_status");
            String checkStatus = invoiceJson.getString("checkStatus");
            //新发票、海关缴款书/代扣代缴类型，或原检验状态不为1且本次检验成功的发票，才能更新默认抵扣金额
            boolean over = newInvoice || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) ||
                    (!"1".equals(prevCheckStatus) && Arrays.asList(CheckContant.getSuccessStatus()).contains(checkStatus));
            //默认可抵扣税额
            if ("1".equals(deductionFlag) && BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal("effective_tax_amount")) == 0 && over
                    && ("0".equals(flag) || StringUtils.isEmpty(flag))) {
				BigDecimal totalTaxAmount;
				// If reading total_tax_amount throws, tax_amount is used instead.
				try {
					totalTaxAmount = dynamicObject.getBigDecimal("total_tax_amount");
				} catch (Exception e) {
					totalTaxAmount = dynamicObject.getBigDecimal("tax_amount");
				}
				dynamicObject.set("effective_tax_amount", totalTaxAmount);
			}

			//海关缴款书、代扣代缴默认可抵扣税额
			if ((InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType))
					&& ("0".equals(flag) || StringUtils.isEmpty(flag))) {
				dynamicObject.set("effective_tax_amount", dynamicObject.get("total_tax_amount"));
			}

			//海关缴款书按主体不可抵扣时清空可抵扣税额
			if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !DeductionConstant.hgjksDkBySubject(invoiceJson)) {
				dynamicObject.set("effective_tax_amount", null);
			}
		}
		String allowDeduction = invoiceJson.getString("allowDeduction");
		String authenticateFlag = invoiceJson.getString("authenticateFlag");
		// An empty authenticateFlag only defaults a missing stored flag to 0, and its return also
		// skips the transport step below.
		if ("1".equals(allowDeduction) && (InputInvoiceTypeEnum.canDeduction(invoiceType) || StringUtils.isNotEmpty(authenticateFlag))) {
			if (StringUtils.isEmpty(authenticateFlag)) {
				if (StringUtils.isEmpty(dynamicObject.getString("authenticate_flag"))) {
					dynamicObject.set("authenticate_flag", "0");
				}
				return;
			}
			// authenticateTime falls back to selectAuthenticateTime for flag 2 and to
			// scanAuthenticateTime for flag 3.
			Date authenticateTime = invoiceJson.getDate("authenticateTime");
			if (authenticateTime == null) {
				if ("2".equals(authenticateFlag)) {
					authenticateTime = invoiceJson.getDate("selectAuthenticateTime");
				} else if ("3".equals(authenticateFlag)) {
					authenticateTime = invoiceJson.getDate("scanAuthenticateTime");
				}
			}
			// A non-zero flag copies the authenticate time, the select time, the tax period
			// (taxPeriod, else tax_period, parsed with pattern yyyyMM) and the purpose. The
			// non-deductible type is kept only when the purpose is 2, and is cleared otherwise.
			if (!"0".equals(authenticateFlag)) {
				if (authenticateTime != null) {
					dynamicObject.set("authenticate_time", authenticateTime);
				}
				if (invoiceJson.getDate("selectTime") != null) {
					dynamicObject.set("select_time", invoiceJson.getDate("selectTime"));
				}
				if (!StringUtils.isEmpty(invoiceJson.getString("taxPeriod"))) {
					dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("taxPeriod"), "yyyyMM"));
				} else if (!StringUtils.isEmpty(invoiceJson.getString("tax_period"))) {
					dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
				}
				// 抵扣用途
				String deductionPurpose = invoiceJson.getString("deductionPurpose");
				if (StringUtils.isNotEmpty(deductionPurpose)) {
					dynamicObject.set("deduction_purpose", deductionPurpose);
				}
				if ("2".equals(deductionPurpose)) {
					if (StringUtils.isNotEmpty(invoiceJson.getString("notDeductibleType"))) {
						dynamicObject.set("not_deductible_type", invoiceJson.getString("notDeductibleType"));
					}
				} else {
					// 清空“不抵扣类型”
					dynamicObject.set("not_deductible_type", null);
				}
			} else if ("0".equals(authenticateFlag)) {
				// Flag 0 clears the selection, except in two cases that return early and skip the
				// transport step. The first is an inputInit download whose stored flag is 1, 2 or
				// 3 with a tax period not earlier than the first day of last month. The second is
				// a non-HGJKS record with stored flag 4 and input status 0 or 7. In both cases
				// only effective_tax_amount may be updated from the input.
				String oldAuthenticateFlag = dynamicObject.getString("authenticate_flag");
				Date taxPeriod = dynamicObject.getDate("tax_period");
				if ("inputInit".equals(invoiceJson.getString("downResource")) && taxPeriod != null) {
					Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));//上月第一天
					boolean initDataNotUpdate = ("1".equals(oldAuthenticateFlag) || "2".equals(oldAuthenticateFlag) || "3".equals(oldAuthenticateFlag))
							&& taxPeriod.compareTo(startDate) >= 0;//所属期不早于上月第一天时保留原勾选标志
					if (initDataNotUpdate) {
						if ("1".equals(oldAuthenticateFlag) && StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
							//更新发票池可抵扣金额为实际抵扣税额
							dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
						}
						return;
					}
				}
				String invoiceStatus = invoiceJson.getString("invoiceStatus");
				//原认证标志为4且发票状态为0或7的发票不做修改
				if ("4".equals(oldAuthenticateFlag) && !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
						&& ("0".equals(invoiceStatus) || "7".equals(invoiceStatus))) {
					if (StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
						//更新发票池可抵扣金额为实际抵扣税额
						dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
					}
					return;
				}
				dynamicObject.set("authenticate_time", null);
				dynamicObject.set("select_time", null);
				dynamicObject.set("tax_period", null);
				dynamicObject.set("deduction_purpose", "");
				dynamicObject.set("not_deductible_type", null);
			}
			// A non-empty input effectiveTaxAmount wins over any computed amount; the flag and the
			// manage status are stored after it.
			if (StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
				//更新发票池可抵扣金额为实际抵扣税额
				dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
			}
			dynamicObject.set("authenticate_flag", authenticateFlag);
			if (StringUtils.isNotEmpty(invoiceJson.getString("manageStatus"))) {
				dynamicObject.set("manage_status", invoiceJson.getString("manageStatus"));
			}
		}
		// An empty input transportDeduction keeps a stored value, returning early, or else
		// defaults to 0. A non-zero value stamps now as the authenticate time, copies the tax
		// period and takes the effective tax from totalTaxAmount, else taxAmount. A value of 0
		// clears the time, the period and the amount.
		if ("1".equals(allowDeduction) && InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
			// 抵扣状态
			String transportDeduction = invoiceJson.getString("transportDeduction");
			if (StringUtils.isEmpty(transportDeduction)) {
				// 请求结果中不包含抵扣状态，且发票已有抵扣状态时不处理
				if (StringUtils.isNotEmpty(dynamicObject.getString("transport_deduction"))) {
					return;
				}
				transportDeduction = "0";
			}
			dynamicObject.set("transport_deduction", transportDeduction);
			if (!"0".equals(transportDeduction)) {
				// 勾选时间
				dynamicObject.set("authenticate_time", new Date());
				// 所属期
				if (!StringUtils.isEmpty(invoiceJson.getString("taxPeriod"))) {
					dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("taxPeriod"), "yyyyMM"));
				} else if (!StringUtils.isEmpty(invoiceJson.getString("tax_period"))) {
					dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
				}
				// 实际抵扣税额
				Object totalTaxAmount = invoiceJson.get("totalTaxAmount");
				if (totalTaxAmount == null) {
					totalTaxAmount = invoiceJson.get("taxAmount");
				}
				dynamicObject.set("effective_tax_amount", totalTaxAmount);
			} else {
				dynamicObject.set("authenticate_time", null);
				dynamicObject.set("tax_period", null);
				dynamicObject.set("effective_tax_amount", null);
			}
		}
	}

	/**
	 * 获取billno
	 */
	public String getBillNo(JSONObject invoiceJson) {
		//有可能没有发票代码
		String invoiceCode = invoiceJson.getString("invoiceCode");
		// billno is code-number, or the number alone when the code is blank, cut to 36 characters;
		// for example, code C and number N give C-N.
		String billno;
		if (StringUtils.isNotBlank(invoiceCode)) {
			billno = invoiceCode + "-" + invoiceJson.getString("invoiceNo");
		} else {
			billno = invoiceJson.getString("invoiceNo");
		}

		if (billno != null && billno.length() > 36) {
			billno = billno.substring(0, 36);
		}
		return billno;
	}

	/**
	 * 设置单据字段值
	 *
	 * @param invoiceJson   发票数据
	 * @param dynamicObject 发票单据
	 */
	public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
		setInvoiceValue(invoiceJson, dynamicObject);
	}

	/**
	 * 设置单据明细
	 *
	 * @param invoiceJson   发票数据
	 * @param dynamicObject 发票单据
	 */
	public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
	}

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
        // Besides the base fields set just above, the main record gets its list, amount, party,
        // seal, receiver and mark fields. salelist_complete changes only when the input has a
        // value, while salelist_sum falls back to 0.
        if (StringUtils.isNotEmpty(salelistComplete)) {
            dynamicObject.set("salelist_complete", invoiceObj.getString("salelistComplete"));
        }
        // 发票明细行数合计
        Integer salelistSum = invoiceObj.getInteger("salelistSum");
        if (salelistSum != null) {
            dynamicObject.set("salelist_sum", salelistSum);
        } else {
            dynamicObject.set("salelist_sum", 0);
        }
        // VAT types get tax_recorded_status 01 only when that field is blank.
        if (InputInvoiceTypeEnum.isVatType(this.invoiceType)
                && StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            dynamicObject.set("tax_recorded_status", "01");
        }
        setInvoiceDate(invoiceObj.getDate("invoiceDate"), dynamicObject);

        // Only types accepted by isInvoiceAmountInvoiceType keep an amount, taken from
        // invoiceAmount or else amount; all other types store zero. getObject turns unparsable or
        // over-limit values into zero.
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
        if (StringUtils.isNotEmpty(invoiceObj.getString("totalTaxAmount"))) {
            dynamicObject.set("total_tax_amount", getObject(invoiceObj, "totalTaxAmount", BigDecimal.class));
        } else {
            dynamicObject.set("total_tax_amount", getObject(invoiceObj, "taxAmount", BigDecimal.class));
        }
        // Buyer name and tax number are cut to 150 characters. A missing buyer or seller tax
        // number is replaced by buyerIdNo or salerIdNo, which are not cut.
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

        if (StringUtils.isNotEmpty(invoiceObj.getString("companySeal"))) {
            dynamicObject.set("company_seal", invoiceObj.getString("companySeal"));
        } else {
            String company_seal = dynamicObject.getString("company_seal");
            if (StringUtils.isEmpty(company_seal)) {
                dynamicObject.set("company_seal", "0");
            }
        }

        if ("1".equals(invoiceObj.getString("continuousNo"))) {
            dynamicObject.set("continuous_no", "1");
        } else {
            dynamicObject.set("continuous_no", "0");
        }
        // 设置领用状态、领用人、领用时间
        String originalState = dynamicObject.getString("original_state");
        Date original_time = dynamicObject.getDate("original_time");
        // The receiver defaults to the stored one, or else the request user. A receiver named in
        // the input that TenantUtils.getUserId resolves to a positive id wins.
        long receiver = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("receiver"));
        if (receiver <= 0) {
            RequestContext request = RequestContext.get();
            receiver = Long.parseLong(request.getUserId());
        }

        Long receiverId = TenantUtils.getUserId(invoiceObj.getString("receiver"));
        if (receiverId > 0) {
            receiver = receiverId;
        }
        // When saving is forbidden and the input asks for original_state 1 on a record not already
        // at 1, the request is held back. The state stays 0, ext_info records prevOriginalState 1
        // and the would-be receiver, and the input is set back to 0. In every other case those two
        // ext_info keys are removed.
        if (!isAllowSave(invoiceObj) && "1".equals(invoiceObj.getString("originalState"))
                && !"1".equals(dynamicObject.getString("original_state"))) {
            originalState = "0";
            setExtInfo(dynamicObject, "prevOriginalState", "1");// 记录原入参的领用状态
            setExtInfo(dynamicObject, "prevReceiver", receiver + "");
            dynamicObject.set("original_state", "0");
            invoiceObj.put("originalState", "0");
        } else {
            setExtInfo(dynamicObject, "prevOriginalState", null);
            setExtInfo(dynamicObject, "prevReceiver", null);
        }

        // State 1 sets original_time when it is missing, or when the input provides one (getDate
        // falls back to now). It also sets the receiver, which Excel full imports take through
        // replenishReceiver. Any other state clears the time and sets the receiver to 0.
        if ("1".equals(originalState)) {
            if (original_time == null) {
                dynamicObject.set("original_time", getDate(invoiceObj, "originalTime"));
            } else if (StringUtils.isNotEmpty(invoiceObj.getString("originalTime"))) {
                dynamicObject.set("original_time", getDate(invoiceObj, "originalTime"));
            }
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
        // Used-car, motor and TOLL_ELECTRON types get fixed marks whatever the input says. Other
        // types take a non-blank input specialTypeMark and otherwise keep the stored mark.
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
            // A null object or null input changes nothing; a non-blank salerType overwrites the
            // stored value.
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
        // A new date with zero time does not replace a stored date on the same day that carries a
        // time; every other case writes the new value. Example: stored day D at a non-zero time
        // plus input D at midnight keeps the stored value, while input D+1 at midnight replaces
        // it.
        if (dynamicObject == null || StringUtils.isBlank(filedKey)) {
            return;
        }
        // 获取旧值
        Date preInvoiceDate = dynamicObject.getDate(filedKey);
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
        // For Excel full imports with originalState 1 and a receiver key, the receiver becomes the
        // resolved id, or 0 for a blank name, but only when getUpdateFlag allows it.
        if (invoiceObj.containsKey("originalState") && "1"
                .equals(invoiceObj.getString("originalState"))
                && invoiceObj.containsKey("receiver")) {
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

    /**
     * Allows the update when no rim_invoice row in the tenant has this serial, or when that row's
     * expense status is 1 or 30.
     */
    private boolean getUpdateFlag(DynamicObject dynamicObject) {

        String tenantNo = TenantUtils.getTenantNo();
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
        // Values are converted by DeductionUtils and written only when the conversion gives a
        // non-empty string, so stored values survive missing input.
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
        // The value is read from etaxInvoiceNo, or else electronicNo. Here an id of 0 is what
        // marks a record as new, and such a record takes the value even when it is null.
        String electronicNo = getJSONValue(invoiceObj, String.class, "etaxInvoiceNo", "electronicNo");
        Long id = mainDynamicObject.getLong("id");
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
        // Shared base fields for main and detail records. When saving is allowed, an input
        // original state of 1 sets 1, blank becomes 0, and an Excel full import with input 0
        // resets it to 0. When saving is forbidden, only a stored 1 survives. expense_status and
        // resource are filled only when empty, except that a resource equal to 税盘 is replaced when
        // invoicepool_show_down is off.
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
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("billno", getBillNo(invoiceJson));
        // aws_serial_no keeps the serial number the input arrived with, separate from the resolved
        // serial_no.
        dynamicObject.set("aws_serial_no", invoiceJson.getString("serialNo"));
        if (dynamicObject.get("createtime") == null) {
            dynamicObject.set("createtime", getDate(invoiceJson, "billCreateTime1"));
        }
        String originalState = invoiceJson.getString("originalState");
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
            // An empty expense status takes the input expendStatus, or else 1.
            if (StringUtils.isNotEmpty(invoiceJson.getString("expendStatus"))) {
                dynamicObject.set("expense_status", invoiceJson.getString("expendStatus"));
            } else {
                dynamicObject.set("expense_status", "1");
            }

        }

        // 数据来源：为空，或不展示税盘来源且当前为税盘时，取入参来源
        boolean isShowDown = SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(),
                "invoicepool_show_down");

        if (StringUtils.isEmpty(dynamicObject.getString("resource"))
                || !isShowDown && "税盘"
                        .equals(dynamicObject.getString("resource"))) {
            String sourceSys = invoiceJson.getString("sourceSys");
            // 接口数据取传入的来源
            if (sourceSys != null) {
                dynamicObject.set("resource", sourceSys);
            } else {
                dynamicObject.set("resource",
                        invoiceJson.getString("resource"));
            }
        }

        // setDelete receives billCreateTime1, or now when that is absent, so createtime is
        // overwritten unless the stored delete is 1.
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
        // Examples: a stored 2 with an input value that fails checkDeleteValidity becomes 1,
        // unless INVOICE_SAVE_FROM matches its constant, in which case it stays 2. A stored 1
        // never changes here.
        String oldDelete = dynamicObject.getString("delete");
        String userDelete = invoiceJson.getString("delete");

        String invoiceSaveFrom = invoiceJson.getString(InvoiceSaveConstant.INVOICE_SAVE_FROM);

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
            // A null create time leaves createtime as it is.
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
        // org changes only when overrideOrg agrees, and that call may throw in intercept mode.
        // tax_org comes from the input tax_org; else, for types needing a check, from buyerTaxNo
        // or purchaserUnifiedSocialCreditCode; else from the organisation's own tax org.
        if (dynamicObject == null) {
            return;
        }
        Long orgId = getOrgId(invoiceJson);
        // 根据配置决定是否替换已有的组织
        if (overrideOrg(dynamicObject, invoiceJson)) {
            dynamicObject.set("org", orgId);
        }

        Long taxOrg = invoiceJson.getLong("tax_org");
        if (taxOrg != null) {
            dynamicObject.set("tax_org", taxOrg);
        } else {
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
        // Resolves the organisation once per instance. With replaceorg 1 and a buyer tax number,
        // an organisation found by number or tax number with a positive id wins. Otherwise a
        // numeric org_id is parsed, a non-numeric one gives null, and an empty one uses the
        // request organisation. A non-null result is cached in newOrgId and returned by every
        // later call, whatever that call's input.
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
        // Treats null and 0 as no id. The id text is parsed as an int, so a long id beyond the int
        // range makes the parse throw, and the method returns false, meaning an id exists. For
        // example, 0 gives true, while 5 and a large generated id both give false.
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

        // True for a null object, a record without an organisation (0 or less), or replaceorg
        // equal to REPLACEORG_BUYERTAX. False when overrideOrg is 0. In REPLACEORG_INTERCEPT mode,
        // a record whose delete is not 2 and whose organisation differs from getOrgId throws
        // MsgException naming the stored organisation. A used expense status gives false, and
        // everything else gives true.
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
        // Makes overrideOrg return false for records that already have an organisation, and stops
        // getMainDynamicObject adding relations to existing records.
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
        // A missing rim_user gives 0; otherwise the value's text is parsed as a long, which throws
        // for non-numeric text.
        Object rim_user = invoiceJson.get("rim_user");
        if (rim_user == null) {
            return 0L;
        } else {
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
        // The lookup has no tenant filter, so an input serial already used by a row in any tenant
        // is replaced by a new UUID.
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
        // The main serial wins, then the detail serial, then a new UUID, so both objects end with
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

    /**
     * Deletes the collector rows of one main record that belong to collectUser and, when rimUser
     * is positive, to that rim user. The row ids are found by a query on collect_user_entry.id and
     * deleted through the entry's entity type.
     */
    public void deleteRelation(Long mainId, Long collectUser, Long rimUser) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        Map<String, EntityType> entity = mainEntityType.getAllEntities();
        EntityType collectUserType = entity.get("collect_user_entry");

        QFilter filter = new QFilter("id", "=", mainId);
        QFilter userFilter = new QFilter("collect_user_entry.collect_user", "=", collectUser);
        QFilter[] qFilters;
        if (rimUser > 0L) {
            QFilter rimFilter = new QFilter("collect_user_entry.rim_user", "=", rimUser);
            qFilters = new QFilter[]{filter, userFilter, rimFilter};
        } else {
            qFilters = new QFilter[]{filter, userFilter};
        }
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice", "collect_user_entry.id as id", qFilters);
        List<Long> idList = new ArrayList<>(collect.size());
        for (DynamicObject obj : collect) {
            idList.add(obj.getLong("id"));
        }
        DeleteServiceHelper.delete(collectUserType, idList.toArray());
    }

    /**
     * 获取发票类型
     *
     */
    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * Returns the parsed date, or now when the value is empty or fastjson cannot parse it, so a
     * missing key never yields null.
     */
    public static Date getDate(JSONObject invoiceJson, String key) {
        String billCreateTime1 = invoiceJson.getString(key);
        if (!StringUtils.isEmpty(billCreateTime1)) {
            try {
                return invoiceJson.getDate(key);
            } catch (JSONException ignored) {
            }
        }
        return new Date();
    }

    /**
     * Edits one key of the ext_info JSON text: an empty value removes the key, and any other value
     * sets it. An unparsable ext_info is discarded and replaced by a new object holding only this
     * key. Example: ext_info with a=1, given key b and value 2, ends with both a and b.
     */
    public static void setExtInfo(DynamicObject main, String extKey, String extValue) {
        String extInfo = main.getString("ext_info");
        JSONObject extObject = null;
        if (StringUtils.isEmpty(extInfo)) {
            extObject = new JSONObject();
        } else {
            try {
                extObject = JSONObject.parseObject(extInfo);
            } catch (Exception e) {
                extObject = new JSONObject();
            }
        }
        if (StringUtils.isEmpty(extValue)) {
            extObject.remove(extKey);
        } else {
            extObject.put(extKey, extValue);
        }
        main.set("ext_info", extObject.toJSONString());
    }

    /**
     * Returns the first non-null value among the keys, converted to the class. Keys whose
     * conversion throws are skipped, and null comes back when none match.
     */
    public <T> T getJSONValue(JSONObject invoiceJson, Class<T> clazz, String... keys) {
        for (String key : keys) {
            try {
                T value = invoiceJson.getObject(key, clazz);
                if (value != null) {
                    return value;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Only OrdinarySaveService, SpecialSaveService and TollSaveService instances generate; others
     * get null. One lock name is shared by all serial numbers, so a failed tryLock returns null.
     * Otherwise the detail loaded by serial is converted, rendered to PDF bytes by
     * PdfHandleService, and turned into file URLs by FileConvertUtils.
     */
    private FileConvertResult generatePdf(String tenantId, String serialNo) {
        if ((this instanceof OrdinarySaveService) || (this instanceof SpecialSaveService) || (this instanceof TollSaveService)) {
            try (DLock lock = DLock.create("generatePdfLock", "generatePdfLock")) {
                if (lock.tryLock()) {
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                    String tenantNo = TenantUtils.getTenantNo();
                    DynamicObject[] detail = InvoiceQueryService.loadBySerialNo(entity, tenantNo, new String[]{serialNo});
                    if (detail != null && detail.length > 0) {
                        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(detail[0]);
                        InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
                        JSONObject result = convertService.convert(mainMap);
                        PdfHandleService pdfService = new PdfHandleService();
                        byte[] pdfByte = pdfService.generate(result);
                        return FileConvertUtils.convert(pdfByte, "pdf");
                    }
                }
            }
        }
        return null;
    }

    private static void setDefaultValue(JSONObject invoiceJson) {
        if (!"1".equals(invoiceJson.getString("proxyMark"))) {
            invoiceJson.put("proxyMark", "0");
        }
    }

    /**
     * Overwrites any replaceorg sent in the input with the rim_config setting, so the setting
     * cannot be chosen per request.
     */
    private static void setReplaceOrgFlag(JSONObject invoiceJson) {
        String isShowUncheck = RimConfigUtils.getConfig("rim_config", "replaceorg");
        invoiceJson.put("replaceorg", isShowUncheck);
    }

    /**
     * Upper bound for BigDecimal reads through getObject; larger values are stored as zero.
     */
    private static BigDecimal maxAmount = new BigDecimal("9999999999999.9999999999");

    /**
     * Maps goods name to goods code from existing items and skips blank pairs; a repeated name
     * keeps the last code seen. A null collection gives an empty map.
     */
    protected Map<String, String> getGoodsCodeMap(DynamicObjectCollection itemCollect) {
        if (itemCollect != null) {
            Map<String, String> nameMap = new HashMap<>(itemCollect.size());
            for (DynamicObject item : itemCollect) {
                String goods_code = item.getString("goods_code");
                String goods_name = item.getString("goods_name");
                if (StringUtils.isNotBlank(goods_code) && StringUtils.isNotBlank(goods_name)) {
                    nameMap.put(goods_name, goods_code);
                }
            }
            return nameMap;
        } else {
            return new HashMap<>(0);
        }
    }

    /**
     * The input goodsCode wins. Otherwise the code stored for the same goods name is used, which
     * sets null when the name is unknown. A blank name leaves the field alone.
     */
    protected void setGoodsCode(DynamicObject itemObject, Map<String, String> nameMap, JSONObject itemJson) {
        String goods_code = itemJson.getString("goodsCode");
        if (StringUtils.isNotBlank(goods_code)) {
            itemObject.set("goods_code", goods_code);
        } else {
            String goodsName = itemJson.getString("goodsName");
            if (StringUtils.isNotBlank(goodsName)) {
                itemObject.set("goods_code", nameMap.get(goodsName));
            }
        }
    }

    /**
     * BigDecimal reads return zero for a missing, unparsable or above-maxAmount value; for
     * example, 1E14 gives zero. Dates return null on failure, and other classes get the raw value
     * without conversion.
     */
    protected <T> T getObject(JSONObject json, String fieldKey, Class<T> clazz) {
        if (BigDecimal.class.isAssignableFrom(clazz)) {
            try {
                BigDecimal big = json.getBigDecimal(fieldKey);
                if (big.compareTo(maxAmount) <= 0) {
                    return (T)big;
                }
                return (T)BigDecimal.ZERO;
            } catch (Exception e) {
                return (T)BigDecimal.ZERO;
            }
        } else if (Date.class.isAssignableFrom(clazz)) {
            try {
                return (T)json.getDate(fieldKey);
            } catch (Exception e) {
                return null;
            }
        }
        return (T)json.get(fieldKey);
    }

    /**
     * True when the name has no asterisk, quantity and unit price are zero, the unit is empty, and
     * the name contains 合计 or both 详见 and 清单. When the name is non-empty, num and unitPrice must
     * not be null, since they are compared directly.
     */
    public static boolean ignoreGoodsName(String goodsName, BigDecimal num, String unit, BigDecimal unitPrice) {
        return StringUtils.isNotEmpty(goodsName) && !goodsName.contains("*") && BigDecimal.ZERO.compareTo(num) == 0 && StringUtils.isEmpty(unit) && BigDecimal.ZERO.compareTo(unitPrice) == 0
                && (goodsName.contains("合计") || (goodsName.contains("详见") && goodsName.contains("清单")));
    }

    /**
     * 需要查验的发票类型，将保存的买方识别号全部为"0"的置为空；并去除购销方名称首尾空格
     *
     */
    private void toEmptyAll0BuyerTaxNo(JSONObject invoiceJson) {
        // Removing every 0 and testing for blank detects numbers made only of zeros; for example,
        // 000000 becomes empty, while 0001 is kept.
        if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
            String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
            if (!StringUtils.isEmpty(buyerTaxNo)) {
                buyerTaxNo = buyerTaxNo.replace("0", "");
                if (StringUtils.isBlank(buyerTaxNo)) {
                    invoiceJson.put("buyerTaxNo", "");
                }
            }
        }
        trimString(invoiceJson, "buyerName", "salerName");
    }

    private void trimString(JSONObject invoiceJson, String... keys) {
        for (String key : keys) {
            String value = invoiceJson.getString(key);
            if (value != null) {
                invoiceJson.put(key, value.trim());
            }
        }
    }

    /**
     * A stored result for the same fileHash is merged over invoiceJson, replacing keys with the
     * same name. FileSaveTask then runs on this thread in both cases, and the returned flag tells
     * the caller that files were already stored.
     */
    private boolean synConvert(JSONObject invoiceJson, String serialNo) {
        boolean synConvert = "true".equals(invoiceJson.getString("synConvert"));
        if (synConvert) {
            SnapshotService snapshotService = new SnapshotService();
            // 查询，如果有相同识别结果，取过来
            JSONObject fileResult = snapshotService.getResultAndUpdateSerial(invoiceJson.getString("fileHash"), serialNo);
            if (!fileResult.isEmpty()) {
                invoiceJson.putAll(fileResult);
            } else {
                snapshotService.start("invoicesave");
            }
            FileSaveTask fileSaveTask = new FileSaveTask(RequestContext.get(), serialNo, invoiceJson);
            fileSaveTask.call();
        }
        return synConvert;
    }

    /**
     * OPERATE_USER_ID from the input wins over the request's user.
     */
    private static String getOperateUser(JSONObject invoiceJson) {
        String operate = invoiceJson.getString(InvoiceSaveConstant.OPERATE_USER_ID);
        if (StringUtils.isEmpty(operate)) {
            operate = RequestContext.get().getUserId();
        }
        return operate;
    }

    /**
     * 获取账单抵扣标识，仅税盘或税务Excel导入采集且标识为“0”时返回“0”，否则返回null
     */
    public static String getBillDeductionFlag(DynamicObject mainDynamicObject, String collectType) {
        // A missing or unparsable ext_info throws inside the try block and yields null.
        if (CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType) || CollectTypeEnum.TAX_EXCEL_IMPORT.getCode().equals(collectType)) {
            try {
                String extInfo = mainDynamicObject.getString("ext_info");
                JSONObject extObj = JSON.parseObject(extInfo);
                String billDeductionFlag = extObj.getString(InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG);
                if (!"0".equals(billDeductionFlag)) {
                    return null;
                }
                return "0";
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    protected static String subString(String str, int maxLength) {
        if (str != null && str.length() >= maxLength) {
            return str.substring(0, maxLength);
        } else {
            return str;
        }
    }

    /**
     * 锁名
     */
    public String getLockKey(JSONObject invoiceJson) {
        // Concatenates the type code, the code and the number without separators, so a null part
        // appears as the text null; for example, type 1, code C and number N give 1CN.
        return invoiceType + invoiceJson.getString("invoiceCode") + invoiceJson.getString("invoiceNo");
    }

    /**
     * Saving is allowed unless forbid_save is 1, which saveInvoice and saveUncheckInvoiceNew set
     * for an input delete of 2.
     */
    private boolean isAllowSave(JSONObject invoiceJson) {
        return !"1".equals(invoiceJson.getString("forbid_save"));
    }

    /**
     * cus_fields is a comma list whose entries are split on a colon. Each two-part entry goes with
     * invoiceJson to DynamicObjectUtil.setDynamicObjectValue for both records, with the second
     * part passed first. Entries without a colon are skipped.
     */
    private void setCustomFieldValue(JSONObject invoiceJson, DynamicObject mainObject, DynamicObject invoiceObject) {
        String cusFields = RimConfigUtils.getConfig("rim_invoice_save", "cus_fields");
        if (StringUtils.isNotEmpty(cusFields)) {
            String[] fields = cusFields.split(",");
            for (String fieldInfo : fields) {
                String[] field = fieldInfo.split(":");
                if (field.length > 1) {
                    DynamicObjectUtil.setDynamicObjectValue(mainObject, field[1], invoiceJson, field[0]);
                    DynamicObjectUtil.setDynamicObjectValue(invoiceObject, field[1], invoiceJson, field[0]);
                }
            }
        }
    }

    /**
     * forceEdit 1 always allows modification; otherwise expense status 60 or 65 blocks it, and any
     * other value, including null, allows it.
     */
    private boolean canModify(String expenseStatus, JSONObject invoiceJson) {
        if ("1".equals(invoiceJson.getString("forceEdit"))) {
            return true;
        }
        return !"60".equals(expenseStatus) && !"65".equals(expenseStatus);
    }

    /**
     * Returns the first length characters, or the whole value when it is shorter; null and empty
     * values come back unchanged.
     */
    public static String subStringByLength(String value, int length) {
        if (StringUtils.isEmpty(value))
            return value;
        if (value.length() < length)
            length = value.length();
        return value.substring(0, length);
    }
}
