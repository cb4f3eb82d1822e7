// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import standin.FormView;

/** Base of the form plug-ins; every hook does nothing until a plug-in overrides it. */
public class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    @Override
    public void setView(IFormView view) { this.view = view; }

    public IFormView getView() { return view; }

    public IDataModel getModel() { return view.getModel(); }

    public IPageCache getPageCache() { return view.getPageCache(); }

    public <T extends Control> T getControl(String key) { return view.getControl(key); }

    /** Registers this plug-in for clicks on the controls with these keys. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            FormView.of(view).addListener(FormView.CLICK, key, this);
        }
    }

    /** Registers this plug-in for item clicks on the toolbars with these keys. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            FormView.of(view).addListener(FormView.ITEM_CLICK, key, this);
        }
    }

    @Override public void initialize() { }
    @Override public void registerListener(EventObject e) { }
    @Override public void preOpenForm(PreOpenFormEventArgs e) { }
    @Override public void loadData(LoadDataEventArgs e) { }
    @Override public void afterCreateNewData(EventObject e) { }
    @Override public void beforeBindData(EventObject e) { }
    @Override public void afterBindData(EventObject e) { }
    @Override public void propertyChanged(PropertyChangedArgs e) { }
    @Override public void beforeDoOperation(BeforeDoOperationEventArgs e) { }
    @Override public void afterDoOperation(AfterDoOperationEventArgs e) { }
    @Override public void customEvent(CustomEventArgs e) { }
    @Override public void clientCallBack(ClientCallBackEvent e) { }
    @Override public void closedCallBack(ClosedCallBackEvent e) { }
    @Override public void confirmCallBack(MessageBoxClosedEvent e) { }
    @Override public void beforeClosed(BeforeClosedEvent e) { }
    @Override public void click(EventObject e) { }
    @Override public void itemClick(ItemClickEvent e) { }
}
