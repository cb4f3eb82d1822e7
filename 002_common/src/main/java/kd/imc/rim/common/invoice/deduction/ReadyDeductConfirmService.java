/*
 * Counts and totals invoice records in rim_invoice for the pre-confirmation forms of deduction,
 * submit-for-authentication, tax refund declaration and transport deduction, and forwards
 * confirmed selections to the deduction services. Each query method builds QFilters for the
 * current tenant, one tax period (the current month when none is given), a positive total tax
 * amount, deduction_flag 1 and delete 1, adds optional org and tax org restrictions, fetches id
 * and effective_tax_amount, and returns a map of count, summed amount and id list under
 * method-specific keys. Single-id overloads wrap their arguments into lists and delegate to the
 * list overloads. The get…NumAndAmount methods call the queries once for the default type list and
 * once for HGJKS alone, then rename the keys for the form. The two action methods reload the
 * chosen ids, keep only those still pending, and pass them on as a JSON request or a serial-number
 * list.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;

/**
 * Declares no instance fields, so one instance can serve any number of calls, and every query
 * reads the tenant number from TenantUtils at call time rather than caching it.
 */
public class ReadyDeductConfirmService {
    private static Log LOGGER = LogFactory.getLog(ReadyDeductConfirmService.class);
    /**
     * Authentication flags that count as "selected" in queryDeductSelected and
     * queryUnDeductSelected; the ready-select queries require flag 4 instead, so for a given
     * purpose one record can fall in only one of the two sets.
     */
    private static final String[] AUTHENTICATE_FLAG_LIST = { "1", "2", "3" };

    /**
     * 预勾选抵扣确认表单查询已选和已勾选抵扣数量及金额
     */
    public Map<String, Object> getDeductNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        // Returns null, not an empty map, when neither org nor tax org is given, so callers must
        // null-check; if either one is present the queries filter only on the ids that are set.
        // taxNo is passed through, but none of the four queries builds a filter from it.
        if (ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)) {
            return null;
        }

        // A null invoice type makes each query use its default VAT deduction type list; the two
        // HGJKS calls below replace that list with the single HGJKS code, giving the separate
        // customs figures.
        Map<String, Object> deductSelected = queryDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, null);
        Map<String, Object> deductReadySelect = queryDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, null);

        Map<String, Object> customSelected = queryDeductSelected(orgId, taxOrgId, taxNo, taxPeriod,
                InputInvoiceTypeEnum.HGJKS.getCode());
        Map<String, Object> customReadySelect = queryDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod,
                InputInvoiceTypeEnum.HGJKS.getCode());

        Map<String, Object> result = Maps.newHashMap();
        // The casts unbox the Integer that each query always puts under these keys, either
        // collection.size() or the literal 0. The unsuffixed result keys hold the ready-select
        // (flag 4) figures and the keys ending in 1 hold the selected (flags 1 to 3) figures; for
        // example 3 flag-4 invoices and 5 flag-1 invoices give selected_deduct_num 3 and
        // selected_deduct_num1 5.
        int deductSelectedNum = (int) deductSelected.get("deduct_selected_num");
        int deductReadySelectNum = (int) deductReadySelect.get("deduct_ready_select_num");
        result.put("selected_deduct_num", deductReadySelectNum);
        result.put("selected_deduct_num1", deductSelectedNum);

        int customSelectedNum = (int) customSelected.get("deduct_selected_num");
        int customReadySelectedNum = (int) customReadySelect.get("deduct_ready_select_num");
        result.put("custom_selected_num", customReadySelectedNum);
        result.put("custom_selected_num1", customSelectedNum);

        // Amounts follow the same pairing as the counts; each is the BigDecimal sum of
        // effective_tax_amount over the matched rows, or BigDecimal.ZERO when nothing matched, so
        // the casts cannot meet a missing key.
        BigDecimal deductSelectedAmount = (BigDecimal) deductSelected.get("deduct_selected_amount");
        BigDecimal deductReadySelectAmount = (BigDecimal) deductReadySelect.get("deduct_ready_select_amount");
        result.put("selected_deduct_amount", deductReadySelectAmount);
        result.put("selected_deduct_amount1", deductSelectedAmount);

        BigDecimal customSelectedAmount = (BigDecimal) customSelected.get("deduct_selected_amount");
        BigDecimal customReadySelectAmount = (BigDecimal) customReadySelect.get("deduct_ready_select_amount");
        result.put("custom_selected_amount", customReadySelectAmount);
        result.put("custom_selected_amount1", customSelectedAmount);

        // selectIds carries the flag 1 to 3 ids and ids the flag 4 ids, matching the suffixed and
        // unsuffixed counts above; the lists are the ones built inside the query methods, handed
        // over without copying.
        result.put("selectIds", deductSelected.get("ids"));
        result.put("ids", deductReadySelect.get("ids"));

        // The customs id lists use the same split, limited to the HGJKS type.
        result.put("customSelectIds", customSelected.get("ids"));
        result.put("customIds", customReadySelect.get("ids"));

        return result;
    }

    /**
     * 预勾选抵扣确认表单查询已选的数量及金额(选择的默认是当前期，也可以选历史期)
     */
    public Map<String, Object> queryDeductSelected(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod,
            Long invoiceType) {
        // The org restriction is built only for a non-empty orgId; otherwise orgfilter stays null
        // and is placed in the filter array as is, so no org condition is created here.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgId)) {
            orgfilter = new QFilter("org", "=", orgId);
        }
        // 税款所属期
        if (taxPeriod == null){
            // Formatting the current time as yyyyMM and parsing it back drops the day and time,
            // leaving the start of the current month, so the equality filter on tax_period
            // compares against a month-start value rather than the current instant.
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }
        // 税务组织
        QFilter taxOrgFilter = null;
        if (taxOrgId != null) {
            taxOrgFilter = new QFilter("tax_org", "=", taxOrgId);
        }
        // 税款所属期
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        // 有效税额
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        // 蓝票认证标志（对应认证状态） 1:已认证不可抵扣 2：不通过 3：待认证
        QFilter flagFilter = new QFilter("authenticate_flag", "in", AUTHENTICATE_FLAG_LIST);
        // 抵扣用途 1：抵扣 2：提交认证
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", "1");
        // 抵扣标志 1：未抵扣 2：已抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");
        // 租户id
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        // 发票未被删除
        QFilter delFilter = new QFilter("delete", "=", "1");
        // checkFilter stays null unless the configuration asks to hide unchecked invoices, in
        // which case it is replaced below.
        QFilter checkFilter = null;
        // 发票查验异常显示
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        // A blank show_uncheck value or "0" turns showing off; any other value, such as "1", keeps
        // it on and leaves checkFilter null, so invoices are counted whatever their check_status.
        Boolean needShow = Boolean.TRUE;
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = Boolean.FALSE;
        }
        // With showing off, only invoices whose check_status is in CheckContant's success set are
        // counted.
        if (!needShow) {
            checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        }
        // The default type scope is the VAT deduction type list; a non-null invoiceType replaces
        // it with a single-code equality instead of narrowing the list, so any type code can be
        // queried here.
        QFilter typeFilter = new QFilter("invoice_type", "in",
                InputInvoiceTypeEnum.getVatDeductionTypes());
        if (invoiceType != null) {
            typeFilter = new QFilter("invoice_type", "=", invoiceType);
        }
        // Rows are selected by total_tax_amount but summed by effective_tax_amount, so the amount
        // reported is the effective tax of the matching invoices, not their total tax.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "id, effective_tax_amount",
                new QFilter[] { orgfilter, taxAmountFilter, periodfilter, flagFilter, purposeFilter, dtflagFilter,
                        taxOrgFilter, tenantFilter, delFilter, checkFilter, typeFilter });
        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // A null or empty collection yields count 0 and ZERO; otherwise the count is the row count
        // and the amount a running sum, e.g. rows with 10.00 and 6.50 give 2 and 16.50. A row
        // whose effective_tax_amount is null makes BigDecimal.add throw a NullPointerException.
        if (!CollectionUtils.isEmpty(collection)) {
            result.put("deduct_selected_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                ids.add(obj.getLong("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("deduct_selected_amount", amount);
        } else {
            result.put("deduct_selected_num", 0);
            result.put("deduct_selected_amount", BigDecimal.ZERO);
        }
        // ids is put on both branches, so callers always receive a list, empty when nothing
        // matched.
        result.put("ids", ids);
        return result;
    }

    /**
     * 预勾选抵扣确认表单查询已勾选的数量及金额(已勾选是指上个月待抵扣的，到本月就成了预勾选待抵扣确认)
     */
    private Map<String, Object> queryDeductReadySelect(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod,
            Long invoiceType) {
        // Wraps the scalar arguments so the list overload applies the same rules: a null orgId or
        // taxOrgId leaves its list empty and a null invoiceType leaves the array null, and the
        // overload treats both as no restriction beyond its defaults.
        List<Long> orgIds = Lists.newArrayList();
        List<Long> taxOrgIds = Lists.newArrayList();
        if (orgId != null) {
            orgIds.add(orgId);
        }
        if (taxOrgId != null) {
            taxOrgIds.add(taxOrgId);
        }
        Long[] invoiceTypes = null;
        if (invoiceType != null) {
            invoiceTypes =new Long[]{invoiceType};
        }
        return queryDeductReadySelect(orgIds,taxOrgIds,taxNo,taxPeriod,invoiceTypes);
    }

    /**
     * 预勾选抵扣确认表单查询已勾选的数量及金额(已勾选是指上个月待抵扣的，到本月就成了预勾选待抵扣确认)
     */
    public Map<String, Object> queryDeductReadySelect(List<Long> orgIds, List<Long> taxOrgIds, String taxNo, Date taxPeriod,
            Long[] invoiceTypes) {
        // Unlike queryDeductSelected, org and tax org are matched with in, so several orgs can be
        // totalled in one query; a null or empty list adds no org filter.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgIds)) {
            orgfilter = new QFilter("org", "in", orgIds);
        }
        // 税款所属期
        if (taxPeriod == null){
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }
        // 税务组织
        QFilter taxOrgFilter = null;
        if (!ObjectUtils.isEmpty(taxOrgIds)) {
            taxOrgFilter = new QFilter("tax_org", "in", taxOrgIds);
        }
        // 税款所属期
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        // 有效税额
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        // 蓝票认证标志（对应认证状态） 4：待抵扣
        QFilter flagFilter = new QFilter("authenticate_flag", "=", "4");
        // 抵扣用途 1：抵扣 2：提交认证
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", "1");
        // 抵扣标志 1：未抵扣 2：已抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");
        // 租户id
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        // 发票未被删除
        QFilter delFilter = new QFilter("delete", "=", "1");
        // Apart from flag 4 in place of flags 1 to 3 and the in-list matching, the filters and the
        // show_uncheck handling here are the same as in queryDeductSelected.
        QFilter checkFilter = null;
        // 发票查验异常显示
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        Boolean needShow = Boolean.TRUE;
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = Boolean.FALSE;
        }
        if (!needShow) {
            checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        }
        QFilter typeFilter = new QFilter("invoice_type", "in",
                InputInvoiceTypeEnum.getVatDeductionTypes());
        // A non-empty invoiceTypes array replaces the VAT deduction type list outright; a null or
        // empty array keeps the default list.
        if (!ObjectUtils.isEmpty(invoiceTypes)) {
            typeFilter = new QFilter("invoice_type", "in", invoiceTypes);
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "id, effective_tax_amount",
                new QFilter[] { orgfilter, taxAmountFilter, periodfilter, flagFilter, purposeFilter, dtflagFilter,
                        taxOrgFilter, tenantFilter, delFilter, checkFilter, typeFilter });
        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // Same count, sum and id shape as queryDeductSelected, but under the deduct_ready_select_
        // keys that getDeductNumAndAmount reads; an empty result still gives 0, ZERO and an empty
        // id list.
        if (!CollectionUtils.isEmpty(collection)) {
            result.put("deduct_ready_select_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                ids.add((Long) obj.get("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("deduct_ready_select_amount", amount);
        } else {
            result.put("deduct_ready_select_num", 0);
            result.put("deduct_ready_select_amount", BigDecimal.ZERO);
        }
        result.put("ids", ids);
        return result;
    }

    /**
     * 预提交认证确认表单查询已选中的数量及金额(默认当前月)
     */
    public Map<String, Object> getUndeductNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        // Mirrors getDeductNumAndAmount for deduction_purpose 2 records, including the null return
        // when both org and tax org are missing and the unused taxNo.
        if (ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)) {
            return null;
        }
        Map<String, Object> unDeductSelected = queryUnDeductSelected(orgId, taxOrgId, taxNo, taxPeriod, null);
        Map<String, Object> unDeductReadySelect = queryUnDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod, null);

        Map<String, Object> customUnDeductSelected = queryUnDeductSelected(orgId, taxOrgId, taxNo, taxPeriod,
                InputInvoiceTypeEnum.HGJKS.getCode());
        Map<String, Object> customUnDeductReadySelect = queryUnDeductReadySelect(orgId, taxOrgId, taxNo, taxPeriod,
                InputInvoiceTypeEnum.HGJKS.getCode());

        Map<String, Object> result = Maps.newHashMap();
        // Unsuffixed keys again carry the ready-select (flag 4) figures and keys ending in 1 the
        // selected (flags 1 to 3) figures; the casts rely on each query putting these keys on
        // every path.
        int undeductSelectedNum = (int) unDeductSelected.get("undeduct_selected_num");
        int undeductReadySelectNum = (int) unDeductReadySelect.get("undeduct_ready_select_num");
        result.put("selected_undeduct_num", undeductReadySelectNum);
        result.put("selected_undeduct_num1", undeductSelectedNum);

        int customSelectedNum = (int) customUnDeductSelected.get("undeduct_selected_num");
        int customReadySelectNum = (int) customUnDeductReadySelect.get("undeduct_ready_select_num");
        result.put("custom_undeduct_num", customReadySelectNum);
        result.put("custom_undeduct_num1", customSelectedNum);

        BigDecimal undeductSelectedAmount = (BigDecimal) unDeductSelected.get("undeduct_selected_amount");
        BigDecimal undeductReadySelectAmount = (BigDecimal) unDeductReadySelect.get("undeduct_ready_select_amount");
        result.put("selected_undeduct_amount", undeductReadySelectAmount);
        result.put("selected_undeduct_amount1", undeductSelectedAmount);

        BigDecimal customSelectedAmount = (BigDecimal) customUnDeductSelected.get("undeduct_selected_amount");
        BigDecimal customReadySelectAmount = (BigDecimal) customUnDeductReadySelect.get("undeduct_ready_select_amount");
        result.put("custom_undeduct_amount", customReadySelectAmount);
        result.put("custom_undeduct_amount1", customSelectedAmount);

        // selectIds holds the flag 1 to 3 ids and ids the flag 4 ids, with the HGJKS-only lists
        // under the custom keys below.
        result.put("selectIds", unDeductSelected.get("ids"));
        result.put("ids", unDeductReadySelect.get("ids"));

        result.put("customSelectIds", customUnDeductSelected.get("ids"));
        result.put("customIds", customUnDeductReadySelect.get("ids"));

        return result;
    }

    /**
     * 预提交认证确认表单查询已选的数量及金额(可能选择当前期或者历史期的)
     */
    public Map<String, Object> queryUnDeductSelected(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod,
            Long invoiceType) {
        // Differs from queryDeductSelected in three filters: deduction_purpose 2, a check-status
        // filter applied whatever show_uncheck says, and a default type list taken from
        // getVatTypes.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgId)) {
            orgfilter = new QFilter("org", "=", orgId);
        }
        // 税款所属期
        if (taxPeriod == null){
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }
        // 税务组织
        QFilter taxOrgFilter = null;
        if (taxOrgId != null){
            taxOrgFilter = new QFilter("tax_org", "=", taxOrgId);
        }
        // 税款所属期
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        // 有效税额
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        // 蓝票认证标志（对应认证状态） 1：已认证不可抵扣 2：不通过 3：待认证
        QFilter flagFilter = new QFilter("authenticate_flag", "in", AUTHENTICATE_FLAG_LIST);
        // 抵扣用途 1：抵扣 2：提交认证
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", "2");
        // 抵扣标志 1：未抵扣 2：已抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");
        // 租户id
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        // 发票未被删除
        QFilter delFilter = new QFilter("delete", "=", "1");
        // Applied unconditionally here, so invoices without a successful check status never appear
        // in the submit-for-authentication counts, even when show_uncheck is on.
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        // The default list comes from getVatTypes, not getVatDeductionTypes as in the deduction
        // queries; a non-null invoiceType replaces it with a single-code equality.
        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatTypes());
        if (invoiceType != null) {
            typeFilter = new QFilter("invoice_type", "=", invoiceType);
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "id, effective_tax_amount",
                new QFilter[] { orgfilter, taxAmountFilter, periodfilter, flagFilter, purposeFilter, dtflagFilter,
                        taxOrgFilter, tenantFilter, delFilter, checkFilter, typeFilter });
        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // Same count, sum and id shape under the undeduct_selected_ keys; an empty result gives 0,
        // ZERO and an empty list.
        if (!CollectionUtils.isEmpty(collection)) {
            result.put("undeduct_selected_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                ids.add(obj.getLong("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("undeduct_selected_amount", amount);
        } else {
            result.put("undeduct_selected_num", 0);
            result.put("undeduct_selected_amount", BigDecimal.ZERO);
        }
        result.put("ids", ids);
        return result;
    }

    /**
     * 预提交认证确认表单查询已勾选的数量及金额(已勾选在这就是待抵扣的)
     */
    private Map<String, Object> queryUnDeductReadySelect(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod,
            Long invoiceType) {
        // Scalar-to-list wrapper with the same rule as the deduction wrapper: null arguments
        // become an empty list or a null array, which the list overload treats as no restriction.
        List<Long> orgIds = Lists.newArrayList();
        List<Long> taxOrgIds = Lists.newArrayList();
        if (orgId != null) {
            orgIds.add(orgId);
        }
        if (taxOrgId != null) {
            taxOrgIds.add(taxOrgId);
        }
        Long[] invoiceTypes = null;
        if (invoiceType != null) {
            invoiceTypes =new Long[]{invoiceType};
        }
        return queryUnDeductReadySelect(orgIds,taxOrgIds,taxNo,taxPeriod,invoiceTypes);
    }

    /**
     * 预提交认证确认表单查询已勾选的数量及金额(已勾选在这就是待抵扣的)
     */
    public Map<String, Object> queryUnDeductReadySelect(List<Long> orgIds, List<Long> taxOrgIds, String taxNo, Date taxPeriod,
            Long[] invoiceTypes) {
        // Selects flag 4, purpose 2 records, matching orgs and tax orgs by in-list; the
        // check-status filter is always applied and show_uncheck is not read.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgIds)) {
            orgfilter = new QFilter("org", "in", orgIds);
        }
        // 税款所属期
        if (taxPeriod == null){
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }
        // 税务组织
        QFilter taxOrgFilter = null;
        if (!ObjectUtils.isEmpty(taxOrgIds)){
            taxOrgFilter = new QFilter("tax_org", "in", taxOrgIds);
        }
        // 税款所属期
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        // 有效税额
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        // 蓝票认证标志（对应认证状态） 4：待抵扣
        QFilter flagFilter = new QFilter("authenticate_flag", "=", "4");
        // 抵扣用途 1：抵扣 2：提交认证
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", "2");
        // 抵扣标志 1：未抵扣 2：已抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");
        // 租户id
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        // 发票未被删除
        QFilter delFilter = new QFilter("delete", "=", "1");
        // As in queryUnDeductSelected, this filter is built on every call, so only successfully
        // checked invoices are counted.
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        // A non-empty invoiceTypes array replaces the getVatTypes list outright; null or empty
        // keeps the default.
        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatTypes());
        if (!ObjectUtils.isEmpty(invoiceTypes)) {
            typeFilter = new QFilter("invoice_type", "in", invoiceTypes);
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "id, effective_tax_amount",
                new QFilter[] { orgfilter, periodfilter, taxAmountFilter, flagFilter, purposeFilter, dtflagFilter,
                        taxOrgFilter, tenantFilter, delFilter, checkFilter, typeFilter });
        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(collection)) {
            // Results go under the undeduct_ready_select_ keys that getUndeductNumAndAmount reads;
            // each id is taken by casting the raw field value to Long.
            result.put("undeduct_ready_select_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                ids.add((Long) obj.get("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("undeduct_ready_select_amount", amount);
        } else {
            result.put("undeduct_ready_select_num", 0);
            result.put("undeduct_ready_select_amount", BigDecimal.ZERO);
        }
        result.put("ids", ids);
        return result;
    }

    /**
     * 预退税申报确认表单查询已勾选的数量及金额(已勾选在这就是待退税申报的)
     */
    public Map<String, Object> queryVatDrawBackReadySelect(List<Long> orgIds, List<Long> taxOrgIds, String taxNo, Date taxPeriod,
                                                               Long[] invoiceTypes) {
        // Selects flag 4 records whose deduction_purpose is 3, with the same org, tax org, period
        // and type handling as queryUnDeductReadySelect and the check-status filter always
        // applied.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgIds)) {
            orgfilter = new QFilter("org", "in", orgIds);
        }
        // 税款所属期
        if (taxPeriod == null){
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }
        // 税务组织
        QFilter taxOrgFilter = null;
        if (!ObjectUtils.isEmpty(taxOrgIds)){
            taxOrgFilter = new QFilter("tax_org", "in", taxOrgIds);
        }
        // 税款所属期
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        // 有效税额
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        // 蓝票认证标志（对应认证状态） 4：待退税申报
        QFilter flagFilter = new QFilter("authenticate_flag", "=", "4");
        // 抵扣用途 1：抵扣 2：提交认证 3：提交退税申报
        QFilter purposeFilter = new QFilter("deduction_purpose", "=", "3");
        // 抵扣标志 1：未抵扣 2：已抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");
        // 租户id
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        // 发票未被删除
        QFilter delFilter = new QFilter("delete", "=", "1");
        // Built on every call, independent of show_uncheck, as in the other authentication-side
        // queries.
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        // Default type scope is getVatTypes; a non-empty invoiceTypes array replaces it.
        QFilter typeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatTypes());
        if (!ObjectUtils.isEmpty(invoiceTypes)) {
            typeFilter = new QFilter("invoice_type", "in", invoiceTypes);
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "id, effective_tax_amount",
                new QFilter[] { orgfilter, periodfilter, taxAmountFilter, flagFilter, purposeFilter, dtflagFilter,
                        taxOrgFilter, tenantFilter, delFilter, checkFilter, typeFilter });
        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        // Count, sum and ids go under the drawback_ready_select_ keys; for example two rows with
        // 3.00 and 4.20 give num 2 and amount 7.20, and no rows give 0 and ZERO.
        if (!CollectionUtils.isEmpty(collection)) {
            result.put("drawback_ready_select_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                ids.add((Long) obj.get("id"));
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("drawback_ready_select_amount", amount);
        } else {
            result.put("drawback_ready_select_num", 0);
            result.put("drawback_ready_select_amount", BigDecimal.ZERO);
        }
        result.put("ids", ids);
        return result;
    }

    /**
     * 预运输抵扣计算确认表单查询已选和已勾选抵扣数量及金额(默认当前月)
     */
    public Map<String, Object> getCalcNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        // Returns null when neither org nor tax org is given; otherwise it runs four queries and
        // merges their results.
        if (ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)) {
            return null;
        }
        Set<Long> orgIds = Sets.newHashSet();
        Set<Long> taxOrgIds = Sets.newHashSet();
        if (orgId != null) {
            orgIds.add(orgId);
        }
        if (taxOrgId != null) {
            taxOrgIds.add(taxOrgId);
        }
        // transport_deduction "1" marks the records already confirmed and "2" those awaiting
        // confirmation, per the key comments below; each state is queried once for electronic
        // ordinary invoices and once for the other transport types.
        Map<String, Object> deductedCalcOrdinary = queryDeductCalcOrdinary(orgId, taxOrgId, taxNo, taxPeriod, "1");
        Map<String, Object> deductedCalcOthers = queryDedutCalcOthers(orgId, taxOrgId, taxPeriod, "1");
        Map<String, Object> readyDeductCalcOrdinary = queryDeductCalcOrdinary(orgId, taxOrgId, taxNo, taxPeriod, "2");
        Map<String, Object> readyDeductCalcOthers = queryDedutCalcOthers(orgId, taxOrgId, taxPeriod, "2");

        //运输发票可抵扣数量（已确认）
        int calcOrdinaryDeductNum = (int) deductedCalcOrdinary.get("calc_ordinary_deduct_num");
        // Both casts rely on the calc queries putting an Integer count under these keys on every
        // path, 0 when nothing matched.
        int calcOthersDeductNum = (int) deductedCalcOthers.get("calc_others_deduct_num");
        //运输发票可抵扣数量（待确认）
        int readyOrdinaryNum = (int) readyDeductCalcOrdinary.get("calc_ordinary_deduct_num");
        int readyOthersNum = (int) readyDeductCalcOthers.get("calc_others_deduct_num");
        //运输发票可抵扣金额（已确认）
        BigDecimal calcOrdinaryDeductAmount = (BigDecimal)deductedCalcOrdinary.get("calc_ordinary_deduct_amount");
        BigDecimal calcOthersDeductAmount = (BigDecimal) deductedCalcOthers.get("calc_others_deduct_amount");
        //运输发票可抵扣金额（待确认）
        BigDecimal readyOrdinaryAmount = (BigDecimal)readyDeductCalcOrdinary.get("calc_ordinary_deduct_amount");
        BigDecimal readyOthersAmount = (BigDecimal) readyDeductCalcOthers.get("calc_others_deduct_amount");

        // Totals add the two invoice groups, e.g. 2 pending ordinary and 3 pending other records
        // give ready_calc_num 5, with amounts added by BigDecimal.add; unsuffixed keys hold the
        // pending "2" figures and keys ending in 1 the confirmed "1" figures.
        Map<String, Object> result = Maps.newHashMap();
        //普票+其他运输类发票待确认抵扣数量
        result.put("ready_calc_num", readyOrdinaryNum + readyOthersNum);
        //普票+其他运输类发票已确认抵扣数量
        result.put("ready_calc_num1", calcOrdinaryDeductNum + calcOthersDeductNum);
        //普票+其他运输类发票待确认抵扣金额
        result.put("ready_calc_amount", readyOrdinaryAmount.add(readyOthersAmount));
        //普票+其他运输类发票已确认抵扣金额
        result.put("ready_calc_amount1", calcOrdinaryDeductAmount.add(calcOthersDeductAmount));
        //数据库id
        List<Long> readyOrdinaryIds = (List<Long>)readyDeductCalcOrdinary.get("ids");
        List<Long> readyOthersIds = (List<Long>)readyDeductCalcOthers.get("ids");
        // readyOrdinaryIds is the list built inside queryDeductCalcOrdinary, so the other-transport
        // ids are appended to that same list object rather than to a copy; the merged list is what
        // goes out under "ids".
        readyOrdinaryIds.addAll(readyOthersIds);
        // Merged the same way into the list from the confirmed ordinary query; the calc queries
        // add ids only when transportDeduction is "2", so for these "1" results both lists hold no
        // ids.
        List<Long> ids = (List<Long>)deductedCalcOrdinary.get("ids");
        List<Long> deductedOthersIds = (List<Long>)deductedCalcOthers.get("ids");
        ids.addAll(deductedOthersIds);

        // ids carries the pending records of both groups, which are the records transportDeduct
        // keeps when it filters on transport_deduction "2".
        result.put("ids", readyOrdinaryIds);
        result.put("selectIds", ids);
        return result;
    }

    /**
     * 预运输抵扣计算确认表单查询电子普票已选和已勾选抵扣数量及金额(默认当前月)
     */
    public Map<String, Object> queryDeductCalcOrdinary(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, String transportDeduction) {
        // Scalar-to-list wrapper; a null orgId or taxOrgId leaves its list empty, which the list
        // overload treats as no org or tax org filter.
        List<Long> orgIds = Lists.newArrayList();
        List<Long> taxOrgIds = Lists.newArrayList();
        if (orgId != null) {
            orgIds.add(orgId);
        }
        if (taxOrgId != null) {
            taxOrgIds.add(taxOrgId);
        }
        return queryDeductCalcOrdinary(orgIds,taxOrgIds,taxNo,taxPeriod,transportDeduction);
    }

    /**
     * 预运输抵扣计算确认表单查询电子普票已选和已勾选抵扣数量及金额(默认当前月)
     */
    public Map<String, Object> queryDeductCalcOrdinary(List<Long> orgIds, List<Long> taxOrgIds, String taxNo, Date taxPeriod, String transportDeduction) {
        // Unlike the VAT queries, the calc queries apply no authenticate_flag, deduction_purpose
        // or check_status filter and do not read show_uncheck; records are chosen by invoice type,
        // transport_deduction and the shared tenant, period, tax amount, deduction_flag and delete
        // filters.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgIds)) {
            orgfilter = new QFilter("org", "in", orgIds);
        }
        if (taxPeriod == null){
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }
        QFilter taxOrgFilter = null;
        if (!ObjectUtils.isEmpty(taxOrgIds)){
            taxOrgFilter = new QFilter("tax_org", "in", taxOrgIds);
        }
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        //发票类型 电子普通发票
        QFilter ordinaryFilter = new QFilter("invoice_type", "in", new Long[]{InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode()});
        // The caller's string picks the state, and getCalcNumAndAmount passes "1" for confirmed
        // and "2" for pending; the value is compared as given, so the string must match the stored
        // value exactly.
        QFilter purposeFilter = new QFilter("transport_deduction", "=", transportDeduction);
        // 抵扣标志 1：未抵扣 2：已抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");
        // 租户id
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        // 发票未被删除
        QFilter delFilter = new QFilter("delete", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id, effective_tax_amount",
                new QFilter[] { orgfilter, taxOrgFilter, taxAmountFilter, periodfilter, ordinaryFilter, purposeFilter,
                        dtflagFilter, tenantFilter, delFilter });
        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(collection)) {
            result.put("calc_ordinary_deduct_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                // Ids are gathered only when transportDeduction is "2"; for any other value the
                // list stays empty while the count and amount still cover every matched row.
                if ("2".equals(transportDeduction)) {
                    ids.add((Long) obj.get("id"));
                }
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("calc_ordinary_deduct_amount", amount);
        } else {
            result.put("calc_ordinary_deduct_num", 0);
            result.put("calc_ordinary_deduct_amount", BigDecimal.ZERO);
        }
        result.put("ids", ids);
        return result;
    }

    /**
     * 预运输抵扣计算确认表单查询运输其他发票已选和已勾选抵扣数量及金额(默认当前月)
     */
    public Map<String, Object> queryDedutCalcOthers(Long orgId, Long taxOrgId, Date taxPeriod, String transportDeduction) {
        // Scalar-to-list wrapper like the ordinary one; this pair takes no tax number argument at
        // all.
        List<Long> orgIds = Lists.newArrayList();
        List<Long> taxOrgIds = Lists.newArrayList();
        if (orgId != null) {
            orgIds.add(orgId);
        }
        if (taxOrgId != null) {
            taxOrgIds.add(taxOrgId);
        }
        return queryDedutCalcOthers(orgIds,taxOrgIds,taxPeriod,transportDeduction);
    }

    /**
     * 预运输抵扣计算确认表单查询运输其他发票已选和已勾选抵扣数量及金额(默认当前月)
     */
    public Map<String, Object> queryDedutCalcOthers(List<Long> orgIds, List<Long> taxOrgIds, Date taxPeriod, String transportDeduction) {
        // Same filter set as queryDeductCalcOrdinary except the invoice type condition, which
        // lists the transport types instead of the electronic ordinary codes.
        QFilter orgfilter = null;
        if (!ObjectUtils.isEmpty(orgIds)) {
            orgfilter = new QFilter("org", "in", orgIds);
        }
        if (taxPeriod == null){
            String currentYearMonth = DateUtils.format(new Date(), "yyyyMM");
            taxPeriod = DateUtils.stringToDate(currentYearMonth, "yyyyMM");
        }
        QFilter taxOrgFilter = null;
        if (!ObjectUtils.isEmpty(taxOrgIds)){
            taxOrgFilter = new QFilter("tax_org", "in", taxOrgIds);
        }
        QFilter periodfilter = new QFilter("tax_period", "=", taxPeriod);
        //发票类型 火车票、航空行程单、运输发票、船票
        List<Long> invoiceTypeList = Lists.newArrayList();
        // The type list is rebuilt on every call and no parameter changes it.
        invoiceTypeList.add(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode());
        invoiceTypeList.add(InputInvoiceTypeEnum.AIR_INVOICE.getCode());
        invoiceTypeList.add(InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode());
        invoiceTypeList.add(InputInvoiceTypeEnum.BOAT_INVOICE.getCode());
        QFilter othersFilter = new QFilter("invoice_type", "in", invoiceTypeList);
        QFilter taxAmountFilter = new QFilter("total_tax_amount", ">", BigDecimal.ZERO);
        QFilter purposeFilter = new QFilter("transport_deduction", "=", transportDeduction);
        // 抵扣标志 1：未抵扣 2：已抵扣
        QFilter dtflagFilter = new QFilter("deduction_flag", "=", "1");
        // 租户id
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        // 发票未被删除
        QFilter delFilter = new QFilter("delete", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id, effective_tax_amount",
                new QFilter[] { orgfilter, taxOrgFilter, taxAmountFilter, periodfilter, othersFilter, purposeFilter,
                        dtflagFilter, tenantFilter, delFilter });
        Map<String, Object> result = Maps.newHashMap();
        List<Long> ids = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(collection)) {
            result.put("calc_others_deduct_num", collection.size());
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject obj : collection) {
                // As in the ordinary calc query, ids are kept only for "2", while count and amount
                // always cover all matched rows.
                if ("2".equals(transportDeduction)) {
                    ids.add((Long) obj.get("id"));
                }
                BigDecimal tax_amount = (BigDecimal) obj.get("effective_tax_amount");
                amount = amount.add(tax_amount);
            }
            result.put("calc_others_deduct_amount", amount);
        } else {
            result.put("calc_others_deduct_num", 0);
            result.put("calc_others_deduct_amount", BigDecimal.ZERO);
        }
        result.put("ids", ids);
        return result;
    }

    /**
     * 预勾选抵扣确认受理rpa勾选确认
     */
    public JSONObject getBatchSelectDeductAndPush(String taxNo, String deductIds, String deductibleMode, Long orgId,
            Long invoiceType) {
        // An empty id string or deduction mode ends the call with code 0001 before any query;
        // taxNo, orgId and invoiceType are not checked and go into the request as given.
        if (StringUtils.isEmpty(deductIds) || StringUtils.isEmpty(deductibleMode)) {
            return ResultContant.createJSONObject("0001",
                    ResManager.loadKDString("勾选确认参数为空...", "ReadyDeductConfirmService_0", "imc-rim-common"));
        }

        JSONObject result = new JSONObject();
        List<Long> idList = Lists.newArrayList();
        // deductIds is a comma-separated list parsed with Long.valueOf, e.g. "101,205" gives [101,
        // 205]; an empty element or one with spaces such as "101, 205" throws
        // NumberFormatException, which is not caught here.
        String[] ids = deductIds.split(",");
        for (String id : ids) {
            idList.add(Long.valueOf(id));
        }
        QFilter filte = new QFilter("id", "in", idList);
        // 蓝票认证标志（对应认证状态） 4：待抵扣
        QFilter flagfilte = new QFilter("authenticate_flag", "=", "4");
        // The fields are joined into one comma-separated select string for QueryServiceHelper, and
        // each loaded row is handed whole to DeductionConstant.createSelectJson.
        String fieldstr = "id";
        fieldstr += ",serial_no";// 进项发票流水号
        fieldstr += ",invoice_type";// 发票类型
        fieldstr += ",invoice_code";// 发票代码
        fieldstr += ",invoice_no";// 发票号码
        fieldstr += ",invoice_date";// 开票日期
        fieldstr += ",invoice_amount";// 发票金额
        fieldstr += ",total_tax_amount";// 发票税额
        fieldstr += ",total_amount";
        fieldstr += ",authenticate_flag";// 蓝票认证标志
        fieldstr += ",effective_tax_amount";// 有效税额
        fieldstr += ",buyer_tax_no";// 购买方税号
        fieldstr += ",org";// 核算主体
        fieldstr += ",isvoucher";// 是否推单
        fieldstr += ",invoice_status";// 发票状态
        fieldstr += ",deduction_flag";// 抵扣标志
        fieldstr += ",deduction_purpose";// 抵扣用途
        fieldstr += ",not_deductible_type";// 不可抵扣类型
        fieldstr += ",saler_name";
        fieldstr += ",saler_tax_no";
        fieldstr += ",output_type";
        fieldstr += ",remark";
        fieldstr += ",electronic_no";
        fieldstr += ",createtime";
        fieldstr += ",purchase_ticket";
        fieldstr += ",agric_handle_status";
        fieldstr += ",invoice_risk_level";// 发票风险等级

        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                fieldstr, new QFilter[] { filte, flagfilte });
        // param is the request for the deduct-select service: mode, tax number, org, billType and
        // operation type "1", with the invoices array and rpa_select_syn added once rows exist.
        JSONObject param = new JSONObject();
        JSONArray invoices = new JSONArray();
        param.put("deductibleMode", deductibleMode);
        param.put("taxNo", taxNo);
        param.put("orgId", orgId);
        // billType 0 发票 1 海关缴款书
        String billType = "0";
        // Comparing the HGJKS code with a null invoiceType returns false, so a missing type sends
        // billType "0".
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            billType = "1";
        }
        param.put("billType", billType);
        param.put("selectOperationType", "1");
        if (!CollectionUtils.isEmpty(invoiceCollection)) {
            for (DynamicObject object : invoiceCollection) {
                invoices.add(DeductionConstant.createSelectJson(object));
            }
            // rpa_select_syn becomes "1" when DeductSelectService.isSyncDown(taxNo) is true and
            // "0" otherwise.
            param.put("rpa_select_syn", DeductSelectService.isSyncDown(taxNo) ? "1" : "0");
            param.put("invoices", invoices);
            // The implementation is chosen by the dk type for this tax number; a null from the
            // factory ends the call with 0010 and the interface configuration message, and
            // otherwise the service's moreTaxNoInvoiceSelect reply replaces the local result
            // object entirely.
            String dkType = DeductionConstant.getDkType(taxNo);
            DeductSelectService invoiceDeductService = DeductServiceFactory.newInstanceForDeductSelect(dkType);
            if (invoiceDeductService == null) {
                result.put("errcode", "0010");
                result.put("description", ResManager.loadKDString("税局接口配置错误", "ReadyDeductConfirmService_1", "imc-rim-common"));
                return result;
            }
            result = invoiceDeductService.moreTaxNoInvoiceSelect(param);
        } else {
            // Reached when none of the requested ids is still at flag 4, so nothing is sent to the
            // service.
            result.put("errcode", "0010");
            result.put("description",
                    ResManager.loadKDString("未找到预勾选数据,请刷新列表再尝试..", "ReadyDeductConfirmService_2", "imc-rim-common"));
        }
        return result;
    }

    /**
     * 预运输抵扣确认
     */
    public JSONObject transportDeduct(List<Long> idList, String transportDeduction, Date taxPeriod) {
        // Keeps only the given ids whose transport_deduction is still "2", the pending set; their
        // serial numbers, not their ids, are what the operate service receives.
        QFilter idFilter = new QFilter("id", "in", idList);
        QFilter tranFilter = new QFilter("transport_deduction", "=", "2");
        DynamicObjectCollection mainCollection = QueryServiceHelper.query("rim_invoice", "serial_no,transport_deduction",
                new QFilter[] { idFilter,tranFilter });
        JSONObject result;
        if (!CollectionUtils.isEmpty(mainCollection)) {
            List<String> serialNoList = mainCollection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
            DeductInvoiceOperateService dios = new DeductInvoiceOperateService();
            // Delegates with the caller's transportDeduction and taxPeriod plus the fixed
            // arguments "6" and "1", and returns the service's JSON reply unchanged.
            result = dios.transportDeductBySerialNo(serialNoList, transportDeduction, taxPeriod, "6", "1");
        } else {
            // When none of the ids is pending, returns code 0010 with the not-found message
            // instead of calling the operate service.
            result = ResultContant.createJSONObject("0010", ResManager.loadKDString("未查询到预抵扣的发票,请刷新列表再尝试..", "ReadyDeductConfirmService_3", "imc-rim-common"));
        }
        return result;
    }


}
