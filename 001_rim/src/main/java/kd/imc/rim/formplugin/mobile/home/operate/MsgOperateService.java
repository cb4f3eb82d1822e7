package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 短信：打开短信发票采集页面，采集的发票加入已选
 */
public class MsgOperateService extends HandworkOperateService {

    public MsgOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFormId() {
        return "rim_mobile_msg";
    }
}
