/*
 * Handles three import actions: downloading the template, importing invoices from an uploaded
 * sheet, and showing the last import's failures. operate() dispatches on type, while the upload
 * itself arrives through afterUpload. afterUpload reads the first sheet of each file with readRow
 * and saves rows through saveRows, which picks an invoice type per row. It caches the failure list
 * under CACHE_FAIL_RESULT for the result view, then calls afterSave. saveRows and afterSave are
 * protected so subclasses can change saving and reporting.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.invoice.save.ExcelInvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 引入发票：下载模板、上传模板引入发票（ExcelInvoiceSaveService）、查看上次引入失败的结果。
 * 模板列与 ExcelHelper 的模板一致：发票代码、发票号码、开票日期、不含税金额、校验码后六位、价税合计。
 */
public class ImportOperateService extends InvoiceOperateService {

    private static final Log LOGGER = LogFactory.getLog(ImportOperateService.class);

    private static final String TEMPLATE_NAME = "发票查验模板.xlsx";
    /**
     * Column i of the sheet is read into FIELDS[i], so this order must match the template's column
     * order.
     */
    private static final String[] FIELDS = {"invoice_code", "invoice_no", "invoice_date", "invoice_amount", "check_code", "total_amount"};
    /**
     * One page-cache key is shared by afterUpload, which writes or removes it, and operate, which
     * reads it. Only the most recent upload's failures are kept.
     */
    private static final String CACHE_FAIL_RESULT = "import_fail_result";

    public ImportOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        if (!checkPermission()) {
            return;
        }
        // Types that match neither branch do nothing here.
        if (OPERATE_DOWNLOAD_TEMPLATE.equals(type) || OPERATE_TYPE_EXCEL_SELECT_DOWN.equals(type)) {
            ExcelHelper.downloadTemplate(plugin, "templates", TEMPLATE_NAME);
        } else if (OPERATE_IMPORT_RESULT.equals(type) || OPERATE_TYPE_EXCEL_SELECT_RESULT.equals(type)) {
            String failResult = plugin.getPageCache().get(CACHE_FAIL_RESULT);
            if (StringUtils.isEmpty(failResult)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("没有引入失败的数据", "ImportOperateService_0", "imc-rim-formplugin"), 2000);
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_inv_import_fail");
            showParameter.setCustomParam("invoiceFailedList", failResult);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            plugin.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // With no URLs the method returns without a message and leaves the cached failures
        // unchanged.
        if (urls == null) {
            return;
        }
        List<JSONObject> invoices = new ArrayList<>(16);
        JSONArray failList = new JSONArray();
        for (Object url : urls) {
            Pair<String, byte[]> file = FileUtils.getFileContent(String.valueOf(url));
            if (file == null || file.getRight() == null) {
                // A file that cannot be read yields a failure row with no code or number, because
                // an empty JSONObject is passed in.
                failList.add(failRow(new JSONObject(), ResManager.loadKDString("文件读取失败", "ImportOperateService_1", "imc-rim-formplugin")));
                continue;
            }
            try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(file.getRight()))) {
                Sheet sheet = workbook.getSheetAt(0);
                // Row 0 is the header. getLastRowNum is the last row's index, so the loop bound is
                // inclusive.
                for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                    JSONObject invoice = readRow(sheet.getRow(i));
                    if (invoice != null) {
                        invoices.add(invoice);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("读取引入文件失败:" + url, e);
                failList.add(failRow(new JSONObject(), ResManager.loadKDString("文件读取失败", "ImportOperateService_1", "imc-rim-formplugin")));
            }
        }
        int success = saveRows(invoices, failList);
        // Each upload replaces the cached list, and an upload with no failures removes it, so the
        // result view then reports no failed data.
        if (failList.isEmpty()) {
            plugin.getPageCache().remove(CACHE_FAIL_RESULT);
        } else {
            plugin.getPageCache().put(CACHE_FAIL_RESULT, failList.toJSONString());
        }
        afterSave(success, failList);
    }

    protected void afterSave(int success, JSONArray failList) {
        // The failure count includes file-level failures as well as rows that failed to save. The
        // list is then refreshed to show the new invoices.
        ViewUtil.showMessage(plugin, getItemName(OPERATE_IMPORT_INVOICE), "", success, failList.size());
        plugin.getView().invokeOperation("refresh");
    }

    /**
     * 保存引入的发票，失败的行加入 failList，返回成功数
     */
    protected int saveRows(List<JSONObject> invoices, JSONArray failList) {
        Object invoiceTypeParam = plugin.getView().getFormShowParameter().getCustomParams().get("invoicetype");
        // A positive invoicetype on the list forces that type for every row, otherwise
        // guessInvoiceType decides per row.
        Long listInvoiceType = BigDecimalUtil.transDecimal(invoiceTypeParam).longValue();
        int success = 0;
        for (JSONObject invoice : invoices) {
            try {
                Long invoiceType = listInvoiceType > 0 ? listInvoiceType : guessInvoiceType(invoice);
                new ExcelInvoiceSaveService(invoiceType).save(invoice);
                success++;
            } catch (Exception e) {
                LOGGER.error("引入发票失败", e);
                // The exception's message becomes the row's failure description, and the remaining
                // rows are still attempted.
                failList.add(failRow(invoice, e.getMessage()));
            }
        }
        return success;
    }

    private static JSONObject readRow(Row row) {
        if (row == null) {
            return null;
        }
        DataFormatter formatter = new DataFormatter();
        JSONObject invoice = new JSONObject();
        for (int i = 0; i < FIELDS.length; i++) {
            Cell cell = row.getCell(i);
            String value;
            // Date-formatted numeric cells are turned straight into yyyy-MM-dd, instead of the
            // display text DataFormatter would produce.
            if (cell != null && cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
                value = DateUtils.format(cell.getDateCellValue(), "yyyy-MM-dd");
            } else {
                // Other cells take their displayed text, trimmed. Empty values are left out of the
                // JSON entirely.
                value = cell == null ? "" : formatter.formatCellValue(cell).trim();
            }
            if (StringUtils.isNotEmpty(value)) {
                invoice.put(FIELDS[i], value);
            }
        }
        // Rows without an invoice number, such as blank trailing rows, are dropped silently and
        // counted neither as successes nor as failures.
        if (StringUtils.isEmpty(invoice.getString("invoice_no"))) {
            return null;
        }
        for (String amountField : new String[]{"invoice_amount", "total_amount"}) {
            if (invoice.containsKey(amountField)) {
                // Amounts are converted from text to decimal values before saving.
                invoice.put(amountField, BigDecimalUtil.transDecimal(invoice.get(amountField)));
            }
        }
        if (StringUtils.isNotEmpty(invoice.getString("invoice_date"))) {
            // Date text is parsed and re-formatted, so every stored date uses the yyyy-MM-dd
            // pattern.
            invoice.put("invoice_date", DateUtils.format(DateUtils.stringToDate(invoice.getString("invoice_date")), "yyyy-MM-dd"));
        }
        return invoice;
    }

    /**
     * 列表未限定发票类型时：无发票代码的按数电普票，其他按纸质普通发票
     */
    private static Long guessInvoiceType(JSONObject invoice) {
        // Rows without an invoice code are treated as digital ordinary invoices, and all other
        // rows as paper ordinary invoices.
        if (StringUtils.isEmpty(invoice.getString("invoice_code"))) {
            return InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
        }
        return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode();
    }

    /**
     * A failure record carries only the code, the number and the description, which is what the
     * failure form receives.
     */
    protected static JSONObject failRow(JSONObject invoice, String description) {
        JSONObject fail = new JSONObject();
        fail.put("invoice_code", invoice.getString("invoice_code"));
        fail.put("invoice_no", invoice.getString("invoice_no"));
        fail.put("description", description);
        return fail;
    }
}
