/*
 * Builds the services' result JSON and tests it. Every builder sets errcode and description, and
 * the data variants then add a data entry. The success builders and isSuccess both use
 * ErrorType.SUCCESS's code, so a result built as a success always tests as one.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Builds the standard result JSON of the services, {"errcode", "description", "data"}, and tests
 * it for success (errcode equal to ErrorType.SUCCESS).
 */
public class ResultContant {

    public static final String ERRCODE = "errcode";
    public static final String DESCRIPTION = "description";
    public static final String DATA = "data";

    public static JSONObject createJSONObject(ErrorType errorType) {
        return createJSONObject(errorType.getCode(), errorType.getName());
    }

    public static JSONObject createJSONObject(String errcode, String description) {
        JSONObject result = new JSONObject();
        result.put(ERRCODE, errcode);
        result.put(DESCRIPTION, description);
        return result;
    }

    /**
     * The three-argument form first builds the errcode and description pair and then adds data, so
     * data is always the last key set.
     */
    public static JSONObject createJSONObject(String errcode, String description, JSONObject data) {
        JSONObject result = createJSONObject(errcode, description);
        result.put(DATA, data);
        return result;
    }

    public static JSONObject createSuccessJSONObject() {
        return createJSONObject(ErrorType.SUCCESS);
    }

    public static JSONObject createSuccessJSONObject(JSONObject data) {
        JSONObject result = createSuccessJSONObject();
        result.put(DATA, data);
        return result;
    }

    public static JSONObject createSuccessJSONObject(JSONArray data) {
        JSONObject result = createSuccessJSONObject();
        result.put(DATA, data);
        return result;
    }

    /**
     * A null result is not a success.
     */
    public static boolean isSuccess(JSONObject result) {
        // The errcode is read with getString, so a numeric errcode is compared in its string form.
        // A missing errcode or any code other than the success code counts as failure.
        return result != null && ErrorType.SUCCESS.getCode().equals(result.getString(ERRCODE));
    }
}
