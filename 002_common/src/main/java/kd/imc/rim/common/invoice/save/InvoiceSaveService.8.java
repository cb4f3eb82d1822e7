package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.invoice.save.impl.OrdinarySaveService;
import kd.imc.rim.common.invoice.save.impl.SpecialSaveService;
import kd.imc.rim.common.invoice.save.impl.TollSaveService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.service.PdfHandleService;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveService {

    protected Long invoiceType;

    public void deleteRelation(Long mainId, Long collectUser, Long rimUser) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        Map<String, EntityType> entity = mainEntityType.getAllEntities();
        EntityType collectUserType = entity.get("collect_user_entry");

        QFilter filter = new QFilter("id", "=", mainId);
        QFilter userFilter = new QFilter("collect_user_entry.collect_user", "=", collectUser);
        QFilter[] qFilters;
        // With no positive rim user, every entry for this collect user on the invoice is deleted.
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

    public static Date getDate(JSONObject invoiceJson, String key) {
        String billCreateTime1 = invoiceJson.getString(key);
        if (!StringUtils.isEmpty(billCreateTime1)) {
            try {
                return invoiceJson.getDate(key);
            } catch (JSONException ignored) {
            }
        }
        // An empty or unparsable value gives the current time, so callers never receive null.
        return new Date();
    }

    public static void setExtInfo(DynamicObject main, String extKey, String extValue) {
        String extInfo = main.getString("ext_info");
        JSONObject extObject = null;
        if (StringUtils.isEmpty(extInfo)) {
            extObject = new JSONObject();
        } else {
            try {
                // Unparsable ext_info is replaced by an empty object, so any keys it held are
                // dropped on the next write.
                extObject = JSONObject.parseObject(extInfo);
            } catch (Exception e) {
                extObject = new JSONObject();
            }
        }
        // An empty value removes the key rather than storing an empty string.
        if (StringUtils.isEmpty(extValue)) {
            extObject.remove(extKey);
        } else {
            extObject.put(extKey, extValue);
        }
        main.set("ext_info", extObject.toJSONString());
    }

    public <T> T getJSONValue(JSONObject invoiceJson, Class<T> clazz, String... keys) {
        // Keys are tried in order. The first one that converts to a non-null value wins, and
        // conversion errors fall through to the next key.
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

    private FileConvertResult generatePdf(String tenantId, String serialNo) {
        // Only the ordinary, special and toll save services build a PDF here; every other subclass
        // always gets null.
        if ((this instanceof OrdinarySaveService) || (this instanceof SpecialSaveService) || (this instanceof TollSaveService)) {
            // Uses one fixed lock name for every tenant and invoice, so only one PDF is built at a
            // time; tryLock does not wait, and a caller that misses the lock gets null.
            try (DLock lock = DLock.create("generatePdfLock", "generatePdfLock")) {
                if (lock.tryLock()) {
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                    String tenantNo = TenantUtils.getTenantNo();
                    DynamicObject[] detail = InvoiceQueryService.loadBySerialNo(entity, tenantNo, new String[]{serialNo});
                    // Only the first record found for the serial number is rendered.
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
        // Any value other than "1", including a missing one, is normalised to "0".
        if (!"1".equals(invoiceJson.getString("proxyMark"))) {
            invoiceJson.put("proxyMark", "0");
        }
    }

    private static void setReplaceOrgFlag(JSONObject invoiceJson) {
        String isShowUncheck = RimConfigUtils.getConfig("rim_config", "replaceorg");
        invoiceJson.put("replaceorg", isShowUncheck);
    }


    private static BigDecimal maxAmount = new BigDecimal("9999999999999.9999999999");

    protected Map<String, String> getGoodsCodeMap(DynamicObjectCollection itemCollect) {
        if (itemCollect != null) {
            Map<String, String> nameMap = new HashMap<>(itemCollect.size());
            for (DynamicObject item : itemCollect) {
                String goods_code = item.getString("goods_code");
                String goods_name = item.getString("goods_name");
                if (StringUtils.isNotBlank(goods_code) && StringUtils.isNotBlank(goods_name)) {
                    // Keyed by name, so when two rows share a name the later row's code wins.
                    nameMap.put(goods_name, goods_code);
                }
            }
            return nameMap;
        } else {
            return new HashMap<>(0);
        }
    }

    protected void setGoodsCode(DynamicObject itemObject, Map<String, String> nameMap, JSONObject itemJson) {
        String goods_code = itemJson.getString("goodsCode");
        if (StringUtils.isNotBlank(goods_code)) {
            itemObject.set("goods_code", goods_code);
        } else {
            String goodsName = itemJson.getString("goodsName");
            if (StringUtils.isNotBlank(goodsName)) {
                // A name with no match stores null, which overwrites any code already on the item.
                itemObject.set("goods_code", nameMap.get(goodsName));
            }
        }
    }

    protected <T> T getObject(JSONObject json, String fieldKey, Class<T> clazz) {
        if (BigDecimal.class.isAssignableFrom(clazz)) {
            try {
                BigDecimal big = json.getBigDecimal(fieldKey);
                // Amounts above 9999999999999.9999999999 (13 integer digits, 10 decimals) are
                // stored as zero. A missing key gives null, whose compareTo throws, so it also
                // falls to zero.
                if (big.compareTo(maxAmount) <= 0) {
                    return (T)big;
                }
                return (T)BigDecimal.ZERO;
            } catch (Exception e) {
                return (T)BigDecimal.ZERO;
            }
        } else if (Date.class.isAssignableFrom(clazz)) {
            try {
                // A date that cannot be parsed becomes null, not the current time as in getDate.
                return (T)json.getDate(fieldKey);
            } catch (Exception e) {
                return null;
            }
        }
        return (T)json.get(fieldKey);
    }

    public static boolean ignoreGoodsName(String goodsName, BigDecimal num, String unit, BigDecimal unitPrice) {
        // Matches summary or "see list" rows: no '*' in the name, zero quantity and unit price,
        // and no unit.
        return StringUtils.isNotEmpty(goodsName) && !goodsName.contains("*") && BigDecimal.ZERO.compareTo(num) == 0 && StringUtils.isEmpty(unit) && BigDecimal.ZERO.compareTo(unitPrice) == 0
                && (goodsName.contains("合计") || (goodsName.contains("详见") && goodsName.contains("清单")));
    }

    /**
     * 需要查验的发票类型，将保存的买方识别号全部为"0"的置为空；并去除购销方名称首尾空格
     *
     */
    private void toEmptyAll0BuyerTaxNo(JSONObject invoiceJson) {
        if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
            String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
            if (!StringUtils.isEmpty(buyerTaxNo)) {
                // Only a tax number made up entirely of zeros is cleared. For example "000"
                // becomes "" and is cleared, while "0100" leaves "1" and the original is kept.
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

    private boolean synConvert(JSONObject invoiceJson, String serialNo) {
        // Only the exact string "true" enables it. A cached result for the same file hash is
        // merged in; otherwise a new snapshot run is started, and the file task runs in this
        // thread either way.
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

    private static String getOperateUser(JSONObject invoiceJson) {
        String operate = invoiceJson.getString(InvoiceSaveConstant.OPERATE_USER_ID);
        if (StringUtils.isEmpty(operate)) {
            // Falls back to the user of the current request.
            operate = RequestContext.get().getUserId();
        }
        return operate;
    }

    /**
     * 获取账单抵扣标识，仅税盘或税务Excel导入采集且标识为“0”时返回“0”，否则返回null
     */
    public static String getBillDeductionFlag(DynamicObject mainDynamicObject, String collectType) {
        if (CollectTypeEnum.PC_SHUIPAN.getCode().equals(collectType) || CollectTypeEnum.TAX_EXCEL_IMPORT.getCode().equals(collectType)) {
            try {
                String extInfo = mainDynamicObject.getString("ext_info");
                // A missing or unparsable ext_info lands in the catch and yields null.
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
        // A string exactly maxLength long passes through unchanged in content.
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
        // Missing code or number parts become the literal text "null" in the key.
        return invoiceType + invoiceJson.getString("invoiceCode") + invoiceJson.getString("invoiceNo");
    }

    private boolean isAllowSave(JSONObject invoiceJson) {
        return !"1".equals(invoiceJson.getString("forbid_save"));
    }

    private void setCustomFieldValue(JSONObject invoiceJson, DynamicObject mainObject, DynamicObject invoiceObject) {
        String cusFields = RimConfigUtils.getConfig("rim_invoice_save", "cus_fields");
        if (StringUtils.isNotEmpty(cusFields)) {
            String[] fields = cusFields.split(",");
            for (String fieldInfo : fields) {
                // Each comma-separated entry must hold a ':'. Entries without one are skipped, and
                // each pair is applied to both objects.
                String[] field = fieldInfo.split(":");
                if (field.length > 1) {
                    DynamicObjectUtil.setDynamicObjectValue(mainObject, field[1], invoiceJson, field[0]);
                    DynamicObjectUtil.setDynamicObjectValue(invoiceObject, field[1], invoiceJson, field[0]);
                }
            }
        }
    }

    private boolean canModify(String expenseStatus, JSONObject invoiceJson) {
        // forceEdit "1" bypasses the expense status check.
        if ("1".equals(invoiceJson.getString("forceEdit"))) {
            return true;
        }
        return !"60".equals(expenseStatus) && !"65".equals(expenseStatus);
    }

    public static String subStringByLength(String value, int length) {
        if (StringUtils.isEmpty(value))
            return value;
        if (value.length() < length)
            length = value.length();
        return value.substring(0, length);
    }

}
