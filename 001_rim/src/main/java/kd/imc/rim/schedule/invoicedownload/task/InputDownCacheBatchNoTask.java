/*
 * Scheduled job that refills both download id lists in the cache by calling putCacheHeadDownload
 * with isAll set to true. That call is the only one in this code that may also store the RPA list.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * 获取下载批次号
 */
public class InputDownCacheBatchNoTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(InputDownCacheBatchNoTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("获取下载批次号定时任务执行开始... ");
        InvoiceDownTaskHelper.putCacheHeadDownload(true);
    }

}
