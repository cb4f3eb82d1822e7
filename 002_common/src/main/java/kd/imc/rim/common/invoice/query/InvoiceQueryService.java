/*
 * Loads invoice records of a given entity by serial number, optionally narrowed to one tenant
 * number. The static load methods share getFilters, which always builds a serial-number "in"
 * filter and adds a tenant equality filter only when the tenant number is not blank.
 * loadBySerialNo first queries the matching primary keys and then loads objects by those keys,
 * while queryInvoiceHead loads directly by filter with a field list from MetadataUtil. An empty
 * entity name or an empty serial list returns an empty array without querying. findByFilter is the
 * only instance method and always queries the fixed main entity.
 */
package kd.imc.rim.common.invoice.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.MetadataUtil;

/**
 * 发票查询：按流水号加载发票实体（租户编号为空白时不按租户过滤）
 */
public class InvoiceQueryService {

    private static final String MAIN_ENTITY = "rim_invoice";

    /**
     * 按流水号加载完整的发票实体（含分录）
     */
    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, List<String> serialNos) {
        // An empty entity name or no serial numbers gives an empty array, never null, and no query
        // is issued.
        if (StringUtils.isEmpty(entity) || serialNos == null || serialNos.isEmpty()) {
            return new DynamicObject[0];
        }
        // Integer.MAX_VALUE as the count limit means every matching key is returned, with no cap.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, getFilters(tenantNo, serialNos), null,
                Integer.MAX_VALUE);
        // A null or empty key list also yields an empty array instead of a load call with no ids.
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        // Loads the objects by those keys using the data entity type cached for the entity name.
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, String[] serialNos) {
        // A null array becomes a null list, so it reaches the same guard and returns an empty
        // array.
        return loadBySerialNo(entity, tenantNo, serialNos == null ? null : Arrays.asList(serialNos));
    }

    /**
     * 按流水号加载发票全部字段（含分录），用于需要完整发票数据的处理
     */
    public static DynamicObject[] loadAllBySerialNo(String entity, String tenantNo, List<String> serialNos) {
        // Delegates unchanged, so both methods return the same result for the same arguments.
        return loadBySerialNo(entity, tenantNo, serialNos);
    }

    /**
     * 只加载表头字段
     */
    public static DynamicObject[] queryInvoiceHead(String entity, String tenantNo, List<String> serialNos) {
        if (StringUtils.isEmpty(entity) || serialNos == null || serialNos.isEmpty()) {
            return new DynamicObject[0];
        }
        // One load call by filter, limited to the fields MetadataUtil.getFields gives for the
        // entity, with no separate key query.
        return BusinessDataServiceHelper.load(entity, MetadataUtil.getFields(entity), getFilters(tenantNo, serialNos));
    }

    public DynamicObjectCollection findByFilter(String fields, QFilter filter) {
        // Always queries rim_invoice, whatever entity the static methods were given; the single
        // filter is wrapped in an array.
        return QueryServiceHelper.query(MAIN_ENTITY, fields, new QFilter[]{filter});
    }

    /**
     * Example: tenantNo "  " with serials [A, B] gives one filter, serial_no in [A, B]; tenantNo
     * "T1" adds a second filter, tenant_no = T1.
     */
    private static QFilter[] getFilters(String tenantNo, List<String> serialNos) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("serial_no", "in", serialNos));
        if (StringUtils.isNotBlank(tenantNo)) {
            filters.add(new QFilter("tenant_no", "=", tenantNo));
        }
        return filters.toArray(new QFilter[0]);
    }
}
