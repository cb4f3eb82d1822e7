/*
 * Builds attachment preview, download and icon URLs for the current request, and appends a
 * session-derived kd_cs_ticket (plus accountId when present) as a query parameter. A path that
 * already starts with http only gets the ticket; otherwise it is passed through the platform
 * decode service and then through the UrlService attachment URL builders. getPreviewType reads the
 * preview type from a cascade of settings. Types other than "0", and Excel files under type "0",
 * are resolved by requesting the preview URL with an encoded session token and reading a "url"
 * field from the JSON response. replacePath swaps the domain context prefix for a caller-supplied
 * base URL, and every method is static.
 */
package kd.imc.rim.common.utils.itextpdf;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 附件预览地址和下载地址工具类
 */
public class UrlServiceUtils extends UrlService {
    private static final Log logger = LogFactory.getLog(UrlServiceUtils.class);

    /**
     * Returns a map with "url", "previewType", "contextPath" and sometimes "replaceurl". The URL
     * comes from the private getPreviewUrl, which makes no token round trip.
     */
    public static Map<String, String> getAttachmentPreviewUrlAndType(String path) {
        Map<String, String> map = new HashMap<>(2);
        String previewType = getPreviewType();
        String previewUrl = getPreviewUrl(path);
        map.put("url", previewUrl);
        map.put("previewType", previewType);
        // Excel under type "0" is reported as type "2". For example, type "0" with path "a.xlsx"
        // yields previewType "2", while the URL is left unchanged.
        if("0".equals(previewType) && isExcel(path)){
            map.put("previewType", "2");
        }
        // The check reads the final map value, so the Excel override above also brings in
        // replaceurl when it is configured.
        if (!"0".equals(map.get("previewType"))) {
            String url = RimConfigUtils.getConfig("rim_fpzs", "preview_replaceurl");
            if (!StringUtils.isEmpty(url)) {
                map.put("replaceurl", url);
            }
        }
        map.put("contextPath", RequestContext.get().getClientFullContextPath());
        logger.info("附件预览地址{}", map);
        return map;
    }

    /**
     * Matching is on the suffix only and is case-sensitive. A path without a dot is treated as an
     * encoded key and resolved with FileUtils.getRealPath before checking.
     */
    private static boolean isExcel(String path) {
        if (path == null) {
            return false;
        }
        if (path.endsWith("xls") || path.endsWith("xlsx")) {
            return true;
        }
        else if (!path.contains(".")) {
            //路径可能已处理过，如：attach://xxable
            String realPath = FileUtils.getRealPath(path);
            return realPath.endsWith("xls") || realPath.endsWith("xlsx");
        }
        return false;
    }

    /**
     * 获取下载地址
     **/
    public static String getDownloadUrl(String path, String baseUrl) {
        // Builds the full download URL, then rewrites its domain prefix to baseUrl.
        String newPath = getDownloadUrl(path);
        return replacePath(newPath, baseUrl);
    }

    /**
     * 获取下载地址
     **/
    public static String getDownloadUrl(String path) {
        // A null or empty path is returned unchanged.
        if (StringUtils.isNotEmpty(path)) {
            // http paths are taken as already absolute, so only the ticket is added.
            if (path.startsWith("http")) {
                return getCsPath(path);
            }
            // The decoded stored path may itself be an http URL, which gets the same treatment.
            String arfterDecodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
            if (arfterDecodePath.startsWith("http")) {
                return getCsPath(arfterDecodePath);
            }
            String previewUrl = UrlService.getAttachmentFullUrl(arfterDecodePath);
            return getCsPath(previewUrl);
        }
        return path;
    }

    /**
     * If either argument is empty, path is returned as is. String.replace rewrites every
     * occurrence of the context, not only the prefix. For example, with context "ctx" and baseUrl
     * "base", "ctx/attach?x" becomes "base/attach?x".
     */
    public static String replacePath(String path, String baseUrl) {
        if (StringUtils.isEmpty(path) || StringUtils.isEmpty(baseUrl)) {
            return path;
        }
        String context = UrlService.getDomainContextUrl();
        if (path.startsWith(context)) {
            return path.replace(context, baseUrl);
        }
        return path;
    }

    /**
     * 预览文件 给外部使用
     */
    public static String getPreviewUrl(String path, String baseUrl) {
        // Same flow as getDownloadUrl, but uses the attachment preview URL.
        String newPath = getPreviewUrl(path);
        return replacePath(newPath, baseUrl);
    }

    /**
     * 预览文件 内部使用
     */
    private static String getPreviewUrl(String path) {
        // Unlike getAttachmentPreviewUrl, this version never calls the preview service for a
        // converted URL.
        if (StringUtils.isNotEmpty(path)) {
            if (path.startsWith("http")) {
                return getCsPath(path);
            }
            String arfterDecodePath = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
            if (arfterDecodePath.startsWith("http")) {
                return getCsPath(arfterDecodePath);
            }
            String previewUrl = UrlService.getAttachmentPreviewUrl(arfterDecodePath);
            return getCsPath(previewUrl);
        }
        return path;
    }

    /**
     * 获取附件的预览地址
     **/
    public static String getAttachmentPreviewUrl(String path) {
        // Full preview resolution: http paths and decoded http paths only get the ticket;
        // otherwise the branch depends on the preview type.
        logger.info("解密前的地址：" + path);
        if (StringUtils.isNotEmpty(path)) {
            if (path.startsWith("http")) {
                // http开头添加cs
                return getCsPath(path);
            }
            String returnUrl = DecodeFileFactory.getDecodeService().getDecodeFilePath(path);
            logger.info("解密后的地址：" + returnUrl);
            if (returnUrl.startsWith("http")) {
                // http开头添加cs
                return getCsPath(returnUrl);
            }
            String previewType = getPreviewType();
            if ("0".equals(previewType)) {
                // The original path is passed along so an encoded key without a dot can be
                // resolved to its real file name.
                return getPreviewUrlDefault(path, returnUrl);
            } else {
                return getPreviewUrlOther(path, returnUrl);
            }
        }
        return path;
    }

    /**
     * Only Excel files call the conversion service. Detection uses the real path when the original
     * path has no dot, falling back to the preview URL if the real path comes back empty.
     */
    private static String getPreviewUrlDefault(String path, String arfterDecodePath) {
        String previewUrl = UrlService.getAttachmentPreviewUrl(arfterDecodePath);
        String realPath = previewUrl;
        if (!path.contains(".")) {
            realPath = FileUtils.getRealPath(path);
            logger.info("附件的真实地址为：{}", realPath);
            if (StringUtils.isEmpty(realPath)) {
                realPath = previewUrl;
            }
        }
        if (realPath.endsWith("xls") || realPath.endsWith("xlsx")) {
            //excel预览
            String token = RequestContext.get().getGlobalSessionId();
            try {
                // The request URL carries both kdedcba and kd_cs_ticket. If the response body is
                // empty, the preview URL is returned without a ticket.
                String url = getCsPath(encryptAcessToken(previewUrl, token));
                logger.info("excel预览地址1:{}", previewUrl);

                Pair<String, byte[]> pair = FileUtils.getFileContent(url, Boolean.FALSE);
                assert pair != null;
                String returnUrlStr = new String(pair.getRight(), StandardCharsets.UTF_8);
                if (StringUtils.isNotEmpty(returnUrlStr)) {
                    logger.info("excel预览地址{}", returnUrlStr);
                    JSONObject returnUrlJson = JSONObject.parseObject(returnUrlStr);
                    previewUrl = returnUrlJson.getString("url");
                }
                return previewUrl;
            } catch (UnsupportedEncodingException e) {
                logger.info("excel获取转换地址失败", e);
                throw new KDBizException(ResManager.loadKDString("excel地址转换失败，无法预览，请检查域名是否准确", "UrlServiceUtils_0", "imc-rim-common"));
            }
        }
        // Non-Excel files just get the ticket appended.
        return getCsPath(previewUrl);
    }

    /**
     * Every file type goes through the conversion service here. start is used only to log the
     * elapsed milliseconds.
     */
    private static String getPreviewUrlOther(String path, String arfterDecodePath) {
        long start = System.currentTimeMillis();
        String previewUrl = UrlService.getAttachmentPreviewUrl(arfterDecodePath);
        String token = RequestContext.get().getGlobalSessionId();
        try {
            String url = getCsPath(encryptAcessToken(previewUrl, token));
            logger.info("附件预览地址1:{}", previewUrl);

            Pair<String, byte[]> pair = FileUtils.getFileContent(url, Boolean.FALSE);
            assert pair != null;
            String returnUrlStr = new String(pair.getRight(), StandardCharsets.UTF_8);
            if (StringUtils.isNotEmpty(returnUrlStr)) {
                logger.info("附件预览地址{},{}", System.currentTimeMillis() - start, returnUrlStr);
                JSONObject returnUrlJson = JSONObject.parseObject(returnUrlStr);
                previewUrl = returnUrlJson.getString("url");
            }
        } catch (UnsupportedEncodingException e) {
            logger.info("附件获取转换地址失败", e);
            throw new KDBizException(ResManager.loadKDString("excel地址转换失败，无法预览，请检查域名是否准确", "UrlServiceUtils_0", "imc-rim-common"));
        }
        // This is either the "url" field from the response or, when the body was empty, the
        // untokenized preview URL.
        return previewUrl;
    }


    /**
     * Encodes "token~~currentMillis" as Base64, then URL-encodes it, because Base64 may contain
     * '+', '/' and '='. It is appended as kdedcba with '?' or '&'. For example, "p" becomes
     * "p?kdedcba=…" and "p?a=1" becomes "p?a=1&kdedcba=…".
     */
    private static String encryptAcessToken(String url, String accessToken) throws UnsupportedEncodingException {
        String value = accessToken + "~~" + System.currentTimeMillis();
        Base64.Encoder encoder = Base64.getEncoder();
        String encodeValue = encoder.encodeToString(value.getBytes("UTF-8"));
        String flag = "&";
        if (url != null && url.indexOf('?') == -1) {
            flag = "?";
        }
        return url + flag + "kdedcba=" + URLEncoder.encode(encodeValue, "UTF-8");
    }

    /**
     * 获取附件解密流文件
     **/
    public static InputStream getAttachmentDecodedStream(InputStream fileInputStream) {
        // A null stream is returned as null. available() is used only for logging. If it throws,
        // the original stream is returned instead of the decoded one.
        try {
            if (fileInputStream == null) {
                return fileInputStream;
            }
            logger.info("解密前的流文件：" + fileInputStream.available());
            InputStream decodedStream = null;
            decodedStream = DecodeFileFactory.getDecodeService().getDecodeFileStream(fileInputStream);
            logger.info("解密后的流文件：" + decodedStream.available());
            return decodedStream;
        } catch (IOException e) {
            logger.error("获取流文件大小失败", e);
            return fileInputStream;
        }
    }

    /**
     * 如果没有kd_cs_ticket，置入kd_cs_ticket进url
     */
    public static String getCsPath(String path) {
        // Skips URLs that already contain kd_cs_ticket, so repeated calls don't duplicate it. For
        // example, "x?a=1" becomes "x?a=1&kd_cs_ticket=T&accountId=A".
        if (StringUtils.isNotEmpty(path) && !path.contains("kd_cs_ticket")) {
            String csTicketSuffix = getCsTicketSuffix();
            if (path.contains("?")) {
                path = path + "&" + csTicketSuffix;
            } else {
                path = path + "?" + csTicketSuffix;
            }
        }
        return path;
    }

    public static String getCsTicketSuffix() {
        // 返回kd_cs_ticket参数，有账套时附带accountId
        String kdCsTicket = getCsrfToken(RequestContext.get().getGlobalSessionId());
        String kdCsTicketSuffix = "kd_cs_ticket=" + kdCsTicket;
        String accountId = RequestContext.get().getAccountId();
        if (StringUtils.isNotBlank(accountId)) {
            kdCsTicketSuffix = kdCsTicketSuffix + "&accountId=" + accountId;
        }
        return kdCsTicketSuffix;
    }


    /**
     * Reads the kdCsrfToken attribute from the session store. It returns "" for an empty session
     * id or an empty attribute map.
     */
    public static String getCsrfToken(String sessionId) {
        String tkey = "kdCsrfToken";
        String returnValue = "";
        if (StringUtils.isNotEmpty(sessionId)) {
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
            Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[]{tkey});
            if (sessionInfo != null && sessionInfo.size() > 0) {
                returnValue = sessionInfo.get(tkey);
            }
        }
        return returnValue;
    }

    /**
     * Cascade: the rim_file_show.previewtype config, then previewbuttongroup from
     * bos_fileserverconfig, then the previewtype in the previewconfig JSON. The first non-empty
     * value wins, and "0" is the default, including when an exception is logged.
     */
    public static String getPreviewType() {
        String previewtype = "0";
        try {
            String type = RimConfigUtils.getConfig("rim_file_show", "previewtype");
            if (StringUtils.isNotEmpty(type)) {
                return type;

            }
            Map<String, Object> setting;
            try {
                // The method is looked up reflectively, and any Throwable is caught, so a failure
                // here falls through to the previewconfig source.
                Class clazz = SystemParamServiceHelper.class;
                Method method = clazz.getMethod("loadPublicParametersFromCache", String.class);
                setting = (Map<String, Object>) method.invoke(clazz.newInstance(), "bos_fileserverconfig");
                if (!ObjectUtils.isEmpty(setting) && StringUtils.isNotBlank(setting.get("previewbuttongroup"))) {
                    return (String) setting.get("previewbuttongroup");
                }
            } catch (Throwable e) {
                logger.error("获取6.0预览类型错误" + e.getMessage());
            }
            Object setStr = SystemParamServiceHelper.loadPublicParameterFromCache("previewconfig");
            if (!ObjectUtils.isEmpty(setStr)) {
                setting = (Map<String, Object>) SerializationUtils.fromJsonString(setStr.toString(), Map.class);
                // Only "1" and "2" are accepted from previewconfig; any other value leaves "0".
                if ("1".equals(setting.get("previewtype"))) {
                    previewtype = "1";
                }
                if ("2".equals(setting.get("previewtype"))) {
                    previewtype = "2";
                }
            }

        } catch (Exception e) {
            logger.error("获取预览类型错误" + e.getMessage());
        }
        return previewtype;
    }

    /**
     * 获取本地图片路径
     */
    public static String getLoaclIconFullUrl(String path, String baseUrl) {
        // Builds the local icon URL, then rewrites its domain prefix to baseUrl.
        String url = getLoaclIconFullUrl(path);
        return replacePath(url, baseUrl);
    }

    /**
     * 获取本地图片路径
     */
    public static String getLoaclIconFullUrl(String path) {

        // An empty path is returned unchanged. A single leading slash is dropped, so "/img/a.png"
        // and "img/a.png" both become domain + "/img/a.png".
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        String domianUrl = UrlService.getDomainContextUrl();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return domianUrl + '/' + path;
    }

    public static String getFileFullUrl(String iconImage) {
        // A null baseUrl makes replacePath return the URL unchanged.
        return getFileFullUrl(iconImage, null);
    }

    /**
     * 获取文件访问地址  本地图标或云星空的路劲或key
     */
    public static String getFileFullUrl(String iconImage, String baseUrl) {

        // A blank value is returned as is. AttachConstant.isLocalIcon chooses between the local
        // icon URL and the attachment download URL.
        if (!StringUtils.isBlank(iconImage)) {
            if (AttachConstant.isLocalIcon(iconImage)) {
                // 本地图片

                iconImage = getLoaclIconFullUrl(iconImage, baseUrl);
            } else {

                // 附件链接
                iconImage = getDownloadUrl(iconImage, baseUrl);
            }
        }
        return iconImage;
    }

}
