package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票入库
 */
public class InvoiceSaveService {

    private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

    protected Long invoiceType;


    private void updateInvoiceStatusByRedRemark(Long invoiceType, DynamicObject mainObject, JSONObject invoiceJson) {
        //处理红蓝票信息
        String remark = mainObject.getString("remark");
        BigDecimal totalAmount = mainObject.getBigDecimal("total_amount");
        // Only negative totals are red invoices.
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
                // Values from the JSON win; the remark only fills in a missing number or code.
                if (StringUtils.isEmpty(originalInvoiceNo)) {
                    originalInvoiceNo = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "号码");
                }
                if (StringUtils.isEmpty(originalInvoiceCode)) {
                    originalInvoiceCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, "发票代码");
                }
            }
            logger.info("红字发票更新对应蓝字发票发票状态-获取的代码，号码:{},{}", originalInvoiceCode, originalInvoiceNo);
            if (StringUtils.isEmpty(originalInvoiceNo)) {
                return;
            }
            try{
                DynamicObject updateInvoice = null;
                //根据发票号码、发票代码更新对应的蓝票处理
                QFilter originalInvoiceNoFilter = new QFilter("invoice_no", "=", originalInvoiceNo);
                QFilter originalInvoiceCodeFilter = null;
                // A 20-character number is matched by number alone; any other number also needs a
                // code, and without one nothing is updated.
                if (originalInvoiceNo.length() !=20){
                    if (StringUtils.isEmpty(originalInvoiceCode)) {
                        return;
                    }
                    originalInvoiceCodeFilter = new QFilter("invoice_code", "=", originalInvoiceCode);
                }
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("rim_invoice", "invoice_type, total_amount, invoice_status, invoice_info",
                        new QFilter[]{originalInvoiceNoFilter, originalInvoiceCodeFilter});
                if (dynamicObjects.length == 0) {
                    return;
                }
                DynamicObject updateMainInvoice = dynamicObjects[0];
                //查询进项发票表-发票状态--是否为已红冲（已红冲则不更新状态）
                String invoiceStatus = updateMainInvoice.getString("invoice_status");
                // Status "8" means already red-flushed; then neither the relation nor any status
                // is touched.
                if(!"8".equals(invoiceStatus)) {
                    //查询获取或创建红蓝关系单
                    DynamicObject redBlueRedationDynamic = getRedBlueRelationDynamic(originalInvoiceCode, originalInvoiceNo, invoiceJson);
                    // The relation is saved before the status is worked out, so the relation query
                    // further down already counts this red invoice in the red total.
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
                    if (updateTotalAmount.add(totalAmount).compareTo(BigDecimal.ZERO) <= 0) {
                        invoiceStatus = "8";
                    } else if (updateTotalAmount.add(totalAmount).compareTo(BigDecimal.ZERO) > 0) {
                        invoiceStatus = "7";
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
                            // Example: a blue invoice of 100 with an earlier red of -30 and this
                            // red of -70 gives 100 + -70 = 30 above, so the status would be 7, but
                            // the relation sum is -100 and 100 + -100 = 0, so the status becomes
                            // 8.
                            if (redTotalAmountSum.add(updateTotalAmount).compareTo(BigDecimal.ZERO) <= 0) {
                                invoiceStatus = "8";
                            }
                        }
                    }
                    // The status goes to the main invoice table and, if found, to the
                    // type-specific table as well, so both stay the same.
                    updateMainInvoice.set("invoice_status", invoiceStatus);
                    updateMainInvoice.set("invoice_info", setInvoiceStatusIcon(invoiceInfo,invoiceStatus));
                    SaveServiceHelper.save(new DynamicObject[]{updateMainInvoice});

                    if (updateInvoice != null) {
                        updateInvoice.set("invoice_status", invoiceStatus);
                        SaveServiceHelper.save(new DynamicObject[]{updateInvoice});
                    }
                }
            }catch (Exception e){
               // Failures are only logged, so the caller's save goes on; anything saved before the
               // failure stays saved.
               logger.info("红字发票更新对应蓝字发票发票状态失败",e);
            }
        }
    }


    /**
     * 查询已有的红蓝关系单，不存在则新建
     */
    private DynamicObject getRedBlueRelationDynamic(String blueInvoiceCode, String blueInvoiceNo,
                                                   JSONObject invoiceJson) {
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
        // Matching on both the blue and the red code and number pair means saving the same red
        // invoice again reuses its relation, so its red amount is overwritten rather than counted
        // twice.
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
            // The new relation is not saved here; the caller sets the red amount and saves it.
            return redBlueRedationDynamic;
        }
    }


    /**
     * 设置发票状态图标字符串状态
     */
    private String setInvoiceStatusIcon(String invoiceInfo,String invoiceStatus){
        // Empty items are dropped, any item with "st_" becomes "st_" plus the status, and every
        // item gets a trailing comma, e.g. "a,st_7,b" with status 8 gives "a,st_8,b,". Empty input
        // gives "", and without an "st_" item no status is added.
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

    private String calculateDeductionFlag;

    /**
     * 抵扣标识处理：购方税号非企业税号时不计算抵扣
     */
    private void setPersonInvoiceDeductionFlag(DynamicObject mainObject){
        // Used-car, air and train electronic invoices are left out of the buyer tax number check.
        if (InputInvoiceTypeEnum.needCheck(invoiceType)
                && !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            boolean valid = VerifyUtil.isComapnyTaxNo(mainObject.getString("buyer_tax_no"));
            if (!valid) {
                // The flag is only ever set to "0" here and never reset, so an earlier value stays
                // when the check passes.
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
        String lockKey = getLockKey(invoiceJson);
        // Without a lock key the invoice is saved with no lock.
        if (StringUtils.isEmpty(lockKey)) {
            //发票幂等
            return saveUncheckInvoiceNew(invoiceJson, recource);
        }

        // The lock is closed when the block exits, whether by return or by exception.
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








}
