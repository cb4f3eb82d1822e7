package kd.imc.rim.common.invoice.save.impl;

/**
 * 普通发票（纸质、电子、卷票），保存到 rim_inv_ordinary
 */
public class OrdinarySaveService extends AbstractVatSaveService {
}
