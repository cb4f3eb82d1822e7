/*
 * Runs the tax-bureau recording actions on the invoice list: commit, update, revoke, and
 * maintaining the recording purpose or time. operate re-reads the selected rim_invoice rows,
 * checks each against the status rules for the action, then opens a modal form (commit, update,
 * maintain) or a confirm box (revoke). closedCallBack and confirmCallBack take the result and, for
 * commit, update and revoke, pass a map of buyer tax number to invoice parameters into
 * invokeRecorded. invokeRecorded picks a DeductService per tax number, checks each invoice,
 * submits batches through invokeRecordSplit, and has saveRecordedLog write a select log and
 * account rows per batch in one transaction.
 */
package kd.imc.rim.formplugin.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds the list plugin and the action type in inherited fields; the callbacks compare type with
 * the action or callback id, so the same instance that ran operate must receive them.
 */
public class TaxRecordedOperateService extends InvoiceOperateService {

    private static Log logger = LogFactory.getLog(TaxRecordedOperateService.class);

    public static final String OPERATE_TYPE = "operatetype";
    /**
     * Custom-parameter key under which the validated invoice rows are handed to the opened form.
     */
    public static final String INVOICES = "invoices";
    private static final int DEFAULT_SIZE = 500;

    /**
     * The type values handled are recorded_commit, recorded_update, recorded_revoke,
     * maintain_recorded_purpose and maintain_recorded_time; any other value runs the selection
     * checks and opens nothing.
     */
    public TaxRecordedOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // 判断是否有权限
        if (!checkPermission()) {
            return;
        }
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        // The plugin must be a list plugin whose view is an IListView, since the selection comes
        // from the list rows.
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        // An empty selection shows a tip for 2000 ms and stops before any query.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RecordedOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }

        FormShowParameter parentShowParameter = listPlugin.getView().getFormShowParameter();
        Map<String, Object> parentCustomParams = parentShowParameter.getCustomParams();
        parentCustomParams.get("querytype");

        // Rows are reloaded from rim_invoice by primary key, newest id first, so the checks use
        // stored status values rather than what the list shows.
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query(
                "rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,"
                + "tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date",
                new QFilter[]{ filte }, "id desc");

        // The selected row count is reported with 0 in the message view when any row is refused.
        int count = invoiceCollection.size();
        StringBuilder message = new StringBuilder();
        JSONArray invoices = new JSONArray();
        // Every rule is applied to every row and all failures accumulate in message, so the user
        // sees all problems at once rather than the first one.
        for (DynamicObject object : invoiceCollection) {
            String recordedStatus = object.getString("tax_recorded_status");
            object.getString("tax_recorded_purpose");
            object.getDate("tax_recorded_time");
            String invoiceCode = object.getString("invoice_code");
            String invoiceNo = object.getString("invoice_no");
            String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            // A null or non-positive invoice type counts as missing.
            if (invoiceType == null || invoiceType <= 0) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s的发票类型不能为空", "RecordedOperateService_14", "imc-rim-formplugin"), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            String serialNo = object.getString("serial_no");
            if (StringUtils.isBlank(serialNo)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s的流水号不能为空", "RecordedOperateService_15", "imc-rim-formplugin"), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // 提交入账
            if ("recorded_commit".equals(type) && StringUtils.isNotBlank(recordedStatus) && !"01".equals(recordedStatus)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s的入账状态不等于未入账，请选择未入账数据", "RecordedOperateService_5", "imc-rim-formplugin"), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }

            // 入账更新
            if ("recorded_update".equals(type) && !"02".equals(recordedStatus) && !"03".equals(recordedStatus) && !"06".equals(recordedStatus)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s不是已入账或入账撤销的发票", "RecordedOperateService_16", "imc-rim-formplugin"), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }

            // 待撤销 02入账（企业所得税前抵扣）03入账（企业所得税不抵扣）
            if ("recorded_revoke".equals(type) && !"02".equals(recordedStatus) && !"03".equals(recordedStatus)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s的入账状态不等于已入账(企业所得税前抵扣) 或 已入账(企业所得税不抵扣)", "RecordedOperateService_9", "imc-rim-formplugin"), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }

            // 入账处理中、已入账、已撤销入账
            if (("maintain_recorded_time".equals(type) ||"maintain_recorded_purpose".equals(type)) && ("11".equals(recordedStatus) || "02".equals(recordedStatus) || "03".equals(recordedStatus) || "06".equals(recordedStatus))) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s入账处理中、已入账或已撤销入账，不能批量修改税局入账用途或税局入账时间", "RecordedOperateService_10", "imc-rim-formplugin"), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }

            // A row is kept only while no error has been recorded so far; once message holds text
            // nothing more is added, but then the method returns before any form opens, so the
            // list is used only when every row passed.
            if(StringUtils.isBlank(message.toString())){
                invoices.add(object);
            }

        }

        // The title starts as the commit name and is replaced per action; it heads both the
        // refusal message and, via the page cache, the opened form.
        String recordedName = ResManager.loadKDString("提交入账", "RecordedOperateService_1", "imc-rim-formplugin");
        if ("recorded_update".equals(type)) {
            recordedName = ResManager.loadKDString("入账更新", "RecordedOperateService_17", "imc-rim-formplugin");
        }
        if ("recorded_revoke".equals(type)) {
            recordedName = ResManager.loadKDString("撤销入账", "RecordedOperateService_2", "imc-rim-formplugin");
        }
        if ("maintain_recorded_purpose".equals(type)) {
            recordedName = ResManager.loadKDString("维护税局入账用途", "RecordedOperateService_3", "imc-rim-formplugin");
        }
        if ("maintain_recorded_time".equals(type)) {
            recordedName = ResManager.loadKDString("维护税局入账时间", "RecordedOperateService_4", "imc-rim-formplugin");
        }

        String messageText = message.toString();
        // One failing row refuses the whole operation; nothing is submitted or opened.
        if (StringUtils.isNotBlank(messageText)) {

            ViewUtil.showMessage(plugin, recordedName, message.toString(),0,count);
            return;
        }

        // The title and action type go into the page cache for later steps on this page.
        plugin.getPageCache().put("deduct_title", recordedName);
        // 操作类型
        plugin.getPageCache().put("operateType", type);
        // Commit and update share one summary form, rim_tax_recorded_commit; update only changes
        // its caption.
        if("recorded_commit".equals(type) || "recorded_update".equals(type)){
            FormShowParameter showParameter = new FormShowParameter();
            // The invoices and action type ride on the parent's custom-parameter map, which is
            // then set as the child form's parameters.
            parentCustomParams.put(INVOICES, invoices);
            parentCustomParams.put("operateType", type);
            showParameter.setCustomParams(parentCustomParams);
            showParameter.setFormId("rim_tax_recorded_commit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置回调方法的参数
            CloseCallBack closeCallBack = new CloseCallBack(this.plugin, this.type);
            if ("recorded_update".equals(type)) {
                showParameter.setCaption(ResManager.loadKDString("入账更新汇总", "RecordedOperateService_18", "imc-rim-formplugin"));
            }
            showParameter.setCloseCallBack(closeCallBack);
            this.plugin.getView().showForm(showParameter);
        }
        // Revoke opens no form; the confirm box's callback id is the type, which confirmCallBack
        // matches against recorded_revoke.
        if ("recorded_revoke".equals(type)) {
            plugin.getView().showConfirm(String.format(ResManager.loadKDString("是否确认撤销入账？", "RecordedOperateService_11", "imc-rim-formplugin")), "",
                    MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(type), null);
        }
        // 维护税局入账时间、维护税局入账用途
        if("maintain_recorded_time".equals(type) || "maintain_recorded_purpose".equals(type)){
            FormShowParameter showParameter = new FormShowParameter();
            parentCustomParams.put(INVOICES, invoices);
            // 修改类型
            String updateType = "update_time";
            String title = ResManager.loadKDString("维护税局入账时间", "RecordedOperateService_4", "imc-rim-formplugin");
            if ("maintain_recorded_purpose".equals(type)) {
                updateType = "update_purpose";
                title = ResManager.loadKDString("维护税局入账用途", "RecordedOperateService_3", "imc-rim-formplugin");
            }
            parentCustomParams.put("update_type", updateType);
            parentCustomParams.put("deduct_title", title);
            showParameter.setCustomParams(parentCustomParams);
            showParameter.setFormId("rim_recorded_update");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置回调方法的参数
            CloseCallBack closeCallBack = new CloseCallBack(this.plugin, this.type);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCaption(title);
            this.plugin.getView().showForm(showParameter);
        }


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Close events from other actions on this plugin are ignored because the action id must
        // equal the type.
        String actionId = closedCallBackEvent.getActionId();
        if (!StringUtils.equals(this.type, actionId)) {
            return;
        }
        if ("recorded_commit".equals(type) || "recorded_update".equals(type)) {
            // For commit and update the form returns a Map of buyer tax number to invoice
            // parameter lists, the same shape invokeRecorded takes; a null return means nothing
            // was submitted.
            Object recordedParam = closedCallBackEvent.getReturnData();
            if(null != recordedParam){
                List<JSONObject> successInvoiceList = invokeRecorded((Map<String, List<JSONObject>>) recordedParam);
                if(CollectionUtils.isNotEmpty(successInvoiceList)){
                    // 更新发票表
                    RecordedConstant.batchUpateInvoiceMain(successInvoiceList.stream().map(t->t.getLong("id")).collect(Collectors.toList()), null, null, null, "11","tax_recorded_status");
                    plugin.getView().showSuccessNotification(ResManager.loadKDString("正在处理中，请前往 进项抵扣-税局用票操作日志列表 查看处理日志，或稍后刷新当前页面查看结果", "RecordedOperateService_13", "imc-rim-formplugin"));
                }

            }
            // The list is refreshed even when the form closed with no data.
            plugin.getView().invokeOperation("refresh");
        }
        // 维护税局入账时间、维护税局入账用途
        if("maintain_recorded_time".equals(type) || "maintain_recorded_purpose".equals(type)){
            Object data = closedCallBackEvent.getReturnData();
            if (null != data) {
                // The maintain form returns a JSON object with code and message; "0000" means
                // success and refreshes the list, any other code only shows the message, and a
                // blank message shows nothing.
                JSONObject returnData = (JSONObject) data;
                if(StringUtils.isNotBlank(returnData.get("message").toString())){
                    if ("0000".equals(returnData.get("code"))) {
                        plugin.getView().showSuccessNotification(returnData.get("message").toString(), 2000);
                        plugin.getView().invokeOperation("refresh");
                    } else {
                        plugin.getView().showTipNotification(returnData.get("message").toString(), 2000);
                    }
                }
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes on the revoke confirm box proceeds; Cancel leaves everything unchanged.
        if ("recorded_revoke".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            // The selection is read again at confirm time and its rows reloaded, so the revoke
            // works on stored values, not on those checked in operate.
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());

            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query(
                    "rim_invoice",
                    "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,"
                            + "tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date",
                    new QFilter[]{ filte }, "id desc");
            // If none of the selected ids exist any more, only a log line is written.
            if(CollectionUtils.isEmpty(invoiceCollection)){
                logger.info("撤销勾选：没有查询到对应的数据，不做变动");
                return;
            }

            // Builds the same tax-number-keyed map the commit form returns, so revoke goes through
            // the same invokeRecorded path.
            Map<String, List<JSONObject>> recordedParam = RecordedConstant.createRecordedParam(invoiceCollection, type);
            if(null != recordedParam){
                List<JSONObject> successInvoiceList = invokeRecorded(recordedParam);
                if(CollectionUtils.isNotEmpty(successInvoiceList)){
                    // 更新发票表
                    RecordedConstant.batchUpateInvoiceMain(successInvoiceList.stream().map(t->t.getLong("id")).collect(Collectors.toList()), null, null, null, "11","tax_recorded_status");
                    plugin.getView().showSuccessNotification(ResManager.loadKDString("正在处理中，请前往 进项抵扣-税局用票操作日志列表 查看处理日志，或稍后刷新当前页面查看结果", "RecordedOperateService_13", "imc-rim-formplugin"));
                    // Unlike closedCallBack, the refresh happens only when at least one batch was
                    // accepted.
                    plugin.getView().invokeOperation("refresh");
                }
            }

        }
    }


    /**
     * 调用入账接口
     * 1 按购方税号分组处理，超过底层最大张数时拆分提交
     * 2 根据不同的抵扣类型组装不同的提交参数
     *
     */
    public List<JSONObject> invokeRecorded(Map<String, List<JSONObject>> recordedParam) {
        // message gathers per-invoice failure text shown once at the end; resultList collects each
        // submitted batch parameter with its result; originalInvoiceMap keys the checked invoices
        // by code and number group so saveRecordedLog can find their full data.
        StringBuilder message = new StringBuilder();
        List<JSONObject> resultList = new ArrayList<>(1);
        Map<String, JSONObject> originalInvoiceMap=new HashMap<>(1);
        // The counters are reassigned from the Pair each call returns, because invokeRecordSplit
        // receives them as plain ints and cannot change the caller's values.
        Integer success = 0;
        Integer fail = 0;
        logger.info("最初始参数：操作类型{}, 税号分批的入参{}", type, recordedParam);

        for(Map.Entry<String, List<JSONObject>> entry : recordedParam.entrySet()){
            String buyTaxNo = entry.getKey();
            List<JSONObject> invoiceParamList = entry.getValue();
            // A blank buyer tax number fails its whole group with one message per invoice, since
            // no channel can be chosen for it.
            if (StringUtils.isBlank(buyTaxNo)) {
                fail = fail + invoiceParamList.size();
                for (JSONObject jsonObject : invoiceParamList) {
                    getFaliMsg(message,jsonObject,ResManager.loadKDString("购方税号为空", "TaxRecordedOperateService_3",
                            "imc-rim-formplugin"));
                }
                continue;
            }
            // 按购方税号获取抵扣类型
            String dktype = DeductionConstant.getDkType(buyTaxNo);
            DeductService deductService =  DeductServiceFactory.newInstanceForRecordedHandle(dktype);
            if (deductService == null) {
                fail = fail + invoiceParamList.size();
                for (JSONObject jsonObject : invoiceParamList) {
                    getFaliMsg(message,jsonObject,ResManager.loadKDString("该组织的收票通道不支持税局入账操作", "TaxRecordedOperateService_4",
                            "imc-rim-formplugin"));
                }
                continue;
            }
            // 过滤校验未通过的单据，逐笔校验并继续处理
            List<JSONObject> invoiceSuccessList = new ArrayList<>(1);
            // Each invoice is checked on its own, so one bad invoice adds its description and one
            // to fail while the rest of the group continues.
            for (JSONObject jsonObject : invoiceParamList) {
                JSONObject checkResult = deductService.checkRecordedInvoiceParam(jsonObject, type);
                if(!ResultContant.isSuccess(checkResult)){
                    fail = fail + 1;
                    message.append(checkResult.getString("description"));
                    message.append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }
                invoiceSuccessList.add(jsonObject);
            }
            // A group with no invoice left after the checks is skipped without submitting.
            if(CollectionUtils.isEmpty(invoiceSuccessList)){
                continue;
            }

            // 按发票代码号码记录原始发票，重复时取后者
            originalInvoiceMap.putAll(invoiceSuccessList.stream().collect(Collectors.toMap(k-> {
                            String invoiceCode = k.getString("invoiceCode");
                            String invoiceNo = k.getString("invoiceNo");
                            return CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
                        }, v->v, (k1,k2)->k2)));

            // Base parameters shared by every submission of this tax number; the invoices and
            // result are added later per batch.
            JSONObject param=new JSONObject();
            param.put("taxNo",buyTaxNo);
            param.put("operateType",type);
            // Type "5" submits the whole checked group as one stream, split only by the size
            // limit.
            if("5".equals(dktype)){
                param.put("dktype","5");
                Pair<Integer, Integer> pair = invokeRecordSplit(deductService, invoiceSuccessList, param, fail, success,message,resultList);
                success = pair.getLeft();
                fail = pair.getRight();
            }else if("4".equals(dktype)){
                // 按照入账用途分组
                Map<String, List<JSONObject>> taxRecordedPurposeMap = invoiceSuccessList.stream().collect(Collectors.groupingBy(t->{
                    return t.getString("nextEntryMarkStatus");
                }));
                for (Map.Entry<String, List<JSONObject>> etaxEntry : taxRecordedPurposeMap.entrySet()) {
                    JSONObject paramNewEtax=new JSONObject();
                    paramNewEtax.putAll(param);
                    paramNewEtax.put("dktype","4");
                    paramNewEtax.put("nextEntryMarkStatus",etaxEntry.getKey());
                    Pair<Integer, Integer> pair = invokeRecordSplit(deductService, etaxEntry.getValue(), paramNewEtax, fail, success,message,resultList);
                    success = pair.getLeft();
                    fail = pair.getRight();
                }

            }

        }

        // 保存入账日志
        List<JSONObject> successInvoiceList = new ArrayList<>(1);
        if (resultList != null && resultList.size() > 0) {
            saveRecordedLog(resultList,originalInvoiceMap,type,successInvoiceList);
        }

        // Title for the summary message; the maintain actions are not handled here and would show
        // the commit name.
        String recordedName = ResManager.loadKDString("提交入账", "RecordedOperateService_1", "imc-rim-formplugin");
        if ("recorded_update".equals(type)) {
            recordedName = ResManager.loadKDString("入账更新", "RecordedOperateService_17", "imc-rim-formplugin");
        }
        if ("recorded_revoke".equals(type)) {
            recordedName = ResManager.loadKDString("撤销入账", "RecordedOperateService_2", "imc-rim-formplugin");
        }
        String messageText = message.toString();
        // The summary is shown only when some failure text exists, together with the accumulated
        // success and fail counts.
        if (StringUtils.isNotBlank(messageText)) {
            ViewUtil.showMessage(plugin, recordedName, message.toString(),success,fail);
        }
        logger.info("2success size: {}",success);

        return successInvoiceList;

    }

    public Pair<Integer, Integer> invokeRecordSplit(DeductService deductService, List<JSONObject> invoiceList, JSONObject param,int fail,int success, StringBuilder message,List<JSONObject> resultList) {
        // api is read from the parameters before submitting; value "1" changes how failed batches
        // are handled below.
        String api = param.getString("api");
        // 超过底层最大发票张数时拆分提交
        if (invoiceList.size() > deductService.maxSizeRecorded) {
            List<List<JSONObject>> lists = ListUtils.splitList(invoiceList, deductService.maxSizeRecorded);
            for (List<JSONObject> list : lists) {
                // Each part gets a fresh copy of the parameters, so every entry added to
                // resultList keeps its own invoices and result.
                JSONObject paramSplit=new JSONObject();
                paramSplit.putAll(param);
                paramSplit.put("invoices", list);
                JSONObject result = deductService.recordedCommit(paramSplit);
                // A null result is skipped and counts as neither success nor failure.
                if (null == result) {
                    continue;
                }
                // 全部失败
                if (!"0000".equals(result.getString("errcode"))) {
                    // 失败
                    fail += list.size();
                    // With api "1" the failed part is kept in resultList so saveRecordedLog writes
                    // it with failed status, and no per-invoice message is added.
                    if("1".equals(api)){
                        // 记录结果，继续提交下一批
                        paramSplit.put("result", result);
                        resultList.add(paramSplit);
                        continue;
                    }
                    // Otherwise one message per invoice carries the service description and the
                    // part is not logged.
                    String description = result.getString("description");
                    for (JSONObject jsonObject : list) {
                        getFaliMsg(message,jsonObject,description);
                    }
                    continue;
                }

                // 成功
                success += list.size();
                paramSplit.put("result", result);
                resultList.add(paramSplit);
            }

        } else {
            // At or below the limit the invoices go out in one request on the caller's own
            // parameter object, which is then what gets logged.
            param.put("invoices", invoiceList);
            JSONObject result = deductService.recordedCommit(param);
            if (null != result) {
                // 全部失败
                if (!"0000".equals(result.getString("errcode"))) {
                    fail += invoiceList.size();
                    if("1".equals(api)){
                        param.put("result", result);
                        resultList.add(param);
                        // With api "1" a failed single request is logged and returns at once, with
                        // no per-invoice messages.
                        return Pair.of(success, fail);
                    }

                    String description = result.getString("description");

                    for (JSONObject jsonObject : invoiceList) {
                        getFaliMsg(message,jsonObject,description);
                    }
                    logger.info("fail size: {}",fail);

                    return Pair.of(success, fail);
                }
                success += invoiceList.size();
                param.put("result", result);
                resultList.add(param);
            }
        }
        logger.info("fail size: {}",fail);
        logger.info("success size: {}",success);

        // Returns the updated success count on the left and fail count on the right.
        return Pair.of(success, fail);

    }

    /**
     * Appends one line of the form invoice code-number group followed by the reason, reused for
     * every per-invoice failure.
     */
    private void getFaliMsg(StringBuilder message,JSONObject jsonObject,String msgStr){
        String invoiceCode = jsonObject.getString("invoiceCode");
        String invoiceNo = jsonObject.getString("invoiceNo");
        String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
        String msg = String.format(ResManager.loadKDString("发票：%1$s %2$s", "TaxRecordedOperateService_1",
                "imc-rim-formplugin"), codeGroup,msgStr);
        message.append(msg);
        message.append(ViewUtil.LINE_SEPARATOR);
    }

    public void saveRecordedLog(List<JSONObject> resultList,Map<String, JSONObject> originalInvoiceMap,String operateType,List<JSONObject> successInvoiceList){
        // Called only after at least one batch was queued; an empty list writes nothing.
        if(CollectionUtils.isEmpty(resultList)){
            return ;
        }

        // Maps the action to the stored operation code: 02 commit by default, 03 update, 06
        // revoke.
        String operateTypedb="02";
        if("recorded_update".equals(operateType)){
            operateTypedb="03";
        }else if("recorded_revoke".equals(operateType)){
            operateTypedb="06";
        }
        // User, org and tenant are read once from the request and stamped on every log and account
        // row.
        String userId = RequestContext.get().getUserId();
        long orgId = RequestContext.get().getOrgId();
        String tenantNo = TenantUtils.getTenantNo();
        for (JSONObject jsonObject : resultList) {
            String api = jsonObject.getString("api");
            String taskNo = jsonObject.getString("taskNo");
            String taxNo = jsonObject.getString("taxNo");
            String dktype = jsonObject.getString("dktype");
            // Every entry reaching here had result set by invokeRecordSplit, so result is present.
            JSONObject result = jsonObject.getJSONObject("result");
            String errcode = result.getString("errcode");
            String description = result.getString("description");
            // 截断至字段长度
            if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(description) && description.length() > 100){
                description = description.substring(0, 100);
            }
            JSONObject data = result.getJSONObject("data");
            String batchNo = "";
            // A batch number returned by the service is used; a present but empty one leaves the
            // empty string, and no data or no batchNo key generates a new one.
            if (data != null && data.containsKey("batchNo")) {
                Object batchNoObj = data.get("batchNo");
                batchNo = ObjectUtils.isEmpty(batchNoObj) ? batchNo : batchNoObj.toString();
            } else {
                // 无返回批次号时生成新的批次号
                batchNo = UUID.getBatchNo();
            }
            List<JSONObject> invoices = (List<JSONObject>) jsonObject.get("invoices");
            if(CollectionUtils.isEmpty(invoices)){
                continue;
            }
            // 生成勾选台账
            List<DynamicObject> selectAccountList=new ArrayList<>(invoices.size());
            // 失败
            boolean fail=!"0000".equals(errcode);
            if(!fail){
                // All invoices of an accepted batch are reported as successful here, even ones
                // skipped below for lack of an original entry.
                successInvoiceList.addAll(invoices);
            }
            for (JSONObject jsonObject1 : invoices) {
                String invoiceCode = jsonObject1.getString("invoiceCode");
                String invoiceNo = jsonObject1.getString("invoiceNo");
                // The account row is built from the checked invoice kept by invokeRecorded; an
                // invoice with no entry there gets no row.
                JSONObject invoice = originalInvoiceMap.get(CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo));
                if(invoice == null){
                    continue;
                }
                // 保存日志
                DynamicObject accountObject = BusinessDataServiceHelper.newDynamicObject("rim_select_account");
                accountObject.set("serial_no", invoice.getString("serialNo"));
                accountObject.set("batch_no", batchNo);
                accountObject.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(String.valueOf(invoice.getInteger("invoiceType"))));
                // A zero or missing org on the invoice falls back to the request's org.
                accountObject.set("org", invoice.getLongValue("org") != 0 ? invoice.getLongValue("org") : orgId);
                //入账抵扣用途
                accountObject.set("deduction_purpose", invoice.getString("nextEntryMarkStatus"));
                //预认证标志
                accountObject.set("pre_authenticate_flag", invoice.getString("preTaxRecordedStatus"));
                // 处理状态: 2失败 3成功
                accountObject.set("handle_status",  (fail ? "2" : "3"));
                accountObject.set("invoice_code", invoice.get("invoiceCode"));
                accountObject.set("invoice_no", invoice.get("invoiceNo"));
                accountObject.set("electronic_no", invoice.getString("etaxInvoiceNo"));
                accountObject.set("invoice_amount", invoice.getBigDecimal("invoiceAmount"));
                accountObject.set("total_tax_amount", invoice.getBigDecimal("totalTaxAmount"));
                if (StringUtils.isNotBlank(invoice.getString("invoiceDate"))) {
                    accountObject.set("invoice_date", DateUtils.stringToDate(invoice.getString("invoiceDate"), "yyyy-MM-dd HH:mm:ss"));
                }
                accountObject.set("saler_tax_no", invoice.getString("salerTaxNo"));
                accountObject.set("saler_name", invoice.getString("salerName"));
                accountObject.set("manage_status", "0");
                Date selectTime = null;
                // Type "4" takes the select time from taxRecordedTime as yyyy-MM-dd and type "5"
                // from taxRecordedPeriod as yyyyMM, e.g. "202401" becomes the first day of that
                // month; other types leave it null.
                if ("4".equals(dktype) && StringUtils.isNotBlank(invoice.getString("taxRecordedTime"))) {
                    selectTime = DateUtils.stringToDate(invoice.getString("taxRecordedTime"), "yyyy-MM-dd");
                }
                if ("5".equals(dktype) && StringUtils.isNotBlank(invoice.getString("taxRecordedPeriod"))) {
                    selectTime = DateUtils.stringToDate(invoice.getString("taxRecordedPeriod"), "yyyyMM");
                }
                accountObject.set("select_time", selectTime);
                accountObject.set("creater", userId);
                // Batches sent with api "1" are marked with operation type 3, all others with 1,
                // on both the account rows and the log.
                accountObject.set("select_opera_type", "1".equals(api) ? "3" : "1");
                if (fail) {
                    String invoiceDescription = invoice.getString("description");
                    // 截断至字段长度
                    if(StringUtils.isNotBlank(invoiceDescription) && invoiceDescription.length() > 100){
                        invoiceDescription = invoiceDescription.substring(0, 100);
                    }
                    // 失败消息：优先取发票自身的描述
                    accountObject.set("description", StringUtils.isNotBlank(invoiceDescription)?invoiceDescription:description);
                }

                accountObject.set("create_time", new Date());
                accountObject.set("update_time", new Date());
                accountObject.set("tenant_no", tenantNo);
                selectAccountList.add(accountObject);
            }

            SelectLog selectLog = new SelectLog();

            selectLog.setBatchNo(batchNo);
            // The task number from the submission is used when present, otherwise a random one.
            String selectTaskNo=StringUtils.isNotBlank(taskNo)?taskNo: UUID.randomUUID();
            selectLog.setTaskNo(selectTaskNo);

            selectLog.setFailNum(0);
            selectLog.setSuccessNum(0);
            // 失败
            if (fail) {
                selectLog.setDescription(description);
                selectLog.setFailNum(invoices.size());
            }
            selectLog.setTotalNum(invoices.size());
            selectLog.setSelectType("7");
            // 操作类型 02入账 03入账更新 06撤销入账
            selectLog.setOperateType(operateTypedb);
            selectLog.setSelectOperaType("1".equals(api) ? "3" : "1");
            selectLog.setOrgId(orgId);
            selectLog.setUserId(userId);
            selectLog.setTaxNo(taxNo);
            selectLog.setAsyncFlag("1");
            selectLog.setHandleStatus(fail?"2":"3");
            selectLog.setBillType("0");
            // 日志与台账在同一事务中保存
            try (TXHandle h = TX.required()) {
                try {
                    SelectAccountService.insertSelectLog(selectLog);
                    SaveServiceHelper.save(selectAccountList.toArray(new DynamicObject[selectAccountList.size()]));
                } catch (Throwable e) {
                    logger.error("勾选日志/台账失败", e);
                    h.markRollback();
                    throw e;
                }
            }
        }
    }

}
