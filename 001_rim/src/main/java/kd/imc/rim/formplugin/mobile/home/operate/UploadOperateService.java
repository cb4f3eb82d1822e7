/*
 * Handles camera or file uploads on the mobile home page. Each file reported by the upload event
 * is recognised, checked and saved as invoices, and the saved invoices join the selection.
 * customEvent walks the reported files and counts failures. handleFile processes one file and
 * appends the new invoice IDs. afterUpload selects them and reports the counts.
 * AttachOperateService overrides the two hooks to save attachments instead.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.FormFileEntity;

/**
 * 上传图片：相机/文件上传完成后识别、查验、入库，入库的发票加入已选
 */
public class UploadOperateService extends HandworkOperateService {

    private static final Log LOGGER = LogFactory.getLog(UploadOperateService.class);

    public UploadOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    public void operate() {
        // Nothing is started here: the camera control begins the upload, and its results reach
        // customEvent.
        LOGGER.info("移动端上传由相机控件发起:{}", type);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The start event and empty arguments are ignored, because only the finished event carries
        // the file list.
        if ("cameraUploadStart".equals(e.getEventName()) || StringUtils.isEmpty(e.getEventArgs())) {
            return;
        }
        JSONArray fileArray = JSON.parseObject(e.getEventArgs()).getJSONArray("fileArray");
        // A payload without fileArray ends silently, without a notification.
        if (fileArray == null) {
            return;
        }
        int fail = 0;
        List<Long> ids = new ArrayList<>(fileArray.size());
        for (int i = 0; i < fileArray.size(); i++) {
            JSONObject file = fileArray.getJSONObject(i);
            // Each file whose status is not "success", or that handleFile rejects, adds one
            // failure. For example, three files with one bad status and one rejected give fail =
            // 2.
            if ("success".equals(file.getString("status"))) {
                fail += handleFile(file.getString("url"), file.getString("name"), ids) ? 0 : 1;
            } else {
                fail++;
            }
        }
        afterUpload(ids, fail);
    }

    /**
     * 处理一个上传文件，成功处理返回true
     */
    protected boolean handleFile(String url, String name, List<Long> ids) {
        try {
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
            RecognitionCheckHelper helper = new RecognitionCheckHelper();
            FormFileEntity fileEntity = helper.getFormFileEntity(url, name);
            Map<String, Object> extMap = helper.getRecognitionCheckExtMap(businessParam);
            // The file is recognised first, and the recognition result is then checked against the
            // same ext map.
            List<JSONObject> checkList = helper.checkInvoiceByRecognitionInfo(helper.recognitionInvoiceFile(fileEntity, extMap), extMap);
            // A file in which no invoice was recognised counts as a failure.
            if (checkList == null || checkList.isEmpty()) {
                return false;
            }
            InvoiceCollectService collectService = new InvoiceCollectService();
            for (JSONObject invoice : checkList) {
                // Pages that isSalePage flags are skipped and not saved.
                if (RecognitionCheckHelper.isSalePage(invoice)) {
                    continue;
                }
                // Business params are merged into each invoice before saving, along with the file
                // URL.
                invoice.putAll(businessParam);
                invoice.put("localUrl", url);
                JSONObject saved = collectService.saveInvoice(invoice, url, invoice.getString("fileHash"));
                // Only invoices saved with a mainId are selected, yet the file still counts as
                // processed once the loop finishes.
                if (saved.getLong("mainId") != null) {
                    ids.add(saved.getLong("mainId"));
                }
            }
            return true;
        } catch (Exception ex) {
            LOGGER.error("移动端上传识别失败:" + url, ex);
            return false;
        }
    }

    /**
     * ids.size() counts invoices, not files, because one file can yield several invoices.
     */
    protected void afterUpload(List<Long> ids, int fail) {
        selectInvoices(ids);
        if (fail > 0) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("成功%1$s张，%2$s个文件处理失败",
                    "UploadOperateService_0", "imc-rim-formplugin", new Object[0]), ids.size(), fail), 4000);
        } else {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功采集%1$s张",
                    "UploadOperateService_1", "imc-rim-formplugin", new Object[0]), ids.size()));
        }
    }
}
