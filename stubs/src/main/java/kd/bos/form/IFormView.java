// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    /** The control with this key, or null when the form has none. */
    <T extends Control> T getControl(String key);

    <T extends FormShowParameter> T getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    <T> T getService(Class<T> serviceClass);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer millis);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer millis);

    void showErrorNotification(String message);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener callBack, Map<Integer, String> buttonNames);

    void returnDataToParent(Object data);

    void close();

    void download(String url);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void executeClientCommand(String command, Object... args);

    void addClientCallBack(String name, int millis);

    void invokeOperation(String operateKey);

    void previewAttachment(Map<String, Object> attachment);

    void sendFormAction(IFormView view);
}
