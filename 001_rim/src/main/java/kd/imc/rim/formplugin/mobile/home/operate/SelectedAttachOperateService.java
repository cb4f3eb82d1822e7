/*
 * Treats the selected attachments as a variant of the selected-invoice flow. It opens
 * rim_h5_attach_list with the IDs as attachIds, checks them against rim_attach on close, and reads
 * and removes attachment IDs in the home page cache instead of invoice IDs.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.utils.CacheHelper;

/**
 * 已选附件：打开附件列表页面查看、删除已选附件；页面关闭后已删除的附件移出已选
 */
public class SelectedAttachOperateService extends SelectedInvoiceOperateService {

    public SelectedAttachOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    protected String getFormId() {
        return "rim_h5_attach_list";
    }

    @Override
    protected String getIdsParam() {
        return "attachIds";
    }

    @Override
    protected String getEntity() {
        return "rim_attach";
    }

    @Override
    protected List<Long> getSelectedIds() {
        // Attachments are cached as a JSON array of IDs, unlike invoices, which are cached as an
        // object keyed by ID. A missing or empty entry yields an empty list.
        String cache = CacheHelper.get(getCustomParams().get("indexPageId") + CACHE_SELECTED_ATTACH);
        List<Long> ids = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(cache)) {
            JSONArray array = JSONArray.parseArray(cache);
            for (int i = 0; i < array.size(); i++) {
                ids.add(array.getLong(i));
            }
        }
        return ids;
    }

    @Override
    protected void removeSelected(String indexPageId, List<Long> ids) {
        // Deleted IDs go in the attachment argument and the invoice map is null.
        deleteSelected(indexPageId, null, ids);
    }
}
