/*
 * Holds string keys that name remote invoice-service operations, standalone request paths, and two
 * private lookup tables that turn a key into something a caller sends. getUrl looks a key up in
 * URL_MAP and gets a relative path, some with an fpdk_type query parameter. getEventType looks a
 * key up in EVENTTYPE_MAP and gets a numeric code held as a string. The two tables cover
 * different, overlapping sets of keys, so a key may have a path, a code, both or neither, and a
 * lookup that misses returns null. Both tables are filled once during class initialization and are
 * only read after that.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static. The field initializers and the static block run in source order the
 * first time getUrl or getEventType is called, which fills both tables before any lookup; reading
 * a String constant alone is inlined by the compiler and does not start that initialization.
 */
public class AwsFpyConstant {

    /**
     * 票援一体相关常量
     */
    public static final String MSG_FPDK_FIRST_LOGIN="fpdk_first_login";
    /**
     * The keys without NEW resolve through getUrl to paths under /fpdk-gov/fpdk with no query
     * string; for example, MSG_FPDK_SECOND_LOGIN gives /fpdk-gov/fpdk/secondLogin. None of these
     * keys has an event code, so getEventType returns null for each of them.
     */
    public static final String MSG_FPDK_SECOND_LOGIN="fpdk_second_login";
    public static final String MSG_FPDK_DKTJCX="fpdk_dkgx_dktjcx";
    public static final String MSG_FPDK_WKTJCX="fpdk_dkgx_wktjcx";
    public static final String MSG_FPDK_DKGX="fpdk_dkgx_gxInvoices";
    public static final String MSG_FPDK_BDKGX="fpdk_bdkgx_gxInvoices";
    public static final String MSG_FPDK_SCDKTJBB="fpdk_scdktjbb";
    public static final String MSG_FPDK_QXDKTJBB="fpdk_qxdktjbb";
    public static final String MSG_FPDK_QUERYINVOICE="fpdk_queryInvoice";
    public static final String MSG_FPDK_GXCONFIRM="fpdk_gxConfirm";
    /**
     * 新版本增值税发票助手相关常量
     */
    public static final String MSG_NEW_FPDK_LOGIN ="new_fpdk_login";
    /**
     * All twenty NEW keys in this group have paths ending in ?fpdk_type=4. The first sixteen sit
     * under /fpdk-gov/fpdk: MSG_NEW_FPDK_DKTJCX gives /fpdk-gov/fpdk/dkgx/dqtjcx?fpdk_type=4,
     * while MSG_FPDK_DKTJCX gives the same path without the parameter. The last four download keys
     * point under /bill-websocket/digitalInvoice instead.
     */
    public static final String MSG_NEW_FPDK_DKTJCX ="new_fpdk_dkgx_dktjcx";
    public static final String MSG_NEW_FPDK_WKTJCX ="new_fpdk_dkgx_wktjcx";
    public static final String MSG_NEW_FPDK_DKGX ="new_fpdk_gxInvoices";
    public static final String MSG_NEW_NOT_FPDK_DKGX ="new_not_fpdk_gxInvoices";
    public static final String MSG_NEW_FPDK_CUSTOM_DKGX ="new_fpdk_custom_gxInvoices";
    public static final String MSG_NEW_NOT_FPDK_CUSTOM_DKGX ="new_not_fpdk_custom_gxInvoices";
    public static final String MSG_NEW_FPDK_SCDKTJBB ="new_fpdk_scdktjbb";
    public static final String MSG_NEW_FPDK_QXDKTJBB ="new_fpdk_qxdktjbb";
    public static final String MSG_NEW_FPDK_GXCONFIRM ="new_fpdk_gxConfirm";
    public static final String MSG_NEW_FPDK_QUERYINVOICE ="new_fpdk_queryInvoice";
    public static final String MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE ="new_fpdk_queryCustomInvoice";
    public static final String MSG_NEW_FPDK_TEXPERIOD_QUERYINVOICE ="new_fpdk_texperiod_queryInvoice";
    public static final String MSG_NEW_FPDK_QUERY_TEXPERIOD_CUSTOM_INVOICE ="new_fpdk_texperiod_queryCustomInvoice";
    public static final String MSG_NEW_FPDK_GET_TAX_PERIOD ="new_fpdk_gettaxperiod";
    public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY ="new_fpdk_inputDownloadQuery";
    public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_APPLY ="new_fpdk_inputDownloadFileApply";
    public static final String MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_QUERY ="new_fpdk_inputDownloadFileQuery";
    public static final String MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_APPLY ="new_fpdk_fullInvoiceDownloadApply";
    public static final String MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_QUERY ="new_fpdk_fullInvoiceDownloadQuery";
    /**
     * This key resolves to a path under /ai/knowledge, and MSG_XBRL_ANALYSIS resolves to one under
     * /m3/bill/unencrypted; neither key has an event code.
     */
    public static final String MSG_OVERSEA_INVOICE_RECOGNITION = "msg_oversea_invoice_recognition";
    public static final String MSG_XBRL_ANALYSIS = "xbrl_analysis";

    /**
     * The REQUEST_PATH_ values are not entries in either table, so getUrl never returns them.
     * Several of them equal the part of a URL_MAP path after /fpdk-gov with the query removed; for
     * example, this one matches /fpdk-gov/fpdk/getSkssq?fpdk_type=4, which is stored for
     * MSG_NEW_FPDK_GET_TAX_PERIOD.
     */
    public static final String REQUEST_PATH_GET_TAX_PERIOD = "/fpdk/getSkssq";
    public static final String REQUEST_PATH_QUERY_INVOICES = "/fpdk/queryInvoice";
    public static final String REQUEST_PATH_QUERY_CUSTOM_INVOICES = "/fpdk/customBill/query";
    public static final String REQUEST_PATH_TEXPERIOD_QUERYINVOICE = "/fpdk/query/ygxInvoices";
    public static final String REQUEST_PATH_QUERY_TEXPERIOD_CUSTOM_INVOICE="/fpdk/query/ygxCustomBill";
    /**
     * 电子发票勾选识别合规
     */
    public static final String REQUEST_PATH_FPDK_DKGX = "/fpdk/dkgx/gxInvoices";
    /**
     * Each dkgx path has a bdkgx twin under the same parent: here for invoices, and on the next
     * two lines for customBill. URL_MAP holds the same pairs for MSG_NEW_FPDK_DKGX and
     * MSG_NEW_NOT_FPDK_DKGX.
     */
    public static final String REQUEST_PATH_NOT_FPDK_DKGX = "/fpdk/bdkgx/gxInvoices";
    public static final String REQUEST_PATH_FPDK_CUSTOM_DKGX = "/fpdk/customBill/dkgx";
    public static final String REQUEST_PATH_NOT_FPDK_CUSTOM_DKGX = "/fpdk/customBill/bdkgx";
    /**
     * The path segments are dqtjcx and wqtjcx even though the constant names say DKTJCX and
     * WKTJCX. URL_MAP uses the same segments for MSG_FPDK_DKTJCX and MSG_FPDK_WKTJCX, so search by
     * segment rather than by name.
     */
    public static final String REQUEST_PATH_FPDK_DKTJCX = "/fpdk/dkgx/dqtjcx";
    public static final String REQUEST_PATH_FPDK_WKTJCX = "/fpdk/dkgx/wqtjcx";
    public static final String REQUEST_PATH_FPDK_SCDKTJBB = "/fpdk/dkgx/scdktjbb";
    public static final String REQUEST_PATH_FPDK_QXDKTJBB = "/fpdk/dkgx/qxdktjbb";
    public static final String REQUEST_PATH_FPDK_GXCONFIRM = "/fpdk/dkgx/gxConfirm";
    public static final String REQUEST_PATH_FPDK_INPUT_DOWNLOAD_QUERY = "/fpdk/queryFullInvoices";
    /**
     * No URL_MAP path ends in /customBill/queryFull, whereas /fpdk/queryFullInvoices on the line
     * above also appears inside the value stored for MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY.
     */
    public static final String REQUEST_PATH_FPDK_CUSTOM_DOWNLOAD_QUERY = "/fpdk/customBill/queryFull";
    /**
     * 电子发票同时勾选识别合规
     */
    public static final String REQUEST_PATH_FPDK_TSGX="/fpdk/tsgx/gxInvoices";
    public static final String REQUEST_PATH_FPDK_TSGX_QUERYTSYTB="/fpdk/tsgx/querytsytb";
    public static final String REQUEST_PATH_FPDK_TSGX_TSYTCOMFIRM="/fpdk/tsgx/tsytComfirm";
    public static final String REQUEST_PATH_FPDK_TSGX_QUERYINVOICES="/fpdk/tsgx/queryInvoices";
    public static final String REQUEST_PATH_FPDK_TSGX_YGXINVOICES="/fpdk/tsyt/ygxInvoices";
    public static final String REQUEST_PATH_FPDK_CHANGE_TAXPERIOD="/fpdk/taxPeriod";
    /**
     * 全电下获取登录状态
     */
    public static final String REQUEST_PATH_FPDK_LOGIN_STATUS="/fpdk/etax/login/status";

    /**
     * The first nine CERT keys get event codes 1 to 9 in declaration order and paths under
     * /m3/bill/firmament/img/holytax. The two drawback keys get /m6/bill/sync paths and no code.
     */
    public static final String MSG_FPDK_CERT_GET_TAX_PERIOD="fpdk_getTaxPeriod";
    public static final String MSG_FPDK_CERT_QUERY_INVOICES="fpdk_queryInvoices";
    public static final String MSG_FPDK_CERT_GET_STATISTIC_TABLE="fpdk_getStatisticTable";
    public static final String MSG_FPDK_CERT_CREATE_STATISTIC_TABLE="fpdk_createStatisticTable";
    public static final String MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE="fpdk_cancelStatisticTable";
    public static final String MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE="fpdk_confirmStatisticTable";
    public static final String MSG_FPDK_CERT_SELECT_IINVOICES="fpdk_selectInvoices";
    public static final String MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY="fpdk_downloadInvoicesApply";
    public static final String MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY="fpdk_downloadInvoicesQuery";
    public static final String MSG_FPDK_CERT_GET_DRAWBACK_STATISTIC_QUERY="fpdk_drawbackStatisticQuery";
    public static final String MSG_FPDK_CERT_DRAWBACK_CONFIRM_STATISTIC="fpdk_drawbackConfirmStatistic";
    /**
     * MSG_RECOGNITION, MSG_CHECK, MSG_PLACEMAP and this key carry codes 10 to 13 and have paths
     * under /m3/bill/firmament/img/invoice. PURE_RECOGNITION gets code 35 but has no path, so
     * getUrl(PURE_RECOGNITION) returns null.
     */
    public static final String MSG_BLACK_LIST_DOWNLOAD = "download_blackList";
    public static final String MSG_CHECK = "aws_check";
    public static final String MSG_RECOGNITION = "msg_recognition";
    public static final String PURE_RECOGNITION = "pure_recognition";
    public static final String MSG_PLACEMAP = "msg_placemap";

    /**
     * Codes 14 to 18 go to MSG_GET_LINK_KEY, MSG_GET_USER_KEY, MSG_QR_CODE, MSG_QUERY_INVOICE and
     * MSG_BLOCK_CHAIN_CHECK. MSG_URL_SCHEME has a path but no code, and MSG_BLOCK_CHAIN_CHECK has
     * a code but no path.
     */
    public static final String MSG_GET_LINK_KEY ="get_link_key";
    public static final String MSG_GET_USER_KEY ="get_user_key";
    public static final String MSG_QR_CODE ="get_qrcode";
    public static final String MSG_URL_SCHEME ="get_url_scheme";
    public static final String MSG_QUERY_INVOICE ="query_invoice";
    public static final String MSG_BLOCK_CHAIN_CHECK ="block_chain_check";
    /**
     * The mail keys hold codes 22 to 28 and the yunpiao keys hold codes 19 to 21. None of these
     * ten keys has a path, so getUrl returns null for each of them.
     */
    public static final String SEND_VERIFY_CODE="send_verify_code";
    public static final String BIND_MAIL="bind_mail";
    public static final String MYMAIL_LIST="mymail_list";
    public static final String UNBAND_MAIL="unbind_mail";
    public static final String MAIL_TASK="mail_task";
    public static final String MAIL_RETRYTASK="mail_retrytask";
    public static final String MAIL_DELTASK="mail_deltask";
    public static final String MSG_YUNPIAO_VALIDATE_CODE="yunpiao_validatecode";
    public static final String MSG_YUNPIAO_AUTHORIZATION="yunpiao_authorization";
    public static final String MSG_YUNPIAO_QUERY_INVOICE="yunpiao_query_invoice";
    //生成发票pdf
    public static final String MSG_CREATE_INVOICE_PDF="create_invoice_pdf";
    /**
     * MSG_CREATE_INVOICE_PDF and the collect, task and serial keys hold codes 29 to 34 and have no
     * path either.
     */
    public static final String MSG_COLLECT_CONFIRM="msg_collect_confirm";
    public static final String MSG_TASK_LIST="msg_task_list";
    public static final String MSG_TASK_RETRY="msg_task_retry";
    public static final String MSG_TASK_DEL="msg_task_del";
    public static final String MSG_QUERY_SERIALNO="msg_query_serial";
    // 直连轮询拉取数据
    public static final String MSG_POLLING = "msg_polling";
    // 直连开票回执
    public static final String MSG_RECEIPT = "msg_receipt";

    // 直连互联网云票 发票状态修改
    public static final String MSG_STATUS_UPDATE = "msg_status_update";

    /**
     * Both expense keys resolve to the same /bill/expense/message/query/expenseId/thirdparty path,
     * differing only in the /m4 or /m6 prefix. Like MSG_POLLING, MSG_RECEIPT and
     * MSG_STATUS_UPDATE, they have no event code.
     */
    public static final String MSG_GET_INVOICE_BY_EXPENSE = "msg_getInvoiceByExpense";
    public static final String MSG_GET_INVOICE_BY_EXPENSE_ID = "msg_getInvoiceByExpense_id";
    public static final String MSG_CONTRACT = "msg_contract";
    /**
     * This key resolves to the push path under /bill-websocket with fpdk_type=1 rather than 4, and
     * without the /v2 segment that ALL_E_INVOICE_URL contains.
     */
    public static final String MSG_SHUIPAN = "msg_shuipan";
    /**
     * 实时票援一体专票网址
     */
    public static final String EVENT_TYPE_URL = "/m3/bill/firmament/img/handle";
    /**
     * 物联网接口
     */
    public static final String ALL_E_INVOICE_URL = "/bill-websocket/v2/invoicewebsocket/push";

    /**
     * 抵扣增值税发票申请
     */
    public static final String MSG_ETAX_DUDUCT_APPLY = "msg_etax_duduct_apply";
    /**
     * 抵扣增值税发票查询
     */
    public static final String MSG_ETAX_DUDUCT_QUERY = "msg_etax_duduct_query";
    /**
     * 抵扣海关发票申请
     */
    public static final String MSG_ETAX_CUSTOMS_DUDUCT_APPLY = "msg_etax_customs_duduct_apply";
    /**
     * 抵扣海关发票查询
     */
    public static final String MSG_ETAX_CUSTOMS_DUDUCT_QUERY = "msg_etax_customs_duduct_query";

    /**
     * Like EVENT_TYPE_URL and ALL_E_INVOICE_URL, this path is held only as a constant and cannot
     * be reached through getUrl.
     */
    public static final String WX_CARD_URL ="/m4-web/thirdApp/wap/getTicket";
    /* ---------------------国电-新版本增值税发票选择确认 相关接口 开始--------------------- */
    public static final String MSG_NEW_FPRZ_RECORDED_COMMIT = "msg_new_fprz_recorded_commit";
    /**
     * Each submit, update or download action has an apply key and a matching _QUERY key, and
     * URL_MAP maps each pair to paths under /etax-bill ending in /apply and /query. No key in this
     * block has an event code.
     */
    public static final String MSG_NEW_FPRZ_RECORDED_COMMIT_QUERY = "msg_new_fprz_recorded_commit_query";
    public static final String MSG_NEW_AGRIC_INVOICE_DOWN_APPLY = "msg_new_agric_invoice_down_apply";
    public static final String MSG_NEW_AGRIC_INVOICE_DOWN_QUERY = "msg_new_agric_invoice_down_query";
    public static final String MSG_NEW_AGRIC_INVOICE_HANDLE_APPLY = "msg_new_agric_invoice_handle_apply";
    public static final String MSG_NEW_AGRIC_INVOICE_HANDLE_QUERY = "msg_new_agric_invoice_handle_query";
    public static final String MSG_NEW_FPRZ_RECORDED_UPDATE = "msg_new_fprz_recorded_update";
    public static final String MSG_NEW_FPRZ_RECORDED_UPDATE_QUERY = "msg_new_fprz_recorded_update_query";
    public static final String MSG_NEW_HEADER_DOWN_UNCONFIRMED = "msg_new_header_down_unconfirmed";
    public static final String MSG_NEW_HEADER_DOWN_UNCONFIRMED_QUERY = "msg_new_header_down_unconfirmed_query";
    public static final String MSG_NEW_HEADER_DOWN_CONFIRMED = "msg_new_header_down_confirmed";
    public static final String MSG_NEW_HEADER_DOWN_CONFIRMED_QUERY = "msg_new_header_down_confirmed_query";
    public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED = "msg_new_customs_header_down_unconfirmed";
    public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED_QUERY = "msg_new_customs_header_down_unconfirmed_query";
    public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED = "msg_new_customs_header_down_confirmed";
    public static final String MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED_QUERY = "msg_new_customs_header_down_confirmed_query";

    /* ---------------------国电-新版本增值税发票选择确认 相关接口 结束--------------------- */

    private static final Map<String,String> EVENTTYPE_MAP = new HashMap<>();

    /**
     * Returns the path stored for type. It returns null when type is null or has no entry, because
     * HashMap.get accepts a null key and no null key is stored. For example, getUrl(MSG_CHECK)
     * gives /m3/bill/firmament/img/invoice/check.
     */
    public static String getUrl(String type) {
        return URL_MAP.get(type);
    }
    /**
     * Works the same way over EVENTTYPE_MAP: getEventType(MSG_CHECK) gives "11", and a key that
     * has only a path, such as MSG_URL_SCHEME, gives null.
     */
    public static String getEventType(String type) {
        return EVENTTYPE_MAP.get(type);
    }


    static {
        // This block must stay below the EVENTTYPE_MAP declaration, because Java rejects reading a
        // static field by simple name before it is declared, and the map must exist before these
        // puts run. Codes run from 1 to 35, each given to one key. HashMap.put replaces the value
        // for a key already present, so a repeated key still leaves one entry.
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_GET_TAX_PERIOD,"1");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_QUERY_INVOICES,"2");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_GET_STATISTIC_TABLE,"3");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_CREATE_STATISTIC_TABLE,"4");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE,"5");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE,"6");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_SELECT_IINVOICES,"7");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY,"8");
        EVENTTYPE_MAP.put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY,"9");
        EVENTTYPE_MAP.put(MSG_RECOGNITION,"10");
        EVENTTYPE_MAP.put(MSG_CHECK,"11");
        EVENTTYPE_MAP.put(MSG_PLACEMAP,"12");
        EVENTTYPE_MAP.put(MSG_BLACK_LIST_DOWNLOAD,"13");
        EVENTTYPE_MAP.put(MSG_GET_LINK_KEY,"14");
        EVENTTYPE_MAP.put(MSG_GET_USER_KEY,"15");
        EVENTTYPE_MAP.put(MSG_QR_CODE,"16");
        EVENTTYPE_MAP.put(MSG_QUERY_INVOICE,"17");
        EVENTTYPE_MAP.put(MSG_BLOCK_CHAIN_CHECK,"18");
        EVENTTYPE_MAP.put(MSG_YUNPIAO_VALIDATE_CODE,"19");
        EVENTTYPE_MAP.put(MSG_YUNPIAO_AUTHORIZATION,"20");
        EVENTTYPE_MAP.put(MSG_YUNPIAO_QUERY_INVOICE,"21");
        EVENTTYPE_MAP.put(SEND_VERIFY_CODE,"22");
        EVENTTYPE_MAP.put(BIND_MAIL,"23");
        EVENTTYPE_MAP.put(MYMAIL_LIST,"24");
        EVENTTYPE_MAP.put(UNBAND_MAIL,"25");
        EVENTTYPE_MAP.put(MAIL_TASK,"26");
        EVENTTYPE_MAP.put(MAIL_RETRYTASK,"27");
        EVENTTYPE_MAP.put(MAIL_DELTASK,"28");
        EVENTTYPE_MAP.put(MSG_CREATE_INVOICE_PDF,"29");
        EVENTTYPE_MAP.put(MSG_COLLECT_CONFIRM,"30");
        EVENTTYPE_MAP.put(MSG_TASK_LIST,"31");
        EVENTTYPE_MAP.put(MSG_TASK_RETRY,"32");
        EVENTTYPE_MAP.put(MSG_TASK_DEL,"33");
        EVENTTYPE_MAP.put(MSG_QUERY_SERIALNO,"34");
        EVENTTYPE_MAP.put(PURE_RECOGNITION,"35");
        EVENTTYPE_MAP.put(PURE_RECOGNITION,"35");

    }
    /**
     * URL_MAP is built as an anonymous HashMap subclass whose instance initializer runs the puts
     * below when the field is initialized. It follows the static block, which causes no problem
     * because nothing during class initialization reads URL_MAP, and getUrl is not called until
     * initialization has finished.
     */
    private static final Map<String, String> URL_MAP = new HashMap<String, String>() {
        // The anonymous subclass inherits Serializable from HashMap, so it declares its own
        // serialVersionUID.
        private static final long serialVersionUID = 1L;

        {
            // Every value is a path starting with / and has no scheme or host. Some values end in
            // a query string such as ?fpdk_type=4, and getUrl returns that query as part of the
            // path.
            put(MSG_FPDK_FIRST_LOGIN, "/fpdk-gov/fpdk/firstLogin");
            put(MSG_FPDK_SECOND_LOGIN, "/fpdk-gov/fpdk/secondLogin");
            put(MSG_FPDK_DKTJCX, "/fpdk-gov/fpdk/dkgx/dqtjcx");
            put(MSG_FPDK_WKTJCX, "/fpdk-gov/fpdk/dkgx/wqtjcx");
            put(MSG_FPDK_DKGX, "/fpdk-gov/fpdk/dkgx/gxInvoices");
            put(MSG_FPDK_BDKGX, "/fpdk-gov/fpdk/bdkgx/gxInvoices");
            put(MSG_FPDK_SCDKTJBB, "/fpdk-gov/fpdk/dkgx/scdktjbb");
            put(MSG_FPDK_QXDKTJBB, "/fpdk-gov/fpdk/dkgx/qxdktjbb");
            put(MSG_FPDK_QUERYINVOICE, "/fpdk-gov/fpdk/queryInvoice");
            put(MSG_FPDK_GXCONFIRM, "/fpdk-gov/fpdk/dkgx/gxConfirm");

            // These nine CERT keys map under /m3/bill/firmament/img/holytax; they are the same
            // keys that receive codes 1 to 9 in EVENTTYPE_MAP.
            put(MSG_FPDK_CERT_GET_TAX_PERIOD, "/m3/bill/firmament/img/holytax/period/query");
            put(MSG_FPDK_CERT_QUERY_INVOICES, "/m3/bill/firmament/img/holytax/invoices/query");
            put(MSG_FPDK_CERT_GET_STATISTIC_TABLE, "/m3/bill/firmament/img/holytax/statistics/query");
            put(MSG_FPDK_CERT_CREATE_STATISTIC_TABLE, "/m3/bill/firmament/img/holytax/statistics/create");
            put(MSG_FPDK_CERT_CANCEL_STATISTIC_TABLE, "/m3/bill/firmament/img/holytax/statistics/cancel");
            put(MSG_FPDK_CERT_CONFIRM_STATISTIC_TABLE, "/m3/bill/firmament/img/holytax/statistics/confirm");
            put(MSG_FPDK_CERT_SELECT_IINVOICES, "/m3/bill/firmament/img/holytax/invoices/gx");
            put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_APPLY, "/m3/bill/firmament/img/holytax/download/invoices/apply");
            put(MSG_FPDK_CERT_DOWNLOAD_INVOICES_QUERY, "/m3/bill/firmament/img/holytax/download/invoices/query");

            put(MSG_RECOGNITION, "/m3/bill/firmament/img/invoice/recognition/check");
            put(MSG_CHECK, "/m3/bill/firmament/img/invoice/check");
            put(MSG_PLACEMAP, "/m3/bill/firmament/img/invoice/place/query");
            put(MSG_BLACK_LIST_DOWNLOAD, "/m3/bill/firmament/img/invoice/blackList/query");

            // This group mixes prefixes: /m4/fpzs for the key and mini-program calls, /m6 for
            // MSG_QUERY_INVOICE, /polling for MSG_POLLING and MSG_RECEIPT, and /m4/bill for the
            // status update.
            put(MSG_GET_LINK_KEY, "/m4/fpzs/getLinkKey");
            put(MSG_GET_USER_KEY, "/m4/fpzs/getUserKey");
            put(MSG_QR_CODE, "/m4/fpzs/expense/mini/program/qrcode");
            put(MSG_URL_SCHEME, "/m4/fpzs/expense/mini/program/url/scheme");
            put(MSG_QUERY_INVOICE, "/m6/bill/invoice/query/v2");
            put(MSG_POLLING,"/polling/fpzs/invoice/data/v2");
            put(MSG_RECEIPT,"/polling/fpzs/portal/receipt");
            put(MSG_STATUS_UPDATE,"/m4/bill/fpzs/expense/status/update");
            put(MSG_GET_INVOICE_BY_EXPENSE,"/m4/bill/expense/message/query/expenseId/thirdparty");
            put(MSG_GET_INVOICE_BY_EXPENSE_ID, "/m6/bill/expense/message/query/expenseId/thirdparty");
            // Same path as MSG_FPDK_FIRST_LOGIN with ?fpdk_type=4 appended; no NEW entry maps to
            // secondLogin.
            put(MSG_NEW_FPDK_LOGIN, "/fpdk-gov/fpdk/firstLogin?fpdk_type=4");//2.0重新登陆
            put(MSG_NEW_FPDK_DKTJCX, "/fpdk-gov/fpdk/dkgx/dqtjcx?fpdk_type=4");//2.0当期统计查询
            put(MSG_NEW_FPDK_WKTJCX, "/fpdk-gov/fpdk/dkgx/wqtjcx?fpdk_type=4");//2.0往期统计查询
            put(MSG_NEW_FPDK_DKGX, "/fpdk-gov/fpdk/dkgx/gxInvoices?fpdk_type=4");//2.0已用未勾选电子合规
            put(MSG_NEW_NOT_FPDK_DKGX, "/fpdk-gov/fpdk/bdkgx/gxInvoices?fpdk_type=4");//2.0未用未勾选电子合规
            put(MSG_NEW_FPDK_SCDKTJBB, "/fpdk-gov/fpdk/dkgx/scdktjbb?fpdk_type=4");//2.0生成勾选统计报表
            put(MSG_NEW_FPDK_QXDKTJBB, "/fpdk-gov/fpdk/dkgx/qxdktjbb?fpdk_type=4");//2.0取消勾选统计报表
            put(MSG_NEW_FPDK_GXCONFIRM, "/fpdk-gov/fpdk/dkgx/gxConfirm?fpdk_type=4");//2.0勾选确认
            put(MSG_NEW_FPDK_QUERYINVOICE, "/fpdk-gov/fpdk/queryinvoice?fpdk_type=4");//2.0非抵扣查询已用发票
            put(MSG_NEW_FPDK_GET_TAX_PERIOD, "/fpdk-gov/fpdk/getSkssq?fpdk_type=4");//2.0获取税款所属期
            put(MSG_NEW_FPDK_INPUT_DOWNLOAD_QUERY, "/fpdk-gov/fpdk/queryFullInvoices?fpdk_type=4");//下载查询
            put(MSG_NEW_FPDK_CUSTOM_DKGX, "/fpdk-gov/fpdk/customBill/dkgx?fpdk_type=4");//已用未勾选海关勾选识别合规
            put(MSG_NEW_NOT_FPDK_CUSTOM_DKGX, "/fpdk-gov/fpdk/customBill/bdkgx?fpdk_type=4");//未用未勾选海关勾选识别合规
            // These three entries correspond to REQUEST_PATH_TEXPERIOD_QUERYINVOICE,
            // REQUEST_PATH_QUERY_TEXPERIOD_CUSTOM_INVOICE and REQUEST_PATH_QUERY_CUSTOM_INVOICES,
            // whose values equal these paths without the /fpdk-gov prefix and the query.
            put(MSG_NEW_FPDK_TEXPERIOD_QUERYINVOICE, "/fpdk-gov/fpdk/query/ygxInvoices?fpdk_type=4");
            put(MSG_NEW_FPDK_QUERY_TEXPERIOD_CUSTOM_INVOICE, "/fpdk-gov/fpdk/query/ygxCustomBill?fpdk_type=4");
            put(MSG_NEW_FPDK_QUERY_CUSTOM_INVOICE,"/fpdk-gov/fpdk/customBill/query?fpdk_type=4");
            //合同识别接口
            put(MSG_CONTRACT, "/m3/bill/firmament/img/contract-recognition");

            // The drawback keys resolve under /m6/bill/sync and, unlike the other CERT keys, have
            // no event code.
            put(MSG_FPDK_CERT_GET_DRAWBACK_STATISTIC_QUERY, "/m6/bill/sync/invoices/drawback/query");
            put(MSG_FPDK_CERT_DRAWBACK_CONFIRM_STATISTIC, "/m6/bill/sync/invoices/drawback/confirm");
            // 物联网接口
            put(MSG_SHUIPAN,"/bill-websocket/invoicewebsocket/push?fpdk_type=1");

            //xbrl识别
            put(MSG_XBRL_ANALYSIS, "/m3/bill/unencrypted/xbrl/extract-check");

            //全量下载申请
            put(MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_APPLY, "/bill-websocket/digitalInvoice/input/download/apply?fpdk_type=4");
            //全量下载申查询
            put(MSG_NEW_FPDK_INPUT_DOWNLOAD_FILE_QUERY, "/bill-websocket/digitalInvoice/input/download/query?fpdk_type=4");
            //全量下载申请
            put(MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_APPLY, "/bill-websocket/digitalInvoice/apply?fpdk_type=4");
            //全量下载申查询
            put(MSG_NEW_FPDK_FULL_INVOICE_DOWNLOAD_QUERY, "/bill-websocket/digitalInvoice/query?fpdk_type=4");

            // Deduction checks come in apply and query pairs under /etax-bill: invoice paths here
            // and customs paths on the next two lines. None of these four keys has an event code.
            put(MSG_ETAX_DUDUCT_APPLY,"/etax-bill/invoice/deduction/check/apply");
            put(MSG_ETAX_DUDUCT_QUERY,"/etax-bill/invoice/deduction/check/query");

            put(MSG_ETAX_CUSTOMS_DUDUCT_APPLY,"/etax-bill/customs/deduction/check/apply");
            put(MSG_ETAX_CUSTOMS_DUDUCT_QUERY,"/etax-bill/customs/deduction/check/query");

            //海外发票识别接口
            put(MSG_OVERSEA_INVOICE_RECOGNITION, "/ai/knowledge/nlpService/overseaInvoice/extraction");

            /*以下接口为国电-新版本增值税发票选择确认接口*/
            // 录入提交申请接口
            put(MSG_NEW_FPRZ_RECORDED_COMMIT, "/etax-bill/invoice/entry/mark/submit/apply");
            // 录入提交申请接口查询
            put(MSG_NEW_FPRZ_RECORDED_COMMIT_QUERY, "/etax-bill/invoice/entry/mark/submit/query");
            // 录入修改申请接口
            put(MSG_NEW_FPRZ_RECORDED_UPDATE, "/etax-bill/invoice/entry/mark/update/apply");
            // 录入修改申请接口查询
            put(MSG_NEW_FPRZ_RECORDED_UPDATE_QUERY, "/etax-bill/invoice/entry/mark/update/query");
            //农产品加计扣除发票类型申请
            put(MSG_NEW_AGRIC_INVOICE_DOWN_APPLY, "/etax-bill/farm-product/invoice/header/apply");
            //农产品加计扣除发票类型查询
            put(MSG_NEW_AGRIC_INVOICE_DOWN_QUERY, "/etax-bill/farm-product/invoice/header/query");
            //农产品发票处理申请
            put(MSG_NEW_AGRIC_INVOICE_HANDLE_APPLY, "/etax-bill/farm-product/invoice/check/apply");
            //农产品发票处理查询
            put(MSG_NEW_AGRIC_INVOICE_HANDLE_QUERY, "/etax-bill/farm-product/invoice/check/query");
            //增值税发票查验及选择-发票下载接口申请
            put(MSG_NEW_HEADER_DOWN_UNCONFIRMED, "/etax-bill/invoice/unconfirmed/header/apply");
            //增值税发票查验及选择-发票下载接口查询
            put(MSG_NEW_HEADER_DOWN_UNCONFIRMED_QUERY, "/etax-bill/invoice/unconfirmed/header/query");
            //增值税发票下载已用，未勾选，开票日期在申报税期前3个月接口申请
            put(MSG_NEW_HEADER_DOWN_CONFIRMED, "/etax-bill/invoice/confirmed/header/apply");
            //增值税发票下载已用，未勾选，开票日期在申报税期前3个月接口申请查询
            put(MSG_NEW_HEADER_DOWN_CONFIRMED_QUERY, "/etax-bill/invoice/confirmed/header/query");
            //海关专用缴款书查验及选择-发票下载接口申请
            put(MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED, "/etax-bill/customs/unconfirmed/header/apply");
            //海关专用缴款书查验及选择-发票下载接口查询
            put(MSG_NEW_CUSTOMS_HEADER_DOWN_UNCONFIRMED_QUERY, "/etax-bill/customs/unconfirmed/header/query");
            //海关专用缴款书下载已用，未勾选，开票日期在申报税期前3个月接口申请
            put(MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED, "/etax-bill/customs/confirmed/header/apply");
            //海关专用缴款书下载已用，未勾选，开票日期在申报税期前3个月接口申请查询
            put(MSG_NEW_CUSTOMS_HEADER_DOWN_CONFIRMED_QUERY, "/etax-bill/customs/confirmed/header/query");
        }
    };

}
