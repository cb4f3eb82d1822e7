/*
 * Opens the rim_add_expense form and, when it returns, links the selected invoices to an expense
 * record. afterReturn copies the returned fields into an ExpenseDTO, fills in defaults for missing
 * ones, attaches the invoices by serial number, and hands the DTO to ExpenseService.save.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ExpenseStatusEnum;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 关联报销单：在报销单页面填写报销单信息（expenseId、expenseNum、status、entityId），保存报销单与所选发票的关联
 */
public class ExpenseOperateService extends RelayInvoiceService {

    public ExpenseOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFormId() {
        return "rim_add_expense";
    }

    @Override
    protected boolean afterReturn(Object returnData, List<Long> ids) {
        // Serializing and reparsing turns whatever the form returned, a map or a bean, into a
        // JSONObject with the same keys.
        JSONObject expense = JSON.parseObject(JSON.toJSONString(returnData));
        ExpenseDTO dto = new ExpenseDTO();
        // Defaults for empty values: a random expense id, entity rim_invoice, and the
        // in-reimbursement status.
        dto.setExpenseId(StringUtils.defaultIfEmpty(expense.getString("expenseId"), UUID.randomUUID()));
        dto.setExpenseNum(expense.getString("expenseNum"));
        dto.setEntityId(StringUtils.defaultIfEmpty(expense.getString("entityId"), "rim_invoice"));
        dto.setStatus(StringUtils.defaultIfEmpty(expense.getString("status"), ExpenseStatusEnum.IN_REIMBURSEMENT.getCode()));
        dto.setRemark(expense.getString("remark"));
        dto.setResource(getItemName(type));
        dto.setExpenseTime(new Date());
        // The org comes from the current request context, not from the selected invoices.
        dto.setOrgId(RequestContext.get().getOrgId());
        List<ExpenseInvoiceDTO> invoiceList = new ArrayList<>(ids.size());
        // Invoices are passed to the expense service by serial number only. Ids that match no
        // invoice are dropped, so the list can be shorter than ids.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no", new QFilter("id", "in", ids).toArray())) {
            ExpenseInvoiceDTO invoiceDTO = new ExpenseInvoiceDTO();
            invoiceDTO.setSerialNo(invoice.getString("serial_no"));
            invoiceList.add(invoiceDTO);
        }
        dto.setInvoiceList(invoiceList);
        new ExpenseService().save(dto);
        return true;
    }
}
