/*
 * Holds the values of one invoice line item as a plain bean: the goods name, tax classification
 * code, spec model, unit price, quantity, tax rate, unit, amounts and several flags. Each field
 * with CheckConvert or RecognitionConvert annotations lists, under each annotation, the keys tied
 * to it. The two lists on a field can differ, so a key may appear under one annotation and not the
 * other. Fields without annotations are reachable only through their getters and setters.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

public class SpecialItems {

	/**
	 * The two key lists share only "goodsName"; "name" and "NameOfTaxableGoodsOrServices" are
	 * recognition keys only, and "hwhyslwfwmc" and "mc" are check keys only.
	 */
	@RecognitionConvert(keys = {"name", "goodsName", "NameOfTaxableGoodsOrServices"})
	@CheckConvert(keys = {"goodsName", "hwhyslwfwmc", "mc"})
	private String goodsName;

	/**
	 * Recognition lists only the capitalised "TaxClassificationCode"; the lower-case
	 * "taxClassificationCode" appears under CheckConvert alone.
	 */
	@CheckConvert(keys = {"goodsCode", "taxClassificationCode", "sphfwssflhbb", "spbm"})
	@RecognitionConvert(keys = {"TaxClassificationCode"})
	private String goodsCode;

	@CheckConvert(keys = {"specificationModel", "specModel", "specificationModel", "ggxh"})
	@RecognitionConvert(keys = {"specification", "Specification", "specModel", "specificationModel"})
	private String specModel;

	@CheckConvert(keys = {"unitPrice", "price", "fpjydj", "dj"})
	@RecognitionConvert(keys = {"price", "unitPrice", "UnitPriceOfGoodsOrServices"})
	private BigDecimal unitPrice;

	/**
	 * "quantity" is a recognition key only; the check list uses "num" and two other short keys
	 * instead.
	 */
	@RecognitionConvert(keys = {"quantity", "num", "QuantityOfGoodsOrServices"})
	@CheckConvert(keys = {"num", "fpjysl", "sl"})
	private BigDecimal num;

	/**
	 * AmountExcludingTax is listed for recognition on detailAmount only, so a recognised net
	 * amount lands in that field alone.
	 */
	@CheckConvert(keys = {"taxRate", "taxrate", "slv"})
	@RecognitionConvert(keys = {"tax_rate", "taxRate", "TaxRate"})
	private BigDecimal taxRate;

	/**
	 * Recognition lists a single key for the unit, while the check list has three.
	 */
	@CheckConvert(keys = {"unit", "dw", "jldw"})
	@RecognitionConvert(keys = {"UnitOfGoodsOrServices"})
	private String unit;

	/**
	 * "total" is a recognition key for this net amount, not for taxAmount.
	 */
	@RecognitionConvert(keys = {"total", "detailAmount", "AmountExcludingTax"})
	@CheckConvert(keys = {"detailAmount", "je"})
	private BigDecimal detailAmount;

	@RecognitionConvert(keys = {"tax", "taxAmount", "TaxAmount"})
	@CheckConvert(keys = {"taxAmount", "se"})
	private BigDecimal taxAmount;

	/**
	 * Carries no conversion annotation, so it is filled only through its setter.
	 */
	private String discountType;

	/**
	 * Has check keys but no recognition keys.
	 */
	@CheckConvert(keys = {"zeroTaxRateFlag", "lslbs"})
	private String zeroTaxRateFlag;

	private String preferentialPolicy;

	/**
	 * 增值税特殊管理
	 */
	private String vatException;

	/**
	 * 编码表版本号
	 */
	private String versionNo;

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getGoodsCode() {
		return goodsCode;
	}

	public void setGoodsCode(String goodsCode) {
		this.goodsCode = goodsCode;
	}

	public String getSpecModel() {
		return specModel;
	}

	public void setSpecModel(String specModel) {
		this.specModel = specModel;
	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public BigDecimal getNum() {
		return num;
	}

	public void setNum(BigDecimal num) {
		this.num = num;
	}

	public BigDecimal getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public BigDecimal getDetailAmount() {
		return detailAmount;
	}

	public void setDetailAmount(BigDecimal detailAmount) {
		this.detailAmount = detailAmount;
	}

	public BigDecimal getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(BigDecimal taxAmount) {
		this.taxAmount = taxAmount;
	}

	public String getDiscountType() {
		return discountType;
	}

	public void setDiscountType(String discountType) {
		this.discountType = discountType;
	}

	public String getPreferentialPolicy() {
		return preferentialPolicy;
	}

	public void setPreferentialPolicy(String preferentialPolicy) {
		this.preferentialPolicy = preferentialPolicy;
	}

	public String getVatException() {
		return vatException;
	}

	public void setVatException(String vatException) {
		this.vatException = vatException;
	}

	public String getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(String versionNo) {
		this.versionNo = versionNo;
	}

	public String getZeroTaxRateFlag() {
		return zeroTaxRateFlag;
	}

	public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
		this.zeroTaxRateFlag = zeroTaxRateFlag;
	}
}
