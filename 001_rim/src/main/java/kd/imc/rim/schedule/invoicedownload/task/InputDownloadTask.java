/*
 * Scheduled job that downloads input invoices under a distributed lock. It first refills the cert
 * id list without the RPA list, then loads one page of rim_down_log rows and runs an
 * InvoiceDownServiceTask for each tax number. After that it processes rim_leqi_purpose records
 * whose handle_status is "0" in rounds. Both stages submit work to a fixed pool of 8 threads that
 * is shared by every execution of this class.
 */
package kd.imc.rim.schedule.invoicedownload.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.InvoiceDownServiceTask;
import kd.imc.rim.common.invoice.download.LeqiPurposeServiceTask;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.schedule.invoicedownload.service.InvoiceDownTaskHelper;

/**
 * 下载进项发票数据定时任务
 */
public class InputDownloadTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(InputDownloadTask.class);
    private static final String CONFIG_KEY = "inoutput_down_size";

    private static final int THREADPOOL_SIZE = 8;
    /**
     * A static pool, so concurrent or later runs of the task share the same 8 threads instead of
     * creating new ones.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("InputOutputDownloadTask", THREADPOOL_SIZE);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        LOGGER.info("下载进项发票数据定时任务执行开始... ");

        long start = System.currentTimeMillis();
        DLock lock = DLock.create("InputDownloadLockTask", "InputDownloadLockTask.lock");
        Throwable error = null;


        try {
            // When another node holds the lock, this run only logs. The elapsed time is still
            // logged after the finally block.
            if (lock.tryLock()) {

                InvoiceDownTaskHelper.putCacheHeadDownload(false);

                List<Long> downLogIds = InvoiceDownTaskHelper.getDownIds("invoice_full_down_cache");
                // The default page of 900 rows is shared by log loading and by each
                // InvoiceDownServiceTask.
                int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(900, CONFIG_KEY);
                DynamicObject[] downLogDynamicObjects =InvoiceDownTaskHelper.getDownDynamicObject("rim_down_log",downLogIds,pageSize,"invoice_full_down_cache");

                downInvoice(requestContext, downLogDynamicObjects, pageSize);
                batchDownPurpose(requestContext);
            } else {
                LOGGER.info("InputDownloadLockTask-Lock");
            }
        } catch (Throwable thrown) {
            error = thrown;
            throw thrown;
        } finally {
            if (lock != null) {
                if (error != null) {
                    try {
                        lock.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    lock.close();
                }
            }
        }
        long end = System.currentTimeMillis();
        LOGGER.info("下载进项发票数据定时任务执行结束,耗时：" + (end-start));
    }


    /**
     * Runs at most 10 rounds and stops early when a round finds no pending ids. With the default
     * of 300 this submits at most 3000 ids per run. It reads CONFIG_KEY with a default of 300,
     * while execute reads the same key with a default of 900.
     */
    private void batchDownPurpose(RequestContext requestContext) {
        LOGGER.info("downPurpose开始... ");
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(300, CONFIG_KEY);
        for (int i = 0; i < 10; i++) {
            int count = downPurpose(requestContext, pageSize);
            if (count < 1) {
                break;
            }
        }
        LOGGER.info("downPurpose结束... ");
    }


    /**
     * Each call queries again for up to pageSize records with handle_status "0". It returns how
     * many ids were submitted, not how many succeeded, and batchDownPurpose uses that number only
     * to decide whether to stop.
     */
    private int downPurpose(RequestContext requestContext, int pageSize) {
        QFilter filter = new QFilter("handle_status", "=", "0");
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_leqi_purpose",
                new QFilter[]{filter}, null, pageSize);
        if (CollectionUtils.isEmpty(idList)) {
            return 0;
        }
        int index = 0;
        List<Future<Boolean>> futureList = new ArrayList<>(THREADPOOL_SIZE);
        for (Object id : idList) {
            LeqiPurposeServiceTask task = new LeqiPurposeServiceTask(requestContext, id);
            futureList.add(threadPool.submit(task));
            ++index;
            // futureWait is passed the growing future list, the pool size and the count submitted
            // so far. After the loop it is called again with THREADPOOL_SIZE as the count.
            CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
        }
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
        return idList.size();
    }

    /**
     * 下载发票，按税号分组提交
     */
    private void downInvoice(RequestContext requestContext, DynamicObject[] downLogDynamicObject, int pageSize) {
        if (ObjectUtils.isEmpty(downLogDynamicObject)) {
            return;
        }
        String isSinglethread = RimConfigUtils.getConfig("rim_deduction", "down_singlethread");
        List<DynamicObject> downLogList = new ArrayList<>(Arrays.asList(downLogDynamicObject));
        // Rows with an empty tax_no are dropped before grouping. For example, logs for tax numbers
        // A, A, A and B plus one with no tax number give two tasks.
        Map<String, List<DynamicObject>> logGroupMap = downLogList.stream().filter(s->StringUtils.isNotEmpty(s.getString("tax_no"))).collect(Collectors.groupingBy(s -> s.getString("tax_no")));
        if (CollectionUtils.isEmpty(logGroupMap)) {
            return;
        }

        Set<Map.Entry<String, List<DynamicObject>>> entrySet = logGroupMap.entrySet();

        List<Future<String>> futureList = new ArrayList<>(THREADPOOL_SIZE);
        int index = 0;
        for(Map.Entry<String, List<DynamicObject>> entry :entrySet){
            InvoiceDownServiceTask task = new InvoiceDownServiceTask(requestContext, entry.getValue(), pageSize);
            // The config value "1" makes each task run on the calling thread. In that case
            // futureList stays empty, so the final futureWait gets an empty list.
            if ("1".equals(isSinglethread)) {
                try {
                    task.call();
                } catch (Exception e) {
                    // single-threaded mode: a failed tax number does not stop the others
                }
            } else {
                futureList.add(threadPool.submit(task));
                ++index;
                CommonUtils.futureWait(futureList, THREADPOOL_SIZE, index);
            }
        }
        CommonUtils.futureWait(futureList, THREADPOOL_SIZE, THREADPOOL_SIZE);
    }

}
