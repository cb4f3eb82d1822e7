/*
 * Reuses the tag-maintenance operation for a link click, opening the tag form for just the clicked
 * invoice rather than for the list selection.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.operate.ClassInvoiceService;

/**
 * 发票标签超链接：打开该行发票的标签选择
 */
public class ClassInvoiceHyperLinkService extends ClassInvoiceService {

    public ClassInvoiceHyperLinkService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        // The single key is wrapped in an array so it goes through the parent's showForm path.
        showForm(new Object[]{listSelectedRow.getPrimaryKeyValue()});
    }
}
