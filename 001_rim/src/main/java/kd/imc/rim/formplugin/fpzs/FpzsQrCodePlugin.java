/*
 * Shows a code for the user to scan: an H5 login link drawn by the QR control for the cloudhub
 * type, or, for every other type, an image fetched from the remote service with a user key.
 * afterCreateNewData reads the caller's params and stores this page id in the parent's page cache
 * under qrCodePage. It then fills the labels, shows one of the two codes and starts the progress
 * bar. Each progress tick reads that entry back and closes the popup once it is empty, so clearing
 * it from the parent ends the popup.
 */
package kd.imc.rim.formplugin.fpzs;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.multitenant.service.TokenService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.PollAwsFpyService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票助手-显示二维码
 */
public class FpzsQrCodePlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final Log LOGGER = LogFactory.getLog(FpzsQrCodePlugin.class);

	@Override
	public void registerListener(EventObject e) {
		// Registered here so the ticks started at the end of afterCreateNewData reach onProgress.
		ProgressBar progressbar = this.getControl("progressbarap");
		progressbar.addProgressListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		// With no params, qrcodeType stays null so the image branch runs, orgId stays 0 and
		// linkKey is null; no qrCodePage entry is written, so the first tick closes the popup
		// unless the parent's cache already holds one.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String linkKey = null;
		String qrcodeType = null;
		String sourceType = null;
		String fpzsPageId = null;
		Long orgId = 0L;
		if (customParams != null) {
			qrcodeType = (String) customParams.get("qrcodeType");
			linkKey = (String) customParams.get("linkKey");
			sourceType = (String) customParams.get("sourceType");
			fpzsPageId = (String) customParams.get("fpzsPageId");
			orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
			String pageId = this.getView().getPageId();
			// Put in the parent's cache rather than this page's, because onProgress reads it from
			// there.
			this.getView().getParentView().getPageCache().put("qrCodePage", pageId);
		}
		Label lb = this.getView().getControl("qrtype");
		Label labelMsg = this.getView().getControl("label_msg");
		// Only the exact value cloudhub selects the H5 code; any other value, null included, takes
		// the image branch.
		if ("cloudhub".equals(qrcodeType)) {
			Map<String, String> config = ImcConfigUtil.getValue("rim_fpzs");
			String apptype = "0";
			String appname = ResManager.loadKDString("云之家", "FpzsQrCodePlugin_11", "imc-rim-formplugin");
			if (config != null) {
				// defaultIfEmpty keeps apptype 0 and the built-in app name when the config lacks
				// these keys or holds empty strings.
				apptype = StringUtils.defaultIfEmpty(config.get("apptype"), "0");
				appname = StringUtils.defaultIfEmpty(config.get("appname"),
						ResManager.loadKDString("云之家", "FpzsQrCodePlugin_11", "imc-rim-formplugin"));
			}
			lb.setText(appname);
			labelMsg.setText(String.format(
					ResManager.loadKDString("关闭窗口后，再次打开请用%1$s重新扫码！", "FpzsQrCodePlugin_9", "imc-rim-formplugin"), appname));
			showH5QrCode(linkKey, fpzsPageId, apptype);
		}
		else {
			this.getView().setVisible(Boolean.FALSE, "qrtype");
			labelMsg.setText(ResManager.loadKDString("关闭窗口后，再次打开请用微信重新扫码！", "FpzsQrCodePlugin_12", "imc-rim-formplugin"));
			showWxQrCode(linkKey,fpzsPageId,sourceType,orgId);
		}
		ProgressBar progressbar = this.getControl("progressbarap");
		progressbar.start();
	}

	/**
	 * Draws a login link in the QR control and hides the image control. By default it uses the
	 * session id as token, a CSRF ticket and the client context path; under multi-tenancy it logs
	 * in through TokenService, drops the ticket, takes base URL and account from the tenant config
	 * and fetches an eventCode for the link.
	 */
	private void showH5QrCode(String linkKey,String fpzsPageId,String appType){
		this.getView().setVisible(Boolean.FALSE,"imageap");
		RequestContext request = RequestContext.get();
		String sCurrntURL = request.getClientFullContextPath();
		String token = request.getGlobalSessionId();
		String kd_cs_ticket = UrlServiceUtils.getCsrfToken(request.getGlobalSessionId());
		String lang = request.getLang().name();
		String eventCode = null;
		String accountId = request.getAccountId();
		// 多租户特殊处理
		MultiTenantService multiTenantService = new MultiTenantService();
		if(multiTenantService.isMultiTenant()){
			MultiTenantConfig config = multiTenantService.getMultiTenantConfig();
			TokenService tokenService = new TokenService();
			token = tokenService.login(config);
			kd_cs_ticket = null;
			sCurrntURL = config.getBaseUrl();
			accountId = config.getAccountId();
			Map<String,Object> param = FpzsMainService.getCustomParam(fpzsPageId);
			// The params stored for fpzsPageId are extended with org and user numbers, the poll
			// push type, tenant id and linkKey before the eventCode request.
			param.put("userType","1");
			Long orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
			// An orgId of 0 or below falls back to the org of the current request.
			if(orgId <= 0){
				orgId = request.getOrgId();
			}
			param.put("orgNumber", multiTenantService.getOrgNumber(orgId));
			param.put("userId", multiTenantService.getUserNumber(Long.parseLong(request.getUserId())));
			param.put("pushType","poll");
			param.put("multiTenant",request.getTenantId());
			param.put("linkKey", linkKey);
			eventCode = (String)multiTenantService.doPost("FpzsServiceOpenApiImpl","eventCode",param);
			// Cleared so getH5Url leaves fpzsPageId out of the link.
			fpzsPageId = "";
		} else {
			// 支持自定义H5基础地址
			Map<String, String> fpzsConfig = ImcConfigUtil.getValue("rim_fpzs");
			String h5baseurl = fpzsConfig == null ? null : fpzsConfig.get("h5baseurl");
			// new URL serves only as a check: a missing or malformed h5baseurl throws and leaves
			// the client context path as the base.
			try {
				new URL(h5baseurl);
				sCurrntURL = h5baseurl;
			} catch (MalformedURLException e) {
			}
			try {
				new URL(sCurrntURL);
			} catch (MalformedURLException e) {
			}
		}	
		String from = getH5Url(sCurrntURL,token,kd_cs_ticket,linkKey,fpzsPageId,lang,appType,eventCode,accountId);
		QRCode qrCode = this.getView().getControl("qrcodeap");
		qrCode.setUrl(from);
	}

	/**
	 * Builds the mobile index link, URL-encodes it and nests it as the redirect of an
	 * accessTokenLogin link, so a scan first logs in with the token. The base is joined with no
	 * separator, so it must already end with a slash. Optional parts with empty values are left
	 * out.
	 */
	private String getH5Url(String baserUrl,String token,String csTicket,String linkKey,String fpzsPageId,String lang,
			String appType,String eventCode,String accountId){
		StringBuilder sb = new StringBuilder();
		sb.append(baserUrl).append("mobile.html?form=rim_mobile_index");
		sb.append("&source=").append("fpzs");
		sb.append("&linkKey=").append(linkKey);
		if(StringUtils.isNotEmpty(fpzsPageId)){
			sb.append("&fpzsPageId=").append(fpzsPageId);
		}
		sb.append("&appType=").append(appType);
		if(StringUtils.isNotEmpty(csTicket)){
			sb.append("&kd_cs_ticket=").append(csTicket);
		}
		if(StringUtils.isNotEmpty(eventCode)){
			sb.append("&eventCode=").append(eventCode);
		}
		if(StringUtils.isNotEmpty(accountId)){
			sb.append("&accountId=").append(accountId);
		}
		String url = sb.toString();
		LOGGER.info("showH5QrCode:{}",maskSecret(url,csTicket));
		try {
			// Encoding stops the inner link's own query separators from splitting the outer query;
			// UTF-8 is always supported, so the catch is not reached.
			url = URLEncoder.encode(url,StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
		}
		StringBuilder fromsb = new StringBuilder();
		fromsb.append(baserUrl).append("accessTokenLogin.do?encode=true&access_token=").append(token);
		if(StringUtils.isNotEmpty(csTicket)){
			fromsb.append("&kd_cs_ticket=").append(csTicket);
		}
		fromsb.append("&redirect=").append(url);
		fromsb.append("&language=").append(lang);
		// Masked twice because the outer link carries both the token and the ticket.
		LOGGER.info("showH5QrCode:{}",maskSecret(maskSecret(fromsb.toString(),token),csTicket));
		return fromsb.toString();
	}

	// 日志中隐藏令牌
	private static String maskSecret(String text,String secret){
		// The empty check matters, since replacing an empty string would insert *** between every
		// character; otherwise secret abc turns t=abc&x=1 into t=***&x=1.
		return StringUtils.isEmpty(secret) ? text : text.replace(secret,"***");
	}

	/**
	 * Shows an image code from the remote service and hides the QR control. The image URL is
	 * cached per linkKey, so a repeat open within the cache lifetime reuses it without remote
	 * calls.
	 */
	private void showWxQrCode(String linkKey,String fpzsPageId,String sourceType,Long orgId){
		this.getView().setVisible(Boolean.FALSE,"qrcodeap");
		if (linkKey == null) {
			linkKey =  this.getView().getParentView().getPageId();
		}
		String socketVersion = "2";
		// serverPolling keeps the raw linkKey and socket version 1; any other source uses version
		// 2 and the MD5 hex of linkKey, which then serves as cache key and as every key sent to
		// the service.
		if("serverPolling".equals(sourceType)){
			socketVersion = "1";
		} else {
			linkKey = MD5.md5Hex(linkKey);
		}
		String cangQiongUrl = CacheHelper.get(linkKey);
		if(StringUtils.isEmpty(cangQiongUrl)){
			JSONObject fpzsAllConfig = AbstractFpzsPluginService.newInstance().getFpzsConfig(orgId);
			AwsFpyService service = AwsFpyService.newInstance();
			RequestContext request = RequestContext.get();
			// This fallback reaches only the tax number lookup below; getFpzsConfig above already
			// ran with the passed orgId.
			if(orgId < 1){
				orgId = request.getOrgId();
			}
			JSONObject config = fpzsAllConfig.getJSONObject("aws_config");
			String timestamp = String.valueOf(System.currentTimeMillis());
			// The sign is the MD5 hex of client_id, client_secret and the millisecond timestamp
			// joined in that order, and the same timestamp string goes into the body.
			String sign = MD5.md5Hex(config.getString("client_id") + config.getString("client_secret") + timestamp);
			JSONObject map = new JSONObject();
			map.put("tin",TenantUtils.getTaxNoByOrgId(orgId));
			map.put("eid",request.getUserId());
			map.put("client_id",config.getString("client_id"));
			map.put("sign",sign);
			map.put("timestamp",timestamp);
			map.put("linkKey",linkKey);
			map.put("random",System.currentTimeMillis());
			map.put("billNumber",linkKey);
			map.put("bxd_key",linkKey);
			map.put("ticketParam","00000");
			String url = service.getUrl("get_user_key");
			JSONObject userKeyResult = null;
			try {
				userKeyResult = service.postAppJson(url,map.toJSONString());
			} catch (IOException e) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("获取userKey失败:%1$s", "FpzsQrCodePlugin_10", "imc-rim-formplugin"),e.getMessage()));
				return;
			}
			String requrl = service.getUrl("get_qrcode");
			StringBuilder sb = new StringBuilder();
			sb.append(requrl);
			sb.append("?sourceType=2&socketVersion=").append(socketVersion);
			sb.append("&pushData=1&linkKey=").append(linkKey);
			if(ResultContant.isSuccess(userKeyResult)){
				String userKey = userKeyResult.getJSONObject("data").getString("userKey");
				sb.append("&userKey=").append(userKey);
				LOGGER.info("showWxQrCode:{}",sb);
				cangQiongUrl = FileUtils.downLoadAndUploadTemp(sb.toString(),null);
				// The URL returned for the built link is cached under linkKey with a lifetime of
				// 600.
				CacheHelper.put(linkKey,cangQiongUrl,600);
				if("serverPolling".equals(sourceType)){
					PollAwsFpyService pollService = new PollAwsFpyService();
					// For serverPolling a poll receiver is also started for the page, keyed by
					// linkKey plus pc.
					pollService.receive(config,fpzsPageId,linkKey + "pc");
				}
			} else {
				// On a failed result the error is shown, yet the image is still set, with the
				// empty value from the cache lookup.
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("获取userKey失败:%1$s", "FpzsQrCodePlugin_10", "imc-rim-formplugin"),userKeyResult.toJSONString()));
			}
		}
		Image image = this.getControl("imageap");
		image.setUrl(cangQiongUrl);
	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// Checked on every tick: once the parent's cache no longer holds qrCodePage, the popup
		// closes itself.
		String qrCodePage = this.getView().getParentView().getPageCache().get("qrCodePage");
		if (StringUtils.isEmpty(qrCodePage)) {
			this.getView().close();
		}
	}
}
