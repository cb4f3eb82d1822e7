/*
 * Maps each supported invoice kind to a Long type code, a display name, a model class and a short
 * string type (awsType), and converts between those codes and three string code spaces: awsType
 * strings, ruiqi type codes and two-digit Lq codes. Lookups either scan the constants in
 * declaration order or run a hand-written if/switch chain, so a new constant must also be added to
 * getEntity, getAwsType(Object), getInvoiceTypeByAwsType and whichever category predicates and
 * arrays apply. The predicates and array builders keep no state, and each array method builds a
 * new array on every call. Only getInvoiceTypeFormBaseData reaches outside, reading enabled rows
 * from the cached bd_invoicetype base data to override display names.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.model.type.AirEleInvoice;
import kd.imc.rim.common.invoice.model.type.AirInvoice;
import kd.imc.rim.common.invoice.model.type.CustomInvoice;
import kd.imc.rim.common.invoice.model.type.ElectricInvoice;
import kd.imc.rim.common.invoice.model.type.FinancialInvoice;
import kd.imc.rim.common.invoice.model.type.GeneralInvoice;
import kd.imc.rim.common.invoice.model.type.MotorInvoice;
import kd.imc.rim.common.invoice.model.type.OrdinaryInvoice;
import kd.imc.rim.common.invoice.model.type.OtherInvoice;
import kd.imc.rim.common.invoice.model.type.OverSeaInvoice;
import kd.imc.rim.common.invoice.model.type.QuotaInvoice;
import kd.imc.rim.common.invoice.model.type.SpecialInvoice;
import kd.imc.rim.common.invoice.model.type.TaxProofInvoice;
import kd.imc.rim.common.invoice.model.type.TaxiInvoice;
import kd.imc.rim.common.invoice.model.type.TollInvoice;
import kd.imc.rim.common.invoice.model.type.TrainEleInvoice;
import kd.imc.rim.common.invoice.model.type.TrainInvoice;
import kd.imc.rim.common.invoice.model.type.TrainRefundInvoice;
import kd.imc.rim.common.invoice.model.type.TransportInvoice;
import kd.imc.rim.common.invoice.model.type.UsedCarInvoice;
import kd.imc.rim.common.invoice.model.type.WithholdInvoice;
import kd.imc.rim.common.invoice.model.type.items.AirEleItems;
import kd.imc.rim.common.invoice.model.type.items.AirItems;
import kd.imc.rim.common.invoice.model.type.items.CustomItems;
import kd.imc.rim.common.invoice.model.type.items.ElectricItems;
import kd.imc.rim.common.invoice.model.type.items.FinancialItems;
import kd.imc.rim.common.invoice.model.type.items.OrdinaryItems;
import kd.imc.rim.common.invoice.model.type.items.OverSeaItems;
import kd.imc.rim.common.invoice.model.type.items.SpecialItems;
import kd.imc.rim.common.invoice.model.type.items.TollItems;
import kd.imc.rim.common.model.MultiLangEnumBridge;

/**
 * Every constant has its own code and its own awsType, so getInvoiceType, getClazzByCode and
 * getInvoiceTypeByAwsType resolve a value to one constant; if two constants shared a code, the
 * values() scans would always return the one declared first.
 */
public enum InputInvoiceTypeEnum {
    /**
     * ALL_INVOICE has code 0L, no model class and an empty awsType. The 0L fallbacks resolve to
     * it, so getInvoiceType("") returns it, getClazzByCode(0L) returns null and getEntity(0L)
     * returns "rim_invoice" instead of a per-type entity.
     */
    ALL_INVOICE(0L, new MultiLangEnumBridge("全部", "InputInvoiceTypeEnum_0", "imc-rim-common"), null, ""),
    ORDINARY_ELECTRON(961634333825754112L, new MultiLangEnumBridge("电子普通发票", "InputInvoiceTypeEnum_1", "imc-rim-common"), OrdinaryInvoice.class, "1"),
    SPECIAL_ELECTRON(961639304377984000L, new MultiLangEnumBridge("电子专用发票", "InputInvoiceTypeEnum_2", "imc-rim-common"), SpecialInvoice.class, "2"),
    /**
     * ELECTRIC_ORDINARY and ELECTRIC_SPECIAL share the ElectricInvoice model class, the
     * "rim_inv_electric" entity and ElectricItems, so code that must tell them apart has to
     * compare the code or awsType, not the class.
     */
    ELECTRIC_ORDINARY(1376129501813207040L, new MultiLangEnumBridge("数电票（普通发票）", "InputInvoiceTypeEnum_3", "imc-rim-common"), ElectricInvoice.class, "26"),
    ELECTRIC_SPECIAL(1376129725579325440L, new MultiLangEnumBridge("数电票（增值税专用发票）", "InputInvoiceTypeEnum_4", "imc-rim-common"), ElectricInvoice.class, "27"),
    /**
     * AIR_ELE_INVOICE and TRAIN_ELE_INVOICE appear together in every predicate and type array
     * here. They differ in model class, entity name and Lq code, and only AIR_ELE_INVOICE has an
     * item class in getItemClazzByCode.
     */
    AIR_ELE_INVOICE(1715266493832248320L, new MultiLangEnumBridge("数电票（航空运输电子客票)", "InputInvoiceTypeEnum_5", "imc-rim-common"), AirEleInvoice.class, "28"),
    TRAIN_ELE_INVOICE(1715267177252499456L, new MultiLangEnumBridge("数电票（铁路电子客票)", "InputInvoiceTypeEnum_6", "imc-rim-common"), TrainEleInvoice.class, "29"),
    /**
     * The paper, electronic and roll ordinary invoices all use OrdinaryInvoice, and both special
     * invoices use SpecialInvoice, so getClazzByCode cannot be reversed to find the exact
     * constant.
     */
    ORDINARY_PAPER(961639799666521088L, new MultiLangEnumBridge("纸质普通发票", "InputInvoiceTypeEnum_7", "imc-rim-common"), OrdinaryInvoice.class, "3"),
    SPECIAL_PAPER(961640097369875456L, new MultiLangEnumBridge("纸质专用发票", "InputInvoiceTypeEnum_8", "imc-rim-common"), SpecialInvoice.class, "4"),
    ORDINARY_ROLL(961640365939504128L, new MultiLangEnumBridge("普通纸质卷票", "InputInvoiceTypeEnum_9", "imc-rim-common"), OrdinaryInvoice.class, "5"),
    TOLL_ELECTRON(961642468384760832L, new MultiLangEnumBridge("通行费电子发票", "InputInvoiceTypeEnum_10", "imc-rim-common"), TollInvoice.class, "15"),
    GENERAL_PAPER(961640584051745792L, new MultiLangEnumBridge("通用机打纸质发票", "InputInvoiceTypeEnum_11", "imc-rim-common"), GeneralInvoice.class, "7"),
    GENERAL_ELECTRON(1064297140039193600L, new MultiLangEnumBridge("通用机打电子发票", "InputInvoiceTypeEnum_12", "imc-rim-common"), GeneralInvoice.class, "23"),
    MOTOR_INVOICE(961641829533496320L, new MultiLangEnumBridge("机动车销售发票", "InputInvoiceTypeEnum_13", "imc-rim-common"), MotorInvoice.class, "12"),
    USEDCAR_INVOICE(961641980209718272L, new MultiLangEnumBridge("二手车销售发票", "InputInvoiceTypeEnum_14", "imc-rim-common"), UsedCarInvoice.class, "13"),
    TRAIN_INVOICE(961640926684439552L, new MultiLangEnumBridge("火车/高铁票", "InputInvoiceTypeEnum_15", "imc-rim-common"), TrainInvoice.class, "9"),
    AIR_INVOICE(961641064953820160L, new MultiLangEnumBridge("飞机行程单", "InputInvoiceTypeEnum_16", "imc-rim-common"), AirInvoice.class, "10"),
    TRANSPORT_INVOICE(961642651029877760L, new MultiLangEnumBridge("公路汽车票", "InputInvoiceTypeEnum_17", "imc-rim-common"), TransportInvoice.class, "16"),
    /**
     * BOAT_INVOICE reuses TransportInvoice and the "rim_inv_transport" entity of
     * TRANSPORT_INVOICE; only its code and its awsType "20" differ.
     */
    BOAT_INVOICE(961642939052733440L,new MultiLangEnumBridge("轮船票", "InputInvoiceTypeEnum_18", "imc-rim-common"), TransportInvoice.class, "20"),
    TAXI_INVOICE(961640786812744704L, new MultiLangEnumBridge("出租车票", "InputInvoiceTypeEnum_19", "imc-rim-common"), TaxiInvoice.class, "8"),
    QUOTA_INVOICE(961642274356212736L, new MultiLangEnumBridge("定额发票", "InputInvoiceTypeEnum_20", "imc-rim-common"), QuotaInvoice.class, "14"),
    /**
     * ROAD_BRIDGE is stored like the two general machine-printed types: GeneralInvoice class and
     * "rim_inv_general" entity.
     */
    ROAD_BRIDGE(961642798694589440L, new MultiLangEnumBridge("过路桥费发票", "InputInvoiceTypeEnum_21", "imc-rim-common"), GeneralInvoice.class, "17"),
    TAX_PROOF(1153677132925255680L, new MultiLangEnumBridge("完税证明", "InputInvoiceTypeEnum_22", "imc-rim-common"), TaxProofInvoice.class, "19"),
    HGJKS(961643098478273536L, new MultiLangEnumBridge("海关缴款书", "InputInvoiceTypeEnum_23", "imc-rim-common"), CustomInvoice.class, "21"),
    TRAIN_REFUND(1289853151331127296L, new MultiLangEnumBridge("火车票退票凭证", "InputInvoiceTypeEnum_24", "imc-rim-common"), TrainRefundInvoice.class, "24"),
    FINANCIAL_INVOICE(1289853364628262912L, new MultiLangEnumBridge("财政电子票据", "InputInvoiceTypeEnum_25", "imc-rim-common"), FinancialInvoice.class, "25"),
    OVERSEA_INVOICE(1508663424216008704L, new MultiLangEnumBridge("海外发票", "InputInvoiceTypeEnum_26", "imc-rim-common"), OverSeaInvoice.class, "30"),
    /**
     * WITHHOLDING counts as deductible in canDeduction and the three deduction lists, but is
     * absent from getVatDeductionTypes and from both the paper and the electronic groupings.
     */
    WITHHOLDING(1976201167029761024L,new MultiLangEnumBridge("增值税代扣代缴完税凭证", "InputInvoiceTypeEnum_28", "imc-rim-common"), WithholdInvoice.class, "47"),
    /**
     * OTHER_INVOICE is also the default result of getInvoiceTypeByRuiqiType, so any unrecognised
     * non-empty ruiqi code is filed here rather than falling back to 0L.
     */
    OTHER_INVOICE(961641254855173120L, new MultiLangEnumBridge("其他票", "InputInvoiceTypeEnum_27", "imc-rim-common"), OtherInvoice.class, "11");

	/**
	 * Source of the display name; getName asks it for the text on every call instead of keeping a
	 * resolved string.
	 */
	private MultiLangEnumBridge bridge = null;

    /**
     * Key compared by every code-based lookup and predicate below, always through equals, so a
     * null argument matches nothing and yields the method's "not found" value.
     */
    private Long code;
    private String name;
    /**
     * Model class for the invoice kind; it is null only for ALL_INVOICE.
     */
    private Class entityClazz;
    /**
     * Distinct for each constant and empty only for ALL_INVOICE; getAwsType(Object) and
     * getInvoiceTypeByAwsType translate between this value and the code.
     */
    private String awsType;

    /**
     * Stores the four values as given; the class argument may be null, as for ALL_INVOICE.
     */
    InputInvoiceTypeEnum(Long code, MultiLangEnumBridge bridge, Class entityClazz, String awsType) {
        this.code = code;
        this.bridge = bridge;
        this.entityClazz = entityClazz;
        this.awsType = awsType;
    }

    /**
     * Text is produced by the bridge at call time rather than fixed when the enum loads;
     * getInvoiceTypeFormBaseData uses it as the fallback when base data has no name.
     */
    public String getName() {
    	return this.bridge.loadKDString();
    }

    /**
     * Resolves in two steps: text to a Long code through getInvoiceTypeByAwsType, then code to
     * constant. The first step returns 0L for empty or unknown text, so the result is then
     * ALL_INVOICE rather than null. For example, "4" gives SPECIAL_PAPER's code and then
     * SPECIAL_PAPER, while "99" gives 0L and then ALL_INVOICE.
     */
    public static InputInvoiceTypeEnum getInvoiceType(String awsType) {
        Long invoiceType = getInvoiceTypeByAwsType(awsType);
        return getInvoiceType(invoiceType);
    }

    /**
     * Linear scan of values() in declaration order using equals; returns null when nothing
     * matches, including for a null code, because Long.equals(null) is false.
     */
    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        for (InputInvoiceTypeEnum invoiceType : InputInvoiceTypeEnum.values()) {
            if (invoiceType.getCode().equals(code)) {
                return invoiceType;
            }
        }
        return null;
    }

    /**
     * A new array on each call, so callers may sort or overwrite it without affecting later calls.
     * It holds nine codes: ordinary and special in paper and electronic form, the two electric
     * types, toll, motor and used car.
     */
    public static Long[] getRedInvoiceType() {
        // 红字发票类型，不包含卷票
        return new Long[]{ORDINARY_ELECTRON.code, SPECIAL_ELECTRON.code, ELECTRIC_ORDINARY.code, ELECTRIC_SPECIAL.code, ORDINARY_PAPER.code, SPECIAL_PAPER.code, TOLL_ELECTRON.code, MOTOR_INVOICE.code, USEDCAR_INVOICE.code};
    }

    /**
     * The needItems set plus MOTOR_INVOICE and USEDCAR_INVOICE; getItemClazzByCode has no item
     * class for those two and returns null for them.
     */
    public static InputInvoiceTypeEnum[] getDetialType() {
        // 带明细的发票类型，不包含财政票和其他票
        return new InputInvoiceTypeEnum[]{ORDINARY_ELECTRON, SPECIAL_ELECTRON, ELECTRIC_ORDINARY, ELECTRIC_SPECIAL, ORDINARY_PAPER, SPECIAL_PAPER, ORDINARY_ROLL, TOLL_ELECTRON, MOTOR_INVOICE, USEDCAR_INVOICE, HGJKS};
    }

    /**
     * Tests the same nine codes that getDeductionTypes and getDeductionTypeEnums list, so the
     * three must be edited together or the predicate and the lists will disagree.
     */
    public static Boolean canDeduction(Long code) {
        return SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code) || MOTOR_INVOICE.code.equals(code) || TOLL_ELECTRON.code.equals(code) || HGJKS.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code) || WITHHOLDING.getCode().equals(code) || AIR_ELE_INVOICE.code.equals(code) || TRAIN_ELE_INVOICE.code.equals(code);
    }

    /**
     * Array form of the canDeduction set; the order differs from the predicate's checks but the
     * members are the same.
     */
    public static Long[] getDeductionTypes() {
        return new Long[]{SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), MOTOR_INVOICE.getCode(), TOLL_ELECTRON.getCode(), HGJKS.getCode(), ELECTRIC_SPECIAL.code, WITHHOLDING.getCode(), AIR_ELE_INVOICE.code, TRAIN_ELE_INVOICE.code};
    }

    /**
     * Equal to getDeductionTypes plus ORDINARY_PAPER, ORDINARY_ELECTRON and ELECTRIC_ORDINARY,
     * twelve codes in all.
     */
    public static Long[] getDeductionAllTypes() {
        // 抵扣类型加上普票类型
        return new Long[]{SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), MOTOR_INVOICE.getCode(),
                TOLL_ELECTRON.getCode(), HGJKS.getCode(), ELECTRIC_SPECIAL.code, WITHHOLDING.getCode(), ORDINARY_PAPER.getCode(), ORDINARY_ELECTRON.getCode(), ELECTRIC_ORDINARY.getCode(),
                AIR_ELE_INVOICE.getCode(), TRAIN_ELE_INVOICE.code};
    }

    /**
     * Constants for the same nine types, in the same order as getDeductionTypes, for callers that
     * need names or classes as well as codes.
     */
    public static InputInvoiceTypeEnum[] getDeductionTypeEnums() {
        return new InputInvoiceTypeEnum[]{SPECIAL_ELECTRON, SPECIAL_PAPER, MOTOR_INVOICE, TOLL_ELECTRON, HGJKS, ELECTRIC_SPECIAL, WITHHOLDING, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE};
    }

    /**
     * The deduction set without HGJKS and WITHHOLDING, seven codes.
     */
    public static Long[] getVatDeductionTypes() {
        //增值税用于抵扣的 发票类型
        return new Long[]{SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), MOTOR_INVOICE.getCode(), TOLL_ELECTRON.getCode(), ELECTRIC_SPECIAL.code, AIR_ELE_INVOICE.code, TRAIN_ELE_INVOICE.code};
    }

    /**
     * Same three codes as getVatDrawbackTypes. allowDrawbackType accepts these plus HGJKS, so
     * HGJKS passes that check but not this one.
     */
    public static Boolean canVatDrawbackDeduction(Long code) {
        // 可用于退税的专用发票
        return SPECIAL_ELECTRON.code.equals(code) || SPECIAL_PAPER.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code);
    }

    /**
     * Array form of canVatDrawbackDeduction; the two must list the same three codes.
     */
    public static Long[] getVatDrawbackTypes() {
        // 可用于退税的发票类型
        return new Long[]{SPECIAL_ELECTRON.code, SPECIAL_PAPER.code, ELECTRIC_SPECIAL.code};
    }

    /**
     * Same six codes as getTransportTypes, so the predicate and the array must change together.
     */
    public static Boolean canTransportDeduction(Long code) {
        // 可以加计抵扣的客运类
        return ORDINARY_ELECTRON.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code) || TRAIN_INVOICE.code.equals(code) || AIR_INVOICE.code.equals(code) || TRANSPORT_INVOICE.code.equals(code) || BOAT_INVOICE.code.equals(code);
    }

    public static Long[] getTransportTypes() {
        // 可以加计抵扣的客运类发票类型
        return new Long[]{ORDINARY_ELECTRON.getCode(), ELECTRIC_ORDINARY.code, TRAIN_INVOICE.getCode(), AIR_INVOICE.getCode(), TRANSPORT_INVOICE.getCode(), BOAT_INVOICE.getCode()};
    }

    /**
     * Eleven codes; it matches the isVatType set except that USEDCAR_INVOICE is left out.
     */
    public static Long[] getVatTypes() {
        //所有需要计算增值税的 发票类型
        return new Long[]{SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), ORDINARY_ELECTRON.getCode(), ORDINARY_PAPER.getCode(), ORDINARY_ROLL.getCode(), MOTOR_INVOICE.getCode(), TOLL_ELECTRON.getCode(), ELECTRIC_SPECIAL.code, ELECTRIC_ORDINARY.code, AIR_ELE_INVOICE.getCode(), TRAIN_ELE_INVOICE.getCode()};
    }

    /**
     * Nine codes that share no code with getPaperTypes. Together the two cover every constant
     * except ALL_INVOICE, OVERSEA_INVOICE and WITHHOLDING, which are in neither. isEleInvoice
     * tests a four-type subset of this set.
     */
    public static boolean isElectricInvoice(Long code) {
        return ORDINARY_ELECTRON.code.equals(code) || SPECIAL_ELECTRON.code.equals(code) || TOLL_ELECTRON.code.equals(code) || GENERAL_ELECTRON.code.equals(code) || FINANCIAL_INVOICE.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code) || AIR_ELE_INVOICE.code.equals(code) || TRAIN_ELE_INVOICE.code.equals(code);
    }

    /**
     * Leaves out ORDINARY_ROLL, although getEntity and getItemClazzByCode group the roll invoice
     * with the ordinary ones.
     */
    public static boolean isOrdinaryInvoice(Long code) {
        return ORDINARY_ELECTRON.code.equals(code) || ORDINARY_PAPER.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code);
    }

    /**
     * Accepts the electronic ordinary, special and toll invoices plus the two electric passenger
     * tickets; ELECTRIC_ORDINARY and ELECTRIC_SPECIAL return false here.
     */
    public static boolean isCheckOriginalFile(Long code) {
        return ORDINARY_ELECTRON.code.equals(code) || SPECIAL_ELECTRON.code.equals(code) || TOLL_ELECTRON.code.equals(code) || AIR_ELE_INVOICE.code.equals(code)  || TRAIN_ELE_INVOICE.code.equals(code);
    }

    /**
     * Two-type subset of isEleInvoice.
     */
    public static boolean isAirEleTrainEleType(Long code) {
        return AIR_ELE_INVOICE.code.equals(code) || TRAIN_ELE_INVOICE.code.equals(code);
    }

    /**
     * Seventeen codes, none of which isElectricInvoice accepts.
     */
    public static Long[] getPaperTypes() {
        //纸质发票
        return new Long[]{ORDINARY_PAPER.code, SPECIAL_PAPER.code, ORDINARY_ROLL.code, GENERAL_PAPER.code, MOTOR_INVOICE.code, TRAIN_INVOICE.code, AIR_INVOICE.code, TRANSPORT_INVOICE.code, TAXI_INVOICE.code, QUOTA_INVOICE.code, ROAD_BRIDGE.code, OTHER_INVOICE.code, TAX_PROOF.code, HGJKS.code, BOAT_INVOICE.code, TRAIN_REFUND.code, USEDCAR_INVOICE.code};
    }


    /**
     * Code-based twin of needCheckAws. Both cover the same twelve types, which are also exactly
     * the types isVatType accepts and getLqInvoiceType can map.
     */
    public static Boolean needCheck(Long code) {
        return SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code) || MOTOR_INVOICE.code.equals(code) || TOLL_ELECTRON.code.equals(code) || USEDCAR_INVOICE.code.equals(code) || ORDINARY_ELECTRON.code.equals(code) || ORDINARY_PAPER.code.equals(code) || ORDINARY_ROLL.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code) || AIR_ELE_INVOICE.code.equals(code) || TRAIN_ELE_INVOICE.code.equals(code);
    }
    
    /**
     * Matches by awsType string, so raw type text can be tested without resolving a code first. A
     * null or empty argument returns false, because ALL_INVOICE's empty awsType is not among those
     * tested.
     */
    public static Boolean needCheckAws(String code) {
        return SPECIAL_PAPER.getAwsType().equals(code) 
        		|| SPECIAL_ELECTRON.getAwsType().equals(code) 
        		|| MOTOR_INVOICE.getAwsType().equals(code) 
        		|| TOLL_ELECTRON.getAwsType().equals(code) 
        		|| USEDCAR_INVOICE.getAwsType().equals(code) 
        		|| ORDINARY_ELECTRON.getAwsType().equals(code) 
        		|| ORDINARY_PAPER.getAwsType().equals(code)
        		|| ORDINARY_ROLL.getAwsType().equals(code) 
        		|| ELECTRIC_SPECIAL.getAwsType().equals(code) 
        		|| ELECTRIC_ORDINARY.getAwsType().equals(code) 
        		|| AIR_ELE_INVOICE.getAwsType().equals(code) 
        		|| TRAIN_ELE_INVOICE.getAwsType().equals(code);
    }

    /**
     * The two electric invoices and the two electric passenger tickets; needReplaceAmountType
     * tests the same four codes.
     */
    public static Boolean isEleInvoice(Long code){
        return ELECTRIC_SPECIAL.code.equals(code) || TRAIN_ELE_INVOICE.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code) || AIR_ELE_INVOICE.code.equals(code);
    }

    /**
     * Nine types; getDetialType lists these plus MOTOR_INVOICE and USEDCAR_INVOICE.
     */
    public static Boolean needItems(Long code) {
        return SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code) || TOLL_ELECTRON.code.equals(code) || HGJKS.code.equals(code) || ORDINARY_ELECTRON.code.equals(code) || ORDINARY_PAPER.code.equals(code)
                || ORDINARY_ROLL.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code);
    }

    /**
     * Seven types: ordinary and special in paper and electronic form, toll and the two electric
     * invoices; the roll invoice is not included.
     */
    public static Boolean canGeneratePdf(Long code) {
        return ORDINARY_PAPER.getCode().equals(code) || ORDINARY_ELECTRON.getCode().equals(code) || TOLL_ELECTRON.getCode().equals(code)
                || SPECIAL_PAPER.getCode().equals(code) || SPECIAL_ELECTRON.getCode().equals(code) || ELECTRIC_ORDINARY.getCode().equals(code) || ELECTRIC_SPECIAL.getCode().equals(code);
    }

    /**
     * Maps a code to its entity name through a chain of checks. Every constant has a branch, so ""
     * is returned only for a code that matches no constant, null included. Several codes share one
     * entity; for example, ORDINARY_ROLL's code falls into the first branch and gives
     * "rim_inv_ordinary".
     */
    public static String getEntity(Long code) {
        if (ORDINARY_ELECTRON.code.equals(code) || ORDINARY_PAPER.code.equals(code) || ORDINARY_ROLL.code.equals(code)) {
            return "rim_inv_ordinary";
        }
        if (SPECIAL_PAPER.code.equals(code) || SPECIAL_ELECTRON.code.equals(code)) {
            return "rim_inv_special";
        }
        if (ELECTRIC_ORDINARY.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code)) {
            return "rim_inv_electric";
        }
        if (AIR_INVOICE.code.equals(code)) {
            return "rim_inv_air";
        }
        if (TOLL_ELECTRON.code.equals(code)) {
            return "rim_inv_toll";
        }
        if (MOTOR_INVOICE.code.equals(code)) {
            return "rim_inv_motor";
        }
        if (USEDCAR_INVOICE.code.equals(code)) {
            return "rim_inv_usedcar";
        }
        if (GENERAL_PAPER.code.equals(code) || GENERAL_ELECTRON.code.equals(code)|| ROAD_BRIDGE.code.equals(code)) {
            return "rim_inv_general";
        }
        if (TRAIN_INVOICE.code.equals(code)) {
            return "rim_inv_train";
        }
        if (TRANSPORT_INVOICE.code.equals(code)||BOAT_INVOICE.code.equals(code)) {
            return "rim_inv_transport";
        }
        if (TAXI_INVOICE.code.equals(code)) {
            return "rim_inv_taxi";
        }
        if (QUOTA_INVOICE.code.equals(code)) {
            return "rim_inv_quota";
        }
        if (OTHER_INVOICE.code.equals(code)) {
            return "rim_inv_other";
        }

        if (TAX_PROOF.code.equals(code)) {
            return "rim_inv_tax_proof";
        }

        // The 0L code of ALL_INVOICE maps to "rim_invoice", so a 0L fallback from
        // getInvoiceTypeByAwsType still yields a non-empty entity name.
        if (ALL_INVOICE.code.equals(code)) {
            return "rim_invoice";
        }
        if (HGJKS.code.equals(code)) {
            return "rim_inv_custom";
        }
        if (TRAIN_REFUND.code.equals(code)) {
            return "rim_inv_train_refund";
        }
        if (FINANCIAL_INVOICE.code.equals(code)){
        	return "rim_inv_financial";
        }
        if (OVERSEA_INVOICE.code.equals(code)) {
        	return "rim_inv_oversea";
        }

        if (AIR_ELE_INVOICE.code.equals(code)) {
            return "rim_inv_air_ele";
        }

        if (TRAIN_ELE_INVOICE.code.equals(code)) {
            return "rim_inv_train_ele";
        }

        if (WITHHOLDING.code.equals(code)) {
            return "rim_inv_withholding";
        }

        return "";
    }

    /**
     * Inverse of getInvoiceTypeByAwsType: parses invoiceType.toString() as a Long code and returns
     * the string that the matching constant holds in its awsType field, branch for branch. Null
     * returns "", a code matching no constant returns "", and text that Long.parseLong cannot read
     * makes it throw NumberFormatException. Passing an awsType by mistake gives "": for example,
     * "12" parses to 12L, which is no constant's code.
     */
    public static String getAwsType(Object invoiceType) {
        if (invoiceType == null) {
            return "";
        } else {
            // Because only the toString() form is parsed, the argument may be a Long or a String
            // of digits.
            Long type = Long.parseLong(invoiceType.toString());
            if (OTHER_INVOICE.code.equals(type)) {
                return "11";
            } else if (MOTOR_INVOICE.code.equals(type)) {
                return "12";
            } else if (GENERAL_ELECTRON.code.equals(type)) {
                return "23";
            } else if (USEDCAR_INVOICE.code.equals(type)) {
                return "13";
            } else if (QUOTA_INVOICE.code.equals(type)) {
                return "14";
            } else if (TOLL_ELECTRON.code.equals(type)) {
                return "15";
            } else if (TRANSPORT_INVOICE.code.equals(type)) {
                return "16";
            } else if (ROAD_BRIDGE.code.equals(type)) {
                return "17";
            } else if (ORDINARY_ELECTRON.code.equals(type)) {
                return "1";
            } else if (SPECIAL_ELECTRON.code.equals(type)) {
                return "2";
            } else if (ORDINARY_PAPER.code.equals(type)) {
                return "3";
            } else if (SPECIAL_PAPER.code.equals(type)) {
                return "4";
            } else if (ORDINARY_ROLL.code.equals(type)) {
                return "5";
            } else if (GENERAL_PAPER.code.equals(type)) {
                return "7";
            } else if (TAXI_INVOICE.code.equals(type)) {
                return "8";
            } else if (TRAIN_INVOICE.code.equals(type)) {
                return "9";
            } else if (BOAT_INVOICE.code.equals(type)) {
                return "20";
            } else if (AIR_INVOICE.code.equals(type)) {
                return "10";
            } else if (TAX_PROOF.code.equals(type)) {
                return "19";
            } else if (HGJKS.code.equals(type)) {
                return "21";
            } else if (TRAIN_REFUND.code.equals(type)){
            	return "24";
            } else if (FINANCIAL_INVOICE.code.equals(type)){
            	return "25";
            } else if (ELECTRIC_ORDINARY.code.equals(type)){
                return "26";
            } else if (ELECTRIC_SPECIAL.code.equals(type)){
                return "27";
            } else if (OVERSEA_INVOICE.code.equals(type)){
            	return "30";
            } else if (AIR_ELE_INVOICE.code.equals(type)){
            	return "28";
            } else if (TRAIN_ELE_INVOICE.code.equals(type)){
                return "29";
            } else if (WITHHOLDING.code.equals(type)){
                return "47";
            }
            return "";
        }
    }

    /**
     * Maps an awsType string to a Long code and returns 0L, ALL_INVOICE's code, for empty input.
     * The default branch also accepts a code already written as digits: "961640097369875456"
     * resolves through getInvoiceType to SPECIAL_PAPER's code, while digits matching no constant,
     * or any other text, give 0L.
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        if (StringUtils.isEmpty(awsType)) {
            return 0L;
        } else {
            // The cases mirror the branches of getAwsType(Object) one for one; a new constant
            // needs both, or converting a code to a string and back will lose it.
            switch (awsType) {
                case "11":
                    return OTHER_INVOICE.code;
                case "12":
                    return MOTOR_INVOICE.code;
                case "23":
                    return GENERAL_ELECTRON.code;
                case "13":
                    return USEDCAR_INVOICE.code;
                case "14":
                    return QUOTA_INVOICE.code;
                case "15":
                    return TOLL_ELECTRON.code;
                case "16":
                    return TRANSPORT_INVOICE.code;
                case "17":
                    return ROAD_BRIDGE.code;
                case "1":
                    return ORDINARY_ELECTRON.code;
                case "2":
                    return SPECIAL_ELECTRON.code;
                case "3":
                    return ORDINARY_PAPER.code;
                case "4":
                    return SPECIAL_PAPER.code;
                case "5":
                    return ORDINARY_ROLL.code;
                case "7":
                    return GENERAL_PAPER.code;
                case "8":
                    return TAXI_INVOICE.code;
                case "9":
                    return TRAIN_INVOICE.code;
                case "20":
                    return BOAT_INVOICE.code;
                case "10":
                    return AIR_INVOICE.code;
                case "19":
                    return TAX_PROOF.code;
                case "21":
                    return HGJKS.code;
                case "24":
                    return TRAIN_REFUND.code;
                case "25":
                    return FINANCIAL_INVOICE.code;
                case "26":
                    return ELECTRIC_ORDINARY.code;
                case "27":
                    return ELECTRIC_SPECIAL.code;
                case "30":
                	return OVERSEA_INVOICE.code;
                case "28":
                	return AIR_ELE_INVOICE.code;
                case "29":
                    return TRAIN_ELE_INVOICE.code;
                case "47":
                    return WITHHOLDING.code;
                default:
                    if (StringUtils.isNumeric(awsType)) {//防止数据为汉字，转化出错
                        try {
                            // 传入的值可能直接是发票类型code，不存在时判空
                            InputInvoiceTypeEnum enu = getInvoiceType(Long.valueOf(Long.parseLong(awsType)));
                            if (enu != null) {
                                return enu.getCode();
                            }
                        } catch (Exception e) {
                            // A digit string too long for a long makes parseLong throw; catching
                            // the exception returns the same 0L as unknown text instead of passing
                            // the error to the caller.
                            return 0L;
                        }
                    }
                    // Reached when the text is not numeric, or is numeric but matches no
                    // constant's code.
                    return 0L;
            }
        }
    }

    /**
     * Maps a ruiqi type code to a Long code. electronicMark is read only for "10100" and "10400",
     * and transitMark only for "10102". A mark equal to "1" selects the electronic or toll
     * variant; any other value, null included, selects the paper or plain electronic one. Empty
     * input gives 0L, but an unknown non-empty value gives OTHER_INVOICE's code. For example,
     * ("10102", null, "1") gives TOLL_ELECTRON.
     */
    public static Long getInvoiceTypeByRuiqiType(String ruiqiType, String electronicMark, String transitMark) {
        if (StringUtils.isEmpty(ruiqiType)) {
            return 0L;
        } else {
            switch (ruiqiType) {
                case "10100": //增值税专用发票
                    if ("1".equals(electronicMark)) {
                        return SPECIAL_ELECTRON.code;
                    }
                    return SPECIAL_PAPER.code;
                case "10101": //增值税普通发票
                    return ORDINARY_PAPER.code;
                case "10102": //增值税电子普通发票，通行费标志为1时为通行费电子发票
                    if ("1".equals(transitMark)) {
                        return TOLL_ELECTRON.code;
                    }
                    return ORDINARY_ELECTRON.code;
                case "10103": //卷票
                    return ORDINARY_ROLL.code;
                case "10203": //火车票退票凭证
                    return TRAIN_REFUND.code;
                case "10104": //机动车
                    return MOTOR_INVOICE.code;
                case "10105": //二手车
                    return USEDCAR_INVOICE.code;
                // The suffixed "10505a" gives BOAT_INVOICE, while the plain "10505" further down
                // gives TRANSPORT_INVOICE.
                case "10505a":
                    return BOAT_INVOICE.code;
                case "10200"://定额
                    return QUOTA_INVOICE.code;
                case "10400"://通用机打发票
                    if ("1".equals(electronicMark)) {
                        return GENERAL_ELECTRON.code;
                    }
                    return GENERAL_PAPER.code;
                case "10500"://出租车票
                    return TAXI_INVOICE.code;
                case "10503"://火车票
                    return TRAIN_INVOICE.code;
                case "10505"://公路汽车票
                    return TRANSPORT_INVOICE.code;
                case "10506"://飞机票
                    return AIR_INVOICE.code;
                case "10507"://过路桥费
                    return ROAD_BRIDGE.code;
                case "10900"://其他发票
                    return OTHER_INVOICE.code;
                case "10902": //完税证明
                    return TAX_PROOF.code;
                // Two ruiqi codes lead to each electric type: "10108" and "260000" to
                // ELECTRIC_ORDINARY, "10107" and "270000" to ELECTRIC_SPECIAL.
                case "10108": //数电发票（普通发票）
                    return ELECTRIC_ORDINARY.code;
                case "10107": //数电发票(增值税专用发票)
                    return ELECTRIC_SPECIAL.code;
                case "260000": //数电发票（普通发票）
                    return ELECTRIC_ORDINARY.code;
                case "270000": //数电发票(增值税专用发票)
                    return ELECTRIC_SPECIAL.code;
                default:
                    return OTHER_INVOICE.code;
            }
        }
    }
    
    /**
     * Returns the boxed Long, so callers should compare it with equals, as every lookup here does.
     */
    public Long getCode() {
    	return code;
    }

    /**
     * Model class; null for ALL_INVOICE.
     */
    public Class getClazz() {
        return entityClazz;
    }

    /**
     * Empty only for ALL_INVOICE.
     */
    public String getAwsType() {
        return awsType;
    }

    /**
     * Same scan as getInvoiceType(Long), but returns the model class; null both for an unknown
     * code and for ALL_INVOICE's 0L.
     */
    public static Class getClazzByCode(Long code) {
        Class name = null;
        for (InputInvoiceTypeEnum entity : InputInvoiceTypeEnum.values()) {
            if (entity.getCode().equals(code)) {
                name = entity.getClazz();
                break;
            }
        }
        return name;
    }


    /**
     * Chooses the line-item model class by code and returns null for any code without a branch,
     * such as MOTOR_INVOICE, USEDCAR_INVOICE or TRAIN_ELE_INVOICE.
     */
    public static Class getItemClazzByCode(Long code) {
        Class itemClazz = null;

        if (ORDINARY_ELECTRON.getCode().equals(code) || ORDINARY_PAPER.getCode().equals(code) || ORDINARY_ROLL.getCode().equals(code)) {
            itemClazz = OrdinaryItems.class;
        } else if (SPECIAL_ELECTRON.getCode().equals(code) || SPECIAL_PAPER.getCode().equals(code)) {
            itemClazz = SpecialItems.class;
        } else if (ELECTRIC_ORDINARY.getCode().equals(code) || ELECTRIC_SPECIAL.getCode().equals(code)) {
            itemClazz = ElectricItems.class;
        } else if (TOLL_ELECTRON.getCode().equals(code)) {
            itemClazz = TollItems.class;
        } else if (AIR_INVOICE.getCode().equals(code)) {
            itemClazz = AirItems.class;
        } else if (HGJKS.getCode().equals(code)) {
            itemClazz = CustomItems.class;
        } else if (FINANCIAL_INVOICE.getCode().equals(code)) {
            itemClazz = FinancialItems.class;
        } else if (AIR_ELE_INVOICE.getCode().equals(code)) {
            itemClazz = AirEleItems.class;
        } else if (OVERSEA_INVOICE.getCode().equals(code)) {
        	itemClazz = OverSeaItems.class;
        }
        return itemClazz;
    }

    /**
     * Looks up by awsType only, since a null code argument never equals any constant's code.
     */
    public static String getLqInvoiceType(String awsType) {
        return getLqInvoiceType(null, awsType);
    }

    /**
     * Looks up by code only: the "" passed along as awsType matches no awsType tested in the
     * chain, because only ALL_INVOICE has "" and it is not tested.
     */
    public static String getLqInvoiceType(Long invoiceType) {
        return getLqInvoiceType(invoiceType, "");
    }

    /**
     * Maps to a two-digit Lq code, testing each type by code or by awsType and taking the first
     * branch that matches; unmatched input returns "". getLqInvoiceType(null, "15") hits
     * TOLL_ELECTRON's awsType and returns "14". When the two arguments disagree, the earlier
     * branch wins: ORDINARY_ROLL's code with "4" returns "01" through SPECIAL_PAPER's awsType. The
     * Lq and awsType spaces reuse strings with different meanings (awsType "14" is QUOTA_INVOICE,
     * Lq "14" is TOLL_ELECTRON), so the two must not be mixed.
     */
    public static String getLqInvoiceType(Long invoiceType, String awsType) {
        String type = "";
        if (SPECIAL_PAPER.getCode().equals(invoiceType) || SPECIAL_PAPER.getAwsType().equals(awsType)) {
            type = "01";
        } else if (MOTOR_INVOICE.getCode().equals(invoiceType) || MOTOR_INVOICE.getAwsType().equals(awsType)) {
            type = "03";
        } else if (SPECIAL_ELECTRON.getCode().equals(invoiceType) || SPECIAL_ELECTRON.getAwsType().equals(awsType)) {
            type = "08";
        } else if (TOLL_ELECTRON.getCode().equals(invoiceType) || TOLL_ELECTRON.getAwsType().equals(awsType)) {
            type = "14";
        } else if (TRAIN_ELE_INVOICE.getCode().equals(invoiceType) || TRAIN_ELE_INVOICE.getAwsType().equals(awsType)) {
            type = "51";
        } else if (AIR_ELE_INVOICE.getCode().equals(invoiceType) || AIR_ELE_INVOICE.getAwsType().equals(awsType)) {
            type = "61";
        } else if (ELECTRIC_SPECIAL.getCode().equals(invoiceType) || ELECTRIC_SPECIAL.getAwsType().equals(awsType)) {
            type = "81";
        } else if (ELECTRIC_ORDINARY.getCode().equals(invoiceType) || ELECTRIC_ORDINARY.getAwsType().equals(awsType)) {
            type = "82";
        } else if (ORDINARY_PAPER.getCode().equals(invoiceType) || ORDINARY_PAPER.getAwsType().equals(awsType)) {
            type = "04";
        } else if ((ORDINARY_ELECTRON.getCode().equals(invoiceType) || ORDINARY_ELECTRON.getAwsType().equals(awsType))) {
            type = "10";
        } else if (USEDCAR_INVOICE.getCode().equals(invoiceType) || USEDCAR_INVOICE.getAwsType().equals(awsType)) {
            type = "15";
        } else if (ORDINARY_ROLL.getCode().equals(invoiceType) || ORDINARY_ROLL.getAwsType().equals(awsType)) {
            type = "11";
        }

        return type;
    }

    /**
     * An unknown or null Lq code yields 0L; longValue() only unboxes the found code.
     */
    public static Long getInvoiceTypeByLqType(String lqType) {
        InputInvoiceTypeEnum type = getInvoiceTypeEnumByLqType(lqType);
        return type != null ? type.getCode().longValue() : 0L;
    }

    /**
     * An unknown or null Lq code yields "".
     */
    public static String getAwsTypeByLqType(String lqType) {
        InputInvoiceTypeEnum type = getInvoiceTypeEnumByLqType(lqType);
        return type != null ? type.getAwsType() : "";
    }

    /**
     * Exact inverse of getLqInvoiceType over the same twelve types, so every string returned there
     * maps back here to the type that produced it. Null or unlisted text returns null.
     */
    public static InputInvoiceTypeEnum getInvoiceTypeEnumByLqType(String lqType) {
        if ("01".equals(lqType)) {//专票（纸质）
            return SPECIAL_PAPER;
        } else if ("03".equals(lqType)) {//机动车
            return MOTOR_INVOICE;
        } else if ("08".equals(lqType)) {//专票（电子）
            return SPECIAL_ELECTRON;
        } else if ("14".equals(lqType)) {//车辆通行费 etc
            return TOLL_ELECTRON;
        } else if ("51".equals(lqType)) {
            return TRAIN_ELE_INVOICE;
        } else if ("61".equals(lqType)) {
            return AIR_ELE_INVOICE;
        } else if ("81".equals(lqType)) {//数电专票
            return ELECTRIC_SPECIAL;
        } else if ("82".equals(lqType)) {//数电普票
            return ELECTRIC_ORDINARY;
        } else if ("04".equals(lqType)) {//普票（纸质）
            return ORDINARY_PAPER;
        } else if ("10".equals(lqType)) {//普票（电子）
            return ORDINARY_ELECTRON;
        } else if ("15".equals(lqType)) {//二手车
            return USEDCAR_INVOICE;
        } else if ("11".equals(lqType)) {//普通卷票
            return ORDINARY_ROLL;
        } else {
            return null;
        }
    }

    /**
     * Builds a code-to-name map covering every constant. Each entry starts with the bridge name
     * and is replaced when the enabled bd_invoicetype rows loaded from cache hold a non-empty name
     * for that constant's code. The LinkedHashMap keeps declaration order, so ALL_INVOICE comes
     * first and OTHER_INVOICE last. Base-data rows whose ids match no constant are ignored.
     */
    public static Map<Long, String> getInvoiceTypeFormBaseData() {
        //键值对 动态key name
        QFilter filter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_invoicetype", "id,name", new QFilter[]{filter});
        Map<Long, String> retrunMap = new LinkedHashMap<>(32);
        for (InputInvoiceTypeEnum entity : InputInvoiceTypeEnum.values()) {
            retrunMap.put(entity.getCode(), entity.getName());
            // The cached map is keyed by Object, so the override applies only where its key equals
            // the Long code; on a miss the enum's own name stays in place.
            DynamicObject obj = map.get(entity.getCode());
            if (obj != null && !StringUtils.isEmpty(obj.getString("name"))) {
                retrunMap.put(entity.getCode(), obj.getString("name"));
            }
        }
        return retrunMap;
    }
    
    /**
     * String form of allowDrawbackType(Long): the three special types plus HGJKS, compared by
     * awsType; null returns false.
     */
    public static boolean allowDrawbackType(String awsType) {
    	return SPECIAL_ELECTRON.getAwsType().equals(awsType) || SPECIAL_PAPER.getAwsType().equals(awsType) || HGJKS.getAwsType().equals(awsType) || ELECTRIC_SPECIAL.getAwsType().equals(
                awsType);
    }

    /**
     * Unlike canVatDrawbackDeduction, this also accepts HGJKS.
     */
    public static boolean allowDrawbackType(Long invoiceType) {
    	return SPECIAL_ELECTRON.getCode().equals(invoiceType) || SPECIAL_PAPER.getCode().equals(invoiceType) || HGJKS.getCode().equals(invoiceType) || ELECTRIC_SPECIAL.getCode().equals(
                invoiceType);
    }

    /**
     * Nine types: ordinary and special in paper and electronic form, the two electric types, toll,
     * the electronic general invoice and the financial invoice.
     */
    public static boolean needClassOfInvoice(Long invoiceType) {
        return ORDINARY_ELECTRON.getCode().equals(invoiceType) || SPECIAL_ELECTRON.getCode().equals(invoiceType) || ELECTRIC_ORDINARY.getCode().equals(invoiceType) || ELECTRIC_SPECIAL.getCode().equals(invoiceType) || ORDINARY_PAPER.getCode().equals(invoiceType) || SPECIAL_PAPER.getCode().equals(invoiceType) || TOLL_ELECTRON.getCode().equals(invoiceType)|| GENERAL_ELECTRON
                .getCode().equals(invoiceType) || FINANCIAL_INVOICE.getCode().equals(invoiceType) ;
    }

    /**
     * Only ORDINARY_PAPER, SPECIAL_PAPER and MOTOR_INVOICE pass; every electronic type returns
     * false.
     */
    public static boolean isExistEtaxInvoiceNo(Long invoiceType) {
        return ORDINARY_PAPER.getCode().equals(invoiceType) || SPECIAL_PAPER.getCode().equals(invoiceType) || MOTOR_INVOICE.getCode().equals(invoiceType);
    }

    /**
     * Tests membership in a list built from getSelfproducedAgricType on each call, so the set is
     * defined in one place. List.contains uses equals, so null returns false.
     */
    public static boolean canSelfproducedAgric(Long invoiceType) {
        // 农产品核定扣除只能用 纸质和电子普票
        return Arrays.asList(getSelfproducedAgricType()).contains(invoiceType);
    }

    public static Long[] getSelfproducedAgricType() {
        return new Long[]{ORDINARY_PAPER.getCode(), ORDINARY_ELECTRON.getCode()};
    }

    /**
     * Same pattern as canSelfproducedAgric: the set is defined once, in getSmallScaleSpecialType.
     */
    public static boolean canSmallScaleSpecialType(Long invoiceType) {
        // 电子专票、纸质专票和数电专票
        return Arrays.asList(getSmallScaleSpecialType()).contains(invoiceType);
    }

    public static Long[] getSmallScaleSpecialType() {
        // 电子专票、纸质专票和数电专票
        return new Long[]{SPECIAL_ELECTRON.getCode(), SPECIAL_PAPER.getCode(), ELECTRIC_SPECIAL.getCode()};
    }

    /**
     * Twelve types, identical to getTaxRecordedTypes and to the needCheck set; getVatTypes is the
     * same set without USEDCAR_INVOICE.
     */
    public static boolean isVatType(Long invoiceType) {
        //增值税类型发票
        return ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
                || ORDINARY_PAPER.getCode().equals(invoiceType)
                || SPECIAL_PAPER.getCode().equals(invoiceType)
                || ORDINARY_ROLL.getCode().equals(invoiceType)
                || TOLL_ELECTRON.getCode().equals(invoiceType)
                || MOTOR_INVOICE.getCode().equals(invoiceType)
                || USEDCAR_INVOICE.getCode().equals(invoiceType);
    }

    /**
     * Array form of the isVatType set, in the same order as its checks.
     */
    public static Long[] getTaxRecordedTypes(){
        return new Long[]{ORDINARY_ELECTRON.getCode(), SPECIAL_ELECTRON.getCode(), ELECTRIC_ORDINARY.getCode(), ELECTRIC_SPECIAL.getCode()
                , AIR_ELE_INVOICE.getCode(), TRAIN_ELE_INVOICE.getCode(), ORDINARY_PAPER.getCode(), SPECIAL_PAPER.getCode(), ORDINARY_ROLL.getCode(), TOLL_ELECTRON.getCode(), MOTOR_INVOICE.getCode(), USEDCAR_INVOICE.getCode()};
    }

    /**
     * Same four types as isEleInvoice: the two electric invoices and the two electric passenger
     * tickets.
     */
    public static boolean needReplaceAmountType(Long invoiceType) {
        return ELECTRIC_ORDINARY.getCode().equals(invoiceType) || ELECTRIC_SPECIAL.getCode().equals(invoiceType)|| AIR_ELE_INVOICE.getCode().equals(invoiceType)|| TRAIN_ELE_INVOICE.getCode().equals(invoiceType);

    }
}
