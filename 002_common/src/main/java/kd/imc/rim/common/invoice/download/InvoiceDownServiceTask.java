/*
 * Runs as a task for one batch of download logs. It sets the captured request context on the
 * worker thread, picks a download implementation for each log from the log's data type and the tax
 * number's channel, and runs it. It collects the organizations of the logs that downloaded without
 * throwing. After all downloads finish, it processes one page of pending download records per
 * organization. It returns the tax number of the last log handled.
 */
package kd.imc.rim.common.invoice.download;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;
import kd.imc.rim.common.invoice.download.impl.InvoiceTableDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.invoice.download.impl.ShuipanNewInOutInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * 一个税号的下载任务：按下载日志（rim_down_log）的类型和收票通道执行对应的下载，再把下载到的发票数据（rim_down_input）逐条转成发票
 */
public class InvoiceDownServiceTask implements Callable<String> {
    private static final Log LOGGER = LogFactory.getLog(InvoiceDownServiceTask.class);

    private final RequestContext rc;
    private final List<DynamicObject> downLogs;
    private final int pageSize;

    public InvoiceDownServiceTask(RequestContext rc, List<DynamicObject> downLogs, int pageSize) {
        this.rc = rc;
        this.downLogs = downLogs;
        // A non-positive page size falls back to 500.
        this.pageSize = pageSize > 0 ? pageSize : 500;
    }

    @Override
    public String call() throws Exception {
        // Copies the request context onto the executing thread before any service call runs on it.
        RequestContext.copyAndSet(rc);
        // Stays null, and is returned as null, when the log list is empty.
        String taxNo = null;
        List<Long> orgIds = new ArrayList<>(1);
        for (DynamicObject downLog : downLogs) {
            taxNo = downLog.getString("tax_no");
            String dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, DeductionConstant.getDkType(taxNo));
            InvoiceDownService downService = getDownService(dkType, downLog);
            // A log whose type has no implementation is logged and skipped, and its organization
            // is not collected.
            if (downService == null) {
                LOGGER.info("下载日志无对应的下载方式:{},{},{}", taxNo, downLog.get("batch_no"), downLog.get("inout"));
                continue;
            }
            try {
                downService.invoiceDown(downLog, rc);
                Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
                // The list keeps each organization once, so three logs of one org lead to a single
                // processing pass.
                if (!orgIds.contains(orgId)) {
                    orgIds.add(orgId);
                }
            } catch (Exception e) {
                // One failed log does not stop the rest. Its organization is not added here,
                // though another log of the same org may still add it.
                LOGGER.error("下载发票失败:" + taxNo + "-" + downLog.get("batch_no"), e);
            }
        }
        for (Long orgId : orgIds) {
            dealDownData(rc, orgId, pageSize);
        }
        return taxNo;
    }

    /**
     * 1 进项、2 销项全量：电子税局、税盘各有实现，其他通道（乐企、航信）走通用实现；4、5 增量同通用实现；
     * 3 表头/属期下载（含异步表头）；其他（文件、农产品）不在此处理
     */
    private InvoiceDownService getDownService(String dkType, DynamicObject downLog) {
        // Full downloads choose by channel: "4" gives the new e-tax implementation and "1" the tax
        // disk one. Incremental logs ignore the channel.
        String inout = downLog.getString("inout");
        if (InvoiceDownloadConstant.DATA_TYPE_INPUT.equals(inout) || InvoiceDownloadConstant.DATA_TYPE_OUTPUT.equals(inout)) {
            if ("4".equals(dkType)) {
                return new NewEtaxInOutInvoiceDownServiceImpl(false);
            } else if ("1".equals(dkType)) {
                return new ShuipanNewInOutInvoiceDownServiceImpl(true);
            }
            return new InOutputInvoiceDownServiceImpl();
        }
        if (InvoiceDownloadConstant.DATA_TYPE_INPUT_INCREMENT.equals(inout) || InvoiceDownloadConstant.DATA_TYPE_OUTPUT_INCREMENT.equals(inout)) {
            return new InOutputInvoiceDownServiceImpl();
        }
        if (InvoiceDownloadConstant.DATA_TYPE_HEADER.equals(inout)) {
            return new InvoiceTableDownServiceImpl(false);
        }
        return null;
    }

    /**
     * 组织中待处理（sync_status 2）的下载数据逐条保存为发票，每次最多 pageSize 条
     */
    public static void dealDownData(RequestContext rc, Long orgId, int pageSize) {
        // Only records of this organization still in the not-synced status are picked up. A call
        // handles at most pageSize of them, so a larger backlog needs further calls.
        QFilter filter = new QFilter("org", "=", orgId).and("sync_status", "=", InvoiceDownloadConstant.SYNC_STATUS_NO);
        for (Object id : QueryServiceHelper.queryPrimaryKeys("rim_down_input", filter.toArray(), "id", pageSize)) {
            try {
                // Each record runs synchronously on this thread. An exception is logged and the
                // loop moves on to the next id.
                new InputInvoiceDealService(rc, id).call();
            } catch (Exception e) {
                LOGGER.error("处理下载发票失败:" + id, e);
            }
        }
    }
}
