/*
 * Chooses channel-specific deduction, selection, recording, async-result and download
 * implementations from the dkType code. Each method returns null for any code it does not handle,
 * so callers must check for null. Selection services for codes "1" and "2" use the nested
 * ChannelDeductSelectService, which gets its deduct service back through newInstanceForDeduct.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.collector.impl.HolytaxInvoiceDownService;
import kd.imc.rim.common.invoice.collector.impl.NewEtaxInvoiceDownService;
import kd.imc.rim.common.invoice.collector.impl.ShuipanNewInvoiceDownService;
import kd.imc.rim.common.invoice.deduction.impl.HolytaxDeductService;
import kd.imc.rim.common.invoice.deduction.impl.LqAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxAsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductSelectService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.deduction.impl.ShuipanNewDeductService;

/**
 * 按收票通道（dkType）取抵扣实现：1 税盘，2 航信，4 电子税局(数电)，5 乐企；其他通道返回 null
 */
public class DeductServiceFactory {

    /**
     * Fallback batch size for channel selection when no positive size is configured.
     */
    private static final int DEFAULT_SELECT_SIZE = 500;

    public static DeductService newInstanceForDeduct(String dkType, Long orgId) {
        // Same as the three-argument form with no form plugin.
        return newInstanceForDeduct(dkType, orgId, null);
    }

    public static DeductService newInstanceForDeduct(String dkType, Long orgId, AbstractFormPlugin plugin) {
        DeductService service;
        if ("4".equals(dkType)) {
            service = new NewEtaxDeductService(orgId);
        } else if ("5".equals(dkType)) {
            service = new LqDeductService(orgId);
        } else if ("1".equals(dkType)) {
            service = new ShuipanNewDeductService(orgId);
        } else if ("2".equals(dkType)) {
            service = new HolytaxDeductService(orgId);
        } else {
            return null;
        }
        // The plugin, null included, is stored on the service; unknown codes return before this
        // line.
        service.plugin = plugin;
        return service;
    }

    public static DeductSelectService newInstanceForDeductSelect(String dkType) {
        if ("4".equals(dkType)) {
            return new NewEtaxDeductSelectService();
        } else if ("5".equals(dkType)) {
            return new LqDeductSelectService();
        } else if ("1".equals(dkType) || "2".equals(dkType)) {
            // Codes "1" and "2" share one class, which keeps the code so it can build its deduct
            // service later.
            return new ChannelDeductSelectService(dkType);
        }
        return null;
    }

    /**
     * 入账（税局入账提交/查询）只有电子税局和乐企通道支持
     */
    public static DeductService newInstanceForRecordedHandle(String dkType) {
        if ("4".equals(dkType) || "5".equals(dkType)) {
            // Uses the org of the current request context and no plugin.
            return newInstanceForDeduct(dkType, RequestContext.get().getOrgId());
        }
        return null;
    }

    public static AsyncDeductSelectService newInstanceForAsyncQueryResultRecorded(String dkType) {
        if ("4".equals(dkType)) {
            return new NewEtaxAsyncDeductSelectService();
        } else if ("5".equals(dkType)) {
            return new LqAsyncDeductSelectService();
        }
        return null;
    }

    /**
     * Only codes "4", "1" and "2" have a download service here; "5" returns null even though
     * newInstanceForDeduct supports it.
     */
    public static InvoiceMainInfoDownService newInstanceForInvoiceMainInfoDown(String dkType, Long orgId, AbstractFormPlugin plugin) {
        if ("4".equals(dkType)) {
            return new NewEtaxInvoiceDownService(orgId);
        } else if ("1".equals(dkType)) {
            return new ShuipanNewInvoiceDownService(orgId);
        } else if ("2".equals(dkType)) {
            return new HolytaxInvoiceDownService(orgId);
        }
        return null;
    }

    /**
     * 同步勾选的通道（税盘、航信）：勾选接口直接返回成功/失败结果
     */
    private static class ChannelDeductSelectService extends DeductSelectService {
        private final String dkType;

        ChannelDeductSelectService(String dkType) {
            this.dkType = dkType;
            // Reads the size configured under key select_size_ followed by the code, e.g.
            // select_size_1; a zero or negative result falls back to 500.
            int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SELECT_SIZE, "select_size_" + dkType);
            selectSize = size > 0 ? size : DEFAULT_SELECT_SIZE;
        }

        @Override
        public DeductService getDeductServiceImpl(Long orgId) {
            // Built without a plugin, so the returned service's plugin is null.
            return newInstanceForDeduct(dkType, orgId);
        }
    }
}
