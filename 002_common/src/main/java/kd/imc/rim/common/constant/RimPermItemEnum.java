/*
 * Lists the receipt application's permission items, each pairing a permission item id with a
 * multilingual display name.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * 收票应用的权限项
 */
public enum RimPermItemEnum {

    /** 下载发票 */
    BTN_DOWNLOAD(PermItemConst.rim_download_invoice,
            new MultiLangEnumBridge("下载发票", "RimPermItemEnum_0", "imc-rim-common"));

    private final String permItemId;
    private final MultiLangEnumBridge bridge;

    RimPermItemEnum(String permItemId, MultiLangEnumBridge bridge) {
        this.permItemId = permItemId;
        this.bridge = bridge;
    }

    public String getPermItemId() {
        return permItemId;
    }

    /**
     * The name is resolved through the bridge on every call rather than stored once as text.
     */
    public String getName() {
        return bridge.loadKDString();
    }
}
