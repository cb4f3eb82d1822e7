// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import standin.FormView;

/** Sends commands to the client side of a view; the view records each one. */
public class ClientViewProxy implements IClientViewProxy {
    private final IFormView view;

    public ClientViewProxy(IFormView view) {
        this.view = view;
    }

    public void invokeControlMethod(String key, String methodName, Object[] args) {
        FormView.of(view).recordControlMethod(key, methodName, args);
    }
}
