/*
 * Holds one goods line of a customs payment form as a seven-field bean with accessors, not an
 * Invoice subclass. Quantity, dutiable amount, rate and tax are BigDecimal; code, name and unit
 * are Strings. No field carries @NullValidate or @CheckConvert, only recognition key lists.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 海关缴款书明细
 */
public class CustomItems {

    // 税号
    @RecognitionConvert(keys = {"goodsCode", "taxNo"})
    private String goodsCode;

    @RecognitionConvert(keys = {"goodsName", "name"})
    private String goodsName;

    /**
     * num takes "quantity" as its alternate, the same pair used in FinancialItems and
     * OverSeaItems.
     */
    @RecognitionConvert(keys = {"num", "quantity"})
    private BigDecimal num;

    @RecognitionConvert(keys = {"unit"})
    private String unit;

    // 完税价格
    @RecognitionConvert(keys = {"detailAmount", "dutiableValue"})
    private BigDecimal detailAmount;

    /**
     * taxRate has a single key. Nothing here fixes whether the rate is a fraction or a percentage.
     * Nothing checks that taxAmount equals detailAmount times the rate either.
     */
    @RecognitionConvert(keys = {"taxRate"})
    private BigDecimal taxRate;

    @RecognitionConvert(keys = {"taxAmount", "tax"})
    private BigDecimal taxAmount;

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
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

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
