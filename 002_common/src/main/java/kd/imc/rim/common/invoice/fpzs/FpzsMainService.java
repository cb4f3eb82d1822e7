/*
 * Shared helper code for the invoice assistant pages. It merges uploaded or recognized invoices
 * into a per-page distributed cache, draws them as HTML rows in an import grid and an error grid,
 * and builds the page's custom parameters. Those parameters come either from an event code that
 * createEventCode stored or from the form's show parameters. It also picks the best-matching
 * assistant configuration for a bill type and org, and rebuilds the operation buttons the user may
 * see. Almost every method is static and keyed by pageId. cacheCustomParam has to run before
 * getCustomParam or getBusinessParam can return anything beyond empty or default values.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.VerifyConstant;
import kd.imc.rim.common.datagrid.Column;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.PropertieUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 单据对应的业务服务类-发票助手共用的代码
 */
public class FpzsMainService {
	private static Log logger = LogFactory.getLog(FpzsMainService.class);

	/**
	 * Read and written only through getPlugin and setPlugin; none of the static methods use this
	 * instance field.
	 */
	private AbstractFormPlugin plugin;

	/**
	 * Key prefixes that are joined to a pageId, so each page has its own invoice cache entry and
	 * attachment cache entry.
	 */
	private static String CACHE_INVOICE_DATA = "fpzsinvoicecache";
	private static String CACHE_ATTACH_DATA = "fpzsattachcache";
	/**
	 * Lookup from invoice_info combo value to combo item, filled on the first getImageKey call and
	 * shared by every later call in the process.
	 */
	private static Map<String, ValueMapItem> imgMap = null;

	public FpzsMainService(AbstractFormPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * 自定义参数的主键名称
	 */
	public static final String CAHCE_CUSTOM_PARAM = "fpzs_param_cache";

	/**
	 * 查看发票自定义参数的主键名称
	 */
	public static final String CAHCE_VIEW_CUSTOM_PARAM = "fpzs_view_param_cache";

	/**
	 * Amount pattern with thousands grouping and two decimals, so 12345.6 is shown as "12,345.60".
	 */
	private static final String format = "###,##0.00";

	/**
	 * Entry names for the operation button rows; showOperateFpzs and showOperateInfo append a tab
	 * suffix such as "_attach" to them.
	 */
	private static final String OPERATE_ENTRY = "operate_entry";
	private static final String OPERATE_ENTRY1 = "operate_entry1";
	private static final String OPERATE_TYPE = "operate_type";

	public static final String FPZS_SOURCESYS = "发票助手";

	/**
	 * 移动端采集发票
	 */
	public static final String MOBILE_SOURCESYS = "移动端采集";

	/**
	 * 缓存推送的发票
	 */
	public static final String CAHCE_PUSH_INVOICE = "CAHCE_PUSH_INVOICE";

	/**
	 * Merges a new batch into the page's cached invoice map while holding a per-page distributed
	 * lock. It drains batches that earlier callers queued, verifies invoices that are stored in
	 * the database, sorts everything by upload sequence and attaches attachment lists. It then
	 * stores the result and returns it keyed by serialNo. The boolean is true when a freshly
	 * verified invoice replaced one already in the cache. Left is null when both inputs are empty
	 * or the lock was never obtained; in the second case the batch is queued for a later caller.
	 */
	public static Pair<JSONObject, Boolean>
			cacheInvoiceList(String pageId, Map<String, Object> customParam, JSONArray invoiceArray, JSONArray attachArray) {
		boolean repeatFlag = false;
		// With nothing to add, the method returns before creating the lock.
		if (CollectionUtils.isEmpty(invoiceArray) && CollectionUtils.isEmpty(attachArray)) {
			return Pair.of(null, repeatFlag);
		}
		// This pending-batch key is shared with getListCache and deleteListCache, which pop from
		// it and clear it.
		String listCacheKey = "listsinvoice_" + pageId;
		try (DLock lock = DLock.create("showSelectInvoice" + pageId,
				ResManager.loadKDString("刷新卡片锁", "FpzsMainService_0", "imc-rim-common", new Object[0]))) {
			int times = 0;
			int maxTimes = 40;
			// The default of 40 lock attempts can be overridden by the rim_fpzs setting
			// cache_invoicelist_times; each attempt calls tryLock(500).
			maxTimes = RimConfigUtils.getPageSizeFromConfig(maxTimes, "rim_fpzs", "cache_invoicelist_times");
			while (times < maxTimes) {
				times++;
				if (lock.tryLock(500)) {
					long starttime = System.currentTimeMillis();
					try {
						// Null inputs become empty arrays so that queued batches can be appended
						// to them below.
						if (invoiceArray == null) {
							invoiceArray = new JSONArray();
						}
						if (attachArray == null) {
							attachArray = new JSONArray();
						}
						// 获取list缓存的发票，将所有清空，之后一起往后面走
						String rpop;
						// Every batch that a caller queued after failing to get the lock is popped
						// and folded into this run, so one lock holder processes them all
						// together.
						while (StringUtils.isNotEmpty((rpop = CacheHelper.rpop(listCacheKey)))) {
							JSONObject json = JSON.parseObject(rpop);
							JSONArray invoiceArray1 = json.getJSONArray("invoiceArray");
							JSONArray attachArray1 = json.getJSONArray("attachArray");
							if (!CollectionUtils.isEmpty(invoiceArray1)) {
								invoiceArray.addAll(invoiceArray1);
							}
							if (!CollectionUtils.isEmpty(attachArray1)) {
								attachArray.addAll(attachArray1);
							}
						}
						List<Long> invoiceIds = new ArrayList<>(8);
						List<Long> uncheckInvoiceIds = new ArrayList<>(8);
						List<Map<String, Object>> showInvoiceArray = new ArrayList<>(16);
						Map<String, Long> invoiceSeqMap = new HashMap<>(16);
						String uploadIndex = String.valueOf(System.currentTimeMillis());
						// Each invoice is sorted into one of three cases. An unCheckId takes
						// precedence over a mainId. An invoice with neither is not in the
						// database, so it is marked as not importable and shown as it is.
						for (int index = 0; index < invoiceArray.size(); index++) {
							JSONObject invoice = invoiceArray.getJSONObject(index);
							String mainId = invoice.getString("mainId");
							String unCheckId = invoice.getString("unCheckId");
							if (StringUtils.isNotEmpty(unCheckId)) {
								uncheckInvoiceIds.add(Long.parseLong(unCheckId));
							} else if (StringUtils.isNotEmpty(mainId)) {
								invoiceIds.add(Long.parseLong(mainId));
							} else {
								dealUnSaveInvoice(invoice);
								showInvoiceArray.add(invoice);
							}
							// The sequence is keyed by serialNo, or by mainId when serialNo is
							// empty. A missing uploadSeq is generated from this run's timestamp
							// and the array position, which keeps the batch in arrival order.
							Long uploadSeq = invoice.getLong("uploadSeq");
							String seqMapKey = invoice.getString("serialNo");
							if (StringUtils.isEmpty(seqMapKey)) {
								seqMapKey = mainId;
							}
							if (uploadSeq == null) {
								invoiceSeqMap.put(seqMapKey, RecognitionCheckService.getInvoiceSeq(uploadIndex, 0, index));
							} else {
								invoiceSeqMap.put(seqMapKey, uploadSeq);
							}
						}
						logger.info("cacheInvoiceList dealUnSaveInvoice or getInvoiceSeq 耗时：{}", System.currentTimeMillis() - starttime);
						long starttime2 = System.currentTimeMillis();
						// Invoices already cached keep their stored uploadSeq, which overwrites
						// any sequence this batch gave to the same key.
						JSONObject cacheJson = getInvoiceDataCache(pageId);
						logger.info("已经存在的数据:{}-{}-{}", pageId, cacheJson.size(), cacheJson);
						if (!cacheJson.isEmpty()) {
							for (Entry<String, Object> obj : cacheJson.entrySet()) {
								Map<String, Object> invoice = (Map<String, Object>) obj.getValue();
								Object uploadSeq = invoice.get("uploadSeq");
								if (uploadSeq != null) {
									invoiceSeqMap.put(obj.getKey(), BigDecimalUtil.transDecimal(uploadSeq).longValue());
								}
							}
						}
						AbstractFpzsPluginService service = AbstractFpzsPluginService.newInstance();
						logger.info("cacheInvoiceList getInvoiceDataCache deal 耗时：{}", System.currentTimeMillis() - starttime2);
						// The verify service is called only when at least one invoice has a
						// database id.
						if (!CollectionUtils.isEmpty(invoiceIds) || !CollectionUtils.isEmpty(uncheckInvoiceIds)) {
							JSONArray list = service.verifyByMainIds(customParam, invoiceIds, uncheckInvoiceIds);
							for (int i = 0; i < list.size(); i++) {
								JSONObject invoice = list.getJSONObject(i);
								String serialNo = invoice.getString("serialNo");
								// A verified invoice that is already cached sets the repeat flag.
								// The cached copy is removed so that it is not added a second time
								// when the leftovers are appended.
								if (null != cacheJson.get(serialNo)) {
									// 将cacheJson中重复发票提示
									repeatFlag = true;
									cacheJson.remove(serialNo);
								}
								// The sequence map may be keyed by serialNo or by mainId, so both
								// are tried.
								Long seq = invoiceSeqMap.get(serialNo);
								if (seq == null) {
									seq = invoiceSeqMap.get(invoice.getString("mainId"));
								}
								// mainId is removed from the invoice before it is added to the
								// page data.
								invoice.remove("mainId");
								invoice.put("uploadSeq", seq);
								showInvoiceArray.add(invoice);
							}
						}
						// Cached invoices that were not replaced by this batch are kept, with the
						// uploadSeq they already had.
						if (!cacheJson.isEmpty()) {
							for (Entry<String, Object> obj : cacheJson.entrySet()) {
								showInvoiceArray.add((Map<String, Object>) obj.getValue());
							}
						}
						long start = System.currentTimeMillis();
						// Rows are sorted by ascending uploadSeq, so sequences 30, 10, 20 come out
						// in the order 10, 20, 30.
						Collections.sort(showInvoiceArray, (o11, o2) -> {
							Long uploadSeq1 = BigDecimalUtil.transDecimal(o11.get("uploadSeq")).longValue();
							Long uploadSeq2 = BigDecimalUtil.transDecimal(o2.get("uploadSeq")).longValue();
							return uploadSeq1.compareTo(uploadSeq2);
						});
						// An ordered JSONObject, so the key order follows the sort. Rows with the
						// same serialNo collapse into one key, and the later row wins.
						JSONObject dataJson = new JSONObject(true);
						List<String> serialList = Lists.newArrayList();
						for (Map<String, Object> invoice : showInvoiceArray) {
							// String.valueOf turns a missing serialNo into the text "null", and
							// that text is then used as the key.
							String serialNo = String.valueOf(invoice.get("serialNo"));
							serialList.add(serialNo);
							dataJson.put(serialNo, invoice);
						}
						if (!serialList.isEmpty()) {
							// 根据发票编号批量查询附件数据
							Map<String, List<Map<String, Object>>> attachMap = service.queryAttachBySerialNosCondition(serialList);
							if (attachMap != null) {
								for (Map<String, Object> invoice : showInvoiceArray) {
									String serialNo = String.valueOf(invoice.get("serialNo"));
									invoice.put("attachList", attachMap.get(serialNo));
								}
							}
						}
						logger.info("排序后的发票数据结构:{}-{}-{}", pageId, dataJson.size(), dataJson);
						logger.info("cacheInvoiceList sort 重新排序耗时：{}", System.currentTimeMillis() - start);
						start = System.currentTimeMillis();
						// The sequence-number service may return a different object; the returned
						// object is the one that is cached and returned.
						dataJson = service.verifySequenceNoCondition(customParam, dataJson);
						// The whole map is rewritten, so the cache always holds the merged and
						// sorted state.
						setInvoiceDataCache(pageId, SerializationUtils.toJsonString(dataJson));
						// Attachments are merged into the page's attachment cache only when this
						// call or a drained batch supplied some.
						if (!CollectionUtils.isEmpty(attachArray)) {
							cacheAttach(pageId, attachArray);
						}
						logger.info("cacheInvoiceList verifySequenceNo setInvoiceDataCache 耗时：{}-{}", pageId,
								System.currentTimeMillis() - start);
						logger.info("cacheInvoiceList总耗时:{}-{}", pageId, System.currentTimeMillis() - starttime);
						return Pair.of(dataJson, repeatFlag);
					} finally {
						// The lock is released in finally, including when the method returns from
						// inside the try block.
						lock.unlock();
					}
				} else {
					// A failed attempt is only logged, and the loop tries again until maxTimes is
					// reached.
					logger.info("cacheInvoiceList no get lock times :{}-{}", pageId, times);
				}
			}
		}
		// 没有获得锁
		JSONObject json = new JSONObject();
		// Reached only when every attempt failed. The inputs, together with any batches drained
		// from the queue, are saved as one pending batch.
		json.put("invoiceArray", invoiceArray);
		json.put("attachArray", attachArray);
		logger.info("cacheInvoiceList no get lock to list:{}-{}", pageId, json.toJSONString());
		// The batch is pushed to the page's pending list, and the pageId is recorded under
		// rim_cache_list_keys, so that a later lock holder or getListCache can process it.
		CacheHelper.lpush(listCacheKey, json.toJSONString());
		CacheHelper.lpush("rim_cache_list_keys", pageId);
		return Pair.of(null, repeatFlag);
	}

	/**
	 * 根据发票编号查询附件数据
	 *
	 * @param serialNo
	 * @return
	 */
	public static List<Map<String, Object>> queryAttachBySerialNo(String serialNo) {
		// An empty serial number returns null, not an empty list.
		if (StringUtils.isEmpty(serialNo)) {
			return null;
		}
		// Only relations of type "3" whose relation_id equals the serial number are read. Their
		// attach_id values are used to load full rim_attach records, which are then converted to
		// maps.
		QFilter qFilters = new QFilter("relation_id", "=", serialNo);
		qFilters.and(new QFilter("relation_type", "=", "3"));
		DynamicObjectCollection attach = QueryServiceHelper.query("rim_attach_relation",
				"relation_id,attach_id", new QFilter[] { qFilters });
		List<Long> attIdList = Lists.newArrayList();
		attach.stream().forEach(c -> {
			Long attId = c.getLong("attach_id");
			attIdList.add(attId);
		});
		MainEntityType attachEntityType = EntityMetadataCache.getDataEntityType("rim_attach");
		// When no relation matches, load is called with an empty id array.
		DynamicObject[] attachList = BusinessDataServiceHelper.load(attIdList.toArray(), attachEntityType);
		List<Map<String, Object>> result = DynamicObjectUtil.dynamicObjects2ListMap(attachList, true);
		logger.info("发票serialNo:{}, 附件：{}", serialNo, result);
		return result;
	}

	/**
	 * 根据发票编号批量查询附件数据
	 *
	 * @param serialNos
	 * @return
	 */
	public static Map<String, List<Map<String, Object>>> queryAttachBySerialNos(List<String> serialNos) {
		// serialNos must not be null. An empty list returns null, not an empty map.
		if (serialNos.isEmpty()) {
			return null;
		}
		Map<String, List<Map<String, Object>>> result = Maps.newHashMap();
		QFilter qFilters = new QFilter("relation_id", "in", serialNos);
		qFilters.and(new QFilter("relation_type", "=", "3"));
		DynamicObjectCollection attach = QueryServiceHelper.query("rim_attach_relation",
				"relation_id,attach_id", new QFilter[] { qFilters });
		if (!CollectionUtils.isEmpty(attach)) {
			// Attachment ids are grouped per serial number as comma-joined text. For example,
			// relations (S1,10), (S1,11) and (S2,12) give S1 → "10,11" and S2 → "12".
			Map<String, StringBuilder> map = Maps.newHashMap();
			for (DynamicObject att : attach) {
				String relationId = att.getString("relation_id");
				StringBuilder attachId = new StringBuilder(att.getString("attach_id"));
				StringBuilder savedValue = map.get(relationId);
				// 根据发票编号分组存放发票关联的附件id，格式 key:发票编号 attachId:attach1,attach2,...
				if (savedValue != null) {
					map.put(relationId, savedValue.append(',').append(attachId));
				} else {
					map.put(relationId, attachId);
				}
			}
			// One load call is made per serial number. Serial numbers without any relation do not
			// appear in the result, so result.get returns null for them.
			for (Entry<String, StringBuilder> entry : map.entrySet()) {
				String relationId = entry.getKey();
				MainEntityType attachEntityType = EntityMetadataCache.getDataEntityType("rim_attach");
				// The joined ids are split back apart and parsed as longs; trim removes stray
				// spaces around each id.
				String[] attachIds = entry.getValue().toString().split(",");
				DynamicObject[] attachList = BusinessDataServiceHelper.load(
						Arrays.stream(attachIds).map(s -> Long.parseLong(s.trim())).toArray(), attachEntityType);
				List<Map<String, Object>> attachs = DynamicObjectUtil.dynamicObjects2ListMap(attachList, true);
				result.put(relationId, attachs);
			}
		}
		return result;
	}

	/**
	 * 未入库的发票标记为不可导入，并补全展示所需的信息
	 */
	private static void dealUnSaveInvoice(JSONObject invoiceJson) {
		// errorLevel "0" is the value isFilter checks, so this invoice goes to the error grid. The
		// forbid HTML is replaced by a variant that includes the errorMsg when one is present.
		invoiceJson.put("errorLevel", "0");
		invoiceJson.put("validateMessage_html", VerifyConstant.getForbidHtml());
		if (StringUtils.isNotBlank(invoiceJson.getString("errorMsg"))) {
			invoiceJson.put("validateMessage_html", VerifyConstant.getForbidHtml(invoiceJson.getString("errorMsg")));
		}
		// invoice_info is built as comma-terminated tokens: "ty_" plus the AWS type when one is
		// known, and "ch_3" for VAT types. getImageKey later splits this text and looks up each
		// token in imgMap.
		String awsType = InputInvoiceTypeEnum.getAwsType(invoiceJson.getLong("invoiceType"));
		StringBuilder invoice_info = new StringBuilder();
		if (StringUtils.isNotEmpty(awsType)) {
			invoice_info.append("ty_").append(awsType).append(',');
		}
		if (InvoiceConvertUtils.isVatInvoiceType(invoiceJson.getLong("invoiceType"))) {
			invoice_info.append("ch_3").append(',');
		}
		// A random serial number is generated when none is present, because the page cache and
		// grid rows are keyed by serialNo.
		if (StringUtils.isEmpty(invoiceJson.getString("serialNo"))) {
			invoiceJson.put("serialNo", UUID.randomUUIDZero());
		}
		invoiceJson.put("invoice_info", invoice_info);
		// The notInDB marker tells later code that this invoice was never saved to the database.
		invoiceJson.put("notInDB", "1");
	}

	/**
	 * 更新发票列表中的显示数据
	 *
	 * @param plugin
	 * @param invoiceArray
	 */
	public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject invoiceArray) {
		// Uses the two-grid layout, where importable rows and error rows are shown separately.
		updateInvoiceGrid(plugin, invoiceArray, Boolean.TRUE);
	}

	/**
	 * 更新发票列表中的显示数据
	 *
	 * @param plugin
	 * @param invoiceArray
	 */
	public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject invoiceArray, Boolean showFilter) {
		logger.info("发票编辑修改结果：" + invoiceArray);
		Object billType = plugin.getView().getFormShowParameter().getCustomParam("billType");
		Long orgId = BigDecimalUtil.transDecimal(plugin.getView().getFormShowParameter().getCustomParam("orgId")).longValue();
		String showOversea = plugin.getPageCache().get("showOversea");
		// The column order in this list is the display order. The status column and the operate
		// column are given sticky CSS positions so they stay visible when the grid scrolls
		// sideways.
		List<Column> columnList = new ArrayList<>(8);
		columnList.add(new Column(ResManager.loadKDString("提示", "FpzsMainService_3", "imc-rim-common", new Object[0]), "status",
				"text-align:left;width:50px;position: sticky;z-index: 2;left: 50px", 0));
		columnList.add(new Column(ResManager.loadKDString("销方名称", "FpzsMainService_4", "imc-rim-common", new Object[0]), "salerName",
				"text-align:left;min-width:100px;overflow:hidden;", 1));
		columnList.add(new Column(ResManager.loadKDString("发票号码", "FpzsMainService_5", "imc-rim-common", new Object[0]), "invoiceNo",
				"text-align:left;min-width:100px;"));
		columnList.add(new Column(ResManager.loadKDString("开票日期", "FpzsMainService_6", "imc-rim-common", new Object[0]), "invoiceDate",
				"text-align:left;min-width:100px;"));
		columnList.add(new Column(ResManager.loadKDString("税额", "FpzsMainService_7", "imc-rim-common", new Object[0]),
				"totalTaxAmount", "text-align:left;min-width:70px;"));
		columnList.add(
				new Column(ResManager.loadKDString("价税合计", "FpzsMainService_8", "imc-rim-common", new Object[0]), "totalAmount",
						"text-align:left;min-width:70px;"));
		// The currency column is added only when the page cache flag showOversea is "true". The
		// invoice-label column is added only for billType personTicket, and the invoice_info
		// column only when the configuration allows it.
		if ("true".equals(showOversea)) {
			columnList.add(
					new Column(ResManager.loadKDString("币别", "FpzsMainService_23", "imc-rim-common", new Object[0]),
							"currencyName", "text-align:left;width:70px;"));
		}
		if ("personTicket".equals(billType + "")) {
			columnList.add(
					new Column(ResManager.loadKDString("发票标签", "FpzsMainService_22", "imc-rim-common", new Object[0]),
							"invoiceClass", "text-align:left;width:70px;"));
		}
		if (InvoiceConfigUtils.showInvoiceInfo()) {
			columnList.add(new Column(ResManager.loadKDString("发票信息", "FpzsMainService_9", "imc-rim-common", new Object[0]),
					"invoice_info", "text-align:left;width:230px;"));
		}
		columnList.add(new Column(ResManager.loadKDString("操作列", "FpzsMainService_10", "imc-rim-common", new Object[0]), "operate",
				"text-align:left;width:70px;position: sticky;z-index: 2;right: 0"));
		String contextPath = RequestContext.get().getClientFullContextPath();
		List<List<Column>> dataImportList = new ArrayList<>(16);
		List<List<Column>> dataErrorList = new ArrayList<>(16);
		// i counts rows across both grids together. Rows after the fourth get the topTip tooltip
		// class, and the first four get bottomTip.
		int i = 0;
		if (!ObjectUtils.isEmpty(invoiceArray)) {
			for (Entry<String, Object> entry : invoiceArray.entrySet()) {
				i++;
				JSONObject obj = (JSONObject) entry.getValue();
				String invoiceType = obj.getString("invoiceType");
				String level = (String) obj.get("errorLevel");
				String validateMessage = obj.getString("validateMessage_html");
				List<Column> data = new ArrayList<>(8);
				// The first cell of each row is the rowkey, and it carries the invoice's serialNo.
				data.add(new Column("rowkey", "rowkey", null, obj.getString("serialNo")));
				for (Column column : columnList) {
					// For invoice types "11" and "14", the invoice date cell is left empty.
					if ("11".equals(invoiceType) || "14".equals(invoiceType)) {
						// 这两类发票不显示开票日期
						if ("invoiceDate".equals(column.getField())) {
							data.add(column.clone(""));
							continue;
						}
					}
					StringBuilder text = new StringBuilder();
					if ("operate".equals(column.getField())) {
						// 补充附件addAttach viewInvoice
						String showAttachUpload = plugin.getPageCache().get("showAttachUpload");
						// 发票必要字段缺失时，不显示上传附件
						if ((StringUtils.isEmpty(showAttachUpload) || !"false".equals(showAttachUpload))
								&& (StringUtils.isEmpty(validateMessage) || !validateMessage
								.contains(ResManager.loadKDString("发票必要字段缺失", "FpzsMainService_11", "imc-rim-common", new Object[0])))) {
							if (showFilter) {
								text.append(
										"<span class=\"_2fitdDwA unukSyOk kdfont kdfont-fujian3 kd-hover-color click_class\" clickkey=\"addAttach\" title=\"")
										.append(ResManager.loadKDString("上传附件", "FpzsMainService_12", "imc-rim-common", new Object[0]))
										.append("\">&nbsp;</span>");
							}
						}
						// Editable invoices get an edit icon in two-grid mode. In every other case
						// the row gets a preview icon, so in single-grid mode every row has
						// preview only.
						if (canEdit(obj) && showFilter) {
							// 可编辑状态
							if (showFilter) {
								text.append(
										"<span class=\"_2fitdDwA unukSyOk kdfont kdfont-bianji kd-hover-color click_class\" clickkey=\"viewInvoice\" title=\"")
										.append(ResManager.loadKDString("编辑", "FpzsMainService_13", "imc-rim-common", new Object[0]))
										.append("\"></span>");
							}
						} else {
							text.append(
									"<span class=\"_2fitdDwA unukSyOk kdfont kdfont-yanjing kd-hover-color click_class\" clickkey=\"viewInvoice\" title=\"")
									.append(ResManager.loadKDString("预览", "FpzsMainService_14", "imc-rim-common", new Object[0]))
									.append("\"></span>");
						}
					} else if ("status".equals(column.getField())) {
						// 提示
						String icons = null;
						// Error levels "0" and "1" show the fail icon and "2" shows the remind
						// icon. Any other level leaves the status cell empty.
						if ("0".equals(level) || "1".equals(level)) {
							icons = "icons/pc/state/fail_28_28.png";
						} else if ("2".equals(level)) {
							icons = "icons/pc/state/remind_28_28.png";
						}
						if (icons != null) {
							if (i > 4) {
								text.append("<a class=\"outTipsText topTip\">" + "<img class=\"tipIcon\" src=\"");
							} else {
								text.append("<a class=\"outTipsText bottomTip\">" + "<img class=\"tipIcon\" src=\"");
							}
							text.append(contextPath);
							text.append(icons).append("\"/><div class=\"tipsText\" style=\"display:block;\">");
							text.append(obj.getString("validateMessage_html"));
							text.append("</div></a>&nbsp;");
						} else {
							text.append("");
						}
					} else if ("invoice_info".equals(column.getField())) {
						// get invoice Image
						text.append(getImageKey(contextPath, obj.getString(column.getField())));
					} else if ("invoiceClass".equals(column.getField())) {
						Map<String, Object> mainMap = Maps.newHashMap();
						String serialNo = obj.getString("serialNo");
						// This cell runs one rim_invoice query per row, and only when the
						// invoice-label column is present.
						DynamicObject invoiceMulClassInfo = BusinessDataServiceHelper.loadSingle("rim_invoice", "id,mul_class,mul_class.name",
								new QFilter[] { new QFilter("serial_no", "=", serialNo) });
						InvoiceClassService.getInstance().initInvoiceClass(mainMap, invoiceMulClassInfo);
						Object invoiceClassName = mainMap.get("invoiceClassName");
						String className = "";
						if (invoiceClassName != null) {
							className = invoiceClassName.toString();
						}
						text.append(className);
					} else if ("currencyName".equals(column.getField())) {
						// Only type "30" and the oversea type show their own currency name; every
						// other type shows the RMB label.
						if ("30".equals(invoiceType) || InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().toString().equals(invoiceType)) {
							Object value = obj.get(column.getField());
							if (value == null) {
								text.append("");
							} else {
								text.append(value);
							}
						} else {
							// 非境外发票，都是人民币
							text.append("人民币");
						}
					} else {
						// Both amount columns are formatted with the class pattern. Any other
						// value is HTML-encoded before it goes into the cell.
						Object value = obj.get(column.getField());
						if (value == null) {
							text.append("");
						} else if ("totalTaxAmount".equals(column.getField()) || "totalAmount".equals(column.getField())) {
							text.append(BigDecimalUtil.format(BigDecimalUtil.transDecimal(value), FpzsMainService.format));
						} else {
							text.append(DynamicObjectUtil.htmlEncode(value));
						}

					}
					data.add(column.clone(text.toString()));
				}
				// Rows that isFilter rejects go to the error grid, and all other rows go to the
				// import grid.
				if (isFilter(obj)) {
					dataErrorList.add(data);
				} else {
					dataImportList.add(data);
				}
			}
		}
		String pageId = plugin.getView().getPageId();
		//子页面展示：将两个列表data数据整合一起展示
		if(!showFilter){
			dataImportList.addAll(dataErrorList);
			dataErrorList.clear();
		}
		CustomControl control = (CustomControl) plugin.getControl("customcontrol_import");
		JSONObject map = new JSONObject();
		map.put("clomuns", columnList);
		map.put("data", dataImportList);
		// Each grid gets its own tableId made from the pageId, so the two controls on one page do
		// not collide.
		map.put("tableId", pageId + "import");
		map.put("operate", "loadData");
		map.put("time", System.currentTimeMillis());
		control.setData(map);
		if (showFilter) {
			CustomControl control2 = (CustomControl) plugin.getControl("customcontrol_error");
			map = new JSONObject();
			map.put("clomuns", columnList);
			map.put("data", dataErrorList);
			map.put("tableId", pageId + "error");
			map.put("operate", "loadData");
			map.put("time", System.currentTimeMillis());
			control2.setData(map);
		}
	}

	/**
	 * Turns the comma-separated invoice_info tokens into img tags using the combo items' image
	 * keys. The first character of each image key is dropped before it is appended to the context
	 * path. Tokens that are not in the map, or whose item has no image key, are skipped. Null
	 * input gives an empty string.
	 */
	private static String getImageKey(String contextPath, String invoiceInfo) {
		if (invoiceInfo == null) {
			return "";
		}
		// The map is built only once. If metadata yields an empty map, that empty map is kept, so
		// getImageKey returns an empty string for every later call in the process.
		if (null == imgMap) {
			imgMap = getImgMap();
		}
		String[] items = invoiceInfo.split(",");
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			if (MapUtils.isEmpty(imgMap)) {
				continue;
			}
			ValueMapItem img = imgMap.get(item);
			if (img == null || StringUtils.isEmpty(img.getImageKey())) {
				continue;
			}
			sb.append("<img src=\"").append(contextPath).append(img.getImageKey().substring(1));
			sb.append("\" title=\"").append(img.getName()).append("\"/>&nbsp;");
		}
		return sb.toString();
	}

	/**
	 * Finds the invoice_info property of rim_invoice, casts it to a multi-select combo, and maps
	 * each item's value to the item. If the property is missing, it returns an empty map.
	 */
	private static Map<String, ValueMapItem> getImgMap() {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
		DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
		Map<String, ValueMapItem> map = new HashMap<>(mainPros.size());
		for (IDataEntityProperty property : mainPros) {
			if (property.getName().equals("invoice_info")) {
				MulComboProp prop = (MulComboProp) property;
				List<ValueMapItem> items = prop.getComboItems();
				for (ValueMapItem item : items) {
					map.put(item.getValue(), item);
				}
				return map;
			}
		}
		return new HashMap<>(1);
	}

	/**
	 * 判断发票是否归入不可导入的错误列表
	 *
	 * @param obj
	 */
	public static Boolean isFilter(JSONObject obj) {
		// A null invoice counts as filtered. Otherwise only errorLevel "0" sends the row to the
		// error grid.
		if (obj == null) {
			return Boolean.TRUE;
		} else {
			String level = (String) obj.get("errorLevel");
			return "0".equals(level);
		}
	}

	/**
	 * 判断发票是否可以编辑：单据状态不为空且不为1时不可编辑；需查验的发票查验状态为1时不可编辑
	 *
	 * @return
	 */
	public static Boolean canEdit(JSONObject invoiceJson) {
		String expenseStatus = invoiceJson.getString("expenseStatus");
		// Any expense status other than empty or "1" blocks editing, before the check status is
		// looked at.
		if (StringUtils.isNotEmpty(expenseStatus) && !"1".equals(expenseStatus)) {
			return Boolean.FALSE;
		}
		String invoiceType = invoiceJson.getString("invoiceType");
		String checkStatus = invoiceJson.getString("checkStatus");
		// The invoice type is stored as an AWS type code, so it is converted to the internal type
		// before needCheck is asked.
		Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
		if (InputInvoiceTypeEnum.needCheck(type) && "1".equals(checkStatus)) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Reads the page's cached invoice map. Parsing through LinkedHashMap keeps the cached key
	 * order, which is the upload order. When there is no cache entry, a new empty object is
	 * returned, so callers can add to it without a null check.
	 */
	public static JSONObject getInvoiceDataCache(String pageId) {
		String cache = CacheHelper.get(CACHE_INVOICE_DATA + pageId);
		if (StringUtils.isNotEmpty(cache)) {
			return new JSONObject((JSONObject.parseObject(cache, LinkedHashMap.class)));
		}
		return new JSONObject();
	}

	/**
	 * Pops a single queued batch and passes it back through cacheInvoiceList together with the
	 * page's cached custom parameters. Once that call gets the lock, it drains any other queued
	 * batches; if it fails again, the batch is queued again. Nothing happens when the queue is
	 * empty.
	 */
	public static void getListCache(String pageId) {
		String listCacheKey = "listsinvoice_" + pageId;
		// 获取list缓存的发票
		String rpop = CacheHelper.rpop(listCacheKey);
		if (StringUtils.isNotEmpty(rpop)) {
			JSONObject json = JSON.parseObject(rpop);
			JSONArray invoiceArray = json.getJSONArray("invoiceArray");
			JSONArray attachArray = json.getJSONArray("attachArray");
			Map<String, Object> customParam = FpzsMainService.getCustomParam(pageId);
			cacheInvoiceList(pageId, customParam, invoiceArray, attachArray);
		}
	}

	/**
	 * Removes the page's pending invoice list and its history lists, then starts an asynchronous
	 * CommonUtils.deleteCache(1000) job.
	 */
	public static void deleteListCache(String pageId) {
		CacheHelper.remove("listsinvoice_" + pageId);
		// 删除采集列表缓存
		CacheHelper.remove("listscaner_" + pageId);
		CacheHelper.remove("lists_his_invoice_" + pageId);
		// 删除list缓存
		CacheHelper.remove("lists_his_attach_" + pageId);
		ThreadPools.executeOnceIncludeRequestContext("AsyncFpzsDeleteListCache", () -> {
			CommonUtils.deleteCache(1000);
		});
	}

	public static void cacheCustomParam(AbstractFormPlugin plugin, String content) {
		// The content is stored as it is, with no parsing and none of the field mapping that the
		// other cacheCustomParam overloads do.
		plugin.getPageCache().put(FpzsMainService.CAHCE_CUSTOM_PARAM, content);
	}

	/**
	 * 缓存自定义参数并返回
	 *
	 * @param plugin
	 * @return
	 */
	public static JSONObject cacheCustomParam(AbstractFormPlugin plugin) {
		Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
		return cacheCustomParam(plugin, customParams);
	}

	/**
	 * Builds the page's custom parameters and stores them in the page cache under
	 * CAHCE_CUSTOM_PARAM. When an eventCode is present, the values come from the body that
	 * createEventCode stored. Otherwise they come from the show parameters. customFields from the
	 * sources are applied last, so they can overwrite any fixed key.
	 */
	public static JSONObject cacheCustomParam(AbstractFormPlugin plugin, Map<String, Object> customParams) {
		String jsonStr = SerializationUtils.toJsonString(customParams);
		logger.info("cacheCustomParam:" + jsonStr);
		JSONObject jsonObj = JSON.parseObject(jsonStr);
		String eventCode = jsonObj.getString("eventCode");
		RequestContext requestContext = RequestContext.get();
		if (StringUtils.isNotEmpty(eventCode)) {
			JSONObject json = new JSONObject();
			String body = CacheHelper.get("rim_event_code:" + eventCode);
			// The event code is unknown or has expired. An error notification is shown and an
			// empty object is returned, and nothing is written to the page cache.
			if (body == null) {
				plugin.getView().showErrorNotification(
						ResManager.loadKDString("eventCode已失效", "FpzsMainService_15", "imc-rim-common", new Object[0]));
				return json;
			}
			JSONObject bodyJson = JSON.parseObject(body);
			String resource = bodyJson.getString("resource");
			json.put("resource", resource);
			String sourceSys = bodyJson.getString("sourceSys");
			// The source system is taken from sourceSys, then from resource, and then falls back
			// to FPZS_SOURCESYS.
			if (StringUtils.isEmpty(sourceSys)) {
				sourceSys = resource;
			}
			if (StringUtils.isEmpty(sourceSys)) {
				sourceSys = FpzsMainService.FPZS_SOURCESYS;
			}
			json.put("sourceSys", sourceSys);
			json.put("billType", bodyJson.getString("billType"));
			json.put("billNo", bodyJson.getString("billNo"));
			json.put("billId", bodyJson.getString("billId"));
			if (StringUtils.isNotEmpty(bodyJson.getString("multiTenant"))) {
				json.put("multiTenant", bodyJson.getString("multiTenant"));
			}
			String pushType = bodyJson.getString("pushType");
			// When the event body does not name a push type, it defaults to "socket".
			if (StringUtils.isEmpty(pushType)) {
				pushType = "socket";
			}
			json.put("pushType", pushType);
			json.put("showBillData", bodyJson.getString("showBillData"));
			json.put("linkKey", bodyJson.getString("linkKey"));
			json.put("closedCallBackUrl", bodyJson.getString("closedCallBackUrl"));
			json.put("openType", bodyJson.getString("openType"));
			// In the event path, indexPageId comes from linkKey and entityId comes from billType.
			json.put("indexPageId", bodyJson.getString("linkKey"));
			json.put("entityId", bodyJson.getString("billType"));
			json.put("viewPage", "");
			json.put("billTaxNo", bodyJson.getString("billTaxNo"));
			// 填充扫码用户
			json.put("rim_user", bodyJson.get("rim_user"));
			json.put("openId", bodyJson.getString("openId"));
			json.put(InvoiceSaveConstant.OPERATE_USER_ID, bodyJson.getString(InvoiceSaveConstant.OPERATE_USER_ID));
			// An org id below 1 is replaced by the request's current org id.
			Long orgId = BigDecimalUtil.transDecimal(bodyJson.get("orgId")).longValue();
			if (orgId < 1) {
				orgId = RequestContext.get().getOrgId();
			}
			json.put("taxNo", TenantUtils.getTaxNoByOrgId(orgId));
			json.put("orgId", orgId);
			json.put("org_id", orgId);
			if (StringUtils.isNotEmpty(bodyJson.getString("baseUrl"))) {
				json.put("baseurl", bodyJson.getString("baseUrl"));
			}
			VerifyService.convertBuyerInfo(bodyJson, json);
			VerifyService.convertSalerInfo(bodyJson, json);
			// Show-parameter customFields are applied first and event-body customFields second, so
			// the body wins when both have the same key.
			addCustomFields(jsonObj, json);
			addCustomFields(bodyJson, json);
			logger.info("cacheCustomParam:" + json);
			InvoiceLog.insertExpenseLog(ResManager.loadKDString("外部系统接入发票助手", "FpzsMainService_16", "imc-rim-common", new Object[0]),
					json.getString("billId"), json.getString("billNo"), json.toJSONString());
			plugin.getPageCache().put(FpzsMainService.CAHCE_CUSTOM_PARAM, json.toJSONString());
			return json;
		} else {
			JSONObject json = new JSONObject();
			// 自定义参数
			String resource = jsonObj.getString("resource");
			json.put("billType", jsonObj.getString("billType"));
			json.put("billNo", jsonObj.getString("billNo"));
			json.put("billId", jsonObj.getString("billId"));
			json.put("closedCallBackUrl", jsonObj.getString("closedCallBackUrl"));
			json.put("openType", jsonObj.getString("openType"));
			json.put("entityId", jsonObj.getString("entityId"));
			json.put("viewPage", jsonObj.getString("viewPage"));
			json.put("linkKey", jsonObj.getString("linkKey"));
			json.put("showBillData", jsonObj.getString("showBillData"));
			json.put("resource", resource);
			String userDelete = jsonObj.getString("delete");
			// The delete marker is copied only when it equals "2".
			if ("2".equals(userDelete)) {
				json.put("delete", "2");
			}
			String sourceSys = jsonObj.getString("sourceSys");
			if (StringUtils.isEmpty(sourceSys)) {
				json.put("sourceSys", FpzsMainService.FPZS_SOURCESYS);
			} else {
				json.put("sourceSys", jsonObj.getString("sourceSys"));
			}

			String invoiceBox = jsonObj.getString("invoiceBox");
			if (StringUtils.isEmpty(sourceSys)) {
				json.put("invoiceBox", invoiceBox);
			}
			// 处理多组织
			Long orgId = BigDecimalUtil.transDecimal(jsonObj.get("orgId")).longValue();
			if (orgId < 1) {
				orgId = RequestContext.get().getOrgId();
			}
			json.put("orgId", orgId);
			json.put("org_id", orgId);
			// Only the expense PC and mobile resources pass their user fields through; every other
			// source gets rim_user 0.
			if ("expense_mobile".equals(resource) || "expense_pc".equals(resource)) {
				// 费控PC和移动端过来的发票
				json.put("rim_user", jsonObj.get("rim_user"));
				json.put("bill_user", jsonObj.getString("bill_user"));
				json.put("reimburser", jsonObj.get("reimburser"));
				json.put("reimburserName", jsonObj.get("reimburserName"));
			} else {
				json.put("rim_user", Long.valueOf(0));
			}
			// The openId is the MD5 hex of the tenant id and user id joined as text.
			json.put("openId", MD5.md5Hex(requestContext.getTenantId() + requestContext.getUserId()));
			JSONArray companyInfo = jsonObj.getJSONArray("companyInfo");
			json.put("companyInfo", companyInfo);
			String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
			// When companyInfo is supplied, it provides the buyer data. Otherwise, if isOperation
			// is set, the buyer tax number and name come from the org's invoice configuration.
			if (companyInfo != null) {
				VerifyService.convertBuyerInfo(jsonObj, json);
			} else {
				boolean isOperation = jsonObj.getBooleanValue("isOperation");
				if (isOperation) {
					JSONObject InvoiceConfig = InvoiceConfigUtils.getInvoiceConfig(orgId);
					if (InvoiceConfig != null) {
						json.put("buyer_tax_no", InvoiceConfig.get("buyer_tax_no"));
						json.put("buyer_name", InvoiceConfig.get("buyer_name"));
					}
				}
			}
			VerifyService.convertSalerInfo(jsonObj, json);
			json.put("taxNo", taxNo);
			String fpzsPageId = jsonObj.getString("fpzsPageId");
			// Without an explicit fpzsPageId, the current page becomes the index page.
			if (StringUtils.isEmpty(fpzsPageId)) {
				json.put("indexPageId", plugin.getView().getPageId());
			} else {
				json.put("indexPageId", fpzsPageId);
			}
			addCustomFields(jsonObj, json);
			logger.info("cacheCustomParam:" + json);
			logger.info("移动端首页pageId：{}", plugin.getView().getPageId());
			InvoiceLog.insertExpenseLog(ResManager.loadKDString("进入发票助手", "FpzsMainService_17", "imc-rim-common", new Object[0]),
					json.getString("billId"), json.getString("billNo"), json.toJSONString());
			plugin.getPageCache().put(FpzsMainService.CAHCE_CUSTOM_PARAM, json.toJSONString());
			return json;
		}
	}

	/**
	 * Copies a nested customFields object into the target map. Any exception while reading it is
	 * ignored, and the target keeps whatever it already had.
	 */
	private static void addCustomFields(JSONObject json, JSONObject returnJson) {
		try {
			JSONObject customFields = json.getJSONObject("customFields");
			if (customFields != null) {
				returnJson.putAll(customFields);
			}
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * 获取自定义参数
	 *
	 * @param plugin
	 * @return
	 */
	public static Map<String, Object> getCustomParam(AbstractFormPlugin plugin) {
		return getCustomParam(plugin.getView().getPageId());
	}

	/**
	 * Reads the parameters that cacheCustomParam stored for this page. If none are stored, it
	 * returns an empty mutable map.
	 */
	public static Map<String, Object> getCustomParam(String pageId) {
		IPageCache pageCache = new PageCache(pageId);
		String cache = (String) pageCache.get(CAHCE_CUSTOM_PARAM);
		if (StringUtils.isNotEmpty(cache)) {
			return JSON.parseObject(cache);
		}
		return new HashMap<>(16);
	}

	/**
	 * 返回发票新建提交的业务参数
	 */
	public static JSONObject getBusinessParam(String pageId, String collectType) {
		JSONObject businessParam = new JSONObject();
		logger.info("移动端首页pageId2：" + pageId);
		PageCache cache = new PageCache(pageId);
		String jsonStr = (String) new PageCache(pageId).get(FpzsMainService.CAHCE_CUSTOM_PARAM);
		String tabSelect = cache.get("tabSelect");
		// collect_type is always set. The other keys are filled only when the page has cached
		// custom parameters.
		businessParam.put("collect_type", collectType);
		// 正常缓存有数据，在进行下面的流程
		if (!StringUtils.isEmpty(jsonStr)) {
			JSONObject paramObj = JSON.parseObject(jsonStr);
			String sourceSys = paramObj.getString("sourceSys");
			businessParam.put("org_id", paramObj.get("orgId"));
			businessParam.put("tax_no", paramObj.get("taxNo"));
			Object rim_user = paramObj.get("rim_user");
			// A missing rim_user becomes 0, which matches getRimUser's default.
			if (rim_user != null) {
				businessParam.put("rim_user", rim_user);
			} else {
				businessParam.put("rim_user", Long.valueOf(0));
			}
			String userDelete = paramObj.getString("delete");
			if ("2".equals(userDelete)) {
				businessParam.put("delete", "2");
			}
			// resource is filled from sourceSys when that is present, and from resource otherwise.
			if (!StringUtils.isEmpty(sourceSys)) {
				businessParam.put("resource", sourceSys);
			} else {
				businessParam.put("resource", paramObj.getString("resource"));
			}
			// When the oversea tab is selected, recognition type "2" is requested.
			if ("tab_oversea".equals(tabSelect)) {
				businessParam.put("recogType", "2");
			}
			businessParam.put(InvoiceSaveConstant.OPERATE_USER_ID, paramObj.getString(InvoiceSaveConstant.OPERATE_USER_ID));
		}
		logger.info("发票助手业务参数：" + businessParam);
		return businessParam;
	}

	/**
	 * 获取pc端或者移动端操作配置的数据map
	 *
	 * @param billType
	 * @param configKey
	 * @param orgId
	 * @return
	 */
	public static JSONObject getOperateConfigMap(String billType, String configKey, Long orgId) {
		JSONObject configMap = new JSONObject();
		// Without a bill type, the defaults are returned with every operation set to "1", which
		// means shown without a permission check.
		if (StringUtils.isEmpty(billType)) {
			return defaultOperateConfig(configKey, "1");
		}
		DynamicObject fpzsConfigObj = getConfigObj(billType, orgId);
		if (fpzsConfigObj != null) {
			String pcConfigStr = fpzsConfigObj.getString(configKey);
			if (StringUtils.isNotEmpty(pcConfigStr)) {
				configMap = JSONObject.parseObject(pcConfigStr);
				// Configurations whose "cv" value is below 1 have the company invoice collection
				// turned off, and only for pur_invoice.
				int cv = BigDecimalUtil.transDecimal(configMap.get("cv")).intValue();
				if (cv < 1) {
					if ("pur_invoice".equals(billType)) {
						configMap.put("operate_company_invoice", "0");
					}
				}
			}
		} else {
			// 无配置
			configMap = defaultOperateConfig(configKey, "1");
		}
		return configMap;
	}

	/**
	 * 按单据类型和组织获取匹配度最高的发票助手配置
	 *
	 * @param billType
	 * @param orgId
	 */
	public static DynamicObject getConfigObj(String billType, Long orgId) {
		// A null or non-positive org id is replaced by the request's current org id.
		if (orgId == null || orgId <= 0) {
			orgId = RequestContext.get().getOrgId();
		}
		QFilter fpzsConfigFilter = new QFilter("status", "=", "1");
		// Only enabled records are loaded that either apply to all orgs or list this org.
		QFilter scopeFilter = new QFilter("scope", "=", true).or("rim_fpzs_config_org.org", "=", orgId);
		String fields = PropertieUtil.getAllPropertiesSplitByComma("rim_fpzs_config", true);
		DynamicObject config = null;
		DynamicObject[] fpzsConfigObjs = BusinessDataServiceHelper.load("rim_fpzs_config", fields,
				new QFilter[] { fpzsConfigFilter, scopeFilter }, "modifydate desc");
		if (!ObjectUtils.isEmpty(fpzsConfigObjs)) {
			// Starting at 0 means any loaded record can be chosen, since getLevel returns at least
			// 1.
			Integer level = 0;
			for (DynamicObject obj : fpzsConfigObjs) {
				Integer templevel = getLevel(obj, billType, orgId);
				if (templevel > level) {
					config = obj;
					level = templevel;
				}
			}
		}
		if (config != null) {
			logger.info("配置id:{},number:{},billType:{},org:{}", config.get("id"), config.get("schema_number"), billType, orgId);
		}
		return config;
	}

	/**
	 * Scores how well a configuration matches a bill type and org. Records that list the org score
	 * 20 to 25. All-org records score 10 to 15. Other records score 1, or 8 when the bill type
	 * matches. Within the first two groups, a matched bill type adds 5, suitable_bill_types "1"
	 * adds 4, an empty bill list adds 3, and anything else adds 0. For example, an all-org record
	 * listing "X" scores 15 for bill type "X", and an org record with no bill list scores 23 and
	 * wins over it.
	 */
	private static Integer getLevel(DynamicObject object, String paramBillType, Long paramOrg) {
		boolean scope = object.getBoolean("scope");
		String suitableBillTypes = object.getString("suitable_bill_types");
		DynamicObjectCollection billTypes = object.getDynamicObjectCollection("rim_fpzs_config_entry");
		DynamicObjectCollection orgs = object.getDynamicObjectCollection("rim_fpzs_config_org");
		Set<Long> orgSet = orgs.stream().map(s -> DynamicObjectUtil.getDynamicObjectLongValue(s.get("org"))).collect(Collectors.toSet());
		Set<String> billTypeSet = billTypes.stream().map(s -> s.getString("bill_number")).collect(Collectors.toSet());
		if (scope) {
			if (CollectionUtils.isEmpty(billTypeSet)) {
				// 所有单据+所有组织
				return 13;
			}
			if (StringUtils.isNotEmpty(paramBillType) && billTypeSet.contains(paramBillType)) {
				// 匹配单据+所有组织
				return 15;
			}
			if ("1".equals(suitableBillTypes)) {
				return 14;
			}
			return 10;
		} else {
			if (orgSet.contains(paramOrg)) {
				if (CollectionUtils.isEmpty(billTypeSet)) {
					// 所有单据+组织
					return 23;
				}
				if (StringUtils.isNotEmpty(paramBillType) && billTypeSet.contains(paramBillType)) {
					// 匹配单据+组织
					return 25;
				}
				if ("1".equals(suitableBillTypes)) {
					return 24;
				}
				return 20;
			} else {
				if (billTypeSet.contains(paramBillType)) {
					// 指定单据
					return 8;
				}
				return 1;
			}
		}
	}

	/**
	 * Decides whether a tab is visible and rebuilds that tab's operation button rows. Visibility
	 * is checked against the configuration and then against the user's permissions. The method
	 * returns false when the tab itself is hidden or when no operation on it is allowed. An empty
	 * tab name throws.
	 */
	public static Boolean showOperateFpzs(AbstractFormPlugin formPlugin, String billType, String tab, Long orgId) {
		if (StringUtils.isEmpty(tab)) {
			throw new KDBizException(ResManager.loadKDString("FpzsMainService-showOperateFpzs不能传入空的tab页签名",
					"FpzsMainService_18", "imc-rim-common", new Object[0]));
		}
		JSONObject pcConfigMap = getOperateConfigMap(billType, "pc_config_tag", orgId);
		// 权限控制，相关的按钮显示隐藏
		IFormView view = formPlugin.getView();
		IDataModel model = view.getModel();
		String operateSuffix = "";
		String[] defaultOperate = new String[0];
		Boolean showTab = Boolean.TRUE;
		String entityId = view.getEntityId();
		// The tab suffix picks the default operations, the entry suffix and the tab-level
		// configuration key. The tab-level permission is checked only when a bill type is given,
		// except for the contract tab, which is always checked.
		if (tab.endsWith("invoice")) {
			defaultOperate = FpzsConstant.default_operate;
			String invoiceShowType = (String) pcConfigMap.get("pc_invoice");
			if (StringUtils.isNotEmpty(billType)) {
				showTab = getPermissionResult(invoiceShowType, "2V028XVEL=BE", entityId);
			}
		} else if (tab.endsWith("attach")) {
			defaultOperate = FpzsConstant.default_attach_operate;
			operateSuffix = "_attach";
			String invoiceShowType = (String) pcConfigMap.get("pc_attach");
			if (StringUtils.isNotEmpty(billType)) {
				showTab = getPermissionResult(invoiceShowType, "2V02Q0K5CRVZ", entityId);
			}
		} else if (tab.endsWith("oversea")) {
			defaultOperate = FpzsConstant.default_oversea_operate;
			String invoiceShowType = (String) pcConfigMap.get("pc_oversea");
			if (StringUtils.isNotEmpty(billType)) {
				showTab = getPermissionResult(invoiceShowType, "2V023RWTG3GO", entityId);
			}
		} else if (tab.endsWith("contract")) {
			defaultOperate = FpzsConstant.default_contract_operate;
			operateSuffix = "_contract";
			String invoiceShowType = (String) pcConfigMap.get("pc_contract");
			// 合同标签-默认是可以显示的，根据权限来判断是否真的有权限
			showTab = getPermissionResult(invoiceShowType, "2V02J5HYVQMX", entityId);
		}
		if (!showTab) {
			return showTab;
		}
		// 清空操作列表，重新添加
		model.deleteEntryData(OPERATE_ENTRY + operateSuffix);
		DynamicObjectCollection entryEntity = model.getEntryEntity(OPERATE_ENTRY1);
		if (entryEntity != null) {
			model.deleteEntryData(OPERATE_ENTRY1);
		}
		int tabCount = 0;
		for (String name : defaultOperate) {
			// An operation with no configured value gets show type "2", so its own permission item
			// decides whether it appears.
			String showType = getShowType(pcConfigMap, name);
			String permItem = (String) FpzsConstant.createPermMap().get(name);
			Boolean showCurrentItem = getPermissionResult(showType, permItem, entityId);
			if (!showCurrentItem) {
				// 记录下无上传附件权限
				if ("operate_attach_upload".equals(name)) {
					// This flag is what updateInvoiceGrid reads to hide the per-row upload icon.
					formPlugin.getPageCache().put("showAttachUpload", "false");
				}
			} else {
				if ("operate_upload".equals(name) || "pc_oversea_file_upload".equals(name)) {
					CustomControl uploadControl = (CustomControl) formPlugin.getControl("custom_upload");
					String title = "";
					if ("operate_upload".equals(name)) {
						title = FpzsConstant.getOperateTip(
								ResManager.loadKDString("从电脑本地选择发票（增值税电子/纸质发票、火车汽车飞机票、定额发票等）上传，支持文件格式PDF、OFD、图片、EXCEL",
										"FpzsMainService_19", "imc-rim-common", new Object[0]),
								"operate_upload");
					} else {
						title = FpzsConstant.getOperateTip(ResManager.loadKDString("选取本地文件，支持上传图片、PDF格式的发票",
								"FpzsConstant_19", "imc-rim-common", new Object[0]), "pc_oversea_file_upload");
					}
					// The upload control enables Excel import only when operate_excel_import is
					// "1". When it is "0", the download button above the import area is hidden as
					// well.
					String excelImportType = getShowType(pcConfigMap, "operate_excel_import");
					ScannerService.initUpload(uploadControl, "1".equals(excelImportType), title, name);
					// 隐藏导入区域上方的下载按钮
					if ("0".equals(excelImportType)) {
						formPlugin.getView().setVisible(Boolean.FALSE, "excel_download");
					}
				}
				showOperateInfo(view, name, operateSuffix);
				tabCount++;
			}
		}
		// 该页签一个操作也没权限，则整个页签不显示
		if (tabCount == 0) {
			return Boolean.FALSE;
		}
		return showTab;
	}

	/**
	 * Show type "1" always shows the item. Type "2" or an empty type asks the permission service
	 * for the current user and org in the "rim" app, and a positive result shows the item. Any
	 * other value, such as "0", hides it.
	 */
	public static Boolean getPermissionResult(String configShowType, String permItem, String formId) {
		RequestContext request = RequestContext.get();
		if ("1".equals(configShowType)) {
			// 配置显示，不考虑权限问题
			return Boolean.TRUE;
		} else if ("2".equals(configShowType) || StringUtils.isEmpty(configShowType)) {
			// 可选（默认），根据权限来判断是否真的有权限
			int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()), request.getOrgId(), "rim",
					formId, permItem);
			if (checkPerm <= 0) {
				return Boolean.FALSE;
			} else {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * 在单据页面动态创建"操作"的按钮
	 *
	 * @param view
	 * @param operateType
	 * @param operateSuffix
	 */
	private static void showOperateInfo(IFormView view, String operateType, String operateSuffix) {
		IDataModel model = view.getModel();
		ClientViewProxy client = (ClientViewProxy) view.getService(IClientViewProxy.class);
		int index = 0;
		// 填充实体
		String opreateName = FpzsConstant.getOperateName(operateType);
		Map<String, Object> pmap = new HashMap<>(2);

		Map<String, String> iconMap = FpzsConstant.createIconMap();
		Map<String, Object> operateIconPropMap = new HashMap<>(2);
		operateIconPropMap.put("bgik", iconMap.get(operateType));

		Map<String, Object> operateHoverPropMap = new HashMap<>(4);
		String operateIconKey = "operate_icon";
		String operateTypeKey = "operate_type_name";
		String methodKey = OPERATE_ENTRY + operateSuffix;
		// Operations whose name contains "oversea" go to the second entry, and their field keys
		// end in "1". For example, pc_oversea_file_upload with no suffix writes operate_type1 in
		// operate_entry1 and sets operate_icon1.
		if (operateType.contains("oversea")) {
			operateIconKey = "operate_icon1";
			operateTypeKey = "operate_type_name1";
			methodKey = OPERATE_ENTRY1 + operateSuffix;
			index = model.createNewEntryRow(OPERATE_ENTRY1 + operateSuffix);
			model.setValue(OPERATE_TYPE + "1" + operateSuffix, operateType, index);
		} else {
			index = model.createNewEntryRow(OPERATE_ENTRY + operateSuffix);
			model.setValue(OPERATE_TYPE + operateSuffix, operateType, index);
		}
		String tip = FpzsConstant.getOperateTips(operateType);
		Map<String, Object> tips = new HashMap<>(2);
		tips.put("type", "text");
		tips.put("content", new LocaleString(tip));
		operateHoverPropMap.put("tips", tips);
		operateHoverPropMap.put("text", opreateName);
		// 动态构造value值
		pmap.put(operateIconKey + operateSuffix, operateIconPropMap);
		pmap.put(operateTypeKey + operateSuffix, operateHoverPropMap);
		// The new row index and the per-field property map go to the client, which gives the row
		// its icon and its hover text with tips.
		client.invokeControlMethod(methodKey, "setCustomProperties", new Object[] { index, pmap });
	}

	/**
	 * 返回默认的配置
	 *
	 * @return
	 */
	public static JSONObject defaultOperateConfig(String configKey, String showType) {
		// An empty config key, or one containing "pc", builds the PC defaults; any other key
		// builds the mobile defaults.
		if (StringUtils.isEmpty(configKey) || configKey.contains("pc")) {
			JSONObject pcConfig = new JSONObject();
			for (int i = 0; i < FpzsConstant.default_operate.length; i++) {
				pcConfig.put(FpzsConstant.default_operate[i], showType);
			}
			pcConfig.put("operate_excel_import", showType);
			for (int i = 0; i < FpzsConstant.default_attach_operate.length; i++) {
				pcConfig.put(FpzsConstant.default_attach_operate[i], showType);
			}
			// 采集配置默认关闭
			pcConfig.put("operate_company_invoice", "0");
			pcConfig.put("operate_person_invoice", "0");
			pcConfig.put("pc_oversea_company", "0");
			pcConfig.put("pc_invoice", "1");
			pcConfig.put("pc_oversea", "0");
			pcConfig.put("pc_contract", "1");
			pcConfig.put("pc_attach", "1");
			return pcConfig;
		}
		JSONObject mobileConfig = new JSONObject();
		for (int i = 0; i < FpzsConstant.default_mob_invoice_operate.length; i++) {
			mobileConfig.put(FpzsConstant.default_mob_invoice_operate[i], showType);
		}
		for (int i = 0; i < FpzsConstant.default_mob_attach_operate.length; i++) {
			mobileConfig.put(FpzsConstant.default_mob_attach_operate[i], showType);
		}
		mobileConfig.put("mob_invoice_pocket", showType);
		mobileConfig.put("mob_attach_pocket", showType);
		mobileConfig.put("mobile_invoice", "1");
		mobileConfig.put("mobile_attach", "1");
		mobileConfig.put("mobile_oversea", "1");
		// 移动端
		return mobileConfig;
	}

	/**
	 * Returns "2" when the map is null or the value is missing or empty. getPermissionResult
	 * treats "2" as "decide by permission".
	 */
	private static String getShowType(Map<String, Object> typeObject, String type) {
		if (typeObject == null) {
			return "2";
		}
		String show = (String) typeObject.get(type);
		if (StringUtils.isEmpty(show)) {
			return "2";
		}
		return show;
	}

	public static void setInvoiceDataCache(String pageId, String data) {
		// Stored with an expiry argument of 60 * 60, which is 3600.
		CacheHelper.put(CACHE_INVOICE_DATA + pageId, data, 60 * 60);
	}

	public static void setAttachDataCache(String pageId, String data) {
		CacheHelper.put(CACHE_ATTACH_DATA + pageId, data, 60 * 60);
	}

	public static JSONArray getAttachDataCache(String pageId) {
		String cache = CacheHelper.get(CACHE_ATTACH_DATA + pageId);
		if (StringUtils.isNotEmpty(cache)) {
			return JSONArray.parseArray(cache);
		}
		return new JSONArray();
	}

	public static void removeAttachDataCache(String pageId) {
		CacheHelper.remove(CACHE_ATTACH_DATA + pageId);
	}

	/**
	 * Adds incoming attachments to the page's attachment cache, skipping ids that are already
	 * cached. For example, cached ids 1 and 2 plus incoming 2 and 3 give 1, 2, 3. Duplicates
	 * inside the incoming array are not removed. When the cache is empty, the incoming array is
	 * stored as it is.
	 */
	private static void cacheAttach(String pageId, JSONArray attachArray) {
		JSONArray result = new JSONArray();
		JSONArray attachDataCache = getAttachDataCache(pageId);
		List<Long> existIds = Lists.newArrayList();
		if (!attachDataCache.isEmpty()) {
			for (int k = 0; k < attachDataCache.size(); k++) {
				JSONObject attachCacheInfo = attachDataCache.getJSONObject(k);
				Long attachCacheId = attachCacheInfo.getLong("id");
				if (!existIds.contains(attachCacheId)) {
					existIds.add(attachCacheId);
				}
			}
			for (int i = 0; i < attachArray.size(); i++) {
				JSONObject attachInfo = attachArray.getJSONObject(i);
				Long attachId = attachInfo.getLong("id");
				if (!existIds.contains(attachId)) {
					result.add(attachInfo);
				}
			}
			attachDataCache.addAll(result);
			setAttachDataCache(pageId, attachDataCache.toJSONString());
		} else {
			setAttachDataCache(pageId, SerializationUtils.toJsonString(attachArray));
		}
	}

	/**
	 * Caches attachments while holding a per-page lock, with up to 30 attempts of tryLock(500). If
	 * the lock is never obtained, the attachments are not cached and, unlike in cacheInvoiceList,
	 * nothing is queued.
	 */
	public static void cacheAttachList(String pageId, String attachArrayStr) {
		try (DLock lock = DLock.create("cacheAttach" + pageId,
				ResManager.loadKDString("刷新卡片锁", "FpzsMainService_0", "imc-rim-common", new Object[0]))) {
			int times = 0;
			int maxTimes = 30;
			while (times < maxTimes) {
				times++;
				if (lock.tryLock(500)) {
					// Raising the counter past maxTimes ends the loop after this single successful
					// pass.
					times = 200;
					try {
						JSONArray attachArray = JSON.parseArray(attachArrayStr);
						cacheAttach(pageId, attachArray);
						logger.info("发票助手缓存附件信息:{}", attachArrayStr);
					} finally {
						lock.unlock();
					}
				}
			}
		}
	}

	public AbstractFormPlugin getPlugin() {
		return plugin;
	}

	public void setPlugin(AbstractFormPlugin plugin) {
		this.plugin = plugin;
	}

	public static Map<String, Object> getViewCustomParam(AbstractFormPlugin plugin) {
		return getViewCustomParam(plugin.getView().getPageId());
	}

	/**
	 * Reads the view parameters that cacheViewCustomParam stored for this page. If none are
	 * stored, it returns an empty mutable map.
	 */
	public static Map<String, Object> getViewCustomParam(String pageId) {
		IPageCache pageCache = new PageCache(pageId);
		String cache = pageCache.get(CAHCE_VIEW_CUSTOM_PARAM);
		if (StringUtils.isNotEmpty(cache)) {
			return JSON.parseObject(cache);
		}
		return new HashMap<>(16);
	}

	/**
	 * 缓存查看发票的自定义参数并返回
	 *
	 * @param plugin
	 * @return
	 */
	public static JSONObject cacheViewCustomParam(AbstractFormPlugin plugin) {
		Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
		JSONObject viewCustomParam = getViewCustomParam(customParams);
		plugin.getPageCache().put(CAHCE_VIEW_CUSTOM_PARAM, viewCustomParam.toJSONString());
		return viewCustomParam;
	}

	/**
	 * Builds the view-invoice parameters, either from an event-code body or from the show
	 * parameters. An unknown or expired event code returns an empty object and shows no
	 * notification. In both paths, relevanceExpenseId is read from the show parameters: comma text
	 * such as "a,b" becomes the list [a, b], a JSONArray is kept as it is, and any other type is
	 * ignored.
	 */
	public static JSONObject getViewCustomParam(Map<String, Object> customParams) {
		String jsonStr = SerializationUtils.toJsonString(customParams);
		JSONObject jsonObj = JSONObject.parseObject(jsonStr);
		String eventCode = jsonObj.getString("eventCode");
		JSONObject json = new JSONObject();
		if (StringUtils.isNotEmpty(eventCode)) {
			String body = CacheHelper.get("rim_event_code:" + eventCode);
			if (body == null) {
				return json;
			}
			JSONObject bodyJson = JSONObject.parseObject(body);
			json.put("resource", bodyJson.getString("resource"));
			json.put("billType", bodyJson.getString("billType"));
			json.put("billNo", bodyJson.getString("billNo"));
			json.put("billId", bodyJson.getString("billId"));
			json.put("pushType", bodyJson.getString("pushType"));
			json.put("linkKey", bodyJson.getString("linkKey"));
			json.put("entityId", bodyJson.getString("billType"));
			json.put("viewPage", bodyJson.getString("viewPage"));
			json.put("billTaxNo", bodyJson.getString("billTaxNo"));
			json.put("closedCallBackUrl", bodyJson.getString("closedCallBackUrl"));
			json.put("openType", bodyJson.getString("openType"));
			JSONArray serialNos = bodyJson.getJSONArray("serialNos");
			// When serialNos is absent, serialList is used instead.
			if (serialNos == null) {
				serialNos = bodyJson.getJSONArray("serialList");
			}
			json.put("serialNos", serialNos);

			Object relevanceExpenseId = jsonObj.get("relevanceExpenseId");
			if (relevanceExpenseId instanceof String) {
				String[] relevanceExpenseIdArr = ((String) relevanceExpenseId).split(",");
				json.put("relevanceExpenseId", Arrays.stream(relevanceExpenseIdArr).collect(Collectors.toList()));
			} else if (relevanceExpenseId instanceof JSONArray) {
				json.put("relevanceExpenseId", relevanceExpenseId);
			}

			// 处理多组织
			Long orgId = BigDecimalUtil.transDecimal(bodyJson.get("orgId")).longValue();
			if (orgId < 1) {
				orgId = RequestContext.get().getOrgId();
			}
			json.put("orgId", orgId);
			json.put("org_id", orgId);
			VerifyService.convertBuyerInfo(bodyJson, json);
			VerifyService.convertSalerInfo(bodyJson, json);
		} else {
			json.put("billType", jsonObj.getString("billType"));
			json.put("billNo", jsonObj.getString("billNo"));
			json.put("billId", jsonObj.getString("billId"));
			json.put("closedCallBackUrl", jsonObj.getString("closedCallBackUrl"));
			json.put("openType", jsonObj.getString("openType"));
			// When billId is empty, it is filled from expenseId.
			if (StringUtils.isEmpty(jsonObj.getString("billId"))) {
				json.put("billId", jsonObj.getString("expenseId"));
			}
			json.put("entityId", jsonObj.getString("entityId"));
			json.put("viewPage", jsonObj.getString("viewPage"));
			// 处理多组织
			Long orgId = BigDecimalUtil.transDecimal(jsonObj.get("orgId")).longValue();
			if (orgId < 1) {
				orgId = RequestContext.get().getOrgId();
			}
			json.put("orgId", orgId);
			json.put("org_id", orgId);

			// 处理发票序列号
			JSONArray serialNos = jsonObj.getJSONArray("serialNos");
			if (serialNos == null) {
				serialNos = jsonObj.getJSONArray("serialList");
			}
			json.put("serialNos", serialNos);

			Object relevanceExpenseId = jsonObj.get("relevanceExpenseId");
			if (relevanceExpenseId instanceof String) {
				String[] relevanceExpenseIdArr = ((String) relevanceExpenseId).split(",");
				json.put("relevanceExpenseId", Arrays.stream(relevanceExpenseIdArr).collect(Collectors.toList()));
			} else if (relevanceExpenseId instanceof JSONArray) {
				json.put("relevanceExpenseId", relevanceExpenseId);
			}
			VerifyService.convertBuyerInfo(jsonObj, json);
			VerifyService.convertSalerInfo(jsonObj, json);
		}
		logger.info("查看发票参数:{}", json);
		return json;
	}

	/**
	 * 返回扫码用户
	 *
	 * @param param
	 * @return
	 */
	public static Long getRimUser(Map<String, Object> param) {
		// A null map, or a missing rim_user, gives 0.
		if (param == null) {
			return 0L;
		}
		Object rimUser = param.get("rim_user");
		if (rimUser != null) {
			return BigDecimalUtil.transDecimal(rimUser).longValue();
		}
		return 0L;
	}

	/**
	 * Resolves the calling user and org, adds them to the given JSON, and stores it in the cache
	 * under a random event code with an expiry of 60 * 60 * 2, which is 7200. The returned code is
	 * what cacheCustomParam and getViewCustomParam later look up.
	 */
	public static String createEventCode(JSONObject json) {
		RequestContext context = RequestContext.get();
		json.put("UserName", context.getUserName());
		String extenduserId = json.getString("userId");
		String userType = json.getString("userType");
		String resource = json.getString("resource");
		Pair<String, String> userInfo = getUser(extenduserId, userType);
		Long rimUser = 0L;
		String openId = null;
		String userId = null;
		// When the external user cannot be matched to a system user, the openId is built from the
		// tenant, resource and external id, and a third-party rim user is created only if an
		// external id was given. The current user then becomes the operator.
		if (userInfo == null) {
			openId = MD5.md5Hex(context.getTenantId() + resource + extenduserId);
			if (!StringUtils.isEmpty(extenduserId)) {
				rimUser = RimUserService.createRimUser(extenduserId, resource, "third", openId, "");
			}
			userId = context.getUserId();
		} else {
			// A matched system user becomes the operator, and that user's name replaces UserName.
			userId = userInfo.getLeft();
			json.put("UserName", userInfo.getRight());
			openId = MD5.md5Hex(context.getTenantId() + userId);
		}
		json.put("rim_user", rimUser);
		json.put("openId", openId);
		json.put(InvoiceSaveConstant.OPERATE_USER_ID, userId);
		String thirdOrg = json.getString("thirdOrg");
		// The org is resolved from the third-party org number first, then from the org number or
		// bill tax number, and finally from the request's org.
		Long orgId = TenantUtils.getOrgByThirdOrgNo(thirdOrg);
		if (orgId <= 0) {
			orgId = TenantUtils.getOrgByNumberOrTaxNo(json.getString("orgNumber"), json.getString("billTaxNo"));// 支持根据组织编码获取组织id
		}
		if (orgId > 0) {
			json.put("orgId", orgId);
		} else {
			json.put("orgId", context.getOrgId());
		}
		String eventCode = UUID.randomUUIDZero();
		CacheHelper.put("rim_event_code:" + eventCode, json.toJSONString(), 60 * 60 * 2);
		return eventCode;
	}

	/**
	 * 通过第3方用户查询系统用户
	 *
	 * @param userId
	 * @param userType 1:用户编码 2:userId
	 * @return
	 */
	private static Pair<String, String> getUser(String userId, String userType) {
		// A missing user id or user type gives null, and the caller then treats the user as not
		// found.
		if (StringUtils.isEmpty(userType) || StringUtils.isEmpty(userId)) {
			return null;
		}
		QFilter filter = null;
		// Type "1" looks the user up by number and type "2" by id. A non-positive id throws code
		// 0001, and any other type throws code 0002.
		if ("1".equals(userType)) {
			filter = new QFilter("number", "=", userId);
		} else if ("2".equals(userType)) {
			Long id = BigDecimalUtil.transDecimal(userId).longValue();
			if (id <= 0) {
				throw new MsgException("0001",
						ResManager.loadKDString("userId参数错误", "FpzsMainService_24", "imc-rim-common", new Object[0]));
			}
			filter = new QFilter("id", "=", id);
		}
		if (filter == null) {
			throw new MsgException("0002",
					ResManager.loadKDString("userType参数错误", "FpzsMainService_25", "imc-rim-common", new Object[0]));
		}
		// The user is read through the cached loader. A missing localized name becomes an empty
		// string.
		DynamicObject receiverObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,name", filter.toArray());
		if (receiverObj == null) {
			return null;
		}
		ILocaleString localeString = receiverObj.getLocaleString("name");
		String name = "";
		if (localeString != null) {
			name = localeString.getLocaleValue();
		}
		return Pair.of(String.valueOf(receiverObj.getLong("id")), name);
	}

	/**
	 * 清理掉推送时的html数据，减小报文大小
	 *
	 * @param returnData
	 */
	public static void clearPushInvoiceHtmlMsg(JSONObject returnData) {
		// Removes HTML text from the invoices in place: validateMessage_html from each invoice and
		// htmlMsg from each verify result. Any exception is logged, not thrown, and whatever was
		// already removed stays removed.
		if (ObjectUtils.isEmpty(returnData)) {
			return;
		}
		try {
			JSONArray invoiceData = returnData.getJSONArray("invoiceData");
			if (CollectionUtils.isEmpty(invoiceData)) {
				return;
			}
			for (int i = 0; i < invoiceData.size(); i++) {
				JSONObject invoice = invoiceData.getJSONObject(i);
				if (invoice == null) {
					continue;
				}
				invoice.remove("validateMessage_html");
				JSONArray verifyResult = invoice.getJSONArray("verifyResult");
				if (CollectionUtils.isEmpty(verifyResult)) {
					continue;
				}
				// The rebuilt array replaces the original verifyResult.
				JSONArray newVerifyResult = new JSONArray();
				for (int j = 0; j < verifyResult.size(); j++) {
					JSONObject verify = verifyResult.getJSONObject(j);
					newVerifyResult.add(verify);
					if (verify == null) {
						continue;
					}
					verify.remove("htmlMsg");
				}
				invoice.put("verifyResult", newVerifyResult);
			}
		} catch (Exception e) {
			logger.error("clearPushInvoiceHtmlMsg报错", e);
		}
	}

	/**
	 * 费控缓存推送的发票列表 key
	 *
	 * @param expenseId
	 * @param entityId
	 * @param resource
	 * @return
	 */
	public static String getPushInvoiceKey(String expenseId, String entityId, String resource) {
		// The key is the prefix, the expenseId and the trimmed entityId, or the trimmed resource
		// when entityId is empty. For example, expenseId "100" with entityId "er" gives
		// "CAHCE_PUSH_INVOICE100er".
		if (StringUtils.isNotEmpty(entityId)) {
			return CAHCE_PUSH_INVOICE + expenseId + StringUtils.trimToEmpty(entityId);
		}
		return CAHCE_PUSH_INVOICE + expenseId + StringUtils.trimToEmpty(resource);
	}

	public static void cacheFpzsPushInvoices(String expenseId, String entityId, String resource, JSONArray serialNos) {
		String key = getPushInvoiceKey(expenseId, entityId, resource);
		// An empty or null list clears the key. Otherwise the serial numbers are stored with an
		// expiry of 60 * 60 * 2.
		if (CollectionUtils.isEmpty(serialNos)) {
			CacheHelper.remove(key);
		} else {
			CacheHelper.put(key, serialNos.toJSONString(), 60 * 60 * 2);
		}
	}
}
