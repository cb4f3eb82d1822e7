package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.file.model.FileConvertResult;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveService {
	private static Log logger = LogFactory.getLog(InvoiceSaveService.class);

	/**
	 * 处理影像文件
	 */
	public void saveFileSync(String tenantNo, String serialNo, JSONObject invoiceJson, boolean override) {
		// Without a serial number no row can be matched, so nothing is stored and no async work
		// starts.
		if (StringUtils.isEmpty(serialNo)) {
			return;
		}
		String snapshotUrl = invoiceJson.getString("snapshotUrl");
		// 先对比当前的文件，之前的文件，选择谁

		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
		QFilter serialFilter = new QFilter("serial_no", "=", serialNo);

		DynamicObject mainDynamicObject = QueryServiceHelper.queryOne("rim_invoice",
				"original_state,original_time,continuous_no,company_seal", new QFilter[] { tenantFilter, serialFilter });

		// 更新到rim_invoice_file表中
		DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
				"id,original_state,snapshot_url", new QFilter[] { tenantFilter, serialFilter });

		// No file row yet: start a new one keyed by tenant and serial number. Otherwise reload the
		// full entity by id, because the query result only holds the three selected fields.
		if (fileIdDynamicObject == null) {
			fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
			fileIdDynamicObject.set("tenant_no", tenantNo);
			fileIdDynamicObject.set("serial_no", serialNo);
			fileIdDynamicObject.set("create_time", new Date());
			fileIdDynamicObject.set("update_time", new Date());
		} else {
			fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"),
					"rim_invoice_file");
			fileIdDynamicObject.set("update_time", new Date());
		}

		String fileState = fileIdDynamicObject.getString("original_state");

		// Defaults to "0" when the invoice row does not exist, so the "1" branch below is skipped.
		String originalState = "0";

		if (mainDynamicObject != null) {
			originalState = mainDynamicObject.getString("original_state");
		}

		String fileSnapshotUrl = fileIdDynamicObject.getString("snapshot_url");

		// 如果当前影像文件为空，应取之前的影像文件
		if (StringUtils.isEmpty(snapshotUrl)) {
			// No new snapshot but one is already stored: keep the stored files, copy the invoice
			// row's state back into invoiceJson, and skip the save.
			if (!StringUtils.isEmpty(fileSnapshotUrl)) {
				if (mainDynamicObject != null) {
					invoiceJson.put("originalState", mainDynamicObject.getString("original_state"));
					invoiceJson.put("originalTime", DynamicObjectUtil.fieldToString(mainDynamicObject.get("original_time"),
							"yyyy-MM-dd HH:mm:ss"));
					invoiceJson.put("continuousNo", mainDynamicObject.getString("continuous_no"));
					invoiceJson.put("companySeal", mainDynamicObject.getString("company_seal"));
				}
				return;
			}
		} else {
			//如果001直接返回
			if ("1".equals(originalState)) {
				//有快照的直接返回
				if (!StringUtils.isEmpty(fileSnapshotUrl)) {
					// Keep the stored files when the stored state is already "1", or when neither
					// the stored nor the incoming state is "1". Processing continues only when the
					// incoming state is "1" and the stored one is not.
					boolean stateFlag = "1".equals(fileState);
					String invoiceOriginalState = invoiceJson.getString("originalState");
					boolean stateFlagOther = !"1".equals(fileState) && !"1".equals(invoiceOriginalState);

					// 如果源文件已经是001 或者都不是001，
					if (stateFlag || stateFlagOther) {
						if (mainDynamicObject != null) {
							invoiceJson.put("originalState", mainDynamicObject.getString("original_state"));
							invoiceJson.put("originalTime", DynamicObjectUtil
									.fieldToString(mainDynamicObject.get("original_time"), "yyyy-MM-dd HH:mm:ss"));
							invoiceJson.put("continuousNo", mainDynamicObject.getString("continuous_no"));
							invoiceJson.put("companySeal", mainDynamicObject.getString("company_seal"));
						}
						return;
					}
				}
			}

		}

		String fileType = invoiceJson.getString("fileType");
		if (StringUtils.isEmpty(fileType)) {
			// The default "2" matches neither "pdf" nor "ofd", so the address then goes to
			// image_url.
			fileType = "2";
		}

		// 入账旋转角度
		fileIdDynamicObject.set("rotation_angle", invoiceJson.getBigDecimal("rotationAngle"));
		fileIdDynamicObject.set("region", invoiceJson.getString("region"));
		fileIdDynamicObject.set("pixel", invoiceJson.getString("pixel"));
		// 原始入账文件地址
		String kdCloudUrlTemp = invoiceJson.getString("kdcloudUrl");
		if (StringUtils.isEmpty(kdCloudUrlTemp)) {
			kdCloudUrlTemp = invoiceJson.getString("localUrl");
		}

		if (StringUtils.isNotEmpty(kdCloudUrlTemp) && fileType.equals("pdf")) {
			fileIdDynamicObject.set("pdf_url", kdCloudUrlTemp);
		} else if (StringUtils.isNotEmpty(kdCloudUrlTemp) && fileType.equals("ofd")) {
			fileIdDynamicObject.set("ofd_url", kdCloudUrlTemp);
		} else {
			fileIdDynamicObject.set("image_url", kdCloudUrlTemp);
		}
		// 保存快照
		fileIdDynamicObject.set("snapshot_url", invoiceJson.getString("snapshotUrl"));
		// Explicit ofd, pdf and image addresses come after the fileType choice above, so they
		// overwrite it.
		String ofdUrlTemp = invoiceJson.getString("ofdUrl");
		if (StringUtils.isNotEmpty(ofdUrlTemp)) {
			fileIdDynamicObject.set("ofd_url", ofdUrlTemp);
		}
		String pdfUrlTemp = invoiceJson.getString("pdfUrl");
		if (StringUtils.isNotEmpty(pdfUrlTemp)) {
			fileIdDynamicObject.set("pdf_url", pdfUrlTemp);
		}
		String imageUrlTemp = invoiceJson.getString("imageUrl");
		if (StringUtils.isNotEmpty(imageUrlTemp)) {
			fileIdDynamicObject.set("image_url", imageUrlTemp);
		}

		// Runs after all address fields are set, because the type is derived from which addresses
		// are non-empty.
		setFileType(fileIdDynamicObject);
		// 缓存文件信息，用于异步处理
		CacheHelper.put("FileCache:" + serialNo,
				JSON.toJSONString(DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject)), 300);

		// Effectively final copy so the lambda can use it.
		DynamicObject finalFileIdDynamicObject = fileIdDynamicObject;
		// 如果缓存中的result为1，则说明异步线程正在运行中
		String cacheFileType = CacheHelper.get("FileType" + serialNo);
		// Only the value "1" skips the async step. The worker stores the incoming original state
		// under this key for 20 seconds, so other states do not block a second run.
		if ("1".equals(cacheFileType)) {
			return;
		}
		// Runs asynchronously, so this method returns before the file row is saved. Every early
		// return inside leaves both cache entries to expire by their timeouts.
		ThreadPools.executeOnceIncludeRequestContext("InvoiceSaveService.saveFileSync", () -> {

			String fileOriginalState = StringUtils.isEmpty(invoiceJson.getString("originalState")) ? "0"
					: invoiceJson.getString("originalState");
			CacheHelper.put("FileType" + serialNo, fileOriginalState, 20);

			// Set before the branches; the generate branch below overwrites it with "2".
			finalFileIdDynamicObject.set("original_state", invoiceJson.getString("originalState"));
			// No incoming snapshot: build the files from the invoice data, then write the new
			// addresses back into the same invoiceJson the caller passed in.
			if (StringUtils.isEmpty(snapshotUrl)) {
				try {
					FileConvertResult fileConvertResult = generatePdf(tenantNo, serialNo);
					// A null result ends the worker without saving anything.
					if (fileConvertResult == null) {
						return;
					}
					logger.info("生成底账数据{},{},{}", serialNo, fileConvertResult.getPdfUrl(),
							fileConvertResult.getImageUrl());

					invoiceJson.put("imageUrl", fileConvertResult.getImageUrl());
					invoiceJson.put("ofdUrl", fileConvertResult.getOfdUrl());
					invoiceJson.put("pdfUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("snapshotUrl", fileConvertResult.getSnapshotUrl());
					invoiceJson.put("localUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("kdcloudUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("downloadUrl", fileConvertResult.getPdfUrl());
					invoiceJson.put("originalState", "2");
					finalFileIdDynamicObject.set("pdf_url", fileConvertResult.getPdfUrl());
					finalFileIdDynamicObject.set("image_url", fileConvertResult.getImageUrl());
					finalFileIdDynamicObject.set("snapshot_url", fileConvertResult.getSnapshotUrl());
					finalFileIdDynamicObject.set("original_state", "2");

				} catch (Exception e) {
					logger.error("生成底账数据失败{}", serialNo, e);
					return;
				}
			} else {
				// 按配置下载并重新上传文件
				String ofdUrl = finalFileIdDynamicObject.getString("ofd_url");
				String kdCloudUrl = invoiceJson.getString("kdcloudUrl");
				if (StringUtils.isEmpty(kdCloudUrl)) {
					kdCloudUrl = invoiceJson.getString("localUrl");
				}
				String snapshot = finalFileIdDynamicObject.getString("snapshot_url");

				// Download and re-upload unless the config is exactly "0"; an absent config value
				// also enables it.
				boolean downFile = !"0".equals(RimConfigUtils.getConfig("down_invoice_file"));

				if (downFile) {
					if (!StringUtils.isEmpty(ofdUrl)) {
						ofdUrl = FileUtils.downLoadAndUpload(ofdUrl, serialNo + "_ofd");
					}
					// 下载影像快照
					snapshot = FileUtils.downLoadAndUpload(snapshot, serialNo + "_snap");
					// 下载入账影像文件
					kdCloudUrl = FileUtils.downLoadAndUpload(kdCloudUrl, serialNo + "_kd");
				}

				// None of the three addresses is usable, so no row is saved.
				if (StringUtils.isEmpty(snapshot) && StringUtils.isEmpty(kdCloudUrl) && StringUtils.isEmpty(ofdUrl)) {
					return;
				}
				// The suffix of the address decides the slot; the snapshot then serves as the
				// image.
				if (StringUtils.isNotEmpty(kdCloudUrl) && kdCloudUrl.endsWith("pdf")) {
					finalFileIdDynamicObject.set("pdf_url", kdCloudUrl);
					finalFileIdDynamicObject.set("image_url", snapshot);
				} else if (StringUtils.isNotEmpty(kdCloudUrl) && kdCloudUrl.endsWith("ofd")) {
					finalFileIdDynamicObject.set("ofd_url", kdCloudUrl);
					finalFileIdDynamicObject.set("image_url", snapshot);
				} else if (StringUtils.isNotEmpty(kdCloudUrl)) {
					// Neither pdf nor ofd: the entry file is the image itself, unless invoiceJson
					// names a separate image.
					finalFileIdDynamicObject.set("image_url", kdCloudUrl);
					if (StringUtils.isNotEmpty(invoiceJson.getString("imageUrl"))) {
						finalFileIdDynamicObject.set("image_url", invoiceJson.getString("imageUrl"));
					}
				}
				setFileType(finalFileIdDynamicObject);

				finalFileIdDynamicObject.set("snapshot_url", snapshot);
				// Falls back to the snapshot so image_url is never left empty when a snapshot
				// exists.
				if (StringUtils.isEmpty(finalFileIdDynamicObject.getString("image_url"))) {
					finalFileIdDynamicObject.set("image_url", snapshot);
				}

				// A re-uploaded ofd address replaces the stored one and forces type "4" after
				// setFileType.
				if (StringUtils.isNotEmpty(ofdUrl)) {
					// 标记为ofd类型
					finalFileIdDynamicObject.set("original_type", "4");
					finalFileIdDynamicObject.set("ofd_url", ofdUrl);
				}

			}
			logger.info("异步上传和保存文件{},{},{},{}", serialNo, finalFileIdDynamicObject.getString("snapshot_url"),
					finalFileIdDynamicObject.getString("image_url"), finalFileIdDynamicObject.getString("pdf_url"));
			// The cache entries are removed only after a successful save.
			SaveServiceHelper.save(new DynamicObject[] { finalFileIdDynamicObject });
			// 清除缓存
			CacheHelper.remove("FileCache:" + serialNo);
			CacheHelper.remove("FileType" + serialNo);
		});
	}

	/**
	 * Priority is ofd ("4"), then pdf ("1"), else image ("2"); only the first non-empty address
	 * counts.
	 */
	private void setFileType(DynamicObject fileObject) {
		// 设置原始文件类型
		// 如果存在Ofd文件，优先设置value
		if (!StringUtils.isEmpty(fileObject.getString("ofd_url"))) {
			fileObject.set("original_type", "4");
			// 其次存在pdf文件，设置文件类型
		} else if (!StringUtils.isEmpty(fileObject.getString("pdf_url"))) {
			fileObject.set("original_type", "1");
		} else {
			// 其余的都是影像类型
			fileObject.set("original_type", "2");
		}
	}

	/**
	 * 设置抵扣字段的值
	 *
	 * @param invoiceType   发票类型
	 * @param dynamicObject 发票单据
	 * @param invoiceJson   发票数据
	 */
	public void setDeductionFieldValue(Long invoiceType, DynamicObject dynamicObject, JSONObject invoiceJson) {

		// Default deductible tax is filled only for invoice types that allow a deduction choice.
		if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {//是否允许可选择设置更改抵扣标记
            String deductionFlag = DeductionConstant.canBeDeductionForTaxInvoiceByInv(invoiceJson);
            String flag = dynamicObject.getString("authenticate_flag");
            Boolean newInvoice = checkIdIsNull(dynamicObject.getPkValue());
            String prevCheckStatus = invoiceJson.getString("prev_check_status");
            String checkStatus = invoiceJson.getString("checkStatus");
            //新发票、海关缴款书/代扣代缴类型，或原检验状态不为1且本次检验成功的发票，才能更新默认抵扣金额
            boolean over = newInvoice || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType) ||
                    (!"1".equals(prevCheckStatus) && Arrays.asList(CheckContant.getSuccessStatus()).contains(checkStatus));
            //默认可抵扣税额
            if ("1".equals(deductionFlag) && BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal("effective_tax_amount")) == 0 && over
                    && ("0".equals(flag) || StringUtils.isEmpty(flag))) {
				BigDecimal totalTaxAmount;
				try {
					totalTaxAmount = dynamicObject.getBigDecimal("total_tax_amount");
				} catch (Exception e) {
					totalTaxAmount = dynamicObject.getBigDecimal("tax_amount");
				}
				dynamicObject.set("effective_tax_amount", totalTaxAmount);
			}

			//海关缴款书、代扣代缴默认可抵扣税额
			if ((InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType))
					&& ("0".equals(flag) || StringUtils.isEmpty(flag))) {
				dynamicObject.set("effective_tax_amount", dynamicObject.get("total_tax_amount"));
			}

			//海关缴款书按主体不可抵扣时清空可抵扣税额
			if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !DeductionConstant.hgjksDkBySubject(invoiceJson)) {
				dynamicObject.set("effective_tax_amount", null);
			}
		}
		String allowDeduction = invoiceJson.getString("allowDeduction");
		String authenticateFlag = invoiceJson.getString("authenticateFlag");
		if ("1".equals(allowDeduction) && (InputInvoiceTypeEnum.canDeduction(invoiceType) || StringUtils.isNotEmpty(authenticateFlag))) {
			// No flag in the request: default the stored flag to "0" if it is empty. This return
			// leaves the method, so the transport block below is skipped too.
			if (StringUtils.isEmpty(authenticateFlag)) {
				if (StringUtils.isEmpty(dynamicObject.getString("authenticate_flag"))) {
					dynamicObject.set("authenticate_flag", "0");
				}
				return;
			}
			Date authenticateTime = invoiceJson.getDate("authenticateTime");
			// Fallback time source depends on the flag: "2" uses the select time, "3" the scan
			// time.
			if (authenticateTime == null) {
				if ("2".equals(authenticateFlag)) {
					authenticateTime = invoiceJson.getDate("selectAuthenticateTime");
				} else if ("3".equals(authenticateFlag)) {
					authenticateTime = invoiceJson.getDate("scanAuthenticateTime");
				}
			}
			if (!"0".equals(authenticateFlag)) {
				if (authenticateTime != null) {
					dynamicObject.set("authenticate_time", authenticateTime);
				}
				if (invoiceJson.getDate("selectTime") != null) {
					dynamicObject.set("select_time", invoiceJson.getDate("selectTime"));
				}
				if (!StringUtils.isEmpty(invoiceJson.getString("taxPeriod"))) {
					dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("taxPeriod"), "yyyyMM"));
				} else if (!StringUtils.isEmpty(invoiceJson.getString("tax_period"))) {
					dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
				}
				// 抵扣用途
				String deductionPurpose = invoiceJson.getString("deductionPurpose");
				if (StringUtils.isNotEmpty(deductionPurpose)) {
					dynamicObject.set("deduction_purpose", deductionPurpose);
				}
				// The not-deductible type is kept only for purpose "2" and cleared for any other
				// purpose.
				if ("2".equals(deductionPurpose)) {
					if (StringUtils.isNotEmpty(invoiceJson.getString("notDeductibleType"))) {
						dynamicObject.set("not_deductible_type", invoiceJson.getString("notDeductibleType"));
					}
				} else {
					// 清空“不抵扣类型”
					dynamicObject.set("not_deductible_type", null);
				}
			} else if ("0".equals(authenticateFlag)) {
				String oldAuthenticateFlag = dynamicObject.getString("authenticate_flag");
				Date taxPeriod = dynamicObject.getDate("tax_period");
				// Example: run on 15 March, startDate is 1 February; a tax period of February or
				// later keeps an existing flag of 1, 2 or 3.
				if ("inputInit".equals(invoiceJson.getString("downResource")) && taxPeriod != null) {
					Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));//上月第一天
					boolean initDataNotUpdate = ("1".equals(oldAuthenticateFlag) || "2".equals(oldAuthenticateFlag) || "3".equals(oldAuthenticateFlag))
							&& taxPeriod.compareTo(startDate) >= 0;//所属期不早于上月第一天时保留原勾选标志
					if (initDataNotUpdate) {
						if ("1".equals(oldAuthenticateFlag) && StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
							//更新发票池可抵扣金额为实际抵扣税额
							dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
						}
						// Returns before the flag is set to "0", and also skips the transport
						// block.
						return;
					}
				}
				String invoiceStatus = invoiceJson.getString("invoiceStatus");
				//原认证标志为4且发票状态为0或7的发票不做修改
				if ("4".equals(oldAuthenticateFlag) && !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
						&& ("0".equals(invoiceStatus) || "7".equals(invoiceStatus))) {
					if (StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
						//更新发票池可抵扣金额为实际抵扣税额
						dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
					}
					return;
				}
				// Reset to unauthenticated: all authentication data is cleared before the flag
				// becomes "0".
				dynamicObject.set("authenticate_time", null);
				dynamicObject.set("select_time", null);
				dynamicObject.set("tax_period", null);
				dynamicObject.set("deduction_purpose", "");
				dynamicObject.set("not_deductible_type", null);
			}
			if (StringUtils.isNotEmpty(invoiceJson.getString("effectiveTaxAmount"))) {
				//更新发票池可抵扣金额为实际抵扣税额
				dynamicObject.set("effective_tax_amount", invoiceJson.getBigDecimal("effectiveTaxAmount"));
			}
			dynamicObject.set("authenticate_flag", authenticateFlag);
			if (StringUtils.isNotEmpty(invoiceJson.getString("manageStatus"))) {
				dynamicObject.set("manage_status", invoiceJson.getString("manageStatus"));
			}
		}
		if ("1".equals(allowDeduction) && InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
			// 抵扣状态
			String transportDeduction = invoiceJson.getString("transportDeduction");
			// Reached only if none of the returns above fired.
			if (StringUtils.isEmpty(transportDeduction)) {
				// 请求结果中不包含抵扣状态，且发票已有抵扣状态时不处理
				if (StringUtils.isNotEmpty(dynamicObject.getString("transport_deduction"))) {
					return;
				}
				transportDeduction = "0";
			}
			dynamicObject.set("transport_deduction", transportDeduction);
			// Any non-"0" state counts as selected: the time is stamped now and the amount taken
			// from totalTaxAmount, else taxAmount, as raw values.
			if (!"0".equals(transportDeduction)) {
				// 勾选时间
				dynamicObject.set("authenticate_time", new Date());
				// 所属期
				if (!StringUtils.isEmpty(invoiceJson.getString("taxPeriod"))) {
					dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("taxPeriod"), "yyyyMM"));
				} else if (!StringUtils.isEmpty(invoiceJson.getString("tax_period"))) {
					dynamicObject.set("tax_period", DateUtils.stringToDate(invoiceJson.getString("tax_period"), "yyyyMM"));
				}
				// 实际抵扣税额
				Object totalTaxAmount = invoiceJson.get("totalTaxAmount");
				if (totalTaxAmount == null) {
					totalTaxAmount = invoiceJson.get("taxAmount");
				}
				dynamicObject.set("effective_tax_amount", totalTaxAmount);
			} else {
				dynamicObject.set("authenticate_time", null);
				dynamicObject.set("tax_period", null);
				dynamicObject.set("effective_tax_amount", null);
			}
		}
	}

	/**
	 * 获取billno
	 */
	public String getBillNo(JSONObject invoiceJson) {
		//有可能没有发票代码
		String invoiceCode = invoiceJson.getString("invoiceCode");
		String billno;
		if (StringUtils.isNotBlank(invoiceCode)) {
			billno = invoiceCode + "-" + invoiceJson.getString("invoiceNo");
		} else {
			billno = invoiceJson.getString("invoiceNo");
		}

		// Caps billno at 36 characters; for example a 12-character code, "-" and an 8-character
		// number give 21 characters, which pass unchanged.
		if (billno != null && billno.length() > 36) {
			billno = billno.substring(0, 36);
		}
		return billno;
	}

	/**
	 * 设置单据字段值
	 *
	 * @param invoiceJson   发票数据
	 * @param dynamicObject 发票单据
	 */
	public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
		setInvoiceValue(invoiceJson, dynamicObject);
	}

	/**
	 * 设置单据明细
	 *
	 * @param invoiceJson   发票数据
	 * @param dynamicObject 发票单据
	 */
	public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
	}

}
