package kd.imc.rim.common.constant;

/**
 * 乐企ApiType常量
 *
 */
public class LqApiTypeConstant {

    /***************************************************专票下载***************************************************/
    /**
     * 拉取预下载的结果集
     * */
    public static final String INVOICE_DOWNLOAD = "PLFPXZSQ";
    /**
     * 专票反馈
     * */
    public static final String INVOICE_FEEDBACK = "PLFPXZSQFK";
    /**
     * 拉取增量的结果集
     * */
    public static final String INVOICE_INCREMENT_QUERY = "CXZLXZFPXX";
    /**
     *查询风险结果
     * */
    public static final String INVOICE_RISK_QUERY = "FPTSTXXXCX";
    /**
     * 状态查询批量接口
     */
    public static final String INVOICE_STATUS_QUERY = "FPZTXXCX";

    /**
     * 下载ofd、pdf、xml申请
     */
    public static final String INVOICE_XML_DOWNLOAD = "FPWJSQXZ";
    /**
     * 下载ofd、pdf、xml反馈
     */
    public static final String INVOICE_XML_FEEDBACK = "FPWJSQJGFK";
    /***************************************************专票下载***************************************************/


    /**
    * 电票单独写死ApiType
    * */

    /**
     * 国内电票销方提供信息
     * */
    public static final String EXPORT_DOMESTIC_QUERY = "PLCKZNXFPXXCX";
    /**
     * 国内电票海关缴款书
     * */
    public static final String EXPORT_DOMESTIC_CUSTOM_QUERY = "PLCKZNXHGJKSXXCX";

    /**
     * 完税凭证下载申请
     * */
    public static final String VAT_WITHHOLD_DOWNLOAD = "PLZZSDKDJWSPZXZSQ";
    /**
     * 增值税抵扣单位完税凭证 反馈
     * */
    public static final String VAT_WITHHOLD_FEEDBACK = "PLZZSDKDJWSPZXZSQFK";
    /**
     * 增量下载增值税抵扣完税凭证
     * */
    public static final String VAT_WITHHOLD_QUERY = "CXZLXZZZSDKDJWSPZXX";

    /**
     * 消费税完税凭证下载申请
     * */
    public static final String EXCISE_WITHHOLD_DOWNLOAD = "PLXFSDKDJWSPZXZSQ";
    /**
     * 消费税完税凭证
     * */
    public static final String EXCISE_WITHHOLD_FEEDBACK = "PLXFSDKDJWSPZXZSQFK";
    /**
     * 增量下载消费税抵扣完税凭证
     * */
    public static final String EXCISE_WITHHOLD_QUERY = "CXZLXZXFSDKDJWSPZXX";

    /**
     * 海关缴款书下载
     * */
    public static final String CUSTOM_DOWNLOAD = "PLHGJKSXZSQ";
    /**
     * 海关缴款书 反馈
     * */
    public static final String CUSTOM_FEEDBACK = "PLHGJKSXZSQFK";
    /**
     * 增量下载海关缴款信息
     * */
    public static final String CUSTOM_INCREMENT_QUERY = "CXZLXZHGJKSXX";

    /**
     * 获取季度税款所属期状态代码
     * */
    public static final String TAX_PERIOD_STATUS = "HQDQSKSSQYDQSKSSQTJZT";

    /**
     * 勾选申请
     * */
    public static final String DEDUCT_INVOICE = "PLFPDKGX";
    /**
     * 勾选查询
     * */
    public static final String DEDUCT_INVOICE_QUERY = "CXFPDKGXCLJG";
    /**
     * 海关缴款书勾选申请
     * */
    public static final String DEDUCT_CUSTOM = "PLHGJKSDKGX";
    /**
     * 海关缴款书勾选查询
     * */
    public static final String DEDUCT_CUSTOM_QUERY = "CXHGJKSDKGXCLJG";

    /**
     * 发票退税勾选结果申请 -----> 申请查询勾选统计
     * */
    public static final String APPLY_DEDUCT_STATISTICS = "SQCXDKTJ";
    /**
     *申请查询勾选统计 -----> 查询发票退税勾选统计结果
     * */
    public static final String QUERY_DEDUCT_STATISTICS = "CXTJCLJG";
    /**
     *发票退税勾选确认申请 -----> 申请查询勾选确认统计
     * */
    public static final String APPLY_CONFIRM_STATISTICS = "SQQRDKTJ";

    /**
     * 申请查询勾选确认统计 ----->查询发票退税勾选确认统计结果
     */
    public static final String QUERY_CONFIRM_STATISTICS = "CXQRTJCLJG";

    /**
     * 查询季度税款所属期发票勾选结果处理结果
     */
    public static final String TAX_PERIOD_DEDUCT_RESULT = "HQDQSKSSQFPDKGXCLJG";

    /**
     * 获取季度税款所属期 海关缴款书勾选结果处理结果
     */
    public static final String TAX_PERIOD_CUSTOM_RESULT = "HQDQSKSSQHGJKSDKGXCLJG";

    /**
     * 未勾选数据采集申请抵扣下载
     * */
    public static final String UNDEDUCT_INIT_DOWN = "WGXSJCSHQDXZSQDKGX";
    /**
     * 未勾选数据采集下载申请反馈抵扣
     * */
    public static final String UNDEDUCT_INIT_FEEDBACK = "WGXSJCSHQDXZSQFKDKGX";

    /**
     * 增值税抵扣单位完税凭证勾选申请
     */
    public static final String DEDUCT_DKDJ = "PLSCZZSDKDJWSPZDKGX";

    /**
     * 增值税抵扣单位完税凭证勾选查询
     */
    public static final String DEDUCT_DKDJ_QUERY = "CXZZSDKDJWSPZDKGXCLJG";

    /**
     * 查询季度税款所属期抵扣单位完税凭证勾选结果处理结果
     */
    public static final String TAX_PERIOD_DKDJ_DEDUCT_RESULT = "HQDQSKSSQDKDJWSPZDKGXCLJG";


    /**
     *查询农产品收购商品编码表
     */
    public static final String QUERY_AGRIC_GOODSCODE = "CXFPNCPSPBMLB";

    /**
     *批量上传查询农产品发票确认清单
     */
    public static final String AGRIC_INVOICE_UPLOAD = "PLSCDCLNCPFPQRQD";

    /**
     *查询批量上传确认清单处理结果
     */
    public static final String AGRIC_INVOICE_QUERY = "CXPLSCDCLNCPFPQRQDCLJG";

    /**
     *批量上传非自开域专票已收货凭证确认数据
     */
    public static final String RECORDED_INVOICE = "PLSCRZFP";

    /**
     *查询批量申报已收票数据处理结果
     */
    public static final String RECORDED_INVOICE_RESULT = "CXFPRZCLJG";

    /**
     *申请所属期变更
     */
    public static final String TAX_PERIOD_CHANGE = "SQSKSSQBG";

    /**
     *批量上传非自开域专票已收货凭证确认数据
     */
    public static final String DRAW_BACK_INVOICE_UPLOAD = "PLFPTSGXQR";

    /**
     *获取批量上传已收票确认清单处理结果
     */
    public static final String DRAW_BACK_INVOICE_RESULT = "CXFPTSGXQRCLJG";

    /**
     *批量上传非自开域海关缴款已收货凭证确认数据
     */
    public static final String DRAW_BACK_CUSTOMS_UPLOAD = "PLHGJKSTSGXQR";

    /**
     *获取批量上传已收票确认清单处理结果
     */
    public static final String DRAW_BACK_CUSTOMS_RESULT = "CXHGJKSTSGXQRCLJG";


}
