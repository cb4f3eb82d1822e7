/*
 * Converts tax payment certificate records by adding the certificate number, tax authority name
 * and remark to the inherited detail fields; no item rows are converted.
 */
package kd.imc.rim.common.invoice.query.convert.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 完税证明转换服务类
 */
public class TaxProofConvertService extends AbstractTypeConvertService {

    @Override
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        super.setDetailField(result, fileObject);
        // Written after the inherited fields, so these keys replace any same-named ones.
        result.put("taxPaidProofNo", DynamicObjectUtil.fieldToString(fileObject.get("tax_paid_proof_no")));
        result.put("taxAuthorityName", DynamicObjectUtil.fieldToString(fileObject.get("tax_authority_name")));
        result.put("remark", DynamicObjectUtil.fieldToString(fileObject.get("remark")));
    }
}
