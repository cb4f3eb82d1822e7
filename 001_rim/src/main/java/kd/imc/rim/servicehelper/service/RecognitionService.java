/*
 * Exposes service entry points that recognize and verify invoices, parse PDFs, and convert OFD
 * files into a snapshot image and a PDF, for files read from the attachment file service. Each
 * method turns its loosely typed parameter map into a fastjson object through the platform
 * serializer. Each method starts from the success map built by ResultContant. On failure it
 * overwrites errcode and description with a fixed code and a localized message instead of
 * throwing. Only recognitionCheck uses the shared RecognitionCheckHelper. The other methods call
 * static utilities or a SnapshotService created per call, so calls need no particular order.
 */
package kd.imc.rim.servicehelper.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.ItextPdfUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.ofd.OfdConvertUtil;

import org.apache.pdfbox.pdmodel.PDDocument;

public class RecognitionService {

    /**
     * 真实识别处理类
     */
    private RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();

    /**
     * Recognizes invoices in the file given by fileUrl and fileName, then verifies each recognized
     * result unless notCheck says otherwise. Data holds either the check results or the raw
     * recognition results. A MsgException keeps its own code and message, and any other exception
     * becomes 9999.
     */
    public Map<String, Object> recognitionCheck(Map<String, Object> param) {
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        JSONObject businessParam = new JSONObject();
        // The current request's orgId is the only business parameter, and it is passed to both
        // recognition and verification.
        businessParam.put("orgId", RequestContext.get().getOrgId());
        String notCheck = jsonObj.getString("notCheck");
        String fileHash = jsonObj.getString("fileHash");
        String pageNo = jsonObj.getString("pageNo");

        try {
            FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(jsonObj.getString("fileUrl"),
                    jsonObj.getString("fileName"));
            if (!StringUtils.isEmpty(fileHash)) {
                // Appending the page number gives each page of one file its own hash, e.g. hash
                // "ab" with pageNo "2" becomes "ab2". A null pageNo is concatenated as the text
                // "null".
                fileEntity.setFileHash(fileHash + pageNo);
            }
            List<JSONObject> recognitionResultList = recognitionCheckHelper.recognitionInvoiceFile(fileEntity,
                    businessParam);

            // Only the exact string "1" skips verification; null or any other value runs it.
            if (!"1".equals(notCheck)) {
                // 调用查验
                List<JSONObject> checkResultList = recognitionCheckHelper
                        .checkInvoiceByRecognitionInfo(recognitionResultList, businessParam);
                result.put("data", checkResultList);
            } else {
                result.put("data", recognitionResultList);
            }
        } catch (MsgException e) {
            result.put("errcode", e.getErrorCode());
            result.put("description", e.getErrorMsg());
        } catch (Exception e) {
            result.put("errcode", "9999");
            result.put("description", ResManager.loadKDString("识别失败", "RecognitionService_0", "imc-rim-formplugin"));
        }

        return result;
    }

    /**
     * Verifies a single invoice from fields converted into a CheckParam. If the conversion returns
     * null, the plain success map is returned with no checkStatus and no data.
     */
    public Map<String, Object> check(Map<String, Object> param) {
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String json = SerializationUtils.toJsonString(param);
        CheckParam checkParam = ConvertFieldUtil.getInvoiceCheckPart(JSONObject.parseObject(json));
        if (checkParam != null) {
            try {
                CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, 0l, "");
                // checkStatus "1" needs both errcode "0000" and non-null data. The entity is
                // round-tripped through a JSON string so the caller receives a JSONObject rather
                // than the entity type.
                if ("0000".equals(checkResult.getErrcode()) && checkResult.getData() != null) {
                    Object invoiceEntity = checkResult.getData();
                    String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                    JSONObject invoiceCheckInfo = JSON.parseObject(invoiceCheckStr);
                    result.put("checkStatus", "1");
                    result.put("data", invoiceCheckInfo);
                } else {
                    // On this path errcode and description come from the check service itself, so
                    // a failed verification is not reported as 9998.
                    result.put("checkStatus", "2");
                    result.put("errcode", checkResult.getErrcode());
                    result.put("description", checkResult.getDescription());
                }
            } catch (Exception e) {
                // An exception sets no checkStatus, only the 9998 code.
                result.put("errcode", "9998");
                result.put("description", ResManager.loadKDString("查验失败", "RecognitionService_1", "imc-rim-formplugin"));
            }
        }

        return result;
    }

    /**
     * Ofd快照处理
     *
     * @param param Ofd文件
     * @return 图片地址
     */
    public Map<String, Object> ofdConvert(Map<String, Object> param) {
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        String json = SerializationUtils.toJsonString(param);
        JSONObject jsonObj = JSONObject.parseObject(json);
        String ofdUrl = jsonObj.getString("ofdUrl");
        String fileName = jsonObj.getString("fileName");
        // A missing fileName is replaced by a random name, so output files still get a unique base
        // name.
        if (fileName == null) {
            fileName = UUID.randomUUIDZero();
        } else {
            // The extension is removed only when the last dot is not the first character, e.g.
            // "inv.ofd" becomes "inv", while ".ofd" is kept whole and yields ".ofd.jpg".
            if (fileName.lastIndexOf('.') > 0) {
                int indx = fileName.lastIndexOf('.');
                if (indx > 0) {
                    fileName = fileName.substring(0, indx);
                }
            }
        }
        String savePath = jsonObj.getString("savePath");
        Map<String, String> map = new HashMap<>(2);
        try (InputStream fileInputStream = UrlServiceUtils
                .getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(ofdUrl))) {
            // The OFD bytes are read once and reused for both the image conversion and the PDF
            // conversion.
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            byte[] imageByte = OfdConvertUtil.convertToImage(streamByte, 1f, 2, 0);
            try (ByteArrayInputStream stream = new ByteArrayInputStream(imageByte)) {
                // The target path is savePath, a slash and the name, e.g. savePath "a/b" with name
                // "inv" gives "a/b/inv.jpg". A null savePath is concatenated as "null".
                String path = FileUploadUtils.upload(savePath + "/" + fileName + ".jpg", fileName + ".jpg", stream);
                // An empty upload path records 9996 but does not stop the method. The PDF is still
                // produced and data is still set, just without an image key.
                if (StringUtils.isEmpty(path)) {
                    result.put("errcode", "9996");
                    result.put("description",
                            ResManager.loadKDString("ofd生成快照失败", "RecognitionService_2", "imc-rim-formplugin"));
                } else {
                    map.put("image", path);
                }
            }
            String pdf = FileConvertUtils.ofd2pdf(streamByte, fileName + ".pdf", savePath + "/" + fileName + ".pdf");
            map.put("pdf", pdf);
            result.put("data", map);
        } catch (Exception e) {
            // Any failure before the data map is put, including in the PDF step, returns 9997 with
            // no data at all.
            result.put("errcode", "9997");
            result.put("description", ResManager.loadKDString("ofd生成快照失败", "RecognitionService_2", "imc-rim-formplugin"));
        }
        return result;
    }

    /**
     * 解析文件
     *
     * @param param pdf文件
     * @return 解析结果
     */
    public Map<String, Object> analysis(Map<String, Object> param) {
        // Only IOException is caught below, so a non-string fileUrl or a runtime error from the
        // parser reaches the caller.
        String fileUrl = (String) param.get("fileUrl");
        Map<String, Object> result = ResultContant.createSuccessJSONObject();
        try (InputStream fileInputStream = UrlServiceUtils
                .getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))) {
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            // PDFBox loads the bytes here only to count the pages. isMore is true when there is
            // more than one page, and it is passed on to the iText-based analysis.
            try (PDDocument document = PDDocument.load(streamByte)) {
                int numberOfPages = document.getNumberOfPages();
                boolean isMore = false;
                if (numberOfPages > 1) {
                    isMore = true;
                }

                JSONObject pdfInvoice = ItextPdfUtils.analysis(streamByte, isMore);
                // A null analysis result leaves the success map without data.
                if (pdfInvoice != null) {
                    result.put("data", pdfInvoice);
                }
            }
        } catch (IOException e) {
            result.put("errcode", "9995");
            result.put("description", ResManager.loadKDString("解析失败", "RecognitionService_3", "imc-rim-formplugin"));
        }
        return result;
    }


    /**
     * OfdV2快照处理
     *
     * @param param Ofd文件
     * @return 图片地址
     */
    public Map<String, Object> ofdConvertV2(Map<String, Object> param) {
        // This version delegates the conversion to SnapshotService, which receives the attachment
        // bytes, the hash, the URL and the name with type "ofd". It returns the snapshot image URL
        // and the PDF URL.
        Map<String, Object> ofdResult = ResultContant.createSuccessJSONObject();
        String snapshotUrl = null;
        String pdfUrl = null;
        try {
            JSONObject paramJson = covertJson(param);

            String ofdUrl = paramJson.getString("ofdUrl");
            String fileHash = paramJson.getString("fileHash");
            String fileName = paramJson.getString("fileName");

            JSONObject snapResult =
                    new SnapshotService().createSnapshot(FileUtils.getAttachmentByte(ofdUrl), fileHash, ofdUrl, fileName, "ofd", false);

            // The URLs are assigned inside the condition, and short-circuiting stops at the first
            // null. If the snapshot result is null, neither URL is read; if pdfUrl is missing,
            // snapshotUrl is never read.
            if (Objects.isNull(snapResult) || Objects.isNull(pdfUrl = snapResult.getString("pdfUrl"))
                    || Objects.isNull(snapshotUrl = snapResult.getString("snapshotUrl"))) {
                ofdResult.put("errcode", "9997");
                ofdResult.put("description", ResManager.loadKDString("ofd生成快照失败", "RecognitionService_2", "imc-rim-formplugin"));
            }

            // Data is put even after the 9997 branch, holding whichever URLs were read. For
            // example, a present pdfUrl with a missing snapshotUrl gives an error code together
            // with the pdf URL and a null image.
            Map<String, Object> data = new HashMap<>();
            data.put("image", snapshotUrl);
            data.put("pdf", pdfUrl);
            ofdResult.put("data", data);
        } catch (Exception e) {
            // An exception thrown before this point, such as while reading the attachment, leaves
            // no data in the result.
            ofdResult.put("errcode", "9997");
            ofdResult.put("description", ResManager.loadKDString("ofd生成快照失败", "RecognitionService_2", "imc-rim-formplugin"));
        }

        return ofdResult;
    }

    /**
     * Performs the same serialize-then-parse conversion that the other methods do inline, turning
     * the platform map into a fastjson object.
     */
    private JSONObject covertJson(Object obj) {
        String json = SerializationUtils.toJsonString(obj);
        return JSONObject.parseObject(json);
    }
}
