/*
 * Runs a queued login-then-operate step for each tax number, driven by a JSON map kept in the
 * form's page cache under "deduct_tax_no", which maps each tax number to a config holding
 * "invoices", "data", "deductibleMode" and "noLogin". operate walks the map, records validation
 * failures through setCacheTip into the shared "operation_result" cache, and passes each valid
 * entry to afterLoginDoOperation, logging in first for channel "4". When a login needs an
 * interactive page, operate saves the unfinished remainder and stops; closedCallBack then finishes
 * that tax number and calls operate again for the rest. Once the map is empty, the showResult
 * consumer is called with the cached "deduct_title".
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.ViewUtil;

public class DeductionLoginOperateService extends InvoiceOperateService{

    private static Log LOGGER = LogFactory.getLog(DeductionLoginOperateService.class);
    /**
     * Inout codes that let getNewDkType switch the channel through
     * InvoiceDownloadConstant.convertLqCollect, but only when every "data" entry of a download
     * config uses one of them.
     */
    private static String[] INOUTS = new String[]{"1", "2", "4", "5"};

    public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId = currentOrgId;
        // Default result display: the method reference ignores the title and shows the cached
        // result through DeductionUtils.
        showResult = this::showResult;
    }

    public DeductionLoginOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId = currentOrgId;
        // Lets the caller replace the result display that runs once every tax number is handled;
        // it receives the "deduct_title" cache value.
        showResult = consumer;
    }

    @Override
    public void operate() {
        String cache = (String)this.plugin.getPageCache().get("deduct_tax_no");
        String title = (String)this.plugin.getPageCache().get("deduct_title");
        if (StringUtils.isEmpty(cache)) {
            this.plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0", "imc-rim-formplugin", new Object[0]));
            return;
        }
        JSONObject cacheJson = JSONObject.parseObject(cache);
        if (ObjectUtils.isEmpty(cacheJson)) {
            this.plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0", "imc-rim-formplugin", new Object[0]));
            return;
        } else {
            // Collects the tax numbers finished in this pass; they are removed from the map only
            // after the loop so the entry iteration is not disturbed.
            List<String> list = new ArrayList<String>(cacheJson.size());
            LOGGER.info("登录检测税号:{}", cacheJson.keySet());
            for (Map.Entry<String, Object> entry : cacheJson.entrySet()) {
                String taxNo = entry.getKey();
                JSONObject configObj = cacheJson.getJSONObject(taxNo);
                // The invoices array feeds the per-invoice failure lines written by setCacheTip
                // when this entry fails a check.
                JSONArray invoices = configObj.getJSONArray("invoices");
                
                // 校验
                if (StringUtils.isBlank(taxNo)) {
                    list.add(taxNo);
                    setCacheTip(taxNo, invoices, ErrorType.TAXNO_NULL.getName());
                    continue;
                }
                
                // For downloads the channel can differ from the configured one, see getNewDkType.
                String dkType = this.getNewDkType(taxNo, configObj);
                LOGGER.info("{}收票通道:{}", taxNo, dkType);
                if (StringUtils.isBlank(dkType)) {
                    list.add(taxNo);
                    setCacheTip(taxNo, invoices, ErrorType.DKTYPE_NULL.getName());
                    continue;
                }
                
                String deductibleMode = configObj.getString("deductibleMode");
                // Example: dkType "4" with mode "-2" passes both checks, while dkType "5" with
                // mode "-2" fails the second check and is recorded as failed.
                if ("2".equals(deductibleMode) || "-2".equals(deductibleMode)) {
                    // 退税及退税撤销只支持新电子平台和乐企通道，乐企通道不支持撤销
                    if (!"5".equals(dkType) && !"4".equals(dkType)) {
                        list.add(taxNo);
                        setCacheTip(taxNo, invoices, ResManager.loadKDString("当前只支持新电子平台和乐企通道进行退税操作", "DeductOperateService_76",
                                "imc-rim-formplugin", new Object[0]));
                        continue;
                    } else if("5".equals(dkType) && "-2".equals(deductibleMode)) {
                        list.add(taxNo);
                        setCacheTip(taxNo, invoices, ResManager.loadKDString("当前乐企通道不支持退税撤销操作", "DeductOperateService_75",
                                "imc-rim-formplugin", new Object[0]));
                        continue;
                    }
                }
                
                // noLogin skips the login step on any channel, so the operation runs at once with
                // no error message.
                if (Boolean.TRUE.equals(configObj.getBoolean("noLogin"))) {
                    this.afterLoginDoOperation(dkType, taxNo, configObj, null);
                    list.add(taxNo);
                }
                else if ("4".equals(dkType)) {
                    // Channel "4" needs a login; the sync flag is stored on the config for the
                    // later operation, and without sync the config is also marked not to split by
                    // date.
                    boolean syncDown = this.isSyncDown(taxNo);
                    configObj.put("rpa_select_syn", syncDown ? "1" : "0");
                    if (!syncDown) {
                        configObj.put("notDateSplit", "1");
                    }
                    // A true result means a login page was opened and the remaining map was saved
                    // to the cache, so returning here leaves the rest to closedCallBack.
                    // loginEleClient removes keys from cacheJson while this loop is iterating it,
                    // which works only because the loop is left at once.
                    boolean isBreak = loginEleClient(cacheJson, list, taxNo, configObj, dkType);
                    if (isBreak) {
                        return;
                    }
                }
                else {
                    this.afterLoginDoOperation(dkType, taxNo, configObj, null);
                    list.add(taxNo);
                }
            }

            // Every path that finishes the loop adds its tax number to list, so after this removal
            // the map is empty and the result is shown; the "deduct_tax_no" cache entry itself is
            // not rewritten here.
            for (String tt : list) {
                cacheJson.remove(tt);
            }

            if (cacheJson.isEmpty()) {
                this.showResult.accept(title);
            }
        }
    }

    /**
     * Records a whole tax number as failed without calling any service: one message line per
     * invoice, successNum 0, and failNum equal to the invoice count, merged into the cached
     * result. For two invoices and reason R, the message has two lines, each naming one invoice
     * with R, and failNum is 2.
     */
    private void setCacheTip(String taxNo, JSONArray invoices, String messageParam) {
        JSONObject resultParam = new JSONObject();
        resultParam.put("errcode", ErrorType.PARAM_ERROR.getCode());
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String invoiceCode = invoice.getString("invoiceCode");
            String invoiceNo = invoice.getString("invoiceNo");
            message.append(String.format(ResManager.loadKDString("发票：%1$s，%2$s", "DeductionLoginOperateService_2", "imc-rim-formplugin", new Object[0])
                    , CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo), messageParam))
                    .append(ViewUtil.LINE_SEPARATOR);
        }
        resultParam.put("message", message.toString());
        resultParam.put("successNum", 0);
        resultParam.put("failNum", invoices.size());
        this.setOperationResult2Cache(resultParam);
    }

    /**
     * 下载发票时，若所有下载配置的进销项类型都在INOUTS中，则转换为乐企采集通道
     * @param taxNo
     * @return
     */
    private String getNewDkType(String taxNo, JSONObject configObj) {
        String dkType = DeductionConstant.getDkType(taxNo);
        if (!"deduct_login_down_invoice".equals(type)) {
            // 只处理下载发票
            return dkType;
        }
        
        // An empty tax number, channel or config keeps the configured channel unchanged.
        if (!(ObjectUtils.isEmpty(taxNo) || ObjectUtils.isEmpty(dkType) || ObjectUtils.isEmpty(configObj))) {
            if ("5".equals(dkType)) {
                // 乐企通道
                return dkType;
            }
            
            // A missing or empty "data" array leaves isCheckDkType true, so the channel is
            // converted. Example: inout values "1" and "4" convert; "1" then "3" stops at "3" and
            // keeps dkType.
            JSONArray batchNoList = configObj.getJSONArray("data");
            boolean isCheckDkType = true;
            if (!CollectionUtils.isEmpty(batchNoList)) {
                for (int i = 0; i < batchNoList.size(); i++) {
                    JSONObject logConfig = batchNoList.getJSONObject(i);
                    if (!Arrays.asList(INOUTS).contains(logConfig.getString("inout"))) {
                        isCheckDkType = false;
                        break;
                    }
                }
            }

            return isCheckDkType ? InvoiceDownloadConstant.convertLqCollect(taxNo, dkType) : dkType;
        }
        return dkType;
    }

    /**
     * Logs in on the electronic tax service for one tax number and returns true only when an
     * interactive login page had to be shown. A failed login still runs afterLoginDoOperation,
     * passing the service's description as the error, and counts the tax number as done.
     */
    private boolean loginEleClient(JSONObject cacheJson, List<String> list, String taxNo, JSONObject configObj, String dkType) {
        NewEtaxDeductService service = new NewEtaxDeductService(0L);
        JSONObject loginResult = service.login(taxNo);
        JSONObject data = loginResult.getJSONObject("data");
        if (ResultContant.isSuccess(loginResult)) {
            boolean needOpenLoginPage = service.needOpenLoginPage(data);
            if (needOpenLoginPage) {
                data.put("taxNo", taxNo);
                service.showLoginPage(data, plugin, type);
                // Saves which tax number is waiting so closedCallBack can finish it; the current
                // tax number stays in the saved map because it was never added to list.
                plugin.getPageCache().put("loginTaxNo", taxNo);
                for (String tt : list) {
                    cacheJson.remove(tt);
                }
                plugin.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
                return true;
            }

            this.afterLoginDoOperation(dkType, taxNo, configObj, null);
            list.add(taxNo);
        }
        else {
            this.afterLoginDoOperation(dkType, taxNo, configObj,  loginResult.getString("description"));
            list.add(taxNo);
        }
        
        return false;
    }

    /**
     * Resumes after the login page closes: non-blank return data counts as a successful login, and
     * anything else runs the operation with a login-failure message. The channel is fixed to "4"
     * because only that channel opens the page in loginEleClient. The finished tax number is
     * removed, and then either the result is shown or the remaining map is saved and operate
     * continues with the next entries.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String taxNo = (String)this.plugin.getPageCache().get("loginTaxNo");
        String cache = (String)this.plugin.getPageCache().get("deduct_tax_no");
        String title = (String)this.plugin.getPageCache().get("deduct_title");
        if (StringUtils.isEmpty(cache)) {
            this.plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0", "imc-rim-formplugin", new Object[0]));
            return;
        }
        JSONObject json = JSONObject.parseObject(cache);
        if (ObjectUtils.isEmpty(json)) {
            this.plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空", "DeductionLoginOperateService_0", "imc-rim-formplugin", new Object[0]));
            return;
        } else {
            String dkType = "4";
            JSONObject configObj = json.getJSONObject(taxNo);
            if (StringUtils.isNotBlank(closedCallBackEvent.getReturnData())) {
                this.afterLoginDoOperation(dkType, taxNo, configObj, null);
            } else {
                this.afterLoginDoOperation(dkType, taxNo, configObj, ResManager.loadKDString("登录失败", "DeductionLoginOperateService_1", "imc-rim-formplugin", new Object[0]));
            }
            json.remove(taxNo);
            if (json.isEmpty()) {
                this.showResult.accept(title);
            } else {
                this.plugin.getPageCache().put("deduct_tax_no", json.toJSONString());
                this.operate();
            }
        }
    }

    /**
     * Merges one operation result into the "operation_result" page cache: counts are added,
     * messages are appended in call order, and a non-success errcode replaces the stored one.
     * Example: a cached 3 succeeded and 1 failed plus a new 0 and 2 gives 3 and 3. The first call
     * starts from a success object. Both counts must be present in operationRtn, since getInteger
     * results are unboxed.
     */
    protected void setOperationResult2Cache(JSONObject operationRtn) {
        String resultCache = (String)this.plugin.getPageCache().get("operation_result");
        JSONObject resultInfo = null;
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        if (resultCache != null) {
            resultInfo = JSONObject.parseObject(resultCache);
            successNum += resultInfo.getIntValue("successNum");
            failNum += resultInfo.getIntValue("failNum");
            String msg = resultInfo.getString("message");
            if (msg != null) {
                message.append(msg);
            }
        } else {
            resultInfo = ResultContant.createSuccessJSONObject();
        }

        if (!ResultContant.isSuccess(operationRtn)) {
            resultInfo.put("errcode", operationRtn.get("errcode"));
        }

        successNum += operationRtn.getInteger("successNum");
        failNum += operationRtn.getInteger("failNum");
        message.append(operationRtn.get("message"));
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        resultInfo.put("message", message.toString());
        plugin.getPageCache().put("operation_result", resultInfo.toJSONString());
    }

    /**
     * The title is unused; the display reads the accumulated result from the plugin.
     */
    private void showResult(String title) {
        DeductionUtils.showResult(plugin);
    }
}
