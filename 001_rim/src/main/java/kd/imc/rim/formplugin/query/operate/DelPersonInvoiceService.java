/*
 * Inherits the whole confirm-and-delete flow of DeleteOperateService unchanged, under its own
 * operation type.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 个人票夹删除发票：与删除发票相同，删除的是当前用户采集的发票
 */
public class DelPersonInvoiceService extends DeleteOperateService {

    public DelPersonInvoiceService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }
}
