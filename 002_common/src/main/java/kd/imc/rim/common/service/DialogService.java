/*
 * Drives a custom front-end dialog control by sending JSON commands through setData: show sends
 * the dialog id, the content lines and the interval, and hide sends only the operation. Both do
 * nothing when the control is null.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.bos.ext.form.control.CustomControl;

/**
 * 进度对话框控件：show 显示对话框，控件在 interval 毫秒后以 dialog 事件（带 dialogId）回调页面；hide 关闭
 */
public class DialogService {

    private final CustomControl control;

    public DialogService(CustomControl control) {
        this.control = control;
    }

    public void show(String dialogId, String[] content, int interval) {
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("operate", "show");
        data.put("dialogId", dialogId);
        JSONArray lines = new JSONArray();
        // Null content is sent as an empty array rather than omitted.
        if (content != null) {
            lines.addAll(Arrays.asList(content));
        }
        data.put("content", lines);
        data.put("interval", interval);
        // The current millisecond stamps each command, so two otherwise identical commands carry
        // different data.
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }

    public void hide() {
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("operate", "hide");
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }
}
