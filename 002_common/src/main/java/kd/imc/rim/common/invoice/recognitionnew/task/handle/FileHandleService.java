/*
 * Queues invoice-file jobs in one shared cache list and processes them later on a pool thread.
 * Each job is tagged with the type of the instance that queued it. insert adds a job, and
 * startDownAwsFile drains the list, sending each job to handle. handle dispatches on the type:
 * generate builds a PDF from invoice data and saves its links, downloadImage fetches an external
 * file and snapshots it through SnapshotService, and any other type goes to FileSaveTask. Nothing
 * runs until startDownAwsFile is called after insert.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.service.PdfHandleService;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 发票文件处理队列：insert 按类型登记任务，startDownAwsFile 异步处理队列中的任务。
 * 下载（down）：把发票上的远程文件下载保存；生成（gen）：按发票数据生成版式文件；
 * 影像（img2）：下载外部系统提供的发票文件并生成快照
 */
public class FileHandleService {

    private static final Log logger = LogFactory.getLog(FileHandleService.class);

    /**
     * handle dispatches only on gen and img2; this value, an unknown type or a null type all go to
     * FileSaveTask.
     */
    public static final String DOWN_TYPE_DOWN = "down";
    public static final String DOWN_TYPE_GEN = "gen";
    public static final String DOWN_TYPE_IMG2 = "img2";

    private static final String QUEUE_KEY = "rim_file_handle_queue";

    /**
     * Fixed at creation and copied into every job this instance queues, so one instance handles
     * one kind of job.
     */
    private final String downType;

    private FileHandleService(String downType) {
        this.downType = downType;
    }

    public static FileHandleService newInstance(String downType) {
        return new FileHandleService(downType);
    }

    /**
     * Only queues the job; it is processed once startDownAwsFile runs. Jobs of all types share one
     * list and are taken in the order they were pushed.
     */
    public void insert(String serialNo, JSONObject data) {
        JSONObject job = new JSONObject();
        job.put("downType", downType);
        job.put("serialNo", serialNo);
        job.put("data", data);
        CacheHelper.lpush(QUEUE_KEY, job.toJSONString());
    }

    /**
     * 异步处理已登记的文件任务
     *
     * @param batch 触发批次，仅用于日志
     */
    public static void startDownAwsFile(String batch) {
        // The batch only names the pool task. Each job's failure is logged and the loop goes on
        // until the shared queue is empty.
        ThreadPools.executeOnceIncludeRequestContext("FileHandleService-" + batch, () -> {
            String job;
            while (StringUtils.isNotEmpty(job = CacheHelper.rpop(QUEUE_KEY))) {
                try {
                    JSONObject jobJson = JSONObject.parseObject(job);
                    handle(jobJson.getString("downType"), jobJson.getString("serialNo"), jobJson.getJSONObject("data"));
                } catch (Exception e) {
                    logger.error("发票文件处理失败:" + job, e);
                }
            }
        });
    }

    private static void handle(String downType, String serialNo, JSONObject data) {
        // Jobs without data or serial number are dropped silently.
        if (data == null || StringUtils.isEmpty(serialNo)) {
            return;
        }
        if (DOWN_TYPE_GEN.equals(downType)) {
            generate(serialNo, data);
        } else if (DOWN_TYPE_IMG2.equals(downType)) {
            downloadImage(serialNo, data);
        } else {
            new FileSaveTask(RequestContext.get(), serialNo, data).call();
        }
    }

    /**
     * 按发票数据生成pdf与快照；已有原始文件的发票不覆盖
     */
    private static void generate(String serialNo, JSONObject data) {
        String tenantNo = TenantUtils.getTenantNo();
        QFilter[] filters = {new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "=", serialNo)};
        DynamicObject fileId = QueryServiceHelper.queryOne("rim_invoice_file", "id,snapshot_url", filters);
        // An existing record that already has a snapshot is left alone, so a generated file never
        // replaces one already captured for this tenant and serial.
        if (fileId != null && StringUtils.isNotEmpty(fileId.getString("snapshot_url"))) {
            return;
        }
        byte[] pdf = new PdfHandleService().generate(data);
        // No PDF produced, or a failed conversion below, ends the job without saving anything.
        if (pdf == null || pdf.length == 0) {
            return;
        }
        FileConvertResult result = FileConvertUtils.convert(pdf, serialNo + ".pdf");
        if (result == null) {
            return;
        }
        DynamicObject fileObj;
        // A new record is created with tenant, serial and creation time when none exists.
        // Otherwise the existing record is loaded and updated in place.
        if (fileId == null) {
            fileObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileObj.set("tenant_no", tenantNo);
            fileObj.set("serial_no", serialNo);
            fileObj.set("create_time", new Date());
        } else {
            fileObj = BusinessDataServiceHelper.loadSingle(fileId.get("id"), "rim_invoice_file");
        }
        fileObj.set("pdf_url", result.getPdfUrl());
        fileObj.set("image_url", result.getImageUrl());
        // As in SnapshotService, the snapshot falls back to the image link.
        fileObj.set("snapshot_url", StringUtils.isNotEmpty(result.getSnapshotUrl())
                ? result.getSnapshotUrl() : result.getImageUrl());
        fileObj.set("original_type", "1");
        fileObj.set("original_state", "2");
        fileObj.set("original_filename", serialNo + ".pdf");
        fileObj.set("update_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{fileObj});
    }

    /**
     * 下载外部文件（fileType 1:pdf 4:ofd），生成快照后保存
     */
    private static void downloadImage(String serialNo, JSONObject data) {
        String fileType = data.getString("fileType");
        String fileUrl = data.getString("fileUrl");
        // The remote file is stored locally first. An empty local link is logged and ends the job.
        String localUrl = FileUtils.downLoadAndUpload(fileUrl, null);
        if (StringUtils.isEmpty(localUrl)) {
            logger.info("发票文件下载失败:{},{}", serialNo, fileUrl);
            return;
        }
        JSONObject invoice = new JSONObject();
        // Only "4" selects OFD; any other value, including null, is handled as PDF.
        String type = "4".equals(fileType) ? "ofd" : "pdf";
        invoice.put("fileType", type);
        invoice.put("localUrl", localUrl);
        invoice.put("fileName", serialNo + "." + type);
        if (StringUtils.isNotEmpty(data.getString("ofd_url"))) {
            invoice.put("ofdUrl", data.getString("ofd_url"));
        }
        if (StringUtils.isNotEmpty(data.getString("snapshot_url"))) {
            invoice.put("xmlUrl", data.getString("snapshot_url"));
        }
        byte[] file = FileUtils.getAttachmentByte(localUrl);
        // The local file's id serves as the hash, so the result is cached and serials waiting on
        // it are updated too. If the bytes are null, createSnapshot returns null and the record is
        // still saved without a snapshot link.
        JSONObject snapshot = new SnapshotService().createSnapshot(file, FileUtils.getFileId(localUrl), localUrl,
                serialNo + "." + type, type, false);
        if (snapshot != null) {
            invoice.put("snapshotUrl", snapshot.getString("snapshotUrl"));
            // pdfUrl is never set earlier in this method, so it always takes the snapshot's value:
            // the local link for a PDF, the converted file for an OFD.
            if (StringUtils.isEmpty(invoice.getString("pdfUrl"))) {
                invoice.put("pdfUrl", snapshot.getString("pdfUrl"));
            }
        }
        new FileSaveTask(RequestContext.get(), serialNo, invoice).call();
    }
}
