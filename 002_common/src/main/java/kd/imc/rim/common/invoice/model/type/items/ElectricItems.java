package kd.imc.rim.common.invoice.model.type.items;

/**
 * 数电票明细，字段与专票明细相同
 */
public class ElectricItems extends SpecialItems {
}
