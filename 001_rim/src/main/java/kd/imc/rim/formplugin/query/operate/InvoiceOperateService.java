/*
 * Builds the toolbar of an invoice query list and holds the operation keys and helpers the list's
 * operations share. addToolItems takes the default keys for a query type from getToolItems and
 * reorders or hides them with rows from rim_query_config (sortTollItems). createBarItemAp then
 * turns the keys into BarItemAp controls, checking permissions and folding related keys into
 * dropdown buttons, and one control per group is added to the toolbar. The instance fields and the
 * empty operate and callback methods do nothing in this class; only the no-argument
 * checkPermission reads the type field. Other static helpers give default invoice types for the F7
 * picker and read the synchronous-download setting for a tax number.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 表格上面的操作按钮相关方法，以及共用的参数信息等。
 */
public class InvoiceOperateService {

    /**
     * Written to only once, in addToolItems, to log how many milliseconds building the toolbar
     * took.
     */
    private static Log logger = LogFactory.getLog(InvoiceOperateService.class);

    /**
     * Each key below is matched by getItemName, checkPermission and getItemGroup, and becomes a
     * BarItemAp or dropdown key, so changing a value changes the key the toolbar reports and
     * breaks every switch or equals that expects the old one.
     */
    public static final String OPERATE_TYPE_EXPENSE = "add_expense"; // 报销状态
    public static final String OPERATE_TYPE_VOUCH = "add_vouch"; // 入账状态
    public static final String OPERATE_TYPE_EXPORT = "export";  //导出发票
    public static final String OPERATE_TYPE_EXPORT_HEAD = "export_head"; //不含明细导出
    public static final String OPERATE_TYPE_SELECT = "deduction_select"; // 发票勾选
    public static final String OPERATE_TYPE_UNSELECT = "deduction_unselect"; // 撤销勾选
    public static final String OPERATE_TYPE_TAX_SELECT = "deduction_tax"; // 旅客运输额抵扣
    public static final String OPERATE_TYPE_TAX_UNSELECT = "undeduction_tax"; //  撤销旅客运输税额抵扣
    public static final String OPERATE_TYPE_INVOICE_SIGN = "invoice_sign"; // 发票签收
    public static final String OPERATE_TYPE_GENERATE_VOUCHER = "generatevoucher"; // 生成凭证
    public static final String OPERATE_TYPE_DELETE = "delete_invoice"; // 删除
    public static final String OPERATE_TYPE_CHANGE_ROG = "change_org"; // 修改核算组织
    public static final String OPERATE_TYPE_CHANGE_TAXROG = "change_taxorg"; // 修改税务组织
    public static final String OPERATE_TYPE_DOWNLOAD = "download_invoice"; // 下载发票文件
    public static final String OPERATE_TYPE_DOWNLOAD_XML = "download_xml";  // 下载发票同源xml文件
    public static final String OPERATE_IMPORT_ITEM = "item_import";  //批量引入发票项
    public static final String OPERATE_DOWNLOAD_TEMPLATE = "download_template";  //下载模板
    public static final String OPERATE_IMPORT_INVOICE = "import_invoice";  //引入发票
    public static final String OPERATE_IMPORT_RESULT = "import_result";  //查询引入结果
    public static final String OPERATE_TYPE_INVOICE_UNSIGN = "invoice_unsign";  // 发票反签收
    public static final String OPERATE_TYPE_INVOICE_DETAIL = "invoice_detail";// 发票明细
    public static final String OPERATE_TYPE_INVOICE_TAG = "invoice_tag";  // 发票维护标注
    public static final String OPERATE_TYPE_DOWN_TAX_FILE = "down_tax_file";  // 下载税局源文件
    public static final String OPERATE_TYPE_AGRIC_HANDLE = "agric_handle";  // 上传确认
    public static final String OPERATE_TYPE_EXPORT_CONFIG = "export_config";  // 导出模板设置
    public static final String OPERATE_TYPE_DEDUCT_LOGIN = "deduct_login"; //  勾选扫码登录
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_SELECT = "deduct_login_select"; //  扫码勾选
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_BATCH_DEDUCT = "deduct_login_batch_deduct"; // 批量勾选
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_DOWN_INVOICE = "deduct_login_down_invoice"; // 下载发票文件
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_READY_SELECT = "deduct_login_ready_select"; //  提交待明细勾选
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_GET_ASYNC_RESULT = "deduct_login_get_async_result"; // 获取异步同步结果
    public static final String OPERATE_TYPE_EXCEL_SELECT = "excel_select"; //  引入清单勾选
    public static final String OPERATE_TYPE_EXCEL_SELECT_DOWN = "excel_select_upload"; // 引入模板下载
    public static final String OPERATE_TYPE_EXCEL_SELECT_RESULT = "excel_select_result"; // 查看引入结果
    public static final String OPERATE_TYPE_COLLECT_INVOICE = "collect_invoice"; //发票采集

    /**
     * Keys from here on are used by the personal invoice list and the recorded list; the delete
     * key here is separate from delete_invoice but gets the same display text.
     */
    public static final String OPERATE_TYPE_RELAY_INVOICE = "relay_invoice"; // 发票指派
    public static final String OPERATE_TYPE_DEL_PERSON_INVOICE = "delete_person_invoice"; // 发票删除
    public static final String OPERATE_TYPE_CLASS_INVOICE = "class_invoice"; // 维护标签
    public static final String OPERATE_TYPE_INVOICE_CHECK = "invoice_check"; // 发票查验
    public static final String OPERATE_TYPE_RECORDED_COMMIT = "recorded_commit"; // 提交入账
    public static final String OPERATE_TYPE_RECORDED_UPDATE = "recorded_update"; // 入账更新
    public static final String OPERATE_TYPE_RECORDED_REVOKE = "recorded_revoke"; // 撤销入账
    public static final String OPERATE_TYPE_RECORDED_PURPOSE = "maintain_recorded_purpose"; // 维护入账用途
    public static final String OPERATE_TYPE_RECORDED_TIME = "maintain_recorded_time"; // 维护入账时间

    protected AbstractFormPlugin plugin;
    /**
     * The operation key checked by the no-argument checkPermission; plugin, currentOrgId and
     * showResult are not read anywhere in this class.
     */
    protected String type;
    protected Long currentOrgId;
    protected Consumer<String> showResult;

    /**
     * 票池的选项按钮
     */
    protected static final List<String> OPERATE_LIST_TICKETPOOL() {
        // A new list is built on each call, so getToolItemsDefault can append refresh and close to
        // it without touching later calls; the add order is the default toolbar order unless
        // configuration changes it.
        List<String> OPERATE_LIST_TICKETPOOL = new ArrayList<>(16);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_TYPE_DELETE);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_TYPE_EXPENSE);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_TYPE_VOUCH);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_TYPE_EXPORT);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_TYPE_CHANGE_ROG);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_TYPE_CHANGE_TAXROG);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_TYPE_DOWNLOAD);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_TYPE_DOWN_TAX_FILE);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_DOWNLOAD_TEMPLATE);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_IMPORT_RESULT);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_TYPE_INVOICE_SIGN);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_TYPE_INVOICE_UNSIGN);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_TYPE_INVOICE_DETAIL);
        OPERATE_LIST_TICKETPOOL.add(OPERATE_TYPE_INVOICE_TAG);
        return OPERATE_LIST_TICKETPOOL;
    }

    /**
     * 个人发票池的选项按钮
     */
    protected static final List<String> OPERATE_LIST_PERSON_TICKET() {
        // A new list on each call; the six keys have no entry in checkPermission, so
        // createBarItemAp lets them all through the permission test.
        List<String> OPERATE_LIST_PERSON_TICKET = new ArrayList<>(8);
        OPERATE_LIST_PERSON_TICKET.add(OPERATE_TYPE_COLLECT_INVOICE);
        OPERATE_LIST_PERSON_TICKET.add(OPERATE_TYPE_CLASS_INVOICE);
        OPERATE_LIST_PERSON_TICKET.add(OPERATE_TYPE_RELAY_INVOICE);
        OPERATE_LIST_PERSON_TICKET.add(OPERATE_TYPE_INVOICE_DETAIL);
        OPERATE_LIST_PERSON_TICKET.add(OPERATE_TYPE_INVOICE_CHECK);
        OPERATE_LIST_PERSON_TICKET.add(OPERATE_TYPE_DEL_PERSON_INVOICE);
        return OPERATE_LIST_PERSON_TICKET;
    }

    /**
     * 抵扣用到的选项按钮
     */
    protected static final List<String> OPERATE_LIST_DEDUCTION() {
        // Also used for drawback; getToolItemsDefault removes excel_select from this list for
        // drawback and for the withholding invoice type.
        List<String> OPERATE_LIST_DEDUCTION = new ArrayList<>(4);
        OPERATE_LIST_DEDUCTION.add(OPERATE_TYPE_SELECT);
        OPERATE_LIST_DEDUCTION.add(OPERATE_TYPE_UNSELECT);
        OPERATE_LIST_DEDUCTION.add(OPERATE_TYPE_EXPORT);
        OPERATE_LIST_DEDUCTION.add(OPERATE_TYPE_EXCEL_SELECT);
        return OPERATE_LIST_DEDUCTION;
    }

    /**
     * 旅客运输费抵扣用到的选项按钮
     */
    protected static final List<String> OPERATE_LIST_TAXDEDUCTION() {
        // Generate voucher appears here and in the current-period list; createBarItemAp turns it
        // into a button with preview, trace and delete voucher dropdowns.
        List<String> OPERATE_LIST_TAXDEDUCTION = new ArrayList<>(4);
        OPERATE_LIST_TAXDEDUCTION.add(OPERATE_TYPE_TAX_SELECT);
        OPERATE_LIST_TAXDEDUCTION.add(OPERATE_TYPE_TAX_UNSELECT);
        OPERATE_LIST_TAXDEDUCTION.add(OPERATE_TYPE_GENERATE_VOUCHER);
        OPERATE_LIST_TAXDEDUCTION.add(OPERATE_TYPE_EXPORT);
        return OPERATE_LIST_TAXDEDUCTION;
    }

    /**
     * 农产品抵扣用到的选项按钮
     */
    protected static final List<String> OPERATE_LIST_ARGIC_HANDLE() {
        // Lists for the two agricultural-product query types; export is checked by
        // createExportBarItemAp and agric_handle by its own permission item.
        List<String> OPERATE_LIST_ARGIC_HANDLE = new ArrayList<>(4);
        OPERATE_LIST_ARGIC_HANDLE.add(OPERATE_TYPE_AGRIC_HANDLE);
        OPERATE_LIST_ARGIC_HANDLE.add(OPERATE_TYPE_EXPORT);
        return OPERATE_LIST_ARGIC_HANDLE;
    }

    /**
     * 当期发票勾选
     */
    protected static final List<String> OPERATE_LIST_CURRENT_PERIOD() {
        // Current-period list: only voucher generation and export.
        List<String> OPERATE_LIST_CURRENT_PERIOD = new ArrayList<>(2);
        OPERATE_LIST_CURRENT_PERIOD.add(OPERATE_TYPE_GENERATE_VOUCHER);
        OPERATE_LIST_CURRENT_PERIOD.add(OPERATE_TYPE_EXPORT);
        return OPERATE_LIST_CURRENT_PERIOD;
    }

    /**
     * 默认显示的工具操作按钮集合
     */
    protected static final List<String> OPERATE_LIST_DEFAULT() {
        // Fallback for any query type not matched in getToolItemsDefault; refresh and close are
        // still appended after export.
        List<String> OPERATE_LIST_DEFAULT = new ArrayList<>(1);
        OPERATE_LIST_DEFAULT.add(OPERATE_TYPE_EXPORT);
        return OPERATE_LIST_DEFAULT;
    }

    /**
     * Empty in this class; these hooks have an effect only where a subclass overrides them.
     */
    public void operate() {
    }

    public void operate(ListSelectedRow listSelectedRow) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }

    public void afterUpload(UploadEvent evt) {
    }

    /**
     * 添加工具操作对应的按钮
     */
    public static void addToolItems(String queryType, String invoiceType, Toolbar toolbar) {
        long start = System.currentTimeMillis();
        // getToolItemsDefault assigns a list on every branch, so this null check does not fire on
        // the shown path.
        List<String> items = getToolItems(queryType, invoiceType);
        if (items != null) {
            // Loads the saved order and visibility for this query type; invoiceType is passed but
            // not used by the query.
            List<Map<String, Object>> itemConfigList = getToolItemsConfig(queryType, invoiceType);
            items = sortTollItems(items, itemConfigList);
            // The map is keyed by BarItemAp key, so the loop below looks each control up by its
            // group key.
            Map<String, BarItemAp> itemApMap = createBarItemAp(queryType, invoiceType, items);
            List<Map<String, Object>> list = new ArrayList<>(items.size());
            Set<String> set = new HashSet<>();
            // Walks the sorted keys so controls keep the configured order; set.add is false for
            // the second key of a group, so change_org and change_taxorg together yield one
            // item_org control, placed where the first of them sits.
            for (String item : items) {
                String group = getItemGroup(item);
                if (group != null && set.add(group)) {
                    BarItemAp ap = itemApMap.get(group);
                    // ap is null when no control was built under this key, for example when the
                    // permission check for the key failed or createExportBarItemAp returned null;
                    // such keys are skipped.
                    if (ap != null) {
                        list.add(ap.createControl());
                    }
                }
            }
            // All controls are added in one call after the loop, in list order.
            toolbar.addControls(list);
        }
        logger.info("addToolItems:" + (System.currentTimeMillis() - start));
    }

    /**
     * Builds one control per visible button. Import, organisation and sign keys are gathered into
     * shared dropdown buttons that are added only after the loop. Because the result is a map
     * keyed by BarItemAp key, the order of list does not matter, and if two controls share a key
     * the later put wins.
     */
    private static Map<String, BarItemAp> createBarItemAp(String queryType, String invoiceType, List<String> items) {
        Map<String, BarItemAp> result = new HashMap<>(items.size());
        List<BarItemAp> list = new ArrayList<>(items.size());
        // These shared buttons are created lazily by the first key of their group; later keys of
        // the group only add dropdown entries.
        BarItemAp importItemAp = null, orgItemAp = null;
        BarItemAp signItemAp = null;
        // Counts sign and unsign keys that passed the permission check, so the switch dropdown is
        // added only when both are present.
        int singBtnSize = 0;
        for (String item : items) {
            // Export is not run through checkPermission here; createExportBarItemAp does its own
            // two permission checks and may return null.
            if (OPERATE_TYPE_EXPORT.equals(item)) {
                BarItemAp exportItemAp = createExportBarItemAp(queryType, invoiceType);
                if (exportItemAp != null) {
                    list.add(exportItemAp);
                }
            } else if (OPERATE_TYPE_EXCEL_SELECT.equals(item)) {
                // The excel-select button is added without any permission check at this point.
                BarItemAp exportItemAp = createExcelSelectBarItemAp(queryType, invoiceType);
                list.add(exportItemAp);
            } else if (OPERATE_TYPE_EXCEL_SELECT_DOWN.equals(item) || OPERATE_TYPE_EXCEL_SELECT_RESULT.equals(item)) {// 这些处理放下拉中
                if (importItemAp == null) {
                    importItemAp = createBarItemAp(item, null, new LocaleString(getItemName(item)));
                }
                DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                downItem.setIsSwitch(true);
                importItemAp.getDropdownItems().add(downItem);
            } else if (OPERATE_TYPE_DOWNLOAD.equals(item)) {
                BarItemAp downItemAp = createDownInvoiceFileBarItemAp(queryType, invoiceType);
                list.add(downItemAp);
            } else if (checkPermission(item)
                    && (!OPERATE_TYPE_INVOICE_DETAIL.equals(item) ||
                    "0".equals(invoiceType) || Arrays.asList(InputInvoiceTypeEnum.getDetialType())
                    .contains(InputInvoiceTypeEnum.getInvoiceType(invoiceType)))
            ) {
                // Both organisation keys become dropdown entries of one button keyed item_org,
                // which matches getItemGroup so addToolItems can find it.
                if (OPERATE_TYPE_CHANGE_ROG.equals(item) || OPERATE_TYPE_CHANGE_TAXROG.equals(item)) {
                    if (orgItemAp == null) {
                        orgItemAp = new BarItemAp();
                        orgItemAp.setKey(getItemGroup(item));
                        orgItemAp.setName(new LocaleString(ResManager.loadKDString("维护组织信息", "InvoiceOperateService_0", "imc-rim-formplugin")));
                    }
                    DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                    downItem.setIsSwitch(true);
                    orgItemAp.getDropdownItems().add(downItem);
                } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(item) || OPERATE_IMPORT_RESULT.equals(item)) {
                    if (importItemAp == null) {
                        importItemAp = createBarItemAp(OPERATE_IMPORT_ITEM, OPERATE_IMPORT_INVOICE, new LocaleString(getItemName(OPERATE_IMPORT_INVOICE)));
                        importItemAp.setUploadable(true);
                    }
                    DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                    downItem.setIsSwitch(true);
                    importItemAp.getDropdownItems().add(downItem);
                } else if (OPERATE_TYPE_INVOICE_SIGN.equals(item) || OPERATE_TYPE_INVOICE_UNSIGN.equals(item)) { //签收与反签收合并为一个按钮
                    singBtnSize++;
                    if (signItemAp == null) {
                        signItemAp = createBarItemAp(item, null, new LocaleString(getItemName(item)));
                    }
                    if (singBtnSize > 1) { // 大于1时按钮做切换
                        signItemAp.setOperationKey(OPERATE_TYPE_INVOICE_SIGN);
                        DropdownItem downItem = new DropdownItem(OPERATE_TYPE_INVOICE_UNSIGN, getItemName(OPERATE_TYPE_INVOICE_UNSIGN), " ", " ", " ");
                        downItem.setIsSwitch(true);
                        signItemAp.getDropdownItems().add(downItem);
                    }
                } else if (OPERATE_TYPE_GENERATE_VOUCHER.equals(item)) {
                    // A new voucher button is built on each call; it has a fixed set of dropdowns.
                    BarItemAp orgVouchAp = createVouchItem();
                    list.add(orgVouchAp);
                } else {
                    // Plain button; getOperationKey gives a system key only for refresh and close,
                    // so other keys get no operation key.
                    BarItemAp itemap = createBarItemAp(item, getOperationKey(item), new LocaleString(getItemName(item)));
                    list.add(itemap);
                }
            }
        }
        // The shared buttons are added last, and only when at least one key of their group passed
        // the checks above.
        if (importItemAp != null) {
            list.add(importItemAp);
        }
        if (orgItemAp != null) {
            list.add(orgItemAp);
        }
        if (signItemAp != null) {
            list.add(signItemAp);
        }
        for (BarItemAp ap : list) {
            result.put(ap.getKey(), ap);
        }
        return result;
    }

    /**
     * Config rows arrive in seq order. Shown keys are placed first in that order, hidden keys are
     * dropped, and default keys the config does not mention are appended in default order.
     * Example: items [delete_invoice, add_expense, export, refresh, close] with config [export
     * shown, delete_invoice hidden] gives [export, add_expense, refresh, close]. A shown config
     * key is kept even when it is not in the default list.
     */
    private static List<String> sortTollItems(List<String> items, List<Map<String, Object>> configItemList) {
        if (configItemList == null || configItemList.isEmpty()) {
            return items;
        }
        List<String> newitems = new ArrayList<String>(items.size());
        List<String> hideItmes = new ArrayList<String>(items.size());
        for (Map<String, Object> entry : configItemList) {
            String itemKey = (String) entry.get("itemkey");
            // Boolean.TRUE.equals treats a null or false show flag as hidden.
            if (Boolean.TRUE.equals(entry.get("show"))) {
                newitems.add(itemKey);
            } else {
                hideItmes.add(itemKey);
            }
        }

        // contains on lists makes this quadratic, which is fine for toolbar-sized lists.
        for (String item : items) {
            if (!newitems.contains(item) && !hideItmes.contains(item)) {
                newitems.add(item);
            }
        }
        return newitems;
    }

    /**
     * Maps keys that share one toolbar button to that button's key; any other key is its own
     * group. The returned keys must match the keys createBarItemAp gives the shared buttons.
     */
    private static String getItemGroup(String item) {
        if (OPERATE_TYPE_CHANGE_ROG.equals(item) || OPERATE_TYPE_CHANGE_TAXROG.equals(item)) {
            return "item_org";
        } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(item) || OPERATE_IMPORT_RESULT.equals(item)) {
            return OPERATE_IMPORT_ITEM;
        } else {
            return item;
        }
    }

    /**
     * 获取系统默认的按钮key
     */
    private static String getOperationKey(String item) {
        // Only refresh and close get a system operation key; the empty string makes
        // createBarItemAp set none.
        switch (item) {
            case "refresh":
                return "refresh";
            case "close":
                return "close";
            default:
                return "";
        }
    }

    /**
     * queryType and invoiceType are not read. The button key and operation key are both
     * download_invoice, and it gets one switch dropdown for the XML source file.
     */
    private static BarItemAp createDownInvoiceFileBarItemAp(String queryType, String invoiceType) {
        BarItemAp exportItemAp = new BarItemAp();
        exportItemAp.setKey(OPERATE_TYPE_DOWNLOAD);
        exportItemAp.setOperationStyle(1);
        exportItemAp.setOperationKey(OPERATE_TYPE_DOWNLOAD);
        exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_DOWNLOAD)));
        DropdownItem downItem = new DropdownItem(OPERATE_TYPE_DOWNLOAD_XML, getItemName(OPERATE_TYPE_DOWNLOAD_XML), " ", OPERATE_TYPE_DOWNLOAD_XML, " ");
        downItem.setIsSwitch(true);
        exportItemAp.getDropdownItems().add(downItem);
        return exportItemAp;
    }

    /**
     * 生成凭证的下拉按钮
     */
    private static BarItemAp createVouchItem() {
        // The three dropdown keys are also passed as the fourth DropdownItem argument, as the XML
        // and export dropdowns do, unlike the org and import dropdowns, which pass a blank.
        BarItemAp orgItemAp = new BarItemAp();
        orgItemAp.setKey(OPERATE_TYPE_GENERATE_VOUCHER);
        orgItemAp.setName(new LocaleString(ResManager.loadKDString("生成凭证", "InvoiceOperateService_3", "imc-rim-formplugin")));
        orgItemAp.setOperationKey(OPERATE_TYPE_GENERATE_VOUCHER);
        DropdownItem downItem = new DropdownItem("previewvoucher",
                ResManager.loadKDString("预览凭证", "InvoiceOperateService_4", "imc-rim-formplugin"),
                " ", "previewvoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);
        downItem = new DropdownItem("tracevoucher",
                ResManager.loadKDString("联查凭证", "InvoiceOperateService_5", "imc-rim-formplugin"),
                " ", "tracevoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);
        downItem = new DropdownItem("deletevoucher",
                ResManager.loadKDString("删除凭证", "InvoiceOperateService_6", "imc-rim-formplugin"),
                " ", "deletevoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);
        return orgItemAp;
    }

    /**
     * A null or empty operationKey leaves the operation key unset, so the control is identified
     * only by its key.
     */
    private static BarItemAp createBarItemAp(String item, String operationKey, LocaleString itemName) {
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey(item);
        barItemAp.setName(itemName);
        if (StringUtils.isNotEmpty(operationKey)) {
            barItemAp.setOperationKey(operationKey);
        }
        return barItemAp;
    }

    private static BarItemAp createExportBarItemAp(String queryType, String invoiceType) {
        // invoiceType is converted through BigDecimalUtil to a long to find the entity. hasItem is
        // true only for the four entities named below, which get a headers-only export option.
        String typeEntity = InputInvoiceTypeEnum.getEntity(BigDecimalUtil.transDecimal(invoiceType).longValue());
        Boolean hasItem = Boolean.FALSE;
        if ("rim_inv_ordinary".equals(typeEntity) || "rim_inv_special".equals(typeEntity) ||
                "rim_inv_toll".equals(typeEntity) || "rim_inv_electric".equals(typeEntity)) {
            hasItem = Boolean.TRUE;
        }
        RequestContext request = RequestContext.get();
        // The first check uses the permission item that checkPermission uses for export. With it
        // the button is keyed export, with an optional export_head dropdown and an export_config
        // dropdown.
        int checkPerm = PermissionServiceHelper.checkPermission(
                Long.parseLong(request.getUserId()), request.getOrgId(), "rim", "rim_invoice", "4730fc9f000004ae");
        if (checkPerm > 0) {
            BarItemAp exportItemAp = new BarItemAp();
            exportItemAp.setKey(OPERATE_TYPE_EXPORT);
            exportItemAp.setOperationKey(OPERATE_TYPE_EXPORT);
            exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_EXPORT)));
            if (hasItem) {
                DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_HEAD, getItemName(OPERATE_TYPE_EXPORT_HEAD), " ", OPERATE_TYPE_EXPORT_HEAD, " ");
                downItem.setIsSwitch(true);
                exportItemAp.getDropdownItems().add(downItem);
            }
            DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_CONFIG, getItemName(OPERATE_TYPE_EXPORT_CONFIG), " ", " ", " ");
            downItem.setIsSwitch(true);
            exportItemAp.getDropdownItems().add(downItem);
            return exportItemAp;
        }
        //模板导出
        checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim", "rim_invoice", "29ROM/MNM/2K");
        if (checkPerm > 0) {
            String operkey = OPERATE_TYPE_EXPORT;
            if (hasItem) {
                operkey = OPERATE_TYPE_EXPORT_HEAD;
            }
            BarItemAp exportItemAp = new BarItemAp();
            exportItemAp.setKey(operkey);
            exportItemAp.setOperationKey(operkey);
            exportItemAp.setName(new LocaleString(getItemName(operkey)));
            DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_CONFIG, getItemName(OPERATE_TYPE_EXPORT_CONFIG), " ", " ", " ");
            downItem.setIsSwitch(true);
            exportItemAp.getDropdownItems().add(downItem);
            return exportItemAp;
        }
        // With neither permission no export button is built; the caller skips the null.
        return null;
    }


    /**
     * queryType and invoiceType are not read. The button is uploadable, has no operation key, and
     * offers template download and import result as switch dropdowns.
     */
    private static BarItemAp createExcelSelectBarItemAp(String queryType, String invoiceType) {
        //查询类型. 待选发票勾选的按钮一些 抵扣 & 撤销抵扣有此按钮
        BarItemAp exportItemAp = new BarItemAp();
        exportItemAp.setKey(OPERATE_TYPE_EXCEL_SELECT);
        exportItemAp.setOperationStyle(1);
        exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_EXCEL_SELECT)));
        exportItemAp.setUploadable(true);
        DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXCEL_SELECT_DOWN, getItemName(OPERATE_TYPE_EXCEL_SELECT_DOWN), " ", " ", " ");
        downItem.setIsSwitch(true);
        exportItemAp.getDropdownItems().add(downItem);
        DropdownItem downItem2 = new DropdownItem(OPERATE_TYPE_EXCEL_SELECT_RESULT, getItemName(OPERATE_TYPE_EXCEL_SELECT_RESULT), " ", " ", " ");
        downItem2.setIsSwitch(true);
        exportItemAp.getDropdownItems().add(downItem2);
        return exportItemAp;
    }

    /**
     * 操作的名称 根据操作的类型
     */
    public static String getItemName(String item) {
        String tempItem = item;
        switch (tempItem) {
            case OPERATE_TYPE_EXPENSE:
                return ResManager.loadKDString("维护报销状态", "InvoiceOperateService_7", "imc-rim-formplugin");
            case OPERATE_TYPE_VOUCH:
                return ResManager.loadKDString("维护入账信息", "InvoiceOperateService_8", "imc-rim-formplugin");
            case OPERATE_TYPE_EXPORT:
                return ResManager.loadKDString("导出发票", "InvoiceOperateService_9", "imc-rim-formplugin");
            case OPERATE_TYPE_EXPORT_HEAD:
                return ResManager.loadKDString("不含明细导出", "InvoiceOperateService_10", "imc-rim-formplugin");
            case OPERATE_TYPE_INVOICE_SIGN:
                return ResManager.loadKDString("发票签收", "InvoiceOperateService_11", "imc-rim-formplugin");
            case OPERATE_TYPE_INVOICE_UNSIGN:
                return ResManager.loadKDString("发票反签收", "InvoiceOperateService_12", "imc-rim-formplugin");
            case OPERATE_TYPE_DELETE:
                return ResManager.loadKDString("删除", "InvoiceOperateService_13", "imc-rim-formplugin");
            case OPERATE_TYPE_CHANGE_ROG:
                return ResManager.loadKDString("核算组织", "InvoiceOperateService_14", "imc-rim-formplugin");
            case OPERATE_TYPE_CHANGE_TAXROG:
                return ResManager.loadKDString("税务组织", "InvoiceOperateService_15", "imc-rim-formplugin");
            case OPERATE_TYPE_GENERATE_VOUCHER:
                return ResManager.loadKDString("生成凭证", "InvoiceOperateService_3", "imc-rim-formplugin");
            case OPERATE_TYPE_SELECT:
                return ResManager.loadKDString("发票勾选", "InvoiceOperateService_16", "imc-rim-formplugin");
            case OPERATE_TYPE_UNSELECT:
                return ResManager.loadKDString("撤销勾选", "InvoiceOperateService_17", "imc-rim-formplugin");
            case OPERATE_TYPE_TAX_SELECT:
                return ResManager.loadKDString("旅客运输税额抵扣", "InvoiceOperateService_18", "imc-rim-formplugin");
            case OPERATE_TYPE_TAX_UNSELECT:
                return ResManager.loadKDString("撤销旅客运输税额抵扣", "InvoiceOperateService_19", "imc-rim-formplugin");
            case OPERATE_TYPE_DOWNLOAD:
                return ResManager.loadKDString("导出发票文件", "InvoiceOperateService_20", "imc-rim-formplugin");
            case OPERATE_TYPE_DOWNLOAD_XML:// 下载发票同源xml
                return ResManager.loadKDString("导出税局数电票源文件", "InvoiceOperateService_28", "imc-rim-formplugin");
            case OPERATE_DOWNLOAD_TEMPLATE:
                return ResManager.loadKDString("引入模板下载", "InvoiceOperateService_21", "imc-rim-formplugin");
            case OPERATE_IMPORT_INVOICE:
                return ResManager.loadKDString("引入发票", "InvoiceOperateService_22", "imc-rim-formplugin");
            case OPERATE_IMPORT_RESULT:
                return ResManager.loadKDString("查看引入结果", "InvoiceOperateService_23", "imc-rim-formplugin");
            case OPERATE_TYPE_EXPORT_CONFIG:
                return ResManager.loadKDString("设置导出模板", "InvoiceOperateService_24", "imc-rim-formplugin");
            case OPERATE_TYPE_INVOICE_DETAIL:
                return ResManager.loadKDString("查看发票明细", "InvoiceOperateService_25", "imc-rim-formplugin");
            case OPERATE_TYPE_INVOICE_TAG:
                return ResManager.loadKDString("维护标注", "InvoiceOperateService_26", "imc-rim-formplugin");
            case OPERATE_TYPE_EXCEL_SELECT:
                return ResManager.loadKDString("引入清单勾选", "InvoiceOperateService_27", "imc-rim-formplugin");
            case OPERATE_TYPE_EXCEL_SELECT_DOWN:
                return ResManager.loadKDString("引入模板下载", "InvoiceOperateService_21", "imc-rim-formplugin");
            case OPERATE_TYPE_EXCEL_SELECT_RESULT:
                return ResManager.loadKDString("查看引入结果", "InvoiceOperateService_23", "imc-rim-formplugin");
            case OPERATE_TYPE_COLLECT_INVOICE:
                return ResManager.loadKDString("发票采集", "InvoiceOperateService_30", "imc-rim-formplugin");
            case OPERATE_TYPE_RELAY_INVOICE:
                return ResManager.loadKDString("发票指派", "InvoiceOperateService_31", "imc-rim-formplugin");
            case OPERATE_TYPE_INVOICE_CHECK:
                return ResManager.loadKDString("发票查验", "InvoiceOperateService_33", "imc-rim-formplugin");
            case OPERATE_TYPE_RECORDED_COMMIT:
                return ResManager.loadKDString("提交入账", "InvoiceOperateService_36", "imc-rim-formplugin");
            case OPERATE_TYPE_RECORDED_UPDATE:
                return ResManager.loadKDString("入账更新", "InvoiceOperateService_40", "imc-rim-formplugin");
            case OPERATE_TYPE_RECORDED_REVOKE:
                return ResManager.loadKDString("撤销入账", "InvoiceOperateService_37", "imc-rim-formplugin");
            case OPERATE_TYPE_RECORDED_PURPOSE:
                return ResManager.loadKDString("维护入账用途", "InvoiceOperateService_38", "imc-rim-formplugin");
            case OPERATE_TYPE_RECORDED_TIME:
                return ResManager.loadKDString("维护入账时间", "InvoiceOperateService_39", "imc-rim-formplugin");
            case OPERATE_TYPE_DEL_PERSON_INVOICE:
                return ResManager.loadKDString("删除", "InvoiceOperateService_13", "imc-rim-formplugin");
            case OPERATE_TYPE_CLASS_INVOICE:
                return ResManager.loadKDString("维护标签", "InvoiceOperateService_32", "imc-rim-formplugin");
            case "refresh":
                return ResManager.loadKDString("刷新", "InvoiceOperateService_1", "imc-rim-formplugin");

            case "close":
                return ResManager.loadKDString("退出", "InvoiceOperateService_2", "imc-rim-formplugin");
            case OPERATE_TYPE_DOWN_TAX_FILE:
                return ResManager.loadKDString("下载税局源文件", "InvoiceOperateService_34", "imc-rim-formplugin");
            case OPERATE_TYPE_AGRIC_HANDLE:
                return ResManager.loadKDString("上传确认", "InvoiceOperateService_35", "imc-rim-formplugin");
            default:
                return "";
        }
    }

    /**
     * 获取工具按钮的授权
     */

    public boolean checkPermission() {
        return checkPermission(type);
    }

    /**
     * 校验操作类型对应的权限点
     */
    public static boolean checkPermission(String type) {
        // Long.parseLong on the user id throws NumberFormatException if it is not numeric.
        RequestContext request = RequestContext.get();
        String permItem = null;
        if (OPERATE_TYPE_EXPENSE.equals(type)) {
            permItem = "1VXP2FHHEP00";
        } else if (OPERATE_TYPE_DELETE.equals(type)) {
            permItem = "4715e1f1000000ac";
        } else if (OPERATE_TYPE_VOUCH.equals(type)) {
            permItem = "1VXP5307OTUT";
        } else if (OPERATE_TYPE_INVOICE_SIGN.equals(type)) {
            permItem = "1VXP9=N6T3O6";
        } else if (OPERATE_TYPE_INVOICE_UNSIGN.equals(type)) {
            permItem = "2633TNGWR5RK";
        } else if (OPERATE_TYPE_EXPORT.equals(type)) {
            permItem = "4730fc9f000004ae";
        } else if (OPERATE_TYPE_EXPORT_HEAD.equals(type)) {
            // The comma-joined value means any of the items is enough; createExportBarItemAp
            // checks the same two items.
            permItem = "4730fc9f000004ae" + "," + "29ROM/MNM/2K";// 模板导出权限
        } else if (OPERATE_TYPE_CHANGE_TAXROG.equals(type) || OPERATE_TYPE_CHANGE_ROG.equals(type)) {
            permItem = "1VXP/DD9OOIH";
        } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(type) || OPERATE_IMPORT_RESULT.equals(type)) {
            permItem = "251PPI92VIL5";
        } else if (OPERATE_TYPE_DOWNLOAD.equals(type) || OPERATE_TYPE_DOWNLOAD_XML.equals(type)) {
            permItem = "23+Y3P5F6LEE";// 下载发票文件
        } else if (OPERATE_TYPE_SELECT.equals(type)) {
            permItem = "23/JY+G53AJ7";
        } else if (OPERATE_TYPE_GENERATE_VOUCHER.equals(type)) {
            permItem = "/LRTO/JV2TYZ";
        } else if (OPERATE_TYPE_UNSELECT.equals(type)) {
            permItem = "23/K1GA7A6R+";
        } else if (OPERATE_TYPE_TAX_SELECT.equals(type)) {
            permItem = "1JF99PN24IWY";
        } else if (OPERATE_TYPE_RECORDED_COMMIT.equals(type)) {
            permItem = "4=GX4UAPWE=I";
        } else if (OPERATE_TYPE_RECORDED_UPDATE.equals(type)) {
            permItem = "4D4IQNPGQ6XP";
        } else if (OPERATE_TYPE_RECORDED_REVOKE.equals(type)) {
            permItem = "4=GX84IW7SXY";
        } else if (OPERATE_TYPE_TAX_UNSELECT.equals(type)) {
            permItem = "23/K8T1S32++";
        } else if (OPERATE_TYPE_EXCEL_SELECT.equals(type) || OPERATE_TYPE_EXCEL_SELECT_DOWN.equals(type) || OPERATE_TYPE_EXCEL_SELECT_RESULT.equals(type)) {
            permItem = "3A9CRV=AEPBN";
        } else if (OPERATE_TYPE_DOWN_TAX_FILE.equals(type)) {
            permItem = "48EKVCB5B1WR";
        } else if (OPERATE_TYPE_AGRIC_HANDLE.equals(type)) {
            permItem = "49YMZ5ZV1DE4";
        }
        if (permItem != null) {
            // indexOf(44) looks for a comma and split uses the same character. For export_head the
            // full-export item is checked first, then the template-export item, and true is
            // returned at the first positive result.
            if (permItem.indexOf(44) > 0) {
                String[] pers = permItem.split(",");
                for (String per : pers) {
                    int checkPerm = PermissionServiceHelper.checkPermission(
                            Long.parseLong(request.getUserId()), request.getOrgId(), "rim", "rim_invoice", per);
                    if (checkPerm > 0) {
                        return true;
                    }
                }
                return false;
            } else {
                int checkPerm = PermissionServiceHelper.checkPermission(
                        Long.parseLong(request.getUserId()), request.getOrgId(), "rim", "rim_invoice", permItem);
                return (checkPerm > 0);
            }
        }
        // Keys with no permission item are allowed.
        return true;
    }

    /**
     * 登陆成功后执行的操作
     */
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
    }

    /**
     * 查询此相关发票的f7的发票类型默认值
     */
    public static List<Long> getF7InvoiceTypes(String queryType, String invoiceType) {
        // A positive numeric invoiceType wins over queryType and gives a one-element list. A blank
        // or zero value falls through to the queryType branches, and a non-numeric value makes
        // Long.valueOf throw. Example: invoiceType "0" with queryType "recorded" yields the tax
        // recorded types.
        List<Long> invoiceTypes = Lists.newArrayList();
        Long invoicetypeLong = StringUtils.isNotBlank(invoiceType) ? Long.valueOf(invoiceType + "") : null;
        if (invoicetypeLong != null && invoicetypeLong.longValue() > 0) {
            invoiceTypes.add(invoicetypeLong);
        } else if ("recorded".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getTaxRecordedTypes()));
        } else if ("deduction".equals(queryType)
                || "undeduction".equals(queryType)
                || "readyselect_deduction".equals(queryType)
                || "readyselect_undeduction".equals(queryType)) {
            // The deduction query types get the VAT deduction types plus three ordinary invoice
            // codes added one by one.
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getVatDeductionTypes()));
            invoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode());
            invoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
            invoiceTypes.add(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());
        } else if ("drawback".equals(queryType)
                || "drawback_period".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getVatDrawbackTypes()));
        } else if ("taxdeduction".equals(queryType)
                || "readyselect_taxdeduction".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getTransportTypes()));
        } else if ("current_period".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getDeductionAllTypes()));
        } else if ("agric_handle_selfproduced".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getSelfproducedAgricType()));
        } else if ("agric_handle_smallscale_special".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getSmallScaleSpecialType()));
        }
        // An unmatched queryType with no positive invoiceType returns an empty list.
        return invoiceTypes;
    }

    /**
     * 查询此税号是否配置同步下载
     */
    public static boolean isSyncDown(String taxNo) {
        // Reads the rim_etax_select_syn config map. The result is true if the taxnos value
        // contains the tax number, if all_taxno is "1", or if the entry keyed by the tax number
        // itself is "1". An empty map or tax number gives false.
        Map<String, String> downSyncMap = ImcConfigUtil.getValue("rim_etax_select_syn");
        if (ObjectUtils.isEmpty(downSyncMap) || ObjectUtils.isEmpty(taxNo)) {
            return false;
        }
        String allAsync = downSyncMap.get("all_taxno");
        String taxNoAsync = downSyncMap.get(taxNo);
        String batchTaxNos = downSyncMap.get("taxnos");
        return kd.bos.dataentity.utils.StringUtils.contains(batchTaxNos, taxNo) || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }

    /**
     * 获取工具条上的操作处理
     */
    public static List<String> getToolItems(String queryType, String invoiceType) {
        // Delegates to the defaults; configuration is applied later by sortTollItems in
        // addToolItems.
        return getToolItemsDefault(queryType, invoiceType);
    }

    /**
     * 获取配置后操作
     */
    private static List<Map<String, Object>> getToolItemsConfig(String queryType, String invoiceType) {
        // Only rows with configtype "1" and billstatus "B" for this query type are used, sorted by
        // entry seq; sortTollItems relies on this order.
        QFilter filter1 = new QFilter("configtype", "=", "1");
        QFilter filter2 = new QFilter("billstatus", "=", "B");
        QFilter filter3 = new QFilter("querytype", "=", queryType);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_query_config",
                "entryentity.itemkey as itemkey,entryentity.itemname as itemname,entryentity.show as show,entryentity.seq as seq",
                new QFilter[]{filter1, filter2, filter3}, "entryentity.seq");
        List<Map<String, Object>> resultList = new ArrayList<>(collect.size());
        for (DynamicObject obj : collect) {
            String itemkey = obj.getString("itemkey");
            // Rows with an empty itemkey are skipped. A blank configured name falls back to
            // getItemName, and a row that still has no name is dropped, so unknown keys need a
            // configured name to appear.
            if (StringUtils.isNotEmpty(itemkey)) {
                String itemname = obj.getString("itemname");
                if (StringUtils.isEmpty(itemname)) {
                    itemname = getItemName(itemkey);
                }
                if (StringUtils.isEmpty(itemname)) {
                    continue;
                }
                // Only itemkey and show are read by sortTollItems; itemname and seq are carried
                // along.
                Map<String, Object> map = new HashMap<>(4);
                map.put("itemname", itemname);
                map.put("itemkey", itemkey);
                map.put("seq", obj.getInt("seq"));
                map.put("show", obj.getBoolean("show"));
                resultList.add(map);
            }

        }
        return resultList;
    }

    /**
     * 获取默认操作
     */
    private static List<String> getToolItemsDefault(String queryType, String invoiceType) {
        List<String> items = null;
        // Each branch returns a new list, so the remove and add calls below change only this
        // call's result.
        if ("ticket_pool".equals(queryType)) {
            items = OPERATE_LIST_TICKETPOOL();
        } else if ("person_ticket".equals(queryType)) {
            items = OPERATE_LIST_PERSON_TICKET();
        } else if ("readyselect_deduction".equals(queryType)
                || "readyselect_undeduction".equals(queryType) || "deduction".equals(
                queryType)
                || "undeduction".equals(queryType)
                || "drawback".equals(queryType)) {
            items = OPERATE_LIST_DEDUCTION();
            // Drawback, and the withholding invoice type under any of these deduction query types,
            // lose the excel-select button. remove works on the object overload and takes out the
            // first match.
            if ("drawback".equals(queryType) || (String.valueOf(InputInvoiceTypeEnum.WITHHOLDING.getCode()).equals(invoiceType))) {// 退税 & 代扣增值税
                items.remove(OPERATE_TYPE_EXCEL_SELECT);
            }
        } else if ("readyselect_taxdeduction".equals(queryType)
                || "taxdeduction".equals(queryType)) {
            items = OPERATE_LIST_TAXDEDUCTION();
        } else if ("current_period".equals(queryType)) {
            items = OPERATE_LIST_CURRENT_PERIOD();
        } else if ("agric_handle_selfproduced".equals(queryType) ||
                "agric_handle_smallscale_special".equals(queryType)) {
            items = OPERATE_LIST_ARGIC_HANDLE();
        } else if ("recorded".equals(queryType)) {
            items = OPERATE_LIST_TAX_RECORDED();
        } else {
            items = OPERATE_LIST_DEFAULT();
        }
        // refresh and close are appended to every list, after the type-specific keys, so by
        // default they sit at the end of the toolbar.
        items.add("refresh");
        items.add("close");
        return items;
    }

    /**
     * 入账处理的选项按钮
     */
    private static List<String> OPERATE_LIST_TAX_RECORDED() {
        List<String> OPERATE_LIST_TAX_RECORDED = new ArrayList<>(4);
        OPERATE_LIST_TAX_RECORDED.add(OPERATE_TYPE_RECORDED_COMMIT);
        OPERATE_LIST_TAX_RECORDED.add(OPERATE_TYPE_RECORDED_UPDATE);
        OPERATE_LIST_TAX_RECORDED.add(OPERATE_TYPE_RECORDED_REVOKE);
        OPERATE_LIST_TAX_RECORDED.add(OPERATE_TYPE_RECORDED_PURPOSE);
        OPERATE_LIST_TAX_RECORDED.add(OPERATE_TYPE_RECORDED_TIME);
        return OPERATE_LIST_TAX_RECORDED;
    }
}
