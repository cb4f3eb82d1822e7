/*
 * Holds one item line of a fiscal electronic bill as a six-field bean with accessors and no logic.
 * Code, name and unit are Strings; quantity, unit price and amount are BigDecimal. Only
 * recognition key lists are declared, each with the field name first.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 财政电子票据项目明细
 */
public class FinancialItems {

    // 项目编码
    @RecognitionConvert(keys = {"goodsCode", "itemCode"})
    private String goodsCode;

    // 项目名称
    @RecognitionConvert(keys = {"goodsName", "itemName"})
    private String goodsName;

    /**
     * unit has a single recognition key, its own name.
     */
    @RecognitionConvert(keys = {"unit"})
    private String unit;

    @RecognitionConvert(keys = {"num", "quantity"})
    private BigDecimal num;

    // 标准
    @RecognitionConvert(keys = {"unitPrice", "standard"})
    private BigDecimal unitPrice;

    /**
     * detailAmount accepts "amount" as its alternate. Nothing here checks that it equals num times
     * unitPrice, so each value stays as it was set.
     */
    @RecognitionConvert(keys = {"detailAmount", "amount"})
    private BigDecimal detailAmount;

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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    /**
     * Returns the stored BigDecimal unchanged, or null if it was never set.
     */
    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }
}
