package kd.imc.rim.common.ek.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 发票查询结果转换扩展点：扩展类继承本类并覆盖 convert，默认实现不修改返回数据
 */
public class InvoiceQueryEkService {

    /**
     * @param invoiceData 库中发票数据
     * @param result      转换后的返回数据
     */
    public void convert(Map<String, Object> invoiceData, JSONObject result) {
    }
}
