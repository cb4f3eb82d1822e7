/*
 * Builds the deduction statistics and tax-period invoice data, exports them as a downloadable
 * Excel workbook, and keeps local invoice records in step with the deduction service's period
 * state. exportData calls convertStatisticsArray and then createStatisticsSheet, followed by
 * createInvoicesSheet, which may first save the listed invoices through
 * DeductInvoiceOperateService. getLqStatisticsInfo reads the period status from LqDeductService,
 * turns it into permission flags, and fills the totals through createStatistics, which reads the
 * local rim_invoice table through queryTaxPeriodInvoices and queryTableInvoices. updateLqSelected
 * and updateInvoiceStatus push period status onto matching local invoices using a static
 * six-thread pool. The inserSelectLog overloads narrow down to inserSelectLogSync, which writes
 * one SelectLog row.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductInvoiceTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.impl.LqDeductService;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DeductStatisticsService {

    private static Log LOGGER = LogFactory.getLog(DeductStatisticsService.class);

    /**
     * Sets the size of periodInvoiceThreadPool and is also passed as the batch size to
     * CommonUtils.futureWait in updateInvoiceStatus, so both values change together.
     */
    private static final int PERIOD_THREADPOOL_SIZE = 6;

    /**
     * One static pool is shared by every updateInvoiceStatus call in the JVM, so concurrent
     * callers compete for the same six workers.
     */
    private static ThreadPool periodInvoiceThreadPool = ThreadPools.newFixedThreadPool("upate_period_invoice_thread",
            PERIOD_THREADPOOL_SIZE);

    /**
     * Returns 14 column labels for the invoice sheet; their order must match the cell indices 0 to
     * 13 written per invoice in createInvoicesSheet. Each call loads the labels again through
     * ResManager, so they follow the current language.
     */
    private static List<String> getITEMS_HEADERS(){
        List<String> list = new ArrayList<>(16);
        list.add(ResManager.loadKDString("序号","DeductStatisticsService_0","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("发票类型","DeductStatisticsService_1","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("发票代码","DeductStatisticsService_2","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("发票号码","DeductStatisticsService_3","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("开票日期","DeductStatisticsService_4","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("销方名称","DeductStatisticsService_31","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("不含税金额","DeductStatisticsService_5","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("可抵扣税额","DeductStatisticsService_6","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("发票状态","DeductStatisticsService_7","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("勾选状态","DeductStatisticsService_8","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("勾选时间","DeductStatisticsService_9","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("抵扣用途","DeductStatisticsService_10","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("不抵扣原因","DeductStatisticsService_11","imc-rim-common",new Object[0]));
        list.add(ResManager.loadKDString("管理状态","DeductStatisticsService_12","imc-rim-common",new Object[0]));

        return list;
    }


    /**
     * Looks up by the tax organization first and falls back to the organization only when that
     * lookup is skipped or returns an empty map. If both ids are null or not positive, the result
     * is null.
     */
    public static Map<String, String> getCompanyNameAndTaxNo(Long orgId, Long taxOrgId) {
        Map<String, String> nameAndTaxNoResult = null;
        if (taxOrgId != null && taxOrgId > 0) {
            nameAndTaxNoResult = TenantUtils.getCompanyNameAndTaxNoByTaxOrgId(taxOrgId);
        }
        // An empty map from the tax-org lookup counts as a miss here, so the org lookup still
        // runs.
        if (CollectionUtils.isEmpty(nameAndTaxNoResult) && orgId != null && orgId > 0) {
            nameAndTaxNoResult = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        }
        return nameAndTaxNoResult;
    }

    /**
     * Chooses the same precedence as getCompanyNameAndTaxNo: a positive taxOrgId wins; otherwise
     * orgId is returned as is, even when it is null.
     */
    private static Long getCacheKey(Long orgId, Long taxOrgId) {
        if (taxOrgId != null && taxOrgId > 0) {
            return taxOrgId;
        }
        return orgId;
    }

    /**
     * Returns a success object whose "data" holds a temporary-file URL, or a "1002" failure object
     * when writing or closing the workbook throws IOException. The statistics sheet comes first
     * and is added only when statisticsEntity has rows; the invoice sheet is always added, even
     * with no invoices.
     */
    public static JSONObject exportData(DynamicObjectCollection statisticsEntity, JSONObject invoiceJson, Long orgId, String taxNo, String companyName, Date updateTime, String caption, String taxperiod) {

        JSONObject result = ResultContant.createSuccessJSONObject();
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            byte[] bytes;
            // With an empty or null statistics collection, the workbook holds only the
            // invoice-list sheet.
            if (!CollectionUtils.isEmpty(statisticsEntity)) {
                JSONArray statisticsArray = convertStatisticsArray(statisticsEntity);
                String statisticsCaption = ResManager.loadKDString("抵扣统计表", "DeductStatisticsService_13", "imc-rim-common", new Object[]{});
                createStatisticsSheet(wb, statisticsCaption, updateTime, companyName, taxNo, taxperiod, statisticsArray);
            }
            String invoiceCaption = ResManager.loadKDString("属期发票清单", "DeductStatisticsService_14", "imc-rim-common", new Object[]{});
            createInvoicesSheet(wb, invoiceCaption, invoiceJson, orgId, taxNo);
            // The workbook is serialized fully into memory before upload; bytes stays null on
            // failure so that the upload step below is skipped.
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                wb.write(os);
                bytes = os.toByteArray();
            } catch (IOException e) {
                result = ResultContant.createJSONObject("1002", ResManager.loadKDString("导出Excel失败", "DeductStatisticsService_15", "imc-rim-common", new Object[]{}));
                LOGGER.error("导出Excel失败", e);
                bytes = null;
            }
            if (bytes != null) {
                try (InputStream in = new ByteArrayInputStream(bytes)) {
                    // The file name is caption, tax number, tax period and today's date joined by
                    // underscores, for example caption "A", taxNo "T" and period "P" give
                    // A_T_P_<yyyy-MM-dd>.xlsx.
                    String fileName = caption + "_" + taxNo + "_" + taxperiod + "_" + DateUtils.format(new Date(), "yyyy-MM-dd") + ".xlsx";
                    // The file is stored in the platform temp-file cache, and only the returned
                    // URL reaches the caller.
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
                    result.put("data", urls);
                }

            } else {
                result = ResultContant.createJSONObject("1002", ResManager.loadKDString("导出Excel失败", "DeductStatisticsService_15", "imc-rim-common", new Object[]{}));
            }

        } catch (IOException e) {
            LOGGER.error(e);
            result = ResultContant.createJSONObject("1002", ResManager.loadKDString("导出Excel失败", "DeductStatisticsService_15", "imc-rim-common", new Object[]{}));
        }
        return result;
    }

    /**
     * Maps the stored statistics columns to the JSON keys that createStatisticsSheet reads.
     * Amounts are read as strings and normalised by BigDecimalUtil.transDecimal, while counts are
     * read with getInt.
     */
    private static JSONArray convertStatisticsArray(DynamicObjectCollection statisticsEntity) {
        JSONArray statisticsArr = new JSONArray();
        for (DynamicObject dynamicObject : statisticsEntity) {
            JSONObject json = new JSONObject();
            String invoiceType = dynamicObject.getString("c_deduct_invoice_type");
            json.put("invoiceType", invoiceType);
            json.put("deductibleNum", dynamicObject.getInt("c_deduct_num"));
            String itemDeductibleAmount = dynamicObject.getString("c_deduct_invoice_amount");
            json.put("deductibleAmount", BigDecimalUtil.transDecimal(itemDeductibleAmount));
            String itemDeductibleTax = dynamicObject.getString("c_deducteffectiveamount");
            json.put("deductibleTax", BigDecimalUtil.transDecimal(itemDeductibleTax));
            json.put("unDeductibleNum", dynamicObject.getInt("c_undeduct_num"));
            String itemUnDeductibleAmount = dynamicObject.getString("c_undeduct_invoice_amount");
            json.put("unDeductibleAmount", BigDecimalUtil.transDecimal(itemUnDeductibleAmount));
            String itemUnDeductibleTax = dynamicObject.getString("c_undeducteffectiveamount");
            json.put("unDeductibleTax", BigDecimalUtil.transDecimal(itemUnDeductibleTax));
            statisticsArr.add(json);
        }
        return statisticsArr;
    }

    /**
     * 构建统计表
     *
     * @param sheetName
     * @param updateTime
     * @param companyName
     * @param taxNo
     * @param taxperiod
     * @param statisticsArr
     */
    public static JSONObject createStatisticsSheet(XSSFWorkbook wb, String sheetName, Date updateTime, String companyName, String taxNo, String taxperiod, JSONArray statisticsArr) {
        // Lays out a fixed header block in rows 0 to 4 and puts one row per invoice type from row
        // 5, then a totals row. The returned object carries only the summed deduct and non-deduct
        // counts, not the amounts.
        XSSFSheet statisticSheet = wb.createSheet(sheetName);
        XSSFRow titleRow = statisticSheet.createRow(0);
        // The title spans columns 0 to 6, which is the full width of the seven data columns below.
        statisticSheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 6));
        XSSFCell titleCell = titleRow.createCell(0);
        XSSFRichTextString titleText = new XSSFRichTextString(ResManager.loadKDString("抵扣发票统计表", "DeductStatisticsService_16", "imc-rim-common", new Object[]{}));
        titleCell.setCellValue(titleText);
        XSSFCellStyle styleTitle = wb.createCellStyle();
        styleTitle.setAlignment(HorizontalAlignment.CENTER);
        styleTitle.setVerticalAlignment(VerticalAlignment.CENTER);
        titleCell.setCellStyle(styleTitle);

        // The update-time line is centred with the title style and formatted as yyyy-MM-dd
        // HH:mm:ss.
        XSSFRow updateTimeRow = statisticSheet.createRow(1);
        statisticSheet.addMergedRegion(new CellRangeAddress(1, 1, 0, 6));
        updateTimeRow.createCell(0).setCellValue(new XSSFRichTextString(String.format(ResManager.loadKDString("（报表更新时间：%s）", "DeductStatisticsService_17", "imc-rim-common", new Object[]{}), DateUtils.format(updateTime, "yyyy-MM-dd HH:mm:ss"))));
        updateTimeRow.getCell(0).setCellStyle(styleTitle);

        // Taxpayer name, tax number and period each take two merged cells, columns 0-1, 2-3 and
        // 4-5, and the unit label sits alone in column 6.
        XSSFRow baseInfoRow = statisticSheet.createRow(2);
        statisticSheet.addMergedRegion(new CellRangeAddress(2, 2, 0, 1));
        statisticSheet.addMergedRegion(new CellRangeAddress(2, 2, 2, 3));
        statisticSheet.addMergedRegion(new CellRangeAddress(2, 2, 4, 5));
        baseInfoRow.createCell(0).setCellValue(new XSSFRichTextString(String.format(ResManager.loadKDString("纳税人名称:%s", "DeductStatisticsService_20", "imc-rim-common", new Object[]{}), companyName)));
        baseInfoRow.createCell(2).setCellValue(new XSSFRichTextString(String.format(ResManager.loadKDString("纳税人识别号:%s", "DeductStatisticsService_21", "imc-rim-common", new Object[]{}), taxNo)));
        baseInfoRow.createCell(4).setCellValue(new XSSFRichTextString(String.format(ResManager.loadKDString("所属月份:%s", "DeductStatisticsService_22", "imc-rim-common", new Object[]{}), taxperiod)));
        baseInfoRow.createCell(6).setCellValue(ResManager.loadKDString("单位:（份、元）", "DeductStatisticsService_23", "imc-rim-common", new Object[]{}));

        // Rows 3 and 4 form a two-level header: column 0 is merged down both rows, row 3 groups
        // columns 1-3 under one heading and 4-6 under the other, and row 4 holds the count, amount
        // and tax labels for each group.
        XSSFRow titleRow1 = statisticSheet.createRow(3);
        statisticSheet.addMergedRegion(new CellRangeAddress(3, 3, 1, 3));
        statisticSheet.addMergedRegion(new CellRangeAddress(3, 3, 4, 6));
        XSSFRow titleRow2 = statisticSheet.createRow(4);
        statisticSheet.addMergedRegion(new CellRangeAddress(3, 4, 0, 0));

        titleRow1.createCell(0).setCellValue(new XSSFRichTextString(ResManager.loadKDString("发票类型", "DeductStatisticsService_1", "imc-rim-common", new Object[]{})));
        // POI column widths are in 1/256 of a character, so label byte length times 256 sizes the
        // column to the label. getBytes uses the platform default charset, so multibyte labels
        // come out wider under UTF-8.
        statisticSheet.setColumnWidth(0, ResManager.loadKDString("增值税电子专用发票", "DeductStatisticsService_25", "imc-rim-common", new Object[]{}).getBytes().length * 256);
        titleRow1.createCell(1).setCellValue(new XSSFRichTextString(ResManager.loadKDString("抵扣", "DeductStatisticsService_26", "imc-rim-common", new Object[]{})));
        titleRow1.getCell(1).setCellStyle(styleTitle);
        titleRow1.createCell(4).setCellValue(new XSSFRichTextString(ResManager.loadKDString("不抵扣", "DeductStatisticsService_27", "imc-rim-common", new Object[]{})));
        titleRow1.getCell(4).setCellStyle(styleTitle);

        titleRow2.createCell(1).setCellValue(ResManager.loadKDString("份数", "DeductStatisticsService_28", "imc-rim-common", new Object[]{}));
        titleRow2.createCell(2).setCellValue(ResManager.loadKDString("金额", "DeductStatisticsService_24", "imc-rim-common", new Object[]{}));
        titleRow2.createCell(3).setCellValue(ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common", new Object[]{}));
        statisticSheet.setColumnWidth(3, ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common", new Object[]{}).getBytes().length * 256);
        titleRow2.createCell(4).setCellValue(ResManager.loadKDString("份数", "DeductStatisticsService_28", "imc-rim-common", new Object[]{}));
        titleRow2.createCell(5).setCellValue(ResManager.loadKDString("金额", "DeductStatisticsService_24", "imc-rim-common", new Object[]{}));
        titleRow2.createCell(6).setCellValue(ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common", new Object[]{}));//不抵扣税额
        statisticSheet.setColumnWidth(6, ResManager.loadKDString("可抵扣税额", "DeductStatisticsService_6", "imc-rim-common", new Object[]{}).getBytes().length * 256);//不抵扣税额

        // Data rows start at row 5, right after the two header rows; rowId is then the row index
        // for the totals line.
        int rowId = 5;
        int deductNum = 0;
        int unDeductNum = 0;
        BigDecimal deductInvoiceAmount = BigDecimal.ZERO;
        BigDecimal unDeductInvoiceAmount = BigDecimal.ZERO;
        BigDecimal deducteffectiveamount = BigDecimal.ZERO;
        BigDecimal unDeducteffectiveamount = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(statisticsArr)) {
            for (int i = 0; i < statisticsArr.size(); i++) {
                JSONObject statistics = statisticsArr.getJSONObject(i);
                String invoiceType = statistics.getString("invoiceType");
                // Type "99" is the summary entry that createStatistics appends; skipping it stops
                // it appearing as a type row and stops its numbers being added into the totals a
                // second time.
                if ("99".equals(invoiceType)) {
                    continue;
                }
                XSSFRow row = statisticSheet.createRow(rowId);
                String invoiceTypeName = DeductInvoiceTypeEnum.getNameByType(invoiceType);
                // Falls back to the raw type code when DeductInvoiceTypeEnum has no name for it.
                row.createCell(0).setCellValue(StringUtils.isNotBlank(invoiceTypeName) ? invoiceTypeName : invoiceType);

                String itemDeductNum = statistics.getString("deductibleNum");
                // Integer.parseInt needs a numeric string, so a missing count ("null" from
                // getString) throws NumberFormatException and aborts the sheet. Amounts go through
                // transDecimal instead.
                deductNum += Integer.parseInt(itemDeductNum);
                row.createCell(1).setCellValue(itemDeductNum);
                String itemDeductInvoiceAmount = statistics.getString("deductibleAmount");
                deductInvoiceAmount = deductInvoiceAmount.add(BigDecimalUtil.transDecimal(itemDeductInvoiceAmount));
                row.createCell(2).setCellValue(itemDeductInvoiceAmount);
                String itemDeducteffectiveAmount = statistics.getString("deductibleTax");
                deducteffectiveamount = deducteffectiveamount.add(BigDecimalUtil.transDecimal(itemDeducteffectiveAmount));
                row.createCell(3).setCellValue(itemDeducteffectiveAmount);
                String itemUndeductNum = statistics.getString("unDeductibleNum");
                unDeductNum += Integer.parseInt(itemUndeductNum);
                row.createCell(4).setCellValue(itemUndeductNum);
                String itemUndeductInvoiceAmount = statistics.getString("unDeductibleAmount");
                unDeductInvoiceAmount = unDeductInvoiceAmount.add(BigDecimalUtil.transDecimal(itemUndeductInvoiceAmount));
                row.createCell(5).setCellValue(itemUndeductInvoiceAmount);
                String itemUndeducteffectiveAmount = statistics.getString("unDeductibleTax");
                unDeducteffectiveamount = unDeducteffectiveamount.add(BigDecimalUtil.transDecimal(itemUndeducteffectiveAmount));
                row.createCell(6).setCellValue(itemUndeducteffectiveAmount);
                rowId++;
            }
        }

        // The totals row is written even when statisticsArr is empty, and then holds zeros. For
        // example, two type rows with deduct counts 3 and 2 give 5 in column 1.
        XSSFRow allRow = statisticSheet.createRow(rowId);
        allRow.createCell(0).setCellValue(ResManager.loadKDString("合计", "DeductStatisticsService_18", "imc-rim-common", new Object[]{}));
        allRow.createCell(1).setCellValue(String.valueOf(deductNum));
        allRow.createCell(2).setCellValue(String.valueOf(deductInvoiceAmount));
        allRow.createCell(3).setCellValue(String.valueOf(deducteffectiveamount));
        allRow.createCell(4).setCellValue(String.valueOf(unDeductNum));
        allRow.createCell(5).setCellValue(String.valueOf(unDeductInvoiceAmount));
        allRow.createCell(6).setCellValue(String.valueOf(unDeducteffectiveamount));
        // Only counts are returned; exportData does not read this value.
        JSONObject result = new JSONObject();
        result.put("deductNum", Integer.valueOf(deductNum));
        result.put("unDeductNum", Integer.valueOf(unDeductNum));
        return result;
    }

    /**
     * 构建属期发票sheet
     *
     * @param sheetName
     * @param invoiceJson
     */
    public static JSONObject createInvoicesSheet(XSSFWorkbook wb, String sheetName, JSONObject invoiceJson, Long orgId, String taxNo) {
        // Writes a header row, then one row per entry in invoiceJson's "data". Before writing, it
        // saves those invoices locally unless saveFlag is "0", and it returns how many entries
        // have deduction purpose "1" and how many do not.
        XSSFSheet itemsSheet = wb.createSheet(sheetName);
        XSSFRow itemsRow = itemsSheet.createRow(0);
        List<String> heads = getITEMS_HEADERS();
        for (int i = 0; i < heads.size(); i++) {
            XSSFCell cell = itemsRow.createCell(i);
            XSSFRichTextString text = new XSSFRichTextString(heads.get(i));
            cell.setCellValue(text);
            // Each column width is sized to its header's byte length, so long cell values are not
            // taken into account.
            itemsSheet.setColumnWidth(i, heads.get(i).getBytes().length * 256);
        }
        //excel中的标题是第一行即表头
        int itemRowId = 1;
        // queryTableInvoices omits "data" when no rows match, so a missing array is treated as
        // empty.
        JSONArray invoices = invoiceJson.getJSONArray("data");
        if (invoices == null) {
            invoices = new JSONArray();
        }
        // A null orgId falls back to the current request's organization, which is then used for
        // the save below.
        if (orgId == null) {
            orgId = RequestContext.get().getOrgId();
        }
        // queryTableInvoices sets saveFlag "0" because its rows already come from rim_invoice, so
        // saving is skipped; invoice data from any other source without that flag is saved first.
        if (!"0".equals(invoiceJson.getString("saveFlag"))) {
            DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
            deductInvoiceOperateService.saveDownInvoice(invoices.toJavaList(JSONObject.class), orgId, RequestContext.get().getUserId(), taxNo);
        }

        int deductNum = 0;
        int unDeductNum = 0;

        // The sequence number in column 0 is i + 1, so it stays 1-based and continuous; rows start
        // at 1 under the header.
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);

            InputInvoiceTypeEnum invoiceType = InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType"));

            XSSFRow row = itemsSheet.createRow(itemRowId);
            row.createCell(0).setCellValue(i + 1);
            row.createCell(1).setCellValue(invoiceType.getName());
            row.createCell(2).setCellValue(invoice.getString("invoiceCode"));
            row.createCell(3).setCellValue(invoice.getString("invoiceNo"));
            row.createCell(4).setCellValue(invoice.getString("invoiceDate"));
            row.createCell(5).setCellValue(invoice.getString("salerName"));
            row.createCell(6).setCellValue(invoice.getString("invoiceAmount"));
            row.createCell(7).setCellValue(invoice.getString("effectiveTaxAmount"));
            // The status, authenticate-flag, deduction-purpose, not-deductible-type and
            // manage-status codes are turned into display names from the rim_invoice combo
            // metadata.
            String invoiceStatus = MetadataUtil.getComboItemName("rim_invoice", "invoice_status", invoice.getString("invoiceStatus"));
            row.createCell(8).setCellValue(invoiceStatus);

            String selectTime = invoice.getString("selectTime");
            String authenticateFlag = invoice.getString("authenticateFlag");
            String authenticateFlagName = MetadataUtil.getComboItemName("rim_invoice", "authenticate_flag", authenticateFlag);
            row.createCell(9).setCellValue(authenticateFlagName);

            row.createCell(10).setCellValue(selectTime);
            String deductionPurpose = invoice.getString("deductionPurpose");
            // Only purpose "1" counts as deducted; every other value, including null or empty, is
            // counted as not deducted.
            if ("1".equals(deductionPurpose)) {
                deductNum++;
            } else {
                unDeductNum++;
            }
            String deductionPurposeName = MetadataUtil.getComboItemName("rim_invoice", "deduction_purpose", deductionPurpose);
            row.createCell(11).setCellValue(deductionPurposeName);
            String notDeductibleType = MetadataUtil.getComboItemName("rim_invoice", "not_deductible_type", invoice.getString("notDeductibleType"));
            row.createCell(12).setCellValue(notDeductibleType);
            String manageStatus = MetadataUtil.getComboItemName("rim_invoice", "manage_status", invoice.getString("manageStatus"));
            row.createCell(13).setCellValue(manageStatus);

            itemRowId++;
        }
        JSONObject result = new JSONObject();
        result.put("deductNum", Integer.valueOf(deductNum));
        result.put("unDeductNum", Integer.valueOf(unDeductNum));
        return result;
    }

    /**
     * Uses defaults handleStatus "1", asyncFlag "0", no result JSON and selectOperaType "1".
     */
    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq) {
        inserSelectLog(taskNo, batchNo, taxNo, orgId, operateType, skssq, "1", "0", null, "1");
    }

    /**
     * Generates a fresh random taskNo, so repeated calls never share a task number.
     */
    public static void inserSelectLog(String batchNo, String taxNo, Long orgId, String operateType, String skssq) {
        inserSelectLog(UUID.randomUUID(), batchNo, taxNo, orgId, operateType, skssq);
    }

    /**
     * Passes null for both the raw result text and the statistics status.
     */
    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq,
                                      String handleStatus, String asyncFlag, JSONObject resultJson, String selectOperaType) {
        inserSelectLog(taskNo, batchNo, taxNo, orgId, operateType, skssq, handleStatus, asyncFlag, resultJson, selectOperaType, null, null);
    }

    public static void inserSelectLog(String taskNo, String batchNo, String taxNo, Long orgId, String operateType, String skssq,
                                      String handleStatus, String asyncFlag, JSONObject resultJson, String selectOperaType, String text, String statisticsStatus) {
        // The insert is handed to ThreadPools.executeOnceIncludeRequestContext as a lambda, so it
        // runs off the caller's path with the current request context; the caller gets no result
        // or failure back.
        ThreadPools.executeOnceIncludeRequestContext("StatisticsService.inserSelectLog", () -> inserSelectLogSync(taskNo, batchNo, taxNo, orgId, operateType, skssq, handleStatus, asyncFlag, resultJson, selectOperaType, text, statisticsStatus));
    }

    /**
     * Same as the full synchronous overload with resultJsonText set to null.
     */
    public static void inserSelectLogSync(String taskNo, String batchNo, String taxNo, Long orgId, String operateType,
                                          String skssq, String handleStatus, String asyncFlag, JSONObject resultJson, String selectOperaType, String statisticsStatus) {
        inserSelectLogSync(taskNo, batchNo, taxNo, orgId, operateType, skssq, handleStatus, asyncFlag, resultJson, selectOperaType, null, statisticsStatus);
    }


    /**
     * Builds one SelectLog and writes it through SelectAccountService.insertSelectLog on the
     * calling thread, with the select type fixed at "6".
     */
    public static void inserSelectLogSync(String taskNo, String batchNo, String taxNo, Long orgId, String operateType,
                                          String skssq, String handleStatus, String asyncFlag, JSONObject resultJson, String selectOperaType, String resultJsonText, String statisticsStatus) {
        SelectLog selectLog = new SelectLog();
        selectLog.setTaskNo(taskNo);
        selectLog.setBatchNo(batchNo);
        selectLog.setSelectType("6");
        selectLog.setOperateType(operateType);
        selectLog.setSelectOperaType(selectOperaType);
        selectLog.setOrgId(orgId);
        selectLog.setTaxNo(taxNo);
        selectLog.setAsyncFlag(asyncFlag);
        selectLog.setResultJsonText(resultJsonText);
        selectLog.setHandleStatus(handleStatus);
        selectLog.setSelectType("6");
        Date taxPeriod = null;
        // A blank skssq leaves the log's tax period unset; otherwise it must be a six-digit yyyyMM
        // string.
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
            selectLog.setTaxPeriod(taxPeriod);
        }
        selectLog.setResultJson(resultJson);
        selectLog.setStatisticsStatus(statisticsStatus);
        SelectAccountService.insertSelectLog(selectLog);
    }  
    
    /**
     * 查询当前属期统计表信息
     *
     * @param taxNo 税号
     * @param orgId 组织id
     * @return 统计表信息
     */

    public static JSONObject getLqStatisticsInfo(String taxNo, Long orgId) {
        // Returns the service's failure object unchanged when the period query fails. Otherwise it
        // maps status "zt" of "0", "1" or "2" to a createTjbbStatus code and three permission
        // flags, written into the "data" object taken from result, and any other status yields a
        // "0202" error.
        LqDeductService deductService = new LqDeductService(orgId);
        JSONObject result = deductService.queryTaxperiod(taxNo);
        if (!ResultContant.isSuccess(result)) {
            return result;
        }
        JSONObject data = result.getJSONObject("data");
        String taxPeriod = data.getString("skssq");
        data.put("taxPeriod", taxPeriod);
        String status = data.getString("zt");
        // taxPeriod is parsed as yyyyMM here because the "1" branch needs the last day of that
        // month.
        Date taxPeriodDate = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        data.put("updateTime", "");
        // Status "0" returns early without "tjxx", leaves only grouping allowed, and marks the
        // statistics table as not created.
        if ("0".equals(status)) {
            data.put("tjInfo", "");
            data.put("isAllowQxTj", false);
            data.put("isAllowQrtj", false);
            data.put("isAllowGxInvoice", true);
            //默认未创建
            data.put("createTjbbStatus", StatisticsStatusEnum.UN_CREATE.getCode());
            return result;
        } else if ("1".equals(status)) {
            //已创建待确认
            data.put("createTjbbStatus", StatisticsStatusEnum.CREATED_CONFIRM.getCode());
            // Status "1" allows cancel and confirm but not grouping.
            data.put("isAllowQxTj", true);
            data.put("isAllowQrtj", true);
            data.put("isAllowGxInvoice", false);

            // While the period's month has not yet ended (its last day is today or later), the
            // table is only pre-created and confirming is turned off again.
            Date lastMonthDate = DateUtils.getLastDateOfMonth(taxPeriodDate);
            if (lastMonthDate.compareTo(new Date()) >= 0) {
                //预创建
                data.put("createTjbbStatus", StatisticsStatusEnum.PRE_CREATED.getCode());
                data.put("isAllowQrtj", false);
            }

        } else if ("2".equals(status)) {
            // Status "2" allows only cancelling, with the status reported as CONFIRMED.
            data.put("isAllowQrtj", false);
            data.put("isAllowGxInvoice", false);
            data.put("isAllowQxTj", true);
            data.put("createTjbbStatus", StatisticsStatusEnum.CONFIRMED.getCode());
        } else {
            return ResultContant.createJSONObject("0202", ResManager.loadKDString("查询当前属期统计表状态异常，请稍后再试", "DeductStatisticsService_19", "imc-rim-common", new Object[]{}));
        }
        // Totals are built from the local rim_invoice table for this period and tax number, not
        // from the remote service's figures.
        JSONArray tjxx = createStatistics(taxPeriod, taxNo);
        data.put("tjxx", tjxx);
        return result;
    }

    /**
     * 更新当期抵扣发票状态
     *
     * @param orgId 组织id
     */
    public static void updateLqSelected(Long orgId, String taxNo) {
        // Only deduction type "5" goes on; every other type, and any failed query below, returns
        // silently without changes.
        String dkType = DeductionConstant.getDkType(taxNo);
        if (!"5".equals(dkType)) {
            return;
        }
        LqDeductService deductService = new LqDeductService(orgId);
        JSONObject result = deductService.queryTaxperiod(taxNo);
        if (!ResultContant.isSuccess(result)) {
            return;
        }
        JSONObject data = result.getJSONObject("data");
        String taxPeriod = data.getString("skssq");
        data.put("taxPeriod", taxPeriod);
        String status = data.getString("zt");

        // The period status "zt" is passed to updateInvoiceStatus, which copies it into each
        // invoice as lqStatus.
        JSONObject queryInvoice = deductService.quereyCurrDeductInvoices(taxNo);
        if (!ResultContant.isSuccess(queryInvoice)) {
            return;
        }
        JSONArray invoices = queryInvoice.getJSONArray("data");
        updateInvoiceStatus(invoices, status, orgId);
    }

    /**
     * 统计表数量与本地不一致时，下载近2个月未勾选的发票
     *
     * @param taxNo      纳税人识别号
     * @param taxPeriod  属期
     * @param deductNum  统计表数量
     * @param orgId      组织id
     * @param operatorId 操作人id
     */
    public static void updateUnselectInvoice(String taxNo, Date taxPeriod, int deductNum, Long orgId, String operatorId) {
        LOGGER.info("开始下载近2个月未勾选的发票:{}", taxNo);
        // DeductionUtils.isNotDownDiffTable can turn this check off per tax number before any
        // query runs.
        if (DeductionUtils.isNotDownDiffTable(taxNo)) {
            return;
        }

        String dkType = DeductionConstant.getDkType(taxNo);

        // Counts local invoices of deductible types for this tenant, buyer and period with purpose
        // "1" or "2" and authenticate flag "1", "2" or "3"; a download runs only when that count
        // differs from deductNum.
        QFilter filters = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionTypes());
        filters.and(new QFilter("tenant_no", "=", TenantUtils.getTenantNo()));
        filters.and(new QFilter("buyer_tax_no", "=", taxNo));
        filters.and(new QFilter("tax_period", "=", taxPeriod));
        filters.and(new QFilter("deduction_purpose", "in", new String[]{"1", "2"}));
        filters.and(new QFilter("authenticate_flag", "in", new String[]{"1", "2", "3"}));

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id", filters.toArray());
        if (deductNum != collection.size()) {
            LOGGER.info("统计表数量不一致:{},deductNum:{},querySize:{}", taxNo, deductNum, collection.size());
        } else {
            return;
        }
        // dkType picks the deduction service implementation through DeductServiceFactory.
        DeductService downService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        // The window runs from the first day of last month up to now; if now is in month M,
        // startTime is day 1 of M-1.
        param.put("synctype", "04");
        JSONObject searchOpt = new JSONObject();
        Date endDate = new Date();
        Date startDate = DateUtils.addMonth(endDate, -1);
        startDate = DateUtils.getFirstDateOfMonth(startDate);
        searchOpt.put("startTime", DateUtils.format(startDate));
        searchOpt.put("endTime", DateUtils.format(endDate));
        // Only invoices with authenticate flag "0" are requested, and the same window is also sent
        // as "synccondition" in the form "start,end".
        searchOpt.put("authenticateFlags", "0");
        param.put("synccondition", searchOpt.getString("startTime") + "," + searchOpt.getString("endTime"));
        param.put("searchOpt", searchOpt);

        JSONObject result = downService.queryInvoices(param);
        if (ResultContant.isSuccess(result)) {
            JSONArray invoices = result.getJSONArray("data");
            if (!CollectionUtils.isEmpty(invoices)) {
                DeductInvoiceOperateService service = new DeductInvoiceOperateService();
                // Invoices are saved asynchronously under operatorId; a failed or empty download
                // is ignored.
                service.asyncSaveDownInvoice(invoices.toJavaList(JSONObject.class), orgId, operatorId, taxNo);
            }
        }
    }

    /**
     * 生成统计表
     *
     * @param taxPeriod
     * @param taxNo
     * @return
     */
    public static JSONArray createStatistics(String taxPeriod, String taxNo) {
        // Groups the period's locally selected invoices by type with StatisticService into
        // per-type entries, then appends one summary entry with type "99".
        JSONArray result = new JSONArray();
        // Seeding from initStatisticMap means result comes from that map's values even when no
        // invoices match or the query fails.
        Map<String, JSONObject> statisticMap = StatisticService.initStatisticMap();

        JSONObject taxPeriodInvoices = queryTaxPeriodInvoices(taxNo, taxPeriod);
        if (ResultContant.isSuccess(taxPeriodInvoices)) {
            JSONArray invoices = taxPeriodInvoices.getJSONArray("data");
            if (!CollectionUtils.isEmpty(invoices)) {
                for (int i = 0; i < invoices.size(); i++) {
                    JSONObject item = invoices.getJSONObject(i);
                    String invoiceType = item.getString("invoiceType");
                    StatisticService.getStatictMapData(statisticMap, item, invoiceType);
                }
            }
        }
        // Entry order comes from the map's iteration order.
        result.addAll(statisticMap.values());

        // The summary is appended only when there is at least one entry, so an empty map gives an
        // empty array with no "99" row.
        if (!CollectionUtils.isEmpty(result)) {
            int deductibleNum = 0;
            BigDecimal deductibleAmount = BigDecimal.ZERO;
            BigDecimal deductibleTax = BigDecimal.ZERO;
            int unDeductibleNum = 0;
            BigDecimal unDeductibleAmount = BigDecimal.ZERO;
            BigDecimal unDeductibleTax = BigDecimal.ZERO;
            for (int i = 0; i < result.size(); i++) {
                JSONObject object = result.getJSONObject(i);
                // getInteger returns Integer, so a missing count throws NullPointerException on
                // unboxing. For example, entries with deductibleNum 3 and 2 give 5.
                deductibleNum = deductibleNum + object.getInteger("deductibleNum");
                deductibleAmount = deductibleAmount.add(BigDecimalUtil.transDecimal(object.get("deductibleAmount")));
                deductibleTax = deductibleTax.add(BigDecimalUtil.transDecimal(object.get("deductibleTax")));
                unDeductibleNum = unDeductibleNum + object.getInteger("unDeductibleNum");
                unDeductibleAmount = unDeductibleAmount.add(BigDecimalUtil.transDecimal(object.get("unDeductibleAmount")));
                unDeductibleTax = unDeductibleTax.add(BigDecimalUtil.transDecimal(object.get("unDeductibleTax")));
            }
            JSONObject hz = new JSONObject();
            hz.put("invoiceType", "99");
            hz.put("deductibleNum", deductibleNum);
            hz.put("deductibleAmount", deductibleAmount);
            hz.put("deductibleTax", deductibleTax);
            hz.put("unDeductibleNum", unDeductibleNum);
            hz.put("unDeductibleAmount", unDeductibleAmount);
            hz.put("unDeductibleTax", unDeductibleTax);
            result.add(hz);
        }
        return result;
    }
    
    /**
     * 批量更新勾选状态
     *
     * @param invoices 发票集合
     * @param status   统计表状态
     * @param orgId    组织id
     */
    public static void updateInvoiceStatus(JSONArray invoices, String status, Long orgId) {
        // For each invoice, finds a local rim_invoice id and submits an UpdatePeriodInvoiceTask to
        // the shared pool. Invoices are changed in place before submission, and a null or empty
        // array does nothing.
        if (!CollectionUtils.isEmpty(invoices)) {
            List<Future<Boolean>> futureList = new ArrayList<>(8);
            int index = 1;
            long start = System.currentTimeMillis();
            LOGGER.info("当期抵扣发票更新开始:{}", orgId);
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                // lqStatus is recorded on every invoice; an authenticateFlag of "1" becomes "2"
                // only when the period status is "2", the status that getLqStatisticsInfo reports
                // as CONFIRMED.
                String authenticateFlag = invoice.getString("authenticateFlag");
                invoice.put("lqStatus", status);
                if ("1".equals(authenticateFlag) && "2".equals(status)) {
                    invoice.put("authenticateFlag", "2");
                }
                String invoiceCode = invoice.getString("invoiceCode");
                String invoiceNo = invoice.getString("invoiceNo");
                // The code is trimmed to empty, so a null code is matched as an empty string.
                QFilter codeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceCode));
                QFilter noFilter = new QFilter("invoice_no", "=", invoiceNo);
                String etaxInvoiceNo = invoice.getString("etaxInvoiceNo");
                // An invoice with an electronic number but no code is looked up by electronic_no
                // alone, and codeFilter is dropped.
                if (StringUtils.isNotEmpty(etaxInvoiceNo) && StringUtils.isEmpty(invoiceCode)) {
                    codeFilter = null;
                    noFilter = new QFilter("electronic_no", "=", etaxInvoiceNo);
                }
                // For withholding invoices the match is limited to one calendar day: invoice_date
                // from the given value up to one day later, exclusive.
                QFilter dateFilter = null;
                //代扣代缴发票需增加开票日期条件
                if (InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoice.getString("invoiceType"))) {
                    Date invoiceDate = invoice.getDate("invoiceDate");
                    if (invoiceDate == null) {
                        // A withholding invoice with no invoice date is skipped; later invoices
                        // are still processed and submitted tasks are still waited on.
                        continue;
                    }
                    dateFilter = new QFilter("invoice_date", ">=", invoiceDate);
                    dateFilter.and(new QFilter("invoice_date", "<", DateUtils.addDay(invoiceDate, 1)));
                }
                // At most 10 ids are fetched and only the first is updated; invoices with no local
                // match are skipped without a task.
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{codeFilter, noFilter, dateFilter}, null, 10);
                if (!CollectionUtils.isEmpty(idList)) {
                    // The current RequestContext is passed to the task so that it runs on a pool
                    // thread under the caller's context.
                    UpdatePeriodInvoiceTask updateTask = new UpdatePeriodInvoiceTask(RequestContext.get(), idList.get(0), orgId, invoice);
                    futureList.add(periodInvoiceThreadPool.submit(updateTask));
                    // After each submission, futureWait gets the pool size and the running count
                    // of submitted tasks, so submissions are paced against the six workers.
                    CommonUtils.futureWait(futureList, PERIOD_THREADPOOL_SIZE, index);
                    index++;
                }
            }
            // The call after the loop passes the pool size as both values; the elapsed time logged
            // afterwards covers every submitted update.
            CommonUtils.futureWait(futureList, PERIOD_THREADPOOL_SIZE, PERIOD_THREADPOOL_SIZE);
            LOGGER.info("当期抵扣发票更新结束:{},耗时:{}", orgId, System.currentTimeMillis() - start);
        }
    }
    
    /**
     * 查询纳税人属期内的全部勾选的发票
     *
     * @param taxNo     纳税人识别号
     * @param taxPeriod 属期
     * @return 发票信息
     */
    public static JSONObject queryTaxPeriodInvoices(String taxNo, String taxPeriod) {
        // A blank tax number or period returns a success object with an empty array, and no query
        // is made.
        if (StringUtils.isEmpty(taxNo) || StringUtils.isEmpty(taxPeriod)) {
            return ResultContant.createSuccessJSONObject(new JSONArray());
        }
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes());
        // Hyphens are removed before parsing, so a year-month with a hyphen and a plain six-digit
        // yyyyMM both parse the same way.
        Date taxperiod = DateUtils.stringToDate(taxPeriod.replaceAll("-", ""), "yyyyMM");
        QFilter taxPeriodFilter = new QFilter("tax_period", "=", taxperiod);
        QFilter buyerTaxNoFilter = new QFilter("buyer_tax_no", "=", taxNo);
        // Flags "1", "2" and "3" select invoices that have been selected in any way; flag "0"
        // invoices are left out.
        QFilter authenticateFlagFilter = new QFilter("authenticate_flag", "in", new String[]{"1", "2", "3"});
        return queryTableInvoices(new QFilter[]{invoiceTypeFilter, authenticateFlagFilter, buyerTaxNoFilter, taxPeriodFilter});
    }

    /**
     * These are the columns read from rim_invoice. InvoiceConvertService works from them, and the
     * four extra keys below also need special_type_mark, purchase_ticket, agric_handle_status and
     * electronic_no to stay in this list.
     */
    private static final String SELECT_FILED = "serial_no,invoice_code,invoice_no,invoice_date,invoice_amount,effective_tax_amount,total_tax_amount,saler_name,buyer_tax_no,buyer_name,invoice_type,invoice_status,manage_status," +
            "deduction_purpose,tax_period,authenticate_time,authenticate_flag,select_time,not_deductible_type,invoice_source,invoice_risk_level,special_type_mark,purchase_ticket,agric_handle_status,electronic_no";
    
    /**
     * 通过条件筛选发票
     *
     * @param qFilters 条件
     * @return 发票信息
     */
    private static JSONObject queryTableInvoices(QFilter[] qFilters) {
        // Returns a success object that always has saveFlag "0" and has "data" only when at least
        // one row matches.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", SELECT_FILED, qFilters);
        JSONObject result = ResultContant.createSuccessJSONObject();
        if (!CollectionUtils.isEmpty(collection)) {
            JSONArray invoices = new JSONArray();
            for (DynamicObject dynamicObject : collection) {
                // The base conversion comes from InvoiceConvertService; the four keys added after
                // it are filled here from the same row.
                JSONObject jsonObject = InvoiceConvertService.convertInviceMainInfo(dynamicObject);
                jsonObject.put("specialTypeMark", dynamicObject.getString("special_type_mark"));
                jsonObject.put("purchaseTicket", dynamicObject.getString("purchase_ticket"));
                jsonObject.put("agricHandleStatus", dynamicObject.getString("agric_handle_status"));
                jsonObject.put("etaxInvoiceNo", dynamicObject.getString("electronic_no"));
                invoices.add(jsonObject);
            }
            result.put("data", invoices);
        }
        // saveFlag "0" tells createInvoicesSheet not to save these rows again, since they came
        // from the local table.
        result.put("saveFlag", "0");
        return result;
    }
    
    /**
     * 按流水号查询发票
     *
     * @param serialNos
     * @return
     */
    public static JSONObject queryTableInvoices(List<String> serialNos) {
        // Matches any invoice whose serial number is in the list, with no tax number or period
        // limits.
        QFilter serialNoFilter = new QFilter("serial_no", "in", serialNos);
        return queryTableInvoices(new QFilter[]{serialNoFilter});
    }
    
    /**
     * 更新抵扣状态
     *
     * @param taxNo
     * @param authenticateFlag
     */
    public static void updateDeduction(String taxNo, String authenticateFlag) {
        // An empty period makes the three-argument form look up the current period for the tax
        // number.
        updateDeduction(taxNo, authenticateFlag, "");
    }

    /**
     * 更新抵扣状态
     *
     * @param taxNo
     * @param authenticateFlag
     */
    public static void updateDeduction(String taxNo, String authenticateFlag, String skssq) {
        // A blank flag or tax number, or a period that cannot be found, returns without changes.
        if (StringUtils.isEmpty(authenticateFlag) || StringUtils.isEmpty(taxNo)) {
            return;
        }
        if (StringUtils.isEmpty(skssq)) {
            skssq = DeductionConstant.getSkssq(taxNo);
        } else {
            // skssq may hold several periods separated by ";", and only the first is used, for
            // example "A;B" becomes "A".
            String[] ssqs = skssq.split(";");
            skssq = ssqs[0];
        }
        if (StringUtils.isEmpty(skssq)) {
            return;
        }
        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
        // Updates invoices of this tax number and period with deduction purpose "1" or "2" to the
        // given authenticate flag; the period must be in yyyyMM form.
        deductInvoiceOperateService.updateAuthenticateFlag(authenticateFlag, taxNo, DateUtils.stringToDate(skssq, "yyyyMM"), new String[]{"1", "2"});
    }
}
