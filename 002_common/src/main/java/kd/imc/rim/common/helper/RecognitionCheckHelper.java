/*
 * Recognises invoices in uploaded files, optionally verifies them against a check service, and
 * links sales-list attachment pages to stored invoices. getFormFileEntity prepares a file entity,
 * either by PDF extraction or by OFD parsing. getRecognitionCheckExtMap builds the org, tax-number
 * and user map. recognitionInvoiceFile then runs each page through embedded data or a remote
 * recognition service, normalises every result in supRecognitionInfo, and merges multi-page
 * overseas and customs invoices. checkInvoiceByRecognitionInfo combines check-service data with
 * those results. bindAttachInvoice, dealInvoiceAttachRelation and calcSaleListComplete write
 * rim_attach, rim_attach_relation and the sales-list fields of rim_invoice.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.aws.ofd.util.analysis.OfdReadUtils;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.model.annotation.OverseaMerge;
import kd.imc.rim.common.invoice.model.type.OtherInvoice;
import kd.imc.rim.common.invoice.model.type.OverSeaInvoice;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionFactory;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.ItextPdfUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.compress.utils.Lists;

/**
 * 发票识别、查验帮助类
 */
public class RecognitionCheckHelper {
	private static Log logger = LogFactory.getLog(RecognitionCheckHelper.class);

	/**
	 * Compared with the configured "rimpl" value. When that value is empty or equal to this class
	 * name, results count as AWS recognition and setOtherInfoByType is skipped for them.
	 */
	private static final String awsRecognitionImpl = "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService";
	/**
	 * Compared with the "cimpl" config value in dealBlockChain; only when they are equal are
	 * blockchain invoice numbers retyped to general electronic.
	 */
	private static final String HANGXINCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.HangxinCheckService";

	/**
	 * One instance per helper, used only by recognitionInvoiceMix to convert non-VAT invoices that
	 * passed validation.
	 */
	private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

	/**
	 * 发票识别
	 *
	 * @param fileEntity 待识别文件信息
	 * @param extMap     扩展字段
	 * @return 发票集合
	 * @throws Exception
	 */
	public List<JSONObject> recognitionInvoiceFile(FormFileEntity fileEntity, Map<String, Object> extMap)
			throws Exception {
		// Results from all pages gather in this list, which the oversea and customs merges then
		// rewrite at the end. A non-"0000" recognition result throws MsgException and stops the
		// remaining pages.
		List<JSONObject> resultList = Lists.newArrayList();
		List<FormFileEntity> fileEntityList = fileEntity.getSubFileList();
		// A file without sub files is treated as its own single page, so the loop below always
		// runs at least once.
		if (fileEntityList == null || fileEntityList.isEmpty()) {
			fileEntityList = new ArrayList<FormFileEntity>(1);
			fileEntityList.add(fileEntity);
		}
		// Page numbers are 1-based: the counter is incremented before first use, so the first page
		// gets 1.
		int pageNo = 0;
		// This one config map supplies rimpl, cache_hour, overappkey/overappsecret,
		// salelistposturl and other_must to the steps below.
		Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
		String recognitionImplStr = configMap.get("rimpl");

		boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr)
				|| awsRecognitionImpl.equals(recognitionImplStr);
		String cachhour = configMap.get("cache_hour");
		// Defaults to 24 when cache_hour is not configured. Negative values are clamped to 0, and
		// fractions are truncated by intValue, so "12.7" gives 12.
		int cacheHour = 24;
		if (!StringUtils.isEmpty(cachhour)) {
			cacheHour = BigDecimalUtil.transDecimal(configMap.get("cache_hour")).intValue();
			if (cacheHour < 0) {
				cacheHour = 0;
			}
		}

		// Null unless both the key and the secret are configured; it is only attached when a
		// recogType is requested.
		String overseaAppCode = getOverseaAppCode(configMap);// 境外网关AppKey

		for (FormFileEntity entity : fileEntityList) {
			pageNo++;
			String fileName = entity.getFileName();
			// Opened per page and closed in the finally block below, whatever happens during
			// recognition.
			InputStream fileInputStream = UrlServiceUtils
					.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(entity.getFileUrl()));
			try {
				if (fileEntityList.isEmpty()) {
					fileEntity.setFileSize(fileInputStream.available());
				}
				// The whole page is read into memory so it can be hashed and replayed into two
				// separate ByteArrayInputStreams: one for recognition and one for sales-list
				// recognition.
				byte[] streamByte = FileUtils.getByte(fileInputStream);
				// This SHA-256 of the decoded bytes is the fallback local hash and is written onto
				// every result from this page.
				String fileHash = FileConvertUtils.getSHA256(streamByte);
				// True only while the recogThread counter has been incremented but not yet
				// decremented; the catch block uses it to undo the increment when the remote call
				// throws.
				boolean exceptionDecr = false;// 异常关闭
				long threadCount = 0L;
				// Passed as the second argument to both CacheHelper.inc and CacheHelper.decr on
				// the shared recogThread counter.
				int countTimeOut = 60;
				try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(streamByte);) {
					RecognitionParam recognitionParam = new RecognitionParam(byteArrayInputStream, extMap);
					recognitionParam.setFileName(fileName);
					// The local URL and hash come from the outer entity, while fileUrl below comes
					// from the page entity; for single-file input they are the same object.
					recognitionParam.setLocalUrl(fileEntity.getFileUrl());
					recognitionParam.setLocalHash(fileEntity.getFileHash());
					recognitionParam.setRecogConfigMap(configMap);
					if (StringUtils.isEmpty(recognitionParam.getLocalHash())) {
						recognitionParam.setLocalHash(fileHash);
					}
					recognitionParam.setFileUrl(entity.getFileUrl());
					recognitionParam.setPageNo(pageNo);
					recognitionParam.setCacheHour(cacheHour);

					// The recognition type and the overseas app code are set only when the caller
					// passed a recogType.
					if (extMap.get("recogType") != null) {
						recognitionParam.setRecogType(extMap.get("recogType").toString());
						recognitionParam.setAppCode(overseaAppCode);
					}

					RecognitionResult recognitionResult = new RecognitionResult();
					// Pre-parsed data, for example from OFD parsing, is either a single invoice
					// object or carries an "invoice" list. getValidateFlag requires every invoice
					// in it to have its mandatory fields.
					JSONObject analysisInvoiceInfo = entity.getInvoiceInfo();
					boolean resultFlag = false;
					boolean isMore = false;
					// 校验文件中已解析出的发票信息是否完整
					if (analysisInvoiceInfo != null) {
						Object invoice = analysisInvoiceInfo.get("invoice");
						if (invoice == null) {
							invoice = analysisInvoiceInfo;
						} else {
							isMore = true;
						}
						resultFlag = getValidateFlag(invoice);
					}
					// Complete embedded data replaces the remote call. A "0000" result is built by
					// hand so the code below treats both paths the same way.
					if (resultFlag) {
						// ofd文件如果能提取出发票信息，则用提取出来的发票信息作为识别结果
						List<Object> entityList = Lists.newArrayList();
						JSONArray invoiceArray = new JSONArray();
						if (isMore) {
							invoiceArray.addAll(analysisInvoiceInfo.getJSONArray("invoice"));
						} else {
							invoiceArray.add(analysisInvoiceInfo);
						}
						String itemsKey = "items";
						ConvertFieldUtil.convertRecognitionEntity(entityList, invoiceArray, itemsKey, "item");
						recognitionResult.setErrcode("0000");
						recognitionResult.setData(entityList);
						logger.info("识别结果取pdf解析..");
					} else {
						exceptionDecr = true;// 异常关闭
						// The counter is raised before and lowered after the remote call, so its
						// value tracks calls in progress across threads sharing the cache.
						threadCount = CacheHelper.inc("recogThread", countTimeOut);
						logger.info("识别线程数量{}", threadCount);
						recognitionResult = RecognitionFactory.getRecognitionService(recognitionImplStr)
								.recognitionInvoice(recognitionParam);
						threadCount = CacheHelper.decr("recogThread", countTimeOut);
						exceptionDecr = false;
					}

					// A null result adds nothing for this page and does not stop the loop.
					if (recognitionResult != null) {
						// Any errcode other than "0000" aborts the whole file, including pages not
						// yet processed.
						if (!"0000".equals(recognitionResult.getErrcode())) {
							StringBuilder sb = getMsgExceptionInfo(recognitionResult);
							throw new MsgException(sb.toString());
						}
						List<Object> recognitionDataList = recognitionResult.getData();
						// 销货清单识别接口;
						String salelistposturl = configMap.get("salelistposturl");
						// Sales-list page numbers are only fetched when salelistposturl is
						// configured. A fresh stream over the same bytes is needed because the
						// first one has been consumed.
						if (!StringUtils.isEmpty(salelistposturl)) {
							try (ByteArrayInputStream tempArrayInputStream = new ByteArrayInputStream(streamByte);) {
								RecognitionParam saleListParam = new RecognitionParam(tempArrayInputStream, extMap);
								saleListParam.setFileName(fileName);
								saleListParam.setRecogConfigMap(configMap);
								saleListRecognition(recognitionDataList, saleListParam);
							}
						}
						// name、type、日期补录与部分字段去除
						supRecognitionInfo(recognitionDataList, isAwsRecognition, fileHash, fileName, pageNo,
								resultList, configMap);
					}
				} catch (Throwable t) {
					// 识别异常时回退线程计数
					if (exceptionDecr && threadCount > 0L) {
						threadCount = CacheHelper.decr("recogThread", countTimeOut);
					}
					// Also catches the MsgException thrown above; everything is logged and
					// rethrown unchanged after the counter is rolled back.
					logger.error("ByteArrayInputStream error:", t);
					throw t;
				}
			} finally {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			}

		}
		// The oversea merge runs before the customs merge; both remove their source entries and
		// append merged ones at the end of the list.
		mergeOverseaInvoice(resultList); // 对境外发票中同一发票号码的多页做合并，添加序列号
		mergeCustomInvoice(resultList);// 对海关进口缴款书做合并
		return resultList;
	}

	/**
	 * Groups customs payment documents (HGJKS) by customDeclarationNo and collapses each group
	 * into one entry. Example: pages A and B with number X and page C with Y give B (holding A+B
	 * items) and C. With zero or one such document nothing changes.
	 */
	private void mergeCustomInvoice(List<JSONObject> resultList) {
		// 只对海关缴款书
		if (resultList.size() > 0) {
			List<JSONObject> customList = resultList.stream()
					.filter(f -> InputInvoiceTypeEnum.HGJKS.getCode().equals(f.getLong("invoiceType")))
					.collect(Collectors.toList());
			if (customList.size() == 0 || customList.size() == 1) {
				return;
			}

			HashMap<String, JSONArray> groupCustom = Maps.newHashMap();
			for (JSONObject customInfo : customList) {
				// A missing declaration number becomes a null HashMap key, so all such pages merge
				// into one group.
				String customDeclarationNo = customInfo.getString("customDeclarationNo");
				JSONArray array = new JSONArray();
				if (groupCustom.containsKey(customDeclarationNo)) {
					array = groupCustom.get(customDeclarationNo);
				}
				array.add(customInfo);
				groupCustom.put(customDeclarationNo, array);
			}

			if (!groupCustom.isEmpty()) {
				// 先分组再合并 防止顺序打乱。
				List<JSONObject> result = mergeCustomGroup(groupCustom);
				if (result.size() > 0) {
					// The originals are removed only after merging succeeded. Merged entries are
					// appended in HashMap iteration order, not in page order.
					resultList.removeAll(customList);
					resultList.addAll(result);
				}
			}
		}
	}

	/**
	 * Uses the last page of each group as the carrier, replacing its items with the items of every
	 * page in page order; the carrier object is modified in place.
	 */
	private List<JSONObject> mergeCustomGroup(HashMap<String, JSONArray> groupCustom) {
		List<JSONObject> mergeResult = Lists.newArrayList();
		if (groupCustom == null) {
			return mergeResult;
		}
		for (Map.Entry<String, JSONArray> entry : groupCustom.entrySet()) {
			JSONArray customArray = entry.getValue();
			if (customArray == null) {
				continue;
			}
			int size = customArray.size();
			// 取最后一页作为合并结果，合并所有页的明细。
			JSONObject lastPageInfo = customArray.getJSONObject(size - 1);
			JSONArray items = new JSONArray();
			for (int i = 0; i < size; i++) {
				JSONObject obj = customArray.getJSONObject(i);
				if (obj.getJSONArray("items") != null) {
					items.addAll(obj.getJSONArray("items"));
				}
			}
			lastPageInfo.put("items", items);
			mergeResult.add(lastPageInfo);
		}
		return mergeResult;
	}

	/**
	 * Fills missing overseas invoice numbers, splits the list into runs of consecutive equal
	 * numbers, merges each run into one invoice, and resolves its currency against bd_currency.
	 */
	private void mergeOverseaInvoice(List<JSONObject> resultList) {
		if (resultList.size() > 0) {
			// 判断境外发票
			List<JSONObject> overSeaList = resultList.stream()
					.filter(f -> InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(f.getLong("invoiceType")))
					.collect(Collectors.toList()); // 境外发票的集合
			if (overSeaList.size() == 0) {
				return;
			}
			// 给空的单据号赋值 （暂时取第一个）
			List<String> noList = overSeaList.stream().filter(f -> StringUtils.isNotEmpty(f.getString("invoiceNo")))
					.map(m -> m.getString("invoiceNo")).collect(Collectors.toList());
			String invoiceNo = "";
			for (JSONObject overseaInvoice : overSeaList) {
				String overseaNo = overseaInvoice.getString("invoiceNo");
				if (StringUtils.isEmpty(overseaNo)) {
					if (StringUtils.isEmpty(invoiceNo)) {
						if (noList.size() > 0) {
							invoiceNo = noList.get(0);
						}
					}
					overseaInvoice.put("invoiceNo", invoiceNo);
				} else {
					invoiceNo = overseaNo;
				}
			}

			// 数据合并
			List<Integer> indexList = findIndex(overSeaList);
			if (CollectionUtils.isEmpty(indexList)) {
				return;
			}
			// 先分组再合并 防止顺序打乱。
			resultList.removeAll(overSeaList);

			// The slices are subList views of overSeaList: [0..2] and [3..4] in the example.
			List<List<JSONObject>> subOverseaList = Lists.newArrayList();
			int subIndex = 0;
			for (int i = 0; i < indexList.size(); i++) {
				subOverseaList.add(overSeaList.subList(subIndex, indexList.get(i) + 1));
				subIndex = indexList.get(i) + 1;
			}
			for (int i = 0; i < subOverseaList.size(); i++) {
				List<JSONObject> subOverseas = subOverseaList.get(i);
				JSONObject mergeResult = mergeSubOversea(subOverseas);
				if (mergeResult != null) {
					// 补录后检测必录项如果通过 重新分配serialNo。
					boolean isPass = ConvertFieldUtil.checkNullValidate(mergeResult, OverSeaInvoice.class);
					if (isPass) {
						mergeResult.put("serialNo", UUID.randomUUID());
					}
					// 通过币种名称或者代码查询bd_currency
					String currencyName = mergeResult.getString("currencyName");
					// Matches the recognised currency text against either the currency number or
					// its name.
					QFilter filter = new QFilter("number", "=", currencyName).or("name", "=", currencyName);

					DynamicObject obj = QueryServiceHelper.queryOne("bd_currency", "id,name", new QFilter[] { filter });
					// An unknown currency blanks serialNo, so the invoice no longer counts as
					// passed. A match replaces the text with the canonical name and adds
					// currencyId.
					if (obj == null) {
						mergeResult.put("serialNo", "");
					} else {
						mergeResult.put("currencyName", obj.getString("name"));
						mergeResult.put("currencyId", obj.get("id"));
					}
				}

				resultList.add(mergeResult);
			}
		}
	}

	/**
	 * 合并子境外发票集合
	 * 
	 * @param subOverseas 子境外发票集合
	 * @return 合并后的结果
	 */
	private JSONObject mergeSubOversea(List<JSONObject> subOverseas) {
		// A single page is returned unchanged. Otherwise the last page becomes the result, with
		// the first page's pageNo and every page's items.
		if (CollectionUtils.isEmpty(subOverseas) || subOverseas.size() == 0) {
			return null;
		}
		int size = subOverseas.size();
		if (size == 1) {
			return subOverseas.get(0);
		}
		JSONArray items = new JSONArray();
		for (JSONObject subInfo : subOverseas) {
			if (subInfo.getJSONArray("items") != null) {
				items.addAll(subInfo.getJSONArray("items"));
			}
		}

		JSONObject lastObj = subOverseas.get(subOverseas.size() - 1);
		JSONObject firstObj = subOverseas.get(0);
		// 以最后一页为结果，页码取第一页，空字段用前面页面的值补录。
		lastObj.put("pageNo", firstObj.get("pageNo"));
		List<JSONObject> middlePages = Lists.newArrayList();
		if (subOverseas.size() > 2) {
			middlePages = subOverseas.subList(1, subOverseas.size() - 1);
		}
		// Only fields of OverSeaInvoice marked with @OverseaMerge are back-filled.
		List<String> fields = getMergeField();
		if (fields.size() > 0) {
			for (String field : fields) {
				Object value = lastObj.get(field);
				// Fill order for a blank field: the first page, then the middle pages in order,
				// stopping at the first non-empty value. Example with four pages: blank on pages
				// 4, 1 and 2 but "USD" on page 3 gives "USD".
				if (value == null || StringUtils.isEmpty(value.toString())) {
					Object firstValue = firstObj.get(field);
					if (firstValue == null || StringUtils.isEmpty(firstValue.toString())) {
						if (middlePages.size() == 0) {
							continue;
						}
						for (JSONObject other : middlePages) {
							Object fieldVale = lastObj.get(field);
							if (fieldVale != null && StringUtils.isNotEmpty(fieldVale.toString())) {
								break;
							}
							Object otherValue = other.get(field);
							if (otherValue != null && StringUtils.isNotEmpty(otherValue.toString())) {
								lastObj.put(field, otherValue);
							}
						}
					} else {
						lastObj.put(field, firstValue);
					}
				}
			}
		}
		// Items are replaced only when at least one page had some.
		if (!items.isEmpty()) {
			lastObj.put("items", items);
		}
		return lastObj;
	}

	private List<String> getMergeField() {
		// Reflection over declared fields; getDeclaredAnnotation sees only annotations with
		// runtime retention.
		Field[] fields = OverSeaInvoice.class.getDeclaredFields();
		List<String> result = Lists.newArrayList();
		for (Field f : fields) {
			OverseaMerge fieldAnnotation = f.getDeclaredAnnotation(OverseaMerge.class);
			if (fieldAnnotation != null) {
				result.add(f.getName());
			}
		}
		return result;
	}

	/**
	 * 查找相邻发票号码不相等的位置
	 * 
	 * @param overSeaList 境外发票集合
	 * @return 每组相同发票号码最后一页的位置
	 */
	private static List<Integer> findIndex(List<JSONObject> overSeaList) {
		// Walks the list once and records the last index before each change of invoiceNo, plus the
		// final index. Example: A, A, B, C, C gives [1, 2, 4].
		List<Integer> indices = new ArrayList<>();
		if (overSeaList.size() == 0) {
			return indices;
		}

		String previousChar = overSeaList.get(0).getString("invoiceNo");
		int lastIndex = 0;

		for (int i = 1; i < overSeaList.size(); i++) {
			String invoiceNo = overSeaList.get(i).getString("invoiceNo");
			if (invoiceNo.equals(previousChar)) {
				lastIndex = i;
			} else {
				indices.add(lastIndex); // 获取相同发票号码最后一页的index
				previousChar = invoiceNo;
				lastIndex = i;
			}
		}
		indices.add(lastIndex);
		return indices;
	}

	/**
	 * Accepts a JSONObject, a JSONArray, or an ArrayList of maps; any other type yields false. An
	 * empty array or list also yields false, because the flag starts false and is never set.
	 */
	private boolean getValidateFlag(Object analysisInvoiceInfo) {
		if (analysisInvoiceInfo == null) {
			return false;
		}
		boolean resultFlag = false;
		if (analysisInvoiceInfo instanceof JSONObject) {
			resultFlag = getResultFlag((JSONObject) analysisInvoiceInfo);
		} else if (analysisInvoiceInfo instanceof JSONArray) {
			JSONArray array = (JSONArray) analysisInvoiceInfo;
			for (int i = 0; i < array.size(); i++) {
				resultFlag = getResultFlag(array.getJSONObject(i));
				if (!resultFlag) {
					return false;
				}
			}
		} else if (analysisInvoiceInfo instanceof ArrayList) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) analysisInvoiceInfo;
			for (Map<String, Object> map : list) {
				resultFlag = getResultFlag(new JSONObject(map));
				if (!resultFlag) {
					return false;
				}
			}
		}
		return resultFlag;
	}

	/**
	 * 获取 ofd 解析结果 （交给ofd自己保证信息的正确性）
	 * 
	 * @param invoice 发票json
	 * @return 必录项是否通过
	 */
	private boolean getResultFlag(JSONObject invoice) {
		// Electronic types need number, total amount and date. Every other type goes through
		// checkParamValidate.
		if (InputInvoiceTypeEnum.isEleInvoice(invoice.getLong("invoiceType"))) {
			return checkEleParamValidate(invoice);
		} else {
			return checkParamValidate(invoice);
		}
	}

	private boolean checkEleParamValidate(JSONObject invoice) {
		String invoiceNo = invoice.getString("invoiceNo");
		String totalAmount = invoice.getString("totalAmount");
		String invoiceDate = invoice.getString("invoiceDate");
		return StringUtils.isNotEmpty(invoiceNo) && StringUtils.isNotEmpty(totalAmount)
				&& StringUtils.isNotEmpty(invoiceDate);
	}

	/**
	 * 验证Ofd 解析的数据 是否存在，发票代码、发票号码、不含税金额、发票日期、校验码
	 * 
	 * @param invoice ofd 解析的 invoice 结构
	 * @return 是否存在
	 */
	public boolean checkParamValidate(JSONObject invoice) {
		String invoiceCode = invoice.getString("invoiceCode");
		String invoiceNo = invoice.getString("invoiceNo");
		String invoiceAmount = invoice.getString("invoiceAmount");
		String invoiceDate = invoice.getString("invoiceDate");

		// Code, number, amount and date are required for all non-electronic types; the four types
		// below also need a check code.
		boolean validate = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)
				&& StringUtils.isNotEmpty(invoiceAmount) && StringUtils.isNotEmpty(invoiceDate);
		Long invoiceType = invoice.getLong("invoiceType");
		// 以下几张票种 必录 增加校验码
		if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {

			String checkCode = invoice.getString("checkCode");
			return validate && StringUtils.isNotEmpty(checkCode);
		}

		return validate;

	}

	private String getOverseaAppCode(Map<String, String> configMap) {
		if (configMap == null) {
			return null;
		}
		String appCode = configMap.get("overappkey");
		String appSect = configMap.get("overappsecret");
		if (StringUtils.isEmpty(appCode) || StringUtils.isEmpty(appSect)) {
			return null;
		}
		String code = appCode + "@@@" + appSect;
		return Base64.encodeBase64String(code.getBytes());
	}

	/**
	 * For each OtherInvoice with a code, a number and a title containing "清单", calls the
	 * sales-list service and copies pageNum from the entry with the same code and number. The
	 * objects are changed in place, and failures are only logged.
	 */
	private void saleListRecognition(List<Object> recognitionDataList, RecognitionParam recognitionParam) {
		List<Object> resultList = Lists.newArrayList();
		recognitionDataList.stream().forEach(f -> {
			if (f instanceof OtherInvoice) {
				OtherInvoice otherInvoice = (OtherInvoice) f;
				String invoiceCode = otherInvoice.getInvoiceCode();
				String invoiceNo = otherInvoice.getInvoiceNo();
				boolean emptyCheck = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo);
				boolean titleCheck = StringUtils.isNotEmpty(otherInvoice.getTitle())
						&& otherInvoice.getTitle().contains("清单");
				if (emptyCheck && titleCheck) {
					try {
						List<JSONObject> saleListRecognitionList = saleListPost(recognitionParam);
						for (JSONObject saleList : saleListRecognitionList) {
							String saleListCode = saleList.getString("invoiceCode");
							String saleListNo = saleList.getString("invoiceNo");
							String saleListPageNum = saleList.getString("pageNum");
							if (invoiceCode.equals(saleListCode) && invoiceNo.equals(saleListNo)) {
								otherInvoice.setPageNum(saleListPageNum);
							}
						}
					} catch (Exception e) {
						logger.info("销货清单识别出错：", e);
					}
				}
			}
			resultList.add(f);
		});
	}

	/**
	 * Keeps only entries that carry code, number and pageNum. A null result or a non-"0000" result
	 * yields an empty list.
	 */
	private List<JSONObject> saleListPost(RecognitionParam recognitionParam) throws Exception {
		RecognitionResult recognitionResult = RecognitionFactory.getSaleListRecognitionService()
				.recognitionInvoice(recognitionParam);
		if (recognitionResult != null && "0000".equals(recognitionResult.getErrcode())) {
			List<JSONObject> data = recognitionResult.getData();
			return data.stream().filter(f -> {
				String invoiceCode = f.getString("invoiceCode");
				String invoiceNo = f.getString("invoiceNo");
				String pageNum = f.getString("pageNum");
				if (StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)
						&& StringUtils.isNotEmpty(pageNum)) {
					return true;
				}
				return false;
			}).collect(Collectors.toList());
		}
		return Lists.newArrayList();
	}

	private StringBuilder getMsgExceptionInfo(RecognitionResult recognitionResult) {
		StringBuilder sb = new StringBuilder();
		// Formats the localised message with the service's errcode and description.
		String str = String.format(
				ResManager.loadKDString("识别失败，识别接口返回：【%1$s】%2$s", "RecognitionCheckHelper_1", "imc-rim-common", new Object[0]),
				new Object[] { recognitionResult.getErrcode(), recognitionResult.getDescription() });
		sb.append(str);
		return sb;
	}

	/**
	 * 发票识别接口返回重新处理
	 * 
	 * @param isAwsRecognition 是否AWS识别接口
	 * @param fileHash         文件hash
	 * @param fileName         文件名称
	 * @param pageNo           文件/从第几页开始
	 * @param resultList       处理结果
	 * @throws ParseException
	 */
	private void supRecognitionInfo(List<Object> recognitionDataList, boolean isAwsRecognition, String fileHash,
			String fileName, int pageNo, List<JSONObject> resultList, Map<String, String> configMap)
			throws ParseException {
		// Each recognised entity is round-tripped through JSON into a JSONObject. The fixes run in
		// order because dealElectric and dealBlockChain may change invoiceType, and the type is
		// read only afterwards.
		if (recognitionDataList == null || recognitionDataList.size() == 0) {
			return;
		}
		// other_must defaults to "0", which adds no extra requirement for other invoices.
		String otherMust = ImcConfigUtil.getValue(configMap, "other_must", "0");

		for (Object object : recognitionDataList) {
			if (object == null) {
				continue;
			}
			String invoiceStr = JSONObject.toJSONString(object);
			JSONObject recognitionInfo = JSON.parseObject(invoiceStr);
			if (recognitionInfo == null) {
				continue;
			}
			setMaxAmount(recognitionInfo);
			dealElectric(recognitionInfo);
			dealBlockChain(recognitionInfo);
			dealTrainEle(recognitionInfo);
			boolean isPass = false;
			if (object.getClass() != null) {
				Long invoiceType = recognitionInfo.getLong("invoiceType");
				// Paper air tickets take invoiceDate from issueDate, formatted as yyyy-MM-dd, when
				// the recognised date is empty or "OPEN".
				if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
					String invoiceDate = recognitionInfo.getString("invoiceDate");
					String issueDate = recognitionInfo.getString("issueDate");
					if (StringUtils.isNotBlank(issueDate)) {
						Date date = recognitionInfo.getDate("issueDate");
						if (StringUtils.isEmpty(invoiceDate) || "OPEN".equalsIgnoreCase(invoiceDate)) {
							recognitionInfo.put("invoiceDate", DateUtils.format(date, "yyyy-MM-dd"));
						}
					}
				}
				if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
					// Electronic air tickets default otherTotalTaxAmount to zero and copy flight
					// details from the first item before validation.
					recognitionInfo.putIfAbsent("otherTotalTaxAmount", BigDecimal.ZERO);
					JSONArray items = recognitionInfo.getJSONArray("items");
					if (items != null && items.size() > 0) {
						JSONObject firstItem = items.getJSONObject(0);
						setFirstItemValue(firstItem, recognitionInfo);
					}
				}
				// Required-field validation runs against the class of the recognised entity;
				// road-bridge and other-invoice types add the rules below.
				isPass = ConvertFieldUtil.checkNullValidate(recognitionInfo, object.getClass());
				if (isPass && InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
					String invoiceCode = recognitionInfo.getString("invoiceCode");
					String exit = recognitionInfo.getString("exit");
					if (StringUtils.isEmpty(invoiceCode) && StringUtils.isEmpty(exit)) {
						isPass = false;
					}
				}
				if (isPass && InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
					// 1：只校验发票号码。2：校验发票代码和号码
					if ("1".equals(otherMust)) {
						if (StringUtils.isEmpty(recognitionInfo.getString("invoiceNo"))) {
							isPass = false;
						}
					}
					if ("2".equals(otherMust)) {
						if (StringUtils.isEmpty(recognitionInfo.getString("invoiceNo"))
								|| StringUtils.isEmpty(recognitionInfo.getString("invoiceCode"))) {
							isPass = false;
						}
					}
				}
			}
			// serialNo marks a passed result: failed results lose it, and passed results without
			// one get a random one. recognitionInvoiceMix relies on this.
			if (!isPass) {
				recognitionInfo.remove("serialNo");
			}
			if (isPass && StringUtils.isEmpty(recognitionInfo.getString("serialNo"))) {
				recognitionInfo.put("serialNo", UUID.randomUUID());
			}
			Long invoiceType = recognitionInfo.getLong("invoiceType");
			String currency_code = recognitionInfo.getString("currency_code");
			// The currency is derived from the "currency_code" field written by recognition.
			recognitionInfo.put("currency", InvoiceConvertUtils.changeCurrency(currency_code));
			// Only non-AWS recognition results get the continuousNo and taxi amount adjustments.
			if (!isAwsRecognition) {
				setOtherInfoByType(invoiceType, recognitionInfo);
			}
			// Non-VAT types are marked checkStatus "1" here, because they are not sent for
			// checking, and are then converted.
			if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
				recognitionInfo.put("checkStatus", "1");
				recognitionInvoiceMix(recognitionInfo, invoiceType);
			}
			if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
				markSaleListInvoice(recognitionInfo);
			}
			if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
				recognitionInfo.put("totalTaxAmount", recognitionInfo.getString("taxAmount"));
			}
			// Written last, so these override any fields of the same name from recognition.
			recognitionInfo.put("fileHash", fileHash);
			recognitionInfo.put("pageNo", pageNo);
			recognitionInfo.put("fileName", fileName);
			resultList.add(recognitionInfo);
		}
	}

	/**
	 * 设置第一行的信息
	 * 
	 * @param firstItem       第一行信息
	 * @param recognitionInfo 发票信息
	 */
	public static void setFirstItemValue(JSONObject firstItem, JSONObject recognitionInfo) {
		// Copies taxAmount into totalTaxAmount, then flight fields from the first item, but only
		// those that are non-null; carrierDate is reformatted as yyyy-MM-dd.
		if (firstItem == null) {
			return;
		}
		recognitionInfo.put("totalTaxAmount", recognitionInfo.get("taxAmount"));
		if (firstItem.getDate("carrierDate") != null) {
			recognitionInfo.put("carrierDate", DateUtils.format(firstItem.getDate("carrierDate"), "yyyy-MM-dd"));
		}
		if (firstItem.getString("flightNum") != null) {
			recognitionInfo.put("flightNum", firstItem.getString("flightNum"));
		}
		if (firstItem.getString("seatGrade") != null) {
			recognitionInfo.put("seatGrade", firstItem.getString("seatGrade"));
		}
		if (firstItem.getString("freeBaggageAllowance") != null) {
			recognitionInfo.put("freeBaggageAllowance", firstItem.getString("freeBaggageAllowance"));
		}
		if (firstItem.getString("airTime") != null) {
			recognitionInfo.put("airTime", firstItem.getString("airTime"));
		}
		if (firstItem.getString("carrier") != null) {
			recognitionInfo.put("carrier", firstItem.getString("carrier"));
		}
		if (firstItem.getString("fareBasis") != null) {
			recognitionInfo.put("fareBasis", firstItem.getString("fareBasis"));
		}
	}

	/**
	 * 设置最大金额 大于最大值。设为 0
	 * 
	 * @param recognitionInfo
	 */
	private void setMaxAmount(JSONObject recognitionInfo) {
		// Compares the absolute value of every top-level BigDecimal with sysMaxAmount and zeroes
		// it when larger, so a large negative value is zeroed too. Amounts inside items are not
		// touched.
		Set<Map.Entry<String, Object>> entries = recognitionInfo.entrySet();
		for (Map.Entry<String, Object> object : entries) {
			Object valueObj = object.getValue();
			if (valueObj instanceof BigDecimal) {
				String valueObjStr = valueObj.toString().replace("-", "");
				if (BigDecimalUtil.transDecimal(valueObjStr).compareTo(FpzsConstant.sysMaxAmount) > 0) {
					valueObj = BigDecimal.ZERO;
					logger.info("发票{} 超过系统金额最大值：{} 置为0", object.getKey(), FpzsConstant.sysMaxAmount);
					recognitionInfo.put(object.getKey(), valueObj);
				}
			}
		}

	}

	/**
	 * 区块链电子发票处理，如果是航信查验并且是区块链 / 云南区块链。那就进行转电票。
	 * 
	 * @param recognitionInfo
	 */
	private void dealBlockChain(JSONObject recognitionInfo) {
		// The check implementation is re-read from config on every call.
		String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
		boolean isHangxinCheck = HANGXINCHECKSERIVCESTR.equals(checkImplStr);
		// 区块链。
		boolean isBlockChainType = InvoiceConvertUtils.isBlockChainType(recognitionInfo.getString("invoiceCode"),
				recognitionInfo.getString("invoiceNo"));
		// 云南区块链
		boolean isYunnanChainType = InvoiceConvertUtils.isYunNanBlockchain(
				recognitionInfo.getString("invoiceCode"),
				recognitionInfo.getString("invoiceNo"));// 云南区块链

		if (isHangxinCheck && (isBlockChainType || isYunnanChainType)) {
			recognitionInfo.put("invoiceType", InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode());
		}

	}

	/**
	 * 处理铁路电子发票识别成票
	 * 
	 * @param recognitionInfo
	 */
	private void dealTrainEle(JSONObject recognitionInfo) {
		// Also used on check results, where invoiceType may arrive as a non-Long number.
		Long invoiceType = BigDecimalUtil.transDecimal(recognitionInfo.get("invoiceType")).longValue();
		if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
			String businessType = recognitionInfo.getString("businessType");
			// "退" maps to "2"; any other value, including null, maps to "1".
			if ("退".equals(businessType)) {
				recognitionInfo.put("businessType", "2");
			} else {
				recognitionInfo.put("businessType", "1");
			}
		}
	}

	/**
	 * 标记销货清单票 有一行商品且包含 详见清单。那么改为销货清单票
	 * 
	 * @param recognitionInfo
	 */
	public static void markSaleListInvoice(JSONObject recognitionInfo) {
		// Always writes "0" first, then "1" only when there is exactly one item whose goodsName
		// contains both "详见" and "清单".
		JSONArray items = recognitionInfo.getJSONArray("items");
		recognitionInfo.put("isSaleListInvoice", "0");
		if (items != null && items.size() == 1) {
			String goodsName = items.getJSONObject(0).getString("goodsName");
			if (StringUtils.isNotEmpty(goodsName) && goodsName.contains("详见") && goodsName.contains("清单")) {
				recognitionInfo.put("isSaleListInvoice", "1");
			}
		}
	}

	/**
	 * 发票号码为20位且无发票代码的卷票，改为 ELECTRIC_SPECIAL 类型，并补充序列号。
	 * 
	 * @param recognitionInfo
	 */
	private void dealElectric(JSONObject recognitionInfo) {
		// A roll invoice with a 20-character number and no code is retyped to ELECTRIC_SPECIAL and
		// given a serialNo. This runs before validation, which can still remove that serialNo.
		String invoiceNo = recognitionInfo.getString("invoiceNo");
		String invoiceCode = recognitionInfo.getString("invoiceCode");
		Long invoiceType = recognitionInfo.getLong("invoiceType");
		if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20
				&& InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
				&& StringUtils.isEmpty(invoiceCode)) {
			recognitionInfo.put("invoiceType", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
			String serialNo = recognitionInfo.getString("serialNo");
			if (StringUtils.isEmpty(serialNo)) {
				recognitionInfo.put("serialNo", UUID.randomUUID());
			}
		}
	}

	/**
	 * 根据url获取发票文件信息
	 *
	 * @param url      文件Url
	 * @param fileName 文件名称
	 * @return 文件信息实体
	 * @throws IOException
	 */
	public FormFileEntity getFormFileEntity(String url, String fileName) throws IOException {
		// PDF files are handed entirely to ItextPdfUtils and the entity built here is discarded.
		// OFD files get size, hash and, on success, the parsed invoice. Other files only get their
		// type.
		FormFileEntity fileEntity = new FormFileEntity(url, fileName);
		// 文件格式切换
		if (FileUtils.checkFileType(fileName, "pdf")) {
			return ItextPdfUtils.extractpdf(url, fileName);
		} else if (FileUtils.checkFileType(fileName, "ofd")) {
			JSONObject result = ofdAnalysis(url);
			logger.info("ofd解析结果：{}", result);
			// ofd 解析要记录 fileHash 信息
			if(result !=null){
				fileEntity.setFileSize(BigDecimalUtil.transDecimal(result.getString("fileSize")).intValue());
				fileEntity.setFileHash(result.getString("fileHash"));
				// Only a successful parse attaches invoice info, which recognitionInvoiceFile then
				// validates to decide whether to skip remote recognition.
				if ("1".equals(result.get("success"))) {
					fileEntity.setInvoiceInfo(result);
				}
			}
			
			fileEntity.setFileType("ofd");
			fileEntity.setSignatureFlag(Boolean.TRUE);
		} else {
			fileEntity.setFileType(FileUtils.getFileType(fileName));
		}
		return fileEntity;
	}

	/**
	 * ofd 文件解析
	 * 
	 * @param fileUrl 文件url
	 * @return 解析后的发票内容
	 */
	private JSONObject ofdAnalysis(String fileUrl) {
		// Returns hash and size even when no invoice node is found. Exceptions are logged and the
		// partial result is returned. "success" is "1" only after an invoice node was read.
		JSONObject returnresult = new JSONObject();
		try (InputStream fileInputStream = UrlServiceUtils
				.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl));) {
			byte[] streamByte = FileUtils.getByte(fileInputStream);
			if (streamByte == null) {
				return returnresult;
			}
			String fileHash = FileConvertUtils.getSHA256(streamByte);
			returnresult.put("fileHash", fileHash);
			returnresult.put("fileSize", streamByte.length);
			JSONObject result = OfdReadUtils.readData(streamByte);
			Object invoice = result.get("invoice");
			if (invoice == null) {
				return returnresult;
			}
			// The invoice node is flattened into the top level next to fileHash and fileSize, and
			// its type is translated from the AWS type code.
			result = JSON.parseObject(JSON.toJSONString(invoice));
			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(result.get("invoiceType") + "");
			returnresult.putAll(result);
			returnresult.put("invoiceType", invoiceType);
			// Written again after putAll, in case the invoice node carried its own fileSize.
			returnresult.put("fileSize", streamByte.length);
			returnresult.put("success", "1");
			return returnresult;
		} catch (Exception e) {
			logger.info("ofdAnalysis exception :{}", e);
		}
		return returnresult;
	}

	/**
	 * 查验前数据处理， 扩展字段
	 * 
	 * @param businessParam 业务参数
	 * @return 扩展字段
	 */
	public Map<String, Object> getRecognitionCheckExtMap(JSONObject businessParam) {
		// An org_id in the business parameters overrides the context org. The tax number is looked
		// up for the resulting org, and eid is the current user.
		Map<String, Object> extMap = Maps.newHashMap();
		Long orgId = RequestContext.get().getOrgId();
		if (businessParam != null) {
			if (businessParam.getLong("org_id") != null) {
				orgId = businessParam.getLong("org_id");
			}
			// A null recogType still creates the key, but recognitionInvoiceFile checks the value,
			// so it is treated as absent.
			extMap.put("recogType", businessParam.getString("recogType"));
		}
		// 获取税号
		String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		extMap.put("eid", RequestContext.get().getUserId());

		extMap.put("orgId", orgId);
		extMap.put("taxNo", taxNo);
		return extMap;

	}

	/**
	 * 发票查验
	 * 
	 * @param recognitionResultList 发票识别结果
	 * @param extMap                扩展字段
	 */
	public List<JSONObject> checkInvoiceByRecognitionInfo(List<JSONObject> recognitionResultList,
			Map<String, Object> extMap) {
		// Empty or null input returns null, not an empty list.
		if (recognitionResultList == null || recognitionResultList.size() == 0) {
			return null;
		}
		List<JSONObject> checkResultList = Lists.newArrayList();
		for (JSONObject invoiceInfo : recognitionResultList) {
			JSONObject result = invoiceInfo;
			Long invoiceType = invoiceInfo.getLong("invoiceType");
			// Types that need no check are passed through unchanged.
			if (!InputInvoiceTypeEnum.needCheck(invoiceType)) {
				checkResultList.add(result);
				continue;
			}
			CheckParam checkParam = ConvertFieldUtil.getInvoiceCheckPart(invoiceInfo);
			// Without check parameters the invoice is left out of the returned list entirely.
			if (checkParam == null) {
				continue;
			}
			try {
				Long orgId = (Long) extMap.get("orgId");
				String taxNo = (String) extMap.get("taxNo");
				// 入账选择上传附件，查验提交时仍然不需要带图片入参。
				checkParam.setFileCheck("1");
				CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);

				// On success the check data becomes the result, enriched by putRecognitionInfo
				// with fields only recognition knows.
				if ("0000".equals(checkResult.getErrcode()) && checkResult.getData() != null) {
					Object invoiceEntity = checkResult.getData();
					String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
					JSONObject invoiceCheckInfo = JSON.parseObject(invoiceCheckStr);
					invoiceCheckInfo = putRecognitionInfo(invoiceCheckInfo, invoiceInfo);
					dealTrainEle(invoiceCheckInfo);
					// For electronic air and train tickets the check data is copied into the
					// recognition object. For air tickets that combined object, after
					// mixAirEleData, becomes the result.
					if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
							|| InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
						// 机票电子票和火车票电子票需要使用核验的信息填充识别信息，
						// 所以把核验结果放到识别结果里面
						invoiceInfo.putAll(invoiceCheckInfo);
						if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
							invoiceCheckInfo = mixAirEleData(invoiceInfo);
						}
					}
					result = invoiceCheckInfo;
					// With originalStateDefault "1", three electronic types are marked as
					// originals, which bindAttachInvoice later skips.
					String originalStateDefault = (String) extMap.get("originalStateDefault");
					boolean typeFlag = InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
							|| InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
							|| InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType);
					if ("1".equals(originalStateDefault) && typeFlag) {
						result.put("originalState", "1");
					}
				} else {
					// On a failed check the recognition data is returned with checkStatus "2" and
					// the service's errcode and description.
					result = invoiceInfo;
					result.put("checkStatus", "2");
					result.put("errcode", checkResult.getErrcode());
					result.put("description", checkResult.getDescription());
				}
			} catch (Exception e) {
				logger.info("查验步骤报错：", e);
				// If the failure happened before the check result was assigned, this marks the
				// recognition object itself.
				result.put("checkStatus", "2");
			}
			checkResultList.add(result);
		}
		return checkResultList;
	}

	/**
	 * Sets totalTaxAmount from taxAmount. An Integer issueDate in eight-digit yyyyMMdd form is
	 * parsed into invoiceDate and issueDate. Other types are left as they are, and a parse failure
	 * is ignored.
	 */
	private JSONObject mixAirEleData(JSONObject invoiceInfo) {
		if (invoiceInfo == null)
			return new JSONObject();
		// 电子机票的合计税额为机票中的税费 taxAmount
		invoiceInfo.put("totalTaxAmount", invoiceInfo.get("taxAmount"));
		// 真实日期要转换开票日期和开票时间
		Object issueDate = invoiceInfo.get("issueDate");
		if (issueDate instanceof Integer) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date date;
			try {
				date = sdf.parse(String.valueOf(issueDate));
				invoiceInfo.put("invoiceDate", date);
				invoiceInfo.put("issueDate", date);
			} catch (ParseException ignored) {
			}
		}
		return invoiceInfo;
	}

	/**
	 * 查验结果处理 标明是否销货清单
	 * 
	 * @param invoiceCheckInfo 查验结果
	 */
	public static void markSaleListByCheckResult(JSONObject invoiceCheckInfo) {
		// Nine or more items make a sales-list invoice and trigger the page-count calculation.
		// Exactly eight gives "0".
		invoiceCheckInfo.put("isSaleListInvoice", "0");
		JSONArray items = invoiceCheckInfo.getJSONArray("items");
		if (items != null && items.size() > 8) {
			invoiceCheckInfo.put("isSaleListInvoice", "1");
			putSaleListSum(invoiceCheckInfo);
		}

	}

	/**
	 * 将识别的所需信息 赋值到查验结果中
	 * 
	 * @param invoiceCheckInfo 查验结果
	 * @param recognitionInfo  识别结果
	 * @return 与识别结果结合的查验结果
	 */
	private JSONObject putRecognitionInfo(JSONObject invoiceCheckInfo, JSONObject recognitionInfo) {
		// Copies recognition-only fields onto the check result, overwriting any check values even
		// with null. ELECTRIC_SPECIAL and ELECTRIC_ORDINARY are also compared field by field.
		Long invoiceType = recognitionInfo.getLong("invoiceType");
		if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
			// 电子发票 查验字段 与识别字段做比对
			compareRecognitionCheck(invoiceCheckInfo, recognitionInfo);
		}
		invoiceCheckInfo.put("continuousNo", recognitionInfo.get("continuousNo"));
		invoiceCheckInfo.put("currency", recognitionInfo.get("currency"));
		invoiceCheckInfo.put("barcode", recognitionInfo.get("barcode"));
		invoiceCheckInfo.put("qrcode", recognitionInfo.get("qrcode"));
		invoiceCheckInfo.put("companySeal", recognitionInfo.get("companySeal"));
		invoiceCheckInfo.put("region", recognitionInfo.get("region"));
		invoiceCheckInfo.put("rotationAngle", recognitionInfo.get("rotationAngle"));
		invoiceCheckInfo.put("pixel", recognitionInfo.get("pixel"));
		invoiceCheckInfo.put("pageNo", recognitionInfo.get("pageNo"));
		invoiceCheckInfo.put("fileName", recognitionInfo.get("fileName"));

		String checkStatus = invoiceCheckInfo.getString("checkStatus");
		String recognitionSaleList = recognitionInfo.getString("isSaleListInvoice");
		String checkSaleList = invoiceCheckInfo.getString("isSaleListInvoice");
		// Either side flagging a sales list is enough. The page count is computed only when the
		// check side had not already flagged it.
		if ("1".equals(recognitionSaleList) || "1".equals(checkSaleList)) {
			invoiceCheckInfo.put("isSaleListInvoice", "1");
			if (!"1".equals(checkSaleList)) {
				putSaleListSum(invoiceCheckInfo);
			}
		}
		// An empty checkStatus from the check service is treated as "1".
		if (StringUtils.isEmpty(checkStatus)) {
			invoiceCheckInfo.put("checkStatus", "1");
			checkStatus = "1";
		}
		// 增加识别查验纸票是否有公章和是否代开票的的逻辑 代开票查验一定没有卖方公章 所以要用识别的公章信息
		if ((InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) && "1".equals(checkStatus)
				&& "1".equals(invoiceCheckInfo.getString("proxyMark"))) {
			invoiceCheckInfo.put("companySeal", "1");
		}

		return invoiceCheckInfo;
	}

	/**
	 * Collects every check key whose value differs from recognition after trimSpecialSymbols, then
	 * reports only keys in eInvoiceCompareFields, using their labels joined by commas. Example:
	 * two differing listed fields give "L1,L2".
	 */
	private void compareRecognitionCheck(JSONObject invoiceCheckInfo, JSONObject recognitionInfo) {
		JSONObject differences = new JSONObject();
		invoiceCheckInfo.forEach((key, value) -> {
			Object otherValue = recognitionInfo.get(key);
			if (!VerifyService.trimSpecialSymbols(value).equals(VerifyService.trimSpecialSymbols(otherValue))) {
				differences.put(key, otherValue);
			}
		});
		if (!differences.isEmpty()) {
			StringBuilder compareResult = new StringBuilder();
			// 需要比较的字段
			Map<String, String> fieldMap = InputInvoiceConstant.eInvoiceCompareFields();
			for (Map.Entry<String, String> field : fieldMap.entrySet()) {
				if (differences.containsKey(field.getKey())) {
					compareResult.append(field.getValue()).append(",");
				}

			}
			if (StringUtils.isNotEmpty(compareResult.toString())) {
				invoiceCheckInfo.put("compareResult",
						compareResult.substring(0, compareResult.length() - 1));
			}

		}
	}

	/**
	 * Uses the first attachment with attach_no "code_number" that has a non-zero page_sum.
	 * Otherwise the count is ceil(items / 25), at least 1: 26 items give 2, and 0 items give 1.
	 */
	private static void putSaleListSum(JSONObject invoiceInfo) {
		int pageSum = 0;
		String attachNo = invoiceInfo.getString("invoiceCode") + '_' + invoiceInfo.getString("invoiceNo");
		QFilter qFilter = new QFilter("attach_no", "=", attachNo);
		String attachFields = MetadataUtil.getFields("rim_attach");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields,
				new QFilter[] { qFilter });
		if (attachCollect != null && attachCollect.length > 0) {
			for (DynamicObject attachInfo : attachCollect) {
				if (attachInfo.getInt("page_sum") != 0) {
					pageSum = attachInfo.getInt("page_sum");
					break;
				}
			}
		}
		// 如果附件没有总页码，就按明细每25行为一页计算总页码
		JSONArray items = invoiceInfo.getJSONArray("items");
		if (pageSum == 0) {
			double itemsNum = Double.valueOf(items.size());
			double sum = Math.ceil(itemsNum / 25);
			invoiceInfo.put("salelistSum", (int) sum == 0 ? 1 : (int) sum);
		} else {
			invoiceInfo.put("salelistSum", pageSum);
		}
	}

	/**
	 * 处理识别返回和查验返回不同字段的处理
	 * 
	 * @param invoiceType     发票类型
	 * @param recognitionInfo 发票识别信息
	 */
	private void setOtherInfoByType(Long invoiceType, JSONObject recognitionInfo) {
		// continuousNo is derived only when it is empty and both confirm fields exist: "0" when
		// code and number both match them, otherwise "1".
		String continuousNo = recognitionInfo.getString("continuousNo");
		String numberConfirm = recognitionInfo.getString("numberConfirm");
		String codeConfirm = recognitionInfo.getString("codeConfirm");
		// 票证连号 -> 票证连号判断标准 ： 1. 连号为空 2. （号码通知单号码） 不为空并且属于 3.（票代码）不为空并且属于
		if (StringUtils.isEmpty(continuousNo) && StringUtils.isNotEmpty(numberConfirm)
				&& StringUtils.isNotEmpty(codeConfirm)) {
			String invoiceCode = recognitionInfo.getString("invoiceCode");
			String invoiceNo = recognitionInfo.getString("invoiceNo");
			boolean isCodeEquals = invoiceCode.equals(codeConfirm);
			boolean isNoEquals = invoiceNo.equals(numberConfirm);
			recognitionInfo.put("continuousNo", "0");
			if (!isCodeEquals || !isNoEquals) {
				recognitionInfo.put("continuousNo", "1");
			}
		}
		// 出租车票处理金额
		if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
			BigDecimal surcharge = recognitionInfo.getBigDecimal("surcharge");
			BigDecimal totalAmount = recognitionInfo.getBigDecimal("totalAmount") == null ? BigDecimal.ZERO
					: recognitionInfo.getBigDecimal("totalAmount");
			BigDecimal fare = recognitionInfo.getBigDecimal("fare") == null ? BigDecimal.ZERO
					: recognitionInfo.getBigDecimal("fare");
			boolean isEquals = totalAmount.compareTo(fare) == 0;
			if (isEquals && surcharge != null) {
				recognitionInfo.put("totalAmount", totalAmount.add(surcharge));
			}
		}
	}

	/**
	 * 非增值税发票处理混票 / 转非增值税发票。不验证
	 * 
	 * @param recognitionInfo 识别结果
	 * @param invoiceType     非增值税发票类型
	 */
	private void recognitionInvoiceMix(JSONObject recognitionInfo, Long invoiceType) {
		// Results that passed validation, and so carry a serialNo, get the full non-VAT
		// conversion; the rest only get field renames.
		String serialNo = recognitionInfo.getString("serialNo");
		if (StringUtils.isNotEmpty(serialNo)) {
			invoiceCollectService.convertUnVatInvoice(recognitionInfo, false);
		} else {
			convertFalseField(invoiceType, recognitionInfo);
		}
	}

	/**
	 * 转换字段
	 * 
	 * @param invoiceType           发票类型
	 * @param recognitionInfo 发票识别信息
	 */
	private void convertFalseField(Long invoiceType, JSONObject recognitionInfo) {
		// Copies recognition field names into the names the check side uses; the original fields
		// stay.
		if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
			recognitionInfo.put("printingSequenceNo", recognitionInfo.getString("sequenceNo"));
			recognitionInfo.put("seat", recognitionInfo.getString("seatGrade"));
			recognitionInfo.put("customerIdentityNum", recognitionInfo.getString("customerIdNo"));
		} else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
			recognitionInfo.put("electronicTicketNum", recognitionInfo.getString("eticketNo"));
			recognitionInfo.put("customerIdentityNum", recognitionInfo.getString("customerIdNo"));
			recognitionInfo.put("otherTotalTaxAmount", recognitionInfo.getString("otherAmount"));
		}

	}

	/**
	 *
	 * @param targetArray   查验结果列表
	 * @param businessParam 业务参数
	 * @return 附件信息列表
	 */
	public JSONArray bindAttachInvoice(JSONArray targetArray, JSONObject businessParam) {
		// With an empty type map every lookup is null, so every entry not marked original is
		// treated as a sales-list page.
		return bindAttachInvoice(targetArray, businessParam, new HashMap<>(0));
	}

	/**
	 * 抽取公共方法 找到一行中包含的发票信息 和 所在的附件 找到合适的附件 并绑定发票信息（销货清单 / 非增 绑定）
	 * 
	 * @param targetArray       查验结果列表
	 * @param businessParam     业务参数
	 * @param invoiceTypeMap    增值税发票信息
	 */
	public JSONArray bindAttachInvoice(JSONArray targetArray, JSONObject businessParam,
			Map<String, Long> invoiceTypeMap) {
		// For each sales-list page that is not an original, saves a rim_attach record and returns
		// its fields. If a VAT invoice with the same code and number exists, it also links the
		// attachment to it and copies page_sum into salelist_sum.
		JSONArray attachArray = new JSONArray();
		if (targetArray.size() == 0) {
			return attachArray;
		}
		targetArray.stream().forEach(i -> {
			JSONObject invoiceInfo = (JSONObject) i;
			// Each entry is expected to carry pageNo, which is unboxed to int here.
			int pageNo = invoiceInfo.getInteger("pageNo");
			boolean originalCheck = "1".equals(invoiceInfo.getString("originalState"));
			String invoiceCode = invoiceInfo.getString("invoiceCode");
			String invoiceNo = invoiceInfo.getString("invoiceNo");
			// The key is the trimmed code and number concatenated with no separator.
			Long invoiceType = invoiceTypeMap
					.get(StringUtils.trimToEmpty(invoiceCode) + StringUtils.trimToEmpty(invoiceNo));
			boolean salerInvoiceType = invoiceType == null || InvoiceConvertUtils.isSaleListInvoiceType(invoiceType);
			if (!originalCheck && salerInvoiceType) {
				DynamicObject attachObject = getAttachDynamicObject(invoiceInfo, businessParam);
				DynamicObject attachSaveObject = (DynamicObject) SaveServiceHelper.save(new DynamicObject[] { attachObject })[0];
				JSONObject attachInfo = new JSONObject(DynamicObjectUtil.dynamicObject2Map(attachSaveObject));
				// 附件跟发票对应关系
				attachInfo.put("invoiceCode", invoiceCode);
				attachInfo.put("invoiceNo", invoiceNo);
				DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(
						Long.valueOf(1503642129396971520L),
						"bdm_attach_type");
				attachInfo.put("simplify_name", attachTypeObj.getString("simplify_name"));
				attachInfo.put("attach_category_grid", attachTypeObj.getString("name"));
				// Derived from the attachment id, so the same attachment always gets the same
				// serialNo.
				attachInfo.put("serialNo", MD5.md5Hex(attachObject.get("id").toString()));
				attachInfo.put("pageNo", pageNo);
				long attachId = (Long) attachSaveObject.getPkValue();
				// *** 同时保存增值税发票上附件清单页数信息和和附件跟发票关系***
				QFilter codeFilter = new QFilter("invoice_code", "=", invoiceCode);
				QFilter noFilter = new QFilter("invoice_no", "=", invoiceNo);
				Long[] vatTypes = InputInvoiceTypeEnum.getVatTypes();
				QFilter typeFilter = new QFilter("invoice_type", "in", vatTypes);
				String mainFields = MetadataUtil.getFields("rim_invoice");
				DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("rim_invoice", mainFields,
						new QFilter[] { codeFilter, noFilter, typeFilter });
				if (invoiceObject != null) {
					attachInfo.put("isVat", "1");
					DynamicObject attachRelationObject = getAttachRelationDynamicObject(attachId,
							invoiceObject.getString("serial_no"));
					if (attachRelationObject != null) {
						SaveServiceHelper.save(new DynamicObject[] { attachRelationObject });
					}
					
					// Only a non-zero page_sum, parsed from the sales-list page number, updates
					// the invoice.
					int page_sum = attachInfo.getInteger("page_sum");
					if (page_sum != 0) {
						invoiceObject.set("salelist_sum", page_sum);
						SaveServiceHelper.save(new DynamicObject[] { invoiceObject });
					}
					
				}
				attachArray.add(attachInfo);

			}
		});
		return attachArray;
	}

	/**
	 * Returns null when the attachment already has any relation row, so at most one relation is
	 * created here per attachment. Otherwise builds a type 3 relation and copies expense_id from
	 * an existing relation to the same invoice.
	 */
	private DynamicObject getAttachRelationDynamicObject(long attachId, String serialNo) {
		DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation","id",
				new QFilter[] { new QFilter("attach_id", "=", String.valueOf(attachId)) });
		if(collect.size()>0) {
			return null;
		}
		DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
		relationObject.set("attach_id", attachId);
		relationObject.set("relation_type", 3);
		relationObject.set("relation_id", serialNo);
		// 绑定该发票的报销单，提供查询绑定的接口使用。
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("rim_attach_relation",
				"expense_id", new QFilter[] { new QFilter("relation_id", "=", serialNo) });
		if (dynamicObject != null) {
			relationObject.set("expense_id", dynamicObject.getString("expense_id"));
		}
		return relationObject;
	}

	/**
	 * Reuses an attachment with the same attach_no, category and file hash unless fileType is "1";
	 * then every field below is overwritten.
	 */
	private DynamicObject getAttachDynamicObject(JSONObject invoiceInfo, JSONObject businessParam) {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		StringBuilder attachNoSb = new StringBuilder();
		attachNoSb.append(invoiceInfo.getString("invoiceCode")).append('_');
		attachNoSb.append(invoiceInfo.getString("invoiceNo"));
		String attachNo = attachNoSb.toString();
		QFilter filter1 = new QFilter("attach_no", "=", attachNo);
		QFilter filter2 = new QFilter("attach_category", "=", AttachConstant.ATTACH_LIST_CATEGORY_ID);
		QFilter filter3 = new QFilter("attach_hash_value", "=", invoiceInfo.getString("fileHash"));

		DynamicObject idObject = QueryServiceHelper.queryOne("rim_attach", "id",
				new QFilter[] { filter1, filter2, filter3 });
		boolean pdfFlag = "1".equals(invoiceInfo.getString("fileType"));
		DynamicObject attachObject = null;
		// 未找到已有附件或为pdf文件时，新建附件。
		if (idObject == null || pdfFlag) {
			attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
			attachObject.set("create_time", new Date());
		} else {
			attachObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), "rim_attach");
		}
		attachObject.set("update_time", new Date());
		attachObject.set("user", userId);
		if (businessParam != null) {
			attachObject.set("rim_user", businessParam.get("rim_user"));
		}
		attachObject.set("attach_no", attachNo);
		attachObject.set("attach_url", invoiceInfo.getString("snapshotUrl"));
		String subFileName = invoiceInfo.getString("subFileName");
		if (StringUtils.isNotEmpty(subFileName)) {
			attachObject.set("attach_type", "2");
			attachObject.set("attach_name", subFileName);
			// Takes the text after the last dot; a name without a dot becomes its own extension.
			String fileExtension = subFileName.substring(subFileName.lastIndexOf('.') + 1);
			attachObject.set("file_extension", fileExtension);
		} else {
			attachObject.set("attach_type", invoiceInfo.getString("fileType"));
			attachObject.set("attach_name", invoiceInfo.getString("fileName"));
			String fileExtension = invoiceInfo.getString("fileName")
					.substring(invoiceInfo.getString("fileName").lastIndexOf('.') + 1);
			attachObject.set("file_extension", fileExtension);
		}
		attachObject.set("attach_category", AttachConstant.ATTACH_LIST_CATEGORY_ID);
		attachObject.set("original_name", invoiceInfo.getString("fileName"));
		attachObject.set("snapshot_url", invoiceInfo.getString("snapshotUrl"));
		attachObject.set("icon_url", invoiceInfo.getString("snapshotUrl"));
		attachObject.set("attach_hash_value", invoiceInfo.getString("fileHash"));
		String pageNum = invoiceInfo.getString("pageNum");
		// pageNum 为销货清单识别出的页码信息，解析出总页数和当前页码
		if (StringUtils.isNotEmpty(pageNum)) {
			try {
				// 共2页第1页  --》2,1
				String target = pageNum.replaceAll(" ", "");
				String subStr = target.substring(0, target.length() - 1);
				int index = subStr.indexOf('共');
				int index2 = subStr.indexOf('页');
				int index3 = subStr.indexOf('第');
				String pageSum = target.substring(index, index2).substring(1);
				String pageNo = target.substring(index3, subStr.length()).substring(1);
				attachObject.set("page_sum", Integer.valueOf(pageSum));
				attachObject.set("page_no", Integer.valueOf(pageNo));
			} catch (Exception e) {
				logger.info("截取总页码失败：", e);
			}
		}
		return attachObject;
	}

	/**
	 * 获取明细页面  显示 销货清单的页面单独处理
	 * 
	 * @param finalResult 所有的解析结果
	 * @return 销货清单解析结果
	 */
	public JSONArray getTargetArray(JSONArray finalResult) {
		// Keeps only the entries isSalePage accepts, collected into a new JSONArray.
		return finalResult.stream().filter(f -> {
			JSONObject invoiceInfo = (JSONObject) f;
			return isSalePage(invoiceInfo);
		}).collect(Collectors.toCollection(JSONArray::new));
	}

	/**
	 * A sales-list page is an other-type invoice with code and number whose title contains "清单" or
	 * "明细". saleListRecognition accepts "清单" only.
	 */
	public static boolean isSalePage(JSONObject invoiceInfo) {
		String invoiceCode = invoiceInfo.getString("invoiceCode");
		String invoiceNo = invoiceInfo.getString("invoiceNo");
		boolean typeCheck = InputInvoiceTypeEnum.OTHER_INVOICE.getCode()
				.equals(invoiceInfo.getLong("invoiceType"));
		boolean emptyCheck = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo);
		String title = invoiceInfo.getString("title");
		boolean titleCheck = StringUtils.isNotEmpty(title) && (title.contains("清单") || title.contains("明细"));
		if (typeCheck && emptyCheck && titleCheck) {
			return true;
		}
		return false;
	}

	/**
	 * 验证发票绑定附件关系
	 * 
	 * @param invoiceInfo json发票对象
	 */
	public void dealInvoiceAttachRelation(JSONObject invoiceInfo) {
		if (invoiceInfo == null) {
			return;
		}
		logger.info("处理发票绑定附件关系....");
		String invoiceCode = invoiceInfo.getString("invoiceCode");
		String invoiceNo = invoiceInfo.getString("invoiceNo");
		// Falls back to snake_case keys, so both front-end and entity-style maps work.
		invoiceCode = StringUtils.isNotEmpty(invoiceCode) ? invoiceCode : invoiceInfo.getString("invoice_code");
		invoiceNo = StringUtils.isNotEmpty(invoiceNo) ? invoiceNo : invoiceInfo.getString("invoice_no");

		StringBuilder attachNo = new StringBuilder();
		attachNo.append(invoiceCode).append('_').append(invoiceNo);
		DynamicObjectCollection attachCollect = this.getAttachDynamicByAttachNo(attachNo.toString());
		for (DynamicObject attachInfo : attachCollect) {
			String targetCode = attachInfo.getString("attach_no");
			if (StringUtils.isNotEmpty(targetCode)) {
				// attach_no must split into exactly code and number, so values with extra
				// underscores are skipped.
				String[] codeNo = targetCode.split("_");
				if (codeNo.length == 2 && invoiceCode.equals(codeNo[0]) && invoiceNo.equals(codeNo[1])) {
					DynamicObject attachRelationObject = getAttachRelationDynamicObject(attachInfo.getLong("id"),
							invoiceInfo.getString("serialNo"));
					if (attachRelationObject != null) {
						SaveServiceHelper.save(new DynamicObject[] { attachRelationObject });
					}
					logger.info("发票绑定附件关系保存成功....");
				}
			}
		}
		//保存完后 计算清单完整性
		JSONObject numObject = calcSaleListComplete(invoiceCode, invoiceNo, attachNo.toString());
		invoiceInfo.put("salelistSum", numObject.getString("salelistSum"));
		invoiceInfo.put("bindNum", numObject.getString("bindNum"));
	}
	
	/**
	 * 计算销货清单完整性
	 * @param invoiceCode
	 * @param invoiceNo
	 * @param attachNo
	 * @return 清单总页数和已绑定数
	 */
	public JSONObject calcSaleListComplete(String invoiceCode, String invoiceNo, String attachNo) {
		// Counts bound attachments, updates salelist_sum and salelist_complete on the invoice, and
		// returns both numbers. Example: sum 3 and 2 bound gives "2", 0 bound gives "3", 3 bound
		// gives "0".
		logger.info("计算清单完整性,{},{}",invoiceCode,invoiceNo);
		JSONObject numObject = new JSONObject();
		int saleListSum = 0;
		QFilter attachNoFilter = new QFilter("attach_no", "=", attachNo);
		String attachFields = MetadataUtil.getFields("rim_attach");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields,
				new QFilter[] { attachNoFilter });
		int bindNum = 0;
		if (attachCollect != null && attachCollect.length > 0) {
			// 配置了销货清单识别地址时，按页码去重统计绑定数
			String url = RimConfigUtils.getConfig("rim_recog_check", "salelistposturl");
			// With sales-list recognition configured, only distinct non-zero page numbers count.
			// Bound attachments with pages 1, 1 and 2 give 2 instead of 3.
			if (StringUtils.isNotEmpty(url)) {
				Set<Integer> numSet = Arrays.stream(attachCollect).filter(f -> {
					if (f.getInt("page_no") == 0) {
						// 没有页码的附件不计入
						return false;
					}
					Long attachId = f.getLong("id");
					boolean isBind = checkBind(attachId);
					if (!isBind) {
						return false;
					}
					return true;
				}).map(m -> m.getInt("page_no")).collect(Collectors.toSet());
				bindNum = numSet.size();
			} else {
				for (DynamicObject attachObject : attachCollect) {
					Long attachId = attachObject.getLong("id");
					boolean isBind = checkBind(attachId);
					if (isBind) {
						bindNum++;
					}
				}
			}
		}
		QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
		QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
		// 如果发票号码长度是20 那么忽略发票代码去找。
		if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
			// For 20-character numbers the code filter is replaced by null in the filter array,
			// leaving the number as the only condition built here.
			invoiceCodeFilter = null;
		}
		String mainFields = MetadataUtil.getFields("rim_invoice");
		DynamicObject mainObject = BusinessDataServiceHelper.loadSingle("rim_invoice", mainFields,
				new QFilter[] { invoiceNoFilter, invoiceCodeFilter });
		if (mainObject != null) {
			saleListSum = mainObject.getInt("salelist_sum");
			if (attachCollect != null && attachCollect.length > 0) {
				DynamicObject attachOne = attachCollect[0];
				int pageSum = attachOne.getInt("page_sum");
				// A non-zero page_sum on the first attachment replaces the stored sum, and the
				// replacement is saved with the status below.
				if (pageSum != 0 && pageSum != saleListSum) {
					mainObject.set("salelist_sum", pageSum);
					saleListSum = pageSum;
				}
			}

			if (bindNum == 0) {
				mainObject.set("salelist_complete", "3");
			} else if (bindNum < saleListSum) {
				mainObject.set("salelist_complete", "2");
			} else {
				mainObject.set("salelist_complete", "0");
			}
			SaveServiceHelper.save(new DynamicObject[] { mainObject });
			logger.info("计算清单完整性完毕,{},{}",invoiceCode,invoiceNo);
		}
		// If no invoice is found, salelistSum stays 0 and nothing is saved.
		numObject.put("salelistSum", saleListSum);
		numObject.put("bindNum", bindNum);
		return numObject;
	}

	/**
	 * 获取未绑定的销货清单附件集合
	 * 
	 * @param attachNo
	 * @return 未绑定的附件
	 */
	private DynamicObjectCollection getAttachDynamicByAttachNo(String attachNo) {
		// Returns only the attachments with this attach_no that checkBind reports as not yet
		// bound.
		DynamicObjectCollection result = new DynamicObjectCollection();
		QFilter attachNoFilter = new QFilter("attach_no", "=", attachNo);
		String attachFields = MetadataUtil.getFields("rim_attach");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach", attachFields,
				new QFilter[] { attachNoFilter });
		if (attachCollect != null && attachCollect.length > 0) {
			for (DynamicObject attachObject : attachCollect) {
				Long attachId = attachObject.getLong("id");
				// 已经绑定过的，不返回了，如果没有绑定，返回一个集合
				boolean isBind = checkBind(attachId);
				if (!isBind) {
					result.add(attachObject);
				}
			}
		}
		return result;
	}

	public boolean checkBind(Long attachId) {
		// An attachment counts as bound when any relation row exists for it whose relation_id is
		// not a single space.
		QFilter attachIdFilter = new QFilter("attach_id", "=", attachId.toString());
		QFilter relationIdFilter = new QFilter("relation_id", "!=", " ");
		String attachFields = MetadataUtil.getFields("rim_attach_relation");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach_relation",
				attachFields, new QFilter[] { attachIdFilter, relationIdFilter });
		if (attachCollect != null && attachCollect.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 查询附件绑定了多少张纸票。
	 * 
	 * @param attachIdList
	 * @return 已绑定的附件数
	 */
	public int queryAttachNum(List<String> attachIdList) {
		// 统计已绑定发票的附件
		QFilter attachIdFilter = new QFilter("attach_id", "in", attachIdList);
		QFilter relationIdFilter = new QFilter("relation_id", "!=", " ");
		DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation", "id,attach_id",
				new QFilter[] { attachIdFilter, relationIdFilter });
		if (collect == null || collect.isEmpty()) {
			return 0;
		}

		// Distinct attach ids are counted, so an attachment bound to two invoices counts once.
		Set<String> set = new HashSet<>(collect.size());
		collect.forEach(obj -> set.add(obj.getString("attach_id")));
		return set.size();
	}

	/**
	 * 通过附件id 查询 绑定过的附件
	 * 
	 * @param attachIds
	 * @return 发票代码_号码 与绑定件数
	 */
	public Map<String, Integer> filterBindAttach(List<String> attachIds) {
		// Groups relations by relation_id, the invoice serialNo, counts each group, and re-keys
		// the counts as "code_number" using rim_invoice.
		QFilter attachIdFilter = new QFilter("attach_id", "in", attachIds);
		QFilter relationIdFilter = new QFilter("relation_id", "!=", " ");
		String attachFields = MetadataUtil.getFields("rim_attach_relation");
		DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach_relation",
				attachFields, new QFilter[] { attachIdFilter, relationIdFilter });
		// No relation rows gives an empty map.
		if (attachCollect.length == 0) {
			return new HashMap<String, Integer>();
		}
		Map<String, List<DynamicObject>> relationGroup = Arrays.stream(attachCollect)
				.collect(Collectors.groupingBy(attach -> attach.getString("relation_id")));
		// 先返回一个map，key 含义为 serialNo，value为绑定件数。
		Map<String, Integer> map = Maps.newHashMapWithExpectedSize(relationGroup.size());
		List<String> serialList = Lists.newArrayList();
		for (Map.Entry<String, List<DynamicObject>> entry : relationGroup.entrySet()) {
			map.put(entry.getKey(), entry.getValue().size());
			serialList.add(entry.getKey());
		}

		QFilter serialFilter = new QFilter("serial_no", "in", serialList);
		DynamicObject[] invoiceCollect = BusinessDataServiceHelper.load("rim_invoice", // 实体编码
				"serial_no, invoice_code, invoice_no", // 实体属性字段，多个字段以","分隔
				new QFilter[] { serialFilter });
		Map<String, String> invoiceMap = Maps.newHashMapWithExpectedSize(invoiceCollect.length);
		for (DynamicObject invoice : invoiceCollect) {
			invoiceMap.put(invoice.getString("serial_no"),
					invoice.getString("invoice_code") + '_' + invoice.getString("invoice_no"));
		}

		Map<String, Integer> result = Maps.newHashMapWithExpectedSize(map.size());
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
			// A serialNo with no matching invoice becomes a null key, and two serials mapping to
			// the same code and number keep only the later count.
			result.put(invoiceMap.get(entry.getKey()), entry.getValue());
		}
		return result;
	}
}
