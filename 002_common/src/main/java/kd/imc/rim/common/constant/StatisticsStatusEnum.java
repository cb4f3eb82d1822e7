/*
 * Status codes of the deduction statistics table, held as the strings "0" to "3" that getCode
 * returns.
 */
package kd.imc.rim.common.constant;

/**
 * 抵扣统计表状态（createTjbbStatus）
 */
public enum StatisticsStatusEnum {

    /** 未创建 */
    UN_CREATE("0"),
    /** 预创建：当期尚未结束，不可确认 */
    PRE_CREATED("1"),
    /** 已创建待确认 */
    CREATED_CONFIRM("2"),
    /** 已确认 */
    CONFIRMED("3");

    private final String code;

    StatisticsStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
