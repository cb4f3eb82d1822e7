/*
 * Creates rim_attach records for files that are already uploaded, and works out which image URL to
 * show as an attachment's preview. saveAttach takes the name and extension from the given file
 * name or from the tail of the URL, fills in the owner, category and type fields, and saves the
 * record. getPreviewIconFullUrl asks AttachQueryService for a URL. If none comes back, it falls
 * back to a bundled icon chosen by the stored attach_type, then turns the path into a full URL.
 * The methods share no state.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.Date;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.multitenant.service.impl.FpzsPluginLocalService;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

/**
 * 发票助手附件：保存上传的附件，计算附件的预览图标地址
 */
public class FpzsAttachService {

    /**
     * Only static helpers are offered, so instances are not allowed.
     */
    private FpzsAttachService() {
    }

    /**
     * 保存一个已上传的文件为附件（rim_attach），返回保存后的附件，地址为空时返回null
     */
    public static DynamicObject saveAttach(String fileName, String url, AbstractFormPlugin plugin) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // Without a file name, the last URL segment is used: ".../files/a.pdf" gives "a.pdf". A
        // URL with no '/' is used whole, because lastIndexOf returns -1 and substring then starts
        // at 0.
        String name = StringUtils.isEmpty(fileName) ? url.substring(url.lastIndexOf('/') + 1) : fileName;
        // The extension is the text after the last dot, lowercased with Locale.ROOT so the server
        // locale cannot change it: "Scan.PDF" gives "pdf", and a name without a dot gives "".
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        attach.set("create_time", new Date());
        attach.set("update_time", new Date());
        attach.set("user", Long.valueOf(RequestContext.get().getUserId()));
        // The owner is read from the custom params cached on the plugin's page, so plugin must be
        // the page that holds them.
        attach.set("rim_user", FpzsMainService.getRimUser(FpzsMainService.cacheCustomParam(plugin)));
        attach.set("attach_no", UUID.randomUUID());
        attach.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
        attach.set("attach_name", name);
        attach.set("original_name", name);
        attach.set("file_extension", extension);
        // The type stored here is what getLocalIcon later switches on when no preview URL exists.
        attach.set("attach_type", FpzsPluginLocalService.getAttachType(extension));
        attach.set("attach_url", url);
        ImcSaveServiceHelper.save(attach);
        return attach;
    }

    /**
     * 附件的预览图：图片取文件本身，其他取快照或图标，无图标的文档取本地图标
     */
    public static String getPreviewIconFullUrl(DynamicObject attach) {
        String url = new AttachQueryService().getAttachUrl(attach);
        if (StringUtils.isEmpty(url)) {
            url = getLocalIcon(attach.getString("attach_type"));
        }
        return UrlServiceUtils.getFileFullUrl(url);
    }

    private static String getLocalIcon(String attachType) {
        // A null type is turned into "" because a switch on a null String throws
        // NullPointerException; "" and any unlisted code fall to the generic file icon.
        switch (StringUtils.isEmpty(attachType) ? "" : attachType) {
            case "5":
                return "icons/pc/label/fpy_word_doc.png";
            case "6":
                return "icons/pc/label/fpy_excel_xls.png";
            case "7":
                return "icons/pc/label/fpy_ppt.png";
            case "8":
                return "icons/pc/label/fpy_txt.png";
            case "1":
            case "4":
                return "icons/pc/label/fpy_pdf.png";
            default:
                return "icons/pc/label/fpy_file.png";
        }
    }
}
