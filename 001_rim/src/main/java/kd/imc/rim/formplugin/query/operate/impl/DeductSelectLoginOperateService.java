/*
 * Runs after a tax-platform login attempt and turns one request into invoice select and deselect
 * calls for deduction. It first fills in the sync flag and records any login failure in configObj.
 * In sync mode, a failure caches a failure result and stops. Otherwise it gets a
 * DeductSelectService for dkType and splits the invoices by their isselect flag. It then calls
 * batchSelectInvoices once per non-empty group, caching each result. configObj is changed in place
 * and reused across calls, so the order of the branches decides which keys each call sees.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;

public class DeductSelectLoginOperateService extends DeductionLoginOperateService {

    public DeductSelectLoginOperateService(String kdbosSource, Long orgid, AbstractFormPlugin currentPlugin) {
        super(kdbosSource,orgid,currentPlugin);
    }

    public DeductSelectLoginOperateService(String kdbosSource, Long orgid, AbstractFormPlugin currentPlugin, Consumer<String> consumer){
        super(kdbosSource,orgid,currentPlugin,consumer);
    }

    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg){
        // A value of "1" means synchronous. When the flag is blank it comes from isSyncDown(taxNo)
        // and is written back into configObj, so the service calls below receive it too.
        String rpaSelectSyn = configObj.getString("rpa_select_syn");
        JSONArray invoices = configObj.getJSONArray("invoices");

        if(StringUtils.isBlank(rpaSelectSyn)){
            rpaSelectSyn = isSyncDown(taxNo)?"1":"0";
            configObj.put("rpa_select_syn",rpaSelectSyn);
        }
        // Error code and description go into configObj in both modes, but only sync mode returns
        // early. In async mode the method goes on to the selection calls with these error fields
        // set.
        if(StringUtils.isNotEmpty(failMsg)){
            configObj.put("errcode", ErrorType.ALl_E_LOGIN_FAIL.getCode());
            configObj.put("description", failMsg);
            if("1".equals(rpaSelectSyn)){//同步返回时，登录出错直接拼装返回结果，然后结束
                JSONObject resultParam = new JSONObject();
                resultParam.put("errcode", ErrorType.ALl_E_LOGIN_FAIL.getCode());
                StringBuilder resultMessage = new StringBuilder();
                resultMessage.append(taxNo).append("：").append(failMsg);
                resultParam.put("message", resultMessage.toString());
                resultParam.put("successNum", 0);
                // Every invoice counts as failed, so 5 invoices give successNum 0 and failNum 5.
                resultParam.put("failNum", invoices.size());
                setOperationResult2Cache(resultParam);
                return;
            }
        }
        DeductSelectService service = DeductServiceFactory.newInstanceForDeductSelect(dkType);
        String queryType = configObj.getString("queryType");
        // Only the exact strings "1" and "0" are matched. An invoice with any other or missing
        // flag lands in neither list, so flags "1", "0" and null give one entry in each list and
        // the third invoice is not sent.
        JSONArray isselect = invoices.stream().filter(f -> "1".equals(((JSONObject) f).getString("isselect"))).collect(Collectors.toCollection(JSONArray::new));
        JSONArray noselect = invoices.stream().filter(f -> "0".equals(((JSONObject) f).getString("isselect"))).collect(Collectors.toCollection(JSONArray::new));
        //未传入isselect标识，默认为勾选操作
        if(isselect.size() == 0 && noselect.size() == 0){
            // With no "1" or "0" flags at all, the untouched configObj and its full invoice list
            // go through as a select.
            JSONObject selectRtn = service.batchSelectInvoices(configObj);
            setOperationResult2Cache(selectRtn);
        }

        if(isselect.size()>0){
            //处理配置信息
            if("undeduction".equals(queryType)){
                // Undeduction maps to mode "4" and deduction to "1". Any other queryType leaves
                // deductibleMode as the caller sent it.
                configObj.put("deductibleMode","4");
            } else if ("deduction".equals(queryType)) {
                configObj.put("deductibleMode","1");
            }
            // The invoice list is replaced with the subset before the call, and the noselect
            // branch replaces it again.
            configObj.put("invoices",isselect);
            JSONObject selectRtn = service.batchSelectInvoices(configObj);
            setOperationResult2Cache(selectRtn);
        }
        if(noselect.size()>0){
            //处理配置信息
            configObj.put("cancelSelectType","1");
            for (int i = 0; i < noselect.size(); i++) {
                if("undeduction".equals(queryType)){
                    configObj.put("deductibleMode","-4");
                } else if ("deduction".equals(queryType)) {
                    configObj.put("deductibleMode","-1");
                }
            }
            configObj.put("invoices",noselect);
            JSONObject selectRtn = service.batchSelectInvoices(configObj);
            // When both groups are present, this deselect result is written to the cache after the
            // select result.
            setOperationResult2Cache(selectRtn);
        }
        

    }

}
