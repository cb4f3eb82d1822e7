package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.impl.InvoiceHisSaveService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveService {

    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

    protected Long invoiceType;

    /**
     * Saves an unchecked invoice. It creates the uncheck, main, history and detail records for a
     * new invoice, or updates the first existing match, and returns ids, serial number and
     * invoice_info.
     */
    private InvoiceSaveResult saveUncheckInvoiceNew(JSONObject invoiceJson, String recource) {
        // Every save below shares one transaction. Any Throwable marks it for rollback and is
        // rethrown unchanged, and the handle is closed by try-with-resources afterwards.
        try (TXHandle h = TX.required()) {
            try {
                logger.info("发票save的saveUncheckInvoice：" + invoiceJson);

                long start = System.currentTimeMillis();
                setReplaceOrgFlag(invoiceJson);
                InvoiceSaveResult saveResult = new InvoiceSaveResult();
                String tenantNo = TenantUtils.getTenantNo();
                // The flag is written into the caller's json, so every helper below that receives
                // invoiceJson, and the caller, see forbid_save "1".
                if ("2".equals(invoiceJson.getString("delete"))) {
                    invoiceJson.put("forbid_save", "1");
                }
                Long orgId = getOrgId(invoiceJson);
                String userId = getOperateUser(invoiceJson);

                String serialNo = UUID.randomUUIDZero();
                boolean newFlag = false;
                String invoiceCode = invoiceJson.getString("invoiceCode");
                String invoiceNo = invoiceJson.getString("invoiceNo");
                String awsType = invoiceJson.getString("invoiceType");
                // The type is kept on the instance, so it always holds the type of the most recent
                // call.
                invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                QFilter typeFilter = new QFilter("invoice_type", "=", invoiceType);
                QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
                // Electronic invoices are matched on number alone, across all four electronic
                // types. The code condition is dropped by nulling its filter. A number already
                // stored as another electronic type therefore counts as an existing invoice.
                if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
                    invoiceCodeFilter = null;
                    typeFilter = new QFilter("invoice_type", "in", new Long[]{InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),
                            InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode(), InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode()});
                }
                QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
                // Up to 100 matching keys are fetched, but only the first loaded record is ever
                // updated. An empty result means a new invoice.
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, typeFilter}, null, 100);
                String checkDescription = CheckContant.getCheckResultDesc(invoiceJson.getString("errcode"));
                if (StringUtils.isEmpty(checkDescription) && StringUtils.isNotEmpty(invoiceJson.getString("description"))) {
                    checkDescription = invoiceJson.getString("description");
                }
                // Example: errcode " 0312 " with description "abc" gives "[0312]abc". A missing
                // errcode gives "[]" followed by the description.
                String checkResult = "[" + StringUtils.trimToEmpty(invoiceJson.getString("errcode")) + "]" + checkDescription;

                String file_name = invoiceJson.getString("fileName");
                // Only the last 50 characters are kept, so the extension survives. A 60-character
                // name keeps characters 10 to 59.
                if (StringUtils.isNotEmpty(file_name) && file_name.length() > 50) {
                    file_name = file_name.substring(file_name.length() - 50);
                }
                // Limits the stored check result to 300 characters. The call is null-safe.
                checkResult = StringUtils.substring(checkResult, 0, 300);

                InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();

                if (CollectionUtils.isEmpty(idList)) {

                    logger.info("新票，代码：{} 号码：{}  类型：{}", invoiceCode, invoiceNo, invoiceType);

                    newFlag = true;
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

                    // A missing checkStatus defaults to "2". The existing-invoice branch always
                    // writes "2" to the uncheck record.
                    if (StringUtils.isEmpty(checkStatus)) {
                        checkStatus = "2";
                    }
                    invoiceDynamicObject.set("check_status", checkStatus);
                    invoiceDynamicObject.set("resource", recource);
                    invoiceDynamicObject.set("collect_type", invoiceJson.getString("collect_type"));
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
                    // Input "2" is stored as "1". Otherwise "0" is written only when the field is
                    // unset, so a stored "1" is kept.
                    if ("2".equals(invoiceJson.getString("isRevise"))) {
                        invoiceDynamicObject.set("is_revise", "1");
                    } else if (invoiceDynamicObject.get("is_revise") == null) {
                        invoiceDynamicObject.set("is_revise", "0");
                    }
                    String page_no = invoiceJson.getString("fileIndex");
                    // fileIndex is checked as a string but stored as an integer. A non-numeric
                    // value makes getInteger fail, which rolls the whole save back.
                    if (StringUtils.isNotEmpty(page_no)) {
                        invoiceDynamicObject.set("page_no", invoiceJson.getInteger("fileIndex"));
                    }
                    setDeductionFieldValue(invoiceType, invoiceDynamicObject, invoiceJson);
                    setMainInvoiceInfo(invoiceDynamicObject);

                    String invoice_info = invoiceDynamicObject.getString("invoice_info");
                    String originalState = invoiceJson.getString("originalState");
                    // This must follow setMainInvoiceInfo, which builds invoice_info. Every
                    // occurrence of "or_0" is replaced by "or_1".
                    if (StringUtils.isNotEmpty(invoice_info) && "1".equals(originalState)) {
                        invoice_info = invoice_info.replaceAll("or_0", "or_1");
                        invoiceDynamicObject.set("invoice_info", invoice_info);
                    }

                    Map<String, String> oldMap = InvoiceHisSaveService.dynamicObjectToMap(invoiceDynamicObject);
                    List<DynamicObject> hisList = InvoiceHisSaveService.createDynamicObject(oldMap, invoiceDynamicObject);

                    DynamicObject mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
                    mainDynamicObject.set("tenant_no", tenantNo);
                    // setOrgAndTaxOrg runs first, so the org it may set is always replaced by
                    // orgId on the next line.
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
                    // Marked complete unless the input says it is a sale-list invoice.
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

                    if (isAllowSave(invoiceJson)) {
                        setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainDynamicObject, needUserRelation(invoiceJson));
                    }

                    setMainFieldValue(invoiceJson, mainDynamicObject);
                    mainDynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));

                    Map<String, String> oldMap1 = null;
                    // The id is generated before saving so that it is already present in the
                    // history snapshot and in the result set just below.
                    if (checkIdIsNull(mainDynamicObject.getPkValue())) {
                        mainDynamicObject.set("id", ORM.create().genLongId(mainDynamicObject.getDataEntityType().getName()));
                        oldMap1 = InvoiceHisSaveService.dynamicObjectToMap(mainDynamicObject);

                    } else {
                        oldMap1 = InvoiceHisSaveService.dynamicObjectToMap(mainDynamicObject);
                    }

                    // Deduction fields must be set before expense_status and transport_deduction
                    // are copied back into invoiceJson. The deduction flag helpers that follow
                    // receive that updated json.
                    setDeductionFieldValue(invoiceType, mainDynamicObject, invoiceJson);
                    String expense_status = mainDynamicObject.getString("expense_status");
                    invoiceJson.put("expenseStatus", expense_status);
                    invoiceJson.put("transportDeduction", mainDynamicObject.getString("transport_deduction"));
                    setPersonInvoiceDeductionFlag(mainDynamicObject);
                    setDeductionFlag(invoiceJson, mainDynamicObject);

                    // invoice_info is rebuilt after the deduction flags, so it reflects them. The
                    // result is copied into invoiceJson, and the uncheck record and the caller
                    // read it from there.
                    mainDynamicObject.set("modifytime", new Date());
                    setMainInvoiceInfo(mainDynamicObject);
                    invoiceJson.put("invoice_info", mainDynamicObject.getString("invoice_info"));
                    saveResult.setMainId(mainDynamicObject.get("id"));
                    saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
                    hisList.addAll(InvoiceHisSaveService.createDynamicObject(oldMap1, mainDynamicObject));

                    String snapshotUrl = invoiceJson.getString("snapshotUrl");
                    boolean createGen = false;
                    String xmlUrl = invoiceJson.getString("xmlUrl");

                    // In this branch a missing snapshot alone queues a generation job, even when
                    // synConvert is true.
                    if (StringUtils.isEmpty(snapshotUrl)) {
                        createGen = true;
                    }
                    // When synConvert is true, no file is fetched here. The download is started
                    // once at the end of the method instead.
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
                    if (createGen || (StringUtils.isEmpty(snapshotUrl) && StringUtils.isEmpty(xmlUrl))) {
                        FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_GEN);
                        service.insert(serialNo, invoiceJson);
                    }

                    setDiscountInfo(invoiceType, invoiceJson, mainDynamicObject);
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
                    // Stored on the uncheck record as
                    // {"detail":{...},"file":{...},"fileType":...}. Field values are taken from
                    // the detail object and file values from the input json.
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
                    // This overwrites the invoice_info set on the uncheck record above, including
                    // any or_0 to or_1 replacement, with the main record's value. The new-invoice
                    // branch therefore stores the same invoice_info on both rows.
                    invoiceDynamicObject.set("invoice_info", mainDynamicObject.getString("invoice_info"));
                    JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
                    // With an invoiceFiles array, the file type is derived from the whole json
                    // instead of from fileName.
                    if (invoiceFiles == null) {
                        setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, FileUtils.getFileType(invoiceJson.getString("fileName")));
                    } else {
                        setExtInfo(mainDynamicObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, FileUtils.getFileType(invoiceJson));
                    }
                    // 保存前的扩展处理
                    ekService.beforeSave(mainDynamicObject, invoiceObject, invoiceJson);

                    // Save order is main, history, uncheck, then detail. All of it runs in the one
                    // transaction, so a failure in any save undoes the others.
                    SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                    SaveServiceHelper.save(hisList.toArray(new DynamicObject[hisList.size()]));
                    SaveServiceHelper.save(new DynamicObject[]{invoiceDynamicObject});
                    SaveServiceHelper.save(new DynamicObject[]{invoiceObject});

                    // The uncheck and detail ids are read only after their saves. The main id was
                    // preassigned and is set again here unchanged.
                    saveResult.setUnCheckId(invoiceDynamicObject.get("id"));
                    saveResult.setInvoiceEntity(invoiceObject.getDynamicObjectType().getName());
                    saveResult.setMainId(mainDynamicObject.get("id"));
                    saveResult.setInvoiceId(invoiceObject.get("id"));
                } else {
                    DynamicObject[] mainDynamicObjectsTemp = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                    DynamicObject mainInvoice = mainDynamicObjectsTemp[0];
                    String isSaleListInvoice = invoiceJson.getString("isSaleListInvoice");
                    String salelist_complete = mainInvoice.getString("salelist_complete");
                    // salelist_complete is only filled when empty and is never cleared here.
                    if(StringUtils.isEmpty(salelist_complete)&&!"1".equals(isSaleListInvoice)){
                        mainInvoice.set("salelist_complete","1");
                    }
                    // The existing serial number replaces the one generated at the top. The
                    // uncheck lookup, file jobs, history and the returned result all use the
                    // stored serial, so one invoice keeps one serial across repeated saves.
                    serialNo = mainInvoice.getString("serial_no");

                    if (isAllowSave(invoiceJson)) {
                        setUserAndOrg(userId, String.valueOf(orgId), getRimUser(invoiceJson), mainInvoice, needUserRelation(invoiceJson));
                    }

                    Map<String, String> oldMap = InvoiceHisSaveService.dynamicObjectToMap(mainInvoice);
                    List<DynamicObject> hisList = InvoiceHisSaveService.createDynamicObject(oldMap, mainInvoice);


                    QFilter serialNoFilter = new QFilter("serial_no", "=", mainInvoice.getString("serial_no"));
                    List<Object> uncheckIdList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_uncheck", new QFilter[]{tenantFilter, serialNoFilter}, null, 100);

                    DynamicObject uncheckInvoice = null;
                    // With no uncheck record for this serial, a new one is created. Otherwise the
                    // first match is reused.
                    if (CollectionUtils.isEmpty(uncheckIdList)) {
                        uncheckInvoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");

                    } else {
                        DynamicObject[] uncheckDynamicObjectsTemp = BusinessDataServiceHelper.load(uncheckIdList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
                        uncheckInvoice = uncheckDynamicObjectsTemp[0];
                    }
                    uncheckInvoice.set("tenant_no", tenantNo);
                    // The org on an existing record is replaced only when overrideOrg allows it.
                    // The same check guards the main record below.
                    if (overrideOrg(uncheckInvoice, invoiceJson)) {
                        uncheckInvoice.set("org", orgId);
                    }
                    uncheckInvoice.set("creater", userId);
                    uncheckInvoice.set("serial_no", serialNo);
                    uncheckInvoice.set("invoice_type", invoiceType);
                    uncheckInvoice.set("invoice_code", invoiceCode);
                    uncheckInvoice.set("invoice_no", invoiceNo);
                    // In this branch an air electronic invoice takes its date from issueDate. The
                    // new-invoice branch always uses invoiceDate.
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
                    // The uncheck record copies the main record's expense status whenever one is
                    // set.
                    if (!StringUtils.isEmpty(mainInvoice.getString("expense_status"))) {
                        uncheckInvoice.set("expense_status", mainInvoice.getString("expense_status"));
                    }
                    uncheckInvoice.set("check_result", checkResult);
                    uncheckInvoice.set("check_status", "2");
                    uncheckInvoice.set("resource", recource);
                    uncheckInvoice.set("collect_type", invoiceJson.getString("collect_type"));
                    setDelete(invoiceJson, uncheckInvoice, null);
                    uncheckInvoice.set("update_time", new Date());
                    // create_time is kept on a reused record and set only on a new one.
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

                    // This changes the main record in memory before the canModify check. It is
                    // persisted only if the main save below runs.
                    setMainFieldValue(invoiceJson, mainInvoice);
                    String invoice_info = uncheckInvoice.getString("invoice_info");
                    String originalState = invoiceJson.getString("originalState");
                    if (StringUtils.isNotEmpty(invoice_info) && "1".equals(originalState)) {
                        invoice_info = invoice_info.replaceAll("or_0", "or_1");
                        uncheckInvoice.set("invoice_info", invoice_info);
                    }

                    String snapshotUrl = invoiceJson.getString("snapshotUrl");
                    String xmlUrl = invoiceJson.getString("xmlUrl");
                    // When the main record is already check_status "1", no file download or
                    // generation is started here. The main and detail objects are also not saved
                    // further down, so the uncheck record and history are the only writes.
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
                        // This differs from the new-invoice branch. Here createGen can only become
                        // true when synConvert returns false. With synConvert true, an xml URL and
                        // no snapshot, no generation job is queued.
                        if (createGen || (StringUtils.isEmpty(snapshotUrl) && StringUtils.isEmpty(xmlUrl))) {
                            FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_GEN);
                            service.insert(serialNo, invoiceJson);
                        }
                    }

                    String expenseStatus = mainInvoice.getString("expense_status");
                    // Expense status comes from the stored record. When canModify refuses, this
                    // returns before any save in this branch, so the uncheck record, main record,
                    // detail object and history built above are never persisted. afterSave and
                    // InvoiceLog are also skipped. File handling above has already run by this
                    // point.
                    if (!canModify(expenseStatus, invoiceJson)) {
                        logger.info("已用发票不能修改serialno：{}", mainInvoice.getString("serial_no"));
                        return dbResult(mainInvoice, invoiceJson, true);
                    }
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
                    if (StringUtils.isEmpty(mainInvoice.getString("expense_status"))){
                        mainInvoice.set("expense_status", "1");
                    }
                    mainInvoice.set("check_result", checkResult);
                    mainInvoice.set("resource", recource);
                    // Only this branch passes a date to setDelete.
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

                    setEtaxInvoiceNo(invoiceJson, mainInvoice);
                    setSourceAndRiskLevel(invoiceJson, mainInvoice);
                    setPersonInvoiceDeductionFlag(mainInvoice);
                    setDeductionFlag(invoiceJson, mainInvoice);
                    setDeductionFieldValue(invoiceType, mainInvoice, invoiceJson);
                    setInvoiceStatusTaxImport(mainInvoice, invoiceJson);
                    setMainInvoiceInfo(mainInvoice);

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

                    // The uncheck record is saved before its history snapshot is taken, so the
                    // snapshot includes the id assigned by the save.
                    SaveServiceHelper.save(new DynamicObject[]{uncheckInvoice});
                    saveResult.setUnCheckId(uncheckInvoice.get("id"));
                    Map<String, String> oldMap1 = InvoiceHisSaveService.dynamicObjectToMap(uncheckInvoice);
                    hisList.addAll(InvoiceHisSaveService.createDynamicObject(oldMap1, uncheckInvoice));
                    // Main and detail are saved only when the stored check status is not "1". In
                    // that case check_status is forced back to "2".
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
                    // In this branch the returned invoice_info comes from the uncheck record,
                    // including any or_1 replacement.
                    invoiceJson.put("invoice_info", uncheckInvoice.getString("invoice_info"));
                    saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
                    saveResult.setMainId(mainInvoice.get("id"));
                    saveResult.setInvoiceId(invoiceObject.get("id"));
                    // History for both records is saved last, after the main and detail saves.
                    SaveServiceHelper.save(hisList.toArray(new DynamicObject[hisList.size()]));

                }
                saveResult.setSerialNo(serialNo);
                saveResult.setNewFlag(newFlag);
                saveResult.setTenantNo(tenantNo);
                saveResult.setInvoiceType(invoiceType);
                // The serial number is written back so the caller and afterSave can read it from
                // invoiceJson.
                invoiceJson.put("serialNo", serialNo);
                saveResult.setInvoiceInfo(invoiceJson.getString("invoice_info"));
                saveResult.setInvoiceJson(invoiceJson);
                // afterSave still runs inside the transaction, so an exception it throws rolls
                // back every save made above.
                ekService.afterSave(saveResult);
                logger.info(invoiceJson.getString("fileName") + "第" + invoiceJson.getString("fileIndex") + "页，InvoiceSaveService.saveUncheckInvoice统计信息:" + serialNo + ",耗时：" + (System.currentTimeMillis() - start));
                InvoiceLog.insert("save", serialNo, "未查验", orgId, invoiceJson.getString("resource"), invoiceJson.getString("collect_type"));
                // This starts the download deferred by synConvert.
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
}
