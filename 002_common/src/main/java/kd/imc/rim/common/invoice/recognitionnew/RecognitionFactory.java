/*
 * Chooses the recognition implementation. A configured class name is instantiated reflectively
 * through its no-arg constructor. AwsRecognitionService is returned when the name is empty, names
 * that class, fails to load or names a class that is not a RecognitionService. A separate inner
 * service posts a sale-list file as multipart form data to a configured URL and adapts the JSON
 * reply into a RecognitionResult.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 识别服务工厂：参数 rim_recog_check.rimpl 指定实现类，为空时使用AWS识别
 */
public class RecognitionFactory {

    private static final Log logger = LogFactory.getLog(RecognitionFactory.class);

    private RecognitionFactory() {
    }

    /**
     * A new instance is created on every call; nothing is cached.
     */
    public static RecognitionService getRecognitionService(String implClass) {
        if (StringUtils.isEmpty(implClass) || AwsRecognitionService.class.getName().equals(implClass)) {
            return new AwsRecognitionService();
        }
        try {
            Object service = Class.forName(implClass).getDeclaredConstructor().newInstance();
            if (service instanceof RecognitionService) {
                return (RecognitionService) service;
            }
            logger.info("识别实现类{}不是识别服务，使用默认识别", implClass);
        } catch (ReflectiveOperationException | LinkageError e) {
            logger.error("识别实现类加载失败:" + implClass, e);
        }
        return new AwsRecognitionService();
    }

    /**
     * 销货清单识别服务，地址取参数 rim_recog_check.salelistposturl
     */
    public static RecognitionService getSaleListRecognitionService() {
        return new SaleListRecognitionService();
    }

    private static class SaleListRecognitionService implements RecognitionService {

        private static final int CONNECT_TIMEOUT = 3000;
        private static final int READ_TIMEOUT = 60000;

        @Override
        public RecognitionResult recognitionInvoice(RecognitionParam param) {
            RecognitionResult result = new RecognitionResult();
            Map<String, String> configMap = param.getRecogConfigMap();
            // The config map carried by the param wins; the platform config rim_recog_check is
            // read only when it is null.
            if (configMap == null) {
                configMap = ImcConfigUtil.getValue("rim_recog_check");
            }
            String url = configMap == null ? null : configMap.get("salelistposturl");
            // Without a URL, no request is made and errcode 0001 is returned with no description.
            if (StringUtils.isEmpty(url)) {
                result.setErrcode("0001");
                return result;
            }
            Map<String, Object> bodyMap = new HashMap<>(4);
            Map<String, Object> extMap = param.getExtMap();
            if (extMap != null) {
                // Values are concatenated with "", so a missing taxNo or eid is sent as the text
                // "null".
                bodyMap.put("taxNo", extMap.get("taxNo") + "");
                bodyMap.put("eid", extMap.get("eid") + "");
            }
            String reply;
            try {
                // No extra headers are sent and the proxy is resolved by HttpUtil for this URL.
                // Timeouts are 3 s to connect and 60 s to read.
                reply = HttpUtil.postFormData(url, HttpUtil.getProxy(url, null), new HashMap<>(1),
                        param.getFileByteArrayInputStream(), param.getFileName(), bodyMap, CONNECT_TIMEOUT, READ_TIMEOUT);
            } catch (IOException e) {
                logger.error("销货清单识别失败", e);
                result.setErrcode("0001");
                result.setDescription(e.getMessage());
                return result;
            }
            logger.info("销货清单识别返回:{}", reply);
            // An empty reply is reported as 0001, like a transport failure.
            if (StringUtils.isEmpty(reply)) {
                result.setErrcode("0001");
                return result;
            }
            // errcode and description are copied from the reply as they are, and pages are
            // collected whatever errcode says.
            JSONObject json = JSONObject.parseObject(reply);
            result.setErrcode(json.getString("errcode"));
            result.setDescription(json.getString("description"));
            List<JSONObject> pages = new ArrayList<>(8);
            Object data = json.get("data");
            JSONArray array = null;
            // data may be the page array itself or an object holding it under "recoginitionData";
            // any other shape gives an empty page list.
            if (data instanceof JSONArray) {
                array = (JSONArray) data;
            } else if (data instanceof JSONObject) {
                array = ((JSONObject) data).getJSONArray("recoginitionData");
            }
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    pages.add(array.getJSONObject(i));
                }
            }
            result.setData(pages);
            return result;
        }

        @Override
        public String getServiceType(RecognitionParam param) {
            // The type is fixed and does not depend on the param.
            return "salelist";
        }
    }
}
