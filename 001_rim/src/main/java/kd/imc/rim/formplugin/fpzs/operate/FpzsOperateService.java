/*
 * Turns an operate key from the invoice assistant's operate menu into an object that performs that
 * action on the given form plugin. newInstance picks one of four inner subclasses. UploadOperate
 * and ScannerOperate push a JSON command to a custom front-end control. QrCodeOperate makes sure
 * the page's message subscription is running and then opens a QR code page. FormOperate opens a
 * modal collection form. The plugin and the key are the only instance state; QrCodeOperate also
 * reads and writes the plugin's page cache.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 发票助手操作菜单（operate_entry）的各项操作；未知操作返回null。
 * 弹出页面的回调标识与发票助手页面的处理一致（rim_fpzs_company_invoice、rim_inv_collect_enter 等）。
 */
public abstract class FpzsOperateService {

    /**
     * Used only by the base closedCallBack to record which action closed.
     */
    private static final Log LOGGER = LogFactory.getLog(FpzsOperateService.class);

    /**
     * The form whose view, controls and page cache every operation works through.
     */
    protected AbstractFormPlugin plugin;
    /**
     * The operate key passed to newInstance. It is sent to the front end as name or operateType,
     * and QrCodeOperate also uses it as the callback action ID.
     */
    protected String type;

    protected FpzsOperateService(AbstractFormPlugin plugin, String type) {
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * Returns null for a null or empty key and for any key not listed, so callers must check the
     * result before calling operate. Several keys share one subclass. FormOperate also gets the
     * form to open: the six company and person keys all open rim_fpzs_company_invoice and differ
     * only in the flags set in operate.
     */
    public static FpzsOperateService newInstance(AbstractFormPlugin plugin, String operateKey) {
        if (StringUtils.isEmpty(operateKey)) {
            return null;
        }
        switch (operateKey) {
            case FpzsConstant.OPERATE_TYPE_UPLOAD:
            case FpzsConstant.OPERATE_TYPE_MULTI_UPLOAD:
            case FpzsConstant.PC_OVERSEA_FILE_UPLOAD:
            case FpzsConstant.PC_CONTRACT_FILE_UPLOAD:
                return new UploadOperate(plugin, operateKey);
            case FpzsConstant.OPERATE_TYPE_QRCODE:
            case FpzsConstant.OPERATE_ATTACH_QRCODE:
            case FpzsConstant.PC_OVERSEA_PHONE_UPLOAD:
            case FpzsConstant.PC_CONTRACT_PHONE_UPLOAD:
                return new QrCodeOperate(plugin, operateKey);
            case FpzsConstant.OPERATE_TYPE_SCANNER:
            case FpzsConstant.OPERATE_ATTACH_SCANNER:
            case FpzsConstant.PC_OVERSEA_SCANNER:
            case FpzsConstant.PC_CONTRACT_SCANNER:
                return new ScannerOperate(plugin, operateKey);
            case FpzsConstant.OPERATE_TYPE_ENTER:
                return new FormOperate(plugin, operateKey, "rim_inv_collect_enter");
            case FpzsConstant.PC_OVERSEA_ENTER:
                return new FormOperate(plugin, operateKey, "rim_inv_oversea_enter");
            case FpzsConstant.OPERATE_TYPE_SCAN_GUN:
                return new FormOperate(plugin, operateKey, "rim_san_gun");
            case FpzsConstant.OPERATE_TYPE_COMPANY_INVOICE:
            case FpzsConstant.OPERATE_TYPE_PRESON_INVOICE:
            case FpzsConstant.PC_OVERSEA_COMPANY:
            case FpzsConstant.PC_OVERSEA_PERSON:
            case FpzsConstant.PC_CONTRACT_COMPANY:
            case FpzsConstant.PC_CONTRACT_PERSON:
                return new FormOperate(plugin, operateKey, "rim_fpzs_company_invoice");
            case FpzsConstant.OPERATE_TYPE_ATTACH_UPLOAD:
                return new FormOperate(plugin, operateKey, "rim_attach_upload");
            case FpzsConstant.OPERATE_TYPE_ATTACH_PERSON:
            case FpzsConstant.PC_ATTACH_PERSON:
            case FpzsConstant.PC_ATTACH_COMPANY:
                return new FormOperate(plugin, operateKey, "rim_fpzs_attach_list");
            default:
                return null;
        }
    }

    public abstract void operate();

    /**
     * The base version only logs the action ID. Subclasses that need cleanup override it and call
     * super first.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        LOGGER.info("FpzsOperateService.closedCallBack:{}", closedCallBackEvent.getActionId());
    }

    /**
     * Opens formId as a titled modal. actionId comes back in the ClosedCallBackEvent delivered to
     * plugin, so the plugin must recognise that ID to route the close.
     */
    protected void showForm(String formId, String actionId, Map<String, Object> customParams) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * If the page has no control with this key, nothing is sent and no error is raised.
     */
    protected void sendControlData(String controlKey, JSONObject data) {
        CustomControl control = plugin.getControl(controlKey);
        if (control != null) {
            // The current time makes each payload distinct, even when the same operation is
            // repeated with identical fields.
            data.put("time", System.currentTimeMillis());
            control.setData(data);
        }
    }

    /**
     * 电脑上传：打开上传控件的文件选择，上传结果由 uploadfile_upload 事件进入识别
     */
    private static final class UploadOperate extends FpzsOperateService {
        UploadOperate(AbstractFormPlugin plugin, String type) {
            super(plugin, type);
        }

        @Override
        public void operate() {
            // The payload names the action, the operate key and the key's tip text as the title.
            JSONObject data = new JSONObject();
            data.put("operate", "upload");
            data.put("name", type);
            data.put("title", FpzsConstant.getOperateTips(type));
            data.put("multiple", !FpzsConstant.OPERATE_TYPE_MULTI_UPLOAD.equals(type));
            sendControlData("custom_upload", data);
        }
    }

    /**
     * 扫描仪录入：启动扫描仪控件扫描，结果由 scanner_success / scanner_fail 事件返回
     */
    private static final class ScannerOperate extends FpzsOperateService {
        ScannerOperate(AbstractFormPlugin plugin, String type) {
            super(plugin, type);
        }

        @Override
        public void operate() {
            JSONObject data = new JSONObject();
            data.put("operate", "scan");
            // The page ID travels with the key to the scanner control.
            data.put("pageId", plugin.getView().getPageId());
            data.put("name", type);
            sendControlData("custom_scanner", data);
        }
    }

    /**
     * 手机上传：开启页面消息订阅并弹出二维码，手机端采集的数据推送到本页面
     */
    private static final class QrCodeOperate extends FpzsOperateService {
        QrCodeOperate(AbstractFormPlugin plugin, String type) {
            super(plugin, type);
        }

        @Override
        public void operate() {
            String pageId = plugin.getView().getPageId();
            // The link key is created once per page. On the first call, the socket control is
            // started with the page ID as its key and the key is cached. Later calls find it in
            // the cache and do not start a second subscription.
            String linkKey = plugin.getPageCache().get(FpzsConstant.CACHE_LINKKEY);
            if (StringUtils.isEmpty(linkKey)) {
                linkKey = pageId;
                ScannerService.startWebScoket(plugin.getControl(FpzsConstant.CUSTOM_SOCKET), linkKey);
                plugin.getPageCache().put(FpzsConstant.CACHE_LINKKEY, linkKey);
            }
            // Starts from the page's own custom params so the QR page inherits them, then adds the
            // link key, this page's ID, two rim_fpzs config values and the operate key.
            Map<String, Object> params = FpzsMainService.getCustomParam(plugin);
            params.put("linkKey", linkKey);
            params.put("fpzsPageId", pageId);
            params.put("qrcodeType", RimConfigUtils.getConfig("rim_fpzs", "qrcode_type"));
            params.put("sourceType", RimConfigUtils.getConfig("rim_fpzs", "qrcode_source_type"));
            params.put("operateType", type);
            // The operate key doubles as the action ID, so the close event carries the key that
            // opened the page.
            showForm("rim_fpzs_qrcode", type, params);
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
            super.closedCallBack(closedCallBackEvent);
            // The qrCodePage cache entry is cleared once the QR page has closed.
            plugin.getPageCache().remove("qrCodePage");
        }
    }

    /**
     * 弹出采集页面（手工录入、扫描枪、企业/个人票夹、附件），页面关闭后由发票助手按页面标识回调处理
     */
    private static final class FormOperate extends FpzsOperateService {
        /**
         * The form to open; it is also used as the callback action ID.
         */
        private final String formId;

        FormOperate(AbstractFormPlugin plugin, String type, String formId) {
            super(plugin, type);
            this.formId = formId;
        }

        @Override
        public void operate() {
            Map<String, Object> params = FpzsMainService.getCustomParam(plugin);
            params.put("fpzsPageId", plugin.getView().getPageId());
            params.put("operateType", type);
            // Both flags come from case-sensitive substring checks on the key: a key containing
            // "person" gets "1", otherwise "0", and the same rule applies to "oversea".
            params.put(FpzsConstant.PERSON_KEY, type.contains("person") ? "1" : "0");
            params.put("isOversea", type.contains("oversea") ? "1" : "0");
            // Because the form ID is also the action ID, close events are grouped by the form
            // opened, not by the key. For example, all six company and person keys close as
            // rim_fpzs_company_invoice.
            showForm(formId, formId, params);
        }
    }
}
