/*
 * Runs the operations of the mobile invoice home page and keeps the shared list of selected
 * invoices and attachments. The static factory picks a concrete service for an operate type. It
 * first tries a class named under the "rim_mobile_service" config and otherwise falls back to the
 * built-in subclasses. Selections live in the cache under the index page id plus a suffix:
 * invoices as a JSON object of id to amount, attachments as a JSON array of ids. addSelected and
 * deleteSelected change them, set a "refresh" flag and may push "refresh" over a websocket.
 * refreshSelectedInfo then redraws the total and badges and clears the flag.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.RimConfigUtils;

public abstract class AbstractOperateService {

    private static Log logger = LogFactory.getLog(AbstractOperateService.class);
    //上传图片
    public static final String OPERATE_TYPE_UPOLAD = "imageap_upload";
    //拍照
    public static final String OPERATE_TYPE_ATTACH = "imageap_attach";
    //扫描
    public static final String OPERATE_TYPE_SCAN = "imageap_scan";
    //手工录入
    public static final String OPERATE_TYPE_HANDWORK = "imageap_handwork";
    //单据明细
    public static final String OPERATE_TYPE_DD = "imageap_dd";
    //邮箱
    public static final String OPERATE_TYPE_MAIL = "imageap_mail";
    //短信
    public static final String OPERATE_TYPE_MSG = "imageap_msg";
    //影像识别引擎
    public static final String OPERATE_TYPE_YPE = "imageap_ype";
    //微信卡包
    public static final String OPERATE_TYPE_WXCARD = "imageap_wxcard";
    //影像文件
    public static final String OPERATE_TYPE_FILE = "imageap_file";
    //发票列表
    public static final String OPERATE_TYPE_INVOICELIST = "imageap_invoicelist";
    //铺票选择发票
    public static final String OPERATE_TYPE_SELECT_INVOICE = "select_invoice";
    //补票选择附件
    public static final String OPERATE_TYPE_SELECT_ATTACH = "select_attach";
    //从pc端拉取已选数据
    public static final String OPERATE_TYPE_PUSH_PC = "push_pc";
    public static final String OPERATE_TYPE_BACK = "back";
    //多发票票据袋-扫码
    public static final String OPERATE_FILEBAG_SCAN = "filebag_scan";

    //缓存已选发票
    public static final String CACHE_SELECTED_INVOICE = "cache_selected_invoice";
    //缓存已选影像
    public static final String CACHE_SELECTED_ATTACH = "cache_selected_attach";
    //iframe页面id
    public static final String CACHE_IFRAME_PAGE_ID = "frame_page_id";

    /**
     * Lifetime passed to CacheHelper.put for the selection and refresh entries; some puts in this
     * class pass the literal 7200 instead of this field, so both places carry the value.
     */
    private static int timeOut = 7200;
    /**
     * No constructor here assigns this or type; subclass constructors set both, as
     * ScanFileBagOperateService does, before any method below reads the view, controls or page
     * cache.
     */
    protected AbstractFormPlugin plugin;
    protected String type;

    /**
     * A configured custom class for the type wins over every built-in one. "scanQRCode" maps to
     * the same ScanOperateService as the scan type. The ype and file types, and any unmatched
     * type, return null, so callers must handle a null service.
     */
    public static AbstractOperateService newInstance(String type, AbstractFormPlugin plugin) {
        AbstractOperateService service = getCustomService(type, plugin);
        if (service != null) {
            return service;
        }
        if (OPERATE_TYPE_UPOLAD.equals(type)) {
            return new UploadOperateService(type, plugin);
        } else if (OPERATE_TYPE_ATTACH.equals(type)) {
            return new AttachOperateService(type, plugin);
        } else if (OPERATE_TYPE_SCAN.equals(type)) {
            return new ScanOperateService(type, plugin);
        } else if ((OPERATE_FILEBAG_SCAN.equals(type))) {
            return new ScanFileBagOperateService(type, plugin);
        } else if (OPERATE_TYPE_HANDWORK.equals(type)) {
            return new HandworkOperateService(type, plugin);
        } else if (OPERATE_TYPE_DD.equals(type)) {
            return new DdOperateService(type, plugin);
        } else if (OPERATE_TYPE_MAIL.equals(type)) {
            return new MailOperateService(type, plugin);
        } else if (OPERATE_TYPE_MSG.equals(type)) {
            return new MsgOperateService(type, plugin);
        } else if (OPERATE_TYPE_YPE.equals(type) || OPERATE_TYPE_FILE.equals(type)) {
            // 这两种类型没有对应服务，返回null
        } else if (OPERATE_TYPE_INVOICELIST.equals(type)) {
            return new InvoiceListOperateService(type, plugin);
        } else if (OPERATE_TYPE_SELECT_INVOICE.equals(type)) {
            return new SelectedInvoiceOperateService(type, plugin);
        } else if (OPERATE_TYPE_SELECT_ATTACH.equals(type)) {
            return new SelectedAttachOperateService(type, plugin);
        } else if (OPERATE_TYPE_PUSH_PC.equals(type)) {
            return new PushPcOperateService(type, plugin);
        } else if ("scanQRCode".equals(type)) {
            return new ScanOperateService(type, plugin);
        } else if (OPERATE_TYPE_WXCARD.equals(type)) {
            return new WXCardOperateService(type, plugin);
        } else if (OPERATE_TYPE_BACK.equals(type)) {
            return new BackOperateService(type, plugin);
        }
        return null;
    }

    /**
     * Returns null when eventArgs is empty. For the three camera/upload events, the flex key is
     * tried as a custom service type. It then gives UploadOperateService if the key merely
     * contains the upload type string (e.g. {"flex":"imageap_upload_x"}), and AttachOperateService
     * otherwise. Any other event name with args also gets AttachOperateService.
     */
    public static AbstractOperateService getCameraService(String eventName, String eventArgs, AbstractFormPlugin plugin) {
        if (StringUtils.isNotEmpty(eventArgs)) {
            if ("cameraUploadStart".equals(eventName) || "cameraUpload".equals(eventName) || "mobileFileUpload".equals(eventName)) {
                String flex = getFlexKey(eventArgs);
                AbstractOperateService service = getCustomService(flex, plugin);
                if (service != null) {
                    return service;
                }

                if (flex.contains(OPERATE_TYPE_UPOLAD)) {
                    return new UploadOperateService(OPERATE_TYPE_UPOLAD, plugin);
                }
                return new AttachOperateService(OPERATE_TYPE_ATTACH, plugin);
            } else {
                return new AttachOperateService(OPERATE_TYPE_ATTACH, plugin);
            }
        }
        return null;
    }

    /**
     * Falls back to the whole eventArgs string when the JSON has no non-empty "flex" or cannot be
     * parsed. So plain text such as "imageap_upload" still reaches the contains check above
     * unchanged.
     */
    private static String getFlexKey(String eventArgs) {

        try {
            JSONObject json = JSONObject.parseObject(eventArgs);
            String flex = json.getString("flex");
            if (!StringUtils.isNotEmpty(flex)) {
                return eventArgs;
            }
            return flex;
        } catch (Exception e) {
            return eventArgs;
        }
    }

    /**
     * The config value must be a class name with a public (String, AbstractFormPlugin) constructor
     * that yields an AbstractOperateService. Any failure (unknown class, missing constructor,
     * wrong type) is swallowed and returns null, so the caller silently uses the built-in service.
     */
    private static AbstractOperateService getCustomService(String type, AbstractFormPlugin plugin) {
        String serivice = RimConfigUtils.getConfig("rim_mobile_service", type);
        if (StringUtils.isNotEmpty(serivice)) {
            try {
                Class<?> className = Class.forName(serivice);
                Constructor<?> constructor = className.getConstructor(String.class, AbstractFormPlugin.class);
                AbstractOperateService service = (AbstractOperateService) constructor.newInstance(type, plugin);
                logger.info("移动端自定义方法{}:{}", type, serivice);
                return service;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public abstract void operate();

    /**
     * Default only logs the action id; subclasses that open forms override this to react to their
     * return data.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        logger.info("closedCallBack:{}", closedCallBackEvent.getActionId());
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        logger.info("confirmCallBack:{}", messageBoxClosedEvent.getCallBackId());
    }

    //移动端websocketid
    public static String getIndexWebsocketId(String indexPageId) {
        // Channel id that addSelected and deleteSelected push to; page id "abc" gives "mabcpc".
        return "m" + indexPageId + "pc";
    }

    public void customEvent(CustomEventArgs e) {
    }

    /**
     * 刷新已选数量
     */
    public void refreshSelectedInfo(String type) {
        // All selection cache keys are built from the index page id taken from the custom params,
        // not from this view's own page id.
        String indexPageId = (String) getCustomParams().get("indexPageId");
        String refresh = CacheHelper.get(indexPageId + "refresh");
        logger.info("刷新统计信息pageId:{},{},{},{}", plugin.getView().getPageId(), indexPageId, refresh, type);
        // A "poll" call returns early unless a change has set the refresh flag; every other type
        // (e.g. "close") always recomputes.
        if ("poll".equals(type) && StringUtils.isEmpty(refresh)) {
            return;
        }

        int invoiceCount = 0;
        // The invoice count is the number of JSON keys and the total is the sum of their amounts:
        // {"1":10.5,"2":4.5} gives count 2 and total 15.
        String cacheStr = CacheHelper.get(indexPageId + CACHE_SELECTED_INVOICE);
        JSONObject array = null;
        BigDecimal total = BigDecimal.ZERO;
        if (!StringUtils.isEmpty(cacheStr)) {
            array = JSONObject.parseObject(cacheStr);
            invoiceCount = array.size();
            Set<String> keySet = array.keySet();
            for (Iterator<String> it = keySet.iterator(); it.hasNext(); ) {
                String key = it.next();
                total = total.add(array.getBigDecimal(key));
            }
        }
        //设置合计金额
        Label lb = (Label) plugin.getView().getControl("label_amount");
        // Pattern groups thousands and keeps two decimals: 1234.5 shows as "1,234.50", and an
        // empty selection shows "0.00".
        DecimalFormat decimalFormat = new DecimalFormat("###,##0.00");
        if (lb != null) {
            lb.setText(String.format(ResManager.loadKDString("合计:%1$s", "AbstractOperateService_0", "imc-rim-formplugin", new Object[0]), decimalFormat.format(total)));
        }
        setCount(OPERATE_TYPE_SELECT_INVOICE, invoiceCount);
        int attachCount = 0;
        // Attachment count is simply the length of the cached id array.
        cacheStr = CacheHelper.get(indexPageId + CACHE_SELECTED_ATTACH);
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONArray attachArray = JSONArray.parseArray(cacheStr);
            attachCount = attachArray.size();
        }
        setCount(OPERATE_TYPE_SELECT_ATTACH, attachCount);
        // Clearing the flag after redrawing means the next poll skips work until another add or
        // delete sets it again.
        CacheHelper.remove(indexPageId + "refresh");
    }

    /**
     * The badge goes on the Image control whose key equals the operate type. With showZero false
     * and empty text, a zero count shows no badge, and the overflow count is set to 99. If the
     * control is absent nothing is shown.
     */
    private void setCount(String key, int count) {
        Image image = (Image) plugin.getControl(key);
        BadgeInfo checkFailInfo = new BadgeInfo();
        checkFailInfo.setOverflowCount(99);
        checkFailInfo.setOffset(new String[]{"-5px", "-5px"});
        checkFailInfo.setDot(false);
        checkFailInfo.setCount(count);
        checkFailInfo.setShowZero(false);
        checkFailInfo.setBadgeText("");
        if (count > 0) {
            checkFailInfo.setBadgeText(count + "");
        }
        if (image != null) {
            image.setBadgeInfo(checkFailInfo);
        }
    }

    /**
     * 添加已选数据 补票专用
     *
     * @param pageId        订阅pageid 用于缓存扫票结果
     * @param invoiceIds    添加已选发票id
     * @param attachIds     添加已选影像id
     */
    public void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds, boolean isInvoiceBox) {
        // For the invoice box, an empty id map or list rewrites the existing entry, or writes "{}"
        // / "[]" when none exists. This makes both cache entries exist and renews their lifetime
        // even when nothing is added.
        if (isInvoiceBox) {
            logger.info("添加已选发票{},{},{}", pageId, invoiceIds, attachIds);
            if (CollectionUtils.isEmpty(invoiceIds)) {
                String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
                // The ordered JSONObject and Feature.OrderedField keep invoices in insertion order
                // through each parse and rewrite.
                JSONObject array = new JSONObject(true);
                if (!StringUtils.isEmpty(cacheStr)) {
                    array = JSONObject.parseObject(cacheStr, Feature.OrderedField);
                }
                CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, array.toJSONString(), 7200);
                logger.info("已选发票缓存结果：{}", array);
            }
            if (CollectionUtils.isEmpty(attachIds)) {
                String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
                Set<Long> attachSet = new LinkedHashSet<>();
                if (!StringUtils.isEmpty(cacheStr)) {
                    JSONArray array = JSONArray.parseArray(cacheStr);
                    for (int i = 0; i < array.size(); i++) {
                        attachSet.add(array.getLong(i));
                    }
                }
                CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(attachSet), timeOut);
            }
        }
        // The static overload does the actual merging; with both inputs empty it neither writes
        // nor signals a refresh.
        addSelected(pageId, invoiceIds, attachIds);

    }

    /**
     * 添加已选数据
     *
     * @param pageId     订阅pageid 用于缓存扫票结果
     * @param invoiceIds 添加已选发票id
     * @param attachIds  添加已选影像id
     */
    public static void addSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
        logger.info("添加已选发票{},{},{}", pageId, invoiceIds, attachIds);
        Boolean refresh = Boolean.FALSE;
        if (!CollectionUtils.isEmpty(invoiceIds)) {
            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
            JSONObject array = new JSONObject(true);
            if (!StringUtils.isEmpty(cacheStr)) {
                array = JSONObject.parseObject(cacheStr, Feature.OrderedField);
            }
            // Keys are stored as the id's string form; re-adding an existing id overwrites its
            // amount rather than duplicating it.
            for (Map.Entry<Long, BigDecimal> entry : invoiceIds.entrySet()) {
                Object key = entry.getKey();
                array.put(key.toString(), entry.getValue());
            }
            CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, array.toJSONString(), 7200);
            logger.info("已选发票缓存结果：{}", array);
            refresh = Boolean.TRUE;
        }
        if (!CollectionUtils.isEmpty(attachIds)) {
            String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
            // New ids come first, then cached ids not already present: cache [3,1] plus new [1,2]
            // gives [1,2,3].
            Set<Long> attachSet = new LinkedHashSet<>(attachIds);
            if (!StringUtils.isEmpty(cacheStr)) {
                JSONArray array = JSONArray.parseArray(cacheStr);
                for (int i = 0; i < array.size(); i++) {
                    attachSet.add(array.getLong(i));
                }
            }
            CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(attachSet), timeOut);
            refresh = Boolean.TRUE;
        }
        // The refresh flag is set for every push type, so polling clients still detect the change
        // through refreshSelectedInfo("poll"). Only non-poll clients also get the websocket
        // message.
        if (refresh) {
            String pushType = CacheHelper.get(pageId + "pushType");
            CacheHelper.put(pageId + "refresh", "1", timeOut);
            //已选改变后通知刷新
            if (!"poll".equals(pushType)) {
                MsgSendFactory.getSender().send(getIndexWebsocketId(pageId), "refresh");
            }
        }
    }

    /**
     * 删除已选发票
     *
     * @param pageId     订阅pageid
     * @param invoiceIds 删除发票id
     * @param attachIds  删除影像id
     */
    public static void deleteSelected(String pageId, Map<Long, BigDecimal> invoiceIds, List<Long> attachIds) {
        logger.info("删除已选发票{},{},{}", pageId, invoiceIds, attachIds);
        // An existing invoice entry is rewritten and marked for refresh even when invoiceIds is
        // empty; missing ids are ignored by remove.
        String cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_INVOICE);
        Boolean refresh = Boolean.FALSE;
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONObject array = JSONObject.parseObject(cacheStr, Feature.OrderedField);
            if (!CollectionUtils.isEmpty(invoiceIds)) {
                for (Map.Entry<Long, BigDecimal> entry : invoiceIds.entrySet()) {
                    array.remove(String.valueOf(entry.getKey()));
                }
            }
            CacheHelper.put(pageId + CACHE_SELECTED_INVOICE, array.toJSONString(), timeOut);
            refresh = Boolean.TRUE;
        }
        cacheStr = CacheHelper.get(pageId + CACHE_SELECTED_ATTACH);
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONArray array = JSONArray.parseArray(cacheStr);
            // Attachments are rewritten only when ids are given. The result is built from a
            // HashSet, so the cached order of the remaining ids is not kept.
            if (!CollectionUtils.isEmpty(attachIds)) {
                Set<Long> attachSet = new HashSet<>(attachIds);
                Set<Long> existsSet = new HashSet<>(16);
                for (int i = 0; i < array.size(); i++) {
                    existsSet.add(array.getLong(i));
                }
                existsSet.removeAll(attachSet);
                CacheHelper.put(pageId + CACHE_SELECTED_ATTACH, SerializationUtils.toJsonString(existsSet), timeOut);
                refresh = Boolean.TRUE;
            }
        }
        if (refresh) {
            String pushType = CacheHelper.get(pageId + "pushType");
            CacheHelper.put(pageId + "refresh", "1", timeOut);
            //已选改变后通知刷新
            if (!"poll".equals(pushType)) {
                MsgSendFactory.getSender().send(getIndexWebsocketId(pageId), "refresh");
            }
        }
    }

    /**
     * 清空缓存
     */
    protected void clearCache() {
        // After both entries are removed, refreshing with "close" bypasses the poll check and
        // redraws a zero total and cleared badges.
        String indexPageId = (String) getCustomParams().get("indexPageId");
        CacheHelper.remove(indexPageId + CACHE_SELECTED_INVOICE);
        CacheHelper.remove(indexPageId + CACHE_SELECTED_ATTACH);
        refreshSelectedInfo("close");
    }

    /**
     * 设置检查参数
     */
    public Map<String, Object> getCustomParams() {
        // Builds the params for the current view's page id. It copies orgId to org_id, adds
        // showAttach from the page cache, and lets any custom fields from InvoiceCollectService
        // overwrite earlier keys of the same name.
        String pageId = plugin.getView().getPageId();
        String showAttach = plugin.getPageCache().get("showAttach");
        Map<String, Object> params = FpzsMainService.getCustomParam(pageId);
        params.put("org_id", params.get("orgId"));
        params.put("showAttach", showAttach);
        InvoiceCollectService collect = new InvoiceCollectService();
        Map<String, Object> cust = collect.addCustomField(plugin);
        if (cust != null && !cust.isEmpty()) {
            params.putAll(cust);
        }
        return params;
    }

}
