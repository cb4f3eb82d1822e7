/*
 * Drives the upload and scanner custom controls of the invoice assistant pages and feeds received
 * files into recognition. Each control method sends the control a JSON command named by "operate"
 * and stamped with the current time; configured URLs come from the rim_fpzs config group.
 * recognitionInvoice marks a file as waiting in RecognitionCheckTask's page cache, then submits a
 * RecognitionCheckTask to a shared pool of five threads. scannerFail reads that same page cache to
 * tell whether recognition progress still needs refreshing.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;

/**
 * 发票助手上传、扫描仪采集：初始化上传/扫描控件，接收上传或扫描的文件后异步识别、查验、入库，
 * 结果缓存到页面的发票列表中
 */
public class ScannerService {

    private static final Log logger = LogFactory.getLog(ScannerService.class);

    /**
     * Static, so all pages share it; at most five recognition tasks run at the same time.
     */
    private static final ThreadPool RECOGNITION_POOL = ThreadPools.newFixedThreadPool("rim-fpzs-recognition", 5);

    private static final String[] INVOICE_FILE_TYPES = {"pdf", "ofd", "jpg", "jpeg", "png", "bmp"};
    private static final String[] EXCEL_FILE_TYPES = {"xls", "xlsx"};

    private ScannerService() {
    }

    /**
     * 初始化扫描仪控件
     */
    public static void init(CustomControl control, String pageId) {
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("operate", "init");
        data.put("pageId", pageId);
        Map<String, String> config = ImcConfigUtil.getValue("rim_fpzs");
        // Without the rim_fpzs config the init command is still sent, just without scannerUrl.
        if (config != null) {
            data.put("scannerUrl", config.get("scanner_url"));
        }
        // The time field changes on every call, so two otherwise equal commands produce different
        // payloads.
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }

    /**
     * 下载扫描仪驱动程序
     */
    public static void downJsScanner(AbstractFormPlugin plugin) {
        CustomControl control = plugin.getControl("custom_scanner");
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("operate", "download");
        Map<String, String> config = ImcConfigUtil.getValue("rim_fpzs");
        if (config != null) {
            data.put("url", config.get("scanner_download_url"));
        }
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }

    /**
     * 扫描失败：提示失败信息，返回本页面是否已有文件进入识别（需要刷新识别进度）
     */
    public static boolean scannerFail(AbstractFormPlugin plugin, String msg) {
        String message = msg;
        try {
            // The text shown comes from "msg", then from "description". Text that is not JSON is
            // shown as is, and an empty result falls back to the localized default.
            JSONObject json = JSON.parseObject(msg);
            if (json != null) {
                message = json.getString("msg");
                if (StringUtils.isEmpty(message)) {
                    message = json.getString("description");
                }
            }
        } catch (Exception e) {
            // 非json时直接展示
        }
        if (StringUtils.isEmpty(message)) {
            message = ResManager.loadKDString("扫描失败", "ScannerService_0", "imc-rim-common", new Object[0]);
        }
        plugin.getView().showErrorNotification(message);
        // True when the page's recognition cache still lists at least one file.
        return !RecognitionCheckTask.queryCacheFile(plugin.getView().getPageId()).isEmpty();
    }

    /**
     * 上传序号：一次上传的批次时间加文件序号，保证同批文件按上传顺序排列
     */
    public static Object getUploadIndex(JSONObject data) {
        long index = 0L;
        if (data != null) {
            Object fileIndex = data.get("index");
            if (fileIndex != null) {
                try {
                    index = Long.parseLong(fileIndex.toString());
                } catch (NumberFormatException e) {
                    index = 0L;
                }
            }
        }
        // The result is the current time in milliseconds plus the parsed index, returned as a
        // string. For example, time 1000 and index 3 give "1003"; a missing or non-numeric index
        // adds 0.
        return String.valueOf(System.currentTimeMillis() + index);
    }

    /**
     * 登记文件为待处理，并提交异步识别查验任务
     */
    public static void recognitionInvoice(String appName, String pageId, String url, String fileName,
            JSONObject businessParam, Map<String, Object> customParam) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // The waiting status is cached before submission so the page can see the file at once.
        // RequestContext.get() is captured on this thread and handed to the task, which runs on a
        // pool thread.
        RecognitionCheckTask.cacheFileStatus(pageId, url, RecognitionCheckTask.STATUS_WAITING);
        RecognitionCheckTask task = new RecognitionCheckTask(RequestContext.get(), appName, pageId, url, fileName,
                businessParam, customParam);
        try {
            RECOGNITION_POOL.submit(task);
        } catch (Exception e) {
            logger.error("提交识别任务失败:" + url, e);
            RecognitionCheckTask.cacheFileCause(pageId, url, e.getMessage());
            RecognitionCheckTask.cacheFileStatus(pageId, url, RecognitionCheckTask.STATUS_FAIL);
        }
    }

    /**
     * 扫描结束事件：同一结束事件只处理一次，已处理过返回true
     */
    public static boolean uploadFinish(String eventArgs) {
        if (StringUtils.isEmpty(eventArgs)) {
            return false;
        }
        // Hashing the arguments gives a key of fixed length. An identical event arriving while the
        // key is still cached is reported as already handled.
        String key = "rim_scanner_finish:" + MD5.md5Hex(eventArgs);
        if (StringUtils.isNotEmpty(CacheHelper.get(key))) {
            return true;
        }
        CacheHelper.put(key, "1", 600);
        return false;
    }

    /**
     * 轮询模式下缓存的推送消息
     */
    public static String getPushMsgFormCache(String linkKey) {
        return CacheHelper.get(linkKey);
    }

    /**
     * 初始化上传控件
     *
     * @param excelImport 是否允许上传excel导入
     * @param name        上传操作标识
     */
    public static void initUpload(CustomControl control, boolean excelImport, String title, String name) {
        if (control == null) {
            return;
        }
        // Excel types are added only when excelImport is true, so the control accepts six file
        // types, or eight with Excel.
        JSONArray accept = new JSONArray();
        accept.addAll(Arrays.asList(INVOICE_FILE_TYPES));
        if (excelImport) {
            accept.addAll(Arrays.asList(EXCEL_FILE_TYPES));
        }
        JSONObject data = new JSONObject();
        data.put("operate", "init");
        data.put("name", name);
        data.put("title", title);
        data.put("accept", accept);
        data.put("multiple", Boolean.TRUE);
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }

    public static void removeUpload(CustomControl control) {
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("operate", "remove");
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }

    /**
     * 开启页面的消息订阅
     */
    public static void startWebScoket(CustomControl control, String socketId) {
        if (control == null) {
            return;
        }
        JSONObject data = new JSONObject();
        data.put("operate", "websocket");
        data.put("linkKey", socketId);
        data.put("time", System.currentTimeMillis());
        control.setData(data);
    }

    /**
     * 控件数据补充公共参数
     */
    public static void addCustomParam(JSONObject data, String type) {
        // Overwrites any existing type, baseUrl and lang entries in data.
        RequestContext context = RequestContext.get();
        data.put("type", type);
        data.put("baseUrl", context.getClientFullContextPath());
        // A null language is stored as null rather than left out, so the "lang" key is always
        // present.
        data.put("lang", context.getLang() == null ? null : context.getLang().name());
    }
}
