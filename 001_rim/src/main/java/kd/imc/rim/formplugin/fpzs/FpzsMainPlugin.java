package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyStatisticsService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.service.InvoiceAutoFillBillService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.OpenCloseCallBackUrlUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Registers itself as the row-click, upload and tab-select listener in initialize and
 * registerListener, so those callbacks for the grids, buttons, toolbar and the "tabap" tab all
 * arrive at this one instance alongside the form events it overrides.
 */
public class FpzsMainPlugin extends LicenseFormPlugin implements RowClickEventListener, UploadListener,
		TabSelectListener {

	private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);
	/**
	 * Holds the request trace ids that have already triggered scannerProcess("upload"), so several
	 * uploadfile_upload events in one request refresh progress only once. The map is created on
	 * first use and is cleared once it holds more than one id.
	 */
	private Map<String, String> traceMap;
	/**
	 * 模板文件夹
	 */
	private static final String TEMPLATE_DIR = "templates";

	/**
	 * 模板名称
	 */
	private static final String TEMPLATE_NAME = "发票查验模板.xlsx";

	/**
	 * pdf图标名称
	 */
	private static final String ATTACH_PDF_ICON_NAME = "fpy_icon_pdf.png";

	/**
	 * pdf图标URL
	 */
	private static final String ATTACH_PDF_ICON_URL = "/rim/attach/" + ATTACH_PDF_ICON_NAME;

	/**
	 * 操作选项
	 */
	private static final String OPERATE_ENTRY = "operate_entry";

	/**
	 * 操作选项
	 */
	private static final String OPERATE_ENTRY1 = "operate_entry1";

	/**
	 * 附件操作选项
	 */
	private static final String OPERATE_ENTRY_ATTACH = "operate_entry_attach";

	/**
	 * 操作类型
	 */
	private static final String OPERATE_TYPE = "operate_type";

	/**
	 * 功能介绍容器
	 */
	private static final String FLEX_INIT = "flex_init";

	/**
	 * 发票列表容器
	 */
	private static final String ALL_INVOICE = "all_invoice";

	/**
	 * 抬头可导入发票
	 */
	private static final String ADVCONAP_IMPORT = "advconap_import";

	/**
	 * 抬头非可导入发票
	 */
	private static final String ADVCONAP_ERROR = "advconap_error";

	/**
	 * 附件列表容器
	 */
	private static final String ATTACH_PANNEL = "attach_panel";

	/**
	 * 附件抬头
	 */
	private static final String ADVCONAP_ATTACH = "advconap_attach";

	/**
	 * 附件列表
	 */
	private static final String ATTACH_GRID_ENTRY = "attach_grid_entry";

	/**
	 * 附件卡片
	 */
	private static final String ATTACH_CARD_ENTRY = "attach_card_entry";

	/**
	 * 发票工具栏
	 */
	private static final String TOOLBARAP_IMPORT = "toolbarap_import";

	/**
	 * 发票工具栏
	 */
	private static final String TOOLBARAP_ERROR = "toolbarap_error";

	/**
	 * 附件工具栏
	 */
	private static final String TOOLBARAP_ATTACH = "toolbarap_attach";

	/**
	 * 删除可导入发票
	 */
	private static final String DELETE_IMPORT = "del_import";

	/**
	 * 修改分类
	 */
	private static final String EDIT_CLASS = "edit_class";

	/**
	 * 删除不可导入发票
	 */
	private static final String DELETE_ERROR = "del_error";

	/**
	 * 删除附件项
	 */
	private static final String DELETE_ATTACH = "del_attach";

	/**
	 * 清空可导入发票
	 */
	private static final String CLEAR_IMPORT = "clear_import";

	/**
	 * 清空不可导入发票
	 */
	private static final String CLEAR_ERROR = "clear_error";

	/**
	 * 清空附件
	 */
	private static final String CLEAR_ATTACH = "clear_attach";

	/**
	 * 选择附件类型按钮
	 */
	private static final String CHOOSE_ATTACH_TYPE = "choose_attach_type";

	/**
	 * 新增附件
	 */
	private static final String ADD_ATTACH = "add_attach";

	/**
	 * 可导入发票上传附件按钮
	 */
	private static final String UPLOAD_INVOICE_ATTACH = "upload_invoice_attach";

	/**
	 * 不可导入发票上传附件
	 */
	private static final String UPLOAD_INVOICE_ATTACH2 = "upload_invoice_attach2";

	/**
	 * 可导入卡片面板
	 */
	private static final String INVOICE_CARD_ENTRY = "invoice_card_entry";

	/**
	 * 不可导入卡片面板
	 */
	private static final String ERROR_INVOICE_CARD_ENTRY = "error_invoice_card_entry";

	/**
	 * 页面状态控件
	 */
	private static final String RADIO_FLEX = "radio_flex";

	/**
	 * 切换控件
	 */
	private static final String INVOICE_SWITCH_FLEX = "flexpanelap131";

	/**
	 * 单选框
	 */
	private static final String RADIO_GROUP = "radiogroup";

	/**
	 * 导入模板按钮
	 */
	private static final String EXCEL_DOWNLOAD = "excel_download";

	/**
	 * 导入发票按钮
	 */
	private static final String BTN_IMPORT = "btn_import";

	/**
	 * 发票标签Tab
	 */
	private static final String TAB_INVOICE = "tab_invoice";

	/**
	 * 附件标签Tab
	 */
	private static final String TAB_ATTACH = "tab_attach";

	/**
	 * 境外发票标签Tab
	 */
	private static final String TAB_OVERSEA = "tab_oversea";

	/**
	 * 附件列表切换按钮
	 */
	private static final String LIST_ATTACH_BUTTON = "list_attach_button";

	/**
	 * 附件卡片切换按钮
	 */
	private static final String CARD_ATTACH_BUTTON = "pic_attach_button";

	/**
	 * 发票列表切换按钮
	 */
	private static final String LIST_INVOICE_BUTTON = "list_invoice_button";

	/**
	 * 发票卡片切换按钮
	 */
	private static final String CARD_INVOICE_BUTTON = "card_invoice_button";

	/**
	 * 附件编辑按钮
	 */
	private static final String ATTACH_EDIT_BUTTON = "attach_edit_button";

	/**
	 * 可导入显示标签信息
	 */
	private static final List<String> IMPORT_MSG_LIST = new ArrayList<>(
			Arrays.asList("import_filter_msg", "import_red_msg", "import_yellow_msg"));

	/**
	 * 不可导入显示标签信息
	 */
	private static final List<String> ERROR_MSG_LIST = new ArrayList<>(
			Arrays.asList("error_filter_msg", "error_red_msg", "error_yellow_msg"));

	/**
	 * 单据发票
	 */
	private static final String PAGE_COMPANY_INVOICE = "rim_fpzs_company_invoice";

	/**
	 * 错误发票
	 */
	private static final String ERROR_INVOICE_LIST = "error";

	/**
	 * 可导入发票
	 */
	private static final String IMPORT_INVOICE_LIST = "import";

	private static final String format = "###,##0.00";

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// This cache key holds a poll timestamp scoped to this page id. Closing the page removes
		// it so the entry is not left behind for a page that no longer exists.
		String timeCache = "PollAwsTime" + this.getView().getPageId();
		CacheHelper.remove(timeCache);
		JSONObject customParam = FpzsMainService.cacheCustomParam(this);
		String billType = customParam.getString("billType");
		// For the personTicket bill type, closing the page also records verify status for the
		// cached invoices, which is the same status work submitToBill does. This happens only when
		// verify_save is "0" (see doVerfiySave).
		if ("personTicket".equals(billType)) {
			doVerfiySave();
		}
	}

	@Override
	public void initialize() {

		// Each of the three operate grids sends its clicked row to entryRowClick, which reads that
		// row's operate type. A grid left out here would never reach that dispatch.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(OPERATE_ENTRY);
		entryGrid.addRowClickListener(this);
		EntryGrid entryGrid1 = (EntryGrid) this.getView().getControl(OPERATE_ENTRY1);
		entryGrid1.addRowClickListener(this);
		EntryGrid entryGridAttach = (EntryGrid) this.getView().getControl(OPERATE_ENTRY_ATTACH);
		entryGridAttach.addRowClickListener(this);

		Button excelDownload = (Button) this.getView().getControl(EXCEL_DOWNLOAD);
		excelDownload.addClickListener(this);
		Button importButton = (Button) this.getView().getControl(BTN_IMPORT);
		importButton.addClickListener(this);

		// These three buttons send file uploads to upload() and afterUpload(). The two
		// upload_invoice_attach buttons differ only in which invoice side they serve.
		Button uploadFile = (Button) this.getView().getControl("upload_file");
		uploadFile.addUploadListener(this);
		Button uploadInvoiceAttach = (Button) this.getView().getControl(UPLOAD_INVOICE_ATTACH);
		uploadInvoiceAttach.addUploadListener(this);
		Button uploadInvoiceAttachUnimport = (Button) this.getView().getControl(UPLOAD_INVOICE_ATTACH2);
		uploadInvoiceAttachUnimport.addUploadListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		// Tab switches go to tabSelected, which stores the tab key under tabSelect. showFlex later
		// reads that key to decide which panel to draw.
		Tab tab = (Tab) this.getControl("tabap");
		tab.addTabSelectListener(this);
		// 控件绑定事件
		this.addItemClickListeners(new String[] { TOOLBARAP_IMPORT, TOOLBARAP_ERROR, TOOLBARAP_ATTACH,
				"toolbarap_submit" });
		// Plain button clicks go to click(). "buttonap" is the close button and leads to
		// checkClose.
		this.addClickListeners(new String[] { LIST_ATTACH_BUTTON, CARD_ATTACH_BUTTON,
				LIST_INVOICE_BUTTON, CARD_INVOICE_BUTTON, "buttonap" });

		// The attachment toolbar can also start uploads. The null check lets the form run when
		// that toolbar is absent.
		Toolbar attachLabel = (Toolbar) this.getControl(TOOLBARAP_ATTACH);
		if (attachLabel != null) {
			attachLabel.addUploadListener(this);
		}

	}

	@Override
	public void upload(UploadEvent evt) {
		// Reads the invoice serial number that a pending attachment upload was linked to (stored
		// under add_attach) and removes the page-cache entry keyed by that serial number. The
		// add_attach entry itself stays for updateAttachView to read.
		IPageCache pageCache = new PageCache(this.getView().getPageId());
		String serialNo = pageCache.get(ADD_ATTACH);
		if (!StringUtils.isEmpty(serialNo)) {
			pageCache.remove(serialNo);
		}
	}

	public void afterUpload(UploadEvent evt) {
		String callbackKey = evt.getCallbackKey();
		if (callbackKey != null && (ADD_ATTACH.equals(callbackKey)
				|| callbackKey.startsWith(UPLOAD_INVOICE_ATTACH))) {
			return;
		}
	}

	@Override
	public void click(EventObject evt) {
		Control properties = (Control) evt.getSource();
		String clickKey = properties.getKey();
		// The template download uses the Chinese-named workbook when InvoiceConfigUtils.isZhCn()
		// is true and invoicecheck.xlsx otherwise. The bar_excel toolbar item repeats the same
		// choice.
		if (EXCEL_DOWNLOAD.equals(clickKey)) {
			if (InvoiceConfigUtils.isZhCn()) {
				ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
			} else {
				ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "invoicecheck.xlsx");
			}
		} else if ("buttonap".equals(clickKey)) {
			checkClose();
		} else if (BTN_IMPORT.equals(clickKey)) {
			submitToBill();
		} else if (LIST_ATTACH_BUTTON.equals(clickKey)) {
			// The view mode lives in the page cache: a missing key means list mode and "card"
			// means card mode. getSelectedRows, getInvoiceCardSerialNo, getCurrentAttachIndex,
			// showAttachEdit and operateCustomTable all branch on these keys.
			getView().getPageCache().remove("attach_list_model");
			showAttachModel();
		} else if (CARD_ATTACH_BUTTON.equals(clickKey)) {
			getView().getPageCache().put("attach_list_model", "card");
			showAttachModel();
		} else if (LIST_INVOICE_BUTTON.equals(clickKey)) {
			getView().getPageCache().remove("invoice_list_model");
			showInvoiceModel();
		} else if (CARD_INVOICE_BUTTON.equals(clickKey)) {
			getView().getPageCache().put("invoice_list_model", "card");
			showInvoiceModel();
		} else if (ADD_ATTACH.equals(properties.getKey())) {
			// Removing add_attach here means the next upload is not linked to any invoice. Uploads
			// started from a card or a grid row are linked, because those paths store a serial
			// number under add_attach first.
			getPageCache().remove("add_attach");
			showAttachUpload();
		}
	}

	private void checkClose() {
		// When verify_save is anything other than "0", including absent, the close button simply
		// closes. With "0" it closes only if at least one importable invoice is cached; otherwise
		// it shows a tip and keeps the page open.
		String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
		if (!"0".equals(verifySaveFlag)) {
			getView().close();
			return;
		}
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
		FpzsMainService.deleteListCache(getView().getPageId());
		JSONArray invoiceData = new JSONArray();
		Iterator<String> iterator = dataJson.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			JSONObject invoice = dataJson.getJSONObject(key);
			// An invoice counts as importable only when FpzsMainService.isFilter is false and its
			// JSON is non-empty. submitToBill uses the same rule to choose what it returns.
			if (!FpzsMainService.isFilter(invoice) && !invoice.isEmpty()) {
				invoiceData.add(invoice);
			}
		}
		if (invoiceData.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("不存在符合导入的发票，请检查采集的发票是否合规", "FpzsMainPlugin_164", "imc-rim-formplugin", new Object[0]),
					3000);
			return;
		}
		getView().showTipNotification(ResManager.loadKDString("操作成功", "ClassInvoiceService_4", "imc-rim-formplugin", new Object[0]), 3000);
		getView().close();
	}

	/**
	 * 校验入库
	 */
	private void doVerfiySave() {
		// Runs the status update only when verify_save equals "0". With any other value, closing a
		// personTicket page records nothing here.
		String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
		boolean checkFlag = "0".equals(verifySaveFlag);
		if (checkFlag) {
			JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
			Iterator<String> iterator = dataJson.keySet().iterator();
			// The rim user is resolved once from the custom params and reused for every invoice in
			// the loop.
			Long rimUser = FpzsMainService.getRimUser(FpzsMainService.getCustomParam(this));
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject invoice = dataJson.getJSONObject(key);
				String errorLevel = invoice.getString("errorLevel");
				String invoiceType = invoice.getString("invoiceType");
				String serialNo = invoice.getString("serialNo");
				// Each cached invoice's AWS-style type code is translated to the internal invoice
				// type before its status is updated. Every cached entry is updated, whether
				// importable or not.
				VerifyUtil.updateDataStatus(errorLevel, serialNo,
						InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), Boolean.TRUE, rimUser, true);
			}
		}
	}

	/**
	 * 提交发票单据
	 */
	private void submitToBill() {
		// linkKey and the other custom params decide below where the result goes. billId falls
		// back to the literal "billId" only when the params map is empty; otherwise it is taken
		// from the params as is.
		Map<String, Object> param = FpzsMainService.getCustomParam(this);
		Object linkKey = param.get("linkKey");
		//附件提交到单据
		int attachTotal = getModel().getEntryRowCount("attach_grid_entry");
		JSONObject returnData = new JSONObject();
		JSONArray attachData = new JSONArray();
		String billId = "billId";
		if (!CollectionUtils.isEmpty(param)) {
			billId = (String) param.get("billId");
		}
		AttachQueryService attachQueryService = new AttachQueryService();
		String entityId = (String) param.get("entityId");
		String resource = (String) param.get("resource");
		JSONArray attachCacheArray = new JSONArray();
		for (int i = 0; i < attachTotal; i++) {
			//发票序列号
			String serialNo = (String) getModel().getValue("serial_no3", i);
			String attachId = (String) getModel().getValue("attachid", i);
			JSONObject attach = new JSONObject(true);
			attach.put("serialNo", serialNo);
			attach.put("attachId", attachId);
			attach.put("attachType", (String) getModel().getValue("attach_type", i));
			//附件名称(入库时不包含后缀)
			String attachName = (String) getModel().getValue("attach_name", i);
			attach.put("attachName", attachName);
			//文件后缀
			String fileExtension = (String) getModel().getValue("file_extension", i);
			attach.put("fileExtension", fileExtension);
			// The original file name is the stored base name plus the extension, for example
			// "scan01" and "pdf" give "scan01.pdf". With a null extension Java string
			// concatenation yields "scan01.null".
			attach.put("originalFileName", attachName + '.' + fileExtension);
			//附件编号
			attach.put("attachNo", (String) getModel().getValue("attach_no", i));
			attach.put("attachUrl", (String) getModel().getValue("attach_path", i));
			//备注
			attach.put("remark", (String) getModel().getValue("attach_remark", i));
			//附件图标地址
			attach.put("attachIcon", (String) getModel().getValue("attach_icon", i));
			attach.put("uploadDate", getModel().getValue("upload_date", i));
			//附件分类
			getModel().getValue("attach_category_grid");
			getModel().getValue("attach_categoryid");
			attach.put("expenseId", billId);
			// The category id is added only when the row has a category object. Otherwise the
			// attachment is saved without attachCategory.
			DynamicObject attachCategory = (DynamicObject) getModel().getValue("attach_category_grid", i);
			if (attachCategory != null) {
				attach.put("attachCategory", attachCategory.getLong("id"));
			}
			attachCacheArray.add(attach);
			JSONObject dataJson = new JSONObject();
			dataJson.put("serialNo", serialNo);
			dataJson.put("attachId", attachId);
			dataJson.put("attachUrl", (String) getModel().getValue("attach_path", i));
			dataJson.put("attachType", (String) getModel().getValue("attach_type", i));
			dataJson.put("attachNo", (String) getModel().getValue("attach_no", i));
			dataJson.put("attachName", (String) getModel().getValue("attach_name", i));
			dataJson.put("remark", (String) getModel().getValue("attach_remark", i));
			dataJson.put("attachSize", getModel().getValue("attach_size", i));
			dataJson.put("attachIcon", getModel().getValue("attach_icon", i));
			dataJson.put("uploadDate", getModel().getValue("upload_date", i));
			attachData.add(dataJson);
		}
		// This call runs even when the grid is empty, in which case it receives an empty array.
		// The early return further down can only occur when there were no attachment rows.
		attachQueryService.addFpzsAttach(billId, entityId, resource, attachCacheArray);
		returnData.put("attachData", attachData);

		//获取发票列表
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
		FpzsMainService.deleteListCache(getView().getPageId());
		JSONArray invoiceData = new JSONArray();
		JSONArray invoiceVerifyData = new JSONArray();
		Iterator<String> iterator = dataJson.keySet().iterator();
		Long rimUser = FpzsMainService.getRimUser(param);
		JSONArray serialNos = new JSONArray();
		// Every cached invoice has its status updated and goes to verify statistics. Only
		// importable ones, meaning not filtered and non-empty, enter invoiceData and serialNos.
		while (iterator.hasNext()) {
			String key = iterator.next();
			JSONObject invoice = dataJson.getJSONObject(key);
			invoiceVerifyData.add(invoice);
			String errorLevel = invoice.getString("errorLevel");
			String invoiceType = invoice.getString("invoiceType");
			String serialNo = invoice.getString("serialNo");
			VerifyUtil.updateDataStatus(errorLevel, serialNo,
					InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), Boolean.TRUE, rimUser, true);
			//非费用申请单来源时移除警示信息
			if (!FpzsMainService.isFilter(invoice) && !invoice.isEmpty()) {
				// validateMessage_html stays on returned invoices only when the caller's resource
				// is expense_pc. Every other caller receives the invoices without it.
				if (!"expense_pc".equals(param.get("resource"))) {
					invoice.remove("validateMessage_html");
				}
				serialNos.add(serialNo);
				invoiceData.add(invoice);
			}
		}
		// Verify statistics are saved for all cached invoices before the empty check, so they are
		// recorded even when nothing is imported.
		saveVerifyResult(invoiceVerifyData);
		// With no attachment rows and no importable invoice the method stops here, after status
		// and statistics were written. Nothing is returned to the bill and the page stays open.
		if (attachTotal < 1 && invoiceData.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("不存在符合导入单据的发票，请检查是否已采集发票或采集的发票是否合规", "FpzsMainPlugin_108", "imc-rim-formplugin", new Object[0]),
					3000);
			return;
		}
		returnData.put("invoiceData", invoiceData);
		Object pushType = param.get("pushType");
		logger.info("发票助手导入单据的数据:{}", returnData);
		InvoiceLog.insertExpenseLog(ResManager.loadKDString("发票助手导入单据", "FpzsMainPlugin_109", "imc-rim-formplugin", new Object[0]),
				String.valueOf(param.get("billId")), String.valueOf(param.get("billNo")), returnData.toJSONString());
		// When showBillData is "1", the pushed invoice serial numbers and the attachments are also
		// cached against billId, entityId and resource.
		if ("1".equals(param.get("showBillData"))) {
			FpzsMainService.cacheFpzsPushInvoices(billId, entityId, resource, serialNos);
			attachQueryService.cacheFpzsPushAttachs(billId, entityId, resource, attachCacheArray);
		}
		// A non-null pushType delivers returnData over a channel keyed by linkKey instead of
		// returning it to a parent form. Without linkKey only a log line is written. "socket"
		// sends through the message sender, "poll" stores the JSON under "rim_push:" plus linkKey
		// with 120 as the cache lifetime, and any other value sends nothing. This branch never
		// calls close.
		if (pushType != null) {
			if (ObjectUtils.isEmpty(linkKey)) {
				logger.info("发票助手导入单据的linkKey为空:{}-{}",
						String.valueOf(param.get("billId")), String.valueOf(param.get("billNo")));
				return;
			}
			FpzsMainService.clearPushInvoiceHtmlMsg(returnData);
			if ("socket".equals(pushType.toString())) {
				MsgSendFactory.getSender().send(linkKey.toString(), returnData.toJSONString());
			} else if ("poll".equals(pushType.toString())) {
				CacheHelper.put("rim_push:" + linkKey, returnData.toJSONString(), 120);
			}
			String closedCallBackUrl = (String) param.get("closedCallBackUrl");
			// When a closed-callback URL was passed in the params, it is opened through
			// OpenCloseCallBackUrlUtils under the "custom_open_url" key.
			if (StringUtils.isNotEmpty(closedCallBackUrl)) {
				OpenCloseCallBackUrlUtils.openCloseCallBackUrl(this, "custom_open_url", param);
			}
		} else {
			// Without pushType, the returned data is first applied by InvoiceAutoFillBillService,
			// then returned to the parent form, and then this page closes.
			InvoiceAutoFillBillService iafbs = new InvoiceAutoFillBillService();
			iafbs.autoFill(this.getView(), returnData);
			getView().returnDataToParent(returnData);
			getView().close();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Delete and clear items only open a confirmation; the work runs in confirmCallBack under
		// the callback id passed here. For example, del_import leads to
		// "delete_import_invoice_List" and then to operateCustomTable("import", "deleteRow").
		String item = evt.getItemKey();
		if (DELETE_IMPORT.equals(item)) {
			showDeleteConfirm(ResManager.loadKDString("你确定要删除选中发票吗？", "FpzsMainPlugin_110", "imc-rim-formplugin", new Object[0]), "delete_import_invoice_List");
		} else if (DELETE_ERROR.equals(item)) {
			showDeleteConfirm(ResManager.loadKDString("你确定要删除选中发票吗？", "FpzsMainPlugin_110", "imc-rim-formplugin", new Object[0]), "delete_error_invoice_List");
		} else if (DELETE_ATTACH.equals(item)) {
			showDeleteConfirm(ResManager.loadKDString("你确定要删除选中附件吗？", "FpzsMainPlugin_111", "imc-rim-formplugin", new Object[0]), DELETE_ATTACH);
		} else if (CLEAR_IMPORT.equals(item)) {
			showDeleteConfirm(ResManager.loadKDString("你确定要清空可导入发票列表吗？", "FpzsMainPlugin_112", "imc-rim-formplugin", new Object[0]), "clear_import_invoice_List");
		} else if (CLEAR_ERROR.equals(item)) {
			showDeleteConfirm(ResManager.loadKDString("你确定要清空不可导入发票列表吗？", "FpzsMainPlugin_113", "imc-rim-formplugin", new Object[0]), "clear_error_invoice_List");
		} else if (CLEAR_ATTACH.equals(item)) {
			showDeleteConfirm(ResManager.loadKDString("你确定要清空当前列表吗？", "FpzsMainPlugin_114", "imc-rim-formplugin", new Object[0]), CLEAR_ATTACH);
		} else if (CHOOSE_ATTACH_TYPE.equals(item)) {
			//选择附件类型
			showAttachTypeBase();
		} else if ("bar_excel".equals(item)) {
			if (InvoiceConfigUtils.isZhCn()) {
				ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
			} else {
				ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "invoicecheck.xlsx");
			}
		} else if ("bar_import".equals(item)) {
			submitToBill();
		} else if (EDIT_CLASS.equals(item)) {
			// Disables edit_class until the table answers with a datagrid_editClass event, where
			// editClass enables it again. The button therefore cannot start a second request
			// before the first is answered.
			this.getView().setEnable(Boolean.FALSE, EDIT_CLASS);
			operateCustomTable(IMPORT_INVOICE_LIST, "editClass");
		}
	}

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		//发票列表
		this.getView().setVisible(false, ALL_INVOICE);
		//可导入发票
		this.getView().setVisible(false, ADVCONAP_IMPORT);
		//不可导入发票
		this.getView().setVisible(false, ADVCONAP_ERROR);
		//附件总面板
		this.getView().setVisible(false, ATTACH_PANNEL);
		this.getView().setVisible(false, "flexpanelap11", "flexpanelap14");
		//附件列表面板
		this.getView().setVisible(false, ATTACH_PANNEL);
		this.getView().setVisible(false, "flexpanelap12");
		//修改分类
		this.getView().setVisible(false, EDIT_CLASS);
		// Passing false hides the progress dialog control; the description array is only read when
		// showing.
		progressBarVisible(false, null);
		//初始化扫描仪控件
		CustomControl scannerControl = (CustomControl) this.getControl("custom_scanner");
		// The scanner control is initialised with this page id before the custom params are read.
		ScannerService.init(scannerControl, this.getView().getPageId());
		// cacheCustomParam stores and returns the custom params. A missing billType is treated as
		// "fpzs" for the permission lookups below.
		JSONObject customParam = FpzsMainService.cacheCustomParam(this);
		String billType = customParam.getString("billType");
		if (StringUtils.isEmpty(billType)) {
			billType = "fpzs";
		}
		// For personTicket, flexpanelap12 and the edit-class button are shown and flexpanelap6 is
		// hidden.
		if ("personTicket".equals(billType)) {
			this.getView().setVisible(true, "flexpanelap12");
			this.getView().setVisible(false, "flexpanelap6");
			this.getView().setVisible(true, EDIT_CLASS);
		}
		// orgId is read through BigDecimalUtil.transDecimal and narrowed to long. Together with
		// billType it selects the per-tab permission below.
		Long orgId = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();

		//判断是否显示境外发票Tab
		Boolean showOversea = FpzsMainService.showOperateFpzs(this, billType, TAB_OVERSEA, orgId);
		// Stored as the text "true" or "false" because calculationSum reads it back from the page
		// cache to choose the label text without the currency unit.
		this.getView().getPageCache().put("showOversea", showOversea + "");
		//判断是否显示可导入发票Tab
		Boolean showInvoice = FpzsMainService.showOperateFpzs(this, billType, TAB_INVOICE, orgId);
		Boolean showAttach = FpzsMainService.showOperateFpzs(this, billType, TAB_ATTACH, orgId);
		// Every tab and the three main panels are hidden first, so only the blocks below decide
		// what the user sees.
		this.getView().setVisible(false, TAB_INVOICE, TAB_OVERSEA, TAB_ATTACH,
				"flexpanelap11", "flexpanelap1", "flexpanelap14");
		//是否展示发票列表
		Boolean isInvoiceFlex = false;
		Tab invoiceTab = (Tab) this.getView().getControl("tabap");
		if (showInvoice) {
			this.getView().setVisible(true, TAB_INVOICE);
			this.getView().setVisible(true, "flexpanelap1");
			isInvoiceFlex = true;
			invoiceTab.activeTab(TAB_INVOICE);
		}
		if (showOversea) {
			this.getView().setVisible(true, TAB_OVERSEA);
			this.getView().setVisible(true, "flexpanelap1");
			this.getView().setVisible(false, "labelap5", "labelap8");
			isInvoiceFlex = true;
		}
		if (!showInvoice && showAttach) {
			this.getView().setVisible(false, "flexpanelap1");
			this.getView().setVisible(true, "flexpanelap11");
		}
		// The attachment tab sits next to an invoice or oversea tab only when one of those is
		// visible. Otherwise the block below shows it on its own together with flexpanelap11.
		if (isInvoiceFlex && showAttach) {
			this.getView().setVisible(true, TAB_ATTACH);
		}
		// Only oversea is allowed: both other tabs stay hidden and the oversea panel flexpanelap14
		// is shown.
		if (!showInvoice && !showAttach && showOversea) {
			this.getView().setVisible(false, TAB_INVOICE);
			this.getView().setVisible(false, TAB_ATTACH);
			this.getView().setVisible(true, "flexpanelap14");
		}
		if (!isInvoiceFlex && showAttach) {
			this.getView().setVisible(true, TAB_ATTACH);
			this.getView().setVisible(true, "flexpanelap11");
		}
		if (!showInvoice && showOversea) {
			invoiceTab.activeTab(TAB_OVERSEA);
		}
		if (!showInvoice && !showOversea && showAttach) {
			invoiceTab.activeTab(TAB_ATTACH);
		}
		// With none of the three permissions the user gets an error, the radio panel is hidden and
		// the page stays open with nothing to show.
		if (!showInvoice && !showAttach && !showOversea) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("没有发票采集相关权限，请联系管理员", "FpzsMainPlugin_115", "imc-rim-formplugin", new Object[0]));
			this.getView().setVisible(false, RADIO_FLEX);
		}

		String billId = customParam.getString("billId");
		// When showBillData is "1" and a bill id is present, this schedules the showBillData
		// client callback with 100 as its delay argument. clientCallBack then queues the bill's
		// existing invoice and attachment ids for batch loading.
		if ("1".equals(customParam.getString("showBillData")) && StringUtils.isNotEmpty(billId)) {
			this.getView().addClientCallBack("showBillData", 100);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (OPERATE_ENTRY.equals(key) || OPERATE_ENTRY_ATTACH.equals(key) || OPERATE_ENTRY1.equals(key)) {
			// Each grid keeps the operate type in its own column: operate_type for operate_entry,
			// operate_type_attach for the attachment grid and operate_type1 for operate_entry1.
			Integer selectRow = evt.getRow();
			//判断显示不同的页面进行点击事件的触发
			String operateType = (String) this.getModel().getValue(OPERATE_TYPE, selectRow);
			if (OPERATE_ENTRY_ATTACH.equals(key)) {
				operateType = (String) this.getModel().getValue("operate_type_attach", selectRow);
			} else if (OPERATE_ENTRY1.equals(key)) {
				operateType = (String) this.getModel().getValue("operate_type1", selectRow);
			}
			// When newInstance yields null the click is ignored. Otherwise the type is stored in
			// the page cache before operate() runs, so later scanner events can tell whether an
			// attachment scan started them (customEvent checks for operate_attach_scanner).
			FpzsOperateService service = FpzsOperateService.newInstance(this, operateType);
			if (service != null) {
				getView().getPageCache().put(OPERATE_TYPE, operateType);
				service.operate();
			}
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName(); // 获取发送方法名称
		String eventArgs = e.getEventArgs(); // 获取发送的消息内容
		// Socket pushes arrive as pushData or onMessage; the interval branch below feeds polled
		// messages into the same handler.
		if ("pushData".equals(eventName) || "onMessage".equals(eventName)) { // socket推送的数据
			dealWebSoceketMsag(eventArgs);
		}

		// An onError event removes linkkey from the page cache and shows the error text with 10000
		// as its display time.
		if ("onError".equals(eventName)) {
			// 异常消息
			getView().getPageCache().remove("linkkey");
			this.getView().showTipNotification(eventArgs, 10000);
		}
		if ("scanner_fail".equals(eventName)) {
			//扫描回调进入
			if (ScannerService.scannerFail(this, eventArgs)) {
				scannerProcess("uploadFinish");
			}
		} else if ("scanner_success".equals(eventName)) {
			//扫描回调进入
			if (!StringUtils.isEmpty(eventArgs)) {
				JSONObject json = JSON.parseObject(eventArgs);
				JSONObject data = json.getJSONObject("data");
				String url = data.getString("url");
				String name = data.getString("name");
				String operateType = this.getView().getPageCache().get(OPERATE_TYPE);
				logger.info("扫描仪上传成功："+operateType +","+ url + "," + name);
				// Scanned images go to invoice recognition unless the operation stored by
				// entryRowClick is operate_attach_scanner. In that case the image is stored as an
				// attachment instead.
				if (!"operate_attach_scanner".equals(operateType)) {
					String pageId = this.getView().getPageId();
					JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_SCANNER.getCode());
					// The upload index taken from the scanner payload travels in businessParam
					// with the recognition request.
					businessParam.put("uploadIndex", ScannerService.getUploadIndex(data));
					ScannerService.recognitionInvoice("fpzs", this.getView().getPageId(),
							url, name, businessParam, FpzsMainService.getCustomParam(this));
				} else {
					// 扫描仪上传附件
					String snapshotUrl = null;
					try {
						JSONArray upload = new JSONArray();
						JSONObject urlInfo = new JSONObject();
						urlInfo.put("url", url);
						urlInfo.put("name", name);
						urlInfo.put("resource", "scanner");
						upload.add(urlInfo);
						String pageId = this.getView().getPageId();
						// Attachment view updates for one page are serialised by a distributed
						// lock named after the page id. There are at most 30 tryLock(500)
						// attempts, stopping at the first success. If every attempt fails, the
						// user gets an upload-failed message naming the file.
						Boolean lockFlag = Boolean.FALSE;
						try (DLock lock = DLock.create("updateAttachView" + pageId,
								ResManager.loadKDString("更新附件页面锁", "FpzsMainPlugin_116", "imc-rim-formplugin", new Object[0]))) {
							//最多尝试30次获取锁
							for (int i = 0; i < 30; i++) {
								if (lock.tryLock(500)) {
									try {
										updateAttachView(upload);
										lockFlag = Boolean.TRUE;
									} finally {
										lock.unlock();
									}
									break;
								}
							}
						}
						if (!lockFlag) {
							getView().showErrorNotification(String.format(ResManager.loadKDString("附件上传失败：%1$s", "FpzsMainPlugin_117", "imc-rim-formplugin", new Object[0]), name));
						}
					} catch (Exception exception) {
						logger.error("扫描仪上传附件失败", exception);
						getView().showErrorNotification(ResManager.loadKDString("附件上传失败", "FpzsMainPlugin_118", "imc-rim-formplugin", new Object[0]));
					}
				}
			}
		} else if ("scanner_uploadFinish".equals(e.getEventName())) {
			// When ScannerService.uploadFinish returns true, handling stops here. Otherwise the
			// progress dialog is refreshed, except for attachment scans.
			if (ScannerService.uploadFinish(eventArgs)) {
				return;
			}
			String operateType = this.getView().getPageCache().get(OPERATE_TYPE);
			logger.info("扫描仪上传结束："+operateType);
			if (!"operate_attach_scanner".equals(operateType)) {
				scannerProcess("uploadFinish");
			}
		} else if ("datagrid_deleteRow".equals(e.getEventName())) {
			// Table-side delete and clear requests carry a tableId and change the invoice cache
			// through deleteInvoiceRow and clearInvoiceTable.
			deleteInvoiceRow(eventArgs);
		} else if ("datagrid_clearTable".equals(eventName)) {
			clearInvoiceTable(eventArgs);
		} else if ("datagrid_click".equals(eventName)) {
			// Click payloads carry clickkey and rowkey, where rowkey is the invoice serial number.
			// For addAttach it is stored under add_attach, so updateAttachView links the next
			// upload to that invoice.
			JSONObject json = JSON.parseObject(eventArgs);
			String clickkey = json.getString("clickkey");
			String rowkey = json.getString("rowkey");
			if ("viewInvoice".equals(clickkey)) {
				showInvoiceEdit(rowkey);
			} else if ("addAttach".equals(clickkey)) {
				//被点击的时候需要记住这个条目的关联关系
				getPageCache().put(ADD_ATTACH, rowkey);
				showAttachUpload();
			}
		} else if ("dialog".equals(eventName)) {
			JSONObject jsonObject = JSON.parseObject(eventArgs);
			// The dialog event is shared. dialogId showBillData continues the batch load of bill
			// data; any other id, or a payload that parses to null, continues scanner progress.
			if (jsonObject != null && "showBillData".equals(jsonObject.getString("dialogId"))) {
				showBillDataProcess();
			} else {
				scannerProcess("dialog");
			}
		} else if ("uploadfile_upload".equals(eventName)) {
			JSONObject json = JSON.parseObject(eventArgs);
			String status = json.getString("status");
			String name = json.getString("name");
			String errcode = json.getString("errcode");
			String description = json.getString("description");
			// Errcode 40002 is reported as an unsupported file type even when status is "success".
			// Other failures show the description when there is one.
			if ("success".equals(status) && !"40002".equals(errcode)) {
				String url = json.getString("url");
				String pageId = this.getView().getPageId();
				logger.info("uploadfile_upload{},{}", pageId, RequestContext.get().getTraceId());
				JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
				businessParam.put("uploadIndex", ScannerService.getUploadIndex(json));
				ScannerService.recognitionInvoice("fpzs", this.getView().getPageId(),
						url, name, businessParam, FpzsMainService.getCustomParam(this));
				// Example: the first upload with trace T1 finds the map null, so scannerProcess
				// runs, the map is created and T1 is stored. A second upload with T1 skips the
				// refresh. T2 runs it and the map holds T1 and T2. T3 runs it too; because the map
				// size 2 is above 1, the map is cleared and only T3 is kept.
				String traceId = RequestContext.get().getTraceId();
				if (traceMap == null || traceMap.get(traceId) == null) {
					scannerProcess("upload");
				}
				if (traceMap == null) {
					traceMap = new HashMap<>(16);
				} else if (traceMap.size() > 1) {
					traceMap.clear();
				}
				traceMap.put(traceId, "1");
			} else if ("40002".equals(errcode)) {
				getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败,不支持的文件类型", "FpzsMainPlugin_119", "imc-rim-formplugin", new Object[0]), name));
			} else if (StringUtils.isEmpty(description)) {
				getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败", "FpzsMainPlugin_120", "imc-rim-formplugin", new Object[0]), name));
			} else {
				getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败:%2$s", "FpzsMainPlugin_121", "imc-rim-formplugin", new Object[0]), name, description));
			}
		} else if ("interval".equals(eventName)) {
			JSONObject json = JSON.parseObject(eventArgs);
			String type = json.getString("eventName");
			String linkKey = json.getString("linkKey");
			// For polling, each interval tick that carries a linkKey and eventName "pooling" reads
			// the message cached for that linkKey. When one is found it is handled like a socket
			// message and the cache entry is removed, so the next tick does not handle it again.
			if (!StringUtils.isEmpty(linkKey) && "pooling".equals(type)) {
				String cache = ScannerService.getPushMsgFormCache(linkKey);
				if (!StringUtils.isEmpty(cache)) {
					dealWebSoceketMsag(cache);
					CacheHelper.remove(linkKey);
				}
			}
		} else if ("datagrid_editClass".equals(eventName)) {
			editClass(eventArgs);
		}
	}

	/**
	 * Handles a pushed message; text that does not parse, a null result or a missing data object
	 * is ignored silently. With resource set and at least one of invoiceData or attachIds
	 * non-empty, both lists hold ids that are shown directly. Otherwise the payload is treated as
	 * a WeChat push: invoiceData and fids become invoices and attachmentData is saved as
	 * attachments first.
	 */
	public void dealWebSoceketMsag(String eventArgs) {
		logger.info("onMessage:{}", eventArgs);
		JSONObject result = null;
		try {
			result = JSON.parseObject(eventArgs);
		} catch (Exception ex) {
			return;
		}
		if (null == result) {
			return;
		}
		String resource = result.getString("resource");
		JSONObject data = result.getJSONObject("data");
		if (null == data) {
			return;
		}
		JSONArray invoiceData = data.getJSONArray("invoiceData");
		// Train ticket fields are renamed in place before either branch reads invoiceData.
		extractTrainEle(invoiceData);
		JSONArray attachIds = data.getJSONArray("attachIds");
		if (StringUtils.isEmpty(resource) || (CollectionUtils.isEmpty(attachIds) &&
				CollectionUtils.isEmpty(invoiceData))) {
			String pageId = this.getView().getPageId();
			JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.WEIXIN.getCode());
			// A KDException from the invoice step is shown as a tip, and the attachment step below
			// still runs.
			AbstractFpzsPluginService service = AbstractFpzsPluginService.newInstance();
			//发票数据处理
			try {
				List<Long> invoiceIds = service.dealWxPushInvoiceData(invoiceData, data.getJSONArray("fids"), businessParam);
				showSelectInvoice(invoiceIds, null, null);
			} catch (KDException e) {
				this.getView().showTipNotification(e.getMessage());
			}
			//附件处理
			JSONArray attachmentDatas = data.getJSONArray("attachmentData");
			List<Long> newAttachIds = service.saveAwsAttach(attachmentDatas,
					BigDecimalUtil.transDecimal(FpzsMainService.getCustomParam(this).get("rim_user")).longValue());
			updateAttachList(newAttachIds);
		} else {
			List<Long> invoiceIds = new ArrayList<>(16);
			if (!CollectionUtils.isEmpty(invoiceData)) {
				for (int i = 0; i < invoiceData.size(); i++) {
					// In this shape invoiceData holds invoice ids, read with getLong.
					invoiceIds.add(invoiceData.getLong(i));
				}
				showSelectInvoice(invoiceIds, null, null);
			}
			updateAttachList(ListUtils.parseLongList(attachIds));
		}
		// qrCodePage is removed from the page cache after any message that got past the parse and
		// data checks.
		getView().getPageCache().remove("qrCodePage");
	}

	/**
	 * Rewrites electronic train tickets to the field names used elsewhere, in place. Order matters
	 * within each pair: departureTime copies trainTime before trainTime is replaced by carrierDate
	 * parsed as a Date, and seatLevel copies seat before seat is replaced by seatNo. Elements that
	 * are not JSON objects, such as plain ids, are left alone.
	 */
	private void extractTrainEle(JSONArray invoiceData) {
		if (!CollectionUtils.isEmpty(invoiceData)) {
			for (int i = 0; i < invoiceData.size(); i++) {
				if (invoiceData.get(i) instanceof JSONObject) {
					JSONObject invoiceInfo = invoiceData.getJSONObject(i);
					if (invoiceInfo == null) {
						continue;
					}
					if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(invoiceInfo.getString("invoiceType"))) {
						invoiceInfo.put("departureTime", invoiceInfo.getString("trainTime"));
						Date trainTime = (Date) CommonUtils.getJsonValue(invoiceInfo, Date.class, "carrierDate");
						invoiceInfo.put("trainTime", trainTime);
						invoiceInfo.put("seatLevel", invoiceInfo.getString("seat"));
						invoiceInfo.put("seat", invoiceInfo.getString("seatNo"));
						invoiceInfo.put("purchaserName", invoiceInfo.getString("buyerName"));
						invoiceInfo.put("purchaserUnifiedSocialCreditCode", invoiceInfo.getString("buyerTaxNo"));
					}
				}
			}
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tab = tabSelectEvent.getTabKey();
		// The tab is stored first so that the showFlex call at the end draws the panel for the
		// newly selected tab.
		this.getPageCache().put("tabSelect", tab);
		String entityId = this.getView().getEntityId();
		if (tab.equalsIgnoreCase(TAB_INVOICE) || tab.equalsIgnoreCase(TAB_OVERSEA)) {
			JSONObject customParam = FpzsMainService.cacheCustomParam(this);
			String billType = customParam.getString("billType");
			Long orgId = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
			// When the user lacks permission for the selected invoice or oversea tab, that tab is
			// hidden and the attachment panel flexpanelap11 is shown instead.
			Boolean showInvoice = FpzsMainService.showOperateFpzs(this, billType, tab, orgId);
			if (!showInvoice) {
				this.getView().setVisible(true, "flexpanelap11");
				this.getView().setVisible(false, "flexpanelap1");
			}
			if (!showInvoice && TAB_INVOICE.equals(tab)) {
				this.getView().setVisible(false, TAB_INVOICE);
			} else if (!showInvoice && TAB_OVERSEA.equals(tab)) {
				this.getView().setVisible(false, TAB_OVERSEA);
			}
			//处理发票相关的标签页，权限处理
			JSONObject pcConfigMap = FpzsMainService.getOperateConfigMap(billType, "pc_config_tag", orgId);
			String invoiceUploadType =  (String)pcConfigMap.get("operate_upload");

			String invoiceUploadPermItem = (String)FpzsConstant.createPermMap().get("operate_upload");
			String overseaUploadType =  (String)pcConfigMap.get("pc_oversea_file_upload");
			String overseaUploadPermItem = (String)FpzsConstant.createPermMap().get("pc_oversea_file_upload");

			Boolean allowInvoiceUpload = FpzsMainService.getPermissionResult(invoiceUploadType, invoiceUploadPermItem, entityId);
			Boolean allowOverseaUpload = FpzsMainService.getPermissionResult(overseaUploadType, overseaUploadPermItem, entityId);

			CustomControl uploadControl = (CustomControl) this.getControl("custom_upload");
			//境外发票
			if (allowOverseaUpload && tab.equalsIgnoreCase(TAB_OVERSEA) ) {
				String title = FpzsConstant.getOperateTip(ResManager.loadKDString("选取本地文件，支持上传图片、PDF格式的发票", "FpzsConstant_19", "imc-rim-common", new Object[0]),"pc_oversea_file_upload");
				ScannerService.initUpload(uploadControl,true, title, "pc_oversea_file_upload");
			} else if (!allowOverseaUpload && tab.equalsIgnoreCase(TAB_OVERSEA)) {
				ScannerService.removeUpload(uploadControl);
			}
			//国内发票
			if (allowInvoiceUpload && tab.equalsIgnoreCase(TAB_INVOICE)) {
				String s = "";
			} else if (!allowInvoiceUpload && tab.equalsIgnoreCase(TAB_INVOICE)) {
				ScannerService.removeUpload(uploadControl);
			}
		}
		// Runs for every tab, the attachment tab included, so the panels and totals always match
		// the new selection.
		showFlex();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty proper = e.getProperty();
		// The radio group value ("1", "2" or "3") decides in showInvoiceFlex which of the two
		// lists are shown. Re-running showSelectInvoice with no new ids re-caches and redraws the
		// grid, cards, attachments and panels under that value.
		if (RADIO_GROUP.equals(proper.getName())) {
			showSelectInvoice(null, null, null);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// upload_attach and upload_attach_unimport link the next upload to the current card's
		// serial number when one is found. In list mode getInvoiceCardSerialNo returns null, so
		// the upload page opens unlinked.
		if ("upload_attach".equals(operateKey)) {
			String serialNo = getInvoiceCardSerialNo(INVOICE_CARD_ENTRY);
			if (StringUtils.isNotEmpty(serialNo)) {
				getPageCache().put("add_attach", serialNo);
			}
			showAttachUpload();
		}
		if ("upload_attach_unimport".equals(operateKey)) {
			String serialNo = getInvoiceCardSerialNo(ERROR_INVOICE_CARD_ENTRY);
			if (StringUtils.isNotEmpty(serialNo)) {
				getPageCache().put("add_attach", serialNo);
			}
			showAttachUpload();
		}
		// The view operations open the invoice editor for the current card, but only in card mode,
		// where a serial number is available.
		if ("invoice_view".equals(operateKey)) {
			String serialNo = getInvoiceCardSerialNo(INVOICE_CARD_ENTRY);
			if (StringUtils.isNotEmpty(serialNo)) {
				this.showInvoiceEdit(serialNo);
			}
		}
		if ("invoice_view_unimport".equals(operateKey)) {
			String serialNo = getInvoiceCardSerialNo(ERROR_INVOICE_CARD_ENTRY);
			if (StringUtils.isNotEmpty(serialNo)) {
				this.showInvoiceEdit(serialNo);
			}
		}
		// delete_attach removes the current attachment row together with its rim_attach database
		// record.
		if ("delete_attach".equals(operateKey)) {
			deleteCurrentEntry(ATTACH_GRID_ENTRY);
		}
		if ("edit_attach".equals(operateKey)) {
			showAttachEdit();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Each child page returns under its action id, and only the matching branch runs. After
		// the branch, FpzsOperateService also receives the event for the same action id, so pages
		// opened through that service still see their callbacks.
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// The company invoice picker returns invoiceIds. When isPerson is "1", the attachments
		// linked to those invoices are loaded as well.
		if (returnData != null && PAGE_COMPANY_INVOICE.equals(actionId)) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
			showSelectInvoice(invoiceIds,null, null);
			//新增的个人发票，还需要添加关联附件
			String isPerson = (String) returnDataMap.get("isPerson");
			if ("1".equals(isPerson)) {
				addPersonalAttach(invoiceIds);
			}
		} else if (returnData != null && "rim_fpzs_attach_list".equals(actionId)) {
			// 单据附件
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			// attachIds arrive as an Object[]; a null or empty array stops before the grid is
			// touched.
			Object[] attachIds = (Object[]) returnDataMap.get("attachIds");
			if (ObjectUtils.isEmpty(attachIds)) {
				return;
			}
			updateAttachList(ListUtils.parseLongList(attachIds));
			int attachCount = getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
			showAttachFlex(attachCount);
		} else if (returnData != null && ("rim_inv_collect_enter".equals(actionId) || "rim_inv_oversea_enter".equals(actionId))) {
			// 发票采集，境外发票采集
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			// The collect pages may close without invoiceIds, in which case nothing is refreshed.
			if (null != returnDataMap.get("invoiceIds")) {
				List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
				showSelectInvoice(invoiceIds, null, null);
			}
		} else if (returnData != null && "rim_fpzs_attach_edit".equals(actionId)) {
			// 附件修改
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			// The attachment editor returns name, remark, category and its short name, which
			// updateAttachData writes into the current rows and the cache.
			updateAttachData(returnDataMap);
		} else if (returnData != null && "rim_inv_collect_edit".equals(actionId)) {
			// 发票修改
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			logger.info("修改结果："+SerializationUtils.toJsonString(returnData));
			// The edited invoice replaces its cached entry, possibly under a new serial number,
			// and is then redrawn.
			updateInvoiceData(returnDataMap);
		} else if (returnData != null && "rim_san_gun".equals(actionId)) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
			showSelectInvoice(invoiceIds, null, null);
		} else if (returnData != null && "retryCallback".equals(actionId)) {
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			// successData is parsed from its text form. Example:
			// [{"unCheckId":"7"},{"mainId":"9"},{}] gives unchecked ids [7], invoice ids [9], and
			// the third object is shown as it is. unCheckId is tested first, so an entry carrying
			// both ids counts as unchecked.
			JSONArray successData = JSONArray.parseArray(returnDataMap.get("successData").toString());
			logger.info("发票助手采集重试处理完毕:" + successData);
			if (successData.size() > 0) {
				List<Long> invoiceIds = new ArrayList<>(8);
				List<Long> uncheckInvoiceIds = new ArrayList<>(8);
				JSONArray showInvoiceArray = new JSONArray();
				int invoiceSize = successData.size();
				for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
					JSONObject invoice = successData.getJSONObject(invoiceIndex);
					String mainId = invoice.getString("mainId");
					String unCheckId = invoice.getString("unCheckId");
					if (StringUtils.isNotEmpty(unCheckId)) {
						uncheckInvoiceIds.add(Long.valueOf(unCheckId));
					} else if (StringUtils.isNotEmpty(mainId)) {
						invoiceIds.add(Long.valueOf(mainId));
					} else {
						showInvoiceArray.add(invoice);
					}
				}
				showSelectInvoice(invoiceIds, uncheckInvoiceIds, showInvoiceArray);
			}
		} else if (returnData != null && "rim_attach_upload".equals(actionId)) {
			// 附件链接上传返回
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (!ObjectUtils.isEmpty(returnDataMap.get("uploadUrls"))) {
				// The returned uploadUrls are serialised and parsed again to get a JSONArray
				// whatever collection type came back. The attachment tab is activated before the
				// view update.
				String uploadUrlsStr = SerializationUtils.toJsonString(returnDataMap.get("uploadUrls"));
				JSONArray uploadUrls = JSONArray.parseArray(uploadUrlsStr);
				Tab tabAp = (Tab) this.getControl("tabap");
				tabAp.activeTab(TAB_ATTACH);
				updateAttachView(uploadUrls);
			}
		} else if (returnData != null && "bdm_attach_type".equals(actionId)) {
			// 基础资料回调的处理
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
			modifyAttachType(selectedRows);
		} else if (returnData != null && "editclass_callback".equals(actionId)) {
			// The class chooser returns mainIds and uncheckIds as JSONArrays. They are turned into
			// display requests and redrawn without the "already in list" tip.
			Map<String, Object> callBackReturn = (Map<String, Object>) returnData;
			JSONArray mainIds  = (JSONArray)callBackReturn.get("mainIds");
			JSONArray uncheckIds  = (JSONArray)callBackReturn.get("uncheckIds");
			JSONArray showArray = new JSONArray();
			if (!CollectionUtils.isEmpty(mainIds)) {
				for (Object mainId : mainIds) {
					JSONObject obj = new JSONObject();
					obj.put("mainId", mainId);
					showArray.add(obj);

				}
			}
			if (!CollectionUtils.isEmpty(uncheckIds)) {
				for (Object uncheckId : uncheckIds) {
					JSONObject obj = new JSONObject();
					obj.put("unCheckId", uncheckId);
					showArray.add(obj);
				}
			}
			showTipRefresh(showArray, false);
		}
		FpzsOperateService service = FpzsOperateService.newInstance(this, actionId);
		if (service != null) {
			service.closedCallBack(closedCallBackEvent);
		}
	}

	/**
	 * 提示事件回调程序
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Each callback id acts only when the user pressed Yes.
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("downJsScanner".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				ScannerService.downJsScanner(this);
			}
		} else if ("del_attach".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				deleteEntryData(ATTACH_GRID_ENTRY, false);
			}
		} else if ("clear_attach".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				deleteEntryData(ATTACH_GRID_ENTRY, true);
			}
		} else if ("clear_import_invoice_List".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				operateCustomTable(IMPORT_INVOICE_LIST, "clearTable");
			}
		} else if ("clear_error_invoice_List".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				operateCustomTable(ERROR_INVOICE_LIST, "clearTable");
			}
		} else if ("delete_import_invoice_List".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				operateCustomTable(IMPORT_INVOICE_LIST, "deleteRow");
			}
		} else if ("delete_error_invoice_List".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				operateCustomTable(ERROR_INVOICE_LIST, "deleteRow");
			}
		} else if ("editclass_callback".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				// The ids stashed by beginEdit under cache_mainIds and cache_uncheckIds are parsed
				// again and passed to the class chooser. Its close returns through closedCallBack
				// under the same editclass_callback id.
				FormShowParameter param = new FormShowParameter();
				param.getOpenStyle().setShowType(ShowType.Modal);
				param.setFormId("rim_chose_invoice_class");
				CloseCallBack closeCallBack = new CloseCallBack(this, "editclass_callback");
				param.setCloseCallBack(closeCallBack);
				String cacheMainIds = getView().getPageCache().get("cache_mainIds");
				String cacheUncheckIds = getView().getPageCache().get("cache_uncheckIds");
				JSONArray mainIds = JSONArray.parseArray(cacheMainIds);
				JSONArray uncheckIds = JSONArray.parseArray(cacheUncheckIds);
				param.setCustomParam("mainIds", mainIds);
				param.setCustomParam("uncheckIds", uncheckIds);
				getView().showForm(param);
			}
		}

	}

	/**
	 * Clears one side of the invoice cache. A tableId containing "error" selects the
	 * not-importable side, whose entries have isFilter true; any other tableId removes the entries
	 * whose isFilter is false. Removed entries go to verify statistics, then the cache is saved
	 * and the panels redrawn. Nothing happens when the cache is null.
	 */
	private void clearInvoiceTable(String eventArgs) {
		JSONObject json = JSON.parseObject(eventArgs);
		String tableId = json.getString("tableId");
		String tableType = tableId.indexOf("error") >= 0 ? ERROR_INVOICE_LIST : IMPORT_INVOICE_LIST;
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
		JSONArray invoiceVerifyData2 = new JSONArray();
		if (dataJson != null) {
			Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();
				String key = entry.getKey();
				JSONObject obj = dataJson.getJSONObject(key);
				Boolean filterFlag = FpzsMainService.isFilter(obj);
				String serialNo = obj.getString("serialNo");
				if (ERROR_INVOICE_LIST.equals(tableType) && filterFlag) {
					invoiceVerifyData2.add(obj);
					// Removing through the entry iterator lets the loop delete from the same map
					// it is walking without a ConcurrentModificationException.
					iterator.remove();
				}
				if (IMPORT_INVOICE_LIST.equals(tableType) && !filterFlag) {
					invoiceVerifyData2.add(obj);
					iterator.remove();
				}
			}
			saveInvoiceDataCache(dataJson.toJSONString());
			saveVerifyResult(invoiceVerifyData2);
			showFlex();
		}
	}

	/**
	 * Returns the serial numbers of the checked cards on one side, chosen by the tableId suffix
	 * "import" or "error" that getTableId appends. With nothing selected it shows a tip and
	 * returns an empty array, which callers pass on.
	 */
	private JSONArray getSelectedCardInvoice(String tableId) {
		JSONArray array = new JSONArray();
		if (StringUtils.isNotEmpty(tableId) && tableId.endsWith(IMPORT_INVOICE_LIST)) {
			CardEntry importCardEntry = (CardEntry) this.getControl(INVOICE_CARD_ENTRY);
			int[] importSelectedRows = importCardEntry.getSelectRows();
			if (importSelectedRows == null || importSelectedRows.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin", new Object[0]), 2000);
				return array;
			}
			for (int i = 0; i < importSelectedRows.length; i++) {
				String serialNo = getModel().getValue("import_serial_no", importSelectedRows[i]).toString();
				array.add(serialNo);
			}
		} else if (StringUtils.isNotEmpty(tableId) && tableId.endsWith(ERROR_INVOICE_LIST)) {
			CardEntry errorCardEntry = (CardEntry) this.getControl(ERROR_INVOICE_CARD_ENTRY);
			int[] errorSelectedRows = errorCardEntry.getSelectRows();
			if (errorSelectedRows == null || errorSelectedRows.length == 0) {
				getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin", new Object[0]), 2000);
				return array;
			}
			for (int i = 0; i < errorSelectedRows.length; i++) {
				String serialNo = getModel().getValue("error_serial_no", errorSelectedRows[i]).toString();
				array.add(serialNo);
			}
		}
		return array;
	}

	/**
	 * Deletes the card rows whose serial number is in array; an empty or null array is first
	 * replaced by the current card selection. All matching indexes are collected and removed in
	 * one deleteEntryRows call, so no earlier deletion shifts a later index.
	 */
	private void deleteCardInvoiceRow(String tableId, JSONArray array) {
		if (array == null || array.size() == 0) {
			array = getSelectedCardInvoice(tableId);
		}
		DynamicObjectCollection invoiceCardDatas = getModel().getEntryEntity(INVOICE_CARD_ENTRY);
		DynamicObjectCollection errorInvoiceCardDatas = getModel().getEntryEntity(ERROR_INVOICE_CARD_ENTRY);
		if (!CollectionUtils.isEmpty(invoiceCardDatas) && StringUtils.isNotEmpty(tableId) && tableId.endsWith(IMPORT_INVOICE_LIST)) {
			List<Integer> importIndexList = new ArrayList<>(invoiceCardDatas.size());
			int i = 0;
			for (DynamicObject invoiceCardData : invoiceCardDatas) {
				if (invoiceCardData == null) {
					continue;
				}
				String importSerialNo = invoiceCardData.getString("import_serial_no");
				// Example: cards holding S1, S2, S3 and array [S3, S1] give indexes [0, 2].
				if (array.size() > 0 && array.contains(importSerialNo)) {
					importIndexList.add(i);
				}
				i++;
			}
			if (!CollectionUtils.isEmpty(importIndexList)) {
				int[] importIndex = new int[importIndexList.size()];
				for (int m = 0; m < importIndex.length; m++) {
					importIndex[m] = importIndexList.get(m);
				}
				this.getView().getModel().deleteEntryRows(INVOICE_CARD_ENTRY, importIndex);
			}
		}
		if (!CollectionUtils.isEmpty(errorInvoiceCardDatas) && StringUtils.isNotEmpty(tableId) && tableId.endsWith(ERROR_INVOICE_LIST)) {
			List<Integer> errorIndexList = new ArrayList<>(errorInvoiceCardDatas.size());
			int i = 0;
			for (DynamicObject errorInvoiceCardData : errorInvoiceCardDatas) {
				if (errorInvoiceCardData == null) {
					continue;
				}
				if (array.contains(errorInvoiceCardData.getString("error_serial_no"))) {
					errorIndexList.add(i);
				}
				i++;
			}
			if (!CollectionUtils.isEmpty(errorIndexList)) {
				int[] errorIndex = new int[errorIndexList.size()];
				for (int m = 0; m < errorIndex.length; m++) {
					errorIndex[m] = errorIndexList.get(m);
				}
				this.getView().getModel().deleteEntryRows(ERROR_INVOICE_CARD_ENTRY, errorIndex);
			}
		}
	}

	/**
	 * Deleting from a table first updates the cache, which renumbers the remaining invoices and
	 * redraws the grid. Then the matching cards are removed, and finally the panels and totals are
	 * redrawn.
	 */
	private void deleteInvoiceRow(String eventArgs) {
		JSONObject json = JSON.parseObject(eventArgs);
		String tableId = json.getString("tableId");
		JSONArray array = new JSONArray();
		// rows holds the serial numbers chosen in the table, which are the invoice cache keys.
		array = json.getJSONArray("rows");
		if (CollectionUtils.isEmpty(array)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin", new Object[0]), 2000);
			return;
		}
		updateInvoiceCache(array);
		deleteCardInvoiceRow(tableId, array);
		showFlex();
	}

	/**
	 * Removes the given serial numbers from the invoice cache. Each removed entry, or null for a
	 * serial not in the cache, goes to verify statistics. When invoices remain, verifySequenceNo
	 * renumbers them under the custom params and the grid is redrawn. The cache is saved in every
	 * case, even when it ends up empty.
	 */
	private void updateInvoiceCache(JSONArray array) {
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
		JSONArray invoiceVerifyData = new JSONArray();
		if (dataJson != null) {
			for (int i = 0; i < array.size(); i++) {
				invoiceVerifyData.add(dataJson.getJSONObject(array.getString(i)));
				dataJson.remove(array.getString(i));
			}
			if (!dataJson.isEmpty()) {
				String pageId = this.getView().getPageId();
				Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
				VerifyService.verifySequenceNo(customParam, dataJson);
				FpzsMainService.updateInvoiceGrid(this, dataJson);
			}
			saveInvoiceDataCache(dataJson.toJSONString());
			saveVerifyResult(invoiceVerifyData);
		}
	}

	/**
	 * Returns null unless card mode is active. In card mode it reads the serial number of the
	 * entry's current row, from import_serial_no or error_serial_no depending on the entry.
	 */
	private String getInvoiceCardSerialNo(String invoiceEntry) {
		String serialNo = null;
		String invoiceModel = this.getView().getPageCache().get("invoice_list_model");
		if (StringUtils.isEmpty(invoiceModel) || !"card".equals(invoiceModel)) {
			return serialNo;
		}
		int rowIndex = getModel().getEntryCurrentRowIndex(invoiceEntry);
		if (INVOICE_CARD_ENTRY.equals(invoiceEntry)) {
			serialNo = getModel().getValue("import_serial_no", rowIndex).toString();
		} else if (ERROR_INVOICE_CARD_ENTRY.equals(invoiceEntry)) {
			serialNo = getModel().getValue("error_serial_no", rowIndex).toString();
		}
		return serialNo;
	}

	/**
	 * Only the attachment entry is supported; any other id yields null. List mode reads the grid
	 * selection and card mode the card selection. Both give the same indexes because the grid and
	 * card rows are kept in lockstep.
	 */
	private int[] getSelectedRows(String entryId) {
		if (StringUtils.isEmpty(entryId)) {
			return null;
		}
		int[] selectedAttachRows = null;
		if (ATTACH_GRID_ENTRY.equals(entryId)) {
			String attachModel = this.getView().getPageCache().get("attach_list_model");
			if (StringUtils.isEmpty(attachModel)) {
				EntryGrid entryGrid = (EntryGrid) this.getControl(ATTACH_GRID_ENTRY);
				selectedAttachRows = entryGrid.getSelectRows();
			} else {
				CardEntry entryCard = (CardEntry) this.getControl(ATTACH_CARD_ENTRY);
				selectedAttachRows = entryCard.getSelectRows();
			}
		}
		return selectedAttachRows;
	}

	/**
	 * Applies the category picked in the bdm_attach_type list to the selected attachments, using
	 * only the first selected primary key. Attachments in the F014 category keep their category
	 * and trigger a tip, whose text says that category cannot be changed.
	 */
	private void modifyAttachType(ListSelectedRowCollection selectedBaseDataRows) {
		int[] selectedAttachRows = getSelectedRows(ATTACH_GRID_ENTRY);
		if (selectedAttachRows == null || selectedAttachRows.length == 0) {
			getView().showErrorNotification(ResManager.loadKDString("未选中任何数据", "FpzsMainPlugin_124", "imc-rim-formplugin", new Object[0]));
			return;
		}
		List<Long> selectedAttachIds = new ArrayList<>(selectedAttachRows.length);
		for (int i = 0; i < selectedAttachRows.length; i++) {
			Long attachId = Long.parseLong(getModel().getValue("attachid", selectedAttachRows[i]).toString());
			selectedAttachIds.add(attachId);
		}
		QFilter attachFilter = new QFilter("id", "in", selectedAttachIds);
		// Loads only id, update_time and attach_category for the selected attachments, which is
		// all this update needs.
		DynamicObject[] attachObjs = BusinessDataServiceHelper.load("rim_attach", "id, update_time, attach_category",
				attachFilter.toArray());
		if (attachObjs == null || attachObjs.length == 0) {
			getView().showErrorNotification(ResManager.loadKDString("找不到附件信息", "FpzsMainPlugin_125", "imc-rim-formplugin", new Object[0]));
			return;
		}
		JSONArray newAttachArray = new JSONArray();
		Object attachCategoryPk = selectedBaseDataRows.getPrimaryKeyValues()[0];
		//不允许处理的附件
		List<DynamicObject> listCategoryAttach = new ArrayList<>(8);
		for (DynamicObject attachObj : attachObjs) {
			JSONObject newAttachInfo = new JSONObject();
			String attachCategoryNumber = attachObj.getString("attach_category.number");
			if ("F014".equals(attachCategoryNumber)) {
				listCategoryAttach.add(attachObj);
			} else {
				attachObj.set("attach_category", attachCategoryPk);
				attachObj.set("update_time", new Date());
				newAttachInfo.put("id", attachObj.get("id"));
				newAttachInfo.put("attach_category", attachCategoryPk);
				newAttachArray.add(newAttachInfo);
			}
		}
		if (listCategoryAttach.size() > 0) {
			getView().showTipNotification(ResManager.loadKDString("销货清单附件类型不允许修改", "FpzsMainPlugin_126", "imc-rim-formplugin", new Object[0]));
		}
		// Every loaded object is saved, including the F014 ones that were left unchanged. The
		// cache then receives only the changed ids.
		ImcSaveServiceHelper.update(attachObjs);
		updateAttachCache(newAttachArray);
		// 查找基础资料名称
		DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachCategoryPk,
				"bdm_attach_type");
		String simplifyName = attachTypeObj.getString("simplify_name");
		String attachId = attachTypeObj.getString("id");
		for (int i = 0; i < selectedAttachRows.length; i++) {
			DynamicObject categoryObj = (DynamicObject) getModel().getValue("attach_category_grid", selectedAttachRows[i]);
			String attachCategoryNumber = categoryObj.getString("number");
			if (!"F014".equals(attachCategoryNumber)) {
				getModel().setValue("attach_category", simplifyName, selectedAttachRows[i]);
				getModel().setValue("attach_category_grid", attachId, selectedAttachRows[i]);
			}
		}
	}

	/**
	 * Opens the category picker for the selected attachments unless every one of them is F014.
	 * Example: three selected with one F014 still opens the picker, and modifyAttachType later
	 * skips that one. The picker lists only enabled categories other than F014.
	 */
	private void showAttachTypeBase() {
		String attachModel = this.getView().getPageCache().get("attach_list_model");
		int[] selectedRows = null;
		if (StringUtils.isEmpty(attachModel)) {
			EntryGrid entryGrid = (EntryGrid) this.getControl(ATTACH_GRID_ENTRY);
			selectedRows = entryGrid.getSelectRows();
		} else {
			EntryGrid entryGrid = (EntryGrid) this.getControl(ATTACH_CARD_ENTRY);
			selectedRows = entryGrid.getSelectRows();
		}

		if (selectedRows == null || selectedRows.length == 0) {
			getView().showErrorNotification(ResManager.loadKDString("请选择需要修改分类的附件", "FpzsMainPlugin_127", "imc-rim-formplugin", new Object[0]));
			return;
		}

		int listAttachCount = 0;
		for (int i = 0; i < selectedRows.length; i++) {
			int index = selectedRows[i];
			DynamicObject category = (DynamicObject) getModel().getValue("attach_category_grid", index);
			if (category != null) {
				String number = category.getString("number");
				if ("F014".equals(number)) {
					listAttachCount = listAttachCount + 1;
				}
			}
		}
		if (listAttachCount == selectedRows.length) {
			getView().showTipNotification(ResManager.loadKDString("销货清单类型不允许修改", "FpzsMainPlugin_128", "imc-rim-formplugin", new Object[0]));
			return;
		}
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bdm_attach_type", false);
		listShowParameter.setShowUsed(true);
		listShowParameter.setShowApproved(true);
		listShowParameter.setHasRight(true);
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		QFilter enableFilter = new QFilter("enable", "=", "1")
				.and("number", "!=", "F014");
		listFilterParameter.setFilter(enableFilter);
		listShowParameter.setListFilterParameter(listFilterParameter);
		CloseCallBack closeCallBack = new CloseCallBack(this, "bdm_attach_type");
		listShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(listShowParameter);
	}


	/**
	 * Loads attachment JSON for the given ids via getFpzsAttachList, together with the cached
	 * invoice serial numbers, and merges it into the view with showAttach. A null or empty id list
	 * does nothing.
	 */
	private void updateAttachList(List<Long> attachIds) {
		if (attachIds == null || attachIds.isEmpty()) {
			return;
		}
		String pageId = this.getView().getPageId();
		JSONObject cache = FpzsMainService.getInvoiceDataCache(pageId);
		AbstractFpzsPluginService aps = AbstractFpzsPluginService.newInstance();
		JSONArray attachArray = aps.getFpzsAttachList(attachIds, cache.keySet());
		showAttach(attachArray);
	}


	/**
	 * Merges attachments by id in arrival order. Rows already present only take a newer serial
	 * number, and the rest are appended. Example: rows with ids 1 and 2 and incoming ids 2 and 3
	 * update row 2's serial number and append a row for 3.
	 */
	private void showAttach(JSONArray attachArray) {
		JSONObject attachMap = new JSONObject(true);
		//先缓存
		if (attachArray != null) {
			for (int i = 0; i < attachArray.size(); i++) {
				JSONObject attach = attachArray.getJSONObject(i);
				attachMap.put(attach.getString("id"), attach);
			}
		}
		// The whole incoming array is handed to cacheAttachList before the merge, even when it is
		// null.
		FpzsMainService.cacheAttachList(getView().getPageId(), SerializationUtils.toJsonString(attachArray));
		//判断附件列表是重复
		int count = getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
		for (int i = 0; i < count; i++) {
			String attachId = String.valueOf(getModel().getValue("attachid", i));
			JSONObject attach = attachMap.getJSONObject(attachId);
			if (attach != null && !StringUtils.isEmpty( attach.getString("serial_no"))) {
				getModel().setValue("serial_no3", attach.getString("serial_no"), i);
			}
			attachMap.remove(attachId);
		}
		for (Map.Entry<String, Object> entry : attachMap.entrySet()) {
			JSONObject object = attachMap.getJSONObject(entry.getKey());
			updateAttachModel(object);
		}
		int attachCount = getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
		showAttachFlex(attachCount);
		// 计算附件数量
		this.calculationSum();
		// 页面切换
		this.showFlex();

	}

	/**
	 * Appends one grid row and one card row for the attachment. Creating both here keeps the two
	 * entries aligned by index.
	 */
	private void updateAttachModel(JSONObject attachObject) {
		//表格展示
		int attachIndex = getModel().createNewEntryRow(ATTACH_GRID_ENTRY);
		String attachType = attachObject.getString("attach_type");
		String fileExtension = attachObject.getString("file_extension");
		getModel().setValue("attach_no", attachObject.get("attach_no"), attachIndex);
		getModel().setValue("attach_type", attachType, attachIndex);
		getModel().setValue("attach_name", attachObject.get("attach_name"), attachIndex);
		Date uploadDate = attachObject.getDate("create_time");
		// A missing create_time falls back to the current date.
		uploadDate = Optional.ofNullable(uploadDate).orElseGet(()-> new Date());
		getModel().setValue("upload_date", uploadDate, attachIndex);
		getModel().setValue("attach_path", attachObject.get("attach_url"), attachIndex);
		getModel().setValue("original_name", attachObject.get("original_name"), attachIndex);
		getModel().setValue("attach_icon", attachObject.get("icon_url"), attachIndex);
		getModel().setValue("attach_no", attachObject.getString("attach_no"), attachIndex);
		getModel().setValue("attach_category_grid", attachObject.get("attach_category_id"), attachIndex);
		getModel().setValue("attach_categoryid", attachObject.get("attach_category_id"), attachIndex);
		getModel().setValue("file_extension", fileExtension, attachIndex);
		if (!StringUtils.isEmpty(attachObject.getString("serial_no"))) {
			getModel().setValue("serial_no3", attachObject.getString("serial_no"), attachIndex);
		}
		getModel().setValue("attachid", attachObject.getLong("id"), attachIndex);
		getModel().setValue("attach_remark", attachObject.getString("remark"), attachIndex);

		//卡片展示
		int attachCardIndex = getModel().createNewEntryRow(ATTACH_CARD_ENTRY);
		getModel().setValue("attach_category", attachObject.getString("attach_category_name"), attachCardIndex);
		getModel().setValue("attach_name_grid", attachObject.get("attach_name"), attachCardIndex);
		String iconUrl = attachObject.getString("icon_url");
		String attachUrl = attachObject.getString("attach_url");
		// The card image comes from getAttachSnapshotUrl, so some attachment types show a fixed
		// icon instead of the file.
		String imageUrl = getAttachSnapshotUrl(attachType, iconUrl, attachUrl);
		getModel().setValue("attach_image_grid", imageUrl, attachCardIndex);
	}

	/**
	 * 显示附件
	 *
	 * @param uploadUrls
	 */
	private void updateAttachView(JSONArray uploadUrls) {
		if (CollectionUtils.isEmpty(uploadUrls)) {
			return;
		}
		logger.info("附件上传请求参数:{}", uploadUrls);
		IPageCache pageCache = new PageCache(this.getView().getPageId());
		//获取需要展示的值
		String serialNo = pageCache.get("add_attach");
		if (!StringUtils.isEmpty(serialNo)) {
			getPageCache().remove("add_attach");
		}
		Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
		JSONArray attachArray = AbstractFpzsPluginService.newInstance().afterCloseAttachUpload(uploadUrls, customParam, serialNo);
		showAttach(attachArray);
	}

	/**
	 * 添加个人票及其关联附件
	 *
	 * @param invoiceIds
	 */
	private void addPersonalAttach(List<Long> invoiceIds) {
		// Looks up each invoice's serial_no by id, then loads its linked attachments one invoice
		// at a time. Every invoice triggers its own attachment list merge.
		QFilter qFilter = new QFilter("id", "in", invoiceIds);
		DynamicObjectCollection objects = QueryServiceHelper.query("rim_invoice", "serial_no", qFilter.toArray());
		if (!CollectionUtils.isEmpty(objects)) {
			for (DynamicObject object : objects) {
				addPersonalAttach(object.getString("serial_no"));
			}
		}
	}

	/**
	 * 添加个人发票关联附件
	 *
	 * @param serialNo
	 */
	private void addPersonalAttach(String serialNo) {
		// Attachments linked to the serial number are merged through updateAttachList; a null
		// result does nothing.
		AttachQueryService attachQueryService = new AttachQueryService();
		DynamicObject[] attachs = attachQueryService.getAttachsByInvoiceSerialNo(serialNo);
		if (attachs != null) {
			List<Long> result = new ArrayList<>(attachs.length);
			for (DynamicObject obj : attachs) {
				result.add(obj.getLong("id"));
			}
			updateAttachList(result);
		}
	}

	/**
	 * 生成快照地址
	 *
	 * @param attachType  附件类型
	 * @param iconUrl     图标地址
	 * @param attachUrl   附件路径
	 * @return
	 */
	private String getAttachSnapshotUrl(String attachType, String iconUrl, String attachUrl) {
		// The image is chosen by attachment type code. Codes 1 and 4 use the download URL of the
		// icon URL; 5, 6, 7 and 8 use fixed icon paths under the domain context URL; 3 gives an
		// empty string. Any other code, including null, uses the download URL of the attachment
		// itself.
		String imageUrl = "";
		String domain = UrlService.getDomainContextUrl();

		if ("1".equals(attachType) || "4".equals(attachType)) {
			imageUrl = UrlServiceUtils.getDownloadUrl(iconUrl);
		} else if ("8".equals(attachType)) {
			imageUrl = domain.concat("/icons/pc/label/fpy_txt.png");
		} else if ("5".equals(attachType)) {
			imageUrl = domain.concat("/icons/pc/label/fpy_word_doc.png");
		} else if ("6".equals(attachType)) {
			imageUrl = domain.concat("/icons/pc/label/fpy_excel_xls.png");
		} else if ("7".equals(attachType)) {
			imageUrl = domain.concat("/icons/pc/label/fpy_ppt.png");
		} else if (!"3".equals(attachType)) {
			imageUrl = UrlServiceUtils.getDownloadUrl(attachUrl);
		}
		return imageUrl;
	}

	/**
	 * 新增附件节点
	 *
	 * @return DynamicObject
	 */
	private DynamicObject newAttachDynamicObj() {
		// Builds an unsaved rim_attach object with the current user, the custom rim_user, a random
		// attach_no and the default other category. Nothing is persisted here.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
		DynamicObject attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
		attachObject.set("create_time", new Date());
		attachObject.set("update_time", new Date());
		attachObject.set("user", userId);
		attachObject.set("rim_user", customParam.get("rim_user"));
		//新增附件编号
		String attachNo = UUID.randomUUID();
		attachObject.set("attach_no", attachNo);
		//附件分类
		attachObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
		return attachObject;
	}

	/**
	 * Opens the modal upload page; its result returns in closedCallBack under rim_attach_upload.
	 */
	private void showAttachUpload() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setShowTitle(true);
		showParameter.setFormId("rim_attach_upload");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_attach_upload");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

	/**
	 * Turns ids into display requests: {mainId} for checked invoices, {unCheckId} for unchecked
	 * ones, plus any raw objects. Each argument may be null. It always returns TRUE.
	 */
	private Boolean showSelectInvoice(List<Long> invoiceIds, List<Long> unchekInvoiceIds, JSONArray invoiceArray) {
		JSONArray showArray = new JSONArray();
		if (!CollectionUtils.isEmpty(invoiceIds)) {
			for (Long id : invoiceIds) {
				JSONObject obj = new JSONObject();
				obj.put("mainId", id);
				showArray.add(obj);
			}
		}
		if (!CollectionUtils.isEmpty(unchekInvoiceIds)) {
			for (Long id : unchekInvoiceIds) {
				JSONObject obj = new JSONObject();
				obj.put("unCheckId", id);
				showArray.add(obj);
			}
		}
		if (!CollectionUtils.isEmpty(invoiceArray)) {
			showArray.addAll(invoiceArray);
		}
		refreshInvoiceList(showArray);
		return Boolean.TRUE;
	}

	private void refreshInvoiceList(JSONArray invoiceArray) {
		showTipRefresh(invoiceArray, true);
	}

	/**
	 * Splits the incoming entries: those with an attach_no are attachments, the rest are invoices.
	 * Both go to cacheInvoiceList, whose left result is the invoice cache to draw and whose right
	 * flag marks that some invoice was already in the list.
	 */
	private void showTipRefresh(JSONArray invoiceArray, boolean isShowTips) {
		JSONArray attachArray = invoiceArray.stream().filter(f -> {
			JSONObject info = (JSONObject) f;
			String attach_no = info.getString("attach_no");
			if (StringUtils.isNotEmpty(attach_no)) {
				return true;
			}
			return false;
		}).collect(Collectors.toCollection(JSONArray::new));
		invoiceArray.removeAll(attachArray);
		Pair<JSONObject, Boolean> cachePair = FpzsMainService.cacheInvoiceList(this.getView().getPageId(),
				FpzsMainService.getCustomParam(this), invoiceArray, attachArray);
		JSONObject invoiceJson = cachePair.getLeft();
		if (!ObjectUtils.isEmpty(invoiceJson)) {
			//表格展示
			FpzsMainService.updateInvoiceGrid(this, invoiceJson);
			//卡片展示
			updateInvoiceCard(invoiceJson);
		}
		//附件处理，页面显示发票关联附件
		JSONObject data = FpzsMainService.getInvoiceDataCache(getView().getPageId());
		// Builds a map from attachment id to invoice serial number out of each cached invoice's
		// attachList, used to label attachment rows. If two invoices list the same attachment id,
		// the later one wins.
		Map<String, String> attIdSerialMap = Maps.newLinkedHashMap();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			JSONObject invoiceInfo = (JSONObject) entry.getValue();
			List<Map<String, Object>> attachList = (List<Map<String, Object>>) invoiceInfo.get("attachList");
			if (attachList == null || attachList.size() == 0) {
				continue;
			}
			for (Map<String, Object> attachInfo : attachList) {
				String id = (String) attachInfo.get("id");
				attIdSerialMap.put(id, invoiceInfo.getString("serialNo"));
			}
		}
		JSONArray attachCache = FpzsMainService.getAttachDataCache(getView().getPageId());
		// When the attachment cache is non-empty, both attachment entries are cleared and rebuilt
		// from it row by row in lockstep. With an empty cache the existing rows stay.
		if (attachCache.size() != 0) {
			getModel().deleteEntryData(ATTACH_GRID_ENTRY);
			getModel().deleteEntryData(ATTACH_CARD_ENTRY);
			for (Object attach : attachCache) {
				JSONObject attachJson = (JSONObject) attach;
				String id = attachJson.getString("id");
				//插入附件所属发票序列号
				for (Map.Entry<String, String> entry : attIdSerialMap.entrySet()) {
					if (id.equals(entry.getKey())) {
						attachJson.put("serial_no", entry.getValue());
					}
				}
				handleAttachCategory(attachJson);
				int row = getModel().createNewEntryRow(ATTACH_GRID_ENTRY);
				setAttachGridValue(attachJson, row);
				int attachGridIndex = getModel().createNewEntryRow(ATTACH_CARD_ENTRY);
				String simplify_name = attachJson.getString("simplify_name");
				if (StringUtils.isEmpty(simplify_name)) {
					// A missing short name is looked up from bdm_attach_type by the normalised
					// category id, one load per such attachment.
					Long attachCategoryId = DynamicObjectUtil.getDynamicObjectLongValue(attachJson.get("attach_category"));
					DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachCategoryId,
							"bdm_attach_type");
					simplify_name = attachTypeObj.getString("simplify_name");
				}
				getModel().setValue("attach_category", simplify_name, attachGridIndex);
				getModel().setValue("attach_name_grid", attachJson.get("attach_name"), attachGridIndex);
				// The card image fields are read through a rim_attach object filled from the JSON.
				DynamicObject attachObj = BusinessDataServiceHelper.newDynamicObject("rim_attach");
				attachObj = DynamicObjectUtil.jsonToDynamicObject(attachJson, attachObj);
				String attachType = attachObj.getString("attach_type");
				String iconUrl = attachObj.getString("icon_url");
				String attachUrl = attachObj.getString("attach_url");
				String imageUrl = getAttachSnapshotUrl(attachType, iconUrl, attachUrl);
				getModel().setValue("attach_image_grid", imageUrl, attachGridIndex);
			}
		}
		//页面切换
		this.showFlex();
		// The "already in list" notice appears only when the caller asked for tips and
		// cacheInvoiceList reported a repeat.
		if (cachePair.getRight() && isShowTips) {
			getView().showSuccessNotification(ResManager.loadKDString("发票已存在列表", "FpzsMainPlugin_137", "imc-rim-formplugin", new Object[0]));
		}
	}

	/**
	 * 处理附件分类字段
	 * @param attachJson
	 */
	private void handleAttachCategory(JSONObject attachJson) {
		//处理附件分类
		if (ObjectUtils.isEmpty(attachJson.get("attach_category")) && ObjectUtils.isEmpty(attachJson.get("attach_category.id"))
				&& ObjectUtils.isEmpty(attachJson.get("attach_category_id"))) {
			// Normalises the category into attach_category. With none of the three keys present,
			// the default other category is used. Otherwise attach_category_id wins, then
			// attach_category.id, and an existing attach_category alone is kept. Example:
			// {attach_category_id: 5, attach_category: 9} ends with attach_category 5.
			attachJson.put("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID );
		} else if (!ObjectUtils.isEmpty(attachJson.get("attach_category_id"))) {
			attachJson.put("attach_category", attachJson.getLong("attach_category_id") );
		} else if (!ObjectUtils.isEmpty(attachJson.get("attach_category.id"))) {
			attachJson.put("attach_category", attachJson.getLong("attach_category.id") );
		}
	}

	/**
	 * Rebuilds both card entries from the cache map. Each invoice lands in the error entry when
	 * isFilter is true and in the import entry otherwise, with its snapshot image and serial
	 * number.
	 */
	private void updateInvoiceCard(JSONObject invoiceArray) {
		getModel().deleteEntryData(INVOICE_CARD_ENTRY);
		getModel().deleteEntryData(ERROR_INVOICE_CARD_ENTRY);
		if (ObjectUtils.isEmpty(invoiceArray)) {
			return;
		}
		for (Map.Entry<String, Object> entry : invoiceArray.entrySet()) {
			JSONObject obj = (JSONObject) entry.getValue();
			String invoiceType = obj.getString("invoiceType");
			String level = (String) obj.get("errorLevel");
			String snapshotUrl = obj.getString("snapshotUrl");
			String imageUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl);
			String serialNo = obj.getString("serialNo");
			Boolean isFilter = FpzsMainService.isFilter(obj);
			int cardIndex;
			if (isFilter) {
				cardIndex = getModel().createNewEntryRow(ERROR_INVOICE_CARD_ENTRY);
				getModel().setValue("error_invoice_card_image", imageUrl, cardIndex);
				getModel().setValue("error_serial_no", serialNo, cardIndex);
			} else {
				cardIndex = getModel().createNewEntryRow(INVOICE_CARD_ENTRY);
				getModel().setValue("invoice_card_image", imageUrl, cardIndex);
				getModel().setValue("import_serial_no", serialNo, cardIndex);
			}
			showWarningAndEdit(isFilter, obj, cardIndex);
		}

	}

	private void createTips(String entry, String verifyMessage, int index, String key) {
		// Sends a hover tooltip to the card's message tag at the given row through the client
		// proxy's setCustomProperties call. The payload has the shape {key: {tips: {type, content,
		// showIcon}, text: ""}}, where key is a tag such as import_red_msg.
		ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);//服务端发起前端事件的消息
		Map<String, Object> pmap = new HashMap<>(2);
		Map<String, Object> operateHoverPropMap = new HashMap<>(4);
		Map<String, Object> tips = new HashMap<>(2);
		tips.put("type", "text");
		// Drops a trailing "\r\n\t" separator. For example, "abc\r\n\t" becomes "abc", which
		// trims the trailing separator appended in the missing-field case.
		if (verifyMessage != null && verifyMessage.length() > 3 && verifyMessage.endsWith("\r\n\t")) {
			verifyMessage = verifyMessage.substring(0, verifyMessage.length() - 3);
		}
		tips.put("content", new LocaleString(verifyMessage));
		tips.put("showIcon", true);
		operateHoverPropMap.put("tips", tips);
		operateHoverPropMap.put("text", "");
		pmap.put(key, operateHoverPropMap);
		client.invokeControlMethod(entry, "setCustomProperties", new Object[] { index, pmap });
	}

	/**
	 * 显示发票卡片信息
	 * @param isFilter
	 * @param invoiceObj
	 * @param index
	 */
	private void showWarningAndEdit(Boolean isFilter, JSONObject invoiceObj, int index) {
		// Groups verify messages by their config level: "0" into filterMsg, "1" into redMsg and
		// "2" into yellowMsg, each headed by its label on the first message. Example:
		// [{config:"1",msg:"A"},{config:"1",msg:"B"},{config:"2",msg:"C"}] gives redMsg
		// "中度警示:\r\n\tA\r\n\tB" and yellowMsg "轻度提醒:\r\n\tC", joined in allMsg with "\r\n".
		String entry = INVOICE_CARD_ENTRY;
		if (isFilter) {
			entry = ERROR_INVOICE_CARD_ENTRY;
		}
		CardEntry cardEntry = (CardEntry) this.getControl(entry);
		//处理警示信息
		String level = (String) invoiceObj.get("errorLevel");
		String verifyResultHtml = invoiceObj.getString("validateMessage_html");
		String verifyResultText = invoiceObj.getString("validateMessage");
		JSONArray verifyResultArray = invoiceObj.getJSONArray("verifyResult");
		StringBuilder filterMsg = new StringBuilder();
		StringBuilder redMsg = new StringBuilder();
		StringBuilder yellowMsg = new StringBuilder();
		if (verifyResultArray != null && verifyResultArray.size() > 0) {
			for (int i = 0; i < verifyResultArray.size(); i++) {
				JSONObject verifyResult = verifyResultArray.getJSONObject(i);
				if (verifyResult != null) {
					String verifyLevel = verifyResult.getString("config");
					String msg = verifyResult.getString("msg");
					if ("0".equals(verifyLevel)) {
						if (StringUtils.isEmpty(filterMsg) && !StringUtils.isEmpty(msg)) {
							filterMsg.append(ResManager.loadKDString("严重警示:", "FpzsMainPlugin_159", "imc-rim-formplugin", new Object[0])).append("\r\n\t");
							filterMsg.append(msg);
						} else if (!StringUtils.isEmpty(filterMsg) && !StringUtils.isEmpty(msg)) {
							filterMsg.append("\r\n\t").append(msg);
						}
					} else if ("1".equals(verifyLevel)) {
						if (StringUtils.isEmpty(redMsg) && !StringUtils.isEmpty(msg)) {
							redMsg.append(ResManager.loadKDString("中度警示:", "FpzsMainPlugin_160", "imc-rim-formplugin", new Object[0])).append("\r\n\t");
							redMsg.append(msg);
						} else if (!StringUtils.isEmpty(redMsg) && !StringUtils.isEmpty(msg)) {
							redMsg.append("\r\n\t").append(msg);
						}
					} else if ("2".equals(verifyLevel)) {
						if (StringUtils.isEmpty(yellowMsg) && !StringUtils.isEmpty(msg)) {
							yellowMsg.append(ResManager.loadKDString("轻度提醒:", "FpzsMainPlugin_161", "imc-rim-formplugin", new Object[0])).append("\r\n\t");
							yellowMsg.append(msg);
						} else if (!StringUtils.isEmpty(yellowMsg) && !StringUtils.isEmpty(msg)) {
							yellowMsg.append("\r\n\t").append(msg);
						}
					}
				}
			}
		}
		//警示信息处理
		StringBuilder allMsg = new StringBuilder();
		if (!StringUtils.isEmpty(filterMsg)) {
			if (!StringUtils.isEmpty(allMsg)) {
				allMsg.append("\r\n");
			}
			allMsg.append(filterMsg);
		}
		if (!StringUtils.isEmpty(redMsg)) {
			if (!StringUtils.isEmpty(allMsg)) {
				allMsg.append("\r\n");
			}
			allMsg.append(redMsg);
		}
		if (!StringUtils.isEmpty(yellowMsg)) {
			if (!StringUtils.isEmpty(allMsg)) {
				allMsg.append("\r\n");
			}
			allMsg.append(yellowMsg);
		}
		// errorLevel "0", "1" or "2" picks index 0, 1 or 2 of the message lists, whose order is
		// filter, red, yellow. Any other level sets no tooltip and hides all three tags.
		if ("0".equals(level)) {
			if (isFilter) {
				// A level-0 filtered invoice with no grouped messages, but whose HTML mentions
				// missing fields, gets a synthesised warning instead.
				if (StringUtils.isEmpty(allMsg) && !StringUtils.isEmpty(verifyResultHtml) && verifyResultHtml.contains(ResManager.loadKDString("发票必要字段缺失", "FpzsMainPlugin_141", "imc-rim-formplugin", new Object[0]))) {
					allMsg.append(ResManager.loadKDString("严重警示:", "FpzsMainPlugin_159", "imc-rim-formplugin", new Object[0])).append("\r\n\t")
							.append(ResManager.loadKDString("发票必要字段缺失，请编辑补全", "FpzsMainPlugin_142", "imc-rim-formplugin", new Object[0])).append("\r\n\t");
				}
				createTips(entry, allMsg.toString(), index, ERROR_MSG_LIST.get(0));
				showTipsTag(isFilter, ERROR_MSG_LIST.get(0), index);
			} else {
				createTips(entry, allMsg.toString(), index, IMPORT_MSG_LIST.get(0));
				showTipsTag(isFilter, IMPORT_MSG_LIST.get(0), index);
			}
		} else if ("1".equals(level)) {
			if (isFilter) {
				createTips(entry, allMsg.toString(), index, ERROR_MSG_LIST.get(1));
				showTipsTag(isFilter, ERROR_MSG_LIST.get(1), index);
			} else {
				createTips(entry, allMsg.toString(), index, IMPORT_MSG_LIST.get(1));
				showTipsTag(isFilter, IMPORT_MSG_LIST.get(1), index);
			}
		} else if ("2".equals(level)) {
			if (isFilter) {
				createTips(entry, allMsg.toString(), index, ERROR_MSG_LIST.get(2));
				showTipsTag(isFilter, ERROR_MSG_LIST.get(2), index);
			} else {
				createTips(entry, allMsg.toString(), index, IMPORT_MSG_LIST.get(2));
				showTipsTag(isFilter, IMPORT_MSG_LIST.get(2), index);
			}
		} else {
			showTipsTag(isFilter, "null", index);
		}
		//编辑按钮和上传按钮显示隐藏
		//编辑按钮
		Boolean canEdit = FpzsMainService.canEdit(invoiceObj);
		String showAttachUpload = this.getPageCache().get("showAttachUpload");
		boolean allowAttachUpload = (StringUtils.isEmpty(showAttachUpload) || !"false".equals(showAttachUpload));
		if (isFilter) {
			if (canEdit) {
				cardEntry.setChildVisible(true, index, "error_edit_button");
				cardEntry.setChildVisible(false, index, "error_view_button");
			} else {
				cardEntry.setChildVisible(false, index, "error_edit_button");
				cardEntry.setChildVisible(true, index, "error_view_button");
			}
			if (allowAttachUpload) {
				cardEntry.setChildVisible(true, index, "error_upload_attach");
			} else {
				cardEntry.setChildVisible(false, index, "error_upload_attach");
			}
		} else {
			if (canEdit) {
				cardEntry.setChildVisible(true, index, "import_edit_button");
				cardEntry.setChildVisible(false, index, "import_view_button");
			} else {
				cardEntry.setChildVisible(false, index, "import_edit_button");
				cardEntry.setChildVisible(true, index, "import_view_button");
			}
			if (allowAttachUpload) {
				cardEntry.setChildVisible(true, index, "import_upload_attach");
			} else {
				cardEntry.setChildVisible(false, index, "import_upload_attach");
			}
		}
	}

	/**
	 * Makes exactly the tag named by tagKey visible in that card row. Passing "null" or any
	 * unknown key hides all three tags.
	 */
	private void showTipsTag(Boolean isFilter, String tagKey, int index) {
		String entry = INVOICE_CARD_ENTRY;
		if (isFilter) {
			entry = ERROR_INVOICE_CARD_ENTRY;
			CardEntry cardEntry = (CardEntry) this.getControl(entry);
			for (String msgKey : ERROR_MSG_LIST) {
				if (msgKey.equals(tagKey)) {
					cardEntry.setChildVisible(true, index, msgKey);
				} else {
					cardEntry.setChildVisible(false, index, msgKey);
				}
			}
		} else {
			CardEntry cardEntry = (CardEntry) this.getControl(entry);
			for (String msgKey : IMPORT_MSG_LIST) {
				if (msgKey.equals(tagKey)) {
					cardEntry.setChildVisible(true, index, msgKey);
				} else {
					cardEntry.setChildVisible(false, index, msgKey);
				}
			}
		}

	}

	/**
	 * 展示发票编辑界面
	 * @param serialNo
	 */

	private void showInvoiceEdit(String serialNo) {
		// Opens the invoice editor for a serial number. It reads the cache first and falls back to
		// the database detail from VerifyUtil; if neither yields data, it shows an expired-data
		// tip and stops.
		FormShowParameter param = new FormShowParameter();
		param.setCaption(ResManager.loadKDString("发票预览", "FpzsMainPlugin_143", "imc-rim-formplugin", new Object[0]));
		Map<String, Object> customParams = new HashMap<>(8);
		JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
		JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
		if (ObjectUtils.isEmpty(invoiceJson)) {
			Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
			DynamicObject detail = mainDetailMap.get("detail");
			try {
				// The database object is converted by a JSON round trip; a failure there is
				// treated the same as expired data.
				invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
			} catch (Exception e) {
				getView().showTipNotification(ResManager.loadKDString("页面数据已过期，请重新采集!", "FpzsMainPlugin_144", "imc-rim-formplugin", new Object[0]), 5000);
				return;
			}

		}
		if (ObjectUtils.isEmpty(invoiceJson)) {
			getView().showTipNotification(ResManager.loadKDString("页面数据已过期，请重新采集!", "FpzsMainPlugin_144", "imc-rim-formplugin", new Object[0]), 5000);
			return;
		}
		setInvoiceFiled(invoiceJson);
		int invoiceIndex = 0;
		// customParams holds a reference to invoiceJson, so the org_id and rim_user added below
		// still reach the editor. row is always 0.
		customParams.put("invoice", invoiceJson);
		customParams.put("row", invoiceIndex);
		if (FpzsMainService.canEdit(invoiceJson)) {
			customParams.put("editAllow", true);
			param.setCaption(ResManager.loadKDString("发票编辑", "FpzsMainPlugin_145", "imc-rim-formplugin", new Object[0]));
		}
		String pageId = this.getView().getPageId();
		JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
		invoiceJson.put("org_id", businessParam.getString("org_id"));
		invoiceJson.put("rim_user", businessParam.get("rim_user"));
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_inv_collect_edit");
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_edit");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}

	/**
	 * Copies collect_type from the first database record with this serial number; a blank serial
	 * number or no match leaves the JSON as it is.
	 */
	private void setInvoiceFiled(JSONObject invoiceJson) {
		String serialNo = invoiceJson.getString("serialNo");
		if (StringUtils.isBlank(serialNo)) {
			return;
		}
		QFilter qFilter = new QFilter("serial_no", "=", serialNo);
		InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
		//需要根据序列号去库里面查询当前发票的来源类型
		DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type", qFilter);
		if (!CollectionUtils.isEmpty(collection)) {
			invoiceJson.put("collect_type", collection.get(0).getString("collect_type"));
		}

	}

	/**
	 * Sends the current attachment's values to the edit page. The index comes from the grid in
	 * list mode or from the card in card mode, but the values are always read from the grid entry
	 * at that index, which relies on the rows being aligned.
	 */
	private void showAttachEdit() {
		FormShowParameter param = new FormShowParameter();
		Map<String, Object> customParams = new HashMap<>(8);
		int attachIndex = -1;
		String attachModel = this.getView().getPageCache().get("attach_list_model");
		if (StringUtils.isEmpty(attachModel)) {
			attachIndex = getModel().getEntryCurrentRowIndex(ATTACH_GRID_ENTRY);
		} else {
			attachIndex = getModel().getEntryCurrentRowIndex(ATTACH_CARD_ENTRY);
		}
		DynamicObject obj = getModel().getEntryRowEntity(ATTACH_GRID_ENTRY, attachIndex);
		customParams.put("attach_name", obj.getString("attach_name"));
		customParams.put("attach_remark", obj.getString("attach_remark"));
		customParams.put("file_extension", obj.get("file_extension"));
		Date uploadDate = obj.getDate("upload_date");
		customParams.put("update_time", uploadDate);
		customParams.put("attach_type", obj.getInt("attach_type"));
		customParams.put("attachid", obj.getLong("attachid"));
		customParams.put("url", obj.getString("attach_path"));
		customParams.put("attach_category", obj.getString("attach_categoryid"));
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_fpzs_attach_edit");
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_edit");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}

	/**
	 * Writes the edited values into the grid and card rows at the current index, then patches the
	 * cached attachment. The category id goes into all three category keys so later readers find
	 * it under whichever key they use.
	 */
	private void updateAttachData(Map<String, Object> returnData) {
		int attachIndex = getCurrentAttachIndex();
		Object attachName = returnData.get("attach_name");
		Object remark = returnData.get("attach_remark");
		Object attachCategory = returnData.get("attach_category");
		getModel().setValue("attach_name", attachName, attachIndex);
		getModel().setValue("attach_type", returnData.get("attach_type"), attachIndex);
		getModel().setValue("attach_remark", remark, attachIndex);
		getModel().setValue("attach_category_grid", returnData.get("attach_category"), attachIndex);
		getModel().setValue("attach_category", returnData.get("attach_category_simplify"), attachIndex);
		getModel().setValue("attach_name_grid", returnData.get("attach_name"), attachIndex);
		getModel().setValue("attach_categoryid", returnData.get("attach_category"), attachIndex);
		// 重新做缓存，更新缓存中的附件名
		JSONObject attachInfo = new JSONObject();
		attachInfo.put("attach_name", attachName);
		attachInfo.put("remark", remark);
		attachInfo.put("attach_category", attachCategory);
		attachInfo.put("attach_categoryid", attachCategory);
		attachInfo.put("attach_category_id", attachCategory);
		attachInfo.put("id", getModel().getValue("attachid", attachIndex));
		JSONArray updatedAttachArray = new JSONArray();
		updatedAttachArray.add(attachInfo);
		updateAttachCache(updatedAttachArray);
	}

	/**
	 * Patches cached attachments by id. A non-empty name or remark and a non-null category
	 * overwrite the cached values; empty values leave them alone. The cache is written back only
	 * when at least one id matched. Example: cached {id:4, remark:"x"} with update {id:4,
	 * remark:""} keeps "x".
	 */
	private void updateAttachCache(JSONArray newAttachArray) {
		String pageId = this.getView().getPageId();
		JSONArray attachDataCache = FpzsMainService.getAttachDataCache(pageId);
		if (attachDataCache == null || attachDataCache.size() == 0 || newAttachArray == null || newAttachArray.size() == 0) {
			return;
		}
		Boolean isUpdated = Boolean.FALSE;
		for (int i = 0; i < attachDataCache.size(); i++) {
			JSONObject oldAttachInfo = attachDataCache.getJSONObject(i);
			Long oldId = oldAttachInfo.getLong("id");
			for (int j = 0; j < newAttachArray.size(); j++) {
				JSONObject newAttachInfo = newAttachArray.getJSONObject(j);
				Long newId = newAttachInfo.getLong("id");
				if (oldId.equals(newId)){
					String attachName = newAttachInfo.getString("attach_name");
					Long attachCategoryId = newAttachInfo.getLong("attach_category");
					String remark = newAttachInfo.getString("remark");
					if (!StringUtils.isEmpty(attachName)) {
						oldAttachInfo.put("attach_name", attachName);
					}
					if (!StringUtils.isEmpty(remark)) {
						oldAttachInfo.put("remark", remark);
					}
					if (!ObjectUtils.isEmpty(attachCategoryId)) {
						oldAttachInfo.put("attach_category", attachCategoryId);
						oldAttachInfo.put("attach_category_id", attachCategoryId);
						oldAttachInfo.put("attach_categoryid", attachCategoryId);
					}
					isUpdated = Boolean.TRUE;
					break;
				}
			}
		}
		if (isUpdated) {
			FpzsMainService.setAttachDataCache(pageId, attachDataCache.toJSONString());
		}
	}

	/**
	 * Returns the current row of whichever attachment entry the mode shows, or -1 as the initial
	 * value.
	 */
	private int getCurrentAttachIndex() {
		String attachModel = this.getView().getPageCache().get("attach_list_model");
		int attachIndex = -1;
		if (StringUtils.isEmpty(attachModel)) {
			attachIndex = getModel().getEntryCurrentRowIndex(ATTACH_GRID_ENTRY);
		} else {
			attachIndex = getModel().getEntryCurrentRowIndex(ATTACH_CARD_ENTRY);
		}
		return attachIndex;
	}


	/**
	 * Replaces a cached invoice after editing. Example: old key S1 with uploadSeq 3, edited to
	 * serial S2, gives a cache holding S2 with uploadSeq 3 and no S1. uploadSeq is carried over
	 * only when it is non-negative.
	 */
	private void updateInvoiceData(Map<String, Object> returnData) {
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
		if (dataJson == null) {
			dataJson = new JSONObject();
		}
		JSONObject invoice = (JSONObject) returnData.get("invoice");
		String oldSerialNo = (String) returnData.get("oldSerialNo");
		String newSerialNo = invoice.getString("serialNo");
		JSONObject oldInvoice = dataJson.getJSONObject(oldSerialNo);
		if (oldInvoice != null) {
			Long uploadSeq = BigDecimalUtil.transDecimal(oldInvoice.get("uploadSeq")).longValue();
			if (uploadSeq >= 0) {
				invoice.put("uploadSeq", uploadSeq);
			}
		}
		dataJson.put(newSerialNo, invoice);
		if (!newSerialNo.equals(oldSerialNo)) {
			dataJson.remove(oldSerialNo);
		}
		saveInvoiceDataCache(dataJson.toJSONString());
		//保存后接着查询出展示发票
		Long mainId = invoice.getLong("mainId");
		Long unCheckId = invoice.getLong("unCheckId");
		// Redraws through the unchecked id when the edited invoice has one, otherwise through
		// mainId.
		if (unCheckId != null) {
			showSelectInvoice(null, Stream.of(unCheckId).collect(Collectors.toList()), null);
		} else {
			showSelectInvoice(Stream.of(mainId).collect(Collectors.toList()), null, null);
		}
	}

	private void deleteCurrentEntry(String entryId) {
		// For the attachment grid, this deletes the current row's rim_attach database record, then
		// the same index from the grid and the card, then recounts. For any other entry it only
		// deletes the row.
		int attachIndex = getModel().getEntryCurrentRowIndex(entryId);
		if (ATTACH_GRID_ENTRY.equals(entryId)) {
			Object attachid = getModel().getValue("attachid", attachIndex);
			if (attachid != null) {
				Long attachId = Long.valueOf(attachid.toString());

				QFilter deleteFilter = new QFilter("id", "=", attachId);
				DeleteServiceHelper.delete("rim_attach", deleteFilter.toArray());
			}
			getModel().deleteEntryRow(entryId, attachIndex);
			getModel().deleteEntryRow(ATTACH_CARD_ENTRY, attachIndex);
			calculationSum();
		} else {
			getModel().deleteEntryRow(entryId, attachIndex);
		}
	}

	private void showDeleteConfirm(String confirmMsg, String callBackId) {
		// Yes and No get localised labels; the user's choice comes back to confirmCallBack under
		// callBackId.
		Map<Integer, String> btnNameMaps = new HashMap<>(2);
		btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsMainPlugin_146", "imc-rim-formplugin", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsMainPlugin_147", "imc-rim-formplugin", new Object[0]));
		getView().showConfirm(confirmMsg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
				new ConfirmCallBackListener(callBackId), btnNameMaps);
	}

	/**
	 * With clear set, relations for every row are deleted, the entry is emptied and the attachment
	 * cache is removed. Otherwise only the selected rows go: deleteAttachRelation also removes the
	 * matching card rows, the grid rows are deleted and the cache is filtered. With no selection a
	 * tip is shown.
	 */
	private void deleteEntryData(String entryId, boolean clear) {
		String pageId = getView().getPageId();
		int[] selectRows = null;
		if (clear) {
			// 清空附件数据
			if (ATTACH_GRID_ENTRY.equals(entryId)) {
				deleteAttachRelation(true, null);
			}
			getModel().deleteEntryData(entryId);
			FpzsMainService.removeAttachDataCache(pageId);
		} else {
			EntryGrid entryGrid = (EntryGrid) this.getControl(entryId);
			selectRows = entryGrid.getSelectRows();
			if (ATTACH_GRID_ENTRY.equals(entryId)) {
				// For the attachment entry, the selection is read again through getSelectedRows so
				// that card mode uses the card selection.
				selectRows = getSelectedRows(ATTACH_GRID_ENTRY);
			}
			if (selectRows == null || selectRows.length < 1) {
				getView().showTipNotification(ResManager.loadKDString("请先选择记录", "FpzsMainPlugin_148", "imc-rim-formplugin", new Object[0]), 2000);
			} else {
				// 删除附件关联关系
				List<String> deleteAttachIds = new ArrayList<>(selectRows.length);
				if (ATTACH_GRID_ENTRY.equals(entryId)) {
					deleteAttachIds = deleteAttachRelation(false, selectRows);
				}
				getModel().deleteEntryRows(entryId, selectRows);
				// 删除附件缓存
				JSONArray attachDataCache = FpzsMainService.getAttachDataCache(pageId);
				List<String> finalDeleteAttachIds = deleteAttachIds;
				// Keeps the cached attachments whose attach_id, or id, is not among the deleted
				// ids; the ids are compared as strings.
				JSONArray newAttachDataCache = attachDataCache.stream().filter(f -> {
					JSONObject attachInfo = (JSONObject) f;
					String attach_id = (String) CommonUtils.getJsonValue(attachInfo, String.class, "attach_id", "id");
					//不在删除列表中就是要保留的
					if (!finalDeleteAttachIds.contains(attach_id)) {
						return true;
					}
					return false;
				}).collect(Collectors.toCollection(JSONArray::new));
				//更新附件缓存
				FpzsMainService.setAttachDataCache(pageId, newAttachDataCache.toJSONString());
			}
		}
		// 计算附件数量
		calculationSum();
	}

	/**
	 * 删除发票和附件的关联信息
	 *
	 * @param isClear
	 * @return
	 */
	private List<String> deleteAttachRelation(Boolean isClear, int[] selectRows) {
		// Deletes the rim_attach_relation rows that match the attachment ids, those attachments'
		// invoice serial numbers as relation_id, and relation_type "3". Rows without a serial
		// number add an id but no relation id. The same card rows are then removed. Returns the
		// ids as strings.
		List<String> deleteAttachIds = new ArrayList<>(16);
		List<String> deleteAttachSerialNos = new ArrayList<>(16);
		if (isClear || selectRows == null) {
			int count = getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
			for (int i = 0; i < count; i++) {
				DynamicObject dynamicObject = (DynamicObject) this.getView().getModel().getEntryEntity(ATTACH_GRID_ENTRY).get(i);
				deleteAttachIds.add(dynamicObject.getString("attachid"));
				Object serialNoObj = getModel().getValue("serial_no3", i);
				if (serialNoObj != null && !"".equals(serialNoObj)) {
					deleteAttachSerialNos.add(serialNoObj.toString());
				}
			}
		} else {
			for (int i = 0; i < selectRows.length; i++) {
				deleteAttachIds.add(getModel().getValue("attachid", selectRows[i]).toString());
				Object serialNoObj = getModel().getValue("serial_no3", selectRows[i]);
				if (serialNoObj != null && !"".equals(serialNoObj)) {
					deleteAttachSerialNos.add(serialNoObj.toString());
				}
			}
		}
		Map<String, Object> param = FpzsMainService.getCustomParam(this);
		String billId = "billId";
		if (!CollectionUtils.isEmpty(param)) {
			billId = (String) param.get("billId");
		}
		QFilter serialNoFilter = new QFilter("relation_id", "in", deleteAttachSerialNos);
		QFilter deleteFilter = new QFilter("attach_id", "in", deleteAttachIds);
		QFilter relationTypeFilter = new QFilter("relation_type", "=", "3");
		DeleteServiceHelper.delete("rim_attach_relation", new QFilter[]{deleteFilter, serialNoFilter, relationTypeFilter});
		if (isClear) {
			getModel().deleteEntryData(ATTACH_CARD_ENTRY);
		} else {
			getModel().deleteEntryRows(ATTACH_CARD_ENTRY, selectRows);
		}
		return deleteAttachIds;
	}

	private void showFlex() {
		//附件面板是否展示
		int attachCount = getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
		// Uses the tab stored by tabSelected, or tab_invoice before any tab was selected, and
		// recounts the totals afterwards.
		String tab = "tab_invoice";
		if (null != this.getPageCache().get("tabSelect")) {
			tab = this.getPageCache().get("tabSelect");
		}
		if (tab.equalsIgnoreCase(TAB_INVOICE) || tab.equalsIgnoreCase(TAB_OVERSEA)) {
			showInvoiceFlex(tab);
		} else if (tab.equalsIgnoreCase(TAB_ATTACH)) {
			showAttachFlex(attachCount);
		} else if (tab.equalsIgnoreCase(TAB_OVERSEA)) {
			showInvoiceFlex(tab);
		}
		calculationSum();

	}

	/**
	 * 显示发票页面
	 */
	private void showInvoiceFlex(String tab) {
		// Counts importable and not-importable invoices in the cache using isFilter; a null cache
		// counts as zero for both.
		int importCount = 0;
		int errorCount = 0;
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
		logger.info("scannerProcess showFlex dataJson : " + dataJson);
		if (dataJson == null) {
			importCount = 0;
			errorCount = 0;
		} else {
			Set<String> keySet = dataJson.keySet();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject obj = dataJson.getJSONObject(key);
				if (FpzsMainService.isFilter(obj)) {
					errorCount = errorCount + 1;
				} else {
					importCount = importCount + 1;
				}
			}
		}
		//判断附件面板是否展示
		String flex_init_description = ResManager.loadKDString("请从左侧选择导入发票的方式。", "FpzsMainPlugin_149", "imc-rim-formplugin", new Object[0]);
		String radioGroup = (String) getModel().getValue(RADIO_GROUP);
		getView().setVisible(Boolean.FALSE, "flexpanelap11");
		if (TAB_OVERSEA.equals(tab)) {
			getView().setVisible(Boolean.TRUE, "flexpanelap14");
			getView().setVisible(Boolean.FALSE, "flexpanelap1");
		} else {
			getView().setVisible(Boolean.TRUE, "flexpanelap1");
			getView().setVisible(Boolean.FALSE, "flexpanelap14");
		}
		getView().setVisible(Boolean.FALSE, ATTACH_PANNEL);
		getView().setVisible(Boolean.TRUE, RADIO_FLEX);
		getView().setVisible(Boolean.TRUE, INVOICE_SWITCH_FLEX);
		getView().setVisible(Boolean.TRUE, ALL_INVOICE);
		//可导入发票列表
		if (importCount > 0 && ("1".equals(radioGroup) || "2".equals(radioGroup))) {
			getView().setVisible(Boolean.TRUE, ADVCONAP_IMPORT);
		} else {
			getView().setVisible(Boolean.FALSE, ADVCONAP_IMPORT);
		}
		//不可导入发票列表
		if (errorCount > 0 && ("1".equals(radioGroup) || "3".equals(radioGroup))) {
			getView().setVisible(Boolean.TRUE, ADVCONAP_ERROR);
		} else {
			getView().setVisible(Boolean.FALSE, ADVCONAP_ERROR);
		}
		// With an empty cache the intro panel and its description replace the lists.
		if (importCount == 0 && errorCount == 0) {
			getView().setVisible(Boolean.TRUE, FLEX_INIT);
			getView().setVisible(Boolean.FALSE, ALL_INVOICE);
			getView().setVisible(Boolean.FALSE, ADVCONAP_IMPORT);
			getView().setVisible(Boolean.FALSE, ADVCONAP_ERROR);
			getView().setVisible(Boolean.FALSE, ATTACH_PANNEL);
			getModel().setValue("flex_init_description", flex_init_description);
		} else {
			getView().setVisible(Boolean.FALSE, FLEX_INIT);
		}
		showInvoiceModel();
	}

	/**
	 * 显示附件页面
	 */
	private void showAttachFlex(int attachCount) {
		// Hides the invoice panels and the radio and switch controls, then shows the attachment
		// list when there are attachments or the intro panel when there are none.
		getView().setVisible(Boolean.FALSE, "flexpanelap1", "flexpanelap14");
		getView().setVisible(Boolean.TRUE, "flexpanelap11");
		getView().setVisible(Boolean.FALSE, ALL_INVOICE);
		getView().setVisible(Boolean.FALSE, ADVCONAP_IMPORT);
		getView().setVisible(Boolean.FALSE, ADVCONAP_ERROR);
		getView().setVisible(Boolean.FALSE, RADIO_FLEX);
		getView().setVisible(Boolean.FALSE, INVOICE_SWITCH_FLEX);

		if (attachCount > 0) {
			getView().setVisible(Boolean.TRUE, ATTACH_PANNEL);
		}
		String flex_init_description = ResManager.loadKDString("请从左侧选择导入附件的方式。", "FpzsMainPlugin_150", "imc-rim-formplugin", new Object[0]);
		if (attachCount == 0) {
			//显示欢迎界面
			getView().setVisible(Boolean.TRUE, FLEX_INIT);
			getView().setVisible(Boolean.FALSE, ATTACH_PANNEL);
			getModel().setValue("flex_init_description", flex_init_description);
		} else {
			getView().setVisible(Boolean.FALSE, FLEX_INIT);
		}
		showAttachModel();
	}

	/**
	 * 切换发票显示方式，卡片和列表
	 */
	private void showInvoiceModel() {
		// Toggles list and card containers through control metadata, where "vi" 1 shows and 0
		// hides. A missing invoice_list_model shows the lists and hides the cards; any value shows
		// the cards.
		String invoiceModel = this.getView().getPageCache().get("invoice_list_model");
		Map<String, Object> falseCtrl = new HashMap<>(1);
		falseCtrl.put("vi", 0);
		Map<String, Object> trueCtrl = new HashMap<>(1);
		trueCtrl.put("vi", 1);
		if (StringUtils.isEmpty(invoiceModel)) {
			getView().updateControlMetadata("list_invoice_flex", trueCtrl);
			getView().updateControlMetadata("error_list_invoice_flex", trueCtrl);
			getView().updateControlMetadata("error_card_invoice_flex", falseCtrl);
			getView().updateControlMetadata("card_invoice_flex", falseCtrl);
		} else {
			getView().updateControlMetadata("list_invoice_flex", falseCtrl);
			getView().updateControlMetadata("error_list_invoice_flex", falseCtrl);
			getView().updateControlMetadata("error_card_invoice_flex", trueCtrl);
			getView().updateControlMetadata("card_invoice_flex", trueCtrl);
		}

	}

	/**
	 * 展示附件列表形式，卡片形式
	 */
	private void showAttachModel() {
		String attachModel = this.getView().getPageCache().get("attach_list_model");
		if (StringUtils.isEmpty(attachModel)) {
			getView().setVisible(Boolean.FALSE, "picture_attach");
			getView().setVisible(Boolean.TRUE, "list_attach");
		} else {
			getView().setVisible(Boolean.FALSE, "list_attach");
			getView().setVisible(Boolean.TRUE, "picture_attach");
		}
	}

	/**
	 * 统计金额
	 */
	private void calculationSum() {
		// Sums amounts per side from the cache. Example: one filtered invoice with totalAmount 100
		// and totalTaxAmount 13 and one importable with 200 and 26 give "共1张" on each side and
		// overall totals 2, 300 and 39.
		JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
		//发票合计金额
		BigDecimal importAmount = BigDecimal.ZERO;
		BigDecimal importTaxAmount = BigDecimal.ZERO;
		BigDecimal errorAmount = BigDecimal.ZERO;
		BigDecimal errorTaxAmount = BigDecimal.ZERO;
		int errorTotal = 0;
		int importTotal = 0;
		if (cacheJson != null) {
			Iterator<String> iterator = cacheJson.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject obj = cacheJson.getJSONObject(key);
				BigDecimal objTotalAmount =  BigDecimal.ZERO;
				BigDecimal objTotalTaxAmount = BigDecimal.ZERO;
				// A malformed amount is logged and counted as zero. If only the tax conversion
				// fails, the already converted total amount still counts.
				try{
					objTotalAmount =  BigDecimalUtil.transDecimal(obj.getBigDecimal("totalAmount"));
					objTotalTaxAmount = BigDecimalUtil.transDecimal(obj.getBigDecimal("totalTaxAmount"));
				} catch (Exception e) {
					logger.info("合计金额计算失败,格式不正确:" + obj.get("totalAmount") +  "," + obj.get("totalTaxAmount"));
				}
				if (FpzsMainService.isFilter(obj)) {
					errorTotal = errorTotal + 1;
					errorAmount = errorAmount.add(objTotalAmount);
					errorTaxAmount = errorTaxAmount.add(objTotalTaxAmount);
				} else {
					importTotal = importTotal + 1;
					importAmount = importAmount.add(objTotalAmount);
					importTaxAmount = importTaxAmount.add(objTotalTaxAmount);
				}
			}
		}
		//附件数量
		int attachTotal = getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
		Label labelapImportMsgCount = (Label) this.getView().getControl("labelap_import_msg_count");
		Label labelapErrorMsgCount = (Label) this.getView().getControl("labelap_error_msg_count");
		Label labelapAttachMsgCount = (Label) this.getView().getControl("labelap_attach_msg_count");
		String showOversea = this.getView().getPageCache().get("showOversea");
		String text = ResManager.loadKDString("共%1$s张,价税合计：%2$s元  税额：%3$s元", "FpzsMainPlugin_151", "imc-rim-formplugin", new Object[0]);
		// When oversea invoices are shown, the label text leaves out the currency unit.
		if ("true".equals(showOversea)) {
			text = ResManager.loadKDString("共%1$s张,价税合计：%2$s  税额：%3$s", "FpzsMainPlugin_165", "imc-rim-formplugin", new Object[0]);
		}
		labelapImportMsgCount.setText(String.format(text, importTotal,
				BigDecimalUtil.format(importAmount, "###,##0.00"), BigDecimalUtil.format(importTaxAmount, "###,##0.00")));
		labelapErrorMsgCount.setText(String.format(text, errorTotal,
				BigDecimalUtil.format(errorAmount, "###,##0.00"), BigDecimalUtil.format(errorTaxAmount, "###,##0.00")));
		labelapAttachMsgCount.setText(String.format(ResManager.loadKDString("共%s份", "FpzsMainPlugin_152", "imc-rim-formplugin", new Object[0]), attachTotal));
		//计算导入总的费用
		Label labelapInvTotal = (Label) this.getView().getControl("labelap_inv_total");
		Label labelapInvamountTotal = (Label) this.getView().getControl("labelap_invamount_total");
		Label labelapInvtaxTotal = (Label) this.getView().getControl("labelap_invtax_total");
		Label labelapAttachTotal = (Label) this.getView().getControl("labelap_attach_total");
		labelapInvTotal.setText(importTotal + errorTotal + "");
		labelapInvamountTotal.setText(BigDecimalUtil.format(importAmount.add(errorAmount), "###,##0.00"));
		labelapInvtaxTotal.setText(BigDecimalUtil.format(errorTaxAmount.add(importTaxAmount), "###,##0.00"));
		labelapAttachTotal.setText(attachTotal + "");
	}

	/**
	 * 操作可导入列表和不可导入列表
	 *
	 * @param type      类型
	 * @param operate   操作类型
	 */
	private void operateCustomTable(String type, String operate) {
		// Maps the list type to its card entry. clearTable empties that entry and the cache side
		// at once. In card mode deleteRow is handled here and returns. Every other case, including
		// clearTable, list-mode deleteRow and editClass, is also sent to the customcontrol_ table
		// control, with a timestamp so repeated commands carry different data.
		String entryId = null;
		if (ERROR_INVOICE_LIST.equals(type)) {
			entryId = ERROR_INVOICE_CARD_ENTRY;
		} else if (IMPORT_INVOICE_LIST.equals(type)) {
			entryId = INVOICE_CARD_ENTRY;
		}
		if (entryId != null && "clearTable".equals(operate)) {
			getModel().deleteEntryData(entryId);
			JSONObject table = new JSONObject();
			table.put("tableId", getTableId(type));
			clearInvoiceTable(table.toJSONString());
		}
		String invoiceModel = this.getView().getPageCache().get("invoice_list_model");
		if (!StringUtils.isEmpty(invoiceModel) && "card".equals(invoiceModel) && "deleteRow".equals(operate)) {
			JSONArray array = getSelectedCardInvoice(getTableId(type));
			deleteCardInvoiceRow(getTableId(type), array);
			// Card rows are removed before the cache update; the grid and cards are then redrawn
			// from the saved cache.
			updateInvoiceCache(array);
			JSONObject data = FpzsMainService.getInvoiceDataCache(getView().getPageId());
			FpzsMainService.updateInvoiceGrid(this, data);
			updateInvoiceCard(data);
			showFlex();
			return;
		}
		CustomControl control = (CustomControl) this.getControl(getCustomId(type));
		JSONObject map = new JSONObject();
		map.put("operate", operate);
		map.put("tableId", getTableId(type));
		map.put("time", System.currentTimeMillis());
		control.setData(map);

	}

	/**
	 * 修改发票分类
 	 * @param eventArgs
	 */
	private void editClass(String eventArgs) {
		// The button is enabled again first, so every return path below leaves it usable.
		this.getView().setEnable(Boolean.TRUE, EDIT_CLASS);
		JSONObject json = JSON.parseObject(eventArgs);
		JSONArray array = json.getJSONArray("rows");
		if (CollectionUtils.isEmpty(array)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择记录", "FpzsMainPlugin_148", "imc-rim-formplugin", new Object[0]), 2000);
			return;
		}
		// Only serial numbers present among the import cards are kept; other rows in the event are
		// ignored.
		DynamicObjectCollection invoiceCardDatas = getModel().getEntryEntity(INVOICE_CARD_ENTRY);
		List<String> serialNoList = new ArrayList<>(invoiceCardDatas.size());
		for (DynamicObject invoiceCardData : invoiceCardDatas) {
			if (invoiceCardData == null) {
				continue;
			}
			String importSerialNo = invoiceCardData.getString("import_serial_no");
			if (array.size() > 0 && array.contains(importSerialNo)) {
				serialNoList.add(importSerialNo);
			}
		}
		if (!CollectionUtils.isEmpty(serialNoList)) {
			DynamicObject[] invoices = BusinessDataServiceHelper
					.load(
							"rim_invoice", "id, check_status, mul_class",
							new QFilter[] { new QFilter("serial_no", "in", serialNoList)});
			beginEdit(invoices);
		}
	}

	/**
	 * Splits invoices by check_status "1" into checked and unchecked ids. If any invoice already
	 * has mul_class entries, the ids are stashed in the page cache and a confirmation is shown;
	 * otherwise the class chooser opens at once with the ids.
	 */
	private void beginEdit(DynamicObject[] invoices) {
		if (invoices == null) {
			return;
		}
		boolean flag = false;
		List<String> mainIds = Lists.newArrayList();
		List<String> uncheckIds = Lists.newArrayList();
		List<String> ids = Lists.newArrayList();
		for (DynamicObject invoice : invoices) {
			if ("1".equals(invoice.getString("check_status"))) {
				mainIds.add(invoice.getString("id"));
			} else {
				uncheckIds.add(invoice.getString("id"));
			}
			DynamicObjectCollection mul_class = invoice.getDynamicObjectCollection("mul_class");
			if (!CollectionUtils.isEmpty(mul_class)) {
				for (DynamicObject obj : mul_class) {
					DynamicObject sysOrg = obj.getDynamicObject("fbasedataid");
					ids.add(sysOrg.getPkValue() + "");
				}
				flag = true;
			}
 		}
		if (flag) {
			getView().getPageCache().put("cache_mainIds", JSON.toJSONString(mainIds));
			getView().getPageCache().put("cache_uncheckIds", JSON.toJSONString(uncheckIds));
			Map<Integer, String> confirmBtnNameMaps = new HashMap<>(2);
			confirmBtnNameMaps.put(MessageBoxResult.No.getValue(),
					ResManager.loadKDString("取消", "FpzsMainPlugin_146", "imc-rim-formplugin", new Object[0]));
			confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("确认", "FpzsMainPlugin_147", "imc-rim-formplugin", new Object[0]));
			getView().showConfirm(
					ResManager.loadKDString("所选发票已有发票标签，请确认是否修改？", "FpzsMainPlugin_163" ,
					"imc-rim-formplugin" ,new Object[0]),  "",
					MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("editclass_callback"), confirmBtnNameMaps);
		} else {
			FormShowParameter param = new FormShowParameter();
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setFormId("rim_chose_invoice_class");
			CloseCallBack closeCallBack = new CloseCallBack(this, "editclass_callback");
			param.setCloseCallBack(closeCallBack);
			param.setCustomParam("mainIds", mainIds);
			param.setCustomParam("uncheckIds", uncheckIds);
			getView().showForm(param);

		}
	}


	private String getTableId(String type) {
		// Example: page id "p1" and type "import" give "p1import", which is why
		// getSelectedCardInvoice tests the suffix.
		return this.getView().getPageId() + type;
	}

	private String getCustomId(String type) {
		// Example: "import" gives "customcontrol_import".
		return "customcontrol_" + type;
	}

	/**
	 * 扫描仪扫描发票结果处理
	 */
	private void scannerProcess(String type) {
		// Refreshes the view from recognition results under a per-page lock. It tries at most 30
		// times. After a successful lock, times is set to 100 so the loop ends after a single
		// pass, and the unlock in finally always releases it.
		String pageId = getView().getPageId();
		logger.info("scannerProcess-{}-{} coming", pageId, type);
		try (DLock lock = DLock.create("scannerProcess" + pageId, ResManager.loadKDString("刷新卡片锁", "FpzsMainPlugin_153", "imc-rim-formplugin", new Object[0]))) {
			int times = 0;
			String dialogId = "scanner";
			while (times < 30) {
				times += 1;
				if (!lock.tryLock(500)) {
					continue;
				}
				times = 100;
				// The result maps each uploaded file URL to its status, and waiting and fail
				// entries are counted below.
				JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
				logger.info("scannerProcess-{}:{}", pageId, result);
				try {
					CustomControl customcontrol = (CustomControl) this.getControl("progressBar_customcontrol");
					DialogService service = new DialogService(customcontrol);
					Set<String> urlSet = result.keySet();
					Iterator<String> it = urlSet.iterator();
					int waiting = 0;
					int fail = 0;
					while (it.hasNext()) {
						String url = it.next();
						String status = result.getString(url);
						if ("waiting".equals(status)) {
							waiting++;
						} else if ("fail".equals(status)) {
							fail++;
						}
					}
					int total = result.size();
					logger.info("scannerProcess-{} waiting:{},fail:{},total:{}", pageId, waiting, fail, total);
					// Only the "dialog" type can finish a batch, and only when nothing is waiting
					// or the result is empty. The "upload" and "uploadFinish" types always show
					// progress. Example: 5 files with 2 waiting show "待处理文件剩余2个" and "正在处理中(3/5)".
					if ("dialog".equals(type) && (total == 0 || waiting == 0)) {
						if (total > 0) {
							RecognitionCheckTask.clearCacheFile(pageId);
						}
						if (fail > 0) {
							Set<String> urlSet2 = result.keySet();
							Iterator<String> it2 = urlSet2.iterator();
							JSONArray retryArray = new JSONArray();
							while (it2.hasNext()) {
								String url = it2.next();
								String status = result.getString(url);
								if ("fail".equals(status)) {
									JSONObject retry = new JSONObject();
									retry.put("fileUrl", url);
									// The file name is the part of the URL after the last '/', for
									// example ".../a/inv.pdf" gives "inv.pdf".
									retry.put("fileName", url.substring(url.lastIndexOf('/') + 1, url.length()));
									JSONObject cause = RecognitionCheckTask.queryCacheCause(pageId);
									if (null == cause || StringUtils.isEmpty(cause.getString(url))) {
										retry.put("failDescription", ResManager.loadKDString("处理失败", "FpzsMainPlugin_154", "imc-rim-formplugin", new Object[0]));
									} else {
										retry.put("failDescription", cause.getString(url));
									}
									retryArray.add(retry);
								}
							}
							// Failed files open the retry page; its result returns under
							// retryCallback with the PC upload business parameters.
							if (!retryArray.isEmpty()) {
								Map<String, Object> customParams = new HashMap<>(4);
								customParams.put("retryArray", retryArray);
								JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
								customParams.put("businessParam", businessParam);
								FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams, "retryCallback");
								showParameter.setCaption(ResManager.loadKDString("识别失败重试列表", "FpzsMainPlugin_155", "imc-rim-formplugin", new Object[0]));
								getView().showForm(showParameter);
							}
						}
						if (total > 0 && fail > 0) {
							getView().showTipNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理失败%2$s个", "FpzsMainPlugin_106", "imc-rim-formplugin", new Object[0]), total, fail), 10000);
						} else if (total > 0) {
							getView().showSuccessNotification(String.format(ResManager.loadKDString("上传%1$s个文件，处理成功%2$s个", "FpzsMainPlugin_107", "imc-rim-formplugin", new Object[0]), total, total, 10000));
						}
						FpzsMainService.getListCache(getView().getPageId());
						service.hide();
						// A repeat flag set elsewhere for this page produces one "already in list"
						// notice and is then removed.
						String repeatFlag = getView().getPageId() + "scannerProcessRepeat";
						String scannerProcessRepeat = CacheHelper.get(repeatFlag);
						if (StringUtils.isNotEmpty(scannerProcessRepeat) && "true".equals(scannerProcessRepeat)) {
							getView().showSuccessNotification(ResManager.loadKDString("发票已存在列表", "FpzsMainPlugin_137", "imc-rim-formplugin", new Object[0]));
							CacheHelper.remove(repeatFlag);
						}
					} else {
						String[] content = {String.format(ResManager.loadKDString("待处理文件剩余%1$s个", "FpzsMainPlugin_156", "imc-rim-formplugin", new Object[0]), waiting),
								String.format(ResManager.loadKDString("正在处理中(%1$s/%2$s)", "FpzsMainPlugin_157", "imc-rim-formplugin", new Object[0]), total - waiting, total)};
						service.show(dialogId, content, 1000);
					}
					// The grid, the cards and the rebuilt attachment rows are refreshed on every
					// pass, finished or not.
					JSONObject data = FpzsMainService.getInvoiceDataCache(pageId);
					FpzsMainService.updateInvoiceGrid(this, data);
					updateInvoiceCard(data);
					//处理发票附件的问题
					Map<String, String> attIdSerialMap = Maps.newLinkedHashMap();
					for (Map.Entry<String, Object> entry : data.entrySet()) {
						JSONObject invoiceInfo = (JSONObject) entry.getValue();
						List<Map<String, Object>> attachList = (List<Map<String, Object>>) invoiceInfo.get("attachList");
						if (attachList == null || attachList.size() == 0) {
							continue;
						}
						for (Map<String, Object> attachInfo : attachList) {
							String id = (String) attachInfo.get("id");
							attIdSerialMap.put(id, invoiceInfo.getString("serialNo"));
						}

					}
					JSONArray attachCache = FpzsMainService.getAttachDataCache(pageId);
					if (attachCache.size() != 0) {
						getModel().deleteEntryData(ATTACH_GRID_ENTRY);
						getModel().deleteEntryData(ATTACH_CARD_ENTRY);
						for (Object attach : attachCache) {
							JSONObject attachJson = (JSONObject) attach;
							String id = attachJson.getString("id");
							handleAttachCategory(attachJson);

							for (Map.Entry<String, String> entry : attIdSerialMap.entrySet()) {
								if (id.equals(entry.getKey())) {
									attachJson.put("serial_no", entry.getValue());
								}
							}
							int row = getModel().createNewEntryRow(ATTACH_GRID_ENTRY);
							setAttachGridValue(attachJson, row);
							int attachGridIndex = getModel().createNewEntryRow(ATTACH_CARD_ENTRY);
							setAttachCardValue(attachJson, attachGridIndex);
						}
					}
					showFlex();
				} catch (Exception e) {
					logger.error("scannerProcess 跳过..", e);
				} finally {
					// Whatever happened above, a cached failResult for this page opens the
					// import-failure list once and is then removed.
					String failResultDataStr = CacheHelper.get(getView().getPageId().concat("failResult"));
					if (StringUtils.isNotBlank(failResultDataStr)) {
						FormShowParameter failedListForm = new FormShowParameter();
						failedListForm.setFormId("rim_inv_import_fail");
						failedListForm.setCustomParam("invoiceFailedList", failResultDataStr);
						failedListForm.getOpenStyle().setShowType(ShowType.Modal);
						getView().showForm(failedListForm);
						CacheHelper.remove(getView().getPageId().concat("failResult"));
					}
					lock.unlock();
				}
			}
		}
	}

	private void showBillDataProcess() {
		// Loads a bill's existing invoices and attachments in batches of his_handle_size (default
		// 100) under a per-page lock. Example: 250 invoice ids and 30 attachment ids take three
		// passes of 100, 100 and 50 invoices. Attachments are popped only in the third pass, where
		// the invoice batch was short, and then the dialog is hidden.
		String pageId = getView().getPageId();
		logger.info("showBillDataProcess-{}-{} coming", pageId);
		try (DLock lock = DLock.create("showBillDataProcess" + pageId, "showBillDataProcess")) {
			int times = 0;
			String dialogId = "showBillData";
			while (times < 30) {
				times += 1;
				if (!lock.tryLock(500)) {
					continue;
				}
				times = 100;
				try {
					int handleSize = RimConfigUtils.getPageSizeFromConfig(100, "rim_fpzs", "his_handle_size");
					CustomControl customcontrol = (CustomControl) this.getControl("progressBar_customcontrol");
					DialogService service = new DialogService(customcontrol);
					List<Long> invoiceIds = new ArrayList<>(8);
					for (int i = 0; i < handleSize; i++) {
						String rpop = CacheHelper.rpop("lists_his_invoice_" + pageId);
						if (!StringUtils.isNotEmpty(rpop)) {
							break;
						}
						invoiceIds.add(Long.parseLong(rpop));
					}
					//处理发票显示
					if (!CollectionUtils.isEmpty(invoiceIds)) {
						showSelectInvoice(invoiceIds,null, null);
					}
					//处理附件显示
					List<Long> attachIds = new ArrayList<>(8);
					// Attachments are popped only when the invoice batch came up short, so
					// invoices load before attachments.
					if (invoiceIds.size() < handleSize) {
						for (int i = 0; i < handleSize; i++) {
							String rpop = CacheHelper.rpop("lists_his_attach_" + pageId);
							if (!StringUtils.isNotEmpty(rpop)) {
								break;
							}
							attachIds.add(Long.parseLong(rpop));
						}
						if (!CollectionUtils.isEmpty(attachIds)) {
							updateAttachList(attachIds);
							int attachCount = getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
							showAttachFlex(attachCount);
						}
					}
					// A full batch on either side shows the loading dialog again under
					// showBillData, which customEvent routes back here for the next batch.
					if (invoiceIds.size() < handleSize && attachIds.size() < handleSize) {
						service.hide();
					} else {
						String[] content = {ResManager.loadKDString("数据加载中...", "FpzsMainPlugin_167", "imc-rim-formplugin", new Object[0])};
						service.show("showBillData", content, 1000);
					}
					showFlex();
				} catch (Exception e) {
					logger.info("showBillDataProcess 跳过..");
				} finally {
					lock.unlock();
				}
			}
		}


	}

	/**
	 * Fills one attachment card row. A missing short name is loaded from bdm_attach_type by the
	 * attach_category that handleAttachCategory set.
	 */
	private void setAttachCardValue(JSONObject attachJson, int attachGridIndex) {
		String simplify_name = attachJson.getString("simplify_name");
		if (StringUtils.isEmpty(simplify_name)) {
			DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachJson.getLong("attach_category"),
					"bdm_attach_type");
			simplify_name = attachTypeObj.getString("simplify_name");
		}
		getModel().setValue("attach_category", simplify_name, attachGridIndex);
		getModel().setValue("attach_name_grid", attachJson.get("attach_name"), attachGridIndex);
		String attachType = attachJson.getString("attach_type");
		String iconUrl = attachJson.getString("icon_url");
		String attachUrl = attachJson.getString("attach_url");
		String imageUrl = getAttachSnapshotUrl(attachType, iconUrl, attachUrl);
		getModel().setValue("attach_image_grid", imageUrl, attachGridIndex);
	}

	/**
	 * Fills one attachment grid row from cached JSON; serial_no3 links the row to its invoice.
	 */
	private void setAttachGridValue(JSONObject attachJson, int row) {
		//表格展示
		getModel().setValue("attachid", attachJson.get("id"), row);
		getModel().setValue("attach_category_grid", attachJson.get("attach_category"), row);
		getModel().setValue("attach_name", attachJson.get("attach_name"), row);
		getModel().setValue("serial_no3", attachJson.get("serial_no"), row);
		getModel().setValue("attach_type", attachJson.get("attach_type"), row);
		getModel().setValue("upload_date", attachJson.getDate("create_time"), row);
		getModel().setValue("attach_remark", attachJson.get("remark"), row);
		getModel().setValue("attach_path", attachJson.get("attach_url"), row);
		getModel().setValue("file_extension", attachJson.get("file_extension"), row);
		getModel().setValue("attach_no", attachJson.get("attach_no"), row);
	}

	/**
	 * 保存发票缓存信息
	 *
	 * @param cache 缓存信息
	 */
	private void saveInvoiceDataCache(String cache) {
		// Replaces the page's invoice cache with the given JSON text.
		FpzsMainService.setInvoiceDataCache(getView().getPageId(), cache);
	}

	private void progressBarVisible(boolean visibleFlag, String[] descriptionArray) {
		// Shows or hides the progress dialog under id "1", with a default "进行中..." text when no
		// description is given.
		CustomControl customcontrol = (CustomControl) this.getControl("progressBar_customcontrol");
		DialogService service = new DialogService(customcontrol);
		if (visibleFlag) {
			if (null != descriptionArray) {
				service.show("1", descriptionArray, 1000);
			} else {
				service.show("1", new String[]{ResManager.loadKDString("进行中...", "FpzsMainPlugin_158", "imc-rim-formplugin", new Object[0])}, 1000);
			}
		} else {
			service.hide();
		}
	}

	private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
		// Builds a modal form with custom params; a close callback is attached only when a
		// callback id is given.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setShowTitle(true);
		showParameter.setCustomParams(customParams);
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (StringUtils.isNotEmpty(callBackId)) {
			CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
			showParameter.setCloseCallBack(closeCallBack);
		}
		return showParameter;
	}

	private void saveVerifyResult(JSONArray invoices) {
		// Sends verify statistics asynchronously for the given invoices, using orgId and userId
		// from the custom params. A null or empty array does nothing.
		if (CollectionUtils.isEmpty(invoices)) {
			return;
		}
		Map<String, Object> param = FpzsMainService.getCustomParam(this);
		VerifyStatisticsService.asyncSaveVerifyStatistics(invoices,
				BigDecimalUtil.transDecimal(param.get("orgId")).longValue(), (String) param.get("userId"));
	}

	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		// Queues the bill's linked invoice and attachment ids with lpush for batch loading by
		// showBillDataProcess, and registers the page id under rim_cache_list_keys. It then shows
		// the showBillData dialog. Nothing is queued when the bill id or the lookup result is
		// missing.
		String name = e.getName();
		if ("showBillData".equals(name)) {
			JSONObject customParam = FpzsMainService.cacheCustomParam(this);
			String billId = customParam.getString("billId");
			if (StringUtils.isEmpty(billId)) {
				return;
			}
			Map<String, Object> param = new HashMap<>(4);
			param.put("billId", billId);
			param.put("entityId", customParam.getString("entityId"));
			param.put("resource", customParam.getString("resource"));
			// 获取单据已关联的发票id和附件id，作为后续查询的条件
			AbstractFpzsPluginService abstractFpzsPluginService = AbstractFpzsPluginService.newInstance();
			JSONObject result = abstractFpzsPluginService.getBillInvoiceIdAndAttachId(param);
			if (result == null) {
				return;
			}
			JSONArray invoiceIds = result.getJSONArray("invoiceIds");
			JSONArray attachIds = result.getJSONArray("attachIds");
			if (!CollectionUtils.isEmpty(attachIds) || !CollectionUtils.isEmpty(invoiceIds)) {
				String pageId = this.getView().getPageId();
				//放入缓存队列，分批加载
				if (!CollectionUtils.isEmpty(attachIds)) {
					List<String> attIds = attachIds.toJavaList(String.class);
					CacheHelper.lpush("lists_his_attach_" + pageId, attIds.toArray(new String[0]));
				}
				if (!CollectionUtils.isEmpty(invoiceIds)) {
					List<String> ids = invoiceIds.toJavaList(String.class);
					CacheHelper.lpush("lists_his_invoice_" + pageId, ids.toArray(new String[0]));
				}
				CacheHelper.lpush("rim_cache_list_keys", new String[]{pageId});
				String[] content = {ResManager.loadKDString("数据加载中...", "FpzsMainPlugin_167", "imc-rim-formplugin", new Object[0])};
				CustomControl customcontrol = (CustomControl) this.getControl("progressBar_customcontrol");
				DialogService service = new DialogService(customcontrol);
				service.show("showBillData", content, 1000);
			}
		}
	}
}
