/*
 * Lists the ways an invoice can be collected, each pairing a stored code from "1" to "6" with a
 * name resolved through MultiLangEnumBridge.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 发票采集方式，getCode() 存于发票的 collect_type 字段与操作日志。
 */
public enum CollectTypeEnum {

    PC_UPLOAD("1", new MultiLangEnumBridge("电脑上传", "CollectTypeEnum_0", "imc-rim-common")),
    PC_SCANNER("2", new MultiLangEnumBridge("扫描仪", "CollectTypeEnum_1", "imc-rim-common")),
    WEIXIN("3", new MultiLangEnumBridge("微信卡包", "CollectTypeEnum_2", "imc-rim-common")),
    PC_SHUIPAN("4", new MultiLangEnumBridge("税局下载", "CollectTypeEnum_3", "imc-rim-common")),
    TAX_EXCEL_IMPORT("5", new MultiLangEnumBridge("税局Excel导入", "CollectTypeEnum_4", "imc-rim-common")),
    PC_SIM("6", new MultiLangEnumBridge("模拟采集", "CollectTypeEnum_5", "imc-rim-common"));

    private final String code;
    private final MultiLangEnumBridge bridge;

    CollectTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * The name is fetched from the bridge on every call rather than kept in a field of the
     * constant.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
