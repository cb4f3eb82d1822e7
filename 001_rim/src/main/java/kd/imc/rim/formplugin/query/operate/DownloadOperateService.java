/*
 * Packs the files of the selected invoices into one in-memory zip and offers it for download.
 * operate() finds each invoice's file record by serial number and picks an address through
 * getFileUrl, which subclasses override. It then fetches the bytes and writes one zip entry per
 * invoice. Invoices without content are listed in a message instead. After the zip is closed, its
 * bytes go to the temp file cache and the view downloads them.
 */
package kd.imc.rim.formplugin.query.operate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 下载发票文件：所选发票的原文件（pdf、ofd、图片）打包为 zip 下载
 */
public class DownloadOperateService extends InvoiceOperateService {

    private static final Log LOGGER = LogFactory.getLog(DownloadOperateService.class);

    public DownloadOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * 发票文件记录（rim_invoice_file）中要下载的文件地址
     */
    protected String getFileUrl(DynamicObject file) {
        // Fields are tried in a fixed order and the first non-empty one wins. For example, a
        // record with an empty pdf_url and a filled ofd_url yields the ofd address. null is
        // returned when all four are empty.
        for (String field : new String[]{"pdf_url", "ofd_url", "image_url", "snapshot_url"}) {
            if (StringUtils.isNotEmpty(file.getString(field))) {
                return file.getString(field);
            }
        }
        return null;
    }

    @Override
    public void operate() {
        if (!checkPermission()) {
            return;
        }
        ListSelectedRowCollection rows = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        InvoiceCollectService collectService = new InvoiceCollectService();
        int success = 0;
        StringBuilder message = new StringBuilder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the zip before out.toByteArray() is read below. Closing writes
        // the archive's central directory, so reading the bytes inside the block would give an
        // incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_code,invoice_no",
                    new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray())) {
                String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no"));
                DynamicObject file = collectService.getFileBySerial(invoice.getString("serial_no"));
                String url = file == null ? null : getFileUrl(file);
                // No fetch is attempted when there is no address. A null pair or null bytes both
                // lead to the "no downloadable file" line.
                Pair<String, byte[]> content = StringUtils.isEmpty(url) ? null : FileUtils.getFileContent(url);
                if (content == null || content.getRight() == null) {
                    message.append(String.format(ResManager.loadKDString("发票：%1$s没有可下载的文件", "DownloadOperateService_1",
                            "imc-rim-formplugin"), codeGroup)).append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }
                // The extension comes from the fetched content's type first and falls back to the
                // type derived from the address.
                String fileType = StringUtils.defaultIfEmpty(content.getLeft(), FileUtils.getFileType(url));
                // Characters not allowed in file names become underscores, e.g. a group "a/b"
                // gives the entry "a_b.pdf". Two invoices with the same code and number would give
                // a duplicate entry name, which ZipOutputStream rejects with a ZipException
                // handled by the catch below.
                zip.putNextEntry(new ZipEntry(codeGroup.replaceAll("[\\\\/:*?\"<>|]", "_") + '.' + fileType));
                zip.write(content.getRight());
                zip.closeEntry();
                success++;
            }
        } catch (IOException e) {
            LOGGER.error("下载发票文件失败", e);
            plugin.getView().showErrorNotification(ResManager.loadKDString("下载失败", "DownloadOperateService_2", "imc-rim-formplugin"));
            return;
        }
        // The download is started only if at least one entry was written, so an empty archive is
        // never offered.
        if (success > 0) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(getItemName(type) + ".zip", new ByteArrayInputStream(out.toByteArray()), 5000);
            plugin.getView().download(url);
        }
        // The summary appears only when some invoice had no file. Example: 3 selected and 1
        // missing gives success 2 and failures 1.
        if (message.length() > 0) {
            ViewUtil.showMessage(plugin, getItemName(type), message.toString(), success, rows.size() - success);
        }
    }
}
