/*
 * Same serial-number lookup and modal list as the voucher link. Only the related entity differs,
 * set through the overridden getRelationEntity.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 报销单号超链接：打开该行发票关联的报销单列表（rim_expense_relation，按发票流水号）
 */
public class ExpenseDetailHyperLinkService extends VoucherDetailHyperLinkService {

    public ExpenseDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getRelationEntity() {
        return "rim_expense_relation";
    }
}
