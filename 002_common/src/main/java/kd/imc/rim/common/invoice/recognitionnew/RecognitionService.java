/*
 * Contract for invoice recognition backends, with default methods that store raw recognition
 * replies in rim_recognition_result and read them back. Rows are keyed by file hash, page number
 * and service type. A lookup uses only the newest matching row, and only while it is younger than
 * the param's cache hours.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;

/**
 * 发票识别服务；识别结果按文件hash、页码和服务类型保存，在缓存时长（小时）内可直接复用
 */
public interface RecognitionService {

    String RECOGNITION_RESULT_ENTITY = "rim_recognition_result";

    RecognitionResult recognitionInvoice(RecognitionParam recognitionParam);

    String getServiceType(RecognitionParam recognitionParam);

    /**
     * 保存识别接口的原始返回
     */
    default void saveRecognition(RecognitionParam param, String serviceType, String result, long costMillis) {
        // Without a file hash or a non-empty result nothing is stored, because the row could never
        // be found again by getRecognitionResultFromDb.
        if (StringUtils.isEmpty(param.getLocalHash()) || StringUtils.isEmpty(result)) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(RECOGNITION_RESULT_ENTITY);
        obj.set("file_hash", param.getLocalHash());
        obj.set("page_no", param.getPageNo());
        obj.set("service_type", serviceType);
        obj.set("file_name", param.getFileName());
        obj.set("result", result);
        obj.set("cost_time", costMillis);
        obj.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * 查询缓存时长内保存的识别结果，缓存时长为0或没有结果时返回null
     */
    default String getRecognitionResultFromDb(RecognitionParam param, String serviceType) {
        // A cache time of zero or less turns reuse off entirely.
        if (param.getCacheHour() <= 0 || StringUtils.isEmpty(param.getLocalHash())) {
            return null;
        }
        QFilter filter = new QFilter("file_hash", "=", param.getLocalHash());
        filter.and(new QFilter("page_no", "=", param.getPageNo()));
        filter.and(new QFilter("service_type", "=", serviceType));
        // Sorting newest first makes results.get(0) the latest row; older rows are never used,
        // even when the latest one has expired.
        DynamicObjectCollection results = QueryServiceHelper.query(RECOGNITION_RESULT_ENTITY, "id,result,create_time",
                new QFilter[]{filter}, "create_time desc");
        if (results == null || results.isEmpty()) {
            return null;
        }
        DynamicObject latest = results.get(0);
        Date createTime = latest.getDate("create_time");
        // 3600L forces long arithmetic; cacheHour 24 gives 86,400,000 ms.
        long validMillis = param.getCacheHour() * 3600L * 1000L;
        if (createTime == null || System.currentTimeMillis() - createTime.getTime() > validMillis) {
            return null;
        }
        return latest.getString("result");
    }
}
