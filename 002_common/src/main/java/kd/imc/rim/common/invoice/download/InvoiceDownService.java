/*
 * Base for invoice download jobs driven by a download log record (rim_down_log); each subclass
 * supplies the four-argument invoiceDown for its channel. Downloaded invoice JSON is turned into
 * batch rows in rim_down_account and into per-serial-number rows in rim_down_input, where new data
 * is merged with an existing row. Optional rim_leqi_purpose rows are added, and the rows of one
 * call are saved in a single transaction. For electric invoices it can also apply for invoice
 * files and log that request as a new download log. Other helpers read config switches, cache
 * flags, build log records and record failure status. The instance field dkType is read when
 * building purpose rows and when deciding whether an error code stops the task.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

public abstract class InvoiceDownService {
	private static Log logger = LogFactory.getLog(InvoiceDownService.class);

	protected boolean login = false;
	/**
	 * Deduction type of this instance, read by insertSyncInputOutDataAccount (purpose rows only
	 * for "5") and saveFailStatus (stop-code config key). While it stays empty, neither path
	 * triggers.
	 */
	protected String dkType=""; // 抵扣类型

	/**
	 * Resolves the org id and tax number from the log and delegates to the channel-specific
	 * overload.
	 */
	public JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext) {
		Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
		return invoiceDown(downLog,requestContext,orgId, downLog.getString("tax_no"));
	}

	public abstract JSONObject invoiceDown(DynamicObject downLog, RequestContext requestContext, Long orgId, String taxNo);

	

	/**
	 * 发票根据时间下载，重新申请文件
	 * 
	 * @param downLog
	 * @param inout
	 * @param taxNo
	 * @param orgId
	 */
	public void applyInvoiceFile(DynamicObject downLog, String inout, String taxNo, Long orgId) {
		// 只有纸电发票需要 需要申请文件 进行下载
		Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
		// Only the two electric invoice types pass this check; a log with any other invoice type
		// returns without querying anything.
		if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
			return;
		}
		// 销项类型下载不需要
		if (!"1".equals(inout) && !"4".equals(inout)) {
			return;
		}
		// This local dkType is derived from the tax number and shadows the field. Only type "4"
		// continues, and this local, not the field, selects the deduct service below.
		String dkType = DeductionConstant.getDkType(taxNo);
		if (!"4".equals(dkType)) {
			return;
		}
		// Per-tax-number switch from isDownFile, served from cache when present.
		if (!isDownFile(taxNo)) {
			return;
		}
		// 查询下载数据
		String batchNo = downLog.getString("batch_no");
		QFilter batchNoFilter = new QFilter("batch_no", "=", batchNo);
		QFilter inoutFilter = new QFilter("data_type_tb", "=", inout);
		// Rows already written for this batch and direction are the candidates for a file request.
		DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_down_account", "invoice_code,invoice_no,invoice_date", new QFilter[] { batchNoFilter, inoutFilter });
		// 没有下载数据
		if (CollectionUtils.isEmpty(accountCollection)) {
			return;
		}
		// 查询电子发票表
		Object[] invoiceNos = accountCollection.stream().map(s -> s.getString("invoice_no")).toArray();
		QFilter invoiceNosFilter = new QFilter("invoice_no", "in", invoiceNos);
		// Invoice numbers are looked up in the electric invoice table to get their serial numbers.
		DynamicObjectCollection serialNoCollection = QueryServiceHelper.query("rim_inv_electric", "serial_no", invoiceNosFilter.toArray());
		// Starts empty, so when no electric rows are found every account row is applied for.
		Set<String> notDownInvoiceNos = new HashSet<>(8);
		if (!CollectionUtils.isEmpty(serialNoCollection)) {
			// The set returned for these serial numbers is used below as the invoice numbers to
			// skip.
			Object[] serialNos = serialNoCollection.stream().map(s -> s.getString("serial_no")).toArray();
			// 已下载得发票
			notDownInvoiceNos = InvoiceDownHelper.getDownloadedTaxFileNos(serialNos);
		}
		// 未下载得发票
		JSONArray invoices = new JSONArray();
		for (DynamicObject account : accountCollection) {
			String invoiceNo = account.getString("invoice_no");
			if (notDownInvoiceNos.contains(invoiceNo)) {
				continue;
			}
			JSONObject json = new JSONObject();
			json.put("invoiceNo", account.getString("invoice_no"));
			// Every entry requests the same fixed list of file types.
			json.put("fileType", "1,2,3");
			json.put("invoiceDate", DateUtils.format(account.getDate("invoice_date"), "yyyy-MM-dd HH:mm:ss"));
			invoices.add(json);
		}
		// When every row was skipped, no request is sent.
		if (CollectionUtils.isEmpty(invoices)) {
			return;
		}
		// 调用接口拿到批次号
		JSONObject param = new JSONObject();
		param.put("taxNo", taxNo);
		param.put("invoices", invoices);
		// Returns null on any failure, and then no file log is written.
		String applyTaskNo = getApplyFileResult(param, orgId, dkType);
		// 任务号不为空
		if (StringUtils.isNotEmpty(applyTaskNo)) {
			// The file request gets its own log under a fresh batch number, carrying over the sync
			// type and date range of the original log.
			String applyBatchNo = getDownBatchNo();
			DynamicObject fileLog = getDownLogDynamicObject(applyBatchNo, applyTaskNo, orgId, taxNo, 0, downLog.getString("sync_type"), invoiceType);
			fileLog.set("gov_status", "6");
			fileLog.set("download_errcode", "0");
			fileLog.set("aws_invoice_type", InputInvoiceTypeEnum.getAwsType(invoiceType));
			// Only "1" or "4" reach this point, so the result here is always "7"; e.g. inout "4"
			// gives "7".
			String inout2 = "2".equals(inout) ? "8" : "7";
			fileLog.set("inout", inout2);
			fileLog.set("apply_step", 1);
			fileLog.set("invoice_startdate", downLog.get("invoice_startdate"));
			fileLog.set("invoice_enddate", downLog.get("invoice_enddate"));
			// Saved on its own, outside any transaction.
			SaveServiceHelper.save(new DynamicObject[] { fileLog });
		}
	}

	/**
	 * 申请下载文件
	 * 
	 * @param param
	 * @return
	 */
	private String getApplyFileResult(JSONObject param, Long orgId, String dkType) {
		// The service implementation is chosen by deduction type and org.
		DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
		try {
			JSONObject resultJson = deductService.applyInvoiceFile(param);
			// A null or unsuccessful response yields null, which the caller treats as "no task".
			if (resultJson == null || !ResultContant.isSuccess(resultJson)) {
				return null;
			}
			JSONObject data = resultJson.getJSONObject("data");
			// If the data object is missing, the exception is caught below and null is returned.
			return data.getString("batchNo");
		} catch (Exception e) {
			// Failures are logged with the tax number and swallowed, so the download itself
			// carries on.
			logger.error(param.getString("taxNo") + "申请下载文件失败", e);
			return null;
		}
	}

	/**
	 * 判断是否需要下载文件 true：下载文件 false：不下载文件
	 * 
	 * @return
	 */
	private boolean isDownFile(String taxNo) {
		// true：下载文件 false：不下载文件
		String cacheKey = "down_file_taxno_key" + taxNo;
		// The cached value is "true" or "false"; both are non-empty, so a cached false also skips
		// the query.
		String cacheValue = CacheHelper.get(cacheKey);
		if (StringUtils.isNotEmpty(cacheValue)) {
			return "true".equals(cacheValue);
		}
		QFilter qFilter = new QFilter("userorg.taxpayer_tax_no", "=", taxNo);
		DynamicObject downInitObj = QueryServiceHelper.queryOne("rim_down_init", "down_file", qFilter.toArray());
		// No init record means no download, and nothing is cached, so the next call queries again.
		if (downInitObj == null) {
			return false;
		}
		boolean isDownFile = downInitObj.getBoolean("down_file");
		// The configured value is treated as minutes and multiplied by 60 for the cache lifetime;
		// e.g. 60 gives 3600.
		int mins = InvoiceDownloadConstant.getPageSizeFromConfig(60, "down_file_mins");
		CacheHelper.put(cacheKey, String.valueOf(isDownFile), mins * 60);
		return isDownFile;
	}

	//判断下载是否已关闭
	public boolean checkOffFlag(String type, String  taxNo) {
		//判断是否全局关闭下载开关
		//1：关闭下载
		String offFlag = RimConfigUtils.getConfig("rim_deduction", "down_off_flag_"+type);
		// Global off switch for this download type, checked before the per-tax-number list.
		if("1".equals(offFlag)) {
			logger.info("下载已配置关闭,请重新配置"+type);
			return true;
		}
		String downOffTaxnos = RimConfigUtils.getConfig("rim_deduction", "down_off_taxnos");
		// Substring search over the raw configured string, not a split list.
		boolean isDownOff = StringUtils.contains(downOffTaxnos, taxNo);
		if(isDownOff) {
			logger.info("税号{}已关闭下载,请重新配置", taxNo);
		}
		return isDownOff;
	}
	
	
	/**
	 * 插入抬头同步数据 遍历 data，组成插入数据
	 * 
	 * @param downLog
	 * @param startDate
	 * @param dataArray
	 */
	public void insertHeaderSyncAccount(DynamicObject downLog, Date startDate, JSONArray dataArray) {
		String batchNo = downLog.getString("batch_no");
		String taxNo = downLog.getString("tax_no");
		Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));

		List<DynamicObject> syncAccountList = new ArrayList<DynamicObject>(16);
		List<DynamicObject> syncInputTplList = new ArrayList<DynamicObject>(16);
		// Read once and handed to DeductionUtils for every invoice.
		String addFlag = RimConfigUtils.getConfig("rim_deduction", "add_buyer_info");
		String companyName = TenantUtils.getCompanyNameByTaxNo(taxNo);
		Integer totalNum = 0;
		for (int i = 0; i < dataArray.size(); i++) {
			JSONObject invoice = dataArray.getJSONObject(i);
			
			// Buyer details are written into the invoice JSON in place, before the row objects are
			// built from it.
			DeductionUtils.addBuyerInfo(invoice, taxNo, companyName, addFlag);
			// Total is derived only when missing; e.g. invoiceAmount 100.00 and totalTaxAmount
			// 13.00 give 113.00.
			if (ObjectUtils.isEmpty(invoice.get("totalAmount"))) {
				// 不含税金额+税额=价税合计
				BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")).add(BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount")));
				invoice.put("totalAmount", totalAmount);
			}
			// Header rows use status "2" and direction "1" and pass startDate, which enables the
			// overdue check in getAccountDynamicObject.
			DynamicObject account = getAccountDynamicObject(invoice, batchNo, "2", "1", startDate, orgId);
			syncAccountList.add(account);
			// Data type "1" marks the stored JSON as header data for the merge rules in
			// getInputTplDynamicObject.
			DynamicObject inputTpl = getInputTplDynamicObject(invoice, "1", "1", orgId);
			syncInputTplList.add(inputTpl);
			totalNum++;
		}
		// With an empty data array the log is neither updated nor saved.
		if (!CollectionUtils.isEmpty(syncAccountList)) {
			downLog.set("total_num", totalNum);
			
			 // 保存发票+web端明细
	        try (TXHandle h = TX.required()) {
	        	// The three saves succeed or fail together: any Throwable marks the transaction
	        	// for rollback and is rethrown, so no partial batch remains.
	        	try {
	        		SaveServiceHelper.save(syncAccountList.toArray(new DynamicObject[syncAccountList.size()]));
	        		SaveServiceHelper.save(syncInputTplList.toArray(new DynamicObject[syncInputTplList.size()]));
	        		SaveServiceHelper.save(new DynamicObject[] { downLog }); // 更新本次下载记录
	        	} catch (Throwable e) {
	        		h.markRollback();
	        		throw e;
	        	}
	        }
		}
	}
	
	/**
	 * Uses the default status and data type with a count starting at 0. The rows are saved inside
	 * the callee; only the updated log is saved here.
	 */
	public void insertInputOutDataSyncLog(DynamicObject downLog, JSONObject dataJson, String inout) {
		insertInputOutDataToTmp(downLog, dataJson, inout, 0);
		SaveServiceHelper.save(new DynamicObject[] { downLog });
	}

	/**
	 * 进销明细下载经过临时表处理
	 * 
	 * @param downLog
	 * @param dataJson
	 * @param inout
	 * @param totalNum
	 */
	public void insertInputOutDataToTmp(DynamicObject downLog, JSONObject dataJson, String inout, int totalNum) {
		// Defaults used for fully processed data: status "5", data type "3".
		insertInputOutDataToTmp(downLog, dataJson, inout, totalNum, "5", "3");
	}

	/**
	 * 进销明细下载经过临时表处理
	 * 
	 * @param downLog
	 * @param dataJson
	 * @param inout
	 * @param totalNum
	 * @param status    数据状态
	 * @param dataType  数据类型
	 */
	public void insertInputOutDataToTmp(DynamicObject downLog, JSONObject dataJson, String inout, int totalNum, String status, String dataType) {
		JSONArray fullDataArray = dataJson.getJSONArray("data");
		// The response holds two arrays: "data" is stored with the given status and type, and
		// "unFinishData" with fixed values.
		JSONArray unFinishDataArray = dataJson.getJSONArray("unFinishData");
		String batchNo = downLog.getString("batch_no");
		Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org"));
		Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type"));
		if (!CollectionUtils.isEmpty(fullDataArray)) {
			downLog.set("gov_status", "8");// 8下载文件待查询
			// The count accumulates across both arrays; e.g. totalNum 10 with 20 full and 5
			// unfinished entries ends at 35.
			totalNum = totalNum + fullDataArray.size();
			addInvoiceType(invoiceType, dataType, fullDataArray);
			insertSyncInputOutDataAccount(fullDataArray, batchNo, status, dataType, orgId, inout);
		}
		if (!CollectionUtils.isEmpty(unFinishDataArray)) {
			totalNum = totalNum + unFinishDataArray.size();
			// This call also passes the outer dataType, so unfinished entries get an invoice type
			// only when the caller passed "4".
			addInvoiceType(invoiceType, dataType, unFinishDataArray);
			// Unfinished entries are always stored with status "4" and data type "2", whatever the
			// caller passed.
			insertSyncInputOutDataAccount(unFinishDataArray, batchNo, "4", "2", orgId, inout);
			// Set after the full-data branch, so when both arrays have entries "2" overwrites "8".
			downLog.set("gov_status", "2");
		}
		// Log fields are only set here; saving the log is left to the caller.
		downLog.set("total_num", totalNum);
		downLog.set("modifytime", new Date());
	}

	private void addInvoiceType(Long invoiceType, String dataType, JSONArray invoices) {
		// 未处理发票数据没有发票类型，补充发票类型
		if (!"4".equals(dataType) || CollectionUtils.isEmpty(invoices)) {
			return;
		}
		String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
		for (int i = 0; i < invoices.size(); i++) {
			// Overwrites invoiceType on each entry in place, using the type from the log.
			invoices.getJSONObject(i).put("invoiceType", awsType);
		}
	}

	public void insertSyncInputOutDataAccount(JSONArray dataArray, String batchNo, String status, String dataType, Long orgId, String inout) {
		// Without a log, downType stays empty, so no purpose rows are built.
		insertSyncInputOutDataAccount(dataArray, batchNo, status, dataType, orgId, inout, null);
	}

	public void insertSyncInputOutDataAccount(JSONArray dataArray, String batchNo, String status, String dataType, Long orgId, String inout, DynamicObject downLog) {
		List<DynamicObject> syncAccountList = new ArrayList<DynamicObject>(8);
		List<DynamicObject> syncInputTplList = new ArrayList<DynamicObject>(8);
		List<DynamicObject> purposeList = new ArrayList<DynamicObject>(8);
		String downType = "";
		String taxNo = "";
		if (downLog != null) {
			downType = downLog.getString("inout");
			taxNo = downLog.getString("tax_no");
		}

		boolean flag = InvoiceDownloadConstant.isNotQueryLqStatus(taxNo);
		
		// Purpose rows need three things: the field dkType is "5", the tax number is not excluded
		// from purpose queries, and the log direction is "1", "2" or "4".
		boolean downPurpose = "5".equals(dkType) && !flag && ("1".equals(downType) || "2".equals(downType) || "4".equals(downType));
		for (int i = 0; i < dataArray.size(); i++) {
			JSONObject invoice = dataArray.getJSONObject(i);
			// Null or empty entries are skipped and produce no rows.
			if (ObjectUtils.isEmpty(invoice)) {
				continue;
			}
			String invoiceStatus = invoice.getString("invoiceStatus");
			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
			// 非代扣代缴 非海关缴款书且发票正常的查询发票勾选状态
			if (downPurpose && "0".equals(invoiceStatus) && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)
					&& !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
				// Built only for entries with invoiceStatus "0" that are neither withholding nor
				// customs payment documents.
				DynamicObject lqPurposeObj = getLqPurposeObj(invoice, invoiceType, orgId, taxNo, inout);
				purposeList.add(lqPurposeObj);
			}
			// Unfinished deductible input invoices may be reclassified before both row objects are
			// built from the same pair.
			Pair<String, String> statusPair = checkunFinishStatus(inout, status, dataType, invoice);
			DynamicObject account = getAccountDynamicObject(invoice, batchNo, statusPair.getLeft(), inout, null, orgId);
			syncAccountList.add(account);
			DynamicObject inputTpl = getInputTplDynamicObject(invoice, inout, statusPair.getRight(), orgId);
			syncInputTplList.add(inputTpl);
		}
		// If every entry was empty, nothing is saved.
		if (CollectionUtils.isEmpty(syncAccountList)) {
			return;
		}
		
		 // 保存发票+web端明细
        try (TXHandle h = TX.required()) {
        	// Account, input and purpose rows commit or roll back together; the Throwable is
        	// rethrown after marking rollback.
        	try {
        		SaveServiceHelper.save(syncAccountList.toArray(new DynamicObject[syncAccountList.size()]));
        		SaveServiceHelper.save(syncInputTplList.toArray(new DynamicObject[syncInputTplList.size()]));
        		if(!CollectionUtils.isEmpty(purposeList)) {
        			SaveServiceHelper.save(purposeList.toArray(new DynamicObject[purposeList.size()]));
        		}
        	} catch (Throwable e) {
        		h.markRollback();
        		throw e;
        	}
        }
	}

	private DynamicObject getLqPurposeObj(JSONObject invoice, Long invoiceType, Long orgId, String taxNo, String inout) {
		// A new purpose record is created each time; no existing record is looked up or merged.
		DynamicObject leqiPurpose = BusinessDataServiceHelper.newDynamicObject("rim_leqi_purpose");
		leqiPurpose.set("org", orgId);
		leqiPurpose.set("handle_status", "0");
		leqiPurpose.set("invoice_date", invoice.getDate("invoiceDate"));
		leqiPurpose.set("invoice_code", invoice.getString("invoiceCode"));
		leqiPurpose.set("invoice_no", invoice.getString("invoiceNo"));
		leqiPurpose.set("inout", inout);
		leqiPurpose.set("invoice_type", invoiceType);
		leqiPurpose.set("electronic_no", invoice.getString("etaxInvoiceNo"));
		leqiPurpose.set("buyer_tax_no", taxNo);
		leqiPurpose.set("handle_num", 0);
		leqiPurpose.set("operate_type", "2");
		return leqiPurpose;
	}

	private Pair<String, String> checkunFinishStatus(String inout, String status, String dataType, JSONObject invoice) {
		// 只处理进项类型下载的未处理数据，不能抵扣的转为状态5、数据类型3
		if (!"1".equals(inout) || !"4".equals(status) || !"2".equals(dataType)) {
			return Pair.of(status, dataType);
		}
		Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
		if (!InputInvoiceTypeEnum.canDeduction(invoiceType)) {
			return Pair.of(status, dataType);
		}
		// 校验能否抵扣
		String flag = DeductionConstant.canBeDeductionForTaxInvoiceByInv(invoice);
		// Any check result other than "1" moves the entry to "5"/"3", the same values used for
		// full data; e.g. an unfinished entry whose check returns "0" is stored like fully
		// processed data.
		if (!"1".equals(flag)) {
			return Pair.of("5", "3");
		}
		return Pair.of(status, dataType);
	}

	/**
	 * 根据抬头数据组装发票对象 根据serialNo没有旧数据 新建  重新下载2=抬头不覆盖，update是差异化 src是对比的 检查未处理
	 * 
	 * @param invoice
	 * @param inout
	 * @param dataType
	 * @param orgId
	 * @return
	 */
	public DynamicObject getInputTplDynamicObject(JSONObject invoice, String inout, String dataType, Long orgId) {
		Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
		String invoiceCode = invoice.getString("invoiceCode");
		// The number is read under three alternative keys, so customs and withholding documents
		// also get a serial number.
		String invoiceNo = CommonUtils.getJsonValue(invoice, String.class, "invoiceNo", "jkshm", "customDeclarationNo");
		String serialNo = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
		Date invoiceDate = invoice.getDate("invoiceDate");
		// 代扣代缴
		if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
			// Withholding documents append the invoice date, so the same code and number on
			// different days stay separate rows.
			serialNo = serialNo + DateUtils.format(invoiceDate, "yyyyMMdd");
		}

		QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
		QFilter dataTypeFilter = new QFilter("inout", "=", inout);
		QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);

		// Existing rows are matched on serial number, direction and invoice type, independent of
		// batch.
		DynamicObject inputTplObject = QueryServiceHelper.queryOne("rim_down_input", "id", new QFilter[] { serialNoFilter, dataTypeFilter, invoiceTypeFilter });
		// 存在旧数据
		if (inputTplObject != null) {
			// The id query only finds the row; a full load is needed before fields can be set and
			// saved.
			inputTplObject = BusinessDataServiceHelper.loadSingle(inputTplObject.get("id"), "rim_down_input");
			JSONObject oldJson = JSONObject.parseObject(inputTplObject.getString("invoice_json_tag"));
			String syncStatus = inputTplObject.getString("sync_status");
			String oldDataType = inputTplObject.getString("data_type");
			String fpySerialNo = inputTplObject.getString("fpy_serial_no");
			// 若老数据已认证状态不覆盖
			if ("1".equals(inout) && !"1".equals(syncStatus)) {
				// 已存在抬头
				if ("1".equals(oldDataType)) {
					// 当前抬头 和最新抬头
					if ("2".equals(dataType)) {
						updateNewDeductData(invoice, oldJson);
					} else {
						// 当前抬头 与已有抬头 更新抬头发票状态
						updateInvoiceStatus(invoice, oldJson);
					}
				} else if ("2".equals(oldDataType)) {
					// Old row holds unfinished data: deduction fields are exchanged, and the old
					// JSON becomes the stored body. Its data type becomes "3" unless the new data
					// is also "2".
					updateNewDeductData(oldJson, invoice);
					invoice = oldJson;
					if (!"2".equals(dataType)) {
						dataType = "3";
					}
				} else { // 已存在已处理 或 未处理
					// Old row holds other data: header input keeps the old JSON as body, and in
					// every case the data type becomes "3". E.g. old "3" with new "1" stores the
					// old JSON as "3".
					if ("1".equals(dataType)) { // 当前抬头与已有已处理和未处理
						updateNewDeductData(oldJson, invoice);
						invoice = oldJson;
					} else if ("2".equals(dataType)) {// 已处理 和当前抬头和 未处理
						updateNewDeductData(invoice, oldJson);
					}
					dataType = "3";
				}
			}
		} else {
			inputTplObject = BusinessDataServiceHelper.newDynamicObject("rim_down_input");
		}
		inputTplObject.set("serial_no", serialNo);
		inputTplObject.set("org", orgId);
		inputTplObject.set("invoice_type", invoiceType);
		// Every write resets sync_status to "2" and handle_num to 0, for new and existing rows
		// alike.
		inputTplObject.set("data_type", dataType);
		inputTplObject.set("inout", inout);
		inputTplObject.set("handle_num", 0);
		inputTplObject.set("sync_status", "2");
		if ("1".equals(inout)) {
			// cipherArea is dropped from input JSON before it is stored.
			invoice.remove("cipherArea");
		}
		inputTplObject.set("invoice_json_tag", invoice.toString());
		// An existing row keeps its original creation time.
		if (inputTplObject.getDate("createtime") == null) {
			inputTplObject.set("createtime", new Date());
		}
		inputTplObject.set("modifytime", new Date());
		return inputTplObject;
	}

	public void updateInvoiceStatus(JSONObject invoiceTag, JSONObject invoiceSrc) {
		if (invoiceTag == null || invoiceSrc == null) {
			return;
		}
		String downResourceTag = invoiceTag.getString("downResource");
		String downResourceSrc = invoiceSrc.getString("downResource");
		// Copies status fields only when the source came from header or init downloads; init
		// sources also supply the authentication flag and effective tax.
		if ("inputHeader".equals(downResourceSrc) || "inputInit".equals(downResourceSrc)) {
			CommonUtils.copyData(invoiceTag, invoiceSrc, "invoiceStatus", "invoiceRiskLevel", "invoiceSource");
			if ("inputInit".equals(downResourceSrc)) {
				CommonUtils.copyData(invoiceTag, invoiceSrc, "authenticateFlag", "effectiveTaxAmount");
			}
			return;
		}
	}

	/**
	 * 复制抵扣相关字段
	 * 
	 * @param invoiceTag
	 * @param invoiceNew
	 */
	public void updateNewDeductData(JSONObject invoiceTag, JSONObject invoiceNew) {
		// Copies the fixed set of deduction-related keys listed below, as CommonUtils.copyData
		// defines.
		CommonUtils.copyData(invoiceTag, invoiceNew, DEDECT_FIELDS);
	}

	/**
	 * Keys shared by header and processed invoice JSON that carry deduction state.
	 */
	private static final String[] DEDECT_FIELDS = new String[] { "checkFlag", "authenticateFlag", "checkAuthenticateFlag", "scanAuthenticateFlag", "selectTime", "scanAuthenticateTime", "selectAuthenticateTime", "invoiceStatus", "effectiveTaxAmount",
			"deductionPurpose", "invoiceStatus", "manageStatus", "taxPeriod", "notDeductibleType", "buyerTaxNo", "buyerName", "invoiceSource", "invoiceRiskLevel" };

	/**
	 * @param invoice
	 * @param status
	 * @param batchNo
	 * @return DynamicObject
	 */
	public DynamicObject getAccountDynamicObject(JSONObject invoice, String batchNo, String status, String inout, Date startDate, Long orgId) {
		DynamicObject accountObject = null;
		Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
		String invoiceCode = invoice.getString("invoiceCode");
		String invoiceNo = CommonUtils.getJsonValue(invoice, String.class, "invoiceNo", "jkshm", "customDeclarationNo");
		String serialNo = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
		Date invoiceDate = invoice.getDate("invoiceDate");

		QFilter invoiceDateFilter = null;
		// 代扣代缴：serial_no+日期来区分
		if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) && invoiceDate != null) {
			invoiceDate = DateUtils.trunc(invoiceDate);
			serialNo = serialNo + DateUtils.format(invoiceDate, "yyyyMMdd");
			invoiceDateFilter = new QFilter("invoice_date", ">=", invoiceDate);
			invoiceDateFilter.and("invoice_date", "<", DateUtils.addDay(invoiceDate, 1));
		}

		QFilter batchNoFilter = new QFilter("batch_no", "=", batchNo);
		QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
		QFilter dataTypeFilter = new QFilter("data_type_tb", "=", inout);
		QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceType);
		// Lookup is within the batch, so the same invoice appearing twice in one batch updates a
		// single row.
		accountObject = QueryServiceHelper.queryOne("rim_down_account", "id", new QFilter[] { batchNoFilter, serialNoFilter, dataTypeFilter, invoiceTypeFilter, invoiceDateFilter, invoiceDateFilter });
		if (accountObject != null) {
			accountObject = BusinessDataServiceHelper.loadSingle(accountObject.get("id"), "rim_down_account");
		} else {
			accountObject = BusinessDataServiceHelper.newDynamicObject("rim_down_account");
		}
		
		accountObject.set("org", orgId);
		accountObject.set("batch_no", batchNo);
		accountObject.set("serial_no", serialNo);
		accountObject.set("data_type_tb", inout);
		accountObject.set("invoice_type", invoiceType);
		accountObject.set("invoice_code", invoiceCode);
		accountObject.set("invoice_no", invoiceNo);
		Object date = invoice.get("invoiceDate");
		// The invoice date may arrive as epoch milliseconds and is converted directly.
		if (date instanceof Long) {
			accountObject.set("invoice_date", new Date((Long) date));
		} else {
			accountObject.set("invoice_date", invoice.getDate("invoiceDate"));
		}
		accountObject.set("invoice_amount", BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")));
		BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount"));
		// web下载用skje
		if (BigDecimal.ZERO.compareTo(totalTaxAmount) == 0) {
			totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("skje"));
		}
		accountObject.set("tax_amount", totalTaxAmount);
		String invoiceStatus = invoice.getString("invoiceStatus");
		accountObject.set("invoice_status", invoiceStatus);
		accountObject.set("invoice_source", DeductionUtils.convertInvoiceSource(invoice.getString("invoiceSource")));
		accountObject.set("invoice_risk_level", DeductionUtils.convertInvoiceRiskLevel(invoice.getString("invoiceRiskLevel")));
		accountObject.set("status", status);
		if ("1".equals(inout)) {
			accountObject.set("effective_tax_amount", invoice.getBigDecimal("effectiveTaxAmount"));
			// 认证标记
			accountObject.set("authenticate_flag", "0");
			// 手动勾选/撤销
			if (StringUtils.isNotEmpty(invoice.getString("checkFlag")) && "1".equals(invoice.getString("checkFlag"))) {
				accountObject.set("authenticate_flag", "1");
			}
			// 手动不抵扣
			if (StringUtils.isNotEmpty(invoice.getString("checkAuthenticateFlag")) && "1".equals(invoice.getString("checkAuthenticateFlag"))) {
				accountObject.set("authenticate_flag", "2");
			}
			// 扫描抵扣标志 1：可以扫描抵扣/0：不可以扫描抵扣
			if (StringUtils.isNotEmpty(invoice.getString("scanAuthenticateFlag")) && "1".equals(invoice.getString("scanAuthenticateFlag"))) {
				accountObject.set("authenticate_flag", "3");
			}
			if (StringUtils.isNotEmpty(invoice.getString("authenticateFlag"))) {
				accountObject.set("authenticate_flag", invoice.getString("authenticateFlag"));
			}
			// 选择时间
			accountObject.set("select_time", StringUtils.isEmpty(invoice.getString("selectTime")) ? null : DateUtils.stringToDate(invoice.getString("selectTime"), "yyyy-MM-dd"));
			// 选择认证时间
			accountObject.set("select_authenticate_time", StringUtils.isEmpty(invoice.getString("selectAuthenticateTime")) ? null : DateUtils.stringToDate(invoice.getString("selectAuthenticateTime")));
			// 扫描认证时间
			accountObject.set("scan_authenticate_time", StringUtils.isEmpty(invoice.getString("scanAuthenticateTime")) ? null : DateUtils.stringToDate(invoice.getString("scanAuthenticateTime")));
			// 所属期 yyyyMM
			accountObject.set("tax_period", StringUtils.isEmpty(invoice.getString("taxPeriod")) ? null : DateUtils.stringToDate(invoice.getString("taxPeriod"), "yyyyMM"));
			// 抵扣目的
			String deductionPurpose = invoice.getString("deductionPurpose");
			accountObject.set("deduction_purpose", deductionPurpose);
			// 不可抵扣用途类型
			if ("2".equals(deductionPurpose)) {
				accountObject.set("not_deductible_type", invoice.getString("notDeductibleType"));
			}
			// 票据管理状态
			accountObject.set("manage_status", invoice.getString("manageStatus"));
			// 已认证且所属期已过期的改成已逾期
			if ("2".equals(status) && startDate != null) {
				String taxPeriod = invoice.getString("taxPeriod");
				if (Integer.parseInt(accountObject.getString("authenticate_flag")) > 1 && StringUtils.isNotEmpty(taxPeriod) && DateUtils.isOverdue(DateUtils.stringToDate(taxPeriod, "yyyyMM"), startDate)) {
					accountObject.set("status", "3");
				}
			}
		} else if ("9".equals(inout)) {
			// Direction "9" stores only the effective tax amount from the input-specific fields.
			accountObject.set("effective_tax_amount", invoice.getBigDecimal("effectiveTaxAmount"));
		}
		if (accountObject.getDate("createtime") == null) {
			accountObject.set("createtime", new Date());
		}
		accountObject.set("modifytime", new Date());
		return accountObject;
	}
	
	public JSONObject downLoadInvoices(JSONObject bodyParam, Long orgId) {
		// Returns null here unless a subclass overrides it.
		return null;
	}

	/**
	 * 获取批次号
	 * 
	 * @return
	 */
	public String getDownBatchNo() {
		// Batch numbers come from the project UUID helper with the "DOWN" prefix.
		return UUID.getBatchNo("DOWN");
	}

	/**
	 * 组装下载日志
	 * 
	 * @param batchNo
	 * @param taskNo
	 * @param orgId
	 * @param taxNo
	 * @return DynamicObject
	 */
	public DynamicObject getDownLogDynamicObject(String batchNo, String taskNo, Long orgId, String taxNo, Integer totalNum, String syncType) {
		// Defaults invoice type to 0L.
		return getDownLogDynamicObject(batchNo, taskNo, orgId, taxNo, totalNum, syncType, 0L);
	}

	public DynamicObject getDownLogDynamicObject(String batchNo, String taskNo, Long orgId, String taxNo, Integer totalNum, String syncType, Long invoiceType) {
		DynamicObject downLogDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
		downLogDynamicObject.set("batch_no", batchNo);
		downLogDynamicObject.set("taskno", taskNo);
		downLogDynamicObject.set("org", orgId);
		downLogDynamicObject.set("tax_no", taxNo);
		downLogDynamicObject.set("sync_type", syncType);
		downLogDynamicObject.set("invoice_type", invoiceType);
		// Default gov status and direction "3"; applyInvoiceFile overrides both for file requests.
		downLogDynamicObject.set("gov_status", "3");
		downLogDynamicObject.set("inout", "3");
		downLogDynamicObject.set("total_num", totalNum);
		downLogDynamicObject.set("apply_date", new Date());
		downLogDynamicObject.set("createtime", new Date());
		downLogDynamicObject.set("modifytime", new Date());
		return downLogDynamicObject;
	}

	public String getLockKey(Object lockKey) {
		// Builds the lock name that groups invoice collection work for the given key.
		return "rim.collectinvoicedata-" + lockKey;
	}

	/**
	 * 设置错误描述
	 * 
	 * @param downLog
	 * @param resultJson
	 */
	public void setDescription(DynamicObject downLog, JSONObject resultJson) {
		if (resultJson != null) {
			String description = resultJson.getString("description");
			setDescription(downLog, description);
		}
	}

	public void setDescription(DynamicObject downLog, String description) {
		// Truncates to the first 100 characters; e.g. a 150-character message keeps 100. An empty
		// or null description is stored as given.
		if (StringUtils.isNotEmpty(description) && description.length() > 100) {
			description = description.substring(0, 100);
		}
		downLog.set("description", description);
	}

	protected void cacheLoginFail(String loginKey, int failTimes) {
		// The configured value is passed directly as the cache lifetime, unlike isDownFile, which
		// multiplies minutes by 60.
		int loginFailTimes = InvoiceDownloadConstant.getPageSizeFromConfig(3600, "e_login_fail_times");
		CacheHelper.put(loginKey, String.valueOf(failTimes), loginFailTimes);
	}
	
	 public JSONArray convertLqInvoice(Long invoiceType, String awsType, JSONArray invoiceArray) {
		 JSONArray downData = new JSONArray();
		 logger.info("LQ-convertInvoice :{}, {},{}",invoiceType, awsType, invoiceArray);
		 // Entries of the input array are modified in place before conversion.
		 invoiceArray.forEach(f->{
			 JSONObject lqInvoice = (JSONObject)f;
			 if(InvoiceDownloadConstant.isElectricPaper(awsType)) {
				 // For electric paper types, fphm is moved to etaxInvoiceNo.
				 lqInvoice.put("etaxInvoiceNo", lqInvoice.get("fphm"));
				 lqInvoice.remove("fphm"); 
			 }
			 String type = null; 
			 // The status flag is read from sflzfp or fpztbz. "Y", "0", "2" and "3" map to type
			 // "0", "N", "1" and "4" map to "1", and any other value leaves type null.
			 String fpztbz = CommonUtils.getJsonValue(lqInvoice, String.class, "sflzfp", "fpztbz");
			 if("Y".equalsIgnoreCase(fpztbz) || "0".equals(fpztbz) || "3".equals(fpztbz) || "2".equals(fpztbz))  {
				 type = "0";
			 } else if ("N".equalsIgnoreCase(fpztbz) || "1".equals(fpztbz)|| "4".equals(fpztbz) )  {
				 type=  "1";
			 }
			 lqInvoice.put("type", type);
			 Object entity = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType, lqInvoice,"hwxx");
			 // Round-trips the converted entity through a JSON string to get a mutable JSONObject.
			 JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(entity));
			 
			 invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
			 String specialTypeMark = invoice.getString("specialTypeMark");
			 // Each converted invoice is stamped with the aws invoice type and a special-type mark
			 // converted for the given aws type.
			 invoice.put("specialTypeMark", LqConvertUtil.converSpecialTypeMark(specialTypeMark, awsType));
			 downData.add(invoice);
		 });
		 logger.info("LQ-convertInvoice downData:{}", downData);
		 return downData;
	 }
	 
	 public boolean checkTaskStop(String dkType, JSONObject result) {
		 // No deduction type or an empty result never stops the task.
		 if(StringUtils.isEmpty(dkType) || ObjectUtils.isEmpty(result)) {
			 return false;
		 }
		 String errorCode = result.getString("errcode");
		 // Stop codes are configured per deduction type, and the error code must match one listed
		 // value exactly.
		 String errors = RimConfigUtils.getConfig("rim_down", "down_stop_codes_"+dkType);
		 if(StringUtils.isNotEmpty(errors) && StringUtils.isNotEmpty(errorCode) ) {
			 List<String> multiValues = CommonUtils.getMultiValues(errors);
			 return multiValues.contains(errorCode);
		 }
		 return false;
	 }
	 
	 public void saveFailStatus(DynamicObject downLog, JSONObject resultJson ) {
		 // With a null result nothing is set or saved.
		 if (resultJson != null) {
				
				// Error code "12" is recorded when login is needed, and "16" for any other
				// failure.
				if(ErrorType.NEED_LOGIN.getCode().equals(resultJson.getString("errcode"))) {
					downLog.set("download_errcode", "12");//需要登录
				}else {
					downLog.set("download_errcode", "16");//token 或登录失败
				}
				setDescription(downLog, resultJson);
				// 集合中的错误码 直接停止
				if(checkTaskStop(dkType, resultJson)) {
					downLog.set("gov_status", "7");
					downLog.set("download_errcode", "7");
				}
				SaveServiceHelper.save(new DynamicObject[] { downLog });
			}
	 }

}
