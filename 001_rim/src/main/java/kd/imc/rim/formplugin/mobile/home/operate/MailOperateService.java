package kd.imc.rim.formplugin.mobile.home.operate;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 邮箱：打开邮箱发票采集页面，采集的发票加入已选
 */
public class MailOperateService extends HandworkOperateService {

    public MailOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFormId() {
        return "rim_mobile_mail";
    }
}
