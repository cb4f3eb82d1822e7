/*
 * Downloads invoice files over HTTP and then does one of three things: stores them through
 * FileUploadUtils, puts them in the platform temp file cache, or returns their bytes. Helpers
 * cover hashing, stream copying, Base64, extension checks, name truncation and choosing the
 * preferred file of an invoice. Permanent downloads are deduplicated in the rim_download_file
 * entity: the MD5 of the source URL is looked up first, and a row is written only after an upload
 * produced a path. Most HTTP paths build a client through HttpUtil, with the AwsFpyService proxy
 * when asked, request the Location target on a 302, close responses in finally blocks and log
 * failures instead of throwing. The file type comes from the URL extension, the
 * Content-Disposition file name or the Content-Type header, in an order that varies by method.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public class FileUtils {

	private static Log logger = LogFactory.getLog(HttpUtil.class);

	public final static String FILE_TYPE_PDF = "pdf";
	public final static String FILE_TYPE_OFD = "ofd";
	public final static String FILE_TYPE_JPG = "jpg";
	public final static String FILE_TYPE_XML = "xml";
	private final static String USER_DIR = "user.dir";
	private final static String FILE_TEMP = "fileTemp";

	/**
	 * Resolved once at class load from the JVM working directory, e.g. /app becomes
	 * /app/fileTemp/; the trailing separator lets a file name be appended directly.
	 */
	public final static String BASE_UPLOAD_ABS_PATH =
			System.getProperty(USER_DIR) + File.separator + FILE_TEMP + File.separator;

	/**
	 * 判断文件是否为图片类型
	 *
	 * @param fileType
	 * @return
	 */
	public static boolean isImage(String fileType) {
		// Case-insensitive match against five raster extensions; gif is not among them, so
		// getFileType(JSONObject) puts a gif in its lowest rank.
		return "png".equalsIgnoreCase(fileType) ||
				"bmp".equalsIgnoreCase(fileType) ||
				"jpg".equalsIgnoreCase(fileType) ||
				"jpeg".equalsIgnoreCase(fileType) ||
				"webp".equalsIgnoreCase(fileType);
	}

	/**
	 * Streams the input through SHA-256 in 8 KB chunks and returns the 32-byte digest as 64
	 * lowercase hex characters. The stream is closed on every path, including failure, so callers
	 * must not reuse it. Any exception while hashing yields null instead of propagating.
	 */
	public static String getSHA256(InputStream file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			int length;
			while ((length = file.read(buffer)) != -1) {
				digest.update(buffer, 0, length);
			}
			return new String(Hex.encodeHex(digest.digest()));
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Shortcut with no preferred name: downloads through the proxy and returns only the stored
	 * path.
	 */
	public static String downLoadAndUpload(String fileUrl) {
		return downLoadAndUpload(fileUrl, null);
	}

	/**
	 * Uses 60-second connect and read timeouts.
	 */
	public static InputStream getInputStreamByGet(String url) throws ClientProtocolException, IOException {
		return getInputStreamByGet(url, 60000, 60000);
	}

	/**
	 * The returned stream is the body of a live response, and neither the response nor the client
	 * is closed here, so the caller owns the stream and must close it. The proxy comes from
	 * HttpUtil.getProxy for this URL, and the status code is not inspected, so an error page or a
	 * redirect body is returned as is.
	 */
	private static InputStream getInputStreamByGet(String url, int connectionTimeout, int readTimeout)
			throws ClientProtocolException, IOException {
		String proxy = HttpUtil.getProxy(url, null);
		CloseableHttpClient httpclient = HttpUtil.getConnection(proxy, false, connectionTimeout, readTimeout);
		HttpGet httpGet = HttpUtil.getHttpGet(HttpUtil.replaceUrl(url));
		CloseableHttpResponse response = httpclient.execute(httpGet);
		return response.getEntity().getContent();
	}

	/**
	 * Stores into the platform temp file cache instead of the permanent store, without the
	 * rim_download_file lookup or record. Empty or non-http input is returned unchanged; a failed
	 * status or IO error yields an empty string.
	 */
	public static String downLoadAndUploadTemp(String fileUrl, String fileName) {
		String tempSavePath = "";
		if (org.apache.commons.lang.StringUtils.isEmpty(fileUrl) || fileUrl.indexOf("http") != 0) {
			return fileUrl;
		}

		AwsFpyService service = AwsFpyService.newInstance();
		HttpClient client = HttpUtil.getConnection(service.getProxy(), false);
		HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
		CloseableHttpResponse response = null;
		long start = System.currentTimeMillis();
		try {
			response = (CloseableHttpResponse) client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if (200 == statusCode) {
				String fileType = "";
				// An extension from the Content-Disposition file name wins; Content-Type is
				// consulted only when that yields nothing.
				fileType = getSuffixFromDisposition(response);
				if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
					fileType = getSuffixFromContentType(response);
				}
				HttpEntity entity = response.getEntity();
				// A caller name without a dot gets the detected extension appended, e.g. invoice1
				// with pdf becomes invoice1.pdf; a name that already contains a dot is kept as is.
				if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
					fileName = UUID.randomUUIDZero() + '.' + fileType;
				} else if (fileName.indexOf('.') < 0) {
					fileName = fileName + '.' + fileType;
				}
				tempSavePath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
						entity.getContent(), 5000);
			} else if (302 == statusCode) {
				Header header = response.getFirstHeader("location");
				String newUrl = header.getValue(); // 跳转之后网址
				logger.info("重定向:" + newUrl);
				return downLoadAndUpload(newUrl, fileName);
			} else {
				logger.error(String.format("下载文件失败[%s]%s", statusCode, fileUrl));
			}
			logger.info(String.format("下载文件耗时[%s]%s", (System.currentTimeMillis() - start), fileUrl));
		} catch (IOException e) {
			logger.error("下载文件失败" + fileUrl, e);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
				}
			}
			// Abort and release run after the response is closed on every path; their exceptions
			// are swallowed so cleanup cannot replace the returned value.
			try {
				get.abort();
				get.releaseConnection();
			} catch (Exception e) {
			}
		}
		return tempSavePath;
	}

	/**
	 * Default variant: proxy on and a plain String result.
	 */
	public static String downLoadAndUpload(String fileUrl, String fileName) {
		return (String) downLoadAndUpload(fileUrl, fileName, true, false);
	}

	/**
	 * 下载上传文件，返回包含文件地址和文件类型的JSON
	 * 
	 * @param fileUrl
	 * @param fileName
	 * @return
	 */
	public static JSONObject downLoadAndUploadWithFileType(String fileUrl, String fileName) {
		return (JSONObject) downLoadAndUpload(fileUrl, fileName, true, true);
	}

	public static String downLoadAndUpload(String fileUrl, String fileName, boolean proxy) {
		return (String) downLoadAndUpload(fileUrl, fileName, proxy, false);
	}

	/**
	 * Returns a String path or, when needFileType is set, a JSONObject with file_url and
	 * file_type, so callers must cast to match. Non-http input is echoed back in that shape.
	 * Otherwise the MD5 of the URL is looked up in rim_download_file, and a hit is returned
	 * without any network call. On a miss the file is fetched, a 302 is followed once, the body is
	 * uploaded through dealResponse, and the mapping is saved only when a path came back; failures
	 * leave the path empty.
	 */
	public static Object downLoadAndUpload(String fileUrl, String fileName, boolean proxy, boolean needFileType) {
		String tempSavePath = "";
		String urlFileType = "";
		if (org.apache.commons.lang.StringUtils.isEmpty(fileUrl) || fileUrl.indexOf("http") != 0) {
			if (needFileType) {
				JSONObject result = new JSONObject();
				result.put("file_url", fileUrl);
				return result;
			}
			return fileUrl;
		}
		// The hash of the exact URL string is the cache key, so the same file behind a differently
		// written URL is downloaded again.
		String fileId = getFileId(fileUrl);
		if (needFileType) {
			// A cache hit returns the file_type stored by saveFilePath, already normalised by
			// convertFileType, whereas a fresh download returns the raw detected extension.
			JSONObject pathAndType = queryFilePathAndType(fileId);
			if (pathAndType != null) {
				return pathAndType;
			}
		} else {
			String path = queryFilePath(fileId);
			if (!org.apache.commons.lang.StringUtils.isEmpty(path)) {
				return path;
			}
		}

		// 如果是http开头则下载文件上传
		HttpClient client = null;
		AwsFpyService service = AwsFpyService.newInstance();
		if (proxy) {
			client = HttpUtil.getConnection(service.getProxy(), false);
		} else {
			client = HttpUtil.getConnection(null, false);
		}

		HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
		CloseableHttpResponse response1 = null;
		CloseableHttpResponse response302 = null;
		long start = System.currentTimeMillis();
		try {
			urlFileType = getFileType(fileUrl);
			// A URL extension replaces any caller name with a random name carrying that extension;
			// the extension do is excluded and leaves the caller's name in place.
			if (!org.apache.commons.lang.StringUtils.isEmpty(urlFileType) && !"do".equals(urlFileType)) {
				fileName = UUID.randomUUIDZero() + '.' + urlFileType;
			}

			// 第一次请求
			response1 = (CloseableHttpResponse) client.execute(get);
			int statusCode1 = response1.getStatusLine().getStatusCode();
			if (200 == statusCode1) {
				// The right side of the pair is the type detected from headers; it overrides the
				// URL extension only when non-empty.
				Pair<String, String> pair = dealResponse(response1, fileName, fileUrl);
				tempSavePath = pair.getLeft();
				if (org.apache.commons.lang.StringUtils.isNotEmpty(pair.getRight())) {
					urlFileType = pair.getRight();
				}
			} else if (302 == statusCode1) {
				// 第二次请求
				Header header = response1.getFirstHeader("location");
				String newUrl = header.getValue(); // 跳转之后网址
				logger.info("重定向:" + newUrl);
				// The redirect target supplies the extension only when no name exists yet, i.e.
				// the first URL had no usable extension and the caller gave no name. Example: a
				// URL ending in get.do that redirects to one ending in abc.ofd gets a random name
				// ending in .ofd.
				if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
					urlFileType = getFileType(newUrl);
					if (!org.apache.commons.lang.StringUtils.isEmpty(urlFileType)) {
						fileName = UUID.randomUUIDZero() + '.' + urlFileType;
					}
				}
				HttpGet newget = HttpUtil.getHttpGet(HttpUtil.replaceUrl(newUrl));
				response302 = (CloseableHttpResponse) client.execute(newget);
				int statusCode2 = response302.getStatusLine().getStatusCode();
				if (200 == statusCode2) {
					Pair<String, String> pair = dealResponse(response302, fileName, newUrl);
					tempSavePath = pair.getLeft();
					if (org.apache.commons.lang.StringUtils.isNotEmpty(pair.getRight())) {
						urlFileType = pair.getRight();
					}
				} else {
					logger.error("下载文件失败302[{}]{}:{}", statusCode2, newUrl, JSON.toJSONString(response302));
				}
			} else {
				logger.error("下载文件失败[{}]{}:{}", statusCode1, fileUrl, JSON.toJSONString(response1));
			}
			logger.info("下载文件耗时[{}]{}", (System.currentTimeMillis() - start), fileUrl);
		} catch (IOException e) {
			logger.error("下载文件失败" + fileUrl, e);
		} finally {
			if (response1 != null) {
				try {
					response1.close();
				} catch (IOException e) {
				}
			}
			if (response302 != null) {
				try {
					response302.close();
				} catch (IOException e) {
				}
			}
			try {
				get.abort();
				get.releaseConnection();
			} catch (Exception e) {
			}
		}
		// Recording runs after cleanup and only for a non-empty path, so a failed or rejected
		// download leaves no row and the next call downloads again.
		if (!org.apache.commons.lang.StringUtils.isEmpty(tempSavePath)) {
			saveFilePath(fileUrl, tempSavePath, fileId, urlFileType);
		}
		if (needFileType) {
			JSONObject result = new JSONObject();
			result.put("file_url", tempSavePath);
			result.put("file_type", urlFileType);
			return result;
		}
		return tempSavePath;
	}

	/**
	 * 下载文件到字节数组
	 *
	 * @param fileUrl
	 * @return
	 */
	public static Pair<String, byte[]> downLoadFileToByte(String fileUrl, String fileName) {
		// Defaults to downloading through the proxy.
		return downLoadFileToByte(fileUrl, fileName, true);
	}

	/**
	 * Returns a pair of detected type and body bytes, or null for empty or non-http input. Nothing
	 * is uploaded or cached. On a failed status or IO error the pair still comes back with null
	 * bytes, so callers must check the right side. The type is taken from the URL extension first
	 * and then Content-Disposition; Content-Type is not consulted, so the type may be empty or
	 * null.
	 */
	public static Pair<String, byte[]> downLoadFileToByte(String fileUrl, String fileName, boolean proxy) {
		logger.info("downLoadFileToByte,fileUrl:{}, fileName:{}", fileUrl, fileName);
		if (org.apache.commons.lang.StringUtils.isEmpty(fileUrl) || fileUrl.indexOf("http") != 0) {
			return null;
		}
		// 如果是http开头则下载文件
		HttpClient client = null;
		AwsFpyService service = AwsFpyService.newInstance();
		byte[] fileByte = null;
		String urlFileType = "";
		if (proxy) {
			client = HttpUtil.getConnection(service.getProxy(), false);
		} else {
			client = HttpUtil.getConnection(null, false);
		}
		HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
		CloseableHttpResponse response1 = null;
		CloseableHttpResponse response302 = null;
		long start = System.currentTimeMillis();
		try {
			urlFileType = getFileType(fileUrl);
			// Clearing do lets the Content-Disposition lookup after the download supply the type.
			if ("do".equals(urlFileType)) {
				urlFileType = "";
			}
			if (!org.apache.commons.lang.StringUtils.isEmpty(urlFileType)) {
				fileName = UUID.randomUUIDZero() + '.' + urlFileType;
			}

			// 第一次请求
			response1 = (CloseableHttpResponse) client.execute(get);
			int statusCode1 = response1.getStatusLine().getStatusCode();
			if (200 == statusCode1) {
				HttpEntity entity1 = response1.getEntity();
				fileByte = FileUtils.getByte(entity1.getContent());
				if (org.apache.commons.lang.StringUtils.isEmpty(urlFileType)) {
					urlFileType = getSuffixFromDisposition(response1);
				}
			} else if (302 == statusCode1) {
				// 第二次请求
				Header header = response1.getFirstHeader("location");
				String newUrl = header.getValue(); // 跳转之后网址
				logger.info("重定向:" + newUrl);
				// fileName is already set when the first URL had an extension, so the redirect
				// target's extension is used only otherwise.
				if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
					urlFileType = getFileType(newUrl);
				}
				HttpGet newget = HttpUtil.getHttpGet(HttpUtil.replaceUrl(newUrl));
				response302 = (CloseableHttpResponse) client.execute(newget);
				int statusCode2 = response302.getStatusLine().getStatusCode();
				if (200 == statusCode2) {
					HttpEntity entity2 = response302.getEntity();
					fileByte = FileUtils.getByte(entity2.getContent());
					if (org.apache.commons.lang.StringUtils.isEmpty(urlFileType)) {
						urlFileType = getSuffixFromDisposition(response302);
					}
				} else {
					logger.error("下载文件失败302[{}]{}:{}", statusCode2, newUrl, JSON.toJSONString(response302));
				}
			} else {
				logger.error("下载文件失败[{}]{}:{}", statusCode1, fileUrl, JSON.toJSONString(response1));
			}
			logger.info("下载文件耗时[{}]{}", (System.currentTimeMillis() - start), fileUrl);
		} catch (IOException e) {
			logger.error("下载文件失败" + fileUrl, e);
		} finally {
			if (response1 != null) {
				try {
					response1.close();
				} catch (IOException e) {
				}
			}
			if (response302 != null) {
				try {
					response302.close();
				} catch (IOException e) {
				}
			}
			try {
				get.abort();
				get.releaseConnection();
			} catch (Exception e) {
			}
		}

		return Pair.of(urlFileType, fileByte);
	}

	/**
	 * Decides the stored name and type for a 200 response, reads the whole body into memory and
	 * uploads it under the invoice directory, returning the upload URL and the type. When neither
	 * the headers nor the given name reveal a type, the left side is null, the body is left unread
	 * and nothing is uploaded.
	 */
	private static Pair<String, String> dealResponse(CloseableHttpResponse response, String fileName, String fileUrl)
			throws UnsupportedOperationException, IOException {
		String fileType = getSuffixFromDisposition(response);
		if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
			// 这里先根据Content-Type确定下文件类型,后面根据fileName会再次确定，如果未确定，则证明文件类型有误不上传
			fileType = getSuffixFromContentType(response);
			// Example: Content-Type application/octet-stream with fileName abc.pdf gives pdf; with
			// no name the type stays ofd.
			if ("ofd".equals(fileType)) { // 如果是ofd,不必认为fileName的后缀就是ofd，优先取fileName的后缀
				String fileTypeFromName = getFileType(fileName);
				if (!org.apache.commons.lang.StringUtils.isEmpty(fileTypeFromName)) {
					fileType = fileTypeFromName;
				}
			}
		}
		HttpEntity entity = response.getEntity();
		// 没有文件名，随机生成
		if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
			// With no detected type the random name has no dot, which makes the check below reject
			// the file.
			fileName = UUID.randomUUIDZero() + (org.apache.commons.lang.StringUtils.isEmpty(fileType) ? "" : "." + fileType);
		} else if (fileName.indexOf('.') < 0 && !org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
			fileName = fileName + '.' + fileType;
		}
		// 既不能根据Content-Type或者文件名判定文件类型则取消上传
		if (org.apache.commons.lang.StringUtils.isEmpty(fileType) && fileName.indexOf('.') < 0) {
			logger.error("文件类型错误取消上传:" + fileUrl);
			return Pair.of(null, fileType);
		}
		// The body is buffered fully so a ByteArrayInputStream can be handed to the uploader;
		// memory use grows with file size.
		byte[] fileByte = FileUtils.getByte(entity.getContent());
		try (ByteArrayInputStream bs = new ByteArrayInputStream(fileByte)) {
			String url = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName, bs);
			return Pair.of(url, fileType);
		}
	}


	/**
	 * 保存文件链接和真实地址
	 * 
	 * @param remoteurl
	 * @param localurl
	 */
	public static void saveFilePath(String remoteurl, String localurl, String fileId, String urlFileType) {
		// Writes one rim_download_file row keyed by fileId, holding the source URL, stored path,
		// creation time and a type normalised by convertFileType. Every exception, including a
		// failed save, is swallowed so an already finished download is still returned to the
		// caller. No check is made for an existing row with the same fileId.
		try {
			if (org.apache.commons.lang.StringUtils.isEmpty(remoteurl)
					|| org.apache.commons.lang.StringUtils.isEmpty(localurl)) {
				logger.info("文件地址不完整{}", fileId);
				return;
			}
			DynamicObject downResult = BusinessDataServiceHelper.newDynamicObject("rim_download_file");
			downResult.set("fileid", fileId);
			downResult.set("http_url", remoteurl);
			downResult.set("file_url", localurl);
			downResult.set("create_time", new Date());
			downResult.set("file_type", convertFileType(urlFileType));
			SaveServiceHelper.save(new DynamicObject[] { downResult });
		} catch (Exception e) {
		}

	}

	/**
	 * Accepts either a numeric code or a name and returns pdf, ofd, xml or jpg; anything else,
	 * including null and names such as png, maps to jpg. Example: 4 and ofd both give ofd.
	 */
	public static String convertFileType(String fileType) {
		logger.info("下载文件类型{}", fileType);
		if ("1".equals(fileType) || "pdf".equals(fileType)) {
			return "pdf";
		} else if ("4".equals(fileType) || "ofd".equals(fileType)) {
			return "ofd";
		} else if ("9".equals(fileType) || "xml".equals(fileType)) {
			return "xml";
		} else {
			return "jpg";
		}
	}

	/**
	 * Mirror of convertFileType that returns the code form; everything outside the pdf, ofd and
	 * xml pairs falls back to 2, e.g. png gives 2.
	 */
	public static String convertFileTypeNum(String fileType) {
		if ("1".equals(fileType) || "pdf".equals(fileType)) {
			return "1";
		} else if ("4".equals(fileType) || "ofd".equals(fileType)) {
			return "4";
		} else if ("9".equals(fileType) || "xml".equals(fileType)) {
			return "9";
		} else {
			return "2";
		}
	}

	/**
	 * 查询文件已下载路径
	 * 
	 * @param fileId 文件链接md5
	 * @return
	 */
	public static String queryFilePath(String fileId) {
		// Returns the file_url of the matching row, or null when the id is empty, no row matches
		// or the row's file_url is empty.
		if (!org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
			QFilter filter = new QFilter("fileid", "=", fileId);
			DynamicObject obj = QueryServiceHelper.queryOne("rim_download_file", "id,file_url", new QFilter[] { filter });
			if (obj != null && !org.apache.commons.lang.StringUtils.isEmpty(obj.getString("file_url"))) {
				return obj.getString("file_url");
			}
		}
		return null;
	}

	/**
	 * 查询文件已下载路径
	 * 
	 * @param fileId 文件链接md5
	 * @return
	 */
	public static Pair<String, String> queryFileUrl(String fileId) {
		// A miss yields a pair of empty strings instead of null, so callers can read both sides
		// without a null check.
		if (!org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
			QFilter filter = new QFilter("fileid", "=", fileId);
			DynamicObject obj = QueryServiceHelper.queryOne("rim_download_file", "id,file_url,http_url",
					new QFilter[] { filter });
			if (obj != null && !org.apache.commons.lang.StringUtils.isEmpty(obj.getString("file_url"))) {
				return Pair.of(obj.getString("file_url"), obj.getString("http_url"));
			}
		}
		return Pair.of("", "");
	}

	/**
	 * 查询文件已下载路径和类型
	 * 
	 * @param fileId 文件链接md5
	 * @return
	 */
	public static JSONObject queryFilePathAndType(String fileId) {
		// A null result is the signal downLoadAndUpload uses to start a download; the type
		// returned is whatever saveFilePath stored.
		if (!org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
			JSONObject result = new JSONObject();
			QFilter filter = new QFilter("fileid", "=", fileId);
			DynamicObject obj =
					QueryServiceHelper.queryOne("rim_download_file", "id,file_url,file_type", new QFilter[] { filter });
			if (obj != null && !org.apache.commons.lang.StringUtils.isEmpty(obj.getString("file_url"))) {
				result.put("file_url", obj.getString("file_url"));
				result.put("file_type", obj.getString("file_type"));
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns the extension of the file name in Content-Disposition, checking headers in turn and
	 * returning the first one that contains a dot. Quotes and semicolons are removed and the text
	 * from ten characters after the start of filename is kept; only the part after its last dot is
	 * returned. Example: attachment; filename="inv.pdf" becomes attachment; filename=inv.pdf,
	 * filename is at 12, the text from 22 is nv.pdf, giving pdf. Returns null when no header
	 * yields one.
	 */
	public static String getSuffixFromDisposition(CloseableHttpResponse response) {
		Header[] headers = response.getHeaders("Content-Disposition");
		if (headers == null) {
			headers = response.getHeaders("content-disposition");
		}
		if (headers != null) {
			for (Header header : headers) {
				String value = header.getValue().replace("\"", "");
				logger.info("getSuffixFromDisposition headervalue:{}", value);
				int nameIndex = value.indexOf("filename");
				// A match at position 0 is skipped, so a header value that begins with filename
				// gives nothing.
				if (nameIndex > 0 && value.length() > 10) {
					String fileName = value.substring(nameIndex + 10, value.length());
					fileName = fileName.replace(";", "");
					if (fileName.lastIndexOf('.') > 0) {
						return fileName.substring(fileName.lastIndexOf('.') + 1);
					}
				}
			}
		}
		return null;
	}

	/**
	 * 根据HTTP Content-Type头判断文件后缀，octet流按ofd处理
	 * @param response
	 * @return
	 */
	private static String getSuffixFromContentType(CloseableHttpResponse response) {

		// Headers are checked in order, and the first one matching any rule wins. Within a header
		// the tests run pdf, octet, png, gif, other image, html, so image/jpeg and image/webp both
		// give jpg. pdf and octet must appear after position 0, which any type/subtype value
		// satisfies. Anything else gives null, e.g. text/xml.
		Header[] headers = response.getHeaders("Content-Type");

		if (headers != null) {
			for (Header header : headers) {
				if (header.getValue().indexOf("pdf") > 0) {
					return "pdf";
				}
				if (header.getValue().indexOf("octet") > 0) {
					return "ofd";
				}
				if (header.getValue().indexOf("image/png") >= 0) {
					return "png";
				}
				if (header.getValue().indexOf("image/gif") >= 0) {
					return "gif";
				}
				if (header.getValue().indexOf("image") >= 0) {
					return "jpg";
				}
				if (header.getValue().indexOf("html") >= 0) {
					return "html";
				}
			}
		}
		return null;
	}

	/**
	 * Copies all remaining input into a new in-memory buffer so the content can be read again
	 * through toByteArray as often as needed; the input is not closed, and a read failure gives
	 * null.
	 */
	public static ByteArrayOutputStream cloneInputStream(InputStream input) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();;
			byte[] buffer = new byte[1024];
			int len;
			while ((len = input.read(buffer)) > -1) {
				baos.write(buffer, 0, len);
			}
			baos.flush();
			return baos;
		} catch (IOException e) {
			logger.error("获取开票人异常:" + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 是否excel:通过文件后缀名判断，支持xls和xlsx
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean isExcel(String fileName) {
		// Example: Report.XLSX passes because checkFileType ignores case.
		return checkFileType(fileName, "xls", "xlsx");
	}

	/**
	 * 通过文件后缀名判断是否标准类型:str不区分大小写；
	 * 
	 * @param fileName
	 * @param types
	 * @return
	 */
	public static boolean checkFileType(String fileName, String... types) {
		// A null name or a null or empty type list gives false, and so does a name without an
		// extension, before any comparison runs.
		if (fileName == null || types == null || types.length < 1) {
			return false;
		}
		String fileType = getFileType(fileName);
		if ("".equals(fileType)) {
			return false;
		}

		for (String str : types) {
			if (fileType.equalsIgnoreCase(str)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取文件类型
	 * 
	 * @param fileName 文件名称,必须带后缀
	 * @return
	 */
	public static String getFileType(String fileName) {
		try {
			URL url = new URL(fileName);
			return FilenameUtils.getExtension(url.getPath());
		} catch (MalformedURLException e) {
			return FilenameUtils.getExtension(fileName);
		}
	}

	/**
	 * Looks up the physical path mapped to an attachment id in t_bas_filepathmapping on the base
	 * route. If several rows match, the last one read wins; an empty id, no match or a query
	 * failure gives an empty string.
	 */
	public static String getRealPath(String fileId) {
		if (org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
			return "";
		}
		String path = "";
		try {
			String sql = "select fpath from t_bas_filepathmapping where FFILEID = ? ";
			path = DB.query(DBRoute.base, sql, new String[] { fileId }, new ResultSetHandler<String>() {
				@Override
				public String handle(ResultSet rs) throws Exception {
					String path = "";
					while (rs.next()) {
						path = rs.getString("fpath");
					}
					return path;
				}
			});
		} catch (Exception e) {
			logger.info("查询真实地址失败：" + e);
		}
		return path;
	}

	public static Pair<String, byte[]> getFileContent(String fileUrl) {
		return getFileContent(fileUrl, Boolean.TRUE);
	}

	/**
	 * 获取文件正文
	 * 
	 * @param fileUrl
	 * @return
	 */
	public static Pair<String, byte[]> getFileContent(String fileUrl, Boolean proxy) {
		// Returns the type and bytes for either an attachment-store path or an http URL. It
		// returns null for empty input, a missing attachment, an IO failure, or a status that is
		// neither 200 nor a 302 leading to 200. For a stored attachment whose path has no
		// extension, the type comes from its mapped physical path.
		if (org.apache.commons.lang.StringUtils.isEmpty(fileUrl)) {
			return null;
		}
		if (fileUrl.indexOf("http") != 0) {
			FileService service = FileServiceFactory.getAttachmentFileService();
			if (service.exists(fileUrl)) {
				String fileType = getFileType(fileUrl);
				if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
					String path = FileUtils.getRealPath(fileUrl);
					fileType = FileUtils.getFileType(path);
				}
				return Pair.of(fileType, getAttachmentByte(fileUrl));
			} else {
				logger.info("文件不存在:" + fileUrl);
				return null;
			}
		}

		// 如果是http开头则下载文件
		AwsFpyService service = AwsFpyService.newInstance();
		// proxy is unboxed here, so it must not be null.
		HttpClient client = HttpUtil.getConnection(proxy.booleanValue() ? service.getProxy() : null, false);
		HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
		CloseableHttpResponse response = null;
		CloseableHttpResponse response302 = null;
		long start = System.currentTimeMillis();
		try {
			response = (CloseableHttpResponse) client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if (200 == statusCode) {
				// Returning inside try still runs the finally block, so the response is closed
				// only after the body has been copied into a byte array.
				return getContentFromResonse(fileUrl, response);
			} else if (302 == statusCode) {
				Header header = response.getFirstHeader("location");
				String newUrl = header.getValue(); // 跳转之后网址
				logger.info("重定向:" + newUrl);
				HttpGet get302 = HttpUtil.getHttpGet(HttpUtil.replaceUrl(newUrl));
				response302 = (CloseableHttpResponse) client.execute(get302);
				int statusCode302 = response302.getStatusLine().getStatusCode();
				if (200 == statusCode302) {
					// The original URL, not the redirect target, is passed, so an octet-stream
					// type is refined from the first URL's extension.
					return getContentFromResonse(fileUrl, response302);
				} else {
					logger.error(String.format("下载文件失败302[%s]%s:%s", statusCode302, newUrl, JSON.toJSONString(response302)));
				}
			}
			logger.info("下载文件耗时[{}]{},{}", (System.currentTimeMillis() - start), statusCode, fileUrl);
		} catch (IOException e) {
			logger.error("下载文件失败" + fileUrl, e);
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
				}
			}
			if (response302 != null) {
				try {
					response302.close();
				} catch (IOException e) {
				}
			}
			try {
				get.abort();
				get.releaseConnection();
			} catch (Exception e) {
			}
		}
		return null;
	}

	public static Pair<String, byte[]> getContentFromResonse(String fileUrl, CloseableHttpResponse response)
			throws IOException {
		String fileType = getSuffixFromDisposition(response);
		if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
			// 根据Content-Type确定文件类型
			fileType = getSuffixFromContentType(response);
			if ("ofd".equals(fileType)) { // 如果是ofd,优先取链接的后缀，取不到再按ofd处理
				fileType = getFileType(fileUrl);
				if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
					fileType = "ofd";
				}
			}
		}
		HttpEntity entity = response.getEntity();
		return Pair.of(fileType, getByte(entity.getContent()));
	}

	/**
	 * The attachment stream is closed by try-with-resources, and an IO failure gives null.
	 */
	public static byte[] getAttachmentByte(String savePath) {
		FileService service = FileServiceFactory.getAttachmentFileService();
		try (InputStream bos = service.getInputStream(savePath)) {
			return getByte(bos);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 读取byte
	 * 
	 * @param inputStream
	 * @return
	 */
	public static byte[] getByte(InputStream inputStream) {
		// Drains the stream to its end in 1 KB chunks without closing it, so the caller keeps
		// ownership of it; an IO error gives null.
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}


	/**
	 * 将文件转成base64 字符串
	 *
	 * @param inputFile
	 * @return
	 * @throws Exception
	 */
	public static String encodeBase64File(InputStream inputFile) throws Exception {
		// A null stream gives null, and read errors propagate. The stream is not closed, and the
		// whole content is held in memory before encoding, so the Base64 text is about four thirds
		// of the byte count.
		if (inputFile == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n = 0;
		while (-1 != (n = inputFile.read(buffer))) {
			output.write(buffer, 0, n);
		}
		return Base64.encodeBase64String(output.toByteArray());
	}

	/**
	 * 在保留文件后缀的前提下，将文件名截取到指定长度。
	 * 
	 * <p>
	 * 如果原文件名未超过限制，返回原文件名。<br/>
	 * 否则返回：前N个字符（不含后缀）+ "." + 后缀
	 * 
	 * @param fileName  原始文件名
	 * @param maxLength 允许的最大总长度（包含后缀）
	 * @return 截断后的文件名
	 */
	public static String truncateFileName(String fileName, int maxLength) {
		// Example: abcdefgh.pdf with maxLength 8 splits into abcdefgh and .pdf, leaves 4
		// characters for the name and returns abcd.pdf; with maxLength 4 nothing is left for the
		// name and an empty string is returned.
		if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
			return fileName;
		}
		if (fileName.length() <= maxLength) {
			return fileName;
		}

		// Only the last dot splits, so a.tar.gz keeps .gz as the extension and a.tar as the name;
		// a name without a dot is cut as a whole.
		int dotIndex = fileName.lastIndexOf('.');
		String nameWithoutExtension;
		String extension = "";

		if (dotIndex != -1) {
			nameWithoutExtension = fileName.substring(0, dotIndex);
			extension = fileName.substring(dotIndex);
		} else {
			nameWithoutExtension = fileName;
		}

		int availableLength = maxLength - extension.length();
		if (availableLength <= 0) {
			// 连后缀都放不下时返回空字符串
			return "";
		}

		return nameWithoutExtension.substring(0, Math.min(availableLength, nameWithoutExtension.length())) + extension;
	}

	/**
	 * The hex MD5 of the full URL string is the key of rim_download_file rows.
	 */
	public static String getFileId(String url) {
		return MD5.md5Hex(url);
	}

	/**
	 * 获取具体需要下载的文件类型
	 * xml、ofd、pdf、img
	 * @param invoiceJson
	 * @return
	 */
	public static String getFileType(JSONObject invoiceJson) {
		// Ranks each entry of invoiceFiles by fileExtends: xml 1, ofd 2, pdf 3, image extensions
		// 4, anything else or missing 5. Returns the original fileExtends of the best entry with
		// its case kept. Since the comparison uses <=, the last of equally ranked entries wins:
		// [pdf, xml, XML] gives ranks [3, 1, 1] and returns XML. A missing or empty array throws
		// MsgException; when every entry ranks 5, null is returned.
		ArrayList<Integer> priority = new ArrayList<>();
		// 获取文件列表
		JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
		if (invoiceFiles == null) throw new MsgException("0001",
				ResManager.loadKDString("找不到文件", "InvoiceSaveService_2", "imc-rim-common", new Object[0]));
		// 遍历文件，计算文件优先级，数字越小优先级越高
		for (int i = 0; i < invoiceFiles.size(); i++) {
			JSONObject invoice = invoiceFiles.getJSONObject(i);
			String fileExtends = "";

			String originalExtends = invoice.getString("fileExtends");
			if (originalExtends == null) {
				// One rank is added per index in order, so add(i, …) appends and list positions
				// match file positions.
				priority.add(i, 5);
				continue;
			} // 为空时优先级最低，为5

			if (FileUtils.isImage(originalExtends)) { // 转为img类型
				fileExtends = "img";
			} else {
				fileExtends = originalExtends.toLowerCase();
			}

			switch (fileExtends) {
			case "xml":
				priority.add(i, 1);
				break;
			case "ofd":
				priority.add(i, 2);
				break;
			case "pdf":
				priority.add(i, 3);
				break;
			case "img":
				priority.add(i, 4);
				break;
			default:
				priority.add(i, 5);
				break;
			}

		}
		// 返回优先级数值最小的索引，即优先级最高的那个文件
		int minIndex = -1;
		int minValue = 5;
		for (int i = 0; i < priority.size(); i++) {
			if (priority.get(i) <= minValue) {
				minValue = priority.get(i);
				minIndex = i;
			}
		}
		// minValue starts at 5 and the test is <=, so any entry sets minIndex; -1 remains only for
		// an empty array.
		if (minIndex == -1) throw new MsgException("0001",
				ResManager.loadKDString("找不到文件", "InvoiceSaveService_2", "imc-rim-common", new Object[0]));
		if (minValue == 5) return null; // 没有可识别类型的文件

		JSONObject finalInvoice = invoiceFiles.getJSONObject(minIndex);
		logger.info("获取的文件后缀：{}", finalInvoice.getString("fileExtends"));
		return finalInvoice.getString("fileExtends");
	}

}
