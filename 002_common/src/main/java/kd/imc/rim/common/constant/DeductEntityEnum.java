/*
 * Maps invoice-type code strings to entry-entity identifiers and to display names that are
 * resolved per language. getDeductEntityEnum looks a constant up by code and falls back to
 * ORDINARY_ELECTRON when nothing matches. getCodeByName goes the other way, from an entry-entity
 * identifier back to its code.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * Each code is paired with an entry-entity identifier built as "entryentity" plus that same code,
 * e.g. "12" with "entryentity12", so either value leads back to the other.
 */
public enum DeductEntityEnum {
    SPECIAL_ELECTRON("2", "entryentity2",
            new MultiLangEnumBridge("增值税电子专用发票", "DeductEntityEnum_0", "imc-rim-common")),
    SPECIAL_PAPER("4", "entryentity4",
            new MultiLangEnumBridge("增值税专用纸质发票", "DeductEntityEnum_1", "imc-rim-common")),
    MOTOR_INVOICE("12", "entryentity12",
            new MultiLangEnumBridge("机动车发票", "DeductEntityEnum_2", "imc-rim-common")),
    TOLL_ELECTRON("15", "entryentity15",
            new MultiLangEnumBridge("电子通行费发票", "DeductEntityEnum_3", "imc-rim-common")),
    ORDINARY_ELECTRON("1", "entryentity1",
            new MultiLangEnumBridge("增值税电子发票", "DeductEntityEnum_4", "imc-rim-common")),
    ELECTRON_ORDINARY("26", "entryentity26",
            new MultiLangEnumBridge("数电票（普通发票）", "DeductEntityEnum_5", "imc-rim-common")),
    TRAIN_INVOICE("9", "entryentity9",
            new MultiLangEnumBridge("火车票", "DeductEntityEnum_6", "imc-rim-common")),
    AIR_INVOICE("10", "entryentity10",
            new MultiLangEnumBridge("飞机票", "DeductEntityEnum_7", "imc-rim-common")),
    TRANSPORT_INVOICE("16", "entryentity16",
            new MultiLangEnumBridge("客运票", "DeductEntityEnum_8", "imc-rim-common")),
    BOAT_INVOICE("20", "entryentity20",
            new MultiLangEnumBridge("轮船票", "DeductEntityEnum_9", "imc-rim-common")),
    CUSTOM_INVOICE("21", "entryentity21",
            new MultiLangEnumBridge("海关缴款书", "DeductEntityEnum_10", "imc-rim-common")),
    ELECTRIC_INVOICE("27", "entryentity27",
            new MultiLangEnumBridge("数电专票", "DeductEntityEnum_11", "imc-rim-common")),
    AIR_ELE_INVOICE("28", "entryentity28",
            new MultiLangEnumBridge("数电票（航空运输电子客票行程单）", "DeductEntityEnum_12", "imc-rim-common")),
    /**
     * This constant loads its text under the key InputInvoiceTypeEnum_6 rather than the
     * DeductEntityEnum_ series, so editing that series does not change its display name.
     */
    TRAIN_ELE_INVOICE("29", "entryentity29",
            new MultiLangEnumBridge("数电票（铁路电子客票)", "InputInvoiceTypeEnum_6", "imc-rim-common"));

    private String code;
    private String name;
    private MultiLangEnumBridge bridge;

    DeductEntityEnum(String code, String name, MultiLangEnumBridge bridge) {
        this.code = code;
        this.name = name;
        this.bridge = bridge;
    }

    /**
     * Scans the constants in order and returns the first one whose code is equal. An unknown or
     * null code, such as "99", yields ORDINARY_ELECTRON rather than null. Callers therefore cannot
     * tell a miss apart from a real "1".
     */
    public static DeductEntityEnum getDeductEntityEnum(String code) {
        for (DeductEntityEnum deductEntityEnum : DeductEntityEnum.values()) {
            if (deductEntityEnum.getCode().equals(code)) {
                return deductEntityEnum;
            }
        }
        return ORDINARY_ELECTRON;
    }

    /**
     * Matches on the entry-entity identifier, not on the display text: "entryentity27" gives "27".
     * A null or unknown identifier gives an empty string.
     */
    public static String getCodeByName(String name) {
        for (DeductEntityEnum deductEntityEnum : DeductEntityEnum.values()) {
            if (deductEntityEnum.getName().equals(name)) {
                return deductEntityEnum.getCode();
            }
        }
        return "";
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Resolved through the bridge on each call, so the text follows the language in effect at call
     * time.
     */
    public String getInvoiceTypeName() {
        return bridge.loadKDString();
    }
}
