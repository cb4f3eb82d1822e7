/*
 * Names the invoice types that appear in the deduction statistics, keyed by the awsType code held
 * as a string. Callers pass a type code to getNameByType and get the localized label back, with ""
 * standing for any type outside the table.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 抵扣统计表中的发票类型（按发票类型编码 awsType 区分）。
 */
public enum DeductInvoiceTypeEnum {

    SPECIAL_ELECTRON("2", new MultiLangEnumBridge("增值税电子专用发票", "DeductInvoiceTypeEnum_0", "imc-rim-common")),
    SPECIAL_PAPER("4", new MultiLangEnumBridge("增值税专用发票", "DeductInvoiceTypeEnum_1", "imc-rim-common")),
    MOTOR_INVOICE("12", new MultiLangEnumBridge("机动车销售统一发票", "DeductInvoiceTypeEnum_2", "imc-rim-common")),
    TOLL_ELECTRON("15", new MultiLangEnumBridge("通行费电子发票", "DeductInvoiceTypeEnum_3", "imc-rim-common")),
    HGJKS("21", new MultiLangEnumBridge("海关进口增值税专用缴款书", "DeductInvoiceTypeEnum_4", "imc-rim-common")),
    ELECTRIC_SPECIAL("27", new MultiLangEnumBridge("数电票（增值税专用发票）", "DeductInvoiceTypeEnum_5", "imc-rim-common")),
    AIR_ELE_INVOICE("28", new MultiLangEnumBridge("数电票（航空运输电子客票行程单）", "DeductInvoiceTypeEnum_6", "imc-rim-common")),
    TRAIN_ELE_INVOICE("29", new MultiLangEnumBridge("数电票（铁路电子客票）", "DeductInvoiceTypeEnum_7", "imc-rim-common")),
    WITHHOLDING("47", new MultiLangEnumBridge("代扣代缴完税凭证", "DeductInvoiceTypeEnum_8", "imc-rim-common"));

    private final String type;
    private final MultiLangEnumBridge bridge;

    DeductInvoiceTypeEnum(String type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    /**
     * Localized name of the type, or "" when the type is not one of the statistics types.
     */
    public static String getNameByType(String type) {
        // The loop scans all nine constants and calls equals on each constant's own code, so a
        // null argument matches nothing and ends with "". For example, "21" returns the customs
        // payment book label, while "3" returns "".
        for (DeductInvoiceTypeEnum typeEnum : values()) {
            if (typeEnum.type.equals(type)) {
                return typeEnum.bridge.loadKDString();
            }
        }
        return "";
    }
}
