/*
 * Defines result codes, each paired with a message that is resolved per language, for reporting
 * the outcome of an operation. getCode supplies the code string and getName loads the localized
 * message. This enum has no lookup from a code back to a constant.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * Codes are strings of four or five characters, some with leading zeros such as "0000" and "0201".
 * They must be compared as strings, because parsing "0201" to a number would give 201.
 */
public enum ErrorType {

    SUCCESS("0000", new MultiLangEnumBridge("成功", "ErrorType_0", "imc-rim-common")),
    FAIL("9999", new MultiLangEnumBridge("失败", "ErrorType_1", "imc-rim-common")),
    PARAM_NULL("2001", new MultiLangEnumBridge("参数为空", "ErrorType_2", "imc-rim-common")),
    PARAM_ERROR("2002", new MultiLangEnumBridge("参数错误", "ErrorType_3", "imc-rim-common")),
    ALL_REPEAT("3002", new MultiLangEnumBridge("全部重复报销", "ErrorType_4", "imc-rim-common")),
    PART_REPEAT("3003", new MultiLangEnumBridge("部分重复报销", "ErrorType_5", "imc-rim-common")),
    NO_ACCESS("3004",
            new MultiLangEnumBridge("当前组织没有发票云收票特性分组许可，请联系管理员", "ErrorType_6", "imc-rim-common")),
    TAX_NO_NULL("0201",
            new MultiLangEnumBridge("当前组织未配置税号，请在发票云-基础资料-企业管理中配置", "ErrorType_7", "imc-rim-common")),
    NEED_LOGIN("99711", new MultiLangEnumBridge("需要手工登录", "ErrorType_8", "imc-rim-common")),
    ALl_E_LOGIN_FAIL("99712", new MultiLangEnumBridge("登录失败", "ErrorType_9", "imc-rim-common")),
    ALL_E_CLIENT_SHUTDOWN("1000", new MultiLangEnumBridge("发票智慧管家客户端未启动，请启动客户端", "ErrorType_10", "imc-rim-common")),
    ALL_E_TOKEN_FAIL("1300", new MultiLangEnumBridge("token已经失效", "ErrorType_11", "imc-rim-common")),
    /**
     * This is a separate constant from TAX_NO_NULL. Its code is 3201 and its message differs, so
     * the two cannot be swapped for one another.
     */
    TAXNO_NULL("3201", new MultiLangEnumBridge("税号为空", "ErrorType_20", "imc-rim-common")),
    DKTYPE_NULL("3202", new MultiLangEnumBridge("税号对应的收票通道为空", "ErrorType_21", "imc-rim-common")),
    STATUS_HANDLING("6910", new MultiLangEnumBridge("异步任务处理中，请稍后再查询", "ErrorType_12", "imc-rim-common")),
    STATUS_TIMEOUT("6004", new MultiLangEnumBridge("接口连接超时", "ErrorType_13", "imc-rim-common")),
    /**
     * This constant and LQ_SERVICE_ERROR_6099 share the message key ErrorType_22 but carry the
     * codes 69500 and 6099. A check for this failure must test both codes.
     */
    LQ_SERVICE_ERROR("69500", new MultiLangEnumBridge("服务接入异常，请联系管理员", "ErrorType_22", "imc-rim-common")),
    LQ_SERVICE_ERROR_6099("6099", new MultiLangEnumBridge("服务接入异常，请联系管理员", "ErrorType_22", "imc-rim-common")),
    LQ_NONSUPPORT("3104", new MultiLangEnumBridge("乐企不支持此功能", "ErrorType_14", "imc-rim-common")),
    /**
     * This constant has the same message text as ETAX_HANDLING but a different code and key, 1307
     * against 1309. Both signal a task that is still running.
     */
    ETAX_HANDLING_1("1307", new MultiLangEnumBridge("任务处理中，请稍后再试", "ErrorType_1307", "imc-rim-common")),
    ETAX_HANDLING("1309", new MultiLangEnumBridge("任务处理中，请稍后再试", "ErrorType_1309", "imc-rim-common")),
    DOWN_HEAD_NOT_SUPPORT("3203", new MultiLangEnumBridge("暂不支持该通道的表头下载申请", "ErrorType_3203", "imc-rim-common")),
    DKDJ_NONSUPPORT("3105", new MultiLangEnumBridge("不支持代扣代缴完税凭证勾选操作", "ErrorType_15", "imc-rim-common")),
    AGRIC_HANDLE_NONSUPPORT("3106", new MultiLangEnumBridge("该组织不支持农产品处理操作", "ErrorType_17", "imc-rim-common")),
    AGRIC_DOWN_NONSUPPORT("3107", new MultiLangEnumBridge("该组织不支持待处理农产品发票下载操作", "ErrorType_18", "imc-rim-common")),
    REPEAT_SAVE_INVOICE("3111", new MultiLangEnumBridge("同一发票不能并发入库", "ErrorType_16", "imc-rim-common"));

    private String code;
    private MultiLangEnumBridge bridge;

    ErrorType(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the localized message, not the constant's identifier. For that identifier, use
     * Enum.name().
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
