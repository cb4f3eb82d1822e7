/*
 * Lets a user choose an organization and either an invoice-date range or tax-period options, then
 * submits a request to download invoice header data through the deduction channel (dkType) tied to
 * that organization's tax number. A download click checks permission and form values, resolves the
 * channel, and logs in through a DeductService. It then builds a request from the page model and
 * passes it to an InvoiceMainInfoDownService. If login needs the user, closedCallBack resumes the
 * download once the dialog closes. Multi-period requests send one call per month to a shared
 * thread pool and reduce the results to one notification.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票拉取公用页面
 *
 **/
public class InvoiceDownNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log LOGGER = LogFactory.getLog(InvoiceDownNewPlugin.class);

    /**
     * Static pool of six threads shared by every instance of this plugin. checkParam caps a
     * multi-period request at six months, so one request's tasks fit the pool, but concurrent
     * users queue on the same threads.
     */
    private static ThreadPool checkAuthThreadPool = ThreadPools.newFixedThreadPool("InvoiceDownNewPlugin_thread", 6);

    private static final String BTN_DOWN = "btn_down3";
    private static final String BTN_RESET = "btn_reset3";
    private static final String toolBarExit = "baritemap3";
    private static final String PARAM_INVOICE_START_DATE = "invoice_date_start3";//发票开具开始日期
    private static final String PARAM_INVOICE_END_DATE = "invoice_date_end3";//发票开具结束日期
    private static final String PERIOD_START_DATE = "period_start_date3";//起始所属期
    private static final String PERIOD_END_DATE = "period_end_date3";//结束所属期
    private static final String PARAM_INVOICE_TYPE = "invoice_type3";//发票类型
    private static final String PARAM_DEDUCT_FLAG = "deduct_flag3";//抵扣标志
    private static final String PARAM_INVOICE_STATUS = "invoice_status3";//发票状态
    private static final String PARAM_BILL_TYPE = "bill_type3";//票据类型：1-海关缴款书
    private static final String DOWN_ORG = "org3";
    /**
     * Not a page field: a key inside the request JSON, present only for deduct flag "2", that
     * makes downInvoice take the per-month branch.
     */
    private static final String TAX_PERIOD_SET = "taxPeriodSet";//缓存的多属期
    private static final String DEDUCTION_PURPOSE = "deduction_purpose3";//抵扣用途
    /**
     * Holds the channel that setVisibleFlex resolved for the selected org, so getPageParam can
     * read it from the model.
     */
    private static final String DK_TYPE = "dk_type3";//抵扣通道


    @Override
    public void registerListener(EventObject e) {
        // The download button sits on toolbar "toolbarap3", so this listener is what routes
        // BTN_DOWN clicks into itemClick.
        addItemClickListeners(new String[]{"toolbarap3"});
        BasedataEdit  base = this.getView().getControl(DOWN_ORG);
        // Lets beforeF7Select narrow the org picker to organizations the user holds permission
        // for.
        base.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Label label = getControl("label_remark3");
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("1、下载进项发票表头信息，该功能不限制下载次数。下载结果与税局数据有1小时时差。",
                "InvoiceDownPlugin_7", "imc-rim-formplugin", new Object[0]))
                .append("\n");

        sb.append(ResManager.loadKDString("2、由于全票面信息需要通过查验获取，当下载的发票数据较多时，数据同步至全票池可能存在时差，请您耐心等候！",
                "InvoiceDownPlugin_8", "imc-rim-formplugin", new Object[0]));

        label.setText(sb.toString());
        // Runs before initCondition writes DOWN_ORG, so getCurrentOrgId falls back to the
        // request-context org, which is the same org initCondition then stores.
        setVisibleFlex();
        initCondition();
    }

    /**
     * 初始化抵扣统计条件
     */
    private void initCondition() {

        DateRangeEdit dateRangeEdit =  this.getControl("invoice_date_field3");
        // Limits the invoice-date picker to dates from 2017-01-01 up to today; defaults are the
        // first of the month to yesterday.
        dateRangeEdit.setMinDate(DateUtils.stringToDate("2017-01-01"));
        dateRangeEdit.setMaxDate(new Date());
        this.getModel().setValue(PARAM_INVOICE_START_DATE, DateUtils.getFirstDateOfMonth(new Date()));  //当月1号
        this.getModel().setValue(PARAM_INVOICE_END_DATE, DateUtils.addDay(new Date(), -1)); //当前日期前一天
        this.getModel().setValue(DOWN_ORG, RequestContext.get().getOrgId()); // 当前组织


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only an org change rebuilds the combo, because the channel and thus the allowed
        // deduction purposes depend on the org's tax number.
        if (DOWN_ORG.equals(fieldKey)) {
            setVisibleFlex();
        }
    }

    /**
     * 按抵扣通道设置抵扣用途下拉项，部分通道不支持某些抵扣用途
     */
    private void setVisibleFlex() {
        String taxNo = TenantUtils.getTaxNoByOrgId(this.getCurrentOrgId());
        // The resolved channel is both stored in the model and used below to decide whether the
        // value "3" item is offered; for dkType "2" only "-1", "1" and "2" remain.
        String dkType = DeductionConstant.getDkType(taxNo);
        //记录当前组织的抵扣通道
        this.getModel().setValue(DK_TYPE, dkType);
        List<ComboItem> comboItems = new ArrayList<>(1);
        // 抵扣用途，全部/抵扣/不抵扣/退税
        LocaleString name1 = new LocaleString(ResManager.loadKDString("全部", "InvoiceDownNewPlugin_4",
                "imc-rim-formplugin",
                new Object[0]));
        ComboItem comboItem1 = new ComboItem(name1, "-1");
        comboItems.add(comboItem1);
        LocaleString name2 = new LocaleString(ResManager.loadKDString("抵扣", "InvoiceDownNewPlugin_5",
                "imc-rim-formplugin",
                new Object[0]));
        ComboItem comboItem2 = new ComboItem(name2, "1");
        comboItems.add(comboItem2);
        LocaleString name3 = new LocaleString(ResManager.loadKDString("不抵扣", "InvoiceDownNewPlugin_6",
                "imc-rim-formplugin",
                new Object[0]));
        ComboItem comboItem3 = new ComboItem(name3, "2");
        comboItems.add(comboItem3);

        //此类型不支援退税用途
        if (!"2".equals(dkType)) {
            LocaleString name4 = new LocaleString(ResManager.loadKDString("退税", "InvoiceDownNewPlugin_7",
                    "imc-rim-formplugin",
                    new Object[0]));
            ComboItem comboItem4 = new ComboItem(name4, "3");
            comboItems.add(comboItem4);
        }

        ComboEdit editor = this.getView().getControl(DEDUCTION_PURPOSE);
        // Replaces the whole item list each time, so the combo always reflects the channel of the
        // org currently selected.
        editor.setComboItems(comboItems);
    }

    private void checkDkTypeOrTaxNo(String dkType) {

        // Only shows a tip; the return is the last statement, so callers must stop on their own
        // after calling this.
        if (StringUtils.isBlank(dkType)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织不存在对应的收票通道，请先进行配置", "InvoiceDownNewPlugin_0",
                    "imc-rim-formplugin",
                    new Object[0]), 2000);
            return;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (BTN_DOWN.equals(itemKey)) {
            // Permission is checked before any validation or channel lookup.
            PermissionUtils.checkPermission(this, RimPermItemEnum.BTN_DOWNLOAD, BTN_DOWN);
            // checkParam returns the first validation message, or null when the form is
            // acceptable.
            String checkMsg = this.checkParam();
            if(StringUtils.isNotEmpty(checkMsg)) {
                this.getView().showErrorNotification(checkMsg);
                return;
            }
            
            // Org comes from the form field, falling back to the request org when the field is
            // empty.
            Long orgId = getCurrentOrgId();
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            String dkType = DeductionConstant.getDkType(taxNo);
            if (StringUtils.isBlank(dkType)) {
                checkDkTypeOrTaxNo(dkType);
                return;
            }
            //这些收票通道不支持此功能
            if ("5".equals(dkType) || "6".equals(dkType)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("所选收票通道暂不支持此功能，请前往【全量发票数据同步设置】配置归集任务",
                                "InvoiceDownPlugin_2"
                                , "imc-rim-formplugin", new Object[0]),
                        2000);
                return;
            }
            DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
            // The login call receives this plugin and BTN_DOWN, so it can drive the page itself
            // when user interaction is needed.
            JSONObject loginResult = service.login(taxNo, BTN_DOWN, this);
            // Success downloads at once. A result whose errcode and description both equal
            // NEED_LOGIN shows nothing here; the page handles login and closedCallBack resumes.
            // Any other failure shows its description.
            if (ResultContant.isSuccess(loginResult)) {
                this.downInvoice(orgId, taxNo);
            } else if (ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                    && ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {
                //返回给前端处理
            } else {
                this.getView().showErrorNotification(loginResult.getString("description"));
            }
        }
    }

    /**
     * 登录后回调
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // A null actionId is ignored; any actionId starting with "loginAfter" resumes the
        // download.
        if (actionId != null && actionId.startsWith("loginAfter")) {
            // Org and tax number are resolved again from the form, since nothing from itemClick is
            // kept between the two calls.
            Long orgId = getCurrentOrgId();
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            downInvoice(orgId, taxNo);
        }
    }

    private void downInvoice(Long orgId, String taxNo) {
        String dkType = DeductionConstant.getDkType(taxNo);
        // The channel is resolved again from the tax number, and the download service is bound to
        // this plugin.
        InvoiceMainInfoDownService downService = DeductServiceFactory.newInstanceForInvoiceMainInfoDown(dkType, orgId, this);
        JSONObject param = this.getPageParam();
        param.put("taxNo", taxNo);
        JSONObject result = null;
        // A period set exists only when getPageParam built a non-empty month set for deduct flag
        // "2"; otherwise the single synchronous path below runs.
        Object taxPeriodObject = param.get(TAX_PERIOD_SET);
        if (taxPeriodObject != null) {
            long startTime = System.currentTimeMillis();
            LOGGER.info("InvoiceDownPlugin-多属期下载开始");
            boolean successFlag = false;
            JSONObject totalResult = new JSONObject();
            // 下载不限次数，启动异步进行操作。
            @SuppressWarnings("unchecked")
            Set<Date> taxPeriodSet = (Set<Date>) taxPeriodObject;
            // 获取到当前页面的所属期信息
            List<Future<JSONObject>> futureList = new ArrayList<>(6);
            for (Date taxPeriod : taxPeriodSet) {
                JSONObject paramCheckAuth = new JSONObject();
                // Each month gets its own shallow copy of param, so the per-thread taxPeriod entry
                // and the keys buildPubilcParam adds never collide between threads.
                paramCheckAuth.putAll(param);
                // 异步进行操作
                paramCheckAuth.put("taxPeriod", taxPeriod);
                // commitDownInvoice catches Exception itself, so a failing month normally comes
                // back as an error JSON rather than an ExecutionException.
                Future<JSONObject> future = checkAuthThreadPool.submit(() ->
                        commitDownInvoice(orgId, taxNo, downService, paramCheckAuth));
                futureList.add(future);
            }
            // 取首个成功结果，无成功时取最后一个结果
            for (Future<JSONObject> future : futureList) {
                try {
                    result = future.get();
                    if (ResultContant.isSuccess(result) && !successFlag) {
                        successFlag = true;
                        totalResult = result;
                    }
                } catch (InterruptedException | ExecutionException e) {
                    LOGGER.error("异步调用异常" + e);
                }
            }
            if (!successFlag) {
                totalResult = result;
            }
            // totalResult is null only when every get threw, leaving result null; an empty JSON is
            // shown instead.
            if (totalResult == null) {
                totalResult = new JSONObject();
            }

            LOGGER.info("下载结果：{}", SerializationUtils.toJsonString(totalResult));
            LOGGER.info("InvoiceDownPlugin-多属期下载耗时: {}", (System.currentTimeMillis() - startTime));
            showApplyResult(totalResult);
            // 单属期直接提交
        } else {
            // A single period or date-range request runs on the calling thread.
            result = commitDownInvoice(orgId, taxNo, downService, param);
            LOGGER.info("下载结果：{}", SerializationUtils.toJsonString(result));
            showApplyResult(result);
        }
    }

    /**
     * 向前端展示最终的结果
     *
     * @param totalResult
     */
    private void showApplyResult(JSONObject totalResult) {
        // Success shows a fixed message; otherwise the result's description fills the %1$s slot of
        // the failure text.
        if (ResultContant.isSuccess(totalResult)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交申请成功，请前往“发票归集管理-数据同步日志”查看状态",
                    "InvoiceDownNewPlugin_2", "imc-rim-formplugin", new Object[0]));

        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("提交申请，失败原因 %1$s",
                    "InvoiceDownNewPlugin_3", "imc-rim-formplugin",
                    new Object[0]), totalResult.getString("description")));
        }
    }

    /**
     * 提交下载申请
     *
     * @param orgId
     * @param taxNo
     * @param downService
     * @param param
     * @return
     */
    private JSONObject commitDownInvoice(Long orgId, String taxNo, InvoiceMainInfoDownService downService, JSONObject param) {
        // Runs either on a pool thread (multi-period) or on the caller's thread (single request).
        LOGGER.info("当前线程， {}" + Thread.currentThread().getName());
        JSONObject result;
        try {
            // buildPubilcParam mutates param in place, adding the taxNo, sync fields and searchOpt
            // that doDownNew reads.
            buildPubilcParam(param, orgId);
            result = downService.doDownNew(param);
        } catch (MsgException msg) {
            // A MsgException keeps its own code and message; any other exception is logged with
            // the tax number and mapped to the PARAM_NULL code with the exception message.
            result = ResultContant.createJSONObject(msg.getErrorCode(), msg.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("下载发票:" + taxNo, e);
            result = ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), e.getMessage());
        }
        // The "data" entry is dropped, so the logged and shown result carries no payload. A null
        // result becomes an empty JSON, so callers never receive null.
        if (result != null) {
            result.remove("data");
        } else {
            result = new JSONObject();
        }
        return result;
    }

    /**
     * 添加公共参数
     *
     * @param param
     * @param orgId
     */
    private void buildPubilcParam(JSONObject param, Long orgId) {
        String taxNo = param.getString("taxNo");
        // Falls back to the org's tax number when the request has none; downInvoice normally sets
        // it beforehand.
        if (StringUtils.isEmpty(taxNo)) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        String deductionPurpose = param.getString("deductionPurpose");
        String invoiceType = param.getString("invoiceType");
        String manageStatus = param.getString("manageStatus");
        String invoiceStatus = param.getString("invoiceStatus");
        String deductFlag = param.getString("deductFlag");
        Date startDate = param.getDate("startDate");
        Date endDate = param.getDate("endDate");
        // 加入属期维度
        Date taxPeriod = param.getDate("taxPeriod");
        String startDateStr = DateUtils.format(startDate);
        String endDateStr = DateUtils.format(endDate);

        param.put("taxNo", taxNo);
        // synctype "04" and currentOrgId 0 are fixed. synccondition is the formatted start and end
        // dates joined by a comma.
        param.put("synctype", "04");
        param.put("synccondition", startDateStr + "," + endDateStr);
        param.put("currentOrgId", 0);
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("startTime", startDateStr);
        searchOpt.put("endTime", endDateStr);
        // deductFlag is copied even when null; the optional keys below are added only when they
        // carry a value.
        searchOpt.put("deductFlag", deductFlag);

        // getPageParam sets deductionPurpose only for deduct flags "1" and "2", so date-range
        // requests leave it out.
        if (StringUtils.isNotBlank(deductionPurpose)) {
            searchOpt.put("deductionPurpose", deductionPurpose);
        }
        // Present for flag "1" when a current period was found, and for each per-month copy under
        // flag "2".
        if (taxPeriod != null) {
            searchOpt.put("taxPeriod", taxPeriod);
        }
        // The "-1" (all) invoice type becomes an empty string rather than being omitted, unlike
        // invoiceStatus and manageStatus, which are dropped on "-1". manageStatus is always "0"
        // from getPageParam, so it is always sent.
        if (!"-1".equals(invoiceType)) {
            searchOpt.put("invoiceType", invoiceType);
        } else {
            searchOpt.put("invoiceType", "");
        }
        if (!"-1".equals(invoiceStatus)) {
            searchOpt.put("invoiceStatus", invoiceStatus);
        }
        if (!"-1".equals(manageStatus)) {
            searchOpt.put("manageStatus", manageStatus);
        }

        param.put("asyncFlag", "1");
        param.put("searchOpt", searchOpt);
    }

    private JSONObject getPageParam() {
        // Reads every filter from the page model; deductFlag decides which of the period fields
        // matter.
        Date startDate = (Date) this.getModel().getValue(PARAM_INVOICE_START_DATE);
        String dkType = (String) this.getModel().getValue(DK_TYPE);
        String deductionPurpose = (String) this.getModel().getValue(DEDUCTION_PURPOSE);
        Date endDate = (Date) this.getModel().getValue(PARAM_INVOICE_END_DATE);
        Date taxperiod = null;
        String deductFlag = (String) this.getModel().getValue(PARAM_DEDUCT_FLAG);
        String invoiceType = (String) this.getModel().getValue(PARAM_INVOICE_TYPE);
        String invoiceStatus = (String) this.getModel().getValue(PARAM_INVOICE_STATUS);
        String billType = (String) this.getModel().getValue(PARAM_BILL_TYPE);
        Date periodStartDate = (Date) this.getModel().getValue(PERIOD_START_DATE);
        Date periodEndDate = (Date) this.getModel().getValue(PERIOD_END_DATE);
        JSONObject param = new JSONObject();
        // Bill type "1" overrides the chosen invoice type with the HGJKS enum's aws type.
        if ("1".equals(billType)) {
            invoiceType = InputInvoiceTypeEnum.HGJKS.getAwsType();
        }
        // 加入属期判断
        Set<Date> taxPeriodSet = null;
        // Flag "1" sends one current period; flag "2" sends a month set; any other flag sends
        // neither a period nor a deduction purpose and filters only by invoice dates.
        if ("1".equals(deductFlag)) {
            // 取当前税款所属期
            param.put("deductionPurpose", deductionPurpose);
            taxperiod = this.getCurrentTaxPeriod(dkType);
        } else if ("2".equals(deductFlag)) {
            // 按所选属期区间逐月下载
            param.put("deductionPurpose", deductionPurpose);
            // Both ends are moved to the first of their month, so the set holds one date per month
            // and the comparison in getTaxPeriodSet is month against month.
            periodStartDate = setFirstDayOfMonth(periodStartDate);
            periodEndDate = setFirstDayOfMonth(periodEndDate);
            taxPeriodSet = calculateTaxPeriod(periodStartDate, periodEndDate);
        }

        param.put("deductFlag", deductFlag);
        param.put("billType", billType);
        param.put("invoiceType", invoiceType);
        // 管理状态统一抽取
        param.put("manageStatus", "0");
        param.put("invoiceStatus", invoiceStatus);
        param.put("startDate", startDate);
        param.put("endDate", endDate);

        if (taxperiod != null) {
            param.put("taxPeriod", taxperiod);
        }
        // 不查询分页
        param.put("notQueryPage", "1");
        // An empty set is not stored, so downInvoice falls back to the single-request path.
        if (!CollectionUtils.isEmpty(taxPeriodSet)) {
            param.put(TAX_PERIOD_SET, taxPeriodSet);
        }
        return param;
    }

    /**
     * 获取当前税款所属期
     * @param dkType
     * @return
     */
    private Date getCurrentTaxPeriod(String dkType) {
        Long currentOrgId = this.getCurrentOrgId();
        // 此通道不获取属期
        if ("4".equals(dkType)) {
            return null;
        }
        // This overload receives a null third argument, unlike the login path in itemClick, which
        // passes this plugin.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, currentOrgId, null);
        if (deductService != null) {
            String taxNo = TenantUtils.getTaxNoByOrgId(currentOrgId);
            if (StringUtils.isNotBlank(taxNo)) {
                // The period comes back as yyyyMM text, e.g. "202403", which parses to 1 March
                // 2024. A parse failure is logged and treated as no period.
                String currentTaxPeriod = deductService.syncGetTaxperiod(taxNo);
                if (StringUtils.isNotBlank(currentTaxPeriod)) {
                    try {
                        return DateUtils.stringToDate(currentTaxPeriod, "yyyyMM");
                    } catch (Exception e) {
                        LOGGER.info("日期转换异常，税款属期：{}", currentTaxPeriod);
                        return null;
                    }
                }
            }
        }
        // A null service, a blank tax number or a blank period also give null.
        return null;
    }

    /**
     * 计算属期区间
     *
     * @param startDate
     * @param endDate
     * @return
     */
    private Set<Date> calculateTaxPeriod(Date startDate, Date endDate) {
        // Example: 2024-01-01 to 2024-03-01 gives {2024-01-01, 2024-02-01, 2024-03-01}; a start
        // after the end gives an empty set.
        Set<Date> taxPeriodSet = new HashSet<>();
        getTaxPeriodSet(startDate, endDate, taxPeriodSet);
        return taxPeriodSet;
    }

    private void getTaxPeriodSet(Date startDate, Date endDate, Set<Date> taxPeriodSet) {
        // Recurses once per month until the start passes the end. checkParam caps the span at six
        // months for flag "2", which bounds the depth.
        if (DateUtils.compare(startDate, endDate) <= 0) {
            taxPeriodSet.add(startDate);
        } else {
            return;
        }
        Date nextMontyDate = DateUtils.addMonth(startDate, 1);
        getTaxPeriodSet(nextMontyDate, endDate, taxPeriodSet);
    }


    /**
     * Returns the first failing rule's localized message, or null. Flags outside "-1", "0", "1"
     * and "2", including null, pass unchecked.
     */
    private String checkParam() {
        
        Date startDate = (Date) this.getModel().getValue(PARAM_INVOICE_START_DATE);
        Date endDate = (Date) this.getModel().getValue(PARAM_INVOICE_END_DATE);
        Date periodStartDate = (Date) this.getModel().getValue(PERIOD_START_DATE);
        Date periodEndDate = (Date) this.getModel().getValue(PERIOD_END_DATE);
        String deductFlag = (String) this.getModel().getValue(PARAM_DEDUCT_FLAG);
        String deductionPurpose = (String) this.getModel().getValue(DEDUCTION_PURPOSE);

        if ("-1".equals(deductFlag) || "0".equals(deductFlag)) {
            // 以开具日期为维度，须保证开票日期不为空
            if (startDate == null || endDate == null) {
                return ResManager.loadKDString("开票日期范围不能为空",
                        "InvoiceDownPlugin_1", "imc-rim-formplugin",
                        new Object[0]);
            }
            // 开票日期开始结束时间限制
            if (DateUtils.compare(startDate, endDate) > 0) {
                return ResManager.loadKDString("开始日期不能大于结束日期",
                        "InvoiceDownPlugin_14", "imc-rim-formplugin",
                        new Object[0]);
            }
            // The end may be exactly one year after the start. Example: start 2024-01-10 allows
            // end 2025-01-10 but rejects 2025-01-11.
            Date afterDate = DateUtils.addYear(startDate, 1);
            if (DateUtils.compare(afterDate, endDate) < 0) {
                return ResManager.loadKDString("开票日期时间范围不能超过一年", "InvoiceDownPlugin_15",
                        "imc-rim-formplugin",
                        new Object[0]);
            }

        } else if ("1".equals(deductFlag) || "2".equals(deductFlag)) {
            //此两种情形下，抵扣用途须有值
            if (StringUtils.isBlank(deductionPurpose)) {
                return ResManager.loadKDString("抵扣用途不能为空",
                        "InvoiceDownNewPlugin_1", "imc-rim-formplugin",
                        new Object[0]);
            }

            if ("2".equals(deductFlag)) {
                if (periodStartDate == null) {
                    return ResManager.loadKDString("起始属期不能为空",
                            "InvoiceDownPlugin_10", "imc-rim-formplugin",
                            new Object[0]);
                }
                if (periodEndDate == null) {
                    return ResManager.loadKDString("结束属期不能为空",
                            "InvoiceDownPlugin_11", "imc-rim-formplugin",
                            new Object[0]);

                }
                // Normalized the same way getPageParam does, so validation and the month set agree
                // on the months involved.
                periodStartDate = setFirstDayOfMonth(periodStartDate);
                periodEndDate = setFirstDayOfMonth(periodEndDate);
                if (DateUtils.compare(periodStartDate, periodEndDate) > 0) {
                    return ResManager.loadKDString("起始属期不能大于结束属期",
                            "InvoiceDownPlugin_12", "imc-rim-formplugin",
                            new Object[0]);
                }
                // At most six months inclusive. Example: end 2024-06 gives 2024-01, so start
                // 2024-01 passes and start 2023-12 fails.
                Date addMonth = DateUtils.addMonth(periodEndDate, -5);
                if (DateUtils.compare(addMonth, periodStartDate) > 0) {
                    return ResManager.loadKDString("多属期最多支持跨度6个月，例：2024-01~2024-06",
                            "InvoiceDownPlugin_13", "imc-rim-formplugin",
                            new Object[0]);
                }
            }
        }
        return null;
    }

    private static Date setFirstDayOfMonth(Date date) {
        // Uses the default time zone and keeps the time of day. A null date would fail in setTime,
        // so callers depend on checkParam's null checks for flag "2".
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    private Long getCurrentOrgId() {
        // The org field holds a DynamicObject whose "id" takes priority over the request-context
        // org.
        DynamicObject orgDynamicObject = (DynamicObject) this.getModel().getValue(DOWN_ORG);
        Long orgId = RequestContext.get().getOrgId();
        if (orgDynamicObject != null) {
            orgId = orgDynamicObject.getLong("id");
        }
        return orgId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // When the user lacks permission on all orgs, an id-in filter limits the F7 list to
        // permitted orgs; full permission leaves the list unfiltered.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice_down_shuipan", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }
}
