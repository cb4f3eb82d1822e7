/*
 * Exports the selected invoices to an xlsx workbook. operate() converts the selected keys to Long
 * ids and fetches invoice JSON through VerifyUtil.verifyByMainIds. It writes one row per invoice
 * on the head sheet in HEAD_KEYS order. Only for OPERATE_TYPE_EXPORT does it add an item sheet
 * with one row per invoice item. The workbook is written to memory, stored in the temp file cache
 * and downloaded. writeRow turns every value into text.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出发票：所选发票导出为 xlsx（发票页；export 另含明细页，export_head 不含明细）
 */
public class ExportOperateService extends InvoiceOperateService {

    private static final Log LOGGER = LogFactory.getLog(ExportOperateService.class);

    /**
     * These keys must match getHeadTitles position by position (14 each). Index 0 is replaced by
     * the type name, and indices 1 and 2 also title the first two item-sheet columns, so
     * reordering affects both sheets.
     */
    private static final String[] HEAD_KEYS = {"invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "salerName", "salerTaxNo",
            "buyerName", "buyerTaxNo", "invoiceAmount", "totalTaxAmount", "totalAmount", "invoiceStatus", "checkCode", "serialNo"};
    /**
     * These keys pair by position with the 8 titles of getItemTitles.
     */
    private static final String[] ITEM_KEYS = {"goodsName", "specModel", "unit", "num", "unitPrice", "detailAmount", "taxRate", "taxAmount"};

    public ExportOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        if (!checkPermission()) {
            return;
        }
        ListSelectedRowCollection rows = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "ExportOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        List<Long> ids = new ArrayList<>(rows.size());
        for (Object pk : rows.getPrimaryKeyValues()) {
            ids.add(DynamicObjectUtil.getDynamicObjectLongValue(pk));
        }
        // Rows are written in the order of the returned array, not necessarily the order of the
        // selection.
        JSONArray invoices = VerifyUtil.verifyByMainIds(new HashMap<>(), ids, false);
        // workbook.write runs inside the try block, so the bytes are complete before they are
        // uploaded. Both resources are closed when the block ends.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet head = workbook.createSheet(ResManager.loadKDString("发票", "ExportOperateService_1", "imc-rim-formplugin"));
            writeRow(head.createRow(0), getHeadTitles());
            // For any other type, such as export_head, items stays null, and the item loop below
            // is skipped as well.
            Sheet items = OPERATE_TYPE_EXPORT.equals(type)
                    ? workbook.createSheet(ResManager.loadKDString("明细", "ExportOperateService_2", "imc-rim-formplugin")) : null;
            if (items != null) {
                List<Object> titles = new ArrayList<>();
                // Head titles 1 and 2 (invoice code and invoice number) start the item sheet,
                // giving 10 columns in the same order as itemValues.
                titles.add(getHeadTitles().get(1));
                titles.add(getHeadTitles().get(2));
                titles.addAll(getItemTitles());
                writeRow(items.createRow(0), titles);
            }
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                List<Object> values = new ArrayList<>(HEAD_KEYS.length);
                for (String key : HEAD_KEYS) {
                    values.add(invoice.get(key));
                }
                InputInvoiceTypeEnum invoiceType = InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType"));
                // A known type code is shown by its enum name, while an unknown code is written as
                // the raw value.
                values.set(0, invoiceType == null ? invoice.get("invoiceType") : invoiceType.getName());
                // Row 0 holds the titles, so invoice i goes to row i + 1.
                writeRow(head.createRow(i + 1), values);
                JSONArray itemArray = invoice.getJSONArray("items");
                if (items != null && itemArray != null) {
                    for (int j = 0; j < itemArray.size(); j++) {
                        JSONObject item = itemArray.getJSONObject(j);
                        List<Object> itemValues = new ArrayList<>(ITEM_KEYS.length + 2);
                        itemValues.add(invoice.get("invoiceCode"));
                        itemValues.add(invoice.get("invoiceNo"));
                        for (String key : ITEM_KEYS) {
                            itemValues.add(item.get(key));
                        }
                        // Rows are appended after the current last row, so items from all invoices
                        // follow on. Example: the first invoice's 2 items fill rows 1–2, and the
                        // next invoice's first item goes to row 3.
                        writeRow(items.createRow(items.getLastRowNum() + 1), itemValues);
                    }
                }
            }
            workbook.write(out);
            String fileName = getItemName(type) + ".xlsx";
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 5000);
            plugin.getView().download(url);
        } catch (IOException e) {
            LOGGER.error("导出发票失败", e);
            // On an IOException nothing is downloaded and only the error notification is shown.
            plugin.getView().showErrorNotification(ResManager.loadKDString("导出失败", "ExportOperateService_3", "imc-rim-formplugin"));
        }
    }

    private static void writeRow(Row row, List<Object> values) {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            // Every cell is a text cell: numbers become their string form (a BigDecimal 100.00
            // gives "100.00") and null becomes an empty string.
            row.createCell(i).setCellValue(value == null ? "" : String.valueOf(value));
        }
    }

    private static List<Object> getHeadTitles() {
        List<Object> titles = new ArrayList<>(HEAD_KEYS.length);
        titles.add(ResManager.loadKDString("发票类型", "ExportOperateService_4", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("发票代码", "ExportOperateService_5", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("发票号码", "ExportOperateService_6", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("开票日期", "ExportOperateService_7", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("销方名称", "ExportOperateService_8", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("销方税号", "ExportOperateService_9", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("购方名称", "ExportOperateService_10", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("购方税号", "ExportOperateService_11", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("金额", "ExportOperateService_12", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("税额", "ExportOperateService_13", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("价税合计", "ExportOperateService_14", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("发票状态", "ExportOperateService_15", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("校验码", "ExportOperateService_16", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("流水号", "ExportOperateService_17", "imc-rim-formplugin"));
        return titles;
    }

    private static List<Object> getItemTitles() {
        List<Object> titles = new ArrayList<>(ITEM_KEYS.length);
        titles.add(ResManager.loadKDString("货物或应税劳务名称", "ExportOperateService_18", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("规格型号", "ExportOperateService_19", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("单位", "ExportOperateService_20", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("数量", "ExportOperateService_21", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("单价", "ExportOperateService_22", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("明细金额", "ExportOperateService_23", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("税率", "ExportOperateService_24", "imc-rim-formplugin"));
        titles.add(ResManager.loadKDString("明细税额", "ExportOperateService_25", "imc-rim-formplugin"));
        return titles;
    }
}
