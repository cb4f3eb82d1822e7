/*
 * Holds the string codes, cache keys, lock prefixes and status values used in invoice downloading,
 * plus static helpers that map invoice type codes and pick per-tax-number behaviour. Each
 * per-tax-number helper reads one configuration map through ImcConfigUtil.getValue. It then checks
 * up to three kinds of entry: an all_taxno flag, a flag keyed by the tax number itself, and a
 * taxnos string matched by containment. Nothing is shared between calls except these constants and
 * the configuration reads, so the helpers can be called in any order.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * Every member is static, so the class is used without creating instances.
 */
public class InvoiceDownloadConstant {
    private static final Log LOGGER = LogFactory.getLog(InvoiceDownloadConstant.class);

    /**
     * Resolved once when the class initialises; being static final, whatever text ResManager
     * returns then is kept for the life of the class.
     */
    public final static String SHOW_TIPS1 = getSHOW_TIPS1();

    private static String getSHOW_TIPS1() {
        return ResManager.loadKDString("当前组织没有配置对应的纳税人识别号或名称", "InvoiceDownloadConstant_0", "imc-rim-common", new Object[0]);
    }
    public static final String TAXPAYERNAME = "tax_name";
    public static final String TAXPAYERNO = "tax_no";

    /**
     * The DATA_TYPE_ codes here run "1" to "9". DATA_TYPE_INPUTTABLE below reuses "3", and
     * DATA_TYPE_HEAD to DATA_TYPE_FILE start again at "1", so a bare value does not tell which of
     * these constants produced it.
     */
    public static final String DATA_TYPE_INPUT = "1";

    public static final String DATA_TYPE_OUTPUT = "2";

    public static final String DATA_TYPE_HEADER = "3";

    public static final String DATA_TYPE_INPUT_INCREMENT = "4";

    public static final String DATA_TYPE_OUTPUT_INCREMENT = "5";

    public static final String DATA_TYPE_INPUT_INIT = "6";

    public static final String DATA_TYPE_INPUT_DOWN_FILE = "7";

    public static final String DATA_TYPE_OUTPUT_DOWN_FILE = "8";

    public static final String DATA_TYPE_INPUT_DOWN_AGRIC = "9";

    public static final String DATA_TYPE_INPUTTABLE = "3";

    /**
     * The failure code is "0", not "3", so it does not follow on from yes "1" and no "2".
     */
    public static final String SYNC_STATUS_YES = "1";

    public static final String SYNC_STATUS_NO = "2";

    public static final String SYNC_STATUS_FAIL = "0";

    public static final String DATA_TYPE_HEAD = "1";

    public static final String DATA_TYPE_LACK = "2";

    public static final String DATA_TYPE_COMPLETE = "3";

    public static final String DATA_TYPE_FILE = "4";

    public static final String INVOICE_HEAD_CACHE_KEY = "invoice_head_down_cache";

    public static final String INVOICE_FULL_CACHE_KEY = "invoice_full_down_cache";

    /**
     * RPA下载专票的缓存前缀
     */
    public static final String INVOICE_FULL_RPA_CACHE_KEY = "invoice_full_down_rpa_cache";

    public static final String INVOICE_FULL_INIT_CACHE_KEY = "invoice_down_init_cache";

    public static final String ASYNC_DEDUCT_CACHE_KEY = "async_deduct_cache";

    public static final String INVOICE_INCREMENT_CACHE_KEY = "invoice_increment_down_cache";

    public static final String DOWN_BATCH_PREFIX = "DOWN";

    public static final String DOWN_TYPE_HEAD = "head";

    public static final String DOWN_TYPE_TAXPERIOD = "taxperiod";

    public static final String DOWN_TYPE_INOUTPUT = "in_output";

    public static final String DOWN_TYPE_INPUT_INIT_APPLY = "input_init_apply";

    public static final String DOWN_TYPE_INPUT_INIT = "input_init_down";

    public static final String DOWN_TYPE_INVOICE_FILE_DOWN = "invoice_file_down";

    public static final String DOWN_TYPE_AGRIC_INVOICE_DOWN = "agric_invoice_down";

    /**
     * A semicolon-separated list of five numbers, used as the fallback when no frequency is
     * supplied elsewhere.
     */
    public static final String DEFAULT_DOWN_FREQUENCY = "5;10;15;20;26";


    /**
     * 卡点配置KEY
     */
    public static final String  DOWN_CHECK_CONFIG_KEY = "down_check_config_key";

    /**
     * 下载组织纳税人配KEY
     */
    public static final String  DOWN_CONFIG_ORG_TAXNO_KEY = "down_org_taxno_key";

    public static final String  DOWN_FILE_TAXNO_KEY = "down_file_taxno_key";


    /**
     * The trailing hyphen separates the prefix from whatever text is appended after it.
     */
    public static final String DOWN_INVOICE_LOCK = "rim.collectinvoicedata-";

    /**
     * 申请下载发票锁
     */
    public static final String APPLY_INVOICE_LOCK = "InvoiceDownApplyLock-";

    public static final String RPA_ACCOUNT_LOCK = "rim.account-";

    /**
     * 登录缓存
     */
    public static final String  DOWN_LOGIN_LOCK = "e_down_login_";


    /**正常获取到专票和普票*/
    public static final String HANDLE_STATUS_SUCC = "1";
    /**未检查余量*/
    public static final String HANDLE_STATUS_UNCHECK = "2";
    /**逾期*/
    public static final String HANDLE_STATUS_OVERDUE = "3";
    /**勾选余量不足*/
    public static final String HANDLE_STATUS_LESS_DEDUCT = "4";
    /**可勾选未下载成功*/
    public static final String HANDLE_STATUS_INOUT_DOWN = "5";
    /**余量检查失败*/
    public static final String HANDLE_STATUS_CHECK_FAIL = "6";
    /**下载发票失败*/
    public static final String HANDLE_STATUS_INVOICE_FILE_DOWN = "7";

    /**普票、专票下载成功*/
    public static final String GOV_STATUS_SUCC = "1";

    /**下载普票 下载失败*/
    public static final String GOV_STATUS_INOUT_UNFINISH = "2";
    /**增量下载专票 下载成功*/
    public static final String GOV_STATUS_HEADER_SUCC = "3";
    /**下载专票 下载失败*/
    public static final String GOV_STATUS_INOUT_FAIL = "5";
    /**下载普票 已申请 等待调度*/
    public static final String GOV_STATUS_INOUT_HANDLING = "6";
    /**调用申请下载发票接口失败*/
    public static final String GOV_STATUS_INOUT_APPLY_FAIL = "7";
    /**下载专票 已申请 等待调度*/
    public static final String GOV_STATUS_INOUT_DOWNLOAD = "8";
    /**存在非发票的结果集*/
    public static final String GOV_STATUS_INOUT_NON_INVOICE = "9";


    /**
     * Holds the unchecked and overdue handle statuses plus the literal "8", which no HANDLE_STATUS
     * constant in this class holds.
     */
    public static  final  String[] UPDATE_STATUS = new String[]{HANDLE_STATUS_UNCHECK, HANDLE_STATUS_OVERDUE, "8"};

    /**
     * Only unchecked "2" and check-failed "6" count as downloadable; isAllowDownStatus tests
     * against exactly this array.
     */
    public static  final  String[] ALLOW_DOWN_STATUS = new String[]{HANDLE_STATUS_UNCHECK,HANDLE_STATUS_CHECK_FAIL};

    /**是否是允许下载的状态*/
    public static boolean isAllowDownStatus(String status){
        // A null or unknown status yields false, because the list holds only the two non-null
        // codes.
        List<String> list = Arrays.asList(ALLOW_DOWN_STATUS);
        return list.contains(status);
    }

    public static int getPageSizeFromConfig(int initPage, String configKey) {
        // The form key is fixed to "rim_deduction". How initPage is used when the configKey has no
        // value is decided inside RimConfigUtils.
        return RimConfigUtils.getPageSizeFromConfig(initPage, "rim_deduction", configKey);

    }

    /**
     * 通过aws的发票代码获取专票类型
     */
    public static long getInvoiceTypeByAwsType(String awsType){
        // Only "85", "86" and "87" are mapped here, each to its own enum code. Every other code,
        // including null, goes to the enum lookup, so the special cases take priority over the
        // enum.
        if ("85".equals(awsType)) {
            return InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();
        } else if ("86".equals(awsType)) {
            return InputInvoiceTypeEnum.ORDINARY_PAPER.getCode();
        }else if ("87".equals(awsType)) {
            return InputInvoiceTypeEnum.MOTOR_INVOICE.getCode();
        }
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
    }

    public static boolean isElectricPaper(String awsType){
        // True exactly for the three codes that getInvoiceTypeByAwsType handles itself.
        if ("85".equals(awsType) || "86".equals(awsType)|| "87".equals(awsType)) {
            return true;
        }
        return false;
    }

    public static String getLqTypeByAwsType(String awsType){
        // Those three codes pass through unchanged; any other code is translated by the enum.
        if(isElectricPaper(awsType)){
            return awsType;
        }
        return InputInvoiceTypeEnum.getLqInvoiceType(awsType);
    }


    public static boolean isAsyncDown(String taxNo){
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_down_async");
        // With no configuration map or no tax number, the answer is false, without looking at any
        // entry.
        if(ObjectUtils.isEmpty(downAsyncMap) || ObjectUtils.isEmpty(taxNo)){
            return false;
        }
        String allAsync = downAsyncMap.get("all_taxno");
        String taxNoAsync = downAsyncMap.get(taxNo);
        String batchTaxNos = downAsyncMap.get("taxnos");
        // Any one of three entries is enough. For example, taxnos "A;B" with taxNo "A" gives true
        // even when all_taxno is absent. The taxnos value is searched as text, not split into
        // items.
        return StringUtils.contains(batchTaxNos, taxNo) || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }

    public static boolean isNotQueryLqStatus(String taxNo){
        // Same decision shape as isAsyncDown, but it reads the rim_lq_not_status map instead.
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_lq_not_status");
        if(ObjectUtils.isEmpty(downAsyncMap) || ObjectUtils.isEmpty(taxNo)){
            return false;
        }
        String allAsync = downAsyncMap.get("all_taxno");
        String taxNoAsync = downAsyncMap.get(taxNo);
        String batchTaxNos = downAsyncMap.get("taxnos");
        return StringUtils.contains(batchTaxNos, taxNo) || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }

    public static String convertLqCollect(String taxNo, String dkType){
        // A dkType already at "5" returns unchanged, as do an empty tax number or dkType, so the
        // configuration is only read when a switch is possible.
        if("5".equals(dkType) || ObjectUtils.isEmpty(taxNo) || ObjectUtils.isEmpty(dkType)){
            return dkType;
        }
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_leqi_collect");
        if(ObjectUtils.isEmpty(downAsyncMap)){
            return dkType;
        }
        //单个税号配置为1时固定走全量
        if("1".equals(downAsyncMap.get(taxNo))){
            return "5";
        }
        // The list is looked up per dkType. For example, dkType "2" reads taxnos_2, and a value of
        // "alltaxnos", or one whose text contains taxNo, turns the result into "5".
        String batchTaxNos = downAsyncMap.get("taxnos_" + dkType);
        if(StringUtils.isEmpty(batchTaxNos)){
            return dkType;
        }
        if("alltaxnos".equals(batchTaxNos) || batchTaxNos.contains(taxNo)){
            return "5";
        }
        return dkType;
    }

    public static String lqTaxNoConvertRpa(String taxNo, String dkType){
        // Only dkType "5" can change; every other value, including the inputs rejected by the
        // empty checks, returns as given.
        if(!"5".equals(dkType) || ObjectUtils.isEmpty(taxNo) || ObjectUtils.isEmpty(dkType)){
            return dkType;
        }
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_leqi_rpa");
        if(ObjectUtils.isEmpty(downAsyncMap)){
            return dkType;
        }

        String allAsync = downAsyncMap.get("all_taxno");
        String taxNoAsync = downAsyncMap.get(taxNo);
        String batchTaxNos = downAsyncMap.get("taxnos");
        boolean isConvertRpa = StringUtils.contains(batchTaxNos, taxNo) || "1".equals(allAsync) || "1".equals(taxNoAsync);
        // Uses the same three-entry rule as isAsyncDown, this time over rim_leqi_rpa. For example,
        // taxNo "X" with entry "X" set to "1" turns "5" into "4".
        return isConvertRpa ? "4" : dkType;
    }
}
