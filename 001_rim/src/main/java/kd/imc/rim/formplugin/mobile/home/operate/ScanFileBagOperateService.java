/*
 * Handles scanning a file bag QR code on mobile. operate asks the client to scan, customEvent
 * opens a floating tip form with the scanned bag number, and closing that form either starts
 * another scan or shows a success notice.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 客户端调用 ScanQRCode 功能
 */

public class ScanFileBagOperateService extends AbstractOperateService {
    private static Log LOGGER = LogFactory.getLog(ScanFileBagOperateService.class);

    public ScanFileBagOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        LOGGER.info("移动端文件袋扫码");
        // The client command "callYZJApi" receives method scanQRCode with needResult 1, so the
        // scan result comes back to this service through customEvent.
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("method", "scanQRCode");
        HashMap<String, Object> args = new HashMap<>(2);
        args.put("needResult", 1);
        map.put("args", args);
        plugin.getView().executeClientCommand("callYZJApi", new Object[]{map});
        // Marks in the page cache that the pending scan is a file bag scan.
        plugin.getPageCache().put("scanQRCodeType", "filebag");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String value = e.getEventArgs();
        LOGGER.info("移动端扫码结果（文件袋）：" + value);
        // The event args must be JSON; the bag number is read from its "qrcode_str" field, and a
        // missing field leaves fileBagNo null.
        JSONObject qrcodeInfo = JSON.parseObject(value);
        String fileBagNo = qrcodeInfo.getString("qrcode_str");
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = getCustomParams();
        customParams.put("fileBagNo", fileBagNo);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_mobile_filebag_tip");
        showParameter.setCaption(ResManager.loadKDString("文件袋扫码结果", "ScanFileBagOperateService_3", "imc-rim-formplugin", new Object[0]));
        // 设置弹窗
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // 弹出回调 返回rescan时重新打开扫码
        CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData != null) {
            // Return data is compared by its string form: "rescan" loops back into operate,
            // "success" shows a notice, and anything else does nothing.
            if ("rescan".equals(returnData + "")) {
                operate();
            } else if ("success".equals(returnData + "")) {
                // 弹出提示
                this.plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ClassInvoiceService_4", "imc-rim-formplugin", new Object[0]));
            }
        }
    }

}
