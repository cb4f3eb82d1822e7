/*
 * Runs the deduction-selection and cancel-selection actions on an invoice list page. operate()
 * reloads the selected invoices and checks each one against the rules for the current action type
 * and query type. If any check fails it shows every error together and stops. Otherwise selection
 * opens a modal edit form, and cancellation asks the user to confirm. The form's close callback
 * and the confirm callback both end in selectInvoice, which splits the invoices by buyer tax
 * number, stores one request per tax number in the page cache and passes control to the
 * deduct_login_select service.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * One instance serves one action type. That type is reused as the close-callback action id and the
 * confirm-callback id, so each callback can be matched to the action that started it.
 */
public class DeductOperateService extends InvoiceOperateService {

    private static Log logger = LogFactory.getLog(DeductOperateService.class);

    /**
     * Custom-parameter key under which the action type is passed to the edit form.
     */
    public static final String OPERATE_TYPE = "operatetype";

    /**
     * Key for the invoice array, both in the edit form's custom parameters and in the request JSON
     * that selectInvoice splits.
     */
    public static final String INVOICES = "invoices";

    /**
     * Stores the action type, the current organisation and the host plugin in inherited fields.
     * operate and confirmCallBack cast the plugin to AbstractListPlugin, so it must be a list
     * plugin.
     */
    public DeductOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId = currentOrgId;
    }

    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        // Clears any selection result left in the page cache by an earlier run before this one
        // starts.
        plugin.getPageCache().remove("selectResult");
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();

        // If no row is selected, a tip shows for 2000 ms and the action ends.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DeductOperateService_58", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        Map<String, Object> parentCustomParams = listPlugin.getView().getFormShowParameter().getCustomParams();
        Object queryType = parentCustomParams.get("querytype");
        // Reloads the selected invoices from rim_invoice by primary key, so every check uses the
        // stored field values.
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level",
                new QFilter[]{filte});
        int count = invoiceCollection.size();
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        // Collects every failure for every invoice, one per line, so the user sees all problems at
        // once rather than only the first.
        StringBuilder message = new StringBuilder();
        JSONArray invoices = new JSONArray();
        for (DynamicObject object : invoiceCollection) {
            String authenticateFlag = object.getString("authenticate_flag");
            String isVoucher = object.getString("isvoucher");
            String invoiceCode = object.getString("invoice_code");
            String invoiceNo = object.getString("invoice_no");
            String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
            // 抵扣勾选仅允许勾选状态为空、未勾选或预勾选的发票
            if ("deduction_select".equals(type) && !StringUtils.isEmpty(authenticateFlag) && !"0".equals(authenticateFlag) && !"4".equals(authenticateFlag)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s勾选中、已勾选或者已认证，请选择“未勾选”或“预勾选”状态的发票。", "DeductOperateService_52", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // 撤销勾选仅允许已勾选且未生成凭证的发票
            if ("deduction_unselect".equals(type)) {
                // The two cancel checks are independent, so one invoice can add two lines.
                if (!"1".equals(authenticateFlag)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s未勾选、预勾选、勾选中或者已认证，请选择“已勾选”状态的发票。", "DeductOperateService_53", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                if ("1".equals(isVoucher)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s已生成凭证,请删除凭证后再操作。”状态的发票。", "DeductOperateService_68", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }
            // 退税勾选时，已进项转出或代办退税的发票不可勾选
            if ("drawback".equals(queryType)) {
                String outputType = object.getString("output_type");
                if (StringUtils.isNotEmpty(outputType)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s已进项进项转出，请选择未转出的发票。", "DeductOperateService_55", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                String remark = object.getString("remark");
                if (StringUtils.isNotEmpty(remark) && remark.contains("代办退税")) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s代办退税的发票不能退税勾选。", "DeductOperateService_56", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }
            // 抵扣勾选时，海关缴款书、代扣代缴完税凭证以外的发票须为正常或部分红冲状态
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            String invoiceStatus = object.getString("invoice_status");
            if ("deduction_select".equals(type) && !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                    && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)
                    && !"0".equals(invoiceStatus)
                    && !"7".equals(invoiceStatus)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s已红冲或者作废，请选择“正常”或“部分红冲”状态的发票。"
                        , "DeductOperateService_57", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // 代扣完税凭证类型，开票日期不能为空
            if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                if (object.getDate("invoice_date") == null) {
                    String msg = String.format(ResManager.loadKDString("代扣代缴完税凭证：%1$s填开日期为空，不允许操作勾选。"
                            , "DeductOperateService_69", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }
            // Amounts are summed for every invoice, including ones that failed a check. For
            // example, rows of 100.00 and 50.50 give count 2 and a total of 150.50. totalInfo is
            // shown only in the cancel confirmation.
            totalAmount = totalAmount.add(BigDecimalUtil.transDecimal(object.get("total_amount")));
            totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(object.get("total_tax_amount")));
            Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(object);
            invoices.add(invoiceMap);
        }
        String totalInfo = String.format(ResManager.loadKDString("发票数量：%1$s份，总价税合计：%2$s，总可抵扣税额：%3$s"
                , "DeductOperateService_59", "imc-rim-formplugin", new Object[0]), count, BigDecimalUtil.decimalFormat(totalAmount), BigDecimalUtil.decimalFormat(totalTaxAmount));

        String deductName = ResManager.loadKDString("抵扣勾选", "DeductOperateService_65", "imc-rim-formplugin", new Object[0]);
        // The action name is chosen in two steps. The query type sets it first. Then the deduction
        // purpose derived from that query type overrides it: "2" gives the not-deduct name, "3"
        // gives the drawback name, and any other value keeps the first choice.
        boolean checkUndeduction = "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType);
        if (checkUndeduction) {
            deductName = ResManager.loadKDString("不抵扣勾选", "DeductOperateService_66", "imc-rim-formplugin", new Object[0]);
        }

        String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType.toString());
        if ("2".equals(deductionPurpose)) {
            deductName = ResManager.loadKDString("不抵扣勾选", "DeductOperateService_66", "imc-rim-formplugin", new Object[0]);
        } else if ("3".equals(deductionPurpose)) {
            deductName = ResManager.loadKDString("退税勾选", "DeductOperateService_67", "imc-rim-formplugin", new Object[0]);
        }
        String messageText = message.toString();
        // Any failed check ends the action here with a message dialog titled by the action name.
        // Nothing is opened or confirmed.
        if (StringUtils.isNotBlank(messageText)) {
            ViewUtil.showMessage(plugin, deductName, message.toString(), 0, count);
            return;
        }

        // Collects the organisations of customs payment invoices that have no buyer tax number and
        // whose organisation has no tax number set either. A null or 0 org id is skipped.
        List<Long> orgList = Lists.newArrayListWithExpectedSize(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            Long orgId = invoice.getLong("org");
            String buyerTaxNo = invoice.getString("buyer_tax_no");
            Long invoiceType = invoice.getLong("invoice_type");

            if (InputInvoiceTypeEnum.HGJKS.getCode().compareTo(invoiceType) == 0) {
                // 海关缴款书购方税号为空时，需校验核算组织是否维护了税号
                if (StringUtils.isEmpty(buyerTaxNo) && orgId != null && orgId != 0) {
                    String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                    if (StringUtils.isEmpty(taxNo)) {
                        orgList.add(orgId);
                    }
                }
            }
        }
        // Any such organisation aborts the whole action. Their names are joined with "、" into one
        // tip.
        if (orgList != null && !orgList.isEmpty()) {
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(orgList.toArray(), "bos_org");
            if (loadFromCache != null) {
                String fomat = ResManager.loadKDString("所选数据关联的核算组织：%s未维护税号，勾选失败", "DeductOperateService_60",
                        "imc-rim-formplugin", new Object[0]);
                String orgInfo = loadFromCache.values().stream().map(v -> v.getLocaleString("name").getLocaleValue()).collect(Collectors.joining("、"));
                plugin.getView().showTipNotification(String.format(fomat, orgInfo));
                return;
            }
        }
        // For selection, the purpose, name, invoices and action type are put into the list page's
        // custom-parameter map, and that map is passed to the modal rim_deduct_edit form.
        if ("deduction_select".equals(type)) {
            FormShowParameter showParameter = new FormShowParameter();
            parentCustomParams.put("deductionPurpose", deductionPurpose);
            parentCustomParams.put("deductName", deductName);
            parentCustomParams.put(INVOICES, invoices);
            parentCustomParams.put(OPERATE_TYPE, type);
            showParameter.setCustomParams(parentCustomParams);
            showParameter.setFormId("rim_deduct_edit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback uses the action type as its action id, and closedCallBack acts
            // only when the id matches.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCaption(String.format(ResManager.loadKDString("%s数据编辑", "DeductOperateService_61", "imc-rim-formplugin", new Object[0]), deductName));
            plugin.getView().showForm(showParameter);
            plugin.getPageCache().put("deduct_title", ResManager.loadKDString("发票勾选", "DeductOperateService_62", "imc-rim-formplugin", new Object[0]));
        } else {
            // For cancellation, a confirm dialog shows the totals. Its callback id is the action
            // type, and confirmCallBack handles only deduction_unselect.
            plugin.getPageCache().put("deduct_title", ResManager.loadKDString("撤销勾选", "DeductOperateService_63", "imc-rim-formplugin", new Object[0]));
            plugin.getView().showConfirm(String.format(ResManager.loadKDString("确定撤销%s吗？", "DeductOperateService_64", "imc-rim-formplugin", new Object[0]), deductName), totalInfo, MessageBoxOptions.OKCancel,
                    ConfirmTypes.Delete, new ConfirmCallBackListener(type), null);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the form opened by this service's own action is handled. A close with no return
        // data does nothing.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(type, actionId)) {
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The form's return data is already a full request, so it goes straight to
                // selectInvoice with tips on and no consumer.
                selectInvoice(returnData, Boolean.TRUE, null);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The confirmation arrives later, so the selected rows are read and queried again at that
        // moment instead of reusing what operate loaded.
        if ("deduction_unselect".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
                ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
                QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                        "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level",
                        new QFilter[]{filte});
                Map<String, Object> parentCustomParams = plugin.getView().getFormShowParameter().getCustomParams();
                Object queryType = parentCustomParams.get("querytype");
                Object invoicetype = parentCustomParams.get("invoicetype");
                // The invoicetype custom parameter is parsed into a Long through its string form.
                Long invoiceType = Long.valueOf(String.valueOf(invoicetype));
                JSONObject param = DeductionConstant.getSelectParamJson(queryType, type, invoiceType);
                JSONArray invoices = new JSONArray();
                String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType.toString());
                // Added to the shared parameters, which selectInvoice copies into every
                // per-tax-number request.
                param.put("cancelSelectType", "1");
                for (DynamicObject object : invoiceCollection) {
                    // Each stored invoice row is turned into a request entry tagged with the
                    // deduction purpose for this query type.
                    invoices.add(DeductionConstant.createSelectJson(object, deductionPurpose));
                }
                param.put(INVOICES, invoices);

                selectInvoice(param, Boolean.TRUE, null);
            }
        }
    }

    /**
     * Takes one request whose "invoices" array may span several buyer tax numbers. It removes the
     * array from the request so that each per-group copy carries only its own invoices.
     */
    public void selectInvoice(JSONObject param, Boolean showTip, Consumer<String> consumer) {
        JSONArray invoices = param.getJSONArray("invoices");
        param.remove("invoices");

        // Re-parsing the JSON text creates separate JSONObject copies, so removing buyerTaxNo and
        // orgId later does not change the caller's array.
        List<JSONObject> list = JSONArray.parseArray(invoices.toJSONString(), JSONObject.class);
        // 按照购买方税号进行分组,构造请求参数
        Map<String, List<JSONObject>> invoiceGroupMap = list.stream().map(t -> {
            if (null == t.get("buyerTaxNo")) {
                t.put("buyerTaxNo", "");
            }
            return t;
        }).collect(Collectors.groupingBy(s -> s.getString("buyerTaxNo")));
        // This map is empty only when no invoices were given. The tip shows, but the method still
        // goes on to call the follow-up service.
        if (MapUtils.isEmpty(invoiceGroupMap)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选发票的税号信息为空", "DeductOperateService_70", "imc-rim-formplugin", new Object[0]));
        }
        Set<Map.Entry<String, List<JSONObject>>> entrySet = invoiceGroupMap.entrySet();
        // One task number is shared by every tax-number group in this call.
        String taskNo = UUID.randomUUID();
        JSONObject cacheJson = new JSONObject();
        RimConfigUtils.getConfig("open_select_syn");
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        JSONObject selectRtn = null;
        param.getString("deductibleMode");
        for (Map.Entry<String, List<JSONObject>> entry : entrySet) {
            JSONObject paramJson = new JSONObject();
            // Each group gets its own copy of the shared parameters, plus its tax number and the
            // task number.
            paramJson.putAll(param);
            Long orgId = null;
            String taxNo = entry.getKey();
            paramJson.put("taxNo", taxNo);
            paramJson.put("taskNo", taskNo);
            List<JSONObject> invoiceList = entry.getValue();
            // The group's orgId is taken from the first invoice that has one. buyerTaxNo and orgId
            // are stripped from each invoice because they now sit at group level.
            for (JSONObject invoice : invoiceList) {
                invoice.remove("buyerTaxNo");
                if (ObjectUtils.isEmpty(orgId)) {
                    orgId = invoice.getLong("orgId");
                }
                invoice.remove("orgId");

            }
            paramJson.put("orgId", orgId);
            paramJson.put("invoices", invoiceList);
            // A blank tax number counts every invoice in the group as a failure with the
            // missing-tax-number reason and leaves the group out of the cache. In the "A"/""
            // example, failNum becomes 1 and only "A" is cached.
            if (StringUtils.isBlank(taxNo)) {
                failNum += invoiceList.size();
                message.append(getFailMsg(invoiceList, ErrorType.TAXNO_NULL.getName()));
                continue;
            }
            String dkType = DeductionConstant.getDkType(taxNo);
            logger.info("{}收票通道:{}", taxNo, dkType);

            // Stores one request per tax number, keyed by that tax number.
            cacheJson.put(taxNo, paramJson);
        }
        // The grouped requests are written to the page cache as a JSON string before the follow-up
        // service is created and run.
        plugin.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
        if (failNum > 0) {
            plugin.getView().showTipNotification(message.toString());
        }
        // With tips on, the service is built without a consumer. Otherwise the caller's consumer
        // is passed on.
        InvoiceOperateService service = null;
        if (showTip) {
            service = InvoiceOperateFactory.newInstance("deduct_login_select", currentOrgId, plugin);
        } else {
            service = InvoiceOperateFactory.newInstance("deduct_login_select", currentOrgId, plugin, consumer);
        }
        service.operate();
    }

    private void refresh() {
        // Clears the list's selection before reloading it, so rows from the finished action do not
        // stay selected.
        BillList billlist = (BillList) plugin.getControl("billlistap");
        billlist.clearSelection();
        billlist.refresh();
    }

    /**
     * Builds one line per invoice: its code and number group followed by the given failure reason.
     */
    private String getFailMsg(List<JSONObject> invoiceList, String failMsg) {
        StringBuilder message = new StringBuilder();
        for (JSONObject invoice : invoiceList) {
            message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。", "DeductOperateService_71", "imc-rim-formplugin", new Object[0]),
                    CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"),
                            invoice.getString("invoiceNo")), failMsg)).append(ViewUtil.LINE_SEPARATOR);
        }
        return message.toString();
    }

    private void showTips(String s) {
    }
}
