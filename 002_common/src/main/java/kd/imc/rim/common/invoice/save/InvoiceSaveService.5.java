package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.download.excel.TaxInvoiceConvertUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveService {

	protected Long invoiceType;

	/**
	 * 设置农产品相关信息
	 */
	public void setAgricData(DynamicObject mainObject, DynamicObject invoiceObject, JSONObject invoiceJson) {

		// 发票已经被处理过了
		String agricHandleStatus = mainObject.getString("agric_handle_status");
		// Invoices whose agric_handle_status is "1" or "3" are left untouched, so their
		// purchase_ticket, deduction flag and effective tax amount are never recalculated here.
		if ("1".equals(agricHandleStatus) || "3".equals(agricHandleStatus)) {
			return;
		}
		// 扣费不允许再次重跑
		try {
			// Any failure reading ext_info is swallowed, including a null or non-JSON value that
			// leaves extObj null. Processing then continues as if the down flag were absent.
			String extInfo = mainObject.getString("ext_info");
			JSONObject extObj = JSON.parseObject(extInfo);
			String billDeductionFlag = extObj.getString(InvoiceSaveConstant.EXT_AGRIC_DOWN_FLAG);
			if ("1".equals(billDeductionFlag)) {
				return;
			}
		} catch (Exception e) {
		}

		Date invoiceDate = mainObject.getDate("invoice_date");
		// A missing invoice_date counts as earlier than AGRIC_START_DATE, so such an invoice can
		// never be marked deductible.
		boolean invoiceDateFlag =
				invoiceDate != null && invoiceDate.compareTo(DeductionConstant.AGRIC_START_DATE) >= 0;

		// 采集来源
		String collectType = invoiceJson.getString("collect_type");

		// 有农产品资格的类型
		if (InputInvoiceTypeEnum.canSmallScaleSpecialType(invoiceType)) {

			String salerType = invoiceObject.getString("saler_type");
			// Only saler_type "2" issued on or after the start date can qualify. Every other case
			// clears both agric fields to null.
			if (!"2".equals(salerType) || !invoiceDateFlag) { // 非小规模或开票日期早于起始日期
				setAgricFiled(mainObject, invoiceObject, null, null, collectType);
				return;
			}
			String specialTypeMark = mainObject.getString("special_type_mark");
			boolean isSpecialTypeMark = false;
			// 电子专票或者无电子号码的纸质专票
			if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
					|| (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
							&& StringUtils.isEmpty(mainObject.getString("electronic_no")))) {
				// Electronic special invoices, and paper special invoices without an
				// electronic_no, count as marked whatever special_type_mark holds. Other types
				// need the agricultural-products mark.
				isSpecialTypeMark = true;
			} else {
				isSpecialTypeMark = SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode().equals(specialTypeMark);
			}
			boolean isAgricItems = getAgricItems(invoiceObject, false);
			// 如果是标记成农产品 并且是农产品 认为可扣费
			if (isSpecialTypeMark && isAgricItems) {
				setAgricFiled(mainObject, invoiceObject, "2", "0", collectType);
			} else {
				setAgricFiled(mainObject, invoiceObject, null, null, collectType);
			}
		}
		// 没有农产品资格的类型并且可以查自产品资格
		else if (InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
			String specialTypeMark = mainObject.getString("special_type_mark");
			boolean isSpecialTypeMark = false;
			boolean isAgricItems = false;

			// 普电及无电子号码的普纸单独处理
			if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
					|| (InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
							&& StringUtils.isEmpty(mainObject.getString("electronic_no")))) {
				// A purchase-marked invoice gets handle status "2" before the date check, so this
				// applies even to invoices dated before the start date.
				if (SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode().equals(specialTypeMark)) {
					setAgricFiled(mainObject, invoiceObject, null, "2", collectType);
					return;
				}
				if (!invoiceDateFlag) {
					setAgricFiled(mainObject, invoiceObject, null, null, collectType);
					return;
				}
				// This is always true here, because the purchase-mark case already returned above.
				isSpecialTypeMark = !SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode()
						.equals(specialTypeMark);
				// Self-produced items also need zerotaxrate_flag "1" to count.
				isAgricItems = getAgricItems(invoiceObject, true);
				if (isSpecialTypeMark && isAgricItems) {
					setAgricFiled(mainObject, invoiceObject, "1", "0", collectType);
				} else {
					setAgricFiled(mainObject, invoiceObject, null, null, collectType);
				}
				return;
			}

			// 自产发票
			if (SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode().equals(specialTypeMark)
					|| SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode().equals(specialTypeMark)) {
				setAgricFiled(mainObject, invoiceObject, null, "2", collectType);
				return;
			}
			setAgricFiled(mainObject, invoiceObject, null, null, collectType);
		}
	}

	/**
	 * Returns true as soon as one item qualifies. Missing or empty items give false.
	 */
	private boolean getAgricItems(DynamicObject invoiceObject, boolean isSelfproduced) {
		DynamicObjectCollection collection = (DynamicObjectCollection) invoiceObject.get("items");
		if (CollectionUtils.isEmpty(collection)) {
			return false;
		}
		boolean isAgricItems = false;
		for (DynamicObject item : collection) {
			boolean zeroTaxFlag = true; // 如果是自产发票 增加零税率控制
			boolean agricItems;
			if (isSelfproduced) {
				zeroTaxFlag = "1".equals(item.getString("zerotaxrate_flag"));
				agricItems = DeductionUtils.isAgricItems(item.getString("goods_code"));
			} else {
				agricItems = DeductionUtils.isAgricItems(item.getString("goods_code"), item.getString("tax_rate"));
			}

			if (agricItems && zeroTaxFlag) {
				isAgricItems = agricItems;
				break;
			}
		}
		return isAgricItems;
	}

	/**
	 * 设置农产品数据
	 */
	private void setAgricFiled(DynamicObject mainObject, DynamicObject invoiceObject, String purchaseTicket,
			String agricHandleStatus, String collectType) {

		// 同步主表与明细的农产品字段
		mainObject.set("purchase_ticket", purchaseTicket);
		mainObject.set("agric_handle_status", agricHandleStatus);
		invoiceObject.set("purchase_ticket", purchaseTicket);
		invoiceObject.set("agric_handle_status", agricHandleStatus);

		// 如果是扣费的发票进来 赋上默认值
		if ("1".equals(purchaseTicket) || "2".equals(agricHandleStatus)) {
			String invoiceStatus = mainObject.getString("invoice_status");
			boolean invoiceStatusFlag = "0".equals(invoiceStatus) || "7".equals(invoiceStatus);
			// A zero amount counts as blue. Only a negative amount counts as red.
			boolean isBlue = BigDecimalUtil.transDecimal(mainObject.get("invoice_amount")).compareTo(BigDecimal.ZERO)
					>= 0;
			if (invoiceStatusFlag && isBlue) {
				String deductionFlag = getBillDeductionFlag(mainObject, collectType);
				// A non-null flag from getBillDeductionFlag is kept as is. Only a missing one is
				// defaulted to "1", and authenticate_flag is filled only when empty.
				if (deductionFlag == null) {
					mainObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
					invoiceObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "1");
					String authenticateFlag = mainObject.getString("authenticate_flag");
					if (StringUtils.isEmpty(authenticateFlag)) {
						mainObject.set("authenticate_flag", "0");
						invoiceObject.set("authenticate_flag", "0");
					}
					// 更新扩展字段
					setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
							mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
				}
			} else {
				// 发票状态异常或红票时 设置为不扣费
				mainObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
				invoiceObject.set(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG, "0");
				// The ext_info entry is copied from the main object's field, so both always hold
				// the same value.
				setExtInfo(mainObject, InvoiceSaveConstant.EXT_DEDUCTION_FLAG,
						mainObject.getString(InvoiceSaveConstant.FIELD_DEDUCTION_FLAG));
			}
			updateTranFlag(mainObject, invoiceObject);
		}
		// 更新可抵税税额 默认抵扣用途为抵税
		if ("2".equals(agricHandleStatus)) {
			// The amount is 9% of invoice_amount. For example, 1000.00 gives 90.00 before
			// BigDecimalUtil.format.
			BigDecimal effectiveTaxAmount = mainObject.getBigDecimal("invoice_amount").multiply(new BigDecimal("0.09"));
			mainObject.set("effective_tax_amount", BigDecimalUtil.format(effectiveTaxAmount));
			invoiceObject.set("effective_tax_amount", BigDecimalUtil.format(effectiveTaxAmount));
			mainObject.set("deduction_purpose", "1");
			invoiceObject.set("deduction_purpose", "1");
			// This may run a second time after the deduction branch above. Clearing the field
			// twice has no further effect.
			updateTranFlag(mainObject, invoiceObject);
		}
	}

	/**
	 * Both ordinary electronic types always end with a null transport_deduction once an agric
	 * value is set.
	 */
	private void updateTranFlag(DynamicObject mainObject, DynamicObject invoiceObject) {
		// 普电运输标识默认为空
		if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
			mainObject.set("transport_deduction", null);
			invoiceObject.set("transport_deduction", null);
		}
	}

	/**
	 * 保存用户与发票关系
	 */
	public void setUserAndOrg(String userId, String orgId, Long rimUser, DynamicObject mainDynamicObject,
			boolean saveUserRelation) {
		if (saveUserRelation) {
			// 保存当前用户
			DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
			Boolean curUserFlag = false;
			if (!CollectionUtils.isEmpty(userEntry)) {
				for (DynamicObject userObj : userEntry) {
					DynamicObject user = userObj.getDynamicObject("collect_user");
					if (null == user) continue;
					String pk = user.getPkValue() + ""; // 当前人员id
					Long rim_user = userObj.getLong("rim_user");
					// A row is reused only when both the user pk and rim_user match. Then only its
					// org is refreshed, and the original collect time is kept.
					if (pk.equals(userId) && rim_user.equals(rimUser)) {
						userObj.set("collect_user_org", orgId);
						curUserFlag = true;
						break;
					}
				}
			}
			if (!curUserFlag) {
				DynamicObject item = userEntry.addNew();
				item.set("collect_user", userId);
				item.set("rim_user", rimUser);
				item.set("collect_user_org", orgId);
				item.set("collect_user_time", new Date());
			}
		}
		// 保存所属企业
		DynamicObjectCollection orgEntry = mainDynamicObject.getDynamicObjectCollection("collect_org_entry");
		Boolean curOrgFlag = false;
		if (!CollectionUtils.isEmpty(orgEntry)) {
			for (DynamicObject orgObj : orgEntry) {
				DynamicObject org = orgObj.getDynamicObject("collect_org");
				if (org != null) {
					String pk = org.getPkValue() + ""; // 当前归属企业id
					if (pk.equals(orgId)) {
						orgObj.set("collect_org_user", userId);
						curOrgFlag = true;
						break;
					}
				}
			}
		}
		if (!curOrgFlag) {
			DynamicObject item = orgEntry.addNew();
			item.set("collect_org_user", userId);
			item.set("collect_org", orgId);
			item.set("collect_org_time", new Date());
		}
	}

	/**
	 * 是否需要维护关系
	 *
	 * @return true 需要建立关系
	 */
	private boolean needUserRelation(JSONObject invoiceJson) {
		// A missing key or any value other than "0" means the relation is needed.
		return !"0".equals(invoiceJson.get("needUserRelation"));
	}

	/**
	 * 如果已经存在了 不设置收集人关系
	 */
	public static void notSetUserRelationIfExist(JSONObject invoiceJson) {
		String serialNo = invoiceJson.getString("serialNo");
		if (StringUtils.isEmpty(serialNo)) return;

		// Any request with a serialNo gets an explicit "1". It is switched to "0" only when a
		// stored invoice already has collector rows.
		invoiceJson.put("needUserRelation", "1");
		DynamicObject mainDynamicObject = CommonUtils.loadSingle("rim_invoice",
				new QFilter[] {new QFilter("serial_no", "=", serialNo)});
		if (mainDynamicObject == null) {
			// When no invoice matches the new serial, the rows of the invoice under oldSerialNo
			// decide instead.
			String oldSerialNo = invoiceJson.getString("oldSerialNo");
			if (oldSerialNo == null) {
				return;
			}
			// 按旧流水号检查已有的收集人关系
			DynamicObject oldMainDynamicObject = CommonUtils.loadSingle("rim_invoice",
					new QFilter[] {new QFilter("serial_no", "=", oldSerialNo)});
			if (oldMainDynamicObject != null) {
				DynamicObjectCollection userEntry =
						oldMainDynamicObject.getDynamicObjectCollection("collect_user_entry");
				if (!CollectionUtils.isEmpty(userEntry)) {
					invoiceJson.put("needUserRelation", "0");
				}
			}
			return;
		}
		DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
		if (!CollectionUtils.isEmpty(userEntry)) {
			invoiceJson.put("needUserRelation", "0");
		}
	}

	/**
	 * 通过invoiceJson获取发票
	 */
	public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
		String entityId = InputInvoiceTypeEnum.getEntity(this.invoiceType);
		String tenantNo = TenantUtils.getTenantNo();
		String invoiceNo = invoiceJson.getString("invoiceNo");
		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
		QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", this.invoiceType);
		QFilter invoiceCodeFilter = null;
		if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(this.invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(this.invoiceType)) {
			// Electronic ordinary and special invoices share one number space. They are matched by
			// number across both types and carry no invoice_code.
			invoiceTypeFilter =
					new QFilter("invoice_type", "in", new Long[] {InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(),
							InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()});
		} else {
			invoiceCodeFilter = new QFilter("invoice_code", "=", StringUtils.trimToEmpty(invoiceJson.getString("invoiceCode")));
		}

		QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
		DynamicObject idObject = null;
		// 如果数据库中已有该发票，则使用已经有的流水号
		DynamicObject ysloadSingle =
				QueryServiceHelper.queryOne("rim_invoice", "serial_no,delete", new QFilter[] {tenantFilter,
						invoiceCodeFilter, invoiceNoFilter, invoiceTypeFilter});
		String serialNo = null;
		// Reusing a stored serial_no keeps re-saves of the same invoice on one serial.
		if (ysloadSingle != null) {
			serialNo = ysloadSingle.getString("serial_no");
		}

		if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(this.invoiceType)
				&& !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(this.invoiceType)) {
			// The entity lookup does not filter by invoice_type, so an existing record of this
			// entity is reused.
			idObject =
					QueryServiceHelper.queryOne(entityId, "id", new QFilter[] {tenantFilter, invoiceCodeFilter, invoiceNoFilter});
		} else {
			idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[] {tenantFilter, invoiceNoFilter});

		}
		DynamicObject invoiceDynamicObject = null;
		if (null == idObject) {
			// 新的数据
			invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
			String invoice_no = invoiceJson.getString("invoiceNo");
			// 基础信息
			invoiceDynamicObject.set("tenant_no", tenantNo);
			if (!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(this.invoiceType)
					&& !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(this.invoiceType)) {
				invoiceDynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
			}
			invoiceDynamicObject.set("invoice_no", invoice_no);
			if (StringUtils.isEmpty(serialNo)) {
				setSerialNo(invoiceJson, invoiceDynamicObject);
			} else {
				invoiceDynamicObject.set("serial_no", serialNo);
			}
		} else {
			// 重复的数据
			invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
			if (StringUtils.isNotEmpty(serialNo)) {
				invoiceDynamicObject.set("serial_no", serialNo);
			}
			// The loaded record takes the current type. This lets an electronic invoice switch
			// between ordinary and special.
			invoiceDynamicObject.set("invoice_type", this.invoiceType);
		}
		return invoiceDynamicObject;
	}

	/**
	 * 设置发票状态 发票的标识 发票的扩展字段
	 */
	public void setMainInvoiceInfo(DynamicObject invoiceObject) {
		Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
		String invoiceStatus = (String) invoiceMap.get("invoice_status");
		String expenseStatus = (String) invoiceMap.get("expense_status");
		String checkStatus = (String) invoiceMap.get("check_status");
		String originalState = (String) invoiceMap.get("original_state");
		// Any original_state other than "1" is treated as "0". It is written back only when the
		// field exists.
		if (!"1".equals(originalState)) {
			originalState = "0";
			if (invoiceMap.containsKey("original_state")) {
				invoiceObject.set("original_state", "0");
			}
		}
		String authenticateFlag = invoiceObject.getString("authenticate_flag");
		String transportDeduction = (String) invoiceMap.get("transport_deduction");
		StringBuilder infoString = new StringBuilder();
		Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoiceObject.get("invoice_type"));
		String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
		// 类别集合 ty=>type *
		if (StringUtils.isNotEmpty(awsType)) {
			// invoice_info is a comma-separated list of prefix_value tokens, and each token ends
			// with a comma. The "ex_" token is always present.
			infoString.append("ty_").append(awsType).append(',');
		}
		// 凭证字段 vc:有凭证时为1
		DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice_voucher", "id", new QFilter[] {
				new QFilter("serial_no", "=", invoiceObject.getString("serial_no"))});
		if (voucherObject != null) {
			infoString.append("vc_1").append(',');
		}
		// 发票状态集合 st=> invoice_status
		if (StringUtils.isNotEmpty(invoiceStatus)) {
			// The status is converted by getInvoiceStateByCN before it goes into the token.
			invoiceStatus = TaxInvoiceConvertUtil.getInvoiceStateByCN(invoiceStatus);
			infoString.append("st_").append(invoiceStatus).append(',');
		}
		// 报销状态 为空时默认为1
		if (StringUtils.isNotEmpty(expenseStatus)) {
			infoString.append("ex_").append(expenseStatus).append(',');
		} else {
			infoString.append("ex_").append('1').append(',');
		}
		// 验真状态集合 check_status
		if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
			if (StringUtils.isNotEmpty(checkStatus)) {
				infoString.append("ch_").append(checkStatus).append(',');
			}
		} else {
			// 不需要验真
			invoiceObject.set("check_status", "1");
		}
		// 原票状态集合 original_state
		if (StringUtils.isNotEmpty(originalState)) {
			infoString.append("or_").append(originalState).append(',');
		}
		// 认证状态集合 authenticate_flag
		if (StringUtils.isNotEmpty(authenticateFlag)) {
			infoString.append("au_").append(authenticateFlag).append(',');
		}
		// 运输抵扣标识 transport_deduction
		if (StringUtils.isNotEmpty(transportDeduction)) {
			infoString.append("td_").append(transportDeduction).append(',');
		}
		// 修订状态
		String is_revise = (String) invoiceMap.get("is_revise");
		if ("1".equals(is_revise)) {
			infoString.append("mo_1").append(',');
		} else if (invoiceMap.containsKey("is_revise")) {
			// Any is_revise other than "1" is normalized to "0", but only when the field exists.
			invoiceObject.set("is_revise", "0");
		}
		invoiceObject.set("invoice_info", infoString.toString());
	}

	/**
	 * 删除未验真 并且重复的发票
	 */
	public void clearUncheckInvoice(DynamicObject invoiceDynamic) {
		// Only VAT types that already carry a serial_no trigger the deletion, matched by code and
		// number.
		if (InvoiceConvertUtils.isVatInvoiceType(invoiceType)
				&& StringUtils.isNotEmpty(invoiceDynamic.getString("serial_no"))) {
			InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
			invoiceCollectService.deleteUncheckInvoice(invoiceDynamic.getString("invoice_code"),
					invoiceDynamic.getString("invoice_no"));
		}
	}
}
