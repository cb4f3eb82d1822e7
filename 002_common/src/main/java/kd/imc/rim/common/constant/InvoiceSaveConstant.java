package kd.imc.rim.common.constant;

/**
 * 发票保存相关的字段名、扩展信息（ext_info）键与请求参数键
 */
public class InvoiceSaveConstant {

    /** 抵扣标识字段 */
    public static final String FIELD_DEDUCTION_FLAG = "deduction_flag";

    /** ext_info：发票云计算的抵扣标识 */
    public static final String EXT_DEDUCTION_FLAG = "deductionFlag";
    /** ext_info：单据传入的抵扣标识 */
    public static final String EXT_BILL_DEDUCTION_FLAG = "billDeductionFlag";
    /** ext_info：农产品下载标识，1 为下载时已处理 */
    public static final String EXT_AGRIC_DOWN_FLAG = "agricDownFlag";
    /** ext_info：数电票识别与查验结果的比对结果 */
    public static final String EXT_EINVOICE_COMPARE_RESULT = "eInvoiceCompareResult";
    /** ext_info：当前原始文件的类型 */
    public static final String EXT_FILETYPE_NOW = "fileTypeNow";
    /** ext_info：单据传入的发票来源 */
    public static final String EXT_INVOICE_RESOURCE = "invoiceResource";

    /** 请求参数：保存来源 */
    public static final String INVOICE_SAVE_FROM = "invoiceSaveFrom";
    /** 保存来源：发票池 */
    public static final String INVOICE_SAVE_FROM_VALUE = "invoicePool";

    /** 请求参数：操作人 id */
    public static final String OPERATE_USER_ID = "operateUserId";

    /** 配置 rim_config/replaceorg：按购方税号替换组织 */
    public static final String REPLACEORG_BUYERTAX = "1";
    /** 配置 rim_config/replaceorg：组织不一致时拦截 */
    public static final String REPLACEORG_INTERCEPT = "2";
}
