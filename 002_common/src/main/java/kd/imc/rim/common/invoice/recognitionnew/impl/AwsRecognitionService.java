/*
 * Recognizes invoice files through a remote AI service, reusing a stored response when one exists.
 * recognitionInvoice first asks getResultFromDb for a saved raw response under the type from
 * getServiceType. Only when that yields null does getResultFromAws build a form request, pick the
 * endpoint from config and the app code, post the file and store the raw reply. Both paths pass
 * the raw text to getRecoginitionData, which fills errcode and description and returns the invoice
 * array. setResultValue then normalizes each entry, and convertRecognition turns the array into
 * the result's data list.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

import org.apache.commons.compress.utils.Lists;

public class AwsRecognitionService implements RecognitionService {

    private static Log logger = LogFactory.getLog(AwsRecognitionService.class);
    private static final int connectionTimeout = 3000;//请求连接超时时间(毫秒)
    private static final int readTimeout = 60000;//请求响应超时时间(毫秒)

    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) {

        //优先从db获取, 获取不到则调用AWS
        RecognitionResult recognitionResult = getResultFromDb(recognitionParam);
        // A null from getResultFromDb means either no stored response or a stored one without a
        // usable data section, so both cases go to the remote call.
        if (recognitionResult == null) {
            recognitionResult = getResultFromAws(recognitionParam);
        }
        return recognitionResult;
    }

    /**
     * Builds the multipart body, picks the endpoint and posts the file. Any failure, including a
     * missing or non-numeric orgId in extMap, surfaces as a MsgException. The returned result
     * keeps errcode and description even when the reply carries no invoice data.
     */
    private RecognitionResult getResultFromAws(RecognitionParam recognitionParam) {

        RecognitionResult recognitionResult = new RecognitionResult();
        Map<String, Object> extMap = recognitionParam.getExtMap();
        Map<String, Object> bodyMap = Maps.newHashMap();
        // String concatenation turns a missing eid or taxNo into the text "null" rather than
        // dropping the field.
        bodyMap.put("eid", extMap.get("eid") + "");
        bodyMap.put("taxNo", extMap.get("taxNo") + "");
        bodyMap.put("recogType", recognitionParam.getRecogType());
        bodyMap.put("overseaAppCode", recognitionParam.getAppCode());
        try{
            String serviceType = getServiceType(recognitionParam);
            Map<String, String> headers = Maps.newHashMap();
            String url = "";
            boolean overseaFlag = false;
            // 参数 是否使用海外发票识别
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String isOverseaRecognition = configMap.get("is_oversea_recognition");
            String privateAiUrl = configMap.get("private_ai_url");
            boolean isPrivateAi = "1".equals(isOverseaRecognition) && StringUtils.isNotEmpty(privateAiUrl);
            String token = "";
            // A non-empty app code switches to oversea mode. The reply is then parsed as a data
            // array, and the request carries the common client-platform header and templateId 1.
            // The URL is the private AI address when the config flag is "1" and that address is
            // set; otherwise it is a token-based oversea endpoint.
            if (StringUtils.isNotEmpty(recognitionParam.getAppCode())) {
                headers.put("client-platform", "common");
                overseaFlag = true;
                bodyMap.put("templateId", "1");

                if (isPrivateAi) {
                    logger.info("使用海外发票私有化AI识别...");
                    url = privateAiUrl;
                } else {
                    token = AwsFpyService.newInstance().getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
                    url = AwsFpyService.newInstance().getUrl("msg_oversea_invoice_recognition", token);
                }
            }
            // Without an app code, or when the oversea endpoint lookup came back empty, the pure
            // recognition endpoint is used with a fresh token.
            if (StringUtils.isEmpty(url)) {
                token = AwsFpyService.newInstance().getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
                url = AwsFpyService.newInstance().getUrl("pure_recognition", token);
            }
            // When no endpoint resolves, callers get a one-element list holding null instead of an
            // exception.
            if (StringUtils.isEmpty(url)) {
                recognitionResult.setData(new ArrayList<>(Collections.singletonList(null)));
                return recognitionResult;
            }
            long start =  System.currentTimeMillis();

            ByteArrayInputStream valueInputStream = recognitionParam.getFileByteArrayInputStream();

            String valueFileName = recognitionParam.getFileName();

            // With retryTimes at 1 the loop body runs once, so the times < retryTimes branch below
            // is not reached and a defaultOther entry only blocks storing.
            int retryTimes = 1;
            for (int times = 1; times <= retryTimes; times++) {
                logger.info("aws识别bodyMap:{}", bodyMap);

                // The start time is appended as a query parameter, starting a query string when the
                // URL has none.
                String result = HttpUtil.postFormData(url + (url.contains("?") ? "&" : "?") + "t=" + start, AwsFpyService.newInstance().getProxy(), headers, valueInputStream, valueFileName, bodyMap, connectionTimeout, readTimeout);
                logger.info("aws识别接口返回结果{}：{}", times, result);
                boolean reTry = false;
                // An empty reply leaves data unset and falls out of the loop, so the result is
                // returned as built.
                if (StringUtils.isNotEmpty(result)) {

                    JSONArray recognitionArray = getRecoginitionData(recognitionResult, result, overseaFlag);
                    // A reply without a usable data section returns at once, with only errcode and
                    // description filled.
                    if (recognitionArray == null) {
                        return recognitionResult;
                    }

                    // Any entry whose defaultOther is "1" keeps the raw reply from being stored
                    // for later lookups. The entries are still normalized and returned.
                    boolean saveFlag = true;
                    for (int i = 0; i < recognitionArray.size(); i++) {
                        JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
                        if ("1".equals(invoiceInfo.getString("defaultOther"))) {
                            saveFlag = false;
                            if (times < retryTimes) {
                                reTry = true;
                                throw new MsgException("0002", ResManager.loadKDString("aws识别异常","AwsRecognitionService_0","imc-rim-common",new Object[0]));
                            }
                        }
                        setResultValue(invoiceInfo);
                    }
                    if(reTry){
                        continue;
                    }
                    if (saveFlag) {
                        // The raw JSON text is stored together with the milliseconds elapsed since
                        // start, so getResultFromDb can later parse it the same way.
                        saveRecognition(recognitionParam, serviceType, result, (System.currentTimeMillis() - start));
                    }

                    recognitionResult.setData(convertRecognition(recognitionArray));
                    break;

                }
            }


        } catch(Throwable e){
            // Everything thrown is turned into a MsgException: an existing MsgException is
            // rethrown with its own code and message, and anything else becomes code 0001.
            logger.error("AwsRecognitionService exception:", e);
            if (e instanceof MsgException) {
                throw new MsgException(((MsgException)e).getErrorCode(), ((MsgException)e).getErrorMsg());
            }
            throw new MsgException("0001", ResManager.loadKDString("aws识别异常","AwsRecognitionService_0","imc-rim-common",new Object[0]));
        }

        return recognitionResult;
    }

    private RecognitionResult getResultFromDb(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();

        String serviceType = getServiceType(recognitionParam);
        String resultStr = getRecognitionResultFromDb(recognitionParam, serviceType);
        if (StringUtils.isEmpty(resultStr)) {
            return null;
        }
        boolean overseaFlag = false;
        // Stored text is classified by content. Only the domestic format carries the
        // recoginitionData key, so its absence selects the oversea array parsing.
        if (!resultStr.contains("recoginitionData")) {
            overseaFlag = true;
        }
        JSONArray recognitionArray = getRecoginitionData(recognitionResult, resultStr, overseaFlag);
        if (recognitionArray == null) {
            return null;
        }

        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
            setResultValue(invoiceInfo);
        }

        recognitionResult.setData(convertRecognition(recognitionArray));

        return recognitionResult;
    }

    /**
     * Copies errcode and description into the result before reading data, so they survive even
     * when null is returned. In oversea replies, data is an array of header/detail objects; each
     * is flattened by mergeData and tagged with the oversea AWS type. In other replies, data is an
     * object whose recoginitionData array is returned as is. Errors while reading data are logged
     * and give null, but the initial parse sits outside that guard.
     */
    private JSONArray getRecoginitionData(RecognitionResult recognitionResult, String resultStr, boolean overseaFlag) {
        if (StringUtils.isNotEmpty(resultStr)) {
            JSONObject recognitionJson = JSONObject.parseObject(resultStr);
            recognitionResult.setErrcode(recognitionJson.getString("errcode"));
            recognitionResult.setDescription(recognitionJson.getString("description"));
            try {
                if (overseaFlag) {
                    JSONArray data = recognitionJson.getJSONArray("data");
                    if (data == null) {
                        return null;
                    }

                    JSONArray mergeResult = new JSONArray();
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject overseaInfo = mergeData(data.getJSONObject(i));
                        overseaInfo.put("invoiceType", InputInvoiceTypeEnum.OVERSEA_INVOICE.getAwsType());
                        mergeResult.add(overseaInfo);
                    }
                    return mergeResult;
                } else {
                    JSONObject data = recognitionJson.getJSONObject("data");
                    if (data == null) {
                        return null;
                    }

                    return data.getJSONArray("recoginitionData");
                }
            } catch (Exception e) {
                logger.info("getRecoginitionData exception:", e);
            }
        }
        return null;
    }

    /**
     * Flattens one oversea entry. A header value that is itself an object has its keys merged into
     * the top level, other values keep their own key, and a later key overwrites an earlier one
     * with the same name. Goods lines become items, and at most the first five tax summaries
     * become numbered fields. For example, with seven summaries only taxType1 through taxType5 and
     * their matching rate, net amount and tax fields are set.
     */
    private JSONObject mergeData(JSONObject overseaInfo) {
        JSONObject header = overseaInfo.getJSONObject("header");
        JSONObject invoiceInfo = new JSONObject();
        if (!header.isEmpty()) {
            for (String key : header.keySet()) {
                Object keyInfo = header.get(key);
                if (keyInfo instanceof JSONObject) {
                    invoiceInfo.putAll((JSONObject)keyInfo);
                } else {
                    invoiceInfo.put(key, keyInfo);
                }

            }
        }

        JSONObject detail = overseaInfo.getJSONObject("detail");
        if (!detail.isEmpty()) {
            JSONArray goodsInfo = detail.getJSONArray("detailOfGoodsOrServices");
            invoiceInfo.put("items", goodsInfo);

            JSONArray taxSummaryInfo = detail.getJSONArray("detailOfTaxSummary");
            if (taxSummaryInfo != null && taxSummaryInfo.size() > 0) {
                int index = Math.min(taxSummaryInfo.size(), 5);
                for (int i = 0; i < index; i++) {
                    invoiceInfo.put("taxType" + (i+1), taxSummaryInfo.getJSONObject(i).getString("taxCategory"));
                    invoiceInfo.put("taxRate" + (i+1), taxSummaryInfo.getJSONObject(i).getString("taxRate"));
                    invoiceInfo.put("invoiceAmount" + (i+1), taxSummaryInfo.getJSONObject(i).getString("netTaxableAmount"));
                    invoiceInfo.put("taxAmount" + (i+1), taxSummaryInfo.getJSONObject(i).getString("tax"));
                }
            }
        }

        return invoiceInfo;
    }

    /**
     * Runs on every entry from both paths. It clears the three URL fields and replaces the AWS
     * type text with the internal invoice type code. For air invoices it also lifts seat grade,
     * flight number and seat grade name from the first item onto the invoice.
     */
    private void setResultValue(JSONObject invoiceInfo) {

        invoiceInfo.put("snapshotUrl", "");
        invoiceInfo.put("kdcloudUrl", "");
        invoiceInfo.put("downloadUrl", "");

        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceInfo.getString("invoiceType"));
        invoiceInfo.put("invoiceType", invoiceType);

        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            JSONArray items = invoiceInfo.getJSONArray("items");
            if (items != null && items.size() > 0) {
                JSONObject firstOne = items.getJSONObject(0);
                invoiceInfo.put("seatGrade", firstOne.getString("seatGrade"));
                invoiceInfo.put("flightNum", firstOne.getString("flightNum"));
                invoiceInfo.put("seatGradeName", AirConvertService.convertSeatName(firstOne.getString("seatGrade")));
            }
        }
    }

    /**
     * ConvertFieldUtil fills the list from the array, using items as the key for line entries.
     */
    private List<Object> convertRecognition(JSONArray recognitionArray) {
        List<Object> entityList = Lists.newArrayList();

        ConvertFieldUtil.convertRecognitionEntity(entityList, recognitionArray, "items");
        return entityList;
    }

    /**
     * The service type is "aws" with recogType appended, so a recogType of 1 gives "aws1";
     * getResultFromAws passes the same value when storing a reply, and getResultFromDb uses it to
     * look one up.
     */
    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        return "aws" + recognitionParam.getRecogType();
    }

}
