/*
 * Runs the mobile home page for collecting invoices and attachments. On page creation it reads the
 * page parameters by one of three entry paths and caches them. It then decides which collection
 * buttons and camera entries to show, starts a websocket, and fills in the user, organisation and
 * selection badges. Clicks, closed-form callbacks, message-box confirmations and most custom
 * events go to an AbstractOperateService picked by newInstance from the control key, action id or
 * event name; unmatched keys are dropped. Shared state is kept in the page cache and in the custom
 * parameters cached through FpzsMainService, including indexPageId, which the later handlers read
 * back.
 */
package kd.imc.rim.formplugin.mobile.home;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.InvoiceListOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.WXCardOperateService;

/**
 * 移动端首页
 *
 */
public class MobileIndexPlugin extends LicenseFormPlugin {
    private static Log logger = LogFactory.getLog(MobileIndexPlugin.class);

    /**
     * Registers every tappable control that click() can route. A key missing here never reaches
     * click(), so a new button needs an entry here as well as a key that newInstance resolves.
     */
    @Override
    public void registerListener(EventObject e) {
        //采集发票 补录发票
        this.addClickListeners("imageap_scan", "imageap_handwork");
        this.addClickListeners("imageap_dd", "imageap_mail");

        this.addClickListeners("imageap_ype", "imageap_invoicelist");

        //采集文件
        this.addClickListeners("imageap_file", "imageap_wxcard");

        //查看已选
        this.addClickListeners("select_invoice", "select_attach");

        //导入单据
        this.addClickListeners("push_pc", "imageap_msg", "back");

        //文件包扫描采集
        this.addClickListeners("filebag_scan");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //缓存自定义参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The parameters pass through a JSON round trip so that values can be read with getString.
        // appType, by contrast, is cast straight from the raw map and so must arrive as a string.
        String jsonStr = SerializationUtils.toJsonString(customParams);
        logger.info("MobileIndexPlugin-cacheCustomParam:" + jsonStr);
        logger.info("首页pageId" + this.getView().getPageId());
        JSONObject jsonObj = JSON.parseObject(jsonStr);

        String fpzsPageId = jsonObj.getString("fpzsPageId");
        String appType = (String) customParams.get("appType");
        String eventCode = jsonObj.getString("eventCode");
        // In the eventCode path orgId stays 0 and billType comes only from the cached parameters,
        // so showAndHideButton receives org 0 there.
        String socketId = null;
        String billType = "";
        Long orgId = 0L;
        Map<String, Object> param = null;
        // A non-empty eventCode takes priority over fpzsPageId. In this path the websocket id
        // comes from the cached linkKey, not from a page id.
        if (StringUtils.isNotEmpty(eventCode)) {
            //移动端事件接收进入首页
            param = FpzsMainService.cacheCustomParam(this);
            socketId = (String) param.get("linkKey");
            billType = (String) param.get("billType");

            Map<String, Object> ctrl = new HashMap<>(2);
            // The push_pc caption is set from a resource key through a LocaleString, so it follows
            // the user's language. The default entry path does the same.
            ctrl.put("text", new LocaleString(ResManager.loadKDString("导入单据", "MobileIndexPlugin_0", "imc-rim-formplugin", new Object[0])));
            this.getView().updateControlMetadata("push_pc", ctrl);
        } else {
            // Entry by scanning from the assistant page: that page's parameters are fetched by its
            // id, then extended and cached for this page.
            if (fpzsPageId != null) {
                param = FpzsMainService.getCustomParam(fpzsPageId);
                logger.info("发票助手扫码进入移动端首页参数:{}", param);
                //父页面的指定页面id
                if (!"0".equals(appType)) {
                    param.put("indexPageId", this.getView().getPageId());
                } else {
                    param.put("indexPageId", fpzsPageId);
                }
                param.put("fpzsPageId", fpzsPageId);

                //数据来源
                String sourceSys = (String) param.get("sourceSys");
                billType = (String) param.get("billType");
                orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
                // Only an empty source system or the assistant's own label is replaced with the
                // mobile-collection label. Any other source system passed in by the caller is
                // kept.
                if (StringUtils.isEmpty(sourceSys) || "发票助手".equals(sourceSys)) {
                    //来源系统改为移动端采集
                    param.put("sourceSys", "移动端采集");
                }
                // This read comes after indexPageId has been put, so socketId equals the id chosen
                // just above.
                socketId = (String) param.get("indexPageId");
                // The edited map is written back to this page's cache. Handlers that later read
                // the cache, such as the appauth event, see the changed values only because of
                // this write.
                FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(param));
            } else {
                //移动端台头首页进入
                param = FpzsMainService.cacheCustomParam(this);
                logger.info("移动端进入移动端首页参数:{}", param);
                socketId = (String) param.get("indexPageId");
                String sourceSys = (String) param.get("sourceSys");
                if (StringUtils.isEmpty(sourceSys) || "发票助手".equals(sourceSys)) {
                    //来源系统改为移动端采集
                    param.put("sourceSys", "移动端采集");
                    FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(param));
                }

                //数据来源
                billType = (String) param.get("billType");
                orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
                Map<String, Object> ctrl = new HashMap<>(2);
                ctrl.put("text", new LocaleString(ResManager.loadKDString("导入单据", "MobileIndexPlugin_0", "imc-rim-formplugin", new Object[0])));
                this.getView().updateControlMetadata("push_pc", ctrl);
            }
        }
        // This must run before loadUploadPlugin, because the comma-joined key list it returns
        // configures that plugin.
        String flexKey = showAndHideButton(billType, orgId);
        //微信卡包按钮控制
        Object resource = customParams.get("resource");
        String showWxCard = RimConfigUtils.getConfig("show_wxcard");
        // The WeChat card entry is shown when resource is expense_mobile or the show_wxcard config
        // is "1". Any other value, including a missing config, hides it.
        if ("expense_mobile".equals(resource) || "1".equals(showWxCard)) {
            this.getView().setVisible(Boolean.TRUE, "mob_invoice_wxcard");
        } else {
            this.getView().setVisible(Boolean.FALSE, "mob_invoice_wxcard");
        }

        //开启websocket
        CustomControl customControl = getControl("custom_interval");
        // Starts the custom_interval control on the id derived from socketId, so pushes are scoped
        // to the linkKey or indexPageId chosen above.
        ScannerService.startWebScoket(customControl, AbstractOperateService.getIndexWebsocketId(socketId));

        //发票助手配置
        Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");

        //设置用户信息
        this.loadUserAndOrgInfo(param);

        //应用的已选数 初始化
        this.initCount("select_invoice");
        // Badges start at 0 and are then filled by a refresh in "close" mode. customEvent uses the
        // "poll" and "websocket" modes.
        this.initCount("select_attach");
        InvoiceListOperateService service = new InvoiceListOperateService("imageap_invoicelist", this);
        service.refreshSelectedInfo("close");
        //相机扫码插件加载
        this.loadUploadPlugin(fpzsConfig, param, flexKey);

        // The app-auth script is loaded only for a non-empty appType other than "0".
        this.loadAppAuthCustonPlugin(appType, fpzsConfig);

        //根据回调地址调整返回按钮的显示及隐藏
        String closedCallBackUrl = (String) param.get("closedCallBackUrl");
        // The back button appears only when the caller passed a closedCallBackUrl.
        if (StringUtils.isNotEmpty(closedCallBackUrl)) {
            this.getView().setVisible(Boolean.TRUE, "back_flex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "back_flex");
        }
    }


    /**
     * Dispatches by control key. A key with no operate service makes newInstance return null, and
     * the click is ignored.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        AbstractOperateService operate = AbstractOperateService.newInstance(control.getKey(), this);
        if (operate != null) {
            operate.operate();
        }
    }

    /**
     * The action id is resolved by the same factory as control keys. A callback reaches a service
     * only when its id matches a key that newInstance recognises; other callbacks are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        AbstractOperateService operate = AbstractOperateService.newInstance(actionId, this);
        if (operate != null) {
            operate.closedCallBack(closedCallBackEvent);
        }
    }

    /**
     * Message-box results are routed the same way, using the callback id as the key.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        AbstractOperateService operate = AbstractOperateService.newInstance(callBackId, this);
        if (operate != null) {
            operate.confirmCallBack(messageBoxClosedEvent);
        }
    }


    /**
     * Operate services are checked first. Only event names with no service fall through to the
     * built-in cases, so a service registered under one of those names would hide that case.
     */
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        logger.info("MobileIndexPlugin.customEvent:{},{}", eventName, eventArgs);
        if ("scanQRCode".equals(eventName)) {
            // A scanQRCode result is sent to the filebag_scan service when the page cache holds
            // scanQRCodeType "filebag". Otherwise it is dispatched under its own name.
            String scanQRCodeType = this.getPageCache().get("scanQRCodeType");
            if ("filebag".equals(scanQRCodeType)) {
                eventName = "filebag_scan";
            }
        }
        AbstractOperateService operate = AbstractOperateService.newInstance(eventName, this);
        if (operate != null) {
            operate.customEvent(e);
        } else if ("showmsg".equals(eventName)) {
            this.getView().showTipNotification(eventArgs, 4000);
        } else if ("interval".equals(eventName)) {
            InvoiceListOperateService service = new InvoiceListOperateService("imageap_invoicelist", this);
            String indexPageId = (String) service.getCustomParams().get("indexPageId");
            // Stores the refresh mode in the shared cache for 3600 seconds under indexPageId plus
            // "pushType". The websocket branch writes the same key, so the most recent mode
            // overwrites the earlier one.
            CacheHelper.put(indexPageId + "pushType", "poll", 3600);
            service.refreshSelectedInfo("poll");
        } else if ("pushData".equals(eventName) || "onMessage".equals(eventName)) {
            //推送数据
            if (!dealWxCardPushData(eventArgs)) {
                InvoiceListOperateService service = new InvoiceListOperateService("imageap_invoicelist", this);
                String indexPageId = (String) service.getCustomParams().get("indexPageId");
                CacheHelper.put(indexPageId + "pushType", "websocket", 3600);
                service.refreshSelectedInfo("websocket");
            }
        } else if ("appauth".equals(eventName)) {
            // Auth replies are handled only after loadAppAuthCustonPlugin has set checkAppAuth;
            // otherwise the event is ignored.
            String checkAppAuth = this.getPageCache().get("checkAppAuth");
            if (StringUtils.isNotEmpty(checkAppAuth)) {
                JSONObject auth = JSONObject.parseObject(e.getEventArgs());
                // errcode "0000" means success. The reply's type, together with openId and name
                // from result.data and the previously cached rim_user, go to createRimUser. The
                // returned id and the openId are then written back to the cached parameters.
                if ("0000".equals(auth.getString("errcode"))) {
                    JSONObject result = auth.getJSONObject("result");
                    String type = auth.getString("type");
                    JSONObject data = result.getJSONObject("data");
                    String openId = data.getString("openId");
                    String openName = data.getString("name");
                    Map<String, Object> map = FpzsMainService.getCustomParam(this);
                    Long oldRimUser = BigDecimalUtil.transDecimal(map.get("rim_user")).longValue();
                    Long rimUser = RimUserService.createRimUser(oldRimUser, type, openId, openName);
                    map.put("rim_user", rimUser);
                    map.put("openId", openId);
                    FpzsMainService.cacheCustomParam(this, SerializationUtils.toJsonString(map));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("获取移动端用户信息失败", "MobileIndexPlugin_1", "imc-rim-formplugin", new Object[0]), 4000);
                }
            }
        } else {
            // Remaining names go to getCameraService, which uses both the name and the arguments.
            // A null result drops the event.
            AbstractOperateService service = AbstractOperateService.getCameraService(eventName, eventArgs, this);
            if (service != null) {
                service.customEvent(e);
            }
        }
    }

    /**
     * Resets the badge to 0 with no dot, and caps the displayed count with an overflow limit of
     * 99.
     */
    private void initCount(String key) {
        Image image = (Image) getControl(key);
        // 初始化数值
        BadgeInfo checkFailInfo = new BadgeInfo();
        checkFailInfo.setOverflowCount(99);
        checkFailInfo.setOffset(new String[]{"-5px", "-5px"});
        checkFailInfo.setDot(false);
        checkFailInfo.setCount(0);
        image.setBadgeInfo(checkFailInfo);
    }

    /**
     * Sets the visibility of the invoice, attachment and file-bag groups from the mobile config
     * for billType and orgId, and returns the keys for the upload plugin in insertion order. For
     * example, if the invoice group and its camera are allowed, the attachment group is hidden,
     * and both upload controls exist, the result is
     * "imageap_upload,imageap_upload_file,imageap_attach_file".
     */
    private String showAndHideButton(String billType, Long orgId) {
        String formId = this.getView().getEntityId();
        JSONObject mobileConfig = FpzsMainService.getOperateConfigMap(billType, "mobile_config_tag", orgId);
        Boolean showAttachFlex = Boolean.TRUE;
        Boolean showFileBagFlex = Boolean.TRUE;
        Boolean allHide;
        // 相机
        Set<String> flexKeySet = new LinkedHashSet<>(4);
        Boolean showInvoiceFlex = Boolean.TRUE;
        //发票按钮组
        List<String> mobileInvoiceConfigKey = Arrays.asList(FpzsConstant.default_mob_invoice_operate);
        // initMobileFlex returns true when the group's switch fails its permission or none of the
        // group's buttons passes. Along the way it also sets each button's visibility.
        allHide = initMobileFlex(mobileConfig, mobileInvoiceConfigKey, "invoice");

        //是否整组设置隐藏
        if (allHide) {
            showInvoiceFlex = Boolean.FALSE;
        }

        //移动端采集发票调用相机
        String invoiceCameraShowType = mobileConfig.getString("mob_invoice_camera");
        // Invoice camera access is resolved from the configured show type and a fixed permission
        // item against this form's entity.
        Boolean showInvoiceCamera = FpzsMainService.getPermissionResult(invoiceCameraShowType, "2V02RZGF97HS", formId);

        List<String> mobileAttachConfigKey = Arrays.asList(FpzsConstant.default_mob_attach_operate);
        allHide = initMobileFlex(mobileConfig, mobileAttachConfigKey, "attach");

        //是否整组设置隐藏
        if (allHide) {
            showAttachFlex = Boolean.FALSE;
        }

        List<String> mobileFileBagConfigKey = Arrays.asList(FpzsConstant.default_mob_filebag_operate);
        allHide = initMobileFlex(mobileConfig, mobileFileBagConfigKey, "filebag");

        //是否整组设置隐藏
        if (allHide) {
            showFileBagFlex = Boolean.FALSE;
        }

        //移动端采集附件调用相机
        String attachCameraShowType = mobileConfig.getString("mob_attach_camera");
        Boolean showAttachCamera = FpzsMainService.getPermissionResult(attachCameraShowType, "2V031VW2NS9Q", formId);

        // Groups are shown first and hidden afterwards, so each group ends in the state of its own
        // flag whatever its design-time default.
        if (showInvoiceFlex) {
            getView().setVisible(Boolean.TRUE, "invoice_flex");
        }

        if (showAttachFlex) {
            getView().setVisible(Boolean.TRUE, "attach_flex");
        }

        if (showFileBagFlex) {
            getView().setVisible(Boolean.TRUE, "filebag_flex");
        }

        // A hidden invoice group also hides its selected badge and amount label, and leaves out
        // the camera key even when the camera is allowed.
        if (!showInvoiceFlex) {
            getView().setVisible(Boolean.FALSE, "invoice_flex");
            getView().setVisible(Boolean.FALSE, "select_invoice");
            getView().setVisible(Boolean.FALSE, "label_amount");
        } else if (showInvoiceCamera) {
            flexKeySet.add("imageap_upload");
        }

        if (!showAttachFlex) {
            getView().setVisible(Boolean.FALSE, "attach_flex");
            getView().setVisible(Boolean.FALSE, "select_attach");
            // The page cache records showAttach as "0" only when the attachment group is hidden;
            // nothing is written when it is shown.
            this.getPageCache().put("showAttach", "0");
        } else if (showAttachCamera) {
            flexKeySet.add("imageap_attach");
        }

        if (!showFileBagFlex) {
            getView().setVisible(Boolean.FALSE, "filebag_flex");
        }

        //文件上传
        Control control1 = getControl("imageap_upload_file");
        // Upload-file keys are added whenever their controls exist on the form, regardless of the
        // group flags.
        if (control1 != null) {
            flexKeySet.add("imageap_upload_file");
        }

        //附件上传
        Control control2 = getControl("imageap_attach_file");
        if (control2 != null) {
            flexKeySet.add("imageap_attach_file");
        }

        String flexKey = String.join(",", flexKeySet);

        // An error is shown only when both the invoice and attachment groups are hidden; the
        // file-bag group plays no part in this check. The page still loads.
        if (!showAttachFlex && !showInvoiceFlex) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有采集发票和采集附件的权限，请先配置好权限后再进行采集!", "MobileIndexPlugin_2", "imc-rim-formplugin", new Object[0]));
        }
        return flexKey;
    }

    /**
     * Returns true only for a push of type updateSelected that carries a data object. For such a
     * push it saves each card invoice, selects the saved ids on the index page and closes the
     * frame view.
     */
    private Boolean dealWxCardPushData(String eventArgs) {
        JSONObject result = null;
        // Unparseable text is not an error here. Returning false makes customEvent refresh the
        // badges in websocket mode instead.
        try {
            result = JSON.parseObject(eventArgs);
        } catch (Exception ex) {
            return false;
        }
        if (null == result) {
            return false;
        }
        result.getString("resource");

        JSONObject data = result.getJSONObject("data");
        String type = result.getString("type");
        //确认选择微信卡包卡券
        if (null != data && "updateSelected".equals(type)) {
            JSONArray invoiceJSONArray = data.getJSONArray("invoiceData");
            WXCardOperateService operateService = new WXCardOperateService("imageap_wxcard", this);
            String indexPageId = (String) operateService.getCustomParams().get("indexPageId");
            // The WEIXIN business parameters for indexPageId are merged into each invoice before
            // saving, overwriting any keys the two share.
            JSONObject businessParam = FpzsMainService.getBusinessParam(indexPageId, CollectTypeEnum.WEIXIN.getCode());
            //保存新增发票
            Map<Long, BigDecimal> invoiceIdsMap = new HashMap<>(16);
            for (int i = 0; i < invoiceJSONArray.size(); i++) {
                JSONObject invoiceJson = invoiceJSONArray.getJSONObject(i);
                // A save service is chosen per invoiceType. Invoices with no matching service are
                // skipped without logging.
                InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                if (service != null) {
                    try {
                        //补录并保存数据
                        invoiceJson.putAll(businessParam);
                        InvoiceSaveResult saveResult = service.save(invoiceJson);
                        // Maps each saved main id to the invoice's totalAmount. If a main id
                        // repeats, only the last amount is kept.
                        invoiceIdsMap.put(BigDecimalUtil.transDecimal(saveResult.getMainId()).longValue(), invoiceJson.getBigDecimal("totalAmount"));
                    } catch (MsgException e) {
                        MobileIndexPlugin.logger.error("MobileIndexPlugin发票保存失败", e.getMessage());
                    }
                }
            }
            //选中并自动同步 新增的发票
            AbstractOperateService.addSelected(indexPageId, invoiceIdsMap, new ArrayList<>());
            operateService.refreshSelectedInfo("close");
            // The frame view whose id is kept in the page cache is closed. If the id is absent or
            // that view is no longer found, nothing happens.
            String framePageId = (String) this.getPageCache().get("frame_page_id");
            if (!StringUtils.isEmpty(framePageId)) {
                IFormView frameView = this.getView().getView(framePageId);
                if (frameView != null) {
                    frameView.close();
                }
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Shows the operating user's name and avatar and the organisation name. The user id comes from
     * OPERATE_USER_ID when it is positive. A value such as 0 falls back to the logged-in user from
     * the request context.
     */
    private void loadUserAndOrgInfo(Map<String, Object> param) {
        RequestContext requestContext = RequestContext.get();
        List<Long> userIds = new ArrayList<>(1);
        String userName = requestContext.getUserName();
        Long userId = BigDecimalUtil.transDecimal(param.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();

        if (userId <= 0L) {
            userId = Long.parseLong(requestContext.getUserId());
        }

        userIds.add(userId);
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
        // When no user info comes back, the request context's user name is kept and the avatar is
        // left unchanged.
        if (!CollectionUtils.isEmpty(userInfoList)) {
            Map<String, Object> userInfo = userInfoList.get(0);
            ILocaleString name = (ILocaleString) userInfo.get("name");
            if (name != null) {
                userName = name.getLocaleValue();
            } else {
                userName = "";
            }
            Image image = (Image) this.getControl("imageap");
            String picturefield = (String) userInfo.get("picturefield");
            String fileServerUrl = ConfigurationFactory.getGlobalConfiguration().getProperty("fileserver");
            if (picturefield != null) {
                // A relative picture path is prefixed with the fileserver global property; a value
                // starting with http is used as it is.
                if (!picturefield.startsWith("http")) {
                    image.setUrl(fileServerUrl + userInfo.get("picturefield"));
                } else {
                    image.setUrl(picturefield);
                }
            }
        }

        long orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
        // An orgId below 1, such as the default 0, falls back to the request context's
        // organisation.
        if (orgId < 1L) {
            orgId = RequestContext.get().getOrgId();
        }

        // The organisation is loaded from the bos_org cache by id. The returned map is keyed by
        // that same id and is read below.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(new Object[]{orgId}, "bos_org");

        Label username = (Label) this.getView().getControl("username");
        username.setText(userName);
        Label orgname = (Label) this.getView().getControl("orgname");
        DynamicObject org = orgMap.get(orgId);
        orgname.setText(org.getString("name"));
    }


    /**
     * For any non-empty appType except "0", marks the page for app auth. It then passes the appjs
     * script url from the rim_fpzs config, or a built-in default url when that is empty, to
     * customcontrolap_app with appType as urlType.
     */
    private void loadAppAuthCustonPlugin(String appType, Map<String, String> fpzsConfig) {
        if (StringUtils.isNotEmpty(appType) && !"0".equals(appType)) {
            this.getPageCache().put("checkAppAuth", appType);
            JSONObject authUploadParam = new JSONObject();
            String jsurl = fpzsConfig.get("appjs");
            if (StringUtils.isEmpty(jsurl)) {
                authUploadParam.put("url", "https://static.yunzhijia.com/public/js/qing/latest/qing.js");
            } else {
                authUploadParam.put("url", jsurl);
            }
            authUploadParam.put("urlType", appType);
            CustomControl authControlAp = (CustomControl) getControl("customcontrolap_app");
            authControlAp.setData(authUploadParam);
        }
    }


    private void loadUploadPlugin(Map<String, String> fpzsConfig, Map<String,
            Object> customParams, String flexKey) {
        CustomControl uploadCustomControlAp = (CustomControl) getControl("customcontrolap_upload");

        // Passes the assistant config, the page parameters and the comma-joined key list to
        // InvoiceAttachCaremaService, which sets up the upload control.
        InvoiceAttachCaremaService.loadPlugin(fpzsConfig, customParams, uploadCustomControlAp, flexKey);
    }


    //是否整组设置隐藏
    private Boolean initMobileFlex(JSONObject fpzsConfig, List<String> defaultConfigList, String flexType) {
        // Returns true when the whole group should be hidden. If the group switch (mobile_attach,
        // mobile_invoice or mobile_filebag_scan) fails its permission, it returns true at once and
        // leaves the buttons untouched. Otherwise each default button is shown or hidden by its
        // own permission. For example, results false, true, false give false. An unknown flexType
        // skips the switch check.
        String entityId = this.getView().getEntityId();
        // permMap gives the permission item for each config key. Each lookup pairs that item with
        // the configured show type against this form's entity.
        Map<String, String> permMap = FpzsConstant.createPermMap();
        Boolean allHide = Boolean.TRUE;
        if ("attach".equals(flexType)) {
            String attachShowType = fpzsConfig.getString("mobile_attach");
            Boolean attachShowFlag = FpzsMainService.getPermissionResult(attachShowType, permMap.get("mobile_attach"), entityId);
            if (!attachShowFlag) {
                return allHide;
            }
        }
        if ("invoice".equals(flexType)) {
            String invoiceShowType = fpzsConfig.getString("mobile_invoice");
            Boolean invoiceShowFlag = FpzsMainService.getPermissionResult(invoiceShowType, permMap.get("mobile_invoice"), entityId);
            if (!invoiceShowFlag) {
                return allHide;
            }
        }
        if ("filebag".equals(flexType)) {
            String fileBagShowType = fpzsConfig.getString("mobile_filebag_scan");
            Boolean fileBagShowFlag = FpzsMainService.getPermissionResult(fileBagShowType, permMap.get("mobile_filebag_scan"), entityId);
            if (!fileBagShowFlag) {
                return allHide;
            }
        }
        for (String defaultConfig : defaultConfigList) {
            String showType = fpzsConfig.getString(defaultConfig);
            Boolean showFlag = FpzsMainService.getPermissionResult(showType, permMap.get(defaultConfig), entityId);
            this.getView().setVisible(showFlag, defaultConfig);
            if (showFlag) {
                allHide = Boolean.FALSE;
            }
        }
        return allHide;
    }
}
