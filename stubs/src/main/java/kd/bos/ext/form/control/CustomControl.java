// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    /** Each call is one message to the client control; the view keeps them all, in order. */
    public void setData(JSONObject data) {
        append("data", data);
    }
}
