/*
 * Holds the inputs of one invoice verification request and normalises them as it is built. Both
 * constructors take the same steps. They blank the invoice code for electronic invoices and reduce
 * the issue date to eight-digit yyyyMMdd text. They store the amount in totalAmount for
 * 20-character invoice numbers and in invoiceMoney otherwise, leaving the other field null. The
 * setters change fields afterwards without repeating any of these checks.
 */
package kd.imc.rim.common.invoice.checknew.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 发票查验参数对象
 *
 */
public class CheckParam implements Serializable {
	private String invoiceCode; // 发票代码
	private String invoiceNo; // 发票号码
	private Long invoiceType; // 发票类型
	private String invoiceDate; // 开票日期
	private BigDecimal invoiceMoney; // 金额
	private BigDecimal totalAmount; // 总金额（20位号码的发票使用）
	private String checkCode; // 校验码
	private String fileCheck; // 查验归档状态
	private Map<String, Object> extMap; // 扩展字段，电票上下文信息
	/**
	 * Starts at 0 unless setCacheDate is called; neither constructor sets it.
	 */
	private int cacheDate = 0; //缓存时间

	public Map<String, Object> getExtMap() {
		return extMap;
	}

	public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, String invoiceDate, BigDecimal invoiceMoney, String checkCode, Map<String, Object> extMap) {
		// The code is cleared before the field is stored, so a caller-supplied code never survives
		// for electronic invoices, and the text "null" is treated like a real null.
		if(isPutEmptyInvoiceCode(invoiceCode, invoiceNo, invoiceType)){
			invoiceCode = "";
		}
		this.invoiceCode = invoiceCode;
		this.invoiceNo = invoiceNo;
		this.invoiceType = invoiceType;
		if (StringUtils.isNotEmpty(invoiceDate) && invoiceDate != null) {
			// 日期统一转成yyyyMMdd格式
			if (invoiceDate.contains("-")) {
				// For input shaped like yyyy-MM-dd HH:mm:ss, removing the dashes leaves yyyyMMdd
				// followed by the time, and substring(0,8) keeps only the date digits; a dashed
				// value with fewer than eight characters left after removal throws. Input without
				// dashes is stored unchanged.
				invoiceDate = invoiceDate.replaceAll("-", "").substring(0,8);
			}
		}
		this.invoiceDate = invoiceDate;
		//20位号码的发票金额放入totalAmount
		if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
			totalAmount = invoiceMoney;
		} else {
			this.invoiceMoney = invoiceMoney;
		}
		this.checkCode = checkCode;
		this.extMap = extMap;
	}

	/**
	 * Returns true in four cases: the code is null, the code is the text "null", the invoice
	 * number is exactly 20 characters, or the type equals the electronic ordinary or electronic
	 * special code. A normal code with any other number length and type returns false.
	 */
	private boolean isPutEmptyInvoiceCode(String invoiceCode, String invoiceNo, Long invoiceType){
		boolean flag = false;
		if(invoiceCode == null || "null".equals(invoiceCode)){
			flag = true;
		}else {
			if((StringUtils.isEmpty(invoiceNo) || invoiceNo.length() != 20) &&
				(!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) &&
					!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType))){
				flag = false;
			}else{
				//电子不放发票代码
				flag = true;
			}
		}
		return flag;
    }

	/**
	 * Applies the same normalisation as the String-date constructor, but a null date leaves
	 * invoiceDate as an empty string rather than null, and a non-null Date is formatted directly
	 * as yyyyMMdd.
	 */
	public CheckParam(String invoiceCode, String invoiceNo, Long invoiceType, Date invoiceDate, BigDecimal invoiceMoney, String checkCode, Map<String, Object> extMap) {
		if(isPutEmptyInvoiceCode(invoiceCode, invoiceNo, invoiceType)){
			invoiceCode = "";
		}
		this.invoiceCode = invoiceCode;
		this.invoiceNo = invoiceNo;
		this.invoiceType = invoiceType;
		this.invoiceDate = "";

		if (invoiceDate != null) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			String invoiceDateStr = formatter.format(invoiceDate);
			if (invoiceDateStr.contains("-")) {
				invoiceDateStr = invoiceDateStr.replaceAll("-","").substring(0,8);
			}
			this.invoiceDate = invoiceDateStr;
		}
		//20位号码的发票金额放入totalAmount
		if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
			totalAmount = invoiceMoney;
		} else {
			this.invoiceMoney = invoiceMoney;
		}
		this.checkCode = checkCode;
		this.extMap = extMap;
	}
	
	public String getInvoiceCode() {
		return invoiceCode;
	}
	public void setInvoiceCode(String invoiceCode) {
		this.invoiceCode = invoiceCode;
	}
	public String getInvoiceNo() {
		return invoiceNo;
	}
	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}
	public Long getInvoiceType() {
		return invoiceType;
	}
	public void setInvoiceType(Long invoiceType) {
		this.invoiceType = invoiceType;
	}
	public String getInvoiceDate() {
		return invoiceDate;
	}
	public void setInvoiceDate(String invoiceDate) {
		this.invoiceDate = invoiceDate;
	}
	public BigDecimal getInvoiceMoney() {
		return invoiceMoney;
	}
	public void setInvoiceMoney(BigDecimal invoiceMoney) {
		this.invoiceMoney = invoiceMoney;
	}
	public String getCheckCode() {
		return checkCode;
	}
	public void setCheckCode(String checkCode) {
		this.checkCode = checkCode;
	}

	public void setExtMap(Map<String, Object> extMap) {
		this.extMap = extMap;
	}

	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}

	@Override
	public String toString() {
		// Builds a JSON-like string of the request fields. fileCheck, cacheDate and extMap are
		// left out, and a null string field prints as null inside the quotes.
		final StringBuilder sb = new StringBuilder("{");
		sb.append("\"invoiceCode\":\"") .append(invoiceCode).append('"');
		sb.append(",\"invoiceNo\":\"") .append(invoiceNo).append('"');
		sb.append(",\"invoiceType\":") .append(invoiceType);
		sb.append(",\"invoiceDate\":\"") .append(invoiceDate).append('"');
		sb.append(",\"invoiceMoney\":") .append(invoiceMoney);
		sb.append(",\"totalAmount\":") .append(totalAmount);
		sb.append(",\"checkCode\":\"") .append(checkCode).append('"');
		sb.append('}');
		return sb.toString();
	}

	public int getCacheDate() {
		return cacheDate;
	}

	public void setCacheDate(int cacheDate) {
		this.cacheDate = cacheDate;
	}

	public String getFileCheck() {
		return fileCheck;
	}

	public void setFileCheck(String fileCheck) {
		this.fileCheck = fileCheck;
	}
}
