package kd.imc.rim.common.invoice.model.type;

/**
 * 增值税专用发票（纸质、电子），字段与普通发票相同，明细为 SpecialItems
 */
public class SpecialInvoice extends OrdinaryInvoice {
}
