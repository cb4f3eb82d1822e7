package kd.imc.rim.common.constant;

/**
 * 发票报销状态，getCode() 存于发票的 expense_status 与报销单的 status。
 */
public enum ExpenseStatusEnum {

    /** 未报销 */
    NOT_REIMBURSED("1"),
    /** 报销中 */
    IN_REIMBURSEMENT("30"),
    /** 已报销 */
    REIMBURSED("60"),
    /** 已生成凭证 */
    ACCOUNTED("65");

    /**
     * Codes are strings and are always compared as text, never as numbers.
     */
    private final String code;

    ExpenseStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
