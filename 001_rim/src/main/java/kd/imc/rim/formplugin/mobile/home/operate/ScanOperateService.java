/*
 * Starts a client QR scan and, when the scan result arrives as a custom event, checks the scanned
 * invoice and adds it to the selection. operate sends the scan command and marks the page cache so
 * the result is treated as an invoice scan. customEvent splits the QR text, maps its invoice-kind
 * field, reformats the date, trims the check code and calls checkInvoice. Only a "0000" result
 * with a mainId is selected; anything else is shown as a tip.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 扫描：调用客户端扫码，扫到的发票二维码查验入库后加入已选
 */
public class ScanOperateService extends HandworkOperateService {

    private static final Log LOGGER = LogFactory.getLog(ScanOperateService.class);

    public ScanOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    public void operate() {
        Map<String, Object> map = new HashMap<>(2);
        map.put("method", "scanQRCode");
        map.put("args", Collections.singletonMap("needResult", 1));
        // The callYZJApi command runs scanQRCode with needResult set to 1, so the client sends the
        // scanned text back to the page.
        plugin.getView().executeClientCommand("callYZJApi", map);
        // 扫码结果属于发票扫描，而不是文件袋扫码
        plugin.getPageCache().put("scanQRCodeType", "invoice");
    }

    /**
     * 发票二维码：01,发票种类,发票代码,发票号码,金额,开票日期(yyyyMMdd),校验码,...
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String value = e.getEventArgs();
        LOGGER.info("移动端扫码结果：" + value);
        String qrcode = value;
        // A JSON payload yields its qrcode_str field, which is null if that field is missing. If
        // parsing throws, the raw event text is kept as the QR content.
        try {
            JSONObject json = JSON.parseObject(value);
            qrcode = json.getString("qrcode_str");
        } catch (Exception ex) {
            // 非json时按二维码内容处理
        }
        // A limit of -1 keeps trailing empty fields, so "a,b," gives three items and positions
        // stay aligned.
        String[] items = StringUtils.isEmpty(qrcode) ? new String[0] : qrcode.split(",", -1);
        // At least seven fields are needed because index 6 is read below. A shorter text, or an
        // unmapped kind code, ends in the unrecognised tip.
        Long invoiceType = items.length > 6 ? getInvoiceType(items[1]) : null;
        if (invoiceType == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无法识别的发票二维码", "ScanOperateService_0",
                    "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }
        String date = items[5];
        // An eight-character yyyyMMdd date becomes yyyy-MM-dd; any other length is passed on
        // unchanged.
        if (date.length() == 8) {
            date = date.substring(0, 4) + '-' + date.substring(4, 6) + '-' + date.substring(6);
        }
        BigDecimal amount = BigDecimalUtil.transDecimal(items[4]);
        // Only the last six characters of the check code are sent: a 20-character code keeps its
        // final six, and one of six or fewer is kept whole.
        String checkCode = items[6].length() > 6 ? items[6].substring(items[6].length() - 6) : items[6];
        // The scan is checked under the PC_UPLOAD collect type, the same one used by the other
        // mobile operations.
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
        JSONObject result = new InvoiceCollectService().checkInvoice(items[2], items[3], invoiceType, date, amount,
                checkCode, businessParam);
        // The invoice is selected only when the check returns "0000" and a mainId. Otherwise the
        // service's description is shown for 4000 ms.
        if ("0000".equals(result.getString("errcode")) && result.getLong("mainId") != null) {
            selectInvoices(Collections.singletonList(result.getLong("mainId")));
            plugin.getView().showSuccessNotification(ResManager.loadKDString("查验成功", "ScanOperateService_1",
                    "imc-rim-formplugin", new Object[0]));
        } else {
            plugin.getView().showTipNotification(result.getString("description"), 4000);
        }
    }

    /**
     * Maps the QR invoice-kind field to the system invoice type code; any unlisted value yields
     * null.
     */
    private static Long getInvoiceType(String qrType) {
        switch (qrType) {
            case "01":
                return InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
            case "04":
                return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode();
            case "08":
                return InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode();
            case "10":
                return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode();
            case "11":
                return InputInvoiceTypeEnum.ORDINARY_ROLL.getCode();
            case "14":
                return InputInvoiceTypeEnum.TOLL_ELECTRON.getCode();
            case "03":
                return InputInvoiceTypeEnum.MOTOR_INVOICE.getCode();
            case "15":
                return InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode();
            case "31":
                return InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode();
            case "32":
                return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
            default:
                return null;
        }
    }
}
