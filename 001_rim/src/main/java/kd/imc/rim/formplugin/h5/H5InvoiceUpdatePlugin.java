/*
 * Mobile form logic that shows a set of invoices one at a time. The user can page through them,
 * edit, delete, check and relay an invoice, preview its original file, and manage the attachments
 * bound to it. The invoice list, the current index, the list size and the current invoice are kept
 * as JSON strings in the page cache. initView writes them first; paging, the edit callback and the
 * delete confirmation then read and rewrite them, and showInvoiceFlex renders whichever invoice is
 * current. Button clicks go through click(), and results from child forms come back through
 * closedCallBack, keyed by action id. Changes are pushed to the parent page through its page cache
 * (notifyParentPage) and its view model (refreshParentViewAttachCnt).
 */
package kd.imc.rim.formplugin.h5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Besides being a form plugin, the class is also the cell click listener of the attachment card
 * entry, so clicks on rows of attach_entity reach cellClick.
 */
public class H5InvoiceUpdatePlugin extends AbstractFormPlugin implements CellClickListener {

    private static Log logger = LogFactory.getLog(H5InvoiceUpdatePlugin.class);
    /**
     * Key of the card entry that holds one row per attachment of the current invoice;
     * initAttachList empties it and refills it on each call, and the dealAttach methods address
     * its rows by index.
     */
    private static final String ATTACH_ENTITY = "attach_entity";
    /**
     * Used here only to delete invoices by serial number; checkInvoice creates its own instance
     * for checking.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();


    @Override
    public void registerListener(EventObject e) {
        // Every key here must match a case in click(), or the click is ignored by its default
        // branch; "more" is registered separately below.
        this.addClickListeners("edit_invoice", "del_invoice", "pre_page_flex", "next_page_flex", "show_more", "flex_invoice_class", "check_invoice", "relay_invoice","view_raw");// 注册按钮点击事件
        this.addItemClickListeners("flexpanelap4");
        super.addItemClickListeners("show_more");
        //注册客户端中行点击事件
        CardEntry cardEntry = this.getControl("attach_entity");
        // Routing row clicks here lets cellClick open the detail form for the attachment on the
        // entry's current row.
        cardEntry.addCellClickListener(this);


        // The attachment "more" button is not in the key list above, so it gets its own click
        // registration; click() sends it to dealAttachMore.
        Button moreButton = this.getControl("more");
        moreButton.addClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        //原生上传控件
        CustomControl customcontrol = this.getControl("customcontrolap");
        // Binds the native upload control to the add_attach element; finished uploads come back as
        // cameraUploadStart and cameraUpload custom events handled in customEvent.
        attachService.initH5AttachUpload(Boolean.FALSE, customcontrol,"add_attach");
        // Check and relay are hidden before initView runs, because initView only ever turns them
        // on, depending on the status of the first invoice.
        getView().setVisible(Boolean.FALSE, "check_invoice");
        getView().setVisible(Boolean.FALSE, "relay_invoice");

        initView();
    }


    /**
     * 客户端中行单击事件，查看文件详情
     *
     * @param cellClickEvent 事件对象
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        // Reads attachid without a row index, so the value comes from the card entry's current
        // row; the id is parsed from its string form.
        Long id = Long.parseLong(this.getModel().getValue("attachid").toString());
        showAttachDetail(id);
    }

    /**
     * 客户端中行双击事件
     *
     * @param event 事件对象
     */
    @Override
    public void cellDoubleClick(CellClickEvent event) {

    }

    @Override
    public void click(EventObject evt) {
        // The control key of the event source picks the action; keys not listed fall through to
        // the default branch and do nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "pre_page_flex":
                prePage();
                break;
            case "next_page_flex":
                nextPage();
                break;
            case "edit_invoice":
                showEditView();
                break;
            case "del_invoice":
                delInvoice();
                break;
            case "more":
                dealAttachMore();
                break;
            case "show_more":
                showMore();
                break;
            case "flex_invoice_class":
                // Opens the invoice class selector; closedCallBack handles the action id
                // select_class by passing the current invoice's mainId to InvoiceClassService.
                InvoiceClassService.getInstance().openSelect(this);
                break;
            case "check_invoice":
                checkInvoice();
                break;
            case "relay_invoice":
                relayInvoice();
                break;
            case "view_raw":
                viewRaw();
                break;
            default:
                break;
        }
    }

    /**
     * 预览查看原始发票
     */
    private void viewRaw() {
        // Works from the cached current invoice; when the cache entry is missing or empty, it only
        // shows a tip and previews nothing.
        String invoiceStr = this.getView().getPageCache().get("invoice");
        if (StringUtils.isEmpty(invoiceStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("发票数据丢失，请刷新页面",
                    "H5InvoiceUpdatePlugin_16",
                    "imc-rim-formplugin", new Object[]{}));
            return;
        }
        JSONObject invoice = JSONObject.parseObject(invoiceStr);

        String fileType = invoice.getString("fileType");
        String originalFileUrl = "";

        // fileType "2" previews the image at imageUrl, and only if its suffix passes qualify; any
        // other fileType, including a missing one, previews the PDF at pdfurl without a suffix
        // check. Example: an imageUrl ending in "inv.PNG" gives suffix "PNG", which qualify
        // lowercases and accepts.
        if ("2".equals(fileType)) {
            originalFileUrl = invoice.getString("imageUrl");
            String suffix = extractSuffix(originalFileUrl);
            if (!suffix.isEmpty()) {
                if(this.qualify(suffix)){
                    try {
                        this.previewImg(invoice);
                    } catch (IOException e) {
                        logger.info(e.getMessage(), e);
                        // An IOException from reading the file to hash it is logged and rethrown
                        // as MsgException code "0001", so the preview is abandoned instead of
                        // opening with a missing md5.
                        throw new MsgException("0001", ResManager.loadKDString("md5生成失败", "H5InvoiceUpdatePlugin_19",
                                "imc-rim-formplugin", new Object[]{}));
                    }

                }
                else{
                    this.getView().showTipNotification(ResManager.loadKDString("当前格式暂不支持预览",
                            "H5InvoiceUpdatePlugin_18",
                            "imc-rim-formplugin", new Object[]{}));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前格式暂不支持预览",
                        "H5InvoiceUpdatePlugin_18",
                        "imc-rim-formplugin", new Object[]{}));
            }
        }
        else{
            try {
                this.previewPdf(invoice);
            } catch (IOException e) {
                logger.info(e.getMessage(), e);
                throw new MsgException("0001", ResManager.loadKDString("md5生成失败", "H5InvoiceUpdatePlugin_19",
                        "imc-rim-formplugin", new Object[]{}));
            }
        }

    }

    /**
     * 发票图片预览
     *
     */

    private void previewImg(JSONObject invoice) throws IOException {
        // Builds the parameter map for previewAttachment from the image path: an attachment id
        // looked up by path, an MD5 of the stored content, and download and preview URLs under the
        // domain context.
        String domainContextUrl = UrlService.getDomainContextUrl();
        String imageUrl = invoice.getString("imageUrl");
        // File is used only to take the last path segment as the display name; for example,
        // "a/b/inv.jpg" gives "inv.jpg". Nothing is read from the local disk.
        File file = new File(imageUrl);
        String fileName = file.getName(); // 获取文件名

        QFilter billIdsFilter = new QFilter("ffileid", "=", imageUrl);
        // The fileId sent to the previewer is the id of the bos_attachment row whose ffileid
        // equals the stored image path.
        DynamicObject idObject = QueryServiceHelper.queryOne("bos_attachment", "id", billIdsFilter.toArray());
        String md5;
        // The stream comes from the attachment file service, not from the local file system.
        // Try-with-resources closes it once md5Hex has consumed the whole content.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(imageUrl)) {
            md5 = DigestUtils.md5Hex(in);
        }

        // The download URL is passed through encryptSession before it is placed in the map, both
        // as downloadUrl and as the only urlList entry.
        String downloadUrl = EncreptSessionUtils.encryptSession(domainContextUrl + "/attachment/download.do?path=" + imageUrl);

        //传递参数

        Map<String, Object> map = new HashMap<>();
        // The image previewer gets a one-element urlList holding the download URL; previewPdf
        // sends no urlList.
        String[] urlList = {downloadUrl};
        map.put("urlList", urlList);
        map.put("downloadUrl", downloadUrl);
        map.put("fileExt", extractSuffix(imageUrl));
        map.put("fileId", idObject.get("id"));
        map.put("fileName", fileName);//图像名称
        map.put("filesource", "1");
        map.put("previewType", UrlServiceUtils.getPreviewType());
        map.put("md5", md5);
        map.put("supportOnlinePreview",true);
        map.put("previewUrl",domainContextUrl + "/attachment/preview.do?path=" + imageUrl);
        logger.info("发票预览原图片文件的map：{}", map);
        this.getView().previewAttachment(map);
    }
    /**
     * 发票pdf预览
     *
     */
    private void previewPdf(JSONObject invoice) throws IOException {
        // Same steps as previewImg, but driven by pdfurl and without the urlList entry: attachment
        // id by path, MD5 of the stored content, then the session-encrypted download URL and the
        // preview URL.
        String domainContextUrl = UrlService.getDomainContextUrl();
        String pdfUrl = invoice.getString("pdfurl");
        File file = new File(pdfUrl);
        String fileName = file.getName(); // 获取文件名

        QFilter billIdsFilter = new QFilter("ffileid", "=", pdfUrl);
        DynamicObject idObject = QueryServiceHelper.queryOne("bos_attachment", "id", billIdsFilter.toArray());
        String md5;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(pdfUrl)) {
            md5 = DigestUtils.md5Hex(in);
        }

        String downloadUrl = EncreptSessionUtils.encryptSession(domainContextUrl + "/attachment/download.do?path=" + pdfUrl);
        //传递参数

        Map<String, Object> map = new HashMap<>();

        map.put("downloadUrl", downloadUrl);
        map.put("fileExt", extractSuffix(pdfUrl));
        map.put("fileId", idObject.get("id"));
        map.put("fileName", fileName);//文件名称
        map.put("filesource", "1");
        map.put("md5", md5);
        map.put("supportOnlinePreview",true);
        map.put("previewType",UrlServiceUtils.getPreviewType());
        map.put("previewUrl",domainContextUrl + "/attachment/preview.do?path=" + pdfUrl);
        logger.info("发票预览原PDF文件的map：{}", map);

        this.getView().previewAttachment(map);
    }

    /**
     * Returns the text after the last dot in the whole string, or "" when there is no dot.
     * Example: "x/inv.2024.pdf" gives "pdf", while "x.dir/inv" gives "dir/inv", because
     * directories are not stripped first.
     */
    private String extractSuffix(String url) {
        int lastIndex = url.lastIndexOf('.');
        if (lastIndex != -1) {
            return url.substring(lastIndex + 1);
        } else {
            return "";
        }
    }
    /**
     * Case-insensitive allow-list of image and PDF suffixes used by viewRaw. "JPEG" passes after
     * lowercasing; "gif" or "" fails, and the caller shows the unsupported-format tip.
     */
    private boolean qualify(String suffix){
        Set<String> stringSet = new HashSet<>();
        stringSet.add("jpg");
        stringSet.add("jpeg");
        stringSet.add("png");
        stringSet.add("pdf");
        stringSet.add("bmp");
        // 将字符串转换为小写
        String lowerCaseString = suffix.toLowerCase();

        // 检查小写字符串是否存在于集合中
       if (stringSet.contains(lowerCaseString)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 发票中转
     */
    private void relayInvoice() {
        // Opens the relay form for the cached current invoice, passing its mainId as a one-element
        // ids list; missing cache data only shows a tip.
        String invoiceStr = this.getView().getPageCache().get("invoice");
        if (StringUtils.isEmpty(invoiceStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("发票数据丢失，请刷新页面",
                    "H5InvoiceUpdatePlugin_16",
                    "imc-rim-formplugin", new Object[]{}));
            return;
        }
        JSONObject invoice = JSONObject.parseObject(invoiceStr);
        List<Long> ids = Lists.newArrayList();
        ids.add(invoice.getLong("mainId"));

        MobileFormShowParameter mfsp = new MobileFormShowParameter();
        mfsp.setShowTitle(false);
        mfsp.setShowClose(false);
        mfsp.setFormId("rim_inv_relay_mb");
        // With the invoiceRelay action id, closedCallBack closes this page whenever the relay form
        // returns any non-null data.
        mfsp.setCloseCallBack(new CloseCallBack(this, "invoiceRelay"));
        mfsp.getOpenStyle().setShowType(ShowType.Floating);
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(2);
        customParams.put("ids", ids);
        mfsp.setCustomParams(customParams);
        this.getView().showForm(mfsp);
    }

    /**
     * Calls the check service with the fields of the cached invoice and shows the outcome; a
     * successful check also closes this page.
     */
    private void checkInvoice() {
        String invoiceStr = this.getView().getPageCache().get("invoice");
        if(StringUtils.isEmpty(invoiceStr)){
            this.getView().showTipNotification(ResManager.loadKDString("发票数据丢失，请刷新页面",
                    "H5InvoiceUpdatePlugin_16",
                    "imc-rim-formplugin", new Object[]{}));
            return;
        }
        JSONObject invoice = JSONObject.parseObject(invoiceStr);
        String totalAmount = invoice.getString("totalAmount");
        String invoiceAmount = invoice.getString("invoiceAmount");
        String checkAmount;
        // For the used-car and the two electric invoice types the total amount is checked; other
        // types use invoiceAmount, falling back to totalAmount when it is empty. Example: an
        // ordinary type with invoiceAmount "" and totalAmount "113.00" is checked with 113.00.
        if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoice.getLong("invoiceType"))
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoice.getLong("invoiceType"))
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoice.getLong("invoiceType"))) {
            checkAmount = totalAmount;
        } else {
            checkAmount = StringUtils.isEmpty(invoiceAmount) ? totalAmount : invoiceAmount;
        }
        InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
        JSONObject resultMap;
        JSONObject businessParam = new JSONObject();
        // This business parameter is built locally for this call only; it is not the cached
        // parameter that getBusinessParam returns.
        businessParam.put("isSetUser", "1");
        resultMap = invoiceCollectService.checkInvoice(invoice.getString("invoiceCode"),
                invoice.getString("invoiceNo"), invoice.getLong("invoiceType"), invoice.getString("invoiceDate"),
                new BigDecimal(checkAmount), invoice.getString("checkCode"), businessParam);
        // errcode "0000" counts as success; any other code shows the service's description and
        // leaves the page open.
        if (!"0000".equals(resultMap.getString("errcode"))) {
            this.getView().showTipNotification(resultMap.getString("description"));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("查验成功", "H5InvoiceUpdatePlugin_17",
                    "imc-rim-formplugin", new Object[]{}));
            getView().close();
        }

    }


    /**
     * 关闭页面回调事件处理
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id matches the CloseCallBack created in showEditView. If the edit form
        // returns nothing, or returns data without an invoice, the list is left unchanged.
        if ("h5_eidtInvoice".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null == callBackData || null == callBackData.get("invoice")) {
                return;
            }
            // The invoice as it was before editing is kept so its serialNo can be compared with
            // the edited one and its uploadSeq carried over.
            JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
            JSONObject editInvoice = (JSONObject) callBackData.get("invoice");


            //发票查验
            Long mainId = editInvoice.getLong("mainId");
            // The edited invoice is replaced by a fresh verification result fetched by its mainId,
            // so the page shows server-side data and verify results, not just the form's output.
            editInvoice = VerifyUtil.verifyByMainIds(new HashMap<>(), Stream.of(mainId).collect(Collectors.toList()), true).getJSONObject(0);

            // The type is normalised to the code form that prePage, nextPage and confirmCallBack
            // pass to getAwsType when they hide the current panel.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(editInvoice.getString("invoiceType"));
            editInvoice.put("invoiceType", invoiceType);

            JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
            int index = Integer.parseInt(this.getView().getPageCache().get("index"));
            // The edited invoice takes the slot of the current index before any duplicates are
            // removed.
            invoiceArray.set(index, editInvoice);
            // 编辑发票后如果发票唯一键改变，需要移除同发票列表中其他相同发票
            if (!editInvoice.getString("serialNo").equals(invoice.getString("serialNo"))) {
                // Hides the panel of the old type so showInvoiceFlex can show the panel for the
                // edited type. The loop below then runs backwards, so removing an entry never
                // shifts entries it has not visited yet. Each removal before the current slot
                // moves index down by one. Example: [A,B,C] with index 2 edited to A's serialNo
                // removes slot 0, and index becomes 1.
                String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
                this.getView().setVisible(Boolean.FALSE, "invoice_" + awsInvoiceType);
                for (int invoiceIndex = invoiceArray.size() - 1; invoiceIndex >= 0; invoiceIndex--) {
                    JSONObject invoiceTemp = invoiceArray.getJSONObject(invoiceIndex);
                    if (index != invoiceIndex && editInvoice.getString("serialNo").equals(invoiceTemp.getString("serialNo"))) {
                        invoiceArray.remove(invoiceIndex);
                        if (invoiceIndex < index) {
                            index--;
                        }
                    }
                }
            }
            // 发票编辑后投递序号不变
            editInvoice.put("uploadSeq", invoice.getLong("uploadSeq"));

            // invoiceArray holds editInvoice by reference, so the uploadSeq put just above is
            // included when the array is serialised here; the cached size, invoice and index are
            // rewritten together so the paging methods stay consistent.
            this.getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            this.getView().getPageCache().put("size", invoiceArray.size() + "");
            this.getView().getPageCache().put("invoice", editInvoice.toJSONString());
            this.getView().getPageCache().put("index", index + "");
            // When removing duplicates leaves a single invoice, the paging buttons are hidden;
            // nothing here shows them again.
            if (invoiceArray.size() == 1) {
                this.getView().setVisible(Boolean.FALSE, "pre_page_flex");
                this.getView().setVisible(Boolean.FALSE, "next_page_flex");
            }
            showInvoiceFlex(editInvoice);
            notifyParentPage();
            Label pageLabelap = this.getControl("page_labelap");
            // The cached index is zero-based, so the label adds one; for example, index 1 of 3
            // shows "2/3".
            pageLabelap.setText(index + 1 + "/" + invoiceArray.size());
            this.getView().showTipNotification(ResManager.loadKDString("保存成功！",
                    "H5InvoiceUpdatePlugin_0",
                    "imc-rim-formplugin", new Object[]{}));
        } else if ("rim_h5_attach_operate".equals(closedCallBackEvent.getActionId()) || "rim_h5_attach_detail".equals(closedCallBackEvent.getActionId())) {
            // The attachment operate and detail forms share one handler; their return data is cast
            // to JSONObject and applied to the row given by its rowIndex.
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            dealAttachCallback(returnData);
            notifyParentPage();
        } else if ("select_class".equals(closedCallBackEvent.getActionId())) {
            JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
            // The class selection is applied to the invoice identified by the cached current
            // invoice's mainId; the progress bar callback follows it.
            InvoiceClassService.getInstance().selectCloseCallBack(this, closedCallBackEvent, invoice.getLong("mainId"));
            InvoiceClassService.getInstance().callBackProBar(this);
        }else if("invoiceRelay".equals(closedCallBackEvent.getActionId())){
            // Any non-null return from the relay form is treated as done, and this page closes.
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData != null){
                getView().close();
            }
        }
    }


    /**
     * 自定义事件，原生扫码返回的数据
     *
     * @param customEventArgs
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        // cameraUploadStart only turns on the loading overlay; every exit of the cameraUpload
        // branch below turns it off again.
        String eventArgs = customEventArgs.getEventArgs();
        if ("cameraUploadStart".equals(customEventArgs.getEventName())) {
            logger.info("发票上传附件信息-cameraUploadStart：" + eventArgs);
            setLoading(true);
        } else if ("cameraUpload".equals(customEventArgs.getEventName())) {
            logger.info("发票上传附件信息-cameraUpload：" + eventArgs);
            //发票关键字段缺失时不绑定附件
            JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
            // Attachments are linked by serialNo, so an invoice without one cannot take them;
            // loading is cleared before returning.
            if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
                this.getView().showTipNotification(ResManager.loadKDString("发票关键字段缺失，不支持绑定附件，请编辑补全",
                        "H5InvoiceUpdatePlugin_1",
                        "imc-rim-formplugin", new Object[]{}));
                setLoading(false);
                return;
            }
            String serialNo = invoice.getString("serialNo");
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray fileArray = uploadData.getJSONArray("fileArray");
            // Only entries with status "success" are saved; when saveAttach returns null or an
            // empty object, the file is skipped without linking it.
            for (int i = 0; i < fileArray.size(); i++) {
                JSONObject fileJson = fileArray.getJSONObject(i);
                if ("success".equals(fileJson.getString("status"))) {
                    String urlPath = fileJson.getString("url");
                    String originalFileName = fileJson.getString("name");
                    DynamicObject dynamicObject = FpzsAttachService.saveAttach(originalFileName, urlPath, this);
                    if (dynamicObject == null || ObjectUtils.isEmpty(dynamicObject)) {
                        continue;
                    }
                    String attachid = dynamicObject.getString("id");
                    //构建中间表
                    QFilter relationFilter = new QFilter("attach_id", "=", attachid)
                            .and("relation_id", "=", serialNo)
                            .and("relation_type", "=", "3");
                    // Looks for an existing link with this attachment id, relation_id equal to the
                    // invoice's serialNo and relation_type "3". A new link is saved only when none
                    // exists, so a repeated event does not create a duplicate link.
                    DynamicObject relationObject = QueryServiceHelper.queryOne("rim_attach_relation", "attach_id, relation_type", relationFilter.toArray());
                    if (ObjectUtils.isEmpty(relationObject)) {
                        relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                        relationObject.set("attach_id", attachid);
                        relationObject.set("relation_type", "3");
                        relationObject.set("relation_id", serialNo);
                        ImcSaveServiceHelper.save(relationObject);
                    }
                    // Runs once per saved file; when the parent asked for it, it toggles this
                    // attachment id in the parent row's id list and count.
                    refreshParentViewAttachCnt(Long.parseLong(attachid));
                }
            }
            // The attachment list is rebuilt from the relation table after all files are
            // processed, then the parent is told about the list and the overlay is hidden.
            initAttachList(serialNo);
            notifyParentPage();
            setLoading(false);
        }
    }

    private void initView() {
        // Starts from a clean slate: the message field is disabled and every invoice panel is
        // hidden before the first invoice is chosen.
        this.getView().setEnable(Boolean.FALSE, "inv_message");
        invisibleInvoiceFlex();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        logger.info("编辑预览界面发票数据初始化：" + customParams);
        Object parentPageId = customParams.get("parentPageId");
        Object invoices = customParams.get("invoices");
        Object serialNos = customParams.get("serialNos");
        Object mainIds = customParams.get("mainIds");
        //不支持选中的发票id
        String uncheckIds = customParams.get("uncheckIds") == null ? "" : customParams.get("uncheckIds").toString();
        //发票查验条件传递
        if (customParams.get("businessParam") != null) {
            // The caller's check parameters are cached under fpzs_param_cache, where
            // getBusinessParam reads them before it falls back to FpzsMainService.
            JSONObject businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            logger.info("parentBusinessParam:" + businessParam);
            getView().getPageCache().put("fpzs_param_cache", businessParam.toJSONString());
        }
        if (parentPageId != null) {
            // notifyParentPage needs this id to open the parent's page cache; without it, changes
            // are not pushed back.
            this.getView().getPageCache().put("parentPageId", parentPageId.toString());
        }
        JSONArray invoiceArray = null;
        // Source order: a ready invoices JSON wins, then serialNos verified as one string, then
        // mainIds. Example: mainIds "12, 34,," becomes [12, 34], because blank parts are dropped
        // and the rest trimmed; uncheckIds is split the same way and passed alongside.
        if (!ObjectUtils.isEmpty(invoices)) {
            invoiceArray = JSONObject.parseArray(invoices.toString());
        } else if (serialNos != null) {
            invoiceArray = VerifyUtil.verifyBySerialNos(new HashMap<>(), Stream.of(serialNos.toString()).collect(Collectors.toList()), true);
        } else if (mainIds != null) {
            invoiceArray = VerifyUtil.verifyByMainIds(new HashMap(), Arrays.asList(mainIds.toString().split(",")).stream().filter(StringUtils::isNotBlank).map((mainId) -> {
                return Long.parseLong(mainId.trim());
            }).collect(Collectors.toList()), Arrays.asList(uncheckIds.split(",")).stream().filter(StringUtils::isNotBlank).map((uncheckId) -> {
                return Long.parseLong(uncheckId.trim());
            }).collect(Collectors.toList()), true);
        }
        if (invoiceArray != null && invoiceArray.size() > 0) {
            // The list is sorted by uploadSeq only when it came from the invoices parameter and
            // its first element carries uploadSeq; the comparator then calls compareTo on every
            // element's uploadSeq.
            if (invoiceArray.size() > 1) {
                this.getView().setVisible(Boolean.TRUE, "pre_page_flex");
                this.getView().setVisible(Boolean.TRUE, "next_page_flex");
                //分页按上传序号排序
                if (!ObjectUtils.isEmpty(invoices)) {
                    if (invoiceArray.getJSONObject(0).getLong("uploadSeq") != null) {
                        invoiceArray.sort((o1, o2) -> {
                            return ((JSONObject) o1).getLong("uploadSeq").compareTo(((JSONObject) o2).getLong("uploadSeq"));
                        });
                    }
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, "pre_page_flex");
                this.getView().setVisible(Boolean.FALSE, "next_page_flex");
            }
            // The first invoice is shown first, and index "0" is cached to match it.
            JSONObject invoice = invoiceArray.getJSONObject(0);

            // Normalised before the invoice is cached, for the same reason as in the edit
            // callback.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            invoice.put("invoiceType", invoiceType);

            showInvoiceFlex(invoice);
            String checkStatus = invoice.getString("checkStatus");
            // Check and relay visibility is decided here from the first invoice only; paging to
            // other invoices does not change it.
            if ("2".equals(checkStatus)) {
                getView().setVisible(true, "check_invoice");
            }
            if ("1".equals(invoice.getString("expenseStatus"))) {
                getView().setVisible(true, "relay_invoice");
            }
            // These four cache entries are the shared state that paging, editing, deleting and the
            // attachment methods read back.
            this.getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            this.getView().getPageCache().put("index", "0");
            this.getView().getPageCache().put("size", invoiceArray.size() + "");
            this.getView().getPageCache().put("invoice", invoice.toJSONString());
            Label pageLabelap = this.getControl("page_labelap");
            pageLabelap.setText("1" + "/" + invoiceArray.size());
        } else {
            // With no invoices from any source, the page shows the empty upload prompt instead of
            // details.
            showInitFlex();
        }
    }

    /**
     * 展示更多发票详情
     */
    private void showMore() {
        // The show_more cache entry toggles between "1" (expanded) and "0". A missing entry counts
        // as collapsed, so the first click expands; showInvoiceInfo then reapplies field
        // visibility from the new state.
        String showMore = this.getView().getPageCache().get("show_more");
        Label labelap = this.getView().getControl("show_more_text");
        if (!StringUtils.isEmpty(showMore) && !"0".equals(showMore)) {
            this.getView().getPageCache().put("show_more", "0");
            labelap.setText(ResManager.loadKDString("展示更多",
                    "H5InvoiceUpdatePlugin_5",
                    "imc-rim-formplugin", new Object[]{}));
            getView().setVisible(Boolean.TRUE, "vector_down");
            getView().setVisible(Boolean.FALSE, "vector_up");
        } else {
            this.getView().getPageCache().put("show_more", "1");
            labelap.setText(ResManager.loadKDString("收起",
                    "H5InvoiceUpdatePlugin_4",
                    "imc-rim-formplugin", new Object[]{}));
            getView().setVisible(Boolean.FALSE, "vector_down");
            getView().setVisible(Boolean.TRUE, "vector_up");
        }
        showInvoiceInfo();
    }

    /**
     * 获取发票查验必须字段
     *
     * @return
     */
    private JSONObject getBusinessParam() {
        // Prefers the parameters cached by initView. Otherwise it asks FpzsMainService to cache
        // them for this plugin and reads the same key again, so the result depends on that call
        // having stored it.
        JSONObject businessParam = new JSONObject();
        if (getPageCache().get("fpzs_param_cache") != null) {
            businessParam = JSON.parseObject(getPageCache().get("fpzs_param_cache"));
        } else {
            FpzsMainService.cacheCustomParam(this);
            businessParam = JSON.parseObject(getPageCache().get("fpzs_param_cache"));
        }
        logger.info("businessParam:" + businessParam);
        return businessParam;
    }

    /**
     * 展示错误信息
     *
     * @param toast
     */
    private void showToastMessage(String toast, String verifyLevel) {
        // An empty toast hides the banner. A non-empty toast shows it with one colour pair when
        // verifyLevel is "2" and another for any other level, set through control metadata keys bc
        // and fc, then writes the text.
        if (StringUtils.isNotEmpty(toast)) {
            this.getView().setVisible(Boolean.TRUE, "inv_toast_flex");
            if (StringUtils.isNotEmpty(verifyLevel) && "2".equals(verifyLevel)) {
                Map<String, Object> flexFieldMap = new HashMap<>();
                flexFieldMap.put("bc", "#fffbf2");
                this.getView().updateControlMetadata("inv_toast_flex", flexFieldMap);

                Map<String, Object> labelapFieldMap = new HashMap<>();
                labelapFieldMap.put("fc", "#ff991c");
                this.getView().updateControlMetadata("inv_toast_labelap", labelapFieldMap);

                Label invToastLabelap = this.getControl("inv_toast_labelap");
                invToastLabelap.setText(toast);
            } else {
                Map<String, Object> flexFieldMap = new HashMap<>();
                flexFieldMap.put("bc", "#fff2f4");
                this.getView().updateControlMetadata("inv_toast_flex", flexFieldMap);

                Map<String, Object> labelapFieldMap = new HashMap<>();
                labelapFieldMap.put("fc", "#fb2623");
                this.getView().updateControlMetadata("inv_toast_labelap", labelapFieldMap);

                Label invToastLabelap = this.getControl("inv_toast_labelap");
                invToastLabelap.setText(toast);
            }

        } else {
            this.getView().setVisible(Boolean.FALSE, "inv_toast_flex");
        }
    }

    /**
     * 展示上一页
     */
    private void prePage() {
        // Does nothing when the list has one entry. Otherwise it hides the current type's panel
        // and steps back with wrap-around. Example: size 3 at index 0 moves to index 2 and the
        // label reads "3/3".
        int size = Integer.parseInt(this.getView().getPageCache().get("size"));
        if (size == 1) {
            return;
        }
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));

        this.getView().setVisible(Boolean.FALSE, "invoice_" + awsInvoiceType);

        int index = Integer.parseInt(this.getView().getPageCache().get("index"));
        JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
        int showIndex;
        if (index == 0) {
            showIndex = size - 1;
        } else {
            showIndex = index - 1;
        }
        invoice = invoiceArray.getJSONObject(showIndex);
        this.getView().getPageCache().put("invoice", invoice.toJSONString());
        this.getView().getPageCache().put("index", showIndex + "");
        showInvoiceFlex(invoice);
        Label pageLabelap = this.getControl("page_labelap");
        pageLabelap.setText(showIndex + 1 + "/" + invoiceArray.size());

    }

    /**
     * 展示下一页
     */
    private void nextPage() {
        // Mirror of prePage, wrapping from the last slot to the first. Example: size 3 at index 2
        // moves to index 0 and the label reads "1/3".
        int size = Integer.parseInt(this.getView().getPageCache().get("size"));
        if (size == 1) {
            return;
        }
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
        this.getView().setVisible(Boolean.FALSE, "invoice_" + awsInvoiceType);
        int index = Integer.parseInt(this.getView().getPageCache().get("index"));
        JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
        int showIndex;
        if (index == size - 1) {
            showIndex = 0;
        } else {
            showIndex = index + 1;
        }
        invoice = invoiceArray.getJSONObject(showIndex);
        this.getView().getPageCache().put("invoice", invoice.toJSONString());
        this.getView().getPageCache().put("index", showIndex + "");
        showInvoiceFlex(invoice);
        Label pageLabelap = this.getControl("page_labelap");
        pageLabelap.setText(showIndex + 1 + "/" + invoiceArray.size());

    }

    /**
     * 展示发票详情
     *
     * @param invoice
     */
    private void showInvoiceFlex(JSONObject invoice) {
        // Renders one invoice: its class, its toast, its type panel, its image, its field values,
        // field visibility, attachments, and the edit and delete controls, with form parameters
        // applied last.
        InvoiceClassService.getInstance().initInvoiceClass(invoice);
        InvoiceClassService.getInstance().setValueInvoiceClass(this, invoice);
        // Clears the banner first, so an invoice without a matching verify result does not keep
        // the previous invoice's message.
        showToastMessage(null, null);
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoiceType);
        this.getView().setVisible(Boolean.TRUE, "invoice_" + awsInvoiceType);

        String localUrl = "";
        // The image source prefers localUrl, then downloadUrl, and is "" when both are empty.
        if (StringUtils.isNotEmpty(invoice.getString("localUrl"))) {
            localUrl = invoice.getString("localUrl");
        } else if (StringUtils.isNotEmpty(invoice.getString("downloadUrl"))) {
            localUrl = invoice.getString("downloadUrl");
        }

        //展示图片
        showInvoiceImage(localUrl, StringUtils.defaultIfEmpty(invoice.getString("snapshotUrl"), ""), invoice.getString("rotationAngle"),
                invoice.getString("pixel"), invoice.getString("region"), invoice.getString("fileType"));
        // The message has no placeholder, so the invoice JSON passed here is not written into the
        // log text.
        logger.info("发票详情：", invoice.toJSONString());

        List<VerifyResultDto> resultList = new ArrayList<>(8);
        if (invoice.getJSONArray("verifyResult") != null) {
            // Every verify entry with configType check_status writes the banner, so when several
            // match, the last one stays shown. Only when verifyResult is absent does a missing
            // serialNo show the required-field message.
            resultList = JSON.parseArray(invoice.getJSONArray("verifyResult").toJSONString(), VerifyResultDto.class);
            if (resultList.size() > 0) {
                for (int resultIndex = 0; resultIndex < resultList.size(); resultIndex++) {
                    VerifyResultDto verifyResultDto = resultList.get(resultIndex);
                    if ("check_status".equals(verifyResultDto.getConfigType())) {
                        showToastMessage(verifyResultDto.getMsg(), verifyResultDto.getConfig());
                    }
                }
            }
        } else if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
            showToastMessage(ResManager.loadKDString("该发票必填字段缺失",
                    "H5InvoiceUpdatePlugin_6",
                    "imc-rim-formplugin", new Object[]{}), null);
        }
        this.getView().setVisible(Boolean.FALSE, "vector_up");
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        // The edit flag starts from the invoice's own status; an allowEdit form parameter of false
        // overrides it, whatever the invoice allows.
        Boolean editFlag = getEditAllowFlag(invoice);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null) {
            Object flag = customParams.get("allowEdit");
            if (flag != null && !(Boolean) flag) {
                editFlag = Boolean.FALSE;
            }
        }

        // Each map entry maps one invoice JSON key, or several comma-separated keys, to a control
        // key; entries whose control is not on this form are skipped.
        if (invoiceFieldMap != null) {
            this.getModel().setValue("invoicetype", invoiceType);
            List<String> amountField = InvoiceCollectField.getAmountField();
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())) {
                    Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), Boolean.FALSE);
                    // With several keys, each non-empty value is written to the same control in
                    // turn, so the last non-empty one wins. Example: key "a,b" with a="1" and
                    // b="2" leaves "2". Amount keys are first formatted to two decimals, and
                    // encrypted controls get the encrypted value.
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            String fieldValue = invoice.getString(valueKey);
                            if (StringUtils.isNotEmpty(fieldValue)) {
                                if (amountField.contains(valueKey)) {
                                    fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                                }
                                this.getModel().setValue(
                                        invoiceField.getValue(),
                                        encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                            }
                        }
                    } else {
                        // A single key writes its value even when it is empty, replacing whatever
                        // the previous invoice left in that control; only non-empty amount values
                        // are reformatted.
                        String fieldValue = invoice.getString(invoiceField.getKey());
                        if (StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())) {
                            fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
                        }
                        this.getModel().setValue(
                                invoiceField.getValue(), encrypt ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
                    }
                }
            }
        }
        // Visibility is applied after the values are set, using invoicetype just written to the
        // model.
        showInvoiceInfo();
        // Delete is shown for every invoice here, and hidden again below when allowDel is false.
        getView().setVisible(Boolean.TRUE, "del_flexpanelap");

        // A showAttach parameter of "0" hides the attachment area and returns before the edit
        // button, the allowInvoiceEdit cache and the addAttach and allowDel settings below are
        // applied.
        if (null != customParams) {
            String showAttach = (String) customParams.get("showAttach");
            if (StringUtils.isNotEmpty(showAttach) && "0".equals(showAttach)) {
                getView().setVisible(Boolean.FALSE, "attach_flex");
                return;
            }
        }

        List<Long> attachIds = new ArrayList<>(16);
        // Attachments are only listed and editable when the invoice has a serialNo, since links in
        // the relation table are keyed by it.
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            this.getView().setEnable(Boolean.TRUE, "flexpanelap11");
            this.getView().setEnable(Boolean.TRUE, "inv_attach");
            attachIds = initAttachList(invoice.getString("serialNo"));
        } else {
            this.getView().setEnable(Boolean.FALSE, "flexpanelap11");
            this.getView().setEnable(Boolean.FALSE, "inv_attach");
        }

        this.getView().setVisible(editFlag, "edit_invoice");

        // showEditView reads this cached flag to refuse editing; it is written again each time an
        // invoice is shown.
        getPageCache().put("allowInvoiceEdit", editFlag.toString());

        if (null != customParams) {
            // An addAttach parameter of false switches to read-only labels and hides the card
            // entry's per-row flex through metadata. With no attachments the whole attachment area
            // is hidden; otherwise only the add button is.
            if (customParams.get("addAttach") != null && !(Boolean) customParams.get("addAttach")) {
                getView().setVisible(Boolean.TRUE, "labelap11");
                getView().setVisible(Boolean.FALSE, "labelap1");
                Map<String, Object> showMore = new HashMap<>(1);
                showMore.put("vi", Boolean.FALSE);
                getView().updateControlMetadata("cardentryflexpanelap1", showMore);
                if (CollectionUtils.isEmpty(attachIds)) {
                    getView().setVisible(Boolean.FALSE, "flexpanelap11");
                    getView().setVisible(Boolean.FALSE, "attach_flex");
                } else {
                    getView().setVisible(Boolean.FALSE, "add_attach");
                }
            }

            if (customParams.get("allowDel") != null && !(Boolean) customParams.get("allowDel")) {
                getView().setVisible(Boolean.FALSE, "del_flexpanelap");
            }
        }
    }

    /**
     * 其它发票特殊处理
     *
     * @param invoiceType
     */
    private void setMust(Long invoiceType) {
        // Applies only to the other-invoice type. Config other_must "1" makes the invoice number
        // required, "2" makes both number and code required, and the default "0" changes nothing.
        if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String otherMust = ImcConfigUtil.getValue(configMap, "other_must", "0");
            if ("1".equals(otherMust)) {
                TextEdit invoiceNo = this.getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
            } else if ("2".equals(otherMust)) {
                TextEdit invoiceNo = this.getControl("invoiceno_11");
                invoiceNo.setMustInput(true);
                TextEdit invoiceCode = this.getControl("invoicecode_11");
                invoiceCode.setMustInput(true);
            }
        }
    }

    /**
     * Shows the leading fields of the invoice type or all of them, depending on the show_more
     * state; it needs invoicetype in the model and reports an error when it is empty.
     */
    private void showInvoiceInfo() {
        Object invoiceTypeObj = this.getModel().getValue("invoicetype");
        if (ObjectUtils.isEmpty(invoiceTypeObj)) {
            this.getView().showErrorNotification(ResManager.loadKDString("找不到发票类型",
                    "H5InvoiceUpdatePlugin_7",
                    "imc-rim-formplugin", new Object[]{}));
            return;
        }
        Long invoiceType = Long.parseLong(invoiceTypeObj.toString());
        Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
        if (invoiceFieldMap != null) {
            String showMore = this.getView().getPageCache().get("show_more");
            int showMoreCount = 0;
            // With four or fewer map entries, the toggle is hidden and the fields keep whatever
            // visibility they already had.
            if (invoiceFieldMap.size() <= 4) {
                this.getView().setVisible(Boolean.FALSE, "show_more");
                return;
            }
            // The count goes up once per JSON key, not once per control. Collapsed, a key is
            // visible only while the count is below 4. Example: entries "a", "b", "c,d" give
            // counts 1, 2, 3 and 4; the control for "c,d" is set visible, then hidden, so it ends
            // hidden.
            for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
                if (null != this.getControl(invoiceField.getValue())) {
                    if (invoiceField.getKey().contains(",")) {
                        String[] valueKeys = invoiceField.getKey().split(",");
                        for (String valueKey : valueKeys) {
                            showMoreCount++;
                            // && binds tighter than ||, so this reads "expanded, or still among
                            // the first three keys".
                            if (!StringUtils.isEmpty(showMore) && !"0".equals(showMore) || showMoreCount < 4) {
                                this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                            } else {
                                this.getView().setVisible(Boolean.FALSE, invoiceField.getValue());
                            }
                        }
                    } else {
                        showMoreCount++;
                        if (!StringUtils.isEmpty(showMore) && !"0".equals(showMore) || showMoreCount < 4) {
                            this.getView().setVisible(Boolean.TRUE, invoiceField.getValue());
                        } else {
                            this.getView().setVisible(Boolean.FALSE, invoiceField.getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * 进入编辑发票界面
     */
    private void showEditView() {
        // Only the cached string "false" blocks editing; a missing flag allows it.
        String allowInvoiceEdit = getPageCache().get("allowInvoiceEdit");
        if ("false".equals(allowInvoiceEdit)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前发票不允许进行编辑",
                    "H5InvoiceUpdatePlugin_8",
                    "imc-rim-formplugin", new Object[]{}));
            return;
        }

        // The edit form gets the raw cached invoice JSON and the check parameters, and it returns
        // through the h5_eidtInvoice callback.
        String invoice = this.getView().getPageCache().get("invoice");
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("invoice", invoice);
        customParams.put("businessParam", getBusinessParam());
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_h5_inv_edit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "h5_eidtInvoice");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 展示删除发票弹窗
     */
    private void delInvoice() {
        // The custom labels are keyed by the Yes and No result values, so they apply to the YesNo
        // buttons of the confirm below.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消",
                "H5InvoiceUpdatePlugin_9",
                "imc-rim-formplugin", new Object[]{}));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认",
                "H5InvoiceUpdatePlugin_10",
                "imc-rim-formplugin", new Object[]{}));
        this.getView().showConfirm(ResManager.loadKDString("删除后数据将无法恢复，是否确认删除？",
                "H5InvoiceUpdatePlugin_11",
                "imc-rim-formplugin", new Object[]{}), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener("delCallBack"), btnNameMaps);
    }

    /**
     * 确认删除发票
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only when Yes was chosen on the dialog opened by delInvoice; any other confirm
        // result or callback id is ignored here.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && "delCallBack".equals(callBackId)) {
            JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
            // The server-side delete runs only for invoices with a serialNo; a failed delete shows
            // a tip, but the invoice is still removed from the list below.
            if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                //删除发票信息
                extracted(invoice.getString("serialNo"));
            }
            // The panel of the deleted invoice's type is hidden before the next invoice is shown.
            String awsInvoiceType = InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType"));
            this.getView().setVisible(Boolean.FALSE, "invoice_" + awsInvoiceType);
            JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
            int index = Integer.parseInt(this.getView().getPageCache().get("index"));
            invoiceArray.remove(index);
            this.getView().getPageCache().put("invoiceArray", invoiceArray.toJSONString());
            this.getView().getPageCache().put("size", invoiceArray.size() + "");
            // When the last invoice is gone, the parent receives the empty array and its own row
            // parameter, and this page closes.
            if (invoiceArray.size() == 0) {
                Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("invoices", invoiceArray.toJSONString());
                customParams.put("row", parentCustomParams.get("row"));
                getView().returnDataToParent(customParams);
                getView().close();
            } else {
                // The parent is notified with the shortened list, and display always restarts at
                // the first invoice, not the neighbour of the deleted one.
                notifyParentPage();
                invoice = invoiceArray.getJSONObject(0);
                if (invoiceArray.size() == 1) {
                    this.getView().setVisible(Boolean.FALSE, "pre_page_flex");
                    this.getView().setVisible(Boolean.FALSE, "next_page_flex");
                }
                this.getView().getPageCache().put("index", "0");
                this.getView().getPageCache().put("invoice", invoice.toJSONString());
                showInvoiceFlex(invoice);
                Label pageLabelap = this.getControl("page_labelap");
                pageLabelap.setText(1 + "/" + invoiceArray.size());
            }
        }
    }

    /**
     * 隐藏所有发票flex
     */
    private void invisibleInvoiceFlex() {
        // Hides each per-type invoice panel named here, disables the attachment areas and hides
        // the empty prompt, so that showInvoiceFlex or showInitFlex can then turn on exactly what
        // they need.
        this.getView().setVisible(Boolean.FALSE, "invoice_1");
        this.getView().setVisible(Boolean.FALSE, "invoice_2");
        this.getView().setVisible(Boolean.FALSE, "invoice_3");
        this.getView().setVisible(Boolean.FALSE, "invoice_4");
        this.getView().setVisible(Boolean.FALSE, "invoice_5");
        this.getView().setVisible(Boolean.FALSE, "invoice_15");
        this.getView().setVisible(Boolean.FALSE, "invoice_12");
        this.getView().setVisible(Boolean.FALSE, "invoice_13");
        this.getView().setVisible(Boolean.FALSE, "invoice_7");
        this.getView().setVisible(Boolean.FALSE, "invoice_23");
        this.getView().setVisible(Boolean.FALSE, "invoice_9");
        this.getView().setVisible(Boolean.FALSE, "invoice_10");
        this.getView().setVisible(Boolean.FALSE, "invoice_16");
        this.getView().setVisible(Boolean.FALSE, "invoice_20");
        this.getView().setVisible(Boolean.FALSE, "invoice_8");
        this.getView().setVisible(Boolean.FALSE, "invoice_14");
        this.getView().setVisible(Boolean.FALSE, "invoice_17");
        this.getView().setVisible(Boolean.FALSE, "invoice_11");
        this.getView().setVisible(Boolean.FALSE, "invoice_19");
        this.getView().setVisible(Boolean.FALSE, "invoice_21");
        this.getView().setVisible(Boolean.FALSE, "invoice_24");
        this.getView().setVisible(Boolean.FALSE, "invoice_25");
        this.getView().setVisible(Boolean.FALSE, "invoice_26");
        this.getView().setVisible(Boolean.FALSE, "invoice_27");
        this.getView().setVisible(Boolean.FALSE, "invoice_30");
        this.getView().setEnable(Boolean.FALSE, "flexpanelap11");
        this.getView().setEnable(Boolean.FALSE, "inv_attach");
        this.getView().setVisible(Boolean.FALSE, "init_flex");
    }

    /**
     * 发票删除
     *
     * @param serialNo
     */
    private void extracted(String serialNo) {
        // Delegates deletion to the collect service by serialNo; only a false result is reported,
        // as a tip.
        boolean delResult = invoiceCollectService.delInvoice(serialNo);
        if (!delResult) {
            this.getView().showTipNotification(ResManager.loadKDString("删除失败!",
                    "H5InvoiceUpdatePlugin_12",
                    "imc-rim-formplugin", new Object[]{}), 3000);
        }
    }


    /**
     * 无发票时展示初始页面
     */
    private void showInitFlex() {
        // Hides the detail, image, attachment and action areas and shows only the upload prompt,
        // for when there are no invoices to show.
        this.getView().setVisible(Boolean.FALSE, "inv_image_flex");
        this.getView().setVisible(Boolean.FALSE, "inv_toast_flex");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
        this.getView().setVisible(Boolean.FALSE, "inv_message");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
        this.getView().setVisible(Boolean.FALSE, "inv_attach");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap");
        //页面提示无发票，上传发票
        this.getView().setVisible(Boolean.TRUE, "init_flex");
        this.getView().setVisible(Boolean.FALSE, "del_flexpanelap");
        this.getView().setVisible(Boolean.FALSE, "show_more");
    }

    /**
     * Clears the card entry first, so each call rebuilds it. Returns null when no relation rows
     * exist; otherwise it returns the ids of attachments that also have an rim_attach record.
     */
    private List<Long> initAttachList(String serialNo) {
        getModel().deleteEntryData(ATTACH_ENTITY);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String relationType = null;
        QFilter relationFilter;
        // A relationType form parameter changes which links are listed; without one, relation_type
        // "3" is used, the same value customEvent writes.
        if (!CollectionUtils.isEmpty(customParams)) {
            relationType = (String) customParams.get("relationType");
        }
        if (StringUtils.isEmpty(relationType)) {
            relationFilter = new QFilter("relation_id", "=", serialNo).and("relation_type", "=", "3");
        } else {
            relationFilter = new QFilter("relation_id", "=", serialNo).and("relation_type", "=", relationType);
        }
        DynamicObjectCollection query = QueryServiceHelper.query("rim_attach_relation", "attach_id", relationFilter.toArray());
        if (query.isEmpty()) {
            return null;
        }
        List<Long> attachIds = new ArrayList<>(query.size());
        for (DynamicObject object : query) {
            if (ObjectUtils.isEmpty(object)) {
                continue;
            }
            Long attachId = object.getLong("attach_id");
            if (ObjectUtils.isEmpty(attachId)) {
                continue;
            }
            // Each linked id is looked up on its own in rim_attach; ids whose record is missing
            // are left out of both the rows and the returned list.
            QFilter filter = new QFilter("id", "=", attachId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_attach",
                    "id, attach_url, attach_name, attach_type, snapshot_url, icon_url, create_time, remark", filter.toArray());
            if (ObjectUtils.isEmpty(dynamicObject)) {
                continue;
            }
            attachIds.add(attachId);
            int rowIndex = getModel().createNewEntryRow(ATTACH_ENTITY);
            getModel().setValue("attachid", attachId, rowIndex);
            getModel().setValue("attach_url", dynamicObject.getString("attach_url"), rowIndex);
            getModel().setValue("attach_name", dynamicObject.getString("attach_name"), rowIndex);
            getModel().setValue("create_time", dynamicObject.getDate("create_time"), rowIndex);
            getModel().setValue("remark", dynamicObject.getString("remark"), rowIndex);
            // The image column gets the full preview icon URL built by FpzsAttachService from the
            // attachment record.
            String url = FpzsAttachService.getPreviewIconFullUrl(dynamicObject);
            getModel().setValue("attach_image", url, rowIndex);
        }
        return attachIds;
    }

    /**
     * 附件操作逻辑
     */
    private void dealAttachMore() {
        // Opens the attachment operation form for the current card row. Its rowIndex travels to
        // the child and back in the return data, so dealAttachCallback can edit or delete the same
        // row.
        MobileFormShowParameter moreForm = new MobileFormShowParameter();
        moreForm.setFormId("rim_h5_attach_operate");
        moreForm.getOpenStyle().setShowType(ShowType.Modal);
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        Long id = Long.parseLong(this.getModel().getValue("attachid").toString());
        Map<String, Object> customerParam = new HashMap<>(3);
        customerParam.put("attachId", id);
        customerParam.put("serialNo", invoice.getString("serialNo"));
        customerParam.put("rowIndex", this.getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
        //设置公共参数
        H5PluginService.setCommonParam(customerParam, this.getBusinessParam());
        // The action id must match the rim_h5_attach_operate branch in closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_operate");
        moreForm.setCloseCallBack(closeCallBack);

        moreForm.setCustomParams(customerParam);
        this.getView().showForm(moreForm);
    }

    private void dealAttachCallback(JSONObject returnData) {
        // Empty return data or a missing type means the child made no change; getInteger is
        // unboxed into an int, so rowIndex must be present.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        String operateType = returnData.getString("type");
        if (StringUtils.isEmpty(operateType)) {
            return;
        }
        int rowIndex = returnData.getInteger("rowIndex");
        switch (operateType) {
            case "delete":
                // The id is read before the row is deleted, since the row and its value are gone
                // afterwards. It is then passed to refreshParentViewAttachCnt, where it is toggled
                // in the parent row's id list.
                Long attachId = Long.parseLong(this.getView().getModel().getValue("attachid", rowIndex).toString());
                //删除一行
                this.getView().getModel().deleteEntryRow(ATTACH_ENTITY, rowIndex);
                refreshParentViewAttachCnt(attachId);
                getView().showSuccessNotification(ResManager.loadKDString("附件删除成功",
                        "H5InvoiceUpdatePlugin_13",
                        "imc-rim-formplugin", new Object[]{}));
                break;
            // Only the name and remark shown in the row are updated from the returned values.
            case "edit":
                String attachName = returnData.getString("attach_name");
                String remark = returnData.getString("remark");
                this.getView().getModel().setValue("attach_name", attachName, rowIndex);
                this.getView().getModel().setValue("remark", remark, rowIndex);
                break;
            case "cancel":
                break;
            default:
                // A type other than delete, edit or cancel is reported as unsupported and changes
                // nothing.
                this.getView().showErrorNotification(ResManager.loadKDString("不支持的附件操作类型",
                        "H5InvoiceUpdatePlugin_14",
                        "imc-rim-formplugin", new Object[]{}));
                break;
        }
    }

    /**
     * Opens the floating detail form for one attachment, with its id, the invoice serialNo, the
     * current row index and the common parameters.
     */
    private void showAttachDetail(final Long id) {
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        showAttachEditForm.setFormId("rim_h5_attach_detail");
        JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoice"));
        showAttachEditForm.getOpenStyle().setShowType(ShowType.Floating);
        JSONObject customerParam = new JSONObject();
        customerParam.put("id", id);
        customerParam.put("serialNo", invoice.getString("serialNo"));
        customerParam.put("rowIndex", this.getModel().getEntryCurrentRowIndex(ATTACH_ENTITY));
        Map<String, Object> ParentCustomParams = this.getView().getFormShowParameter().getCustomParams();
        H5PluginService.setCommonParam(customerParam, this.getBusinessParam());
        // allowEditAttach is forwarded as allowEdit only when the form was opened with a non-empty
        // value for it.
        if(!CollectionUtils.isEmpty(ParentCustomParams)&&!ObjectUtils.isEmpty(ParentCustomParams.get("allowEditAttach"))){
            customerParam.put("allowEdit",ParentCustomParams.get("allowEditAttach"));
        }

        showAttachEditForm.setCustomParams(customerParam);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_detail");
        showAttachEditForm.setCloseCallBack(closeCallBack);

        this.getView().showForm(showAttachEditForm);
    }

    /**
     * Writes notifyData, holding the parent's row number and the whole current invoice array, into
     * the parent's page cache. Example: row "2" and two invoices give
     * {"row":2,"invoiceArray":[...]}. It runs only when a parentPageId was cached and a row
     * parameter exists.
     */
    private void notifyParentPage() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (getView().getPageCache().get("parentPageId") != null && customParams != null && customParams.get("row") != null) {
            IPageCache cache = new PageCache(getView().getPageCache().get("parentPageId"));
            JSONArray invoiceArray = JSON.parseArray(this.getView().getPageCache().get("invoiceArray"));
            int row = Integer.parseInt(customParams.get("row").toString());

            JSONObject notifyData = new JSONObject();
            notifyData.put("row", row);
            notifyData.put("invoiceArray", invoiceArray);

            cache.put("notifyData", notifyData.toJSONString());
        }
    }

    /**
     * 是否允许编辑发票
     *
     * @param invoice
     * @return
     */
    private Boolean getEditAllowFlag(JSONObject invoice) {
        // The rules are checked in order. A non-empty expenseStatus other than "1" forbids
        // editing. Otherwise non-VAT types are editable, and VAT types only with a non-empty
        // checkStatus other than "1". Example: VAT with checkStatus "1" gives false; with "2" it
        // gives true.
        Boolean editAllowFlag = Boolean.FALSE;
        if (StringUtils.isNotEmpty(invoice.getString("expenseStatus")) && !"1".equals(invoice.getString("expenseStatus"))) {
            editAllowFlag = Boolean.FALSE;
        } else if (!InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))) {
            editAllowFlag = Boolean.TRUE;
        } else if (InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))
                && StringUtils.isNotEmpty(invoice.getString("checkStatus")) && !"1".equals(invoice.getString("checkStatus"))) {
            editAllowFlag = Boolean.TRUE;
        }
        return editAllowFlag;
    }

    /**
     * 展示发票图片
     *
     * @param localUrl
     * @param snapshotUrl
     */
    private void showInvoiceImage(String localUrl, String snapshotUrl, String rotateDeg, String pixel, String region, String fileType) {
        List<Map<String, Object>> urlList = new ArrayList<>();
        HashMap<String, Object> urlMap = new HashMap<>();
        // Config invoice_view_type "1" switches both URLs and the relative prefix to the preview
        // endpoint; the default "0" uses the download endpoint.
        String attachmentType = "attachment/download.do?path=";
        Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
        String invoiceViewType = (String) StringUtils.defaultIfEmpty(fpzsConfig.get("invoice_view_type"), "0");
        String baseUrl = H5PluginService.getBaseUrl(getView());
        if ("1".equals(invoiceViewType)) {
            attachmentType = "attachment/preview.do?path=";
            localUrl = UrlServiceUtils.getPreviewUrl(localUrl, baseUrl);
            snapshotUrl = UrlServiceUtils.getPreviewUrl(snapshotUrl, baseUrl);
        } else {
            localUrl = UrlServiceUtils.getDownloadUrl(localUrl, baseUrl);
            snapshotUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl, baseUrl);
        }

        // A URL containing "http" is used as it stands; a non-empty relative path is prefixed with
        // the attachment endpoint through getCsPath, and an empty one stays "".
        if (snapshotUrl.contains("http")) {
            urlMap.put("snapshotUrl", snapshotUrl);
        } else {
            if (StringUtils.isNotEmpty(snapshotUrl)) {
                snapshotUrl = UrlServiceUtils.getCsPath(attachmentType + snapshotUrl);
            }
            urlMap.put("snapshotUrl", snapshotUrl);
        }
        if (localUrl.contains("http")) {
            urlMap.put("localUrl", localUrl);
        } else {
            if (StringUtils.isNotEmpty(localUrl)) {
                localUrl = UrlServiceUtils.getCsPath(attachmentType + localUrl);
            }
            urlMap.put("localUrl", localUrl);
        }
        // Rotation, pixel, region and file type are passed through unchanged for the client-side
        // viewer to display the image.
        urlMap.put("rotateDeg", rotateDeg);
        urlMap.put("pixel", pixel);
        urlMap.put("region", region);
        urlMap.put("fileType", fileType);

        urlList.add(urlMap);
        CustomControl customcontrol = this.getControl("viewinvoice_custom");


        JSONObject map = new JSONObject();
        map.put("pageId", getView().getPageId());
        map.put("list", urlList);
        map.put("flexKey", "#invoice_file_show");
        map.put("displayFlag", "cuteImage");
        // The timestamp makes each payload differ from the previous one, even when the same
        // invoice is shown again.
        map.put("time", System.currentTimeMillis());
        ScannerService.addCustomParam(map, "viewinvoice");
        customcontrol.setData(map);
    }



    /**
     * 设置加载页面
     *
     * @param visible
     */
    private void setLoading(boolean visible) {
        // Sends the overlay target div and the on or off flag to the dialog custom control.
        CustomControl customControlAp = this.getControl("dialog_customcontrolap");
        JSONObject cameraUploadParam = new JSONObject();
        cameraUploadParam.put("divId", "flexpanelap6");
        cameraUploadParam.put("operator", visible);
        customControlAp.setData(cameraUploadParam);
    }

    /**
     * Updates the parent's row for this invoice after an attachment is added or removed: the id
     * list, the count, the label, and the selection state when that row is selected.
     */
    private void refreshParentViewAttachCnt(Long attachId) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Runs only when the parent passed freshAttachNum as true. The row index and the names of
        // the parent's id and count fields also come from the form parameters.
        if (ObjectUtils.isEmpty(customParams.get("freshAttachNum")) || !(boolean) customParams.get("freshAttachNum")) {
            return;
        }
        List<Long> invAttachIdsTemp = Lists.newArrayList(attachId);
        // 刷新发票上附件数量
        int row = (int) customParams.get("row");
        String attachIdFiled = (String) customParams.get("attach_ids");
        IFormView parentView = getView().getParentView();
        DynamicObject dynamicObject = parentView.getModel().getEntryRowEntity("entryentity", row);
        String attachIds1 = dynamicObject.getString(attachIdFiled);
        // Toggles the id in the comma list: present means remove, absent means add. A blank field
        // gives just this id. Example: "11,12" with 12 gives "11" and count 1; with 13 it gives
        // "11,12,13" and count 3. Passing a Long to remove removes the element, not an index.
        if (StringUtils.isNotBlank(attachIds1)) {
            invAttachIdsTemp = Arrays.stream(StringUtils.split(attachIds1, ","))
                    .map(invAttachId -> Long.parseLong(invAttachId)).collect(Collectors.toList());
            if (invAttachIdsTemp.contains(attachId)) {
                invAttachIdsTemp.remove(attachId);
            } else {
                invAttachIdsTemp.add(attachId);
            }
        }

        String attachCntFiled = (String) customParams.get("inv_attach_cnt");
        parentView.getModel().setValue(attachIdFiled, StringUtils.join(invAttachIdsTemp.toArray(), ","), row);
        parentView.getModel().setValue(attachCntFiled, invAttachIdsTemp.size(), row);
        // 附件标签和数量
        CardEntry cardEntry = (CardEntry) parentView.getControl("entryentity");
        // The attachment label on the parent row is shown only while the row has at least one
        // attachment.
        if (invAttachIdsTemp.size() > 0) {
            cardEntry.setChildVisible(true, row, new String[]{"inv_attach_label"});
        } else {
            cardEntry.setChildVisible(false, row, new String[]{"inv_attach_label"});
        }
        // If the row is not selected in the parent card entry, only the field changes are sent to
        // the parent view; the selection state is left alone.
        if (!ArrayUtils.contains(cardEntry.getSelectRows(), row)) {
            // 不在选中行刷新视图
            getView().sendFormAction(parentView);
            return;
        }
        // 刷新父页面的已选框的状态
        String cacheValue1 = (String) parentView.getPageCache().get("attachIds");
        // Without an attachIds cache on the parent, the selection is toggled through
        // AbstractOperateService on indexPageId, checked against the attachIds list passed in when
        // this form was opened.
        if (StringUtils.isBlank(cacheValue1)) {
            // 父页面无已选附件缓存时
            String indexPageId = (String) customParams.get("indexPageId");
            List<Long> attachIds = (List<Long>) customParams.get("attachIds");
            if (attachIds.contains(attachId)) {
                AbstractOperateService.deleteSelected(indexPageId, null, Collections.singletonList(attachId));
            } else {
                AbstractOperateService.addSelected(indexPageId, null, Collections.singletonList(attachId));
            }
            // 刷新父页面附件操作的按钮状态
            getView().sendFormAction(parentView);
            return;
        }
        // Otherwise the parent's cached selection is parsed, the id toggled, and the cache
        // rewritten; both labels then show the new selected count.
        List<Long> attachIds = (List<Long>) JSON.parseObject(cacheValue1, List.class);
        if (attachIds.contains(attachId)) {
            attachIds.remove(attachId);
        } else {
            attachIds.add(attachId);
        }
        parentView.getPageCache().remove("attachIds");
        parentView.getPageCache().put("attachIds", JSON.toJSONString(attachIds));
        Label labelap = (Label) parentView.getControl("labelap2");
        Label labelap4 = (Label) parentView.getControl("labelap5");
        if (labelap != null) {
            labelap.setText(String.format(ResManager.loadKDString("元，%s张附件",
                    "H5InvoiceUpdatePlugin_15",
                    "imc-rim-formplugin", new Object[]{}), attachIds.size()));
        }
        if (labelap4 != null) {
            labelap4.setText(String.format(ResManager.loadKDString("元，%s张附件",
                    "H5InvoiceUpdatePlugin_15",
                    "imc-rim-formplugin", new Object[]{}), attachIds.size()));
        }
        // attach_selected_cnt is set only when the parent's data entity type has that property.
        if (parentView.getModel().getDataEntity(true).getDynamicObjectType().getProperty("attach_selected_cnt") != null) {
            parentView.getModel().setValue("attach_selected_cnt", attachIds.size());
        }
        // 刷新父页面附件操作的按钮状态
        getView().sendFormAction(parentView);
    }
}
