/*
 * Submits invoices for deduction selection on the new e-tax channel. It either hands the request
 * to the inherited synchronous flow or checks the invoices itself and sends them as one
 * asynchronous batch. selectedResult picks the mode, filters each invoice through checkHaveNullRpa
 * and checkNotDeductReason, and passes the survivors to the DeductService built by
 * getDeductServiceImpl. It then records the batch and marks those invoices as being processed.
 * queryAsyncSelectResult later fetches the outcomes of those batches by batch number through
 * NewEtaxAsyncDeductSelectService.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

public class NewEtaxDeductSelectService extends DeductSelectService {

	private static Log LOGGER = LogFactory.getLog(NewEtaxDeductSelectService.class);

	/**
	 * Fallback page size for selectSize when the config value is missing or not positive.
	 */
	private static final int DEFAULT_SIZE = 500;

	/**
	 * Fields that must be present and non-blank on an ordinary invoice before it can be submitted;
	 * one gap fails that invoice.
	 */
	private static Set<String> NOT_CUSTOM_FILEDS = Sets.newHashSet("invoiceType", "invoiceDate", "invoiceAmount", "effectiveTaxAmount",
			"totalTaxAmount");

	/**
	 * Required fields for a customs payment note (billType "1"), which is identified by
	 * customDeclarationNo instead of code and number.
	 */
	private static Set<String> CUSTOM_FILEDS = Sets.newHashSet("customDeclarationNo", "invoiceDate", "effectiveTaxAmount",  "totalTaxAmount");

	/**
	 * The only notDeductibleType codes accepted when deductibleMode is "4" or "-4"; a value such
	 * as "6" fails the invoice.
	 */
	private static Set<String> NOT_DEDUCTIBLE_TYPE = Sets.newHashSet("1", "2", "3", "4", "5");

	/**
	 * Takes selectSize from the "newtax_select_size" config, so a configured 0 or -1 falls back to
	 * 500.
	 */
	public NewEtaxDeductSelectService() {
		int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "newtax_select_size");
		if (size <= 0) {
			size = DEFAULT_SIZE;
		}
		selectSize = size;
	}

	@Override
	public DeductService getDeductServiceImpl(Long orgId) {
		return new NewEtaxDeductService(orgId);
	}

	/**
	 * Returns a map with successNum, failNum, errcode and message; the asynchronous path also sets
	 * sync "0" and, once a batch is accepted, batchNo.
	 */
	@Override
	public Map<String, Object> selectedResult(DeductService service, JSONObject paramJson) {

		String taxNo = paramJson.getString("taxNo");
		String rpaSelectSyn = paramJson.getString("rpa_select_syn");
		// When the caller leaves the flag out, isSyncDown(taxNo) decides it, and the value is
		// written back so later code sees the same choice.
		if(StringUtils.isBlank(rpaSelectSyn)){
			rpaSelectSyn = isSyncDown(taxNo)? "1" : "0";
			paramJson.put("rpa_select_syn", rpaSelectSyn);
		}
		LOGGER.info("rpa同步异步勾选标识--rpa_select_syn， {}", rpaSelectSyn);
		// "1" sends the whole request down the inherited synchronous path; any other value
		// continues with the asynchronous batch below.
		if("1".equals(rpaSelectSyn)){
			return super.selectedResult(service, paramJson);
		}

		Map<String, Object> result = new HashMap<>(1);
		int successNum = 0;
    	int failNum = 0;
    	StringBuilder message = new StringBuilder();

		// Defaults are set first so every early return still carries counts and the asynchronous
		// sync flag.
		result.put("successNum", successNum);
    	result.put("failNum", failNum);
    	result.put("sync", "0");

    	String billType = paramJson.getString("billType");

    	if (StringUtils.isBlank(paramJson)) {
			failNum = !CollectionUtils.isEmpty(paramJson.getJSONArray("invoices")) ? paramJson.getJSONArray("invoices").size() : 0;
    		message.append(ErrorType.PARAM_NULL.getName()).append(ViewUtil.LINE_SEPARATOR);
    		result.put("errcode", ErrorType.PARAM_NULL.getCode());
    		result.put("message", message.toString());
    		return result;
    	}
    	JSONArray invoices = paramJson.getJSONArray("invoices");
		if (CollectionUtils.isEmpty(invoices)) {
			message.append(ErrorType.PARAM_ERROR.getName()).append(ViewUtil.LINE_SEPARATOR);
    		result.put("errcode", ErrorType.PARAM_ERROR.getCode());
    		result.put("message", message.toString());
    		return result;
		}

    	if (StringUtils.isBlank(taxNo)) {
    		failNum = !CollectionUtils.isEmpty(paramJson.getJSONArray("invoices")) ? paramJson.getJSONArray("invoices").size() : 0;
    		message.append(ErrorType.TAX_NO_NULL.getName()).append(ViewUtil.LINE_SEPARATOR);
    		result.put("errcode", ErrorType.TAX_NO_NULL.getCode());
    		result.put("message", message.toString());
    		result.put("failNum", failNum);
    		return result;
    	}
    	// 代扣代缴不支持勾选
    	if ("2".equals(billType)) {
    		failNum = invoices.size();
    		setFailMessage(paramJson, ErrorType.DKDJ_NONSUPPORT.getName(), message);
    		result.put("errcode", ErrorType.DKDJ_NONSUPPORT.getCode());
    		result.put("message", message.toString());
    		result.put("failNum", failNum);
    		result.put("successNum", successNum);
    		return result;
    	}

    	String deductibleMode = paramJson.getString("deductibleMode");

    	// Collects the invoices that pass both checks; rejected ones add a line to message and
    	// raise failNum instead.
    	List<JSONObject> invoiceOriginList = new ArrayList<>(1);
    	if ("1".equals(billType)) {// 海关缴款书
    	    for (int i = 0; i < invoices.size(); i++) {
        		JSONObject jsonObject = invoices.getJSONObject(i);
                String customDeclarationNo = jsonObject.getString("customDeclarationNo");
                if (checkHaveNullRpa(CUSTOM_FILEDS, jsonObject)) {
                    message.append(String.format(
                            ResManager.loadKDString("发票%1$s 勾选所需字段不完整，请前往“发票归集管理-进项发票关键要素同步”手工下载后重试。",
                                    "NewEtaxDeductSelectService_1", "imc-rim-common", new Object[0]), customDeclarationNo))
                            .append(ViewUtil.LINE_SEPARATOR);
                    failNum++;

                }else if(checkNotDeductReason(deductibleMode,  jsonObject, message, failNum, customDeclarationNo)){
					invoiceOriginList.add(jsonObject);
				} else {
					failNum++;
				}
    		}
    	} else {
    		for (int i = 0; i < invoices.size(); i++) {
    			JSONObject jsonObject = invoices.getJSONObject(i);
    			String invoiceCode = jsonObject.getString("invoiceCode");
    			String invoiceNo = jsonObject.getString("invoiceNo");
                if (checkHaveNullRpa(NOT_CUSTOM_FILEDS, jsonObject)) {
                    message.append(String.format(
                            ResManager.loadKDString("发票%1$s 勾选所需字段不完整，请前往“发票归集管理-进项发票关键要素同步”手工下载后重试。",
                                    "NewEtaxDeductSelectService_1", "imc-rim-common", new Object[0]), 
                            CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo)))
                            .append(ViewUtil.LINE_SEPARATOR);
                    failNum++;

                } else if(checkNotDeductReason(deductibleMode, jsonObject, message, failNum, CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo))){
					invoiceOriginList.add(jsonObject);
				} else {
					failNum++;
				}


    		}
    	}

    	// When every invoice was rejected, the service is never called and the collected messages
    	// are returned with PARAM_ERROR.
    	if (CollectionUtils.isEmpty(invoiceOriginList)) {
      		result.put("errcode", ErrorType.PARAM_ERROR.getCode());
      		result.put("message", message.toString());
      		result.put("failNum", failNum);
      		return result;
    	}

    	// Replaces the request's invoices with the filtered list and sets asyncFlag, so the
    	// service receives only valid invoices and submits them as a batch.
    	paramJson.put("invoices", invoiceOriginList);
    	paramJson.put("asyncFlag", "1");
  		JSONObject gxInvoicesRtn = service.gxInvoicesAsyn(paramJson);
		if (ErrorType.SUCCESS.getCode().equals(gxInvoicesRtn.get("errcode"))) {

			// Each submitted serialNo is mapped to status "5" and passed to
			// updateInvoiceSelecting, which marks the invoices as in progress.
			Map<String, String> serialNoStatusMap = new HashMap<>(8);
			for(int i = 0; i < invoiceOriginList.size(); i++){
				serialNoStatusMap.put(invoiceOriginList.get(i).getString("serialNo"), "5");
			}

			JSONObject data = gxInvoicesRtn.getJSONObject("data");
			result.put("batchNo", data.getString("batchNo"));
			successNum = invoiceOriginList.size();
			// Stores the batch with a handling status and the returned batchNo, so a later
			// queryAsyncSelectResult call can look up the outcome.
			insertSelectAccount(paramJson, ErrorType.STATUS_HANDLING.getCode(), data.getString("batchNo"), "2", "3");
			updateInvoiceSelecting(serialNoStatusMap);

		}  else {
			// A rejected submission counts every submitted invoice as failed, and the service's
			// description is added to each failure message.
			failNum = invoiceOriginList.size();
			setFailMessage(paramJson, String.format(
					ResManager.loadKDString("勾选失败:%s", "LqDeductSelectService_0", "imc-rim-common", new Object[0]),
					gxInvoicesRtn.getString("description")), message);
		}

		// errcode comes from the service response on both branches, so the caller sees the
		// gateway's code, not a local one.
		result.put("errcode", gxInvoicesRtn.getString("errcode"));
		result.put("message", message.toString());
		result.put("failNum", failNum);
		result.put("successNum", successNum);
		return result;
	}

	@Override
	public void queryAsyncSelectResult(List<String> batchNoList) {
    	if (kd.bos.orm.util.CollectionUtils.isEmpty(batchNoList)) {
    		return;
		}
		AsyncDeductSelectService asyncDeductSelectService = new NewEtaxAsyncDeductSelectService();
    	asyncDeductSelectService.queryAsyncSelectResultByBatchNo(batchNoList);
	}

	/**
	 * Checks only the non-deductible modes "4" and "-4", where a blank or unknown
	 * notDeductibleType writes a message and returns false; every other mode returns true. The
	 * caller counts failures from the return value.
	 */
	private boolean checkNotDeductReason(String deductibleMode, JSONObject jsonObject, StringBuilder message, int failNum, String invoiceNo) {
    	if ("4".equals(deductibleMode) || "-4".equals(deductibleMode)) {
			String notDeductibleType = jsonObject.getString("notDeductibleType");
			if (StringUtils.isBlank(notDeductibleType)) {
				// 发票%1$s不抵扣勾选，不抵扣原因不可为空
				message.append(String.format(ResManager.loadKDString("发票%1$s 不抵扣勾选，不抵扣原因不可为空", "NewEtaxDeductSelectService_2", "imc-rim-common", new Object[0])
						,invoiceNo ))
						.append(ViewUtil.LINE_SEPARATOR);
				failNum++;
				return false;
			} else if (!NOT_DEDUCTIBLE_TYPE.contains(notDeductibleType)) {
				// 发票%1$s不抵扣勾选，不抵扣原因字段的值不正确
				message.append(String.format(ResManager.loadKDString("发票%1$s 不抵扣勾选，不抵扣原因字段的值不正确", "NewEtaxDeductSelectService_3", "imc-rim-common", new Object[0])
						, invoiceNo))
						.append(ViewUtil.LINE_SEPARATOR);
				failNum++;
				return false;
			}
		}
		return true;
	}


	/**
	 * Returns true as soon as a listed field is null or a blank string. A non-string value is
	 * checked only for null, so an invoiceAmount of 0 passes.
	 */
	private static boolean checkHaveNullRpa(Set<String> fields, JSONObject data){
		for (String field : fields) {
			Object value = data.get(field);
			if(Objects.isNull(value)){
				return true;
			}
			if(value instanceof String && org.apache.commons.lang.StringUtils.isBlank((String)value)){
				return true;
			}
		}
		return false;
	}

}
