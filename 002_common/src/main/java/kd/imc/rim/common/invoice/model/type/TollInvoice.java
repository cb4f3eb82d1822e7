package kd.imc.rim.common.invoice.model.type;

/**
 * 通行费电子发票，表头字段与普通发票相同，明细为 TollItems（带车牌号和通行日期）
 */
public class TollInvoice extends OrdinaryInvoice {
}
