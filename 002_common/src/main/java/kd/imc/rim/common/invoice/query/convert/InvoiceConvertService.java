/*
 * Converts stored invoice records into the JSON objects returned by invoice queries, with one
 * subclass per invoice type picked by a type code. A caller gets an instance from newInstance,
 * which also loads the custom-field mapping from configuration, then calls one of the convert
 * methods. Each convert method fills a single result object in a fixed order: main fields, then
 * file fields, then detail fields. Custom-field mapping and, for the map form, an extension hook
 * run afterwards. The instance fields resource, orgType and cusFields change how several of these
 * steps fill the result, so they must be set before convert is called.
 */
package kd.imc.rim.common.invoice.query.convert;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.AirEleConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.CustomConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.ElectricConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.FinancialConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.GeneralConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.MotorConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OrdinaryConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OtherConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OverSeaConverService;
import kd.imc.rim.common.invoice.query.convert.impl.QuotaConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.SpecialConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TaxProofConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TaxiConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TollConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainEleConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainRefundConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TransportProofConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.UsedCarConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.WithHoldConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 返回数据转换类<br>
 *
 */
public class InvoiceConvertService {

    private static Log logger = LogFactory.getLog(InvoiceConvertService.class);

    // 数据来源
    protected String resource;

    protected Long invoiceType;

    /**
     * Only the value "1" is checked: it makes organisation lookups try the third-party
     * organisation table first, both in setOrgNumberAndName and in getOrgNumber.
     */
    protected String orgType;

    // 自定义返回字段配置项
    protected String cusFields;

    /**
     * Returns null when the type is null or has no matching converter, so callers must null-check
     * before calling convert.
     */
    public static InvoiceConvertService newInstance(Long type, String resource) {

        InvoiceConvertService invoiceConvertService = newInstance(type);
        if (invoiceConvertService != null) {
            invoiceConvertService.setResource(resource);

            // The custom-field mapping is read from configuration each time an instance is
            // created; when the value is empty, cusFields stays null and setCustomField does
            // nothing.
            String cusFields = RimConfigUtils.getConfig("rim_invoice_convert", "cus_fields");
            if (StringUtils.isNotEmpty(cusFields)) {
                // 设置自定义返回字段
                invoiceConvertService.setCusFields(cusFields);
            }

        }

        return invoiceConvertService;
    }

    /**
     * 初始化实例对象
     *
     * @param type
     *            发票类型
     * @return
     */
    public static InvoiceConvertService newInstance(Long type) {
        // A null type is rejected here because each branch below calls equals on an enum code with
        // this value.
        if (type == null) {
            return null;
        }
        // Stays null unless one of the branches below matches, which is how unknown types reach
        // the caller.
        InvoiceConvertService saveService = null;
        if (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(type)
            || InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(type)
            || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(type)) {// 普票、电子普票、卷票
            saveService = new OrdinaryConvertService();
        } else if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(type) || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(type)) {// 电子专票、纸质专票
            saveService = new SpecialConvertService();
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(type)
            || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(type)) {// 全电普票、全电专票
            // This converter is the only one built with the type, since one class serves two type
            // codes.
            saveService = new ElectricConvertService(type);
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(type)) {// 飞机票
            saveService = new AirConvertService();
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(type)) {// 通行费电票
            saveService = new TollConvertService();
        } else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(type) || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(type)
            || InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(type)) {// 通用机打发票、桥隧发票
            saveService = new GeneralConvertService();
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(type)) {// 火车票
            saveService = new TrainConvertService();
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(type) ||
            InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(type)) {// 客运票、船票
            saveService = new TransportProofConvertService();
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(type)) {// 的士票
            saveService = new TaxiConvertService();
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(type)) {// 定额发票
            saveService = new QuotaConvertService();
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(type)) {// 完税证明
            saveService = new TaxProofConvertService();
        } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(type)) {// 其他发票
            saveService = new OtherConvertService();
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(type)) {// 机动车发票
            saveService = new MotorConvertService();
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(type)) {// 二手车发票
            saveService = new UsedCarConvertService();
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(type)) {// 海关缴款书
            saveService = new CustomConvertService();
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(type)) {// 火车退票
            saveService = new TrainRefundConvertService();
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(type)) {// 金融发票
            saveService = new FinancialConvertService();
        } else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)) {// 境外发票
            saveService = new OverSeaConverService();
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(type)) {// 航空运输电子客票行程单
            saveService = new AirEleConvertService();
        } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(type)) {// 铁路电子客票发票
            saveService = new TrainEleConvertService();
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(type)) {// 代扣代缴税款凭证
            saveService = new WithHoldConvertService();
        }

        // Several codes share one converter (paper, electronic and roll ordinary invoices, for
        // example), so the mapping is many-to-one.
        return saveService;
    }

    /**
     * 转换具体业务实现
     *
     * @param mainObject
     *            main发票实体类
     * @param bodyObject
     *            关联发票实体类
     * @param fileObject
     *            文件实体类
     * @return
     */
    public JSONObject convert(DynamicObject mainObject, DynamicObject bodyObject, DynamicObject fileObject) {
        // 需要进行特殊处理的，自己实现；
        JSONObject result = new JSONObject();
        // Order matters: setCustomField only fills target keys that are still absent or empty, so
        // for a shared target key the file map wins over the main map, and the main map wins over
        // the body map.
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(fileObject);
        // 文件
        setFileField(result, fileMap);
        // 自定义字段
        setCustomField(result, fileMap);
        // 发票主信息
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObject);
        // Must run before setDetailField, which reads "serialNo" from the result to look up the
        // xbrl voucher. setMainField may also add source_area and dest_area to mainMap.
        setMainField(result, mainMap);
        // 重新处理
        setCustomField(result, mainMap);
        // 明细
        Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(bodyObject);
        // The detail map supplies only the tax total, the person flag and the xbrl lookup here.
        // Subclasses override these setters for type-specific fields.
        setDetailField(result, bodyMap);
        // 重新处理
        setCustomField(result, bodyMap);

        return result;
    }

    /**
     * 转换具体业务实现
     *
     * @param fileObject
     *            文件Map
     * @return
     */
    public JSONObject convert(Map<String, Object> fileObject) {
        // 需要进行特殊处理的，自己实现；
        JSONObject result = new JSONObject();
        // 发票主信息
        setMainField(result, fileObject);
        // 文件
        setFileField(result, fileObject);
        // 明细
        setDetailField(result, fileObject);

        // For source "4", authenticateFlag 1, 2 or 3 (selected, confirmed, certified) marks the
        // invoice as checked with the select time; only 2 and 3 keep their authentication flag
        // and time, and anything else, including 1 or empty, becomes flag 1 with an empty time.
        if ("4".equals(resource))  {
            // 新惠企
            // 1-进项未验未选 2-进项已确认未认证 3-进项已认证
            // 默认进项未勾选未扫描
            if (StringUtils.isNotEmpty(result.getString("authenticateFlag")) && ("1".equals(result.getString("authenticateFlag")) || "2".equals(result.getString("authenticateFlag")) || "3".equals(result.getString("authenticateFlag")))) {
                // checkFlag becomes the integer 2 here, whereas the other paths in this class use
                // strings for flags.
                result.put("checkFlag", 2);
                result.put("checkTime", result.getString("selectTime"));
            } else {
                result.put("checkFlag", 1);
                result.put("checkTime", "");
            }

            // The string flag read back from the result is replaced by an integer of the same
            // value, so for source "4" the output type of authenticateFlag differs from other
            // sources.
            if (StringUtils.isNotEmpty(result.getString("authenticateFlag")) &&  "3".equals(result.getString("authenticateFlag"))) {
                result.put("authenticateFlag", 3);
                result.put("authenticateTime", result.getString("authenticateTime"));
            } else if (StringUtils.isNotEmpty(result.getString("authenticateFlag")) && "2".equals(result.getString("authenticateFlag"))) {
                result.put("authenticateFlag", 2);
                result.put("authenticateTime", result.getString("authenticateTime"));
            } else {
                result.put("authenticateFlag", 1);
                result.put("authenticateTime", "");
            }
        }

        // 自定义字段, 以“,”分隔如：new_field:order_field
        setCustomField(result, fileObject);

        // 去获取扩展EK
        EkServiceFactory.getInvoiceQueryEkService().convert(fileObject, result);
        // The extension service runs last, so it sees every field set above and receives both the
        // source map and the finished result.
        return result;
    }

    /**
     * 将集合2合并到集合1：集合1中为空的值直接覆盖，非空的值仅在集合2中为正的Long时覆盖，返回集合1
     */
    public static Map<String, Object> putAll(Map<String, Object> map1, Map<String, Object> map2) {
        // An empty or null second map leaves the first one untouched and returns it as given.
        if (CollectionUtils.isEmpty(map2)) {
            return map1;
        }

        // When the first map is empty, a new HashMap is returned instead of filling the argument,
        // so callers must use the return value.
        if (CollectionUtils.isEmpty(map1)) {
            map1 = new HashMap<>(map2.size());
            map1.putAll(map2);
            return map1;
        }

        for (Map.Entry<String, Object> entry : map2.entrySet()) {
            Object value1 = map1.get(entry.getKey());
            Object value2 = entry.getValue();

            // Example: map1 {a:"", b:"x", c:5L} and map2 {a:1, b:"y", c:7L} give a=1 (empty is
            // overwritten), b="x" (kept), c=7L (positive Long wins).
            if (value1 == null || "".equals(value1.toString().trim())) {
                map1.put(entry.getKey(), entry.getValue());
                continue;
            }

            // A non-empty value in the first map is replaced only by a Long from the second map. A
            // Long of zero or below, or any other type, leaves it as is.
            if (!(value2 instanceof Long)) {
                continue;
            }

            if ((Long)value2 > 0) {
                map1.put(entry.getKey(), entry.getValue());
            }
        }

        return map1;
    }

    /**
     * 设置发票主共同字段
     *
     * @param result
     *            - 返回记录
     * @param fileObject
     *            - 发票数据记录
     */
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // Reads snake_case keys from the record map and writes camelCase keys to the result.
        // Several later steps read back values it wrote, such as originalState and isRevise.
        result.put("invoiceStatus", fileObject.get("invoice_status"));
        // 设置发票类型
        Long invoiceType = BigDecimalUtil.transDecimal(fileObject.get("invoice_type")).longValue();
        // The stored type code is converted through BigDecimal to a long, so numeric values of any
        // type are accepted. The result carries the external type code from getAwsType rather than
        // the stored one.
        result.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));

        // 设置是否需要查验
        if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
            result.put("needCheck", "1");
        } else {
            result.put("needCheck", "0");
        }
        // 是否为电子发票
        if (InputInvoiceTypeEnum.isElectricInvoice(invoiceType)) {
            result.put("isElectricInvoice", "1");
        } else {
            result.put("isElectricInvoice", "0");
        }
        result.put("salelistSum", fileObject.get("salelist_sum"));
        // 有明细就返回
        String salelist_complete = (String)fileObject.get("salelist_complete");
        // salelistComplete is written only when the value is non-empty, so the key may be absent
        // from the result.
        if (StringUtils.isNotEmpty(salelist_complete)) {
            result.put("salelistComplete", salelist_complete);
        }
        result.put("serialNo", DynamicObjectUtil.fieldToString(fileObject.get("serial_no")));
        // 发票删除标志
        result.put("delete", DynamicObjectUtil.fieldToString(fileObject.get("delete")));
        // 发票是否专用
        result.put("specialTypeMark", fileObject.get("special_type_mark"));
        // 发票来源
        result.put("resource", DynamicObjectUtil.fieldToString(fileObject.get("resource")));
        result.put("expenseStatus", DynamicObjectUtil.fieldToString(fileObject.get("expense_status")));
        result.put("expendStatus", DynamicObjectUtil.fieldToString(fileObject.get("expense_status")));
        result.put("billCreateTime",
                DynamicObjectUtil.fieldToString(fileObject.get("createtime"), "yyyy-MM-dd HH:mm:ss"));
        result.put("updateTime",
                DynamicObjectUtil.fieldToString(fileObject.get("modifytime"), "yyyy-MM-dd HH:mm:ss"));
        // 原始状态，1 为归档
        result.put("originalState", DynamicObjectUtil.fieldToString(fileObject.get("original_state")));
        // Archive time and receiver details are looked up only when the record is marked archived
        // ("1"); otherwise these keys are not written at all.
        if ("1".equals(result.getString("originalState"))) {
            result.put("originalTime",
                    DynamicObjectUtil.fieldToString(fileObject.get("original_time"), "yyyy-MM-dd HH:mm:ss"));
            // A receiver value that converts to zero or less is ignored inside setReceiverInfo.
            setReceiverInfo(result, BigDecimalUtil.transDecimal(fileObject.get("receiver")).longValue());
        }

        // 铁路电子客票、航空电子客票未查验时，从发票表补全起始地与终点
        if ((InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(fileObject.get("invoice_type")) ||
            InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(fileObject.get("invoice_type")))
            && !"1".equals(fileObject.get("check_status"))) {
            // 根据serial_no查询起始地与终点
            String serialNo = DynamicObjectUtil.fieldToString(fileObject.get("serial_no"));
            // Unchecked train and air e-tickets get their route from the rim_invoice row with the
            // same serial number. The values are written back into the caller's map, so the caller
            // sees this change after the call.
            DynamicObject obj = QueryServiceHelper.queryOne("rim_invoice", "source_area, dest_area", new QFilter[] { new QFilter("serial_no", "=", serialNo) });
            if (obj != null) {
                fileObject.put("source_area", obj.get("source_area"));
                fileObject.put("dest_area", obj.get("dest_area"));
            }
        }
        result.put("sourceArea", DynamicObjectUtil.fieldToString(fileObject.get("source_area")));
        result.put("destArea", DynamicObjectUtil.fieldToString(fileObject.get("dest_area")));

        // 设置 公司印章
        result.put("companySeal", DynamicObjectUtil.fieldToString(fileObject.get("company_seal")));

        // The organisation id is passed to a lookup that does nothing for null or ids below 1.
        Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("org_id"));
        // 设置所属组织名称和编码
        setOrgNumberAndName(orgId, result);

        // 是否修改
        String isRevise = DynamicObjectUtil.fieldToString(fileObject.get("is_revise"));
        // isRevise and isModify are first written as "0"/"1"; isRevise is overwritten below after
        // the ext-info step.
        if ("1".equals(isRevise)) {
            result.put("isRevise", "1");
            result.put("isModify", "1");
        } else {
            result.put("isRevise", "0");
            result.put("isModify", "0");
        }

        // 从扩展信息中读取发票来源
        setInfoFromExtInfo(result, fileObject);
        // isRevise 转换为 1/2，isModify 保留 0/1
        if ("1".equals(isRevise)) {
            // Final mapping: stored "1" gives isRevise "2", and anything else gives "1"; isModify
            // keeps "1"/"0".
            result.put("isRevise", "2");
        } else {
            result.put("isRevise", "1");
        }

        // 需要查验的票种（航空、铁路电子客票除外）直接合并始发地字段，其余票种设置出发地和目的地
        long invoice_type = DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("invoice_type"));
        // The ids are compared again here through getDynamicObjectLongValue, because the earlier
        // check compared the raw map value.
        if (InputInvoiceTypeEnum.needCheck(invoice_type)
            && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoice_type)
            && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoice_type)) {
            JSONObject sourceObj = getAreaObject(fileObject, "source_area");
            if (sourceObj != null) {
                // The province, city and area keys of the source area are copied to the top level
                // of the result. The "area" key can then clash with the file's "area" field, and
                // whichever setter runs later wins.
                result.putAll(sourceObj);
            }
        } else {
            JSONObject sourceObj = getAreaObject(fileObject, "source_area");
            if (sourceObj != null) {
                result.put("departurePosition", sourceObj);
            }
            JSONObject destObj = getAreaObject(fileObject, "dest_area");
            if (destObj != null) {
                result.put("destinationPosition", destObj);
            }
        }
    }

    /**
     * 设置组织名称和编码
     * 
     * @param orgId
     * @param result
     */
    private void setOrgNumberAndName(Long orgId, JSONObject result) {
        // All lookups are wrapped in a catch that ignores errors, so a failed lookup leaves the
        // result with whatever keys were set before the failure.
        if (orgId == null || orgId < 1L || result == null) {
            return;
        }

        try {
            // 1 表示通过第三方组织去查
            if ("1".equals(orgType)) {
                // 查询第三方组织编码
                QFilter filter = new QFilter("orgid", "=", orgId);
                DynamicObject obj = QueryServiceHelper.queryOne("bdm_third_org", "org_no,third_org_no", new QFilter[] { filter });
                if (obj != null) {
                    // A third-party match sets only orgNumber and returns at once, so orgName is
                    // not filled in that case.
                    result.put("orgNumber", obj.getString("third_org_no"));
                    return;
                }
            }

            QFilter filter = new QFilter("id", "=", orgId);
            // The filter is used only by the fallback query below; the cached load is keyed by the
            // id directly.
            DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number,name");
            if (dynamicObject != null) {
                result.put("orgNumber", dynamicObject.getString("number"));
                ILocaleString localeString = dynamicObject.getLocaleString("name");
                if (localeString != null) {
                    result.put("orgName", localeString.getLocaleValue());
                }
            } else {
                // Fallback when the cached load returns null. Here the name is read as a plain
                // string, not through the locale value.
                dynamicObject = QueryServiceHelper.queryOne("bos_org", "number,name", new QFilter[] { filter });
                result.put("orgNumber", dynamicObject.getString("number"));
                result.put("orgName", dynamicObject.getString("name"));
            }
        } catch(Exception e) {
        }
    }

    /**
     * Same lookup order as setOrgNumberAndName, but it returns only the number, and "" for an
     * invalid id, a missing row or any exception.
     */
    public String getOrgNumber(Long orgId) {
        if (orgId == null || orgId < 1L) {
            return "";
        }

        try {
            // 1 表示通过第三方组织去查
            if ("1".equals(orgType)) {
                // 查询第三方组织编码
                QFilter filter = new QFilter("orgid", "=", orgId);
                DynamicObject obj = QueryServiceHelper.queryOne("bdm_third_org", "org_no,third_org_no", new QFilter[] { filter });
                if (obj != null) {
                    return obj.getString("third_org_no");
                }
            }

            QFilter filter = new QFilter("id", "=", orgId);
            DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number");
            // Falls back to a direct query only when the cache load gives nothing; a miss on both
            // paths yields "".
            if (dynamicObject == null) {
                dynamicObject = QueryServiceHelper.queryOne("bos_org", "number", new QFilter[] { filter });
            }

            if (dynamicObject == null) {
                return "";
            }

            return dynamicObject.getString("number");
        } catch(Exception e) {
            return "";
        }
    }

    /***
     * 获取发票区域（省_市_区）
     *
     */
    private JSONObject getAreaObject(Map<String, Object> invoiceObject, String key) {
        // Returns null for an empty value, so callers skip adding the position object.
        String areaStr = DynamicObjectUtil.fieldToString(invoiceObject.get(key));
        if (StringUtils.isEmpty(areaStr)) {
            return null;
        }

        // Example: "P_C_D" gives {province:P, city:C, area:D}, and "P_C" omits area. Segments
        // after the third are ignored. A value such as "_" splits to an empty array, so null is
        // returned.
        String[] areas = areaStr.split("_");
        JSONObject obj = null;
        if (areas.length > 0) {
            obj = new JSONObject();
            obj.put("province", areas[0]);
            if (areas.length > 1) {
                obj.put("city", areas[1]);
            }
            if (areas.length > 2) {
                obj.put("area", areas[2]);
            }
        }
        return obj;
    }

    /**
     * Copies only the invoice-resource entry of the ext_info JSON into invoiceResource, and only
     * when it is non-empty.
     */
    private void setInfoFromExtInfo(JSONObject result, Map<String, Object> fileObject) {
        Object ext_info = fileObject.get("ext_info");
        if (ext_info != null) {
            JSONObject extObject = null;
            try {
                // Text that is not valid JSON is ignored and leaves extObject null, so no key is
                // added.
                extObject = JSONObject.parseObject(ext_info.toString());
            } catch(Exception e) {
            }

            if (extObject != null) {
                String invoiceResource = extObject.getString(InvoiceSaveConstant.EXT_INVOICE_RESOURCE);
                if (StringUtils.isNotEmpty(invoiceResource)) {
                    result.put("invoiceResource", invoiceResource);
                }
            }
        }
    }

    /**
     * Depends on "serialNo" already being in the result, which setMainField writes; if this runs
     * first, the xbrl lookup is skipped.
     */
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        result.put("totalTaxAmount", DynamicObjectUtil.fieldToString(fileObject.get("total_tax_amount")));
        result.put("personFlag", VerifyUtil.isPersonInvoice(fileObject));

        //查找发票的xbrl数据并设置
        String serialNo = result.getString("serialNo");
        //如果有流水号,则查询xbrl的数据信息
        String xbrlName = "";
        String xbrlUrl = "";
        String xbrlType = "";
        logger.info("获取发票的xbrl地址.., {}", serialNo);
        // Without a serial number, or without a matching voucher row, the three xbrl keys are
        // still written, as empty strings.
        if(StringUtils.isNotEmpty(serialNo)){
            DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice_voucher",
                "xbrl_name, xbrl_url, xbrl_type", new QFilter[] {new QFilter("serial_no","=", serialNo)});
            if (Objects.nonNull(voucherObject)) {
                xbrlName = voucherObject.getString("xbrl_name");
                xbrlUrl = voucherObject.getString("xbrl_url");
                xbrlType = voucherObject.getString("xbrl_type");
                logger.info("xbrl地址.., {}", xbrlUrl);
            }
        }
        result.put("xbrlName", xbrlName);
        result.put("xbrlUrl", xbrlUrl);
        result.put("xbrlType", xbrlType);


    }

    /**
     * Returns without writing anything for a null map. Otherwise the download URL and file-name
     * suffix are chosen from original_type.
     */
    public void setFileField(JSONObject result, Map<String, Object> fileObject) {
        if (fileObject == null) {
            return;
        }
        // 设置 文件类型
        String type = DynamicObjectUtil.fieldToString(fileObject.get("original_type"));
        result.put("fileType", type);
        String pdfUrl = "";
        String original_filename = DynamicObjectUtil.fieldToString(fileObject.get("original_filename"));
        // Default suffix for image type "2" and for any unrecognised type. Unrecognised types also
        // get no downloadUrl.
        String filepix = ".jpg";
        // 设置文件url
        if ("1".equals(type)) {
            result.put("downloadUrl", fileObject.get("pdf_url"));
            pdfUrl = (String)fileObject.get("pdf_url");
            filepix = ".pdf";
        } else if ("4".equals(type)) {
            result.put("downloadUrl", fileObject.get("ofd_url"));
            // For OFD files the download URL is the OFD file, while pdfurl still comes from
            // pdf_url, so both can be returned.
            pdfUrl = (String)fileObject.get("pdf_url");
            filepix = ".ofd";
        } else if ("2".equals(type)) {
            result.put("downloadUrl", fileObject.get("image_url"));
        } else if ("9".equals(type) || "xml".equals(type)) {
            // Both the code "9" and the literal "xml" select the XML file.
            result.put("downloadUrl", fileObject.get("xml_url"));
            filepix = ".xml";
        }

        // With no stored file name, the name becomes the serial number plus the suffix; for
        // example, serial "S1" with type "1" gives "S1.pdf".
        if (StringUtils.isBlank(original_filename)) {
            original_filename = DynamicObjectUtil.fieldToString(fileObject.get("serial_no")) + filepix;
        }
        // 文件类型与文件名称后缀不匹配，则替换
        if (StringUtils.isNotBlank(original_filename) && !original_filename.endsWith(filepix)) {
            // Example: "scan.png" with type "1" becomes "scan.pdf", and "scan" becomes "scan.pdf".
            // Only the text after the last dot is replaced.
            int pointIndex = original_filename.lastIndexOf(".");
            // 有后缀则替换
            if (pointIndex != -1) {
                original_filename = original_filename.substring(0, pointIndex) + filepix;
            } else {
                // 没有后缀则追加
                original_filename += filepix;
            }
        }

        // 设置 原始文件
        result.put("originalFileName", original_filename);
        // pdfurl is written only for types "1" and "4" and only when non-blank, so the key may be
        // absent.
        if (StringUtils.isNotBlank(pdfUrl)) {
            result.put("pdfurl", pdfUrl);
        }
        result.put("xmlUrl", DynamicObjectUtil.fieldToString(fileObject.get("xml_url")));
        result.put("imageUrl", DynamicObjectUtil.fieldToString(fileObject.get("image_url")));
        result.put("snapshotUrl", DynamicObjectUtil.fieldToString(fileObject.get("snapshot_url")));
        result.put("pixel", DynamicObjectUtil.fieldToString(fileObject.get("pixel")));
        // This file-level "area" can be overwritten by, or overwrite, the "area" that setMainField
        // merges from source_area, depending on which setter runs later.
        result.put("area", DynamicObjectUtil.fieldToString(fileObject.get("area")));
        result.put("region", DynamicObjectUtil.fieldToString(fileObject.get("region")));
        // 税务PDF
        result.put("taxPdfUrl", DynamicObjectUtil.fieldToString(fileObject.get("tax_pdf_url")));
        // 税务OFD
        result.put("taxOfdUrl", DynamicObjectUtil.fieldToString(fileObject.get("tax_ofd_url")));
        // 税务XML
        result.put("taxXmlUrl", DynamicObjectUtil.fieldToString(fileObject.get("tax_xml_url")));
        // 文件旋转角度
        result.put("rotationAngle", DynamicObjectUtil.fieldToString(fileObject.get("rotation_angle")));

        // 新惠企来源同时返回 originalGraphUrl 字段
        if ("4".equals(this.resource))  {
            // Copies downloadUrl as already set above, so this must stay after the type switch; it
            // is null when the type matched no branch.
            result.put("originalGraphUrl", result.getString("downloadUrl"));
        }
    }

    /**
     * 设置自定义字段信息
     * 
     * @param result
     * @param fileObject
     */
    private void setCustomField(JSONObject result, Map<String, Object> fileObject) {

        // Does nothing unless cusFields was set, which newInstance does only when the
        // configuration value is non-empty.
        if (StringUtils.isEmpty(cusFields)) {
            return;
        }

        // Example: "ext_remark:remark,pay_time:payTime" copies map key ext_remark into result key
        // remark. Entries without a colon are skipped, and any parts after the second are ignored.
        String[] fields = cusFields.split(",");
        for (String fieldInfo : fields) {
            String[] field = fieldInfo.split(":");
            if (field.length > 1) {
                Object newVal = fileObject.get(field[0]);
                Object oldVal = result.get(field[1]);
                // 只是替换空值的地方
                if (newVal == null) {
                    continue;
                }

                // Only fills gaps: a target already holding a non-empty value keeps it, so earlier
                // calls take priority over later ones.
                if (oldVal != null && !"".equals(oldVal.toString())) {
                    continue;
                }

                // Date values are formatted to second precision; everything else goes through
                // fieldToString.
                if (newVal instanceof Date) {
                    result.put(field[1], DynamicObjectUtil.fieldToString(newVal, "yyyy-MM-dd HH:mm:ss"));
                    continue;
                }

                result.put(field[1], DynamicObjectUtil.fieldToString(newVal));
            }
        }
    }

    /**
     * 对字符串内容进行脱敏
     * 
     * @param value
     * @return
     */
    public static Object encrypt(Object value) {
        // Non-string values and strings of four characters or fewer are returned unchanged.
        if (value instanceof String) {// 判断是否是字符型

            String str = (String)value;

            int length = str.length();

            // Keeps the first and last third and replaces the middle with a fixed four stars.
            // Example: "126789088811" (length 12, avg 4) gives "1267****8811". For length 7, avg
            // is 2, so three middle characters become four stars.
            if (length > 4 && length <= 12) {// 中间三分之一替换为星号
                int avg = length / 3;
                if (avg > 0) {
                    return str.replaceAll("(.{" + avg + "}).{" + (str.length() - avg * 2) + "}(.{" + avg + "})",
                        "$1****$2");
                }
            } else if (length > 12) {
                // Keeps the leading length-12 characters and the last 4, and replaces the 8
                // between them with six stars. Example: a 15-character string keeps its first 3
                // and last 4 characters.
                return str.replaceAll("(.{" + (length - 12) + "}).{8}(.{4})", "$1******$2");
            }
        }
        return value;
    }

    /**
     * 发票详细
     *
     * @param mainObject
     *            发票信息
     * @return
     */
    public static JSONObject convertInviceMainInfo(DynamicObject mainObject) {
        // Static and independent of instance settings (resource, orgType, cusFields), so it gives
        // the same output for every converter type.
        JSONObject result = new JSONObject();
        // 发票信息
        result.put("invoiceCode", DynamicObjectUtil.fieldToString(mainObject.get("invoice_code")));
        result.put("serialNo", DynamicObjectUtil.fieldToString(mainObject.get("serial_no")));
        result.put("invoiceNo", DynamicObjectUtil.fieldToString(mainObject.get("invoice_no")));
        result.put("invoiceDate",
            DynamicObjectUtil.fieldToString(mainObject.get("invoice_date"), "yyyy-MM-dd HH:mm:ss"));
        result.put("invoiceAmount", DynamicObjectUtil.fieldToString(mainObject.get("invoice_amount")));
        result.put("invoiceMoney", DynamicObjectUtil.fieldToString(mainObject.get("invoice_amount")));
        result.put("effectiveTaxAmount", DynamicObjectUtil.fieldToString(mainObject.get("effective_tax_amount")));
        String total_tax_amount = DynamicObjectUtil.fieldToString(mainObject.get("total_tax_amount"));
        result.put("taxAmount", total_tax_amount);
        result.put("totalTaxAmount", total_tax_amount);

        // 获取销售方名称
        result.put("salerName", DynamicObjectUtil.fieldToString(mainObject.get("saler_name")));

        // 获取购买方税号
        result.put("buyerTaxNo", DynamicObjectUtil.fieldToString(mainObject.get("buyer_tax_no")));
        // 获取购买方名称
        result.put("buyerName", DynamicObjectUtil.fieldToString(mainObject.get("buyer_name")));
        Long invoiceTypeLong = DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("invoice_type"));
        result.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceTypeLong));
        result.put("invoiceStatus", DynamicObjectUtil.fieldToString(mainObject.get("invoice_status")));
        result.put("manageStatus", DynamicObjectUtil.fieldToString(mainObject.get("manage_status")));
        // 抵扣用途
        result.put("deductionPurpose", DynamicObjectUtil.fieldToString(mainObject.get("deduction_purpose")));
        // 取税款所属期，填充到数据里面
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(mainObject.get("tax_period"), "yyyyMM"));
        // selectTime is converted without a date pattern, unlike invoiceDate and taxPeriod.
        result.put("selectTime", DynamicObjectUtil.fieldToString(mainObject.get("select_time")));
        result.put("notDeductibleType", DynamicObjectUtil.fieldToString(mainObject.get("not_deductible_type")));
        // 发票风险等级
        result.put("invoiceRiskLevel", DynamicObjectUtil.fieldToString(mainObject.get("invoice_risk_level")));
        result.put("invoiceSource", DynamicObjectUtil.fieldToString(mainObject.get("invoice_source")));

        // Defaults stay "0" for any authenticate flag other than "1", "2" or "3", including null.
        String checkFlag = "0";
        String checkAuthenticateFlag = "0";
        String scanAuthenticateFlag = "0";

        String selectAuthenticateTime = "";
        String scanAuthenticateTime = "";
        String authenticateTime = DynamicObjectUtil.fieldToString(mainObject.get("authenticate_time"));
        // "2" sets the check-authenticate flag and copies the authenticate time to
        // selectAuthenticateTime. "3" sets the scan-authenticate flag and copies it to
        // scanAuthenticateTime. All three values set checkFlag to "1".
        String authenticateFlag = mainObject.getString("authenticate_flag");
        // 1-进项未验未选 2-进项已确认未认证 3-进项已认证
        if ("1".equals(authenticateFlag)){
            checkFlag = "1";
        } else if("2".equals(authenticateFlag)){
            checkFlag = "1";
            checkAuthenticateFlag = "1";
            selectAuthenticateTime = authenticateTime;
        } else if("3".equals(authenticateFlag)){
            checkFlag = "1";
            scanAuthenticateFlag = "1";
            scanAuthenticateTime = authenticateTime;
        }
        result.put("checkFlag", checkFlag);
        // The raw stored flag is passed through unchanged here, so it may be null, unlike the
        // derived flags.
        result.put("authenticateFlag", authenticateFlag);
        result.put("checkAuthenticateFlag", checkAuthenticateFlag);
        result.put("selectAuthenticateTime", selectAuthenticateTime);
        result.put("scanAuthenticateFlag", scanAuthenticateFlag);
        result.put("scanAuthenticateTime", scanAuthenticateTime);

        return result;
    }

    public static void main(String[] value) {
        // Prints the masked sample "1267****8811" from encrypt.
        System.out.print("ddd:" + encrypt("126789088811"));
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * Upper bound for amounts read by getObject: 13 integer digits and 10 decimal places; larger
     * values are returned as zero.
     */
    private static BigDecimal maxAmount = new BigDecimal("9999999999999.9999999999");

    /**
     * BigDecimal requests return zero when the value exceeds maxAmount or cannot be converted.
     * Date requests parse the string value and return null on failure. Any other class is an
     * unchecked cast of the raw value.
     */
    protected <T> T getObject(Map<String, Object> map, String fieldKey, Class<T> clazz) {
        if (BigDecimal.class.isAssignableFrom(clazz)) {
            try {
                BigDecimal big = BigDecimalUtil.transDecimal(map.get(fieldKey));
                // compareTo is used so that scale does not matter; for example, 1.0 and 1.00
                // compare equal.
                if (big.compareTo(maxAmount) <= 0) {
                    return (T)big;
                }
                return (T)BigDecimal.ZERO;
            } catch(Exception e) {
                return (T)BigDecimal.ZERO;
            }
        } else if (Date.class.isAssignableFrom(clazz)) {
            try {
                // Expects a String in the map; another type makes the cast throw, which the catch
                // turns into null.
                return (T)DateUtils.getStandardDate((String)map.get(fieldKey));
            } catch(Exception e) {
                return null;
            }
        }
        // No conversion for other classes, so a mismatched type surfaces only when the caller uses
        // the value.
        return (T)map.get(fieldKey);
    }

    /**
     * 更新航空票的合计问题
     * 
     * @param invoiceType
     * @param mainMap
     * @param bodyMap
     */
    public static void updateAirInvocieAmount(Long invoiceType, Map<String, Object> mainMap,
        Map<String, Object> bodyMap) {
        // Only air invoices with a non-empty main map are changed, and both maps are modified in
        // place.
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) && !CollectionUtils.isEmpty(mainMap)) {
            // Must run before invoice_amount is overwritten below, so that exclude_tax_amount
            // keeps the main record's original amount.
            mainMap.put("exclude_tax_amount", mainMap.get("invoice_amount"));

            if (!CollectionUtils.isEmpty(bodyMap)) {
                Object value = bodyMap.get("invoice_amount");
                // A blank detail amount leaves the main invoice_amount as it was, though
                // exclude_tax_amount has already been copied.
                if (value == null || "".equals(value.toString().trim())) {
                    return;
                }

                // 用明细的金额更新invoice_amount
                mainMap.put("invoice_amount", value);
            }
        }
    }

    /**
     * 设置代理标记
     *
     * @param result
     */
    public void setProxyMark(JSONObject result) {
        // 销售方名称包含国家税务或者代开
        if (StringUtils.isNotEmpty(result.getString("salerName")) && (result.getString("salerName").contains("国家税务") || result.getString("salerName").contains("代开"))) {
            // Only ever sets "1"; when neither the seller name nor the remark matches, proxyMark
            // is left absent. It reads salerName and remark from the result, so it must run after
            // they are filled.
            result.put("proxyMark", "1");
        }

        // 发票备注栏中包含“代开”字样
        if (StringUtils.isNotEmpty(result.getString("remark")) && result.getString("remark").contains("代开")) {
            // Checked separately, so a match on the remark alone is enough.
            result.put("proxyMark", "1");
        }
    }

    /**
     * @return orgType
     */
    public String getOrgType() {
        return orgType;
    }

    /**
     * @param orgType
     *            orgType
     */
    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    /**
     * 设置收票人
     *
     * @param result
     * @param receiverId
     */
    private void setReceiverInfo(JSONObject result, Long receiverId) {
        try {
            // Ids that are null or zero and below are skipped. Any lookup error is ignored,
            // leaving receiver and receiverNumber unset.
            if (receiverId == null || receiverId <= 0) {
                return;
            }
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(receiverId, "bos_user");
            if (user != null) {
                // The name is taken as the locale value of the user's name field, and the number
                // as a plain string.
                result.put("receiver", user.getLocaleString("name").getLocaleValue());
                result.put("receiverNumber", user.getString("number"));
            }
        } catch(Exception e) {
        }

    }

    /**
     * 设置自定义字段
     *
     * @param cusFields
     *            cusFields
     */
    public void setCusFields(String cusFields) {
        // Expects comma-separated "source:target" pairs, as parsed by setCustomField.
        this.cusFields = cusFields;
    }



}
