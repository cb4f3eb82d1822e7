/*
 * Processes one row of the rim_down_input download task table. call loads the row by id in a
 * copied request context. dealSingle takes a distributed lock per serial number, parses the stored
 * invoice JSON, settles the owning org, and dispatches on data_type to one of four handlers:
 * complete data, header data, file download, or tax-disk data. Each handler saves invoices or
 * attachments through InvoiceSaveService and writes sync_status and fpy_serial_no back into the
 * same row. Afterwards dealSingle applies the retry limit, saves the row and updates the task's
 * download tally. The row and the invoice JSON are shared by reference and mutated in place along
 * the whole path.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.deduction.DeductionDownService;
import kd.imc.rim.common.invoice.download.InvoiceDealService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.extract.ZipExtractUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 执⾏支持上下⽂复制
 */
public class InputInvoiceDealService extends InvoiceDealService implements Callable<Boolean> {

    /**
     * Request context captured by whoever builds this task; call copies it onto the executing
     * thread and also hands it to dealSingle.
     */
    private RequestContext rc;
    /**
     * Primary key of the rim_down_input row that call loads when the task runs.
     */
    private Object id;

    /**
     * 必要参数
     * new InputInvoiceDealService(RequestContext.get(),当前⾏记录.getPkValue())
     * 
     * @param rc 上下⽂环境
     * @param id 当前⾏的id
     */
    public InputInvoiceDealService(RequestContext rc, Object id) {
        // Only stores the two values, so the row is read later, on the thread that runs call, not
        // at construction.
        this.rc = rc;
        this.id = id;
    }

    private static final Log LOGGER = LogFactory.getLog(InputInvoiceDealService.class);

    // 航空电子发票下载时同步的关键要素字段
    private static final String[] AIR_ELE_COVER_FIELDS = {"invoiceNo", "invoiceDate", "issueDate", "salerName",
        "salerTaxNo", "invoiceAmount", "totalAmount", "invoiceStatus", "deductionPurpose", "effectiveTaxAmount",
        "invoiceRiskLevel", "authenticateFlag", "selectTime", "checkAuthenticateFlag", "selectAuthenticateTime",
        "taxPeriod", "buyerTaxNo", "manageStatus", "notDeductibleType"};

    /**
     * 处理进项发票数据单行执行
     *
     * @param requestContext 上下文
     * @param data 需要处理的数据
     */
    @Override
    public void dealSingle(RequestContext requestContext, DynamicObject data) {
        // 累计处理次数
        Integer handleNum = data.getInt("handle_num");
        // The attempt count goes up before the lock is tried, but it is only persisted by the
        // saves inside the locked branch or the catch block; if tryLock fails, the row is not
        // saved.
        handleNum = handleNum + 1;
        data.set("handle_num", handleNum);

        String serialNo = data.getString("serial_no");
        // One lock per task serial number, so two workers handed rows with the same serial_no do
        // not process them at the same time; when tryLock returns false the method does nothing
        // more.
        String key = "rim.dealinputinvoice-" + serialNo;
        // try-with-resources releases the lock when the block ends, whether it ends normally or by
        // an exception.
        try (DLock dLock = LockUtils.createDLockByMd5(key,
            ResManager.loadKDString("处理进项发票", "InputInvoiceDealService_0", "imc-rim-common"))) {
            if (dLock.tryLock()) {
                // 获取下载任务类型
                String dataType = data.getString("data_type");
                // 获取下载回来的发票json数据
                String invoiceJsonStr = data.getString("invoice_json_tag");
                // The invoice type is copied into the JSON so the save service and every handler
                // read it from the same object.
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(data.get("invoice_type"));
                JSONObject invoiceJson = JSONObject.parseObject(invoiceJsonStr);
                invoiceJson.put("invoiceType", invoiceType);
                String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
                // getOrgIdByTaxNo is inherited; its result is preferred over the task's org below.
                Long orgId = getOrgIdByTaxNo(buyerTaxNo);
                // taxNo is set to the buyer's tax number, so downstream saving treats the buyer as
                // the owning taxpayer.
                invoiceJson.put("taxNo", buyerTaxNo);

                // Applied before dispatch, so every handler below works on the JSON after this
                // adjustment.
                DeductionUtils.setTaxDownCollectInfo(invoiceJson);

                // 保存发票
                InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceType.toString());
                Long taskOrgId = DynamicObjectUtil.getDynamicObjectLongValue(data.get("org"));
                // 所属组织优先根据税号取配置，其次任务，最后取上下文
                if (orgId != null && orgId > 0) {
                    // Example: tax number maps to org 1001, so 1001 wins even if the task row
                    // names another org.
                    taskOrgId = orgId;
                } else if (taskOrgId <= 0) {
                    // Neither the tax number nor the task gives an org (value 0 or below), so the
                    // current user's org from the context is used.
                    taskOrgId = requestContext.getOrgId();
                }
                // org_id is read again later, for example by saveLog when it writes the tax-disk
                // log.
                invoiceJson.put("org_id", taskOrgId);
                // 增加操作人下载记录
                invoiceJson.put("rim_user", requestContext.getUserId());

                // 2、3 保存完整发票信息
                if ("3".equals(dataType) || "2".equals(dataType)) {
                    // 查验结果数据设置为不可抵扣
                    if ("2".equals(dataType)) {
                        // Type 2 data is stored as not deductible, and handleCompleteInvoice then
                        // leaves sync_status at "0" for it.
                        invoiceJson.put("allowDeduction", "0");
                    }
                    // Types 2 and 3 both carry the full invoice and differ only in the
                    // allowDeduction flag above and the final sync_status.
                    handleCompleteInvoice(data, dataType, invoiceType, invoiceJson, service);
                }
                // 处理发票头信息 初始化发票数据
                else if ("1".equals(dataType)) {
                    // Header data goes through checkInvoice unless it already exists or is
                    // initialisation data; taskOrgId selects the check configuration.
                    handleHeaderInvoice(requestContext, data, invoiceType, taskOrgId, invoiceJson, service);
                }
                // 自行下载文件
                else if ("4".equals(dataType)) {
                    // Type 4 only fetches attachment files for an invoice that must already exist
                    // in rim_invoice.
                    handleInvoiceFile(data, invoiceType, invoiceJson, service);
                }
                // 9-税拍进项票
                else if ("9".equals(dataType)) {
                    handleAgricInvoice(data, invoiceType, invoiceJson, service);
                }
                // 未知下载类型 置失败，不应该出现
                else {
                    // An unknown data_type is marked failed at once, without waiting for the retry
                    // limit.
                    data.set("sync_status", "0");
                }

                // modifytime is stamped on every path that reaches the save, including the catch
                // block.
                data.set("modifytime", new Date());
                // 超过重试次数且未成功则置失败
                if (!"1".equals(data.getString("sync_status")) && !"4".equals(dataType) && handleNum > 3) {
                    data.set("sync_status", "0");
                }
                // The task row is saved after the handler, so its sync_status and fpy_serial_no
                // reach storage only here.
                SaveServiceHelper.save(new DynamicObject[] {data});

                // 更新任务下载量
                String syncStatus = data.getString("sync_status");
                // 通行费和海关缴款书按成功计数
                if ((InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) && !"4".equals(dataType)) {
                    // For toll and customs invoices outside file tasks, the tally counts success
                    // even though checkInvoice leaves their status at "0".
                    syncStatus = "1";
                }
                // updateDownAccount is inherited; it receives the possibly adjusted status, not
                // the one stored on the row.
                updateDownAccount(syncStatus, serialNo, data.getString("fpy_serial_no"),
                    data.getString("inout"), invoiceType);
            }
        } catch (Throwable e) {
            // Any Throwable from parsing, the handlers or the saves lands here, including those
            // rethrown after a transaction rollback.
            data.set("modifytime", new Date());
            // Same retry limit as above but without the type 4 exemption, so a failing file task
            // is also marked "0" after more than three attempts.
            if (!"1".equals(data.getString("sync_status")) && handleNum > 3) {
                data.set("sync_status", "0");
            }
            SaveServiceHelper.save(new DynamicObject[] {data});
            // The tally update is skipped on this path; only the row itself is saved.
            LOGGER.error("InputInvoiceDownDealTask-error:" + serialNo, e);
        }

    }

    /**
     * 处理税拍进项票数据
     * @param data 需要处理的数据
     * @param invoiceType 需要处理的数据发票类型
     * @param invoiceJson invoiceJson数据
     * @param service service
     */
    private void handleAgricInvoice(DynamicObject data, Long invoiceType, JSONObject invoiceJson, InvoiceSaveService service) {

        // downResource is set before any save, so both the update and the create path carry the
        // tax-disk marker.
        invoiceJson.put("downResource", "agricDown");
        String invoiceCode = invoiceJson.getString("invoiceCode");
        String invoiceNo = invoiceJson.getString("invoiceNo");
        // 根据发票代码号码、类型、租户查询发票
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        // trimToEmpty maps a null or padded code to its trimmed form, so invoices without a code
        // still match an empty invoice_code column.
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        // Only id and serial_no are loaded, just to find out whether the invoice already exists
        // for this tenant.
        DynamicObject serialObject = BusinessDataServiceHelper.loadSingle("rim_invoice",
            "id,serial_no", new QFilter[] {invoiceCodeFilter,
                invoiceNoFilter, invoiceTypeFilter, tenantFilter});
        String serialNo = "";
        if (serialObject != null) {
            serialNo = serialObject.getString("serial_no");

            // Reloaded in full because the probe above holds only two fields and cannot be saved
            // back as a whole invoice.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(serialObject.get("id"),
                "rim_invoice");

            // 设置专属税拍字段信息
            service.setDownAgricData(invoiceType, invoice, invoiceJson);
            // 设置发票状态
            String invoiceStatus = invoiceJson.getString("invoiceStatus");
            // The downloaded status overwrites the stored one on the main record and, below, on
            // the type-specific record.
            invoice.set("invoice_status", invoiceStatus);
            String etaxInvoiceNo = invoiceJson.getString("etaxInvoiceNo");
            // An empty electronic number never clears an existing electronic_no.
            if (StringUtils.isNotEmpty(etaxInvoiceNo)) {
                invoice.set("electronic_no", etaxInvoiceNo);
            }

            // 设置发票来源和风险等级
            service.setSourceAndRiskLevel(invoiceJson, invoice);
            // 设置主表发票信息
            service.setMainInvoiceInfo(invoice);
            // 事务更新
            try (TXHandle h = TX.required()) {
                // The main record, the type-specific record and the log are written in one
                // transaction; any failure marks it for rollback and rethrows to dealSingle's
                // catch block.
                try {
                    // The type-specific table is chosen from the invoice type and joined to the
                    // main record through serial_no.
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                    SaveServiceHelper.save(new DynamicObject[] {invoice});
                    // 更新分录表数据
                    QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
                    // If no type-specific row exists for this serial number, only the main record
                    // is updated.
                    DynamicObject idObject =
                            QueryServiceHelper.queryOne(entity, "id,serial_no",
                                    new QFilter[] {tenantFilter, serialFilter});
                    if (idObject != null) {
                        DynamicObject invoiceBody =
                                BusinessDataServiceHelper.loadSingle(idObject.get("id"), entity);
                        // 设置专属税拍字段信息
                        service.setDownAgricData(invoiceType, invoiceBody, invoiceJson);
                        invoiceBody.set("invoice_status", invoiceStatus);
                        SaveServiceHelper.save(new DynamicObject[] {invoiceBody});
                    }
                    // 保存税拍信息日志
                    saveLog(invoiceJson, serialNo);
                } catch (Throwable e) {
                    LOGGER.error("税盘下载更新发票报错", e);
                    h.markRollback();
                    throw e;
                }
            }
        } else {
            // New invoice: the save service creates it and returns the serial number used for the
            // log and the task row.
            InvoiceSaveResult saveResult = service.save(invoiceJson);
            serialNo = saveResult.getSerialNo();
            // 保存税拍信息日志
            saveLog(invoiceJson, serialNo);
        }
        // 更新任务
        data.set("sync_status", "1");
        // 需要设置综合查询的id
        data.set("fpy_serial_no", serialNo);
    }

    /**
     * Records the tax-disk fields and the trace id of the current request as a deduct_authenticate
     * log entry for the invoice, under the PC_SHUIPAN collect type; a null JSON writes nothing.
     */
    private static void saveLog(JSONObject invoiceJson, String serialNo) {
        if (invoiceJson == null) {
            return;
        }
        JSONObject log = new JSONObject();
        // 税拍信息
        log.put("processingStatus", invoiceJson.getString("processingStatus"));
        log.put("farmProductType", invoiceJson.getString("farmProductType"));
        log.put("processType", invoiceJson.getString("processType"));
        log.put("selfProducedAmount", invoiceJson.getString("selfProducedAmount"));
        // 发票状态
        log.put("invoiceStatus", invoiceJson.getString("invoiceStatus"));
        // 请求链路id
        log.put("traceId", RequestContext.get().getTraceId());

        // The org comes from org_id, which dealSingle put into the JSON before dispatch.
        InvoiceLog.insert("deduct_authenticate",
            serialNo, log.toJSONString(),
            invoiceJson.getLong("org_id"),
            CollectTypeEnum.PC_SHUIPAN.getName(),
            CollectTypeEnum.PC_SHUIPAN.getCode());
    }

    /**
     * 自行下载发票文件处理
     * 
     * @param data 任务数据
     * @param invoiceType 发票类型
     * @param invoiceJson 发票数据
     * @param service 保存服务
     */
    private void handleInvoiceFile(DynamicObject data, Long invoiceType, JSONObject invoiceJson,
        InvoiceSaveService service) {
        // Code and number identify the existing invoice whose files are being fetched.
        String invoiceCode = invoiceJson.getString("invoiceCode");
        String invoiceNo = invoiceJson.getString("invoiceNo");
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        // For customs, electric special and electric ordinary invoices the lookup matches an empty
        // invoice_code, whatever code the JSON carries.
        QFilter invoiceCodeFilter = null;
        // 海关缴款书和电票代码为空
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            invoiceCodeFilter = new QFilter("invoice_code", "=", "");
        } else {
            invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
        }
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        // original_state and org are loaded as well, for the early exit and for the signing
        // setting below.
        DynamicObject serialObject = BusinessDataServiceHelper.loadSingle("rim_invoice",
            "id,serial_no,original_state, org", new QFilter[] {invoiceCodeFilter, invoiceNoFilter,
                invoiceTypeFilter, tenantFilter});
        // 发票不存在不走下载，不创建主数据
        if (serialObject == null) {
            // No invoice, no attachments: returns without touching sync_status, and dealSingle's
            // retry limit does not apply to type 4.
            return;
        }
        String serialNo = serialObject.getString("serial_no");
        // 默认状态
        boolean electricFlag = InputInvoiceTypeEnum.isEleInvoice(invoiceType);
        // "1" below means an electric invoice already has an original, so the general attachment
        // columns are left untouched.
        String originalStateElectric = "0";
        // Example: a non-electric invoice with original_state "1" finishes at once as successful;
        // an electric one goes on to fetch the tax office files.
        if ("1".equals(serialObject.getString("original_state"))) {
            // 非电票已经存在原件，则直接结束任务
            if (!electricFlag) {
                // 返回综合查询id
                data.set("fpy_serial_no", serialNo);
                // 更新任务为成功
                data.set("sync_status", "1");
                return;
            } else {
                // 电票已有原件，仍需下载税局文件
                originalStateElectric = "1";
            }
        }
        // At most one attachment record per serial number and tenant is reused.
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject fileIdDynamicObject =
            QueryServiceHelper.queryOne("rim_invoice_file", "id",
                new QFilter[] {tenantFilter, serialFilter});
        //生成电子发票影像标识，用生成的覆盖
        boolean genFlag = false;
        // 不存在附件信息则新建
        if (fileIdDynamicObject == null) {
            // A new attachment record is filled with the keys the lookup above uses, so the next
            // run finds it.
            fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileIdDynamicObject.set("tenant_no", tenantNo);
            fileIdDynamicObject.set("serial_no", serialNo);
            fileIdDynamicObject.set("create_time", new Date());
            // The invoice number serves as the display file name.
            fileIdDynamicObject.set("original_filename", invoiceNo);
        }
        // 如果存在，复用，覆盖
        else {
            // 查询结果不完整，需要重新加载
            fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"),
                "rim_invoice_file");
            // A stored original_state of "2" sets genFlag, which lets setElecPersonFile overwrite
            // general columns that already have a value.
            genFlag = "2".equals(fileIdDynamicObject.getString("original_state"));
        }
        // 更新时间
        fileIdDynamicObject.set("update_time", new Date());
        // 从下载结果获取pdf ofd xml snap url地址 并下载 如果下载失败则取消本次操作
        String ofdFile = invoiceJson.getString("ofdFile");
        // These URL fields come from the download result; any that is empty is skipped below.
        String xmlFile = invoiceJson.getString("xmlFile");
        String pdfFile = invoiceJson.getString("pdfFile");
        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        // Example: only snapshotUrl present gives "0"; a pdfFile present gives "1". A snapshot
        // alone never counts as an original.
        String originalState =
            StringUtils.isNotEmpty(ofdFile) || StringUtils.isNotEmpty(pdfFile) || StringUtils.isNotEmpty(xmlFile) ? "1"
                : "0";
        // 优先保存的附件类型，4 > 1 > 9 （ofd pdf xml）
        String fileType = "2";
        // 下载xml压缩包，解压后上传
        if (StringUtils.isNotEmpty(xmlFile)) {
            // A failed download marks the task "0" and returns before anything is saved, so
            // earlier files are not stored either.
            Pair<String, byte[]> fileBytePair = FileUtils.downLoadFileToByte(xmlFile, serialNo + "_zip");
            if (fileBytePair == null || fileBytePair.getRight() == null) {
                data.set("sync_status", "0");
                return;
            }
            // Only the XML content of the archive is used, keyed by entry.
            Map<String, String> zipFileMap = ZipExtractUtil.extractFileForXml(fileBytePair.getRight());
            if (CollectionUtils.isEmpty(zipFileMap)) {
                LOGGER.info("{}-zip为空", xmlFile);
                data.set("sync_status", "0");
                return;
            } else {
                String xmlUrl = "";
                // Every entry would upload under the same name, so the loop stops at the first
                // non-empty entry that uploads.
                String fileName = serialNo + "_xml" + '.' + "xml";
                for (Map.Entry<String, String> entry : zipFileMap.entrySet()) {
                    String xmlStr = entry.getValue();
                    if (StringUtils.isEmpty(xmlStr)) {
                        continue;
                    }
                    // The XML text is encoded as UTF-8 for the upload stream.
                    try (ByteArrayInputStream xbrlStream = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));) {
                        xmlUrl = FileUploadUtils.upload(
                            FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName, xbrlStream);
                        break;
                    } catch (Exception e) {
                        LOGGER.error("处理xml文件识别:" + xmlFile, e);
                        // An upload failure for one entry is logged and the next entry is tried.
                        continue;
                    }
                }
                // An empty URL here means no entry could be uploaded, so the task fails.
                if (StringUtils.isEmpty(xmlUrl)) {
                    data.set("sync_status", "0");
                    return;
                } else {
                    // For electric invoices tax_xml_url is always set; xml_url is filled only when
                    // there is no original yet, through setElecPersonFile.
                    if (electricFlag) {
                        fileIdDynamicObject.set("tax_xml_url", xmlUrl);
                        if ("0".equals(originalStateElectric)) {
                            // 电票未有原件时同步设置附件字段
                            setElecPersonFile(xmlUrl, fileIdDynamicObject, "xml_url", genFlag);
                        }
                    } else {
                        fileIdDynamicObject.set("xml_url", xmlUrl);
                    }
                    // XML has the lowest priority; a later PDF or OFD success overwrites this
                    // type.
                    fileType = "9";
                }
                
            }
        }
        // 下载快照文件
        if (StringUtils.isNotEmpty(snapshotUrl)) {
            // The snapshot is re-hosted but never changes fileType or originalState.
            snapshotUrl = FileUtils.downLoadAndUpload(snapshotUrl, serialNo + "_snap");
            if (StringUtils.isEmpty(snapshotUrl)) {
                data.set("sync_status", "0");
                return;
            } else {
                if (electricFlag) {
                    if ("0".equals(originalStateElectric)) {
                        setElecPersonFile(snapshotUrl, fileIdDynamicObject, "snapshot_url", genFlag);
                    }
                } else {
                    fileIdDynamicObject.set("snapshot_url", snapshotUrl);
                }
            }
        } 
        // Processed after XML, so a successful PDF replaces type "9" with "1".
        if (StringUtils.isNotEmpty(pdfFile)) {
            pdfFile = FileUtils.downLoadAndUpload(pdfFile, serialNo + "_pdf");
            if (StringUtils.isEmpty(pdfFile)) {
                data.set("sync_status", "0");
                return;
            } else {
                if (electricFlag) {
                    fileIdDynamicObject.set("tax_pdf_url", pdfFile);
                    if ("0".equals(originalStateElectric)) {
                        setElecPersonFile(pdfFile, fileIdDynamicObject, "pdf_url", genFlag);
                    }
                } else {
                    fileIdDynamicObject.set("pdf_url", pdfFile);
                }
                fileType = "1";
            }
        } 
        // Processed last, so OFD wins: example, XML, PDF and OFD all present gives fileType "4".
        if (StringUtils.isNotEmpty(ofdFile)) {
            ofdFile = FileUtils.downLoadAndUpload(ofdFile, serialNo + "_ofd");
            if (StringUtils.isEmpty(ofdFile)) {
                data.set("sync_status", "0");
                return;
            } else {
                if (electricFlag) {
                    fileIdDynamicObject.set("tax_ofd_url", ofdFile);
                    if ("0".equals(originalStateElectric)) {
                        setElecPersonFile(ofdFile, fileIdDynamicObject, "ofd_url", genFlag);
                    }
                } else {
                    fileIdDynamicObject.set("ofd_url", ofdFile);
                }
                // Last writer wins for fileType, giving the priority OFD, then PDF, then XML.
                fileType = "4";
            }
        } 
        // Reflects only what this download delivered, replacing the record's previous state.
        fileIdDynamicObject.set("original_state", originalState);
        // With originals the type is overwritten; without, the default "2" is written only into an
        // empty original_type, so an existing type is kept.
        if ("1".equals(originalState)) {
            fileIdDynamicObject.set("original_type", fileType);
        } else {
            if (StringUtils.isEmpty(fileIdDynamicObject.getString("original_type"))) {
                fileIdDynamicObject.set("original_type", fileType);
            }
        }
        // 影像返回字段 rotation_angle pixel region 设置为空
        fileIdDynamicObject.set("rotation_angle", null);
        // Together with rotation_angle just above, image-recognition results are cleared because
        // they belonged to the previous file.
        fileIdDynamicObject.set("region", null);
        fileIdDynamicObject.set("pixel", null);

        // 是否需要签名标识
        String needSign = "0";
        // 电票未有原件时，根据系统参数确定
        if ("0".equals(originalStateElectric) && electricFlag) {
            // Only electric invoices without an original consult the setting, using the org stored
            // on the invoice; an org of 0 keeps needSign at "0".
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(serialObject.get("org"));
            if (orgId > 0) {
                // tax_file_auto_sign decides whether the main record is marked as holding an
                // original.
                needSign = SysParamUtil.getSysParamByOrgId(orgId, "tax_file_auto_sign") ? "1" : "0";
            }
        }

        // 更新附件关联表和发票主表
        try (TXHandle h = TX.required()) {
            // Attachment and main record are saved in one transaction; a failure rolls back both
            // and rethrows to dealSingle.
            try {
                SaveServiceHelper.save(new DynamicObject[] {fileIdDynamicObject});
                // 电票按签名标识更新主表原件状态
                originalState = electricFlag ? needSign : originalState;
                // For electric invoices the main record follows needSign, not file presence:
                // example, a PDF was fetched but tax_file_auto_sign is off, so rim_invoice is left
                // unchanged.
                if ("1".equals(originalState)) {
                    // 更新原件状态 为电子
                    DynamicObject mainDynamicObject = BusinessDataServiceHelper
                        .loadSingle(serialObject.get("id"), "rim_invoice");
                    // The main record is reloaded by id because serialObject holds only a few
                    // fields.
                    mainDynamicObject.set("original_state", originalState);
                    mainDynamicObject.set("original_time", new Date());
                    mainDynamicObject.set("modifytime", new Date());
                    // 设置主表发票信息
                    service.setMainInvoiceInfo(mainDynamicObject);
                    // setMainInvoiceInfo runs before the save so derived main-record fields match
                    // the new original state.
                    SaveServiceHelper.save(new DynamicObject[] {mainDynamicObject});
                }
                // 返回综合查询id
                data.set("fpy_serial_no", serialNo);
                // 更新任务为成功
                data.set("sync_status", "1");
            } catch (Throwable e) {
                LOGGER.error("保存发票文件报错", e);
                // Rollback covers the attachment save too; the exception reaches dealSingle's
                // catch block.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 设置电子发票附件字段，仅在字段为空或 genFlag 为 true 且文件路径非空时设置
     */
    private void setElecPersonFile(String filePath, DynamicObject fileIdDynamicObject, String propertyName,
                                   boolean genFlag) {
        // Example: pdf_url already set and genFlag false keeps the old value; genFlag true or an
        // empty pdf_url takes the new path. A blank path never overwrites.
        if ((StringUtils.isBlank(fileIdDynamicObject.getString(propertyName)) || genFlag)
                && !StringUtils.isBlank(filePath)) {
            fileIdDynamicObject.set(propertyName, filePath);
        }
    }

    /**
     * 处理发票完整数据
     *
     * @param data 任务内容
     * @param dataType 任务类型
     * @param invoiceType 发票类型
     * @param invoiceJson 发票数据
     * @param service 服务
     */
    private void handleCompleteInvoice(DynamicObject data, String dataType, Long invoiceType, JSONObject invoiceJson,
        InvoiceSaveService service) {
        // The downloaded check status is kept when present.
        String checkStatus = invoiceJson.getString("checkStatus");
        // 查验状态为空时默认为成功状态
        if (StringUtils.isEmpty(checkStatus)) {
            // Missing status defaults to "1" before any saving, so the stored invoice is never
            // left without one.
            checkStatus = "1";
        }
        invoiceJson.put("checkStatus", checkStatus);
        // Cached check data for this invoice is dropped before saving.
        DeductionUtils.deleteCheckCache(invoiceJson, invoiceType);
        // 判断是否为销货清单
        if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
            // 根据查验和扫描信息判断是否为销货清单
            RecognitionCheckHelper.markSaleListByCheckResult(invoiceJson);
        }
        // 全税种下载的发票需要保存到对应的发票表中
        String serialNo = DeductionDownService.handleTaxFullInvoice(service, invoiceJson);
        // 非全税种发票数据保存
        if (StringUtils.isEmpty(serialNo)) {
            // 保存发票不覆盖组织
            service.notOverrideOrg(invoiceJson);
            // 完整信息 不需要增加用户和发票关系
            invoiceJson.put("needUserRelation", "0");
            // Reached only when handleTaxFullInvoice returned no serial number; the save keeps the
            // existing org and adds no user relation.
            InvoiceSaveResult saveResult = service.save(invoiceJson);
            // The serial number from either path feeds the sale-list handling and the task row.
            serialNo = saveResult.getSerialNo();
        }
        // 缓存主单据，用于后续可能对于销货清单识别处理使用
        invoiceJson.put("serialNo", serialNo);
        // 为销货清单时，处理销货清单和销项发票关系
        String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
        // markSaleListByCheckResult above may set isSaleListInvoice; when it is "1", the sale list
        // is linked using the serialNo just stored.
        if ("1".equals(isSaleListInvoice)) {
            RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
            // 处理销货清单发票关联关系
            recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
        }
        // 设置综合查询id
        data.set("fpy_serial_no", serialNo);
        // 类型3置成功
        if ("3".equals(dataType)) {
            // Only type 3 ends as successful; type 2 stays at "0" even though the invoice was
            // saved.
            data.set("sync_status", "1");
        } else {
            // 其他置为待更新
            data.set("sync_status", "0");
        }

    }

    /**
     * 处理发票头数据 非勾选保存时，对于下载发票是否存在，不存在则只存头，若存在也不需要进行完整更新
     *
     * @param requestContext 上下文
     * @param data 任务数据
     * @param invoiceType 发票类型
     * @param orgId 组织
     * @param invoiceJson invoicejson
     * @param service 服务
     */
    private void handleHeaderInvoice(RequestContext requestContext, DynamicObject data, Long invoiceType, Long orgId,
        JSONObject invoiceJson, InvoiceSaveService service) {
        // The flag lets checkInvoice treat header-only air electronic invoices specially.
        invoiceJson.put("headerDownFlag", "1");
        // The pair's left side says whether the invoice already exists; the right side is its
        // serial number.
        Pair<Boolean, String> updatePair = DeductionDownService.isUpdateDownInvoice(service, invoiceType, invoiceJson);
        // inputHeader and inputInit sources never trigger a check.
        String downResource = invoiceJson.getString("downResource");
        // 如果数据已经存在，则不需要走查验逻辑，直接同步成功即可
        if (!"inputHeader".equals(downResource) && !"inputInit".equals(downResource)) {
            // Existing invoice from another source: recorded as successful with its serial number,
            // without checking or saving.
            if (updatePair.getLeft()) {
                data.set("sync_status", "1");
                data.set("fpy_serial_no", updatePair.getRight());
            } else {
                // New invoice from another source: checkInvoice decides on checking, saving and
                // the final status.
                checkInvoice(requestContext, data, invoiceType, orgId, invoiceJson, service);
            }
        } else {
            // 进项初始化仅在fpy表存在时标记不更新数据，不存在只保存头数据
            if (updatePair.getLeft()) {
                // Initialisation data that already exists is not updated, only linked to the task.
                data.set("fpy_serial_no", updatePair.getRight());
            } else {
                // 只存储头数据
                invoiceJson.put("delete", "2");
                // delete "2" is passed to the save service for a header-only record.
                InvoiceSaveResult saveResult = service.save(invoiceJson);
                data.set("fpy_serial_no", saveResult.getSerialNo());
            }
            // Both initialisation cases end as successful.
            data.set("sync_status", "1");
        }
    }

    /**
     * 发票校验，不用查验逻辑和过路费特殊处理
     *
     * @param requestContext 上下文
     * @param data 任务数据
     * @param invoiceType 发票类型
     * @param orgId 组织id
     * @param invoiceJson 下载发票数据
     * @param service 服务
     */
    private void checkInvoice(RequestContext requestContext, DynamicObject data, Long invoiceType, Long orgId,
        JSONObject invoiceJson, InvoiceSaveService service) {

        // 获取当前配置的下载发票查验配置文件 0-不查验，1-上送查验 2 只存储，不上送查验
        String cacheKey = "down_check_config_key" + orgId;
        // One cache entry per org; example, org 100 uses key down_check_config_key100.
        String isCheck = CacheHelper.get(cacheKey);
        // 缓存缺失重新查询
        if (StringUtils.isEmpty(isCheck)) {
            // cacheConfig is inherited; its right side is the org's own check setting, possibly
            // empty.
            Pair<Long, String> configPair = cacheConfig(null, orgId);
            isCheck = configPair.getRight();
            // 组织未配置时取全局配置
            if (StringUtils.isEmpty(isCheck)) {
                // An org without its own setting falls back to the global down_invoice_check
                // value.
                String invoiceCheck =
                    RimConfigUtils.getConfig("rim_deduction", "down_invoice_check");
                // An absent or empty global value becomes "1", so checking is the default.
                isCheck = Optional.ofNullable(invoiceCheck)
                    .filter(org.apache.commons.lang3.StringUtils::isNotEmpty).orElse("1");
                // 同步本地缓存，根据下载查验配置查验过期时间设置缓存时长
                int hours =
                    InvoiceDownloadConstant.getPageSizeFromConfig(15, "check_config_mins");
                // The config value, 15 when absent, is multiplied by 60 for the cache duration; in
                // this method the cache is written only on this global-fallback path.
                CacheHelper.put(cacheKey, isCheck, hours * 60);
            }
        }
        // When this is "1", unchecked or failed invoices are not saved at all.
        String isNotSave =
            RimConfigUtils.getConfig("rim_deduction", "not_down_uncheck_save");
        // A null invoice type counts as not ordinary instead of being passed to the enum helper.
        boolean isOrdinaryInvoice = invoiceType != null ? InputInvoiceTypeEnum.isOrdinaryInvoice(invoiceType) : false;
        // Ordinary invoices, and any config other than 1, skip the remote check and are saved
        // with checkStatus "3" unless not_down_uncheck_save is "1".
        if (!"1".equals(isCheck) || isOrdinaryInvoice) {
            // In this method "3" marks an invoice saved without a check and "2" one whose check
            // failed.
            invoiceJson.put("checkStatus", "3");
            // 默认情况下不查验数据不落库
            if (!"1".equals(isNotSave)) {
                // 判断是否为销货清单
                if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                    // 根据查验和扫描信息判断是否为销货清单
                    RecognitionCheckHelper.markSaleListByCheckResult(invoiceJson);
                }
                // 非勾选情况下，用户和发票关系表只在用户导入情况下维护
                invoiceJson.put("needUserRelation", "0");
                // Saved from the downloaded JSON as is, without calling the check service.
                InvoiceSaveResult saveResult2 = service.save(invoiceJson);
                // 缓存主单据id，用于后续可能对于销货清单识别处理使用
                invoiceJson.put("serialNo", saveResult2.getSerialNo());
                // 为销货清单时，处理销货清单和销项发票关系
                String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                if ("1".equals(isSaleListInvoice)) {
                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                    // 处理销货清单发票关联关系
                    recognitionCheckHelper.dealInvoiceAttachRelation(invoiceJson);
                }
                // fpy_serial_no is set only when saved; with not_down_uncheck_save "1" the task
                // still succeeds but has no serial number.
                data.set("fpy_serial_no", saveResult2.getSerialNo());
            }
            // This path always succeeds, whether or not anything was saved.
            data.set("sync_status", "1");
        } else {
            // From here isCheck is "1" and the type is not ordinary.
            String invoiceCode = invoiceJson.getString("invoiceCode");
            String invoiceNo = invoiceJson.getString("invoiceNo");
            // 过路费和海关缴款书不查验
            if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                // 默认情况下不查验数据不落库
                if (!"1".equals(isNotSave)) {
                    // Toll and customs invoices follow the same save rule as unchecked ones but
                    // skip the check service.
                    invoiceJson.put("checkStatus", "3");
                    InvoiceSaveResult saveTollResult = service.save(invoiceJson);
                    data.set("fpy_serial_no", saveTollResult.getSerialNo());
                }
                // Toll and customs invoices are not checked and are left at "0" here. In the tally
                // they are counted as successful anyway.
                data.set("sync_status", "0");
            } else {
                // The check request uses the downloaded date, amount and check code as its keys.
                Date invoiceDate = invoiceJson.getDate("invoiceDate");
                BigDecimal invoiceAmount = invoiceJson.getBigDecimal("invoiceAmount");
                // For some types the total including tax replaces the pre-tax amount in the
                // request.
                if (InputInvoiceTypeEnum.needReplaceAmountType(invoiceType)) {
                    invoiceAmount = invoiceJson.getBigDecimal("totalAmount");
                }
                String checkCode = invoiceJson.getString("checkCode");
                // 组装查验请求
                CheckParam checkParam =
                    new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceDate, invoiceAmount, checkCode, null);
                // The extra map passes the org, its tax number and the current user id along with
                // the request.
                Map<String, Object> extMap = Maps.newHashMap();
                extMap.put("orgId", orgId);
                // The tax number is taken from the org, not from the buyer's tax number in the
                // JSON.
                String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                extMap.put("taxNo", taxNo);
                extMap.put("eid", requestContext.getUserId());
                checkParam.setExtMap(extMap);
                // 查验
                CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
                // "0000" is the only error code treated as a successful check.
                if ("0000".equals(checkResult.getErrcode())) {
                    // The result object is serialised and parsed back, giving a mutable JSONObject
                    // copy to adjust and save.
                    Object invoiceEntity = checkResult.getData();
                    String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                    JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);
                    String checkStatus = invoiceData.getString("checkStatus");
                    // A check result without a status is stored as "1".
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus)) {
                        invoiceData.put("checkStatus", "1");
                    }
                    // Field names are normalised before the downloaded fields are merged in.
                    ConvertFieldUtil.getStandardInvoice(invoiceData);
                    // 设置发票的扩展属性
                    InvoiceDownService downService =
                        new InOutputInvoiceDownServiceImpl();
                    // updateNewDeductData carries extra fields from the downloaded JSON into the
                    // checked data.
                    downService.updateNewDeductData(invoiceData, invoiceJson);

                    // 航空电子票特殊处理, 同步关键要素(号码、日期、金额、状态等)
                    if ("1".equals(invoiceJson.getString("headerDownFlag"))
                        && InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                        // 【航空电子发票】价税合计处理
                        if (StringUtils.isBlank(invoiceJson.getString("totalAmount"))
                            && StringUtils.isNotBlank(invoiceJson.getString("invoiceAmount"))
                            && StringUtils.isNotBlank(invoiceJson.getString("totalTaxAmount"))) {
                            // Only when totalAmount is blank and both parts are present; a value
                            // that cannot be parsed is logged and totalAmount stays blank.
                            try {
                                // Example: invoiceAmount "100.00" plus totalTaxAmount "13.00"
                                // gives totalAmount "113.00".
                                BigDecimal totalAmount =
                                    BigDecimalUtil.transDecimal(invoiceJson.getString("invoiceAmount"))
                                        .add(BigDecimalUtil.transDecimal(invoiceJson.getString("totalTaxAmount")));
                                invoiceJson.put("totalAmount", String.valueOf(totalAmount));
                            } catch (NumberFormatException e) {
                                LOGGER.info("类型转换异常，{}", e);
                            }
                        }
                        // 同步关键要素字段
                        CommonUtils.copyData(invoiceData, invoiceJson, AIR_ELE_COVER_FIELDS);
                        
                        // The seller name is written under both key spellings so either reader
                        // finds it.
                        if (StringUtils.isNotBlank(invoiceJson.getString("salerName"))) {
                            invoiceData.put("salerName", invoiceJson.getString("salerName"));
                            invoiceData.put("sellerName", invoiceJson.getString("salerName"));
                        }
                    }
                    // The checked data is saved instead of the downloaded JSON, so org, tax number
                    // and user are set on it again.
                    if (service != null) {
                        invoiceData.put("org_id", orgId);
                        invoiceData.put("taxNo", TenantUtils.getTaxNoByOrgId(orgId));
                        // 增加操作人下载记录
                        invoiceData.put("rim_user", requestContext.getUserId());

                        // The collect info adjustment from dealSingle is repeated because
                        // invoiceData is a different object.
                        DeductionUtils.setTaxDownCollectInfo(invoiceData);
                        // 增加发票数据
                        if ("1".equals(isCheck)) {
                            // 非勾选情况下，用户和发票关系表只在用户导入情况下维护
                            invoiceData.put("needUserRelation", "0");
                            InvoiceSaveResult saveResult = service.save(invoiceData);
                            // 缓存主单据id，用于后续可能对于销货清单识别处理使用
                            invoiceData.put("serialNo", saveResult.getSerialNo());
                            // 为销货清单时，处理销货清单和销项发票关系
                            String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                            if ("1".equals(isSaleListInvoice)) {
                                RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                                // 处理销货清单发票关联关系
                                recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                            }
                            data.set("fpy_serial_no", saveResult.getSerialNo());
                        }
                    }
                    // Success is recorded after a good check, even when the save above does not
                    // run.
                    data.set("sync_status", "1");
                } else {
                    // 默认情况下不查验数据不落库
                    if (!"1".equals(isNotSave)) {
                        // A failed check saves the invoice as "2" unless saving is switched off;
                        // sync_status is not set, so dealSingle's retry limit decides the final
                        // state.
                        invoiceJson.put("checkStatus", "2");
                        // 非勾选情况下，用户和发票关系表只在用户导入情况下维护
                        invoiceJson.put("needUserRelation", "0");
                        InvoiceSaveResult saveResult3 = service.save(invoiceJson);
                        data.set("fpy_serial_no", saveResult3.getSerialNo());
                    }
                }
            }
        }
    }

    @Override
    public Boolean call() throws Exception {
        // The captured context is installed on this thread before any data access, because the
        // service helpers read the current context.
        RequestContext.copyAndSet(this.rc);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_down_input");
        // The row is loaded by the stored id with the rim_down_input metadata.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(this.id, mainEntityType);
        dealSingle(this.rc, data);
        // TRUE is returned whenever dealSingle returns, since it catches errors from the locked
        // section itself.
        return Boolean.TRUE;
    }
}
