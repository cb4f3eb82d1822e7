package kd.imc.rim.common.invoice.save.impl;

/**
 * 增值税专用发票（纸质、电子），保存到 rim_inv_special
 */
public class SpecialSaveService extends AbstractVatSaveService {
}
