/*
 * Holds the string keys for the invoice-collection entries (PC and mobile invoice, overseas,
 * contract, attachment and file-bag) and their sub-operations, plus the default sub-operation
 * lists. It also turns those keys into display data: createIconMap and createPermMap build a new
 * key-to-value map on each call. getOperateName and getOperateTips give localized labels and tips,
 * and each tip goes through getOperateTip so the "rim_fpzs" configuration can replace or blank it
 * per operation key. onlyShowPdf combines getPdfUrl, the invoice type and a configuration flag to
 * decide whether an invoice is shown only as its PDF.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 发票助手
 */
public class FpzsConstant {

    /**
     * PC端采集发票
     */
    public static final String PC_INVOICE = "pc_invoice";

    /**
     * 电脑上传
     */
    public static final String OPERATE_TYPE_UPLOAD = "operate_upload";
    /**
     * 多页pdf上传
     */
    public static final String OPERATE_TYPE_MULTI_UPLOAD = "operate_multi_upload";
    /**
     * 手机二维码上传
     */
    public static final String OPERATE_TYPE_QRCODE = "operate_qrcode";

    /**
     * 手工录入
     */
    public static final String OPERATE_TYPE_ENTER = "operate_enter";

    /**
     * 扫描枪二维码录入
     */
    public static final String OPERATE_TYPE_SCAN_GUN = "operate_san_gun";

    /**
     * 扫描仪录入
     */
    public static final String OPERATE_TYPE_SCANNER = "operate_scanner";

    /**
     * 公司票夹勾选导入
     */
    public static final String OPERATE_TYPE_COMPANY_INVOICE = "operate_company_invoice";

    /**
     * 个人票夹勾选导入
     */
    public static final String OPERATE_TYPE_PRESON_INVOICE = "operate_person_invoice";

    /**
     * EXCEL导入
     */
    public static final String OPERATE_EXCEL_IMPORT = "operate_excel_import";

    /**
     * 海外，PC端
     */
    public static final String PC_OVERSEA = "pc_oversea";

    /**
     * 海外，文件上传
     */
    public static final String PC_OVERSEA_FILE_UPLOAD = "pc_oversea_file_upload";

    /**
     * 海外，手机拍照，
     */
    public static final String PC_OVERSEA_PHONE_UPLOAD = "pc_oversea_phone_upload";
    /**
     * 海外，扫描仪扫描
     */
    public static final String PC_OVERSEA_SCANNER = "pc_oversea_scanner";
    /**
     * 海外，票夹中选取企业发票
     */
    public static final String PC_OVERSEA_COMPANY = "pc_oversea_company";
    /**
     * 海外，票夹中选择个人发票
     */
    public static final String PC_OVERSEA_PERSON = "pc_oversea_person";
    /**
     * 海外，手工录入，编辑
     */
    public static final String PC_OVERSEA_ENTER = "pc_oversea_enter";
    /**
     * 合同，PC端
     */
    public static final String PC_CONTRACT = "pc_contract";
    /**
     * 合同，文件上传
     */
    public static final String PC_CONTRACT_FILE_UPLOAD = "pc_contract_file_upload";
    /**
     * 合同，手机拍照
     */
    public static final String PC_CONTRACT_PHONE_UPLOAD = "pc_contract_phone_upload";
    /**
     * 合同，扫描仪扫描
     */
    public static final String PC_CONTRACT_SCANNER = "pc_contract_scanner";
    /**
     * 合同，票夹中选择企业单据
     */
    public static final String PC_CONTRACT_COMPANY = "pc_contract_company";
    /**
     * 合同，票夹中选择个人单据
     */
    public static final String PC_CONTRACT_PERSON = "pc_contract_person";

    /**
     * PC端采集附件
     */
    public static final String PC_ATTACH = "pc_attach";

    /**
     * Attachment sub-operation keys; the QR-code, upload and scanner keys appear in
     * default_attach_operate, the icon map, the permission map and both text lookups.
     */
    public static final String OPERATE_ATTACH_QRCODE = "operate_attach_qrcode";

    public static final String OPERATE_TYPE_ATTACH_UPLOAD = "operate_attach_upload";
    
    public static final String OPERATE_ATTACH_SCANNER = "operate_attach_scanner";
    /**
     * 公司票夹勾选导入附件
     */
    public static final String PC_ATTACH_COMPANY = "pc_attach_company";

    /**
     * 个人票夹勾选导入附件
     */
    public static final String PC_ATTACH_PERSON = "pc_attach_person";
    /**
     * The personal-folder attachment operation uses this key, not PC_ATTACH_PERSON; only this one
     * is in default_attach_operate, the icon and permission maps, getOperateName and
     * getOperateTips.
     */
    public static final String OPERATE_TYPE_ATTACH_PERSON = "operate_attach_person";

    /**
     * 统一入口标识
     */
    public static final String VIEW_INDEX = "viewIndex";

    /**
     * Key name whose value marks a personal context; only the name is fixed here.
     */
    public static final String PERSON_KEY = "isPerson";

    /**
     * 移动端采集发票
     */
    public static final String MOBILE_INVOICE = "mobile_invoice";
    public static final String MOB_INVOICE_CAMERAE = "mob_invoice_camera";
    public static final String MOB_INVOICE_SCAN_QRCODE = "mob_invoice_scan_qrcode";
    public static final String MOB_INVOICE_HAND_ADD = "mob_invoice_hand_add";
    public static final String MOB_INVOICE_MESSAGE = "mob_invoice_message";
    public static final String MOB_INVOICE_EMAIL = "mob_invoice_email";
    /**
     * The pocket keys have permission entries but are left out of the default mobile lists, so
     * they only appear where a caller adds them.
     */
    public static final String MOB_INVOICE_POCKET = "mob_invoice_pocket";
    /**
     * “微信卡包”按钮
     */
    public static final String MOB_INVOICE_WECHAT = "mob_invoice_wxcard";

    /**
     * 移动端采集附件
     */
    public static final String MOBILE_ATTACH = "mobile_attach";
    public static final String MOB_ATTACH_CAMERA = "mob_attach_camera";
    /**
     * Like MOB_INVOICE_POCKET, this key has a permission entry but is not in
     * default_mob_attach_operate.
     */
    public static final String MOB_ATTACH_POCKET = "mob_attach_pocket";


    /**
     * 移动端采集文件袋
     */
    public static final String MOBILE_FILEBAG_SCAN = "mobile_filebag_scan";

    /**
     * 移动端采集海外发票
     */
    public static final String MOBILE_OVERSEA = "mobile_oversea";

    /**
     * 移动端采集合同
     */
    public static final String MOBILE_CONTRACT = "mobile_contract";

    /**
     * 最大发票金额
     */
    public static final BigDecimal sysMaxAmount = BigDecimal.valueOf(9999999999.99);

    /**
     * 缓存键值
     */
    public static final String CACHE_LINKKEY = "linkkey";
    /**
     * 自定义tag，用于异步界面向前端调用socket
     */
    public static final String CUSTOM_SOCKET = "custom_socket";

    /**
     * Show-type flags are strings, so callers must compare them with equals against "1", "0" and
     * "2", not with numbers.
     */
    public static final String SHOW_TYPE_YES = "1";
    public static final String SHOW_TYPE_NO = "0";
    public static final String SHOW_TYPE_AUTH = "2";
    /**
     * 缓存未锁定的发票idlist前缀
     */
    public static final String CACHE_INVOICE_LIST = "listsinvoice_";
    /**
     * 文件状态list
     */
    public static final String CACHE_FILE_STATUS_LIST = "listscaner_";

    /**
     * 记录当前缓存所有的list
     */
    public static final String CACHE_LIST_KEY = "rim_cache_list_keys";

    /**
     * 发票夹的idlist前缀
     */
    public static final String CACHE_HIS_INVOICE_LIST = "lists_his_invoice_";
    /**
     * 附件夹的idlist前缀
     */
    public static final String CACHE_HIS_ATTACH_LIST = "lists_his_attach_";

    /**
     * 默认展示的子操作
     */
    public final static String[] default_operate = {OPERATE_TYPE_UPLOAD, OPERATE_TYPE_QRCODE,
            OPERATE_TYPE_ENTER, OPERATE_TYPE_SCANNER, OPERATE_TYPE_SCAN_GUN,
            OPERATE_TYPE_COMPANY_INVOICE,OPERATE_TYPE_PRESON_INVOICE};
    /**
     * 默认的附件子操作列表
     */
    public final static String[] default_attach_operate = {OPERATE_TYPE_ATTACH_UPLOAD, OPERATE_ATTACH_QRCODE,
            OPERATE_ATTACH_SCANNER, OPERATE_TYPE_ATTACH_PERSON};

    /**
     * 海外默认操作列表
     */
    public final static String[] default_oversea_operate = {PC_OVERSEA_FILE_UPLOAD,
            PC_OVERSEA_SCANNER, PC_OVERSEA_ENTER, PC_OVERSEA_COMPANY, PC_OVERSEA_PERSON};
    /**
     * 合同默认操作列表
     */
    public final static String[] default_contract_operate = {PC_CONTRACT_FILE_UPLOAD,
            PC_CONTRACT_PHONE_UPLOAD, PC_CONTRACT_SCANNER, PC_CONTRACT_COMPANY, PC_CONTRACT_PERSON};

    /**
     * 移动端默认操作列表
     */
    public final static String[] default_mob_invoice_operate = {MOB_INVOICE_CAMERAE, MOB_INVOICE_SCAN_QRCODE,
            MOB_INVOICE_HAND_ADD, MOB_INVOICE_MESSAGE, MOB_INVOICE_EMAIL, MOB_INVOICE_WECHAT};
    /**
     * 移动端文件袋操作列表
     */
    public final static String[] default_mob_filebag_operate = {MOBILE_FILEBAG_SCAN};

    /**
     * Only the camera is in the default mobile attachment list; MOB_ATTACH_POCKET is left out.
     */
    public final static String[] default_mob_attach_operate = {MOB_ATTACH_CAMERA};

    /**
     * 图标名称列表
     */
    public static Map<String, String> createIconMap() {
        // Each call returns a fresh map, so a caller may change it without affecting others; 8 is
        // only the starting capacity and the HashMap grows as the entries below are added. Keys
        // not put here, such as OPERATE_TYPE_MULTI_UPLOAD, the contract keys and every mobile key,
        // give null from get.
        Map<String, String> myMap = new HashMap<>(8);
        //发票采集
        myMap.put(OPERATE_TYPE_UPLOAD, "url(\"icons/pc/other/fpy_bdsc_24_24.png?v=1.0\")");
        // The QR-code, attachment QR-code and overseas phone-upload keys all point to the same
        // image, as do the matching scanner, personal and upload entries further down.
        myMap.put(OPERATE_TYPE_QRCODE, "url(\"icons/pc/other/fpy_sjsc_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_ENTER, "url(\"icons/pc/other/fpy_sdlr_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_SCANNER, "url(\"icons/pc/other/fpy_smylr_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_SCAN_GUN, "url(\"icons/pc/other/fpy_smqlr_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_COMPANY_INVOICE, "url(\"icons/pc/other/fpy_qyfp_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_PRESON_INVOICE, "url(\"icons/pc/other/fpy_grfp_24_24.png?v=1.0\")");
        //附件采集
        myMap.put(OPERATE_TYPE_ATTACH_UPLOAD, "url(\"icons/pc/other/fpy_scfj_24_24.png?v=1.0\")");
        myMap.put(OPERATE_ATTACH_QRCODE, "url(\"icons/pc/other/fpy_sjsc_24_24.png?v=1.0\")");
        myMap.put(OPERATE_ATTACH_SCANNER, "url(\"icons/pc/other/fpy_smylr_24_24.png?v=1.0\")");
        myMap.put(OPERATE_TYPE_ATTACH_PERSON, "url(\"icons/pc/other/fpy_grfp_24_24.png?v=1.0\")");
        //海外票据采集
        myMap.put(PC_OVERSEA_FILE_UPLOAD, "url(\"icons/pc/other/fpy_bdsc_24_24.png?v=1.0\")");
        // PC_OVERSEA_PHONE_UPLOAD has an icon and a permission entry but is not in
        // default_oversea_operate.
        myMap.put(PC_OVERSEA_PHONE_UPLOAD, "url(\"icons/pc/other/fpy_sjsc_24_24.png?v=1.0\")");
        myMap.put(PC_OVERSEA_SCANNER, "url(\"icons/pc/other/fpy_smylr_24_24.png?v=1.0\")");
        myMap.put(PC_OVERSEA_COMPANY, "url(\"icons/pc/other/fpy_qyfp_24_24.png?v=1.0\")");
        myMap.put(PC_OVERSEA_PERSON, "url(\"icons/pc/other/fpy_grfp_24_24.png?v=1.0\")");
        myMap.put(PC_OVERSEA_ENTER, "url(\"icons/pc/other/fpy_sdlr_24_24.png?v=1.0\")");
        // Values are whole CSS url(...) expressions, ready to be used as a background image.
        return myMap;
    }

    /**
     * 按钮和权限点
     */
    public static Map<String, String> createPermMap() {
        // New map per call, keyed by the same entry and sub-operation keys as above, with a
        // permission item id as each value; a key with no entry, for example
        // PC_CONTRACT_FILE_UPLOAD, gives null from get.
        Map<String, String> myMap = new HashMap<>(8);
        // 发票
        myMap.put(PC_INVOICE, "2V028XVEL=BE");
        // Each PC invoice sub-operation has its own permission item, separate from the PC_INVOICE
        // entry above.
        myMap.put(OPERATE_TYPE_UPLOAD, "1PAF60J9M7WZ");
        myMap.put(OPERATE_TYPE_QRCODE, "1PAFLXB8W=PY");
        myMap.put(OPERATE_TYPE_ENTER, "1PAF7SR=C+7R");
        myMap.put(OPERATE_TYPE_SCANNER, "1PAF9M===5VG");
        myMap.put(OPERATE_TYPE_SCAN_GUN, "1PAFDMU3AIX/");
        myMap.put(OPERATE_TYPE_COMPANY_INVOICE, "1PAM=A8AGPM5");
        myMap.put(OPERATE_TYPE_PRESON_INVOICE, "1PAMBWYHD5D6");
        // 海外
        myMap.put(PC_OVERSEA, "2V023RWTG3GO");
        // Unlike the contract entry, every overseas sub-operation, including the phone upload and
        // manual entry, has its own permission item.
        myMap.put(PC_OVERSEA_PERSON, "2V02HPSE7AGA");
        myMap.put(PC_OVERSEA_COMPANY, "2V02GK/BBYRJ");
        myMap.put(PC_OVERSEA_SCANNER, "2V02F7J10X/W");
        myMap.put(PC_OVERSEA_PHONE_UPLOAD, "2V02DSSXYZE2");
        myMap.put(PC_OVERSEA_FILE_UPLOAD, "2V02=F2VFXC/");
        myMap.put(PC_OVERSEA_ENTER, "48KY=B1YYV3F");
        //合同
        myMap.put(PC_CONTRACT, "2V02J5HYVQMX");
        //附件
        myMap.put(PC_ATTACH, "2V02Q0K5CRVZ");
        // Attachment sub-operations are keyed by their operate_* keys; PC_ATTACH_COMPANY and
        // PC_ATTACH_PERSON have no entry.
        myMap.put(OPERATE_TYPE_ATTACH_UPLOAD, "1MG7VC679AW5");
        myMap.put(OPERATE_ATTACH_SCANNER, "2VK856A7BY50");
        myMap.put(OPERATE_ATTACH_QRCODE, "2VK83M97B5Y7");
        myMap.put(OPERATE_TYPE_ATTACH_PERSON, "3YAT17BI+S3J");
        // 移动
        // 发票
        myMap.put(MOBILE_INVOICE, "2V02R21X9BZ=");
        // Mobile sub-operations have their own permission items, including the pocket keys that
        // the default mobile lists leave out.
        myMap.put(MOB_INVOICE_CAMERAE, "2V02RZGF97HS");
        myMap.put(MOB_INVOICE_SCAN_QRCODE, "2VJYQ1F5XMY6");
        myMap.put(MOB_INVOICE_HAND_ADD, "2VJYV7=4R15=");
        myMap.put(MOB_INVOICE_MESSAGE, "2VJYWXXM0YZL");
        myMap.put(MOB_INVOICE_EMAIL, "2VJYY7B7V5LS");
        myMap.put(MOB_INVOICE_POCKET, "2VJZ+AFK7RKV");
        myMap.put(MOB_INVOICE_WECHAT, "34KSE51+66IU");
        // 附件
        myMap.put(MOBILE_ATTACH, "2V030AI4TV34");
        myMap.put(MOB_ATTACH_CAMERA, "2V031VW2NS9Q");
        myMap.put(MOB_ATTACH_POCKET, "2V03303Z+/X2");
        // 海外
        myMap.put(MOBILE_OVERSEA, "2V02ZG8+22N5");
        // 合同
        myMap.put(MOBILE_CONTRACT, "2VFRDCWOI8OQ");
        //文件袋
        myMap.put(MOBILE_FILEBAG_SCAN, "4J+EQ9UPZP88");
        // Contract and file-bag entries carry only the top-level key; none of the PC_CONTRACT_*
        // sub-operations is mapped.
        return myMap;
    }

    /**
     * Gives the localized label shown for an operation key; several keys from the invoice,
     * attachment and overseas sets share one label.
     */
    public static final String getOperateName(String type) {
        // A switch on a String throws NullPointerException when type is null, so callers must pass
        // a non-null key.
        switch (type) {
            // loadKDString takes the default Chinese text, a resource key and the resource
            // project; keys that share a case share one resource key.
            case OPERATE_TYPE_UPLOAD:
            case OPERATE_TYPE_ATTACH_UPLOAD:
            case PC_OVERSEA_FILE_UPLOAD:
                return ResManager.loadKDString("电脑上传", "FpzsConstant_0", "imc-rim-common");
            case FpzsConstant.OPERATE_TYPE_QRCODE:
            case FpzsConstant.OPERATE_ATTACH_QRCODE:
            case FpzsConstant.PC_OVERSEA_PHONE_UPLOAD:
                return ResManager.loadKDString("手机上传", "FpzsConstant_2", "imc-rim-common");
            case FpzsConstant.OPERATE_TYPE_ENTER:
            case FpzsConstant.PC_OVERSEA_ENTER:
                return ResManager.loadKDString("手动录入", "FpzsConstant_3", "imc-rim-common");
            case FpzsConstant.OPERATE_TYPE_SCANNER:
            case FpzsConstant.OPERATE_ATTACH_SCANNER:
            case FpzsConstant.PC_OVERSEA_SCANNER:
                return ResManager.loadKDString("扫描仪录入", "FpzsConstant_5", "imc-rim-common");
            // The multi-page PDF key has a label here although it is in none of the default lists.
            case FpzsConstant.OPERATE_TYPE_MULTI_UPLOAD:
                return ResManager.loadKDString("多页pdf上传", "FpzsConstant_1", "imc-rim-common");
            case FpzsConstant.OPERATE_TYPE_SCAN_GUN:
                return ResManager.loadKDString("扫描枪录入", "FpzsConstant_4", "imc-rim-common");
            case FpzsConstant.OPERATE_TYPE_COMPANY_INVOICE:
            case FpzsConstant.PC_OVERSEA_COMPANY:
                return ResManager.loadKDString("企业发票", "FpzsConstant_6", "imc-rim-common");
            case FpzsConstant.OPERATE_TYPE_PRESON_INVOICE:
            case FpzsConstant.PC_OVERSEA_PERSON:
                return ResManager.loadKDString("个人发票", "FpzsConstant_7", "imc-rim-common");
            // OPERATE_TYPE_ATTACH_PERSON gets its own "personal attachment" label instead of
            // sharing the personal-invoice one.
            case FpzsConstant.OPERATE_TYPE_ATTACH_PERSON:
                return ResManager.loadKDString("个人附件", "FpzsConstant_18", "imc-rim-common");
            // Unknown keys, including all contract and mobile keys, give an empty label instead of
            // an error.
            default:
                return "";
        }
    }

    /**
     * Gives the hover tip for an operation key; every known key passes its localized default text
     * and its own key to getOperateTip, so the configuration can change each tip separately.
     */
    public static final String getOperateTips(String type) {
        // As in getOperateName, a null type throws NullPointerException from the String switch.
        switch (type) {
            case FpzsConstant.PC_OVERSEA_FILE_UPLOAD:
                // The overseas file-upload tip differs from OPERATE_TYPE_UPLOAD's, which lists
                // more supported formats, so the two keys do not share a case.
                return getOperateTip(ResManager.loadKDString("选取本地文件，支持上传图片、PDF格式的发票", "FpzsConstant_19", "imc-rim-common"), type);
            case FpzsConstant.PC_OVERSEA_PHONE_UPLOAD:
                return getOperateTip(ResManager.loadKDString("使用手机上传文件，支持拍照、选取手机照片等", "FpzsConstant_21", "imc-rim-common"), type);
            case FpzsConstant.PC_OVERSEA_SCANNER:
            case FpzsConstant.OPERATE_TYPE_SCANNER:
                return getOperateTip(ResManager.loadKDString("通过外接扫描仪扫描上传发票，包含但不限于：增值税纸质、电子发票，定额发票、过路费、火车/飞机/汽车票等", "FpzsConstant_13", "imc-rim-common"), type);
            case FpzsConstant.PC_OVERSEA_COMPANY:
            case FpzsConstant.OPERATE_TYPE_COMPANY_INVOICE:
                return getOperateTip(ResManager.loadKDString("从企业票夹勾选导入发票", "FpzsConstant_14", "imc-rim-common"), type);
            case FpzsConstant.PC_OVERSEA_PERSON:
                return getOperateTip(ResManager.loadKDString("选取个人票夹中的发票", "FpzsConstant_20", "imc-rim-common"), type);
            // Personal-folder import uses a different text for the domestic and overseas keys, so
            // they are separate cases.
            case FpzsConstant.OPERATE_TYPE_PRESON_INVOICE:
                return getOperateTip(ResManager.loadKDString("从个人票夹勾选导入发票", "FpzsConstant_15", "imc-rim-common"), type);
            case FpzsConstant.PC_OVERSEA_ENTER:
                return getOperateTip(ResManager.loadKDString("手工填写发票信息", "FpzsConstant_22", "imc-rim-common"), type);
            case FpzsConstant.OPERATE_TYPE_ENTER:
                return getOperateTip(ResManager.loadKDString("手工录入发票信息", "FpzsConstant_11", "imc-rim-common"), type);
            case FpzsConstant.OPERATE_TYPE_QRCODE:
            case FpzsConstant.OPERATE_ATTACH_QRCODE:
                return getOperateTip(ResManager.loadKDString("使用手机扫描二维码，打开手机移动端采集发票、附件", "FpzsConstant_10", "imc-rim-common"), type);
            case FpzsConstant.OPERATE_TYPE_UPLOAD:
                return getOperateTip(ResManager.loadKDString("从电脑本地选择发票（增值税电子/纸质发票、火车汽车飞机票、定额发票等）上传，支持文件格式PDF、OFD、图片、EXCEL", "FpzsConstant_8", "imc-rim-common"), type);
            case FpzsConstant.OPERATE_ATTACH_SCANNER:
                return getOperateTip(ResManager.loadKDString("通过外接扫描仪扫描上传附件，包含但不限于：垫付证明、快递明细、合同等", "FpzsConstant_16", "imc-rim-common"), type);
            case FpzsConstant.OPERATE_TYPE_SCAN_GUN:
                return getOperateTip(ResManager.loadKDString("通过扫描枪扫描发票二维码采集上传发票，包含增值税专用发票和非增值税发票", "FpzsConstant_12", "imc-rim-common"), type);
            case FpzsConstant.OPERATE_TYPE_ATTACH_UPLOAD:
                return getOperateTip(ResManager.loadKDString("从电脑本地选择附件上传，包含但不限于：垫付证明、快递明细、合同等，支持采集文件格式PDF/WORD/EXCEL/图片", "FpzsConstant_9", "imc-rim-common"), type);
            case FpzsConstant.OPERATE_TYPE_ATTACH_PERSON:
                return getOperateTip(ResManager.loadKDString("从个人附件夹勾选导入附件", "FpzsConstant_17", "imc-rim-common"), type);
            // Reuses resource key FpzsConstant_1 with the same text as the label in
            // getOperateName.
            case FpzsConstant.OPERATE_TYPE_MULTI_UPLOAD:
                return getOperateTip(ResManager.loadKDString("多页pdf上传", "FpzsConstant_1", "imc-rim-common"), type);
            // The default branch skips getOperateTip, so an unknown key always gets an empty tip
            // and cannot be given one through the configuration.
            default:
                return "";
        }
    }

    /**
     * 若配置中心配置了操作的描述，则从配置中心获取，否则使用默认的描述
     *
     * @param defaultTip 默认描述
     * @param operateType 操作
     */
    public static String getOperateTip(String defaultTip, String operateType) {
        // The configuration group "rim_fpzs" is keyed by the operation key itself, e.g.
        // "operate_qrcode".
        String configTips = RimConfigUtils.getConfig("rim_fpzs", operateType);
        // Only a missing entry (null) falls back to the built-in text.
        if (configTips == null) {
            return defaultTip;
        } else {
            // A configured empty string is returned as-is, so an empty entry hides the tip. For
            // example, "rim_fpzs"/"operate_qrcode" set to "" makes
            // getOperateTips("operate_qrcode") return "". Any other configured value replaces the
            // default text.
            if ("".equals(configTips)) {
                return "";
            } else {
                return configTips;
            }
        }
    }

    /**
     * 电子发票存在pdf地址且配置开启时，仅展示pdf
     */
    public static boolean onlyShowPdf(JSONObject invoice) {
        // The invoice type stored in the JSON is converted by InputInvoiceTypeEnum into the
        // numeric type that isElectricInvoice expects.
        String pdf = getPdfUrl(invoice);
        // getString returns null when the invoiceType field is missing, so the conversion must
        // cope with a null input.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        // The && checks run left to right and stop at the first false, so the "showpdfonly"
        // setting is read only for an electronic invoice with a non-blank PDF URL. The setting
        // must be exactly "1"; any other value, or none, keeps the normal display.
        return StringUtils.isNotBlank(pdf) && InputInvoiceTypeEnum.isElectricInvoice(invoiceType) && "1".equals(RimConfigUtils.getConfig("rim_fpzs", "showpdfonly"));
    }

    /**
     * 获取发票单据的pdfurl
     */
    public static String getPdfUrl(JSONObject invoice) {
        // Both "pdfurl" and "pdfUrl" are passed as keys, so the URL is found in either spelling,
        // as a String.
        return CommonUtils.getJsonValue(invoice, String.class, true, "pdfurl", "pdfUrl");
    }

}
