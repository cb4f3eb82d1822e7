/*
 * Serves an import template for download from a form plug-in. It reads a workbook shipped on the
 * class path, or builds a one-row .xlsx of column titles when none is found. The bytes go into the
 * temporary file cache, and the resulting URL is handed to the view. Read or build failures are
 * logged and shown to the user as an error notification.
 */
package kd.imc.rim.common.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.FileUtils;

/**
 * Excel helpers of the form plug-ins.
 */
public class ExcelHelper {

    private static final Log LOGGER = LogFactory.getLog(ExcelHelper.class);

    /**
     * Passed to saveAsUrl as the timeout of the temporary file behind the download URL.
     */
    private static final int DOWNLOAD_TIMEOUT_SECONDS = 5000;

    /**
     * Lets the user download an import template: the workbook shipped as the class-path resource
     * "templateDir/fileName", or, when none is shipped, a workbook with the column titles of the
     * invoice check import.
     */
    public static void downloadTemplate(AbstractFormPlugin plugin, String templateDir, String fileName) {
        try {
            // The path is always joined with '/', so templateDir "tpl" and fileName "check.xlsx"
            // give "tpl/check.xlsx". The same fileName also names the cached download.
            byte[] template = readTemplate(templateDir + '/' + fileName);
            if (template == null) {
                // The fallback always holds the invoice check columns, whatever fileName asked
                // for.
                template = createCheckTemplate();
            }
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(template), DOWNLOAD_TIMEOUT_SECONDS);
            plugin.getView().download(url);
        } catch (IOException e) {
            LOGGER.error("下载模板失败:" + fileName, e);
            plugin.getView().showErrorNotification(
                    ResManager.loadKDString("下载模板失败", "ExcelHelper_0", "imc-rim-common", new Object[0]));
        }
    }

    private static byte[] readTemplate(String path) throws IOException {
        try (InputStream in = ExcelHelper.class.getClassLoader().getResourceAsStream(path)) {
            // A missing resource yields null rather than an exception, which selects the built
            // template. Try-with-resources closes the stream in either case.
            return in == null ? null : FileUtils.getByte(in);
        }
    }

    private static byte[] createCheckTemplate() throws IOException {
        String[] titles = {
                ResManager.loadKDString("发票代码", "ExcelHelper_1", "imc-rim-common", new Object[0]),
                ResManager.loadKDString("发票号码", "ExcelHelper_2", "imc-rim-common", new Object[0]),
                ResManager.loadKDString("开票日期", "ExcelHelper_3", "imc-rim-common", new Object[0]),
                ResManager.loadKDString("不含税金额", "ExcelHelper_4", "imc-rim-common", new Object[0]),
                ResManager.loadKDString("校验码后六位", "ExcelHelper_5", "imc-rim-common", new Object[0]),
                ResManager.loadKDString("价税合计", "ExcelHelper_6", "imc-rim-common", new Object[0])};
        // Both the workbook and the buffer are closed after toByteArray has copied out the bytes.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            Row row = sheet.createRow(0);
            for (int i = 0; i < titles.length; i++) {
                row.createCell(i).setCellValue(titles[i]);
                // POI measures width in 1/256 of a character, so each column is about 20
                // characters wide.
                sheet.setColumnWidth(i, 20 * 256);
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
