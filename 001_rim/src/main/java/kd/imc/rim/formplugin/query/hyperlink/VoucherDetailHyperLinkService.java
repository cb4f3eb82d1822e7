/*
 * Looks up the clicked invoice's serial number and opens a modal list of the related entity,
 * filtered to that serial number. Subclasses change only the entity, through getRelationEntity.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 凭证号超链接：打开该行发票关联的凭证列表（rim_invoice_voucher，按发票流水号）
 */
public class VoucherDetailHyperLinkService extends InvoiceOperateService {

    public VoucherDetailHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * Override point. The returned entity must have a serial_no field, because the list filter
     * below uses it.
     */
    protected String getRelationEntity() {
        return "rim_invoice_voucher";
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "serial_no",
                new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue()).toArray());
        // When no rim_invoice row has this id, nothing is opened and no message is shown.
        if (invoice == null) {
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(getRelationEntity(), false);
        showParameter.getListFilterParameter().setFilter(new QFilter("serial_no", "=", invoice.getString("serial_no")));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }
}
