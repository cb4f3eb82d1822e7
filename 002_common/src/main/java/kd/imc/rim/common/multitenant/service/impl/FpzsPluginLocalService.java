/*
 * Stores and reads invoice-assistant attachments and invoices in the current tenant's own
 * database, under the same service contract that the remote classes forward to the central tenant.
 * Uploaded or pushed files go through saveAttach. It downloads remote URLs, hashes the bytes, adds
 * a snapshot or icon according to getAttachType, and saves a rim_attach record.
 * afterCloseAttachUpload then links each record to a serial number through rim_attach_relation and
 * reads the rows back through getFpzsAttachList. Pushed invoices are checked and saved by
 * InvoiceCollectService, and bill lookups join expense relations to rim_invoice. Verification is
 * handed to VerifyUtil and VerifyService.
 */
package kd.imc.rim.common.multitenant.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 发票助手页面数据服务：本租户处理
 */
public class FpzsPluginLocalService extends AbstractFpzsPluginService {

    private static final Log logger = LogFactory.getLog(FpzsPluginLocalService.class);

    /**
     * Entity for the attachment records themselves; ATTACH_RELATION_ENTITY holds the rows that tie
     * an attachment id to a serial number.
     */
    private static final String ATTACH_ENTITY = "rim_attach";
    private static final String ATTACH_RELATION_ENTITY = "rim_attach_relation";

    @Override
    public JSONArray afterCloseAttachUpload(JSONArray uploadUrls, Map<String, Object> customParam, String serialNo) {
        JSONArray result = new JSONArray();
        // Null or empty input returns an empty array without touching the database.
        if (uploadUrls == null || uploadUrls.isEmpty()) {
            return result;
        }
        // A null customParam leaves rimUser null, and it is passed on to saveAttach unconverted.
        Object rimUser = customParam == null ? null : customParam.get("rim_user");
        List<Long> attachIds = new ArrayList<>(uploadUrls.size());
        for (int i = 0; i < uploadUrls.size(); i++) {
            JSONObject upload = uploadUrls.getJSONObject(i);
            // The URL is read from "url" or "attachUrl"; an entry with neither is skipped and
            // yields no attachment and no relation.
            String url = CommonUtils.getJsonValue(upload, String.class, "url", "attachUrl");
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            String name = CommonUtils.getJsonValue(upload, String.class, "name", "fileName");
            DynamicObject attach = saveAttach(url, name, rimUser, upload.get("size"));
            Long attachId = DynamicObjectUtil.getDynamicObjectLongValue(attach.getPkValue());
            attachIds.add(attachId);
            // Each attachment is linked as soon as it is saved, with one save per relation.
            // Relation type "3" must stay equal to the filter in getFpzsAttachList, or the serial
            // number will not appear on the returned rows.
            if (StringUtils.isNotEmpty(serialNo)) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(ATTACH_RELATION_ENTITY);
                relation.set("attach_id", String.valueOf(attachId));
                relation.set("relation_type", "3");
                relation.set("relation_id", serialNo);
                relation.set("create_time", new Date());
                SaveServiceHelper.save(new DynamicObject[]{relation});
            }
        }
        // The set holds at most this one serial number, so getFpzsAttachList queries only its
        // relations; with an empty serial the rows come back without serial_no.
        Set<String> serialNos = new LinkedHashSet<>(1);
        if (StringUtils.isNotEmpty(serialNo)) {
            serialNos.add(serialNo);
        }
        // Returns rows only for attachments saved in this call, not for anything already linked to
        // the serial number.
        return getFpzsAttachList(attachIds, serialNos);
    }

    /**
     * 保存一个附件：远程文件先下载；pdf/ofd 生成快照作为图标
     */
    private DynamicObject saveAttach(String url, String name, Object rimUser, Object size) {
        // URLs starting with "http" are downloaded and uploaded again, and the new location is
        // what gets stored; any other string is kept as an already stored location.
        String localUrl = url.startsWith("http") ? FileUtils.downLoadAndUpload(url, name) : url;
        // Without a name, the text after the last slash is used, e.g. "/a/b/inv.pdf" gives
        // "inv.pdf".
        String fileName = StringUtils.isEmpty(name) ? localUrl.substring(localUrl.lastIndexOf('/') + 1) : name;
        String extension = FileUtils.getFileType(fileName);
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject(ATTACH_ENTITY);
        attach.set("attach_no", UUID.randomUUID());
        attach.set("attach_url", localUrl);
        // attach_name drops only the last extension and only when the dot is not the first
        // character: "inv.a.pdf" becomes "inv.a", ".pdf" stays ".pdf".
        int dot = fileName.lastIndexOf('.');
        attach.set("attach_name", dot > 0 ? fileName.substring(0, dot) : fileName);
        attach.set("original_name", fileName);
        attach.set("file_extension", extension);
        String attachType = getAttachType(extension);
        attach.set("attach_type", attachType);
        attach.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
        // user is the logged-in request user, while rim_user is the value supplied by the caller,
        // converted through BigDecimal.
        attach.set("user", Long.valueOf(RequestContext.get().getUserId()));
        attach.set("rim_user", BigDecimalUtil.transDecimal(rimUser).longValue());
        // Size is optional and is left unset when the upload entry has none.
        if (size != null) {
            attach.set("size", BigDecimalUtil.transDecimal(size).longValue());
        }
        // The bytes are read once and used for both the hash and the snapshot; when they are null
        // the hash is left unset and null is passed to createSnapshot.
        byte[] file = FileUtils.getAttachmentByte(localUrl);
        if (file != null) {
            attach.set("attach_hash_value", FileConvertUtils.getSHA256(file));
        }
        // PDF and OFD files get a rendered snapshot. A snapshot failure is only logged, so the
        // attachment is still saved, just without snapshot or icon. Images use their own URL for
        // both, and every other type gets neither.
        if ("1".equals(attachType) || "4".equals(attachType)) {
            try {
                JSONObject snapshot = new SnapshotService().createSnapshot(file, FileUtils.getFileId(localUrl),
                        localUrl, fileName, extension, false);
                if (snapshot != null) {
                    attach.set("snapshot_url", snapshot.getString("snapshotUrl"));
                    attach.set("icon_url", snapshot.getString("snapshotUrl"));
                }
            } catch (Exception e) {
                logger.error("附件快照生成失败:" + localUrl, e);
            }
        } else if ("2".equals(attachType)) {
            attach.set("snapshot_url", localUrl);
            attach.set("icon_url", localUrl);
        }
        attach.set("create_time", new Date());
        attach.set("update_time", new Date());
        // The saved object is returned so callers can read its primary key as the new attachment
        // id.
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{attach})[0];
    }

    /**
     * 附件类型：1 pdf、2 图片、3 其他、4 ofd、5 word、6 excel、7 ppt、8 txt
     */
    public static String getAttachType(String extension) {
        // Matching ignores case, and null becomes "", which falls to the default. For example,
        // "GIF" is lowered to "gif" and returns "2" even if FileUtils.isImage rejects it.
        String ext = extension == null ? "" : extension.toLowerCase();
        switch (ext) {
            case "pdf":
                return "1";
            case "ofd":
                return "4";
            case "doc":
            case "docx":
                return "5";
            case "xls":
            case "xlsx":
                return "6";
            case "ppt":
            case "pptx":
                return "7";
            case "txt":
                return "8";
            default:
                return FileUtils.isImage(ext) || "gif".equals(ext) ? "2" : "3";
        }
    }

    @Override
    public List<Long> dealWxPushInvoiceData(JSONArray invoiceData, JSONArray fids, JSONObject businessParam) {
        // Null or empty invoice data returns an empty id list.
        List<Long> invoiceIds = new ArrayList<>(8);
        if (invoiceData == null || invoiceData.isEmpty()) {
            return invoiceIds;
        }
        logger.info("推送发票{}张，文件:{}", invoiceData.size(), fids);
        InvoiceCollectService collectService = new InvoiceCollectService();
        List<String> failMsgs = new ArrayList<>(2);
        for (int i = 0; i < invoiceData.size(); i++) {
            // Entries that are not JSON objects are taken as ids of invoices that already exist.
            // They are kept only when positive, so 0 or a negative value is dropped silently.
            Object item = invoiceData.get(i);
            if (!(item instanceof JSONObject)) {
                Long id = BigDecimalUtil.transDecimal(item).longValue();
                if (id > 0) {
                    invoiceIds.add(id);
                }
                continue;
            }
            JSONObject invoice = (JSONObject) item;
            // Business parameters are copied into every invoice and overwrite invoice keys with
            // the same name.
            if (businessParam != null) {
                invoice.putAll(businessParam);
            }
            JSONObject result = collectService.checkAndSaveInvoice(invoice, true);
            JSONObject data = result.getJSONObject("data");
            // An invoice counts as saved only when saveFlag is true and data carries a mainId.
            // Otherwise its saveMsg is collected, and a failure with no message leaves no trace.
            if (result.getBooleanValue("saveFlag") && data != null && data.getLong("mainId") != null) {
                invoiceIds.add(data.getLong("mainId"));
            } else if (StringUtils.isNotEmpty(result.getString("saveMsg"))) {
                failMsgs.add(result.getString("saveMsg"));
            }
        }
        // The method throws only when nothing was saved and at least one message exists. With
        // partial success, e.g. three invoices of which one saved, the single id is returned and
        // the two messages are discarded.
        if (invoiceIds.isEmpty() && !failMsgs.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("推送发票保存失败：%1$s",
                    "FpzsPluginLocalService_0", "imc-rim-common", new Object[0]), String.join(";", failMsgs)));
        }
        return invoiceIds;
    }

    @Override
    public JSONObject getBillInvoiceIdAndAttachId(Map<String, Object> param) {
        JSONObject result = new JSONObject();
        // param must not be null, and each value is cast to String, so a value of another type
        // fails with ClassCastException.
        String billId = (String) param.get("billId");
        String entityId = (String) param.get("entityId");
        String resource = (String) param.get("resource");
        QFilter filter = new QFilter("expense_id", "=", billId);
        // entityId takes precedence over resource; at most one of them narrows the filter.
        if (StringUtils.isNotEmpty(entityId)) {
            filter.and(new QFilter("entityid", "=", entityId));
        } else if (StringUtils.isNotEmpty(resource)) {
            filter.and(new QFilter("resource", "=", resource));
        }
        DynamicObjectCollection relations = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                new QFilter[]{filter});
        JSONArray invoiceIds = new JSONArray();
        // With no expense relations the invoice query is skipped, so invoiceIds stays empty.
        if (!relations.isEmpty()) {
            List<String> serialNos = new ArrayList<>(relations.size());
            for (DynamicObject relation : relations) {
                serialNos.add(relation.getString("serial_no"));
            }
            for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "id",
                    new QFilter[]{new QFilter("serial_no", "in", serialNos)})) {
                invoiceIds.add(invoice.getLong("id"));
            }
        }
        JSONArray attachIds = new JSONArray();
        // Attachment ids keep first-seen order with duplicates and nulls removed; contains scans
        // the array, so the cost grows with the square of the count.
        JSONArray attachs = new AttachQueryService().queryFpzsAttach(billId, entityId, resource, true);
        for (int i = 0; i < attachs.size(); i++) {
            Long attachId = attachs.getJSONObject(i).getLong("attachId");
            if (attachId != null && !attachIds.contains(attachId)) {
                attachIds.add(attachId);
            }
        }
        result.put("invoiceIds", invoiceIds);
        result.put("attachIds", attachIds);
        return result;
    }

    @Override
    public JSONArray getFpzsAttachList(List<Long> attachIds, Set<String> serialNos) {
        JSONArray result = new JSONArray();
        if (attachIds == null || attachIds.isEmpty()) {
            return result;
        }
        Map<String, String> serialMap = new HashMap<>(attachIds.size());
        // Only relations of type "3" for the given serial numbers are read. They are keyed by
        // attachment id as a decimal string, and if one attachment is linked to several serials,
        // the last row read wins.
        if (serialNos != null && !serialNos.isEmpty()) {
            DynamicObjectCollection relations = QueryServiceHelper.query(ATTACH_RELATION_ENTITY,
                    "attach_id,relation_id", new QFilter[]{new QFilter("relation_id", "in", new ArrayList<>(serialNos)),
                            new QFilter("relation_type", "=", "3")});
            for (DynamicObject relation : relations) {
                serialMap.put(String.valueOf(BigDecimalUtil.transDecimal(relation.get("attach_id")).longValue()),
                        relation.getString("relation_id"));
            }
        }
        DynamicObject[] attachs = BusinessDataServiceHelper.load(attachIds.toArray(),
                EntityMetadataCache.getDataEntityType(ATTACH_ENTITY));
        // Categories are cached per call, so ten attachments in one category cost a single
        // loadSingle.
        Map<Long, DynamicObject> categoryCache = new HashMap<>(4);
        for (DynamicObject attach : attachs) {
            JSONObject json = new JSONObject(DynamicObjectUtil.dynamicObject2Map(attach));
            Long categoryId = DynamicObjectUtil.getDynamicObjectLongValue(attach.get("attach_category"));
            json.put("attach_category", categoryId);
            json.put("attach_category_id", categoryId);
            // Only positive category ids are looked up; other rows get the id but no category
            // name.
            if (categoryId > 0) {
                DynamicObject category = categoryCache.computeIfAbsent(categoryId,
                        id -> BusinessDataServiceHelper.loadSingle(id, "bdm_attach_type"));
                if (category != null) {
                    json.put("attach_category_name", category.getString("simplify_name"));
                    json.put("simplify_name", category.getString("simplify_name"));
                }
            }
            // id is written as a string, replacing the mapped primary key, so it matches the
            // string keys of serialMap.
            String id = String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(attach.getPkValue()));
            json.put("id", id);
            if (serialMap.containsKey(id)) {
                json.put("serial_no", serialMap.get(id));
            }
            result.add(json);
        }
        return result;
    }

    @Override
    public JSONObject getFpzsConfig(Long orgId) {
        JSONObject config = new JSONObject();
        // The whole rim_fpzs group is copied first. aws_config then gets only client_id and
        // client_secret from the AwsFpyService group, and orgId is put last, so it overrides any
        // orgId key from the group.
        config.putAll(ImcConfigUtil.getValue("rim_fpzs"));
        Map<String, String> awsConfig = ImcConfigUtil.getValue(AwsFpyService.CONFIG_GROUP);
        JSONObject aws = new JSONObject();
        aws.put("client_id", awsConfig.get("client_id"));
        aws.put("client_secret", awsConfig.get("client_secret"));
        config.put("aws_config", aws);
        config.put("orgId", orgId);
        return config;
    }

    @Override
    public Map<String, List<Map<String, Object>>> queryAttachBySerialNosCondition(List<String> serialNos) {
        return FpzsMainService.queryAttachBySerialNos(serialNos);
    }

    @Override
    public List<Long> saveAwsAttach(JSONArray attachs, long rimUser) {
        List<Long> attachIds = new ArrayList<>(8);
        // Null input returns an empty list; an empty array simply yields no ids.
        if (attachs == null) {
            return attachIds;
        }
        for (int i = 0; i < attachs.size(); i++) {
            JSONObject attachInfo = attachs.getJSONObject(i);
            String url = CommonUtils.getJsonValue(attachInfo, String.class, "url", "fileUrl", "downloadUrl");
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            // Unlike afterCloseAttachUpload, each failure is logged and skipped, and no relation
            // rows are created. For example, three entries with one failing return two ids.
            try {
                String name = CommonUtils.getJsonValue(attachInfo, String.class, "name", "fileName", "attachName");
                DynamicObject attach = saveAttach(url, name, rimUser, attachInfo.get("size"));
                attachIds.add(DynamicObjectUtil.getDynamicObjectLongValue(attach.getPkValue()));
            } catch (Exception e) {
                logger.error("推送附件保存失败:" + url, e);
            }
        }
        return attachIds;
    }

    @Override
    public JSONArray verifyByMainIds(Map<String, Object> customParam, List<Long> mainIds, List<Long> uncheckIds) {
        return VerifyUtil.verifyByMainIds(customParam, mainIds, uncheckIds, true);
    }

    @Override
    public JSONObject verifySequenceNoCondition(Map<String, Object> customParam, JSONObject dataJson) {
        // dataJson is changed in place by VerifyService, and the same object is returned.
        VerifyService.verifySequenceNo(customParam, dataJson);
        return dataJson;
    }
}
