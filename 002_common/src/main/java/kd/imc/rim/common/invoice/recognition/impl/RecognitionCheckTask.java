/*
 * Runs one uploaded or scanned file through recognition, verification and saving as a Callable,
 * then merges the saved invoices and sale-list attachments into the page's invoice list cache
 * through FpzsMainService. Excel files skip recognition, and each data row is verified from its
 * code, number, date, amount and check code instead. For each page, a cache set holds every URL
 * passed to cacheFileStatus, a per-URL key holds its status, and a second set holds "url\ncause"
 * entries for failures, all with a one-hour expiry. Pages read progress through queryCacheFile and
 * queryCacheCause. clearCacheFile resets the statuses but leaves the failure causes in place.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 上传/扫描文件的识别查验任务：识别、查验、入库后把结果放入页面的发票列表缓存。
 * 每个页面按文件记录处理状态（waiting/success/fail）及失败原因，供页面刷新进度。
 */
public class RecognitionCheckTask implements Callable<Boolean> {

    private static final Log logger = LogFactory.getLog(RecognitionCheckTask.class);

    /**
     * Nothing in this class writes waiting; queryCacheFile reports it for any URL in the page set
     * whose status key is empty or has expired.
     */
    public static final String STATUS_WAITING = "waiting";
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAIL = "fail";

    /**
     * Each prefix is followed by the pageId, and the status key also gets the MD5 of the file URL,
     * so entries from different pages never collide.
     */
    private static final String FILE_SET_KEY = "rim_recog_files:";
    private static final String FILE_STATUS_KEY = "rim_recog_status:";
    private static final String FILE_CAUSE_KEY = "rim_recog_cause:";
    /**
     * queryCacheCause splits each entry at the first separator, so a cause may itself contain
     * newlines.
     */
    private static final String CAUSE_SEPARATOR = "\n";
    /**
     * One hour in seconds, used as the expiry for every cache entry this class writes.
     */
    private static final int CACHE_SECONDS = 60 * 60;

    /**
     * Captured on the submitting thread and reinstalled in call(), so the services used below run
     * under that request's context rather than whatever the pool thread holds.
     */
    private final RequestContext requestContext;
    private final String appName;
    private final String pageId;
    private final String fileUrl;
    private final String fileName;
    private final JSONObject businessParam;
    private final Map<String, Object> customParam;

    public RecognitionCheckTask(RequestContext requestContext, String appName, String pageId, String fileUrl,
            String fileName, JSONObject businessParam, Map<String, Object> customParam) {
        this.requestContext = requestContext;
        this.appName = appName;
        this.pageId = pageId;
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        // A null business parameter becomes an empty object, so the later getString and entrySet
        // calls need no null checks.
        this.businessParam = businessParam == null ? new JSONObject() : businessParam;
        this.customParam = customParam;
    }

    @Override
    public Boolean call() {
        // The context is copied in only when it differs from the thread's current one.
        if (requestContext != null && requestContext != RequestContext.get()) {
            RequestContext.copyAndSet(requestContext);
        }
        long start = System.currentTimeMillis();
        try {
            Pair<JSONArray, JSONArray> result = recognitionCheckSave();
            Pair<JSONObject, Boolean> cacheResult = FpzsMainService.cacheInvoiceList(pageId, customParam,
                    result.getLeft(), result.getRight());
            // When the right side of the cache result is TRUE, a page-scoped
            // "scannerProcessRepeat" flag is set for the same hour.
            if (Boolean.TRUE.equals(cacheResult.getRight())) {
                CacheHelper.put(pageId + "scannerProcessRepeat", "true", CACHE_SECONDS);
            }
            // Success is recorded only after the invoices are cached; any exception in the steps
            // above is recorded as fail instead.
            cacheFileStatus(pageId, fileUrl, STATUS_SUCCESS);
            logger.info("{}识别查验完成{},{}，耗时{}", appName, pageId, fileName, System.currentTimeMillis() - start);
            return Boolean.TRUE;
        } catch (MsgException e) {
            logger.error("识别查验失败:" + fileUrl, e);
            cacheFail(e.getErrorMsg());
        } catch (Throwable e) {
            logger.error("识别查验失败:" + fileUrl, e);
            cacheFail(ResManager.loadKDString("处理失败", "RecognitionCheckTask_0", "imc-rim-common", new Object[0]));
        }
        return Boolean.FALSE;
    }

    private void cacheFail(String cause) {
        // The cause is written before the status, so a poller that already sees fail can also read
        // why.
        cacheFileCause(pageId, fileUrl, cause);
        cacheFileStatus(pageId, fileUrl, STATUS_FAIL);
    }

    /**
     * @return 入库（或未能入库）的发票数组与销货清单附件数组
     */
    private Pair<JSONArray, JSONArray> recognitionCheckSave() throws Exception {
        if (FileUtils.isExcel(fileName)) {
            return Pair.of(checkExcelInvoices(), new JSONArray());
        }
        RecognitionCheckHelper helper = new RecognitionCheckHelper();
        FormFileEntity fileEntity = helper.getFormFileEntity(fileUrl, fileName);
        Map<String, Object> extMap = helper.getRecognitionCheckExtMap(businessParam);
        List<JSONObject> recognitionList = helper.recognitionInvoiceFile(fileEntity, extMap);
        // An empty recognition result becomes MsgException 0001, so call() stores "未识别到发票" as the
        // failure cause.
        if (recognitionList == null || recognitionList.isEmpty()) {
            throw new MsgException("0001",
                    ResManager.loadKDString("未识别到发票", "RecognitionCheckTask_1", "imc-rim-common", new Object[0]));
        }
        List<JSONObject> checkList = helper.checkInvoiceByRecognitionInfo(recognitionList, extMap);
        JSONArray allArray = new JSONArray();
        // A null check result is tolerated; allArray stays empty, so no invoice is saved.
        if (checkList != null) {
            allArray.addAll(checkList);
        }
        // Sale pages get the numeric file type code from convertFileTypeNum, whereas saved
        // invoices below get the lowercase extension itself.
        JSONArray salePages = helper.getTargetArray(allArray);
        // One snapshot is made per file and shared by every page and invoice taken from it.
        JSONObject snapshot = createSnapshot();
        String fileType = StringUtils.isEmpty(fileName) ? "" : FileUtils.getFileType(fileName).toLowerCase();
        for (int i = 0; i < salePages.size(); i++) {
            JSONObject page = salePages.getJSONObject(i);
            page.put("fileType", FileUtils.convertFileTypeNum(fileType));
            page.put("snapshotUrl", snapshot.getString("snapshotUrl"));
        }
        JSONArray attachArray = helper.bindAttachInvoice(salePages, businessParam);

        // uploadIndex is the base for each invoice's uploadSeq; without one, the current time in
        // milliseconds is used. It is kept out of the field copy below.
        String uploadIndex = businessParam.getString("uploadIndex");
        if (StringUtils.isEmpty(uploadIndex)) {
            uploadIndex = String.valueOf(System.currentTimeMillis());
        }
        // When config verify_save is "0", every invoice is saved with delete set to "2".
        boolean tempSave = "0".equals(RimConfigUtils.getConfig("verify_save"));
        InvoiceCollectService collectService = new InvoiceCollectService();
        JSONArray invoiceArray = new JSONArray();
        int index = 0;
        // index advances only for saved invoices, so sequence numbers stay consecutive; for
        // [invoice, salePage, invoice] the two invoices get indexes 0 and 1.
        for (int i = 0; i < allArray.size(); i++) {
            JSONObject invoice = allArray.getJSONObject(i);
            if (RecognitionCheckHelper.isSalePage(invoice)) {
                continue;
            }
            // Every business parameter except uploadIndex is copied onto the invoice, replacing a
            // recognized field with the same key.
            for (Map.Entry<String, Object> entry : businessParam.entrySet()) {
                if (!"uploadIndex".equals(entry.getKey())) {
                    invoice.put(entry.getKey(), entry.getValue());
                }
            }
            if (tempSave) {
                invoice.put("delete", "2");
            }
            invoice.put("localUrl", fileUrl);
            invoice.put("fileType", fileType);
            // A snapshot URL that came from recognition is kept; the file's snapshot only fills
            // the gap.
            if (StringUtils.isEmpty(invoice.getString("snapshotUrl"))) {
                invoice.put("snapshotUrl", snapshot.getString("snapshotUrl"));
            }
            // For OFD files, the PDF produced by the snapshot service is attached when there is
            // one.
            if ("ofd".equalsIgnoreCase(fileType) && StringUtils.isNotEmpty(snapshot.getString("pdfUrl"))) {
                invoice.put("pdfUrl", snapshot.getString("pdfUrl"));
            }
            int pageNo = invoice.getIntValue("pageNo");
            invoice.put("uploadSeq", RecognitionCheckService.getInvoiceSeq(uploadIndex, pageNo, index++));
            // The array collects what saveInvoice returns, not the input JSON.
            invoiceArray.add(collectService.saveInvoice(invoice, fileUrl, invoice.getString("fileHash")));
        }
        return Pair.of(invoiceArray, attachArray);
    }

    /**
     * Excel 导入查验：首行为表头（发票代码、发票号码、开票日期、金额、校验码，可选发票类型），逐行查验并入库
     */
    private JSONArray checkExcelInvoices() throws IOException {
        JSONArray invoiceArray = new JSONArray();
        String uploadIndex = businessParam.getString("uploadIndex");
        if (StringUtils.isEmpty(uploadIndex)) {
            uploadIndex = String.valueOf(System.currentTimeMillis());
        }
        InvoiceCollectService collectService = new InvoiceCollectService();
        byte[] file = FileUtils.getAttachmentByte(fileUrl);
        if (file == null) {
            throw new MsgException("0001", ResManager.loadKDString("文件读取失败", "RecognitionCheckTask_2", "imc-rim-common", new Object[0]));
        }
        // try-with-resources closes the workbook even when a row check throws.
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file))) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            Map<String, Integer> columns = getExcelColumns(sheet.getRow(sheet.getFirstRowNum()), formatter);
            int index = 0;
            // A missing row gives null from getRow; getCellText then returns null, so the row is
            // skipped as having no invoice number.
            for (int rowNum = sheet.getFirstRowNum() + 1; rowNum <= sheet.getLastRowNum(); rowNum++) {
                Row row = sheet.getRow(rowNum);
                String invoiceNo = getCellText(row, columns.get("invoiceNo"), formatter);
                if (StringUtils.isEmpty(invoiceNo)) {
                    continue;
                }
                String invoiceCode = getCellText(row, columns.get("invoiceCode"), formatter);
                String invoiceDate = getCellText(row, columns.get("invoiceDate"), formatter);
                String checkCode = getCellText(row, columns.get("checkCode"), formatter);
                String amountText = getCellText(row, columns.get("amount"), formatter);
                // The type column is mapped through getInvoiceTypeByAwsType; a missing or
                // non-positive result falls back to getDefaultVatType.
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(
                        getCellText(row, columns.get("invoiceType"), formatter));
                if (invoiceType == null || invoiceType <= 0L) {
                    invoiceType = getDefaultVatType(invoiceCode, invoiceNo, checkCode);
                }
                // An unparsable amount goes to checkInvoice as null.
                BigDecimal amount = toAmount(amountText);
                // The page number is always 1, and index advances only for rows that have an
                // invoice number.
                Long uploadSeq = RecognitionCheckService.getInvoiceSeq(uploadIndex, 1, index++);
                JSONObject result = collectService.checkInvoice(invoiceCode, invoiceNo, invoiceType, invoiceDate,
                        amount, checkCode, businessParam);
                JSONObject invoice = new JSONObject();
                // When checking yields a mainId, only mainId and serialNo are kept; otherwise the
                // row's own fields are returned with the description as errorMsg.
                if (result.get("mainId") != null) {
                    invoice.put("mainId", result.get("mainId"));
                    invoice.put("serialNo", result.get("serialNo"));
                } else {
                    invoice.put("invoiceCode", invoiceCode);
                    invoice.put("invoiceNo", invoiceNo);
                    invoice.put("invoiceDate", invoiceDate);
                    invoice.put("invoiceType", invoiceType);
                    invoice.put("totalAmount", amount);
                    invoice.put("errorMsg", result.getString("description"));
                }
                invoice.put("uploadSeq", uploadSeq);
                invoiceArray.add(invoice);
            }
        }
        // A sheet with no row carrying an invoice number is a failure rather than an empty
        // success.
        if (invoiceArray.isEmpty()) {
            throw new MsgException("0001", ResManager.loadKDString("文件中没有发票数据", "RecognitionCheckTask_3", "imc-rim-common", new Object[0]));
        }
        return invoiceArray;
    }

    /**
     * Thousands separators are removed, so "1,234.50" becomes 1234.50; empty or non-numeric text
     * gives null.
     */
    private static BigDecimal toAmount(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new BigDecimal(text.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Headers are matched by substring, and the first branch that matches wins for each cell, so
     * "发票代码" maps to invoiceCode. putIfAbsent keeps the leftmost column when several headers match
     * the same key.
     */
    private static Map<String, Integer> getExcelColumns(Row header, DataFormatter formatter) {
        Map<String, Integer> columns = new HashMap<>(8);
        if (header != null) {
            for (Cell cell : header) {
                String title = formatter.formatCellValue(cell).trim();
                int col = cell.getColumnIndex();
                if (title.contains("代码")) {
                    columns.putIfAbsent("invoiceCode", col);
                } else if (title.contains("号码")) {
                    columns.putIfAbsent("invoiceNo", col);
                } else if (title.contains("日期")) {
                    columns.putIfAbsent("invoiceDate", col);
                } else if (title.contains("校验码")) {
                    columns.putIfAbsent("checkCode", col);
                } else if (title.contains("类型")) {
                    columns.putIfAbsent("invoiceType", col);
                } else if (title.contains("金额") || title.contains("价税合计")) {
                    columns.putIfAbsent("amount", col);
                }
            }
        }
        // Without an invoice number header, columns 0 to 4 are used in template order. This
        // overwrites those five keys, but a matched invoiceType column is kept.
        if (!columns.containsKey("invoiceNo")) {
            // 没有可识别的表头时按模板列顺序
            columns.put("invoiceCode", 0);
            columns.put("invoiceNo", 1);
            columns.put("invoiceDate", 2);
            columns.put("amount", 3);
            columns.put("checkCode", 4);
        }
        return columns;
    }

    /**
     * Returns null for a missing row, column or cell.
     */
    private static String getCellText(Row row, Integer col, DataFormatter formatter) {
        if (row == null || col == null) {
            return null;
        }
        Cell cell = row.getCell(col);
        if (cell == null) {
            return null;
        }
        // Date-formatted numeric cells are rendered as yyyy-MM-dd rather than in the sheet's
        // display format. Other cells come out as displayed, trimmed.
        if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
            return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
        }
        String text = formatter.formatCellValue(cell);
        return text == null ? null : text.trim();
    }

    /**
     * 未给出发票类型时：20位号码为数电普票，有校验码为电子普票，否则为专票
     */
    public static Long getDefaultVatType(String invoiceCode, String invoiceNo, String checkCode) {
        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
            return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
        }
        if (StringUtils.isNotEmpty(checkCode)) {
            return InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode();
        }
        return StringUtils.isEmpty(invoiceCode) ? InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()
                : InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
    }

    /**
     * For pdf and ofd files, the snapshot comes from SnapshotService keyed by the MD5 of the URL,
     * and a failure is only logged. Other types use the file URL itself as snapshotUrl. The result
     * is never null, but it may hold no snapshotUrl.
     */
    private JSONObject createSnapshot() {
        String type = StringUtils.isEmpty(fileName) ? "" : FileUtils.getFileType(fileName).toLowerCase();
        JSONObject snapshot = null;
        if ("pdf".equalsIgnoreCase(type) || "ofd".equalsIgnoreCase(type)) {
            try {
                byte[] file = FileUtils.getAttachmentByte(fileUrl);
                snapshot = new SnapshotService().createSnapshot(file, MD5.md5Hex(fileUrl), fileUrl, fileName, type, false);
            } catch (Exception e) {
                logger.error("生成快照失败:" + fileUrl, e);
            }
        } else {
            snapshot = new JSONObject();
            snapshot.put("snapshotUrl", fileUrl);
        }
        return snapshot == null ? new JSONObject() : snapshot;
    }

    /**
     * Hashing the URL gives a 32-character hex key however long the URL is.
     */
    private static String fileKey(String url) {
        return MD5.md5Hex(url);
    }

    /**
     * 记录页面中某个文件的处理状态
     */
    public static void cacheFileStatus(String pageId, String url, String status) {
        // The URL joins the page's set, which is what queryCacheFile and clearCacheFile iterate,
        // and the status is stored under the hashed key; both expire after an hour.
        CacheHelper.addToSet(FILE_SET_KEY + pageId, new String[]{url}, CACHE_SECONDS);
        CacheHelper.put(FILE_STATUS_KEY + pageId + fileKey(url), status, CACHE_SECONDS);
    }

    /**
     * 失败原因单独保存，清除文件状态后仍可查询
     */
    public static void cacheFileCause(String pageId, String url, String cause) {
        // Stored as one set member "url\ncause". A null cause becomes empty, and queryCacheCause
        // then drops it because nothing follows the separator. If a URL fails again with a
        // different cause, both members remain.
        CacheHelper.addToSet(FILE_CAUSE_KEY + pageId, new String[]{url + CAUSE_SEPARATOR + (cause == null ? "" : cause)},
                CACHE_SECONDS);
    }

    /**
     * @return 文件地址 -> 处理状态
     */
    public static JSONObject queryCacheFile(String pageId) {
        // A missing URL set gives an empty object; a URL with no status key is reported as
        // waiting.
        JSONObject result = new JSONObject();
        String[] urls = CacheHelper.getSetValues(FILE_SET_KEY + pageId);
        if (urls == null) {
            return result;
        }
        for (String url : urls) {
            String status = CacheHelper.get(FILE_STATUS_KEY + pageId + fileKey(url));
            result.put(url, StringUtils.isEmpty(status) ? STATUS_WAITING : status);
        }
        return result;
    }

    /**
     * @return 文件地址 -> 失败原因
     */
    public static JSONObject queryCacheCause(String pageId) {
        JSONObject result = new JSONObject();
        String[] causes = CacheHelper.getSetValues(FILE_CAUSE_KEY + pageId);
        if (causes == null) {
            return result;
        }
        for (String cause : causes) {
            int index = cause.indexOf(CAUSE_SEPARATOR);
            // Entries with an empty URL or empty cause are skipped. When one URL has several
            // causes, the member iterated last wins.
            if (index > 0 && index + 1 < cause.length()) {
                result.put(cause.substring(0, index), cause.substring(index + 1));
            }
        }
        return result;
    }

    /**
     * Only status keys and the URL set are removed; the cause set stays until it expires.
     */
    public static void clearCacheFile(String pageId) {
        String[] urls = CacheHelper.getSetValues(FILE_SET_KEY + pageId);
        if (urls != null) {
            for (String url : urls) {
                CacheHelper.remove(FILE_STATUS_KEY + pageId + fileKey(url));
            }
        }
        CacheHelper.removeAllSetValues(FILE_SET_KEY + pageId);
    }
}
