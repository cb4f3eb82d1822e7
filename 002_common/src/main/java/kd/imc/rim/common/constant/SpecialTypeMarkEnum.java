/*
 * Enumerates special invoice type marks, pairing a string code from "1" to "28" with a localized
 * display name held in a MultiLangEnumBridge. getCode gives the code that is compared and stored,
 * and getName asks the bridge for the display text. There is no lookup by code here, so callers
 * match a code by scanning values() and comparing getCode.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.model.MultiLangEnumBridge;

public enum SpecialTypeMarkEnum {

    /**
     * Codes are strings unrelated to ordinal(): REFINED_OIL has ordinal 0 but code "1". Compare
     * getCode() rather than relying on declaration order.
     */
    REFINED_OIL("1",new MultiLangEnumBridge("成品油发票","SpecialTypeMarkEnum_0","imc-rim-common")),

    RARE_EARTH_ELEMENTS("2",new MultiLangEnumBridge("稀土发票","SpecialTypeMarkEnum_1","imc-rim-common")),

    MOTOR_VEHICLE("3",new MultiLangEnumBridge("机动车发票","SpecialTypeMarkEnum_2","imc-rim-common")),

    AGRICULTURAL_PRODUCTS_PURCHASE("4",new MultiLangEnumBridge("农产品收购发票","SpecialTypeMarkEnum_3","imc-rim-common")),

    NAPHTHA("5",new MultiLangEnumBridge("石脑油发票","SpecialTypeMarkEnum_4","imc-rim-common")),

    CIGARETTE("6",new MultiLangEnumBridge("卷烟发票","SpecialTypeMarkEnum_5","imc-rim-common")),

    CONSTRUCTION_SERVICE("7",new MultiLangEnumBridge("建筑服务发票","SpecialTypeMarkEnum_6","imc-rim-common")),

    FREIGHT_SERVICE("8",new MultiLangEnumBridge("货物运输服务发票","SpecialTypeMarkEnum_7","imc-rim-common")),

    REAL_ESTATE_SALES_SERVICE("9",new MultiLangEnumBridge("不动产销售服务发票","SpecialTypeMarkEnum_8","imc-rim-common")),

    REAL_ESTATE_MANAGEMENT_LEASING_SERVICE("10",new MultiLangEnumBridge("不动产经营租赁服务","SpecialTypeMarkEnum_9","imc-rim-common")),

    VEHICLE_AND_VESSEL_TAX_COLLECTION("11",new MultiLangEnumBridge("代收车船税发票","SpecialTypeMarkEnum_10","imc-rim-common")),

    PASSENGER_TRANSPORTATION_SERVICE("12",new MultiLangEnumBridge("旅客运输服务发票","SpecialTypeMarkEnum_11","imc-rim-common")),

    SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES("13",new MultiLangEnumBridge("自产农产品销售发票","SpecialTypeMarkEnum_12","imc-rim-common")),

    TOLL_FEE("14",new MultiLangEnumBridge("通行费发票","SpecialTypeMarkEnum_13","imc-rim-common")),

    INPATIENT_MEDICAL_SERVICE("15",new MultiLangEnumBridge("医疗服务（住院）发票","SpecialTypeMarkEnum_14","imc-rim-common")),

    OUTPATIENT_MEDICAL_SERVICE("16",new MultiLangEnumBridge("医疗服务（门诊）发票","SpecialTypeMarkEnum_15","imc-rim-common")),

    TRACTOR_AND_COMBINE_HARVESTER("17",new MultiLangEnumBridge("拖拉机和联合收割机发票","SpecialTypeMarkEnum_16","imc-rim-common")),

    USERED_CAR("18",new MultiLangEnumBridge("二手车发票","SpecialTypeMarkEnum_17","imc-rim-common")),

    PHOTOVOLTAIC_ACQUISITION("19",new MultiLangEnumBridge("光伏收购发票","SpecialTypeMarkEnum_18","imc-rim-common")),

    EXPORT("20",new MultiLangEnumBridge("出口发票","SpecialTypeMarkEnum_19","imc-rim-common")),

    AGRICULTURAL_PRODUCTS("21",new MultiLangEnumBridge("农产品发票","SpecialTypeMarkEnum_20","imc-rim-common")),

    RARE_EARTH_MINERAL_PRODUCTS("22",new MultiLangEnumBridge("稀土矿产品发票","SpecialTypeMarkEnum_21","imc-rim-common")),

    RARE_EARTH_PRODUCTS("23",new MultiLangEnumBridge("稀土产成品发票","SpecialTypeMarkEnum_22","imc-rim-common")),

    TRAIN_ELETRIC("24",new MultiLangEnumBridge("铁路电子客票","SpecialTypeMarkEnum_23","imc-rim-common")),

    AIR_ELETRIC("25",new MultiLangEnumBridge("航空运输电子客票行程单","SpecialTypeMarkEnum_24","imc-rim-common")),

    ELE_CIGARETTE("26",new MultiLangEnumBridge("电子烟","SpecialTypeMarkEnum_25","imc-rim-common")),

    /**
     * Codes "27" and "28" mark how an invoice was issued rather than a category of goods or
     * service.
     */
    NORMAL_ISSUANCE("27",new MultiLangEnumBridge("正常开具","SpecialTypeMarkEnum_26","imc-rim-common")),

    REVERSE_ISSUANCE("28",new MultiLangEnumBridge("反向开具","SpecialTypeMarkEnum_27","imc-rim-common"));

    /**
     * Code is fixed at construction and unique across all constants listed.
     */
    private String code;

    /**
     * The bridge carries the default Chinese text, a resource key and the resource project name.
     */
    private MultiLangEnumBridge bridge;
    SpecialTypeMarkEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge=bridge;
    }

    public String getCode() {
        return code;
    }

    public String getName(){
        // The name is produced by the bridge on each call instead of being kept as a fixed string,
        // so no translated text is stored in the enum itself.
        return bridge.loadKDString();
    }

}
