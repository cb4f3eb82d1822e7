/*
 * Callable that, for one invoice serial number, makes local copies of the invoice's file URLs and
 * upserts them into the current tenant's rim_invoice_file row. Any URL starting with "http" is
 * first downloaded and re-uploaded through FileUtils. The original file (kdcloudUrl, else
 * localUrl) then fills the pdf, ofd, xml or image slot that matches its type code, when that slot
 * is empty. An existing row keeps every field the invoice leaves empty; when a URL field changes,
 * the before and after rows go to rim_invoice_file_his. The final snapshot, image, pdf and ofd
 * URLs are written back onto the passed invoice.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 保存发票文件：远程（http）文件下载到文件服务器，再把原文件、快照等地址写入发票文件表，变更时记录文件历史
 */
public class FileSaveTask implements Callable<Boolean> {

    private static final Log logger = LogFactory.getLog(FileSaveTask.class);

    private static final String FILE_ENTITY = "rim_invoice_file";
    private static final String FILE_HIS_ENTITY = "rim_invoice_file_his";
    /**
     * Only these fields decide whether saveHis writes a history row; changes to other fields leave
     * no history.
     */
    private static final String[] URL_FIELDS = {"snapshot_url", "image_url", "pdf_url", "ofd_url", "xml_url"};

    private final RequestContext requestContext;
    private final String serialNo;
    private final JSONObject invoice;

    public FileSaveTask(RequestContext requestContext, String serialNo, JSONObject invoice) {
        this.requestContext = requestContext;
        this.serialNo = serialNo;
        this.invoice = invoice;
    }

    @Override
    public Boolean call() {
        // The caller's context is installed on the worker thread before TenantUtils and the data
        // services are used.
        if (requestContext != null && requestContext != RequestContext.get()) {
            RequestContext.copyAndSet(requestContext);
        }
        // A missing serial number or invoice returns FALSE without touching the database.
        if (StringUtils.isEmpty(serialNo) || invoice == null) {
            return Boolean.FALSE;
        }
        try {
            String fileName = invoice.getString("fileName");
            String snapshotUrl = localUrl(invoice.getString("snapshotUrl"), null);
            String imageUrl = localUrl(invoice.getString("imageUrl"), null);
            String pdfUrl = localUrl(invoice.getString("pdfUrl"), null);
            String ofdUrl = localUrl(invoice.getString("ofdUrl"), null);
            String xmlUrl = localUrl(invoice.getString("xmlUrl"), null);
            String original = invoice.getString("kdcloudUrl");
            if (StringUtils.isEmpty(original)) {
                original = invoice.getString("localUrl");
            }
            // Only the original file gets its file name passed on to the download and upload.
            original = localUrl(original, fileName);
            String fileType = FileUtils.convertFileTypeNum(invoice.getString("fileType"));
            if (StringUtils.isNotEmpty(original)) {
                // The slot follows the type code: "1" fills pdf, "4" ofd, "9" xml. When that slot
                // is already set, the chain falls through to the image slot, so "4" with an
                // existing ofdUrl fills imageUrl if it is empty.
                if ("1".equals(fileType) && StringUtils.isEmpty(pdfUrl)) {
                    pdfUrl = original;
                } else if ("4".equals(fileType) && StringUtils.isEmpty(ofdUrl)) {
                    ofdUrl = original;
                } else if ("9".equals(fileType) && StringUtils.isEmpty(xmlUrl)) {
                    xmlUrl = original;
                } else if (StringUtils.isEmpty(imageUrl)) {
                    imageUrl = original;
                }
            }
            // For type code "2", a missing snapshot is taken from the image URL.
            if (StringUtils.isEmpty(snapshotUrl) && "2".equals(fileType)) {
                snapshotUrl = imageUrl;
            }
            String tenantNo = TenantUtils.getTenantNo();
            DynamicObject fileId = QueryServiceHelper.queryOne(FILE_ENTITY, "id", new QFilter[]{
                    new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "=", serialNo)});
            DynamicObject fileObj;
            Map<String, Object> oldMap = null;
            // create_time is set only when the row is inserted; update_time is set on every save.
            if (fileId == null) {
                fileObj = BusinessDataServiceHelper.newDynamicObject(FILE_ENTITY);
                fileObj.set("tenant_no", tenantNo);
                fileObj.set("serial_no", serialNo);
                fileObj.set("create_time", new Date());
            } else {
                fileObj = BusinessDataServiceHelper.loadSingle(fileId.get("id"), FILE_ENTITY);
                // The old values are captured before any field changes, for the history comparison
                // after saving.
                oldMap = DynamicObjectUtil.dynamicObject2Map(fileObj);
            }
            // Empty values never overwrite what the row already holds.
            setIfNotEmpty(fileObj, "snapshot_url", snapshotUrl);
            setIfNotEmpty(fileObj, "image_url", imageUrl);
            setIfNotEmpty(fileObj, "pdf_url", pdfUrl);
            setIfNotEmpty(fileObj, "ofd_url", ofdUrl);
            setIfNotEmpty(fileObj, "xml_url", xmlUrl);
            setIfNotEmpty(fileObj, "original_filename", fileName);
            setIfNotEmpty(fileObj, "region", invoice.getString("region"));
            setIfNotEmpty(fileObj, "pixel", invoice.getString("pixel"));
            if (invoice.getBigDecimal("rotationAngle") != null) {
                fileObj.set("rotation_angle", invoice.getBigDecimal("rotationAngle"));
            }
            // Computed from the merged row, so URLs stored by earlier runs count too.
            fileObj.set("original_type", getOriginalType(fileObj, fileType));
            if (StringUtils.isNotEmpty(invoice.getString("originalState"))) {
                fileObj.set("original_state", invoice.getString("originalState"));
            }
            fileObj.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{fileObj});
            if (oldMap != null) {
                // The new map is read from the saved object, so history records what was actually
                // stored.
                saveHis(oldMap, DynamicObjectUtil.dynamicObject2Map(fileObj));
            }
            // xml_url is not written back onto the invoice.
            invoice.put("snapshotUrl", fileObj.getString("snapshot_url"));
            invoice.put("imageUrl", fileObj.getString("image_url"));
            invoice.put("pdfUrl", fileObj.getString("pdf_url"));
            invoice.put("ofdUrl", fileObj.getString("ofd_url"));
            return Boolean.TRUE;
        } catch (Exception e) {
            logger.error("保存发票文件失败:" + serialNo, e);
            return Boolean.FALSE;
        }
    }

    /**
     * 文件地址变化时记录发票文件历史
     */
    public static void saveHis(Map<String, Object> oldMap, Map<String, Object> newMap) {
        // With no old row there is nothing to compare, so a new file never gets a history entry.
        if (oldMap == null || newMap == null) {
            return;
        }
        boolean changed = false;
        for (String field : URL_FIELDS) {
            // Values are compared as strings with null treated as "", so null versus empty is not
            // a change.
            if (!Objects.equals(stringValue(oldMap.get(field)), stringValue(newMap.get(field)))) {
                changed = true;
                break;
            }
        }
        if (!changed) {
            return;
        }
        DynamicObject his = BusinessDataServiceHelper.newDynamicObject(FILE_HIS_ENTITY);
        his.set("serial_no", stringValue(newMap.get("serial_no")));
        his.set("old_info", JSONObject.toJSONString(oldMap));
        his.set("new_info", JSONObject.toJSONString(newMap));
        his.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{his});
    }

    private static String stringValue(Object value) {
        return value == null ? "" : value.toString();
    }

    private static String localUrl(String url, String fileName) {
        // The "http" prefix also matches https; other values, including local paths, pass through
        // unchanged.
        if (StringUtils.isEmpty(url) || !url.startsWith("http")) {
            return url;
        }
        return FileUtils.downLoadAndUpload(url, fileName);
    }

    private static void setIfNotEmpty(DynamicObject obj, String field, String value) {
        if (StringUtils.isNotEmpty(value)) {
            obj.set(field, value);
        }
    }

    /**
     * The type's own slot wins when it is filled. Otherwise ofd beats pdf, and "2" is the
     * fallback, so type "2" with both pdf_url and ofd_url stored gives "4".
     */
    private static String getOriginalType(DynamicObject fileObj, String fileType) {
        if ("1".equals(fileType) && StringUtils.isNotEmpty(fileObj.getString("pdf_url"))) {
            return "1";
        }
        if ("4".equals(fileType) && StringUtils.isNotEmpty(fileObj.getString("ofd_url"))) {
            return "4";
        }
        if ("9".equals(fileType) && StringUtils.isNotEmpty(fileObj.getString("xml_url"))) {
            return "9";
        }
        if (StringUtils.isNotEmpty(fileObj.getString("ofd_url"))) {
            return "4";
        }
        if (StringUtils.isNotEmpty(fileObj.getString("pdf_url"))) {
            return "1";
        }
        return "2";
    }
}
