/*
 * Maps an rpa special-type mark to a SpecialTypeMarkEnum code through one fixed switch, with no
 * configurable overrides.
 */
package kd.imc.rim.common.utils;

import kd.imc.rim.common.constant.SpecialTypeMarkEnum;

public class RpaConvertUtil {

    /**
     * 发票特殊标识和rpa的对应
     *
     * @param specialTypeMark rpa特殊标识
     */
    public static String convertSpecialTypeMark(String specialTypeMark) {
        // Blank input, including null, gives an empty string, unlike
        // LqConvertUtil.converSpecialTypeMark, which returns an empty input as is.
        if (StringUtils.isBlank(specialTypeMark)) {
            return "";
        }
        // Codes 01 to 22, 32, 51 and 52 are mapped; anything else, such as "31", gives an empty
        // string.
        switch (specialTypeMark) {
            case "01":
                return SpecialTypeMarkEnum.REFINED_OIL.getCode();//成品油
            // Codes here are not aligned with the Lq tables: "02" gives RARE_EARTH_ELEMENTS here,
            // while agricultural purchase uses "16".
            case "02":
                return SpecialTypeMarkEnum.RARE_EARTH_ELEMENTS.getCode();//稀土产品
            case "03":
                return SpecialTypeMarkEnum.CONSTRUCTION_SERVICE.getCode();//建筑服务
            case "04":
                return SpecialTypeMarkEnum.FREIGHT_SERVICE.getCode();//货物运输服务
            case "05":
                return SpecialTypeMarkEnum.REAL_ESTATE_SALES_SERVICE.getCode();//销售不动产
            case "06":
                return SpecialTypeMarkEnum.REAL_ESTATE_MANAGEMENT_LEASING_SERVICE.getCode();//经营租赁不动产
            case "07":
                return SpecialTypeMarkEnum.VEHICLE_AND_VESSEL_TAX_COLLECTION.getCode();//代收车船税
            case "08":
                return SpecialTypeMarkEnum.TOLL_FEE.getCode();//通行费电子发票
            case "09":
                return SpecialTypeMarkEnum.PASSENGER_TRANSPORTATION_SERVICE.getCode();//旅客运输服务
            case "10":
                return SpecialTypeMarkEnum.INPATIENT_MEDICAL_SERVICE.getCode();//住院费用发票
            case "11":
                return SpecialTypeMarkEnum.OUTPATIENT_MEDICAL_SERVICE.getCode();//门诊费用发票
            case "12":
                return SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode();//销售自产农产品
            case "13":
                return SpecialTypeMarkEnum.TRACTOR_AND_COMBINE_HARVESTER.getCode();//农机产品
            case "14":
                return SpecialTypeMarkEnum.MOTOR_VEHICLE.getCode();//机动车辆
            case "15":
                return SpecialTypeMarkEnum.USERED_CAR.getCode();//二手车
            case "16":
                return SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode();//农产品收购
            case "17":
                return SpecialTypeMarkEnum.PHOTOVOLTAIC_ACQUISITION.getCode();//光伏收购
            case "18":
                return SpecialTypeMarkEnum.CIGARETTE.getCode();//卷烟
            case "19":
                return SpecialTypeMarkEnum.EXPORT.getCode();//出口
            case "20":
                return SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode();//农产品
            case "21":
                return SpecialTypeMarkEnum.TRAIN_ELETRIC.getCode();//铁路电子客票
            case "22":
                return SpecialTypeMarkEnum.AIR_ELETRIC.getCode();//航空运输电子客票行程单
            case "32":
                return SpecialTypeMarkEnum.ELE_CIGARETTE.getCode();//电子烟
            case "51":
                return SpecialTypeMarkEnum.NORMAL_ISSUANCE.getCode();//正常开具
            case "52":
                return SpecialTypeMarkEnum.REVERSE_ISSUANCE.getCode();//反向开具
            default:
                return "";
        }
    }
}
