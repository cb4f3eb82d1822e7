/*
 * Saves one invoice described by a JSON object as two linked records in one transaction: a
 * type-specific invoice entity and the shared "rim_invoice" main record, joined by tenant_no and
 * serial_no. save() finds or creates the type record, copies JSON fields into it by the entity's
 * field-format map and applies deduction fields. It then finds or creates the main record and
 * fills it the same way, computes the deduction flag and effective tax amount, builds the
 * invoice_info tag string and applies custom fields. It then runs the extension hooks, saves both
 * records and the file metadata, and logs. The invoiceType field is read by almost every method,
 * and the caller's JSON is modified in place with result keys.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class ExcelInvoiceSaveService {
    private static Log logger = LogFactory.getLog(ExcelInvoiceSaveService.class);

    /**
     * Invoice type code. It picks the target entity through InputInvoiceTypeEnum.getEntity and
     * drives most type branches; setMainInvoiceInfo fills it from the record when it is null.
     */
    protected Long invoiceType;
    /**
     * Core invoice keys that setTableField skips when isAllowEdit returns false, so a record that
     * is in use or already verified keeps these values.
     */
    private static final String[] invoiceFields = { "invoice_code", "invoice_no", "invoice_date", "check_code",
            "invoice_amount", "invoice_status", "total_tax_amount", "saler_name", "saler_tax_no", "buyer_name",
            "buyer_tax_no", "total_amount", "check_status" };

    /**
     * Keys that setTableField always skips; they are written only by setDeductionFieldValue,
     * setDeductionFlag and setEffectiveTaxAmount, so the generic copy can't bypass their defaults
     * and clearing rules.
     */
    private static final String[] deductionFields = { "deduction_flag", "deduction_purpose", "authenticate_flag",
            "select_time", "authenticate_time", "tax_period", "transport_deduction", "effective_tax_amount" };

    /**
     * The type passed here fixes the entity and the branching for every later call until
     * setInvoiceType changes it.
     */
    public ExcelInvoiceSaveService(Long invoiceType) {
        super();
        this.invoiceType = invoiceType;
    }

    /**
     * Returns the same invoiceJson it received, now with newFlag, serialNo, serial_no, invoiceId,
     * mainId, tenantNo and invoice_info added. Steps run in a fixed order: the type record must
     * exist with a serial_no before the main record is looked up by it, and the deduction flags
     * are set before setMainInvoiceInfo builds its tags.
     */
    public JSONObject save(JSONObject invoiceJson) {
        // TX.required joins the caller's transaction or opens a new one, so both entity saves, the
        // file record and the log insert commit or roll back together.
        try(TXHandle h = TX.required()) {
            try {
                long start = System.currentTimeMillis();
                // Reuses the type record of a duplicate found by checkInvoiceExist, otherwise
                // builds a new one with a fresh serial_no.
                DynamicObject invoiceObject = getInvoiceDynamicObject(invoiceJson);// 获取发票数据
                // isMain is false here, so field formats come from the type-specific entity rather
                // than rim_invoice.
                setInvoiceExcelFieldValue(invoiceJson, invoiceObject, false);

                // Deduction fields go onto the type record first; the same values go onto the main
                // record after it is filled.
                setDeductionFieldValue(invoiceType, invoiceObject, invoiceJson);

                // The main record is located through the type record's tenant_no and serial_no,
                // which is why the type record must be prepared first.
                DynamicObject mainObject = getExcelMainDynamicObject(invoiceObject, invoiceJson);// 获取主关联数据
                // Captured before any field is set: a null or zero primary key marks a main record
                // that has not been stored yet.
                Boolean newFlag = checkIdIsNull(mainObject.getPkValue());// 主表数据是否为新建
                setExcelMainFieldValue(invoiceJson, mainObject);

                // 判断销方
                DeductionConstant.searchBlacklist(mainObject.getString("saler_tax_no"));

                // Applied again after setExcelMainFieldValue, so authentication and transport
                // deduction values are not left to the generic field copy.
                setDeductionFieldValue(invoiceType, mainObject, invoiceJson);

                // Stays empty for types that are neither VAT-deductible nor transport-deductible;
                // setDeductionFlag then works only from the raw JSON values.
                JSONObject convertJson = new JSONObject();
                // 普票，专票
                if (InputInvoiceTypeEnum.canDeduction(invoiceType) || InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {

                    // 转换
                    Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObject);
                    // Both records are flattened to maps and merged so the type-specific converter
                    // sees main and detail fields together.
                    Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
                    InvoiceConvertService.putAll(mainMap, bodyMap);
                    InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
                    convertJson = convertService.convert(mainMap);

                }

                // 设置抵扣标记，并计算有效税额
                setDeductionFlag(invoiceJson, invoiceObject, convertJson);
                // The same convertJson is passed to both calls; setDeductionFlag overwrites the
                // same keys each time, so the second call sees the same inputs.
                setDeductionFlag(invoiceJson, mainObject, convertJson);
                setMainInvoiceInfo(mainObject);
                // Copies the final main-record deduction flag into the extension info, after
                // setDeductionFlag has settled it.
                InvoiceSaveService.setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
                        mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
                // Custom fields are applied after all computed values, so a custom field with the
                // same code overrides them.
                setCusFieldsValue(invoiceJson, mainObject, invoiceObject);

                // 保存前扩展
                InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
                // The extension hook can still change either record or the JSON before anything is
                // written.
                ekService.beforeSave(mainObject, invoiceObject, invoiceJson);
                // 数据脱敏处理
                InvoiceCheckUtils.enIDNum(invoiceObject);
                // The type record is saved before the main record; both saves are inside the same
                // transaction.
                SaveServiceHelper.save(new DynamicObject[] { invoiceObject });
                SaveServiceHelper.save(new DynamicObject[] { mainObject });
                // Stores or updates the rim_invoice_file row under the final serial_no; it does
                // nothing when original_type is absent.
                saveInvoiceFile(invoiceJson, invoiceObject.getString("serial_no"));

                invoiceJson.put("newFlag", newFlag);
                invoiceJson.put("serialNo", invoiceObject.getString("serial_no"));
                invoiceJson.put("serial_no", invoiceObject.getString("serial_no"));
                invoiceJson.put("invoiceId", invoiceObject.get("id"));
                invoiceJson.put("mainId", mainObject.get("id"));
                invoiceJson.put("tenantNo", invoiceObject.getString("tenant_no"));
                invoiceJson.put("invoice_info", mainObject.getString("invoice_info"));

                String serialNo = invoiceObject.getString("serial_no");

                JSONObject logInfo = new JSONObject();
                logInfo.put("mainId", mainObject.get("id"));
                logInfo.put("invId", invoiceObject.get("id"));
                logInfo.put("trace", RequestContext.get().getTraceId());
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org"));
                String resource = invoiceJson.getString("resource");
                // Writes a "save" log entry holding both ids and the request trace id, tagged with
                // the main record's org and the JSON's resource and collect_type.
                InvoiceLog.insert("save", serialNo, logInfo.toJSONString(), orgId, resource,
                        invoiceJson.getString("collect_type"));
                logger.info(
                        invoiceJson.getString("fileName") + "第" + invoiceJson.getString("fileIndex")
                                + "页，InvoiceSaveService.save统计信息:" + invoiceObject.getString("serial_no")
                                + ",耗时：" + (System.currentTimeMillis() - start));
                // Summary handed to the after-save extension; it holds the same values that were
                // written back into invoiceJson.
                InvoiceSaveResult result = new InvoiceSaveResult();
                result.setNewFlag(newFlag);
                result.setInvoiceEntity(invoiceObject.getDynamicObjectType().getName());
                result.setInvoiceType(invoiceType);
                result.setSerialNo(serialNo);
                result.setInvoiceId(invoiceObject.get("id"));
                result.setMainId(mainObject.get("id"));
                result.setTenantNo(invoiceObject.getString("tenant_no"));
                result.setInvoiceInfo(mainObject.getString("invoice_info"));

                // Runs inside the transaction, so an exception here also rolls back both saves.
                ekService.afterSave(result);
                return invoiceJson;
            } catch (Throwable e) {
                // Any failure, including errors from extensions, marks the whole transaction for
                // rollback and is rethrown unchanged.
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Applies the optional CustomFieldValue object to the main record and then to the type record.
     * One cache is shared by both passes, so a basedata value already resolved for the main record
     * is not queried again for the type record.
     */
    private void setCusFieldsValue(JSONObject invoiceJson, DynamicObject mainObject, DynamicObject invoiceObject) {
        JSONObject customFieldValue = invoiceJson.getJSONObject("CustomFieldValue");
        if (customFieldValue != null) {
            Map<String, Object> cacheMap = new HashMap<>(8);
            // Property types are read from the entity metadata so each custom value can be
            // converted to the kind the field expects.
            MainEntityType mainEntityType1 = EntityMetadataCache.getDataEntityType(mainObject.getDynamicObjectType().getName());
            setCusFieldField(mainObject, customFieldValue, mainEntityType1, cacheMap);
            MainEntityType mainEntityType2 = EntityMetadataCache.getDataEntityType(invoiceObject.getDynamicObjectType().getName());
            setCusFieldField(invoiceObject, customFieldValue, mainEntityType2, cacheMap);

        }
    }

    /**
     * Each key is a field code or "field.lookupField". For a basedata field the value is resolved
     * to a primary key: with the key "supplier.number" and the value "S01", the base entity is
     * searched where number equals S01. With the plain key "supplier" and the value 42, it is
     * searched by id 42. Boolean, date and decimal fields are converted; other known fields get
     * the value as text. Keys not found on the entity are ignored.
     */
    private void setCusFieldField(DynamicObject object, Map<String, Object> excelvalMap, MainEntityType mainEntityType, Map<String, Object> valCache) {
        if (excelvalMap != null && !excelvalMap.isEmpty()) {
            for (Map.Entry<String, Object> excel : excelvalMap.entrySet()) {
                Object excelVal = excel.getValue();
                if (excelVal == null) {
                    continue;
                }
                String fieldCode = excel.getKey();
                // A dot at position 0 does not split the key, because index must be greater than
                // 0.
                int index = fieldCode.indexOf('.');
                String filterField = null;
                if (index > 0) {
                    filterField = fieldCode.substring(index + 1);
                    fieldCode = fieldCode.substring(0, index);
                }
                DynamicProperty property = mainEntityType.getProperty(fieldCode);
                // The cache key is the raw key joined to the value's text, for example
                // "supplier.number" plus "S01" gives "supplier.numberS01". Only basedata results
                // are ever cached.
                Object exitsVal = valCache.get(excel.getKey() + excelVal);
                // A cached key is reused only when this entity also has the field; otherwise the
                // lookup below runs.
                if(property != null && exitsVal != null){
                    object.set(fieldCode, exitsVal);
                    continue;
                }
                if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp)property;
                    String baseentity = basedataProp.getBaseEntityId();
                    Object filterVal = excelVal.toString();
                    // Without a lookup suffix the match is on id, and the value is converted to a
                    // decimal first.
                    if (filterField == null) {
                        filterField = "id";
                        filterVal = BigDecimalUtil.transDecimal(excelVal);
                    }
                    DynamicObject baseobject = BusinessDataServiceHelper.loadSingleFromCache(baseentity, new QFilter(filterField, QCP.equals, filterVal).toArray());
                    // If no base record matches, the field keeps its value and nothing is cached,
                    // so the same lookup repeats for the next entity.
                    if(baseobject != null){
                        object.set(fieldCode, baseobject.getPkValue());
                        valCache.put(excel.getKey() + excelVal, baseobject.getPkValue());
                    }
                } else if (property instanceof BooleanProp) {
                    // Only the exact text "true" sets true; "1", "TRUE" or "yes" all set false.
                    if("true".equals(excelVal.toString())){
                        object.set(fieldCode, true);
                    }else{
                        object.set(fieldCode, false);
                    }
                } else if (property instanceof DateTimeProp) {
                    // fastjson's castToDate parses the value's text form.
                    object.set(fieldCode, TypeUtils.castToDate(excelVal.toString()));
                } else if (property instanceof DecimalProp) {
                    object.set(fieldCode, BigDecimalUtil.transDecimal(excelVal));
                }  else if(property != null) {
                    object.set(fieldCode, excelVal.toString());
                }
            }
        }
    }
    /**
     * 保存文件信息
     */
    private void saveInvoiceFile(JSONObject invoiceJson, String serialNo) {
        // Writes file metadata only when original_type is present. A new row gets original_state
        // "3"; an existing row is updated only when its state is "2" or "3", and rows in any other
        // state are left alone.
        String original_type = invoiceJson.getString("original_type");
        if (StringUtils.isNotEmpty(original_type)) {
            QFilter filter = new QFilter("serial_no", QCP.equals, serialNo);
            // The query returns only three columns; the full row is loaded later if an update is
            // needed.
            DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
                    "id,original_state,snapshot_url",
                    new QFilter[] { filter });

            if (fileIdDynamicObject == null) {
                // 新文件信息
                fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
                fileIdDynamicObject.set("serial_no", serialNo);
                // New file rows start with original_state "3" and get the same timestamp for
                // update and create times.
                fileIdDynamicObject.set("original_state", "3");
                fileIdDynamicObject.set("original_type", invoiceJson.getString("original_type"));
                fileIdDynamicObject.set("rotation_angle", invoiceJson.getBigDecimal("rotation_angle"));
                fileIdDynamicObject.set("region", invoiceJson.getString("region"));
                fileIdDynamicObject.set("pdf_url", invoiceJson.getString("pdf_url"));
                fileIdDynamicObject.set("ofd_url", invoiceJson.getString("ofd_url"));
                fileIdDynamicObject.set("image_url", invoiceJson.getString("image_url"));
                fileIdDynamicObject.set("snapshot_url", invoiceJson.getString("snapshot_url"));
                fileIdDynamicObject.set("pixel", invoiceJson.getString("pixel"));
                fileIdDynamicObject.set("original_filename", invoiceJson.getString("original_filename"));
                fileIdDynamicObject.set("update_time", new Date());
                fileIdDynamicObject.set("create_time", new Date());
                SaveServiceHelper.save(new DynamicObject[] { fileIdDynamicObject });
            } else {
                // 只更新原文件信息
                String original_state = fileIdDynamicObject.getString("original_state");
                // Only states "2" and "3" are overwritten; after the update the state is "3".
                if ("2".equals(original_state) || "3".equals(original_state)) {
                    // The full entity is loaded so it can be changed and saved.
                    fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"),
                            "rim_invoice_file");
                    // The snapshot taken before the changes and the one after them are both passed
                    // to FileSaveTask.saveHis as the history pair.
                    Map<String, Object> oldMap = DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject);

                    fileIdDynamicObject.set("original_state", "3");
                    fileIdDynamicObject.set("original_type", invoiceJson.getString("original_type"));
                    fileIdDynamicObject.set("rotation_angle", invoiceJson.getBigDecimal("rotation_angle"));
                    fileIdDynamicObject.set("region", invoiceJson.getString("region"));
                    fileIdDynamicObject.set("pdf_url", invoiceJson.getString("pdf_url"));
                    fileIdDynamicObject.set("ofd_url", invoiceJson.getString("ofd_url"));
                    fileIdDynamicObject.set("image_url", invoiceJson.getString("image_url"));
                    fileIdDynamicObject.set("snapshot_url", invoiceJson.getString("snapshot_url"));
                    fileIdDynamicObject.set("pixel", invoiceJson.getString("pixel"));
                    fileIdDynamicObject.set("original_filename", invoiceJson.getString("original_filename"));
                    fileIdDynamicObject.set("update_time", new Date());
                    Map<String, Object> newMap = DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject);
                    SaveServiceHelper.save(new DynamicObject[] { fileIdDynamicObject });
                    FileSaveTask.saveHis(oldMap, newMap);
                }
            }
        }
    }

    /**
     * A duplicate found by checkInvoiceExist is re-read from the type entity by its serial_no. If
     * no type row exists under that serial, or there is no duplicate, a new record with a fresh
     * serial_no is built. The delete flag from the JSON, "1" by default, is set in every branch.
     */
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        DynamicObject savedObject = checkInvoiceExist(invoiceJson);// 通过新数据的关键来判断数据是否存在

        String tenantNo = TenantUtils.getTenantNo();

        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        DynamicObject invoiceDynamicObject = null;

        //默认逻辑删除1
        String userDelete = invoiceJson.getString("delete");
        if(StringUtils.isEmpty(userDelete)){
            userDelete = "1";
        }

        if (ObjectUtils.isEmpty(savedObject)) {
            invoiceDynamicObject = newDefaultDynamicObject(entityId, tenantNo, userDelete);
        } else {
            // checkInvoiceExist returns a rim_invoice row, so the type entity's own id is looked
            // up by the shared serial_no.
            DynamicObject idObject = QueryServiceHelper.queryOne(entityId, "id",
                    new QFilter[] { new QFilter("serial_no", QCP.equals, savedObject.get("serial_no")) });
            if (idObject == null || idObject.get("id") == null) {
                invoiceDynamicObject = newDefaultDynamicObject(entityId, tenantNo, userDelete);
            } else {
                invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
                // A loaded record keeps all its stored fields except the delete flag, which
                // follows the incoming JSON.
                invoiceDynamicObject.set("delete", userDelete);
            }
        }
        return invoiceDynamicObject;
    }

    /**
     * Builds an unsaved type record with a fresh serial_no from UUID.randomUUIDZero,
     * expense_status "1", original_state "0" and the current time as createtime. The empty check
     * on userDelete repeats the caller's default of "1".
     */
    private DynamicObject newDefaultDynamicObject(String entityId, String tenantNo, String userDelete) {
        DynamicObject invoiceDynamicObject;
        invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
        invoiceDynamicObject.set("tenant_no", tenantNo);
        invoiceDynamicObject.set("serial_no", UUID.randomUUIDZero());
        if(StringUtils.isEmpty(userDelete)){
            invoiceDynamicObject.set("delete", "1");
        }else{
            invoiceDynamicObject.set("delete", userDelete);
        }

        invoiceDynamicObject.set("expense_status", "1");
        invoiceDynamicObject.set("original_state", "0");
        invoiceDynamicObject.set("createtime", new Date());
        return invoiceDynamicObject;
    }

    /**
     * Fills tax_rate and total_tax_amount of an air ticket JSON. Missing amounts count as zero,
     * the rate comes from the invoice date and the tax from
     * DeductionUtils.airTaxAmountByInvoiceDate using the amounts, customer name, departure and
     * destination. The same JSON object is returned.
     */
    public JSONObject fillDefaultInvoice(JSONObject invoice) {
        DateUtils.stringToDate("2019-03-31 23:59:59", "yyyy-MM-dd HH:mm:ss");

        Date invoiceDate = invoice.getDate("invoice_date");
        BigDecimal invoiceAmount = invoice.getBigDecimal("invoice_amount");
        if (ObjectUtils.isEmpty(invoiceAmount)) {
            invoiceAmount = BigDecimal.ZERO;
        }
        BigDecimal fuelAmount = invoice.getBigDecimal("fuel_surcharge");
        if (ObjectUtils.isEmpty(fuelAmount)) {
            fuelAmount = BigDecimal.ZERO;
        }

        BigDecimal constructionFee = invoice.getBigDecimal("airport_construction_fee");
        if (ObjectUtils.isEmpty(constructionFee)) {
            constructionFee = BigDecimal.ZERO;
        }

        BigDecimal otherFee = invoice.getBigDecimal("other_amount");
        if (ObjectUtils.isEmpty(otherFee)) {
            otherFee = BigDecimal.ZERO;
        }

        BigDecimal totalAmount = invoice.getBigDecimal("total_amount");
        if (ObjectUtils.isEmpty(totalAmount)) {
            totalAmount = BigDecimal.ZERO;
        }

        String customerName = invoice.getString("customer_name");
        BigDecimal taxRate = DeductionUtils.taxRateByInvoiceDate(invoiceDate,
                InputInvoiceTypeEnum.AIR_INVOICE.getCode());
        invoice.put("tax_rate", taxRate);

        BigDecimal totalTaxAmount = DeductionUtils.airTaxAmountByInvoiceDate(invoiceDate, invoiceAmount, fuelAmount,
                customerName, otherFee, totalAmount, constructionFee, invoice.getString("place_of_departure"),
                invoice.getString("destination"));
        invoice.put("total_tax_amount", totalTaxAmount);
        return invoice;
    }

    /**
     * 发票查重
     */
    public DynamicObject checkInvoiceExist(JSONObject invoiceJson) {
        String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, tenantNo);
        QFilter invoiceTypeFilter = new QFilter("invoice_type", QCP.equals, invoiceType);
        QFilter invoiceCodeFilter = new QFilter("invoice_code", QCP.equals, invoiceJson.getString("invoice_code"));
        QFilter invoiceNoFilter = new QFilter("invoice_no", QCP.equals,
                invoiceJson.getString("invoice_no"));

        DynamicObject invoiceObject = null;
        DynamicObject serialObject = QueryServiceHelper.queryOne("rim_invoice", "id, serial_no, expense_status",
                new QFilter[] { tenantFilter, invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter });
        // Returns the row with id, serial_no and expense_status.
        if (serialObject != null)
            return serialObject;

        QFilter noFilter = null;
        QFilter codeFilter = null;
        // 航空运输电子客票行程单
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            codeFilter = new QFilter("eticket_no", QCP.equals, invoiceJson.getString("eticket_no"));
            noFilter = new QFilter("print_num", QCP.equals, invoiceJson.getString("print_num"));
        }
        // 火车票
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            // Train tickets use train number plus sequence number.
            codeFilter = new QFilter("train_num", QCP.equals, invoiceJson.getString("train_num"));
            noFilter = new QFilter("sequence_no", QCP.equals,
                    invoiceJson.getString("sequence_no"));
        }
        // 完税证明
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            noFilter = new QFilter("tax_paid_proof_no", QCP.equals,
                    invoiceJson.getString("tax_paid_proof_no"));
        }
        // 火车退票清单
        if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
            noFilter = new QFilter("number", QCP.equals,
                    invoiceJson.getString("number"));
        }
        // 海关进口增值税
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            noFilter = new QFilter("custom_declaration_no", QCP.equals,
                    invoiceJson.getString("custom_declaration_no"));
        }
        // 电子发票(普通发票)、电子发票(专用发票)、电子发票(航空运输电子客票行程)、电子发票(火车票)
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            // Electronic invoices, including the air and train forms, match on invoice_no alone
            // within the type entity.
            noFilter = new QFilter("invoice_no", QCP.equals, invoiceJson.getString("invoice_no"));
        }

        // A type that matches none of the branches keeps both filters null, skips the second query
        // and ends with null.
        if (codeFilter != null && noFilter != null) {
            serialObject = QueryServiceHelper.queryOne(entityId, "serial_no",
                    new QFilter[] { tenantFilter, codeFilter, noFilter });
        } else if (noFilter != null) {
            serialObject = QueryServiceHelper.queryOne(entityId, "serial_no",
                    new QFilter[] { tenantFilter, noFilter });
        }
        DynamicObject mainObject = null;
        // A type row without a serial_no counts as no duplicate.
        if (serialObject != null && StringUtils.isNotBlank(serialObject.getString("serial_no"))) {
            mainObject = QueryServiceHelper.queryOne("rim_invoice", "id, expense_status, serial_no",
                    new QFilter[]{new QFilter("serial_no", QCP.equals, serialObject.getString("serial_no"))});
        }

        return mainObject;
    }

    /**
     * Copies JSON values into either record; isMain picks whether the field formats come from
     * rim_invoice or from the type entity. Fixed values come first, then the field copy, then org
     * and tax_org, which the field copy always skips.
     */
    public void setInvoiceExcelFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject, Boolean isMain) {
        Set<String> jsonKeys = invoiceJson.keySet();
        if (CollectionUtils.isEmpty(jsonKeys)) {
            return;
        }

        // Only a blank status gets the VAT default "01", so a stored status is never overwritten.
        if (InputInvoiceTypeEnum.isVatType(invoiceType) && StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            dynamicObject.set("tax_recorded_status", "01"); // 默认增值税的发票入账
        }

        dynamicObject.set("invoice_type", invoiceType);
        // 创建人为空时取当前用户
        if (ObjectUtils.isEmpty(dynamicObject.get("creator"))) {
            dynamicObject.set("creator", RequestContext.get().getUserId());
        }
        // Every save leaves the record in bill status "C" with a fresh modify time.
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("modifytime", new Date());
        // 主单据编号：发票代码+发票号码
        dynamicObject.set("billno", invoiceJson.getString("invoice_code") + "-" + invoiceJson.getString("invoice_no"));
        // Overwritten on every save, with null when the JSON has no serial_no.
        dynamicObject.set("aws_serial_no", invoiceJson.getString("serial_no"));

        // Set only on first save; later saves keep the original creation time.
        if (dynamicObject.get("createtime") == null) {
            dynamicObject.set("createtime", new Date());
        }

        setTableField(invoiceJson, dynamicObject, isMain);

        // With resoureseAPI "1", each item object is passed through setTableField. The first one
        // has needClear true, which wipes the entry rows, including the row the header call above
        // already added, so the items replace the stored rows instead of adding to them. Each item
        // call also writes any matching header-level keys onto the record.
        if (StringUtils.equals("1", invoiceJson.getString("resoureseAPI"))) {
            JSONArray items = invoiceJson.getJSONArray("items");
            if (items != null && !items.isEmpty()) {
                boolean needClear = true;
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    item.put("needClear", needClear);
                    setTableField(item, dynamicObject, isMain);
                    needClear = false;
                }
            }
        }

        // Org from the JSON's org or org_id key, falling back to the request context.
        Long orgId = getOrgId(invoiceJson);
        Object taxOrg = invoiceJson.get("tax_org");
        // The org is replaced unless the record is already in use and already has an org.
        if(overrideOrg(dynamicObject)){
            dynamicObject.set("org", orgId);
        }
        // An explicit tax_org in the JSON wins. Otherwise types that need verification derive it
        // from the buyer tax number, and the rest derive it from the org.
        if (taxOrg != null) {
            dynamicObject.set("tax_org", taxOrg);
        } else {
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                dynamicObject.set("tax_org", TenantUtils.getTaxOrgId(null, invoiceJson.getString("buyer_tax_no")));
            } else {
                dynamicObject.set("tax_org", TenantUtils.getTaxOrgId(orgId));
            }
        }
    }

    /**
     * 判断发票是否可以编辑
     */
    private Boolean isAllowEdit(DynamicObject dynamicObject,JSONObject invoiceJson) {
        String tenantNo = TenantUtils.getTenantNo();
        String serialNo = dynamicObject.getString("serial_no");
        QFilter invoiceFilter = new QFilter("serial_no", QCP.equals, serialNo).and("tenant_no", QCP.equals, tenantNo);
        DynamicObject checkObj = QueryServiceHelper.queryOne("rim_invoice",
                "invoice_type, check_status, expense_status", invoiceFilter.toArray());
        if (checkObj != null) {
            Long type = checkObj.getLong("invoice_type");
            String expenseStatus = checkObj.getString("expense_status");
            String inputResource = invoiceJson.getString("inputResource");
            //1和30可以更新非价税合计字段
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(type) && "fpzs".equals(inputResource)
                    && ("1".equals(expenseStatus) || "30".equals(expenseStatus))) {
                return true;
            }
            if (StringUtils.isNotEmpty(expenseStatus)) {
                if (!"1".equals(expenseStatus)) // 1已创建
                    return false;
            }
            String checkStatus = checkObj.getString("check_status");
            if (InputInvoiceTypeEnum.needCheck(type) && "1".equals(checkStatus))// 1验证通过
                return false;
        }
        return true;
    }


    /**
     * Writes each JSON key whose format is known onto the record, and, when the entity has an
     * "items" entry and editing is allowed, also onto one new entry row. The format map gives each
     * field a kind, such as string, combo, decimal or date, and holds a nested map under "items"
     * for entry fields.
     */
    private void setTableField(JSONObject invoiceJson, DynamicObject dynamicObject, Boolean isMain) {
        Set<String> jsonKeys = invoiceJson.keySet();
        if (CollectionUtils.isEmpty(jsonKeys))
            return;

        // Runs a query on every call, including once per item line from setInvoiceExcelFieldValue.
        Boolean allowEdit = isAllowEdit(dynamicObject, invoiceJson);

        String entityid = null;
        if (isMain) {
            entityid = "rim_invoice";
        } else {
            entityid = InputInvoiceTypeEnum.getEntity(invoiceType);
        }
        JSONObject fieldFormatMap = MetadataUtil.getFeildFormatMap(entityid);

        DynamicObject dynamicItem = null;
        JSONObject itemsFormatObject = null;

        // Each call that passes this check adds exactly one entry row, even if no key fills it.
        if (fieldFormatMap.containsKey("items") && fieldFormatMap.getJSONObject("items") != null && allowEdit) {
            itemsFormatObject = fieldFormatMap.getJSONObject("items");
            DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
            // Only the item marked needClear clears the stored rows.
            if (invoiceJson.getBoolean("needClear") != null && invoiceJson.getBoolean("needClear")) {
                items.clear();
            }
            dynamicItem = items.addNew();
        }

        Iterator<String> jsonKeyIterator = jsonKeys.iterator();
        if (ObjectUtils.isEmpty(jsonKeyIterator)) {
            return;
        }

        while (jsonKeyIterator.hasNext()) {
            String jsonKey = jsonKeyIterator.next();
            // org and tax_org are set by the caller after this method, under their own rules.
            if (StringUtils.isEmpty(jsonKey) || "org".equals(jsonKey) || "tax_org".equals(jsonKey))
                continue;
            List<String> deductionFieldList = Arrays.asList(deductionFields);
            if (deductionFieldList.contains(jsonKey)) {
                continue;
            }

            List<String> invoiceFieldList = Arrays.asList(invoiceFields);
            // For locked records the core invoiceFields are skipped, while other mapped fields are
            // still updated.
            if (!allowEdit) {
                if (invoiceFieldList.contains(jsonKey)) {
                    continue;
                }
            }

            try {
                if (allowEdit) {
                    // A key can be both an item field and a header field; it is then written to
                    // both.
                    if (itemsFormatObject != null && fieldFormatMap.containsKey("items")) {
                        String format = itemsFormatObject.getString(jsonKey);
                        if (StringUtils.isNotEmpty(format)) {
                            switch (format) {
                                case "string":
                                case "combo":
                                    if (dynamicItem != null) {
                                        dynamicItem.set(jsonKey, invoiceJson.getString(jsonKey));
                                    }
                                    break;
                                case "decimal":
                                    if (dynamicItem != null) {
                                        dynamicItem.set(jsonKey, invoiceJson.getBigDecimal(jsonKey));
                                    }
                                    break;
                                case "date":
                                    // Item dates are set only when the value parses to a date;
                                    // missing or empty values leave the field untouched.
                                    if (dynamicItem != null && !ObjectUtils.isEmpty(invoiceJson.getDate(jsonKey))) {
                                        dynamicItem.set(jsonKey, invoiceJson.getDate(jsonKey));
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                if (fieldFormatMap.containsKey(jsonKey)) {
                    switch (fieldFormatMap.getString(jsonKey)) {
                        case "string":
                        case "combo":
                            // Blank strings never overwrite a stored value; decimals below are set
                            // even when the JSON value is null.
                            if (StringUtils.isNotBlank(invoiceJson.getString(jsonKey))) {
                                dynamicObject.set(jsonKey, invoiceJson.getString(jsonKey));
                            }
                            break;
                        case "decimal":
                            dynamicObject.set(jsonKey, invoiceJson.getBigDecimal(jsonKey));
                            break;
                        case "date":
                            String val = invoiceJson.getString(jsonKey);
                            if(!ObjectUtils.isEmpty(val)){
                                Date date;
                                // account_date and tax_period use year-month text, original_time
                                // uses full date-time text, and every other date has its dashes
                                // removed and is parsed as yyyyMMdd.
                                if ("account_date".equals(jsonKey) || "tax_period".equals(jsonKey)) {
                                    date = DateUtils.stringToDate(val, "yyyyMM");
                                } else if ("original_time".equals(jsonKey)) {
                                    date = DateUtils.stringToDate(val, "yyyy-MM-dd HH:mm:ss");
                                } else {
                                    date = DateUtils.stringToDate(val.replace("-", ""), "yyyyMMdd");
                                }
                                dynamicObject.set(jsonKey, date);
                            }

                            break;
                        default:
                            break;
                    }
                }

            } catch (Throwable e) {
                logger.error("数据格式转化失败", e);
                throw new MsgException(e,
                        ResManager.loadKDString("格式转化出错", "ExcelInvoiceSaveService_0", "imc-rim-common", new Object[0]));
            }
        }
    }

    /**
     * Reads the org from the org or org_id key through CommonUtils. An empty value uses the
     * request context's org, all-digit text is parsed, and anything else, such as "abc" or "-5",
     * gives 0.
     */
    public Long getOrgId(JSONObject invoiceJson ) {
        String orgId = CommonUtils.getJsonValue(invoiceJson , String.class, new String[] { "org", "org_id"});
        if (StringUtils.isEmpty(orgId)) {
            return RequestContext.get().getOrgId();
        } else if (StringUtils.isNumeric(orgId)) {
            return Long.parseLong(orgId);
        } else {
            return 0L;
        }
    }

    /**
     * Finds the main record by tenant and serial_no; if several match, the first returned id is
     * used. A new record gets defaults: expense_status "1", audit_result "0", original_state "0",
     * and check_status "4" unless the JSON says "1". Every call sets is_revise to "0", records the
     * user against the org in the collecting-org entries and sets invoiceJson's isNewInvoice.
     */
    public DynamicObject getExcelMainDynamicObject(DynamicObject invoiceObject, JSONObject invoiceJson) {
        String userId = RequestContext.get().getUserId();
        // Only org_id is read here, not org; without it the request context's org is used as text.
        String orgId = invoiceJson.getString("org_id");
        if (StringUtils.isEmpty(orgId)) {
            orgId = RequestContext.get().getOrgId() + "";
        }
        String tenantNo = invoiceObject.getString("tenant_no");
        String serialNo = invoiceObject.getString("serial_no");

        QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, tenantNo);
        QFilter serialFilter = new QFilter("serial_no", QCP.equals,
                serialNo);

        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
                new QFilter[] { tenantFilter, serialFilter }, null, 100);
        DynamicObject mainDynamicObject = null;

        //默认逻辑删除1
        String userDelete = invoiceJson.getString("delete");
        if(StringUtils.isEmpty(userDelete)){
            userDelete = "1";
        }

        // An empty id list means no main record exists yet.
        if (CollectionUtils.isEmpty(idList)) {
            mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
            mainDynamicObject.set("tenant_no", tenantNo);
            mainDynamicObject.set("org", orgId);
            mainDynamicObject.set("serial_no", serialNo);
            mainDynamicObject.set("billstatus", "C");
            mainDynamicObject.set("invoice_type", invoiceType);
            mainDynamicObject.set("expense_status", "1");
            if ("1".equals(invoiceJson.getString("check_status"))) {
                mainDynamicObject.set("check_status", invoiceJson.getString("check_status"));
            } else {
                mainDynamicObject.set("check_status", "4");
            }

            if(StringUtils.isNotEmpty(invoiceJson.getString("resource"))){
                mainDynamicObject.set("resource", invoiceJson.get("resource"));
            }
            mainDynamicObject.set("audit_result", "0");
            mainDynamicObject.set("original_state", "0");
            mainDynamicObject.set("createtime", new Date());
            mainDynamicObject.set("delete", userDelete);
            invoiceJson.put("isNewInvoice", true);
        } else {
            mainDynamicObject = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_invoice");
            invoiceJson.put("isNewInvoice", false);
            mainDynamicObject.set("delete", userDelete);

        }
        // 修改标记
        mainDynamicObject.set("is_revise", "0");
        // For the four transport types the flag is computed straight from the raw JSON.
        // Long.valueOf throws if org_id is not numeric, which aborts the save.
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            String deduction_flag = DeductionConstant.canBeDeductionForTransport(invoiceJson, Long.valueOf(orgId));
            mainDynamicObject.set("deduction_flag", deduction_flag);

            // Any stored value other than "1" becomes "0".
            if(!"1".equals(mainDynamicObject.getString("transport_deduction"))){
                mainDynamicObject.set("transport_deduction", "0");
            }
        }


        setUserAndOrg(userId, orgId, mainDynamicObject);

        mainDynamicObject.set("modifytime", new Date());
        return mainDynamicObject;
    }

    /**
     * Normalizes the status fields and builds invoice_info as comma-terminated tags in a fixed
     * order: ty_ (type), st_ (status), ex_ (expense), ch_ (check, only for types that need
     * verification), or_ (original), au_ (authentication) and mo_1 when revised. For example type
     * tag A, status "0", empty expense status, check "1", original "0" and no authentication flag
     * give "ty_A,st_0,ex_1,ch_1,or_0,".
     */
    public void setMainInvoiceInfo(DynamicObject invoiceObject) {
        // A lone dash in electronic_no is treated as empty.
        if ("-".equals(invoiceObject.getString("electronic_no"))) {
            invoiceObject.set("electronic_no", "");
        }
        invoiceObject.getString("deduction_flag");
        String invoiceStatus = invoiceObject.getString("invoice_status");
        String expenseStatus = invoiceObject.getString("expense_status");
        String checkStatus = invoiceObject.getString("check_status");
        String originalState = invoiceObject.getString("original_state");
        // Any original state other than "1" is reset to "0", which also clears the original time
        // and sets the receiver to 0.
        if(!"1".equals(originalState)){// 原件状态非1时重置原件信息
            originalState = "0";
            invoiceObject.set("original_state","0");
            invoiceObject.set("original_time",null);
            invoiceObject.set("receiver",0);
        }else{
            if(invoiceObject.get("original_time") == null){
                invoiceObject.set("original_time", new Date());
            }
        }
        String authenticateFlag = invoiceObject.getString("authenticate_flag");
        StringBuilder infoString = new StringBuilder();

        if (invoiceType == null) {
            // Fills the shared invoiceType from the record's invoice_type basedata; later calls on
            // this service then use that value.
            invoiceType = invoiceObject.getDynamicObject("invoice_type").getLong("id");
        }

        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        if (StringUtils.isNotEmpty(awsType)) {
            infoString.append("ty_").append(awsType).append(',');
        }
        if (StringUtils.isNotEmpty(invoiceStatus)) {
            infoString.append("st_").append(invoiceStatus).append(',');
        }
        if (StringUtils.isNotEmpty(expenseStatus)) {
            infoString.append("ex_").append(expenseStatus).append(',');
        } else {
            // An empty expense status is tagged as ex_1, but the field itself stays empty.
            infoString.append("ex_").append('1').append(',');
        }

        if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
            if (StringUtils.isNotEmpty(checkStatus)) {
                infoString.append("ch_").append(checkStatus).append(',');
            }
        }else{
            // Types that don't need verification are forced to check_status "1" and get no ch_
            // tag.
            invoiceObject.set("check_status","1");
        }
        if (StringUtils.isNotEmpty(originalState)) {
            infoString.append("or_").append(originalState).append(',');
        }

        if (StringUtils.isNotEmpty(authenticateFlag)) {
            infoString.append("au_").append(authenticateFlag).append(',');
        }

        // 修改标记
        String is_revise = invoiceObject.getString("is_revise");
        if ("1".equals(is_revise)) {
            infoString.append("mo_1").append(',');
        }else{
            invoiceObject.set("is_revise", "0");
        }
        invoiceObject.set("invoice_info", infoString.toString());
        invoiceObject.getString("deduction_flag");

    }

    /**
     * Builds a fresh or converted convertJson with the raw JSON amounts, status, type and
     * formatted date, then sets deduction_flag by type group. Ordinary electronic invoices and
     * transport tickets each get their own rule plus an effective tax amount. VAT-deductible types
     * then apply the tax invoice rule, and if a type falls in both groups this last block runs
     * after and wins.
     */
    private void setDeductionFlag(JSONObject invoiceJson, DynamicObject mainDynamicObject,JSONObject convertJson) {

        if (convertJson == null) {
            convertJson = new JSONObject();
        }

        // 可抵扣
        convertJson.put("allowDeduction", "1");
        convertJson.put("deductionFlag", invoiceJson.get("deduction_flag"));

        convertJson.put("invoiceStatus", invoiceJson.get("invoice_status"));
        convertJson.put("totalTaxAmount", invoiceJson.get("total_tax_amount"));
        convertJson.put("invoiceAmount", invoiceJson.get("invoice_amount"));
        convertJson.put("totalAmount", invoiceJson.get("total_amount"));
        convertJson.put("invoiceType", invoiceType);
        convertJson.put("taxAmount", invoiceJson.get("tax_amount"));
        if (!ObjectUtils.isEmpty(invoiceJson.getDate("invoice_date"))) {
            // The date is passed as yyyy-MM-dd text and is left out when the JSON has no usable
            // invoice date.
            convertJson.put("invoiceDate", DateUtils.format(invoiceJson.getDate("invoice_date"), "yyyy-MM-dd"));
        }
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("org"));

        // 普通发票
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            String deduction_flag = DeductionConstant.canBeDeductionForOrdinary(convertJson, orgId);
            mainDynamicObject.set("deduction_flag", deduction_flag);

            // A missing transport_deduction is treated as "0", which lets the effective tax amount
            // be filled below.
            if(StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))){
                mainDynamicObject.set("transport_deduction", "0");
            }

            setEffectiveTaxAmount(mainDynamicObject, deduction_flag,
                    mainDynamicObject.getString("transport_deduction"), invoiceJson);

        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {

            String deduction_flag = DeductionConstant.canBeDeductionForTransport(convertJson, orgId);
            mainDynamicObject.set("deduction_flag", deduction_flag);

            if(StringUtils.isEmpty(mainDynamicObject.getString("transport_deduction"))) {
                mainDynamicObject.set("transport_deduction", "0");
            }
            setEffectiveTaxAmount(mainDynamicObject, deduction_flag, mainDynamicObject.getString("transport_deduction"),
                    invoiceJson);
        }

        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            String deduction_flag = DeductionConstant.canBeDeductionForTaxInvoice(convertJson);
            mainDynamicObject.getString("deduction_flag");
            // An empty result leaves the earlier deduction_flag unchanged.
            if(!StringUtils.isEmpty(deduction_flag)){
                mainDynamicObject.set("deduction_flag", deduction_flag);
            }
            String authenticateFlag = mainDynamicObject.getString("authenticate_flag");

            // A missing authentication flag counts as "0", unauthenticated.
            if(StringUtils.isEmpty(authenticateFlag)){
                mainDynamicObject.set("authenticate_flag", "0");
            }

            // The effective tax amount uses a separate rule result
            // (canBeDeductionForTaxInvoiceByInv), which may differ from the stored deduction_flag.
            setEffectiveTaxAmount(mainDynamicObject, DeductionConstant.canBeDeductionForTaxInvoiceByInv(convertJson),
                    mainDynamicObject.getString("authenticate_flag"), invoiceJson);

        }
    }

    /**
     * 有效税额
     */
    private void setEffectiveTaxAmount(DynamicObject dynamicObject, String deductionFlag, String deductValue,
                                       JSONObject invoiceJson) {
        if ("1".equals(deductionFlag)) {
            if (StringUtils.isEmpty(invoiceJson.getString("effective_tax_amount")) && ("0".equals(deductValue) || StringUtils.isEmpty(deductValue))) {
                Object totalTaxAmount;
                // Entities without total_tax_amount throw on get, and tax_amount is used instead.
                try {
                    totalTaxAmount = dynamicObject.get("total_tax_amount");
                } catch (Exception e) {
                    totalTaxAmount = dynamicObject.get("tax_amount");
                }
                dynamicObject.set("effective_tax_amount", totalTaxAmount);
            }
        } else {
            dynamicObject.set("effective_tax_amount", BigDecimal.ZERO);
        }
    }

    /**
     * 设置勾选认证及抵扣相关字段
     */
    public void setDeductionFieldValue(Long invoiceType, DynamicObject dynamicObject, JSONObject invoiceJson) {

        // 勾选信息
        if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            String authenticateFlag = invoiceJson.getString("authenticate_flag");
            if(StringUtils.isEmpty(authenticateFlag)) {
                if(StringUtils.isNotEmpty(dynamicObject.getString("authenticate_flag"))) {
                    return;
                } else {
                    authenticateFlag = "0";
                }
            }

           // Without an explicit time, flag "2" uses select_authenticate_time and flag "3" uses
           // scan_authenticate_time; other flags leave it null.
           Date authenticateTime = invoiceJson.getDate("authenticate_time");
            if(authenticateTime == null){
                if("2".equals(authenticateFlag)){
                    authenticateTime = invoiceJson.getDate("select_authenticate_time");
                }else if("3".equals(authenticateFlag)){
                    authenticateTime = invoiceJson.getDate("scan_authenticate_time");
                }
            }

            dynamicObject.set("authenticate_flag", authenticateFlag);
            if (!"0".equals(authenticateFlag)) {
                dynamicObject.set("authenticate_time", authenticateTime);
                dynamicObject.set("select_time", invoiceJson.getDate("select_time"));
                // tax_period arrives as yyyyMM text; an empty value keeps the stored period.
                if(!StringUtils.isEmpty(invoiceJson.getString("tax_period"))){
                    dynamicObject.set("tax_period",
                            DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
                }
                dynamicObject.set("deduction_purpose", invoiceJson.getString("deduction_purpose"));
            } else if ("0".equals(authenticateFlag)) {
                dynamicObject.set("authenticate_time", null);
                dynamicObject.set("select_time", null);
                dynamicObject.set("tax_period", null);
                dynamicObject.set("deduction_purpose", "");
            }

            // 有效税额
            if (invoiceJson.getBigDecimal("effective_tax_amount") != null) {
                dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effective_tax_amount"));
            }
        }
        if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            String transportDeduction = invoiceJson.getString("transport_deduction");
            if(StringUtils.isEmpty(transportDeduction)) {
                if(StringUtils.isNotEmpty(dynamicObject.getString("transport_deduction"))) {
                    return;
                }else{
                    transportDeduction="0";
                }
            }

            dynamicObject.set("transport_deduction", transportDeduction);
            // A transport deduction other than "0" stores the authentication time and tax period;
            // "0" clears both.
            if (!"0".equals(transportDeduction)) {
                dynamicObject.set("authenticate_time", invoiceJson.getDate("authenticate_time"));
                if(!StringUtils.isEmpty(invoiceJson.getString("tax_period"))){
                    dynamicObject.set("tax_period",
                            DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
                }            } else {
                dynamicObject.set("authenticate_time", null);
                dynamicObject.set("tax_period", null);
            }
            // 有效税额
            if (invoiceJson.getBigDecimal("effective_tax_amount") != null) {
                dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effective_tax_amount"));
            }
        }

    }

    /**
     * Fills the main record. The general field copy comes first, then the receiver rules. Only
     * when isAllowEdit passes are type-specific numbers mapped onto invoice_code and invoice_no,
     * and amounts, seal, continuity, account time and source fields set.
     */
    public void setExcelMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // 原先的数据
        Object receiverObject =  dynamicObject.get("receiver");
        // The stored receiver is read before the field copy can overwrite it, so replenishReceiver
        // can put it back.
        long preReceiver = 0L;
        if(receiverObject instanceof DynamicObject){
            preReceiver = ((DynamicObject) receiverObject).getLong("id");
        }else if(receiverObject instanceof Long){
            preReceiver = (Long) receiverObject;
        }

        if (InputInvoiceTypeEnum.isVatType(invoiceType) && StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
            dynamicObject.set("tax_recorded_status", "01"); // 默认增值税的发票入账
        }

        // 填充发票信息
        this.setInvoiceExcelFieldValue(invoiceJson, dynamicObject, true);

        // 补充报账人员信息
        replenishReceiver(invoiceJson, dynamicObject, preReceiver);

        if (isAllowEdit(dynamicObject, invoiceJson)) {

            // 航空运输电子客票行程单
            if (!StringUtils.isEmpty(invoiceJson.getString("eticket_no"))) {
                dynamicObject.set("invoice_no", invoiceJson.getString("eticket_no"));
            }
            JSONArray items = invoiceJson.getJSONArray("items");
            if (!CollectionUtils.isEmpty(items)) {
                // Only the first item's goods name becomes the main goods name.
                JSONObject itemJson = items.getJSONObject(0);
                dynamicObject.set("main_goods_name", itemJson.getString("goods_name"));
            }
            // 完税证明
            if (StringUtils.isNotBlank(invoiceJson.getString("tax_paid_proof_no"))) {
                dynamicObject.set("invoice_no", invoiceJson.getString("tax_paid_proof_no"));
            }
            // 火车票
            if (StringUtils.isNotBlank(invoiceJson.getString("train_num"))) {
                dynamicObject.set("invoice_code", invoiceJson.getString("train_num"));
            }
            if (StringUtils.isNotBlank(invoiceJson.getString("sequence_no"))) {
                dynamicObject.set("invoice_no", invoiceJson.getString("sequence_no"));
            }
            // 火车退票清单
            if (StringUtils.isNotBlank(invoiceJson.getString("number"))) {
                dynamicObject.set("invoice_no", invoiceJson.getString("number"));
            }
            // 海关进口增值税
            if (StringUtils.isNotEmpty(invoiceJson.getString("custom_declaration_no"))) {
                dynamicObject.set("invoice_no", invoiceJson.getString("custom_declaration_no"));
            }

            // 总金额处理
            if (StringUtils.isNotEmpty(invoiceJson.getString("invoice_amount"))) {
                dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("invoice_amount"));
            } else {
                // Falls back to the JSON "amount" key, which sets null when that key is missing
                // too.
                dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("amount"));
            }

            if (StringUtils.isNotEmpty(invoiceJson.getString("total_tax_amount"))) {
                dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("total_tax_amount"));
            }
            // 修改标记
            if (StringUtils.isEmpty(dynamicObject.getString("is_revise"))) {
                dynamicObject.set("is_revise", "0");
            }

            // 报账账期
            if ("65".equals(invoiceJson.get("expense_status"))
                    && ObjectUtils.isEmpty(invoiceJson.get("account_time"))) {
                dynamicObject.set("account_time", new Date());
            }

            // 印章
            if ("0".equals(invoiceJson.getString("company_seal"))) {
                dynamicObject.set("company_seal", "0");
            } else {
                dynamicObject.set("company_seal", "1");
            }

            // 连续号码
            if ("1".equals(invoiceJson.getString("continuous_no"))) {
                dynamicObject.set("continuous_no", "1");
            } else {
                dynamicObject.set("continuous_no", "0");
            }

            // 原件状态
            String originalState = dynamicObject.getString("original_state");
            // Original state "1" without a time gets the current time.
            if ("1".equals(originalState) && dynamicObject.get("original_time") == null) {
                dynamicObject.set("original_time", new Date());
            }

            String invoiceSource = invoiceJson.getString("invoice_source");
            String invoiceRiskLevel = invoiceJson.getString("invoice_risk_level");
            if (StringUtils.isNotEmpty(invoiceSource)) {
                dynamicObject.set("invoice_source", DeductionUtils.convertInvoiceSource(invoiceSource));
            }

            if (StringUtils.isNotEmpty(invoiceRiskLevel)) {
                dynamicObject.set("invoice_risk_level", DeductionUtils.convertInvoiceRiskLevel(invoiceRiskLevel));
            }

        }

    }

    /**
     * Acts only when the JSON has original_state "1" and a receiver key. If getUpdateFlag allows
     * it, a blank receiver gives 0, and otherwise the name is resolved to a user id. If not, the
     * receiver stored before the field copy is restored.
     */
    private void replenishReceiver(JSONObject invoiceJson, DynamicObject dynamicObject, long preReceiver) {
        if (invoiceJson.containsKey("original_state") && "1".equals(invoiceJson.getString("original_state"))
                && invoiceJson.containsKey("receiver")) {
            boolean updateFlag = getUpdateFlag(dynamicObject);
            if (updateFlag) {
                String receiver = invoiceJson.getString("receiver");
                Long receiverId = 0L;
                if (!StringUtils.isBlank(receiver)) {
                    receiverId = TenantUtils.getUserId(receiver);
                }
                dynamicObject.set("receiver", receiverId);
            }else{
                dynamicObject.set("receiver", preReceiver);
            }
        }
    }

    /**
     * Allows changing the receiver when no main record is stored for this serial and tenant, or
     * when its expense_status is "1" or "30".
     */
    private boolean getUpdateFlag(DynamicObject dynamicObject) {
        String tenantNo = TenantUtils.getTenantNo();
        String serialNo = dynamicObject.getString("serial_no");
        QFilter invoiceFilter = new QFilter("serial_no", QCP.equals, serialNo).and("tenant_no", QCP.equals, tenantNo);
        DynamicObject checkObj = QueryServiceHelper.queryOne("rim_invoice", "expense_status", invoiceFilter.toArray());
        if (checkObj != null) {
            String expenseStatus = checkObj.getString("expense_status");
            if("1".equals(expenseStatus) || "30".equals(expenseStatus)){
                return true;
            }
            return false;
        }else{
            return true;//本地不存在数据
        }
    }

    /**
     * Records the current user as collector for the given org. The org entry rows are compared by
     * primary key text, so "100" matches key 100. The first matching row gets the user; if none
     * matches, a new row is added.
     */
    private void setUserAndOrg(String userId, String orgId, DynamicObject mainDynamicObject) {
        DynamicObjectCollection orgEntry = mainDynamicObject.getDynamicObjectCollection("collect_org_entry");
        Boolean curOrgFlag = Boolean.FALSE;
        if (!CollectionUtils.isEmpty(orgEntry)) {
            for (DynamicObject orgObj : orgEntry) {
                DynamicObject org = orgObj.getDynamicObject("collect_org");
                if (org != null) {
                    String pk = org.getPkValue() + "";
                    if (pk.equals(orgId)) {
                        orgObj.set("collect_org_user", userId);
                        curOrgFlag = Boolean.TRUE;
                        break;
                    }
                }
            }
        }
        // When there are no entry rows, the flag stays false and a new row is added.
        if (!curOrgFlag) {
            DynamicObject item = orgEntry.addNew();
            item.set("collect_org_user", userId);
            item.set("collect_org", orgId);
        }

    }

    /**
     * Returns true for a null id or one whose text parses to int 0. Any other value, including ids
     * too large for an int such as 123456789012, makes parseInt throw or return non-zero and gives
     * false, so the record counts as already existing.
     */
    private Boolean checkIdIsNull(Object id) {

        if (id == null)
            return Boolean.TRUE;

        try {
            return Integer.parseInt(id.toString()) == 0;
        } catch (Exception e) {
            return Boolean.FALSE;
        }

    }

    /**
     * 已使用且已有组织时，不覆盖组织
     */
    private Boolean overrideOrg(DynamicObject dynamicObject) {
        if(dynamicObject == null) {
            return Boolean.TRUE;
        }
        Object expense_status = DynamicObjectUtil.getValue(dynamicObject, "expense_status");
        Boolean isUsed = ExpenseConstant.isUsed(expense_status);
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
        logger.info("orgId:{},isUsed:{}", orgId, isUsed);
        if(orgId > 0L && isUsed) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * Changes the type for every later call on this instance, including entity choice and
     * duplicate checks.
     */
    public void setInvoiceType(Long invoiceType) {
        this.invoiceType = invoiceType;
    }

}
