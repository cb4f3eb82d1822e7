/*
 * Reads and keeps the attachment lists of an expense by combining a cached JSON array with
 * rim_attach_relation and rim_attach rows. The cache key comes from getAttachKey, so
 * queryFpzsAttach, addFpzsAttach, deleteFpzsAttach, cacheFpzsAttach and cacheFpzsPushAttachs all
 * share one entry for a given expense and entity or resource. Each write goes through
 * cacheFpzsAttach, which fills attachNo and createTime before storing. A second group of methods
 * finds attachments linked to invoice serial numbers through relations of type "3" and turns them
 * into JSON with coverInvoiceAttach.
 */
package kd.imc.rim.common.invoice.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;

import org.apache.commons.lang3.StringUtils;

public class AttachQueryService {

	private static Log LOGGER = LogFactory.getLog(AttachQueryService.class);

	/**
	 * Column list shared by queryByFilter and loadByFilterOrderBy, so both return the same
	 * rim_attach columns.
	 */
	private static final String mainFields = "id, attach_name, create_time, remark, attach_url, icon_url, snapshot_url, attach_type, attach_hash_value";

    /**
     * Returns plain query rows, with at most top rows in orderBys order.
     */
    public DynamicObjectCollection queryByFilter(QFilter qFilter, String orderBys, int top) {
        return QueryServiceHelper.query("rim_attach", mainFields, new QFilter[] { qFilter },orderBys,top);
    }

	public DynamicObject[] loadByFilterOrderBy(QFilter qFilter, String orderBys) {
		return BusinessDataServiceHelper.load("rim_attach", mainFields, new QFilter[] { qFilter },orderBys);
	}

	/**
	 * Returns only the attach_id column of the matching relation rows.
	 */
	public DynamicObjectCollection findByFilter(QFilter qFilter) {
		return QueryServiceHelper.query("rim_attach_relation", "attach_id", new QFilter[] { qFilter });
	}

	/**
	 * 查询发票助手附件
	 *
	 * @param expenseId
	 * @param entityId
	 * @param queryDb
	 *            是否需要查询数据库
	 * @return
	 */
	public JSONArray queryFpzsAttach(String expenseId, String entityId, String resource, boolean queryDb) {
		// Uses the same key as the add, delete and cache methods, so the array read here is the
		// one they last wrote.
		String key = getAttachKey(expenseId, entityId, resource);
		String cacheStr = CacheHelper.get(key);
		JSONArray attachCacheArray = new JSONArray();
		if (!StringUtils.isEmpty(cacheStr)) {
			attachCacheArray = JSONArray.parseArray(cacheStr);
		}
		// With queryDb false, only the cached array is returned (empty if nothing is cached), and
		// no database query runs.
		if (!queryDb) {
			return attachCacheArray;
		}

		// Relations are matched by expense id alone, not by entity or resource, and read in id
		// order.
		QFilter expesneFilter = new QFilter("expense_id", QCP.equals, expenseId);

		DynamicObjectCollection relationCollection = QueryServiceHelper.query("rim_attach_relation",
				"attach_id,expense_id,relation_id", new QFilter[] { expesneFilter }, "id");
		LOGGER.info("查询发票助手，条件：{}，结果：{}", expesneFilter, relationCollection);
		List<Long> attachIdList = new ArrayList<>(relationCollection.size());
		Map<Long, String> serialMap = new HashMap<Long, String>(relationCollection.size());
		for (DynamicObject relation : relationCollection) {
			// Ids that convert to zero or less are skipped, so they get neither an attachment row
			// nor a serial number.
			Long id = BigDecimalUtil.transDecimal(relation.getString("attach_id")).longValue();
			if (id > 0) {
				attachIdList.add(id);
				String serialNo = relation.getString("relation_id");
				// Only relations with a non-empty relation_id add an entry, so serialNo stays null
				// for the others.
				if (!StringUtils.isEmpty(serialNo)) {
					serialMap.put(id, serialNo);
				}
			}
		}
		// 附件顺序：数据库关联记录在前，缓存在后
		List<Long> attIndex = Lists.newArrayList(attachIdList);
		// Database ids come first, then cached ids. An id in both lists appears twice, and indexOf
		// finds its first place, so the database order wins.
		attIndex.addAll(attachCacheArray.stream().map(v -> ((JSONObject) v).getLong("attachId")).collect(Collectors.toList()));
		LOGGER.info("附件顺序：" + attIndex);
		// With no relation rows, the cached array is returned as it is, only re-sorted.
		if (!attachIdList.isEmpty()) {
			// Database rows whose id is already cached are skipped, so the cached JSON for that
			// attachment is kept as it is.
			Map<Long, JSONObject> cacheAtt = new HashMap<Long, JSONObject>(8);
			for (int i = 0; i < attachCacheArray.size(); i++) {
				JSONObject dataJson = attachCacheArray.getJSONObject(i);
				cacheAtt.put(dataJson.getLong("attachId"), dataJson);
			}
			QFilter idFilter = new QFilter("id", QCP.in, attachIdList);
			String fields = MetadataUtil.getFields("rim_attach");
			DynamicObjectCollection collection = QueryServiceHelper.query("rim_attach", fields,
					new QFilter[] { idFilter });
			// i grows for every row, skipped ones too, and starts at 1. The third row with
			// attach_no "A" gets attachNo "A3", and attachNo_1 keeps "A".
			int i = 0;
			for (DynamicObject att : collection) {
				i++;
				Long id = att.getLong("id");
				if (cacheAtt.containsKey(id)) {
					continue;
				}
				JSONObject dataJson = new JSONObject();
				dataJson.put("serialNo", serialMap.get(id));
				dataJson.put("attachId", att.get("id"));
				dataJson.put("attachUrl", att.get("attach_url"));
				dataJson.put("attachType", att.get("attach_type"));
				dataJson.put("attachNo", att.getString("attach_no") + i);
				dataJson.put("attachNo_1", att.getString("attach_no"));
				dataJson.put("attachName", att.get("attach_name"));
				dataJson.put("remark", att.get("remark"));
				dataJson.put("snapshotUrl", att.get("snapshot_url"));
				dataJson.put("originalFileName", att.get("original_name"));
				dataJson.put("fileExtension", att.get("file_extension"));
				dataJson.put("attachIcon", att.get("icon_url"));
				dataJson.put("attachSize", att.get("size"));
				dataJson.put("attachCategory", att.get("attach_category"));
				dataJson.put("createTime", DateUtils.format(att.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
				attachCacheArray.add(dataJson);
			}
		}
        // 按附件顺序排序
        attachCacheArray.sort((o1,o2)-> attIndex.indexOf(((JSONObject) o1).getLong("attachId")) -
                        attIndex.indexOf(((JSONObject) o2).getLong("attachId")));
        LOGGER.info("附件信息：" + attachCacheArray);
		return attachCacheArray;
	}

	/**
	 * 添加发票助手附件到缓存
	 *
	 * @param expenseId
	 * @param entityId
	 * @param array
	 */
	public void addFpzsAttach(String expenseId, String entityId, String resource, JSONArray array) {
		// A null or empty input array leaves the cache unchanged.
		if (CollectionUtils.isEmpty(array)) {
			return;
		}
		String key = getAttachKey(expenseId, entityId, resource);
		String cacheStr = CacheHelper.get(key);
		// With nothing cached, the input is stored as it is.
		if (StringUtils.isEmpty(cacheStr)) {
			cacheFpzsAttach(expenseId, entityId, resource, array);
		} else {
			JSONArray attachCacheArray = JSONArray.parseArray(cacheStr);

			// Cached ids first, then new ids. This records the order the merged array is sorted by
			// at the end.
			List<Long> attIndex = Lists.newArrayListWithExpectedSize(attachCacheArray.size() + array.size());

			// Keyed by attachId as a string; if the input repeats an id, the later entry wins.
			Map<String, JSONObject> newValueMap = new HashMap<String, JSONObject>(array.size());
			Map<String, JSONObject> cachedMap = new HashMap<String, JSONObject>(attachCacheArray.size());
			for (int i = 0; i < array.size(); i++) {
				JSONObject obj = array.getJSONObject(i);
				newValueMap.put(obj.getString("attachId"), obj);
			}
			for (int i = 0; i < attachCacheArray.size(); i++) {
				JSONObject obj = attachCacheArray.getJSONObject(i);
				attIndex.add(obj.getLong("attachId"));
				String attachId = obj.getString("attachId");
				JSONObject newValue = newValueMap.get(attachId);
				// A cached entry with the same id is replaced in place, so an updated attachment
				// keeps its cached position.
				if (newValue != null) {
					attachCacheArray.set(i, newValue);
				}
				cachedMap.put(attachId, obj);
			}

			// An id already cached keeps its earlier place, because indexOf returns the first
			// match.
			for (int i = 0; i < array.size(); i++) {
				JSONObject obj = array.getJSONObject(i);
				attIndex.add(obj.getLong("attachId"));
			}

			// HashMap order is arbitrary, so new entries are appended in any order, and the sort
			// below restores input order. Example: cache [3,4] plus input [4,8] gives 3, the new
			// 4, then 8.
			for (Map.Entry<String, JSONObject> entry : newValueMap.entrySet()) {
				if (!cachedMap.containsKey(entry.getKey())) {
					attachCacheArray.add(entry.getValue());
				}
			}
            attachCacheArray.sort((o1, o2) -> attIndex.indexOf(((JSONObject) o1).getLong("attachId")) -
                    attIndex.indexOf(((JSONObject) o2).getLong("attachId")));
			// Writing back through cacheFpzsAttach also recomputes attachNo suffixes from the new
			// positions.
			cacheFpzsAttach(expenseId, entityId, resource, attachCacheArray);
		}
	}

	/**
	 * 删除发票助手附件，从缓存中移除并删除关联记录
	 *
	 * @param expenseId
	 * @param entityId
	 * @param attachIds
	 */
	public void deleteFpzsAttach(String expenseId, String entityId, String resource, List<String> attachIds) {
		String key = getAttachKey(expenseId, entityId, resource);
		String cacheStr = CacheHelper.get(key);
		// The cache is rewritten only if an entry exists; if every item is removed,
		// cacheFpzsAttach drops the key.
		if (!StringUtils.isEmpty(cacheStr)) {
			JSONArray attachCacheArray = JSONArray.parseArray(cacheStr);
			for (Iterator<Object> it = attachCacheArray.iterator(); it.hasNext();) {
				JSONObject value = (JSONObject) it.next();
				// Matches on the string form of attachId, so attachIds must hold ids as text.
				if (attachIds.contains(value.getString("attachId"))) {
					it.remove();
				}
			}
			cacheFpzsAttach(expenseId, entityId, resource, attachCacheArray);
		}
		// The relation rows are deleted whether or not anything was cached, filtered by expense
		// and attachment ids but not by entity or resource.
		QFilter expesneFilter = new QFilter("expense_id", QCP.equals, expenseId);
		QFilter idFilter = new QFilter("attach_id", QCP.in, attachIds);
		DeleteServiceHelper.delete("rim_attach_relation", new QFilter[] { expesneFilter, idFilter });
	}

	/**
	 * 根据key存储缓存
	 * 
	 * @param entityId
	 * @param array
	 */
	public void cacheFpzsAttach(String expenseId, String entityId, String resource, JSONArray array) {
		String key = getAttachKey(expenseId, entityId, resource);
		// A null or empty array removes the key instead of storing an empty list.
		if (CollectionUtils.isEmpty(array)) {
			CacheHelper.remove(key);
		} else {
            // Formatted once, so every entry that gets the current time has the same value.
            String dateStr = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < array.size(); i++) {
				JSONObject obj = array.getJSONObject(i);
				// attachNo must not be null here or contains throws. A value with "_" gets its
				// array index appended, e.g. "A_1" at index 2 becomes "A_12", and the unsuffixed
				// value is kept in attachNo_1. A later call rebuilds the suffix from attachNo_1,
				// so an entry stored twice keeps a single suffix.
				if (obj.getString("attachNo").contains("_")) {
					String baseNo = StringUtils.isEmpty(obj.getString("attachNo_1")) ? obj.getString("attachNo")
							: obj.getString("attachNo_1");
					obj.put("attachNo_1", baseNo);
					obj.put("attachNo", baseNo + i);
					array.set(i, obj);
				}
				// createTime is kept if present; otherwise it comes from uploadDate, and without
				// that from the current time.
				if (obj.get("createTime")==null){
					if (obj.getDate("uploadDate")!=null) {
						obj.put("createTime", DateUtils.format(obj.getDate("uploadDate"), "yyyy-MM-dd HH:mm:ss"));
					}else {
						obj.put("createTime",dateStr);
					}
					array.set(i,obj);
				}
			}
			// Stores the array, which this loop has changed in place, with an expiry argument of
			// 7200 (60*60*2).
			CacheHelper.put(key, array.toJSONString(), 60 * 60 * 2);
		}
	}

	/**
	 * 获取附件Url
	 * 
	 * @param attachObj
	 * @return
	 */
	public String getAttachUrl(DynamicObject attachObj) {
		// Reads the four columns and applies the same choice as the string overload.
		String attachType = attachObj.getString("attach_type");
		String snapshotUrl = attachObj.getString("snapshot_url");
		String iconUrl = attachObj.getString("icon_url");
		String attachUrl = attachObj.getString("attach_url");

		return getAttachUrl(attachType, snapshotUrl, iconUrl, attachUrl);
	}

	/**
	 * 获取附件Url
	 * 
	 * @param attachType
	 * @param snapshotUrl
	 * @param iconUrl
	 * @param attachUrl
	 * @return
	 */
	public String getAttachUrl(String attachType, String snapshotUrl, String iconUrl, String attachUrl) {
		// For type "2", a non-empty attachUrl wins. Otherwise the snapshot is used, then the icon,
		// which may itself be empty. Example: type "1", empty snapshot, icon "x" returns "x".
		if ("2".equals(attachType) && !StringUtils.isEmpty(attachUrl)) {
			return attachUrl;
		}
		// 优先取快照地址
		if (!StringUtils.isEmpty(snapshotUrl)) {
			return snapshotUrl;
		}

		return iconUrl;
	}

	/**
	 * A non-empty entityId takes priority and resource is ignored. Because only the trimmed value
	 * is used, an entityId of blanks adds nothing to the key, and a null resource adds nothing
	 * either.
	 */
	private String getAttachKey(String expenseId, String entityId, String resource) {
		if (StringUtils.isNotEmpty(entityId)) {
			return "CACHE_INVOICE_ATTACH" + expenseId + StringUtils.trimToEmpty(entityId);
		}
		return "CACHE_INVOICE_ATTACH" + expenseId + StringUtils.trimToEmpty(resource);
	}

	/**
	 * 根据发票流水号查询发票影像
	 *
	 * @param serialNoList
	 */
	public JSONObject getAttachsByInvoiceSerialNo(List<String> serialNoList) {
		JSONObject result = new JSONObject();
		// Only relations whose relation_type is "3" are read.
		QFilter attachFilter = new QFilter("relation_id", QCP.in, serialNoList);
		QFilter typeFilter = new QFilter("relation_type", QCP.equals, "3");

		DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation",
				"id,attach_id,relation_id", new QFilter[]{attachFilter, typeFilter});
		// With no matching relation, an empty object is returned, not null.
		if (!CollectionUtils.isEmpty(collect)) {
			List<Long> attachIdList = new ArrayList<>(collect.size());
			collect.forEach(obj -> {
				attachIdList.add(BigDecimalUtil.transDecimal(obj.get("attach_id")).longValue());
			});
			DynamicObject[] attachList = BusinessDataServiceHelper.load(attachIdList.toArray(),
					EntityMetadataCache.getDataEntityType("rim_attach"));
			// Keyed by the id's string form, which must equal the relation's attach_id string for
			// the lookup below to match. Relations whose attachment did not load are skipped.
			Map<String, DynamicObject> attachMap = new HashMap<>(serialNoList.size());
			for (DynamicObject attach : attachList) {
				attachMap.put(attach.get("id").toString(), attach);
			}
			for (DynamicObject relation : collect) {
				String serialNo = relation.getString("relation_id");
				String attachId = relation.getString("attach_id");
				DynamicObject att = attachMap.get(attachId);
				if (att != null) {
					// Groups by serial number, so one serial can hold several attachments. An
					// attachment linked to two serials appears under each.
					JSONArray array = result.getJSONArray(serialNo);
					if (array == null) {
						array = new JSONArray();
					}
					array.add(coverInvoiceAttach(att, serialNo));
					result.put(serialNo, array);
				}
			}
		}
		return result;
	}

	/**
	 * 根据发票流水号查询发票影像
	 *
	 * @param serialNo
	 * @return
	 */
	public DynamicObject[] getAttachsByInvoiceSerialNo(String serialNo) {
		QFilter attachFilter = new QFilter("relation_id", QCP.equals, serialNo);
		QFilter typeFilter = new QFilter("relation_type", QCP.equals, "3");
		DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation",
				"id,attach_id", new QFilter[]{attachFilter, typeFilter});
		// With no relation, null is returned rather than an empty array.
		if (!CollectionUtils.isEmpty(collect)) {
			List<Long> attachIdList = new ArrayList<>(collect.size());
			collect.forEach(obj -> {
				attachIdList.add(BigDecimalUtil.transDecimal(obj.get("attach_id")).longValue());
			});
			return BusinessDataServiceHelper.load(attachIdList.toArray(), EntityMetadataCache.getDataEntityType("rim_attach"));
		}
		return null;
	}

	/**
	 * 根据发票流水号查询发票影像，返回json数组
	 *
	 * @param serialNo
	 * @return
	 */
	public JSONArray getAttachsMapByInvoiceSerialNo(String serialNo) {
		// Returns null, not an empty array, when nothing is found.
		DynamicObject[] attachs = getAttachsByInvoiceSerialNo(serialNo);
		if (!ObjectUtils.isEmpty(attachs)) {
			JSONArray array = new JSONArray();
			for (DynamicObject obj : attachs) {
				array.add(coverInvoiceAttach(obj, serialNo));
			}
			return array;
		}
		return null;
	}

	/**
	 * 封装发票影像
	 *
	 * @param obj
	 * @param serialNo
	 * @return
	 */
	private JSONObject coverInvoiceAttach(DynamicObject obj, String serialNo) {
		JSONObject json = new JSONObject();

		json.put("id", obj.getLong("id"));
		json.put("attachNo", obj.getString("attach_no"));
		json.put("localUrl", obj.getString("attach_url"));
		json.put("snapshotUrl", obj.getString("snapshot_url"));
		json.put("attachName", obj.getString("attach_name"));
		json.put("attachCategory", obj.getString("attach_category_id"));
        // Category number and name are added only if the lookup succeeds. Any exception, for
        // instance when attach_category is empty, is swallowed and both keys are left out.
        try {
            json.put("attachCategoryNo", obj.getDynamicObject("attach_category").get("number"));
            ILocaleString local = obj.getDynamicObject("attach_category").getLocaleString("name");
            json.put("attachCategoryName", local.getLocaleValue());
        } catch (Exception e) {}
		json.put("fileType", obj.getString("attach_type"));
		json.put("attachRemark", obj.getString("remark"));
		// Stores the Date itself, unlike the formatted string built in queryFpzsAttach.
		json.put("createTime", obj.getDate("create_time"));
		json.put("serialNo", serialNo);

		return json;
	}

	/**
	 * 清除缓存后根据key重新存储缓存
	 *
	 * @param entityId
	 * @param attachCacheArray
	 */
	public void cacheFpzsPushAttachs(String billId, String entityId, String resource, JSONArray attachCacheArray) {
		// The key is dropped first, so an empty array clears the cache and a non-empty one fully
		// replaces it.
		String key = getAttachKey(billId, entityId, resource);
		CacheHelper.remove(key);
		if (!CollectionUtils.isEmpty(attachCacheArray)) {
			cacheFpzsAttach(billId, entityId, resource, attachCacheArray);
		}
	}
}
