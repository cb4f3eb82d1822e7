/*
 * Turns a PDF or OFD invoice file into snapshot and image links (an OFD also gets a PDF link),
 * using the file's own link for other types, and caches the result for a day under the file hash.
 * createSnapshot runs the conversion at once, or only queues a job when async is true. start
 * drains that queue on a pool thread. getResultAndUpdateSerial returns a cached result or records
 * the serial number as waiting. When a result is produced, every serial recorded for that hash
 * gets the links written to its rim_invoice_file record, so a caller may register before or after
 * the conversion finishes.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 发票文件快照：把 pdf/ofd 文件转换为快照图片（ofd 另生成 pdf），结果按文件hash缓存；
 * 快照尚未生成时登记发票流水号，生成后回写该流水号的文件记录
 */
public class SnapshotService {

    private static final Log logger = LogFactory.getLog(SnapshotService.class);

    private static final String RESULT_KEY = "rim_snapshot:";
    private static final String SERIAL_KEY = "rim_snapshot_serial:";
    private static final String QUEUE_KEY = "rim_snapshot_queue";
    /**
     * 86400 seconds, one day; both the cached result and the set of waiting serial numbers expire
     * after this.
     */
    private static final int CACHE_SECONDS = 24 * 60 * 60;

    /**
     * @param async true 时只登记任务，由 start 异步处理并返回空对象
     * @return snapshotUrl、pdfUrl、ofdUrl、imageUrl
     */
    public JSONObject createSnapshot(byte[] file, String fileHash, String url, String fileName, String fileType,
            boolean async) {
        JSONObject result = new JSONObject();
        // Only metadata is queued, not the bytes; start downloads the file again from url. Jobs
        // are pushed with lpush and taken with rpop, so they run oldest first. An empty object,
        // not null, tells the caller that nothing was produced yet.
        if (async) {
            JSONObject job = new JSONObject();
            job.put("fileHash", fileHash);
            job.put("url", url);
            job.put("fileName", fileName);
            job.put("fileType", fileType);
            CacheHelper.lpush(QUEUE_KEY, job.toJSONString());
            return result;
        }
        // Returns null here, unlike the empty object of the async path, so callers can tell a
        // missing file from a queued one.
        if (file == null || file.length == 0) {
            return null;
        }
        String type = StringUtils.isEmpty(fileType) ? FileUtils.getFileType(fileName) : fileType;
        if ("ofd".equalsIgnoreCase(type) || "pdf".equalsIgnoreCase(type)) {
            String convertName = fileName;
            // The name passed to the converter must end with the type's extension. For example,
            // fileName "scan" with type "pdf" and hash "ab12" becomes "ab12.pdf", while "A.PDF" is
            // kept because the check lowercases it.
            if (StringUtils.isEmpty(convertName) || !convertName.toLowerCase().endsWith("." + type.toLowerCase())) {
                convertName = fileHash + "." + type.toLowerCase();
            }
            FileConvertResult convertResult = FileConvertUtils.convert(file, convertName);
            if (convertResult == null) {
                return null;
            }
            // The snapshot link falls back to the plain image link when the converter returns no
            // snapshot.
            result.put("snapshotUrl", StringUtils.isNotEmpty(convertResult.getSnapshotUrl())
                    ? convertResult.getSnapshotUrl() : convertResult.getImageUrl());
            result.put("imageUrl", convertResult.getImageUrl());
            if ("ofd".equalsIgnoreCase(type)) {
                result.put("ofdUrl", url);
                result.put("pdfUrl", convertResult.getPdfUrl());
            } else {
                result.put("pdfUrl", url);
            }
        } else {
            // Non-PDF/OFD files, such as images, serve as their own snapshot and image, so no
            // conversion is run.
            result.put("snapshotUrl", url);
            result.put("imageUrl", url);
        }
        // The result is cached before the waiting serials are read. A serial registered after the
        // put finds the cache in getResultAndUpdateSerial instead of waiting. Without a hash,
        // nothing is cached or written back.
        if (StringUtils.isNotEmpty(fileHash)) {
            CacheHelper.put(RESULT_KEY + fileHash, result.toJSONString(), CACHE_SECONDS);
            updateWaitingSerials(fileHash, result);
        }
        return result;
    }

    /**
     * 取同一文件已生成的快照；尚未生成时登记流水号，返回空对象
     */
    public JSONObject getResultAndUpdateSerial(String fileHash, String serialNo) {
        // With no hash there is nothing to look up or wait on, so an empty object is returned and
        // no serial is recorded.
        if (StringUtils.isEmpty(fileHash)) {
            return new JSONObject();
        }
        String cache = CacheHelper.get(RESULT_KEY + fileHash);
        if (StringUtils.isNotEmpty(cache)) {
            return JSONObject.parseObject(cache);
        }
        // The serial is recorded only on a cache miss, so it is written back once the matching
        // createSnapshot finishes within the one-day expiry.
        if (StringUtils.isNotEmpty(serialNo)) {
            CacheHelper.addToSet(SERIAL_KEY + fileHash, new String[]{serialNo}, CACHE_SECONDS);
        }
        return new JSONObject();
    }

    /**
     * 异步处理已登记的快照任务
     */
    public void start(String source) {
        // The loop empties the queue until rpop returns nothing. A failing job is logged and
        // skipped so the remaining jobs still run.
        ThreadPools.executeOnceIncludeRequestContext("SnapshotService-" + source, () -> {
            String job;
            while (StringUtils.isNotEmpty(job = CacheHelper.rpop(QUEUE_KEY))) {
                try {
                    JSONObject jobJson = JSONObject.parseObject(job);
                    String url = jobJson.getString("url");
                    byte[] file = FileUtils.getAttachmentByte(url);
                    createSnapshot(file, jobJson.getString("fileHash"), url, jobJson.getString("fileName"),
                            jobJson.getString("fileType"), false);
                } catch (Exception e) {
                    logger.error("生成快照失败:" + job, e);
                }
            }
        });
    }

    /**
     * Writes the snapshot link, and the PDF link when there is one, onto the rim_invoice_file
     * record of each serial waiting on this hash.
     */
    private void updateWaitingSerials(String fileHash, JSONObject result) {
        String[] serialNos = CacheHelper.getSetValues(SERIAL_KEY + fileHash);
        if (serialNos == null || serialNos.length == 0) {
            return;
        }
        // The set is cleared before the records are written. A serial with no matching record is
        // dropped and not retried, and a failing save stops the remaining serials of this call.
        CacheHelper.removeAllSetValues(SERIAL_KEY + fileHash);
        JSONArray done = new JSONArray();
        for (String serialNo : serialNos) {
            DynamicObject fileId = QueryServiceHelper.queryOne("rim_invoice_file", "id",
                    new QFilter[]{new QFilter("serial_no", "=", serialNo)});
            if (fileId == null) {
                continue;
            }
            DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(fileId.get("id"), "rim_invoice_file");
            fileObj.set("snapshot_url", result.getString("snapshotUrl"));
            // Image files have no pdfUrl, so an existing pdf_url is left as it is rather than
            // cleared.
            if (StringUtils.isNotEmpty(result.getString("pdfUrl"))) {
                fileObj.set("pdf_url", result.getString("pdfUrl"));
            }
            fileObj.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{fileObj});
            done.add(serialNo);
        }
        logger.info("快照回写发票文件:{}", done);
    }
}
