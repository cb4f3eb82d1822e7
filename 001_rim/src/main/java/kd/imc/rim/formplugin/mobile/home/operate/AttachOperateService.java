/*
 * Replaces the two upload hooks so that each uploaded file is saved as an attachment instead of
 * being recognised as an invoice, and the new attachment IDs join the home page selection.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;

/**
 * 拍照：相机/文件上传的文件保存为附件，附件加入已选
 */
public class AttachOperateService extends UploadOperateService {

    public AttachOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected boolean handleFile(String url, String name, List<Long> ids) {
        // saveAttach returns null only for an empty URL, and customEvent counts that as one
        // failure.
        DynamicObject attach = FpzsAttachService.saveAttach(name, url, plugin);
        if (attach == null) {
            return false;
        }
        ids.add(attach.getLong("id"));
        return true;
    }

    @Override
    protected void afterUpload(List<Long> ids, int fail) {
        // Attachment IDs go in the third argument and the invoice map is null, so only the
        // attachment selection grows.
        addSelected((String) getCustomParams().get("indexPageId"), null, ids);
        refreshSelectedInfo("close");
        String message = String.format(ResManager.loadKDString("成功上传%1$s个附件，失败%2$s个",
                "AttachOperateService_0", "imc-rim-formplugin", new Object[0]), ids.size(), fail);
        // The warning stays 4000 ms whenever at least one file failed; otherwise a success message
        // is shown.
        if (fail > 0) {
            plugin.getView().showTipNotification(message, 4000);
        } else {
            plugin.getView().showSuccessNotification(message);
        }
    }
}
