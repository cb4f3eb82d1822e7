/*
 * Builds JSON command payloads for a custom front-end control. loadPlugin sends a load operation
 * with the camera script settings and page identifiers. initH5AttachUpload sends an init operation
 * for the upload trigger. Both return without sending when no control is given.
 */
package kd.imc.rim.common.invoice.file;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ext.form.control.CustomControl;

/**
 * 移动端/H5 拍照上传：加载相机插件、初始化附件上传控件。
 * 控件上传完成后以 cameraUploadStart / cameraUpload 事件回调页面，文件信息在 fileArray 中
 */
public class InvoiceAttachCaremaService {

    /**
     * 在移动端首页加载相机采集插件
     *
     * @param fpzsConfig   发票助手参数（rim_fpzs）
     * @param customParams 页面参数
     * @param flexKey      相机按钮所在面板
     */
    public static void loadPlugin(Map<String, String> fpzsConfig, Map<String, Object> customParams,
            CustomControl control, String flexKey) {
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("operate", "load");
        data.put("flexKey", flexKey);
        // Without assistant settings, the script URL and compression fields are left out of the
        // payload.
        if (fpzsConfig != null) {
            data.put("url", fpzsConfig.get("camerajs"));
            data.put("compress", fpzsConfig.get("camera_compress"));
        }
        // Without page parameters, the app type and index page id are left out.
        if (customParams != null) {
            data.put("appType", customParams.get("appType"));
            data.put("indexPageId", customParams.get("indexPageId"));
        }
        data.put("baseUrl", RequestContext.get().getClientFullContextPath());
        // The current timestamp makes each payload differ from the last, even when every other
        // field repeats.
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }

    /**
     * 初始化 H5 附件上传
     *
     * @param onlyCamera 是否只允许拍照
     * @param triggerKey 触发上传的控件标识
     */
    public void initH5AttachUpload(Boolean onlyCamera, CustomControl control, String triggerKey) {
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("operate", "init");
        data.put("trigger", triggerKey);
        // A null flag counts as false.
        data.put("onlyCamera", Boolean.TRUE.equals(onlyCamera));
        // Multiple selection is always on.
        data.put("multiple", Boolean.TRUE);
        data.put("baseUrl", RequestContext.get().getClientFullContextPath());
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }
}
