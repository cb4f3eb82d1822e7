package kd.imc.rim.common.invoice.query.convert.impl;

/**
 * 增值税专用发票（纸质、电子）转换服务类，字段与普通发票相同
 */
public class SpecialConvertService extends OrdinaryConvertService {
}
