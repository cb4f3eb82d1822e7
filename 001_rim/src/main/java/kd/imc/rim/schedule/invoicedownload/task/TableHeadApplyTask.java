/*
 * Scheduled task that, under a distributed lock, walks the rim_down_init records. For each one it
 * picks the download services for its tax number's channel type and calls invoiceDown on each,
 * then processes the org's downloaded data through InvoiceDownServiceTask.dealDownData. A failing
 * service is logged and does not stop the other services or records. Records whose org has no
 * taxpayer tax number are skipped entirely, including the data processing step.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxTaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.ShuipanNewTaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.TaxperiodInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 表头下载申请定时任务：为每个下载配置（rim_down_init）的纳税人按收票通道申请或下载当前属期的表头
 */
public class TableHeadApplyTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TableHeadApplyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // If the lock is already held, this run returns at once; try-with-resources releases the
        // lock when the loop ends or throws.
        try (DLock lock = DLock.create("TableHeadApplyTask", "TableHeadApplyTask.lock")) {
            if (!lock.tryLock()) {
                LOGGER.info("TableHeadApplyTask-Lock");
                return;
            }
            DynamicObject[] downInits = BusinessDataServiceHelper.load("rim_down_init", "id,begin,userorg,userorg.taxpayer_tax_no", null);
            for (DynamicObject downInit : downInits) {
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downInit.get("userorg"));
                String taxNo = downInit.getString("userorg.taxpayer_tax_no");
                if (StringUtils.isEmpty(taxNo)) {
                    continue;
                }
                for (InvoiceDownService downService : getApplyServices(DeductionConstant.getDkType(taxNo))) {
                    try {
                        // The invoiceDown result is only logged, never checked.
                        LOGGER.info("表头下载申请:{},{}", taxNo, downService.invoiceDown(downInit, requestContext, orgId, taxNo));
                    } catch (Exception e) {
                        LOGGER.error("表头下载申请失败:" + taxNo, e);
                    }
                }
                // Data processing runs once per record, after all its services, with 500 and the
                // head_deal_size key passed to getPageSizeFromConfig to get the page size.
                InvoiceDownServiceTask.dealDownData(requestContext, orgId,
                        InvoiceDownloadConstant.getPageSizeFromConfig(500, "head_deal_size"));
            }
        }
    }

    /**
     * 电子税局、税盘申请当期表头下载（生成下载日志由下载任务执行）；航信直接下载增量表头和当期表头
     */
    private List<InvoiceDownService> getApplyServices(String dkType) {
        // Channel types other than 4, 1 and 2 get no services, so only dealDownData runs for them;
        // for type 2, Arrays.asList keeps the header download ahead of the taxperiod download.
        if ("4".equals(dkType)) {
            return Collections.singletonList(new NewEtaxTaxperiodInvoiceDownServiceImpl());
        } else if ("1".equals(dkType)) {
            return Collections.singletonList(new ShuipanNewTaxperiodInvoiceDownServiceImpl());
        } else if ("2".equals(dkType)) {
            return Arrays.asList(new HeaderInvoiceDownServiceImpl(), new TaxperiodInvoiceDownServiceImpl());
        }
        return Collections.emptyList();
    }
}
