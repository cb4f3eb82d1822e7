package kd.imc.rim.common.ek.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;

/**
 * 发票保存扩展点：扩展类继承本类并覆盖需要的方法，默认实现不做任何处理
 */
public class InvoiceSaveEkService {

    /**
     * 发票保存前，可修改主表和类型表数据
     */
    public void beforeSave(DynamicObject mainObject, DynamicObject invoiceObject, JSONObject invoiceJson) {
    }

    /**
     * 发票保存后
     */
    public void afterSave(InvoiceSaveResult saveResult) {
    }

    /**
     * 报销单保存后
     *
     * @param expenseInfo     报销单信息 billId、billNo、entityId、resource、status
     * @param addSerialList   新关联的发票流水号
     * @param delSerialList   取消关联的发票流水号
     */
    public void afterSaveExpense(Map<String, Object> expenseInfo, List<String> addSerialList, List<String> delSerialList) {
    }

    /**
     * 报销单删除后
     */
    public void afterDelExpense(Map<String, Object> expenseInfo, List<String> delSerialList) {
    }
}
