/*
 * Adds only constructors over DeductSelectLoginOperateService, so batch selection runs that
 * class's login-then-select handling under its own operation type and optional consumer.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import java.util.function.Consumer;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 批量勾选：登录税局后按税号提交勾选，与扫码勾选的处理相同（DeductSelectService.batchSelectInvoices）
 */
public class BatchDeductLoginOperateService extends DeductSelectLoginOperateService {

    public BatchDeductLoginOperateService(String type, Long orgId, AbstractFormPlugin plugin) {
        super(type, orgId, plugin);
    }

    public BatchDeductLoginOperateService(String type, Long orgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        super(type, orgId, plugin, consumer);
    }
}
