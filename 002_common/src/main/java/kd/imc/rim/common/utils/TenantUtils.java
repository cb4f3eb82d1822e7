package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Tenant and organisation lookups.
 * <p>
 * Organisations are rows of "bos_org": id, number, name, taxpayer_tax_no (tax number of an org that is a
 * taxpayer) and tax_org (the org whose tax number this org uses; empty when the org is its own tax org).
 * Third-party org numbers are rows of "bdm_third_org": orgid, org_no, third_org_no. Users are rows of
 * "bos_user": id, number.
 */
public class TenantUtils {

    private static final String ORG = "bos_org";
    private static final String ORG_FIELDS = "id,number,name,taxpayer_tax_no,tax_org";

    private TenantUtils() {
    }

    /** Tenant number stored on the module's rows (tenant_no): the tenant id of the request. */
    public static String getTenantNo() {
        return RequestContext.get().getTenantId();
    }

    /** The tax org of the org: its tax_org, else the org itself when it has a tax number, else 0. */
    public static Long getTaxOrgId(Long orgId) {
        DynamicObject org = getOrg(orgId);
        if (org == null) {
            return 0L;
        }
        // A tax_org of 0 or less falls through to the org's own tax number, so a linked tax org
        // always wins over the org's own number.
        long taxOrg = DynamicObjectUtil.getDynamicObjectLongValue(org.get("tax_org"));
        if (taxOrg > 0L) {
            return taxOrg;
        }
        // An org that is neither linked nor a taxpayer has no tax org. The result is 0, never
        // null.
        return StringUtils.isNotBlank(org.getString("taxpayer_tax_no")) ? orgId : 0L;
    }

    /** The org whose tax number is taxNo; without a tax number (or no such org) the tax org of orgId; else 0. */
    public static Long getTaxOrgId(Long orgId, String taxNo) {
        // taxNo takes precedence over orgId. A tax number matching no org falls back to orgId
        // instead of giving 0.
        if (StringUtils.isNotBlank(taxNo)) {
            DynamicObject org = getOrgByTaxNo(taxNo);
            if (org != null) {
                return org.getLong("id");
            }
        }
        // A null orgId gives 0 without a query.
        return orgId == null ? 0L : getTaxOrgId(orgId);
    }

    /** Tax number of the org's tax org, "" when it has none. */
    public static String getTaxNoByOrgId(Long orgId) {
        Long taxOrgId = getTaxOrgId(orgId);
        // 0 from getTaxOrgId means no tax org, so the query is skipped.
        DynamicObject taxOrg = taxOrgId > 0L ? getOrg(taxOrgId) : null;
        return taxOrg == null ? "" : StringUtils.trimToEmpty(taxOrg.getString("taxpayer_tax_no"));
    }

    /** Name of the org with the tax number, "" when none. */
    public static String getCompanyNameByTaxNo(String taxNo) {
        DynamicObject org = StringUtils.isBlank(taxNo) ? null : getOrgByTaxNo(taxNo);
        return org == null ? "" : StringUtils.trimToEmpty(org.getString("name"));
    }

    /** {"companyName", "taxNo"} of the tax org; empty map when it does not exist. */
    public static Map<String, String> getCompanyNameAndTaxNoByTaxOrgId(Long taxOrgId) {
        Map<String, String> result = new HashMap<>(4);
        DynamicObject org = getOrg(taxOrgId);
        // An org without a tax number counts as no tax org, so callers get an empty map rather
        // than a blank taxNo.
        if (org != null && StringUtils.isNotBlank(org.getString("taxpayer_tax_no"))) {
            result.put("companyName", org.getString("name"));
            result.put("taxNo", org.getString("taxpayer_tax_no"));
        }
        return result;
    }

    /** {"companyName", "taxNo"} of the org's tax org; empty map when it has none. */
    public static Map<String, String> getCompanyNameAndTaxNoByOrgId(Long orgId) {
        Long taxOrgId = getTaxOrgId(orgId);
        // Gives a new mutable map on 0, like the other branch.
        return taxOrgId > 0L ? getCompanyNameAndTaxNoByTaxOrgId(taxOrgId) : new HashMap<>(4);
    }

    /** Org id by org number, else by tax number; 0 when neither matches. */
    public static Long getOrgByNumberOrTaxNo(String number, String taxNo) {
        if (StringUtils.isNotBlank(number)) {
            // The number is tried first, trimmed. A number matching nothing falls through to
            // taxNo.
            DynamicObject org = QueryServiceHelper.queryOne(ORG, "id",
                    new QFilter("number", "=", number.trim()).toArray());
            if (org != null) {
                return org.getLong("id");
            }
        }
        if (StringUtils.isNotBlank(taxNo)) {
            DynamicObject org = getOrgByTaxNo(taxNo);
            if (org != null) {
                return org.getLong("id");
            }
        }
        return 0L;
    }

    /** Org id mapped to a third-party org number (bdm_third_org), 0 when none. */
    public static Long getOrgByThirdOrgNo(String thirdOrgNo) {
        if (StringUtils.isBlank(thirdOrgNo)) {
            return 0L;
        }
        DynamicObject obj = QueryServiceHelper.queryOne("bdm_third_org", "orgid",
                new QFilter("third_org_no", "=", thirdOrgNo.trim()).toArray());
        return obj == null ? 0L : DynamicObjectUtil.getDynamicObjectLongValue(obj.get("orgid"));
    }

    /** User id by user number, 0 when none. */
    public static Long getUserId(String number) {
        if (StringUtils.isBlank(number)) {
            return 0L;
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id",
                new QFilter("number", "=", number.trim()).toArray());
        return user == null ? 0L : user.getLong("id");
    }

    private static DynamicObject getOrg(Long orgId) {
        // Null and non-positive ids mean no org. The 0 returned by the other lookups can be passed
        // back in without a query.
        if (orgId == null || orgId <= 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne(ORG, ORG_FIELDS, new QFilter("id", "=", orgId).toArray());
    }

    private static DynamicObject getOrgByTaxNo(String taxNo) {
        // taxNo must not be null. Every caller checks that it is not blank first.
        return QueryServiceHelper.queryOne(ORG, ORG_FIELDS, new QFilter("taxpayer_tax_no", "=", taxNo.trim()).toArray());
    }
}
