/*
 * Creates pending download-application records in rim_down_log for historical invoice date ranges.
 * saveInitApplyLog builds one record per range that has both a begin and an end. All records share
 * one creation time and the type id resolved once, and they are saved in a single call.
 */
package kd.imc.rim.common.invoice.download;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.UUID;

/**
 * 进销项历史发票的下载申请记录
 */
public class InvoiceApplyLogService {
    private static final Log LOGGER = LogFactory.getLog(InvoiceApplyLogService.class);

    /**
     * 每个历史区间记一条待申请的下载日志（rim_down_log，状态 7 申请未成功，申请日期为区间起始日），
     * 由按月申请（InputOutInvoiceApplyService.isApplyHistory）带日志 id 重新申请
     */
    public void saveInitApplyLog(Long orgId, String taxNo, String dataType, String invoiceType, List<Map<String, Date>> dateList) {
        // A null or empty list saves nothing.
        if (CollectionUtils.isEmpty(dateList)) {
            return;
        }
        // The AWS invoice type is resolved to an id once, and the raw code is also kept in
        // aws_invoice_type.
        Long invoiceTypeId = InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoiceType);
        List<DynamicObject> logs = new ArrayList<>(dateList.size());
        // One timestamp is shared by createtime and modifytime of every record in this call.
        Date now = new Date();
        for (Map<String, Date> range : dateList) {
            Date begin = range.get("begin");
            Date end = range.get("end");
            // A range missing either bound is skipped without notice; if every range is skipped,
            // nothing is saved.
            if (begin == null || end == null) {
                continue;
            }
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
            // Each record gets its own batch number with the download prefix.
            log.set("batch_no", UUID.getBatchNo(InvoiceDownloadConstant.DOWN_BATCH_PREFIX));
            log.set("org", orgId);
            log.set("tax_no", taxNo);
            log.set("inout", dataType);
            log.set("invoice_type", invoiceTypeId);
            log.set("aws_invoice_type", invoiceType);
            log.set("sync_type", "3");
            log.set("gov_status", "7");
            log.set("download_errcode", "10");
            log.set("invoice_startdate", begin);
            log.set("invoice_enddate", end);
            log.set("apply_date", begin);
            log.set("total_num", 0);
            log.set("createtime", now);
            log.set("modifytime", now);
            logs.add(log);
        }
        // The save and the log line happen only when at least one record was built.
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
            LOGGER.info("保存历史下载申请记录:{},{},{},{}", taxNo, dataType, invoiceType, logs.size());
        }
    }
}
