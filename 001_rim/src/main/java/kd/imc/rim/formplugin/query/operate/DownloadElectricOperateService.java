/*
 * Keeps the zip download flow of DownloadOperateService but takes only xml_url, so an invoice
 * whose file record has no xml address is reported as having no downloadable file.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 下载电子发票同源 xml 文件：与下载发票文件相同，取文件记录的 xml 地址
 */
public class DownloadElectricOperateService extends DownloadOperateService {

    public DownloadElectricOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFileUrl(DynamicObject file) {
        return file.getString("xml_url");
    }
}
