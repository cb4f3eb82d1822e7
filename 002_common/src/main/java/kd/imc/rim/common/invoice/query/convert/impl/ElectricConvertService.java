/*
 * Converts all-electronic invoices exactly as ordinary ones, except that a missing invoiceType is
 * filled in from the type given at construction.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电票（普通发票、增值税专用发票）转换服务类，字段与普通发票相同
 */
public class ElectricConvertService extends OrdinaryConvertService {

    public ElectricConvertService(Long invoiceType) {
        // Stored in the inherited field and used only as the fallback below.
        this.invoiceType = invoiceType;
    }

    @Override
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        super.setMainField(result, fileObject);
        // 记录中没有发票类型时，取创建时指定的类型
        if (StringUtils.isEmpty(result.getString("invoiceType"))) {
            // Runs only when the parent left invoiceType empty or absent; then the value
            // InputInvoiceTypeEnum.getAwsType gives for the constructor's type is used.
            result.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
        }
    }
}
