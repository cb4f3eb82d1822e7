/*
 * List plugin that hands every toolbar, link, dialog-close, confirm and upload event to an invoice
 * operation, which it asks the factory for on each event, keyed by that event's key. The factory
 * also gets the current org id and this plugin, so an operation can reach the list view and its
 * selection. When a key has no operation, the factory gives null and the event is dropped without
 * any message.
 */
package kd.imc.rim.formplugin.query;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * The invoice list of a query type (custom params "querytype", "invoicetype"): its toolbar
 * "toolbarap" gets the items of {@link InvoiceOperateService#addToolItems}; an item, a link column
 * (click on the field key, for the first selected row), the callbacks (action / callback id = the
 * operation type) and the uploads of its uploadable items go to the operation of that type from
 * {@link InvoiceOperateFactory#newInstance}.
 */
public class InvoiceQueryListPlugin extends AbstractListPlugin implements UploadListener {
    private static final String TOOLBAR = "toolbarap";
    /**
     * Field keys whose cells are clickable. The clicked key is passed to the factory as the
     * operation type, so a key only does something if the factory maps it.
     */
    private static final String[] LINKS = {"invoice_no", "total_amount", "sequence_no", "eticket_no", "audit_result",
        "vouch_no", "expense_num", "mul_class_name"};

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(TOOLBAR);
        addClickListeners(LINKS);
        Toolbar toolbar = getControl(TOOLBAR);
        // Upload items on the toolbar report back through afterUpload with their callback key.
        toolbar.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Toolbar toolbar = getControl(TOOLBAR);
        // Items are added before data binding, from the query and invoice type in the show
        // parameters. A param that is missing is passed on as null.
        InvoiceOperateService.addToolItems((String) params.get("querytype"), (String) params.get("invoicetype"), toolbar);
    }

    private InvoiceOperateService operation(String type) {
        // The org comes from the request context, meaning the user's current org, not from the
        // selected invoices.
        return InvoiceOperateFactory.newInstance(type, RequestContext.get().getOrgId(), this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        InvoiceOperateService service = operation(evt.getItemKey());
        if (service != null) {
            service.operate();
        }
    }

    @Override
    public void click(EventObject evt) {
        // The operation is looked up before the selection is checked. With nothing selected the
        // click does nothing, and when several rows are selected only the first is passed on.
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        InvoiceOperateService service = operation(((Control) evt.getSource()).getKey());
        if (service != null && !rows.isEmpty()) {
            service.operate(rows.get(0));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id set when a form was opened is the operation type, so the result goes back
        // to an operation of that same type.
        InvoiceOperateService service = operation(e.getActionId());
        if (service != null) {
            service.closedCallBack(e);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The confirm callback id is the operation type, routed the same way as close callbacks.
        InvoiceOperateService service = operation(e.getCallBackId());
        if (service != null) {
            service.confirmCallBack(e);
        }
    }

    @Override
    public void afterUpload(UploadEvent e) {
        // The upload callback key selects the operation, just as the item key does for clicks.
        InvoiceOperateService service = operation(e.getCallbackKey());
        if (service != null) {
            service.afterUpload(e);
        }
    }
}
