package kd.imc.rim.common.invoice.save;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.impl.AirEleSaveService;
import kd.imc.rim.common.invoice.save.impl.AirSaveService;
import kd.imc.rim.common.invoice.save.impl.CustomSaveService;
import kd.imc.rim.common.invoice.save.impl.ElectricSaveService;
import kd.imc.rim.common.invoice.save.impl.FinancialSaveService;
import kd.imc.rim.common.invoice.save.impl.GeneralSaveService;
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
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveService {

    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

    // 当前处理的发票类型
    protected Long invoiceType;

    private Long newOrgId;

    private String calculateDeductionFlag;

    public static InvoiceSaveService newInstance(String invoiceType) {

        // Returns null when the type code is unknown, is 0, or matches none of the branches below,
        // so callers must check for null. Several type codes share one implementation, for example
        // both special types map to SpecialSaveService.
        InvoiceSaveService saveService = null;
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        // A type code of 0 is treated the same as an unknown type.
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
        if (saveService != null) {
            // The resolved numeric type is stored on the instance, because the save steps branch
            // on invoiceType rather than on the original string.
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

        String lockKey = this.getLockKey(invoiceJson);
        //根据入参生成一个锁
        if (!StringUtils.isEmpty(lockKey)) {
            // An empty lock key skips locking and saves directly. Otherwise a save with the same
            // key that cannot get the lock within 100 fails with REPEAT_SAVE_INVOICE instead of
            // waiting. The lock is released only after saveInvoice returns, so it also covers the
            // transaction close in that method's finally block.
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
        // Joins the caller's transaction or opens one. Any Throwable below marks it rollback-only
        // and is rethrown, so the two SaveServiceHelper.save calls and the log insert are undone
        // together. close() in finally runs on both paths.
        TXHandle txHandle = TX.required();
        try {
            long start = System.currentTimeMillis();
            setDefaultValue(invoiceJson);
            toEmptyAll0BuyerTaxNo(invoiceJson);
            setReplaceOrgFlag(invoiceJson);
            // Invoices without a sales list are always marked with a complete sales list.
            if (!"1".equals(invoiceJson.getString("isSaleListInvoice"))) {//如果不含销货清单
                invoiceJson.put("salelistComplete", "1");
            }
            // A delete value of "2" only flags the record with forbid_save. Nothing is removed
            // here.
            if ("2".equals(invoiceJson.getString("delete"))) {
                invoiceJson.put("forbid_save", "1");
            }
            String awsSerialNo = invoiceJson.getString("serialNo");
            logger.info("查验回来的serialno：{}", awsSerialNo);
            InvoiceSaveResult saveResult = new InvoiceSaveResult();

            DynamicObject invoiceObject;
            DynamicObject mainObject;
            invoiceObject = getInvoiceDynamicObject(invoiceJson);
            mainObject = getMainDynamicObject(invoiceObject, invoiceJson);
            String expenseStatus = mainObject.getString("expense_status");
            boolean checkType = InputInvoiceTypeEnum.needCheck(invoiceType);
            // 不需要查验的发票，不可修改时直接返回库中数据
            if (!checkType && !canModify(expenseStatus, invoiceJson)) {
                logger.info("已用发票不能修改serialno：{}", awsSerialNo);
                return dbResult(mainObject, invoiceJson, false);
            }
            setInvoiceFieldValue(invoiceJson, invoiceObject);
            //设置抵扣相关字段
            setDeductionFieldValue(invoiceType, invoiceObject, invoiceJson);
            // Decided from the main record's primary key, so createtime is stamped only when the
            // main record is new.
            Boolean newFlag = this.checkIdIsNull(mainObject.getPkValue());
            //系统创建时间
            if (newFlag) {
                invoiceObject.set("createtime", getDate(invoiceJson, "billCreateTime1"));
            }
            logger.info("发票save的invoiceJson：" + invoiceJson);
            setMainFieldValue(invoiceJson, mainObject);
            DeductionConstant.searchBlacklist(mainObject.getString("saler_tax_no"));
            setDeductionFieldValue(invoiceType, mainObject, invoiceJson);
            String expense_status = mainObject.getString("expense_status");
            // 最新的报销状态返回给同步过来的数据
            invoiceJson.put("expenseStatus", expense_status);
            // 最新的转让返回给同步过来的数据
            invoiceJson.put("transportDeduction", mainObject.getString("transport_deduction"));
            invoiceJson.put("ext_info", mainObject.getString("ext_info"));

            // 是否抵扣标志
            setPersonInvoiceDeductionFlag(mainObject);
            this.setDeductionFlag(invoiceJson, mainObject);
            this.setDeductionFlag(invoiceJson, invoiceObject);

            // 存储序号
            setSerialNo(mainObject, invoiceObject);
            String snapshotUrl = invoiceJson.getString("snapshotUrl");
            String serial_no = invoiceObject.getString("serial_no");
            // 是否启动自动下载
            boolean startDown = false;
            // 是否需要生成pdf
            boolean createGen = false;
            //xml文件地址
            String xmlUrl = invoiceJson.getString("xmlUrl");

            String serialNo = invoiceObject.getString("serial_no");
            // A blank serial number gets a random one, which also becomes invoice_no on both
            // objects so that neither is saved with an empty invoice number.
            if (StringUtils.isBlank(serialNo)) {
                serialNo = UUID.randomUUIDZero();
                //防止invoice_no为空
                invoiceObject.set("invoice_no", serialNo);
                mainObject.set("invoice_no", serialNo);
            }
            if (StringUtils.isEmpty(snapshotUrl)) {
                createGen = true;
            }
            // When conversion succeeded synchronously, the PDF is already covered, so generation
            // is switched off.
            boolean synConvert = synConvert(invoiceJson, serialNo);
            // 已同步转换时不再生成pdf
            if (synConvert) {
                createGen = false;
            }

            if (!synConvert && (StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(xmlUrl))) {
                // Only http snapshot URLs go to the asynchronous download queue. Any other path,
                // including a null snapshotUrl with only xmlUrl set, is handled synchronously on
                // this thread.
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
            // isZipFile forces generation even when a snapshot exists, synchronous conversion ran,
            // or generatePdf is "0". createGen alone is true only with no snapshotUrl, no
            // synchronous conversion and generatePdf not "0".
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
            this.setCustomFieldValue(invoiceJson, mainObject, invoiceObject);
            this.setDownAgricData(invoiceType, mainObject, invoiceJson);
            this.setDownAgricData(invoiceType, invoiceObject, invoiceJson);
            this.setAgricData(mainObject, invoiceObject, invoiceJson);
            InvoiceCheckUtils.enIDNum(invoiceObject);
            // Must follow setDeductionFlag above. It copies the flag value as already decided on
            // the main record.
            setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG, mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
            // 记录当前的文件类型
            JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
            // Without an invoiceFiles array, the file type comes from fileName alone.
            if (invoiceFiles == null) {
                setExtInfo(mainObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, FileUtils.getFileType(invoiceJson.getString("fileName")));
            } else {
                setExtInfo(mainObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, FileUtils.getFileType(invoiceJson));
            }

            // 验票信息维护
            if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) ||
                    InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                setExtInfo(mainObject, InvoiceSaveConstant.EXT_EINVOICE_COMPARE_RESULT, invoiceJson.getString("compareResult"));
            }
            setDiscountInfo(invoiceType, invoiceJson, invoiceObject);

            // 维护主发票的关联信息
            setMainInvoiceInfo(mainObject);

            InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
            // before save
            ekService.beforeSave(mainObject, invoiceObject, invoiceJson);
            // Both records are saved in the current transaction, the invoice record before the
            // main record. Everything set on them must be done by this point, including the
            // beforeSave extension hook.
            SaveServiceHelper.save(new DynamicObject[]{invoiceObject});
            SaveServiceHelper.save(new DynamicObject[]{mainObject});
            // Runs after the main record is saved, so it sees the stored values.
            clearUncheckInvoice(mainObject);
            updateInvoiceStatusByRedRemark(invoiceType, mainObject, invoiceJson);

            // 原始票保存时回调标记
            String resource = invoiceJson.getString("resource");
            String originalState = mainObject.getString("original_state");
            String prevOriginalState = "0";
            // A missing or non-object ext_info leaves prevOriginalState at "0", so a parse failure
            // here never aborts the save. A present ext_info without the key yields null, which
            // also does not trigger the callback.
            try {
                JSONObject extInfo = invoiceJson.getJSONObject("ext_info");
                prevOriginalState = extInfo.getString("prevOriginalState");
            } catch (Exception ex) {
            }
            // Calls back when the record is original now or was original before this save. This
            // covers both setting and clearing the flag.
            if ("1".equals(originalState) || "1".equals(prevOriginalState)) {
                ExpenseCallBackService.signInvoice(serialNo, "1");
            }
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


}
