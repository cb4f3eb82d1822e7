/*
 * Link handler that opens the invoice view for the clicked row. It passes that row's primary key
 * to the detail operation's showInvoice instead of using the list selection.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.operate.InvoiceDetailOperateService;

/**
 * 发票号码、价税合计等超链接：打开该行发票的查看页面
 */
public class InvoiceDetailHyperLinkService extends InvoiceDetailOperateService {

    public InvoiceDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        showInvoice(listSelectedRow.getPrimaryKeyValue());
    }
}
