package kd.imc.rim.common.constant;

/**
 * 附件常量
 */
public class AttachConstant {

    /**
     * 附件分类：其他（基础资料 bdm_attach_type 的 id）
     */
    public static final Long ATTACH_OTHER_CATEGORY_ID = 1L;

    /**
     * 附件分类：销货清单（基础资料 bdm_attach_type 的 id）
     */
    public static final Long ATTACH_LIST_CATEGORY_ID = 2L;

    private static final String LOCAL_ICON_DIR = "icons/";

    /**
     * True for an icon shipped with the web client ("icons/..." with or without a leading slash),
     * false for an attachment key or an absolute URL.
     */
    public static boolean isLocalIcon(String path) {
        if (path == null) {
            return false;
        }
        // One leading slash is stripped, so "/icons/a.png" and "icons/a.png" both count as local
        // icons, while "//icons/a.png" does not.
        String iconPath = path.startsWith("/") ? path.substring(1) : path;
        return iconPath.startsWith(LOCAL_ICON_DIR);
    }
}
