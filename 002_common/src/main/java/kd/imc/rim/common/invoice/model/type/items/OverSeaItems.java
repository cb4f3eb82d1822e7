/*
 * Holds one line of a foreign invoice as a seven-field bean with accessors and no logic. Name and
 * unit are Strings; the other five fields are BigDecimal. Only recognition key lists are declared,
 * and no field has @NullValidate.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 境外发票商品明细
 */
public class OverSeaItems {

    /**
     * goodsName uses "description" as its alternate key.
     */
    @RecognitionConvert(keys = {"goodsName", "description"})
    private String goodsName;

    @RecognitionConvert(keys = {"num", "quantity"})
    private BigDecimal num;

    @RecognitionConvert(keys = {"unit"})
    private String unit;

    @RecognitionConvert(keys = {"unitPrice"})
    private BigDecimal unitPrice;

    /**
     * detailAmount is the only field here with three keys, "netAmount" and "amount" after its own
     * name. Both names are listed for this one field.
     */
    @RecognitionConvert(keys = {"detailAmount", "netAmount", "amount"})
    private BigDecimal detailAmount;

    @RecognitionConvert(keys = {"taxRate"})
    private BigDecimal taxRate;

    /**
     * taxAmount accepts "tax", the same pair used in CustomItems.
     */
    @RecognitionConvert(keys = {"taxAmount", "tax"})
    private BigDecimal taxAmount;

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
