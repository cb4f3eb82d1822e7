package kd.imc.rim.common.constant;

import java.util.Arrays;

/**
 * 报销相关常量
 */
public class ExpenseConstant {

    /**
     * Statuses of an invoice that is held by an expense bill: in reimbursement, reimbursed or
     * accounted.
     */
    public static String[] getUsedStatus() {
        // A new array is built on every call, so a caller that changes it does not affect other
        // callers.
        return new String[]{ExpenseStatusEnum.IN_REIMBURSEMENT.getCode(), ExpenseStatusEnum.REIMBURSED.getCode(),
                ExpenseStatusEnum.ACCOUNTED.getCode()};
    }

    /**
     * Whether an expense status (String or number) is one of the used statuses; a null or blank
     * status is not used.
     */
    public static Boolean isUsed(Object expenseStatus) {
        if (expenseStatus == null) {
            return Boolean.FALSE;
        }
        // The status is compared as trimmed text. For example, the number 30, " 30" and "30" all
        // count as used.
        return Arrays.asList(getUsedStatus()).contains(expenseStatus.toString().trim());
    }
}
