/*
 * Maps each Holytax invoice type code (fplx) to its awsType code through a linear lookup over the
 * constants, so an unmatched code gives an empty string instead of null.
 */
package kd.imc.rim.common.constant;

/**
 * 航天信息通道的发票类型代码（fplx）与发票类型编码（awsType）的对应。
 */
public enum HolytaxInvoiceTypeEnum {

    SPECIAL_PAPER("01", "4"),
    MOTOR_INVOICE("03", "12"),
    ORDINARY_PAPER("04", "3"),
    SPECIAL_ELECTRON("08", "2"),
    ORDINARY_ELECTRON("10", "1"),
    ORDINARY_ROLL("11", "5"),
    TOLL_ELECTRON("14", "15"),
    USEDCAR_INVOICE("15", "13"),
    HGJKS("17", "21"),
    ELECTRIC_SPECIAL("81", "27"),
    ELECTRIC_ORDINARY("82", "26");

    private final String holytaxType;
    private final String awsType;

    HolytaxInvoiceTypeEnum(String holytaxType, String awsType) {
        this.holytaxType = holytaxType;
        this.awsType = awsType;
    }

    /**
     * The awsType of a Holytax type code, or "" for an unknown or null code.
     */
    public static String getAwsTypeByHolytaxType(String holytaxType) {
        // Checks the constants in declaration order and returns the first match. The stored code's
        // equals is the one called, so a null argument matches nothing and gives "". For example,
        // "08" returns "2".
        for (HolytaxInvoiceTypeEnum typeEnum : values()) {
            if (typeEnum.holytaxType.equals(holytaxType)) {
                return typeEnum.awsType;
            }
        }
        return "";
    }
}
