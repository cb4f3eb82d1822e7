/*
 * Groups check_status codes into success and fail sets and maps check result codes to localized
 * text. The status getters hand out clones, so a caller that edits its array cannot change the
 * shared sets. The description lookup builds a fresh map from ResManager on every call.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 查验状态常量。check_status: 1 查验成功, 4 无需查验, 0 未查验, 2 查验失败,
 * 3 暂不查验。
 */
public class CheckContant {

    private static final String[] SUCCESS_STATUS = {"1", "4"};

    private static final String[] FAIL_STATUS = {"0", "2", "3"};

    public static String[] getSuccessStatus() {
        return SUCCESS_STATUS.clone();
    }

    public static String[] getFailStatus() {
        return FAIL_STATUS.clone();
    }

    /**
     * Text of a check result code; "" for an unknown or empty code, so callers fall back to the
     * description returned with the result.
     */
    public static String getCheckResultDesc(String errcode) {
        if (errcode == null) {
            return "";
        }
        // The code is trimmed before lookup, so " 0009 " matches "0009". A code outside the five
        // entries, such as "0001", finds null in the map and so gives "".
        String desc = getCheckResultDescMap().get(errcode.trim());
        return desc == null ? "" : desc;
    }

    private static Map<String, String> getCheckResultDescMap() {
        Map<String, String> map = new HashMap<>(8);
        map.put("0000", ResManager.loadKDString("查验成功", "CheckContant_0", "imc-rim-common", new Object[0]));
        map.put("0002", ResManager.loadKDString("超过该张发票当日查验次数", "CheckContant_1", "imc-rim-common", new Object[0]));
        map.put("0005", ResManager.loadKDString("查验请求不合法", "CheckContant_2", "imc-rim-common", new Object[0]));
        map.put("0006", ResManager.loadKDString("发票信息不一致", "CheckContant_3", "imc-rim-common", new Object[0]));
        map.put("0009", ResManager.loadKDString("查无此票", "CheckContant_4", "imc-rim-common", new Object[0]));
        return map;
    }
}
